// Stand-in tracking server (see TrackerServer): the account's details and the account's or device's password.
package trackerserver;

import org.json.JSONObject;

import java.util.Map;

class UserMethods {

    static void register(TrackerServer server) {
        Data data = server.data;

        // "1" when the old password is right (the new one is then the one Login checks), else "0".
        server.register("UpdateUserPass", p -> changePassword(data.account(Data.getInt(p, "UserID", -1)), p));
        server.register("UpdateDevicePass", p -> changePassword(data.device(Data.getInt(p, "DeviceID", -1)), p));

        // The account's name, login name, contact, phone, email and address; 2002 for an unknown account.
        server.register("GetUserInfo", p -> {
            JSONObject a = data.account(Data.getInt(p, "UserID", -1));
            if (a == null) {
                return new JSONObject().put("state", 2002).toString();
            }
            return new JSONObject().put("state", 0).put("name", a.getString("name"))
                    .put("loginName", a.getString("loginName")).put("contact", a.getString("contact"))
                    .put("phone", a.getString("phone")).put("email", a.getString("email"))
                    .put("address", a.getString("address")).toString();
        });
    }

    private static String changePassword(JSONObject holder, Map<String, String> p) throws Exception {
        if (holder == null || !holder.getString("password").equals(p.getOrDefault("OldPass", ""))) {
            return "0";
        }
        holder.put("password", p.getOrDefault("NewPass", ""));
        return "1";
    }
}
