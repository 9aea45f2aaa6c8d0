/*
 * Stand-in for the image loader library com.nostra13.universalimageloader (its obfuscated build, not
 * served by any registry), with only the members ImageLoaderUtils calls. A memory cache holding its size limit.
 */
package com.nostra13.universalimageloader.a.b.a;

public class c {
    final int sizeLimit;

    public c(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }
}
