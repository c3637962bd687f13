package ui;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Base adapter whose pages all share one width.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

  /**
   * Variable page widths are not supported.
   */
  @Override
  public float getPageWidth(int position) {
    throw new UnsupportedOperationException("not supported");
  }
}
