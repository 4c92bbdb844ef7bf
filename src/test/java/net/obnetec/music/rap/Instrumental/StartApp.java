/*
 * Resolves the launcher activity whose class name ends with the screen property, starts it through
 * ScreenTest, and prints the activity title, each row title ScreenTest returns and the track_title
 * text. It then draws the window's decor view into a bitmap, saves it as a PNG and stops the
 * screen. Robolectric's native graphics mode lets the draw call render real pixels.
 */
package net.obnetec.music.rap.Instrumental;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher would, lets the playlist load and prints what the screen shows:
 * {@code mvn -B -q test -Dtest=StartApp -Dscreen=<ActivityName>}; the screen is also saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audioplayer_1585137982_7017bb80e8");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String found = null;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // endsWith lets the property give just the simple class name. If several launcher
            // activities match, the last one in the query result wins, because the loop keeps
            // overwriting found.
            if (info.activityInfo.name.endsWith(name)) {
                found = info.activityInfo.name;
            }
        }
        // Fails the test with the requested name when no launcher activity matches, so
        // Class.forName is never reached with null.
        assertNotNull("no launcher activity " + name, found);
        ScreenTest screen = new ScreenTest(Class.forName(found).asSubclass(Activity.class));
        screen.startScreen();
        Activity activity = screen.activity;
        System.out.println("title: " + activity.getTitle());
        for (TextView row : screen.rowTitles()) {
            System.out.println("row: " + row.getText());
        }
        System.out.println("now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, and createBitmap throws if the width or height is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.stop();
    }
}
