/*
 * Small blocking HTTP helpers: fetchString() sends a GET and returns the body as UTF-8 text,
 * readAll() drains a stream into memory, and buildQueryString() joins parameters with '&'.
 */
package com.data.systemupdatelibrary.net;

import com.data.systemupdatelibrary.util.NameValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * http 请求
 */

public class HttpUtils {
    /**
     * Returns an empty string for any status other than 200. IOExceptions from connecting or
     * reading go to the caller, and the connection is closed either way.
     */
    public static String fetchString(String address) throws IOException {
        String json = "";
        byte[] bytes;
        URL url = new URL(address);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(5000);
        try {
            c.connect();
            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                bytes = readAll(c.getInputStream());
                json = new String(bytes, "UTF-8");
            }
        } finally {
            c.disconnect();
        }
        return json;
    }

    /**
     * Each parameter's toString() is prefixed with '&' and the first '&' is dropped, so params
     * giving "x" and "y" produce "x&y"; an empty list gives "".
     */
    public static String buildQueryString(List<NameValue> params) {
        String queryList = "";
        for (NameValue param : params) {
            queryList += "&" + param.toString();
        }

        if (queryList.length() > 0) {
            return queryList.substring(1, queryList.length());
        }
        return queryList;
    }

    /**
     * Reads until end of stream in 1 KB pieces, then closes the input stream, so the caller must
     * not reuse it.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        int cnt;
        byte[] bytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((cnt = in.read(buffer)) != -1) {
            out.write(buffer, 0, cnt);
        }
        bytes = out.toByteArray();
        in.close();
        out.close();
        return bytes;
    }
}
