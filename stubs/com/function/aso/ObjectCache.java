/*
 * Stand-in for the object cache library com.function.aso.ObjectCache (not served by any registry):
 * keeps each value as a serialized file named by its key in the given folder.
 */
package com.function.aso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ObjectCache {
    private static final Map<String, ObjectCache> caches = new HashMap<String, ObjectCache>();

    private final File dir;

    private ObjectCache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized ObjectCache get(File dir) {
        ObjectCache cache = caches.get(dir.getAbsolutePath());
        if (cache == null) {
            cache = new ObjectCache(dir);
            caches.put(dir.getAbsolutePath(), cache);
        }
        return cache;
    }

    public synchronized void put(String key, Serializable value) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)));
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized Object getAsObject(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized boolean remove(String key) {
        return new File(dir, key).delete();
    }
}
