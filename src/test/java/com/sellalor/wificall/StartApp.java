/*
 * Starts the app's launcher activity, or one named by the activity system property, with the
 * launcher intent. It then follows each finishing screen to the screen it started, prints the
 * visible non-empty texts of the last screen and of any showing dialog, and renders that screen
 * into target/screen.png. Native graphics and fixed qualifiers give real pixels at a 360x640dp
 * xhdpi size. It asserts nothing; it is a run for looking at the app.
 */
package com.sellalor.wificall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the launcher activity (MAIN/LAUNCHER in the manifest), follows the screen it routes to, prints its texts
 *  (and an open dialog's), saves target/screen.png.
 *  Run: mvn -q test -Dtest=StartApp   (optionally -Dactivity=com.sellalor.wificall.ui.SettingsScreen) */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Puts a SIM in the device before any screen starts.
        Device.insertSim(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Even when the property names another activity, that activity gets the launcher intent
        // with its action and categories.
        String name = System.getProperty("activity", intent.getComponent().getClassName());
        // visible() attaches the window, so the views are laid out and have the size the
        // screenshot needs.
        Activity a = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().visible().get();
        System.out.println("Started " + name);
        // Follow the screens the app routes to, as a user sees them: a finished screen gives way to the one it started.
        ShadowLooper.idleMainLooper();
        Intent next;
        // Stops at the first screen that is not finishing, or that started nothing with an
        // explicit component; each check takes the intent off the queue.
        while (a.isFinishing() && (next = Shadows.shadowOf(a).getNextStartedActivity()) != null && next.getComponent() != null) {
            name = next.getComponent().getClassName();
            a = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().visible().get();
            System.out.println("Routed to " + name);
            ShadowLooper.idleMainLooper();
        }
        View root = a.getWindow().getDecorView();
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        // Throws when layout has left the decor view with zero width or height.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory, and its target folder must exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }

    private static void print(View v) {
        // A view that is not visible is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        // Children are visited depth first in order, so the texts print in the order of the
        // layout.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
