package com.data.systemupdatelibrary.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NameValue {
    private String name;
    private String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        try {
            return URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return name + "=" + value;
        }
    }
}
