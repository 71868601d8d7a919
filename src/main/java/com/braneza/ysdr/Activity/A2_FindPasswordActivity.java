/*
 * Runs the password reset screen: it asks for an SMS code of the FINDPASSWORD type, then checks
 * phone, code, new password and confirmation in order before calling UserInfoModel.findPassword.
 * Replies reach OnMessageResponse by URL suffix. A sent code locks the get-code button behind a
 * 60-second TimeCount, and a successful reset opens the login screen and closes this one.
 */
package com.braneza.ysdr.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.Utils.ToastUtil;
import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.model.UserInfoModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.ENUM_VERIFYCODE_TYPE;

import org.json.JSONException;
import org.json.JSONObject;

public class A2_FindPasswordActivity extends BaseActivity implements View.OnClickListener, BusinessResponse {

    private LinearLayout mTopBackLl;
    private TextView mTopTitleTv;
    private EditText mPhoneCodeEt;
    private EditText mVerificationCodeEt;
    private TextView mVerificationCodeTv;
    private EditText mNewPasswordEt;
    private EditText mConfirmPasswordEt;
    private Button mConfirmBtn;

    private UserInfoModel mUserInfoModel;
    /**
     * One countdown at a time; it is replaced only after cancel and is cancelled in onDestroy.
     */
    private TimeCount mTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2_find_password_activity);

        mTopBackLl = (LinearLayout) findViewById(R.id.topview_back);
        mTopTitleTv = (TextView) findViewById(R.id.topview_title);
        mPhoneCodeEt = (EditText) findViewById(R.id.find_phone_number);
        mVerificationCodeEt = (EditText) findViewById(R.id.find_verification_code);
        mVerificationCodeTv = (TextView) findViewById(R.id.find_get_verification_code);
        mNewPasswordEt = (EditText) findViewById(R.id.find_new_passwrod);
        mConfirmPasswordEt = (EditText) findViewById(R.id.find_confirm_passwrod);
        mConfirmBtn = (Button) findViewById(R.id.find_confirm);

        mTopTitleTv.setText("找回密码");
        mTopTitleTv.setVisibility(View.VISIBLE);

        mTopBackLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        mVerificationCodeTv.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);

        // Both requests from this model report back through OnMessageResponse.
        mUserInfoModel = new UserInfoModel(this);
        mUserInfoModel.addResponseListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_get_verification_code:
                getVerifcationCode();
                break;
            case R.id.find_confirm:
                confirmPassword();
                break;
        }
    }

    /**
     * Stops at the first failing check, toasting and focusing that field. All four values are
     * trimmed, so a trailing space in either password does not stop a match. No emoji check is
     * made here.
     */
    private void confirmPassword() {
        String phone = mPhoneCodeEt.getText().toString().trim();
        String verifycode = mVerificationCodeEt.getText().toString().trim();
        String pwd = mNewPasswordEt.getText().toString().trim();
        String confirmPwd = mConfirmPasswordEt.getText().toString().trim();
        if (phone == null || phone.length() == 0) {
            ToastUtil.toastShow(this, "请输入手机号码");
            mPhoneCodeEt.requestFocus();
        } else if (phone.length() < 11) {
            ToastUtil.toastShow(this, "请输入正确的手机号");
            mPhoneCodeEt.requestFocus();
        } else if (verifycode == null || verifycode.length() == 0) {
            ToastUtil.toastShow(this, "请输入验证码");
            mVerificationCodeEt.requestFocus();
        } else if (verifycode.length() < 6) {
            ToastUtil.toastShow(this, "请输入正确验证码");
            mVerificationCodeEt.requestFocus();
        } else if (pwd == null || pwd.length() == 0) {
            ToastUtil.toastShow(this, "请输入密码");
            mNewPasswordEt.requestFocus();
        } else if (pwd.length() < 6) {
            ToastUtil.toastShow(this, "至少输入6位密码");
            mNewPasswordEt.requestFocus();
        } else if (confirmPwd == null || confirmPwd.length() == 0) {
            ToastUtil.toastShow(this, "请输入确认密码");
            mConfirmPasswordEt.requestFocus();
        } else if (!confirmPwd.equals(pwd)) {
            ToastUtil.toastShow(this, "两次密码输入不一致");
            mConfirmPasswordEt.requestFocus();
        } else {
            mUserInfoModel.findPassword(phone, pwd, verifycode);
        }
    }

    /**
     * Only an empty phone or one shorter than 11 characters is refused before the code request is
     * sent.
     */
    private void getVerifcationCode() {
        String phone = mPhoneCodeEt.getText().toString().trim();
        if (phone == null || phone.length() == 0) {
            ToastUtil.toastShow(this, "请输入手机号码");
        } else {
            if (phone.length() < 11) {
                ToastUtil.toastShow(this, "请输入正确的手机号");
            } else {
                mUserInfoModel.verifyCode(phone, ENUM_VERIFYCODE_TYPE.FINDPASSWORD.value()); // 为找回密码验证码
            }
        }
    }

    @Override
    public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
        // Success opens the login screen before finishing this one, so the user can sign in with
        // the new password.
        if (url.endsWith(ApiInterface.USER_FINDPASSWORD)) {
            ToastUtil.toastShow(this, "恭喜，密码找回成功");
            intent(this, A0_LoginActivity.class);
            finish();
        } else if (url.endsWith(ApiInterface.USER_VERIFYCODE)) {
            // Locks the button until the countdown ends; the earlier timer is cancelled so only
            // one updates the label.
            mVerificationCodeTv.setClickable(false);
            if (mTime != null) {
                mTime.cancel();
            }
            // 60000 ms total with 1000 ms ticks.
            mTime = new TimeCount(60000, 1000);
            mTime.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so it does not touch views after the activity is gone.
        if (mTime != null) {
            mTime.cancel();
        }
    }

    /**
     * Opens the target activity with the right-slide transition.
     */
    private void intent(Context context, Class<?> cls) {
        Intent it = new Intent(context, cls);
        startActivity(it);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Inner class that uses the activity's views: onTick shows the seconds left and onFinish
     * re-enables the button and returns focus to the phone field.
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
            // Whole seconds by integer division, e.g. 1999 ms left shows 1s.
            mVerificationCodeTv.setText("获取验证码(" + millisUntilFinished / 1000 + "s)");
        }
    }

}
