package app.callback;

import android.os.Bundle;

/**
 * Implemented by the host activity: replaces the fragment shown under fromTag with the one named
 * by toTag (a "FRAGMENT_*" tag), passing args, and adds the change to the back stack when
 * addToBackStack is set.
 */
public interface DiaryActionListener {
    /**
     * fromTag names the page being left; toTag must be one of the FRAGMENT_* tags.
     */
    void switchFragment(String fromTag, String toTag, Bundle args, boolean addToBackStack);
}
