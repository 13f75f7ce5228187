/*
 * Sends GET requests through one shared OkHttp client and reports each result asynchronously to a
 * listener callback. getStringData is the base path: it builds the URL, enqueues the call, and
 * hands over the body text or a failure. getJsonData and rr both wrap it. rr encodes a CommonParam
 * as JSON in a zcpost query parameter, sends it to a URL built from the static domain, and decodes
 * a CommonResult reply. A static cookie store keyed by host is shared by every request, and
 * setDomain has to run before get because getUrl reads domain when each call is made.
 */
package com.lorlalia.httprr;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RR {

    /**
     * Host name only; getUrl places it between the https scheme and a fixed path.
     */
    private static String domain;
    private static int timeOut = 30;
    /**
     * The same instance goes to the SSLContext and to the builder, so OkHttp is told which trust
     * manager backs the socket factory.
     */
    private static final XyTrustManager xyTrustManager = new XyTrustManager();
    /**
     * Cookies stored per host name for the single shared client.
     */
    private static final ConcurrentHashMap<String, List<Cookie>> cookieListMap = new ConcurrentHashMap<>();

    private static final OkHttpClient okHttpClient;
    private static final Gson gson;

    static {
        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{xyTrustManager}, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Throwable e) {
        }

        CookieJar cookieJar = new CookieJar() {
            @Override
            public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // An empty set from a response leaves the stored cookies untouched.
                if (cookies.size() == 0) {
                    return;
                }
                List<Cookie> storedCookies = cookieListMap.get(url.host());
                if (storedCookies == null) {
                    storedCookies = new ArrayList<>();
                }
                // Merging by name lets a new cookie replace an old one: stored a=1,b=2 plus
                // received a=3 gives a=3,b=2.
                Map<String, Cookie> cookieMap = new HashMap<>();
                for (Cookie cookie : storedCookies) {
                    cookieMap.put(cookie.name(), cookie);
                }
                for (Cookie cookie : cookies) {
                    cookieMap.put(cookie.name(), cookie);
                }
                // A new list takes the stored one's place, so a list handed to a request never changes.
                cookieListMap.put(url.host(), new ArrayList<>(cookieMap.values()));
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = cookieListMap.get(url.host());
                // A host with no stored cookies gets a fresh empty list.
                return cookies == null ? new ArrayList<>() : cookies;
            }
        };

        // Redirects are not followed, so a 3xx reply is not successful and ends in onFail.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .readTimeout(timeOut, TimeUnit.SECONDS)
                .writeTimeout(timeOut, TimeUnit.SECONDS)
                .connectTimeout(timeOut, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .hostnameVerifier(new XyHostnameVerifier());
        // If TLS setup threw above, the factory stays null and OkHttp keeps its default socket
        // factory.
        if (sslSocketFactory != null) {
            builder.sslSocketFactory(sslSocketFactory, xyTrustManager);
        }
        okHttpClient = builder.build();

        gson = new Gson();
    }

    /**
     * Public entry for the encoded request; results arrive on OkHttp's callback thread.
     */
    public static void get(String trsCode, String p, final ResultListener listener) {
        rr(trsCode, p, listener);
    }

    /**
     * Fetches url with query appended and passes on only the data field of the JSON reply.
     */
    public static void getJsonData(String url, String query, final StringCallbackListener listener){
        timeOut = 10;
        getStringData(url, query, new StringCallbackListener() {
            @Override
            public void onSuccess(String raw) {
                try {
                    // Parsing errors, and any exception thrown by listener.onSuccess, end in
                    // onFail.
                    JsonData jsonData = gson.fromJson(raw, JsonData.class);
                    listener.onSuccess(jsonData.getData());
                } catch (Throwable throwable) {
                    listener.onFail();
                }
            }

            @Override
            public void onFail() {
                listener.onFail();
            }
        });
    }

    /**
     * Packs trsCode and p (with p also split into lines) into JSON and reports the decoded
     * CommonResult.
     */
    private static void rr(String trsCode, String p, final ResultListener listener) {
        CommonParam commonParam = new CommonParam();
        commonParam.setTrsCode(trsCode);
        commonParam.setP(p);

        timeOut = 30;
        // The JSON is URL-encoded so it can travel as the zcpost query value; for example, a space
        // becomes +.
        getStringData(getUrl(), "zcpost=".concat(encode(gson.toJson(commonParam))), new StringCallbackListener() {
            @Override
            public void onSuccess(String raw) {
                try {
                    // The reply body is URL-decoded before parsing, mirroring how the request was
                    // encoded.
                    CommonResult commonResult = gson.fromJson(decode(raw), CommonResult.class);
                    // A non-null exception in the result goes to onError with its message instead
                    // of onSuccess.
                    if (commonResult.getException() != null) {
                        listener.onError(commonResult.getException().getMessage());
                    } else {
                        listener.onSuccess(commonResult.getR());
                    }
                } catch (Throwable throwable) {
                    listener.onFail();
                }
            }

            @Override
            public void onFail() {
                listener.onFail();
            }
        });
    }

    /**
     * onSuccess gets the body text of a 2xx reply. Other statuses, network errors and any
     * exception, including one thrown by listener.onSuccess, lead to onFail.
     */
    public static void getStringData(String url, String query, final StringCallbackListener listener) {
        getCall(url, query).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleException(listener, call);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        // A missing body is reported as success with null.
                        if (response.body() == null) {
                            listener.onSuccess(null);
                        } else {
                            listener.onSuccess(response.body().string());
                        }
                    } else {
                        handleException(listener, call);
                    }
                } catch (Throwable e) {
                    handleException(listener, call);
                } finally {
                    // Closing in finally releases the response whether reading succeeded or threw;
                    // close errors are ignored.
                    try {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    } catch (Throwable closeError) {

                    }
                }
            }
        });
    }

    /**
     * Notifies the listener first, then cancels the call if it is still live.
     */
    private static void handleException(StringCallbackListener listener, Call call) {
        listener.onFail();
        if (!call.isCanceled()) {
            call.cancel();
        }
    }

    private static String getUrl() {
        return "https://" + domain + "/zc/zhicode/basereq/getd.php";
    }

    public static void setDomain(String domain) {
        RR.domain = domain;
    }

    public static String getDomain() {
        return domain;
    }

    private static Call getCall(String url, String query) {
        // The query is appended as given, with no encoding here; url x with query a=1 gives x?a=1,
        // and a null or empty query leaves url bare.
        return okHttpClient.newCall(new Request.Builder().get().url(query == null || query.isEmpty() ? url : url.concat("?").concat(query)).build());
    }

    /**
     * Every Java platform must support UTF-8, so the fallback that returns the input unchanged is
     * not expected to run.
     */
    private static String decode(String str) {
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return str;
        }
    }

    /**
     * Same fallback as decode: the input comes back unchanged only if UTF-8 were unavailable.
     */
    private static String encode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return str;
        }
    }
}
