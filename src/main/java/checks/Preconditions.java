package checks;

public final class Preconditions {

  /** Throws NullPointerException naming the parameter when the value is null. */
  public static <T> T checkNotNull(T value, String name) {
    if (value == null) {
      throw new NullPointerException(name + " must not be null");
    }
    // Returns the value, so a check can wrap an argument inline.
    return value;
  }
}
