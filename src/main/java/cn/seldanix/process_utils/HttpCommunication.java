package cn.seldanix.process_utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET of a text file.
 */
public class HttpCommunication {
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIMEOUT_MS = 15 * 1000;

    /**
     * The body of url as UTF-8 text, bypassing any cache. Throws on a network error or on a
     * status other than 200. Call it off the main thread.
     */
    public static String getFileStringFromServerNoCache(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // setUseCaches skips any local response cache; the two headers ask proxies and the
            // server not to send a cached copy.
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Reads until read() reports the end; the whole body is held in memory.
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                // Always decoded as UTF-8, whatever charset the response declares.
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
