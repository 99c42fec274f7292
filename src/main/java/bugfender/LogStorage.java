/*
 * Keeps pending log entries and feedback issues in memory behind one lock, with a running count of
 * log text characters that each add, trim and removal keeps in step with the list. BugfenderClient
 * copies a pending list, posts it, then removes what it sent, so entries added while it posts stay
 * for the next send. Past the limit, adding a log or lowering the limit drops the oldest entries
 * first.
 */
package bugfender;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bindings.HandlerBinding;
import containers.Container;
import handlers.HandlerAdapter;
import wrappers.Wrapper;

/**
 * Holds the log entries and feedback issues until they are sent. Past the maximum size, counted in
 * characters of log text, the oldest log entries are dropped.
 */
public final class LogStorage {
  public final LongHolder sessionId;
  private final List<LogEntry> logs = new ArrayList<>();
  private final List<Map<String, Object>> feedback = new ArrayList<>();
  private long maxSize = Long.MAX_VALUE;
  /**
   * The sum of the text lengths of the entries in logs; entries of 3 and 5 characters give 8.
   */
  private long size;

  public LogStorage(Context context, TypedHandler firstHandler, Wrapper handlerWrapper, HandlerAdapter firstAdapter,
      Container container, TypedHandler secondHandler, HandlerAdapter secondAdapter, HandlerBinding firstBinding,
      HandlerBinding secondBinding, LongHolder sessionId) {
    this.sessionId = sessionId;
  }

  public synchronized void setMaxSize(long maxSize) {
    this.maxSize = maxSize;
    trim();
  }

  public synchronized void addLog(LogEntry entry) {
    logs.add(entry);
    size += entry.text.length();
    trim();
  }

  /**
   * Drops from the head, oldest first, until the size fits: with a limit of 6 and texts of 4, 3
   * and 2 (size 9), the 4-character entry goes and the size becomes 5.
   */
  private void trim() {
    while (size > maxSize && !logs.isEmpty()) {
      size -= logs.remove(0).text.length();
    }
  }

  /**
   * A copy, so the caller can post it without holding the lock while new logs arrive.
   */
  public synchronized List<LogEntry> pendingLogs() {
    return new ArrayList<>(logs);
  }

  public synchronized void removeLogs(List<LogEntry> sent) {
    for (final LogEntry entry : sent) {
      // Entries trimmed while the copy was posted are no longer in the list, so their length is
      // subtracted only when the removal succeeds.
      if (logs.remove(entry)) {
        size -= entry.text.length();
      }
    }
  }

  public synchronized void addFeedback(Map<String, Object> issue) {
    feedback.add(issue);
  }

  public synchronized List<Map<String, Object>> pendingFeedback() {
    return new ArrayList<>(feedback);
  }

  public synchronized void removeFeedback(Map<String, Object> issue) {
    feedback.remove(issue);
  }
}
