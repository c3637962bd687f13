/*
 * Drives the FAQ tab of the main activity under Robolectric against a local HTTP content server on
 * port 80 that serves the faq-site resource folder, checking list loading, search, page loading,
 * image caching, offline reuse and the error dialog. Tests that need the server call serve before
 * anything else; openFaqTab then builds a new activity, lets the start screen pass and selects the
 * third tab, and tap clicks a tile and returns the child fragment stored under a tag. Downloads
 * run on worker threads, so waitFor alternates main-looper idling with short real sleeps until a
 * condition holds. The server field is shared with the @After hook, which stops whatever server a
 * test left running.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrobex.ifora.R;
import com.cyrobex.ifora.TDLinkActivity;
import com.cyrobex.ifora.TDLinkActivityTest;

import com.sun.net.httpserver.HttpExchange;

import faqserver.FaqContentServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.date.PrefsUtils;
import app.faq.AppState;

/** The FAQ tab against the stand-in content server (src/test/resources/faq-site, hosts file faq-hosts). */
@RunWith(RobolectricTestRunner.class)
public class FaqTabTest {
    FaqContentServer server;
    TDLinkActivity activity;
    ActivityController<TDLinkActivity> controller;

    /**
     * Must run before openFaqTab so that the first index request from the new activity already
     * finds the server listening.
     */
    void serve() throws Exception {
        server = new FaqContentServer(new File("src/test/resources/faq-site"), 80).start();
    }

