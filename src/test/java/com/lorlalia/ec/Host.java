package com.lorlalia.ec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorlalia.httprr.RR;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The app in its host, for the tests and StartApp: Robolectric has created MainApplication, and
 * launches MainActivity as Android does.
 */
final class Host {

    /** Points RR at domain and the backup line at bakUrl, then launches MainActivity. */
    static MainActivity launch(String domain, String bakUrl) {
        RR.setDomain(domain);
        ((MainApplication) RuntimeEnvironment.getApplication()).bakUrl = bakUrl;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
    }

    /** Runs what the main looper holds now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows, topmost first. */
    static String screen(MainActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return "dialog: " + text(dialog, androidx.appcompat.R.id.alertTitle) + ": " + text(dialog, android.R.id.message);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            return "tip: " + ShadowToast.getTextOfLatestToast();
        }
        if (activity.progressLayer.getVisibility() == View.VISIBLE || activity.progressLayer1.getVisibility() == View.VISIBLE) {
            return "check-lines layer";
        }
        if (activity.refreshingCover.getVisibility() == View.VISIBLE) {
            return "refreshing cover";
        }
        String url = shadowOf(activity.mainWebView).getLastLoadedUrl();
        return url != null ? "webview: " + url : "refresh cover";
    }

    private static CharSequence text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }
}
