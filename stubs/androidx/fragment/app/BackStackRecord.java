// Stand-in for androidx.fragment.app.BackStackRecord: the transaction a manager's beginTransaction
// hands out; the work is in FragmentTransaction.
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
