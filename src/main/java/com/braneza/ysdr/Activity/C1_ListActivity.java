/*
 * Lists the topics of one challenge category and opens an unlocked topic for result. The title,
 * category id and offline flag arrive as intent extras. Whether contacts are linked is read from
 * the "associated_address" preference and passed to the adapter. Cached topics are shown first,
 * then topicList is requested. Results arrive in OnMessageResponse, which builds the adapter or
 * refreshes it around the last opened row, mIndex. An EventBus Message with what 5, posted by
 * C5_AssociateAddressActivity after a successful link, re-reads the preference; the activity
 * registers in onCreate and unregisters in onDestroy.
 */
package com.braneza.ysdr.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.Utils.ToastUtil;
import com.ZalteZa.activity.BaseActivity;
import com.ZalteZa.model.BusinessResponse;
import com.external.androidquery.callback.AjaxStatus;
import com.external.eventbus.EventBus;
import com.braneza.ysdr.Adapter.C1_ListAdapter;
import com.braneza.ysdr.model.TopicModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.TOPIC;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class C1_ListActivity extends BaseActivity implements BusinessResponse {

    public static final String TITLE = "title";
    public static final String CHALLENGE_ID = "challenge_id";
    public static final String IS_OFFLINE = "is_offline";
    /**
     * Request code for C3_ChallengeActivity; onActivityResult only reacts to this value.
     */
    public static final int REQUEST = 1;
    private LinearLayout mBack;
    private TextView mTitle;
    private ImageView mProgress;
    private ListView mListView;
    private AnimationDrawable mAnimationDrawable = null;
    private C1_ListAdapter mListAdapter;
    private TopicModel mTopicModel;
    private String mTopTitle;
    /**
     * Falls back to 0 when the extra is absent.
     */
    private int mChallengeId;
    /**
     * When 1, refreshes after a response skip the init and scroll steps.
     */
    private int mIsOffline;
    private boolean mIsAssociated;      //是否关联手机通讯录
    private SharedPreferences shared;
    /**
     * Row of the last opened topic; stays 0 until an unlocked row is tapped.
     */
    private int mIndex;
    private List<TOPIC> topicList = new ArrayList<TOPIC>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c1_list_activity);
        // Without this, onEvent would never receive the contact-link message.
        EventBus.getDefault().register(this);
        mTopTitle = getIntent().getStringExtra(TITLE);
        mChallengeId = getIntent().getIntExtra(CHALLENGE_ID, 0);
        mIsOffline = getIntent().getIntExtra(IS_OFFLINE, 0);
        mBack = (LinearLayout) findViewById(R.id.topview_back);
        mTitle = (TextView) findViewById(R.id.topview_title);
        mProgress = (ImageView) findViewById(R.id.topview_progress);
        mListView = (ListView) findViewById(R.id.c1_list);
        mTitle.setText(mTopTitle);
        mProgress.setImageResource(R.anim.progress_animation);
        mAnimationDrawable = (AnimationDrawable) mProgress.getDrawable();
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTopicModel = new TopicModel(this);
        mTopicModel.addResponseListener(this);
        shared = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Only the value 1 counts as linked; a missing key reads as 0, which gives false.
        int associated_address = shared.getInt("associated_address", 0);
        if (associated_address == 1) {
            mIsAssociated = true;
        } else {
            mIsAssociated = false;
        }

        // mIndex is still 0 here, so a cached adapter starts with the first row as its index.
        List<TOPIC> list = mTopicModel.getTopicListCache(mChallengeId);
        if (list.size() > 0) {
            mListAdapter = new C1_ListAdapter(this, list, mIsAssociated, mIndex);
            mListView.setAdapter(mListAdapter);
        }

        if (mAnimationDrawable != null) {
            mAnimationDrawable.setOneShot(false);
            mAnimationDrawable.start();
            mProgress.setVisibility(View.VISIBLE);
        }

        // The response builds or refreshes the adapter in OnMessageResponse and stops the spinner
        // started just above.
        mTopicModel.topicList(mChallengeId, false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps before any adapter exists are ignored, and so are locked rows whose
                // is_unlock is not 1.
                if (mListAdapter != null) {
                    if (mListAdapter.list.get(position).is_unlock == 1) {
                        // Saved so the refresh after returning can re-init and scroll back to this
                        // row.
                        mIndex = position;
                        Intent it = new Intent(C1_ListActivity.this, C3_ChallengeActivity.class);
                        it.putExtra(C3_ChallengeActivity.TOPIC_DATA, mListAdapter.list.get(position));
                        startActivityForResult(it, REQUEST);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result code is handled, including a cancelled one, so the list is refreshed after
        // any return from the topic screen.
        if (requestCode == REQUEST) {
            // Re-read so a change to the preference made while the topic screen was open reaches
            // the adapter.
            shared = getSharedPreferences("user_info", Context.MODE_PRIVATE);
            int associated_address = shared.getInt("associated_address", 0);
            if (associated_address == 1) {
                mIsAssociated = true;
            } else {
                mIsAssociated = false;
            }

            if (mAnimationDrawable != null) {
                mAnimationDrawable.setOneShot(false);
                mAnimationDrawable.start();
                mProgress.setVisibility(View.VISIBLE);
            }

            // No adapter yet: show the cache if it has rows, then fetch from the network.
            if (mListAdapter == null) {
                List<TOPIC> list = mTopicModel.getTopicListCache(mChallengeId);
                if (list.size() > 0) {
                    mListAdapter = new C1_ListAdapter(this, list, mIsAssociated, mIndex);
                    mListView.setAdapter(mListAdapter);
                }
                mTopicModel.topicList(mChallengeId, false);
            } else {
                // With an adapter and a non-empty cache, the refresh uses the cache alone and
                // sends no request; an empty cache falls back to a fetch.
                List<TOPIC> list = mTopicModel.getTopicListCache(mChallengeId);
                if (list.size() > 0) {
                    mListAdapter.mIsAssociated = mIsAssociated;
                    mListAdapter.mIndex = mIndex;
                    // init receives the row from the adapter's current list before that list is
                    // replaced on the next line, so mIndex must lie within it.
                    mListAdapter.init(mIndex, mListAdapter.list.get(mIndex));
                    mListAdapter.list = mTopicModel.getTopicListCache(mChallengeId);
                    mListAdapter.notifyDataSetChanged();
                    // Offset and position are both mIndex; for example, returning from row 3
                    // scrolls row 3 to 3 px below the top over 500 ms.
                    mListView.smoothScrollToPositionFromTop(mIndex, mIndex, 500);
                    // No request is sent in this branch, so the spinner started above is stopped
                    // here.
                    if (mAnimationDrawable.isRunning()) {
                        mAnimationDrawable.stop();
                        mProgress.setVisibility(View.GONE);
                    }
                } else {
                    mTopicModel.topicList(mChallengeId, false);
                }
            }
        }
    }

    @Override
    public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
        if (url.endsWith(ApiInterface.CHALLENGE_TOPICLIST)) {
            if (mAnimationDrawable.isRunning()) {
                mAnimationDrawable.stop();
                mProgress.setVisibility(View.GONE);
            }
            // An empty category closes the screen and shows a toast instead of an empty list.
            if (mTopicModel.topicList.size() == 0) {
                this.finish();
                ToastUtil.toastShow(this, "当前分类没有挑战内容");
            } else {
                if (mListAdapter == null || topicList.isEmpty()) {
                    // Snapshot taken only at the first response, which builds the adapter anew even
                    // when the cache built one before it. The refresh branch below reads the opened
                    // topic from it.
                    topicList.clear();
                    topicList.addAll(mTopicModel.topicList);
                    // The adapter holds the model's own topicList object, not the snapshot.
                    mListAdapter = new C1_ListAdapter(this, mTopicModel.topicList, mIsAssociated, mIndex);
                    mListView.setAdapter(mListAdapter);
                } else {
                    // Offline categories refresh only the link flag and the rows, with no init and
                    // no scroll.
                    if (mIsOffline == 1) {
                        mListAdapter.mIsAssociated = mIsAssociated;
                        mListAdapter.list = mTopicModel.topicList;
                        mListAdapter.notifyDataSetChanged();


                    } else {
                        mListAdapter.mIsAssociated = mIsAssociated;
                        mListAdapter.mIndex = mIndex;
                        // The topic passed to init comes from the first-response snapshot, so
                        // mIndex must be smaller than that snapshot's size.
                        mListAdapter.init(mIndex, topicList.get(mIndex));
                        mListAdapter.list = mTopicModel.topicList;
                        mListAdapter.notifyDataSetChanged();
                        // Same scroll as in onActivityResult: position and pixel offset are both
                        // mIndex.
                        mListView.smoothScrollToPositionFromTop(mIndex, mIndex, 500);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("挑战列表页");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("挑战列表页");
        MobclickAgent.onPause(this);
    }

    /**
     * Every event posted to this bus is cast to Message, so an event of another type would throw
     * ClassCastException.
     */
    public void onEvent(Object event) {
        Message message = (Message) event;
        switch (message.what) {
            case 5:
                // Before an adapter exists nothing is refreshed, and mIsAssociated keeps its old
                // value until onActivityResult reads the preference again.
                if (mListAdapter != null) {
                    int associated_address = shared.getInt("associated_address", 0);
                    if (associated_address == 1) {
                        mIsAssociated = true;
                    } else {
                        mIsAssociated = false;
                    }
                    mListAdapter.mIsAssociated = mIsAssociated;
                    mListAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
