// Stand-in for androidx.fragment.app.Fragment (the AAR is not reachable here): a small working
// replacement written from the app's callers; its manager calls the lifecycle methods in step with
// the host activity.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.UUID;

public class Fragment {
    static final int INITIALIZING = 0, CREATED = 1, ACTIVITY_CREATED = 2, STARTED = 3, RESUMED = 4;

    Bundle mArguments;
    Fragment mParentFragment;
    /** the manager this fragment is added to */
    FragmentManager mFragmentManager;
    /**
     * Set by the base callbacks but never checked in this stub; the library throws
     * SuperNotCalledException when an override of a lifecycle callback skips the super call.
     */
    boolean mCalled;
    View mView;
    String mTag;
    String mWho = UUID.randomUUID().toString();
    Fragment mTarget;
    String mTargetWho;
    int mTargetRequestCode;

    int mState = INITIALIZING;
    int mContainerId;
    boolean mAdded, mDetached, mMenuVisible = true, mUserVisibleHint = true;
    FragmentActivity mHost;
    FragmentManagerImpl mChildFragmentManager;

    public Fragment() {
    }

    public final FragmentActivity getActivity() { return mHost; }
    public Context getContext() { return mHost; }

    public final FragmentActivity requireActivity() {
        if (mHost == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return mHost;
    }
    public final Context requireContext() { return requireActivity(); }

    public final Resources getResources() { return requireContext().getResources(); }
    public final String getString(int resId) { return getResources().getString(resId); }
    public final String getString(int resId, Object... formatArgs) { return getResources().getString(resId, formatArgs); }
    public final CharSequence getText(int resId) { return getResources().getText(resId); }

    public void setArguments(Bundle args) { mArguments = args; }
    public final Bundle getArguments() { return mArguments; }

    public final FragmentManager getFragmentManager() { return mFragmentManager; }
    public final FragmentManager getParentFragmentManager() {
        if (mFragmentManager == null) throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        return mFragmentManager;
    }
    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManagerImpl(mHost, this);
            mChildFragmentManager.dispatchState(mState);
        }
        return mChildFragmentManager;
    }
    public final Fragment getParentFragment() { return mParentFragment; }

    public View getView() { return mView; }
    public final String getTag() { return mTag; }
    public final int getId() { return mContainerId; }
    public final boolean isAdded() { return mHost != null && mAdded; }
    public final boolean isDetached() { return mDetached; }
    public final boolean isResumed() { return mState >= RESUMED; }
    public final boolean isVisible() { return isAdded() && mView != null && mView.getWindowToken() != null && mView.getVisibility() == View.VISIBLE; }

    public void setTargetFragment(Fragment fragment, int requestCode) {
        if (fragment != null && mFragmentManager != null && fragment.mFragmentManager == mFragmentManager) { mTargetWho = fragment.mWho; mTarget = null; }
        else { mTargetWho = null; mTarget = fragment; }
        mTargetRequestCode = requestCode;
    }
    public final Fragment getTargetFragment() {
        if (mTarget != null) return mTarget;
        return (mTargetWho != null && mFragmentManager != null) ? mFragmentManager.findActiveFragment(mTargetWho) : null;
    }
    public final int getTargetRequestCode() { return mTargetRequestCode; }

    public void setMenuVisibility(boolean visible) { mMenuVisible = visible; }
    public void setUserVisibleHint(boolean isVisibleToUser) { mUserVisibleHint = isVisibleToUser; }
    public boolean getUserVisibleHint() { return mUserVisibleHint; }
    /**
     * Ignored in this stub; the library records the flag so that the fragment's
     * onCreateOptionsMenu takes part in the host's options menu.
     */
    public void setHasOptionsMenu(boolean hasMenu) { }
    /**
     * Ignored here; in the library a retained fragment instance is kept across the activity's
     * configuration change.
     */
    public void setRetainInstance(boolean retain) { }

    public void startActivity(Intent intent) { requireActivity().startActivity(intent); }
    /**
     * Goes straight to the activity, so the result reaches the activity's onActivityResult and
     * never this fragment's; the library routes it back to the fragment's own onActivityResult.
     */
    public void startActivityForResult(Intent intent, int requestCode) { requireActivity().startActivityForResult(intent, requestCode); }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    public LayoutInflater getLayoutInflater() { return requireActivity().getLayoutInflater(); }

    // ---- lifecycle, called by the manager ----
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) { mCalled = true; }
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) { mCalled = true; }
    public void onAttach(Context context) { mCalled = true; if (mHost != null) onAttach((Activity) mHost); }
    public void onAttach(Activity activity) { mCalled = true; }
    public void onCreate(Bundle savedInstanceState) { mCalled = true; }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
    public void onViewCreated(View view, Bundle savedInstanceState) { }
    public void onActivityCreated(Bundle savedInstanceState) { mCalled = true; }
    public void onStart() { mCalled = true; }
    public void onResume() { mCalled = true; }
    public void onPause() { mCalled = true; }
    public void onStop() { mCalled = true; }
    public void onDestroyView() { mCalled = true; }
    public void onDestroy() { mCalled = true; }
    public void onDetach() { mCalled = true; }

    // ---- called by the manager; DialogFragment adds its dialog ----
    void performCreateView(ViewGroup container) {
        View view = onCreateView(getLayoutInflater(), container, null);
        mView = view;
        if (view != null) {
            if (container != null) container.addView(view);
            onViewCreated(view, null);
        }
        onActivityCreated(null);
    }
    void performStart() { onStart(); }
    void performStop() { onStop(); }
    void performDestroyView() {
        onDestroyView();
        if (mView != null && mView.getParent() instanceof ViewGroup) ((ViewGroup) mView.getParent()).removeView(mView);
        mView = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + Integer.toHexString(System.identityHashCode(this))
                + (mContainerId != 0 ? " id=0x" + Integer.toHexString(mContainerId) : "")
                + (mTag != null ? " tag=" + mTag : "") + "}";
    }
}
