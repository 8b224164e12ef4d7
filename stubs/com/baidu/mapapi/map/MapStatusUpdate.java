// Stand-in for the Baidu map SDK (a renderer, not served here), written for this project: see README.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
