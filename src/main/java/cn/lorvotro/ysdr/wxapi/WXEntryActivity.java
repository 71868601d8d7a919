/*
 * Shows a share dialog that sends a link card to WeChat chat, WeChat Moments or Weibo, and also
 * receives the callbacks of both SDKs, including WeChat login results. onCreate reads the share
 * type and id from the launching Intent, builds shareUrl, shareTitle and shareContent for type 1
 * (topic result), 2 (achievement) or 3 (invite), registers both SDK clients and may start loading
 * an achievement image into shareImage. onClick records the channel in mShareChannel and sends the
 * request. Results come back through onNewIntent into onResp (WeChat) or onResponse (Weibo), which
 * show a toast, report successful shares through ShareModel and analytics, and finish. When the
 * type is 0, a successful WeChat response is treated as login and its auth code is posted on
 * EventBus.
 */
package cn.lorvotro.ysdr.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.ZalteZaApp;
import com.ZalteZa.Utils.ToastUtil;
import com.ZalteZa.model.BusinessResponse;
import com.ZalteZa.view.ToastView;
import com.external.androidquery.callback.AjaxStatus;
import com.external.eventbus.EventBus;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.model.ShareModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.ENUM_SHARE_TYPE;
import com.braneza.ysdr.protocol.USER;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance acts both as sender and as receiver: it is the click listener for the dialog
 * buttons, the WeChat event handler, both Weibo handler roles and the ShareModel response
 * listener.
 */
public class WXEntryActivity extends Activity implements View.OnClickListener,IWXAPIEventHandler,IWeiboHandler.Request,IWeiboHandler.Response, BusinessResponse {
	
	//请求
	public final static String SHARE_TYPE = "share_type";
	/**
	 * Extra keys read in onCreate; SHARE_IMAGE_URL is read only for share type 2, and the topic
	 * extras only for type 1.
	 */
	public final static String SHARE_ID = "share_id";
	public final static String AVERAGE_VELOCITY = "average_velocity";
	public final static String TOPIC_RESULT = "topic_result";
	public final static String TOPIC_TITLE = "topic_title";
	public final static String OBTAIN_TITLE = "obtain_title";
	public final static String ACHIEVEMENT_NAME = "achievement_name";
	public final static String SHARE_IMAGE_URL = "share_image_url";
	public final static String SHARE_TITLE = "share_title";
	public final static String SHARE_CONTENT = "share_content";
	public final static String SHARE_URL = "share_url";
	
	/**
	 * Credentials passed to the Weibo and WeChat SDK factories and registration calls in onCreate.
	 */
	private final static String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
	private final static String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
	
	/**
	 * Static, so it holds the client created by the most recent onCreate; onNewIntent hands Weibo
	 * responses to it.
	 */
	public static IWeiboShareAPI mWeiboShareAPI;

	private LinearLayout shareTo_sina;

	private LinearLayout shareTo_firends;

