/*
 * Presents a titled list of text choices in a dialog built from the select_list layout, one row
 * per Item. Tapping a row first dismisses the dialog, then calls that Item's listener, if it has
 * one, with a null View, so listeners must not use the view argument. Touching outside the dialog
 * cancels it without calling any listener.
 */
package com.cybetec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cybetec.R;
import com.cybetec.module.application.Preferences;
import com.cybetec.util.device.DeviceUtils;

import java.util.List;

public class SelectDialog extends Dialog {
	private List<Item> mItems;

	public static class Item {
		public String title;
		public android.view.View.OnClickListener listener;

		public Item(String title, View.OnClickListener listener) {
			super();
			this.title = title;
			this.listener = listener;
		}
	}

	/**
	 * The same items list is read by the adapter through mItems and by the click handler, so it
	 * must not change while the dialog is shown.
	 */
	public SelectDialog(Context context, String title, final List<Item> items) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mItems = items;
		View view = LayoutInflater.from(getContext()).inflate(R.layout.select_list, null);

		ListView list = (ListView) view.findViewById(R.id.select_list);
		list.setAdapter(new ItemsAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				dismiss();

				Item item = items.get(position);
				if (item.listener != null) {
					item.listener.onClick(null);
				}
			}
		});

		TextView header = (TextView) view.findViewById(R.id.dialog_title);
		header.setText(title);

		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setCanceledOnTouchOutside(true);
		DeviceUtils.setWindowStatusBar(getWindow(), Preferences.getInstance().getStatusBar());
	}

	private class ItemsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A row's position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused, and only their title text is reset.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.select_list_item, parent, false);
			}

			Item item = (Item) getItem(position);
			TextView title = (TextView) convertView.findViewById(R.id.select_title);
			title.setText(item.title);
			return convertView;
		}
	}
}
