package com.lorlalia.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorlalia.ec.MainApplication;

/**
 * Base of the app's activities: sets the content view from getLayoutId, then runs initComponents,
 * setListener and viewCreated in that order. Dialogs and tips may be asked for from any thread.
 */
public abstract class InitialActivity extends AppCompatActivity {

    public MainApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MainApplication) getApplication();
        setContentView(getLayoutId());
        initComponents();
        setListener();
        viewCreated();
    }

    public abstract void initComponents();

    public abstract int getLayoutId();

    public void setListener() {
    }

    public void viewCreated() {
    }

    /**
     * The callback runs when the message is confirmed.
     */
    public void showMsgBox(String title, String message, Runnable callback) {
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", (dialog, which) -> callback.run())
                .show());
    }

    public void showDecisionMsgBox(String title, String cancelText, String confirmText, String message, IDecisionMsgBoxCallbackListener listener) {
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(cancelText, (dialog, which) -> listener.onCancel())
                .setPositiveButton(confirmText, (dialog, which) -> listener.onConfirm())
                .show());
    }

    public void showTips(String tips) {
        runOnUiThread(() -> Toast.makeText(this, tips, Toast.LENGTH_SHORT).show());
    }

    /**
     * Opens the URL in the browser.
     */
    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
