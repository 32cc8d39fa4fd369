/*
 * Starts whichever local servers the system properties name, builds the launcher activity under
 * Robolectric with native graphics and prints each visible text with its view class. When a
 * screenshot path is set it also draws the window into a PNG. SavedTripsTest reuses stubs, and
 * texts walks the view tree the same way the tests' own finder does.
 */
package cz.telletix.ranni;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.telletix.stubs.Cloud;
import cz.telletix.stubs.DataRepository;
import cz.telletix.stubs.Realtime;
import cz.telletix.stubs.TimetableFeed;

import java.io.FileOutputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stand-ins the settings point at, opens the manifest's
 * launcher activity and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Starts each stand-in that a setting points at; one already running is left as it is. */
    static void stubs() throws Exception {
        // Only the port of each URL is used; the data repository gets no folder, so it serves its
        // generated data.
        String raw = System.getProperty("telletix.raw");
        if (raw != null) DataRepository.start(URI.create(raw).getPort(), null);
        String feed = System.getProperty("telletix.feed"), realtime = System.getProperty("telletix.realtime");
        if (feed != null) TimetableFeed.start(URI.create(feed).getPort());
        if (realtime != null) Realtime.start(URI.create(realtime).getPort());
        String cloud = System.getProperty("telletix.cloud");
        if (cloud != null) Cloud.start(URI.create(cloud).getPort());
    }

    @Test public void start() throws Exception {
        stubs();
        var context = RuntimeEnvironment.getApplication();
        // Throws NullPointerException if the manifest declares no launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume, so the screen is laid out
        // before it is printed.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
        System.out.print(texts(activity.getWindow().getDecorView()));
        String shot = System.getProperty("telletix.shot");
        if (shot == null) return;
        View root = activity.getWindow().getDecorView();
        try {
            // Bitmap.createBitmap rejects a zero width or height, which an unmeasured window can
            // have, so each side is at least 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(shot)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("screenshot: " + shot);
        } catch (Throwable e) {
            System.out.println("no screenshot: " + e);
        }
    }

    /** What the screen shows: one line per visible text, with its view's class. */
    static String texts(View view) {
        // An invisible or gone view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        // Empty TextViews are left out; a ViewGroup that is also a TextView would be printed and
        // then descended into.
        if (view instanceof TextView text && text.getText().length() > 0) out.append("[").append(view.getClass().getSimpleName()).append("] ").append(text.getText()).append("\n");
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        return out.toString();
    }
}
