package com.LorneNex.wishtalk;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages for the app's WebViews from an HTTP server on 127.0.0.1, and a WebView that fetches them:
 * a GET or POST goes to the server, the reply is kept in {@link #page} and the page's client hears
 * onPageFinished. Scripts do not run here; a test reads what the app asks the page to run.
 */
public final class WebPages implements AutoCloseable {
    final HttpServer server;
    final Map<String, String> pages = new HashMap<>();
    /** "GET /path" or "POST /path body", in arrival order. */
    public final List<String> requests = new ArrayList<>();

    public WebPages() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(read(ex.getRequestBody()), "UTF-8");
            synchronized (requests) {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            }
            String page = pages.get(ex.getRequestURI().getPath());
            byte[] out = (page == null ? "not found" : page).getBytes("UTF-8");
            ex.sendResponseHeaders(page == null ? 404 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
    }

    /** host:port, without a scheme (the app adds "http://"). */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    @Implements(WebView.class)
    public static class Loading extends ShadowWebView {
        /** The last page fetched by any WebView. */
        public static String page = "";
        @RealObject WebView real;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (url.startsWith("http")) fetch(url, null);
        }

        @Implementation
        protected void postUrl(String url, byte[] body) {
            super.loadUrl(url);
            fetch(url, body);
        }

        private void fetch(String url, byte[] body) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                if (body != null) {
                    c.setDoOutput(true);
                    c.getOutputStream().write(body);
                }
                page = new String(read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()), "UTF-8");
                if (getWebViewClient() != null) getWebViewClient().onPageFinished(real, url);
            } catch (Exception e) {
                page = "";
                if (getWebViewClient() != null) getWebViewClient().onReceivedError(real, -2, e.toString(), url);
            }
        }
    }
}
