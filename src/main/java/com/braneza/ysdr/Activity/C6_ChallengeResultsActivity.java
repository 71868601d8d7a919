/*
 * Shows the outcome of one timed speaking challenge and lets the user act on it. onCreate reads
 * the topic, score, star level, average speed, recording path and sampled voice values from the
 * Intent, fills the texts, and starts three things: a star reveal after 500 ms, a line chart of
 * the samples, and a count-up of the speed figure. A single MediaPlayer field is shared by the
 * star sounds and the recording playback, and the play icon follows it. The buttons lead to the
 * score, friend ranking, retry and share screens, and an EventBus message can refresh the ranking
 * text.
 */
package com.braneza.ysdr.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;
import cn.lorvotro.ysdr.wxapi.WXEntryActivity;

import com.ZalteZa.Utils.ToastUtil;
import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.external.androidquery.callback.AjaxStatus;
import com.external.chart.Tools;
import com.external.chart.listener.OnEntryClickListener;
import com.external.chart.model.Bar;
import com.external.chart.model.ChartEntry;
import com.external.chart.model.LineSet;
import com.external.chart.model.Point;
import com.external.chart.view.LineChartView;
import com.external.chart.view.animation.easing.quint.QuintEaseOut;
import com.external.eventbus.EventBus;
import com.braneza.ysdr.protocol.TOPIC;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class C6_ChallengeResultsActivity extends BaseActivity implements
		View.OnClickListener, BusinessResponse {
	/**
	 * Intent extra keys that the launching screen must fill; onCreate reads each of them once.
	 */
	public static final String CHALLENGE_RESULT_ID = "challenge_result_id";
	public static final String TOPIC_DATA = "topic_data";
	public static final String OLD_TOPIC_DATA = "old_topic_data";
	public static final String OBTAIN_TITLE = "obtain_title";
	public static final String SCORE = "score";
	public static final String AVERAGE_VELOCITY = "average_velocity";
	public static final String LEVEL = "level";
	public static final String AMR_FILEPATH = "amr_fielpath";
	public static final String VOICE_DATALIST = "voice_datalist";

	/**
	 * Only passed on to the share screen as its share id.
	 */
	private int mChallengeResultId;
	private TOPIC mTopic;
	private TOPIC mOldTopic;
	private String mObtainTitle;
	private String mAmrFilepath;
	private TextView mTitleTv;
	private TextView mClaimTv;
	private ImageView mCloseIv;
	private TextView mNicknameTv;
	private ImageView mStarOneIv;
	private ImageView mStarTwoIv;
	private ImageView mStarThreeIv;
	private TextView mChallResultTv;
	private LinearLayout mScoreLayoutLl;
	private TextView mScoreTv;
	private LinearLayout mRankLayoutLl;
	private TextView mRankTv;
	private TextView mBeatTv;
	private LinearLayout mResultViewLl;
	private ImageView mPlayIv;
	private Button mContinuesBtn;
	private Button mAgainBtn;
	private LinearLayout mShareLl;
	private LineChartView mLineBarChart;
	private SharedPreferences mShared;

	/**
	 * Spread over the average speed to get the delay between count-up ticks.
	 */
	private final static int TOTAL_DURATION = 2 * 1000;
	private ArrayList<ChartEntry> measuredDataArrayList;
	/**
	 * Highest sample, rounded up; updateBarChart turns it into the chart's top axis value.
	 */
	private float maxAxisValue;
	/**
	 * Null means nothing is playing. Star sounds and the recording both use this field, so
	 * starting one stops the other.
	 */
	private MediaPlayer mPlayer;
	private TextView mSpeedTv;
	private int mAverageVelocity;
	private final String STAR_ONE_PATH = "star1.mp3";
	private final String STAR_TWO_PATH = "star2.mp3";
	private final String STAR_THREE_PATH = "star3.mp3";
	/**
	 * Length of the chart animation in milliseconds.
	 */
	public final int DURATION = 200;
	/**
	 * Value shown so far by the speed count-up. It grows by 6 on each tick until it passes
	 * mAverageVelocity.
	 */
	private int mShowNumber = 0;
	private int mMillisecondInterval = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c6_challenge_results_activity);
		EventBus.getDefault().register(this);
		// The "associated_address" flag in these preferences decides whether the rank area shows a
		// friend ranking (value 1) or an invite to find friends.
		mShared = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		mTitleTv = (TextView) findViewById(R.id.result_title);
		mClaimTv = (TextView) findViewById(R.id.result_claim);
		mCloseIv = (ImageView) findViewById(R.id.result_close);
		mSpeedTv = (TextView) findViewById(R.id.result_average_speed);
		mNicknameTv = (TextView) findViewById(R.id.result_nickname);
		mStarOneIv = (ImageView) findViewById(R.id.result_star_one);
		mStarTwoIv = (ImageView) findViewById(R.id.result_star_two);
		mStarThreeIv = (ImageView) findViewById(R.id.result_star_three);
		mChallResultTv = (TextView) findViewById(R.id.result_chall_result);
		mScoreLayoutLl = (LinearLayout) findViewById(R.id.result_layout_score);
		mScoreTv = (TextView) findViewById(R.id.result_score);
		mRankLayoutLl = (LinearLayout) findViewById(R.id.result_layout_rank);
		mRankTv = (TextView) findViewById(R.id.result_rank);
		mBeatTv = (TextView) findViewById(R.id.result_beat);
		mResultViewLl = (LinearLayout) findViewById(R.id.result_layout_view);
		mPlayIv = (ImageView) findViewById(R.id.result_play);
		mContinuesBtn = (Button) findViewById(R.id.result_continues);
		mAgainBtn = (Button) findViewById(R.id.result_again);
		mShareLl = (LinearLayout) findViewById(R.id.result_share);
		mLineBarChart = (LineChartView) findViewById(R.id.result_linebarchart);

		mCloseIv.setOnClickListener(this);
		mScoreLayoutLl.setOnClickListener(this);
		mRankLayoutLl.setOnClickListener(this);
		mPlayIv.setOnClickListener(this);
		mContinuesBtn.setOnClickListener(this);
		mAgainBtn.setOnClickListener(this);
		mShareLl.setOnClickListener(this);

		// Missing numeric extras default to 0. TOPIC_DATA and VOICE_DATALIST must be present,
		// because mTopic and voice_datalist are dereferenced below without a check. mOldTopic is
		// only needed by the retry button.
		mChallengeResultId = getIntent()
				.getIntExtra(CHALLENGE_RESULT_ID, 0);
		mTopic = (TOPIC) getIntent().getSerializableExtra(TOPIC_DATA);
		mOldTopic = (TOPIC) getIntent().getSerializableExtra(OLD_TOPIC_DATA);
		mObtainTitle = getIntent().getStringExtra(OBTAIN_TITLE);
		int obtainScore = getIntent().getIntExtra(SCORE, 0);
		mAverageVelocity = getIntent().getIntExtra(AVERAGE_VELOCITY, 0);
		int level = getIntent().getIntExtra(LEVEL, 0);
		mAmrFilepath = getIntent().getStringExtra(AMR_FILEPATH);
		ArrayList<Integer> voice_datalist = getIntent().getIntegerArrayListExtra(
				VOICE_DATALIST);
		mTitleTv.setText(mTopic.title);
		mClaimTv.setText("要求：" + mTopic.claim + "字/分");
		mNicknameTv.setText(mObtainTitle);
		mScoreTv.setText("获得" + obtainScore + "积分");
		if (mShared.getInt("associated_address", 0) == 1) {
			mRankTv.setText("好友排名第" + mTopic.friends_ranking + "名");
		} else {
			mRankTv.setText("寻找好友");
		}
		// An empty or null result text means the attempt could not be scored, so the result row is
		// hidden and the beat line shows the network message instead.
		if(mTopic.result == null || mTopic.result.length() == 0){
			mResultViewLl.setVisibility(View.GONE);
			mBeatTv.setText("您当前网络状态不佳，无法结算积分和排名！");
		}else{
			mBeatTv.setText(mTopic.result);
		}
		// Any level of 1 or more counts as a success in the heading. Only levels 1 to 3 light
		// stars, and every other value leaves all three grey.
		startAnimation(level);
		if (level >= 1) {
			mChallResultTv.setText("恭喜您！挑战成功");
		} else {
			mChallResultTv.setText("真遗憾！挑战失败");
		}
		// Each sampled value becomes an unlabeled chart entry, in recording order.
		measuredDataArrayList = new ArrayList<ChartEntry>();
		for (int i = 0; i < voice_datalist.size(); i++) {
			ChartEntry chartEntry = new ChartEntry("", voice_datalist.get(i));
			measuredDataArrayList.add(chartEntry);
		}
		initLineBarChart();
		updateBarChart();
		// Guarding against a speed of 0 avoids dividing by zero. For example, 250 gives a tick
		// every 8 ms. The display passes 6, 12 and so on up to 246, and the 42nd tick overshoots
		// to 252 and shows 250. A speed above 2000 gives a 0 ms interval.
		if (mAverageVelocity > 0) {
			mMillisecondInterval = TOTAL_DURATION / mAverageVelocity;
			handler.post(runnable);
		} else {
			mSpeedTv.setText(mAverageVelocity + "");
		}

	}

	/**
	 * A Handler created here posts to the calling thread's looper, so this must run on the UI
	 * thread. Stars light in sequence: each next star starts only from the previous star's
	 * onAnimationEnd. Because starMediaStart releases the current player, each new star sound cuts
	 * off the one before it.
	 */
	public void startAnimation(final int level) {
		new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (level == 1) {
					mStarOneIv.setImageResource(R.drawable.c1_star_yellow);
					Animation adim = AnimationUtils.loadAnimation(
							C6_ChallengeResultsActivity.this,
							R.anim.program_scale);
					mStarOneIv.startAnimation(adim);
					starMediaStart(STAR_ONE_PATH);
				} else if (level == 2) {
					mStarOneIv.setImageResource(R.drawable.c1_star_yellow);
					Animation adim = AnimationUtils.loadAnimation(
							C6_ChallengeResultsActivity.this,
							R.anim.program_scale);
					mStarOneIv.startAnimation(adim);
					starMediaStart(STAR_ONE_PATH);
					// Chaining through the end listener keeps star two from starting until star
					// one's scale animation has finished.
					adim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mStarTwoIv
									.setImageResource(R.drawable.c1_star_yellow);
							Animation adim = AnimationUtils.loadAnimation(
									C6_ChallengeResultsActivity.this,
									R.anim.program_scale);
							mStarTwoIv.startAnimation(adim);
							starMediaStart(STAR_TWO_PATH);
						}
					});

				} else if (level == 3) {
					mStarOneIv.setImageResource(R.drawable.c1_star_yellow);
					Animation adim = AnimationUtils.loadAnimation(
							C6_ChallengeResultsActivity.this,
							R.anim.program_scale);
					mStarOneIv.startAnimation(adim);
					starMediaStart(STAR_ONE_PATH);
					// Three-star path: the same chain as level 2, with one more listener nested
					// inside star two's animation.
					adim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mStarTwoIv
									.setImageResource(R.drawable.c1_star_yellow);
							Animation adim = AnimationUtils.loadAnimation(
									C6_ChallengeResultsActivity.this,
									R.anim.program_scale);
							mStarTwoIv.startAnimation(adim);
							starMediaStart(STAR_TWO_PATH);
							adim.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									mStarThreeIv
											.setImageResource(R.drawable.c1_star_yellow);
									Animation adim = AnimationUtils
											.loadAnimation(
													C6_ChallengeResultsActivity.this,
													R.anim.program_scale);
									mStarThreeIv.startAnimation(adim);
									starMediaStart(STAR_THREE_PATH);
								}
							});
						}
					});
				} else {
					mStarOneIv.setImageResource(R.drawable.c1_star_grey);
					mStarTwoIv.setImageResource(R.drawable.c1_star_grey);
					mStarThreeIv.setImageResource(R.drawable.c1_star_grey);
				}
			};
		}.sendEmptyMessageDelayed(0, 500);
	}

	/**
	 * Plays a bundled asset sound. Any running player is released first, including recording
	 * playback, and the play icon is reset to match. The asset descriptor can be closed right
	 * after setDataSource because the player has already taken the descriptor, offset and length.
	 * On completion the player releases itself and clears the field.
	 */
	private void starMediaStart(String path) {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			mPlayIv.setImageResource(R.drawable.c6_play);
		}
		try {
			mPlayer = new MediaPlayer();
			AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
			mPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
					fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			fileDescriptor.close();
			mPlayer.prepare();
			mPlayer.start();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					mPlayer = null;
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Required by BusinessResponse; this screen makes no requests, so the body is empty.
	 */
	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.result_close:
			finish();
			break;
		case R.id.result_layout_score: {
			Intent intentScore = new Intent(this, H0_ScoreActivity.class);
			startActivity(intentScore);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		}
		// Goes to the friend ranking when the preferences flag is 1. Otherwise it opens the screen
		// for linking the address book, with a different transition.
		case R.id.result_layout_rank:
			if (mShared.getInt("associated_address", 0) == 1) {
				Intent intentRanking = new Intent(this,
						E1_FriendRankingActivity.class);
				intentRanking.putExtra(E1_FriendRankingActivity.TOPIC_DATA,
						mTopic);
				startActivity(intentRanking);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			} else {
				Intent intent = new Intent(this,
						C5_AssociateAddressActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.my_scale_action,
						R.anim.my_alpha_action);
			}
			break;
		// Toggles playback. With no player, it starts the recording if the file exists and shows
		// the pause icon. With a player, it stops it. The same path stops a star sound that is
		// still playing.
		case R.id.result_play:
			if (mPlayer == null) {
				// If the launching screen omitted AMR_FILEPATH, mAmrFilepath is null and this
				// constructor throws.
				File file = new File(mAmrFilepath);
				if (file.exists()) {
					mPlayIv.setImageResource(R.drawable.c6_pause);
					mPlayer = new MediaPlayer();
					try {
						mPlayer.setDataSource(mAmrFilepath);
						mPlayer.prepare();
						mPlayer.start();
						// Natural end of the recording restores the play icon, so the toggle state
						// stays in step with mPlayer.
						mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
								mPlayer = null;
								mPlayIv.setImageResource(R.drawable.c6_play);
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
						// Not playing: the player goes and the icon shows play again
						mPlayer.release();
						mPlayer = null;
						mPlayIv.setImageResource(R.drawable.c6_play);
					}
				} else {
					ToastUtil.toastShow(this, "文件不存在");
				}
			} else {
				mPlayer.release();
				mPlayer = null;
				mPlayIv.setImageResource(R.drawable.c6_play);
			}
			break;
		case R.id.result_continues:

			finish();

			break;
		case R.id.result_again: {
			Intent it = new Intent(this, C3_ChallengeActivity.class);
			// The next challenge gets mTopic only when this attempt's speed beats the old average
			// speed; otherwise it gets mOldTopic.
			if (mAverageVelocity > mOldTopic.average_speed) {
				it.putExtra(C3_ChallengeActivity.TOPIC_DATA, mTopic);
			} else {
				it.putExtra(C3_ChallengeActivity.TOPIC_DATA, mOldTopic);
			}
			startActivity(it);
			// finish closes this result screen, so back from the new challenge does not return
			// here.
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);

			break;
		}
		// Passes the share screen everything it needs to build the message, including the raw
		// result text, which may be empty.
		case R.id.result_share:
			Intent intent = new Intent(C6_ChallengeResultsActivity.this,
					WXEntryActivity.class);
			intent.putExtra(WXEntryActivity.SHARE_TYPE, 1);
			intent.putExtra(WXEntryActivity.SHARE_ID, mChallengeResultId);
			intent.putExtra(WXEntryActivity.AVERAGE_VELOCITY, mAverageVelocity);
			intent.putExtra(WXEntryActivity.OBTAIN_TITLE, mObtainTitle);
			intent.putExtra(WXEntryActivity.TOPIC_TITLE, mTopic.title);
			intent.putExtra(WXEntryActivity.TOPIC_RESULT, mTopic.result);
			startActivity(intent);
			overridePendingTransition(R.anim.push_buttom_in, R.anim.push_buttom_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Tapping a point marks it as selected and forces a redraw; the set index is ignored because
	 * the chart has only one set.
	 */
	private void initLineBarChart() {
		OnEntryClickListener lineBarListListener = new OnEntryClickListener() {
			public void onClick(int setIndex, int entryIndex) {
				mLineBarChart.setSelectedIndex(entryIndex);
				mLineBarChart.postInvalidate();
			}
		};
		mLineBarChart.setBorderSpacing(Tools.fromDpToPx(0));
		mLineBarChart.setOnEntryClickListener(lineBarListListener);
	}

	/**
	 * Builds one line set from measuredDataArrayList. With more than 5 entries, it first appends a
	 * copy of a random entry from index 5 onward, which grows the list itself, so each call adds
	 * one more point. For 8 entries, nextInt(3) gives 0 to 2, so one of entries 5 to 7 is copied.
	 * Only the first and last points get labels, which are their indices.
	 */
	public void updateBarChart() {
		mLineBarChart.setSelectedIndex(0);
		LineSet lineSetdata = new LineSet();
		maxAxisValue = 0;
		mLineBarChart.reset();
		Random rd = new Random();
		// Append a copy of a randomly chosen entry after the first five
		if (measuredDataArrayList.size() > 5) {
			int index = rd.nextInt(measuredDataArrayList.size() - 5);
			ChartEntry chartEntry = new ChartEntry("", measuredDataArrayList
					.get((index + 5)).getValue());
			measuredDataArrayList.add(chartEntry);
		}
		for (int i = 0; i < measuredDataArrayList.size(); i++) {
			float value = measuredDataArrayList.get(i).getValue();
			if (value > maxAxisValue) {
				maxAxisValue = (int) Math.ceil(value);
			}

			Bar bar;
			Point barPoint;
			if (i == 0 || (i == measuredDataArrayList.size() - 1)) {
				bar = new Bar("" + (i), value);
				barPoint = new Point("" + (i), value);
			} else {
				bar = new Bar("", value);
				barPoint = new Point("", value);
			}
			bar.setColor(getResources().getColor(R.color.line_chart));
			barPoint.setPointState(Point.PointStateStandard);
			lineSetdata.addPoint(barPoint);
		}
		lineSetdata.setLineColor(getResources().getColor(R.color.line_chart));
		lineSetdata.setDots(true);
		lineSetdata.setDotsColor(getResources().getColor(R.color.line_chart));
		lineSetdata.setDotsRadius(7.0f);
		mLineBarChart.addData(lineSetdata);
		mLineBarChart
				.setAxisX(true)
				.setLabels(true)
				.setLabelColor(getResources().getColor(R.color.line_chart))
				.animate(
						new com.external.chart.view.animation.Animation().setEasing(new QuintEaseOut())
								.setDuration(DURATION));
		// Adds 10% headroom, then rounds down to a multiple of one third. For a maximum of 47:
		// 51.7, step 17, giving axis 51. Anything below 10 is forced to 10 with step 3, and 10 % 3
		// leaves 9. The forced minimum also keeps step from becoming 0 in the modulo.
		maxAxisValue = (float) (maxAxisValue * 1.1);
		if (maxAxisValue < 10) {
			maxAxisValue = 10;
			int step = (int) (maxAxisValue / 3);
			if (maxAxisValue % step != 0) {
				maxAxisValue = maxAxisValue - maxAxisValue % step;
			}
			mLineBarChart.setMaxAxisValue((int) maxAxisValue, step);
		} else {
			int step = (int) (maxAxisValue / 3);
			if (maxAxisValue % step != 0) {
				maxAxisValue = maxAxisValue - maxAxisValue % step;
			}
			mLineBarChart.setMaxAxisValue((int) maxAxisValue, step);
		}
	}

	/**
	 * Releasing the player when the screen is no longer visible stops any sound and resets the
	 * icon, so a later tap starts fresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (null != mPlayer) {
			mPlayer.release();
			mPlayer = null;
			mPlayIv.setImageResource(R.drawable.c6_play);
		}
	}

	/**
	 * Every EventBus event posted to this subscriber is cast to Message. Code 5 rewrites the rank
	 * text from mTopic.friends_ranking, as the linked-address branch in onCreate does.
	 */
	public void onEvent(Object event) {
		Message message = (Message) event;
		if (message.what == 5) {
			mRankTv.setText("好友排名第" + mTopic.friends_ranking + "名");
		}
	}

	private Handler handler = new Handler();
	/**
	 * Each tick adds 6 and reposts itself after mMillisecondInterval. The final tick shows the
	 * exact average, because the last multiple of 6 is usually below it.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			mShowNumber = mShowNumber + 6;
			if (mShowNumber <= mAverageVelocity) {
				mSpeedTv.setText(mShowNumber + "");
				handler.postDelayed(runnable, mMillisecondInterval);
			} else {
				mSpeedTv.setText(mAverageVelocity + "");
				handler.removeCallbacks(runnable);
			}
		}
	};

	/**
	 * Reports the start and end of this page to the analytics SDK, paired with onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("挑战结果页");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("挑战结果页");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the register call in onCreate, so the destroyed activity gets no more events.
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
