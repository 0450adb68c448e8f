/*
 * The chain of activities ends when the current one starts nothing within five seconds. The PNG
 * and the text dump are both taken from that last activity's decor view. NATIVE graphics mode lets
 * Robolectric draw real pixels into the Bitmap.
 */
package move.moveplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;

/**
 * The README's start command (not part of the tests): starts the API stand-in, launches the app as Android's launcher
 * would, follows each activity it starts, saves a PNG of the screen it ends on and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Integer.getInteger gives 0 when the port property is unset or is not a number. The URL
        // is built from server.port(), not from the value passed in.
        ApiServer server = ApiServer.start(Integer.getInteger("port", 0));
        // The property is set before any activity is built, so it is already in place while they
        // start.
        System.setProperty("moveplus.api", "http://127.0.0.1:" + server.port());
        System.out.println("API stand-in at http://127.0.0.1:" + server.port());

        // If the package has no launcher intent, the loop never runs and activity stays null when
        // getWindow() is called below.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("move.moveplus");
        Activity activity = null;
        while (intent != null) {
            System.out.println("start " + intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and visible, so its views
            // are laid out before anything is drawn.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            intent = null;
            // The loop polls every 20 ms for up to 5000 ms, idling the main looper so posted and
            // delayed work runs. The first started intent ends the wait and becomes the next
            // activity; if none appears, intent stays null and the outer loop stops.
            for (long end = System.currentTimeMillis() + 5000; intent == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot.dir property changes the folder, and mkdirs creates it when it is
        // missing.
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen of " + activity.getClass().getSimpleName() + " saved to " + out.getAbsolutePath());
        printTexts(root);
        server.stop();
    }

    /**
     * The walk is depth first, and a view that is not shown skips its whole subtree.
     */
    private static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty TextView falls back to its hint. String.valueOf turns a null hint into
            // "null", which the next line leaves out.
            String text = t.getText().length() > 0 ? t.getText().toString() : String.valueOf(t.getHint());
            if (!text.equals("null")) System.out.println("  text: " + text);
        } else if (v.getContentDescription() != null) {
            System.out.println("  button: " + v.getContentDescription());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
