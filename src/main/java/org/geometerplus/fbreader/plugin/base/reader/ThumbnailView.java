/*
 * Draws a horizontal strip of page thumbnails centred on currentPage and turns touches into page
 * scrolling and page selection. onSizeChanged must run before onDraw, because it fetches the
 * thumbnail cache that drawing reads. onDraw lays pages out from the middle thumbnail outwards and
 * records each page's horizontal span in pageSpans. selectPageAt later uses those spans to find
 * the tapped page. onTouchEvent sorts gestures into taps, drags and long presses; drags shift
 * scrollOffset and step currentPage, reporting each step to the PageListener.
 */
package org.geometerplus.fbreader.plugin.base.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.HashSet;

import org.geometerplus.fbreader.plugin.base.ReaderActivity;
import org.geometerplus.fbreader.plugin.base.document.Document;
import org.geometerplus.fbreader.plugin.base.document.PageLayout;
import org.geometerplus.fbreader.plugin.base.document.ThumbnailHost;

public class ThumbnailView extends View implements ThumbnailHost.ThumbnailHostListener {

	/**
	 * Horizontal pixel ranges of the pages painted by the last onDraw, cleared and refilled on
	 * every draw, so a tap resolves against what was last shown.
	 */
	private HashSet<PageSpan> pageSpans = new HashSet<PageSpan>();
	
	private Document.ThumbnailCache thumbnails;
	private int currentPage = 0;

	/**
	 * Pixel shift of the strip away from a centred currentPage; positive values move pages right,
	 * towards earlier pages. It is reset to zero on touch release and in setPage.
	 */
	private int scrollOffset = 0;
	/**
	 * Percent of the view height left empty above and below the thumbnails; on a 200px view this
	 * gives 20px bands and 160px thumbnails.
	 */
	private int marginPercent = 10;
	private int gap = 10;
	private PageListener listener;
	private Paint cursorPaint = new Paint();
	private Paint backgroundPaint = new Paint();
	/**
	 * Set by drawPage when it paints the reader's current page; a width of -1 means that page was
	 * not painted, so no cursor is drawn.
	 */
	private int cursorX = -1;
	private int cursorWidth = -1;

	private boolean dragging = false;
	private int dragOrigin;
	private boolean touching;
	private boolean tapPending;
	private volatile LongPressRunnable longPressRunnable;
	private volatile SingleTapRunnable singleTapRunnable;
	private boolean longPressed;
	public int downX;
	public int downY;
	private boolean doubleTapped;
	/**
	 * Longer side of the display in pixels, used by onMeasure to cap the height.
	 */
	private int screenSize;

	private final Object lock = new Object();
	
	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private void startDrag(int x) {
		dragging = true;
		dragOrigin = x;
	}

	/**
	 * Steps at most one page per call once the offset passes half the thumbnail width plus half
	 * the gap. With 100px thumbnails and a gap of 10, an offset of 60 exceeds 55, so the page
	 * decrements and the offset drops by 50+10+50=110 to -50. dragOrigin moves by the same 110, so
	 * the next dragTo's x - dragOrigin continues from -50.
	 */
	private void updateCurrentPage(PluginView view) {
		// The strip cannot be pulled past the last page leftwards or past the first page
		// rightwards.
		if (currentPage >= view.getDocument().getPageCount() -1 && scrollOffset < 0) {
			scrollOffset = 0;
		} else if (currentPage <= 0 && scrollOffset > 0) {
			scrollOffset = 0;
		} else if ( scrollOffset >  thumbnails.getThumbnail(currentPage).getWidth()/2 + gap/2) {
			currentPage--;
			scrollOffset -= thumbnails.getThumbnail(currentPage).getWidth()/2 + gap + thumbnails.getThumbnail(currentPage+1).getWidth()/2;
			dragOrigin += thumbnails.getThumbnail(currentPage).getWidth()/2 + gap + thumbnails.getThumbnail(currentPage+1).getWidth()/2;
			if (listener != null) {
				listener.onPageScrolled(currentPage);
			}
		} else if( scrollOffset < -thumbnails.getThumbnail(currentPage).getWidth()/2 - gap/2) {
			currentPage++;
			scrollOffset += thumbnails.getThumbnail(currentPage).getWidth()/2 + gap + thumbnails.getThumbnail(currentPage-1).getWidth()/2;
			dragOrigin -= thumbnails.getThumbnail(currentPage).getWidth()/2 + gap + thumbnails.getThumbnail(currentPage-1).getWidth()/2;
			if (listener != null) {
				listener.onPageScrolled(currentPage);
			}
		}
	}

