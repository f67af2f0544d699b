/*
 * A runnable entry point rather than an assertion test: run() launches MainActivity, presses the
 * keys named in the keys system property, follows any relaunch, prints title and screen, and
 * renders the window to a PNG. The package-level find() is shared with the other tests, which
 * press keys by label through it.
 */
package com.raltazo.yash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, not part of the test run: Robolectric plays the phone. It launches
 * MainActivity, presses the keys given in -Dkeys by their labels ("hold:LABEL" long-presses one;
 * a label shown by an open dialog is pressed there), follows a restart, prints the action bar
 * title and the screen, and writes the window to target/start.png.
 * Run: mvn -q test -Dtest=Start -Dkeys="1 2 + 3 ="
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An unset or blank property splits into one empty string, which the empty check skips.
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.isEmpty()) continue;
            boolean hold = key.startsWith("hold:");
            // substring(5) drops the "hold:" prefix.
            View button = find(activity, hold ? key.substring(5) : key);
            if (hold) button.performLongClick(); else button.performClick();
            // Runs work posted during the click so its effects land before the next key and before
            // the relaunch check.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Theme choices finish the activity and start a new one; switching to it keeps later
            // keys pressing the visible window.
            if (activity.isFinishing() && next != null) {
                activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            }
        }
        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        System.out.println("screen: " + ((EditText) activity.findViewById(R.id.result)).getText());

        View root = activity.getWindow().getDecorView();
        // Native graphics mode and the fixed screen qualifiers give the decor view a real size and
        // real drawing for the bitmap to copy.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening the stream fails if target
        // does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static View find(MainActivity activity, String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first, so its choices win over keypad keys with the same
        // label; the activity window is searched only when the dialog has no match.
        View button = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), label) : null;
        if (button == null) button = find(activity.getWindow().getDecorView(), label);
        if (button == null) throw new IllegalArgumentException("No key labelled " + label);
        return button;
    }

    private static View find(View view, String label) {
        // Depth-first in child order, returning the first Button whose text equals the label
        // exactly.
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
