/*
 * Fragment base that builds, in onCreate, a database helper chosen by type over the writable
 * database. For non-zero types it also exposes that helper as the typed presenter. onResume
 * records the current configuration locale. commitPending makes the parent's status fragment
 * current again and unwinds the parent's child back stack.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.date.TdLinkDbHelper;
import app.plan.PlanStats;

import java.util.Locale;
import app.records.DiaryStore;

/**
 * Fragment whose helper depends on type: type 0 gets DiaryStore, any other value gets PlanStats.
 * Both use the writable database.
 */
public class TypedFragment<T> extends Fragment {
    /**
     * Fixed at construction: 0 selects the DiaryStore path, and any other value selects the
     * PlanStats path.
     */
    public final int type;

    public Locale locale;
    public Object  helper;
    /**
     * Set only for non-zero types; it stays null when type is 0.
     */
    public T presenter;

    public TypedFragment(final int typ) {
        type = typ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both branches build the same helper. Type 0 runs super.onCreate first; any other type
        // builds the helper and presenter before super.onCreate.
        switch (type) {
            case 0: {
                super.onCreate(savedInstanceState);
                switch (type) {
                    case 0:
                        SQLiteDatabase db0 = TdLinkDbHelper.getInstance(getContext()).getWritableDatabase();
                        helper = new DiaryStore(db0);
                        break;
                    default:
                        helper = PlanStats.getInstance(TdLinkDbHelper.getInstance(getContext()).getWritableDatabase());
                        break;
                }
                break;
            }
            default: {
                switch (type) {
                    case 0:
                        SQLiteDatabase db0 = TdLinkDbHelper.getInstance(getContext()).getWritableDatabase();
                        helper = new DiaryStore(db0);
                        break;
                    default:
                        helper = PlanStats.getInstance(TdLinkDbHelper.getInstance(getContext()).getWritableDatabase());
                        break;
                }
                // Unchecked cast. Because of erasure nothing is verified here, so a T that does
                // not match the helper fails only where presenter is later used.
                presenter = (T) helper;
                super.onCreate(savedInstanceState);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        switch (type) {
            case 0: {
                super.onResume();
                // Read on each resume, so a locale change made while the fragment was paused shows
                // up here.
                locale = getResources().getConfiguration().locale;
                break;
            }

            default: {
                super.onResume();
                locale = getResources().getConfiguration().locale;
                break;
            }
        }
    }

    public void commitPending() {
        // The parent fragment must be a PlanStatusFragment, or the cast throws.
        PlanStatusFragment hostActivity = (PlanStatusFragment) getParentFragment();
        // Switches the parent's contentFragment back to its statusFragment before popping the
        // child back stack.
        hostActivity.contentFragment = hostActivity.statusFragment;
        hostActivity.getChildFragmentManager().popBackStack();
        // popBackStack only queues the pop; executePendingTransactions then runs whatever is
        // pending on the parent's own fragment manager.
        hostActivity.getFragmentManager().executePendingTransactions();
    }
}
