/*
 * Robolectric tests that run the account screens end to end against a StubServer backend. Each
 * test starts screens through AppDriver, fills their fields, calls their click handlers, and waits
 * with AppDriver.until until the result has arrived. The assertions check both sides: on the app
 * side, started intents, toasts, dialogs and the stored login; on the backend side, the users,
 * tags, images and SMS codes it recorded. Each test registers its own phone numbers. The helpers
 * at the end wrap repeated steps such as phone login, filling the registration form and setting up
 * suggested users.
 */
package com.telvora.telvora;

import static com.telvora.telvora.AppDriver.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.telvora.telvora.feed.MyHereDetailActivity;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.GuideManager;
import com.telvora.telvora.manager.ResearchManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.register.AddUserInfoActivity;
import com.telvora.telvora.register.FirstEditActivity;
import com.telvora.telvora.register.FollowChannelActivity;
import com.telvora.telvora.register.FollowThemActivity;
import com.telvora.telvora.register.LoginActivity;
import com.telvora.telvora.register.LoginWithPhoneActivity;
import com.telvora.telvora.register.PhoneActivity;
import com.telvora.telvora.register.RegAddTagActivity;
import com.telvora.telvora.register.RegisterWithPhoneActivity;
import com.telvora.telvora.register.SecondEditActivity;
import com.telvora.telvora.service.MsgService;
import com.telvora.telvora.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stub.server.StubServer;
import stub.server.Users;

