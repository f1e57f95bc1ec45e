/*
 * Checks the reader and the thumbnail strip together in a Robolectric activity with native
 * graphics, opened on a temporary folder of seven generated page images with margins of 10 percent
 * on every side. Touches are dispatched as raw MotionEvents to the strip or the reader. Results
 * are read back as pixels of drawn bitmaps, and the cursor is found by scanning for pure green.
 * Thumbnails render on background threads, so the tests that read them either poll or wait on a
 * latch.
 */
package org.geometerplus.fbreader.plugin.base;

import static org.geometerplus.fbreader.plugin.base.ReaderActivityExample.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.geometerplus.fbreader.plugin.base.document.Document;
import org.geometerplus.fbreader.plugin.base.document.PageLayout;
import org.geometerplus.fbreader.plugin.base.reader.PluginView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {
	@Rule
	public TemporaryFolder book = new TemporaryFolder();
	private ReaderActivity activity;
	private PluginView reader;
	private View strip;

	private static int colour(int page) {
		// Gives each of the seven pages its own colour, with a green channel of 30*i, at most 180.
		return Color.rgb(200, 30*page, 100);
	}

	/**
	 * Seven pages (90 + 10*i) x 150 px, each a colour in a black frame of 10 percent, which the
	 * margins of 10 percent cut off. The strip's thumbnails are 75 px high, page 1's 45 px wide.
	 */
	@Before
	public void openBook() throws Exception {
		for (int i = 0; i < 7; i++) {
			// Widths run from 90 to 150 px, so each page has its own aspect and thumbnail width.
			Bitmap page = Bitmap.createBitmap(90 + 10*i, 150, Bitmap.Config.ARGB_8888);
			page.eraseColor(Color.BLACK);
			Paint paint = new Paint();
			paint.setColor(colour(i));
			// The rectangle runs from (9 + i, 15) to (81 + 9*i, 135), which is exactly 10 percent
			// in from each side. For page 0 that is 9 to 81 of 90 px, and for page 1 it is 10 to
			// 90 of 100 px.
			new Canvas(page).drawRect(9 + i, 15, 81 + 9*i, 135, paint);
			// The names p0 to p6 sort by name in page order, which is the order
			// ImageFolderDocument reads them in.
			try (FileOutputStream out = new FileOutputStream(new File(book.getRoot(), "p" + i + ".png"))) {
				page.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
			.setData(Uri.fromFile(book.getRoot()))
			.putExtra("left", 10).putExtra("top", 10).putExtra("right", 10).putExtra("bottom", 10);
		activity = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
		reader = activity.getPluginView();
		strip = activity.findViewById(R.id.thumbnails);
	}

	@Test
	public void openingABookShowsPageOneAndTheStrip() throws Exception {
		// The layout is read after setup, when the reader has its size, so its offsets match what
		// is drawn.
		PageLayout layout = reader.getDocument().getPageLayout(0);
		Bitmap shown = draw(reader);
		int y = reader.getHeight()/2;
		// The page's content fills its layout; the black frame beside it is cut off.
		assertEquals(colour(0), shown.getPixel(layout.getLeftOffset() + 4, y));
		assertEquals(Color.TRANSPARENT, shown.getPixel(layout.getLeftOffset() - 4, y));

		int x = strip.getWidth()/2;
		shown = draw(strip);
		// Polls up to 50 times at 100 ms intervals while the thumbnail renders in the background.
		for (int i = 0; i < 50 && shown.getPixel(x, strip.getHeight()/2) != colour(0); i++) {
			Thread.sleep(100);
			shown = draw(strip);
		}
		assertEquals(colour(0), shown.getPixel(x, strip.getHeight()/2));
		// The thumbnail's top margin (its top is 9 px down) is shaded, not black.
		assertTrue(shown.getPixel(x, 11) != Color.BLACK && shown.getPixel(x, 11) != colour(0));
		assertCursorAround(x);
	}

	@Test
	public void draggingScrollsTheStripButNotBeforeTheFirstPage() {
		int x = strip.getWidth()/2;
		int y = strip.getHeight()/2;
		// draw also runs the main looper, so pending work is done before the first touch.
		draw(strip);
		// A drag of 60 px to the right would bring space before the first page into view, and the
		// test expects the title to stay on page 1.
		touch(x, x + 60, y);
		assertEquals("1 / 7", activity.getTitle().toString());
		touch(x, x - 40, y);
		assertEquals("2 / 7", activity.getTitle().toString());
		// Page 2 is centred, so the cursor on the reader's page 1 stands to its left.
		assertTrue(cursor(draw(strip)).centerX() < x - 40);
	}

	@Test
	public void tappingAThumbnailShowsItsPageButTappingAGapDoesNot() {
		// This is the right edge of the centred first thumbnail, 75*90/150 = 45 px wide.
		int right = strip.getWidth()/2 + 45/2;
		int y = strip.getHeight()/2;
		draw(strip);
		// A tap 5 px past that edge falls in the gap between thumbnails, so the page does not
		// change.
		touch(right + 5, right + 5, y);
		assertEquals(0, reader.getCurPageNo());
		assertEquals("1 / 7", activity.getTitle().toString());
		// A tap 35 px past the edge falls on the second thumbnail (75*100/150 = 50 px wide), which
		// opens page index 1.
		touch(right + 35, right + 35, y);
		assertEquals(1, reader.getCurPageNo());
		assertEquals("2 / 7", activity.getTitle().toString());
		assertEquals(colour(1), draw(reader).getPixel(reader.getWidth()/2, reader.getHeight()/2));
		// The cursor follows the selected thumbnail, which is now centred.
		assertCursorAround(strip.getWidth()/2);
	}

	@Test
	public void pinchingZoomsTheReaderAndShrinksTheCursor() {
		PluginView.Position position = reader.getPosition();
		// The fingers close from 310 to 180 px, a shrink that the floor of 1 on zoom ignores.
		pinch(310, 240, 180);
		assertEquals(1, position.zoom, 0);
		Rect whole = cursor(draw(strip));
		// The fingers spread from 100 to 280 px. The expected zoom of 1.4 is the ratio of the last
		// two spans, 280/200.
		pinch(100, 200, 280);
		// The strip was invalidated by the reader's scale step before it is drawn again.
		assertTrue(strip.isDirty());
		assertEquals(1.4f, position.zoom, 0.01f);
		PageLayout layout = reader.getDocument().getPageLayout(0);
		// The pinch is centred on the reader, so the focus is the view's centre less the layout
		// offsets.
		assertEquals(reader.getWidth()/2 - layout.getLeftOffset(), position.x, 0.5f);
		assertEquals(reader.getHeight()/2 - layout.getTopOffset(), position.y, 0.5f);
		Rect part = cursor(draw(strip));
		// A closer zoom shows less of the page, so the cursor shrinks both ways.
		assertTrue(part.width() < whole.width() && part.height() < whole.height());
	}

	@Test
	public void aThumbnailIsRenderedInTheBackgroundThenRedrawn() throws Exception {
		CountDownLatch redrawn = new CountDownLatch(1);
		Thread[] renderer = new Thread[1];
		// The cache is made directly at height 60, and its listener records the thread that calls
		// it.
		Document.ThumbnailCache cache = reader.getDocument().getThumbnailCache(60, () -> {
			renderer[0] = Thread.currentThread();
			redrawn.countDown();
		});
		Bitmap thumbnail = cache.getThumbnail(2);
		// Page index 2 is 110 x 150, so the thumbnail is 60*110/150 = 44 px wide.
		assertEquals(60*110/150, thumbnail.getWidth());
		assertTrue(redrawn.await(5, TimeUnit.SECONDS));
		// The render and the redraw ran off the test's thread.
		assertNotSame(Thread.currentThread(), renderer[0]);
		// The pixel is read only after the latch, since renderPage finishes before redraw on the
		// render thread.
		assertEquals(colour(2), thumbnail.getPixel(thumbnail.getWidth()/2, 30));
		// A second request returns the same bitmap and starts no new render.
		assertSame(thumbnail, cache.getThumbnail(2));
	}

	/** A press at x0, then a move to x1 and a release there, x0 == x1 being a tap. */
	private void touch(int x0, int x1, int y) {
		// Event times and meta state are 0; coordinates are in the strip's own pixels.
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y, 0));
		if (x1 != x0) {
			strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y, 0));
		}
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y, 0));
	}

	/** Two fingers about the reader's centre, the distance between them going through spans. */
	private void pinch(float... spans) {
		float x = reader.getWidth()/2;
		float y = reader.getHeight()/2;
		// The first finger goes down where pointer 0's coordinates place it, left of centre by
		// half the first span.
		reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x - spans[0]/2, y, 0));
		// Steps run from i = 0 to spans.length: the second finger goes down at spans[0], each
		// middle step moves to spans[i], and the last step lifts it at the final span.
		for (int i = 0; i <= spans.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN : i == spans.length ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_MOVE;
			float span = spans[Math.min(i, spans.length - 1)];
			MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
			for (int p = 0; p < 2; p++) {
				properties[p] = new MotionEvent.PointerProperties();
				properties[p].id = p;
				coords[p] = new MotionEvent.PointerCoords();
				coords[p].x = x + (p - 0.5f)*span;
				coords[p].y = y;
			}
			if (action != MotionEvent.ACTION_MOVE) {
				// Pointer down and up name pointer index 1, the second finger, in the action's
				// index bits.
				action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			}
			// Sends two pointers with no meta or button state and x and y precision of 1.
			reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	/** The green cursor encloses the thumbnail at x. */
	private void assertCursorAround(int x) {
		Rect bounds = cursor(draw(strip));
		// Requires the cursor to reach beyond x - 20 and x + 20, about the width of a centred
		// thumbnail.
		assertTrue(bounds.left < x - 20 && bounds.right > x + 20);
	}

	/** The bounds of the green cursor. */
	private static Rect cursor(Bitmap shown) {
		// The bounds start inverted, so with no green pixel they stay empty and width() is
		// negative. right and bottom are the last green pixel's coordinates, so width() is one
		// less than the pixel count.
		Rect bounds = new Rect(shown.getWidth(), shown.getHeight(), -1, -1);
		for (int x = 0; x < shown.getWidth(); x++) {
			for (int y = 0; y < shown.getHeight(); y++) {
				if (shown.getPixel(x, y) == Color.GREEN) {
					bounds.set(Math.min(bounds.left, x), Math.min(bounds.top, y), Math.max(bounds.right, x), Math.max(bounds.bottom, y));
				}
			}
		}
		return bounds;
	}
}
