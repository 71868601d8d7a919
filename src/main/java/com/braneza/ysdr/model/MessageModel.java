package com.braneza.ysdr.model;

import android.content.Context;

import com.ZalteZa.model.BaseModel;
import com.ZalteZa.model.BeeCallback;
import com.external.activeandroid.ActiveAndroid;
import com.external.activeandroid.query.Select;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.MESSAGE;
import com.braneza.ysdr.protocol.messagelistRequest;
import com.braneza.ysdr.protocol.messagelistResponse;
import com.braneza.ysdr.protocol.messageunreadRequest;
import com.braneza.ysdr.protocol.messageunreadResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads server messages in pages of NUMPERPAGE, tracks the unread count, and mirrors the loaded
 * list into the local MESSAGE table.
 */
public class MessageModel extends BaseModel {

    public static final int NUMPERPAGE = 20;

    public int unread = 0;
    /**
     * Server "more" flag for further pages; forced to 0 when the list comes from the local cache.
     */
    public int more = 0;
    public ArrayList<MESSAGE> messageList = new ArrayList<MESSAGE>();

    public MessageModel(Context context) {
        super(context);
    }

    /**
     * Returns the largest cached MESSAGE id, or 0 when the table is empty.
     */
    private int getMessageId()
    {
        int id = 0;
        // 获取表中ID 最大的两条记录
        List<MESSAGE> messages = new Select().from(MESSAGE.class).orderBy("MESSAGE_id DESC").limit(2).execute();
        if(messages.size() > 0)
        {
            // 获取ID最大的一条记录
            MESSAGE _message = messages.get(0);
            id = _message.id;
        }

        return id;
    }

    private List<MESSAGE> getMessageCache()
    {
        // Offline fallback holds at most 20 of the newest cached messages.
        List<MESSAGE> messages = new Select().from(MESSAGE.class).orderBy("MESSAGE_id DESC").limit(20).execute();

        return messages;
    }

    public void unread() {

        messageunreadRequest request = new messageunreadRequest();

        request.uid = SESSION.getInstance().uid;
        request.sid = SESSION.getInstance().sid;
        request.ver = 1;
        // Sends the newest cached id so the server counts only messages newer than it.
        request.message = getMessageId();

        BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {

                try {
                    // The base callback runs before parsing, for every response including a null
                    // one.
                    MessageModel.this.callback(this, url, jo, status);
                    if (jo != null) {

                        messageunreadResponse response = new messageunreadResponse();
                        response.fromJson(jo);

                        if (response.succeed == 1) {

                            unread = response.unread;

                            MessageModel.this.OnMessageResponse(url, jo, status);

                        } else {
                            MessageModel.this.callback(url, response.error_code, response.error_desc);
                        }
                    } else {
                        // With no response, listeners are still notified and unread keeps its
                        // previous value.
                        MessageModel.this.OnMessageResponse(url, jo, status);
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
        cb.url(ApiInterface.MESSAGE_UNREAD).type(JSONObject.class).params(params);

        ajax(cb);

    }

    /**
     * Loads page 1, replacing the current list; is_waiting chooses whether a progress indicator is
     * shown.
     */
    public void getMessageList(boolean is_waiting) {

        messagelistRequest request = new messagelistRequest();

        request.uid = SESSION.getInstance().uid;
        request.sid = SESSION.getInstance().sid;
        request.ver = 1;
        request.by_no = 1;
        request.count = NUMPERPAGE;

        BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {

                try {
                    MessageModel.this.callback(this, url, jo, status);
                    if (jo != null) {

                        messagelistResponse response = new messagelistResponse();
                        response.fromJson(jo);

                        if (response.succeed == 1) {

                            // Page 1 replaces the list instead of appending, so a refresh does not
                            // duplicate entries.
                            messageList.clear();
                            messageList.addAll(response.messages);

                            more = response.more;

                            saveMessage();

                            MessageModel.this.OnMessageResponse(url, jo, status);

                        } else {

                            MessageModel.this.callback(url, response.error_code, response.error_desc);
                        }
                    } else {

                        // With no response, the list is rebuilt from the local cache so the screen
                        // still has content.
                        messageList.clear();
                        messageList.addAll(getMessageCache());
                        more = 0;

                        MessageModel.this.OnMessageResponse(url, jo, status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Both list calls use this URL, so a refresh and a load-more never run at the same time.
        if (isSendingMessage(ApiInterface.MESSAGE_LIST) == false) {

            Map<String, Object> params = new HashMap<String, Object>();
            try {
                params.put("json", request.toJson().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cb.url(ApiInterface.MESSAGE_LIST).type(JSONObject.class).params(params);

            if (is_waiting == true) {
                ajaxProgress(cb);
            } else {
                ajax(cb);
            }
        }
    }

    public void getMessageListMore() {

        messagelistRequest request = new messagelistRequest();

        request.uid = SESSION.getInstance().uid;
        request.sid = SESSION.getInstance().sid;
        request.ver = 1;
        // Next page from how many items are held, e.g. 40 items gives ceil(40 / 20) + 1 = 3 and an
        // empty list gives 1.
        request.by_no = (int) Math.ceil((messageList.size() * 1.0) / NUMPERPAGE) + 1;
        request.count = NUMPERPAGE;

        BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
            public void callback(String url, JSONObject jo, AjaxStatus status) {

                try {
                    MessageModel.this.callback(this, url, jo, status);
                    if (jo != null) {

                        messagelistResponse response = new messagelistResponse();
                        response.fromJson(jo);

                        if (response.succeed == 1) {

                            // Appends, so page order in the list follows request order.
                            messageList.addAll(response.messages);

                            more = response.more;

                            saveMessage();

                            MessageModel.this.OnMessageResponse(url, jo, status);
                        } else {

                            MessageModel.this.callback(url, response.error_code, response.error_desc);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        if (isSendingMessage(ApiInterface.MESSAGE_LIST) == false) {

            Map<String, Object> params = new HashMap<String, Object>();
            try {
                params.put("json", request.toJson().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cb.url(ApiInterface.MESSAGE_LIST).type(JSONObject.class).params(params);

            ajax(cb);
        }

    }

    /**
     * Saves every held message, not only the new page, in one transaction.
     */
    public void saveMessage() {

        try {

            ActiveAndroid.beginTransaction();

            for (int i = 0; i < messageList.size(); i++) {
                MESSAGE item = messageList.get(i);
                item.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            // Runs even if a save throws, so the transaction is always closed and is only
            // committed when the whole loop finished.
            ActiveAndroid.endTransaction();
        }
    }

}
