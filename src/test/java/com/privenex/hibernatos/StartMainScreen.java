/*
 * Builds a fresh app state with five installed packages, one of them stopped, adds one to the
 * exception database and one to the persistent database, then runs MainActivity and walks its
 * decor view tree to print it. Saving the picture is a separate guarded step, so the printed tree
 * still appears when drawing fails.
 */
package com.privenex.hibernatos;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.ExceptionAppDB;
import com.privenex.hibernatos.db.PersistentAppDB;
import com.privenex.hibernatos.testing.AppTestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches the main screen under Robolectric with a few apps
 * installed, prints what it shows and, where native graphics runs, saves a picture of it to
 * target/main-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
public class StartMainScreen {

    @Test
    public void start() {
        AppTestUtil.freshApp();
        AppTestUtil.setMemory();
        AppTestUtil.install("com.example.notes", "Notes", 0);
        AppTestUtil.install("com.example.mail", "Mail", 0);
        // FLAG_STOPPED installs Camera in the stopped state, unlike the other four.
        AppTestUtil.install("com.example.camera", "Camera", ApplicationInfo.FLAG_STOPPED);
        AppTestUtil.install("com.example.music", "Music", 0);
        AppTestUtil.install("com.example.maps", "Maps", 0);
        ExceptionAppDB.add(new AppEntity("com.example.mail"));
        PersistentAppDB.add(new AppEntity("com.example.music"));

        // setup() runs the activity through create, start, resume and visible, so its views are
        // attached before settling.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestUtil.settle(activity);
        View decor = activity.getWindow().getDecorView();
        System.out.println("=== Main screen ===");
        print(decor, "");

        try {
            // Catching Throwable covers linkage errors when native graphics is missing. It also
            // covers a decor of zero size, for which createBitmap throws.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== Picture: " + png.getAbsolutePath() + " ===");
        } catch (Throwable e) {
            System.out.println("=== No picture (native graphics unavailable: " + e + ") ===");
        }
    }

    /** Visible texts, switches and named icons, indented by depth. */
    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        // Checked before TextView, because a CompoundButton is also a TextView.
        if (view instanceof CompoundButton) {
            line = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText();
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = ((TextView) view).getText().toString();
        } else if ((view instanceof ImageView || !(view instanceof ViewGroup)) && view.getId() > 0
                && view.getId() >>> 24 == 0x7f) {
            line = "<" + view.getResources().getResourceEntryName(view.getId()) + ">";
        }
        if (line != null) {
            System.out.println(indent + line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Indent grows only under a printed line, so containers that print nothing add no
                // depth.
                print(((ViewGroup) view).getChildAt(i), indent + (line == null ? "" : "  "));
            }
        }
    }
}
