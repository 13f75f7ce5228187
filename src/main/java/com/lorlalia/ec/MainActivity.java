/*
 * Hosts the app's web front end in a WebView after a version check. On start and on each refresh
 * click, ckVer asks RR for "verInfo". Depending on the answer it forces or offers an upgrade
 * through openUrl, falls back to app.loadBakDomain on a bad or failed answer, or loads the sign-in
 * page through toSignIn, which configures the WebView first. The WebView client keeps navigation
 * to a few pages and shows loadingCover on load errors, while the chrome client turns page JS
 * dialogs into native boxes. Two cover layers with 60-second close locks and a refreshing cover
 * block touches while they are shown.
 */
package com.lorlalia.ec;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorlalia.base.IDecisionMsgBoxCallbackListener;
import com.lorlalia.base.InitialActivity;
import com.lorlalia.conf.conf;
import com.lorlalia.httprr.RR;
import com.lorlalia.httprr.ResultListener;

import java.util.Locale;

public class MainActivity extends InitialActivity {

    /**
     * Time of the last accepted refresh click; starting at 0 lets the first click through the
     * 3-second guard.
     */
    long lastClickRefreshTimestamp = 0;

    public ConstraintLayout progressLayer1;

    public TextView closeLayerTextView1;

    /**
     * Time progressLayer1 was shown; closeLayerTextView1 refuses to close it until 60 seconds
     * after this. The fields ending in 1 mirror the unsuffixed set below, but are closed through
     * app.hideProgressBar1 instead of app.hideProgressBar.
     */
    public long showLayerTimeStamp1=0;

    public ProgressBar ckNetworkProgressBar1;

    public ConstraintLayout progressLayer;

    public TextView closeLayerTextView;

    public long showLayerTimeStamp=0;

    public ProgressBar ckNetworkProgressBar;

    public ConstraintLayout refreshingCover;

    WebView mainWebView;

    public ConstraintLayout loadingCover;

    public Button refreshButton;