    /**
     * Runs after every test so that port 80 is free for the next one; a test that stops the server
     * itself sets the field to null so it is not stopped twice.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Runs the tasks already queued on the main looper without advancing its clock, so delayed
     * posts stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps the main looper until the app's worker threads have delivered what is waited for. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 10 ms real sleep, about 5 s of wall time; a timeout does not
        // fail here, so the caller's next assertion reports it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Runs whatever a worker posted during the last sleep before the caller checks the result.
        idle();
    }

    /**
     * Each call builds a new activity and overwrites controller and activity, so fragments from an
     * earlier call belong to the previous activity.
     */
    FaqFragment openFaqTab() {
        TDLinkActivityTest.freshProcess();
        // Saved before buildActivity so the value is already in preferences when setup() takes the
        // activity through its lifecycle.
        PrefsUtils.savePreference(RuntimeEnvironment.getApplication(), "EULA_ACCEPTED", Boolean.TRUE);
        controller = Robolectric.buildActivity(TDLinkActivity.class).setup();
        activity = controller.get();
        // The start screen closes after 3 s (first run: settings tab, then data tab).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Child 2 is the third tab; the FaqFragment is then found by type among the activity's
        // top-level fragments rather than by tag.
        activity.tabHost.getTabWidget().getChildTabViewAt(2).performClick();
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FaqFragment) return (FaqFragment) f;
        }
        throw new AssertionError("no FaqFragment in the FAQ tab");
    }

    /**
     * The idle lets the click's fragment transaction commit; the result is null when no child
     * fragment carries that tag.
     */
    Fragment tap(FaqFragment faq, int tile, String tag) {
        activity.findViewById(tile).performClick();
        idle();
        return faq.getChildFragmentManager().findFragmentByTag(tag);
    }

    FaqListFragment openDiabetes101() {
        return (FaqListFragment) tap(openFaqTab(), R.id.diabetes_101_background, "FRAGMENT_FAQ_DIABETES_101");
    }

    /** The texts of the visible rows of the list, laid out on a phone-sized screen. */
    List<String> visible(ExpandableListView list, int textId) {
        // Forces a 480×1600 px measure and layout so that the ExpandableListView creates its row
        // views before they are read.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        List<String> texts = new ArrayList<>();
        // getChildCount covers only the rows laid out on screen, not the adapter's full count, and
        // rows that exist but are hidden are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null && text.isShown()) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void diabetes101ListShowsTheIndexSearchNarrowsItAndATapLoadsThePage() throws Exception {
        serve();
        FaqListFragment list = openDiabetes101();
        // The adapter is set only after the index download finishes, so its presence marks the
        // list as loaded.
        waitFor(() -> list.adapter != null);

        assertTrue(server.requests.contains("/app/content/faq_v2/en/knowledge_en.txt"));
        assertEquals(Arrays.asList("What is diabetes?"), Arrays.asList(list.adapter.questions.get(list.adapter.groups[0])));
        // Only the last group (o###) starts open.
        assertEquals(Arrays.asList("What is insulin?", "How do I store insulin?", "What is HbA1c?"),
                visible(list.faqList, R.id.tv_question));

        // Each new search text filters the rows, and visible() lays the list out again before
        // reading them.
        list.searchField.setText("diabetes");
        assertEquals(Arrays.asList("What is diabetes?", "How is diabetes diagnosed?"), visible(list.faqList, R.id.tv_question));
        list.searchField.setText("store");
        assertEquals(Arrays.asList("How do I store insulin?"), visible(list.faqList, R.id.tv_question));

        // Turns group 4, child 1 into a flat list index; subtracting the first visible position
        // gives the row among on-screen children, e.g. flat 7 with first visible 2 clicks child
        // view 5.
        int flat = list.faqList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(4, 1));
        list.faqList.performItemClick(list.faqList.getChildAt(flat - list.faqList.getFirstVisiblePosition()), flat, 1);
        assertEquals("http://www.content-host.example/app/content/faq_v2/en/knowledge/o002.html",
                shadowOf(list.faqWebView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void medicationListShowsItsEntriesWithAPicture() throws Exception {
        serve();
        FaqFragment faq = openFaqTab();
        // The medication tile opens a MedicationFaqFragment, so the cast holds as long as the tag
        // maps to that type.
        MedicationFaqFragment medication = (MedicationFaqFragment) tap(faq, R.id.medication_background, "FRAGMENT_FAQ_MEDICATION");
        waitFor(() -> medication.adapter != null);

        assertEquals(Arrays.asList("Humalog_Insulin lispro"),
                Arrays.asList(medication.adapter.childTitles.get(medication.adapter.groupNames[0])));
        assertEquals(Arrays.asList("Lantus"), visible(medication.faqList, R.id.tv_brand));
        assertEquals(Arrays.asList("24 hours"), visible(medication.faqList, R.id.tv_generic_or_action));

        // Keeps the last shown medication image among the laid-out rows; visible() above has
        // already laid them out, and if none is shown picture stays null and the wait below
        // throws.
        ImageView picture = null;
        for (int i = 0; i < medication.faqList.getChildCount(); i++) {
            ImageView image = medication.faqList.getChildAt(i).findViewById(R.id.img_medication);
            if (image != null && image.isShown()) picture = image;
        }
        // An effectively final copy is needed for use inside the lambda.
        final ImageView shown = picture;
        waitFor(() -> shown.getDrawable() != null);
        assertNotNull(shown.getDrawable());
        assertTrue(server.requests.contains("/app/content/faq_v2/en/medicine/i001_pic.png"));
        // Checks that the image was written to the loader's disc cache for its URL, not only
        // shown.
        assertTrue(medication.imageLoader.configuration.discCache
                .getFile("http://www.faq-content.example/app/content/faq_v2/en/medicine/i001_pic.png").exists());
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void aPageClosedWhileItsIndexDownloadsTakesTheIndexWithoutShowingIt() throws Exception {
        // Holds every server response until it is counted down, so both index downloads are still
        // pending when the activities are destroyed.
        CountDownLatch answer = new CountDownLatch(1);
        // The overriding serve blocks on the latch first; an interrupt is rethrown as an
        // IOException.
        server = new FaqContentServer(new File("src/test/resources/faq-site"), 80) {
            @Override
            public void serve(HttpExchange exchange) throws IOException {
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                super.serve(exchange);
            }
        }.start();
        MedicationFaqFragment medication = (MedicationFaqFragment) tap(openFaqTab(), R.id.medication_background, "FRAGMENT_FAQ_MEDICATION");
        // Kept because the second openFaqTab call overwrites controller.
        ActivityController<TDLinkActivity> first = controller;
        FaqListFragment list = (FaqListFragment) tap(openFaqTab(), R.id.diabetes_101_background, "FRAGMENT_FAQ_DIABETES_101");
        // Both screens are closed by the system (the phone turned) before the server answers.
        first.pause().stop().destroy();
        controller.pause().stop().destroy();
        // Clears both flags so the wait below only ends once they become true again after the held
        // responses are released.
        AppState.cacheUpdated = AppState.contentUpdated = false;
        answer.countDown();
        waitFor(() -> AppState.cacheUpdated && AppState.contentUpdated);

        // Neither destroyed fragment may take an adapter from a download that finished after it
        // closed.
        assertNull(medication.adapter);
        assertNull(list.adapter);
    }

    @Test
    public void withTheServerDownTheListSaysSo() throws Exception {
        FaqFragment faq = openFaqTab();
        FaqListFragment list = (FaqListFragment) tap(faq, R.id.diabetes_101_background, "FRAGMENT_FAQ_DIABETES_101");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.connet_to_internet), shadowOf(alert).getMessage().toString());
        // The failed download leaves the list without an adapter.
        assertNull(list.adapter);
        // OK closes the page: back to the FAQ home.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After OK no child fragment carries the list's tag any more.
        assertNull(faq.getChildFragmentManager().findFragmentByTag("FRAGMENT_FAQ_DIABETES_101"));
    }

    @Test
    public void aListReadOnceOpensFromThePhoneWhenOffline() throws Exception {
        serve();
        FaqListFragment online = openDiabetes101();
        waitFor(() -> online.adapter != null);
        // Started again online, the index is unchanged, but without the content archive the pages
        // still come from the server.
        FaqFragment faq = openFaqTab();
        // Opens the list only after AppState.primaryChecked is set, so the tap happens once that
        // check has finished.
        waitFor(() -> AppState.primaryChecked);
        FaqListFragment again = (FaqListFragment) tap(faq, R.id.diabetes_101_background, "FRAGMENT_FAQ_DIABETES_101");
        waitFor(() -> again.adapter != null);
        assertEquals("What is insulin?", visible(again.faqList, R.id.tv_question).get(0));
        // Group 4, child 0 is the first question shown at the top of the open group.
        int flat = again.faqList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(4, 0));
        again.faqList.performItemClick(again.faqList.getChildAt(flat - again.faqList.getFirstVisiblePosition()), flat, 0);
        assertEquals("http://www.content-host.example/app/content/faq_v2/en/knowledge/o001.html",
                shadowOf(again.faqWebView).getLastLoadedUrl());
        // Stopped here and set to null so the @After hook does not stop it again.
        server.stop();
        server = null;
        // The phone has no network; the app is started again.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // No waitFor follows: with no server and no network, the list's adapter is already
        // expected right after the tab opens.
        FaqListFragment list = openDiabetes101();

        assertEquals(Arrays.asList("What is diabetes?"), Arrays.asList(list.adapter.questions.get(list.adapter.groups[0])));
        // Reading the list from the phone shows no connection alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void linksPageOpensItsLink() {
        FaqFragment faq = openFaqTab();
        FaqLinkFragment links = (FaqLinkFragment) tap(faq, R.id.links_background, "faq_link_url_page");
        links.faqButton1.performClick();
        // Returns the intent that the click recorded as started on the activity's shadow.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://vendor.example/", opened.getDataString());
    }

    @Test
    public void gettingStartedSettlesAndItsPictureOpensThePageOfTheChosenMeter() {
        FaqFragment faq = openFaqTab();
        GettingStartedFragment start = (GettingStartedFragment) tap(faq, R.id.gettingStart_background, "FRAGMENT_FAQ_GETTINGSTARTED");
        // The meter spinner reports its first meter once; the page then stays still.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Meter index 0 is the first entry of the spinner.
        assertEquals(0, start.meterType);
        start.bodyImage.performClick();
        idle();
        FaqWebFragment page = (FaqWebFragment) faq.getChildFragmentManager().findFragmentByTag("FRAGMENT_FAQ_DIALOG");
        // The expected string keeps a literal space, so both the fragment argument and the loaded
        // URL must carry it unencoded.
        String url = "http://www.faq-content.example/app/content/faq_v2/en/gettingstarted/6_Bluetooth_Pairing_BLE_4124B/2_Bluetooth_Pairing_ BLE-4124B.html";
        assertEquals(url, page.getArguments().getString("URL"));
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
    }
}