	private void dragTo(PluginView view, int x) {
		// The offset is the total distance from the drag origin, not an increment per event.
		scrollOffset = x - dragOrigin;
		updateCurrentPage(view);
		postInvalidate();
	}

	/**
	 * Maps the reader's visible area onto the current page's thumbnail: the content box inside the
	 * margins is scaled from layout units, then shifted and shrunk by the view position and zoom.
	 * At zoom 1 the position term cancels, leaving only the layout offsets.
	 */
	private void drawCursor(PluginView view, Canvas canvas, int originX, int width) {
		Document doc = view.getDocument();
		PageLayout layout = doc.getPageLayout( view.getCurPageNo() );
		int top = getHeight()*marginPercent/100;
		
		PluginView.Position position = view.getPosition();
		Document.PageMargins margins = doc.getMargins();
		int x0 = originX + margins.left*width/100;
		// x1 and y1 first hold the content width and height in thumbnail pixels; below they become
		// the right and bottom edges.
		int x1 = Math.round(margins.getContentWidth(width));
		int realScreenHeight = getHeight() - top*2;
		int y0 = top + realScreenHeight*margins.top/100;
		int y1 = Math.round(margins.getContentHeight(realScreenHeight));

		// Converts page layout units into thumbnail pixels.
		float scale = 1.0f*x1/layout.getWidth();
		x0 += scale*(position.x*(position.zoom - 1) - layout.getLeftOffset()) / position.zoom;
		x1 = (int) ((x1 + (layout.getLeftOffset() + layout.getRightOffset())*scale) / position.zoom + x0);
		y0 += scale*(position.y*(position.zoom - 1) - layout.getTopOffset()) / position.zoom;
		y1 = (int) ((y1 + (layout.getTopOffset() + layout.getBottomOffset())*scale) / position.zoom + y0);
		
		canvas.drawRect(x0, y0, x1+1, y1+1, cursorPaint);
	}

	/**
	 * The first move only records the origin; later moves scroll. The lock keeps the flag check
	 * and the update together.
	 */
	private boolean onDrag(PluginView view, int x, int y) {
		synchronized(lock) {
		    if (dragging) {
			dragTo(view, x);
		    } else {
			startDrag(x);
		    }
		}
		return true;
	}

	private void initPaints() {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenSize = Math.max(dm.heightPixels, dm.widthPixels);
		cursorPaint.setColor(Color.GREEN);
		cursorPaint.setStyle(Paint.Style.STROKE);
		cursorPaint.setStrokeWidth(2);
		backgroundPaint.setColor(Color.LTGRAY);
		backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	/**
	 * Paints one thumbnail at x below the top band and records its span. It then shades the page
	 * margins semi-transparent gray as four rectangles: a top band, left and right strips, and a
	 * bottom band.
	 */
	private void drawPage(PluginView view, Canvas canvas, int x, int idx) {
		Bitmap bitmap = thumbnails.getThumbnail(idx);
		int top = getHeight()*marginPercent/100;
		int realScreenHeight = getHeight() - top*2;
		Matrix m = new Matrix();
		// Identity scale, so the bitmap keeps its own size and is only translated.
		m.setScale(1.0f, 1.0f, 0, 0);
		m.postTranslate(x, top);
		canvas.drawBitmap(bitmap, m, null);
		pageSpans.add(new PageSpan(idx,x, x+bitmap.getWidth()));
		if (idx == view.getCurPageNo()) {
			cursorX = x;
			cursorWidth = bitmap.getWidth();
		}

		Document.PageMargins margins = view.getDocument().getMargins();
		int y0 = top + realScreenHeight*margins.top/100;
		int y1 = top + realScreenHeight*(100 - margins.bottom)/100;
		int xl = x + bitmap.getWidth()*margins.left/100;
		int xr = x + bitmap.getWidth()*(100 - margins.right)/100;
		
		Rect r1 = new Rect(x,top,bitmap.getWidth()+x,y0);
		Rect r2 = new Rect(x,y0,xl,y1);
		Rect r3 = new Rect(xr,y0,bitmap.getWidth()+x,y1);
		Rect r4 = new Rect(x,y1,bitmap.getWidth()+x,top + realScreenHeight);
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setARGB(127,127,127,127);
		canvas.drawRect(r1, p);
		canvas.drawRect(r2, p);
		canvas.drawRect(r3, p);
		canvas.drawRect(r4, p);
	}
	
	private boolean startDragFromTap(int x, int y) {
		startDrag(x);
		return true;
	}


	/**
	 * Fires after twice the system long-press timeout; longPressed becomes true only if
	 * performLongClick reports the click as handled.
	 */
	private void scheduleLongPress() {
	    longPressed = false;
	    tapPending = false;
	    if (longPressRunnable == null) {
		longPressRunnable = new LongPressRunnable();
	    }
	    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout()*2);
	}

	
	private boolean onTapUp(int x, int y) {
	    return true;
	}
	private void onDoubleTap(int x, int y) {
	}

