/*
 * Wraps the server's "Activity" calls: fetching the activity list, details, post lists,
 * participant and star-user lists and the rank, plus starring, unstarring and sharing. Each call
 * is a pair of methods. A private overload builds a JSON payload and passes it to
 * APIManager.sendRequest with the constant C and an action name. A public overload supplies the
 * Volley listeners and turns the reply into a single ResponseListener callback. Replies are read
 * the same way throughout: the integer "code" is checked, and 200 hands its "content" to
 * onSuccess. Any other code, a JSON parsing failure or a transport error goes to onError;
 * sharePost is the one call that discards the outcome.
 */
package com.telvora.telvora.manager;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvora.telvora.AppContext;
import com.telvora.telvora.model.ActivityListItemMod;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityManager {
    private static final String TAG = "ActivityManager";
    /**
     * Passed as the first argument of every sendRequest call in this class, next to the per-call
     * action name such as "getActivityList".
     */
    private static final String C = "Activity";

    /**
     * Holds the application-wide context rather than the caller's context, so keeping it here does
     * not retain an Activity or other short-lived context.
     */
    private AppContext mContext;
    private final APIManager mAPIManager;

    /**
     * The cast requires the app's Application object to be an AppContext; any other Application
     * class makes this constructor throw ClassCastException.
     */
    public ActivityManager(Context context) {
        mAPIManager = APIManager.getInstance();
        mContext = (AppContext)context.getApplicationContext();
    }

    //活动接口
    private void getActivityList(String uid, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        // The uid goes under the key "id" here, whereas every other call sends it as "uid", and
        // "v" is fixed at 1. If a put throws, the stack trace is printed and the request is still
        // sent with whatever keys were added before the failure.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id", uid);
            jsonData.put("v", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The response and error listeners are handed straight to APIManager, so the transport
        // decides when they fire; this method only builds the payload.
        mAPIManager.sendRequest(C, "getActivityList", jsonData.toString(), responseListener, errorListener);
    }

    /**
     * Delivers either onSuccess with the parsed list or exactly one onError call per completed
     * request. A non-200 code, a malformed body and a network failure all reach the same onError.
     */
    public void getActivityList(String uid, final ResponseListener<List<ActivityListItemMod>> responseListener) {
        getActivityList(uid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getInt throws JSONException when "code" is absent or not numeric, which
                    // sends the reply to the catch block below instead of the switch.
                    int code = response.getInt("code");
                    // Logs the whole reply body at verbose level before any check, so failed
                    // replies are visible in the log too.
                    Log.v(TAG, "getActivityList=" + response.toString());
                    switch (code) {
                        case 200: {

                            Gson gson = new Gson();
                            // The anonymous TypeToken subclass keeps the full
                            // List<ActivityListItemMod> type available at runtime despite erasure,
                            // letting Gson build typed items instead of generic maps. A JSON
                            // mismatch here raises Gson's own runtime exception, which is not a
                            // JSONException and so is not handled by the catch below.
                            List<ActivityListItemMod> list = gson.fromJson(response.getJSONArray("content").toString()
                                    , new TypeToken<List<ActivityListItemMod>>() {
                            }.getType());
                            // The code passed on is always 200 in this branch, since that is the
                            // only case reaching it.
                            responseListener.onSuccess(code, list);
                            break;

                        }
                        default:
                            // The numeric code becomes the VolleyError message. For example, a
                            // reply of {"code":404} reaches the caller as onError with the message
                            // "404", which callers can tell apart from a transport failure only by
                            // that text.
                            responseListener.onError(new VolleyError("" + code));
                            break;
                    }
                } catch (JSONException e) {
                    // Covers a missing "code" and a 200 reply whose "content" is missing or of the
                    // wrong JSON type; the caller receives the org.json message wrapped in a
                    // VolleyError.
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Transport-level failures such as timeouts or HTTP errors are forwarded
                // unchanged, so the caller sees the original VolleyError with its network
                // response, if any.
                responseListener.onError(volleyError);
            }
        });
    }

    private void getActivityDetail(String activityId, String uid, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            // Unlike the list call, the user id is sent under "uid", and the version field "v" is
            // again fixed at 1.
            jsonData.put("activityId", activityId);
            jsonData.put("uid", uid);
            jsonData.put("v", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "getActivityDetail", jsonData.toString(), responseListener, errorListener);
    }

    public void getActivityDetail(String activityId, String uid, final ResponseListener<JSONObject> responseListener) {
        getActivityDetail(activityId, uid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    Log.v(TAG, "getActivityDetail=" + response.toString());
                    switch (code) {
                        case 200: {

                            // getJSONObject is strict: a 200 reply with no "content" object
                            // produces onError through the catch block rather than onSuccess with
                            // null.
                            responseListener.onSuccess(code, response.getJSONObject("content"));
                            break;

                        }
                        default:
                            responseListener.onError(new VolleyError("" + code));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }

    private void star(String activityId, String uid, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            // Only the two ids are sent here; star and unStar carry no "v" field.
            jsonData.put("activityId", activityId);
            jsonData.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "star", jsonData.toString(), responseListener, errorListener);
    }

    /**
     * Follows the same pattern as getActivityDetail: a 200 reply with a "content" object goes to
     * onSuccess, and everything else goes to onError.
     */
    public void star(String activityId, String uid, final ResponseListener<JSONObject> responseListener) {
        star(activityId, uid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    Log.v(TAG, "star=" + response.toString());
                    switch (code) {
                        case 200: {

                            // Star succeeds only if the server also returns a "content" object. A
                            // bare {"code":200} is reported as an error, because getJSONObject
                            // throws.
                            responseListener.onSuccess(code, response.getJSONObject("content"));
                            break;

                        }
                        default:
                            responseListener.onError(new VolleyError("" + code));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }

    private void unStar(String activityId, String uid, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            // Same payload shape as star; the server tells the two calls apart only by the action
            // name passed to sendRequest.
            jsonData.put("activityId", activityId);
            jsonData.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "unStar", jsonData.toString(), responseListener, errorListener);
    }

    public void unStar(String activityId, String uid, final ResponseListener<JSONObject> responseListener) {
        unStar(activityId, uid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    Log.v(TAG, "unStar=" + response.toString());
                    switch (code) {
                        case 200: {

                            // Like star, a successful unstar still requires a "content" object in
                            // the reply; without it the caller gets onError.
                            responseListener.onSuccess(code, response.getJSONObject("content"));
                            break;

                        }
                        default:
                            responseListener.onError(new VolleyError("" + code));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }

    private void getFollowPosts(String activityId, String uid, String pid, long createdAt, Response.Listener<JSONObject>
            responseListener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            // pid and createdAt are sent exactly as given under those keys. A null pid is added
            // through JSONObject.put, which drops the key rather than storing a JSON null.
            jsonData.put("activityId", activityId);
            jsonData.put("uid", uid);
            jsonData.put("pid", pid);
            jsonData.put("createdAt", createdAt);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "getFollowPosts", jsonData.toString(), responseListener, errorListener);
    }

    public void getFollowPosts(String activityId, String uid, String pid, long createdAt,
                               final ResponseListener<JSONArray> responseListener) {
        getFollowPosts(activityId, uid, pid, createdAt, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    Log.v(TAG, "getFollowPosts=" + response.toString());
                    switch (code) {
                        case 200: {

                            // A 200 reply must carry a "content" array here. An absent field or a
                            // non-array value ends in onError through the JSONException path.
                            responseListener.onSuccess(code, response.getJSONArray("content"));
                            break;

                        }
                        default:
                            responseListener.onError(new VolleyError("" + code));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }

    private void getParticipants(String activityId, String uid, String lastUid, long jionTime, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("activityId", activityId);
            jsonData.put("uid", uid);
            jsonData.put("lastUid", lastUid);
            // The key is spelled "jionTime" exactly as the parameter is; changing either spelling
            // changes what the server receives.
            jsonData.put("jionTime", jionTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "getParticipants", jsonData.toString(), responseListener, errorListener);
    }

    public void getParticipants(String activityId, String uid, String lastUid, long jionTime, final ResponseListener<JSONArray> responseListener) {
        getParticipants(activityId, uid, lastUid, jionTime, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    Log.v(TAG, "getParticipants=" + response.toString());
                    switch (code) {
                        case 200: {

                            // optJSONArray never throws. A 200 reply with no "content" array
                            // reaches onSuccess with null, so listeners of getParticipants must
                            // handle a null result. This differs from getFollowPosts, where the
                            // same reply becomes an error.
                            responseListener.onSuccess(code, response.optJSONArray("content"));
                            break;

                        }
                        default:
                            responseListener.onError(new VolleyError("" + code));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }

    private void getStarUsers(String activityId, String uid, String lastUid
            , long starTime, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("activityId", activityId);
            jsonData.put("uid", uid);
            jsonData.put("lastUid", lastUid);
            // starTime goes under its own key, "starTime", not "timestamp" or "createdAt" as in
            // the post calls.
            jsonData.put("starTime", starTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "getStarUsers", jsonData.toString(), responseListener, errorListener);
    }

    public void getStarUsers(String activityId, String uid, String lastUid, long starTime,
                             final ResponseListener<JSONArray> responseListener) {
        getStarUsers(activityId, uid, lastUid, starTime, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    Log.v(TAG, "getStarUsers=" + response.toString());
                    switch (code) {
                        case 200: {

                            // As in getParticipants, a missing or non-array "content" yields
                            // onSuccess(200, null) instead of an error.
                            responseListener.onSuccess(code, response.optJSONArray("content"));
                            break;

                        }
                        default:
                            responseListener.onError(new VolleyError("" + code));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }

    private void getPostList(String activityId, String uid, String pid, long createAt
            , Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("activityId", activityId);
            jsonData.put("uid", uid);
            jsonData.put("pid", pid);
            // The createAt argument is sent under the key "timestamp", not "createdAt" as in
            // getFollowPosts.
            jsonData.put("timestamp", createAt);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "getPostList", jsonData.toString(), responseListener, errorListener);
    }

    /**
     * The third argument, named lastUid here, is passed into the private overload's pid position
     * and therefore reaches the server as "pid".
     */
    public void getPostList(String activityId, String uid, String lastUid, long createAt,
                            final ResponseListener<JSONArray> responseListener) {
        getPostList(activityId, uid, lastUid, createAt, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    Log.v(TAG, "getPostLists=" + response.toString());
                    switch (code) {
                        case 200: {

                            // Uses the strict getJSONArray, so post lists behave like follow
                            // posts: a missing "content" array becomes onError, not a null
                            // success.
                            responseListener.onSuccess(code, response.getJSONArray("content"));
                            break;

                        }
                        default:
                            responseListener.onError(new VolleyError("" + code));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }

    private void getRank(String activityId, String uid, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("activityId", activityId);
            // No version field is sent with the rank request; the payload is just the activity and
            // user ids.
            jsonData.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "getRank", jsonData.toString(), responseListener, errorListener);
    }

    public void getRank(String activityId, String uid, final ResponseListener<JSONObject> responseListener) {
        getRank(activityId, uid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    Log.v(TAG, "getRank=" + response.toString());
                    switch (code) {
                        case 200: {

                            // The rank result is passed through as a raw JSONObject; callers read
                            // its fields themselves.
                            responseListener.onSuccess(code, response.getJSONObject("content"));
                            break;

                        }
                        default:
                            responseListener.onError(new VolleyError("" + code));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }

    private void sharePost(String pid, String uid, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            // Note the argument order: the post id comes first and the user id second, the reverse
            // of the activity calls, which take activityId before uid.
            jsonData.put("pid", pid);
            jsonData.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "sharePost", jsonData.toString(), responseListener, errorListener);
    }

    /**
     * Sends the share request without reporting anything back. Both listeners are empty, so a
     * non-200 code, an unparseable reply or a network failure is silently ignored, and callers
     * cannot tell whether the share was recorded.
     */
    public void sharePost(String pid, String uid) {
        sharePost(pid, uid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

}
