/*
 * Presents a short bitmap array as an effectively endless wheel of items. Each item shows a fixed
 * pillar image and a gondola image taken from the array, cycling by position. Clicks and long
 * clicks on a gondola report the raw adapter position to a GondolaItemListener, which must be set
 * before the user touches the wheel.
 */
package com.ralnoro.iwawahome2.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnoro.iwawa.iwawahome_lite.R;

/**
 * The endless wheel adapter showing a pillar and a gondola image per item.
 */
public class WheelAdapter extends BaseAdapter {

	private Bitmap[] bitmaps;
	private LayoutInflater inflater;
	private Context context;

	public WheelAdapter(Context context,Bitmap[] bitmaps) {
		this.inflater = LayoutInflater.from(context);
		this.bitmaps = bitmaps;
		this.context = context;
	}

	// Listener notified on click and long click of a gondola
	private GondolaItemListener listener;

	/**
	 * The listener is dereferenced directly in the click handlers, so it must be set before any
	 * gondola can be tapped.
	 */
	public void setOnGondolaItemListener(GondolaItemListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// Reports Integer.MAX_VALUE items so the list appears endless; real data repeats through
		// the modulo in getView.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		WheelViewHolder vHolder;

		// Inflates and finds views only for a new row; recycled rows take their holder from the
		// view tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gallery_home_wheel_item,
					null);
			vHolder = new WheelViewHolder();
			vHolder.pillarView = (ImageView) convertView
					.findViewById(R.id.gallery_wheel_item_pillars);
			vHolder.gondolaView = (ImageView) convertView
					.findViewById(R.id.gallery_wheel_item_gondolas);
			convertView.setTag(vHolder);
		} else {
			vHolder = (WheelViewHolder) convertView.getTag();
		}
		vHolder.pillarView.setImageResource(R.drawable.gondolas_huadongtiao);

		// Cycles through the array; with 5 bitmaps, position 12 shows bitmaps[12 % 5] =
		// bitmaps[2]. The array must be non-empty, or the modulo divides by zero.
		vHolder.gondolaView.setImageBitmap(bitmaps[position % bitmaps.length]);

		// Listeners are replaced on every bind because recycled views must report the position
		// they currently show, not the one they were created for.
		vHolder.gondolaView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSelect(position);
			}
		});

		vHolder.gondolaView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Reports the raw position, not the bitmap index; the receiver applies the modulo
				// itself if it needs one.
				listener.onlong(position);
				return true;
			}
		});
		vHolder.gondolaView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so the click and long-click
				// listeners still receive it.
				return false;
			}
		});

		return convertView;
	}

	class WheelViewHolder {
		ImageView pillarView;
		ImageView gondolaView;
	}
	
	/**
	 * Callbacks for a single click and a long click on a gondola.
	 *
	 */
	public interface GondolaItemListener {
		void onSelect(int index);
		void onlong(int index);
	}

}