/** Start, login, registration and onboarding, WeChat login, agreement, forced logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    /**
     * Marking the first guide as seen and storing a logged-in user are the preconditions here.
     * After one second of looper time, the launch screen must have finished, opened
     * MyHereDetailActivity and started MsgService.
     */
    @Test
    public void aStoredUserGoesStraightToTheMainScreenAndStartsTheMessageService() throws Exception {
        String id = AppDriver.register("13800010001", "启动君");
        new GuideManager(app()).iSee(GuideManager.GUIDE_FIRST);
        storeUser(id);

        Activity splash = AppDriver.launch();
        AppDriver.idle(1000);

        assertTrue(splash.isFinishing());
        assertEquals(MyHereDetailActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MsgService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    // A wrong code does not log in; the code sent logs in and the user is stored.
    @Test
    public void theSmsCodeLogsInAndAWrongOneDoesNot() throws Exception {
        final StubServer backend = AppDriver.backend();
        final String tel = "13800010002";
        String id = AppDriver.register(tel, "错码君");
        // The code sent at registration is kept, so the wait below can tell when this screen's
        // request has produced a new one.
        final String used = backend.getSmsCode(tel);

        LoginActivity login = (LoginActivity) AppDriver.start(new Intent(app(), LoginActivity.class));
        login.onClickLogin(null);
        LoginWithPhoneActivity phone = (LoginWithPhoneActivity) AppDriver.next(login);
        ((EditText) phone.findViewById(R.id.et_phone)).setText(tel);
        phone.onClickGetCode(null);
        AppDriver.until(() -> !used.equals(backend.getSmsCode(tel)));
        // Picks a code that cannot match: 1111 if the real code is 0000, and 0000 otherwise.
        String wrong = "0000".equals(backend.getSmsCode(tel)) ? "1111" : "0000";
        ((EditText) phone.findViewById(R.id.et_code)).setText(wrong);
        phone.onClickLogin(null);

        AppDriver.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(phone.isFinishing());
        // A refused code must leave no user stored.
        assertNull(new UserManager(app()).getLoginedUserMod());

        ((EditText) phone.findViewById(R.id.et_code)).setText(backend.getSmsCode(tel));
        // The same screen, now given the real code, must log in and close, and the stored user
        // must carry the registered id and nickname.
        phone.onClickLogin(null);
        AppDriver.until(phone::isFinishing);
        assertEquals(id, new UserManager(app()).getLoginedUserMod().getId());
        assertEquals("错码君", new UserManager(app()).getLoginedUserMod().getUname());
    }

    // Phone, code, nickname, sex, avatar through the TuSDK stand-in, upload, register.
    @Test
    public void registerWithPhoneTakesAnAvatarUploadsItAndGoesOnToTags() throws Exception {
        final StubServer backend = AppDriver.backend();
        final String tel = "13800010003";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        LoginActivity login = (LoginActivity) AppDriver.start(new Intent(app(), LoginActivity.class));
        login.onClickRegister(null);
        RegisterWithPhoneActivity phone = (RegisterWithPhoneActivity) AppDriver.next(login);
        ((EditText) phone.findViewById(R.id.et_phone)).setText(tel);
        phone.onClickNext(null);
        // Built through a controller rather than AppDriver.start, so the test can pause and resume
        // the form around the camera screens, as the platform does while they cover it.
        ActivityController<AddUserInfoActivity> shown = Robolectric.buildActivity(
                AddUserInfoActivity.class, shadowOf(phone).getNextStartedActivity()).setup();
        AddUserInfoActivity form = shown.get();

        form.onClickGetCode(null);
        AppDriver.until(() -> backend.getSmsCode(tel) != null);
        ((EditText) form.findViewById(R.id.et_code)).setText(backend.getSmsCode(tel));
        ((EditText) form.findViewById(R.id.et_uname)).setText("注册君");
        form.findViewById(R.id.tv_male).performClick();

        // The avatar: the camera screen, a shot, the editor hands it back.
        form.findViewById(R.id.iv_avatar).performClick();
        Activity camera = AppDriver.next(form);
        shown.pause();
        camera.findViewById(R.id.captureButton).performClick();
        AppDriver.idle(0);
        Activity editor = AppDriver.next(camera);
        AppDriver.idle(0);
        // After one shot, both the camera screen and the editor must have closed on their own.
        assertTrue(camera.isFinishing());
        assertTrue(editor.isFinishing());
        shown.resume();
        // After resume, the avatar view must hold a BitmapDrawable, which is the picture handed
        // back by the editor.
        assertTrue(((ImageView) form.findViewById(R.id.iv_avatar)).getDrawable() instanceof BitmapDrawable);

        // Done uploads the avatar and registers. The next screen is SecondEditActivity, and its id
        // extra is the new user's key in backend.users().
        form.onClickDone(null);
        Intent next = nextStarted(form);
        assertEquals(SecondEditActivity.class.getName(), next.getComponent().getClassName());
        Users.User user = backend.users().get(next.getStringExtra("id"));
        assertEquals(tel, str(user.info, "tel"));
        assertEquals("注册君", str(user.info, "uname"));
        // The male choice is stored as sex "1".
        assertEquals("1", str(user.info, "sex"));
        // The avatar field is a key into the backend's image store, and the uploaded bytes must
        // not be empty.
        assertTrue(backend.images().get(str(user.info, "avatar")).length > 0);
        assertEquals(user.id(), new UserManager(app()).getLoginedUserMod().getId());
    }

    // A wrong code (303) and a number already registered (304).
    @Test
    public void registrationRefusesAWrongCodeAndATakenNumber() throws Exception {
        final StubServer backend = AppDriver.backend();
        final String fresh = "13800010004";
        AddUserInfoActivity form = fillForm(fresh);
        AppDriver.until(() -> backend.getSmsCode(fresh) != null);
        ((EditText) form.findViewById(R.id.et_code)).setText("0000".equals(backend.getSmsCode(fresh)) ? "1111" : "0000");
        form.onClickDone(null);
        AppDriver.until(() -> "验证码错误！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());

        final String taken = "13800010005";
        // Registering this number first makes the form's later attempt collide with an existing
        // account.
        AppDriver.register(taken, "已注册");
        // The code from that registration, so the wait below can tell when the form's own request
        // has been served.
        final String used = backend.getSmsCode(taken);
        AddUserInfoActivity second = fillForm(taken);
        AppDriver.until(() -> !used.equals(backend.getSmsCode(taken)));
        ((EditText) second.findViewById(R.id.et_code)).setText(backend.getSmsCode(taken));
        second.onClickDone(null);
        AppDriver.until(() -> "该手机号已注册！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(second.isFinishing());
        // A refused registration starts no screen and stores no login.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertNull(new UserManager(app()).getLoginedUserMod());

        // The server can't be reached when the avatar's upload is asked for: the form says it failed.
        final String offline = "13800010008";
        AddUserInfoActivity third = fillForm(offline);
        AppDriver.until(() -> backend.getSmsCode(offline) != null);
        ((EditText) third.findViewById(R.id.et_code)).setText(backend.getSmsCode(offline));
        String port = APIManager.PORT;
        // Binds a free port and closes it at once, so APIManager.PORT points at a port with
        // nothing listening and the upload cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            APIManager.PORT = String.valueOf(closed.getLocalPort());
        }
        try {
            third.onClickDone(null);
            AppDriver.until(() -> "头像上传失败！".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // PORT is static, so it is restored even if the wait fails; otherwise later requests
            // would go to the closed port.
            APIManager.PORT = port;
        }
        // After the failure, the most recent dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // A suggested tag from tags.txt, a page change, an own tag, save.
    @Test
    public void pickedAndOwnTagsAreSavedThenChannelsAreNext() throws Exception {
        StubServer backend = AppDriver.backend();
        String id = AppDriver.register("13800010006", "标签君");
        storeUser(id);
        // tags.txt holds one tag per line, and the screen offers them ten at a time in file order.
        List<String> tags = assetLines("tags.txt");

        SecondEditActivity edit = (SecondEditActivity) AppDriver.start(
                new Intent(app(), SecondEditActivity.class).putExtra("id", id));
        TextView save = (TextView) edit.findViewById(R.id.tv_save);
        LinearLayout choose = (LinearLayout) edit.findViewById(R.id.tag_cloud_choose);
        // Save is grey (#9B9B9B) while nothing is chosen and turns white (#FFFFFF) once one tag is
        // picked.
        assertEquals(Color.parseColor("#9B9B9B"), save.getCurrentTextColor());
        assertEquals(tags.subList(0, 10), AppDriver.tagTexts(choose));

        AppDriver.tagViews(choose).get(0).performClick();
        assertEquals(Color.parseColor("#FFFFFF"), save.getCurrentTextColor());
        assertEquals(tags.subList(0, 1), AppDriver.tagTexts((LinearLayout) edit.findViewById(R.id.tag_cloud)));
        edit.onClickChange(null);
        // Change shows the next ten lines, 10 to 19.
        assertEquals(tags.subList(10, 20), AppDriver.tagTexts(choose));

        edit.onClickCustom(null);
        Intent toCustom = shadowOf(edit).getNextStartedActivity();
        RegAddTagActivity custom = (RegAddTagActivity) AppDriver.start(toCustom);
        EditText input = (EditText) custom.findViewById(R.id.search_view);
        input.setText("山野徒步");
        // The send action on the input adds the typed text as an own tag.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        custom.onClickSave(null);
        assertTrue(custom.isFinishing());
        // Robolectric does not pass results between activities by itself, so the custom screen's
        // result code and intent are handed to edit with receiveResult.
        shadowOf(edit).receiveResult(toCustom, shadowOf(custom).getResultCode(), shadowOf(custom).getResultIntent());
        // One picked tag plus one own tag.
        assertEquals(2, AppDriver.tagTexts((LinearLayout) edit.findViewById(R.id.tag_cloud)).size());

        save.performClick();
        Intent next = nextStarted(edit);
        assertEquals(FollowChannelActivity.class.getName(), next.getComponent().getClassName());
        List<String> stored = new ArrayList<>();
        for (JsonObject tag : backend.users().get(id).tags) {
            stored.add(str(tag, "content"));
        }
        // The backend stores the tags in order: the picked one first, then the own one.
        assertEquals(Arrays.asList(tags.get(0), "山野徒步"), stored);
    }

    // Own tags over 10 Chinese characters, or already chosen, are refused.
    @Test
    public void ownTagsOverTenChineseCharactersOrAlreadyChosenAreRefused() throws Exception {
        // The returned backend is not used in this test.
        AppDriver.backend();
        // One tag already chosen, passed in the same JSON shape the screen returns.
        JSONArray chosen = new JSONArray().put(new JSONObject().put("content", "摄影").put("type", "normal").put("isFavored", true));
        RegAddTagActivity custom = (RegAddTagActivity) AppDriver.start(
                new Intent(app(), RegAddTagActivity.class).putExtra("tags", chosen.toString()));
        EditText input = (EditText) custom.findViewById(R.id.search_view);

        // Eleven Chinese characters is one over the limit and is refused with a toast; the
        // ten-character text next is accepted.
        input.setText("一二三四五六七八九十百");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("请输入不超过10个汉字~", ShadowToast.getTextOfLatestToast());
        input.setText("一二三四五六七八九十");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        input.setText("摄影");
        // Both the tag passed in and the ten-character tag just added count as already chosen.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("您已经添加过此标签~", ShadowToast.getTextOfLatestToast());
        input.setText("一二三四五六七八九十");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("您已经添加过此标签~", ShadowToast.getTextOfLatestToast());

        custom.onClickSave(null);
        JSONArray result = new JSONArray(shadowOf(custom).getResultIntent().getStringExtra("tags"));
        // The result holds only the tag added on this screen, not the one passed in.
        assertEquals(1, result.length());
        assertEquals("一二三四五六七八九十", result.getJSONObject(0).getString("content"));
    }

    // Star one of the stand-in's channels, then all, then the main screen.
    @Test
    public void recommendedChannelsAreStarredOneAndAllThenTheMainScreen() throws Exception {
        final String id = AppDriver.register("13800010007", "频道君");
        storeUser(id);
        String one = "城市夜色";
        String other = "声音日记";

        FollowChannelActivity screen = (FollowChannelActivity) AppDriver.start(new Intent(app(), FollowChannelActivity.class));
        final ListView list = (ListView) screen.findViewById(R.id.recomm_research_list);
        // The adapter is set only once the recommendations have arrived, so rows can be looked up
        // after this wait.
        AppDriver.until(() -> list.getAdapter() != null);
        View toolbar = screen.findViewById(R.id.toolbar_star);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("全部关注", ((TextView) toolbar.findViewById(R.id.toolbar_desc)).getText().toString());

        // row finds the list row whose R.id.title text matches, and the click goes to that row's
        // follow button.
        row(list, R.id.title, one).findViewById(R.id.follow_btn).performClick();
        // Starring one channel asks for confirmation in an AlertDialog, and the positive button
        // confirms it.
        AppDriver.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertEquals(View.VISIBLE, row(list, R.id.title, one).findViewById(R.id.followed).getVisibility());
        // starred asks the backend again, so this checks the stored state and not just the row
        // view; the other channel must still be unstarred.
        assertEquals(1, starred(id, one));
        assertEquals(0, starred(id, other));

        // The toolbar stars every recommended channel, and its label changes to 已全部关注 once that is
        // done.
        toolbar.performClick();
        AppDriver.until(() -> "已全部关注".equals(((TextView) toolbar.findViewById(R.id.toolbar_desc)).getText().toString()));
        assertEquals(1, starred(id, other));

        screen.onClickSave(null);
        assertTrue(screen.isFinishing());
        assertEquals(MyHereDetailActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // Follow a suggested user.
    @Test
    public void followingASuggestedUserIsStoredAndCounted() throws Exception {
        StubServer backend = AppDriver.backend();
        String me = AppDriver.register("13800010010", "关注君");
        // Three fans follow this user, which makes the backend suggest it.
        String target = suggested("13800010011", "甲0011", fans("13800010012", "13800010013", "13800010014"));
        storeUser(me);

        final FollowThemActivity screen = (FollowThemActivity) AppDriver.start(
                new Intent(app(), FollowThemActivity.class).putExtra("id", me));
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        // Waits until the adapter holds more than two entries before any row is looked up.
        AppDriver.until(() -> list.getAdapter().getCount() > 2);
        final TextView title = (TextView) screen.findViewById(R.id.tv_title);
        // The title counts follows out of five: 0/5 before the click and 1/5 after it.
        assertEquals("关注他们(0/5)", title.getText().toString());

        row(list, R.id.tv_uname, "甲0011").findViewById(R.id.btn_follow).performClick();
        AppDriver.until(() -> "关注他们(1/5)".equals(title.getText().toString()));
        assertTrue(backend.users().get(me).following.contains(target));
    }

    // A follow refused by the other's settings (408) or by one's own blacklist (409).
    @Test
    public void refusedFollowsShowWhy() throws Exception {
        StubServer backend = AppDriver.backend();
        String me = AppDriver.register("13800010020", "拉黑君");
        String[] fans = fans("13800010023", "13800010024", "13800010025");
        String blocksMe = suggested("13800010021", "乙0021", fans);
        String blockedByMe = suggested("13800010022", "丙0022", fans);
        storeUser(me);

        FollowThemActivity screen = (FollowThemActivity) AppDriver.start(
                new Intent(app(), FollowThemActivity.class).putExtra("id", me));
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        AppDriver.until(() -> list.getAdapter().getCount() > 2);
        View first = row(list, R.id.tv_uname, "乙0021");
        View second = row(list, R.id.tv_uname, "丙0022");
        // The blacklist edits are made while holding the users map's lock, the same lock that
        // suggested() takes.
        synchronized (backend.users()) {
            backend.users().get(blocksMe).black.add(me);
            backend.users().get(me).black.add(blockedByMe);
        }

        first.findViewById(R.id.btn_follow).performClick();
        AppDriver.until(() -> "由于对方的设置，你暂时无法关注Ta".equals(latestInfo()));
        second.findViewById(R.id.btn_follow).performClick();
        AppDriver.until(() -> "关注前请先将Ta解除黑名单".equals(latestInfo()));
        // Neither refused follow may be stored.
        assertTrue(backend.users().get(me).following.isEmpty());
    }

    // WeChat login, new account (201) through the profile steps with the WeChat avatar, which
    // logs in and starts the message service; once a phone is bound, 200.
    @Test
    public void weChatLoginOfANewAccountRegistersThenLogsStraightIn() throws Exception {
        final StubServer backend = AppDriver.backend();
        LoginActivity login = (LoginActivity) AppDriver.start(new Intent(app(), LoginActivity.class));
        // WXEntryActivity makes its two OAuth requests to OAUTH_HOST and then logs in. A first
        // login of this account ends at FirstEditActivity with the new id.
        login.onClickWeiXinLogin(null);
        Activity wx = AppDriver.next(login);
        assertTrue(wx instanceof WXEntryActivity);
        Intent toFirst = nextStarted(wx);
        assertEquals(FirstEditActivity.class.getName(), toFirst.getComponent().getClassName());
        final String id = toFirst.getStringExtra("id");
        // After a 201 no user is stored yet; the profile steps do that.
        assertNull(new UserManager(app()).getLoginedUserMod());

        FirstEditActivity first = (FirstEditActivity) AppDriver.start(toFirst);
        assertEquals("微信用户", ((EditText) first.findViewById(R.id.et_uname)).getText().toString());
        String headImgUrl = new JSONObject(toFirst.getStringExtra("userInfo")).getString("headimgurl");
        // headimgurl is the backend's API URL followed by the image key, so removing that prefix
        // gives the key into backend.images().
        byte[] weChatAvatar = backend.images().get(headImgUrl.substring(backend.getApiUrl().length()));
        first.onClickDone(null);
        Intent toSecond = nextStarted(first);
        assertEquals(SecondEditActivity.class.getName(), toSecond.getComponent().getClassName());
        assertEquals(id, toSecond.getStringExtra("id"));
        Users.User user = backend.users().get(id);
        assertEquals("微信用户", str(user.info, "uname"));
        assertEquals("1", str(user.info, "sex"));
        // The account's avatar must be byte for byte the WeChat picture.
        assertArrayEquals(weChatAvatar, backend.images().get(str(user.info, "avatar")));
        // Finishing the first profile step stores the login and starts MsgService.
        assertEquals(id, new UserManager(app()).getLoginedUserMod().getId());
        assertEquals(MsgService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // The phone binding screen, with the extra SecondEditActivity.goToPhone puts.
        final String tel = "13800010030";
        PhoneActivity phone = (PhoneActivity) AppDriver.start(new Intent(app(), PhoneActivity.class).putExtra("id", id));
        ((EditText) phone.findViewById(R.id.et_phone)).setText(tel);
        phone.onClickGetCode(null);
        AppDriver.until(() -> backend.getSmsCode(tel) != null);
        ((EditText) phone.findViewById(R.id.et_code)).setText(backend.getSmsCode(tel));
        phone.onClickBind(null);
        assertEquals(SecondEditActivity.class.getName(), nextStarted(phone).getComponent().getClassName());
        // user is the backend's live record, so it already shows the bound number.
        assertEquals(tel, str(user.info, "tel"));

        // A second WeChat login of the same account, now with a phone bound, goes straight to the
        // main screen.
        login.onClickWeiXinLogin(null);
        Activity again = AppDriver.next(login);
        assertEquals(MyHereDetailActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        assertEquals(id, new UserManager(app()).getLoginedUserMod().getId());
        assertEquals(MsgService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    // The agreement, opened from the registration form.
    @Test
    public void theUserAgreementShowsTheAssetText() throws Exception {
        AddUserInfoActivity form = (AddUserInfoActivity) AppDriver.start(
                new Intent(app(), AddUserInfoActivity.class).putExtra("tel", "13800010040"));
        form.onClickAgreement(null);
        Activity agreement = AppDriver.next(form);
        assertTrue(agreement instanceof UserAgreementActivity);

        StringBuilder text = new StringBuilder();
        // Each line is rejoined with a newline after it, including the last, which is what tv_info
        // must show.
        for (String line : assetLines("user_agreement.txt")) {
            text.append(line).append('\n');
        }
        assertTrue(text.length() > 0);
        assertEquals(text.toString(), ((TextView) agreement.findViewById(R.id.tv_info)).getText().toString());
        // The web view loads ua.html from the app's assets.
        assertEquals("file:///android_asset/ua.html",
                shadowOf((WebView) agreement.findViewById(R.id.wv_info)).getLastLoadedUrl());
    }

    // The same account logs in by phone on a second device; the first is logged out.
    @Test
    public void aPhoneLoginOnAnotherDeviceLogsTheFirstOut() throws Exception {
        final StubServer backend = AppDriver.backend();
        final String tel = "13800010050";
        final String id = AppDriver.register(tel, "掉线君");
        final UserManager users = new UserManager(app());
        phoneLogin(tel);
        // The first device's MsgService is built from the started-service intent and created; the
        // wait below needs the backend to see this user online.
        ServiceController<MsgService> first = Robolectric.buildService(MsgService.class,
                shadowOf(app()).getNextStartedService()).create();
        IO.Options options = new IO.Options();
        // forceNew gives the second device its own connection instead of sharing the one the
        // service opened.
        options.forceNew = true;
        final Socket secondDevice = IO.socket(backend.getMsgUrl(), options);
        try {
            AppDriver.until(() -> backend.chat().isOnline(id));
            // The second device: its own push registration id, the same login; its message service
            // announces what the login stored, as MsgService does.
            AppContext.REG_ID = "second-device-0050";
            phoneLogin(tel);
            // Built from what the second login stored, so its deviceId is the second device's.
            final JSONObject init = new JSONObject().put("userId", users.getLoginedUserMod().getId())
                    .put("deviceId", users.getLoginedUserMod().getRegId());
            // The init message is sent only after the socket has connected.
            secondDevice.on(Socket.EVENT_CONNECT, args -> {
                try {
                    secondDevice.emit("post", new JSONObject().put("url", "/socket/init").put("data", init));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            secondDevice.connect();
            // The first device counts as logged out once the stored user has been cleared.
            AppDriver.until(() -> users.getLoginedUserMod() == null);
        } finally {
            // Both connections are closed even if the wait times out.
            secondDevice.disconnect();
            first.destroy();
        }

        Intent toLogin = shadowOf(app()).getNextStartedActivity();
        // Skips the other started activities until the one that opens LoginActivity.
        while (!LoginActivity.class.getName().equals(toLogin.getComponent().getClassName())) {
            toLogin = shadowOf(app()).getNextStartedActivity();
        }
        AppDriver.start(toLogin);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The login screen opened this way must show the other-device message in an AlertDialog.
        assertEquals("您已在其它设备登录！", shadowOf((AlertDialog) dialog).getMessage().toString());
    }

    // With a newer version set, the main screen's update check offers it; "not now" leaves
    // for the home screen.
    @Test
    public void aNewerVersionIsOfferedAndNotNowLeavesForTheHomeScreen() throws Exception {
        storeUser(AppDriver.register("13800010060", "更新君"));
        int installed = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
        // Sets a newest version one above the installed versionCode, so the main screen's update
        // check finds an update. The property is cleared right after the start.
        System.setProperty("umeng.update.newestVersionCode", String.valueOf(installed + 1));
        Activity main;
        try {
            main = AppDriver.start(new Intent(app(), MyHereDetailActivity.class));
        } finally {
            System.clearProperty("umeng.update.newestVersionCode");
        }
        Activity update = AppDriver.next(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(0);
        assertTrue(update.isFinishing());
        Intent home = shadowOf(app()).getNextStartedActivity();
        // Leaving goes to the home screen: ACTION_MAIN with CATEGORY_HOME.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String str(JsonObject o, String key) {
        // Missing keys and JSON null both give "", so assertions always compare strings.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Stores the stand-in's record of the user as the logged-in user, as a login does. */
    private static void storeUser(String id) throws Exception {
        new UserManager(app()).saveLoginedUserMod(AppDriver.backend().users().get(id).info.toString());
    }

    /** The next activity started (by any screen) once the looper has delivered it. */
    private static Intent nextStarted(final Activity from) throws Exception {
        // AtomicReference carries the intent out of the lambda, which can only capture effectively
        // final locals.
        final AtomicReference<Intent> intent = new AtomicReference<>();
        AppDriver.until(() -> {
            // getNextStartedActivity removes the intent it returns, so the polled value is kept
            // rather than fetched again.
            intent.set(shadowOf(from).getNextStartedActivity());
            return intent.get() != null;
        });
        return intent.get();
    }

    /** Logs in with the number and the code the stand-in sends, through the app's login screen. */
    private static void phoneLogin(final String tel) throws Exception {
        final StubServer backend = AppDriver.backend();
        final String used = backend.getSmsCode(tel);
        LoginWithPhoneActivity login = (LoginWithPhoneActivity) AppDriver.start(
                new Intent(app(), LoginWithPhoneActivity.class));
        ((EditText) login.findViewById(R.id.et_phone)).setText(tel);
        login.onClickGetCode(null);
        // Waits for a code different from the one registration left, so the old code is never
        // typed.
        AppDriver.until(() -> !used.equals(backend.getSmsCode(tel)));
        ((EditText) login.findViewById(R.id.et_code)).setText(backend.getSmsCode(tel));
        login.onClickLogin(null);
        AppDriver.until(login::isFinishing);
    }

    /** The registration form for the number, with code requested, nickname, sex and a picture set. */
    private static AddUserInfoActivity fillForm(String tel) throws Exception {
        AddUserInfoActivity form = (AddUserInfoActivity) AppDriver.start(
                new Intent(app(), AddUserInfoActivity.class).putExtra("tel", tel));
        form.onClickGetCode(null);
        ((EditText) form.findViewById(R.id.et_uname)).setText("表单君");
        form.findViewById(R.id.tv_female).performClick();
        // uploadFilePath is static and set directly, which gives the form an avatar file without
        // the camera screens: a 16 by 16 blue picture.
        AddUserInfoActivity.uploadFilePath = AppDriver.picture("avatar.jpg", 16, 16, Color.BLUE).getPath();
        return form;
    }

    private static List<String> assetLines(String name) throws Exception {
        List<String> lines = new ArrayList<>();
        // Read as UTF-8, so Chinese tags and agreement text compare equal.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app().getAssets().open(name), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                lines.add(line);
            }
        }
        return lines;
    }


    /** Registers a user the stand-in suggests early: the fans follow it. */
    private static String suggested(String tel, String uname, String... fans) throws Exception {
        StubServer backend = AppDriver.backend();
        String id = AppDriver.register(tel, uname);
        synchronized (backend.users()) {
            for (String fan : fans) {
                // The fans' following lists are changed under the users map's lock.
                backend.users().get(fan).following.add(id);
            }
        }
        return id;
    }

    private static String[] fans(String... tels) throws Exception {
        String[] ids = new String[tels.length];
        for (int i = 0; i < tels.length; i++) {
            // Each nickname is 粉丝 plus the number from index 7 on, so 13800010012 gives 粉丝0012.
            ids[i] = AppDriver.register(tels[i], "粉丝" + tels[i].substring(7));
        }
        return ids;
    }

    /** The text of the one-line info dialog shown last, or null. */
    private static String latestInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, the dialog is not showing, or it has no R.id.info
        // view.
        TextView info = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.info);
        return info == null ? null : info.getText().toString();
    }

    /** isStarred of the channel (by title) for the user, as the stand-in answers getRecommendChannels. */
    private static int starred(final String uid, String title) throws Exception {
        // Asks the backend for the user's recommended channels and reads the content array.
        JSONArray channels = AppDriver.call((l, e) -> new ResearchManager().getRecommendChannels(uid, l, e))
                .getJSONArray("content");
        for (int i = 0; i < channels.length(); i++) {
            if (title.equals(channels.getJSONObject(i).getString("title"))) {
                return channels.getJSONObject(i).getInt("isStarred");
            }
        }
        // A missing title fails the test instead of returning 0, which would look the same as not
        // starred.
        throw new AssertionError("no channel " + title);
    }
}
