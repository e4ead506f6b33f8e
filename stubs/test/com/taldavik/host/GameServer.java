/*
 * Stand-in for the game's server and the browser engine (a Robolectric shadow of
 * android.webkit.WebView): neither is rebuilt here. It records every load. A page URL makes it
 * call the WebViewClient's onPageStarted / onPageFinished, as a browser would; a script load (the
 * injected extraction, or a call that the Java code wrote, such as switchVillage(3);) makes it
 * answer through the JS interface that the app registered ("local_obj"), as the page's script
 * would: showSource(json + "<TB>" + html + "</TB>", url). The json is plain data read from files
 * of a data folder, in the shape of the data/Json* classes:
 *   a call   -> "<call>(<args>).json", else "<call>.json", else the current page's file;
 *   a page   -> "<path>?<query>.json", else "<path>.json" (e.g. "dorf1.php.json"), else "{}";
 * and the html from the same name with ".html" (else an empty body). Several folders may be given:
 * a file is taken from the first that has it. No game rules live here.
 */
package com.taldavik.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class GameServer extends ShadowWebView {
    private static final Pattern CALL = Pattern.compile("([A-Za-z_]\\w*)\\(([^()]*)\\)\\s*;*\\s*$");
    private static File[] dataDirs = {new File("stubs/data")};
    /** Every load that reached the stand-in, in order. */
    public static final List<String> loads = Collections.synchronizedList(new ArrayList<>());

    @RealObject
    private WebView realView;
    private String pageUrl = "about:blank";

    /** Serves the data of the given folders from now on, and forgets the loads seen so far. */
    public static void useData(File... dirs) {
        dataDirs = dirs;
        loads.clear();
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        pageUrl = baseUrl;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loads.add(url);
        Handler main = new Handler(Looper.getMainLooper());
        if (url.startsWith("http") || url.startsWith("about:")) {
            pageUrl = url;
            main.post(() -> {
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    client.onPageStarted(realView, url, null);
                    client.onPageFinished(realView, url);
                }
            });
        } else {
            String page = pageUrl;
            main.post(() -> answer(url, page));
        }
    }

    private void answer(String script, String page) {
        Object bridge = getJavascriptInterface("local_obj");
        if (bridge == null)
            return;
        String key = pageKey(page);
        String json = null;
        // The call that the Java code wrote, after whatever text the script was given before it.
        Matcher m = CALL.matcher(script.startsWith("javascript:") ? script.substring(11) : script);
        if (m.find() && !script.contains("function output(")) {
            String name = m.group(1).startsWith("null") ? m.group(1).substring(4) : m.group(1);
            for (String k : new String[]{name + "(" + m.group(2) + ")", name}) {
                json = read(k + ".json");
                if (json != null) {
                    key = k;
                    break;
                }
            }
        }
        if (json == null) {
            json = read(key + ".json");
            if (json == null && key.contains("?"))
                json = read(key.substring(0, key.indexOf('?')) + ".json");
        }
        String html = read(key + ".html");
        String result = (json == null ? "{}" : json.trim()) + "<TB>" + (html == null ? "<body></body>" : html) + "</TB>";
        try {
            Method show = bridge.getClass().getDeclaredMethod("showSource", String.class, String.class);
            show.setAccessible(true);
            show.invoke(bridge, result, page);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pageKey(String url) {
        try {
            URI uri = URI.create(url);
            String path = uri.getPath() == null ? "" : uri.getPath();
            path = path.substring(path.lastIndexOf('/') + 1);
            return uri.getQuery() == null ? path : path + "?" + uri.getQuery();
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    private static String read(String name) {
        for (File dir : dataDirs) {
            File f = new File(dir, name);
            if (name.isEmpty() || !f.isFile())
                continue;
            try {
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}
