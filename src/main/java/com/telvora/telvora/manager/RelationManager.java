/*
 * Sends the server's Relation actions, one public method per action of the same name. All eight
 * methods build the same two-field JSON body, id for the acting user and otherId for the target
 * user, and pass it with the caller's Volley listeners to the shared APIManager. They form pairs
 * that set and clear a relation: star and unStar, blockFeed and unBlockFeed, blockChat and
 * unBlockChat, black and unBlack.
 */
package com.telvora.telvora.manager;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationManager {
    private static final String TAG = "RelationManager";
    /**
     * Group name sent with every request here; each method supplies its own action name.
     */
    private static final String C = "Relation";

    private final APIManager mAPIManager;

    public RelationManager() {
        mAPIManager = APIManager.getInstance();
    }

    /**
     * Parameter names differ between methods (focusUserId, friendId, focusId, locateUid, blackUid,
     * whiteUid), but each one lands in otherId, while uid always goes into id.
     */
    public void star(String uid, String focusUserId,
                     Response.Listener<JSONObject> onSuccess,
                     Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("id", uid);
            para.put("otherId", focusUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "star", para.toString(), onSuccess, onError);
    }

    /**
     * Undoes star with the same id and otherId pair; the reply goes to onSuccess unparsed, so
     * callers read its code themselves.
     */
    public void unStar(String uid, String friendId,
                       Response.Listener<JSONObject> onSuccess,
                       Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("id", uid);
            para.put("otherId", friendId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "unStar", para.toString(), onSuccess, onError);
    }

    /**
     * blockFeed and unBlockFeed take the same arguments, so a block is cleared by repeating the
     * call as unBlockFeed with the same two ids.
     */
    public void blockFeed(String uid, String focusId,
                          Response.Listener<JSONObject> onSuccess,
                          Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("id", uid);
            para.put("otherId", focusId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "blockFeed", para.toString(), onSuccess, onError);
    }

    public void unBlockFeed(String uid, String focusId,
                            Response.Listener<JSONObject> onSuccess,
                            Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("id", uid);
            para.put("otherId", focusId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "unBlockFeed", para.toString(), onSuccess, onError);
    }

    /**
     * Chat blocking is a separate action from feed blocking, and each needs its own request.
     */
    public void blockChat(String uid, String focusId,
                          Response.Listener<JSONObject> onSuccess,
                          Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("id", uid);
            para.put("otherId", focusId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "blockChat", para.toString(), onSuccess, onError);
    }

    public void unBlockChat(String uid, String locateUid,
                            Response.Listener<JSONObject> onSuccess,
                            Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("id", uid);
            para.put("otherId", locateUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "unBlockChat", para.toString(), onSuccess, onError);
    }

    /**
     * black and unBlack form the last pair; whiteUid is simply the target of unBlack and is sent
     * as otherId.
     */
    public void black(String uid, String blackUid,
                      Response.Listener<JSONObject> onSuccess,
                      Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("id", uid);
            para.put("otherId", blackUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "black", para.toString(), onSuccess, onError);
    }

    public void unBlack(String uid, String whiteUid,
                        Response.Listener<JSONObject> onSuccess,
                        Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("id", uid);
            para.put("otherId", whiteUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "unBlack", para.toString(), onSuccess, onError);
    }
}
