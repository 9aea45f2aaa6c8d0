/*
 * Stand-in for the image loader library com.nostra13.universalimageloader (its obfuscated build, not
 * served by any registry), with only the members ImageLoaderUtils calls. A bitmap displayer holding its duration.
 */
package com.nostra13.universalimageloader.core.b;

public class b {
    final int durationMillis;

    public b(int durationMillis) {
        this.durationMillis = durationMillis;
    }
}
