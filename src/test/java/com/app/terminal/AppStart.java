/*
 * Drives the app headlessly through Robolectric as a command rather than a check: nothing is
 * asserted, and the output is printed lines plus a PNG file. start builds the intent and launches
 * the activity, then pumps the main looper until the deadline. pageLoaded and printTexts each walk
 * the view tree recursively. Both treat a WebView whose parent is a TerminalView as a terminal.
 */
package com.app.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches TerminalActivity from the manifest's launcher intent, or
 * with -Duri=... from an ACTION_VIEW intent, runs the main looper for -Dwait seconds (default 5),
 * prints the texts on screen and saves a screenshot to -Dscreenshot (default target/start.png).
 * Like the tests, it starts with the test application, behind the release-signature check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // An empty uri property selects the manifest's launcher intent. Otherwise an explicit
        // class is set so the view intent resolves to TerminalActivity.
        String uri = System.getProperty("uri", "");
        Intent intent = uri.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                        .setClass(RuntimeEnvironment.getApplication(), TerminalActivity.class);
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class, intent).setup().get();
        // wait counts whole seconds, so -Dwait=2 loops for 2000 ms; a value that is not a number
        // throws NumberFormatException.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("wait", "5"));
        View root = activity.getWindow().getDecorView();
        while (System.currentTimeMillis() < end) {
            // Each pass runs the queued main-looper work, then calls pageLoaded again so terminals
            // created later also get their callback. The real sleep lets background threads
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            pageLoaded(root);
            Thread.sleep(50);
        }
        System.out.println("Screen of " + intent);
        printTexts(root, "");
        // Uses the decor view's size from the layout done by setup. NATIVE graphics mode makes
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/start.png"));
        // The screenshot's directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** Robolectric's WebView loads no page: each terminal is told that terminal.html has loaded. */
    static void pageLoaded(View view) {
        if (view instanceof WebView && view.getParent() instanceof TerminalView) {
            // Replays the finish callback on the client the terminal installed, passing the URL
            // the WebView was last asked to load.
            shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pageLoaded(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static void printTexts(View view, String indent) {
        // A view that is GONE or INVISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only the first matching case prints for a view: terminal script, then non-empty text,
        // then content description. Children follow, indented two more spaces.
        if (view instanceof WebView && view.getParent() instanceof TerminalView) {
            System.out.println(indent + "[terminal] " + shadowOf((WebView) view).getLastEvaluatedJavascript());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
