/*
 * Robolectric tests of the launcher activity. Each test starts from freshProcess, which clears the
 * static singletons and flags that an earlier test left in the JVM. It then launches the activity
 * through start, using the launcher intent, and runs the main looper until idle. The tests check
 * the four tabs and the fragments each tab brings up. They check that the EULA dialog stays until
 * its box is ticked and OK is pressed, and is gone on the next start. They also check that coming
 * back from import rebuilds the data tab. freshProcess and start are static so other test classes
 * reuse the same start.
 */
package com.cyrobex.ifora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import app.date.TdLinkDbHelper;
import app.faq.AppState;
import app.plan.AppRepository;
import app.plan.PlanStats;
import app.plan.RecordRepository;
import app.ui.EulaFragment;

@RunWith(RobolectricTestRunner.class)
public class TDLinkActivityTest {

    @Before
    public void setUp() {
        // Statics survive between tests in the same JVM, so they are reset here before each test's
        // activity is built.
        freshProcess();
    }

    /** A new process on a phone with its storage mounted: no database, repository or FAQ flag left by an earlier test. */
    public static void freshProcess() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The helper is closed before its reference is dropped so the earlier connection is not
        // left open.
        if (TdLinkDbHelper.instance != null) TdLinkDbHelper.instance.close();
        TdLinkDbHelper.instance = null;
        AppRepository.instance = null;
        RecordRepository.instance = null;
        PlanStats.instance = null;
        // The chained assignment sets all four FAQ flags to false.
        AppState.primaryReady = AppState.primaryChecked = AppState.secondaryReady = AppState.secondaryChecked = false;
    }

    static TDLinkActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.cyrobex.ifora", "com.cyrobex.ifora.TDLinkActivity");
        // setup moves the activity through create, start and resume. The extra idle then runs work
        // those steps posted to the main looper, such as fragment transactions, before any test
        // looks.
        ActivityController<TDLinkActivity> controller = Robolectric.buildActivity(TDLinkActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static EulaFragment eula(TDLinkActivity activity) {
        // Returns null when no EULA dialog was added, which is what a start after acceptance
        // expects.
        return (EulaFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_EULA_DIALOG");
    }

    @Test
    public void startsWithTabsAndTheEulaUp() {
        TDLinkActivity activity = start();
        assertTrue(TDLinkActivity.resumed);
        assertEquals(4, activity.tabHost.getTabWidget().getTabCount());
        assertEquals("TAB_DATA", activity.tabHost.getCurrentTabTag());
        // Switching tabs adds that tab's fragment. The FAQ home page is added through a child
        // transaction, which is why an idle comes before it is looked up.
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING"));
        activity.tabHost.setCurrentTabByTag("TAB_FAQ");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("TAB_FAQ")
                .getChildFragmentManager().findFragmentByTag("FRAGMENT_FAQ_HOME"));
        assertTrue(activity.needsEulaConfirmation());
        assertNotNull(eula(activity));
    }

    @Test
    public void eulaBlocksUntilAcceptedAndStaysAccepted() {
        TDLinkActivity activity = start();
        EulaFragment eula = eula(activity);
        // Not cancelable, so back or a touch outside cannot dismiss it without accepting.
        assertFalse(eula.isCancelable());
        View ok = eula.okButton;
        // Without the box ticked OK does nothing.
        ok.performClick();
        assertTrue(activity.needsEulaConfirmation());
        assertTrue(eula.getDialog().isShowing());
        ((CheckBox) eula.agreeCheckBox).setChecked(true);
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.needsEulaConfirmation());
        assertFalse(eula.isAdded());

        // A second start in the same test keeps the saved state, so the acceptance made by the
        // first start must carry over.
        TDLinkActivity again = start();
        assertNull(eula(again));
    }

    @Test
    public void backFromImportShowsTheDataTabAgain() {
        TDLinkActivity activity = start();
        activity.tabHost.setCurrentTabByTag("TAB_FAQ");
        Object before = activity.getSupportFragmentManager().findFragmentByTag("TAB_DATA");
        // The intent carries BACK_FROM_IMPORT_ACTIVITY and is delivered while the FAQ tab is
        // current, so the tab switch can only come from handling that extra.
        activity.onNewIntent(new Intent(activity, TDLinkActivity.class).putExtra("BACK_FROM_IMPORT_ACTIVITY", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TAB_DATA", activity.tabHost.getCurrentTabTag());
        // The data page is built again, so readings just imported show.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("TAB_DATA"));
        // Reference inequality shows that a new fragment instance replaced the old one, rather
        // than the same one being shown again.
        assertTrue(before != activity.getSupportFragmentManager().findFragmentByTag("TAB_DATA"));
    }
}
