package orientation;

import android.view.View;

/** Measures views along the layout manager's orientation; the layout manager hands it in. */
public interface OrientationHelper {
  /**
   * The test treats a view from 100 to 200 as one item 100 wide.
   */
  int getDecoratedStart(View view);

  int getDecoratedEnd(View view);

  int getTotalSpace();
}
