/*
 * Lazily created single instance that passes image requests to the Universal Image Loader
 * singleton. Both displayImage overloads build the same options: the given resource is shown while
 * loading, for an empty URI and on failure, and results are cached in memory and on disk.
 * ImageLoader must be initialised (in Application, per the class comment) before any call.
 */
package com.fw.gps.iottracking2.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * 网络图片显示: 加载完成前显示占位图, 下载与缓存交给 Application 中配置的 ImageLoader
 */
public class ImageManager2 {
    private static ImageManager2 imageManager;

    private ImageManager2() {
    }

    public static ImageManager2 from(Context context) {
        if (imageManager == null) {
            imageManager = new ImageManager2();
        }
        return imageManager;
    }

    public void displayImage(ImageView imageView, String url, int resId) {
        ImageLoader.getInstance().displayImage(url, imageView, options(resId));
    }

    /** 按 width x height 缩小解码 */
    public void displayImage(ImageView imageView, String url, int resId, int width, int height) {
        // The ImageSize target lets the loader decode a smaller bitmap; the two nulls pass no
        // listeners.
        ImageLoader.getInstance().displayImage(url, new ImageViewAware(imageView), options(resId),
                new ImageSize(width, height), null, null);
    }

    private DisplayImageOptions options(int resId) {
        return new DisplayImageOptions.Builder().showImageOnLoading(resId).showImageForEmptyUri(resId)
                .showImageOnFail(resId).cacheInMemory(true).cacheOnDisk(true).build();
    }
}
