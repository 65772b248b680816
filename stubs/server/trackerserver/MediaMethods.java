// Stand-in tracking server (see TrackerServer): the devices' voice clips, remote-camera pictures and
// installation photos, and the files for them (plain placeholder sounds and images the server makes).
package trackerserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

class MediaMethods {
    static final String BASE = "http://www.tracker-server.example";
    private static final Color[] COLORS = {new Color(0xE53935), new Color(0x43A047), new Color(0x1E88E5),
            new Color(0xFDD835), new Color(0x8E24AA)};

    private final Data data;
    /** Clips, oldest first: id, deviceId, time, length (s), source (1: the device's own, 2: asked for by the app). */
    private final List<JSONObject> voices = new ArrayList<>();
    /** Remote-camera pictures, oldest first: id, deviceId, time, camera. */
    private final List<JSONObject> photos = new ArrayList<>();
    /** Each device's four installation photo URLs ("" for an empty slot). */
    private final Map<Integer, String[]> installPhotos = new HashMap<>();
    private int nextFile = 1;
    /** Each running server's media, by its data (the stand-in device's answers get the data). */
    private static final Map<Data, MediaMethods> SERVERS = Collections.synchronizedMap(new WeakHashMap<>());

    private MediaMethods(Data data) throws Exception {
        this.data = data;
        List<JSONObject> seeded = new ArrayList<>();
        JSONArray v = data.seed.getJSONArray("voices");
        for (int i = 0; i < v.length(); i++) {
            JSONObject run = v.getJSONObject(i);
            for (int j = 0; j < run.getInt("count"); j++) {
                seeded.add(new JSONObject(run.toString()).put("time",
                        data.minutesAgo(run.getDouble("minutesAgo") - j * run.getDouble("every"))));
            }
        }
        seeded.sort((x, y) -> Long.compare(x.optLong("time"), y.optLong("time")));
        for (JSONObject s : seeded) {
            addVoice(s.getInt("deviceId"), s.getLong("time"), s.getInt("length"), s.getInt("source"));
        }
        JSONArray p = data.seed.getJSONArray("photos");
        for (int i = 0; i < p.length(); i++) {
            JSONObject run = p.getJSONObject(i);
            for (int j = 0; j < run.getInt("count"); j++) {
                addPhoto(run.getInt("deviceId"), data.minutesAgo(run.getDouble("minutesAgo") - j * run.getDouble("every")),
                        run.getInt("camera"));
            }
        }
        JSONObject install = data.seed.getJSONObject("installPhotos");
        for (String id : install.keySet()) {
            JSONArray slots = install.getJSONArray(id);
            for (int i = 0; i < slots.length(); i++) {
                setInstallPhoto(Integer.parseInt(id), slots.getInt(i), jpeg(COLORS[slots.getInt(i) % COLORS.length]));
            }
        }
    }

    /** A new clip of a device, with a placeholder sound of its length. */
    JSONObject addVoice(int deviceId, long time, int length, int source) throws Exception {
        int id = voices.isEmpty() ? 1 : voices.get(voices.size() - 1).getInt("id") + 1;
        String file = "/media/voice/" + id + ".wav";
        data.files.put(file, wav(length));
        JSONObject voice = new JSONObject().put("id", id).put("deviceId", deviceId).put("time", time)
                .put("length", length).put("source", source).put("file", file);
        voices.add(voice);
        return voice;
    }

    /** A new remote-camera picture of a device, with a placeholder image. */
    JSONObject addPhoto(int deviceId, long time, int camera) throws Exception {
        int id = photos.isEmpty() ? 1 : photos.get(photos.size() - 1).getInt("id") + 1;
        data.files.put("/media/photo/" + id + ".jpg", jpeg(COLORS[id % COLORS.length]));
        JSONObject photo = new JSONObject().put("id", id).put("deviceId", deviceId).put("time", time).put("camera", camera);
        photos.add(photo);
        return photo;
    }

    /** Installation photo slot (1-4) of a device: each picture gets a URL of its own. */
    private void setInstallPhoto(int deviceId, int slot, byte[] jpeg) {
        String path = "/media/install/" + deviceId + "-" + slot + "-" + nextFile++ + ".jpg";
        data.files.put(path, jpeg);
        installPhotos.computeIfAbsent(deviceId, k -> new String[]{"", "", "", ""})[slot - 1] = BASE + path;
    }

