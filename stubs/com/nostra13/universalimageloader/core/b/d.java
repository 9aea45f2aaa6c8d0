/*
 * Stand-in for the image loader library com.nostra13.universalimageloader (its obfuscated build, not
 * served by any registry), with only the members ImageLoaderUtils calls. The plain bitmap displayer (the bitmap is set as it is).
 */
package com.nostra13.universalimageloader.core.b;

public class d {
}
