/*
 * Launches the app as the system would and records what the first screen shows, rather than
 * asserting anything. It resolves the manifest's launcher intent to an activity class and runs it
 * through setup. It then walks the view tree to print the texts and renders the decor view into a
 * PNG. Only when the login property is set does it type the credentials, click login and poll the
 * main looper until a toast or a started activity shows the result.
 */
package com.obvalix.wv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the launcher activity from the manifest, under Robolectric.
 * Prints the texts it shows and saves the screen as target/start.png. With -Dlogin=ID:PASSWORD
 * (and -Dapi.url pointing at the web API) it also logs in and prints what follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Returns null when the manifest declares no launcher activity, and the next line then
        // throws NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The bitmap takes the decor view's laid-out size, and a zero width or height makes
        // createBitmap throw. The native graphics mode on the class is what makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Opened relative to the working directory, so the target directory must already exist or
        // this throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        String login = System.getProperty("login");
        if (login != null) {
            ((EditText) activity.findViewById(R.id.email)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) activity.findViewById(R.id.pass)).setText(login.substring(login.indexOf(':') + 1));
            activity.findViewById(R.id.login).performClick();
            // Waits at most 100 × 50 ms = 5 s, stopping early as soon as a toast or a started
            // activity appears, and idles the main looper so posted replies run.
            for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null
                    && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("opened: " + shadowOf(activity).peekNextStartedActivity());
        }
    }

    /**
     * Depth-first walk that skips invisible views together with their children. A TextView,
     * including an EditText or a Button, prints its text, or its hint in brackets when the text is
     * empty, so a missing hint prints "[null]"; other leaf views print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
