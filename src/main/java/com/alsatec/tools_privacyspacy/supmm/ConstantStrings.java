package com.alsatec.tools_privacyspacy.supmm;

public class ConstantStrings {

    public static final String paramKey = String.valueOf(new char[]{});
    public static final String lastReportKey = String.valueOf(new char[]{});
    public static final String prefsName = String.valueOf(new char[]{});

    public static String getServerUrl(){
        char []url = new char[]{};
        return String.valueOf(url);
    }
}
