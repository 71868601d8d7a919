/*
 * Loads the challenge list, submits recorded challenge results and links phone contacts, keeping
 * the results in public fields. A submission first uploads the voice file with the Qiniu
 * UploadManager and then posts the returned key together with the score data. When the upload
 * needs a retry or no reply comes back, the request is saved to the local database with its local
 * file path, in the form that serviceSubmit takes for a later resend. Challenges marked offline
 * are also saved locally, and the saved rows stand in for the list when the server does not
 * answer. Every request carries the session uid, sid and ver 1 as one JSON string.
 */
package com.braneza.ysdr.model;

import android.content.Context;

import com.ZalteZa.model.BaseModel;
import com.ZalteZa.model.BeeCallback;
import com.ZalteZa.view.SubmitProgressDialog;
import com.external.activeandroid.ActiveAndroid;
import com.external.activeandroid.query.Select;
import com.external.androidquery.callback.AjaxCallback;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.YSDRAppConst;
import com.braneza.ysdr.protocol.ACHIEVEMENT;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.CHALLENGE;
import com.braneza.ysdr.protocol.TOPIC;
import com.braneza.ysdr.protocol.challengelistRequest;
import com.braneza.ysdr.protocol.challengelistResponse;
import com.braneza.ysdr.protocol.challengesubmitRequest;
import com.braneza.ysdr.protocol.challengesubmitResponse;
import com.braneza.ysdr.protocol.userassociatedAddressRequest;
import com.braneza.ysdr.protocol.userassociatedAddressResponse;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeModel extends BaseModel {

	/**
	 * topic and score are set from a successful submit reply.
	 */
	public TOPIC topic;
	public int score;
	public List<CHALLENGE> challengeList = new ArrayList<CHALLENGE>();
	/**
	 * Replaced by a successful submit or relatedContacts reply, whichever came last.
	 */
	public List<ACHIEVEMENT> achievementList = new ArrayList<ACHIEVEMENT>();
	
	public ChallengeModel(Context context) {
		super(context);
	}
	
	/**
	 * Returns every saved CHALLENGE row, including the offline ones that sortList saved.
	 */
	public List<CHALLENGE> getCallengeCache() {
		List<CHALLENGE> list = new Select().from(CHALLENGE.class).execute();
		
		return list;
	}
	
	public void getChallengeList(boolean isShowProgress) {
		challengelistRequest request = new challengelistRequest();
		request.sid = SESSION.getInstance().sid;
		request.uid = SESSION.getInstance().uid;
		request.ver = 1;
		
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					ChallengeModel.this.callback(this, url, jo, status);
					
					if (jo != null) {
						
						challengelistResponse response = new challengelistResponse();
						response.fromJson(jo);
						if (response.succeed == 1) {
							ChallengeModel.this.challengeList.clear();
							// sortList appends to challengeList, so the clear above has to come
							// first or old entries would stay ahead of the new ones.
							ChallengeModel.this.sortList(response.challenge_list);
							ChallengeModel.this.OnMessageResponse(url, jo, status);
						} else {
							ChallengeModel.this.callback(url, response.error_code, response.error_desc);
						}
					} else {
						// No response: fall back to the cached challenges
						ChallengeModel.this.challengeList.clear();
						ChallengeModel.this.challengeList.addAll(ChallengeModel.this.getCallengeCache());
						ChallengeModel.this.OnMessageResponse(url, jo, status);
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("json", request.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cb.url(ApiInterface.CHALLENGE_LIST).type(JSONObject.class).params(params);
		if (isShowProgress) {
			ajaxProgress(cb);
		} else {
			ajax(cb);
		}
	}
	
	// New challenges first, then the rest; offline challenges are stored locally
	public void sortList(List<CHALLENGE> list) {
		// This is a stable split: new challenges go first in their original order, then the rest
		// in theirs. For example, A(isNew 0), B(1), C(0), D(1) becomes B, D, A, C.
		List<CHALLENGE> sortList = new ArrayList<CHALLENGE>();
		for (int i = 0; i < list.size(); i++) {
			CHALLENGE challenge = list.get(i);
			if (challenge.isNew == 1) {
				challengeList.add(challenge);
			} else {
				sortList.add(challenge);
			}
		}
		challengeList.addAll(sortList);
		
		try {
			// All saves share one transaction. endTransaction in finally commits only if
			// setTransactionSuccessful was reached, and otherwise rolls the saves back.
			ActiveAndroid.beginTransaction();
			for (int i = 0; i < challengeList.size(); i++) {
				if (challengeList.get(i).offline == 1) {
					challengeList.get(i).save();
				}
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}
	
	/**
	 * If the voice file is missing, nothing is uploaded and listeners get a null reply for
	 * CHALLENGE_SUBMIT. Otherwise a progress dialog stays up during the upload, and the post is
	 * made from the upload's completion handler.
	 */
	public void submit(final int topicId, final String voiceFile, final String voiceData, final int maxPeak, final int starLevel, final int averageVelocity) {
		// Final and shared by the callback and the completion handler, so the fields set after the
		// upload are already in place when the callback saves the request.
		final challengesubmitRequest submitRequest = new challengesubmitRequest();
		
		final BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					ChallengeModel.this.callback(this, url, jo, status);
					
					if (jo != null) {
						
						challengesubmitResponse response = new challengesubmitResponse();
						response.fromJson(jo);
						if (response.succeed == 1) {
							ChallengeModel.this.achievementList.clear();
							ChallengeModel.this.achievementList.addAll(response.achievement);
							ChallengeModel.this.topic = response.topic;
							ChallengeModel.this.score = response.score;
							ChallengeModel.this.OnMessageResponse(url, jo, status);
						} else {
							ChallengeModel.this.callback(url, response.error_code, response.error_desc);
						}
					} else {
						// No response: keep the request locally for a later retry
						submitRequest.voice_file = voiceFile;
						submitRequest.save();
						ChallengeModel.this.OnMessageResponse(url, jo, status);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		File file = new File(voiceFile);
		if(file.exists()){
			final SubmitProgressDialog pro=new SubmitProgressDialog(mContext);
			pro.mDialog.show();
			UploadManager uploadManager=new UploadManager();
			// The file's own name is used as the upload key, and the key reported back becomes
			// voice_file in the request.
			uploadManager.put(file, file.getName(), YSDRAppConst.getQiNiuToken(),
			    new UpCompletionHandler() {
			        public void complete(String key, ResponseInfo info, JSONObject response) {
			        	// The dialog is dismissed on every outcome, before the retry check.
			        	pro.mDialog.dismiss();
							
							submitRequest.uid = SESSION.getInstance().uid;
							submitRequest.sid = SESSION.getInstance().sid;
							submitRequest.ver = 1;
							submitRequest.topic = topicId;
							submitRequest.voice_file = key;
							submitRequest.voice_data = voiceData;
							submitRequest.max_peak = maxPeak;
							submitRequest.star_level = starLevel;
							submitRequest.average_velocity = averageVelocity;
							// A file lost to the network is not on the server: the request is kept
							// with the local path, like one that got no response.
							if (info.needRetry()) {
								cb.callback(ApiInterface.CHALLENGE_SUBMIT, null, null);
								return;
							}
							
							Map<String, Object> params = new HashMap<String, Object>();
							try {
								params.put("json", submitRequest.toJson().toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							cb.url(ApiInterface.CHALLENGE_SUBMIT).type(JSONObject.class).params(params);
							// ajaxSubmitProgress sends the request, and the callback above then
							// handles the reply.
							ChallengeModel.this.ajaxSubmitProgress(cb);
			        }
			    }, null);
		}else{
			try {
				OnMessageResponse(ApiInterface.CHALLENGE_SUBMIT,null,null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Resends a request saved earlier. It uploads the file at voice_file again, puts in the new
	 * key and the current session, and posts without a progress dialog. The topic and score come
	 * from the saved row, and this model's topic, score and achievement list are left untouched.
	 */
	public void serviceSubmit(final challengesubmitRequest submitRequest) {
		final BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					ChallengeModel.this.callback(this, url, jo, status);
					
					if (jo != null) {
						
						challengesubmitResponse response = new challengesubmitResponse();
						response.fromJson(jo);
						if (response.succeed == 1) {
							ChallengeModel.this.OnMessageResponse(url, jo, status);
						} else if (response.error_code == 1101) {
							ChallengeModel.this.OnMessageResponse(url, jo, status);
						}
						
					} else {
						// With no body, listeners get the null body.
						ChallengeModel.this.OnMessageResponse(url, jo, status);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		File file = new File(submitRequest.voice_file);
		if(file.exists()){
			UploadManager uploadManager=new UploadManager();
			uploadManager.put(file, file.getName(), YSDRAppConst.getQiNiuToken(),
			    new UpCompletionHandler() {
			        public void complete(String key, ResponseInfo info, JSONObject response) {
				        // A file lost to the network again: nothing is sent and the row is kept.
				        if (info.needRetry()) {
				        	cb.callback(ApiInterface.CHALLENGE_SUBMIT, null, null);
				        	return;
				        }
				        Map<String, Object> params = new HashMap<String, Object>();
				        try {
							submitRequest.uid = SESSION.getInstance().uid;
							submitRequest.sid = SESSION.getInstance().sid;
							submitRequest.ver = 1;
							submitRequest.voice_file = key;
							
							params.put("json", submitRequest.toJson().toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						cb.url(ApiInterface.CHALLENGE_SUBMIT).type(JSONObject.class).params(params);
						ChallengeModel.this.ajax(cb);
			        }
			    }, null);
		}else{
			try {
				// A missing file is reported as a reply with succeed 0 rather than null, which
				// keeps it apart from a request that got no reply.
				challengesubmitResponse jo = new challengesubmitResponse();
				jo.succeed = 0;
				JSONObject jo1 = jo.toJson();
				OnMessageResponse(ApiInterface.CHALLENGE_SUBMIT,jo1,null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * phoneNumbers is sent as the address field, and a progress dialog is always shown.
	 */
	public void relatedContacts (String phoneNumbers) {
		userassociatedAddressRequest request = new userassociatedAddressRequest();
		request.sid = SESSION.getInstance().sid;
		request.uid = SESSION.getInstance().uid;
		request.ver = 1;
		request.address = phoneNumbers;
		
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				try {
					ChallengeModel.this.callback(this, url, jo, status);
					
					// With no body, only the base callback runs and listeners are not notified.
					if (jo != null) {
						
						userassociatedAddressResponse response = new userassociatedAddressResponse();
						response.fromJson(jo);
						if (response.succeed == 1) {
							ChallengeModel.this.achievementList.clear();
							ChallengeModel.this.achievementList.addAll(response.achievement);
							// After the achievements are replaced, the base model's editor stores
							// associated_address = 1 and commits it.
							ChallengeModel.this.editor.putInt("associated_address", 1);
							ChallengeModel.this.editor.commit();
							ChallengeModel.this.OnMessageResponse(url, jo, status);
						} else {
							ChallengeModel.this.callback(url, response.error_code, response.error_desc);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("json", request.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cb.url(ApiInterface.USER_ASSOCIATEDADDRESS).type(JSONObject.class).params(params);
		ajaxProgress(cb);
	}
	
}
