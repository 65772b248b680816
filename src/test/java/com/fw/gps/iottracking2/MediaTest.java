/*
 * Robolectric tests drive the voice-clip list (Audio), the installation photo upload
 * (PhotoUpload), and the photo command with its gallery (Photo, Pic) against the server held by
 * the ServerRule. Each test first writes signed-in state into the AppData singleton through select
 * or openVoice, then builds an activity and waits for its asynchronous loads. It then drives the
 * views with clicks, activity results or synthesized touch events, and finally asks the server
 * directly through rule.server.call to check what changed. The fields audio, list and adapter are
 * set by openVoice and read afterwards by the voice tests that call it.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fw.gps.iottracking2.activity.Audio;
import com.fw.gps.iottracking2.activity.Photo;
import com.fw.gps.iottracking2.activity.PhotoUpload;
import com.fw.gps.iottracking2.activity.Pic;
import com.fw.gps.iottracking2.audio.AudioModel;
import com.fw.gps.iottracking2.audio.MListView;
import com.fw.gps.iottracking2.util.AppData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Rule
    public ServerRule rule = new ServerRule();

    /** FileProvider keeps the roots it read first: an earlier test's storage. */
    @Before
    public void freshFileProvider() {
        // The map is private and static, so it is read by reflection and outlives a single test;
        // clearing it in place makes the next provider lookup resolve its roots against this
        // test's external storage directory.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Each test calls this before building an activity, so the activity starts with a server path,
     * user 1, login type 1 and the given device id and model already in AppData.
     */
    private void select(int deviceId, int model) {
        AppData appData = AppData.GetInstance(RuntimeEnvironment.getApplication());
        appData.setServerPath("http://app.tracker-server.example:8088/openapiv3.asmx");
        appData.setUserId(1);
        appData.setLoginType(1);
        appData.setSelectedDevice(deviceId);
        appData.setSelectedDeviceModel(model);
        appData.setLogin(true);
    }

    /**
     * The wrapped adapter's items are AudioModel objects; the cast fails on anything else.
     */
    private static AudioModel clip(ListAdapter adapter, int i) {
        return (AudioModel) adapter.getItem(i);
    }

    /**
     * Synthesizes a downward drag at x 100: DOWN at y 10, a MOVE every 50 pixels, then UP at the
     * given distance, with event times offset by y so they keep increasing. For distance 600 the
     * moves are at y 10, 60, …, 560 (twelve of them), and UP comes at y 600 and time t + 610.
     */
    private static void pull(View view, int distance) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 10; y <= distance; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + distance + 10, MotionEvent.ACTION_UP, 100, distance, 0));
    }

    @Test
    public void voiceListsClipsOldestFirstAndPullLoadsOlderPage() {
        // Device 1006 with model 182 has a first page of 30 clips on the server.
        select(1006, 182);
        ActivityController<Audio> controller = Robolectric.buildActivity(Audio.class).setup();
        MListView list = controller.get().findViewById(R.id.listview);
        // MListView wraps its adapter in a HeaderViewListAdapter, so items are read from the
        // wrapped adapter to keep index 0 on the first clip rather than on a header.
        ListAdapter adapter = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        ServerRule.await(() -> adapter.getCount() == 30);
        // Ids rise strictly from top to bottom, so the list shows the oldest clip first and the
        // newest at index 29.
        for (int i = 1; i < 30; i++) {
            assertTrue(Integer.parseInt(clip(adapter, i).getId()) > Integer.parseInt(clip(adapter, i - 1).getId()));
        }
        assertTrue(clip(adapter, 29).isFromMe());
        assertEquals("30", clip(adapter, 29).getTime());
        assertFalse(clip(adapter, 0).isFromMe());
        String oldest = clip(adapter, 0).getDate();

        // The list is scrolled to its top and the looper is idled before the drag, so the pull
        // starts at the first row.
        list.setSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pull(list, 600);
        // The older page adds five clips in front: the count goes from 30 to 35, and the previous
        // oldest clip moves to index 5.
        ServerRule.await(() -> adapter.getCount() == 35);
        assertTrue(clip(adapter, 0).getDate().compareTo(oldest) < 0);
        assertEquals(oldest, clip(adapter, 5).getDate());
        controller.pause();
    }

    /**
     * Shared state for the voice tests, filled by openVoice.
     */
    private ActivityController<Audio> audio;
    private MListView list;
    private ListAdapter adapter;

    /**
     * Waits until exactly count clips are listed, so the positions that later assertions use are
     * stable.
     */
    private void openVoice(int deviceId, int model, int count) {
        select(deviceId, model);
        audio = Robolectric.buildActivity(Audio.class).setup();
        list = audio.get().findViewById(R.id.listview);
        adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        ServerRule.await(() -> adapter.getCount() == count);
    }

    /**
     * Asks the server for the device's clips without going through the app. The has("arr") check
     * runs on every pass, so a reply without "arr" gives an empty list instead of throwing.
     */
    private List<String> serverClipIds(int deviceId) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("DeviceID", String.valueOf(deviceId));
        JSONObject o = new JSONObject(rule.server.call("GetVoiceList", p));
        List<String> ids = new ArrayList<>();
        for (int i = 0; o.has("arr") && i < o.getJSONArray("arr").length(); i++) {
            ids.add(o.getJSONArray("arr").getJSONObject(i).getString("VoiceId"));
        }
        return ids;
    }

    /**
     * Presses the positive button of the most recent AlertDialog; callers use it right after an
     * action that asks for confirmation.
     */
    private static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void tapPlaysTheClip() throws Exception {
        openVoice(1001, 93, 3);
        AudioModel newest = clip(adapter, 2);
        // Downloads the newest clip from its path to compare its size with the length the app
        // shows.
        HttpURLConnection c = (HttpURLConnection) new URL(newest.getPath()).openConnection();
        // Integer division drops any part second; for example (240044 − 44) / 8000 = 30.
        int seconds = (c.getInputStream().readAllBytes().length - 44) / 8000;
        assertEquals(Integer.parseInt(newest.getTime()), seconds);
        // The MediaPlayer shadow needs media info registered for a data source before a player can
        // use it; the duration is given in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(newest.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from here on, so the test can count
        // them and check their state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // The list is oldest first, so the last visible row holds the newest clip (index 2).
        View row = list.getChildAt(list.getChildCount() - 1);
        row.findViewById(R.id.textView_length).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(newest.getPath()), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Pausing the activity moves the player to END, which shows the pause path releases it.
        audio.pause();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void deletesPickedClipsThenAll() throws Exception {
        openVoice(1001, 93, 3);
        View row = list.getChildAt(list.getChildCount() - 1);
        // A long click enters delete mode, and the cancel button becomes visible.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getChildCount() - 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Button cancel = audio.get().findViewById(R.id.btn_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // The last row is clip index 2, so its id is the one expected to disappear from the
        // server.
        String picked = clip(adapter, 2).getId();
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.checkBox_del).performClick();
        audio.get().findViewById(R.id.btn_confirm).performClick();
        confirmDialog();
        // After the delete, the list drops to two clips and delete mode ends, which hides cancel.
        ServerRule.await(() -> adapter.getCount() == 2);
        assertEquals(View.GONE, cancel.getVisibility());
        assertFalse(serverClipIds(1001).contains(picked));
        assertEquals(2, serverClipIds(1001).size());

        // Confirming with nothing ticked clears the device's remaining clips, while device 1006's
        // 30 clips stay untouched.
        audio.get().findViewById(R.id.btn_confirm).performClick();
        confirmDialog();
        ServerRule.await(() -> adapter.getCount() == 0);
        assertTrue(serverClipIds(1001).isEmpty());
        assertEquals(30, serverClipIds(1006).size());
        audio.pause();
    }

    /**
     * Treats a 64-pixel-wide bitmap as the picture loaded from the server; the pictures these
     * tests write are 640 or 300 wide, so they never match.
     */
    private static boolean showsServerPicture(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 64;
    }

    /**
     * Writes a size-by-size JPEG of one colour at quality 90 and closes the stream, so callers
     * pass a fresh stream and do not close it themselves.
     */
    private static void writeJpeg(OutputStream out, int size, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @Test
    public void installationPhotoTakenCroppedAndUploaded() throws Exception {
        select(1001, 93);
        PhotoUpload activity = Robolectric.buildActivity(PhotoUpload.class).setup().get();
        ImageView[] slots = {activity.findViewById(R.id.iv1), activity.findViewById(R.id.iv2),
                activity.findViewById(R.id.iv3), activity.findViewById(R.id.iv4)};
        // All four slots must show their server pictures before a slot is tapped.
        ServerRule.await(() -> showsServerPicture(slots[0]) && showsServerPicture(slots[1])
                && showsServerPicture(slots[2]) && showsServerPicture(slots[3]));
        Map<String, String> p = new HashMap<>();
        p.put("DeviceID", "1001");
        // img2 holds the server's picture URL for the second slot; it is kept so the upload can be
        // seen to replace it.
        String before = new JSONObject(rule.server.call("GetDeviceAnzhuangImg", p)).getString("img2");

        // Tapping a slot starts image capture instead of opening the picture.
        slots[1].performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri taken = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The FileProvider's external-path "external" names the file under the external storage.
        assertEquals("com.fw.gps.iottracking2.fileprovider", taken.getAuthority());
        // The file name carries the slot number: slot 2 writes OSK/2.jpg under external storage.
        assertEquals("/external/OSK/2.jpg", taken.getPath());
        // Plays the camera's part by writing a 640-pixel photo into the file the intent named.
        writeJpeg(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "OSK/2.jpg")), 640, Color.BLUE);
        // A successful capture result makes the activity start a crop on the same file.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(taken, crop.getData());
        // The crop writes back into the taken file through the provider, which the intent lets it write.
        assertEquals(taken, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue((crop.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // Plays the crop's part by overwriting the file with a 300-pixel picture.
        writeJpeg(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "OSK/2.jpg")), 300, Color.GREEN);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());

        activity.findViewById(R.id.btnSubmit).performClick();
        ServerRule.await(() -> activity.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        String after = new JSONObject(rule.server.call("GetDeviceAnzhuangImg", p)).getString("img2");
        // A new URL with a 300-pixel image shows the cropped file was uploaded, not the camera's
        // 640-pixel one.
        assertFalse(after.equals(before));
        BufferedImage uploaded = ImageIO.read(new URL(after));
        assertEquals(300, uploaded.getWidth());
    }

    @Test
    public void anEmptyCropChangesNothingAndWithoutTheSerialNumberTheUploadFails() throws Exception {
        // GetDeviceDetail answers with only a state and no device details, so the device's serial
        // number is not available for the upload.
        rule.server.register("GetDeviceDetail", p -> "{\"state\":2002}");
        // Makes the bitmap shadow reject data it cannot decode, so the empty file below fails to
        // load instead of producing a bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        select(1001, 93);
        PhotoUpload activity = Robolectric.buildActivity(PhotoUpload.class).setup().get();
        ImageView slot = activity.findViewById(R.id.iv3);
        ServerRule.await(() -> showsServerPicture(slot));
        slot.performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        // A zero-byte file plays the camera's part for slot 3.
        new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "OSK/3.jpg")).close();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // An undecodable crop leaves the slot showing its server picture.
        assertTrue(showsServerPicture(slot));

        activity.findViewById(R.id.btnSubmit).performClick();
        // The upload must both report failure and enable the submit button again.
        ServerRule.await(() -> activity.getString(R.string.upload_failed).equals(ShadowToast.getTextOfLatestToast())
                && activity.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    public void submitWithASlotEmptySaysPhotoEmpty() {
        // Device 1002 has server pictures only for slots 1 and 3, which is all the test waits for.
        select(1002, 106);
        PhotoUpload activity = Robolectric.buildActivity(PhotoUpload.class).setup().get();
        ImageView iv1 = activity.findViewById(R.id.iv1), iv3 = activity.findViewById(R.id.iv3);
        ServerRule.await(() -> showsServerPicture(iv1) && showsServerPicture(iv3));
        activity.findViewById(R.id.btnSubmit).performClick();
        // The refusal is checked right after the click, with no waiting, so it happens before any
        // upload starts.
        assertEquals(activity.getString(R.string.photo_empty), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Horizontal swipe at y 50 over 40 ms through the midpoint; for example, 300 to 50 moves
     * through x 175, and a fromX greater than toX swipes leftward.
     */
    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    /** Photo's Pictures entry opens the gallery, which loads when its window gets the focus: two pages of thumbnails. */
    private static Pic openGallery(Photo photo) {
        // Menu position 1 is the Pictures entry.
        shadowOf((ListView) photo.findViewById(R.id.listView)).performItemClick(1);
        Intent started = shadowOf(photo).getNextStartedActivity();
        assertEquals(Pic.class.getName(), started.getComponent().getClassName());
        ActivityController<Pic> controller = Robolectric.buildActivity(Pic.class, started).setup();
        // The gallery loads only once its window has focus, so focus is given explicitly after
        // setup.
        controller.windowFocusChanged(true);
        ViewFlipper flipper = controller.get().findViewById(R.id.viewFlipper);
        ServerRule.await(() -> flipper.getChildCount() == 2);
        return controller.get();
    }

    @Test
    public void galleryPagesSwipesAndDeletesTheShownPicture() throws Exception {
        select(1002, 106);
        Pic pic = openGallery(Robolectric.buildActivity(Photo.class).setup().get());
        ViewFlipper flipper = pic.findViewById(R.id.viewFlipper);
        TextView time = pic.findViewById(R.id.textView_Time);
        Map<String, String> p = new HashMap<>();
        p.put("DeviceID", "1002");
        JSONArray photos = new JSONObject(rule.server.call("GetDevicePhoto", p)).getJSONArray("photos");
        // The gallery opens on the first photo the server lists.
        assertEquals(photos.getJSONObject(0).getString("createTime"), time.getText().toString());

        pic.findViewById(R.id.button_next).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        pic.findViewById(R.id.button_pre).performClick();
        assertEquals(0, flipper.getDisplayedChild());
        // A leftward fling on the first page's first thumbnail moves to page 1, and a rightward
        // fling returns to page 0.
        fling(((ViewGroup) flipper.getChildAt(0)).getChildAt(0), 300, 50);
        assertEquals(1, flipper.getDisplayedChild());
        fling(((ViewGroup) flipper.getChildAt(1)).getChildAt(0), 50, 300);
        assertEquals(0, flipper.getDisplayedChild());

        ((ViewGroup) flipper.getChildAt(0)).getChildAt(1).performClick();
        // Tapping the second thumbnail of page 0 shows photo index 1's time.
        assertEquals(photos.getJSONObject(1).getString("createTime"), time.getText().toString());
        pic.findViewById(R.id.button_del).performClick();
        confirmDialog();
        // Deleting shifts the later thumbnails forward, so the second page is left with one
        // thumbnail.
        ServerRule.await(() -> pic.getString(R.string.deleteSuccess).equals(ShadowToast.getTextOfLatestToast())
                && ((ViewGroup) flipper.getChildAt(1)).getChildCount() == 1);
        JSONArray left = new JSONObject(rule.server.call("GetDevicePhoto", p)).getJSONArray("photos");
        // Five photos minus the deleted one leaves four, and the old index 2 moves up to index 1.
        assertEquals(4, left.length());
        assertEquals(photos.getJSONObject(2).getString("id"), left.getJSONObject(1).getString("id"));
    }

    @Test
    public void recordedClipAppearsWithoutRefresh() {
        openVoice(1001, 93, 3);
        // Sending the record command asks for confirmation before it goes out.
        audio.get().findViewById(R.id.btn_command).performClick();
        confirmDialog();
        // The recorded clip is appended as the fourth item, from the user and 30 seconds long,
        // without reloading the list.
        ServerRule.await(() -> adapter.getCount() == 4);
        AudioModel recorded = clip(adapter, 3);
        assertTrue(recorded.isFromMe());
        assertEquals("30", recorded.getTime());
        ServerRule.await(() -> audio.get().getString(R.string.commandsendsuccess).equals(ShadowToast.getTextOfLatestToast()));
        // Another record within a minute of the last is refused.
        audio.get().findViewById(R.id.btn_command).performClick();
        assertEquals(audio.get().getString(R.string.record_notes), ShadowToast.getTextOfLatestToast());
        audio.pause();
    }

    @Test
    public void photoCommandEndsOnTheAnswerAndTheGalleryShowsThePicture() throws Exception {
        select(1002, 106);
        Photo photo = Robolectric.buildActivity(Photo.class).setup().get();
        ListView menu = photo.findViewById(R.id.listView);
        // Menu position 0 sends the take-photo command.
        shadowOf(menu).performItemClick(0);
        confirmDialog();
        ServerRule.await(() -> photo.getString(R.string.commandsendsuccess).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is either gone or hidden once the device's answer has arrived.
        ServerRule.await(() -> ShadowProgressDialog.getLatestDialog() == null || !ShadowProgressDialog.getLatestDialog().isShowing());

        Pic pic = openGallery(photo);
        Map<String, String> p = new HashMap<>();
        p.put("DeviceID", "1002");
        JSONArray photos = new JSONObject(rule.server.call("GetDevicePhoto", p)).getJSONArray("photos");
        // The answered command adds a sixth photo, and the gallery opens on the first one the
        // server lists.
        assertEquals(6, photos.length());
        assertEquals(photos.getJSONObject(0).getString("createTime"),
                ((TextView) pic.findViewById(R.id.textView_Time)).getText().toString());
    }

    @Test
    public void photoCommandLeftUnansweredEndsAfterFiftySecondsAndItsTimerStops() throws Exception {
        // GetResponse always throws, so the device never answers the command.
        rule.server.register("GetResponse", p -> {
            throw new IllegalArgumentException("no answer");
        });
        select(1002, 106);
        // Threads alive before the activity starts; any new thread named "Timer-…" found later
        // must belong to this test's command.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Photo photo = Robolectric.buildActivity(Photo.class).setup().get();
        shadowOf((ListView) photo.findViewById(R.id.listView)).performItemClick(0);
        confirmDialog();
        ServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && photo.getString(R.string.commandsendwaitresponse)
                .equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        // The timeout counts in real time, so the test sleeps the full fifty seconds.
        Thread.sleep(50000);
        // The command must end saved, with its dialog hidden and every Timer thread it started
        // gone.
        ServerRule.await(() -> photo.getString(R.string.commandsave).equals(ShadowToast.getTextOfLatestToast())
                && !ShadowDialog.getLatestDialog().isShowing()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
    }
}
