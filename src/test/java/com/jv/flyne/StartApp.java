/*
 * Walks through the app's screens and saves each one as a PNG. It starts the stub servers and
 * launches MainActivity with a launcher intent. For each screen it idles for about two seconds,
 * draws the decor view into a bitmap and writes it under target. It then follows the activity that
 * screen started, for at most five screens, and stops as soon as a screen starts nothing.
 */
package com.jv.flyne;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn test -Pstart): launches the launcher activity as Android would, follows
 * each activity that it starts, and writes a PNG of each screen to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServers.start();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
		// intent becomes null once getNextStartedActivity finds nothing, which ends the loop.
		for (int screen = 0; intent != null && screen < 5; screen++) {
			// The class is loaded from the intent's component, so whichever activity was started
			// can be built.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// Twenty passes of idling plus 100 ms sleeps give background loads about two seconds
			// to post their results before the capture.
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			View view = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's size from the layout done during setup; NATIVE
			// graphics mode lets draw produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			new File("target").mkdirs();
			String file = "target/screen-" + screen + "-" + type.getSimpleName() + ".png";
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Wrote " + file);
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}
}
