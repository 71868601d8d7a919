/*
 * Lists messages in a pull-to-refresh XListView backed by MessageModel. onCreate requests the list
 * with getMessageList(true), pulling down calls getMessageList(false), and pulling up calls
 * getMessageListMore. Each reply comes back through OnMessageResponse, which stops both list
 * animations, turns load-more on or off from the model's more field, and shows the model's
 * messageList. The adapter is created for the first non-empty list, and later replies hand it the
 * model's list and redraw it.
 */
package com.braneza.ysdr.Activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.ZalteZa.view.ToastView;
import com.external.androidquery.callback.AjaxStatus;
import com.external.maxwin.view.IXListViewListener;
import com.external.maxwin.view.XListView;
import com.braneza.ysdr.Adapter.I0_MessageAdapter;
import com.braneza.ysdr.model.MessageModel;
import com.braneza.ysdr.protocol.ApiInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class I0_MessageActivity extends BaseActivity implements IXListViewListener, BusinessResponse {

	private LinearLayout mBack;
	private TextView mTitle;
	private XListView mListView;
	private I0_MessageAdapter mMessageAdapter;
	private MessageModel mMessageModel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.i0_message);
		
		mBack = (LinearLayout) findViewById(R.id.topview_back);
		mTitle = (TextView) findViewById(R.id.topview_title);
		mListView = (XListView) findViewById(R.id.message_list);
		
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				I0_MessageActivity.this.finish();
			}
		});
		
		mTitle.setText("消息");
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		// Registers with id 0; onRefresh and onLoadMore receive this id but do not use it.
		mListView.setXListViewListener(this, 0);
		
		mMessageModel = new MessageModel(this);
	    mMessageModel.addResponseListener(this);
	    mMessageModel.getMessageList(true);
	}
	
	@Override
	public void onRefresh(int id) {
		mMessageModel.getMessageList(false);
	}

	@Override
	public void onLoadMore(int id) {
		mMessageModel.getMessageListMore();
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
		// Other URLs from the model are ignored here.
		if (url.endsWith(ApiInterface.MESSAGE_LIST)) {
			// Both indicators stop on every reply, whichever gesture triggered it.
			mListView.stopRefresh();
            mListView.stopLoadMore();
			// A null body is treated as a network failure; the model then holds the saved
			// messages, which are shown below.
			if (jo == null) {
				ToastView toast = new ToastView(this, "网络错误，请检查网络设置");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			
			// A more value of 0 turns pull-up loading off, and any other value turns it back on.
			if (mMessageModel.more == 0) {
                mListView.setPullLoadEnable(false);
            } else {
                mListView.setPullLoadEnable(true);
            }
			
			if (mMessageModel.messageList.size() > 0) {
                if (mMessageAdapter == null) {
                	mMessageAdapter = new I0_MessageAdapter(this, mMessageModel.messageList);
                    mListView.setAdapter(mMessageAdapter);
                } else {
                	// The adapter takes the model's current list reference and is then told to
                	// redraw.
                	mMessageAdapter.list = mMessageModel.messageList;
                	mMessageAdapter.notifyDataSetChanged();
                }
            } else {
            	// An empty result removes the adapter, so rows from earlier loads disappear; the next
            	// non-empty result builds a new one.
            	mListView.setAdapter(null);
            	mMessageAdapter = null;
            	// This toast is shown whenever the list is empty, including after a network-error
            	// toast when nothing is saved.
            	ToastView toast = new ToastView(this, "暂无消息");
            	toast.setGravity(Gravity.CENTER, 0, 0);
            	toast.show();
            }
		}
		
	}

}
