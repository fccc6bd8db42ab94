/*
 * Shows one row per entry of PromoApp's arrays, with the same logo in every row, and on a tap
 * builds a market details intent for that row's package. The intent is not started here: it goes,
 * with the package name, to the listener set through setOnActionClickListener, so the owner
 * decides how to start it.
 */
package com.pellevan.XnRetroBase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

// Lists the other apps that PromoApp names; a tap hands the store intent to the listener
public class AdListView extends ListView {

	public interface OnActionClickListener {
		void onStartIntent(String pack, Intent intent);
	}

	private OnActionClickListener mListener;

	public AdListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(new BaseAdapter() {
			// The row count comes from mPackage alone, so mAppName and mTextId must hold at least
			// as many entries or getView fails on the last rows.
			public int getCount() {
				return PromoApp.mPackage.length;
			}

			public Object getItem(int position) {
				return PromoApp.mPackage[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				// A recycled row keeps its inflated layout, and only the icon and texts are set
				// again for the new position.
				if (view == null)
					view = LayoutInflater.from(getContext()).inflate(R.layout.app_promo, parent, false);
				((ImageView)view.findViewById(R.id.adIcon)).setImageResource(R.drawable.logo);
				((TextView)view.findViewById(R.id.adText1)).setText(PromoApp.mAppName[position]);
				((TextView)view.findViewById(R.id.adText2)).setText(PromoApp.mTextId[position]);
				return view;
			}
		});
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String pack = PromoApp.mPackage[position];
				if (mListener != null)
					mListener.onStartIntent(pack, new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse("market://details?id=" + pack)));
			}
		});
	}

	public void setOnActionClickListener(OnActionClickListener listener) {
		mListener = listener;
	}
}
