/*
 * Tests the web screen by building the activity and driving its WebView through Robolectric's
 * shadow. The WebViewClient callbacks are called by hand to check the loading spinner, link
 * handling and the retry dialog after an error. The download listener and back-key handling are
 * checked the same way. start idles the main looper after setup so that posted page loads have run
 * before the last loaded URL is read.
 */
package com.mivorio.dev614087.app1006563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Website760380Test {
    private static final String HOME = "file:///android_asset/Website760380/index.html";

    private Website760380 start(Intent intent) {
        Website760380 activity = Robolectric.buildActivity(Website760380.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String lastUrl(Website760380 activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void opensWithTitleAndContentPage() throws Exception {
        Website760380 activity = start(null);
        assertEquals("Website", activity.getSupportActionBar().getTitle().toString());
        assertEquals(HOME, lastUrl(activity));
        // Opening the asset throws if the page is not packaged, so the test also proves the file
        // exists.
        activity.getAssets().open("Website760380/index.html").close();
    }

    @Test
    public void navigationPageExtraLoadsAnAssetPage() throws Exception {
        Intent intent = new Intent().putExtra("com.mivorio.dev614087.app1006563.NAVIGATION_PAGE", "/page2.html");
        Website760380 activity = start(intent);
        assertEquals("file:///android_asset/Website760380/page2.html", lastUrl(activity));
        activity.getAssets().open("Website760380/page2.html").close();
    }

    @Test
    public void spinnerShowsWhileLoadingAndRefreshReloadsTheLastRealUrl() {
        Website760380 activity = start(null);
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, HOME, null);
        // The refresh item's action view is expanded while a page loads and collapsed once it
        // finishes.
        assertTrue(activity.refreshMenuItem.isActionViewExpanded());
        client.onPageFinished(view, HOME);
        assertFalse(activity.refreshMenuItem.isActionViewExpanded());

        // about:blank is loaded after HOME, yet refresh is expected to reload HOME, so about:blank
        // does not count as the last URL.
        client.onPageStarted(view, "about:blank", null);
        view.loadUrl("about:blank");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(HOME, lastUrl(activity));
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        Website760380 activity = start(null);
        // Two history entries: the first back key goes back to HOME, and the second, with no
        // history left, finishes the activity.
        shadowOf(activity.webView).pushEntryToHistory(HOME);
        shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/Website760380/page2.html");
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(up);
        assertEquals(HOME, activity.webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(up);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksGoToTheirAppsOrToastWhenNoneTakesThem() {
        Website760380 activity = start(null);
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Each row holds a link, the intent action it should start, and the toast expected when no
        // app can take it.
        String[][] cases = {
            {"https://www.example.com/", Intent.ACTION_VIEW, "Failed to open https://www.example.com/"},
            {"tel:+1-555-0100", Intent.ACTION_DIAL, "No dialer available"},
            {"sms:+15550100", Intent.ACTION_VIEW, "No app found to open this link"},
            {"smsto:+15550100", Intent.ACTION_SENDTO, "No app found to open this link"},
            {"mailto:someone@example.com", Intent.ACTION_VIEW, "No email app is set up"},
            {"geo:0,0?q=Paris", Intent.ACTION_VIEW, "No app found to open the map location"},
            {"market://details?id=x", Intent.ACTION_VIEW, "No app store found"},
            {"vnd.youtube:abc", Intent.ACTION_VIEW, "No app found to open this link"},
        };
        for (String[] c : cases) {
            assertTrue(c[0], client.shouldOverrideUrlLoading(view, c[0]));
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[0], c[1], sent.getAction());
            // A tel link loses its dashes, so "tel:+1-555-0100" arrives as "tel:+15550100"; other
            // links pass through unchanged.
            assertEquals(c[0], c[0].startsWith("tel") ? "tel:+15550100" : c[0], Uri.decode(sent.getData().toString()));
        }

        // From here on startActivity throws when no activity resolves, so each link must fall back
        // to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] c : cases) {
            assertTrue(c[0], client.shouldOverrideUrlLoading(view, c[0]));
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
        }
        // A link to the app's own asset pages returns false, so the WebView loads it itself and no
        // intent is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/Website760380/page2.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadIsHandedToAnotherApp() {
        Website760380 activity = start(null);
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("https://www.example.com/a.txt", "agent", "attachment", "text/plain", 10);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("https://www.example.com/a.txt"), sent.getData());
        assertEquals("text/plain", sent.getType());
    }

    @Test
    public void failedMainPageShowsRetryDialog() {
        Website760380 activity = start(null);
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, HOME, null);
        // An error for a URL other than the page being loaded is ignored, so no dialog appears.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://cdn.example.com/x.js");
        assertNull(ShadowDialog.getLatestDialog());

        // An error for HOME itself blanks the page and shows the dialog; its positive button loads
        // HOME again.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
        assertEquals("about:blank", lastUrl(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, lastUrl(activity));
    }
}
