/*
 * Checks HelpActivity, whose WebView shows bundled HTML assets or a requested web page. The intent
 * extras pick the page, and Robolectric's shadow WebView records loads, history and reloads.
 * Outside links and the external button end up as started ACTION_VIEW intents, which the tests
 * read from Robolectric's record of started activities. The last test renders the privacy dialog's
 * text with native graphics and taps its links by coordinates. It then opens the HelpActivity
 * intent that each tap started.
 */
package com.meldadex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(AppTestRunner.class)
public class HelpTest {

    static HelpActivity open(Intent intent) {
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    static ShadowWebView web(HelpActivity help) {
        // Robolectric's shadow of the activity's WebView, which records loaded URLs, history and
        // reload calls.
        return shadowOf(help.webView);
    }

    @Test
    public void helpFromTheMenuShowsTheIndexAndItsButtonsActOnThePage() {
        Manager manager = Robolectric.buildActivity(Manager.class).setup().get();
        shadowOf(manager).clickMenuItem(R.id.menu_help);
        HelpActivity help = open(shadowOf(manager).getNextStartedActivity());
        assertEquals("file:///android_asset/html-en/index.html", web(help).getLastLoadedUrl());
        // Local help pages keep the external button hidden; it shows only for a requested_url.
        assertEquals(View.GONE, help.externalButton.getVisibility());

        // The shadow starts with no history, so two entries are pushed to give back and forward
        // somewhere to move.
        web(help).pushEntryToHistory("file:///android_asset/html-en/index.html");
        web(help).pushEntryToHistory("file:///android_asset/html-en/privacy_policy.html");
        help.backButton.performClick();
        assertEquals("file:///android_asset/html-en/index.html", help.webView.getUrl());
        help.forwardButton.performClick();
        assertEquals("file:///android_asset/html-en/privacy_policy.html", help.webView.getUrl());
        help.reloadButton.performClick();
        assertEquals(1, web(help).getReloadInvocations());
        help.findViewById(R.id.closeButton).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void requestedPageKeyLoadsThatPage() {
        // The key is appended to the html-en asset folder to form the loaded file URL.
        HelpActivity help = open(new Intent().putExtra("requested_page_key", "user_agreement.html"));
        assertEquals("file:///android_asset/html-en/user_agreement.html", web(help).getLastLoadedUrl());
    }

    @Test
    public void requestedUrlLoadsTheWebPageWithTheExternalButton() {
        HelpActivity help = open(new Intent().putExtra("requested_url", "https://www.example.com/login"));
        assertEquals("https://www.example.com/login", web(help).getLastLoadedUrl());
        assertEquals(View.VISIBLE, help.externalButton.getVisibility());
        assertEquals(help.getString(R.string.requestedPageTitle), help.getTitle().toString());
    }

    static void assertBrowserStarted(String url) {
        // Reads the application-wide record of started intents, so it finds intents started from
        // an activity as well.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void externalButtonAndWebLinksOpenTheBrowser() {
        HelpActivity help = open(new Intent().putExtra("requested_url", "https://www.example.com/login"));
        help.externalButton.performClick();
        assertBrowserStarted("https://www.example.com/login");

        help = open(new Intent());
        // True means the WebView does not load the link itself; the activity starts the browser
        // instead, as the next line checks.
        assertTrue(web(help).getWebViewClient().shouldOverrideUrlLoading(help.webView, "http://www.example.com/faq"));
        assertBrowserStarted("http://www.example.com/faq");
    }

    @Test
    public void aFailingLinkWithAFragmentIsRetriedOnce() {
        HelpActivity help = open(new Intent());
        List<String> loads = new ArrayList<>();
        // A WebView that only records loadUrl calls, so the client's reactions to errors can be
        // seen without loading anything.
        WebView offline = new WebView(help) {
            @Override
            public void loadUrl(String url) {
                loads.add(url);
            }
        };
        String url = "file:///android_asset/html-en/faq.html#wifi";
        web(help).getWebViewClient().onReceivedError(offline, -2, "offline", url);
        web(help).getWebViewClient().onReceivedError(offline, -2, "offline", url); // the retry failed too
        // First failure: the URL is loaded again without its fragment; second failure: the full
        // URL with #wifi is loaded, and nothing further follows.
        assertEquals(List.of("file:///android_asset/html-en/faq.html", url), loads);
    }

    /** Taps the link of the privacy dialog's message that points at key, as a finger would. */
    static void tapLink(TextView message, String key) {
        Spanned text = (Spanned) message.getText();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (span.getURL().equals(key)) {
                Layout layout = message.getLayout();
                // One character past the span's start, so the touch falls inside the link and not
                // on its edge with the preceding text.
                int offset = text.getSpanStart(span) + 1;
                int line = layout.getLineForOffset(offset);
                float x = layout.getPrimaryHorizontal(offset) + message.getTotalPaddingLeft();
                // x is the character's horizontal position and y the middle of its line, both
                // shifted by the view's padding to give view coordinates.
                float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + message.getTotalPaddingTop();
                // Only an ACTION_UP is sent, since a link movement method fires a link's click on
                // the up event.
                MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
                message.getMovementMethod().onTouchEvent(message, (android.text.Spannable) message.getText(), up);
                return;
            }
        }
        throw new AssertionError("no link " + key);
    }

    /** The help page that the tap started (the link's own view intent has no app to go to). */
    static Intent helpIntent(Manager manager) {
        // Drains the queue of started intents and skips the rest, including the link's own view
        // intent, until one names HelpActivity.
        for (Intent intent = shadowOf(manager).getNextStartedActivity(); intent != null; intent = shadowOf(manager).getNextStartedActivity()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(HelpActivity.class.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no help page started");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured for real, so a tap finds its link
    public void privacyDialogLinksOpenTheirHelpPages() {
        Manager manager = Robolectric.buildActivity(Manager.class).setup().get();
        // No privacy flag is stored, so building Manager shows the privacy dialog, and it is the
        // latest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowLooper.idleMainLooper();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // The message is measured 400 pixels wide with free height and then laid out, which gives
        // it the Layout that tapLink needs for coordinates.
        message.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        message.layout(0, 0, 400, message.getMeasuredHeight());

        tapLink(message, "show_privacy_policy");
        HelpActivity help = open(helpIntent(manager));
        assertEquals("file:///android_asset/html-en/privacy_policy.html", web(help).getLastLoadedUrl());

        tapLink(message, "show_user_agreement");
        help = open(helpIntent(manager));
        assertEquals("file:///android_asset/html-en/user_agreement.html", web(help).getLastLoadedUrl());
    }
}
