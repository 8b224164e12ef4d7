// Stand-in for the Baidu map SDK (a renderer, not served here), written for this project: see README.
package com.baidu.mapapi.map;

/**
 * A marker image; the stand-in always draws a plain dot.
 */
public class BitmapDescriptor {
}
