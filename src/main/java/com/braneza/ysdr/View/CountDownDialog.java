/*
 * Builds a dialog from the count_down_view layout, looks up its views once when it is constructed,
 * and fills the tips line with a random tip read from the local TIPS table. Callers then switch it
 * to its counting state with startCountDown and use its public views directly.
 */
package com.braneza.ysdr.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.external.activeandroid.query.Select;
import com.braneza.ysdr.protocol.TIPS;

import java.util.List;
import java.util.Random;

public class CountDownDialog extends Dialog {

	private Context mContext;
	public TextView mCountTextView;
	public TextView mStartRecordTextView;
	private CountDownTimer mCountDownTimer;
	private LinearLayout mRecordLayout;
	public LinearLayout mStarVoice;
	public LinearLayout mBackLayout;
	public ImageView mStarIcon;
	public TextView mStarFrom;
	private TextView mTips;

	public CountDownDialog(Context context) {
		super(context);
		this.mContext = context;
		init(context);
	}
	
	public CountDownDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		init(context);
	}
	
	protected CountDownDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.mContext = context;
		init(context);
	}
	
	/**
	 * Every constructor ends here. The context is cast to Activity to get its inflater, so any
	 * other kind of Context throws ClassCastException. The tip is picked once for each dialog, not
	 * each time it is shown.
	 */
	public void init(Context context) {
		LayoutInflater factory = ((Activity) context).getLayoutInflater();
		final View entryView = factory.inflate(R.layout.count_down_view, null);
		setContentView(entryView);
		
		mCountTextView = (TextView) entryView.findViewById(R.id.count_text);
		mRecordLayout = (LinearLayout) entryView.findViewById(R.id.record_layout);
		mStartRecordTextView = (TextView) entryView.findViewById(R.id.start_record);
		mStarVoice = (LinearLayout) entryView.findViewById(R.id.star_voice);
		mBackLayout = (LinearLayout) entryView.findViewById(R.id.topview_back);
		mStarIcon = (ImageView) entryView.findViewById(R.id.star_voice_icon);
		mStarFrom = (TextView) entryView.findViewById(R.id.star_voice_from);
		mTips = (TextView) entryView.findViewById(R.id.tips);
		mTips.setText(getTips());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	public void startCountDown() {
		mCountTextView.setVisibility(View.VISIBLE);
    	// INVISIBLE rather than GONE keeps the hidden views' space, so the layout does not shift
    	// while the count is shown.
    	mRecordLayout.setVisibility(View.INVISIBLE);
    	mTips.setVisibility(View.INVISIBLE);
	}
	
	// Picks a random stored tip, or an empty string when none are stored
	public String getTips() {
		String text = "";
		// Reads every stored tip. nextInt(size) then gives an index from 0 to size-1, so three
		// tips give 0, 1 or 2.
		List<TIPS> list = new Select().from(TIPS.class).execute();
		if (list.size() > 0) {
			Random rd = new Random();
			int n = rd.nextInt(list.size());
			text = list.get(n).text;
		}
		return text;
	}
}