	private LinearLayout shareTo_weixin;
	private Button cancel_share;
	private ShareModel shareModel;
	/**
	 * Default text kept when the share type is none of 1 to 3; types 1 to 3 overwrite both title
	 * and content.
	 */
	private String shareContent = "下载语速达人，挑战语速极限，小伙伴们快来围观。";
	private String shareTitle = "语速达人";
	private String shareUrl;
	/**
	 * Taken from SHARE_TYPE with default 0; it drives the share text, which callbacks report to
	 * ShareModel, and whether onResp treats success as a login.
	 */
	private int mShareType;
	private int mShareId;
	private String mTopicTitle;
	private int mAverageVelocity;
	private String mTopicResult;
	private String mObtainTitle;
	/**
	 * Holds an ENUM_SHARE_TYPE value, set on every share button click and read when a success is
	 * reported.
	 */
	private int mShareChannel;
	private IWXAPI weixinAPI= null;
	/**
	 * Fallback thumbnail, used whenever shareImage is still null at send time.
	 */
	private Bitmap detaultShareImage = null;
	/**
	 * Filled asynchronously by the ImageLoader callback; it stays null until that load completes
	 * and if the load fails or is cancelled.
	 */
	private Bitmap shareImage = null;
	private SharedPreferences shared;
	private String mAchievementName;
	private String mPhotoPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root's layout params exist only after setContentView; they are then widened to the
		// full screen width so the dialog spans the display.
		View v = getLayoutInflater().inflate(R.layout.c6_share_dialog,null);
		setContentView(v);
		ViewGroup.LayoutParams cursorParams = v.getLayoutParams();
	    DisplayMetrics metrics = getResources().getDisplayMetrics();  
	    cursorParams.width = metrics.widthPixels;  
	    v.setLayoutParams(cursorParams);
		// The bundled thumbnail is redrawn over opaque white by drawBg4Bitmap, so any transparent
		// pixels come out white.
		detaultShareImage = BitmapFactory.decodeResource(getResources(), R.drawable.topic_share);
		detaultShareImage = drawBg4Bitmap(Color.parseColor("#FFFFFF"), detaultShareImage);
		shareTo_firends = (LinearLayout)findViewById(R.id.shareTo_friends);
		shareTo_sina = (LinearLayout)findViewById(R.id.shareTo_weibo);
		shareTo_weixin = (LinearLayout)findViewById(R.id.shareTo_wechat);
		cancel_share = (Button)findViewById(R.id.share_cancel);
		shareTo_firends.setOnClickListener(this);
		shareTo_sina.setOnClickListener(this);
		shareTo_weixin.setOnClickListener(this);
		cancel_share.setOnClickListener(this);
		
		shareModel = new ShareModel(this);
		shareModel.addResponseListener(this);
		// A missing extra yields 0, the login case in onResp.
		mShareType = getIntent().getIntExtra(SHARE_TYPE,0);
		mShareId = getIntent().getIntExtra(SHARE_ID,0);
		/* 话题分享 */
		if (mShareType == 1) {
			// The share id is appended as the query value, so id 42 gives a link ending in
			// challenge_result_id=42&from=app.
			shareUrl = "http://www.share.example/topic/detail?challenge_result_id=" + mShareId + "&from=app";
			mAverageVelocity = getIntent().getIntExtra(AVERAGE_VELOCITY,0);
			mTopicResult = getIntent().getStringExtra(TOPIC_RESULT);
			mTopicTitle = getIntent().getStringExtra(TOPIC_TITLE);
			mObtainTitle = getIntent().getStringExtra(OBTAIN_TITLE);
			// An empty result text is replaced by a fallback saying the user beat 0% of users
			// nationwide.
			if(mTopicResult.equals("")){
				mTopicResult = "击败了全国0%的用户";
			}
			// For example, an average velocity of 240 puts 语速达240字/分 into the title.
			shareTitle = "我在玩语速达人，语速达"+mAverageVelocity+"字/分，"+mTopicResult+"，不服来战！";
			shareContent = "在“"+mTopicTitle+"”挑战中语速评级为“"+mObtainTitle+"”，快来和我一起玩！";

		}
		/* 成就分享 */
		else if(mShareType == 2){
			// The achievement link carries both the achievement id and the uid of the current
			// session.
			shareUrl = "http://www.share.example/achievement/detail?achievement="+mShareId+"&uid="
					+SESSION.getInstance().uid + "&from=app";
			mAchievementName = getIntent().getStringExtra(ACHIEVEMENT_NAME);
			mPhotoPath = getIntent().getStringExtra(SHARE_IMAGE_URL);
			// A missing name becomes empty, so the title never contains the word null.
			if(mAchievementName == null){
				mAchievementName = "";
			}
			shareTitle = "我在语速达人中荣获“"+mAchievementName+"”勋章，一起来玩吧！";
			shareContent = "挑战你的语速，对你的舌头好一点！";
		}
		/*邀请分享*/
		else if(mShareType == 3){
			// Invites replace the default thumbnail with share_icon, without the white background
			// step.
			detaultShareImage = BitmapFactory.decodeResource(getResources(), R.drawable.share_icon);
			shareUrl = "http://www.share.example/invite?uid="+SESSION.getInstance().uid + "&from=app";
			shareTitle = "我正在玩“语速达人”，快来和我一起比言值";
			shareContent = "这是一款言速的APP。说话快，言值高，说话快，赢积分";
		}
			
