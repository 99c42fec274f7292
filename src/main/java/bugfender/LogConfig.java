/*
 * Holds an immutable log level and two mode flags; DEFAULT uses level 0 with both flags off.
 */
package bugfender;

public final class LogConfig {
  public final boolean debugMode;
  public final boolean verboseMode;
  public final int logLevel;
  public static final LogConfig DEFAULT = new LogConfig(0, false, false);

  public LogConfig(int logLevel, boolean debugMode, boolean verboseMode) {
    this.debugMode = debugMode;
    this.verboseMode = verboseMode;
    this.logLevel = logLevel;
  }

}