    private List<JSONObject> of(List<JSONObject> list, int deviceId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject o : list) {
            if (o.optInt("deviceId") == deviceId) {
                result.add(o);
            }
        }
        return result;
    }

    private JSONObject voiceItem(JSONObject v) throws Exception {
        JSONObject item = new JSONObject().put("VoiceId", String.valueOf(v.getInt("id"))).put("Path", BASE + v.getString("file"))
                .put("CreateTime", Data.format(v.getLong("time"))).put("Length", String.valueOf(v.getInt("length")))
                .put("Source", String.valueOf(v.getInt("source")));
        JSONObject place = placeAt(v.getInt("deviceId"), v.getLong("time"));
        if (place != null) {
            item.put("Address", place.getString("name"));
        }
        return item;
    }

    /** The named place nearest to where the device was at that time, or null when it had no position yet. */
    private JSONObject placeAt(int deviceId, long time) {
        JSONObject at = null;
        for (JSONObject position : data.track(deviceId)) {
            if (position.optLong("time") <= time || at == null) {
                at = position;
            }
        }
        return at == null ? null : data.nearestPlace(at.optDouble("lat"), at.optDouble("lng"));
    }

    static void register(TrackerServer server) throws Exception {
        MediaMethods m = new MediaMethods(server.data);
        Data data = server.data;
        SERVERS.put(data, m);

        // The stand-in device records a clip (REC: model 182's, of 10 s; SREC: of the asked 30 or 60 s) or takes
        // a picture (PHOTO: model 94's; PIC: with camera 1-3) at the app's request.
        CommandMethods.action("REC", new int[] {182}, (d, device, paramter) -> {
            SERVERS.get(d).addVoice(device.getInt("id"), System.currentTimeMillis(), 10, 2);
            return "REC OK";
        });
        CommandMethods.action("SREC", null, (d, device, paramter) -> {
            SERVERS.get(d).addVoice(device.getInt("id"), System.currentTimeMillis(), Integer.parseInt(paramter), 2);
            return "SREC=" + paramter + " OK";
        });
        CommandMethods.action("PHOTO", new int[] {94}, (d, device, paramter) -> {
            SERVERS.get(d).addPhoto(device.getInt("id"), System.currentTimeMillis(), 1);
            return "PHOTO OK";
        });
        CommandMethods.action("PIC", null, (d, device, paramter) -> {
            SERVERS.get(d).addPhoto(device.getInt("id"), System.currentTimeMillis(), Integer.parseInt(paramter));
            return "PIC=" + paramter + " OK";
        });

        // The device's clips, newest first, paged; 2002 when the page is empty.
        server.register("GetVoiceList", p -> {
            List<JSONObject> list = m.of(m.voices, Data.getInt(p, "DeviceID", -1));
            int pageNo = Math.max(1, Data.getInt(p, "PageNo", 1));
            int pageCount = Math.max(1, Data.getInt(p, "PageCount", 30));
            JSONArray arr = new JSONArray();
            for (int i = list.size() - 1 - (pageNo - 1) * pageCount; i >= 0 && arr.length() < pageCount; i--) {
                arr.put(m.voiceItem(list.get(i)));
            }
            if (arr.length() == 0) {
                return new JSONObject().put("state", 2002).toString();
            }
            return new JSONObject().put("state", 0).put("arr", arr).toString();
        });

        // The device's clips after VoiceId, oldest first; 2002 when there are none.
        server.register("GetVoiceNew", p -> {
            int after = Data.getInt(p, "VoiceId", 0);
            JSONArray arr = new JSONArray();
            for (JSONObject v : m.of(m.voices, Data.getInt(p, "DeviceID", -1))) {
                if (v.getInt("id") > after) {
                    arr.put(m.voiceItem(v));
                }
            }
            if (arr.length() == 0) {
                return new JSONObject().put("state", 2002).toString();
            }
            return new JSONObject().put("state", 0).put("arr", arr).toString();
        });

        // Deletes the listed clips of the device: 1 when any was deleted, else 0.
        server.register("DelManyVoice", p -> {
            List<String> ids = Arrays.asList(p.getOrDefault("VoiceIDs", "").split(","));
            int deviceId = Data.getInt(p, "DeviceID", -1);
            boolean deleted = m.voices.removeIf(v -> v.optInt("deviceId") == deviceId
                    && ids.contains(String.valueOf(v.optInt("id"))) && data.files.remove(v.optString("file")) != null);
            return deleted ? "1" : "0";
        });

        // Deletes every clip of the device: 1, or 0 for an unknown device.
        server.register("DelDeviceAllVoice", p -> {
            int deviceId = Data.getInt(p, "DeviceID", -1);
            if (data.device(deviceId) == null) {
                return "0";
            }
            m.voices.removeIf(v -> v.optInt("deviceId") == deviceId && data.files.remove(v.optString("file")) != null);
            return "1";
        });

        // The device's remote-camera pictures, newest first; 2002 when it has none.
        server.register("GetDevicePhoto", p -> {
            List<JSONObject> list = m.of(m.photos, Data.getInt(p, "DeviceID", -1));
            JSONArray photos = new JSONArray();
            for (int i = list.size() - 1; i >= 0; i--) {
                JSONObject photo = list.get(i);
                photos.put(new JSONObject().put("id", String.valueOf(photo.getInt("id")))
                        .put("url", BASE + "/media/photo/" + photo.getInt("id") + ".jpg")
                        .put("createTime", Data.format(photo.getLong("time"))));
            }
            if (photos.length() == 0) {
                return new JSONObject().put("state", 2002).toString();
            }
            return new JSONObject().put("state", 0).put("photos", photos).toString();
        });

        // Deletes a picture: 1, or 0 when there is no such picture.
        server.register("DelDevicePhoto", p -> {
            int id = Data.getInt(p, "PhotoID", -1);
            boolean deleted = m.photos.removeIf(photo -> photo.optInt("id") == id);
            data.files.remove("/media/photo/" + id + ".jpg");
            return deleted ? "1" : "0";
        });

        // The device's four installation photos; 2002 for an unknown device.
        server.register("GetDeviceAnzhuangImg", p -> {
            int deviceId = Data.getInt(p, "DeviceID", -1);
            if (data.device(deviceId) == null) {
                return new JSONObject().put("state", 2002).toString();
            }
            String[] img = m.installPhotos.getOrDefault(deviceId, new String[]{"", "", "", ""});
            return new JSONObject().put("state", 0).put("img1", img[0]).put("img2", img[1]).put("img3", img[2])
                    .put("img4", img[3]).toString();
        });

        server.register("GetDeviceDetail", p -> {
            JSONObject d = data.device(Data.getInt(p, "DeviceID", -1));
            if (d == null) {
                return new JSONObject().put("state", 2002).toString();
            }
            return new JSONObject().put("state", 0).put("id", d.getInt("id")).put("name", d.getString("name"))
                    .put("sn", d.getString("sn")).put("model", d.getInt("model")).toString();
        });

        // The picture posted as multipart form data becomes installation photo Img (1-4) of the device whose SN is ID.
        server.page("/upload.aspx", ex -> {
            Map<String, String> q = TrackerServer.parseForm(String.valueOf(ex.getRequestURI().getRawQuery()));
            byte[] picture = filePart(ex);
            int slot = Data.getInt(q, "Img", 0);
            synchronized (data) {
                JSONObject d = data.deviceBySn(q.getOrDefault("ID", ""));
                if (!"POST".equals(ex.getRequestMethod()) || d == null || slot < 1 || slot > 4 || picture == null) {
                    TrackerServer.send(ex, 400, "text/plain", "0");
                    return;
                }
                m.setInstallPhoto(d.optInt("id"), slot, picture);
            }
            TrackerServer.send(ex, 200, "text/plain", "1");
        });
    }

    /** The file in a multipart/form-data body, or null. */
    private static byte[] filePart(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.contains("boundary=")) {
            return null;
        }
        String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("filename=");
        int start = name < 0 ? -1 : text.indexOf("\r\n\r\n", name);
        int end = start < 0 ? -1 : text.indexOf(boundary, start + 4);
        return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    /** A placeholder sound: a quiet 440 Hz tone of that many seconds (WAV, 8 kHz, 8 bit, mono). */
    static byte[] wav(int seconds) {
        int rate = 8000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) {
            b.put((byte) (128 + 20 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }

    /** A placeholder picture: one plain colour, 64 x 48 (JPEG). */
    static byte[] jpeg(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
