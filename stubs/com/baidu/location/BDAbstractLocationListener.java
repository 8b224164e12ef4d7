// Stand-in for the Baidu location SDK (not served here), written for this project: see README.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
