/*
 * Sends requests to the server's "SysFunc" service through the shared APIManager and turns the
 * JSON replies into typed results. Each operation has two overloads: a private one that builds the
 * JSON request body and sends it with raw Volley listeners, and a public one that reads the
 * reply's "code" field and reports to a ResponseListener. A code of 200 means success. For report,
 * any other code is still passed to onSuccess with false. For the list operations, any other code,
 * or a malformed reply, goes to onError(null). Transport failures pass the VolleyError through, so
 * callers must expect a null error for failures the server reports.
 */
package com.telvora.telvora.manager;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvora.telvora.AppContext;
import com.telvora.telvora.model.UnivMod;
import com.telvora.telvora.model.UserMod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysFuncManager {
    private static final String SERVICE_NAME = "SysFunc";
    private static final String TAG = SysFuncManager.class.getSimpleName();
    private AppContext mContext;
    /**
     * Every request goes through this instance, tagged with SERVICE_NAME plus an action name such
     * as "report" or "search".
     */
    private final APIManager mAPIManager;

    public SysFuncManager(Context context) {
        mContext = (AppContext) context.getApplicationContext();
        mAPIManager = APIManager.getInstance();
    }

    /**
     * Builds the body {"uid", "type", "content"}. uid and type are put before content is parsed,
     * so a bad content string still sends a request that has only those two keys.
     */
    private void report(String uid, String type, String content, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("uid",uid);
            jsonData.put("type",type);
            // content must be the text of a JSON object, such as {"reason":"spam"}. A JSON array
            // or plain text throws here, and the "content" key is left out of the body.
            JSONObject jsonObject=new JSONObject(content);
            jsonData.put("content",jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(SERVICE_NAME,"report",jsonData.toString(),listener,errorListener);
    }

    /**
     * The Boolean is true only when code is 200. Any other code, such as 403, still reaches
     * onSuccess with (403, false). If the reply has no "code", the exception is only printed and
     * the listener is not called.
     */
    public void report(String uid, String type,String content, final ResponseListener<Boolean> responseListener) {
        report(uid,type,content,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int code=jsonObject.getInt("code");
                    switch (code) {
                        case 200:
                            responseListener.onSuccess(code,true);
                            break;
                        default:
                            responseListener.onSuccess(code,false);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });

    }
    /**
     * Sends {"key": key} as the "search" action.
     */
    private void search(String key, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("key",key);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(SERVICE_NAME,"search",jsonData.toString(),listener,errorListener);
    }

    /**
     * On 200, the "content" array is deserialised into UserMod objects. A non-200 code or a
     * missing or non-array "content" gives onError(null) rather than an exception.
     */
    public void search(String key, final ResponseListener<List<UserMod>> responseListener) {
        search(key, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    switch (code) {
                        case 200:
                            Gson gson = new Gson();
                            // The TypeToken supplies the full List<UserMod> type, which Gson
                            // cannot recover from List alone because of type erasure.
                            List<UserMod> list = gson.fromJson(response.getJSONArray("content").toString(), new TypeToken<List<UserMod>>() {
                            }.getType());
                            responseListener.onSuccess(code, list);
                            break;
                        default:
                            responseListener.onError(null);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }
    /**
     * This action takes no parameters, so the body sent is just "{}".
     */
    private void getUnivs(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        mAPIManager.sendRequest(SERVICE_NAME,"getUnivs",jsonData.toString(),listener,errorListener);
    }

    /**
     * Parses the "content" array into UnivMod objects. It uses the same code and error rules as
     * search.
     */
    public void getUnivs(final ResponseListener<List<UnivMod>> responseListener) {
        getUnivs(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    switch (code) {
                        case 200:
                            Gson gson = new Gson();
                            List<UnivMod> list = gson.fromJson(response.getJSONArray("content").toString(), new TypeToken<List<UnivMod>>() {
                            }.getType());
                            responseListener.onSuccess(code, list);
                            break;
                        default:
                            responseListener.onError(null);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }
    /**
     * Sends {"univ_id": univ_id} as the "getDep" action.
     */
    private void getDep(String univ_id,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("univ_id",univ_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(SERVICE_NAME,"getDep",jsonData.toString(),listener,errorListener);
    }

    /**
     * The reply's "content" is expected to be a plain JSON array of strings, which Gson maps
     * directly to List<String>.
     */
    public void getDep(String univ_id, final ResponseListener<List<String>> responseListener) {
        getDep(univ_id,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    switch (code) {
                        case 200:
                            Gson gson = new Gson();
                            List<String> list = gson.fromJson(response.getJSONArray("content").toString(), new TypeToken<List<String>>() {
                            }.getType());
                            responseListener.onSuccess(code, list);
                            break;
                        default:
                            responseListener.onError(null);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }

     /**
      * Sends {"key": key} as the "searchTag" action.
      */
     private void searchTag(String key, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
    {
        JSONObject jsonData=new JSONObject();
        try {
            jsonData.put("key",key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(SERVICE_NAME,"searchTag",jsonData.toString(),listener,errorListener);
    }
    /**
     * Unlike getDep, "content" here holds objects, and each object's own "content" field is
     * extracted. For example, [{"content":"music"},{"content":"art"}] becomes ["music","art"].
     */
    public void searchTag(String key,final ResponseListener<List<String>> responseListener){
        searchTag(key, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    // Logs the whole reply at verbose level before it is parsed.
                    Log.v(TAG,"searchTag="+response.toString());
                    switch (code) {
                        case 200:
                            List<String> list=new ArrayList<String>();
                            JSONArray data=response.getJSONArray("content");
                            // If any element is not an object or lacks "content", the exception
                            // drops the partial list and the caller gets onError(null).
                            for(int i=0;i<data.length();i++){
                                list.add(data.getJSONObject(i).getString("content"));

                            }
                            responseListener.onSuccess(code, list);
                            break;
                        default:
                            responseListener.onError(null);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }
}
