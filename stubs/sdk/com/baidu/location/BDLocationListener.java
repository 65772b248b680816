// Stand-in for Baidu's location SDK (not served by any registry here): who hears the location client's fixes.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
