/*
 * Drives the real app under Robolectric from its launcher entry: launch resolves the launcher
 * activity, start brings each activity through its lifecycle, and the loop follows activities that
 * finish at once and start another. The last controller is kept in a static field so recreate can
 * rebuild the activity left on screen. The start test uses these to print the screen's texts and
 * save an image of the window; other tests call launch and recreate directly.
 */
package dk.pelmetix.buddyfinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: runs the launcher intent with the webservice
 * replacement running, follows the activity that the launcher starts, prints the activity on screen
 * and the texts it shows, and writes a PNG of its window to target/start.png.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Static so recreate can reach the activity that launch or start left; each start overwrites
     * it.
     */
    private static ActivityController<? extends Activity> sController;

    @Test
    public void start() throws Exception {
        TestSupport.freshServer();
        Activity activity = launch();
        View window = activity.getWindow().getDecorView();
        System.out.println("On screen: " + activity.getClass().getName());
        for (String text : TestSupport.texts(window)) {
            System.out.println("  " + text);
        }
        // The window has a size because start made it visible; the whole decor view is drawn into
        // the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: target/start.png");
    }

    /** Starts the launcher activity and each activity it hands on to; returns the one left on screen. */
    public static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        // An explicit component lets start load the activity class by name.
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity activity = start(intent);
        Intent next;
        // An activity that finishes in onCreate and starts another hands on here; Robolectric
        // records started intents and getNextStartedActivity takes them in order, so the loop
        // stops at an activity that stays or when no intent is left.
        while (activity.isFinishing()
                && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            activity = start(next);
        }
        // An always-true condition idles the main looper once, running work the new activity
        // posted.
        TestSupport.waitFor(() -> true);
        return activity;
    }

    /** Creates the intent's activity and, as Android does, brings it on screen unless it finished in onCreate. */
    public static Activity start(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        if (!controller.get().isFinishing()) {
            // Same order as Android: start, postCreate, resume, then visible attaches the window
            // so it can be measured and drawn.
            controller.start().postCreate(null).resume().visible();
        }
        sController = controller;
        return controller.get();
    }

    /** Recreates the activity last started, as Android does after a rotation; returns the new one. */
    public static Activity recreate() {
        sController.recreate();
        TestSupport.waitFor(() -> true);
        return sController.get();
    }
}