		// A new Weibo client is created on each onCreate; registerApp runs only if the environment
		// check passes.
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, WEIBO_APP_KEY);
		boolean success = mWeiboShareAPI.checkEnvironment(true);
		if(success){
			mWeiboShareAPI.registerApp();
		}
		// Only when the activity is being re-created is the launching Intent passed to the Weibo
		// request handler.
		if(savedInstanceState != null){
			mWeiboShareAPI.handleWeiboRequest(getIntent(), this);
		}
		
		// weixinAPI is a fresh instance field at this point, so the WeChat client is created and
		// registered on every onCreate.
		if (weixinAPI == null) {
			weixinAPI = WXAPIFactory.createWXAPI(this, WEIXIN_APP_ID, true);
			weixinAPI.registerApp(WEIXIN_APP_ID);
		}
				
		// The image is loaded only when an image URL was supplied. If the user taps a share button
		// before the load completes, the default thumbnail is used instead.
		if(mPhotoPath != null){
			ImageLoader.getInstance().loadImage(mPhotoPath, ZalteZaApp.achievementDetailOptions, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {	
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {			
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// The loaded image gets a white background and is then re-encoded by comp to
					// keep the thumbnail's JPEG size small.
					Bitmap bmp = drawBg4Bitmap(Color.parseColor("#FFFFFF"),loadedImage);
					bmp=comp(bmp);
					shareImage = bmp;
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
		}
		
		
		// Handling the launch Intent last means any onResp it triggers sees mShareType and the
		// share text already set.
		weixinAPI.handleIntent(getIntent(), this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shareTo_wechat:
			// mShareChannel is recorded before sending so the success callback can report which
			// channel was used.
			mShareChannel = ENUM_SHARE_TYPE.WECHAT.value();
			// Both WeChat branches build the same webpage message and differ only in the target
			// scene.
			if (weixinAPI.isWXAppInstalled()) {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = shareUrl;
				WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
				mediaMessage.title = shareTitle;
				mediaMessage.description = shareContent;
				if (shareImage != null) {
					mediaMessage.setThumbImage(shareImage);
				} else {
					mediaMessage.setThumbImage(detaultShareImage);
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The transaction is "img" followed by the current time in milliseconds, so each
				// request gets a distinct id.
				req.transaction = buildTransaction("img");
				req.message = mediaMessage;
				// WXSceneSession sends the card to a chat, while the friends button below uses
				// WXSceneTimeline for Moments.
				req.scene = SendMessageToWX.Req.WXSceneSession;
				weixinAPI.sendReq(req);
			} else {
				ToastUtil.toastShow(this, "未安装微信客户端");
			}
			break;
		case R.id.shareTo_friends:
			mShareChannel = ENUM_SHARE_TYPE.TIMELINE.value();
			if(weixinAPI.isWXAppInstalled()){
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = shareUrl;
				WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
				mediaMessage.title = shareTitle;
				mediaMessage.description = shareContent;
				if (shareImage != null) {
					mediaMessage.setThumbImage(shareImage);
				} else {
					mediaMessage.setThumbImage(detaultShareImage);
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img");
				req.message = mediaMessage;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				weixinAPI.sendReq(req);
			}else{
				ToastUtil.toastShow(this, "未安装微信客户端");
			}
			break;
		case R.id.shareTo_weibo:
			// When the Weibo app is missing, a download listener is registered whose cancel
			// callback shows a toast. checkEnvironment then decides whether sendMessage runs at
			// all.
			mShareChannel = ENUM_SHARE_TYPE.WEIBO.value(); 
			if(!mWeiboShareAPI.isWeiboAppInstalled()){
				mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener(){
					@Override
					public void onCancel(){
						Toast.makeText(WXEntryActivity.this,
								R.string.weibosdk_demo_cancel_download_weibo,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			boolean success = mWeiboShareAPI.checkEnvironment(true);
			if(success){
				sendMessage(shareContent,shareTitle);
			}
			break;
		case R.id.share_cancel:
			// finish itself applies the push_up animation pair.
			finish();
			overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
			break;
		}
	}
	
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// WeChat reports both auth and share results through this switch, so each case branches on
		// mShareType.
		switch(resp.errCode){
		case BaseResp.ErrCode.ERR_OK:
			/*微信第三方登录*/
			if(mShareType == 0){
				// For login, the auth code is posted on EventBus as a Message with what set to 4,
				// and the activity finishes.
				Message msg = new Message();
                msg.what = 4;
                msg.obj = ((SendAuth.Resp)resp).code;
                EventBus.getDefault().post(msg);
				finish();
				break;
			}
			/*分享*/
			else{
				if (mShareType == 1){
					// Type 1 logs event 1001 and type 2 logs 1002; type 3 logs no event but is
					// still reported to ShareModel.
					MobclickAgent.onEvent(this, "1001");
				}
				else if(mShareType == 2){
					MobclickAgent.onEvent(this, "1002");
				}
				ToastView toast = new ToastView(this,"分享成功");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// Reports the share with the channel that onClick recorded, then finishes right
				// away without waiting for the server reply.
				shareModel.share(mShareId, mShareType, mShareChannel);
				finish();
				break;
			}
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			/*微信第三方登录*/
			if(mShareType == 0){
				ToastView toast = new ToastView(this,"取消授权");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			/*分享*/
			else{
				ToastView toast = new ToastView(this,"取消分享");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			finish();
			break;
		// On a denied request, only shares get a toast; a denied login just finishes.
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			if(mShareType != 0){
				ToastView toast = new ToastView(this,"分享被拒绝");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			finish();
			break;
		// Any other error code shows a generic toast for shares and finishes.
		default:
			if(mShareType != 0){
				ToastView toast = new ToastView(this,"分享返回");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}		
			finish();
			break;
		}
	}
	
	private String buildTransaction(final String type) {
		// For example, "img" gives "img" plus the current milliseconds, while null gives the bare
		// milliseconds.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	@Override  
	public void finish(){  
	    super.finish();  
	    overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);} 

	@Override
	public void onRequest(BaseRequest baseRequest) {
	}
	
	/**
	 * Nothing is sent when the installed Weibo app does not support the share API. Support level
	 * 10351 or higher takes the multi-message path; anything lower takes the single-message path.
	 */
	private void sendMessage(String shareContent,String shareTitle) {
		if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
			int supportApi = mWeiboShareAPI.getWeiboAppSupportAPI();
			if (supportApi >= 10351 ) {
				sendMultiMessage(shareContent,shareTitle);
			} else {
				sendSingleMessage(shareContent,shareTitle);
			}
		}
	}

	/**
	 * A single message holds one media object, and the webpage object overwrites the text object
	 * whenever shareTitle is non-null. Plain text is sent only when the title is null.
	 */
	private void sendSingleMessage(String shareContent,String shareTitle) {
		// 1. 初始化微博的分享消息
		// 用户可以分享文本、图片、网页、音乐、视频中的一种
		WeiboMessage weiboMessage = new WeiboMessage();
		if (shareContent != null) {
			weiboMessage.mediaObject = getTextObj(shareContent);
		}
		if (shareTitle != null) {
			weiboMessage.mediaObject = getWebpageObj(shareContent,shareTitle);
		}
		 
		// 2. 初始化从第三方到微博的消息请求
		SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.message = weiboMessage;

		mWeiboShareAPI.sendRequest(request);
	}
	
	private void sendMultiMessage(String shareContent,String shareTitle) {		
		
		// 1. 初始化微博的分享消息
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		// A webpage object is preferred, with text used only when there is no title; an image is
		// always attached, either shareImage or the default thumbnail.
		if (shareTitle != null) {
			weiboMessage.mediaObject = getWebpageObj(shareContent,shareTitle);
		} else if (shareContent != null) {
			weiboMessage.textObject = getTextObj(shareContent);
		}
		if(shareImage != null){
			weiboMessage.imageObject = getImageObj();
		}
		else{
			ImageObject imageObject = new ImageObject();
			imageObject.setImageObject(detaultShareImage);
			weiboMessage.imageObject = imageObject;
		}
		
		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		// 3. 发送请求消息到微博，唤起微博分享界面
		mWeiboShareAPI.sendRequest(request);
	}
	
	private TextObject getTextObj(String shareContent) {
		TextObject textObject = new TextObject();
		textObject.text = shareContent; 
		return textObject;
	}

	/**
	 * 创建图片消息对象。
	 * 
	 * @return 图片消息对象。
	 */
	private ImageObject getImageObj() {		
		// Callers check that shareImage is non-null before calling this.
		ImageObject imageObject = new ImageObject();
		imageObject.setImageObject(shareImage);
		return imageObject;
	}

	/**
	 * 创建多媒体（网页）消息对象。
	 * 
	 * @return 多媒体（网页）消息对象。
	 */
	private WebpageObject getWebpageObj(String shareContent,String shareTitle) {
		// Each card gets a fresh GUID and a fixed title. Its description and default text depend
		// on mShareType and stay unset for any type other than 1 to 3.
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = Utility.generateGUID();
		if(shareImage != null){
			mediaObject.setThumbImage(shareImage);
		}else{
			mediaObject.setThumbImage(detaultShareImage);
		}
		mediaObject.title = "语速达人";
		mediaObject.actionUrl = shareUrl;
		
		if(mShareType == 1){
			// Reads the cached user JSON from the user_info preferences so the nickname can lead
			// the text. If nothing is stored, the empty default fails to parse, u stays null and
			// the generic wording is used.
			shared = getSharedPreferences("user_info", MODE_PRIVATE);
			String userStr = shared.getString("user", "");
			USER u = null;
			if (userStr != null) {
				JSONObject userJson;
				try {
					userJson = new JSONObject(userStr);
					u = new USER();
					u.fromJson(userJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (u != null) {			
				mediaObject.defaultText = u.nickname + "挑战"+ mTopicTitle +"关语速达到了"+mAverageVelocity+"字/分，其实我是一名低调的主持人，每天用“语速达人”，读起紧箍咒来一点也不费劲儿。";
				mediaObject.description = u.nickname + "挑战"+ mTopicTitle +"关语速达到了"+mAverageVelocity+"字/分，其实我是一名低调的主持人，每天用“语速达人”，读起紧箍咒来一点也不费劲儿。";
			}
			else{
				mediaObject.defaultText = "我在玩语速达人，挑战"+ mTopicTitle +"关语速达到了"+mAverageVelocity+"字/分，其实我是一名低调的主持人，每天用“语速达人”，读起紧箍咒来一点也不费劲儿。";
				mediaObject.description = "我在玩语速达人，挑战"+ mTopicTitle +"关语速达到了"+mAverageVelocity+"字/分，其实我是一名低调的主持人，每天用“语速达人”，读起紧箍咒来一点也不费劲儿。";
			}
		}
		else if(mShareType == 2){
			mediaObject.defaultText = "我在玩语速达人，荣获“"+mAchievementName+"”勋章。想挑战你的语速极限吗？想在说话时抢占先机吗？想在辩论中无往不胜吗？“语速达人”照你一路向前。赶紧下载吧！";
			mediaObject.description = "我在玩语速达人，荣获“"+mAchievementName+"”勋章。想挑战你的语速极限吗？想在说话时抢占先机吗？想在辩论中无往不胜吗？“语速达人”照你一路向前。赶紧下载吧！";
		}
		else if(mShareType == 3){
			mediaObject.defaultText = "我正在玩“语速达人”，这是一个言速的APP。说话快，赢积分。有积分，换大奖。中大奖，变身高富帅，迎娶白富美，登上人生巅峰。我的言值已爆表，快和我来战！";
			mediaObject.description = "我正在玩“语速达人”，这是一个言速的APP。说话快，赢积分。有积分，换大奖。中大奖，变身高富帅，迎娶白富美，登上人生巅峰。我的言值已爆表，快和我来战！";
		}
		return mediaObject;
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mWeiboShareAPI.handleWeiboResponse(intent, this);
		weixinAPI.handleIntent(intent, this);
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		switch (baseResp.errCode) {
		case WBConstants.ErrorCode.ERR_OK:
			// Unlike onResp, this path reports to ShareModel only for types 1 and 2.
			if (mShareType == 1){
				MobclickAgent.onEvent(this, "1001");
				shareModel.share(mShareId, mShareType, mShareChannel);
			}
			else if (mShareType == 2){
				MobclickAgent.onEvent(this, "1002");
				shareModel.share(mShareId, mShareType, mShareChannel);
			}
			ToastView toast = new ToastView(this,"分享成功");
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
			break;
		case WBConstants.ErrorCode.ERR_CANCEL:
			ToastView toast2 = new ToastView(this,"取消分享");
			toast2.setGravity(Gravity.CENTER, 0, 0);
			toast2.show();
			finish();
			break;
		case WBConstants.ErrorCode.ERR_FAIL:
			ToastView toast3 = new ToastView(this,"分享失败");
			toast3.setGravity(Gravity.CENTER, 0, 0);
			toast3.show();
			finish();
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	} 

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException {
		// Receives ShareModel network replies. A reply to the share report arrives after finish
		// has already been called, and it causes no UI change.
		if (url.endsWith(ApiInterface.CHALLENGE_SHARE)) {
			
		}
	}
	
	/**
	 * 给图片加背景
	 * @param color 背景色
	 * @param orginBitmap 图片
	 * @return
	 */
	public static Bitmap drawBg4Bitmap(int color, Bitmap orginBitmap) {
		// Returns a new bitmap of the same size and config: the colour fills the whole area, then
		// the original is drawn on top. For example, a 100x100 icon with transparent corners comes
		// back with white corners, and the original bitmap is left untouched.
		Paint paint = new Paint();  
		paint.setColor(color);
		Bitmap bitmap = Bitmap.createBitmap(orginBitmap.getWidth(), orginBitmap.getHeight(), orginBitmap.getConfig());
		Canvas canvas = new Canvas(bitmap);
		canvas.drawRect(0, 0, orginBitmap.getWidth(), orginBitmap.getHeight(), paint);
		canvas.drawBitmap(orginBitmap, 0, 0, paint);
		return bitmap;
	}
	
	private static Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new  ByteArrayOutputStream();
		  image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		  // The first retry uses quality 80, then 70, 60 and so on, until the JPEG is at most
		  // 20768 bytes or quality 0 has been tried.
		  int options = 80;
		  // For example, with 30000 bytes at quality 80 and 19000 at 70, the loop exits after the
		  // quality-70 pass. The decoded result keeps the original pixel dimensions; only JPEG
		  // quality loss is applied.
		  while ( baos.toByteArray().length > 20768 && options >= 0) {  //循环判断如果压缩后图片是否大于20768字节,大于继续压缩
		    baos.reset();//重置baos即清空baos
		    image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
		    options -= 10;
		  }
		  ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
		  Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
		  return bitmap;
		  }
	
	private static Bitmap comp(Bitmap image) {  
	          
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();    
	        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);    
	        // The first encoding is at quality 100, and only images over 32768 bytes are
	        // re-encoded at 80 before decoding.
	        if( baos.toByteArray().length > 32768){//判断如果图片大于32KB,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
	            baos.reset();//重置baos即清空baos   
	            image.compress(Bitmap.CompressFormat.JPEG, 80, baos);//这里以质量80压缩，把压缩后的数据存放到baos中    
	        } 
	        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());    
	        BitmapFactory.Options newOpts = new BitmapFactory.Options();    
	        //开始读入图片，此时把options.inJustDecodeBounds 设回true了   
	        newOpts.inJustDecodeBounds = true;    
	        // A bounds-only decode returns no bitmap and just fills outWidth and outHeight.
	        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);      
	        newOpts.inJustDecodeBounds = false;    
	        int w = newOpts.outWidth;    
	        int h = newOpts.outHeight;    
	        
	        int be = 1;//be=1表示不缩放    
	        // With a sample size of 1, the full-size image is decoded, so any size reduction comes
	        // only from the quality steps in compressImage.
	        newOpts.inSampleSize = be;//设置缩放比例    
	        //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了   
	        isBm = new ByteArrayInputStream(baos.toByteArray());    
	        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);    
	        //压缩好比例大小后再进行质量压缩   
	        return compressImage(bitmap);    
	    }  
}
