// Stand-in tracking server (see TrackerServer): the mileage report and the stop (parking) report,
// computed from the device's positions, its alarms and the named places.
package trackerserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

class ReportMethods {
    /** A stand or a gap in the positions this long or longer is a stop. */
    static final long STOP_MS = 10 * 60000;
    /** Positions faster than this (km/h) count as speeding. */
    static final double SPEED_LIMIT = 60;

    static void register(TrackerServer server) {
        Data data = server.data;

        // A row for each day of the range on which the device has positions or alarms.
        server.register("GetReport", p -> {
            JSONObject device = data.device(Data.getInt(p, "DeviceID", -1));
            JSONArray reports = new JSONArray();
            long from = parse(p.get("StartDates")), to = parse(p.get("EndDates"));
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(from);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            while (device != null && day.getTimeInMillis() <= to) {
                long start = Math.max(from, day.getTimeInMillis());
                day.add(Calendar.DAY_OF_MONTH, 1);
                long end = Math.min(to + 1, day.getTimeInMillis());
                List<JSONObject> track = data.track(device.getInt("id"));
                double distance = 0;
                int positions = 0, speeding = 0;
                JSONObject last = null;
                for (JSONObject pos : track) {
                    if (pos.getLong("time") < start || pos.getLong("time") >= end) {
                        continue;
                    }
                    positions++;
                    if (pos.getDouble("speed") > SPEED_LIMIT) {
                        speeding++;
                    }
                    if (last != null) {
                        distance += km(last, pos);
                    }
                    last = pos;
                }
                int warns = 0;
                JSONArray alarms = data.seed.optJSONArray("alarms");
                for (int i = 0; alarms != null && i < alarms.length(); i++) {
                    JSONObject alarm = alarms.getJSONObject(i);
                    long time = data.minutesAgo(alarm.getDouble("minutesAgo"));
                    if (alarm.getInt("deviceId") == device.getInt("id") && time >= start && time < end) {
                        warns++;
                    }
                }
                if (positions == 0 && warns == 0) {
                    continue;
                }
                reports.put(new JSONObject().put("name", device.getString("name"))
                        .put("distance", String.format(Locale.US, "%.2f", distance)).put("warnCount", warns)
                        .put("stopCount", stops(track, start, end - 1).size()).put("speedLimitCount", speeding)
                        .put("createDate", new SimpleDateFormat("yyyy-MM-dd").format(start)));
            }
            return new JSONObject().put("state", 0).put("reports", reports).toString();
        });

        // Each stop that starts in the range, with the nearest named place (empty when there is none).
        server.register("GetStopReport", p -> {
            JSONObject device = data.device(Data.getInt(p, "DeviceID", -1));
            JSONArray reports = new JSONArray();
            if (device != null) {
                for (JSONObject stop : stops(data.track(device.getInt("id")), parse(p.get("StartDates")), parse(p.get("EndDates")))) {
                    JSONObject place = data.nearestPlace(stop.getDouble("lat"), stop.getDouble("lng"));
                    reports.put(new JSONObject().put("startTime", Data.format(stop.getLong("start")))
                            .put("endTime", Data.format(stop.getLong("end")))
                            .put("timediffMinute", String.valueOf((stop.getLong("end") - stop.getLong("start")) / 60000))
                            .put("address", place == null ? "" : place.getString("name"))
                            .put("latitude", String.format(Locale.US, "%.6f", stop.getDouble("lat")))
                            .put("longitude", String.format(Locale.US, "%.6f", stop.getDouble("lng"))));
                }
            }
            return new JSONObject().put("state", 0).put("reports", reports).toString();
        });
    }

    /**
     * The stops starting between from and to: from a position standing still (or followed by a gap)
     * until the next position that moves, when that lasts STOP_MS or longer.
     */
    static List<JSONObject> stops(List<JSONObject> track, long from, long to) throws Exception {
        List<JSONObject> stops = new ArrayList<>();
        for (int i = 0; i < track.size(); i++) {
            JSONObject pos = track.get(i);
            long time = pos.getLong("time");
            boolean gap = i + 1 < track.size() && track.get(i + 1).getLong("time") - time >= STOP_MS;
            if (pos.getDouble("speed") > 0 && !gap) {
                continue;
            }
            int j = i + 1;
            while (j < track.size() && track.get(j).getDouble("speed") == 0) {
                j++;
            }
            long end = track.get(Math.min(j, track.size() - 1)).getLong("time");
            if (end - time >= STOP_MS && time >= from && time <= to) {
                stops.add(new JSONObject().put("start", time).put("end", end).put("lat", pos.getDouble("lat"))
                        .put("lng", pos.getDouble("lng")));
            }
            i = j - 1;
        }
        return stops;
    }

    /** Great-circle distance in km between two positions. */
    static double km(JSONObject a, JSONObject b) throws Exception {
        double lat1 = Math.toRadians(a.getDouble("lat")), lat2 = Math.toRadians(b.getDouble("lat"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.getDouble("lng") - a.getDouble("lng"));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    static long parse(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date.trim()).getTime();
    }
}
