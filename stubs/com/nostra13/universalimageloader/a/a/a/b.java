/*
 * Stand-in for the image loader library com.nostra13.universalimageloader (its obfuscated build, not
 * served by any registry), with only the members ImageLoaderUtils calls. A disk cache holding its folder.
 */
package com.nostra13.universalimageloader.a.a.a;

import java.io.File;

public class b {
    final File cacheDir;

    public b(File cacheDir) {
        this.cacheDir = cacheDir;
    }
}
