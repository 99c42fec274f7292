package bugfender;

import java.util.Date;

/** One log line, made on the thread that logs it; tag, file, method and line are the caller's. */
public final class LogEntry {
  public final int line;
  public final int level;
  // 0: logged from the Android code itself.
  public final int appType = 0;
  public final Date date = new Date();
  public final String tag;
  public final String methodName;
  public final String fileName;
  public final String text;
  public final String threadName;
  public final long threadId;

  public LogEntry(int level, String text, StackTraceElement caller) {
    // Read in the constructor, so the thread is the one that logs, not the one that later sends.
    final Thread thread = Thread.currentThread();
    this.level = level;
    this.text = text;
    this.line = caller.getLineNumber();
    // Keeps what follows the last dot: a.b.Outer$Inner gives Outer$Inner; with no dot, -1 + 1 = 0
    // keeps the whole name.
    this.tag = caller.getClassName().substring(caller.getClassName().lastIndexOf('.') + 1);
    this.methodName = caller.getMethodName();
    // StackTraceElement can report a null file name, so fileName may be null.
    this.fileName = caller.getFileName();
    this.threadName = thread.getName();
    this.threadId = thread.getId();
  }
}
