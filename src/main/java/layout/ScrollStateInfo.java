package layout;

/** What the layout manager tells of its laid-out children. */
public interface ScrollStateInfo {
  /**
   * Laid-out children only; with zero, the test expects an end offset of zero.
   */
  int getChildCount();
}
