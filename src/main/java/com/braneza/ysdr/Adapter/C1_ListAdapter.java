/*
 * Renders a list of skill topics (TOPIC) as rows showing the number, title, required speed and
 * time limit, and switches each row between a locked, an unlocked-but-unchallenged and a
 * challenged layout. A caller invokes init with a row position and a baseline TOPIC; the next
 * getView for that row compares speeds and may replay the star animation. startAnimation can then
 * flag the following row in isUnlock and call notifyDataSetChanged, so that row's next getView
 * plays the unlock sequence. The shared duration field delays that sequence until the stars
 * finish. Taps on a row's text open the challenge, friend-ranking or address-association screens.
 */
package com.braneza.ysdr.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.braneza.ysdr.Activity.C3_ChallengeActivity;
import com.braneza.ysdr.Activity.C5_AssociateAddressActivity;
import com.braneza.ysdr.Activity.E1_FriendRankingActivity;
import com.braneza.ysdr.protocol.TOPIC;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class C1_ListAdapter extends BaseAdapter
{
	private Context mContext;
	private LayoutInflater mInflater;
	public List<TOPIC> list;
	/**
	 * Built by init with true only at the row whose star animation may still play; getView sets it
	 * back to false once handled. It stays null until init is first called, which getView checks.
	 */
	private Map<Integer, Boolean> isSelected;
	/**
	 * Baseline topic passed to init: its average_speed is compared with the row's topic, and its
	 * is_challenge gates the automatic unlock of the next row.
	 */
	private TOPIC mTopic;
	/**
	 * Built by initNextItem with true only at the row whose unlock animation is pending; null
	 * until then.
	 */
	private Map<Integer, Boolean> isUnlock;
	/**
	 * Extra delay in ms added to every unlock timer, set to star_level * 500 so the unlock waits
	 * for the star chain; it is 0 until startAnimation sets it and then keeps its last value.
	 */
	private int duration;
	public int mIndex;
	public boolean mIsAssociated;

	public C1_ListAdapter(Context context, List<TOPIC> list, boolean isAssociated, int index)
	{
		this.mContext = context;
		this.list = list;
		this.mIndex = index;
		this.mIsAssociated = isAssociated;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Each call builds a new map, so only one row is pending at a time; the keys cover the list
	 * size at the moment of the call.
	 */
	public void init(int position, TOPIC topic)
	{
		mTopic = topic;
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < list.size(); i++)
		{
			if (i == position)
			{
				isSelected.put(i, true);
			}
			else
			{
				isSelected.put(i, false);
			}
		}
	}

	/**
	 * Same pattern as init, for the unlock animation: only position maps to true.
	 */
	private void initNextItem(int position)
	{
		isUnlock = new HashMap<Integer, Boolean>();
		for (int i = 0; i < list.size(); i++)
		{
			if (i == position)
			{
				isUnlock.put(i, true);
			}
			else
			{
				isUnlock.put(i, false);
			}
		}
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Each position is its own view type, so a recycled row view is handed back only to the
	 * position it was built for, and its star or lock state, possibly mid-animation, never appears
	 * under another topic.
	 */
	@Override
	public int getItemViewType(int position)
	{
		return position;
	}

	/**
	 * Upper bound for the per-position view types above.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 1000;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		// Inflate and look up the child views once per row view; recycled views reuse the holder
		// stored in the tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.c1_list_item, null);

			holder.mView = (FrameLayout) convertView.findViewById(R.id.c1_list_item_view);
			holder.mNum = (TextView) convertView.findViewById(R.id.c1_list_item_num);
			holder.mTitle = (TextView) convertView.findViewById(R.id.c1_list_item_title);
			holder.mClaim = (TextView) convertView.findViewById(R.id.c1_list_item_claim);
			holder.mTime = (TextView) convertView.findViewById(R.id.c1_list_item_time);
			holder.mUnlockView = (FrameLayout) convertView.findViewById(R.id.c1_list_item_unlock_view);
			holder.mStarOne = (ImageView) convertView.findViewById(R.id.c1_list_item_star_one);
			holder.mStarTwo = (ImageView) convertView.findViewById(R.id.c1_list_item_star_tow);
			holder.mStarThree = (ImageView) convertView.findViewById(R.id.c1_list_item_star_three);
			holder.mResule = (TextView) convertView.findViewById(R.id.c1_list_item_result);
			holder.mIsChallenge = (TextView) convertView.findViewById(R.id.c1_list_item_ischallenge);
			holder.mFriendsRanking = (TextView) convertView.findViewById(R.id.c1_list_item_friends_ranking);
			holder.mLockView = (LinearLayout) convertView.findViewById(R.id.c1_list_item_lock_view);
			holder.mBlackView = (ImageView) convertView.findViewById(R.id.c1_list_item_black_view);
			holder.mLockIcon = (ImageView) convertView.findViewById(R.id.c1_list_item_lock_icon);
			holder.mLockText = (TextView) convertView.findViewById(R.id.c1_list_item_lock_text);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// The displayed number is one-based: position 0 shows 1.
		final TOPIC topic = list.get(position);
		// 技能编号
		holder.mNum.setText((position + 1) + "");
		// 技能标题
		holder.mTitle.setText(topic.title);
		// 技能要求
		holder.mClaim.setText("要求：" + topic.claim + "字/分");
		// 计时
		holder.mTime.setText(topic.challenge_time + "秒");

		// 判断技能是否解锁
		if (topic.is_unlock == 1)
		{
			// Unlocked: enable the row and show its content, hiding the lock view and the dark
			// overlay.
			holder.mView.setEnabled(true);
			holder.mUnlockView.setVisibility(View.VISIBLE);
			holder.mLockView.setVisibility(View.GONE);
			holder.mBlackView.setVisibility(View.GONE);
			// 判断技能是否挑战过
			if (topic.is_challenge == 1)
			{
				holder.mResule.setVisibility(View.VISIBLE);
				holder.mIsChallenge.setVisibility(View.GONE);

				// 星级
				if (topic.star_level == 0)
				{
					// Levels 0 to 3 light that many yellow stars from the left; any other value
					// leaves the images as they were.
					holder.mStarOne.setImageResource(R.drawable.c1_star_grey);
					holder.mStarTwo.setImageResource(R.drawable.c1_star_grey);
					holder.mStarThree.setImageResource(R.drawable.c1_star_grey);
				}
				else if (topic.star_level == 1)
				{
					holder.mStarOne.setImageResource(R.drawable.c1_star_yellow);
					holder.mStarTwo.setImageResource(R.drawable.c1_star_grey);
					holder.mStarThree.setImageResource(R.drawable.c1_star_grey);
				}
				else if (topic.star_level == 2)
				{
					holder.mStarOne.setImageResource(R.drawable.c1_star_yellow);
					holder.mStarTwo.setImageResource(R.drawable.c1_star_yellow);
					holder.mStarThree.setImageResource(R.drawable.c1_star_grey);
				}
				else if (topic.star_level == 3)
				{
					holder.mStarOne.setImageResource(R.drawable.c1_star_yellow);
					holder.mStarTwo.setImageResource(R.drawable.c1_star_yellow);
					holder.mStarThree.setImageResource(R.drawable.c1_star_yellow);
				}

				// Runs only for the row given to init. The first clause is true when the speed did
				// not rise; the second is false only when both speeds are 0. So 20 against a
				// baseline of 25 skips the animation, 30 against 25 plays it, and 0 against 0 also
				// plays it. In every case the flag is cleared so later redraws don't replay it.
				if (isSelected != null && isSelected.get(position))
				{
					// 速度没有提高时不播放星级动画
					if (topic.average_speed <= mTopic.average_speed && (topic.average_speed != 0 || topic.average_speed != mTopic.average_speed))
					{
						isSelected.put(position, false);
					}
					else
					{
						startAnimation(topic, holder.mStarOne, holder.mStarTwo, holder.mStarThree, position);
						isSelected.put(position, false);
					}
				}

				// 挑战结果
				if (topic.result.equals(""))
				{
					// An empty result string is replaced by a poor-network message.
					holder.mResule.setText("您当前网络状态不佳，无法查看挑战结果");
				}
				else
				{
					holder.mResule.setText(topic.result);
				}

				// 判断是好友还是游客的显示
				if (mIsAssociated)
				{
					// 好友排名
					if (topic.friends_ranking == 0)
					{
						// A ranking of 0 is treated as unavailable and shows a poor-network
						// message.
						holder.mFriendsRanking.setText("您当前网络状态不佳，无法查看好友排名");
					}
					else
					{
						holder.mFriendsRanking.setText("好友排名第" + topic.friends_ranking + "名");
					}
					holder.mFriendsRanking.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View view)
						{
							// The topic goes to the ranking screen; mContext must be an Activity
							// for the transition cast below.
							Intent it = new Intent(mContext, E1_FriendRankingActivity.class);
							it.putExtra(E1_FriendRankingActivity.TOPIC_DATA, topic);
							mContext.startActivity(it);
							((Activity) mContext).overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
						}
					});
				}
				else
				{
					// Without an association, the text invites finding friends and a tap opens the
					// association screen.
					holder.mFriendsRanking.setText("还没有好友，快去寻找小伙伴吧！");
					holder.mFriendsRanking.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View view)
						{
							Intent intent = new Intent(mContext, C5_AssociateAddressActivity.class);
							mContext.startActivity(intent);
							((Activity) mContext).overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
						}
					});
				}
			}
			else
			{
				// Not yet challenged: hide the result, show the challenge prompt and grey all
				// stars; a tap starts the challenge screen with this topic.
				holder.mResule.setVisibility(View.GONE);
				holder.mIsChallenge.setVisibility(View.VISIBLE);
				holder.mFriendsRanking.setText("还没有挑战过，快去挑战吧！");
				holder.mFriendsRanking.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View view)
					{
						Intent it = new Intent(mContext, C3_ChallengeActivity.class);
						it.putExtra(C3_ChallengeActivity.TOPIC_DATA, topic);
						mContext.startActivity(it);
					}
				});

				// 星级
				holder.mStarOne.setImageResource(R.drawable.c1_star_grey);
				holder.mStarTwo.setImageResource(R.drawable.c1_star_grey);
				holder.mStarThree.setImageResource(R.drawable.c1_star_grey);
			}
		}
		else
		{
			// Locked: the row is disabled and covered by the lock view and the dark overlay.
			holder.mView.setEnabled(false);
			holder.mUnlockView.setVisibility(View.GONE);
			holder.mLockView.setVisibility(View.VISIBLE);
			holder.mBlackView.setVisibility(View.VISIBLE);
		}

		// 判断解锁动画是否启动
		if (isUnlock != null && isUnlock.get(position))
		{
			startAnimationUnlock(holder, topic);
			isUnlock.put(position, false);
		}

		return convertView;
	}

	/**
	 * 星级动画
	 * 
	 * @param topic
	 * @param one
	 * @param two
	 * @param three
	 * @param position
	 */
	private void startAnimation(final TOPIC topic, final ImageView one, final ImageView two, final ImageView three, final int position)
	{
		// Stars start grey so the chain below visibly lights them one by one.
		one.setImageResource(R.drawable.c1_star_grey);
		two.setImageResource(R.drawable.c1_star_grey);
		three.setImageResource(R.drawable.c1_star_grey);
		// A Handler built without a Looper binds to the current thread; getView runs on the UI
		// thread, so the delayed view changes land there, 500 ms after this call.
		final Handler mHandlerStar = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				if (topic.star_level == 1)
				{
					one.setImageResource(R.drawable.c1_star_yellow);
					Animation adim = AnimationUtils.loadAnimation(mContext, R.anim.program_scale);
					one.startAnimation(adim);
				}
				else if (topic.star_level == 2)
				{
					one.setImageResource(R.drawable.c1_star_yellow);
					Animation adim = AnimationUtils.loadAnimation(mContext, R.anim.program_scale);
					one.startAnimation(adim);
					// Each star's scale animation starts the next one from onAnimationEnd, so
					// stars light in sequence, each after the previous finishes.
					adim.setAnimationListener(new Animation.AnimationListener()
					{

						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						public void onAnimationRepeat(Animation animation)
						{
						}

						public void onAnimationEnd(Animation animation)
						{
							two.setImageResource(R.drawable.c1_star_yellow);
							Animation adim = AnimationUtils.loadAnimation(mContext, R.anim.program_scale);
							two.startAnimation(adim);
						}
					});
				}
				else if (topic.star_level == 3)
				{
					one.setImageResource(R.drawable.c1_star_yellow);
					Animation adim = AnimationUtils.loadAnimation(mContext, R.anim.program_scale);
					one.startAnimation(adim);
					adim.setAnimationListener(new Animation.AnimationListener()
					{

						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						public void onAnimationRepeat(Animation animation)
						{
						}

						public void onAnimationEnd(Animation animation)
						{
							two.setImageResource(R.drawable.c1_star_yellow);
							Animation adim = AnimationUtils.loadAnimation(mContext, R.anim.program_scale);
							two.startAnimation(adim);
							adim.setAnimationListener(new Animation.AnimationListener()
							{

								@Override
								public void onAnimationStart(Animation animation)
								{
								}

								public void onAnimationRepeat(Animation animation)
								{
								}

								public void onAnimationEnd(Animation animation)
								{
									three.setImageResource(R.drawable.c1_star_yellow);
									Animation adim = AnimationUtils.loadAnimation(mContext, R.anim.program_scale);
									three.startAnimation(adim);
								}

							});
						}
					});
				}
				else
				{
					// Level 0 or any other value leaves all three stars grey.
					one.setImageResource(R.drawable.c1_star_grey);
					two.setImageResource(R.drawable.c1_star_grey);
					three.setImageResource(R.drawable.c1_star_grey);
				}
			};
		};
		mHandlerStar.sendEmptyMessageDelayed(0, 500);

		// Only when this topic has offline set to 1, the baseline's is_challenge is 0 and a next
		// row exists. duration lets the stars play first: level 2 gives 1000 ms added to each
		// unlock timer. notifyDataSetChanged redraws the list so getView for position + 1 sees its
		// isUnlock flag.
		if (topic.offline == 1 && mTopic.is_challenge == 0 && position < list.size() - 1)
		{
			// 有新的星级，并且是挑战时刚挑战的，并下一个有，自动刷新
			duration = topic.star_level * 500;
			initNextItem(position + 1);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * 解锁动画
	 * 
	 * @param holder
	 * @param topic
	 */
	private void startAnimationUnlock(final ViewHolder holder, TOPIC topic)
	{
		// Start from the locked look; three handlers then step through the unlock at duration +
		// 1000, + 2000 and + 3000 ms. With star_level 3 (duration 1500) those fire 2500, 3500 and
		// 4500 ms after this call.
		holder.mUnlockView.setVisibility(View.GONE);
		holder.mLockView.setVisibility(View.VISIBLE);
		holder.mBlackView.setVisibility(View.VISIBLE);

		Handler mHandlerStar = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				// 解锁
				holder.mLockText.setText("解锁成功");
				holder.mLockText.setTextColor(Color.parseColor("#FEF11B"));
				// 消失动画
				Animation adim2 = AnimationUtils.loadAnimation(mContext, R.anim.alpha_end);
				// First step: mark success in the lock text and fade out the lock icon.
				holder.mLockIcon.startAnimation(adim2);
			};
		};
		mHandlerStar.sendEmptyMessageDelayed(0, duration + 1000);

		Handler mHandlerAnim = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				// Second step: hide the icon and the challenge prompt, then fade the unlocked
				// content in while the dark layer and lock text fade out with one shared
				// Animation.
				holder.mIsChallenge.setVisibility(View.GONE);
				holder.mLockIcon.setVisibility(View.INVISIBLE);
				holder.mUnlockView.setVisibility(View.VISIBLE);
				// 消失动画
				Animation adim1 = AnimationUtils.loadAnimation(mContext, R.anim.alpha_start);
				Animation adim2 = AnimationUtils.loadAnimation(mContext, R.anim.alpha_end);
				holder.mUnlockView.startAnimation(adim1);
				holder.mBlackView.startAnimation(adim2);
				holder.mLockText.startAnimation(adim2);
			};
		};
		mHandlerAnim.sendEmptyMessageDelayed(0, duration + 2000);

		Handler mHandlerShow = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				// Last step: hide the overlays and show the challenge prompt, leaving the row in
				// its unlocked layout.
				holder.mLockView.setVisibility(View.GONE);
				holder.mIsChallenge.setVisibility(View.VISIBLE);
				holder.mLockView.setVisibility(View.GONE);
				holder.mBlackView.setVisibility(View.GONE);
			}
		};
		mHandlerShow.sendEmptyMessageDelayed(0, duration + 3000);
	}

	/**
	 * Child views of one inflated row, kept in the row's tag so findViewById runs once per row
	 * view.
	 */
	class ViewHolder
	{
		private FrameLayout mView;
		private TextView mNum;
		private TextView mTitle;
		private TextView mClaim;
		private TextView mTime;
		private ImageView mStarOne;
		private ImageView mStarTwo;
		private ImageView mStarThree;
		private TextView mResule;
		private TextView mIsChallenge;
		private TextView mFriendsRanking;
		private FrameLayout mUnlockView;
		private LinearLayout mLockView;
		private ImageView mBlackView;
		private ImageView mLockIcon;
		private TextView mLockText;

	}
}
