package com.data.systemupdatelibrary.util;

import java.io.File;

public class ApkUtils {

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }
}
