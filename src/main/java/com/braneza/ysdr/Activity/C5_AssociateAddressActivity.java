/*
 * Links the phone's contacts to the user's account. Tapping the button, when the network is
 * available, starts a worker thread that reads all contacts into one comma-separated string while
 * a progress dialog is shown. The thread hands off to a main-thread Handler, which dismisses the
 * dialog and either warns that no numbers were found or sends them through
 * ChallengeModel.relatedContacts. The USER_ASSOCIATEDADDRESS response shows a result dialog; on
 * success it also posts an EventBus Message with what 5, and confirming closes the screen and may
 * open the first achievement.
 */
package com.braneza.ysdr.Activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.Utils.NetUtil;
import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.braneza.ysdr.View.RelatedContactsDialog;
import com.ZalteZa.view.ToastView;
import com.external.androidquery.callback.AjaxStatus;
import com.external.eventbus.EventBus;
import com.braneza.ysdr.model.ChallengeModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.userassociatedAddressResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class C5_AssociateAddressActivity extends BaseActivity implements BusinessResponse{
	private ImageView mCloseIv;
	private Button mImmediatelyBtn;
	private ChallengeModel mChallengeModel;
	private RelatedContactsDialog mDialog;
	/**
	 * Written by the worker thread and read by the handler after the thread's message arrives.
	 */
	private String mPhoneNumbers;
	private List<String> mPhoneList = new ArrayList<String>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c5_associate_contacts);
		mCloseIv = (ImageView) findViewById(R.id.associate_close);
		mImmediatelyBtn = (Button) findViewById(R.id.associate_immediately);
		mChallengeModel = new ChallengeModel(this);
		mChallengeModel.addResponseListener(this);
		
		mCloseIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mImmediatelyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetUtil.checkNet(C5_AssociateAddressActivity.this)) {
					// The contact queries run off the main thread; the result goes back through
					// handler.
					new Thread(){
						public void run() {
							mPhoneNumbers = getContact();
							// Null (the contact table is empty) and an empty string (no number
							// passed the filter) both lead to the what 0 warning.
							if (mPhoneNumbers == null || mPhoneNumbers.length() <= 0) {
								Message msg = new Message();
								msg.what = 0;
								handler.sendMessage(msg);
							}else {
								Message msg = new Message();
								msg.what = 1;
								handler.sendMessage(msg);
							}
						};
					}.start();
					// The dialog stays up until handleMessage dismisses it.
					mDialog = new RelatedContactsDialog(C5_AssociateAddressActivity.this, "正在寻找好友");
					mDialog.show();
				}else {
					prompt("网络不可用", false);
				}
			}
		});
	}
	
	@Override
	public void finish() {
		super.finish();
		// Overriding finish gives every exit, including the back button and the success dialog,
		// the same closing animation.
		overridePendingTransition(R.anim.my_alpha_action, R.anim.my_scale_finish);
	}
	
	/**
	 * Created by a field initializer while the activity is constructed on the main thread, so
	 * handleMessage runs on the UI thread and may touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The progress dialog is closed before either outcome is handled.
			if (mDialog != null) {
				mDialog.dismiss();
			}
			
			switch (msg.what) {
			case 0:
				ToastView toast = new ToastView(C5_AssociateAddressActivity.this, "请检查通讯录是否为空");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
				
			case 1:
				
				 // The server's answer comes back in OnMessageResponse.
				 mChallengeModel.relatedContacts(mPhoneNumbers);
				
				break;

			default:
				break;
			}
		};
	};
	
	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException {
		if(url.endsWith(ApiInterface.USER_ASSOCIATEDADDRESS)){
			userassociatedAddressResponse response = new userassociatedAddressResponse();
			response.fromJson(jo);
			// Only succeed equal to 1 counts as success; any other value shows the failure dialog.
			if (response.succeed == 1) {
				prompt("关联成功", true);
				
				//EventBus管理
				Message msg = new Message();
				// C1_ListActivity.onEvent handles what 5 by re-reading the link preference.
				msg.what = 5;
				EventBus.getDefault().post(msg);
				
			}else {
				prompt("关联失败", false);
			}
		}
	}
	
	//获取联系人信息
	public String getContact(){
		// Returns null when there are no contacts at all. Otherwise it returns every kept number
		// followed by a comma, so "123" and "+456" give "123,+456,", or an empty string when no
		// number qualifies.
		ContentResolver conResolver = getContentResolver();
		//取得所有联系人
		Cursor cur = conResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		StringBuffer stringBuffer = new StringBuffer();
		if (cur.moveToFirst()) {
			int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
			do {
				//取得联系人ID
				String idContact = cur.getString(idColumn);
				
				//查看联系人有没有号码，如果没有则啥也不干次
				if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
					// One phone query per contact that has numbers, filtered by that contact's ID.
					Cursor phones = conResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
							null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = "+idContact, null, null);
					
					if (phones.moveToFirst()) {
						do {
							//遍历所有号码
							String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// Only numbers starting with "1" or "+" are kept; an empty number
							// string would make substring throw.
							String phoneSub = phoneNumber.substring(0, 1);
							if ("1".equals(phoneSub) || "+".equals(phoneSub)) 
								mPhoneList.add(phoneNumber);
						} while (phones.moveToNext());
					}
					// Each per-contact cursor is closed before moving on to the next contact.
					phones.close();
				}
			} while (cur.moveToNext());
			cur.close();
		}else {
			cur.close();
			return null;
		}
		
		//去掉重复的电话号码
		for(int i=0;i<mPhoneList.size()-1;i++){   
            // j runs backwards so a removal never shifts an index still to be checked; the first
            // copy survives, so [a,b,a,b] becomes [a,b,b] after i=0 and [a,b] after i=1. Equality
            // is exact text, so the same number written with and without a prefix stays twice.
            for(int j=mPhoneList.size()-1;j>i;j--){   
            	if(mPhoneList.get(j).equals(mPhoneList.get(i))){   
            		mPhoneList.remove(j);   
                }   
            }   
        }   
		
		for (int i = 0; i < mPhoneList.size(); i++) {
			// A comma follows every number, including the last.
			stringBuffer.append(mPhoneList.get(i)+",");
		}
		
		return stringBuffer.toString();
	}
	
	/**
	 * isSuccess decides whether the confirm button also closes this screen.
	 */
	private void prompt(String text,final boolean isSuccess) {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		View contentView = getLayoutInflater().inflate(R.layout.a3_bind_mobile_dialog, null);
		dialog.setContentView(contentView);
		// The dialog closes only through its confirm button.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		TextView mobileState = (TextView) dialog.findViewById(R.id.bind_mobile_state);
		mobileState.setText(text);
		
		dialog.findViewById(R.id.bind_success_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSuccess) {
					dialog.dismiss();
					finish();
					// When the model holds any achievement, the first one is opened, flagged true,
					// after this screen finishes.
					if (mChallengeModel.achievementList.size() > 0) {
						Intent intent = new Intent(C5_AssociateAddressActivity.this, D1_AchievementDetailActivity.class);
						intent.putExtra(D1_AchievementDetailActivity._ACHIEVEMENT, mChallengeModel.achievementList.get(0));
						intent.putExtra(D1_AchievementDetailActivity._FLAG, true);
						startActivity(intent);
						overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
					}
					
				}else {
					dialog.dismiss();
				}
			}
		});
	}
}
