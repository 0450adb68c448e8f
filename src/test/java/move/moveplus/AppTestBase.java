package move.moveplus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import move.moveplus.activity.NavigationActivity;
import move.moveplus.activity.ShipperActivity;
import move.moveplus.activity.SplashScreen;
import move.moveplus.app.AppController;
import move.moveplus.service.PushListenerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/** Starts the API stand-in for each test and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** Hoàn Kiếm, Hà Nội: the device fix in every test. */
    static final double LAT = 21.0288, LNG = 105.8525;

    protected ApiServer server;
    /**
     * Every activity a test launches, so that stopServer can cancel their timers.
     */
    private final List<Activity> started = new ArrayList<>();

    @Before
    public void startServer() {
        server = ApiServer.start(0);
        // Makes AppController send *.example requests to this test's server.
        System.setProperty("moveplus.api", "http://127.0.0.1:" + server.port());
        // SplashScreen's static session fields outlive a test in the same process, so they are
        // reset here.
        SplashScreen.isShipper = false;
        SplashScreen.checkLogin = false;
        SplashScreen.status = 0;
        SplashScreen.apiToken = "";
        // GPSTracker reads the GPS provider first, so every fix comes back as LAT, LNG.
        setDeviceLocation(LAT, LNG);
    }

    @After
    public void stopServer() throws Exception {
        // the activities' polling timers would outlive the test and talk to the next test's server
        for (Activity a : started) {
            // Only fields declared on the activity's own class are searched; superclass fields are
            // not.
            for (Field f : a.getClass().getDeclaredFields()) {
                if (f.getType() == Timer.class) {
                    f.setAccessible(true);
                    Timer t = (Timer) f.get(a);
                    if (t != null) t.cancel();
                }
            }
        }
        // Stopping the queue keeps pending requests from reaching the next test's server.
        AppController.getInstance().getRequestQueue().stop();
        server.stop();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setDeviceLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Runs the main looper (Volley and the stand-ins deliver there) until the condition holds. */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Deadline of 15 s. Volley's network threads run on their own, but responses are delivered
        // on the main looper, so it is idled each round.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume, just as a launch would.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        started.add(a);
        return a;
    }

    /** Follows the activity that {@code from} starts, as Android would. */
    Activity next(Activity from) throws Exception {
        waitUntil("an activity started by " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so each started activity is followed only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent.getComponent());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The intent is passed through, so extras such as "frag" reach the new activity.
        return launch(cls, intent);
    }

    /** A remembered login: the launcher's SplashScreen logs in again and opens the side the account's type names. */
    Activity loginAs(String email, String password) throws Exception {
        // commit() writes synchronously, so SplashScreen sees the flag when it starts.
        app().getSharedPreferences("LOG_IN", Context.MODE_PRIVATE).edit()
                .putString("email", email).putString("password", password).putBoolean("log_in", true).commit();
        return next(launch(SplashScreen.class, new Intent(app(), SplashScreen.class)));
    }

    NavigationActivity loginShop() throws Exception {
        return (NavigationActivity) loginAs("shop@courier.example", "123456");
    }

    ShipperActivity loginShipper() throws Exception {
        return (ShipperActivity) loginAs("shipper@courier.example", "123456");
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the newest dialog's status line. */
    static String dialogText() {
        Dialog d = latestDialog();
        // Null when there is no dialog or it has no status line, so waitForDialog keeps waiting
        // instead of throwing.
        TextView status = d == null ? null : (TextView) d.findViewById(R.id.tv_status_dialog);
        return status == null ? null : String.valueOf(status.getText());
    }

    static void waitForDialog(String text) throws Exception {
        // The dialog must also be showing, so a dismissed dialog with the same text does not
        // count.
        waitUntil("dialog \"" + text + "\"", () -> text.equals(dialogText()) && latestDialog().isShowing());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** What GCM does on a push: the app's listener service gets the message. */
    static void push(String message, String shipperId) {
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putString("shipper_id", shipperId);
        // Each push goes through a newly created service instance.
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived("from", data);
    }

    /** The screen goes behind another one and comes back (paused, then resumed). */
    static void leaveAndReturn(Activity a) {
        new Instrumentation().callActivityOnPause(a);
        new Instrumentation().callActivityOnResume(a);
    }

    /** How many dialogs show this status line. */
    static long dialogsShowing(String text) {
        // Counts every showing dialog with this text, so duplicates are visible.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && d.findViewById(R.id.tv_status_dialog) != null && text.equals(text(d.getWindow().getDecorView(), R.id.tv_status_dialog))).count();
    }

    static void click(View v) {
        v.performClick();
        // Idling runs the work that the click handlers posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the API stand-in directly, to set up what another user did. */
    JSONObject api(String method, String path, JSONObject body) throws Exception {
        // Goes straight to the server, past the app's queue and its URL rewriting.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for an error status, which fails the test.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Logs a user in through the API (another device) and returns its token. */
    String tokenOf(String email) throws Exception {
        // Each login replaces the user's earlier token, including the one the app holds.
        return api("POST", "/api/v1/login", new JSONObject().put("email", email).put("password", "123456"))
                .getJSONObject("user").getString("api_token");
    }
}
