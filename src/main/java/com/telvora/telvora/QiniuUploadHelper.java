package com.telvora.telvora;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.telvora.telvora.manager.APIManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Uploads a file to Qiniu: asks the server for a key and token of the folder chosen by type
 * (0 avatars, 1 images, 2 feels, 3 voices, as in PostManager), then puts the file under that key.
 * The token request goes through APIManager's own queue, not the queue handed in.
 */
public class QiniuUploadHelper {

    private static final String[] TYPES = {"avatars", "images", "feels", "voices"};

    public static void qiniuUpload(final File file, int type, final UpCompletionHandler handler, RequestQueue queue) {
        JSONObject para = new JSONObject();
        try {
            para.put("type", TYPES[type]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        APIManager.getInstance().sendRequest("Post", "getQiniuUploadToken", para.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("code") == 200) {
                                JSONObject content = response.getJSONObject("content");
                                new UploadManager().put(file, content.getString("key"), content.getString("token"), handler, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // No token means no upload: the caller hears of it as an upload without info.
                        handler.complete(null, null, null);
                    }
                });
    }
}
