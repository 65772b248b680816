// Stand-in tracking server (see TrackerServer): commands sent to a device, the stand-in device that answers
// them a moment later, and the device's settings as its data and its answers make them.
// Other areas register how the device answers their own command types with action(...).
package trackerserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class CommandMethods {

    /** Applies a command to the device's data and returns the device's answer text. */
    interface Action {
        String answer(Data data, JSONObject device, String paramter) throws Exception;
    }

    /** How long a device online takes to answer a command sent to it. */
    static final long ANSWER_DELAY = 1500;

    private static final Map<String, Action> ACTIONS = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, int[]> MODELS = Collections.synchronizedMap(new HashMap<>());
    private static final ScheduledExecutorService DEVICES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in devices");
        t.setDaemon(true);
        return t;
    });

    /** Registers how the stand-in device answers a command type, for those models only (null: every model). */
    static void action(String commandType, int[] models, Action action) {
        MODELS.put(commandType, models);
        ACTIONS.put(commandType, action);
    }

    static void register(TrackerServer server) throws JSONException {
        Data data = server.data;
        // The seed's commands: times in minutes before the start.
        JSONArray seeded = data.seed.getJSONArray("commands");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject c = seeded.getJSONObject(i);
            c.put("sendTime", data.minutesAgo(c.getDouble("minutesAgo")));
            if (c.has("responseMinutesAgo")) {
                c.put("responseTime", data.minutesAgo(c.getDouble("responseMinutesAgo")));
            }
        }

        // Setting's commands, for the models its list offers them to.
        int[] obd = {93};
        int[] ak = {106, 109, 381, 382, 383, 384, 385, 386, 387, 388, 389};
        for (String type : new String[] {"OBD0033", "OBD0031", "OBD0032", "OBD0055", "OBD0057", "OBD0034", "OBD0059",
                "OBD0030", "OBD0027", "OBD0022"}) {
            action(type, obd, put(type, null));
        }
        action("HFY", null, put("oil", "1"));
        action("DY", null, put("oil", "0"));
        action("SF", null, put("fence", "1"));
        action("CF", null, put("fence", "0"));
        action("S7101", null, put("centerPhone", null));
        action("S7102", null, (d, device, paramter) -> {
            String[] phones = paramter.split("-", 2);
            settings(d, device).put("sos1", phones[0]).put("sos2", phones.length > 1 ? phones[1] : "");
            return "sos1=" + phones[0] + " sos2=" + (phones.length > 1 ? phones[1] : "") + " OK";
        });
        action("TOUCHUAN", null, put("TOUCHUAN", null));
        action("TOUCHUAN1", new int[] {102}, put("singleJob", null));
        action("TOUCHUAN2", new int[] {102}, put("bootInterval", null));
        action("ANGLE", new int[] {72}, put("ANGLE", null));
        action("TIM", ak, put("TIM", null));
        action("NOR", ak, put("mode", "NOR"));
        action("SAV", ak, put("mode", "SAV"));
        action("VOX", ak, put("VOX", null));
        action("D1", ak, put("uploadTime", null));
        action("SPOF", ak, put("SPOF", null));
        action("POW", ak, put("POW", null));

        // -1 unknown device, -4 a command its model doesn't take, -5 device offline (the command is kept,
        // unsent), else the new command's id; the device answers a moment later unless it is a silent one.
        server.register("SendCommandByAPP", p -> {
            JSONObject device = data.device(Data.getInt(p, "DeviceID", -1));
            if (device == null) {
                return "-1";
            }
            String type = p.getOrDefault("CommandType", "");
            int[] models = MODELS.get(type);
            if (!ACTIONS.containsKey(type) || models != null && !contains(models, device.getInt("model"))) {
                return "-4";
            }
            boolean online = !String.valueOf(device.get("status")).split("-")[0].equals("3");
            JSONArray commands = data.seed.getJSONArray("commands");
            int id = 1;
            for (int i = 0; i < commands.length(); i++) {
                id = Math.max(id, commands.getJSONObject(i).getInt("id") + 1);
            }
            JSONObject command = new JSONObject().put("id", id).put("deviceId", device.getInt("id"))
                    .put("commandType", type).put("paramter", p.getOrDefault("Paramter", ""))
                    .put("sendTime", System.currentTimeMillis()).put("isSend", online ? 1 : 0).put("isResponse", 0);
            commands.put(command);
            if (!online) {
                return "-5";
            }
            if (!contains(data.seed.getJSONArray("silentDevices"), device.getInt("id"))) {
                DEVICES.schedule(() -> answer(data, device, command), ANSWER_DELAY, TimeUnit.MILLISECONDS);
            }
            return String.valueOf(id);
        });

        // isResponse 0 until the device has answered the command, then 1; 2002 for an unknown command.
        server.register("GetResponse", p -> {
            JSONObject command = command(data, Data.getInt(p, "CommandID", -1));
            if (command == null) {
                return new JSONObject().put("state", 2002).toString();
            }
            return new JSONObject().put("state", 0).put("isResponse", command.getInt("isResponse")).toString();
        });

        // The device's current settings (Setting's fields as text); 2002 for an unknown device.
        server.register("GetDeviceSetInfo", p -> {
            JSONObject device = data.device(Data.getInt(p, "DeviceID", -1));
            if (device == null) {
                return new JSONObject().put("state", 2002).toString();
            }
            return new JSONObject(settings(data, device).toString()).put("state", 0).toString();
        });

        // The device's commands, newest first, paged; 2002 when the page is empty.
        server.register("GetCommandList", p -> {
            int deviceId = Data.getInt(p, "DeviceID", -1);
            JSONArray commands = data.seed.getJSONArray("commands");
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < commands.length(); i++) {
                if (commands.getJSONObject(i).getInt("deviceId") == deviceId) {
                    list.add(commands.getJSONObject(i));
                }
            }
            list.sort((x, y) -> x.optLong("sendTime") != y.optLong("sendTime")
                    ? Long.compare(y.optLong("sendTime"), x.optLong("sendTime")) : y.optInt("id") - x.optInt("id"));
            JSONObject names = data.seed.getJSONObject("commandNames");
            JSONArray arr = new JSONArray();
            for (JSONObject c : Data.page(list, p, 30)) {
                arr.put(new JSONObject().put("commandName", names.optString(c.getString("commandType"), c.getString("commandType")))
                        .put("sendDate", Data.format(c.getLong("sendTime")))
                        .put("responseDate", c.has("responseTime") ? Data.format(c.getLong("responseTime")) : "")
                        .put("responseText", c.optString("responseText")).put("isSend", c.getInt("isSend"))
                        .put("isResponse", c.getInt("isResponse")));
            }
            if (arr.length() == 0) {
                return new JSONObject().put("state", 2002).toString();
            }
            return new JSONObject().put("state", 0).put("resSize", list.size()).put("commandArr", arr).toString();
        });
    }

    /** The device takes the command into its data and records its answer. */
    private static void answer(Data data, JSONObject device, JSONObject command) {
        synchronized (data) {
            try {
                String text = ACTIONS.get(command.getString("commandType")).answer(data, device, command.getString("paramter"));
                command.put("responseText", text).put("responseTime", System.currentTimeMillis()).put("isResponse", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** An answer that puts the value (null: the command's parameter) into the device's settings. */
    static Action put(String key, String value) {
        return (data, device, paramter) -> {
            String v = value != null ? value : paramter;
            settings(data, device).put(key, v);
            return key + "=" + v + " OK";
        };
    }

    /** The device's settings (seed.json's "settings", by device id). */
    static JSONObject settings(Data data, JSONObject device) throws JSONException {
        JSONObject all = data.seed.getJSONObject("settings");
        String id = String.valueOf(device.getInt("id"));
        if (!all.has(id)) {
            all.put(id, new JSONObject());
        }
        return all.getJSONObject(id);
    }

    static JSONObject command(Data data, int id) throws JSONException {
        JSONArray commands = data.seed.getJSONArray("commands");
        for (int i = 0; i < commands.length(); i++) {
            if (commands.getJSONObject(i).getInt("id") == id) {
                return commands.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(JSONArray values, int value) {
        for (int i = 0; i < values.length(); i++) {
            if (values.optInt(i) == value) {
                return true;
            }
        }
        return false;
    }
}
