package bugfender;

/** A holder of a handler type, built by init. */
public final class TypedHandler {
  /**
   * Fixed by the constructor for the holder's whole life.
   */
  public final int type;

  public TypedHandler(int type) {
    this.type = type;
  }
}
