/*
 * A Robolectric test that asks the package manager for the app's launch intent and checks that it
 * names MainActivity. It then builds MainActivity from that intent and checks its title, the
 * app_name string, two drawables and a text in its view tree.
 */
package cz.telletix.ranni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** The launcher from the manifest opens MainActivity, whose resources resolve under R.java's ids. */
    @Test public void launcherOpensMainActivityWithItsResources() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and the
        // next line would then fail with a NullPointerException rather than an assertion.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // the title and texts are read.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("Telletix", activity.getTitle().toString());
        assertEquals("Telletix", context.getString(R.string.app_name));
        assertNotNull(context.getDrawable(R.drawable.tram));
        assertNotNull(context.getDrawable(R.mipmap.ic_launcher));
        assertTrue(Start.texts(activity.getWindow().getDecorView()).contains("Pravidelné cesty"));
    }
}
