// Stand-in for Baidu's map SDK (not served by any registry here): what BaiduMap.addOverlay makes an overlay from.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay create();
}
