// Stand-in for androidx.fragment.app.BackStackRecord (the app also called it a): the transaction
// the app makes itself with new BackStackRecord(manager); the work is in FragmentTransaction.
package androidx.fragment.app;

public class BackStackRecord extends FragmentTransaction {
    final FragmentManagerImpl mManager;

    public BackStackRecord(FragmentManagerImpl manager) {
        mManager = manager;
    }

    @Override
    FragmentManager manager() {
        return mManager;
    }
}
