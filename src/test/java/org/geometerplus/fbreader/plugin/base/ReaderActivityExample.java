/*
 * Runs the reader under Robolectric with native graphics and builds the launch intent the host app
 * would send. It draws the whole window twice and writes the second drawing as a PNG. -Dbook is
 * required; a missing margin property is left out of the intent so the activity's 0 applies, while
 * a value that is not a number fails parseInt.
 */
package org.geometerplus.fbreader.plugin.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host app's part, opening the folder of page images named by -Dbook (with
 * the margins -Dleft, -Dtop, -Dright, -Dbottom in percent) and drawing the window into
 * target/reader.png. Not run by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityExample {
	@Test
	public void open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class);
		intent.setData(Uri.fromFile(new File(System.getProperty("book"))));
		for (String side : new String[] {"left", "top", "right", "bottom"}) {
			if (System.getProperty(side) != null) {
				intent.putExtra(side, Integer.parseInt(System.getProperty(side)));
			}
		}
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out and sized before they are drawn.
		ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
		View window = activity.getWindow().getDecorView();
		draw(window);
		// Lets the thumbnails that the first drawing asked for render.
		Thread.sleep(1000);
		try (FileOutputStream out = new FileOutputStream("target/reader.png")) {
			draw(window).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getPluginView().getDocument().getPageCount() + " pages");
	}

	static Bitmap draw(View view) {
		// Runs the main looper's pending work, such as invalidations and layout, so the view is
		// current before it is copied.
		shadowOf(Looper.getMainLooper()).idle();
		// The view must already have a size above zero, since createBitmap rejects a width or
		// height of 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
