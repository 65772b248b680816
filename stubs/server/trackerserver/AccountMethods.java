// Stand-in tracking server (see TrackerServer): sign-in and the account's devices.
package trackerserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Registers two handlers on the server, each answering with JSON text built from the shared
 * in-memory Data. "Login" checks a name and password against an account or a device, chosen by
 * LoginType, and returns that record's details with a freshly made key. "GetDeviceList" returns
 * one page of the devices owned by the requested ID. Failures show only as a numeric state.
 */
class AccountMethods {

    static void register(TrackerServer server) {
        Data data = server.data;

        // LoginType 0: an account by login name; 1: a device by its id (SN) or plate. Each with its own password.
        server.register("Login", p -> {
            // A missing Name becomes "" and is trimmed; Pass is compared exactly as sent,
            // untrimmed.
            String name = p.getOrDefault("Name", "").trim();
            String pass = p.getOrDefault("Pass", "");
            // A LoginType that is absent or not a number counts as 0, an account login.
            if (Data.getInt(p, "LoginType", 0) == 0) {
                JSONObject a = data.accountByLoginName(name);
                if (a == null || !a.getString("password").equals(pass)) {
                    return new JSONObject().put("state", 1001).toString();
                }
                // newKey replaces data.key2018, so only the latest login's key is kept; timeZone
                // falls back to "8:00".
                JSONObject info = new JSONObject().put("userID", a.getInt("id")).put("userName", a.getString("name"))
                        .put("new201710", a.optInt("new201710")).put("key2018", data.newKey())
                        .put("timeZone", a.optString("timeZone", "8:00"));
                // userInfo holds JSON as a string nested in the answer, not as an object.
                return new JSONObject().put("state", 0).put("userInfo", info.toString()).toString();
            }
            JSONObject d = data.deviceByIdOrPlate(name);
            if (d == null || !d.getString("password").equals(pass)) {
                return new JSONObject().put("state", 1002).toString();
            }
            JSONObject info = new JSONObject().put("deviceID", d.getInt("id")).put("deviceName", d.getString("name"))
                    .put("sn", d.getString("sn")).put("model", d.getInt("model")).put("new201710", 0)
                    .put("key2018", data.newKey()).put("voice", d.optInt("voice"))
                    .put("sendCommand", d.getString("sendCommand")).put("timeZone", d.optString("timeZone", "8:00"));
            return new JSONObject().put("state", 0).put("deviceInfo", info.toString()).toString();
        });

        // The account's devices, paged; 2002 when it has none.
        server.register("GetDeviceList", p -> {
            List<JSONObject> list = data.devicesOf(Data.getInt(p, "ID", -1));
            JSONArray arr = new JSONArray();
            // Ten thousand per page unless PageCount says otherwise; for example, PageNo 2 with
            // PageCount 5 over 12 devices gives items 5 to 9.
            for (JSONObject d : Data.page(list, p, 10000)) {
                arr.put(new JSONObject().put("id", d.getInt("id")).put("name", d.getString("name"))
                        .put("sn", d.getString("sn")).put("model", d.getInt("model")).put("voice", d.optInt("voice"))
                        .put("sendCommand", d.getString("sendCommand")).put("status", d.get("status")));
            }
            // A page past the end also gives 2002, even when the account has devices.
            if (arr.length() == 0) {
                return new JSONObject().put("state", 2002).toString();
            }
            // resSize counts all the account's devices, not just this page.
            return new JSONObject().put("state", 0).put("resSize", list.size()).put("arr", arr).toString();
        });
    }
}
