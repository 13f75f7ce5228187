/*
 * Drives MainActivity under Robolectric against StubServer instances and checks where each start
 * ends and how the screen reacts to clicks, page events and page dialogs. Each test launches
 * through Host, runs the main looper until the screen settles, then reads it through Host.screen,
 * which names the topmost thing shown. The stub's verInfo holds the site URL, the lowest usable
 * version code and the latest one. The app's own code is 397, so 390 and 397 means up to date, a
 * latest of 398 offers an upgrade, and a lowest of 398 refuses the app. Every stub a test starts
 * is stopped after it.
 */
package com.lorlalia.ec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lorlalia.httprr.RR;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITE = "https://site.example/";
    /**
     * The sign-in page the app is expected to load is the site URL from verInfo plus
     * appweb/signIn.html, with the app's version code 397.
     */
    private static final String SIGN_IN = "webview: " + SITE + "appweb/signIn.html?deviceType=a&verCode=397";

    /**
     * Holds every stub a test starts, so stopStubs can close their ports even when an assertion
     * fails partway through.
     */
    private final List<StubServer> stubs = new ArrayList<>();

    @After
    public void stopStubs() {
        stubs.forEach(StubServer::stop);
    }

    /**
     * Registers the stub before returning it so it is stopped after the test. The null bakDomain
     * makes /bak.json answer 404.
     */
    private StubServer stub(String verInfo) throws Exception {
        StubServer stub = new StubServer(verInfo, null);
        stubs.add(stub);
        return stub;
    }

    /** Starts the app against a stand-in that answers verInfo and has no backup line. */
    private MainActivity start(String verInfo) throws Exception {
        StubServer stub = stub(verInfo);
        MainActivity activity = Host.launch(stub.domain(), stub.bakUrl());
        // Waits until a dialog, a tip or a loaded page shows. The check-lines layer and the
        // refresh cover don't match, so a start that ends there runs the full 10 s before the test
        // reads the screen.
        Host.waitFor(() -> Host.screen(activity).matches("(dialog|tip|webview): .*"));
        return activity;
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted to the main looper, so the dialog's callback has taken effect
        // before the next assertion.
        Host.idle();
    }

    private static String browsed(MainActivity activity) {
        // getNextStartedActivity hands out each started intent once, and null means nothing was
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void upToDateStartLoadsSignIn() throws Exception {
        // A lowest of 390 and a latest of 397 both fit the app's 397, so no dialog appears and the
        // loading cover still lies over the loading page.
        MainActivity activity = start(SITE + "\n390\n397");
        assertEquals(SIGN_IN, Host.screen(activity));
        assertEquals(View.VISIBLE, activity.loadingCover.getVisibility());

        // The same answer with CRLF line ends is expected to parse the same way.
        activity = start(SITE + "\r\n390\r\n397");
        assertEquals(SIGN_IN, Host.screen(activity));
    }

    @Test
    public void newerVersionOffersUpgrade() throws Exception {
        MainActivity activity = start(SITE + "\n390\n398");
        assertTrue(Host.screen(activity).startsWith("dialog: 是否升级？"));
        // Declining the upgrade carries on to sign-in.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(SIGN_IN, Host.screen(activity));

        activity = start(SITE + "\n390\n398");
        click(DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the site in the browser and loads no page, so the screen falls through
        // to the refresh cover.
        assertEquals(Intent.ACTION_VIEW + " " + SITE, browsed(activity));
        assertEquals("refresh cover", Host.screen(activity));
    }

    @Test
    public void tooOldVersionOnlyOpensSite() throws Exception {
        // A lowest usable code of 398 is above the app's 397, so the only button opens the site.
        MainActivity activity = start(SITE + "\n398\n398");
        assertTrue(Host.screen(activity).startsWith("dialog: 版本过低"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW + " " + SITE, browsed(activity));
        assertEquals("refresh cover", Host.screen(activity));
    }

    @Test
    public void serverExceptionShowsItsMessage() throws Exception {
        // With null verInfo the stub answers an exception naming the trsCode, and its message is
        // shown as a tip.
        MainActivity activity = start(null);
        assertEquals("tip: unknown trsCode: verInfo", Host.screen(activity));
    }

    /** With no backup line, each malformed answer ends on the refresh cover after the layer closed. */
    @Test
    public void malformedAnswerTriesBackupLine() throws Exception {
        // Each answer is malformed in one way: only two lines, a latest code that isn't a number,
        // and a site URL that isn't HTTP.
        for (String verInfo : new String[]{SITE + "\n390", SITE + "\nnew\n397", "ftp://site.example/\n390\n397"}) {
            StubServer stub = stub(verInfo);
            MainActivity activity = Host.launch(stub.domain(), stub.bakUrl());
            // showLayerTimeStamp1 is set only when the layer opens over the loading cover. So this
            // waits until that layer has opened and the 404 from the backup line has closed it
            // again.
            Host.waitFor(() -> activity.showLayerTimeStamp1 > 0 && Host.screen(activity).equals("refresh cover"));
            assertEquals(verInfo, "refresh cover", Host.screen(activity));
            assertTrue(activity.showLayerTimeStamp1 > 0);
            // A failed backup lookup leaves RR on the first domain.
            assertEquals(stub.domain(), RR.getDomain());
        }
    }

    @Test
    public void failingLineSwitchesToBackupLine() throws Exception {
        // Stopping this server frees its port, so the first line refuses connections.
        StubServer down = stub(null);
        down.stop();
        StubServer backup = stub("https://bak.example/\n390\n397");
        // The backup document hands out the backup stub's own domain, which differs from the
        // stopped one. The app therefore switches to it and checks the version again there.
        backup.bakDomain = backup.domain();
        MainActivity activity = Host.launch(down.domain(), backup.bakUrl());
        Host.waitFor(() -> Host.screen(activity).startsWith("webview"));
        assertEquals("webview: https://bak.example/appweb/signIn.html?deviceType=a&verCode=397", Host.screen(activity));
        assertTrue(activity.showLayerTimeStamp1 > 0);
        assertEquals(backup.domain(), RR.getDomain());
    }

    @Test
    public void checkLinesLayerClosesAfterSixtySeconds() throws Exception {
        MainActivity activity = start(SITE + "\n390\n397");
        activity.progressLayer.setVisibility(View.VISIBLE);
        activity.progressLayer1.setVisibility(View.VISIBLE);
        // Sets both layers as opened 15500 ms ago, which leaves 60000 − 15500 = 44500 ms, shown in
        // the tip as 44 seconds.
        activity.showLayerTimeStamp = activity.showLayerTimeStamp1 = System.currentTimeMillis() - 15500;
        activity.closeLayerTextView.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("44秒后可手动关闭当前界面。"));
        activity.closeLayerTextView1.performClick();
        Host.idle();
        // Before sixty seconds have passed, neither click closes its layer.
        assertEquals(View.VISIBLE, activity.progressLayer.getVisibility());
        assertEquals(View.VISIBLE, activity.progressLayer1.getVisibility());

        activity.showLayerTimeStamp = activity.showLayerTimeStamp1 = System.currentTimeMillis() - 60000;
        activity.closeLayerTextView.performClick();
        Host.waitFor(() -> activity.progressLayer.getVisibility() == View.GONE);
        // Each close link acts only on its own layer.
        assertEquals(View.VISIBLE, activity.progressLayer1.getVisibility());
        activity.closeLayerTextView1.performClick();
        Host.waitFor(() -> activity.progressLayer1.getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.progressLayer1.getVisibility());
    }

    @Test
    public void refreshIsRefusedWithinThreeSeconds() throws Exception {
        MainActivity activity = start(SITE + "\n390\n397");
        activity.refreshButton.performClick();
        assertEquals(View.VISIBLE, activity.refreshingCover.getVisibility());
        // Waits until the refresh has finished, then clicks again within three seconds of the
        // first click.
        Host.waitFor(() -> activity.refreshingCover.getVisibility() == View.GONE);
        activity.refreshButton.performClick();
        assertEquals("tip: 正在刷新，请3秒后再试...", Host.screen(activity));
        assertEquals(View.GONE, activity.refreshingCover.getVisibility());
    }

    @Test
    public void newVersionCodeSkipsCacheOnce() throws Exception {
        MainActivity activity = start(SITE + "\n390\n397");
        // On this start the stored code is not yet 397, so the first load bypasses the cache and
        // then stores 397.
        assertEquals(WebSettings.LOAD_NO_CACHE, activity.mainWebView.getSettings().getCacheMode());
        assertEquals("397", activity.app.getLocalString("oldVerCode"));
        activity.toSignIn(SITE);
        // A second load with 397 already stored reads the cache first.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.mainWebView.getSettings().getCacheMode());
    }

    @Test
    public void onlyAppPagesStayInWebView() throws Exception {
        MainActivity activity = start(SITE + "\n390\n397");
        WebViewClient client = shadowOf(activity.mainWebView).getWebViewClient();
        // Returning false lets the WebView load appweb pages itself. Any other page is taken over
        // and sent to the browser.
        assertFalse(client.shouldOverrideUrlLoading(activity.mainWebView, SITE + "appweb/signUp.html"));
        assertTrue(client.shouldOverrideUrlLoading(activity.mainWebView, SITE + "shop/index.html"));
        assertEquals(Intent.ACTION_VIEW + " " + SITE + "shop/index.html", browsed(activity));
    }

    @Test
    public void pageErrorsShowUsableRefreshCover() throws Exception {
        MainActivity activity = start(SITE + "\n390\n397");
        WebViewClient client = shadowOf(activity.mainWebView).getWebViewClient();
        WebChromeClient chrome = shadowOf(activity.mainWebView).getWebChromeClient();
        // A proxy that answers false to every call, so isForMainFrame reports a sub-frame request.
        // Even that kind of error is expected to lead to the refresh cover.
        WebResourceRequest subFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        // Three ways a page can fail: a resource error, an HTTP error, and a page title that the
        // chrome client treats as an error page.
        List<Runnable> errors = List.of(
                () -> client.onReceivedError(activity.mainWebView, subFrame, null),
                () -> client.onReceivedHttpError(activity.mainWebView, null, null),
                () -> chrome.onReceivedTitle(activity.mainWebView, "网页无法打开"));
        for (Runnable error : errors) {
            activity.loadingCover.setVisibility(View.GONE);
            error.run();
            // Once the page finishes, the refresh cover is expected, with the button usable and no
            // refreshing cover over it.
            client.onPageFinished(activity.mainWebView, SITE);
            Host.idle();
            assertTrue(activity.refreshButton.isShown());
            assertTrue(activity.refreshButton.isEnabled());
            assertEquals(View.GONE, activity.refreshingCover.getVisibility());
        }
        // A view that reports full progress. A page finishing with progress 100 is expected to
        // take the loading cover away.
        WebView loaded = new WebView(activity) {
            @Override
            public int getProgress() {
                return 100;
            }
        };
        client.onPageFinished(loaded, SITE);
        Host.waitFor(() -> activity.loadingCover.getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.loadingCover.getVisibility());
    }

    @Test
    public void pageDialogsAnswerThePage() throws Exception {
        MainActivity activity = start(SITE + "\n390\n397");
        WebChromeClient chrome = shadowOf(activity.mainWebView).getWebChromeClient();
        // A JsResult whose receiver ignores the answer; the result object still records confirm or
        // cancel.
        JsResult alert = new JsResult(result -> { });
        chrome.onJsAlert(activity.mainWebView, SITE, "hello", alert);
        // An alert has no title, so the screen reads an empty title before the message.
        assertEquals("dialog: : hello", Host.screen(activity));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(result -> { });
        chrome.onJsConfirm(activity.mainWebView, SITE, "sure?", confirm);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(result -> { });
        chrome.onJsPrompt(activity.mainWebView, SITE, "name?", "", prompt);
        // The prompt's input box is the first child of the dialog's custom panel.
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("amy");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("amy", prompt.getStringResult());
    }
}
