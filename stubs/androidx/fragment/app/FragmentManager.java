// Stand-in for androidx.fragment.app.FragmentManager (the app also called it j_2): keeps the
// fragments of one activity (or of one parent fragment: the child manager), runs transactions
// (posted on the main looper, or at once via executePendingTransactions), keeps the back stack,
// and moves every fragment's lifecycle in step with its host.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class FragmentManager {
    public static final int POP_BACK_STACK_INCLUSIVE = 1;

    FragmentActivity mHost;
    final Fragment mParent;
    int mCurState = Fragment.INITIALIZING;
    final ArrayList<Fragment> mActive = new ArrayList<>();
    final ArrayList<BackStackRecord> mBackStack = new ArrayList<>();
    final ArrayList<Runnable> mPending = new ArrayList<>();
    final ArrayList<OnBackStackChangedListener> mBackStackListeners = new ArrayList<>();
    /** The page fragments of each pager (by view id) in this manager's views; a rebuilt pager gets them back. */
    final HashMap<Integer, ArrayList<Fragment>> mPagerPages = new HashMap<>();
    final Handler mHandler = new Handler(Looper.getMainLooper());
    boolean mExecuting;
    private final Runnable mExecCommit = this::executePendingTransactions;

    public interface OnBackStackChangedListener {
        void onBackStackChanged();
    }

    FragmentManager(FragmentActivity host, Fragment parent) {
        mHost = host;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new BackStackRecord((FragmentManagerImpl) this);
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) return null;
        for (int n = mActive.size() - 1; n >= 0; n--) {
            Fragment f = mActive.get(n);
            if (f.mAdded && tag.equals(f.mTag)) return f;
        }
        for (int n = mActive.size() - 1; n >= 0; n--) {
            if (tag.equals(mActive.get(n).mTag)) return mActive.get(n);
        }
        return null;
    }

    public Fragment findFragmentById(int id) {
        for (int n = mActive.size() - 1; n >= 0; n--) {
            Fragment f = mActive.get(n);
            // Looks only at added fragments; the library then also searches active fragments that
            // are not added, such as those held by the back stack, before giving null.
            if (f.mAdded && f.mContainerId == id) return f;
        }
        return null;
    }

    Fragment findActiveFragment(String who) {
        for (Fragment f : mActive) {
            if (who.equals(f.mWho)) return f;
            if (f.mChildFragmentManager != null) {
                Fragment c = f.mChildFragmentManager.findActiveFragment(who);
                if (c != null) return c;
            }
        }
        return null;
    }

    public List<Fragment> getFragments() {
        ArrayList<Fragment> added = new ArrayList<>();
        for (Fragment f : mActive) if (f.mAdded) added.add(f);
        return added;
    }

    public int getBackStackEntryCount() { return mBackStack.size(); }
    public void addOnBackStackChangedListener(OnBackStackChangedListener l) { mBackStackListeners.add(l); }
    public void removeOnBackStackChangedListener(OnBackStackChangedListener l) { mBackStackListeners.remove(l); }

    /** Pops the top back stack entry when the main looper gets to it. */
    public void popBackStack() { enqueue(this::popNow); }

    public boolean popBackStackImmediate() {
        executePendingTransactions();
        return popNow();
    }

    public boolean executePendingTransactions() {
        // A call made while transactions are already running returns false here and leaves the
        // queue to the running loop; the library throws IllegalStateException for such a
        // re-entrant call.
        if (mExecuting) return false;
        boolean did = false;
        mExecuting = true;
        try {
            while (!mPending.isEmpty()) {
                mPending.remove(0).run();
                did = true;
            }
        } finally {
            mExecuting = false;
        }
        return did;
    }

    void enqueue(Runnable action) {
        mPending.add(action);
        mHandler.removeCallbacks(mExecCommit);
        mHandler.post(mExecCommit);
    }

    boolean popNow() {
        if (mBackStack.isEmpty()) return false;
        mBackStack.remove(mBackStack.size() - 1).popOps();
        for (OnBackStackChangedListener l : new ArrayList<>(mBackStackListeners)) l.onBackStackChanged();
        return true;
    }

    /** The Back key: this manager's stack first, then those of the fragments it shows. */
    boolean popForBack() {
        executePendingTransactions();
        if (popNow()) return true;
        for (int n = mActive.size() - 1; n >= 0; n--) {
            Fragment f = mActive.get(n);
            if (f.mAdded && !f.mDetached && f.mChildFragmentManager != null && f.mChildFragmentManager.popForBack()) return true;
        }
        return false;
    }

    void addToBackStack(BackStackRecord record) {
        mBackStack.add(record);
        for (OnBackStackChangedListener l : new ArrayList<>(mBackStackListeners)) l.onBackStackChanged();
    }

    // ---- fragment operations used by BackStackRecord ----
    void addFragment(Fragment f) {
        if (!mActive.contains(f)) mActive.add(f);
        f.mAdded = true;
        f.mDetached = false;
        f.mFragmentManager = this;
        f.mParentFragment = mParent;
        moveToState(f);
    }

    void removeFragment(Fragment f, boolean keep) {
        f.mAdded = false;
        if (keep) {
            moveToState(f);
        } else {
            moveToState(f, Fragment.INITIALIZING);
            mActive.remove(f);
            f.mFragmentManager = null;
            f.mParentFragment = null;
        }
    }

    void detachFragment(Fragment f) {
        f.mDetached = true;
        moveToState(f);
    }

    void attachFragment(Fragment f) {
        f.mDetached = false;
        if (!mActive.contains(f)) mActive.add(f);
        f.mAdded = true;
        moveToState(f);
    }

    // ---- lifecycle ----
    void dispatchState(int state) {
        mCurState = state;
        for (Fragment f : new ArrayList<>(mActive)) moveToState(f);
    }

    void moveToState(Fragment f) {
        int state = mCurState;
        if (!f.mAdded || f.mDetached) state = Math.min(state, Fragment.CREATED);
        moveToState(f, state);
    }

    void moveToState(Fragment f, int newState) {
        if (f.mState < newState) {
            if (f.mState == Fragment.INITIALIZING) {
                f.mHost = mHost;
                f.mFragmentManager = this;
                f.mParentFragment = mParent;
                if (f.mChildFragmentManager != null) f.mChildFragmentManager.setHost(mHost);
                f.mCalled = false;
                f.onAttach(mHost);
                if (f instanceof DialogFragment) ((DialogFragment) f).mShowsDialog = f.mContainerId == 0;
                // onCreate always gets null in this stub; the library passes the fragment's saved
                // state when it is recreated.
                f.onCreate(null);
                f.mState = Fragment.CREATED;
                dispatchChild(f);
            }
            if (newState > Fragment.CREATED && f.mState == Fragment.CREATED) {
                f.performCreateView(findContainer(f));
                f.mState = Fragment.ACTIVITY_CREATED;
                dispatchChild(f);
            }
            if (newState > Fragment.ACTIVITY_CREATED && f.mState == Fragment.ACTIVITY_CREATED) {
                f.performStart();
                f.mState = Fragment.STARTED;
                dispatchChild(f);
            }
            if (newState > Fragment.STARTED && f.mState == Fragment.STARTED) {
                f.onResume();
                f.mState = Fragment.RESUMED;
                dispatchChild(f);
            }
        } else if (f.mState > newState) {
            if (newState < Fragment.RESUMED && f.mState == Fragment.RESUMED) {
                f.mState = Fragment.STARTED;
                dispatchChild(f);
                f.onPause();
            }
            if (newState < Fragment.STARTED && f.mState == Fragment.STARTED) {
                f.mState = Fragment.ACTIVITY_CREATED;
                dispatchChild(f);
                f.performStop();
            }
            if (newState < Fragment.ACTIVITY_CREATED && f.mState == Fragment.ACTIVITY_CREATED) {
                f.mState = Fragment.CREATED;
                dispatchChild(f);
                f.performDestroyView();
            }
            if (newState < Fragment.CREATED && f.mState == Fragment.CREATED) {
                f.mState = Fragment.INITIALIZING;
                dispatchChild(f);
                f.onDestroy();
                f.onDetach();
                f.mHost = null;
            }
        }
    }

    private void dispatchChild(Fragment f) {
        if (f.mChildFragmentManager != null) f.mChildFragmentManager.dispatchState(f.mState);
    }

    void setHost(FragmentActivity host) {
        mHost = host;
        for (Fragment f : mActive) if (f.mChildFragmentManager != null) f.mChildFragmentManager.setHost(host);
    }

    private ViewGroup findContainer(Fragment f) {
        if (f.mContainerId == 0) return null;
        View v = null;
        if (mParent != null && mParent.mView != null) v = mParent.mView.findViewById(f.mContainerId);
        if (v == null && mParent == null && mHost != null) v = mHost.findViewById(f.mContainerId);
        if (!(v instanceof ViewGroup)) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.mContainerId)
                    + " for fragment " + f);
        }
        return (ViewGroup) v;
    }
}
