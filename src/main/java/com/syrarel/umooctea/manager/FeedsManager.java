/*
 * Sends the app version check and user feedback through BaseLoader subclasses that parse every
 * reply as a JSON object. Each request builds a fresh loader whose callbacks run on the main
 * thread. The upgrade check passes the whole reply object to the caller. Feedback inspects the
 * reply's "result" itself, with the signed-in user's id and token.
 */
package com.syrarel.umooctea.manager;

import android.content.Context;

import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.loader.BaseLoader;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App version check and user feedback, both answered by the school server as JSON objects.
 */
public class FeedsManager extends BaseManager
{
    public interface FeedsUpgradeCallback
    {
        void onUpgradeSucceed(JSONObject versionMap);

        void onUpgradeFail(String error);
    }

    public interface FeedsFeedbackCallback
    {
        void onFeedbackSucceed();

        void onFeedbackFail(String error);
    }

    public FeedsManager(Context context)
    {
        super(context);
    }

    public void requestUpgrade(final FeedsUpgradeCallback callback)
    {
        FeedsLoader loader = new FeedsLoader(mContext)
        {
            @Override
            public void handleSucceed()
            {
                // Any JSON object counts as success; the caller reads the version fields itself.
                callback.onUpgradeSucceed(mJson);
            }

            @Override
            public void handleFail()
            {
                // A null error means no network, an HTTP error or a body that is not JSON.
                callback.onUpgradeFail(null);
            }
        };
        loader.setUrl(BaseLoader.SERVICE_HOST + "/app/version");
        loader.executeGet();
    }

    /**
     * Posts the form userID, content to SERVICE_HOST/feedback; the server answers {"result":"success"}.
     */
    public void sendFeedback(String content, final FeedsFeedbackCallback callback)
    {
        FeedsLoader loader = new FeedsLoader(mContext)
        {
            @Override
            public void handleSucceed()
            {
                // The result is checked here and not in handleResponse, so a refusal still passes
                // the server's "message".
                if ("success".equals(mJson.optString("result")))
                    callback.onFeedbackSucceed();
                else
                    callback.onFeedbackFail(mJson.optString("message"));
            }

            @Override
            public void handleFail()
            {
                callback.onFeedbackFail(null);
            }
        };
        // Needs a signed-in account; the user's id and token are read directly.
        UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();
        loader.setToken(user.getToken());
        loader.setUrl(BaseLoader.SERVICE_HOST + "/feedback");
        try
        {
            loader.executePost("userID=" + URLEncoder.encode(user.getUserID(), "UTF-8")
                    + "&content=" + URLEncoder.encode(content, "UTF-8"));
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            // Reached only if the UTF-8 charset is unavailable; every Java platform must support
            // it.
            callback.onFeedbackFail(e.getMessage());
        }
    }

    @Override
    public void onDestroy()
    {
    }

    private static abstract class FeedsLoader extends BaseLoader
    {
        protected JSONObject mJson;

        FeedsLoader(Context context)
        {
            super(context);
        }

        @Override
        public boolean handleResponse(String response)
        {
            try
            {
                // Returns true for any JSON object, whatever its "result" says.
                mJson = new JSONObject(response);
                return true;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return false;
            }
        }
    }
}
