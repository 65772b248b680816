// Stand-in tracking server's data (see TrackerServer): seeded from seed.json, kept in memory.
// Times in the seed are minutes before the moment the server starts.
package trackerserver;

import com.fw.map.utils.CoordinateUtils;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Data {
    public final long startTime = System.currentTimeMillis();
    public final JSONObject seed;
    public final List<JSONObject> accounts = new ArrayList<>();
    public final List<JSONObject> devices = new ArrayList<>();
    /** Each device's positions, oldest first: time (ms), lat, lng, speed, course. */
    public final Map<Integer, List<JSONObject>> positions = new HashMap<>();
    /** Files the server hands out URLs for, by path. */
    public final Map<String, byte[]> files = new HashMap<>();
    /** The key the last Login gave. */
    public String key2018 = "";

    public Data() throws Exception {
        try (InputStream in = Data.class.getResourceAsStream("/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray a = seed.getJSONArray("accounts");
        for (int i = 0; i < a.length(); i++) {
            accounts.add(a.getJSONObject(i));
        }
        JSONArray d = seed.getJSONArray("devices");
        for (int i = 0; i < d.length(); i++) {
            JSONObject device = d.getJSONObject(i);
            devices.add(device);
            List<JSONObject> track = new ArrayList<>();
            JSONArray t = device.optJSONArray("track");
            for (int j = 0; t != null && j < t.length(); j++) {
                JSONArray p = t.getJSONArray(j);
                track.add(new JSONObject().put("time", minutesAgo(p.getDouble(0))).put("lat", p.getDouble(1))
                        .put("lng", p.getDouble(2)).put("speed", p.getDouble(3)).put("course", p.getInt(4)));
            }
            JSONArray trips = device.optJSONArray("trips");
            for (int j = 0; trips != null && j < trips.length(); j++) {
                addTrip(track, trips.getJSONArray(j));
            }
            track.sort((x, y) -> Long.compare(x.optLong("time"), y.optLong("time")));
            positions.put(device.getInt("id"), track);
        }
    }

    /** A trip [start minutes ago, minutes, lat0, lng0, lat1, lng1, speed]: a position a minute along a straight line. */
    private void addTrip(List<JSONObject> track, JSONArray trip) throws Exception {
        double start = trip.getDouble(0);
        int minutes = trip.getInt(1);
        double lat0 = trip.getDouble(2), lng0 = trip.getDouble(3), lat1 = trip.getDouble(4), lng1 = trip.getDouble(5);
        int course = (int) Math.round((Math.toDegrees(Math.atan2((lng1 - lng0) * Math.cos(Math.toRadians(lat0)), lat1 - lat0)) + 360) % 360);
        for (int i = 0; i <= minutes; i++) {
            double f = (double) i / minutes;
            track.add(new JSONObject().put("time", minutesAgo(start - i)).put("lat", lat0 + (lat1 - lat0) * f)
                    .put("lng", lng0 + (lng1 - lng0) * f).put("speed", i == minutes ? 0 : trip.getDouble(6)).put("course", course));
        }
    }

    /** The named place nearest to a position, or null when the data has none. */
    public JSONObject nearestPlace(double lat, double lng) {
        JSONArray places = seed.optJSONArray("places");
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; places != null && i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            double dLat = place.optDouble("lat") - lat, dLng = (place.optDouble("lng") - lng) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    /** A WGS-84 position {lat, lng} in the coordinates a request's MapType asks for: BaiDu BD-09, Google GCJ-02, else WGS-84. */
    public static double[] toMap(double lat, double lng, String mapType) {
        double[] ll = {lng, lat};
        if ("BaiDu".equalsIgnoreCase(mapType) || "Google".equalsIgnoreCase(mapType)) {
            ll = CoordinateUtils.wgs84togcj02(ll[0], ll[1]);
        }
        if ("BaiDu".equalsIgnoreCase(mapType)) {
            ll = CoordinateUtils.gcj02tobd09(ll[0], ll[1]);
        }
        return new double[]{ll[1], ll[0]};
    }

    /** The reverse of toMap: a position in a request's MapType back in WGS-84 {lat, lng}. */
    public static double[] fromMap(double lat, double lng, String mapType) {
        double[] ll = "BaiDu".equalsIgnoreCase(mapType) ? CoordinateUtils.bd09togcj02(lng, lat) : new double[]{lng, lat};
        if ("BaiDu".equalsIgnoreCase(mapType) || "Google".equalsIgnoreCase(mapType)) {
            ll = CoordinateUtils.gcj02towgs84(ll[0], ll[1]);
        }
        return new double[]{ll[1], ll[0]};
    }

    public long minutesAgo(double minutes) {
        return startTime - (long) (minutes * 60000);
    }

    public JSONObject account(int id) {
        for (JSONObject a : accounts) {
            if (a.optInt("id") == id) {
                return a;
            }
        }
        return null;
    }

    public JSONObject accountByLoginName(String name) {
        for (JSONObject a : accounts) {
            if (a.optString("loginName").equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    public JSONObject device(int id) {
        for (JSONObject d : devices) {
            if (d.optInt("id") == id) {
                return d;
            }
        }
        return null;
    }

    public JSONObject deviceBySn(String sn) {
        for (JSONObject d : devices) {
            if (d.optString("sn").equals(sn)) {
                return d;
            }
        }
        return null;
    }

    /** A device signs in by its id (SN) or its plate. */
    public JSONObject deviceByIdOrPlate(String name) {
        for (JSONObject d : devices) {
            if (d.optString("sn").equals(name) || d.optString("plate").equalsIgnoreCase(name)) {
                return d;
            }
        }
        return null;
    }

    public List<JSONObject> devicesOf(int userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : devices) {
            if (d.optInt("userId") == userId) {
                list.add(d);
            }
        }
        return list;
    }

    public List<JSONObject> track(int deviceId) {
        List<JSONObject> t = positions.get(deviceId);
        return t != null ? t : new ArrayList<>();
    }

    /** The device's latest position, or null when it has none. */
    public JSONObject latest(int deviceId) {
        List<JSONObject> t = track(deviceId);
        return t.isEmpty() ? null : t.get(t.size() - 1);
    }

    public String newKey() {
        key2018 = UUID.randomUUID().toString().replace("-", "");
        return key2018;
    }

    public static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /** The request's page of a list: PageNo from 1, PageCount items (else pageCount). */
    public static List<JSONObject> page(List<JSONObject> list, Map<String, String> p, int pageCount) {
        int size = Math.max(1, getInt(p, "PageCount", pageCount));
        int from = (Math.max(1, getInt(p, "PageNo", 1)) - 1) * size;
        return list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()));
    }

    public static int getInt(Map<String, String> p, String name, int otherwise) {
        try {
            return Integer.parseInt(p.get(name).trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** GET of a file the server handed out a URL for. */
    void serveFile(HttpExchange ex) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = files.get(ex.getRequestURI().getPath());
        }
        if (bytes == null) {
            TrackerServer.send(ex, 404, "text/plain", "not found");
        } else {
            String path = ex.getRequestURI().getPath();
            TrackerServer.send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
                    : "application/octet-stream", bytes);
        }
    }
}
