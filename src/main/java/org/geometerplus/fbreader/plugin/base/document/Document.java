/*
 * Base for a paged document: subclasses give the page count, each page's pixel size and a way to
 * draw a whole page into a rectangle. This class keeps the margin percentages and the view size
 * and combines them into a fresh PageLayout on each call. It also hands out thumbnail caches of a
 * fixed height, which fill each page's bitmap on a thread of its own.
 */
package org.geometerplus.fbreader.plugin.base.document;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

public abstract class Document implements ThumbnailHost {
	private final PageMargins margins = new PageMargins();
	/**
	 * These are set by PluginView.onSizeChanged; until then both are 0 and every layout comes out
	 * empty.
	 */
	private int viewWidth;
	private int viewHeight;

	public abstract int getPageCount();

	public abstract Point getPageSize(int pageNo);

	/** Draws the whole page scaled into dst. */
	public abstract void renderPage(int pageNo, Canvas canvas, RectF dst);

	public PageMargins getMargins() {
		return margins;
	}

	public void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	public PageLayout getPageLayout(int pageNo) {
		Point size = getPageSize(pageNo);
		// For example, a 110 x 150 page with 10 percent margins gives content of 88 x 120 to fit
		// into the view.
		return new PageLayout(viewWidth, viewHeight, margins.getContentWidth(size.x), margins.getContentHeight(size.y));
	}

	@Override
	public ThumbnailCache getThumbnailCache(int height, ThumbnailHostListener listener) {
		return new ThumbnailCache(height, listener);
	}

	/** The percent of the page cut off on each side. */
	public static class PageMargins {
		public int left;
		public int top;
		public int right;
		public int bottom;

		public float getContentWidth(int width) {
			// With left = right = 10, a 100 px wide page keeps 80 px; the float result keeps
			// fractions when the percentages do not divide evenly.
			return width*(100 - left - right)/100.0f;
		}

		public float getContentHeight(int height) {
			return height*(100 - top - bottom)/100.0f;
		}
	}

	public class ThumbnailCache {
		private final int height;
		private final ThumbnailHostListener listener;
		/**
		 * The array is sized from the page count when the cache is made, one slot per page; a null
		 * slot means that page has not been started yet.
		 */
		private final Bitmap[] thumbnails = new Bitmap[getPageCount()];

		private ThumbnailCache(int height, ThumbnailHostListener listener) {
			this.height = height;
			this.listener = listener;
		}

		/**
		 * Returns at once a blank bitmap of the page's aspect ratio; the page is rendered into it
		 * once, on a background thread, and then the listener is asked to redraw.
		 */
		public Bitmap getThumbnail(final int pageNo) {
			if (thumbnails[pageNo] == null) {
				Point size = getPageSize(pageNo);
				// The width follows the page's aspect with integer division: height 60 on a 110 x
				// 150 page gives 60*110/150 = 44 px. The whole page, margins included, is drawn
				// into it.
				final Bitmap bitmap = Bitmap.createBitmap(height*size.x/size.y, height, Bitmap.Config.ARGB_8888);
				thumbnails[pageNo] = bitmap;
				new Thread() {
					public void run() {
						renderPage(pageNo, new Canvas(bitmap), new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
						listener.redraw();
					}
				}.start();
			}
			return thumbnails[pageNo];
		}
	}
}
