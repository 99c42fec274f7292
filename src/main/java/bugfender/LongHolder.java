package bugfender;

/** A shared long; init uses one for the current session id, -1 until the server gives one. */
public final class LongHolder {
  /**
   * Volatile so a value set on one thread is seen by readers on others.
   */
  public volatile long value;

  public LongHolder(long value) {
    this.value = value;
  }
}
