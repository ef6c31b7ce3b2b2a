/*
 * Sends the server's channel and listing requests under the group name Search through the shared
 * APIManager, with the caller's Volley listeners receiving the raw replies. Each method builds a
 * small JSON body, usually uid plus a channelId, post id or createdAt value. Several methods send
 * action names that differ from their own, so getResearchList sends getList and
 * getResearchDetailTop sends getChannelInfo. Two listings normalise createdAt: a zero or empty
 * value goes out as an empty string, anything else as a number.
 */
package com.telvora.telvora.manager;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResearchManager {
    private final static String TAG = "ResearchManager";
    /**
     * Group name for all requests here; it differs from the class name.
     */
    private final static String C = "Search";

    private final APIManager mAPIManager;

    public ResearchManager () {
        mAPIManager = APIManager.getInstance();
    }

    /**
     * Stars several channels in one request with channelIds nested as a JSON array, while
     * starChannel below handles a single channelId.
     */
    public void starChannels(String userId, JSONArray channelIds,
                             Response.Listener<JSONObject> onSuccess,
                             Response.ErrorListener onError) {
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("uid", userId);
            requestParam.put("channelIds", channelIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "starChannels", requestParam.toString(), onSuccess, onError);
    }

    public void getRecommendChannels(String userId,
                             Response.Listener<JSONObject> onSuccess,
                             Response.ErrorListener onError) {
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("uid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getRecommendChannels", requestParam.toString(), onSuccess, onError);
    }

    /**
     * Sends the getList action with only the user id.
     */
    public void getResearchList (String userId,
                                Response.Listener<JSONObject> onSuccess,
                                Response.ErrorListener onError) {
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("uid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getList", requestParam.toString(), onSuccess, onError);
    }

    public void getResearchRecommendList (String userId, long createdAt,
                                        Response.Listener<JSONObject> onSuccess,
                                        Response.ErrorListener onError) {
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("uid", userId);
            // createdAt 0 is sent as an empty string rather than the number 0, while e.g. 1500
            // goes out as 1500.
            if (createdAt == 0) {
                requestParam.put("createdAt", "");
            } else {
                requestParam.put("createdAt", createdAt);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getRecommendList", requestParam.toString(), onSuccess, onError);
    }

    public void getResearchDetailTop (String channelId, String userId,
                                      Response.Listener<JSONObject> onSuccess,
                                      Response.ErrorListener onError) {
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("channelId", channelId);
            requestParam.put("uid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends action getChannelInfo, not a name matching this method.
        mAPIManager.sendRequest(C, "getChannelInfo", requestParam.toString(), onSuccess, onError);
    }

    /**
     * Sends action getChannelPost; timeStamp goes under the lower-case key timestamp, together
     * with pid.
     */
    public void getResearchDetailPosts (String channelId, String userId, String postId,
                                        int timeStamp,
                                        Response.Listener<JSONObject> onSuccess,
                                        Response.ErrorListener onError) {
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("channelId", channelId);
            requestParam.put("uid", userId);
            requestParam.put("pid", postId);
            requestParam.put("timestamp", timeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getChannelPost", requestParam.toString(), onSuccess, onError);
    }

    /**
     * Same body as getResearchDetailPosts with channelId, uid, pid and timestamp, sent to
     * getChannelHotList instead.
     */
    public void getChannelHotList (String channelId, String userId, String postId,
                                        int timeStamp,
                                        Response.Listener<JSONObject> onSuccess,
                                        Response.ErrorListener onError) {
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("channelId", channelId);
            requestParam.put("uid", userId);
            requestParam.put("pid", postId);
            requestParam.put("timestamp", timeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getChannelHotList", requestParam.toString(), onSuccess, onError);
    }

    /**
     * starChannel and unStarChannel send identical bodies; only the action name differs.
     */
    public void starChannel (String channelId, String userId,
                             Response.Listener<JSONObject> onSuccess,
                             Response.ErrorListener onError) {
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("channelId", channelId);
            requestParam.put("uid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "starChannel", requestParam.toString(), onSuccess, onError);
    }


    public void unStarChannel (String channelId, String userId,
                             Response.Listener<JSONObject> onSuccess,
                             Response.ErrorListener onError) {
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("channelId", channelId);
            requestParam.put("uid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "unStarChannel", requestParam.toString(), onSuccess, onError);
    }

    public void getStarredChannels (String userId, String createdAt,
                                   Response.Listener<JSONObject> onSuccess,
                                   Response.ErrorListener onError) {
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("uid", userId);
            // createdAt arrives as text: a non-empty value is parsed to a long before sending,
            // e.g. "1500" becomes 1500, and an empty string is sent as is; createdAt must not be
            // null, since equals is called on it.
            if (!createdAt.equals("")) {
                requestParam.put("createdAt", Long.parseLong(createdAt));
            } else {
                requestParam.put("createdAt", createdAt);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getStarredChannels", requestParam.toString(), onSuccess, onError);
    }
}
