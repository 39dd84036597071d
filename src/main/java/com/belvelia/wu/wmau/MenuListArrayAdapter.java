/*
 * Binds MenuListRow items to a row layout chosen by resource id. It reuses convertView when the
 * list passes one and inflates otherwise, then sets each row's icon and text; a 0 icon hides the
 * image.
 */
package com.belvelia.wu.wmau;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 設定メニューのリスト表示用Adapter.
 */
public class MenuListArrayAdapter extends ArrayAdapter<MenuListRow> {

	private int resourceId;
	private LayoutInflater inflater;

	public MenuListArrayAdapter(Context context, int resource, List<MenuListRow> objects) {
		super(context, resource, objects);
		resourceId = resource;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated without a parent, so the root layout params from the XML are ignored.
			view = inflater.inflate(resourceId, null);
		}

		MenuListRow row = getItem(position);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView_menuIcon);
		TextView textView = (TextView) view.findViewById(R.id.textView_menuString);

		// アイコン0の行はアイコンを表示しない
		if (row.getIcon() != 0) {
			imageView.setImageResource(row.getIcon());
			// Both branches set visibility because a recycled view may come from a row that hid
			// its icon.
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.INVISIBLE);
		}
		textView.setText(row.getText());

		return view;
	}
}
