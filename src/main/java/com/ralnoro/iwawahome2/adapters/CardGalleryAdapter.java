/*
 * Supplies a gallery view with one image per entry of a bitmap array. Every item is drawn at a
 * fixed scale given to the constructor, with 1.0 as the default. At scale 1.0 the bitmap is set as
 * the image content; otherwise it is set as the view's background and the view is scaled by that
 * factor.
 */
package com.ralnoro.iwawahome2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnoro.iwawa.iwawahome_lite.R;

/**
 * The adapter that shows one bitmap per item, optionally scaled.
 *
 */

@SuppressLint("NewApi")
public class CardGalleryAdapter extends BaseAdapter {

	private Bitmap[] bitmaps;
	private Context  context;
	private LayoutInflater inflater;
	/**
	 * Applied to both axes of every item's view; 1.0 leaves items unscaled.
	 */
	private float           scale;

	public CardGalleryAdapter(Context context, Bitmap[] bitmaps) {
		super();
		this.context  = context;
		this.bitmaps = bitmaps;
		this.inflater = LayoutInflater.from(context);
		this.scale    = 1.0f;
	}

	public CardGalleryAdapter(Context context, Bitmap[] bitmaps, float scale) {
		super();
		this.context  = context;
		this.inflater = LayoutInflater.from(context);
		this.bitmaps = bitmaps;
		this.scale    = scale;
	}

	/**
	 * Swaps the array without notifying observers; the caller should call notifyDataSetChanged
	 * afterwards.
	 */
	public void setBimapS(Bitmap[] bitmaps) {
		this.bitmaps = bitmaps;
	}

	@Override
	public int getCount() {
		// The array must not be null, since its length is the item count.
		return this.bitmaps.length;
	}

	@Override
	public Object getItem(int index) {
		// Both the item and its id are just the position, because the bitmap array holds the data.
		return index;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {

		View view = null;
		ImageView imageView = null;

		// A fresh layout is inflated for every call, so convertView is never reused.
		view = inflater.inflate(R.layout.gallery_card_apps, null);
		imageView = (ImageView) view.findViewById(R.id.gallery_card_item_image);
		imageView.setScaleX(scale);
		imageView.setScaleY(scale);

		// A non-unit scale puts the bitmap in the background, so the bitmap fills the view before
		// the view is scaled.
		if (scale != 1.0f) {
			BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmaps[index]);
			imageView.setBackgroundDrawable(bitmapDrawable);

		} else {
			imageView.setImageBitmap(bitmaps[index]);
		}
		return imageView;
	}

}
