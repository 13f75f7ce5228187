/*
 * Stand-in for the maker's server, which can't be had here: a small HTTPS server on this machine
 * (127.0.0.1, a free port) for the README's start command and the tests.
 * - /zc/zhicode/basereq/getd.php: reads zcpost (CommonParam's JSON) and answers a URL-encoded
 *   CommonResult JSON: r for trsCode verInfo when it was started with verInfo's lines, else an
 *   exception whose message names the trsCode.
 * - /bak.json: the backup-line document, {"data": bakDomain}; 404 when it has no bakDomain.
 * Its certificate (target/stub.p12, made by android.sh) is trusted through target/trust.p12.
 */
package stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** Site URL, lowest usable and latest version code, a line each; null: verInfo is unknown. */
    public volatile String verInfo;
    /** The domain that the backup-line document hands out; null: no document. */
    public volatile String bakDomain;
    public final HttpsServer server;

    public StubServer(String verInfo, String bakDomain) throws Exception {
        this.verInfo = verInfo;
        this.bakDomain = bakDomain;
        server = https("target/stub.p12");
        server.createContext("/zc/zhicode/basereq/getd.php", this::getd);
        server.createContext("/bak.json", this::bak);
        server.start();
    }

    /** An HTTPS server on 127.0.0.1 and a free port, with the key in keyStore; not yet started. */
    public static HttpsServer https(String keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "stubpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        return https;
    }

    public String domain() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String bakUrl() {
        return "https://" + domain() + "/bak.json";
    }

    public void stop() {
        server.stop(0);
    }

    private void getd(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String zcpost = query == null ? "" : query.replaceFirst("^.*?zcpost=", "").replaceFirst("&.*$", "");
        String trsCode = JsonParser.parseString(URLDecoder.decode(zcpost, StandardCharsets.UTF_8))
                .getAsJsonObject().get("trsCode").getAsString();
        JsonObject result = new JsonObject();
        if ("verInfo".equals(trsCode) && verInfo != null) {
            result.addProperty("r", verInfo);
        } else {
            JsonObject exception = new JsonObject();
            exception.addProperty("message", "unknown trsCode: " + trsCode);
            result.add("exception", exception);
        }
        answer(exchange, 200, URLEncoder.encode(result.toString(), StandardCharsets.UTF_8));
    }

    private void bak(HttpExchange exchange) throws IOException {
        if (bakDomain == null) {
            answer(exchange, 404, "no backup line");
            return;
        }
        JsonObject document = new JsonObject();
        document.addProperty("data", bakDomain);
        answer(exchange, 200, document.toString());
    }

    public static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
