/*
 * Checks WebService against the server that ServerRule provides, using a Login request. A SyncGet
 * call must hand the reply to the listener on the main looper's thread. A SyncGetReturnByThread
 * call must hand it over on some other thread. With the server stopped, only a toast must appear.
 * setUp points AppData at the server before each test, and login builds a fresh parameter map for
 * each request.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;
import com.fw.gps.iottracking2.util.WebService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    /**
     * The rule exposes the server as rule.server, which missingServerToastsAndCallsNoListener
     * stops before it sends anything.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    private Application app;

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        AppData.GetInstance(app).setServerPath("http://app.tracker-server.example:8088/openapiv3.asmx");
    }

    /**
     * Fills the Login parameters: the caller's name and password, LoginType 0, GMT "8:00" and
     * AppData.LoginApp. The map is new on every call, so the two requests never share state.
     */
    private Map<String, Object> login(String name, String pass) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("Name", name);
        p.put("Pass", pass);
        p.put("LoginType", 0);
        p.put("GMT", "8:00");
        p.put("LoginAPP", AppData.LoginApp);
        return p;
    }

    @Test
    public void loginReachesServerAndAnswersOnCallersThread() throws Exception {
        final AtomicReference<String> result = new AtomicReference<String>();
        final AtomicReference<Thread> thread = new AtomicReference<Thread>();
        // The listener's assertions show that the 0 and "Login" given here come back to it as the
        // call's id and method name.
        WebService ws = new WebService(app, 0, false, "Login");
        ws.addWebServiceListener((method, id, r) -> {
            assertEquals("Login", method);
            assertEquals(0, id);
            thread.set(Thread.currentThread());
            result.set(r);
        });
        ws.SyncGet(login("888", "123456"));
        // Null in result means "no reply yet", so this waits until the listener has run.
        ServerRule.await(() -> result.get() != null);
        // SyncGet must deliver on the main looper's thread; assertSame compares the Thread objects
        // themselves.
        assertSame(Looper.getMainLooper().getThread(), thread.get());
        JSONObject json = new JSONObject(result.get());
        assertEquals(0, json.getInt("state"));
        // userInfo arrives as a JSON string inside the reply, so it is parsed a second time; the
        // 888/123456 account answers with userID 1.
        assertEquals(1, new JSONObject(json.getString("userInfo")).getInt("userID"));

        // Clearing the reply lets the next await wait for the second answer instead of seeing the
        // first one.
        result.set(null);
        ws = new WebService(app, 0, false, "Login");
        ws.addWebServiceListener((method, id, r) -> {
            thread.set(Thread.currentThread());
            result.set(r);
        });
        ws.SyncGetReturnByThread(login("888", "wrong"));
        ServerRule.await(() -> result.get() != null);
        // SyncGetReturnByThread must answer on a thread other than the main looper's.
        assertTrue(thread.get() != Looper.getMainLooper().getThread());
        // A wrong password may give any nonzero state; only state 0 counts as success.
        assertTrue(new JSONObject(result.get()).getInt("state") != 0);
    }

    @Test
    public void missingServerToastsAndCallsNoListener() throws Exception {
        // Stopping the server before the request makes the connection fail.
        rule.server.stop();
        final AtomicReference<String> result = new AtomicReference<String>();
        WebService ws = new WebService(app, 0, false, "Login");
        ws.addWebServiceListener((method, id, r) -> result.set(r));
        ws.SyncGet(login("888", "123456"));
        ServerRule.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.waring_internet_error), ShadowToast.getTextOfLatestToast());
        // A null result shows that on failure the listener is never called and only the
        // internet-error toast appears.
        assertNull(result.get());
    }
}
