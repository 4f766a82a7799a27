/*
 * Runs the app once under Robolectric, optionally signing in first, then reports what the main
 * screen shows. When the grid is present it waits for items and then for every image view to have
 * a drawable, so the dump and picture show loaded photos. The visible view tree is printed with
 * ids, texts and adapter counts, and the laid-out decor view is drawn into a PNG.
 */
package org.melberia.android.tumbletail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIn;
import standin.TumblrStandIn;

/**
 * The start, not a test: Robolectric, the host, creates App and MainActivity from the manifest,
 * points the app at the stand-in servers, runs the main looper, prints what the screen shows and
 * writes the window to target/start.png.
 * Run it with: mvn -q test -Dtest=StartApp, and to sign in first through Settings' login dialog add
 * -Dstart.name=alice -Dstart.password=wonderland (the stand-in's user).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TumblrStandIn server = StandIn.start();
        // Creates the provider ProcessLifecycleOwner starts from, which Robolectric would
        // otherwise leave uncreated.
        Screens.startProviders();
        // Without the start.name property the name is null and the app starts with no sign-in.
        MainActivity activity = Screens.start(System.getProperty("start.name"), System.getProperty("start.password"));
        // The grid is absent while no account is signed in, so the waits are skipped.
        if (activity.findViewById(R.id.theGridView) != null) {
            final android.widget.AdapterView grid = (android.widget.AdapterView) activity.findViewById(R.id.theGridView);
            Screens.waitFor(() -> grid.getAdapter().getCount() > 0);
            Screens.waitFor(() -> imagesShown(grid));
        }
        View root = activity.getWindow().getDecorView();

        System.out.println("App: " + App.getInstance().getClass().getName());
        System.out.println("Title: " + activity.getActionBar().getTitle());
        // A one-element array lets each recursive print call add to the same count.
        int[] count = new int[1];
        print(activity.findViewById(android.R.id.content), "  ", count);
        System.out.println("Views: " + count[0] + ", fragments: " + activity.getSupportFragmentManager().getFragments().size());

        // Sized from the decor view after layout; drawing into the ARGB_8888 bitmap captures the
        // whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: target/start.png");
        server.close();
    }

    /** Whether every photo in the view has arrived. */
    private static boolean imagesShown(View view) {
        if (view instanceof android.widget.ImageView) {
            return ((android.widget.ImageView) view).getDrawable() != null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!imagesShown(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Invisible views are skipped with their children and not counted; adapter views show their
     * item count in place of text.
     */
    private static void print(View view, String indent, int[] count) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        count[0]++;
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof android.widget.AdapterView) {
            text = " items=" + ((android.widget.AdapterView) view).getAdapter().getCount();
        }
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", count);
            }
        }
    }
}