	/**
	 * Always false, so a tap on release selects its page at once instead of waiting through the
	 * double-tap timeout.
	 */
	private boolean isWaitingDoubleTap() {
		return false;
	}
	private void onLongPressUp(int x, int y) {
	}
	private void onLongPressMove(int x, int y) {
	}
	
	private class LongPressRunnable implements Runnable {
	    public void run() {
		if (performLongClick()) {
		    longPressed = true;
		}
	    }
	}

	private class SingleTapRunnable implements Runnable {
	    public void run() {
		// Uses the down coordinates, because the runnable runs after the touch has ended.
		selectPageAt(downX, downY);
		tapPending = false;
		singleTapRunnable = null;
	    }
	}

	private PluginView getView() {
		// The context must be a ReaderActivity.
		return ((ReaderActivity) getContext()).getPluginView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		PluginView view = getView();
		// Requests thumbnails as tall as the view minus both margin bands, for example 160px for a
		// 200px view. The view registers as the listener, so redraw is notified by the host.
		thumbnails = view.getDocument().getThumbnailCache((int) (getHeight()*(100.0f - marginPercent *2)/100.0f), this);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		// The height is capped at one fifth of the longer screen side, for example 384px on a
		// 1920px display, whatever the spec mode.
		if(measuredHeight > screenSize/5) {
			measuredHeight = screenSize/5;
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		PluginView view = getView();
		// Multi-touch gestures are not handled and are passed on.
		if(ev.getPointerCount() != 1) {
			return false;
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
		    {
			// Release resolves the gesture in this order: a second tap, then a long press;
			// otherwise it cancels the long-press timer and either selects the tapped page or ends
			// a drag.
			if (doubleTapped) {
			    onDoubleTap(x, y);
			} else if (longPressed) {
			    onLongPressUp(x, y);
			} else {
			    if (longPressRunnable != null) {
				removeCallbacks(longPressRunnable);
				longPressRunnable = null;
			    }
			    if (tapPending) {
				if (isWaitingDoubleTap()) {
				    if (singleTapRunnable == null) {
					singleTapRunnable = new SingleTapRunnable();
				    }
				    postDelayed(singleTapRunnable, ViewConfiguration.getDoubleTapTimeout());
				} else {
				    selectPageAt(x, y);
				}
					
			    } else {
				onTapUp(x, y);
			    }
			}
				
			// Every release snaps the strip back to a centred currentPage.
			dragging = false;
			scrollOffset = 0;
			doubleTapped = false;
			tapPending = false;
			touching = false;
			postInvalidate();
		    }
		    break;
		case MotionEvent.ACTION_DOWN:
		    {
			// A down arriving while a single tap is still queued turns that tap into a double tap.
			if (singleTapRunnable != null) {
			    removeCallbacks(singleTapRunnable);
			    singleTapRunnable = null;
			    doubleTapped = true;
			} else {
			    scheduleLongPress();
			    tapPending = true;
			}
		    }
		    touching = true;
		    downX = x;
		    downY = y;
		    break;
		case MotionEvent.ACTION_MOVE:
		    {
			// Each axis is checked separately against the scaled touch slop.
			boolean moved =
			    Math.abs(downX - x) > ViewConfiguration.get(getContext()).getScaledTouchSlop() ||
			    Math.abs(downY - y) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (moved) {
			    doubleTapped = false;
			}
			if (longPressed) {
			    onLongPressMove(x, y);
			    break;
			} else if (tapPending && moved) {
			    if (singleTapRunnable != null) {
				removeCallbacks(singleTapRunnable);
				singleTapRunnable = null;
			    }
			    if (longPressRunnable != null) {
				removeCallbacks(longPressRunnable);
			    }
			    // The drag is anchored at the down point, so the first drag step already includes
			    // the distance moved beyond the slop.
			    startDragFromTap(downX, downY);
			    tapPending = false;
			}
			// Once no tap is pending, this same move event scrolls the strip.
			if (!tapPending) {
			    onDrag(view, x, y);
			}
		    }
		    break;
		}

		return true;
	}
	
	public void selectPageAt(int x, int y) {
		int pageNo = -1;
		// Linear scan over the drawn spans; if none contains x, nothing is selected.
		for (PageSpan span : pageSpans) {
			if (x >= span.start && x <= span.end) {
				pageNo = span.page;
			}
		}
		if (pageNo == -1) {
			return;
		}
		
		// setPage clears the offset, then the listener hears both a scroll and a selection for the
		// new page.
		setPage(pageNo);
		if (this.listener != null)
		{
			listener.onPageScrolled(currentPage);
			listener.onPageSelected(currentPage);
		}
	}


	
	/**
	 * Draws triangle markers in the top and bottom bands at the centre, then the middle page, then
	 * neighbours outwards until the strip edges. With width 400, 100px thumbnails, gap 10 and
	 * offset 0, the middle page spans 150–250, the right neighbour starts at 260 and the left one
	 * at 40.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		synchronized(this) {
		    PluginView view = getView();
		    // Reset so the cursor appears only if the reader's page is among the thumbnails drawn
		    // this pass.
		    cursorWidth = -1;
			final int width = getWidth();
			final int height = getHeight();
			final int top = getHeight()*marginPercent/100;
			final Path p = new Path();

			// Draw top marker
			p.moveTo(width/2, top-2);
			p.lineTo(width/2-top/4, 1);
			p.lineTo(width/2+top/4, 1);
			p.lineTo(width/2, top-2);
			
			// Draw bottom marker
			p.moveTo(width/2, height - top + 2);
			p.lineTo(width/2-top/4, height-1);
			p.lineTo(width/2+top/4, height-1);
			p.lineTo(width/2, height - top + 2);

			canvas.drawPath(p, backgroundPaint);
	
			// Draw middle page
			int middleIdx = currentPage;
			Bitmap bitmap = thumbnails.getThumbnail(middleIdx);
			int x = width/2 - bitmap.getWidth()/2 + scrollOffset;

			pageSpans.clear();
			drawPage(view, canvas, x, middleIdx);
			
			// draw pages to the left of the middle one
			int leftIdx = middleIdx - 1;
			boolean left = leftIdx < 0;
			x = left ? x : x - thumbnails.getThumbnail(leftIdx).getWidth() - gap;
			while (!left) {
				drawPage(view, canvas, x, leftIdx);
				leftIdx--;
				x = (leftIdx < 0) ? x : x - thumbnails.getThumbnail(leftIdx).getWidth() - gap;
				// Stops before drawing a page that would end left of x = 0, or when there are no
				// earlier pages.
				left = leftIdx < 0 || (x + thumbnails.getThumbnail(leftIdx).getWidth()) < 0;
			}
			
			// draw pages to the right of the middle one
			int rightIdx = currentPage + 1;
			boolean right = rightIdx >= view.getDocument().getPageCount();
			x = width/2 + bitmap.getWidth()/2 + gap + scrollOffset;
			while (!right) {
				drawPage(view, canvas, x, rightIdx);
				x = x + thumbnails.getThumbnail(rightIdx).getWidth() + gap;
				rightIdx++;
				// Stops after the last page or once the next start lies beyond the right edge.
				right = rightIdx >= view.getDocument().getPageCount() || x >= width;
			}
			
			if (cursorWidth != -1) {
				drawCursor(view, canvas, cursorX, cursorWidth);
			}
		}
	}

	private class PageSpan {
		public final int start;
		public final int end;
		public final int page;
		
		public PageSpan(int page, int start, int end) {
			this.start = start;
			this.end = end;
			this.page = page;
		}
	}
	
	public interface PageListener {
		public void onPageScrolled(int page);
		public void onPageSelected(int page);
	}

	public void setListener(PageListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Centres the strip on pageNo with no offset and schedules a redraw.
	 */
	public void setPage(int pageNo) {
		currentPage = pageNo;
		scrollOffset = 0;

		HashSet<Integer> pageSet = new HashSet<Integer>();

		// Pages around the current one
		for (int i = pageNo-10; i <= pageNo+10; i++) {
			pageSet.add(i);
		}

			
		postInvalidate();
					
	}

	@Override
	public synchronized void redraw() {
		postInvalidate();
	}

}
