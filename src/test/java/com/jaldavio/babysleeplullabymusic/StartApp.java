/*
 * Builds the player screen, prints its texts and renders the decor view into a PNG, much as a
 * start command would show it, with no assertions.
 */
package com.jaldavio.babysleeplullabymusic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the player screen as Android would, prints what it shows and draws it into
 * target/Audio388127.png. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		Audio388127 activity = Robolectric.buildActivity(Audio388127.class).setup().get();

		host.idle();
		for (String text : AppHost.screenTexts(activity)) {
			System.out.println(text);
		}
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor's laid-out size; a width or height of 0 would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);

		decor.draw(new Canvas(bitmap));
		// The app.buildDir system property picks the folder, falling back to target under the
		// working directory.
		File out = new File(System.getProperty("app.buildDir", "target"), "Audio388127.png");
		OutputStream stream = new FileOutputStream(out);

		// PNG is lossless, so the quality argument 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("wrote " + out.getAbsolutePath());
	}
}
