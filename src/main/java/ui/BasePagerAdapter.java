package ui;

import pager.DataSetHolder;

/**
 * Base adapter whose pages all share one width.
 */
public abstract class BasePagerAdapter extends DataSetHolder {

  /**
   * Variable page widths are not supported.
   */
  @Override
  public float getPageWidth(int position) {
    throw new UnsupportedOperationException("not supported");
  }
}
