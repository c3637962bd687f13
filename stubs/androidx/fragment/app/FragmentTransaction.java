// Stand-in for androidx.fragment.app.FragmentTransaction: a list of add/replace/remove/attach/detach
// operations run by its manager on commit.
package androidx.fragment.app;

import java.util.ArrayList;

public abstract class FragmentTransaction {
    public static final int TRANSIT_NONE = 0, TRANSIT_FRAGMENT_OPEN = 4097, TRANSIT_FRAGMENT_CLOSE = 8194,
            TRANSIT_FRAGMENT_FADE = 4099;
    static final int OP_ADD = 1, OP_REPLACE = 2, OP_REMOVE = 3, OP_DETACH = 6, OP_ATTACH = 7;

    static final class Op {
        final int cmd;
        final Fragment fragment;
        final ArrayList<Fragment> removed = new ArrayList<>();
        Op(int cmd, Fragment fragment) { this.cmd = cmd; this.fragment = fragment; }
    }

    final ArrayList<Op> mOps = new ArrayList<>();
    /** mTransition (kept; no animation is run) */
    int mTransition;
    boolean mAddToBackStack, mCommitted;
    String mName;

    void doAddOp(int containerViewId, Fragment fragment, String tag, int opcmd) {
        if (tag != null) {
            if (fragment.mTag != null && !tag.equals(fragment.mTag)) {
                throw new IllegalStateException("Can't change tag of fragment " + fragment + ": was " + fragment.mTag + " now " + tag);
            }
            fragment.mTag = tag;
        }
        if (containerViewId != 0) {
            if (fragment.mContainerId != 0 && fragment.mContainerId != containerViewId) {
                throw new IllegalStateException("Can't change container ID of fragment " + fragment);
            }
            fragment.mContainerId = containerViewId;
        }
        fragment.mFragmentManager = manager();
        mOps.add(new Op(opcmd, fragment));
    }

    public FragmentTransaction add(Fragment fragment, String tag) { doAddOp(0, fragment, tag, OP_ADD); return this; }
    public FragmentTransaction add(int containerViewId, Fragment fragment) { return add(containerViewId, fragment, null); }
    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        doAddOp(containerViewId, fragment, tag, OP_ADD);
        return this;
    }
    public FragmentTransaction replace(int containerViewId, Fragment fragment) { return replace(containerViewId, fragment, null); }
    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        if (containerViewId == 0) throw new IllegalArgumentException("Must use non-zero containerViewId");
        doAddOp(containerViewId, fragment, tag, OP_REPLACE);
        return this;
    }
    /**
     * No manager check here; the library throws IllegalStateException when the fragment is
     * attached to a different FragmentManager.
     */
    public FragmentTransaction remove(Fragment fragment) { mOps.add(new Op(OP_REMOVE, fragment)); return this; }
    public FragmentTransaction detach(Fragment fragment) { mOps.add(new Op(OP_DETACH, fragment)); return this; }
    public FragmentTransaction attach(Fragment fragment) { mOps.add(new Op(OP_ATTACH, fragment)); return this; }

    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        mName = name;
        return this;
    }
    public FragmentTransaction setTransition(int transition) { mTransition = transition; return this; }
    public boolean isEmpty() { return mOps.isEmpty(); }

    /**
     * commit and commitAllowingStateLoss behave the same here; the library's commit throws
     * IllegalStateException once the manager's state has been saved.
     */
    public int commit() { return commitInternal(); }
    public int commitAllowingStateLoss() { return commitInternal(); }
    public void commitNow() { commitNowAllowingStateLoss(); }
    /**
     * No back stack check here: the library's commitNow throws IllegalStateException when
     * addToBackStack was called, while this one runs and pushes the record.
     */
    public void commitNowAllowingStateLoss() {
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
        run();
    }

    int commitInternal() {
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
        manager().enqueue(this::run);
        return mAddToBackStack ? manager().mBackStack.size() : -1;
    }

    abstract FragmentManager manager();

    /** Runs the operations in order. */
    void run() {
        FragmentManager fm = manager();
        for (Op op : mOps) {
            Fragment fr = op.fragment;
            switch (op.cmd) {
                case OP_ADD:
                    fm.addFragment(fr);
                    break;
                case OP_REPLACE:
                    for (Fragment old : new ArrayList<>(fm.mActive)) {
                        if (old != fr && old.mAdded && old.mContainerId == fr.mContainerId) {
                            op.removed.add(old);
                            fm.removeFragment(old, mAddToBackStack);
                        }
                    }
                    fm.addFragment(fr);
                    break;
                case OP_REMOVE:
                    fm.removeFragment(fr, mAddToBackStack);
                    break;
                case OP_DETACH:
                    fm.detachFragment(fr);
                    break;
                case OP_ATTACH:
                    fm.attachFragment(fr);
                    break;
            }
        }
        if (mAddToBackStack) fm.addToBackStack((BackStackRecord) this);
    }

    /** Undoes the operations, last first (popBackStack). */
    void popOps() {
        FragmentManager fm = manager();
        for (int n = mOps.size() - 1; n >= 0; n--) {
            Op op = mOps.get(n);
            switch (op.cmd) {
                case OP_ADD:
                    fm.removeFragment(op.fragment, false);
                    break;
                case OP_REPLACE:
                    fm.removeFragment(op.fragment, false);
                    for (Fragment old : op.removed) fm.addFragment(old);
                    break;
                case OP_REMOVE:
                    fm.addFragment(op.fragment);
                    break;
                case OP_DETACH:
                    fm.attachFragment(op.fragment);
                    break;
                case OP_ATTACH:
                    fm.detachFragment(op.fragment);
                    break;
            }
        }
    }
}
