/*
 * Robolectric tests of another user's page and the own page, the rules and relation screens, the
 * album, the profile editor and the education screens, all driven against the StubServer backend
 * through AppDriver. Each test registers users and logs one in, which also stores that user
 * locally through UserManager. It edits the backend's Users records while holding the lock on that
 * shared object, opens screens by intent and taps views. It then waits with AppDriver.until until
 * the UI or the stored records match. The private helpers find list rows by scrolling, fake focus
 * and wheel drags, and read results from Robolectric shadows of activities, dialogs and toasts.
 */
package com.telvora.telvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvora.telvora.feed.ConfirmRemoveActivity;
import com.telvora.telvora.feed.MyHereFeedDetailActivity;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UnivMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.userpage.CommonFriendsActivity;
import com.telvora.telvora.userpage.EditMainFragment;
import com.telvora.telvora.userpage.RelationActivity;
import com.telvora.telvora.userpage.ReportActivity;
import com.telvora.telvora.userpage.RuleActivity;
import com.telvora.telvora.userpage.SchoolAddActivity;
import com.telvora.telvora.userpage.SchoolListActivity;
import com.telvora.telvora.userpage.SchoolTypeActivity;
import com.telvora.telvora.userpage.UnivAddActivity;
import com.telvora.telvora.userpage.UserAlbumActivity;
import com.telvora.telvora.userpage.UserEditActivity;
import com.telvora.telvora.userpage.UserPageActivity;
import com.telvora.telvora.userpage.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stub.server.StubServer;
import stub.server.Users;

