/*
 * Starts the app twice from a reset state and checks which tab it lands on once the start screen
 * has closed. On the first run, with no paired meter, it lands on settings. After a meter address
 * is stored, the next start lands on the data tab. newProcess also zeroes two static
 * SettingsFragment counters, so the two starts do not share them.
 */
package com.cyrobex.ifora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.date.PrefsUtils;
import app.dialog.AppState;
import app.ui.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Before
    public void newProcess() {
        new TDLinkActivityTest().freshProcess();
        SettingsFragment.meterHelpState = 0;
        SettingsFragment.settingsTabShown = 0;
    }

    static TDLinkActivity startAndWaitForSplash() {
        TDLinkActivity activity = TDLinkActivityTest.start();
        // The start screen closes itself 3 s after it resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return activity;
    }

    @Test
    public void firstRunLandsOnSettingsLaterStartOnData() {
        TDLinkActivity first = startAndWaitForSplash();
        // By then the start dialog field has been cleared.
        assertEquals(null, TDLinkActivity.startDialog);
        assertEquals("TAB_SETTING", first.tabHost.getCurrentTabTag());

        // A meter was paired; the next start of the app stays on the data tab.
        Context context = RuntimeEnvironment.getApplication();
        // The address is stored under AppState.addressKey(0).
        PrefsUtils.savePreference(context, AppState.addressKey(0), "00:11:22:33:44:55");
        // Resets state again without clearing preferences, as a restart of the app would.
        newProcess();
        TDLinkActivity later = startAndWaitForSplash();
        assertEquals("TAB_DATA", later.tabHost.getCurrentTabTag());
    }
}
