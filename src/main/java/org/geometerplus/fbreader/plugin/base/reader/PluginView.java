/*
 * Shows the document's current page inside its PageLayout and zooms it with a two-finger pinch.
 * setDocument must come before the first size change, touch or draw, since each of these uses the
 * document. Every size change is passed on to the document, so later layouts use the view's
 * current size. The zoom Position is handed out as the same object, so callers read its live
 * values.
 */
package org.geometerplus.fbreader.plugin.base.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.geometerplus.fbreader.plugin.base.R;
import org.geometerplus.fbreader.plugin.base.ReaderActivity;
import org.geometerplus.fbreader.plugin.base.document.Document;
import org.geometerplus.fbreader.plugin.base.document.PageLayout;

public class PluginView extends View {
	private Document document;
	private int curPageNo = 0;
	private final Position position = new Position();
	private final ScaleGestureDetector scaleDetector;

	public PluginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				PageLayout layout = document.getPageLayout(curPageNo);
				// Each step multiplies zoom by the detector's factor; a shrink that would go below
				// 1 leaves it at 1, so the page is never smaller than its fitted layout.
				position.zoom = Math.max(1, position.zoom*detector.getScaleFactor());
				// The focus is stored relative to the content's top left corner, and onDraw adds
				// the offsets back; each step moves the zoom centre to the current focus.
				position.x = detector.getFocusX() - layout.getLeftOffset();
				position.y = detector.getFocusY() - layout.getTopOffset();
				invalidate();
				// The strip's cursor shows the part of the page that the reader now shows.
				((ReaderActivity) getContext()).findViewById(R.id.thumbnails).invalidate();
				return true;
			}
		});
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

	public int getCurPageNo() {
		return curPageNo;
	}

	public void gotoPage(int pageNo) {
		curPageNo = pageNo;
		invalidate();
	}

	public Position getPosition() {
		return position;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Every later layout, and so the next onDraw, uses this size.
		document.setViewSize(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scaleDetector.onTouchEvent(ev);
	}

	/**
	 * Draws the current page's content where its layout puts it, scaled by zoom around (x, y), so
	 * that the margins fall outside the clip.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		PageLayout layout = document.getPageLayout(curPageNo);
		Document.PageMargins margins = document.getMargins();
		Point size = document.getPageSize(curPageNo);
		// This is view pixels per page pixel, e.g. 480/88 = 5.45.
		float scale = layout.getWidth()/margins.getContentWidth(size.x);
		// Moves left by the margin that is cut off, so the content rather than the page edge
		// starts at the left offset: 10 percent of 110 px at a scale of 5.45 is 60 px.
		float left = layout.getLeftOffset() - size.x*scale*margins.left/100;
		float top = layout.getTopOffset() - size.y*scale*margins.top/100;
		// Scaling comes before the clip, so the clip is set in zoomed coordinates and grows about
		// the same centre as the page.
		canvas.scale(position.zoom, position.zoom, layout.getLeftOffset() + position.x, layout.getTopOffset() + position.y);
		// Hides the margins drawn outside the layout box; the right and bottom edges are the view
		// size less their offsets.
		canvas.clipRect(layout.getLeftOffset(), layout.getTopOffset(), getWidth() - layout.getRightOffset(), getHeight() - layout.getBottomOffset());
		document.renderPage(curPageNo, canvas, new RectF(left, top, left + size.x*scale, top + size.y*scale));
	}

	/** Zoom around (x, y), in view pixels from the top left corner of the page content. */
	public static class Position {
		public float x;
		public float y;
		public float zoom = 1;
	}
}
