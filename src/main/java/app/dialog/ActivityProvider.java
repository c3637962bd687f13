package app.dialog;

import androidx.fragment.app.Fragment;

/**
 * The settings pages' way back: pops the page stack of the settings tab (the host's child
 * manager), as the pages that reach their parent do with u.l().e().
 */
public class ActivityProvider {

    /**
     * One shared instance; host stays whatever was set last until it is replaced.
     */
    public static final ActivityProvider instance = new ActivityProvider();

    /** The settings tab's host fragment, set when it is created. */
    public Fragment host;

    public static ActivityProvider getInstance() {
        return instance;
    }

    public void goBack() {
        // getChildFragmentManager throws on a fragment that is not added. popBackStack is
        // asynchronous.
        if (host != null && host.isAdded()) {
            host.getChildFragmentManager().popBackStack();
        }
    }

    public void finishCurrent() {
        goBack();
    }

    public void clear() {
        goBack();
    }
}
