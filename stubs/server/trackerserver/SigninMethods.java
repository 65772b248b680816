// Stand-in tracking server (see TrackerServer): the main screen's calls (monitoring, addresses, alarms,
// new-alarm polling) and the sub-account list.
package trackerserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class SigninMethods {

    static void register(TrackerServer server) {
        Data data = server.data;

        // Every device of the account with a position, in the coordinates of the request's MapType.
        server.register("GetMonitorByUserID", p -> {
            JSONArray devices = new JSONArray();
            for (JSONObject d : data.devicesOf(Data.getInt(p, "UserID", -1))) {
                JSONObject last = data.latest(d.getInt("id"));
                if (last == null) {
                    continue;
                }
                int status = Integer.parseInt(d.getString("status").split("-")[0]);
                boolean stopped = status != 1 || last.getDouble("speed") == 0;
                double[] ll = Data.toMap(last.getDouble("lat"), last.getDouble("lng"), p.get("MapType"));
                long minutes = (data.startTime - last.getLong("time")) / 60000;
                devices.put(new JSONObject().put("id", d.getInt("id")).put("name", d.getString("name"))
                        .put("positionTime", Data.format(last.getLong("time")))
                        .put("lat", String.valueOf(ll[0])).put("lng", String.valueOf(ll[1]))
                        .put("course", String.valueOf(last.getInt("course")))
                        .put("speed", String.valueOf(stopped ? 0 : last.getDouble("speed")))
                        .put("isGPS", 1).put("isStop", stopped ? 1 : 0).put("stm", stopped ? String.valueOf(minutes) : "")
                        .put("status", d.get("status")));
            }
            return new JSONObject().put("state", 0).put("devices", devices).toString();
        });

        // The named place nearest to the position, as plain text ("" when there is none).
        server.register("GetAddressByLatlng", p -> {
            double[] ll = Data.fromMap(Double.parseDouble(p.get("Lat")), Double.parseDouble(p.get("Lng")), p.get("MapType"));
            JSONObject place = data.nearestPlace(ll[0], ll[1]);
            return place == null ? "" : place.getString("name");
        });

        // The alarms of the account's devices (TypeID 0) or of one device (TypeID 1), newest first, paged.
        server.register("GetWarnList", p -> {
            List<JSONObject> list = alarmsOf(data, Data.getInt(p, "ID", -1), Data.getInt(p, "TypeID", 0));
            JSONArray arr = new JSONArray();
            for (JSONObject a : Data.page(list, p, 30)) {
                String time = Data.format(data.minutesAgo(a.getDouble("minutesAgo")));
                arr.put(new JSONObject().put("id", a.getInt("id")).put("createDate", time).put("deviceDate", time)
                        .put("name", data.device(a.getInt("deviceId")).getString("name")).put("warn", a.getString("warn")));
            }
            if (arr.length() == 0) {
                return new JSONObject().put("state", 2002).toString();
            }
            return new JSONObject().put("state", 0).put("resSize", list.size()).put("arr", arr).toString();
        });

        // Deletes one of the caller's alarms: 1, or 0 when the caller has no such alarm.
        server.register("ClearExceptionMessageByID", p -> {
            int id = Data.getInt(p, "ExceptionID", -1);
            for (JSONObject a : alarmsOf(data, Data.getInt(p, "ID", -1), Data.getInt(p, "TypeID", 0))) {
                if (a.getInt("id") == id) {
                    JSONArray alarms = data.seed.getJSONArray("alarms");
                    for (int i = 0; i < alarms.length(); i++) {
                        if (alarms.getJSONObject(i).getInt("id") == id) {
                            alarms.remove(i);
                            return "1";
                        }
                    }
                }
            }
            return "0";
        });

        // The caller's next alarm after LastID. 3001 when the Key is not the one the last Login gave;
        // 2002 with the latest id when there is none, and for LastID 0 (a poller's start: it continues from there).
        server.register("GetNewWarn", p -> {
            if (!p.getOrDefault("Key", "").equals(data.key2018)) {
                return new JSONObject().put("state", 3001).toString();
            }
            List<JSONObject> list = alarmsOf(data, Data.getInt(p, "ID", -1), Data.getInt(p, "TypeID", 0));
            int lastId = Data.getInt(p, "LastID", 0);
            JSONObject next = null;
            int latest = lastId;
            for (JSONObject a : list) {
                int id = a.getInt("id");
                latest = Math.max(latest, id);
                if (id > lastId && (next == null || id < next.getInt("id"))) {
                    next = a;
                }
            }
            if (lastId == 0 || next == null) {
                return new JSONObject().put("state", 2002).put("id", latest).toString();
            }
            return new JSONObject().put("state", 0).put("id", next.getInt("id")).put("deviceID", next.getInt("deviceId"))
                    .put("warnTxt", next.getString("warn"))
                    .put("warnTime", Data.format(data.minutesAgo(next.getDouble("minutesAgo")))).toString();
        });

        // The account and its sub-accounts, each after its parent, with its depth as level.
        server.register("GetUserList", p -> {
            JSONObject account = data.account(Data.getInt(p, "UserID", -1));
            if (account == null) {
                return new JSONObject().put("state", 2002).toString();
            }
            JSONArray arr = new JSONArray();
            addUser(data, account, 0, arr);
            return new JSONObject().put("state", 0).put("arr", arr).toString();
        });
    }

    private static void addUser(Data data, JSONObject account, int level, JSONArray arr) throws Exception {
        arr.put(new JSONObject().put("userID", account.getInt("id")).put("loginName", account.getString("loginName"))
                .put("userName", account.getString("name")).put("parentID", account.optInt("parentID")).put("level", level));
        for (JSONObject a : data.accounts) {
            if (a.optInt("parentID") == account.getInt("id")) {
                addUser(data, a, level + 1, arr);
            }
        }
    }

    /** The alarms of an account's devices (typeId 0) or of one device (typeId 1), newest first. */
    static List<JSONObject> alarmsOf(Data data, int id, int typeId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray alarms = data.seed.getJSONArray("alarms");
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject a = alarms.getJSONObject(i);
            JSONObject d = data.device(a.getInt("deviceId"));
            if (typeId == 0 ? d != null && d.optInt("userId") == id : a.getInt("deviceId") == id) {
                list.add(a);
            }
        }
        list.sort((x, y) -> Double.compare(x.optDouble("minutesAgo"), y.optDouble("minutesAgo")));
        return list;
    }
}
