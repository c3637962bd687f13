// Stand-in for androidx.fragment.app.Fragment (the AAR is not reachable here): a small working
// replacement written from the app's callers. Mangled members (h(), l(), u(), L/M/T/V/W/N/J ...,
// fields f, u, r, C, E, x, e, g, h, i) are the same behaviour as the real names: the manager calls
// the real lifecycle method, whose default calls the mangled one, so overrides under either run.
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

    /** mArguments */
    public Bundle f;
    /** mParentFragment */
    public Fragment u;
    /** mFragmentManager: the manager this fragment is added to */
    public FragmentManager r;
    /** mCalled */
    public boolean C;
    /** mView */
    public View E;
    /** mTag */
    public String x;
    /** mWho */
    public String e = UUID.randomUUID().toString();
    /** mTarget, mTargetWho, mTargetRequestCode */
    public Fragment g;
    public String h;
    public int i;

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

    public void setArguments(Bundle args) { f = args; }
    public final Bundle getArguments() { return f; }

    public final FragmentManager getFragmentManager() { return r; }
    public final FragmentManager getParentFragmentManager() {
        if (r == null) throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        return r;
    }
    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManagerImpl(mHost, this);
            mChildFragmentManager.dispatchState(mState);
        }
        return mChildFragmentManager;
    }
    public final Fragment getParentFragment() { return u; }

    public View getView() { return E; }
    public final String getTag() { return x; }
    public final int getId() { return mContainerId; }
    public final boolean isAdded() { return mHost != null && mAdded; }
    public final boolean isDetached() { return mDetached; }
    public final boolean isResumed() { return mState >= RESUMED; }
    public final boolean isVisible() { return isAdded() && E != null && E.getWindowToken() != null && E.getVisibility() == View.VISIBLE; }

    public void setTargetFragment(Fragment fragment, int requestCode) {
        if (fragment != null && r != null && fragment.r == r) { h = fragment.e; g = null; }
        else { h = null; g = fragment; }
        i = requestCode;
    }
    public final Fragment getTargetFragment() {
        if (g != null) return g;
        return (h != null && r != null) ? r.findActiveFragment(h) : null;
    }
    public final int getTargetRequestCode() { return i; }

    public void setMenuVisibility(boolean visible) { mMenuVisible = visible; }
    public void setUserVisibleHint(boolean isVisibleToUser) { mUserVisibleHint = isVisibleToUser; }
    public boolean getUserVisibleHint() { return mUserVisibleHint; }
    public void setHasOptionsMenu(boolean hasMenu) { }
    public void setRetainInstance(boolean retain) { }

    public void startActivity(Intent intent) { requireActivity().startActivity(intent); }
    public void startActivityForResult(Intent intent, int requestCode) { requireActivity().startActivityForResult(intent, requestCode); }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    public LayoutInflater getLayoutInflater() { return requireActivity().getLayoutInflater(); }

    // ---- lifecycle: the manager calls the real name; its default calls the mangled one ----
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) { C = true; }
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) { C = true; }
    public void onAttach(Context context) { C = true; if (mHost != null) onAttach((Activity) mHost); }
    public void onAttach(Activity activity) { J(activity); }
    public void J(Activity activity) { C = true; }
    public void onCreate(Bundle savedInstanceState) { L(savedInstanceState); }
    public void L(Bundle savedInstanceState) { C = true; }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return M(inflater, container, savedInstanceState);
    }
    public View M(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
    public void onViewCreated(View view, Bundle savedInstanceState) { }
    public void onActivityCreated(Bundle savedInstanceState) { C = true; }
    public void onStart() { T(); }
    public void T() { C = true; }
    public void onResume() { V(); }
    public void V() { C = true; }
    public void onPause() { W(); }
    public void W() { C = true; }
    public void onStop() { C = true; }
    public void onDestroyView() { N(); }
    public void N() { C = true; }
    public void onDestroy() { C = true; }
    public void onDetach() { C = true; }

    // ---- called by the manager; DialogFragment adds its dialog ----
    void performCreateView(ViewGroup container) {
        View view = onCreateView(getLayoutInflater(), container, null);
        E = view;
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
        if (E != null && E.getParent() instanceof ViewGroup) ((ViewGroup) E.getParent()).removeView(E);
        E = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + Integer.toHexString(System.identityHashCode(this))
                + (mContainerId != 0 ? " id=0x" + Integer.toHexString(mContainerId) : "")
                + (x != null ? " tag=" + x : "") + "}";
    }
}
