/*
 * Runs the sign-up screen: it checks the phone, nickname, code and password fields, asks
 * UserInfoModel for an SMS code and submits the registration with an optional avatar file. The
 * avatar comes from a bottom dialog offering the gallery or the camera. Either image goes to the
 * system crop screen, which writes a fixed temp file. That file is scaled through
 * ImageUtil.zoomImage into mImagePath, shown in the ImageView and later sent with the
 * registration. Server replies come back in OnMessageResponse and are told apart by URL suffix.
 * The camera and crop paths are kept across activity recreation through the saved-instance bundle.
 */
package com.braneza.ysdr.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.Utils.ImageUtil;
import com.ZalteZa.Utils.ToastUtil;
import com.ZalteZa.activity.BaseActivity;
import com.braneza.ysdr.Activity.J0_MasterActivity;
import com.ZalteZa.model.BusinessResponse;
import com.external.androidquery.callback.AjaxStatus;
import com.external.eventbus.EventBus;
import com.braneza.ysdr.YSDRAppConst;
import com.braneza.ysdr.model.UserInfoModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.ENUM_VERIFYCODE_TYPE;
import com.braneza.ysdr.util.EmojiUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class A1_RegisterActivity extends BaseActivity implements View.OnClickListener, BusinessResponse {

    private LinearLayout mTopBackLl;
    private TextView mTopTitleTv;
    private ImageView mAvatarIv;
    private EditText mPhoneCodeEt;
    private EditText mVerificationCodeEt;
    private TextView mVerificationCodeTv;
    private EditText mNicknameEt;
    private EditText mPasswordEt;
    private EditText mConfirmPasswordEt;
    private LinearLayout mAgreementLl;
    private TextView mAgreementTv;
    private Button mRegisterBtn;

    /**
     * Countdown that locks the get-code button; only one runs at a time, since the old one is
     * cancelled before it is replaced and again in onDestroy.
     */
    private TimeCount mTime;

    /**
     * Request codes that let onActivityResult tell the gallery, camera and crop results apart.
     */
    private static final int AVATAR_ALBUM = 1;
    private static final int AVATAR_PHOTOGRAPH = 2;
    private static final int AVATAR_ZOOM = 3;
    /**
     * Path of the scaled avatar; while it stays empty, register sends a null avatar file.
     */
    private String mImagePath = "";
    /**
     * Set just before the camera starts, because the capture result carries no image and the file
     * must be read back from this path.
     */
    private String mPhotographPath = "";
    /**
     * Where the crop screen writes; it becomes the avatar only once the crop returns RESULT_OK.
     */
    private String mCropPath;
    /**
     * The img directory under YSDRAppConst.FILEPATH, created on first use; mPhotographFile holds
     * the same directory for the camera.
     */
    private File mAlbumFile;
    private File mPhotographFile;

    private UserInfoModel mUserInfoModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1_register_activity);

        mTopBackLl = (LinearLayout) findViewById(R.id.topview_back);
        mTopTitleTv = (TextView) findViewById(R.id.topview_title);

        mTopBackLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        mTopTitleTv.setText("注册");
        mTopTitleTv.setVisibility(View.VISIBLE);

        mAvatarIv = (ImageView) findViewById(R.id.register_user_avatar);
        mPhoneCodeEt = (EditText) findViewById(R.id.register_phone_number);
        mVerificationCodeEt = (EditText) findViewById(R.id.register_verification_code);
        mVerificationCodeTv = (TextView) findViewById(R.id.register_get_verification_code);
        mNicknameEt = (EditText) findViewById(R.id.register_nickname);
        mPasswordEt = (EditText) findViewById(R.id.register_passwrod);
        mConfirmPasswordEt = (EditText) findViewById(R.id.register_confirm_passwrod);
        mAgreementLl = (LinearLayout) findViewById(R.id.register_service_agreement_layout);
        mAgreementTv = (TextView) findViewById(R.id.register_service_agreement);
        mRegisterBtn = (Button) findViewById(R.id.register_user_register);

        mAgreementTv.setText(Html.fromHtml("<u>" + "《语速达人软件许可及服务协议》" + "</u>"));

        mAvatarIv.setOnClickListener(this);
        mVerificationCodeTv.setOnClickListener(this);
        mAgreementLl.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);

        // Replies to every request made through this model are delivered to OnMessageResponse.
        mUserInfoModel = new UserInfoModel(this);
        mUserInfoModel.addResponseListener(this);

        // The camera and crop screens may outlive this activity; their results need these paths.
        if (savedInstanceState != null) {
            mPhotographPath = savedInstanceState.getString("photograph_path");
            mCropPath = savedInstanceState.getString("crop_path");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photograph_path", mPhotographPath);
        outState.putString("crop_path", mCropPath);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_user_avatar:
                choosePicture();
                break;
            case R.id.register_get_verification_code:
                getVerifcationCode();
                break;
            case R.id.register_service_agreement_layout:
                Intent intentAgreement = new Intent(this, J0_MasterActivity.class);
                intentAgreement.putExtra(J0_MasterActivity.WEBURL, "http://app.example/contract.html");
                intentAgreement.putExtra(J0_MasterActivity.WEBTITLE, "服务协议");
                startActivity(intentAgreement);
                break;
            case R.id.register_user_register:
                register();
                break;
        }
    }

    /**
     * Only rejects an empty phone or one shorter than 11 characters: "1380013800" (10) is refused
     * and any 11 or more pass. The button is locked only once the server reply arrives, not here.
     */
    private void getVerifcationCode() {
        String phone = mPhoneCodeEt.getText().toString().trim();
        if (phone == null || phone.length() == 0) {
            ToastUtil.toastShow(this, "请输入手机号码");
        } else {
            if (phone.length() < 11) {
                ToastUtil.toastShow(this, "请输入正确的手机号");
            } else {
                mUserInfoModel.verifyCode(phone, ENUM_VERIFYCODE_TYPE.REGISTR.value()); // 为注册验证码
            }
        }
    }

    /**
     * Checks run in this order and stop at the first failure, which toasts and focuses that field.
     * The nickname is not trimmed, so a nickname of spaces passes the empty check. Both passwords
     * are trimmed before comparing, so "abc123 " and "abc123" match and "abc123" is sent.
     */
    private void register() {
        String phone = mPhoneCodeEt.getText().toString().trim();
        String name = mNicknameEt.getText().toString();
        String verifycode = mVerificationCodeEt.getText().toString().trim();
        String pwd = mPasswordEt.getText().toString().trim();
        String confirmPwd = mConfirmPasswordEt.getText().toString().trim();
        if (phone == null || phone.length() == 0) {
            ToastUtil.toastShow(this, "请输入手机号码");
            mPhoneCodeEt.requestFocus();
        } else if (phone.length() < 11) {
            ToastUtil.toastShow(this, "请输入正确的手机号");
            mPhoneCodeEt.requestFocus();
        } else if (name == null || name.length() == 0) {
            ToastUtil.toastShow(this, "请输入昵称");
            mNicknameEt.requestFocus();
        } else if (EmojiUtil.containsEmoji(name)) {
            ToastUtil.toastShow(this, "请不要添加调皮的表情哦！");
            mNicknameEt.requestFocus();
        } else if (verifycode == null || verifycode.length() == 0) {
            ToastUtil.toastShow(this, "请输入验证码");
            mVerificationCodeEt.requestFocus();
        } else if (verifycode.length() < 6) {
            ToastUtil.toastShow(this, "请输入正确验证码");
            mVerificationCodeEt.requestFocus();
        } else if (pwd == null || pwd.length() == 0) {
            ToastUtil.toastShow(this, "请输入密码");
            mPasswordEt.requestFocus();
        } else if (pwd.length() < 6) {
            ToastUtil.toastShow(this, "至少输入6位密码");
            mPasswordEt.requestFocus();
        } else if (EmojiUtil.containsEmoji(pwd)) {
            ToastUtil.toastShow(this, "请不要添加调皮的表情哦！");
            mPasswordEt.requestFocus();
        } else if (confirmPwd == null || confirmPwd.length() == 0) {
            ToastUtil.toastShow(this, "请输入确认密码");
            mConfirmPasswordEt.requestFocus();
        } else if (!confirmPwd.equals(pwd)) {
            ToastUtil.toastShow(this, "两次密码输入不一致");
            mConfirmPasswordEt.requestFocus();
        } else {
            // Stays null when no crop has finished, so registration goes ahead without an avatar.
            File avatar = null;
            if (mImagePath != null && mImagePath.length() > 0) {
                avatar = new File(mImagePath);
            }
            mUserInfoModel.userRegister(phone, pwd, name, verifycode, avatar);
        }
    }

    private void choosePicture() {
        final Dialog dialog = new Dialog(A1_RegisterActivity.this, R.style.dialog);
        View contentView = getLayoutInflater().inflate(R.layout.user_avatar_dialog, null);
        dialog.setContentView(contentView);
        /* 调整dialog背景大小 */
        ViewGroup.LayoutParams cursorParams = contentView.getLayoutParams();
        // Widening the inflated content to the display width lets the bottom-anchored dialog span
        // the screen.
        cursorParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(cursorParams);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogWindowAnim);
        dialog.show();

        TextView album = (TextView) dialog.findViewById(R.id.avatar_album);
        TextView photograph = (TextView) dialog.findViewById(R.id.avatar_photograph);
        TextView cancel = (TextView) dialog.findViewById(R.id.avatar_cancel);

        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 激活系统图库，选择一张图片
                Intent picture = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(picture, AVATAR_ALBUM);
            }
        });
        photograph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 激活系统拍照功能
                if (mPhotographFile == null) {
                    // The directory is built and created once, then reused for later captures.
                    mPhotographFile = new File(YSDRAppConst.FILEPATH + "/img/");
                    if (!mPhotographFile.exists()) {
                        mPhotographFile.mkdirs();
                    }
                }
                // The directory File's string is joined with the name from imageName().
                // EXTRA_OUTPUT makes the camera write to that file.
                mPhotographPath = mPhotographFile + YSDRAppConst.imageName();
                File file = new File(mPhotographPath);
                Uri imageuri = Uri.fromFile(file);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so any earlier avatar stays in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == AVATAR_PHOTOGRAPH) {
                File files = new File(mPhotographPath);
                // The crop starts only if the camera really wrote the file.
                if (files.exists()) {
                    Uri selectedImage = Uri.fromFile(new File(mPhotographPath));
                    mCropPath = startPhotoZoom(selectedImage);
                }

            } else if (requestCode == AVATAR_ALBUM) {
                // mCropPath is the crop output path, set before the crop has run; the crop result
                // branch below reads that file.
                Uri selectedImage = data.getData();
                mCropPath = startPhotoZoom(selectedImage);
            } else if (requestCode == AVATAR_ZOOM) {
                // Scales the cropped file with 400 passed to ImageUtil.zoomImage and shows it. If
                // decoding returns null, the view is left unchanged, but mImagePath has already
                // been replaced.
                mImagePath = ImageUtil.zoomImage(mCropPath, 400);
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(mImagePath, options);
                if (bitmap != null) {
                    mAvatarIv.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Starts the system crop screen with a square 400:400 aspect and PNG output. It returns the
     * output path, which the caller stores in mCropPath before the crop result comes back.
     */
    private String startPhotoZoom(Uri uri) {
        if (mAlbumFile == null) {
            mAlbumFile = new File(YSDRAppConst.FILEPATH + "/img/");
            if (!mAlbumFile.exists()) {
                mAlbumFile.mkdirs();
            }
        }
        // The name is fixed, so each crop overwrites the last one's temp file.
        String fileName = "/temp.jpg";
        String filePath = mAlbumFile + fileName;
        File loadingFile = new File(filePath);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 400);
        intent.putExtra("aspectY", 400);
        intent.putExtra("output", Uri.fromFile(loadingFile));
        intent.putExtra("outputFormat", "PNG");// 返回格式
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("return-data", false);
        startActivityForResult(intent, AVATAR_ZOOM);
        return filePath;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from writing to the views of a destroyed activity.
        if (mTime != null) {
            mTime.cancel();
        }
    }

    /**
     * Starts the given activity with the slide-in/slide-out animation pair.
     */
    private void intent(Context context, Class<?> cls) {
        Intent it = new Intent(context, cls);
        startActivity(it);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
        // The reply is matched by the end of its URL. Sign-up success opens the home screen,
        // closes this one and posts a Message with what 0 on the default EventBus for subscribers
        // elsewhere.
        if (url.endsWith(ApiInterface.USER_SIGNUP)) {
            ToastUtil.toastShow(this, "注册成功");
            intent(this, B0_HomeActivity.class);
            finish();
            Message msg = new Message();
            msg.what = 0;
            EventBus.getDefault().post(msg);
        } else if (url.endsWith(ApiInterface.USER_VERIFYCODE)) {
            // The code was sent, so the button stays unclickable until TimeCount.onFinish. Any
            // running timer is cancelled first so two timers cannot fight over the label.
            mVerificationCodeTv.setClickable(false);
            if (mTime != null) {
                mTime.cancel();
            }
            // 60000 ms in total with a tick every 1000 ms, which gives about 60 label updates.
            mTime = new TimeCount(60000, 1000);
            mTime.start();
        }
    }

    /**
     * Inner class, so its callbacks use the activity's views directly: the label counts down, then
     * the button is re-enabled and focus returns to the phone field.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            mVerificationCodeTv.setText("重新获取");
            mVerificationCodeTv.setClickable(true);
            mPhoneCodeEt.requestFocus();
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Integer division drops the fraction, e.g. 45900 ms left shows 45s.
            mVerificationCodeTv.setText("获取验证码(" + millisUntilFinished / 1000 + "s)");
        }
    }
}
