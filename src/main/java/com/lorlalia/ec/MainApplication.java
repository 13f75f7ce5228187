package com.lorlalia.ec;

import android.app.Application;
import android.util.Log;
import android.view.View;

import com.lorlalia.conf.conf;
import com.lorlalia.httprr.RR;
import com.lorlalia.httprr.StringCallbackListener;

/**
 * The app's Application: points RR at the official domain before any request, keeps local
 * strings, and runs the backup line and the check-lines layers for MainActivity.
 */
public class MainApplication extends Application {

    public MainActivity mainActivity;

    /**
     * Where the backup line is looked up; conf.bakUrl unless a run points it elsewhere.
     */
    public String bakUrl = conf.bakUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        RR.setDomain(conf.domain);
    }

    public String getLocalString(String key) {
        return getSharedPreferences("local", MODE_PRIVATE).getString(key, "");
    }

    public void setLocalString(String key, String value) {
        getSharedPreferences("local", MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public int getVerCode() {
        return BuildConfig.VERSION_CODE;
    }

    public void print(String msg) {
        Log.d("ec", msg);
    }

    /**
     * Shows a check-lines layer (progressLayer1 while the loading cover shows) and looks the backup
     * domain up. A new domain takes over and the version is checked again against it; a failed
     * lookup, or the domain already in use, ends on the refresh cover.
     */
    public void loadBakDomain() {
        mainActivity.runOnUiThread(() -> {
            boolean loadingCoverShows = mainActivity.loadingCover.getVisibility() == View.VISIBLE;
            if (loadingCoverShows) {
                mainActivity.showLayerTimeStamp1 = System.currentTimeMillis();
                mainActivity.progressLayer1.setVisibility(View.VISIBLE);
            } else {
                mainActivity.showLayerTimeStamp = System.currentTimeMillis();
                mainActivity.progressLayer.setVisibility(View.VISIBLE);
            }
            Runnable hideLayer = loadingCoverShows ? this::hideProgressBar1 : this::hideProgressBar;
            RR.getJsonData(bakUrl, null, new StringCallbackListener() {
                @Override
                public void onSuccess(String domain) {
                    hideLayer.run();
                    if (isEmpty(domain) || domain.equals(RR.getDomain())) {
                        mainActivity.showRefreshBtn();
                        return;
                    }
                    RR.setDomain(domain);
                    mainActivity.ckVer();
                }

                @Override
                public void onFail() {
                    hideLayer.run();
                    mainActivity.showRefreshBtn();
                }
            });
        });
    }

    public void hideProgressBar() {
        mainActivity.runOnUiThread(() -> mainActivity.progressLayer.setVisibility(View.GONE));
    }

    public void hideProgressBar1() {
        mainActivity.runOnUiThread(() -> mainActivity.progressLayer1.setVisibility(View.GONE));
    }
}
