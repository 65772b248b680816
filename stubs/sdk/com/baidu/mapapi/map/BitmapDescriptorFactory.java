// Stand-in for Baidu's map SDK (not served by any registry here): images from the app's resources and assets.
package com.baidu.mapapi.map;

import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(BitmapFactory.decodeResource(SDKInitializer.getContext().getResources(), resourceId));
    }

    /** Null when the asset can't be read. */
    public static BitmapDescriptor fromAsset(String assetName) {
        try (InputStream in = SDKInitializer.getContext().getAssets().open(assetName)) {
            return new BitmapDescriptor(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            return null;
        }
    }
}
