/*
 * Stand-in for Fast Android Networking (not served by the registries): the members the app calls.
 * get(url) builds a GET request; getAsString runs it off the main thread with HttpURLConnection
 * and calls the listener on the main thread with the body (2xx) or an ANError.
 */
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AndroidNetworking {

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static class GetRequest {
        private final StringBuilder url;
        private char separator = '?';

        GetRequest(String url) {
            this.url = new StringBuilder(url);
        }

        public GetRequest addQueryParameter(String name, String value) {
            try {
                url.append(separator).append(URLEncoder.encode(name, "UTF-8"));
                if (value != null) {
                    url.append('=').append(URLEncoder.encode(value, "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            separator = '&';
            return this;
        }

        /**
         * The tag is ignored here, whereas the library keeps it so requests can be cancelled by
         * tag.
         */
        public GetRequest setTag(Object tag) {
            return this;
        }

        /**
         * Ignored here, whereas the library uses the priority to order queued requests.
         */
        public GetRequest setPriority(Priority priority) {
            return this;
        }

        public GetRequest build() {
            return this;
        }

        public void getAsString(final StringRequestListener listener) {
            final Handler main = new Handler(Looper.getMainLooper());
            // Each call opens a raw HttpURLConnection on its own new thread, with no pool, no
            // timeout and no cancellation, unlike the library's managed executor.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int status = 0;
                    String body = null;
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                        status = connection.getResponseCode();
                        body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                        connection.disconnect();
                    } catch (IOException e) {
                        body = e.toString();
                    }
                    final boolean ok = status >= 200 && status < 300;
                    final String result = body;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                listener.onResponse(result);
                            } else {
                                listener.onError(new ANError(result));
                            }
                        }
                    });
                }
            }).start();
        }
    }

    static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
