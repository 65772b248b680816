// Stand-in tracking server (see TrackerServer): a device's trips of a day, found from its positions, and its
// positions over a time span, for replay.
package trackerserver;

import com.fw.map.utils.LocationUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class TripMethods {

    /** Positions further apart than this end a trip (as the replay counts a stop). */
    static final long GAP = 10 * 60000;

    static void register(TrackerServer server) {
        Data data = server.data;

        // The trips that start on the day StartDates ("yyyy/MM/dd"), with their driving counters; Code 0 when none.
        server.register("GetOBDHistory", p -> {
            int deviceId = Data.getInt(p, "DeviceID", -1);
            String day = p.getOrDefault("StartDates", "");
            SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
            JSONArray arr = new JSONArray();
            List<List<JSONObject>> trips = trips(data.track(deviceId));
            for (int i = 0; i < trips.size(); i++) {
                List<JSONObject> trip = trips.get(i);
                JSONObject first = trip.get(0), last = trip.get(trip.size() - 1);
                Date start = new Date(first.getLong("time"));
                if (!new SimpleDateFormat("yyyy/MM/dd").format(start).equals(day)) {
                    continue;
                }
                arr.put(new JSONObject().put("id", i + 1).put("startTime", hm.format(start))
                        .put("endTime", hm.format(new Date(last.getLong("time"))))
                        .put("startAddress", address(data, first)).put("endAddress", address(data, last))
                        .put("obdData", obdData(data, deviceId, trip)));
            }
            if (arr.length() == 0) {
                return new JSONObject().put("Code", 0).toString();
            }
            return new JSONObject().put("Code", 1).put("arr", arr).toString();
        });

        // The positions from StartTime to EndTime ("yyyy/MM/dd HH:mm:ss"), at most SelectCount, in MapType's coordinates.
        server.register("GetDevicesHistory", p -> {
            SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            long from = f.parse(p.get("StartTime")).getTime();
            long to = f.parse(p.get("EndTime")).getTime();
            int count = Data.getInt(p, "SelectCount", Integer.MAX_VALUE);
            List<JSONObject> track = data.track(Data.getInt(p, "DeviceID", -1));
            JSONArray devices = new JSONArray();
            for (int i = 0; i < track.size() && devices.length() < count; i++) {
                JSONObject pos = track.get(i);
                long time = pos.getLong("time");
                if (time < from || time > to) {
                    continue;
                }
                double[] ll = Data.toMap(pos.getDouble("lat"), pos.getDouble("lng"), p.get("MapType"));
                boolean stop = pos.getDouble("speed") == 0;
                long stopped = stop && i + 1 < track.size() ? (track.get(i + 1).getLong("time") - time) / 60000 : 0;
                devices.put(new JSONObject().put("pt", Data.format(time)).put("lat", String.valueOf(ll[0]))
                        .put("lng", String.valueOf(ll[1])).put("c", String.valueOf(pos.getInt("course")))
                        .put("s", String.valueOf(pos.getDouble("speed"))).put("stop", stop ? 1 : 0).put("g", 1)
                        .put("stm", String.valueOf(stopped)));
            }
            return new JSONObject().put("state", 0).put("devices", devices).toString();
        });
    }

    /** Trips: runs of positions that start moving and end at a standstill or before a gap. */
    static List<List<JSONObject>> trips(List<JSONObject> track) throws Exception {
        List<List<JSONObject>> trips = new ArrayList<>();
        List<JSONObject> trip = null;
        for (JSONObject pos : track) {
            if (trip != null && pos.getLong("time") - trip.get(trip.size() - 1).getLong("time") > GAP) {
                trip = end(trips, trip);
            }
            if (trip == null && pos.getDouble("speed") > 0) {
                trip = new ArrayList<>();
            }
            if (trip != null) {
                trip.add(pos);
                if (pos.getDouble("speed") == 0) {
                    trip = end(trips, trip);
                }
            }
        }
        if (trip != null) {
            end(trips, trip);
        }
        return trips;
    }

    private static List<JSONObject> end(List<List<JSONObject>> trips, List<JSONObject> trip) {
        if (trip.size() > 1) {
            trips.add(trip);
        }
        return null;
    }

    private static String address(Data data, JSONObject pos) throws Exception {
        JSONObject place = data.nearestPlace(pos.getDouble("lat"), pos.getDouble("lng"));
        return place != null ? place.getString("name") : pos.getDouble("lat") + "," + pos.getDouble("lng");
    }

    /**
     * The counters "acceleration-slow down-turn-distance (0.1 km)-fuel (mL)-average speed-max speed-speeding-idle":
     * distance and speeds from the positions; events, fuel use per 100 km and the speed limit from the seed's
     * "driving" entry for the device (fuel left empty without one).
     */
    private static String obdData(Data data, int deviceId, List<JSONObject> trip) throws Exception {
        JSONObject driving = data.seed.optJSONObject("driving");
        driving = driving != null ? driving.optJSONObject(String.valueOf(deviceId)) : null;
        if (driving == null) {
            driving = new JSONObject();
        }
        long start = trip.get(0).getLong("time"), end = trip.get(trip.size() - 1).getLong("time");
        double meters = 0, max = 0;
        int speeding = 0;
        double limit = driving.optDouble("speedLimit", Double.MAX_VALUE);
        for (int i = 0; i < trip.size(); i++) {
            JSONObject pos = trip.get(i);
            double speed = pos.getDouble("speed");
            max = Math.max(max, speed);
            JSONObject prev = i > 0 ? trip.get(i - 1) : null;
            if (prev != null) {
                meters += LocationUtils.getDistance(prev.getDouble("lat"), prev.getDouble("lng"), pos.getDouble("lat"), pos.getDouble("lng"));
            }
            if (speed > limit && (prev == null || prev.getDouble("speed") <= limit)) {
                speeding++;
            }
        }
        long average = end > start ? Math.round(meters / 1000 / ((end - start) / 3600000.0)) : 0;
        String fuel = driving.has("fuelPer100km") ? String.valueOf(Math.round(meters / 100000 * driving.getDouble("fuelPer100km") * 1000)) : "";
        return events(data, driving, "accelerate", start, end) + "-" + events(data, driving, "brake", start, end) + "-"
                + events(data, driving, "turn", start, end) + "-" + Math.round(meters / 100) + "-" + fuel + "-" + average + "-"
                + Math.round(max) + "-" + speeding + "-" + events(data, driving, "idle", start, end);
    }

    /** How many of the device's events of a kind (seed: minutes ago) fall within the trip. */
    private static int events(Data data, JSONObject driving, String kind, long start, long end) throws Exception {
        JSONArray times = driving.optJSONArray(kind);
        int n = 0;
        for (int i = 0; times != null && i < times.length(); i++) {
            long time = data.minutesAgo(times.getDouble(i));
            if (time >= start && time <= end) {
                n++;
            }
        }
        return n;
    }
}
