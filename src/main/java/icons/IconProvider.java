/*
 * Supplies a Drawable icon through a single getter.
 */
package icons;

import android.graphics.drawable.Drawable;

public interface IconProvider {
  Drawable getIcon();
}
