package layout;

import android.view.ViewGroup;

/** Layout params of a list item, with the item's adapter position. */
public class ItemLayoutParams extends ViewGroup.MarginLayoutParams {
  /**
   * Zero until set after construction.
   */
  public int adapterPosition;

  public ItemLayoutParams(int width, int height) {
    super(width, height);
  }
}
