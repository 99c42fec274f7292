package layout;

/** The scroll state that the layout manager hands in. */
public interface ScrollState {
  /**
   * The total item count, set against the laid-out child count of ScrollStateInfo.
   */
  int getItemCount();
}