    /**
     * Called from toSignIn on the UI thread before each sign-in load, so the settings and both
     * clients are set again on every successful version check.
     */
    void initWebView() {
        WebSettings webSettings = mainWebView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //为webView开启JavaScript支持
        webSettings.setJavaScriptEnabled(true);
        //是否保存密码
        webSettings.setSavePassword(false);
        //设置可以调用javascript打开窗体
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置是否允许WebView使用File协议
        webSettings.setAllowFileAccess(true);
        //启用wide viewport
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        //允许使用localStorage
        webSettings.setDomStorageEnabled(true);
        //允许使用数据库
        webSettings.setDatabaseEnabled(true);
        // On first run the stored code is set to "0", so with version code 397 the check 397 > 0
        // clears the cache and bypasses it. The code is then saved as "397", and the next launch
        // of the same version uses cached content. The stored value must parse as an integer.
        String oldVerCode = app.getLocalString("oldVerCode");
        if (app.isEmpty(oldVerCode)) {
            app.setLocalString("oldVerCode", "0");
            oldVerCode = app.getLocalString("oldVerCode");
        }
        int newCode = app.getVerCode();
        if (newCode > Integer.parseInt(oldVerCode)) {
            //不加载缓存内容
            mainWebView.clearCache(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            app.print("LOAD_NO_CACHE");
        } else {
            //加载缓存内容
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            app.print("LOAD_CACHE_ELSE_NETWORK");
        }
        app.setLocalString("oldVerCode", String.valueOf(newCode));
        //滚动条
        mainWebView.setVerticalScrollbarOverlay(true);
        mainWebView.setInitialScale(100);
        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Refresh is re-enabled on every finished page, but the error cover is hidden only
                // when progress exceeds 98.
                runOnUiThread(() -> refreshButton.setEnabled(true));
                if (view.getProgress() > 98) {
                    hideRefreshBtn();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only URLs containing these three page names stay in the WebView, since returning
                // false lets it load them. Any other URL goes to openUrl, and returning true
                // cancels the in-view load.
                if (url.contains("/t1.html") || url.contains("/signIn.html") || url.contains("/signUp.html")) {
                    return false;
                }
                openUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Network and HTTP errors both show loadingCover; onPageFinished hides it again
                // once a load reaches full progress.
                showRefreshBtn();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                showRefreshBtn();
            }
        });
        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if(title!=null) {
                    // A title containing this text is treated like a load error and shows
                    // loadingCover.
                    if (title.contains("网页无法打开")) {
                        showRefreshBtn();
                    }
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true suppresses the WebView's own dialog. The JsResult must be
                // confirmed or cancelled or the page's script stays blocked, so closing the box
                // confirms it.
                showMsgBox("", message, () -> result.confirm());
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // The cancel and confirm buttons map to result.cancel and result.confirm, so the
                // page's confirm() returns false or true.
                showDecisionMsgBox("", "取消", "确定", message, new IDecisionMsgBoxCallbackListener() {
                    @Override
                    public void onConfirm() {
                        result.confirm();
                    }

                    @Override
                    public void onCancel() {
                        result.cancel();
                    }
                });
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                // The typed text is returned to the page's prompt() on confirm; cancel makes
                // prompt() return null.
                final EditText inputView = new EditText(MainActivity.this);
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setView(inputView)
                        .setPositiveButton("确定", (dialog, which) -> {
                            result.confirm(inputView.getText().toString());
                            dialog.dismiss();
                        })
                        .setNegativeButton("取消", (dialog, which) -> {
                            result.cancel();
                            dialog.dismiss();
                        })
                        .show();
                return true;
            }
        });
    }


    @Override
    public void initComponents() {
        // setListener attaches handlers to these views, so they must be bound before it runs.
        refreshButton = findViewById(R.id.refreshButton);
        loadingCover = findViewById(R.id.loadingCover);
        ckNetworkProgressBar1 = findViewById(R.id.ckNetworkProgressBar1);
        progressLayer1 = findViewById(R.id.progressLayer1);
        closeLayerTextView=findViewById(R.id.closeLayerTextView);
        closeLayerTextView1=findViewById(R.id.closeLayerTextView1);
        ckNetworkProgressBar = findViewById(R.id.ckNetworkProgressBar);
        progressLayer = findViewById(R.id.progressLayer);
        refreshingCover = findViewById(R.id.refreshingCover);
        mainWebView = findViewById(R.id.mainWebView);
    }

    @Override
    public int getLayoutId() {
        // Layout inflated for this activity; it must contain every id looked up in initComponents.
        return R.layout.main;
    }

    /**
     * These four helpers wrap visibility changes in runOnUiThread, so ckVer and WebView callbacks
     * can call them from any thread. refreshingCover marks a version check in progress, and
     * loadingCover marks a failed page.
     */
    void showLoadingDlg() {
        runOnUiThread(() -> refreshingCover.setVisibility(View.VISIBLE));
    }

    void dismissLoadingDlg() {
        runOnUiThread(() -> refreshingCover.setVisibility(View.GONE));
    }

    void showRefreshBtn() {
        runOnUiThread(() -> loadingCover.setVisibility(View.VISIBLE));
    }

    void hideRefreshBtn() {
        runOnUiThread(() -> loadingCover.setVisibility(View.GONE));
    }

    void ckVer() {
        showLoadingDlg();
        // refreshingCover stays up until one of the three callbacks dismisses it.
        RR.get("verInfo", conf.flag, new ResultListener() {
            @Override
            public void onSuccess(String res) {
                dismissLoadingDlg();
                // 返回内容按行依次为：官网地址、最低可用版本号、最新版本号
                String[] rs = res.split("\n");
                // Lines past the third are ignored. Too few lines, unparsable numbers or a URL
                // without an http or https scheme all fall back to app.loadBakDomain.
                if (rs.length < 3) {
                    app.loadBakDomain();
                    return;
                }
                String url = rs[0].trim();
                int minVerCode;
                int latestVerCode;
                try {
                    minVerCode = Integer.parseInt(rs[1].trim());
                    latestVerCode = Integer.parseInt(rs[2].trim());
                } catch (NumberFormatException e) {
                    app.loadBakDomain();
                    return;
                }
                String lowerUrl = url.toLowerCase(Locale.ROOT);
                if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
                    app.loadBakDomain();
                    return;
                }
                // Example with version code 397: an answer of 300 and 400 skips the forced
                // upgrade, then offers one because 400 > 397, and declining still signs in. With
                // 398 as the minimum the user can only go to the site, and with both values at
                // most 397 it goes straight to toSignIn.
                if (minVerCode > app.getVerCode()) {
                    showMsgBox("版本过低", "当前版本过低，已经不可用，即将打开官网【" + url + "】下载新版本。", () -> openUrl(url));
                    return;
                }
                if (latestVerCode > app.getVerCode()) {
                    showDecisionMsgBox("是否升级？", "不升级", "去升级", "发现新版本，去官网【" + url + "】下载最新版本吗？", new IDecisionMsgBoxCallbackListener() {
                        @Override
                        public void onConfirm() {
                            openUrl(url);
                        }

                        @Override
                        public void onCancel() {
                            toSignIn(url);
                        }
                    });

                    return;
                }
                toSignIn(url);
            }

            @Override
            public void onFail() {
                // A failed request tries the backup line, while onError only shows the message and
                // leaves the WebView unchanged.
                dismissLoadingDlg();
                app.loadBakDomain();
            }

            @Override
            public void onError(String msg) {
                dismissLoadingDlg();
                showTips(msg);
            }
        });
    }


    void toSignIn(String baseUrl) {
        runOnUiThread(() -> {
            initWebView();
            mainWebView.loadUrl(baseUrl + "appweb/signIn.html?deviceType=a&verCode=" + app.getVerCode());
            mainWebView.reload();
        });
    }

    @Override
    public void setListener() {
        super.setListener();
        refreshButton.setOnClickListener(view -> {

            // Clicks within 3 seconds of the last accepted one are refused, and the timestamp is
            // updated only when a check actually starts.
            if (System.currentTimeMillis() - lastClickRefreshTimestamp < 3 * 1000) {
                showTips("正在刷新，请3秒后再试...");
                return;
            }
            lastClickRefreshTimestamp = System.currentTimeMillis();
            ckVer();
        });
        closeLayerTextView1.setOnClickListener(view -> {
            // The remaining wait is shown in whole seconds: a layer shown 15 seconds ago gives
            // (60000 - 15000) / 1000 = 45.
            if (System.currentTimeMillis() - showLayerTimeStamp1 < 60 * 1000) {
                showTips("正在检查线路，可等待检查完成后自动关闭。" + (showLayerTimeStamp1 + 60 * 1000 - System.currentTimeMillis()) / 1000 + "秒后可手动关闭当前界面。");
                return;
            }
            app.hideProgressBar1();
        });
        closeLayerTextView.setOnClickListener(view -> {
            if (System.currentTimeMillis() - showLayerTimeStamp < 60 * 1000) {
                showTips("正在检查线路，可等待检查完成后自动关闭。" + (showLayerTimeStamp + 60 * 1000 - System.currentTimeMillis()) / 1000 + "秒后可手动关闭当前界面。");
                return;
            }

            app.hideProgressBar();


        });
        // 遮罩层拦截点击，防止点击穿透到下层界面
        progressLayer1.setOnClickListener(view -> {

        });
        progressLayer.setOnClickListener(view -> {

        });
        // refreshingCover likewise swallows touches while ckVer waits for its answer.
        refreshingCover.setOnClickListener(view -> {

        });
    }


    @Override
    public void viewCreated() {
        super.viewCreated();
        // Registers this activity on app before the first check; after this, ckVer runs again only
        // through the refresh button.
        app.mainActivity = this;
        ckVer();
    }

}
