/*
 * Builds the rows of a challenge category list, one row per CHALLENGE in the public list. Each row
 * shows a bundled picture for offline categories or a loaded thumbnail otherwise, plus a count
 * line and a hot or new tag. Tapping a row opens C1_ListActivity with that challenge's title, id
 * and offline flag.
 */
package com.braneza.ysdr.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.ZalteZaApp;
import com.braneza.ysdr.Activity.C1_ListActivity;
import com.braneza.ysdr.protocol.CHALLENGE;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class C0_SortAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	public List<CHALLENGE> list;

	public C0_SortAdapter(Context context, List<CHALLENGE> list) {
		mContext = context;
		this.list = list;
		mInflater = LayoutInflater.from(mContext);

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each position is its own view type, so a recycled row is only handed back for the same
	 * position it was built for.
	 */
	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1000;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A fresh row caches its child views in a ViewHolder stored as the view tag, so reuse
		// skips the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.c0_sort_item, null);
			holder.mView = (LinearLayout) convertView.findViewById(R.id.c0_sort_item_view);
			holder.mPhoto = (ImageView) convertView.findViewById(R.id.c0_sort_item_photo);
			holder.mTitle = (TextView) convertView.findViewById(R.id.c0_sort_item_title);
			holder.mText = (TextView) convertView.findViewById(R.id.c0_sort_item_text);
			holder.mTag = (TextView) convertView.findViewById(R.id.c0_sort_item_tag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CHALLENGE challenge = list.get(position);
		// Offline rows with a non-empty sn take their picture from bundled drawables; all others
		// load photo.thumb through the shared image loader, falling back to the default image when
		// photo or thumb is null.
		if (!challenge.sn.equals("") && challenge.offline == 1) {
			offlineImage(challenge.sn, holder.mPhoto);
			holder.mTitle.setText(challenge.title);
			// For total 10 and challenge_num 3 the line reads 10个挑战项目，已挑战3个.
			holder.mText.setText(challenge.total + "个挑战项目，已挑战" + challenge.challenge_num + "个");
		} else {
			if (challenge.photo != null && challenge.photo.thumb != null) {
				ImageLoader.getInstance().displayImage(challenge.photo.thumb, holder.mPhoto, ZalteZaApp.options);
			} else {
				holder.mPhoto.setImageResource(R.drawable.default_image);
			}
			holder.mTitle.setText(challenge.title);
			holder.mText.setText(challenge.total + "个挑战项目，已挑战" + challenge.challenge_num + "个");
		}
		// The hot tag wins over the new tag: isHot 1 shows 热 whether or not isNew is 1, isNew 1
		// alone shows 新, and neither hides the tag.
		if (challenge.isNew == 1) {
			holder.mTag.setVisibility(View.VISIBLE);
			if (challenge.isHot == 1) {
				holder.mTag.setText("热");
			} else {
				holder.mTag.setText("新");
			}
		} else {
			if (challenge.isHot == 1) {
				holder.mTag.setVisibility(View.VISIBLE);
				holder.mTag.setText("热");
			} else {
				holder.mTag.setVisibility(View.GONE);
			}
		}

		// The listener is set on every bind so that it captures the challenge of the current
		// position.
		holder.mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, C1_ListActivity.class);
				intent.putExtra(C1_ListActivity.TITLE, challenge.title);
				intent.putExtra(C1_ListActivity.CHALLENGE_ID, challenge.id);
				intent.putExtra(C1_ListActivity.IS_OFFLINE, challenge.offline);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Maps each known offline sn to its bundled drawable; an sn matching none of them leaves the
	 * ImageView's current image unchanged.
	 */
	public void offlineImage(String sn, ImageView image) {
		if (sn.equals("kewen")) {
			image.setImageResource(R.drawable.c0_sort1);

		} else if (sn.equals("sydc")) {
			image.setImageResource(R.drawable.c0_sort2);
		} else if (sn.equals("zwxy")) {
			image.setImageResource(R.drawable.c0_sort3);
		} else if (sn.equals("kgzw")) {
			image.setImageResource(R.drawable.c0_sort4);
		} else if (sn.equals("cygj")) {
			image.setImageResource(R.drawable.c0_sort5);
		} else if (sn.equals("wldz")) {
			image.setImageResource(R.drawable.c0_sort6);
		} else if (sn.equals("putaopi")) {
			image.setImageResource(R.drawable.c0_sort7);
		} else if (sn.equals("stjsz")) {
			image.setImageResource(R.drawable.c0_sort8);
		} else if (sn.equals("chunwan")) {
			image.setImageResource(R.drawable.c0_sort9);
		}
	}

	/**
	 * Child views of one row, looked up once when the row is inflated.
	 */
	class ViewHolder {
		private LinearLayout mView;
		private ImageView mPhoto;
		private TextView mTitle;
		private TextView mText;
		private TextView mTag;
	}
}
