/*
 * Holds one Volley request queue for backend calls, and can also download a remote image to
 * external storage and hand it to an upload helper. Every URL comes from buildURL, which joins
 * protocol, domain and port with the controller, method, version, token and, for GET calls, the
 * URL-encoded parameter string. sendRequest issues GETs whose JSON responses are decoded as UTF-8,
 * and upload POSTs the parameters as a form field and returns the raw string. newInstance must run
 * before getInstance, which returns null until it does.
 */
package com.telvora.telvora.manager;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.qiniu.android.storage.UpCompletionHandler;
import com.telvora.telvora.AppContext;
import com.telvora.telvora.QiniuUploadHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class APIManager {
    private static final String TAG = "APIManager";
    /**
     * Singleton, set once by newInstance and returned as-is by getInstance.
     */
    private static APIManager apiManager = null;
    private RequestQueue mReqQueue;

    private AppContext mContext;

    /**
     * Host parts are read every time a URL is built, so changing these public statics affects
     * every later request.
     */
    public static String DOMAIN = "api.example";
    public static String IMG_DOMAIN = "http://img.example/";

    public static String MSG_URL = "http://api.example:3000";

    public static String VERSION = "v104";

    private static String mBaseURL;
    public static String PORT = "9501";
    public static String PROTOCAL = "http";
    public static String AVATAR_SUF = "?imageView2/0/w/88";
    public static String IMAGE_SUF = "?imageView2/0/w/1080";

    public static final int CODE_SUCCESS = 200;
    public static final int CODE_NEED_BIND = 201;
    public static final int CODE_VCODE_SEND_FAILED = 302;
    public static final int CODE_VCODE_ERROR = 303;
    public static final int CODE_USER_EXIST = 304;
    public static final int CODE_PWD_ERROR = 305;
    public static final int CODE_DATABASE_ERROR = 600;

    private APIManager() {

    }

    private APIManager(Context context) {
        // The cast requires the application object to be an AppContext; otherwise construction
        // throws ClassCastException.
        this.mContext = (AppContext) context.getApplicationContext();
        this.mReqQueue = Volley.newRequestQueue(mContext);
    }

    /**
     * Synchronized so that concurrent first calls create only one queue; later calls, whatever
     * their context, are ignored.
     */
    public static synchronized void newInstance(Context context) {
        if (apiManager == null) {
            apiManager = new APIManager(context);
        }
    }

    public static APIManager getInstance() {
        return apiManager;
    }


    private String buildURL(String controller, String method, String version, String params, String token) {

        // The base is rebuilt on every call so that current values of the host statics are used.
        mBaseURL = PROTOCAL + "://" + DOMAIN + ":" + PORT + "/?";

        try {
            // Encoding stops characters such as &, = or spaces in params from splitting the query;
            // if encoding throws, the raw params are used.
            params = URLEncoder.encode(params, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Controller, method and token are not encoded. Example: controller "user", method "info",
        // params {"id":1} gives ...?c=user&m=info&v=v104&p=%7B%22id%22%3A1%7D&t=t.
        String url = mBaseURL +
                "c=" + controller +
                "&m=" + method +
                "&v=" + version +
                "&p=" + params +
                "&t=" + token;

        return url;
    }


    /**
     * Variant without p, used for POSTs where the parameters travel in the request body.
     */
    private String buildURL(String controller, String method, String version, String token) {

        mBaseURL = PROTOCAL + "://" + DOMAIN + ":" + PORT + "/?";

        String url = mBaseURL +
                "c=" + controller +
                "&m=" + method +
                "&v=" + version +
                "&t=" + token;

        return url;
    }

    private String buildURL(String controller, String method, String params) {
        // The token is always the literal "t" for calls made through these short overloads.
        return buildURL(controller, method, VERSION, params, "t");
    }

    private String buildURL(String controller, String method) {
        return buildURL(controller, method, VERSION, "t");
    }

    public void sendRequest(String controller, String method, String params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = buildURL(controller, method, params);

        Log.d(TAG, url);

        // A null request body makes Volley send this as a GET.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                listener, errorListener) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                // Force UTF-8 decoding of the response body
                try {
                    // The parent parser takes the charset from this header. For example,
                    // "application/json" becomes "application/json;charset=UTF-8", and a missing
                    // header becomes "charset=UTF-8"; if the header map rejects the change, the
                    // catch leaves the headers as they were.
                    String contentType = response.headers.get("Content-Type");
                    if (contentType == null) {
                        contentType = "charset=UTF-8";
                        response.headers.put("Content-Type", contentType);
                    } else if (!contentType.contains("UTF-8")) {
                        contentType += ";charset=UTF-8";
                        response.headers.put("Content-Type", contentType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.parseNetworkResponse(response);
            }
        };

        mReqQueue.add(jsonObjectRequest);
    }


    public void upload(String controller, String method, final String params, Response.Listener<String> listener, Response.ErrorListener errorListener) {

        String url = buildURL(controller, method);

        Log.d(TAG, url);

        // Volley form-encodes the map returned by getParams, so the server receives the parameters
        // in one POST field named p.
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("p", params);

        Log.d(TAG, "upload p=" + params);

        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return map;
            }
        };

        mReqQueue.add(jsonObjectRequest);
    }

    public void uploadAvatar(final String fileUrl, final UpCompletionHandler completionHandler, final ResponseListener<Object> responseHandler) {
        // Network and file work runs on a new thread, so responseHandler.onError is also called on
        // that thread, not the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConn = null;
                InputStream is = null;
                try {
                    URL url = new URL(fileUrl);
                    urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.connect();
                    is = urlConn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);

                    String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/telvora/";
                    File file = new File(SDPath);
                    // mkdir creates only the last directory, so the parent storage path must
                    // already exist.
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    String fileName = "weixin_avatar.jpg";
                    // The fixed file name means each call overwrites the previous downloaded
                    // avatar.
                    File fileImg = writeToSDfromInput(SDPath, fileName, bis);
                    is.close();
                    bis.close();
                    // A null file means the write failed; throwing routes that failure to the
                    // catch, which reports it through responseHandler.
                    if (fileImg == null) {
                        throw new IOException("avatar write failed");
                    }

                    // From here on the upload result is delivered to completionHandler;
                    // responseHandler hears only about failures raised inside this try.
                    QiniuUploadHelper.qiniuUpload(fileImg, 0, completionHandler, mReqQueue);
                } catch (Exception e) {
                    e.printStackTrace();
                    responseHandler.onError(null);
                } finally {
                    // Closes the stream again in case an exception skipped the earlier close; this
                    // also covers failures before the copy.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Deletes any existing file, copies the stream in 4 KB chunks, and returns the file, or null
     * if opening or copying fails. The caller keeps ownership of the input stream and must close
     * it.
     */
    private File writeToSDfromInput(String path, String fileName, InputStream inputStream) {
        OutputStream output = null;
        File file = new File(path + fileName);
        if(file.exists()) file.delete();
        try {
            output = new FileOutputStream(file);
            byte buffer[] = new byte[4 * 1024];
            int temp;
            while ((temp = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, temp);
            }
            output.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (output != null) output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

}
