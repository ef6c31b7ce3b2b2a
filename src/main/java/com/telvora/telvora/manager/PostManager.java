/*
 * Wraps the server's Post actions: each public method packs its arguments into a JSON object and
 * hands its string form to the shared APIManager under the group name C, with the caller's Volley
 * listeners. The removePost and getTagUps overloads that take a ResponseListener turn the reply's
 * code field into a typed result instead. Post creation is a two-stage chain: getQiniuUploadToken
 * asks the server for an upload key and token and uploads the file through the Qiniu
 * UploadManager. The completion handler then builds and sends the createPost request with the
 * uploaded key. Context for toasts and user lookup comes from the application-wide AppContext kept
 * in mContext.
 */
package com.telvora.telvora.manager;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.telvora.telvora.AppContext;
import com.telvora.telvora.activity.ActivityMainActivity;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.research.ResearchDetailActivity;
import com.telvora.telvora.util.ToastUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostManager {

    private static final String TAG = "PostManager";
    /**
     * Group name sent with every request in this class; each method passes its own action name
     * alongside it.
     */
    private static final String C = "Post";
    /**
     * Upload kinds accepted by getQiniuUploadToken; each maps to a type string sent to the server,
     * e.g. VOICE (3) becomes "voices".
     */
    public static final int AVATAR = 0;
    public static final int IMAGE = 1;
    public static final int FEEL =2;
    public static final int VOICE = 3;
    /**
     * Application context used for the error toast in getQiniuUploadToken and for creating a
     * UserManager in getTagUps.
     */
    private AppContext mContext;
    private final APIManager mAPIManager;

    public PostManager(Context context) {
        // The cast requires the app's Application class to be AppContext, or construction throws
        // ClassCastException.
        mContext = (AppContext) context.getApplicationContext();
        mAPIManager = APIManager.getInstance();
    }

    /**
     * Private raw form of removePost; outside callers reach it only through the ResponseListener
     * overload below.
     */
    private void removePost(String pid, String uid,
                            Response.Listener<JSONObject> onSuccess,
                            Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("uid", uid);
            para.put("pid", pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "removePost", para.toString(), onSuccess, onError);
    }

    /**
     * Reports the outcome as onSuccess(code, flag): the flag is true only for code 200, so a reply
     * with code 403 arrives as onSuccess(403, false); transport failures go to onError unchanged.
     */
    public void removePost(String pid, String uid, ResponseListener<Boolean> responseListener) {
        removePost(pid, uid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    final int code = jsonObject.getInt("code");
                    if (code == 200) {
                        responseListener.onSuccess(code, true);
                    } else {
                        responseListener.onSuccess(code, false);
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
     * Looks up the upload type for beUploadedType, fetches a key and token from the server, then
     * uploads file to Qiniu; handler is invoked by the UploadManager when the upload finishes, not
     * when this method returns.
     */
    public void getQiniuUploadToken (int beUploadedType, final File file, final UpCompletionHandler handler) {
        String type="";
        // Any value other than the four constants, e.g. 7, leaves type empty, and the guard below
        // then sends nothing.
        switch (beUploadedType){
            case AVATAR:
                type = "avatars";
                break;
            case IMAGE:
                type = "images";
                break;
            case FEEL:
                type = "feels";
                break;
            case VOICE:
                type = "voices";
                break;
        }

        if (!type.equals("")) {
            JSONObject para = new JSONObject();
            try {
                para.put("type", type);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mAPIManager.sendRequest(C, "getQiniuUploadToken", para.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // An empty reply object is ignored; otherwise a code 200 reply must
                            // carry content.key and content.token.
                            if (response.length() > 0) {
                                try {
                                    int code = response.getInt("code");
                                    if (code == 200) {
                                        JSONObject content = response.getJSONObject("content");
                                        String key = content.getString("key");
                                        String token = content.getString("token");
                                        // The key from the server names the stored file and comes
                                        // back as the first argument of handler.complete.
                                        UploadManager uploadManager = new UploadManager();
                                        uploadManager.put(file, key, token, handler, null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed token request shows a toast through mContext and logs the
                            // error; the upload handler is not called on this path.
                            ToastUtils.show(mContext, "网络错误,发送失败");

                            Log.e("TAG", error.getMessage(), error);
                        }
                    });
        }
    }

    /**
     * Fetches one post by pid for the viewing uid; the reply goes to onSuccess unparsed.
     */
    public void postDetail (String pid, String uid,
                            Response.Listener<JSONObject> onSuccess,
                            Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("pid", pid);
            para.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "postDetail", para.toString(), onSuccess, onError);
    }

    /**
     * Two addFeel overloads send the same action: this one passes feelUrl and feelName, the other
     * an fid instead.
     */
    public void addFeel (String pid, String uid, String feelUrl, String feelName,
                            Response.Listener<JSONObject> onSuccess,
                            Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("pid", pid);
            para.put("uid", uid);
            para.put("feelUrl", feelUrl);
            para.put("feelName", feelName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "addFeel", para.toString(), onSuccess, onError);
    }

    /**
     * Variant that sends an fid; the built parameters are logged before sending.
     */
    public void addFeel (String pid, String uid, String fid,
                         Response.Listener<JSONObject> onSuccess,
                         Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("pid", pid);
            para.put("uid", uid);
            para.put("fid", fid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("test",para.toString());
        mAPIManager.sendRequest(C, "addFeel", para.toString(), onSuccess, onError);
    }

    /**
     * Adds a tag with text content to post pid; upTag and downTag below act on an existing tag by
     * its tid.
     */
    public void addTag (String pid, String uid, String content,
                            Response.Listener<JSONObject> onSuccess,
                            Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("pid", pid);
            para.put("uid", uid);
            para.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "addTag", para.toString(), onSuccess, onError);
    }

    public void downTag (String tid, String uid,
                            Response.Listener<JSONObject> onSuccess,
                            Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("tid", tid);
            para.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "downTag", para.toString(), onSuccess, onError);
    }

    public void upTag (String tid, String uid,
                         Response.Listener<JSONObject> onSuccess,
                         Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("tid", tid);
            para.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "upTag", para.toString(), onSuccess, onError);
    }

    /**
     * Uploads file as IMAGE first and sends createPost only after the upload completes; the
     * uploaded key is written into img before the request is built, so img must hold a JSON object
     * at index 0.
     */
    public void createPost (final String uid, File file, final JSONArray img,
                            final String desc, final JSONArray mTags,
                            final Response.Listener<JSONObject> onSuccess,
                            final Response.ErrorListener onError) {

        getQiniuUploadToken(IMAGE, file, new UpCompletionHandler() {
            @Override
            public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                // A failed upload is reported as a VolleyError carrying the ResponseInfo text, and
                // no createPost request is sent.
                if (!responseInfo.isOK()) {
                    onError.onErrorResponse(new VolleyError(responseInfo.toString()));
                    return;
                }
                JSONObject para = new JSONObject();
                try {
                    // s is the key Qiniu reports for the stored file; it becomes field f of the
                    // first image entry, changing the caller's img array in place.
                    img.getJSONObject(0).put("f", s);
                    para.put("uid", uid);
                    para.put("img", img);
                    para.put("desc", desc);
                    para.put("tags", mTags);
                    // The static AID and CID fields link the post to an activity or a channel;
                    // each key is left out while its field is null.
                    if (ActivityMainActivity.AID != null) {
                        para.put("activityId", ActivityMainActivity.AID);
                    }
                    if (ResearchDetailActivity.CID != null) {
                        para.put("channelId", ResearchDetailActivity.CID);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mAPIManager.sendRequest(C, "createPost", para.toString(), onSuccess, onError);

            }
        });

    }

    /**
     * Same upload-then-create chain as createPost, but the file is uploaded as VOICE, the cover
     * and player assets are chosen by colorIndex, and time is sent as the voice length.
     */
    public void createVoicePost (final String uid, File file, final JSONArray img,
                                 final String desc, final JSONArray mTags,final int colorIndex,final int time,
                                 final Response.Listener<JSONObject> onSuccess,
                                 final Response.ErrorListener onError) {

        getQiniuUploadToken(VOICE, file, new UpCompletionHandler() {
            @Override
            public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                if (!responseInfo.isOK()) {
                    onError.onErrorResponse(new VolleyError(responseInfo.toString()));
                    return;
                }
                JSONObject para = new JSONObject();
                try {
                    // The first image entry is overwritten with a fixed 1080x1080 colour image;
                    // e.g. colorIndex 3 gives voiceImages/colorImg3.png and colorImg color3.
                    img.getJSONObject(0).put("f", "voiceImages/colorImg"+colorIndex+".png");
                    img.getJSONObject(0).put("h", 1080);
                    img.getJSONObject(0).put("w", 1080);

                    para.put("colorImg", "color"+colorIndex);

                    // Player settings: background voiceImages/colorBg<colorIndex>.png, fixed play
                    // and pause icons, textColor 0xffffff which is sent as the integer 16777215,
                    // and url set to the uploaded key s.
                    JSONObject voice = new JSONObject();
                    voice.put("bgImage", "voiceImages/colorBg"+colorIndex+".png");
                    voice.put("length", time);
                    voice.put("pauseIcon", "voiceImages/voicePause.png");
                    voice.put("playIcon", "voiceImages/voicePlay.png");
                    voice.put("textColor", 0xffffff);
                    voice.put("url", s);
                    para.put("voice", voice);


                    // postType Voice sets this request apart from the image form of createPost,
                    // which sends no postType.
                    para.put("postType", "Voice");
                    para.put("uid", uid);
                    para.put("img", img);
                    para.put("desc", desc);
                    para.put("tags", mTags);
                    if (ActivityMainActivity.AID != null) {
                        para.put("activityId", ActivityMainActivity.AID);
                    }
                    if (ResearchDetailActivity.CID != null) {
                        para.put("channelId", ResearchDetailActivity.CID);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("dev",para.toString());
                mAPIManager.sendRequest(C, "createPost", para.toString(), onSuccess, onError);

            }
        });

    }

    /**
     * replyId is optional; when it is null the key is left out and the comment is sent without a
     * reply target.
     */
    public void addComment(String pid, String uid, String content, String replyId,
                           Response.Listener<JSONObject> onSuccess,
                           Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("pid", pid);
            para.put("uid", uid);
            para.put("content", content);
            if(replyId != null) {
                para.put("replyId", replyId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIManager.sendRequest(C, "addComment", para.toString(), onSuccess, onError);
    }

    public void removeComment(String cid, String uid,
                              Response.Listener<JSONObject> onSuccess,
                              Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("cid", cid);
            para.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "removeComment", para.toString(), onSuccess, onError);
    }

    /**
     * 获取一个 Tag 下的 UP 列表
     */
    private void getTagUps(String tid, String uid, String lastUid, Response.Listener<JSONObject> onSuccess,
                          Response.ErrorListener onError) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tid", tid);
            jsonData.put("uid", uid);
            jsonData.put("lastUid", lastUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getTagUps", jsonData.toString(), onSuccess, onError);
    }

    /**
     * Takes uid from the logged-in user found by UserManager; when no user is logged in, no
     * request is sent and responseListener is not called.
     */
    public void getTagUps(String tId, String lastUserId, final ResponseListener<JSONArray> responseListener) {
        final UserMod me = new UserManager(mContext).getLoginedUserMod();
        if (me != null) {
            getTagUps(tId, me.getId(), lastUserId, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, response.toString());
                    try {
                        final int code = response.getInt("code");
                        // Code 200 yields content as a JSONArray, with a missing or non-array
                        // content turned into an empty array; any other code and any parse failure
                        // reach onError instead.
                        switch (code) {
                            case 200:
                                JSONArray data = response.optJSONArray("content");
                                if (data == null) {
                                    data = new JSONArray();
                                }
                                responseListener.onSuccess(code, data);
                                break;
                            default :
                                responseListener.onError(new VolleyError("未知错误！"));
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
    }
    
    /**
     * Requests the channels offered to userId; the reply goes to onSuccess unparsed.
     */
    public void getOptionalChannels (String userId,
                            Response.Listener<JSONObject> onSuccess,
                            Response.ErrorListener onError) {
        JSONObject para = new JSONObject();
        try {
            para.put("uid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getOptionalChannels", para.toString(), onSuccess, onError);
    }
}
