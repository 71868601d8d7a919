/*
 * A started (not bound) Android service that drains challenge-submit requests queued in the
 * database one at a time. Each pass selects every queued row ordered by ascending Id and submits
 * the first through ChallengeModel, remembering its row id. When the submit endpoint answers with
 * a JSON body, that row is deleted and the next oldest is sent. The service stops itself once the
 * queue is empty or a reply arrives with no JSON.
 */
package com.braneza.ysdr.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ZalteZa.model.BusinessResponse;
import com.external.activeandroid.query.Select;
import com.external.androidquery.callback.AjaxStatus;
import com.braneza.ysdr.model.ChallengeModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.challengesubmitRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service implements BusinessResponse
{

    private ChallengeModel challengeModel;
    /**
     * Row id of the request currently in flight. It stays 0 until the first submit, and that value
     * is used to skip the delete.
     */
    private long id;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null makes the service unbindable, so it runs only through startService.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        challengeModel = new ChallengeModel(this);
        challengeModel.addResponseListener(this);
        // Ascending Id gives first-in, first-out order. Only element 0 is used; the rest wait for
        // later responses.
        List<challengesubmitRequest> challengesubmitList = new Select().from(challengesubmitRequest.class).orderBy("Id ASC").execute();
        if (challengesubmitList.size() > 0)
        {
            id = challengesubmitList.get(0).getId();
            challengeModel.serviceSubmit(challengesubmitList.get(0));
        }
        else{
            // Stopping by an explicit intent for this same class ends the service when there is
            // nothing to send.
            Intent intent = new Intent(this, UploadService.class);
            stopService(intent);
        }
    }


    @Override
    public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException
    {
        if(url.endsWith(ApiInterface.CHALLENGE_SUBMIT))
        {
            // A null body is treated as a failed submit: the row is not deleted, so it stays
            // queued for the next time the service starts.
            if(jo!=null)
            {
                // Deleting before re-querying keeps the same row from being selected and sent
                // again.
                if(id!=0)
                    challengesubmitRequest.delete(challengesubmitRequest.class, id);

                List<challengesubmitRequest> challengesubmitList = new Select().from(challengesubmitRequest.class).orderBy("Id ASC").execute();
                if (challengesubmitList.size() > 0)
                {
                    id = challengesubmitList.get(0).getId();
                    challengeModel.serviceSubmit(challengesubmitList.get(0));
                }
                else{
                    Intent intent = new Intent(this, UploadService.class);
                    stopService(intent);
                }
            }
            else{
                Intent intent = new Intent(this, UploadService.class);
                stopService(intent);
            }
        }
    }
}
