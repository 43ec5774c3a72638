/** Stand-in for the Baidu location SDK (replaces its listener base): receives each fix on the main thread. */
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