/** A user's page and posts, relations and rules, relation lists, album, own profile, education. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserPageTest {

    // Another user's page: header from the stand-in, the posts a page of ten at a time.
    @Test
    public void aUsersPageShowsTheHeaderAndPagesThroughThePosts() throws Exception {
        String me = login("13800040040", "访客");
        String owner = AppDriver.register("13800040041", "博主");
        File picture = AppDriver.picture("post.jpg", 16, 16, Color.MAGENTA);
        // Twelve posts is two more than the first page of ten rows, so the list has to fetch a
        // second page holding the remaining two.
        for (int i = 1; i <= 12; i++) {
            post(owner, "帖子" + i, picture, 640, 480);
        }
        // The follow and the school are written straight into the backend records under the users
        // lock, so the page's later requests see exactly one fan and one school.
        synchronized (AppDriver.backend().users()) {
            user(me).following.add(owner);
            JsonArray education = new JsonArray();
            JsonObject school = new JsonObject();
            school.addProperty("univ_name", "复旦大学");
            education.add(school);
            user(owner).info.add("education", education);
        }

        final UserPageActivity page = openPage(owner);
        assertEquals("复旦大学", text(page, R.id.tv_school));
        AppDriver.until(() -> "1".equals(text(page, R.id.tv_fan_num)));
        assertEquals("0", text(page, R.id.tv_follow_num));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_back).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btn_edit).getVisibility());
        final ListView list = (ListView) page.findViewById(R.id.listview);
        // The first page already holds 帖子12, the last post made, so the list runs newest first and
        // its ten rows are 帖子12 down to 帖子3.
        AppDriver.until(() -> rows(list) == 10);
        assertNotNull(row(list, R.id.expand_text_view, "帖子12"));

        // 帖子3 is the tenth and last row of the first page; scrolling down to it is what makes the
        // list fetch the next page.
        row(list, R.id.expand_text_view, "帖子3");
        AppDriver.until(() -> rows(list) == 12);
        View last = row(list, R.id.expand_text_view, "帖子1");
        // The idle and recount check that no further page is appended once all twelve posts are
        // shown.
        AppDriver.idle(500);
        assertEquals(12, rows(list));

        // 帖子1 is the twelfth row, so the detail screen gets position 11 together with the whole
        // twelve-post list as a JSON string.
        last.performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(MyHereFeedDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(11, detail.getIntExtra("position", -1));
        assertEquals(12, new JSONArray(detail.getStringExtra("feedData")).length());
    }

    // On the own page a post is removed through the confirm screen and leaves the list.
    @Test
    public void onTheOwnPageAPostIsRemoved() throws Exception {
        final String me = login("13800040042", "删帖君");
        File picture = AppDriver.picture("post.jpg", 16, 16, Color.MAGENTA);
        // 旧帖 is posted first, so on the newest-first list it sits at position 1, below 新帖.
        post(me, "旧帖", picture, 640, 480);
        post(me, "新帖", picture, 640, 480);
        UserPageActivity page = (UserPageActivity) AppDriver.start(new Intent(app(), UserPageActivity.class));
        final ListView list = (ListView) page.findViewById(R.id.listview);
        AppDriver.until(() -> rows(list) == 2);

        // The more button on a row asks for removal with that row's position; the request is made
        // for a result so the page can drop the row afterwards.
        row(list, R.id.expand_text_view, "旧帖").findViewById(R.id.iv_more).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(ConfirmRemoveActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(1, asked.intent.getIntExtra("position", -1));
        final ConfirmRemoveActivity confirm = (ConfirmRemoveActivity) AppDriver.start(asked.intent);
        confirm.findViewById(R.id.btn_confirm).performClick();
        // The removal takes effect on the backend once the confirm screen finishes, which the
        // fresh post list fetched through UserManager shows.
        AppDriver.until(confirm::isFinishing);
        JSONArray left = AppDriver.call((l, e) -> new UserManager(app()).getPostList(me, me, l, e)).getJSONArray("content");
        assertEquals(1, left.length());
        assertEquals("新帖", left.getJSONObject(0).getString("desc"));

        // The page removes the row only when it receives the confirm screen's result, which is
        // handed back here by hand with the code and intent that screen set.
        shadowOf(page).receiveResult(asked.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertEquals(1, rows(list));
        assertNotNull(row(list, R.id.expand_text_view, "新帖"));
    }

    // The album packs the user's pictures into rows; a picture opens the post.
    @Test
    public void theAlbumShowsEveryPictureAndOpensItsPost() throws Exception {
        login("13800040050", "看相册");
        String owner = AppDriver.register("13800040051", "相册主");
        File picture = AppDriver.picture("post.jpg", 16, 16, Color.MAGENTA);
        // A wide, a square and a tall picture, so that the album's row packing has to place
        // pictures of different widths.
        post(owner, "宽图", picture, 800, 400);
        post(owner, "方图", picture, 500, 500);
        post(owner, "长图", picture, 400, 800);

        UserPageActivity page = openPage(owner);
        page.onClickAlbum(null);
        UserAlbumActivity album = (UserAlbumActivity) AppDriver.next(page);
        final ListView list = (ListView) album.findViewById(R.id.listview);
        // A count above zero means the rows are in; the short idle lets the ListView lay out its
        // children before they are walked.
        AppDriver.until(() -> list.getAdapter().getCount() > 0);
        AppDriver.idle(100);
        List<View> pictures = new ArrayList<>();
        // Each list row is a ViewGroup of picture cells whose first child is the clickable
        // picture; collecting across all rows counts pictures however they are packed.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup rowView = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < rowView.getChildCount(); j++) {
                pictures.add(((ViewGroup) rowView.getChildAt(j)).getChildAt(0));
            }
        }
        assertEquals(3, pictures.size());
        // Three pictures in fewer than three rows means at least two of them share a row.
        assertTrue(list.getAdapter().getCount() < 3);

        // The third picture is 宽图, the first post made, so the album uses the same newest-first
        // order: position 2 and feedData index 2 both point at it, and the type extra is 4.
        pictures.get(2).performClick();
        Intent detail = shadowOf(album).getNextStartedActivity();
        assertEquals(MyHereFeedDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("position", -1));
        assertEquals(4, detail.getIntExtra("type", 0));
        assertEquals("宽图", new JSONArray(detail.getStringExtra("feedData")).getJSONObject(2).getString("desc"));
    }

    // Follow and unfollow from the page, then the rules: star, block feed, block chat.
    @Test
    public void followUnfollowAndTheRelationRulesAreStored() throws Exception {
        String me = login("13800040001", "规则君");
        String other = AppDriver.register("13800040002", "对方君");
        Users.User stored = user(me);

        UserPageActivity page = openPage(other);
        final TextView follow = (TextView) page.findViewById(R.id.btn_follow);
        // Following goes straight through; unfollowing first asks in an AlertDialog, whose
        // positive button confirms it.
        follow.performClick();
        AppDriver.until(() -> "已关注".equals(follow.getText().toString()));
        assertTrue(stored.following.contains(other));
        follow.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.until(() -> "关注".equals(follow.getText().toString()));
        assertFalse(stored.following.contains(other));

        page.findViewById(R.id.btn_rules).performClick();
        // The rules screen gets the other user's id and the current relation as a JSON status
        // string; star is still "0" after the unfollow.
        Intent rules = nextStarted(page);
        assertEquals(other, rules.getStringExtra("otherId"));
        assertEquals("0", new JSONObject(rules.getStringExtra("status")).getString("star"));
        RuleActivity rule = (RuleActivity) AppDriver.start(rules);

        // Starring also follows the user and hides the block-feed switch. It sets the
        // STATUS_CHANGED result, whose status JSON the page can read.
        rule.findViewById(R.id.special_watch).performClick();
        AppDriver.until(() -> "已设为特别关注".equals(text(rule, R.id.black_list_text)));
        assertTrue(stored.star.contains(other));
        assertTrue(stored.following.contains(other));
        assertEquals(View.GONE, rule.findViewById(R.id.block_feed).getVisibility());
        assertEquals(RuleActivity.STATUS_CHANGED, shadowOf(rule).getResultCode());
        assertEquals("1", status(rule).getString("star"));

        // Unstarring brings block-feed back, and blocking the feed then hides the star switch, so
        // on this screen a star and a feed block never show together.
        rule.findViewById(R.id.special_watch).performClick();
        AppDriver.until(() -> rule.findViewById(R.id.block_feed).getVisibility() == View.VISIBLE);
        assertFalse(stored.star.contains(other));
        rule.findViewById(R.id.block_feed).performClick();
        AppDriver.until(() -> "已屏蔽".equals(text(rule, R.id.special_watch_text)));
        assertTrue(stored.blockFeed.contains(other));
        assertEquals(View.GONE, rule.findViewById(R.id.special_watch).getVisibility());
        // Blocking chat changes no visibility to wait on, so the wait polls the result JSON until
        // blockChat reads "1".
        rule.findViewById(R.id.block_chat).performClick();
        AppDriver.until(() -> "1".equals(status(rule).optString("blockChat")));
        assertTrue(stored.blockChat.contains(other));
        // The final result reflects every change in order: star removed, feed and chat blocked.
        JSONObject result = status(rule);
        assertEquals("0", result.getString("star"));
        assertEquals("1", result.getString("blockFeed"));
        assertEquals("1", result.getString("blockChat"));
    }

    // The blacklist (cancelled, then confirmed and lifted), the remark name and reporting the user.
    @Test
    public void blacklistRemarkAndReport() throws Exception {
        StubServer backend = AppDriver.backend();
        String me = login("13800040003", "拉黑者");
        String other = AppDriver.register("13800040004", "被拉黑");
        Users.User stored = user(me);
        // The screen is started directly with an all-"0" status, so no page has to be opened
        // first.
        RuleActivity rule = (RuleActivity) AppDriver.start(new Intent(app(), RuleActivity.class)
                .putExtra("otherId", other)
                .putExtra("status", "{\"star\":\"0\",\"blockFeed\":\"0\",\"blockChat\":\"0\",\"black\":\"0\"}"));
        Switch black = (Switch) rule.findViewById(R.id.black_list);

        // Turning the blacklist on opens a confirm dialog; cancelling it must leave the switch off
        // and nothing stored.
        black.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        AppDriver.idle(100);
        assertFalse(black.isChecked());
        assertFalse(stored.black.contains(other));

        // Confirming hides block_chat and marks the star row's text; turning the switch off again
        // removes the entry with no dialog and brings the star switch back.
        black.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.black_button).performClick();
        AppDriver.until(() -> rule.findViewById(R.id.block_chat).getVisibility() == View.GONE);
        assertTrue(stored.black.contains(other));
        assertTrue(black.isChecked());
        assertEquals("已拉黑", text(rule, R.id.special_watch_text));
        black.performClick();
        AppDriver.until(() -> rule.findViewById(R.id.special_watch).getVisibility() == View.VISIBLE);
        assertFalse(stored.black.contains(other));

        // The remark dialog counts characters against a limit of 8. Nine characters show "9/8",
        // and sending them is refused with a toast, storing nothing.
        rule.onClickNickname(null);
        Dialog remark = ShadowDialog.getLatestDialog();
        ((EditText) remark.findViewById(R.id.tag_text)).setText("一二三四五六七八九");
        assertEquals("9/8", ((TextView) remark.findViewById(R.id.text_num)).getText().toString());
        remark.findViewById(R.id.send_button).performClick();
        assertEquals("备注名字数不能超过8个哟", ShadowToast.getTextOfLatestToast());
        assertTrue(stored.remarks.isEmpty());
        ((EditText) remark.findViewById(R.id.tag_text)).setText("老同学");
        remark.findViewById(R.id.send_button).performClick();
        AppDriver.until(() -> "老同学".equals(text(rule, R.id.nickname)));
        assertEquals("老同学", stored.remarks.get(other));
        assertEquals("(备注名)", text(rule, R.id.nickname_info));

        // Submitting a report with no reason chosen is refused; with a reason the screen finishes
        // once the backend has recorded the report.
        rule.findViewById(R.id.report_container).performClick();
        final ReportActivity report = (ReportActivity) AppDriver.next(rule);
        report.onClickSubmit(null);
        assertEquals("请选择举报原因", ShadowToast.getTextOfLatestToast());
        ((RadioButton) report.findViewById(R.id.reason_spam)).setChecked(true);
        report.onClickSubmit(null);
        AppDriver.until(report::isFinishing);
        // The last entry of the backend's reports is taken as the one just sent; it carries the
        // reporter's uid and the other id inside content.
        JsonObject sent = backend.users().reports.get(backend.users().reports.size() - 1);
        assertEquals(me, sent.get("uid").getAsString());
        assertEquals(other, sent.getAsJsonObject("content").get("otherId").getAsString());
    }

    // A follow or a star the other's blacklist (408) or one's own (409) refuses shows why.
    @Test
    public void refusedFollowsAndStarsShowWhy() throws Exception {
        String me = login("13800040005", "被拒君");
        String blocksMe = AppDriver.register("13800040006", "拒绝者");
        String blockedByMe = AppDriver.register("13800040007", "黑名单");
        Users.User stored = user(me);
        synchronized (AppDriver.backend().users()) {
            user(blocksMe).black.add(me);
            stored.black.add(blockedByMe);
        }

        UserPageActivity page = openPage(blocksMe);
        page.findViewById(R.id.btn_follow).performClick();
        // The refusal reason shows in an info dialog, which latestInfo reads.
        AppDriver.until(() -> "由于对方的设置，你暂时无法关注Ta".equals(latestInfo()));
        page = openPage(blockedByMe);
        page.findViewById(R.id.btn_follow).performClick();
        AppDriver.until(() -> "关注前请先将Ta解除黑名单".equals(latestInfo()));
        // After a refusal the follow button keeps its not-followed label.
        assertEquals("关注", text(page, R.id.btn_follow));

        RuleActivity rule = (RuleActivity) AppDriver.start(new Intent(app(), RuleActivity.class)
                .putExtra("otherId", blocksMe)
                .putExtra("status", "{\"star\":\"0\",\"blockFeed\":\"0\",\"blockChat\":\"0\",\"black\":\"0\"}"));
        // Starring is refused the same way, but its message spells TA in capitals, unlike the
        // page's Ta, so the two strings are compared exactly.
        Switch star = (Switch) rule.findViewById(R.id.special_watch);
        star.performClick();
        AppDriver.until(() -> "由于对方的设置，你暂时无法关注TA".equals(latestInfo()));
        // A refused star leaves the switch off and block_feed visible, and stores neither a star
        // nor a follow.
        assertFalse(star.isChecked());
        assertEquals(View.VISIBLE, rule.findViewById(R.id.block_feed).getVisibility());
        assertTrue(stored.star.isEmpty());
        assertTrue(stored.following.isEmpty());
    }

    // The page's counts and common friends, the three relation tabs, a follow from a list.
    @Test
    public void relationListsAndCommonFriends() throws Exception {
        String me = login("13800040010", "看客");
        String owner = AppDriver.register("13800040011", "主人");
        String a = AppDriver.register("13800040012", "甲甲");
        String b = AppDriver.register("13800040013", "乙乙");
        String fan = AppDriver.register("13800040014", "丙丙");
        String friend = AppDriver.register("13800040015", "丁丁");
        synchronized (AppDriver.backend().users()) {
            user(owner).following.add(a);
            user(owner).following.add(b);
            user(owner).following.add(friend);
            user(fan).following.add(owner);
            user(friend).following.add(owner);
            user(friend).following.add(me);
            user(me).following.add(friend);
        }

        final UserPageActivity page = openPage(owner);
        // The counts and the common-friend number arrive separately, so the wait needs both before
        // reading the rest.
        AppDriver.until(() -> "3".equals(text(page, R.id.tv_follow_num)) && "1".equals(text(page, R.id.tv_common_num)));
        assertEquals("1", text(page, R.id.tv_friend_num));
        assertEquals("2", text(page, R.id.tv_fan_num));

        page.onClickRelation(null);
        final RelationActivity relation = (RelationActivity) AppDriver.next(page);
        final ListView list = (ListView) relation.findViewById(R.id.listview);
        AppDriver.until(() -> rows(list) == 3 && "关注 · 3".equals(text(relation, R.id.tab_following)));
        assertEquals("好友 · 1", text(relation, R.id.tab_friends));
        assertEquals("粉丝 · 2", text(relation, R.id.tab_fans));
        // a tab shows the rows its list has when tapped; the lists load side by side
        AppDriver.until(() -> relation.findViewById(R.id.tab_friends).performClick() && rows(list) == 1);
        AppDriver.until(() -> relation.findViewById(R.id.tab_fans).performClick() && rows(list) == 2);
        relation.findViewById(R.id.tab_following).performClick();

        // Following from a list row goes to the backend for me, the viewer, not for the owner
        // whose list it is.
        final TextView followA = (TextView) row(list, R.id.tv_uname, "甲甲").findViewById(R.id.btn_follow);
        followA.performClick();
        // The row is looked up again on each check rather than reusing followA, so a row rebound
        // after the follow is still found.
        AppDriver.until(() -> "已关注".equals(((TextView) row(list, R.id.tv_uname, "甲甲").findViewById(R.id.btn_follow)).getText().toString()));
        assertTrue(user(me).following.contains(a));

        assertEquals("1", text(relation, R.id.tv_commomfriend_num));
        relation.findViewById(R.id.btn_common_friends).performClick();
        CommonFriendsActivity common = (CommonFriendsActivity) AppDriver.next(relation);
        ListView commonList = (ListView) common.findViewById(R.id.listview);
        assertEquals(1, commonList.getAdapter().getCount());
        View row = row(commonList, R.id.tv_uname, "丁丁");
        assertEquals("已关注", ((TextView) row.findViewById(R.id.btn_follow)).getText().toString());
        // Tapping a common friend opens that user's page with the id in the oid extra.
        row.findViewById(R.id.ll_item).performClick();
        Intent next = shadowOf(common).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(friend, next.getStringExtra("oid"));
    }

    // A relation list loads its next page, after the last user held, when scrolled down.
    @Test
    public void aRelationListLoadsTheNextPageWhenScrolled() throws Exception {
        login("13800040016", "翻页君");
        String owner = AppDriver.register("13800040017", "大V");
        // 21 followed users named 号10 to 号30 fill a first page of 20 and leave one for a second
        // page.
        for (int i = 0; i < 21; i++) {
            String followed = AppDriver.register("138000401" + (10 + i), "号" + (10 + i));
            synchronized (AppDriver.backend().users()) {
                user(owner).following.add(followed);
            }
        }
        RelationActivity relation = (RelationActivity) AppDriver.start(
                new Intent(app(), RelationActivity.class).putExtra("id", owner));
        final ListView list = (ListView) relation.findViewById(R.id.listview);
        // 号29 is the twentieth and last row of the first page; scrolling to it through row makes
        // the list request the next page, which brings 号30.
        AppDriver.until(() -> rows(list) == 20);
        assertNotNull(row(list, R.id.tv_uname, "号29"));
        AppDriver.until(() -> rows(list) == 21);
        assertNotNull(row(list, R.id.tv_uname, "号30"));
    }

    // The own page opens the editor; a new nickname is stored by the stand-in and locally; sex cannot change.
    @Test
    public void ownProfileNicknameIsSavedAndSexIsFixed() throws Exception {
        String me = login("13800040020", "旧名字");
        UserPageActivity page = (UserPageActivity) AppDriver.start(new Intent(app(), UserPageActivity.class));
        // On the own page the bottom bar stays hidden.
        assertEquals(View.GONE, page.findViewById(R.id.bottom_bar).getVisibility());
        page.findViewById(R.id.btn_edit).performClick();
        final UserEditActivity edit = (UserEditActivity) AppDriver.next(page);
        assertEquals("旧名字", text(edit, R.id.nick_name));

        edit.findViewById(R.id.nick_name_layout).performClick();
        AppDriver.idle(500);
        EditText name = (EditText) edit.findViewById(R.id.et_nickname);
        // A nickname of one space is refused as empty, with the same toast as a missing name.
        name.setText(" ");
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入昵称~", ShadowToast.getTextOfLatestToast());
        name.setText("新名字");
        edit.findViewById(R.id.btn_save).performClick();
        // The null check keeps the wait from failing while nick_name is not in the editor's
        // current views.
        AppDriver.until(() -> edit.findViewById(R.id.nick_name) != null && "新名字".equals(text(edit, R.id.nick_name)));
        // A saved nickname has to land both on the backend record and in the locally stored
        // logged-in user.
        assertEquals("新名字", user(me).info.get("uname").getAsString());
        assertEquals("新名字", new UserManager(app()).getLoginedUserMod().getUname());

        // Sex set at registration shows as 男; tapping its row only opens an info dialog, and OK
        // closes it.
        assertEquals("男", text(edit, R.id.sex));
        edit.findViewById(R.id.sex_layout).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("注册成功后，性别不可以修改！", ((TextView) info.findViewById(R.id.tv_info)).getText().toString());
        info.findViewById(R.id.btn_ok).performClick();
        assertFalse(info.isShowing());
    }

    // Avatar and background from the album through the crop editor, uploaded to the image host.
    @Test
    public void ownAvatarAndBackgroundAreUploadedAndStored() throws Exception {
        StubServer backend = AppDriver.backend();
        String me = login("13800040021", "换头像");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The editor is built through an ActivityController, not AppDriver.start, so pickFromAlbum
        // can pause, stop and restart it around the album screens.
        ActivityController<UserEditActivity> edit = Robolectric.buildActivity(UserEditActivity.class,
                new Intent(app(), UserEditActivity.class)).setup();

        String avatar = pickFromAlbum(edit, R.id.set_avatar_layout, "avatar");
        assertTrue(backend.images().get(avatar).length > 0);
        assertEquals(avatar, new UserManager(app()).getLoginedUserMod().getAvatar());
        // After the avatar upload the static path it used is null again.
        assertNull(EditMainFragment.uploadFilePath);

        String bg = pickFromAlbum(edit, R.id.btn_set_bg, "bgImage");
        assertTrue(backend.images().get(bg).length > 0);
        assertEquals(bg, new UserManager(app()).getLoginedUserMod().getBgImage());
        // Changing the background leaves the avatar key stored earlier on the backend record
        // unchanged.
        assertEquals(avatar, user(me).info.get("avatar").getAsString());
        assertNull(EditMainFragment.uploadBgImgFilePath);
    }

    // Add a university (search, department and year wheels), edit its year, delete it.
    @Test
    public void aUniversityIsAddedEditedAndDeleted() throws Exception {
        final String me = login("13800040030", "学生");
        SchoolListActivity schools = (SchoolListActivity) AppDriver.start(new Intent(app(), SchoolListActivity.class));
        schools.findViewById(R.id.add).performClick();
        SchoolTypeActivity types = (SchoolTypeActivity) AppDriver.next(schools);
        types.onClickUniv(null);
        final UnivAddActivity add = (UnivAddActivity) AppDriver.next(types);
        final ListView found = (ListView) add.findViewById(R.id.listview);
        // The search list gets its adapter once the university data has loaded; the test waits for
        // that before typing.
        AppDriver.until(() -> found.getAdapter() != null);

        EditText univ = (EditText) add.findViewById(R.id.et_university);
        // The name field is focused as a tap would do it. A name matching nothing then shows the
        // info view, while 清华 narrows the list to one university.
        focus(add, univ);
        univ.setText("火星");
        assertEquals(View.VISIBLE, add.findViewById(R.id.info).getVisibility());
        univ.setText("清华");
        assertEquals(1, found.getAdapter().getCount());
        // Picking the university fills in a department; the department wheel is then spun to index
        // 2, which selects 电子工程系.
        found.performItemClick(found.getChildAt(0), 0, 0);
        AppDriver.until(() -> "计算机科学与技术系".equals(text(add, R.id.school)));
        add.findViewById(R.id.school_layout).performClick();
        spin((WheelView) add.findViewById(R.id.wv_school), 2);
        assertEquals("电子工程系", text(add, R.id.school));
        add.onClickYear(null);
        // Year wheel rows start at 1978, so index 2012 - 1978 = 34 selects 2012.
        spin((WheelView) add.findViewById(R.id.wv_year), 2012 - 1978);
        assertEquals("2012年入学", text(add, R.id.tv_year));
        // Saving returns to the school list with CLEAR_TOP. The backend entry keeps department,
        // the year as duration and the university type, and the local user gets univ_id "2".
        add.onClickSave(null);
        Intent back = nextStarted(add);
        assertEquals(SchoolListActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        JsonObject entry = education(me).get(0).getAsJsonObject();
        assertEquals("清华大学", entry.get("univ_name").getAsString());
        assertEquals("电子工程系", entry.get("department").getAsString());
        assertEquals("2012", entry.get("duration").getAsString());
        assertEquals(UnivMod.TYPE_UNIV, entry.get("school_type").getAsString());
        assertEquals("2", new UserManager(app()).getLoginedUserMod().getEducation().get(0).getUniv_id());

        // The returned intent is started to get the list as it now stands, holding the one new
        // entry.
        schools = (SchoolListActivity) AppDriver.start(back);
        final ListView list = (ListView) schools.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        AppDriver.idle(100);
        assertEquals("清华大学", ((TextView) list.getChildAt(0).findViewById(R.id.university)).getText().toString());
        // Tapping the entry opens the editor for position 0, filled with the saved department and
        // year.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent editIntent = shadowOf(schools).getNextStartedActivity();
        assertEquals(0, editIntent.getIntExtra("position", -1));
        final UnivAddActivity edit = (UnivAddActivity) AppDriver.start(editIntent);
        AppDriver.until(() -> "电子工程系".equals(text(edit, R.id.school)));
        assertEquals("2012年入学", text(edit, R.id.tv_year));
        focus(edit, edit.findViewById(R.id.et_university));
        edit.onClickYear(null);
        // Index 2014 - 1978 = 36 changes only the year: the backend still holds one entry, now
        // with duration 2014.
        spin((WheelView) edit.findViewById(R.id.wv_year), 2014 - 1978);
        edit.onClickSave(null);
        nextStarted(edit);
        assertEquals(1, education(me).size());
        assertEquals("2014", education(me).get(0).getAsJsonObject().get("duration").getAsString());

        // A long press opens a dialog, and a click on its view performs the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView().performClick();
        // The row goes at once; the saving dialog closes when the stand-in has answered.
        AppDriver.until(() -> education(me).size() == 0 && list.getAdapter().getCount() == 0 && !progressShowing());
        assertEquals(0, new UserManager(app()).getLoginedUserMod().getEducation().size());
    }

    // A high school is picked from the asset list; a primary school needs a city.
    @Test
    public void aHighSchoolFromTheListAndAPrimarySchoolWithItsCity() throws Exception {
        final String me = login("13800040031", "中学生");
        final SchoolAddActivity high = (SchoolAddActivity) AppDriver.start(new Intent(app(), SchoolAddActivity.class)
                .putExtra("type", UnivMod.TYPE_HIGH));
        // The high-school list loads behind a progress dialog; the wait and idle let it finish and
        // settle.
        AppDriver.until(() -> !progressShowing());
        AppDriver.idle(300);
        EditText name = (EditText) high.findViewById(R.id.et_university);
        focus(high, name);
        // 北京 matches two schools, and the one at position 1 is picked, which fills the name field.
        name.setText("北京");
        ListView found = (ListView) high.findViewById(R.id.listview);
        assertEquals(2, found.getAdapter().getCount());
        AppDriver.idle(100);
        found.performItemClick(found.getChildAt(1), 1, 1);
        assertEquals("北京实验高级中学", name.getText().toString());
        high.onClickYear(null);
        spin((WheelView) high.findViewById(R.id.wv_year), 2010 - 1978);
        high.onClickSave(null);
        nextStarted(high);
        JsonObject entry = education(me).get(0).getAsJsonObject();
        // The high-school entry stores the school's id, 北京, the text that was typed, as
        // department, and the year as duration.
        assertEquals("h2", entry.get("univ_id").getAsString());
        assertEquals("北京", entry.get("department").getAsString());
        assertEquals("2010", entry.get("duration").getAsString());
        assertEquals(UnivMod.TYPE_HIGH, entry.get("school_type").getAsString());

        // A primary school is saved from free text but needs a city; saving without one shows a
        // toast, and the city becomes the second entry's department.
        SchoolAddActivity primary = (SchoolAddActivity) AppDriver.start(new Intent(app(), SchoolAddActivity.class)
                .putExtra("type", UnivMod.TYPE_PRIMARY));
        ((EditText) primary.findViewById(R.id.et_university)).setText("实验小学");
        primary.onClickSave(null);
        assertEquals("请填写城市哦~", ShadowToast.getTextOfLatestToast());
        ((EditText) primary.findViewById(R.id.et_city)).setText("杭州");
        primary.onClickSave(null);
        nextStarted(primary);
        assertEquals(2, education(me).size());
        assertEquals("杭州", education(me).get(1).getAsJsonObject().get("department").getAsString());
    }

    // Master and doctor entries are added in the university editor, so they are edited there too.
    @Test
    public void aMasterEntryIsEditedInTheUniversityEditor() throws Exception {
        login("13800040032", "硕士生");
        // The master entry is written only into the locally stored user, not the backend, and the
        // school list shows it from that local copy.
        UserManager users = new UserManager(app());
        UserMod stored = users.getLoginedUserMod();
        UnivMod master = new UnivMod();
        master.setUniv_id("1");
        master.setUniv_name("北京大学");
        master.setDepartment("数学科学学院");
        master.setDuration("2016");
        master.setSchool_type(UnivMod.TYPE_MASTER);
        ArrayList<UnivMod> education = new ArrayList<>();
        education.add(master);
        stored.setEducation(education);
        users.saveLoginedUserMod(stored);

        SchoolListActivity schools = (SchoolListActivity) AppDriver.start(new Intent(app(), SchoolListActivity.class));
        ListView list = (ListView) schools.findViewById(R.id.listview);
        AppDriver.idle(100);
        // Tapping a master entry opens UnivAddActivity, filled with its department and university
        // name.
        list.performItemClick(list.getChildAt(0), 0, 0);
        final UnivAddActivity edit = (UnivAddActivity) AppDriver.next(schools);
        AppDriver.until(() -> "数学科学学院".equals(text(edit, R.id.school)));
        assertEquals("北京大学", ((EditText) edit.findViewById(R.id.et_university)).getText().toString());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the user and stores the register reply's content as the logged-in user, as a login does. */
    private static String login(String tel, String uname) throws Exception {
        AppDriver.backend();
        // The register reply's info JSON is saved as the logged-in user, so UserManager's local
        // user matches the backend record.
        String id = AppDriver.register(tel, uname);
        new UserManager(app()).saveLoginedUserMod(user(id).info.toString());
        return id;
    }

    /** The user posts the picture through the app's own upload and Post/createPost. */
    private static void post(final String uid, final String desc, final File picture, int w, int h) throws Exception {
        // img carries only a width and height per picture; the numbers given need not match the
        // 16x16 file.
        final JSONArray img = new JSONArray().put(new JSONObject().put("w", w).put("h", h));
        JSONObject reply = AppDriver.call((l, e) ->
                new PostManager(app()).createPost(uid, picture, img, desc, new JSONArray(), l, e));
        // AppDriver.call waits for the listener's reply; a code of 200 means the post was stored.
        assertEquals(200, reply.getInt("code"));
    }

    private static Users.User user(String id) throws Exception {
        // Returns the backend's record itself, so the tests write through it while holding the
        // users lock.
        return AppDriver.backend().users().get(id);
    }

    private static JsonArray education(String id) throws Exception {
        synchronized (AppDriver.backend().users()) {
            // The deep copy is made under the lock, so the array later asserted on cannot change
            // while the app's requests write the record.
            return user(id).info.getAsJsonArray("education").deepCopy();
        }
    }

    /** Another user's page as the lists open it, once its header has loaded. */
    private static UserPageActivity openPage(String oid) throws Exception {
        // With isCanBack "true" the page shows the back button and, for another user, hides the
        // edit button.
        final UserPageActivity page = (UserPageActivity) AppDriver.start(new Intent(app(), UserPageActivity.class)
                .putExtra("oid", oid).putExtra("isCanBack", "true"));
        final String name = user(oid).info.get("uname").getAsString();
        // The header has loaded once the name the backend holds for oid shows on the page.
        AppDriver.until(() -> name.equals(text(page, R.id.tv_uname)));
        return page;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static JSONObject status(Activity rule) throws Exception {
        // Read afresh on each call, so it reflects the rules screen's latest result.
        return new JSONObject(shadowOf(rule).getResultIntent().getStringExtra("status"));
    }

    private static boolean progressShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only while the latest dialog is a ProgressDialog still showing; any dialog opened
        // after it hides that progress from this check.
        return dialog instanceof android.app.ProgressDialog && dialog.isShowing();
    }

    /** The text of the one-line info dialog shown last, or null. */
    private static String latestInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is closed, or one without an info view, gives null.
        TextView info = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.info);
        return info == null ? null : info.getText().toString();
    }

    /** Rows of a list without its header and footer views. */
    private static int rows(ListView list) {
        // For example, a list with 12 posts and one loading footer counts 13 items but 12 rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The next activity started by the screen once the looper has delivered it. */
    private static Intent nextStarted(final Activity from) throws Exception {
        final AtomicReference<Intent> intent = new AtomicReference<>();
        AppDriver.until(() -> {
            // getNextStartedActivity takes the intent off the queue, so it is kept in the
            // reference the moment it appears.
            intent.set(shadowOf(from).getNextStartedActivity());
            return intent.get() != null;
        });
        return intent.get();
    }

    /** Scrolls the list to the row whose text view shows the text and returns that row. */
    private static View row(ListView list, int textId, String text) throws Exception {
        // Only visible rows exist as children, so each position is selected in turn and the looper
        // idled to create and bind the rows around it; the scroll left at the match is what
        // triggers paging.
        for (int pos = 0; pos < list.getCount(); pos++) {
            list.setSelection(pos);
            AppDriver.idle(0);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView tv = (TextView) list.getChildAt(i).findViewById(textId);
                if (tv != null && text.equals(tv.getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        // Running out of positions without a match fails the test.
        throw new AssertionError("no row " + text);
    }

    /** A finger taps into the view: it takes the focus of the window. */
    private static void focus(Activity activity, View view) {
        view.requestFocus();
        // The shadow's current focus is set as well, so the activity reports the view as focused.
        shadowOf(activity).setCurrentFocus(view);
    }

    /** A finger drags the wheel until the row sits in the middle and lets go; the wheel settles there. */
    private static void spin(WheelView wheel, int index) {
        AppDriver.idle(100);
        // Row height is taken from the wheel's first row; scrolling index times that height, for
        // instance 34 rows of 40 px to 1360, brings that row to the selected spot.
        int rowHeight = ((ViewGroup) wheel.getChildAt(0)).getChildAt(0).getHeight();
        wheel.scrollTo(0, index * rowHeight);
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP, with no DOWN before it, makes the wheel settle on the nearest row; the
        // 500 ms idle lets it finish settling.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        AppDriver.idle(500);
    }

    /**
     * Picks a picture from the album for the avatar or background row: the chooser, the SDK's album
     * and crop screens in their own activity (the editor is covered meanwhile), then back in the
     * editor the upload; returns the key the stand-in stored under field.
     */
    private static String pickFromAlbum(ActivityController<UserEditActivity> edit, int row, final String field)
            throws Exception {
        final String me = new UserManager(app()).getLoginedUserMod().getId();
        // The old key is read first so the later wait can tell when the upload has replaced it.
        final String before = user(me).info.get(field).getAsString();
        edit.get().findViewById(row).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the chooser picks from the album.
        chooser.getListView().performItemClick(null, 1, 1);
        Intent album = nextStarted(edit.get());
        // The editor is paused and stopped while the album and crop screens run, then brought back
        // to the front once they finish.
        edit.pause().stop();
        Activity sdk = AppDriver.start(album);
        AppDriver.until(sdk::isFinishing);
        edit.restart().start().resume();
        // The pick is done once the backend holds a new key for the field and no progress dialog
        // shows.
        AppDriver.until(() -> !before.equals(user(me).info.get(field).getAsString()) && !progressShowing());
        String key = user(me).info.get(field).getAsString();
        assertNotNull(key);
        return key;
    }
}
