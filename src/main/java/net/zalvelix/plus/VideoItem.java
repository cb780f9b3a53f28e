package net.zalvelix.plus;

import android.graphics.Bitmap;

/**
 * One row of ThumbnailVideoList: a file in the recordings folder. The catalog is the title shown,
 * the sort key the file's full path, and the bitmap its thumbnail once made.
 */
public class VideoItem {
	private int id;
	private String name;
	private String catalog;
	private String sortKey;
	private Bitmap bitmap;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
