/*
 * A one-method sink for a message; BugfenderClient stores it as a debug entry.
 */
package bugfender;

public interface LogWriter {
  void log(String message);
}
