/*
 * Runs the settings screen: it shows the avatar URL and nickname passed in as extras and sends
 * each row's click to nickname editing, invite sharing, feedback, the version check, the about
 * page or logout. Changing the avatar is a chain of activity results: a dialog offers album or
 * camera, either image goes to the system crop screen, and the cropped file is scaled and uploaded
 * through UserInfoModel. When the upload response arrives, the local file is decoded into the
 * image view. UserInfoModel and VersionModel both report to OnMessageResponse, which tells them
 * apart by URL suffix, and nickname changes arrive through EventBus between register in onCreate
 * and unregister in onDestroy.
 */
package com.braneza.ysdr.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;
import cn.lorvotro.ysdr.wxapi.WXEntryActivity;

import com.ZalteZa.ZalteZaApp;
import com.ZalteZa.Utils.ImageUtil;
import com.ZalteZa.Utils.ToastUtil;
import com.ZalteZa.Utils.UpdateManager;
import com.ZalteZa.activity.BaseActivity;
import com.braneza.ysdr.Activity.J0_MasterActivity;
import com.ZalteZa.model.BusinessResponse;
import com.baidu.android.pushservice.PushManager;
import com.external.androidquery.callback.AjaxStatus;
import com.external.eventbus.EventBus;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.YSDRApp;
import com.braneza.ysdr.YSDRAppConst;
import com.braneza.ysdr.model.UserInfoModel;
import com.braneza.ysdr.model.VersionModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class G0_SettingActivity extends BaseActivity implements View.OnClickListener, BusinessResponse {

	/**
	 * Extra key for the current nickname; the same key forwards it to the nickname screen.
	 */
	public static final String NICKNAME = "nickname";
	/**
	 * Extra key for the avatar image URL; when it is absent, no image is loaded.
	 */
	public static final String AVATAR = "avatar";
	private LinearLayout mTopBackLl;

	private TextView mTopTitleTv;
	private ImageView mAvatarIv;
	private RelativeLayout mAvatarLayoutRl;
	private RelativeLayout mNicknameRelativeRl;
	private RelativeLayout mInvite;
	private RelativeLayout mFeedbackRl;
	private RelativeLayout mCheckRl;
	private RelativeLayout mAboutRl;
	private Button mLogoutBtn;
	private TextView mNicknameTextTv;
	
	private UserInfoModel mUserinfoModel;
	private VersionModel mVersionModel;

	/**
	 * Updated by onEvent, so the nickname screen always opens with the latest name.
	 */
	private String mName = null;
	private String mAvatar = null;
	private TextView mVersion;
	
	/**
	 * Both directory fields are created lazily on first use and are then reused for this activity
	 * instance.
	 */
	private File mAlbumFile;
	private File mPhotographFile;
	/**
	 * Set just before the camera is launched and read back once its result returns.
	 */
	private String mPhotographPath;
	/**
	 * First holds the crop output path, then the scaled file's path; OnMessageResponse decodes
	 * this file after the upload.
	 */
	private String mImagePath;
	/**
	 * Request codes that tell apart the three results handled in onActivityResult.
	 */
	private static final int AVATAR_PHOTOGRAPH = 2;
	private static final int AVATAR_ALBUM = 1;
	private static final int AVATAR_ZOOM = 3;
	/**
	 * The "user_info" preferences that logout rewrites; the editor is created once and reused.
	 */
	private SharedPreferences mShared;
	private SharedPreferences.Editor mEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g0_setting_activity);
		
		mShared = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		mEditor = mShared.edit();
		
		// 顶部栏
		mTopBackLl = (LinearLayout) findViewById(R.id.topview_back);
		mTopBackLl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				G0_SettingActivity.this.finish();
			}
		});

		mTopTitleTv = (TextView) findViewById(R.id.topview_title);
		mTopTitleTv.setText("设置");

		// Lets onEvent receive nickname updates; onDestroy undoes this registration.
		EventBus.getDefault().register(this);

		// 数据
		Intent intent = getIntent();
		mName = intent.getStringExtra(NICKNAME);
		mAvatar = intent.getStringExtra(AVATAR);
		
		mAvatarLayoutRl = (RelativeLayout) findViewById(R.id.setting_change_avatar_layout);
		mAvatarIv = (ImageView) findViewById(R.id.setting_change_avatar);
		mNicknameRelativeRl = (RelativeLayout) findViewById(R.id.setting_change_nickname);
		mNicknameTextTv = (TextView) findViewById(R.id.setting_nickname);
		mInvite = (RelativeLayout) findViewById(R.id.setting_invite);
		mFeedbackRl = (RelativeLayout) findViewById(R.id.setting_feedback);
		mCheckRl = (RelativeLayout) findViewById(R.id.setting_check);
		mVersion = (TextView) findViewById(R.id.setting_version);
		mAboutRl = (RelativeLayout) findViewById(R.id.setting_about);
		mLogoutBtn = (Button) findViewById(R.id.setting_logout);

		mVersion.setText("V " + YSDRApp.getAppVersionName(this));
		
		if (mAvatar != null) {
			ImageLoader.getInstance().displayImage(mAvatar, mAvatarIv, ZalteZaApp.options_head);
		}
		mNicknameTextTv.setText(mName);

		mAvatarLayoutRl.setOnClickListener(this);
		mNicknameRelativeRl.setOnClickListener(this);
		mFeedbackRl.setOnClickListener(this);
		mCheckRl.setOnClickListener(this);
		mAboutRl.setOnClickListener(this);
		mLogoutBtn.setOnClickListener(this);
		mInvite.setOnClickListener(this);

		// Both models report back through OnMessageResponse, which separates them by endpoint
		// suffix.
		mUserinfoModel = new UserInfoModel(this);
		mUserinfoModel.addResponseListener(this);
		
		mVersionModel = new VersionModel(this);
		mVersionModel.addResponseListener(this);

		// The camera and crop screens may outlive this activity; their results need these paths.
		if (savedInstanceState != null) {
			mPhotographPath = savedInstanceState.getString("photograph_path");
			mImagePath = savedInstanceState.getString("image_path");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photograph_path", mPhotographPath);
		outState.putString("image_path", mImagePath);
	}

	@Override
	public void onClick(View v) {
		// Every case here matches one of the seven views registered with this listener in
		// onCreate.
		switch (v.getId()) {
		// 头像
		case R.id.setting_change_avatar_layout:
			choosePicture();
			break;
		// 昵称
		case R.id.setting_change_nickname:
			Intent intentNickname = new Intent(G0_SettingActivity.this, G1_ChangeNicknameActivity.class);
			intentNickname.putExtra(NICKNAME, mName);
			this.startActivity(intentNickname);
			break;
		// 邀请好友
		case R.id.setting_invite:
			Intent intentInvite = new Intent(this, WXEntryActivity.class);
			intentInvite.putExtra(WXEntryActivity.SHARE_TYPE, 3);
			this.startActivity(intentInvite);
			overridePendingTransition(R.anim.push_buttom_in, R.anim.push_buttom_out);
			break;
		// 意见反馈
		case R.id.setting_feedback:
			Intent intentFeedback = new Intent(G0_SettingActivity.this, G3_FeedbackActivity.class);
			this.startActivity(intentFeedback);
			break;
		// 检查更新
		case R.id.setting_check:
			// The answer arrives asynchronously in OnMessageResponse under the version-check
			// endpoint.
			mVersionModel.checkVersion();
			break;
		// 关于
		case R.id.setting_about:
			Intent intentAbout = new Intent(G0_SettingActivity.this, J0_MasterActivity.class);
			intentAbout.putExtra(J0_MasterActivity.WEBURL, "http://www.sample-app.example/about");
			intentAbout.putExtra(J0_MasterActivity.WEBTITLE, "关于");
			startActivity(intentAbout);

			break;
		// 退出登录
		case R.id.setting_logout:
			logout();
			break;
		default:
			break;
		}
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException {
		// The upload response body is not read; the avatar shown comes from the local file at
		// mImagePath, decoded with default options.
		if (url.endsWith(ApiInterface.USER_CHANGEAVATAR)) {
			// 修改头像
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeFile(mImagePath, options);
			mAvatarIv.setImageBitmap(bitmap);
			ToastUtil.toastShow(this, "头像修改成功");
			
		} else if (url.endsWith(ApiInterface.VERSION_CHECKVERSION)) {
			// An empty apkUrl means no update is available, so only the "up to date" dialog is
			// shown; otherwise the user confirms before the download starts.
			if(!mVersionModel.apkUrl.equals(""))
			{
				final Dialog dialog = new Dialog(G0_SettingActivity.this, R.style.dialog);
				View dialog_view = getLayoutInflater().inflate(R.layout.version_update_dialog, null);
				dialog.setContentView(dialog_view);
				// Outside touches are ignored, so the dialog closes only through its buttons.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				TextView confirm = (TextView) dialog.findViewById(R.id.version_confirm);
				TextView cancel = (TextView) dialog.findViewById(R.id.version_cancel);
				confirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						update(G0_SettingActivity.this,mVersionModel.apkUrl);
					}
				});
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}else{
				checkUpdate();
			}
		}
	}
	
	/**
	 * Shows the "no update" dialog; its single button only closes it.
	 */
	private void checkUpdate() {
		final Dialog dialog = new Dialog(G0_SettingActivity.this, R.style.dialog);
		View dialog_view = getLayoutInflater().inflate(R.layout.g4_check_update_dialog, null);
		dialog.setContentView(dialog_view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Button confirm = (Button) dialog.findViewById(R.id.check_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 更新软件
	 * @param activity
	 * @param url
	 */
	public void update(Context activity,String url) {
		UpdateManager mUpdateManager = new UpdateManager(activity, url);
		mUpdateManager.showDownloadDialog();
	}
	
	/**
	 * 获取头像
	 */
	private void choosePicture() {
		final Dialog dialog = new Dialog(G0_SettingActivity.this, R.style.dialog);
		View dialog_view = getLayoutInflater().inflate(R.layout.user_avatar_dialog, null);
		dialog.setContentView(dialog_view);
		dialog.setCanceledOnTouchOutside(false);
		ViewGroup.LayoutParams cursorParams = dialog_view.getLayoutParams();
		// Stretches the dialog content to the screen's width in pixels.
		cursorParams.width = getResources().getDisplayMetrics().widthPixels;
		dialog_view.setLayoutParams(cursorParams);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		dialog.show();

		TextView album = (TextView) dialog.findViewById(R.id.avatar_album);
		TextView photograph = (TextView) dialog.findViewById(R.id.avatar_photograph);
		TextView cancel = (TextView) dialog.findViewById(R.id.avatar_cancel);

		album.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				Intent picture = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The picked image's URI comes back in the result intent's data.
				startActivityForResult(picture, AVATAR_ALBUM);

			}
		});

		photograph.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				if (mPhotographFile == null) {
					mPhotographFile = new File(YSDRAppConst.FILEPATH + "/img/");
					if (!mPhotographFile.exists()) {
						mPhotographFile.mkdirs();
					}
				}
				// Stored in a field because the camera writes to EXTRA_OUTPUT and returns no data;
				// onActivityResult rebuilds the file from this path.
				mPhotographPath = mPhotographFile + YSDRAppConst.imageName();
				File appDir = new File(mPhotographPath);
				Uri imageuri = Uri.fromFile(appDir);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageuri);
				intent.putExtra("return-data", false);
				startActivityForResult(intent, AVATAR_PHOTOGRAPH);

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	/**
	 * 退出
	 */
	private void logout() {
		final Dialog dialog = new Dialog(G0_SettingActivity.this, R.style.dialog);
		View dialog_view = getLayoutInflater().inflate(R.layout.g0_log_out_dialog, null);
		dialog.setContentView(dialog_view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		TextView confirm = (TextView) dialog.findViewById(R.id.log_confirm);
		TextView cancel = (TextView) dialog.findViewById(R.id.log_cancel);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(G0_SettingActivity.this, B0_HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				
				mEditor.putBoolean("isLogin", false);
				mEditor.putInt("uid", 0);
				mEditor.putString("sid", "");
				// commit writes synchronously, so the reads right after see uid 0 and sid "".
				mEditor.commit();
				SESSION.getInstance().uid = mShared.getInt("uid", 0);
				SESSION.getInstance().sid = mShared.getString("sid", "");
				PushManager.stopWork(getApplicationContext());
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == AVATAR_PHOTOGRAPH) {
				File head = new File(mPhotographPath);
				// If the camera wrote no file, the chain stops here.
				if (head.exists()) {
					mImagePath = mPhotographPath;
					Uri selectedImage = Uri.fromFile(new File(mImagePath));

					// The photo path is replaced by the crop output path, which the zoom step uses
					// next.
					mImagePath = startPhotoZoom(selectedImage);
				}
			} else if (requestCode == AVATAR_ALBUM) {
				Uri selectedImage = data.getData();

				mImagePath = startPhotoZoom(selectedImage);
			} else if (requestCode == AVATAR_ZOOM) {
				// Skips the upload when no crop path was recorded.
				if (mImagePath != null && mImagePath.length() > 0) {
					// The returned path replaces the crop path, so the upload and the later decode
					// both use the scaled file.
					mImagePath = ImageUtil.zoomImage(mImagePath, 400);

					File avatar = new File(mImagePath);
					mUserinfoModel.changeAvatar(avatar);
				}
			}
		}
	}

	/**
	 * Starts the system crop screen and returns its output path at once, before cropping finishes;
	 * every crop writes the same temp file in the app's img folder.
	 */
	private String startPhotoZoom(Uri uri) {

		if (mAlbumFile == null) {
			mAlbumFile = new File(YSDRAppConst.FILEPATH + "/img/");
			if (!mAlbumFile.exists()) {
				mAlbumFile.mkdirs();
			}
		}
		String fileName = "/temp" + ".jpg";
		String fileZoom = mAlbumFile + fileName;
		File fileZoomFile = new File(fileZoom);

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// Equal aspect values ask for a square crop.
		intent.putExtra("aspectX", 400);
		intent.putExtra("aspectY", 400);
		intent.putExtra("output", Uri.fromFile(fileZoomFile));
		intent.putExtra("outputFormat", "PNG");
		intent.putExtra("noFaceDetection", true); // no face detection
		// The crop result is read from the output file, not from the result intent.
		intent.putExtra("return-data", false);
		startActivityForResult(intent, AVATAR_ZOOM);

		return fileZoom;
	}

	/**
	 * Expects each posted event to be a Message; what 3 carries the new nickname in obj, and any
	 * other code is ignored.
	 */
	public void onEvent(Object event) {

		Message msg = (Message) event;
		switch (msg.what) {
		// 修改昵称
		case 3:
			mName = (String) msg.obj;
			mNicknameTextTv.setText(mName);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate so this destroyed activity stops receiving
		// events.
		EventBus.getDefault().unregister(this);
	}

}
