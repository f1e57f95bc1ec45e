/*
 * Opens the folder named by the launching intent's data as the book, sets the four margin
 * percentages from the intent extras (0 when an extra is absent) and hands the document to the
 * reader view. The thumbnail strip then reports pages back through the two listener methods: a
 * scrolled page sets the window title, and a selected page turns the reader to it.
 */
package org.geometerplus.fbreader.plugin.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.geometerplus.fbreader.plugin.base.document.Document;
import org.geometerplus.fbreader.plugin.base.document.ImageFolderDocument;
import org.geometerplus.fbreader.plugin.base.reader.PluginView;
import org.geometerplus.fbreader.plugin.base.reader.ThumbnailView;

/** Started by the host reader app with the book as the intent's data. */
public class ReaderActivity extends Activity implements ThumbnailView.PageListener {
	private PluginView pluginView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The intent must carry data, whose path names the folder of pages.
		Document document = new ImageFolderDocument(intent.getData().getPath());
		Document.PageMargins margins = document.getMargins();
		margins.left = intent.getIntExtra("left", 0);
		margins.top = intent.getIntExtra("top", 0);
		margins.right = intent.getIntExtra("right", 0);
		margins.bottom = intent.getIntExtra("bottom", 0);

		setContentView(R.layout.reader);
		pluginView = findViewById(R.id.plugin_view);
		pluginView.setDocument(document);
		((ThumbnailView) findViewById(R.id.thumbnails)).setListener(this);
		// Sets the title before any scroll happens, so a seven-page book opens titled "1 / 7".
		onPageScrolled(0);
	}

	public PluginView getPluginView() {
		return pluginView;
	}

	@Override
	public void onPageScrolled(int page) {
		// Pages are counted from 0, so page 0 of 7 reads "1 / 7".
		setTitle((page + 1) + " / " + pluginView.getDocument().getPageCount());
	}

	@Override
	public void onPageSelected(int page) {
		pluginView.gotoPage(page);
	}
}
