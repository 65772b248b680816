/*
 * Serves map tiles disk-first. getTile looks for a cached file named after zoom and coordinates,
 * and on a miss it builds a URL from the template, downloads the tile, writes the bytes to the
 * cache and returns them. Any I/O failure or non-200 reply yields null and caches nothing.
 */
package com.fw.map;

import android.content.Context;
import android.util.Log;

import com.amap.api.maps.model.Tile;
import com.amap.api.maps.model.TileProvider;
import com.fw.gps.iottracking2.util.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 在线瓦片图层: 地址模板中 {$s} 为服务器序号, 三个 %d 依次为 x, y, 级别; 取到的瓦片存在本地缓存目录, 下次从本地取
 */
public class LocalTileTileProvider implements TileProvider {
    //谷歌瓦片(火星坐标), 服务器 mt0-mt3
    public static final String Tile_Google_Standard = "http://mt{$s}.google.cn/vt/lyrs=m&hl=zh-CN&gl=cn&x=%d&y=%d&z=%d";
    public static final String Tile_Google_Satellite = "http://mt{$s}.google.cn/vt/lyrs=y&hl=zh-CN&gl=cn&x=%d&y=%d&z=%d";
    /**
     * Every tile is reported as 256 by 256 pixels, whatever the downloaded bytes hold.
     */
    private static final int TILE_SIZE = 256;

    private File cacheDir;
    private String urlTemplate;
    private int serverCount;

    public LocalTileTileProvider(Context context, String cacheName, String urlTemplate, int serverCount) {
        this.cacheDir = new File(context.getCacheDir(), cacheName);
        this.urlTemplate = urlTemplate;
        this.serverCount = serverCount;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Zoom 12, x 3371, y 1552 is cached as the file 12_3371_1552 inside the cache directory.
        File file = new File(cacheDir, zoom + "_" + x + "_" + y);
        try {
            if (file.exists()) {
                return new Tile(TILE_SIZE, TILE_SIZE, readAll(new FileInputStream(file)));
            }
            // The server number is (x + y) modulo serverCount; with x 5, y 6 and four servers it
            // is 3. serverCount must be positive, because zero throws ArithmeticException, which
            // the IOException catch does not handle.
            String url = String.format(Locale.US, urlTemplate.replace("{$s}", String.valueOf((x + y) % serverCount)), x, y, zoom);
            byte[] data = download(url);
            if (data != null) {
                // Creates the cache directory on the first successful download.
                cacheDir.mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                out.write(data);
                out.close();
                return new Tile(TILE_SIZE, TILE_SIZE, data);
            }
        } catch (IOException e) {
            if (Application.isLog)
                Log.i("MapView", "LocalTileTileProvider.getTile:" + e);
        }
        return null;
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten-second connect and read timeouts bound how long one tile fetch can block.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readAll(connection.getInputStream());
        } finally {
            // Disconnects on every path, including a non-200 answer and a thrown read error.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read reports the end of the stream, then closes the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
