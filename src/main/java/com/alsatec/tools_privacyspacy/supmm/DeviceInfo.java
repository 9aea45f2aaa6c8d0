package com.alsatec.tools_privacyspacy.supmm;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Locale;

public class DeviceInfo {

    private static volatile DeviceInfo instance = null;//单例模式
    private static Context appContext;

    private String osVersion;//系统版本
    private String hardware;
    private String screenResolution;//屏幕分辨率：宽X高
    private String simOperator = "null";
    private String androidId;
    private String deviceId; // 设备串号
    private String model; // 手机型号
    private String brand; // 操作系统的品牌
    private String manufacturer; // 操作系统的制造商
    private String macAddress;//Mac地址
    private String extraInfo = "";
    private String language = "";

    private DeviceInfo() {
    }


    private DeviceInfo(Context context) {
        collectDeviceInfo(context);
    }

    public static DeviceInfo getInstance(Context context) {
        appContext = context;
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                instance = new DeviceInfo(context);
            }
        }

        return instance;
    }

    public void collectDeviceInfo(Context context) {
        this.osVersion = Build.VERSION.RELEASE;
        hardware = Build.HARDWARE;
        brand = Build.BRAND;
        model = Build.MODEL;
        manufacturer = Build.MANUFACTURER;
        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        screenResolution = widthPixels + "*" + heightPixels;

        //获取MacAddress
        loadMacAddress(context);

        //获取deviceId
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            deviceId = tm.getDeviceId();
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                simOperator = tm.getSimOperator();
            }
        }

        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    private void loadMacAddress(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            macAddress = readWlanMac(); // 获取wlan0的MAC地址
        } else {
            try {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                macAddress = info.getMacAddress();
            } catch (Exception e) {
                //ignore
            }

            if (TextUtils.isEmpty(macAddress)) {
                macAddress = readWlanMac();
            }
        }
    }

    private String readWlanMac() {
        String mac = "";

        String macSerial = "";// 用来装载读取的字符
        String str = "";
        try {
            Process pp = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            while (null != str) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
            mac = macSerial;
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        if (TextUtils.isEmpty(mac)) {
            try {
                mac = readFileText("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mac;
    }

    private String readFileText(String filePath) throws Exception {
        FileReader fr = new FileReader(filePath);
        String s = readAll(fr);
        fr.close();
        return s;
    }

    private String readAll(Reader reader) throws Exception {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        int len = reader.read(buffer);
        while (len >= 0) {
            sb.append(buffer, 0, len);
            len = reader.read(buffer);
        }
        return sb.toString();
    }


    public String getModel() {
        return model;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLanguage() {
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage();
        }
        return language;
    }

}
