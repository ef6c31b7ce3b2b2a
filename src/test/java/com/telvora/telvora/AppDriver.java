package com.telvora.telvora;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.wxapi.WXEntryActivity;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stub.server.QiniuHost;
import stub.server.StubServer;

/**
 * Plays the device's part for the tests and the start runner: starts activities the way the system
 * would, follows the screens they start, swipes like a finger, and draws a screen into a PNG.
 */
public class AppDriver {

    private static StubServer backend;
    private static android.app.Application startedApp;

    /**
     * Starts the stand-in backend once (the app's socket address is read once per run) and points the
     * app's settings at it: API, image host, chat socket, the Qiniu upload host and WeChat's OAuth host.
     */
    public static synchronized StubServer backend() throws Exception {
        // A new test is a new start of the app: answers still under way for the last one are dropped.
        if (startedApp != org.robolectric.RuntimeEnvironment.getApplication()) {
            startedApp = org.robolectric.RuntimeEnvironment.getApplication();
            queue().cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
        if (backend == null) {
            backend = StubServer.start(0, 0);
            APIManager.DOMAIN = StubServer.HOST;
            APIManager.PORT = String.valueOf(backend.getApiPort());
            APIManager.IMG_DOMAIN = backend.getApiUrl();
            APIManager.MSG_URL = backend.getMsgUrl();
            QiniuHost.use(backend.getApiUrl());
            WXEntryActivity.OAUTH_HOST = backend.getApiUrl();
        }
        return backend;
    }

    private static RequestQueue queue() throws Exception {
        Field queue = APIManager.class.getDeclaredField("mReqQueue");
        queue.setAccessible(true);
        return (RequestQueue) queue.get(APIManager.getInstance());
    }

    /**
     * Whether every request the app sent to this API method has been answered and handed back to the app.
     * Requests cancelled at this test's start are an earlier test's and are never handed back.
     */
    public static boolean answered(String method) throws Exception {
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<Request<?>> requests = (Set<Request<?>>) current.get(queue());
        synchronized (requests) {
            for (Request<?> request : requests) {
                if (!request.isCanceled() && request.getUrl().contains("&m=" + method + "&")) {
                    return false;
                }
            }
        }
        return true;
    }

    /** One request through the app's own managers. */
    public interface Call {
        void send(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener);
    }

    /** Sends the request and runs the main looper until its answer is delivered. */
    public static JSONObject call(Call call) throws Exception {
        final AtomicReference<Object> answer = new AtomicReference<>();
        call.send(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                answer.set(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                answer.set(error);
            }
        });
        until(() -> answer.get() != null);
        if (!(answer.get() instanceof JSONObject)) {
            throw new AssertionError("request failed", (Throwable) answer.get());
        }
        return (JSONObject) answer.get();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // time passes on the device too: frames are drawn and lists laid out
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Registers a user with the stand-in through UserManager, as the registration screen does; returns its id. */
    public static String register(final String tel, final String uname) throws Exception {
        final StubServer backend = backend();
        final UserManager users = new UserManager(org.robolectric.RuntimeEnvironment.getApplication());
        call((l, e) -> users.getValidCode(tel, l, e));
        final String code = backend.getSmsCode(tel);
        JSONObject reply = call((l, e) -> users.register(tel, code, uname, "1", "", l, e));
        return reply.getJSONObject("content").getString("id");
    }

    /** Starts the launcher activity, as the launcher of a device does. */
    public static Activity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.telvora.telvora", SplashActivity.class.getName()));
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass on the main thread, e.g. the splash delay. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The activity the given one started last, started in its turn, or null. */
    public static Activity next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** A finger drags from right to left across the view. */
    public static void swipeLeft(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        float x0 = at[0] + view.getWidth() * 0.8f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = x0 - view.getWidth() * 0.06f * i;
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x0 - view.getWidth() * 0.6f, y, 0));
        // The display's frames: each one lets the view run its scroll animation a step.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            view.computeScroll();
        }
    }

    /** A small picture file of one colour in the app's cache folder, as the camera or album leaves behind. */
    public static File picture(String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Scrolls the list to the row whose text view shows the text and returns that row, or null. */
    public static View row(ListView list, int textId, String text) {
        if (list.getAdapter() == null) {
            return null;
        }
        idle(0);
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            list.setSelection(pos);
            idle(0);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView tv = (TextView) list.getChildAt(i).findViewById(textId);
                if (tv != null && text.equals(tv.getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** The tags shown in a tag cloud (the app's TagCloudView / TagCloudEditView rows). */
    public static List<View> tagViews(ViewGroup cloud) {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < cloud.getChildCount(); i++) {
            View child = cloud.getChildAt(i);
            if (child.getId() == R.id.tag_container) {
                found.add(child);
            } else if (child instanceof ViewGroup) {
                found.addAll(tagViews((ViewGroup) child));
            }
        }
        return found;
    }

    /** The texts of the tags shown in a tag cloud. */
    public static List<String> tagTexts(ViewGroup cloud) {
        List<String> texts = new ArrayList<>();
        for (View tag : tagViews(cloud)) {
            texts.add(((TextView) tag.findViewById(R.id.content)).getText().toString());
        }
        return texts;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
