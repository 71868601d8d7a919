/*
 * Shows achievements as rows of three icons, with row p drawing list items 3p, 3p+1 and 3p+2.
 * Icons load through the shared ImageLoader with the app's achievementOptions, and tapping one
 * opens the detail screen with that achievement and the obtained flag given at construction.
 */
package com.braneza.ysdr.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.ZalteZaApp;
import com.braneza.ysdr.Activity.D1_AchievementDetailActivity;
import com.braneza.ysdr.protocol.ACHIEVEMENT;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class D0_AchievementAdapter extends BaseAdapter
{
	private Context mContext;
	private LayoutInflater mInflater;
	public List<ACHIEVEMENT> list;
	/**
	 * Passed on to the detail screen with each tap; the adapter itself never branches on it.
	 */
	private boolean mIsObtained;

	public D0_AchievementAdapter(Context context, List<ACHIEVEMENT> list, boolean isObtained)
	{
		mContext = context;
		mIsObtained = isObtained;
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Rows are the item count divided by three, rounded up: 7 items give 7 / 3 = 2 plus 1 for the
	 * remainder, so 3 rows, while 6 items give exactly 2.
	 */
	@Override
	public int getCount()
	{
		if(list.size() % 3 > 0){
			return list.size() / 3 + 1;
		}else{
			return list.size() / 3;
		}
	}

	/**
	 * Returns the row index, not an ACHIEVEMENT.
	 */
	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Each row is its own view type, so a recycled row view returns only to the same row; the row
	 * count never exceeds list.size(), so these types stay below getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		// At least one type is reported, even for an empty list.
		if(list != null){
			return Math.max(1, list.size());
		}else{
			return 0;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.d0_achievement_item, null);

			holder.mIconOne = (ImageView) convertView.findViewById(R.id.d0_achievement_icon1);
			holder.mIconTwo = (ImageView) convertView.findViewById(R.id.d0_achievement_icon2);
			holder.mIconThree = (ImageView) convertView.findViewById(R.id.d0_achievement_icon3);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A slot is filled only if its index exists; in the last row, slots past the end keep what
		// the inflated layout shows. A null icon makes the slot INVISIBLE, which keeps its space
		// so the other icons stay in their columns.
		if(position * 3 < list.size()){
			final ACHIEVEMENT  achievement1 = list.get(position * 3);
			// 成就
			if(achievement1.icon != null){
				holder.mIconOne.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(achievement1.icon.thumb, holder.mIconOne, ZalteZaApp.achievementOptions);
			}else{
				holder.mIconOne.setVisibility(View.INVISIBLE);
			}
			
			// The detail screen gets the achievement plus mIsObtained; mContext must be an
			// Activity for the transition cast.
			holder.mIconOne.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(mContext, D1_AchievementDetailActivity.class);
					intent.putExtra(D1_AchievementDetailActivity._ACHIEVEMENT, achievement1);
					intent.putExtra(D1_AchievementDetailActivity._FLAG, mIsObtained);
					mContext.startActivity(intent);
					((Activity)mContext).overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
				}
			});
		}
		
		// Second column, index 3p + 1, handled like the first.
		if((position * 3 + 1) < list.size()){
			final ACHIEVEMENT  achievement2 = list.get(position * 3 + 1);
			// 成就
			if(achievement2.icon != null){
				holder.mIconTwo.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(achievement2.icon.thumb, holder.mIconTwo, ZalteZaApp.achievementOptions);
			}else{
				holder.mIconTwo.setVisibility(View.INVISIBLE);
			}
			
			holder.mIconTwo.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(mContext, D1_AchievementDetailActivity.class);
					intent.putExtra(D1_AchievementDetailActivity._ACHIEVEMENT, achievement2);
					intent.putExtra(D1_AchievementDetailActivity._FLAG, mIsObtained);
					mContext.startActivity(intent);
					((Activity)mContext).overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
				}
			});
		}
		
		// Third column, index 3p + 2, handled the same way.
		if((position * 3 + 2) < list.size()){
			final ACHIEVEMENT  achievement3 = list.get(position * 3 + 2);
			// 成就
			if(achievement3.icon != null){
				holder.mIconThree.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(achievement3.icon.thumb, holder.mIconThree, ZalteZaApp.achievementOptions);
			}else{
				holder.mIconThree.setVisibility(View.INVISIBLE);
			}
			
			holder.mIconThree.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(mContext, D1_AchievementDetailActivity.class);
					intent.putExtra(D1_AchievementDetailActivity._ACHIEVEMENT, achievement3);
					intent.putExtra(D1_AchievementDetailActivity._FLAG, mIsObtained);
					mContext.startActivity(intent);
					((Activity)mContext).overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
				}
			});
		}

		return convertView;
	}

	/**
	 * Holds the three icon slots of one row view, stored in its tag.
	 */
	class ViewHolder
	{
		private ImageView mIconOne;
		private ImageView mIconTwo;
		private ImageView mIconThree;
	}
}
