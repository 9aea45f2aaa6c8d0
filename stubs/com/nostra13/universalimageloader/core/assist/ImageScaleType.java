/*
 * Stand-in for the image loader library com.nostra13.universalimageloader (its obfuscated build, not
 * served by any registry), with only the members ImageLoaderUtils calls. Image scale types.
 */
package com.nostra13.universalimageloader.core.assist;

public enum ImageScaleType {
    EXACTLY,
    IN_SAMPLE_INT
}
