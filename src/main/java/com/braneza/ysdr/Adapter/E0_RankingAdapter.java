/*
 * Fills the rows of a ranking list from a list of USER records, reusing inflated rows through a
 * ViewHolder stored as the row's tag. Each row shows a medal image for ranks 1 to 3 or the rank
 * number otherwise, then the avatar, the nickname ("我" for the signed-in user) and one value
 * chosen by mStatus. Tapping a row whose user id is nonzero opens that user's profile. The adapter
 * keeps no copy of the list: getCount and getView read the public list field on every call.
 */
package com.braneza.ysdr.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.ZalteZaApp;
import com.braneza.ysdr.Activity.E0_RankingActivity;
import com.braneza.ysdr.Activity.E1_FriendRankingActivity;
import com.braneza.ysdr.Activity.E2_UserProfileActivity;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.protocol.USER;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Binds ranking rows. mStatus picks the value column: the speed and friend rankings show
 * fastest_speed, the challenge ranking challenge_num, the score ranking score.
 */
public class E0_RankingAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * Read directly by getCount and getView, so it must be non-null before the list view asks for
	 * its count.
	 */
	public List<USER> list = null;

	private LayoutInflater mInflater;
	/**
	 * Expected to be one of the status constants of E0_RankingActivity or
	 * E1_FriendRankingActivity; any other value sets no text on the value column.
	 */
	private int mStatus;

	public E0_RankingAdapter(
		Context context, List<USER> list, int status)
	{
		this.mContext = context;
		this.list = list;
		this.mStatus = status;
		this.mInflater = LayoutInflater.from(this.mContext);
	}
	
	@Override
	public int getCount()
	{
		return this.list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final USER user;
		ViewHolder holder;
		
		// A row is inflated only when no recycled view is offered; the holder saved as its tag
		// spares the findViewById lookups on reuse.
		if (convertView == null)
		{
			holder = new ViewHolder();
			
			convertView = mInflater.inflate(R.layout.e0_ranking_item, null);
			
			holder.mViewLl = (LinearLayout)convertView.findViewById(R.id.ranking_item_layout);
			holder.mPlaceTv = (TextView)convertView.findViewById(R.id.ranking_item_place);
			holder.mPlaceImageIv = (ImageView)convertView.findViewById(R.id.ranking_item_place_image);
			holder.mPlaceViewLl =  (LinearLayout)convertView.findViewById(R.id.ranking_item_place_view);
			holder.mAvatarIv = (ImageView)convertView.findViewById(R.id.ranking_item_avatar);
			holder.mNicknameTv = (TextView)convertView.findViewById(R.id.ranking_item_nickname);
			holder.mSpeedTv = (TextView)convertView.findViewById(R.id.ranking_item_fastest_speed);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		user = list.get(position);
		
		// Every branch sets the visibility of both place views, because a recycled row may still
		// carry the other style from its previous rank.
		if(user.ranking == 1){
			holder.mPlaceImageIv.setBackgroundResource(R.drawable.top_gold);
			holder.mPlaceTv.setVisibility(View.GONE);
			holder.mPlaceViewLl.setVisibility(View.VISIBLE);
		}else if(user.ranking == 2){
			holder.mPlaceImageIv.setBackgroundResource(R.drawable.top_silver);
			holder.mPlaceTv.setVisibility(View.GONE);
			holder.mPlaceViewLl.setVisibility(View.VISIBLE);
		}else if(user.ranking == 3){
			holder.mPlaceImageIv.setBackgroundResource(R.drawable.top_bronze);
			holder.mPlaceTv.setVisibility(View.GONE);
			holder.mPlaceViewLl.setVisibility(View.VISIBLE);
		}else{
			// The font shrinks as the rank gains digits: rank 57 gets 24, rank 350 gets 20, rank
			// 12000 gets 16; zero or negative ranks also fall under the first case.
			if(user.ranking < 100){
				holder.mPlaceTv.setTextSize(24);
			}else if(user.ranking >= 100 && user.ranking < 10000){
				holder.mPlaceTv.setTextSize(20);
			}else if(user.ranking >= 10000){
				holder.mPlaceTv.setTextSize(16);
			}
			holder.mPlaceTv.setVisibility(View.VISIBLE);
			holder.mPlaceViewLl.setVisibility(View.GONE);
			// Appending "" turns the int into text; setText with a bare int would be read as a
			// string resource id.
			holder.mPlaceTv.setText(user.ranking + "");
		}
		
		// An id of 0 marks a row without a real user: it gets the default head and "----" instead
		// of a value, and its click does nothing.
		if(user.id != 0){
			if (user.avatar != null) {
				// ImageLoader fetches the thumb asynchronously into the reused ImageView, using
				// the app's head-image options.
				ImageLoader.getInstance().displayImage(user.avatar.thumb, holder.mAvatarIv, ZalteZaApp.options_head);
			} else {
				holder.mAvatarIv.setImageResource(R.drawable.e1_head);
			}
			if (mStatus == E0_RankingActivity.FASTEST_SPEED) {
				holder.mSpeedTv.setText(user.fastest_speed + "");
			} else if (mStatus == E0_RankingActivity.SUCCESS_CHALLENGE) {
				holder.mSpeedTv.setText(user.challenge_num + "");
			} else if (mStatus == E0_RankingActivity.GET_SCORE) {
				holder.mSpeedTv.setText(user.score + "");
			} else if (mStatus == E1_FriendRankingActivity.FRIEND_FASTEST_SPEED) {
				holder.mSpeedTv.setText(user.fastest_speed + "");
			}
		}else{
			holder.mAvatarIv.setImageResource(R.drawable.e1_head);
			holder.mSpeedTv.setText("----");
		}
		
		// The session uid picks out the signed-in user's own row, which shows "我" instead of a
		// nickname.
		if(user.id == SESSION.getInstance().uid){
			holder.mNicknameTv.setText("我");
		}else{
			holder.mNicknameTv.setText(user.nickname);
		}
		
		// In the friend ranking the user's own row is highlighted. Otherwise odd and even ranks alternate
		// shades, e.g. rank 5 gets #44ffffff and rank 6 gets #22ffffff.
		if(mStatus == E1_FriendRankingActivity.FRIEND_FASTEST_SPEED && user.id == SESSION.getInstance().uid){
			holder.mViewLl.setBackgroundColor(Color.parseColor("#15000000"));
		}else{
			if(user.ranking % 2 == 1){
				holder.mViewLl.setBackgroundColor(Color.parseColor("#44ffffff"));
			}else{
				holder.mViewLl.setBackgroundColor(Color.parseColor("#22ffffff"));
			}
		}
		
		// Each bind sets a new listener that captures this row's user, replacing the one left from
		// the row's previous position.
		holder.mViewLl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (user.id != 0) {
                    Intent intent = new Intent(mContext, E2_UserProfileActivity.class);
                    intent.putExtra(E2_UserProfileActivity.USER_ID, user.id);
                    mContext.startActivity(intent);
            	}
            }
       });
		
		return convertView;
	}

    /**
     * Holds the view references of one inflated row; it is attached to the row with setTag and
     * read back on reuse.
     */
    class ViewHolder
    {
    	private LinearLayout mViewLl;
    	private TextView mPlaceTv;
    	private ImageView mPlaceImageIv;
    	private LinearLayout mPlaceViewLl;
        private ImageView mAvatarIv;
        private TextView mNicknameTv;
        private TextView mSpeedTv;
    }
}
