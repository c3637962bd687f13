// Stand-in for androidx.fragment.app.FragmentManagerImpl (the app also called it k): the one
// concrete FragmentManager; all the work is in FragmentManager.
package androidx.fragment.app;

public class FragmentManagerImpl extends FragmentManager {
    FragmentManagerImpl(FragmentActivity host, Fragment parent) {
        super(host, parent);
    }
}
