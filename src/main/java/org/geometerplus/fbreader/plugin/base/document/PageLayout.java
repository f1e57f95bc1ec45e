/*
 * Each layout is computed anew by Document.getPageLayout and fits the content into the view by the
 * smaller of the two axis ratios.
 */
package org.geometerplus.fbreader.plugin.base.document;

/**
 * Where a page's content (its size less the margins) stands in the reader view: fitted whole,
 * aspect kept and centred, with the blank space on each side as offsets, all in view pixels.
 */
public class PageLayout {
	private final int width;
	private final int leftOffset;
	private final int rightOffset;
	private final int topOffset;
	private final int bottomOffset;

	public PageLayout(int viewWidth, int viewHeight, float contentWidth, float contentHeight) {
		// The smaller ratio makes the content fit both ways: 88 x 120 in a 480 x 800 view gives
		// min(5.45, 6.67), so the content is 480 x 655.
		float scale = Math.min(viewWidth/contentWidth, viewHeight/contentHeight);
		width = Math.round(contentWidth*scale);
		int height = Math.round(contentHeight*scale);
		leftOffset = (viewWidth - width)/2;
		rightOffset = viewWidth - width - leftOffset;
		topOffset = (viewHeight - height)/2;
		// The bottom takes the remainder, so an odd gap such as 800 - 655 = 145 splits as 72 above
		// and 73 below, and the parts always sum to viewHeight.
		bottomOffset = viewHeight - height - topOffset;
	}

	public int getWidth() {
		return width;
	}

	public int getLeftOffset() {
		return leftOffset;
	}

	public int getRightOffset() {
		return rightOffset;
	}

	public int getTopOffset() {
		return topOffset;
	}

	public int getBottomOffset() {
		return bottomOffset;
	}
}
