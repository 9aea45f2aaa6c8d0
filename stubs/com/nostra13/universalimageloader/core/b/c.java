/*
 * Stand-in for the image loader library com.nostra13.universalimageloader (its obfuscated build, not
 * served by any registry), with only the members ImageLoaderUtils calls. A bitmap displayer holding its corner radius.
 */
package com.nostra13.universalimageloader.core.b;

public class c {
    final int cornerRadiusPixels;

    public c(int cornerRadiusPixels) {
        this.cornerRadiusPixels = cornerRadiusPixels;
    }
}
