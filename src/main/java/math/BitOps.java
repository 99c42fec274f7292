package math;

public final class BitOps {

  /** The sum; ArithmeticException when it overflows an int. */
  public static int checkedAdd(int a, int b) {
    // addExact throws instead of wrapping, so Integer.MAX_VALUE + 1 fails rather than going
    // negative.
    return Math.addExact(a, b);
  }
}
