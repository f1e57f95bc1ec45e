/*
 * Lets a thumbnail strip get a cache of page thumbnails and be told when to redraw.
 */
package org.geometerplus.fbreader.plugin.base.document;

public interface ThumbnailHost {
	public Document.ThumbnailCache getThumbnailCache(int height, ThumbnailHostListener listener);

	public interface ThumbnailHostListener {
		public void redraw();
	}
}
