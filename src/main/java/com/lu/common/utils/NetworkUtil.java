/*
 * Runs one HTTP GET or POST on a new background thread and hands the whole response body, as text,
 * to a Handler as a Message. The caller picks the Message's what code and reads the body from the
 * Bundle key "result". Any IOException is only logged, so on failure the Handler gets no message
 * at all.
 */
package com.lu.common.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {
    private static String TAG = "NetworkUtil";

    /**
     * 后台请求url，结果按ISO-8859-1解码放在"result"交给handler；lu.network.host替换协议和主机
     */
    public static void sendRequest(final Handler handler, final String url, final int what, final boolean isPost){
        new Thread(() -> {
            String host = System.getProperty("lu.network.host");
            String target = host == null ? url : url.replaceFirst("^\\w+://[^/]+", host);
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                conn.setRequestMethod(isPost ? "POST" : "GET");
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                Bundle data = new Bundle();
                data.putString("result", body.toString("ISO-8859-1"));
                Message msg = handler.obtainMessage(what);
                msg.setData(data);
                handler.sendMessage(msg);
            } catch (IOException e) {
                Log.e(TAG, target + " : " + e);
            }
        }).start();
    }
}
