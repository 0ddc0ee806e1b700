/*
 * The start, with Robolectric as the host (a phone is not rebuilt here): starts the business
 * server's stand-in, launches MainActivity as a launcher would, prints the texts on the first
 * screen and saves it as target/start.png. Run it as the README says.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrabex.qrbox.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    @Test
    public void start() throws Exception {
        BusinessServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Saved target/start.png");
    }

    private static void print(View view) {
        if (view instanceof TextView text && text.getText().length() > 0 && view.isShown()) System.out.println(text.getText());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
}
