/*
 * Fills the rows of a message list from MESSAGE records, reusing inflated rows through a
 * ViewHolder kept as the row's tag. Each row shows the creation time as relative text from
 * TimeUtil.timeAgo and the message content. TEXT messages, and any type other than LINK, do
 * nothing when tapped.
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

import com.ZalteZa.Utils.TimeUtil;
import com.braneza.ysdr.Activity.J0_MasterActivity;
import com.braneza.ysdr.protocol.ENUM_MESSAGE_TYPE;
import com.braneza.ysdr.protocol.MESSAGE;

import java.util.List;

/**
 * Binds message rows. LINK messages show a right-side icon and open their url in J0_MasterActivity
 * when tapped.
 */
public class I0_MessageAdapter extends BaseAdapter
{
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Read directly by getCount and getView, so it must be non-null and changes to it show on the
	 * next redraw.
	 */
	public List<MESSAGE> list = null;

	public I0_MessageAdapter(Context context, List<MESSAGE> list)
	{
		this.mContext = context;
		this.list = list;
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
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final MESSAGE message;
		ViewHolder holder;
		
		// Inflation happens only without a recycled view; reused rows take their holder from the
		// tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			
			convertView = mInflater.inflate(R.layout.i0_message_item, null);
			holder.mView = (LinearLayout)convertView.findViewById(R.id.message_item_view);
			holder.mTime = (TextView)convertView.findViewById(R.id.message_item_time);
			holder.mContent = (TextView)convertView.findViewById(R.id.message_item_cont);
			holder.mRightIcon = (ImageView)convertView.findViewById(R.id.message_item_rigth_icon);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		message = list.get(position);
		
		holder.mTime.setText(TimeUtil.timeAgo(message.created_at));
		holder.mContent.setText(message.content);
		// INVISIBLE rather than GONE keeps the icon's space in the layout, so non-link rows keep
		// the same width for their content.
		if(message.type == ENUM_MESSAGE_TYPE.LINK.value()){
			holder.mRightIcon.setVisibility(View.VISIBLE);
		}else{
			holder.mRightIcon.setVisibility(View.INVISIBLE);
		}
		
        // Rebound on every bind so the listener captures this row's message rather than the one
        // the recycled row showed before.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (message.type == ENUM_MESSAGE_TYPE.LINK.value()) {
                    Intent intent = new Intent(mContext, J0_MasterActivity.class);
                    intent.putExtra(J0_MasterActivity.WEBURL, message.url);
                    mContext.startActivity(intent);
            	}else if(message.type == ENUM_MESSAGE_TYPE.TEXT.value()){

            	}
            }
       });
		return convertView;
	}

    class ViewHolder
    {
    	private LinearLayout mView;
        private TextView mTime;
        private TextView mContent;
        private ImageView mRightIcon;
    }
}
