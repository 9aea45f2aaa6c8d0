package com.alsatec.tools_privacyspacy.supmm;

import android.content.Context;

public class MMBeanStorage {
    private static com.function.aso.ObjectCache cache;

    public static void ensureCache(Context context) {
        if (cache == null) {
            cache = com.function.aso.ObjectCache.get(context.getFilesDir());
        }
    }

    public static void saveMMBeanList(Context _context, MMBeanList mmBeanList) {
        ensureCache(_context);
        cache.remove("mmBeanList");
        cache.put("mmBeanList", mmBeanList);
    }

    public static MMBeanList loadMMBeanList(Context _context) {
        ensureCache(_context);
        MMBeanList obj = (MMBeanList) cache.getAsObject("mmBeanList");
        return obj;
    }


}
