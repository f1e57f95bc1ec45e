package org.geometerplus.fbreader.plugin.base.document;

// A stand-in for a format renderer, which is not rebuilt here: the pages of this document are the
// image files of one folder in name order, their sizes and pixels read by BitmapFactory.

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import java.io.File;
import java.util.Arrays;

public class ImageFolderDocument extends Document {
	private final File[] pages;

	public ImageFolderDocument(String path) {
		pages = new File(path).listFiles();
		Arrays.sort(pages);
	}

	@Override
	public int getPageCount() {
		return pages.length;
	}

	@Override
	public Point getPageSize(int pageNo) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pages[pageNo].getPath(), options);
		return new Point(options.outWidth, options.outHeight);
	}

	@Override
	public void renderPage(int pageNo, Canvas canvas, RectF dst) {
		canvas.drawBitmap(BitmapFactory.decodeFile(pages[pageNo].getPath()), null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
	}
}
