package com.telvora.telvora.manager;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedManager {

    private static  FeedManager feedManager = new FeedManager();
    public static final String C = "Feed";
    /**
     * feed manager构造函数
     *
     */
    private FeedManager() {
    }


    public static FeedManager getInstance() {
        return feedManager;
    }

    /**
     * 获取Feed列表
     * @param pid 请求参数
     * @param listener
     * @param errorListener
     */
    public void getFeedList(String pid, String uid, String timeStamp, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        final String C = "Feed";
        final String A = "getFeedList";
        JSONObject para = new JSONObject();
        try {
            para.put("uid", uid);
            if(pid != null && timeStamp != null){
                para.put("pid", pid);
                para.put("timestamp", timeStamp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        APIManager.getInstance().sendRequest(C, A, para.toString(), listener, errorListener);
    }



}
