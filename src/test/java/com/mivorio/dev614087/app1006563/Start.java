/*
 * One run sets up the same world the app would meet on a device: media playback that prepares at
 * once, a bound audio service and a fixed screen size. It then builds the chosen activity through
 * its whole start-up and idles the main looper. The print method walks the window's view tree, and
 * any open dialogs, and prints only the visible text.
 */
package com.mivorio.dev614087.app1006563;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * README's start command (mvn -q test -Dscreen=NAME): does the host's part for one screen. It starts
 * the screen as the launcher would, lets it settle, prints what it shows and saves target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Without -Dscreen, the web screen is started.
        String screen = System.getProperty("screen", "Website760380");
        // Every media source reports a 10000 ms duration and no preparation delay, so audio
        // screens can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Android answers the audio screens' bindService with AudioService's binder
        AudioScreenTestSupport.bindAudioService();
        // Set before the activity is built, so its layout is measured at 411 by 891 dp at xhdpi
        // density.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-xhdpi");
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), type);
        // setup runs create, start, resume and makes the window visible, so the decor view has a
        // size.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + screen + "\nTitle: " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        print(decor, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
        // Drawing to a bitmap gives real pixels only in native graphics mode; otherwise only the
        // text is printed.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/" + screen + ".png");
        } else {
            System.out.println("No screenshot was taken: it needs Robolectric's NATIVE graphics (x86_64 only).");
        }
    }

    /**
     * Hidden views and everything under them are skipped. Every visible child is printed at the
     * same indent, so the output is a flat list. A TextView with no text prints nothing.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println(indent + "[page " + ((WebView) view).getUrl() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
