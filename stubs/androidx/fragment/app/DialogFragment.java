// Stand-in for androidx.fragment.app.DialogFragment (the app also called it c_2): a fragment shown
// in a Dialog: onCreateDialog makes it, the fragment's onCreateView content fills it, it shows on
// start and goes when the fragment is removed.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    public static final int STYLE_NORMAL = 0, STYLE_NO_TITLE = 1, STYLE_NO_FRAME = 2, STYLE_NO_INPUT = 3;

    Dialog mDialog;
    int mTheme;
    int mStyle = STYLE_NORMAL;
    boolean mCancelable = true, mShowsDialog = true, mDismissed = true, mViewDestroyed;

    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        manager.beginTransaction().add(this, tag).commit();
    }

    public void dismiss() { dismissInternal(false, false); }
    public void dismissAllowingStateLoss() { dismissInternal(true, false); }

    void dismissInternal(boolean allowStateLoss, boolean fromOnDismiss) {
        if (mDismissed) return;
        mDismissed = true;
        if (mDialog != null) {
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
        mViewDestroyed = true;
        if (mFragmentManager != null) {
            FragmentTransaction ft = mFragmentManager.beginTransaction().remove(this);
            if (allowStateLoss) ft.commitAllowingStateLoss(); else ft.commit();
        }
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        if (mDialog != null) mDialog.setCancelable(cancelable);
    }
    public boolean isCancelable() { return mCancelable; }

    public void setStyle(int style, int theme) {
        mStyle = style;
        if (style == STYLE_NO_FRAME || style == STYLE_NO_INPUT) mTheme = android.R.style.Theme_Panel;
        if (theme != 0) mTheme = theme;
    }
    public int getTheme() { return mTheme; }
    public Dialog getDialog() { return mDialog; }
    public void setShowsDialog(boolean showsDialog) { mShowsDialog = showsDialog; }
    public boolean getShowsDialog() { return mShowsDialog; }

    public Dialog onCreateDialog(Bundle savedInstanceState) { return new Dialog(requireContext(), getTheme()); }

    @Override
    public void onCancel(DialogInterface dialog) { }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!mViewDestroyed) dismissInternal(true, true);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return mDialog != null ? LayoutInflater.from(mDialog.getContext()) : super.getLayoutInflater();
    }

    @Override
    void performCreateView(ViewGroup container) {
        if (!mShowsDialog) {
            super.performCreateView(container);
            return;
        }
        mViewDestroyed = false;
        // Saved state is never handed on here: onCreateDialog and onCreateView always get null,
        // while the library passes the saved Bundle when the dialog fragment is recreated.
        Dialog dialog = onCreateDialog(null);
        mDialog = dialog;
        if (mStyle == STYLE_NO_INPUT) dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if (mStyle != STYLE_NORMAL) dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = onCreateView(getLayoutInflater(), null, null);
        mView = view;
        if (view != null) {
            dialog.setContentView(view);
            onViewCreated(view, null);
        }
        dialog.setCancelable(mCancelable);
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);
        onActivityCreated(null);
    }

    @Override
    void performStart() {
        super.performStart();
        if (mDialog != null) {
            mViewDestroyed = false;
            mDialog.show();
        }
    }

    @Override
    void performStop() {
        super.performStop();
        if (mDialog != null) mDialog.hide();
    }

    @Override
    void performDestroyView() {
        super.performDestroyView();
        if (mDialog != null) {
            mViewDestroyed = true;
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
            if (!mDismissed) onDismiss(mDialog);
            mDialog = null;
        }
    }
}
