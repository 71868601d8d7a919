/*
 * Displays one achievement handed over in the intent: its title, large icon, score, access text
 * and description. The flag extra says whether the user has earned it. When it is false, the text
 * view and the share button are made invisible. The icon is fetched with the shared image loader
 * while a looping spinner shows, and an animation plays on the icon once it arrives. Sharing
 * forwards the achievement's id, title and thumbnail to WXEntryActivity, and finish plays a custom
 * exit transition.
 */
package com.braneza.ysdr.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;
import cn.lorvotro.ysdr.wxapi.WXEntryActivity;

import com.ZalteZa.ZalteZaApp;
import com.braneza.ysdr.protocol.ACHIEVEMENT;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class D1_AchievementDetailActivity extends Activity {

	/**
	 * These are the intent keys callers use to pass the serialized ACHIEVEMENT and the obtained
	 * flag. A missing flag reads as false, meaning not obtained.
	 */
	public static final String _ACHIEVEMENT = "achievement";
	public static final String _FLAG = "flag";

	private ImageView mBack;
	private LinearLayout mShare;

	private TextView mText;
	private TextView mTitle;
	private ImageView mIcon;
	private TextView mScore;
	private TextView mAccess;
	private TextView mDescribe;

	private ACHIEVEMENT mAchievement;
	private boolean isObtained;

	private ImageView mPhotoLoading;
	private AnimationDrawable mAnimationDrawable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.d1_achievement);

		mAchievement = (ACHIEVEMENT) getIntent().getSerializableExtra(_ACHIEVEMENT);
		isObtained = getIntent().getBooleanExtra(_FLAG, false);

		mBack = (ImageView) findViewById(R.id.d1_achievement_back);

		mText = (TextView) findViewById(R.id.d1_achievement_text);
		mTitle = (TextView) findViewById(R.id.d1_achievement_title);
		mIcon = (ImageView) findViewById(R.id.d1_achievement_icon);
		mScore = (TextView) findViewById(R.id.d1_achievement_score);
		mAccess = (TextView) findViewById(R.id.d1_achievement_access);
		mDescribe = (TextView) findViewById(R.id.d1_achievement_describe);
		mShare = (LinearLayout) findViewById(R.id.d1_achievement_share);

		mPhotoLoading = (ImageView) findViewById(R.id.photo_detail_loading);
		// This looping spinner, hidden by the layout, shows while the icon loads below and is
		// hidden again when that load completes, fails or is cancelled.
		mPhotoLoading.setImageResource(R.anim.loading_animation);
		mAnimationDrawable = (AnimationDrawable) mPhotoLoading.getDrawable();
		mAnimationDrawable.setOneShot(false);
		mAnimationDrawable.start();

		mBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(D1_AchievementDetailActivity.this, WXEntryActivity.class);
				// Share type 2 is passed alongside the achievement's id and title. The thumbnail
				// URL is null when the achievement has no icon.
				intent.putExtra(WXEntryActivity.SHARE_TYPE, 2);
				intent.putExtra(WXEntryActivity.SHARE_ID, mAchievement.id);
				intent.putExtra(WXEntryActivity.ACHIEVEMENT_NAME, mAchievement.title);
				intent.putExtra(WXEntryActivity.SHARE_IMAGE_URL, mAchievement.icon != null ? mAchievement.icon.thumb : null);
				startActivity(intent);
				// Replaces the default transition with the push_buttom animations as the share
				// screen opens.
				overridePendingTransition(R.anim.push_buttom_in, R.anim.push_buttom_out);
			}
		});

		// All field filling is skipped when no achievement extra was supplied, which leaves the
		// layout's own defaults on screen.
		if (mAchievement != null) {

			if (!isObtained) {
				// INVISIBLE rather than GONE keeps both views' space, so the rest of the layout
				// does not shift for unearned achievements.
				mText.setVisibility(View.INVISIBLE);
				mShare.setVisibility(View.INVISIBLE);
			}

			mTitle.setText(mAchievement.title);
			// The large image goes to the icon view. The thumb variant is used only when sharing.
			if (mAchievement.icon != null) {
				ImageLoader.getInstance().displayImage(mAchievement.icon.large, mIcon,
						ZalteZaApp.achievementDetailOptions, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								mPhotoLoading.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// On success the spinner is removed and the icon plays
								// achievement_icon_anim.
								mPhotoLoading.setVisibility(View.GONE);
								Animation adim = AnimationUtils.loadAnimation(D1_AchievementDetailActivity.this,
										R.anim.achievement_icon_anim);
								mIcon.startAnimation(adim);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								mPhotoLoading.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								mPhotoLoading.setVisibility(View.GONE);
							}
						});
			}
			// The score is appended to a fixed prefix string.
			mScore.setText("积分+" + mAchievement.score);
			mAccess.setText(mAchievement.access);
			mDescribe.setText(mAchievement.describe);
		}
	}

	/**
	 * Overriding finish applies the exit transition to every close that goes through finish,
	 * including the back button set up above.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.my_alpha_action, R.anim.my_scale_finish);
	}

}
