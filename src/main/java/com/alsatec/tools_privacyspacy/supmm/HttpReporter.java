package com.alsatec.tools_privacyspacy.supmm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.app.mid.Mid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpReporter {
    private static Map<String, String> commonParams = null;

    public static boolean isNetworkConnected(Context context) {
   boolean result = false;
        if(context == null){
            return result;
        }else{
            try{
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if(cm == null){
                    return result;
                }else{
                    NetworkInfo[] info = cm.getAllNetworkInfo();
                    if(info == null){
                        return result;
                    } else {
                        for(int i = 0; i < info.length; ++i) {
                            if(info[i] == null){
                                break;
                            }
                            if(info[i].isConnected() && info[i].isAvailable() && info[i].getState() == NetworkInfo.State.CONNECTED){
                                result = true;
                                break;
                            }
                        }

                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        return result;
    }

    private static Map<String, String> buildCommonParams(Context ctx) {
        if(commonParams == null || commonParams.size() == 0) {
            DeviceInfo deviceInfo = DeviceInfo.getInstance(ctx);
            commonParams = new HashMap();
            commonParams.put(String.valueOf(new char[]{}) , AppInfoUtils.getVersionName(ctx, ctx.getPackageName()));
            commonParams.put(String.valueOf(new char[]{}) , "" + AppInfoUtils.getVersionCode(ctx, ctx.getPackageName()));
            commonParams.put(String.valueOf(new char[]{}) , deviceInfo.getDeviceId());
            commonParams.put(String.valueOf(new char[]{}) , deviceInfo.getModel());
            commonParams.put(String.valueOf(new char[]{}) , AppInfoUtils.getMetaData(ctx, String.valueOf(new char[]{})));
            commonParams.put(String.valueOf(new char[]{}) , AppInfoUtils.getMetaData(ctx, String.valueOf(new char[]{})));
            commonParams.put(String.valueOf(new char[]{}) , AppInfoUtils.getMetaData(ctx, String.valueOf(new char[]{})));
            commonParams.put(String.valueOf(new char[]{}) , Mid.getMid(ctx));
            commonParams.put(String.valueOf(new char[]{}) , deviceInfo.getLanguage());
            commonParams.put(String.valueOf(new char[]{}) , ctx.getPackageName());
        }

        return commonParams;
    }

    public static String postForm(Context context, String urlstr,Map<String, String> postData) {
        Map<String, String> allParams = new HashMap<>();
        allParams.putAll(buildCommonParams(context));
        if(postData != null){
            allParams.putAll(postData);
        }
        try {
            OkHttpClient client = new OkHttpClient().newBuilder().build();
            FormBody body = buildFormBody(allParams);
            Response response = client.newCall(
                    new Request.Builder().post(body).url(urlstr).build()
            ).execute();

            if (response.code() == 200){
                return response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
    }

        return "0";
    }

    private static FormBody buildFormBody(Map<String, String> allParams) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : allParams.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }
}
