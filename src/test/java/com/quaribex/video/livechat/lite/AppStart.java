/*
 * Run as a test, it boots the application and launches the activity from the launcher intent. It
 * lets the main looper and background work run for about two seconds, then walks the view tree. It
 * prints the texts and ids it finds and draws the decor view into a PNG.
 */
package com.quaribex.video.livechat.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaribex.video.livechat.lite.activities.QuariBexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The README's start command: starts the stub server and the app from the launcher that the
 * manifest declares, prints the texts and ids of what the screen shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * Built when the class loads, so the stub server is up before the test method runs.
     */
    private static final StubServer server = Stub.server();

    @Test
    public void start() throws Exception {
        QuariBexApplication app = QuariBexApplication.instance;
        System.out.println("stub server: " + config.AppConstants.BASE_URL);
        System.out.println("application: " + app.getClass().getName() + " (" + app.getString(R.string.app_name) + ")");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // An app with no launcher activity ends the run quietly, without failing.
        if (launch == null) {
            System.out.println("no launcher activity is declared yet");
            return;
        }
        // asSubclass throws ClassCastException if the declared launcher is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Twenty rounds of 100 ms real sleep plus 100 ms of looper time give background replies a
        // chance to post. Delayed main-thread work up to about two seconds also runs.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + type.getName());
        print(root, "  ");
        // At xhdpi one dp is two pixels, so the 360x640 dp screen from the qualifiers is 720x1280
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/start.png");
    }

    private static void print(View view, String indent) {
        // A view that is GONE or INVISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // Only views with an id or text are printed, e.g. TextView #title "Hello". Their children
        // are still visited.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                    + (text.isEmpty() ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            // Each level of depth adds two spaces of indent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
