/*
 * Stand-in for the image loader library com.nostra13.universalimageloader (its obfuscated build, not
 * served by any registry), with only the members ImageLoaderUtils calls. The cache file-name generator (holds no value).
 */
package com.nostra13.universalimageloader.a.a.b;

public class c {
}
