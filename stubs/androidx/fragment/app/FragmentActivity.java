// Stand-in for androidx.fragment.app.FragmentActivity (the app also called it e_2): an Activity
// with a FragmentManager (getSupportFragmentManager) whose fragments follow the
// activity's lifecycle; the Back key pops the fragment back stack before it finishes.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

public class FragmentActivity extends Activity {
    final FragmentManagerImpl mFragments = new FragmentManagerImpl(this, null);

    public FragmentManager getSupportFragmentManager() { return mFragments; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments are not rebuilt from savedInstanceState here, unlike the real
        // FragmentActivity, which recreates them.
        mFragments.dispatchState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.executePendingTransactions();
        mFragments.dispatchState(Fragment.ACTIVITY_CREATED);
        mFragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.executePendingTransactions();
        mFragments.dispatchState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.dispatchState(Fragment.ACTIVITY_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.executePendingTransactions();
        mFragments.dispatchState(Fragment.INITIALIZING);
    }

    @Override
    public void onBackPressed() {
        if (!mFragments.popForBack()) super.onBackPressed();
    }
}
