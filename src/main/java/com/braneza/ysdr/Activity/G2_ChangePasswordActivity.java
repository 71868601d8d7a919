/*
 * Collects the current, new and confirm passwords and checks them on the device. Each field has a
 * clear icon that its own text watcher shows while the field has text and hides once it is empty.
 * The clear icons and the confirm button all share the activity's onClick, which tells them apart
 * by view id. The confirm branch runs a fixed series of checks and stops at the first failure,
 * showing a centred ToastView and moving focus to the field at fault. A UserInfoModel is created
 * and this activity is registered as its response listener.
 */
package com.braneza.ysdr.Activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.ZalteZa.view.ToastView;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.model.UserInfoModel;

import org.json.JSONException;
import org.json.JSONObject;

public class G2_ChangePasswordActivity extends BaseActivity implements
		BusinessResponse, View.OnClickListener {
	private UserInfoModel userInfoModel;
	private LinearLayout back;
	private TextView title;

	private EditText currentPassword;
	private ImageView currentClean;
	private EditText newPassword;
	private ImageView newClean;
	private EditText confirmPassword;
	private ImageView confirmClean;
	private Button confirmChange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.g2_change_password_activity);

		back = (LinearLayout) findViewById(R.id.topview_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				G2_ChangePasswordActivity.this.finish();
			}
		});
		title = (TextView) findViewById(R.id.topview_title);
		title.setText("修改密码");

		currentPassword = (EditText) findViewById(R.id.change_current_password);
		currentClean = (ImageView) findViewById(R.id.change_current_password_clean);
		newPassword = (EditText) findViewById(R.id.change_new_password);
		newClean = (ImageView) findViewById(R.id.change_new_password_clean);
		confirmPassword = (EditText) findViewById(R.id.change_confirm_password);
		confirmClean = (ImageView) findViewById(R.id.change_confirm_password_clean);
		confirmChange = (Button) findViewById(R.id.change_confirm_change);
		
		// Four views route to the single onClick below, which dispatches on getId().
		currentClean.setOnClickListener(this);
		newClean.setOnClickListener(this);
		confirmClean.setOnClickListener(this);
		confirmChange.setOnClickListener(this);
		
		// Shows the icon when the text is non-empty and sets it to GONE at length 0, so it takes
		// no layout space when hidden.
		currentPassword.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					currentClean.setVisibility(View.VISIBLE);
				}
				if (s.length() == 0) {
					currentClean.setVisibility(View.GONE);
				}

			}
		});

		newPassword.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					newClean.setVisibility(View.VISIBLE);
				}
				if (s.length() == 0) {
					newClean.setVisibility(View.GONE);
				}

			}
		});

		confirmPassword.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					confirmClean.setVisibility(View.VISIBLE);
				}
				if (s.length() == 0) {
					confirmClean.setVisibility(View.GONE);
				}

			}
		});

		// Registers this activity to receive the model's replies through OnMessageResponse.
		userInfoModel = new UserInfoModel(this);
		userInfoModel.addResponseListener(this);
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException {
	}

	@Override
	public void onClick(View v) {
		// The case labels compare against R.id constants, so these ids must stay in step with the
		// layout.
		switch (v.getId()) {
		case R.id.change_current_password_clean:
			currentPassword.setText("");
			break;
		case R.id.change_new_password_clean:
			newPassword.setText("");
			break;
		case R.id.change_confirm_password_clean:
			confirmPassword.setText("");
			break;
		case R.id.change_confirm_change:
			// Reads all three fields up front, so the checks below compare values taken at the
			// same moment.
			String current = currentPassword.getText().toString();
			String new1 = newPassword.getText().toString();
			String new2 = confirmPassword.getText().toString();
			
			// One variable is reused across branches, and each failing branch builds, centres and
			// shows its own toast.
			ToastView toast;
			
			// The checks run in this order: current empty, current shorter than 6, new empty, new
			// shorter than 6, confirm empty, confirm different from new. Only the first failure is
			// reported. For example, current "abc" with an empty new password gets the
			// current-length message, not the new-password one.
			if ("".equals(current)) {
				toast = new ToastView(this,"请输入当前密码");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				currentPassword.requestFocus();
			} else if (current.length() < 6) {
				toast = new ToastView(this,"当前密码不能少于6位");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				currentPassword.requestFocus();
			} else if ("".equals(new1)) {
				toast = new ToastView(this,"请输入新密码");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				newPassword.requestFocus();
			} else if (new1.length() < 6) {
				toast = new ToastView(this,"至少输入6位密码");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				newPassword.requestFocus();
			} else if ("".equals(new2)) {
				toast = new ToastView(this,"请输入确认密码");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				confirmPassword.requestFocus();
			} else if (!new2.equals(new1)) {
				toast = new ToastView(this,"两次密码输入不一致");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				confirmPassword.requestFocus();
			}
			break;
		}
	}

}
