// Stand-in for Baidu's panorama SDK listener (not served here).
package com.baidu.lbsapi;

public interface MKGeneralListener {
    void onGetPermissionState(int iError);
}
