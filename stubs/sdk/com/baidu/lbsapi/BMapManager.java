// Stand-in for the engine manager of Baidu's panorama SDK (not served here): only the members the app calls.
package com.baidu.lbsapi;

import android.content.Context;

public class BMapManager {
    private final Context context;
    private MKGeneralListener listener;

    public BMapManager(Context context) {
        this.context = context;
    }

    /** There is no key server to ask: the engine is ready once it has a listener to report to. */
    public boolean init(MKGeneralListener listener) {
        this.listener = listener;
        return context != null && listener != null;
    }
}
