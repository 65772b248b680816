// Stand-in tracking server (see TrackerServer): one device's latest position, and its geofences.
package trackerserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

class TrackingMethods {
    /** A device that has sent no position for this long stands still. */
    private static final long STILL_AFTER = 10 * 60000;

    static void register(TrackerServer server) {
        Data data = server.data;

        // The device's latest position and status, in the coordinates MapType asks for.
        server.register("GetTracking", p -> {
            JSONObject device = data.device(Data.getInt(p, "DeviceID", -1));
            JSONObject last = device == null ? null : data.latest(device.getInt("id"));
            if (last == null) {
                return new JSONObject().put("state", 2002).toString();
            }
            long now = System.currentTimeMillis();
            boolean still = last.getDouble("speed") == 0 || now - last.getLong("time") > STILL_AFTER;
            double[] ll = Data.toMap(last.getDouble("lat"), last.getDouble("lng"), p.get("MapType"));
            JSONObject vehicle = data.seed.optJSONObject("vehicles") == null ? null
                    : data.seed.getJSONObject("vehicles").optJSONObject(String.valueOf(device.getInt("id")));
            JSONObject json = new JSONObject().put("state", 0).put("positionTime", Data.format(last.getLong("time")))
                    .put("lat", String.valueOf(ll[0])).put("lng", String.valueOf(ll[1]))
                    .put("course", String.valueOf(last.getInt("course"))).put("speed", String.valueOf(last.getDouble("speed")))
                    .put("isStop", still ? 1 : 0).put("isGPS", 1).put("status", String.valueOf(device.get("status")))
                    .put("ICCID", vehicle == null ? "" : vehicle.optString("ICCID"))
                    .put("VIN", vehicle == null ? "" : vehicle.optString("VIN"))
                    .put("work", vehicle == null ? "" : vehicle.optString("work"));
            if (still) {
                json.put("stm", String.valueOf((now - stillSince(data.track(device.getInt("id")))) / 60000));
            }
            return json.toString();
        });

        // The locate command: the device reports its position afresh.
        CommandMethods.action("CR", null, (d, device, paramter) -> {
            JSONObject last = d.latest(device.getInt("id"));
            if (last == null) {
                return "CR no fix";
            }
            d.track(device.getInt("id")).add(new JSONObject(last.toString()).put("time", System.currentTimeMillis()));
            return "CR OK";
        });

        // Stores a circular zone for a device; answers its id, or 0 for an unknown device.
        server.register("SaveGeofence", p -> {
            JSONObject device = data.device(Data.getInt(p, "DeviceID", -1));
            if (device == null) {
                return "0";
            }
            JSONArray zones = data.seed.optJSONArray("geofences");
            if (zones == null) {
                zones = new JSONArray();
                data.seed.put("geofences", zones);
            }
            int id = Data.getInt(p, "GeofenceID", 0);
            if (id <= 0) {
                id = zones.length() + 1;
            }
            double[] ll = Data.fromMap(Double.parseDouble(p.get("Lat")), Double.parseDouble(p.get("Lng")), p.get("MapType"));
            zones.put(new JSONObject().put("id", id).put("name", p.get("GeofenceName")).put("lat", ll[0]).put("lng", ll[1])
                    .put("radius", Double.parseDouble(p.get("Radius"))).put("deviceId", device.getInt("id"))
                    .put("userId", Data.getInt(p, "UserID", -1)));
            return String.valueOf(id);
        });
    }

    /** When the device stopped: the first still position after the last moving one. */
    private static long stillSince(List<JSONObject> track) {
        long since = track.get(track.size() - 1).optLong("time");
        for (int i = track.size() - 1; i >= 0 && track.get(i).optDouble("speed") == 0; i--) {
            since = track.get(i).optLong("time");
        }
        return since;
    }
}
