/*
 * Exercises the app's feed screens end to end under Robolectric, against a backend reached through
 * AppDriver. Each test registers users and makes posts through the same managers the app uses,
 * then stores one user as logged in. It starts screens, taps their views and polls with
 * AppDriver.until until the answer shows, then checks both the UI (rows, tag chips, toasts,
 * dialogs, started intents) and the server state read back through api or backendUser. The tests
 * share FeedListFragment's static feedData and needRefresh, which setUp resets. Every activity
 * made through start is recorded so tearDown can drain late replies and detach those screens and
 * their fragments from the default EventBus.
 */
package com.telvora.telvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvora.telvora.activity.ActivityListFragment;
import com.telvora.telvora.contact.ContactActivity;
import com.telvora.telvora.chat.ChatListFragment;
import com.telvora.telvora.feed.ConfirmRemoveActivity;
import com.telvora.telvora.feed.ConfirmReportActivity;
import com.telvora.telvora.feed.FeedItemDetailFragment;
import com.telvora.telvora.feed.FeedListFragment;
import com.telvora.telvora.feed.MyHereDetailActivity;
import com.telvora.telvora.feed.MyHereFeedDetailActivity;
import com.telvora.telvora.feed.RecommUserListActivity;
import com.telvora.telvora.feed.ShareActivity;
import com.telvora.telvora.feed.UserListActivity;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.notification.NotiFragment;
import com.telvora.telvora.research.ResearchListFragment;
import com.telvora.telvora.userpage.UserPageActivity;
import com.telvora.telvora.wxapi.WXEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import de.greenrobot.event.EventBus;
import stub.server.Users;

/** The main screen, the home feed, post detail, tags, comments, remove/report, share, voice, follow. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Every activity started through start in the current test. JUnit makes a new instance for
     * each test, so the list starts empty each time, and tearDown walks it to unregister the
     * screens.
     */
    private final List<Activity> screens = new ArrayList<>();

    /**
     * Calls AppDriver.backend() before anything else and discards the result. The call happens
     * before any test registers a user or sends a request.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.backend();
        // Static, so kept across tests in one JVM: a fresh app start has no feed yet.
        FeedListFragment.feedData = null;
        FeedListFragment.needRefresh = false;
    }

    /**
     * Runs after every test, whether it passed or failed, so no screen from this test keeps
     * reacting while the next test runs.
     */
    @After
    public void tearDown() throws Exception {
        // Answers still on their way (e.g. a page the feed asked for last) reach this test's screens, not the next's.
        for (int i = 0; i < 30; i++) {
            // Each round runs whatever is queued on the main looper and then sleeps 10 ms, so
            // replies posted from other threads during that time still get delivered. Thirty
            // rounds give roughly 300 ms of real time.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The screens of a test are left like a closed app: nothing of theirs hears the next test's events.
        for (Activity screen : screens) {
            unregister(screen);
            // Fragments subscribe to EventBus apart from their activity, so each fragment of a
            // FragmentActivity is unregistered on its own as well.
            if (screen instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                    unregister(f);
                }
            }
        }
        // Sticky events stay on the default bus until removed, and a later test's subscriber would
        // receive them as soon as it registers.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void theMainScreenSwitchesTabsAndOpensPostContactsAndOwnPage() throws Exception {
        // Without a stored logged-in user the main screen would have no account to load a feed
        // for.
        login("13800020101", "主屏君");
        MyHereDetailActivity main = (MyHereDetailActivity) start(new Intent(app(), MyHereDetailActivity.class));
        // The feed tab is the one shown when the main screen opens.
        assertTrue(shownTab(main) instanceof FeedListFragment);

        main.findViewById(R.id.tab_research).performClick();
        assertTrue(shownTab(main) instanceof ResearchListFragment);
        main.findViewById(R.id.tab_activity).performClick();
        assertTrue(shownTab(main) instanceof ActivityListFragment);
        main.findViewById(R.id.tab_noti).performClick();
        // The notification tab first shows ChatListFragment and also shows the row of sub-tabs.
        // The comment sub-tab then swaps in NotiFragment.
        assertTrue(shownTab(main) instanceof ChatListFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noti_tabs).getVisibility());
        main.findViewById(R.id.tab_noti_comm).performClick();
        assertTrue(main.findViewById(R.id.tab_noti_comm).isSelected());
        assertTrue(shownTab(main) instanceof NotiFragment);
        main.findViewById(R.id.tab_feed).performClick();
        assertTrue(shownTab(main) instanceof FeedListFragment);
        // Going back to the feed tab hides the notification sub-tabs again.
        assertEquals(View.GONE, main.findViewById(R.id.noti_tabs).getVisibility());

        // Each assertStarted takes the next started intent off the activity's queue, so each click
        // must be checked before the next one is made. The btn_refresh button starts
        // ChoosePostChannelActivity.
        main.findViewById(R.id.btn_refresh).performClick();
        assertStarted(main, ChoosePostChannelActivity.class);
        main.findViewById(R.id.btn_contacts).performClick();
        assertStarted(main, ContactActivity.class);
        main.findViewById(R.id.btn_me).performClick();
        assertStarted(main, UserPageActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFeedLoadsPhotoVoiceAndUserRowsRefreshesAndLoadsMore() throws Exception {
        // Real frames, so the refresh spinner's animation ends and tells the feed to reload.
        ShadowView.setUseRealDrawTraversals(true);
        // The try/finally restores the static draw-traversal switch even if the test fails, so
        // other tests keep the default.
        try {
            loadRefreshAndLoadMore();
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    private void loadRefreshAndLoadMore() throws Exception {
        // Twelve posts by the logged-in user: eleven photos (index 0 oldest), then one voice post
        // made last, which makes it the newest.
        String me = login("13800020201", "刷新君");
        AppDriver.register("13800020202", "路人甲");
        List<String> photos = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            photos.add(photo(me, "旧帖" + i));
        }
        String voice = voice(me, "一段声音");

        MyHereDetailActivity main = home();
        RecyclerView list = feedList(main);
        // The first page: the ten newest posts, with a "people you may know" user card after the first.
        assertEquals(11, FeedListFragment.feedData.length());
        assertEquals(12, list.getAdapter().getItemCount());
        // The voice post was made last, so it is data item 0 and its row has a play button.
        assertEquals(voice, FeedListFragment.feedData.getJSONObject(0).getString("id"));
        assertNotNull(row(list, 0).findViewById(R.id.play_pause_btn));
        assertEquals("一段声音", text(row(list, 0), R.id.expand_text_view));
        // Data item 1 is the user card, recognized here by its follow button.
        assertNotNull(row(list, 1).findViewById(R.id.btn_follow));
        assertNotNull(row(list, 2).findViewById(R.id.img));
        // Data item 2 is the newest photo, index 10 of the photos.
        assertEquals("旧帖10", text(row(list, 2), R.id.expand_text_view));
        // Twelve posts with a page of ten leaves photos 0 and 1 off the first page.
        assertEquals(-1, indexOf(photos.get(0)));

        // Pull to refresh brings a post made since.
        String fresh = photo(me, "新帖");
        // The list is brought back to its top and allowed to settle, so the pull starts from the
        // first row.
        list.scrollToPosition(0);
        AppDriver.idle(100);
        swipeDown(main.findViewById(R.id.refresh_layout));
        // The new post goes to index 0 once the refreshed data has replaced feedData.
        AppDriver.until(() -> indexOf(fresh) == 0);
        assertEquals("新帖", text(row(list, 0), R.id.expand_text_view));

        // Scrolling to the end loads the next page: the three oldest posts.
        AppDriver.until(() -> {
            // Each poll scrolls a further 2000 px, so the list keeps reaching its end until the
            // next page has been merged in. After the refresh there are 13 posts, ten on the first
            // page, leaving photos 2, 1 and 0.
            list.scrollBy(0, 2000);
            return indexOf(photos.get(0)) >= 0;
        });
        // 14 = ten posts + one user card + three older posts. The adapter again has one more row.
        assertEquals(14, FeedListFragment.feedData.length());
        assertEquals(15, list.getAdapter().getItemCount());
    }

    @Test
    public void tappingAPostOpensTheDetailPagerAtItAndBackScrollsTheFeedThere() throws Exception {
        // Five photos, so data items 2 and 3 both exist for the pager to move between.
        String me = login("13800020301", "详情君");
        for (int i = 0; i < 5; i++) {
            photo(me, "详情" + i);
        }
        MyHereDetailActivity main = home();
        RecyclerView list = feedList(main);

        // A row tap starts the detail for a result with request code UPDATE_ITEM, so the feed can
        // react when the detail closes.
        row(list, 2).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MyHereFeedDetailActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(FeedListFragment.UPDATE_ITEM, opened.requestCode);
        MyHereFeedDetailActivity detail = (MyHereFeedDetailActivity) start(opened.intent);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.view_pager);
        // The pager opens at the tapped row's data index, not at 0.
        assertEquals(2, pager.getCurrentItem());
        String desc = FeedListFragment.feedData.getJSONObject(2).getString("desc");
        // detailRow(detail, 0) is the first row of the current page's list, which shows that
        // post's text. It is compared with the desc in feedData at the same index.
        AppDriver.until(() -> desc.equals(text(detailRow(detail, 0), R.id.expand_text_view)));

        // One swipe to the left moves the pager one item forward, from 2 to 3.
        AppDriver.swipeLeft(pager);
        assertEquals(3, pager.getCurrentItem());
        String next = FeedListFragment.feedData.getJSONObject(3).getString("desc");
        AppDriver.until(() -> next.equals(text(detailRow(detail, 0), R.id.expand_text_view)));

        detail.findViewById(R.id.btn_back).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The result carries the pager item the user left on, here 3.
        assertEquals(3, shadowOf(detail).getResultIntent().getIntExtra("position", -1));
        // The feed shows the row the pager was left on.
        assertNull(list.findViewHolderForAdapterPosition(4));
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        AppDriver.until(() -> list.findViewHolderForAdapterPosition(4) != null);
    }

    // A post opened from a notification or chat carries only its id; the detail comes from Post/postDetail.
    @Test
    public void aPostOpenedByIdAloneIsFilledFromThePostDetail() throws Exception {
        // The owner posts and another user comments, so the detail has both a post row and a
        // comment row to fill in.
        String owner = AppDriver.register("13800020311", "通知主");
        String pid = photo(owner, "只带编号");
        String other = AppDriver.register("13800020312", "评论者");
        api("Post", "addComment", new JSONObject().put("pid", pid).put("uid", other).put("content", "沙发"));
        login("13800020313", "看客");

        // Type 5 with a feedData array whose only object holds just the id. Everything else on the
        // page must come from the server.
        MyHereFeedDetailActivity detail = (MyHereFeedDetailActivity) start(new Intent(app(), MyHereFeedDetailActivity.class)
                .putExtra("type", 5).putExtra("feedData", "[{\"id\":\"" + pid + "\"}]"));
        // The page's list gets its adapter only once the fetched detail has arrived, so this waits
        // for that answer.
        AppDriver.until(() -> detailList(detail).getAdapter() != null);
        assertEquals("只带编号", text(detailRow(detail, 0), R.id.expand_text_view));
        assertEquals("通知主", text(detailRow(detail, 0), R.id.user_name));
        // Row 0 is the post and row 1 its first comment.
        assertEquals("沙发", text(detailRow(detail, 1), R.id.comment_content));

        detail.findViewById(R.id.btn_back).performClick();
        assertTrue(detail.isFinishing());
        // Leaving without any change gives RESULT_CANCELED, unlike the pager test, which returns
        // RESULT_OK with a position.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
    }

    // Like and unlike a tag in the feed, add a tag.
    @Test
    public void aTagOnAFeedPostIsLikedUnlikedAndANewTagAdded() throws Exception {
        String owner = AppDriver.register("13800020401", "标签主");
        String pid = photo(owner, "晚霞");
        // The owner's own tag gives the chip a starting count of 1.
        api("Post", "addTag", new JSONObject().put("pid", pid).put("uid", owner).put("content", "好看"));
        String me = login("13800020402", "点赞君");
        // Following the owner puts the owner's post in this user's feed.
        api("User", "follow", new JSONObject().put("id", me).put("otherId", owner));

        MyHereDetailActivity main = home();
        RecyclerView list = feedList(main);
        // The row index is taken once. Later calls to row rebind the same data item even after the
        // list redraws.
        int at = indexOf(pid);
        View chip = chip(row(list, at), "好看");
        assertEquals("1", text(chip, R.id.num));

        // The first tap likes the tag with no prompt: the count goes to 2 and the server marks it
        // favored for this viewer.
        chip.performClick();
        AppDriver.until(() -> "2".equals(text(chip(row(list, at), "好看"), R.id.num)));
        assertEquals("true", postTag(me, pid, "好看").getString("isFavored"));

        // A tap on a tag already liked asks for confirmation first. The positive button undoes the
        // like and the count returns to 1.
        chip(row(list, at), "好看").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要取消对这个标签的赞吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.until(() -> "1".equals(text(chip(row(list, at), "好看"), R.id.num)));
        assertEquals("false", postTag(me, pid, "好看").getString("isFavored"));

        // A new tag is typed into the dialog's text box. The dialog closes once the send succeeds,
        // and the server records this user as the tag's author.
        android.app.Dialog dialog = openTagDialog(row(list, at));
        ((EditText) dialog.findViewById(R.id.tag_text)).setText("夕阳");
        dialog.findViewById(R.id.send_button).performClick();
        AppDriver.until(() -> !dialog.isShowing());
        assertEquals(me, postTag(me, pid, "夕阳").getString("uid"));
        AppDriver.until(() -> chip(row(list, at), "夕阳") != null);

        // A main screen opened again in the same process shows the loaded feed with its tags.
        assertNotNull(chip(row(feedList(home()), at), "夕阳"));
    }

    // A tag added to a post opened from a user page stays on that post, not on the home feed's row
    // at the same index.
    @Test
    public void aTagAddedFromAUserPageStaysOnItsPost() throws Exception {
        // Two photos by the owner: the older one was made first, so it is the second item in the
        // owner's list.
        String owner = AppDriver.register("13800020431", "主页主");
        String older = photo(owner, "旧照");
        photo(owner, "新照");
        String me = login("13800020432", "加签君");
        api("User", "follow", new JSONObject().put("id", me).put("otherId", owner));
        // The viewer's own photo and the loaded home feed make feedData hold different posts at
        // the indexes the detail will use.
        photo(me, "我的照");
        home();

        UserPageActivity page = (UserPageActivity) start(new Intent(app(), UserPageActivity.class).putExtra("oid", owner));
        ListView posts = (ListView) page.findViewById(R.id.listview);
        // More than two rows means the owner's posts are listed beyond whatever header rows the
        // page has.
        AppDriver.until(() -> posts.getAdapter() != null && posts.getAdapter().getCount() > 2);
        View olderRow = null;
        // Moves the selection down one position at a time and searches the laid-out children for
        // the older photo's text, stopping once its row is found.
        for (int i = 0; olderRow == null; i++) {
            posts.setSelection(i);
            AppDriver.idle(0);
            for (int c = 0; c < posts.getChildCount(); c++) {
                for (View text : views(posts.getChildAt(c), R.id.expand_text_view)) {
                    if ("旧照".equals(text(text))) {
                        olderRow = posts.getChildAt(c);
                    }
                }
            }
        }
        olderRow.performClick();
        MyHereFeedDetailActivity detail = (MyHereFeedDetailActivity) start(shadowOf(page).getNextStartedActivity());
        // The detail opens at the older photo's place in the user page's own list (index 1), not
        // at a home feed index.
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.view_pager)).getCurrentItem());
        AppDriver.until(() -> "旧照".equals(text(detailRow(detail, 0), R.id.expand_text_view)));
        // The page has its post from the server before the tag is added.
        AppDriver.until(() -> AppDriver.answered("postDetail"));
        detailPage(detail).getView().findViewById(R.id.user_tag_add).performClick();
        send(detailPage(detail), "远方");
        // Two rows: the post and the new tag.
        AppDriver.until(() -> detailList(detail).getAdapter().getItemCount() == 2);
        assertEquals(me, postTag(me, older, "远方").getString("uid"));
        // The home feed's item at the detail's index is another post (or a user card): it gets no tag.
        JSONObject atIndex = FeedListFragment.feedData.getJSONObject(1);
        assertNotEquals(older, atIndex.optString("id"));
        assertFalse(atIndex.optString("tag").contains("远方"));
    }

    // The tag length rule and a tag that is already there.
    @Test
    public void aTagOverTenChineseCharactersOrAlreadyThereIsNotAdded() throws Exception {
        String me = login("13800020411", "长标签君");
        String pid = photo(me, "一张");
        // A tag that already exists on the post, for the duplicate case further down.
        api("Post", "addTag", new JSONObject().put("pid", pid).put("uid", me).put("content", "重复"));
        MyHereDetailActivity main = home();
        RecyclerView list = feedList(main);

        android.app.Dialog dialog = openTagDialog(row(list, indexOf(pid)));
        EditText text = (EditText) dialog.findViewById(R.id.tag_text);
        // The counter shows the length against a limit of 10. Ten characters fit.
        text.setText("一二三四五六七八九十");
        assertEquals("10/10", text(dialog.findViewById(R.id.text_num)));
        text.setText("一二三四五六七八九十一");
        // At 11 characters the counter passes the limit and turns red.
        assertEquals("11/10", text(dialog.findViewById(R.id.text_num)));
        assertEquals(app().getResources().getColor(R.color.red),
                ((TextView) dialog.findViewById(R.id.text_num)).getCurrentTextColor());
        // Sending over the limit only shows a toast, and the dialog stays open.
        dialog.findViewById(R.id.send_button).performClick();
        assertEquals("标签字数不能超过10个哟", ShadowToast.getTextOfLatestToast());

        // The padded input still matches the existing tag, so surrounding spaces do not make it
        // count as new.
        text.setText(" 重复 ");
        dialog.findViewById(R.id.send_button).performClick();
        AppDriver.until(() -> "已经有人发过这个标签了哟".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        // The server still holds only the first tag.
        JSONArray tags = api("Post", "postDetail", new JSONObject().put("pid", pid).put("uid", me))
                .getJSONObject("content").getJSONArray("tag");
        assertEquals(1, tags.length());
    }

    // Who liked a tag, from the post detail.
    @Test
    public void theDetailListsWhoLikedATag() throws Exception {
        String owner = AppDriver.register("13800020421", "人气主");
        String pid = photo(owner, "人气照");
        // The owner's tag id, read from the addTag reply, is what upTag needs.
        String tid = api("Post", "addTag", new JSONObject().put("pid", pid).put("uid", owner).put("content", "赞"))
                .getJSONObject("content").getString("id");
        // Ten more users like the tag, with phone numbers from the three-digit counter, so the
        // count becomes 11 (the owner plus ten).
        for (int i = 0; i < 10; i++) {
            String fan = AppDriver.register(String.format("13800029%03d", i), "粉丝" + i);
            api("Post", "upTag", new JSONObject().put("tid", tid).put("uid", fan));
        }
        login("13800020422", "围观君");

        MyHereFeedDetailActivity detail = (MyHereFeedDetailActivity) start(new Intent(app(), MyHereFeedDetailActivity.class)
                .putExtra("type", 5).putExtra("feedData", "[{\"id\":\"" + pid + "\"}]"));
        AppDriver.until(() -> detailList(detail).getAdapter() != null);
        // Row 1 of the detail list is the tag row, below the post.
        View tagRow = detailRow(detail, 1);
        assertEquals("11", text(tagRow, R.id.num));
        tagRow.findViewById(R.id.btn_more).performClick();
        ViewGroup avatars = (ViewGroup) tagRow.findViewById(R.id.avatar_list);
        assertEquals(View.VISIBLE, avatars.getVisibility());
        // The expanded avatar row shows 9 faces for 11 likers.
        assertEquals(9, avatars.getChildCount());

        // Tapping an avatar opens the full liker list, which loads all 11 users.
        avatars.getChildAt(8).performClick();
        UserListActivity likers = (UserListActivity) start(shadowOf(detail).getNextStartedActivity());
        assertEquals("赞过的人", text(likers.findViewById(R.id.tv_title)));
        ListView users = (ListView) likers.findViewById(R.id.my_recycler_view);
        AppDriver.until(() -> users.getAdapter().getCount() == 11);
    }

    @Test
    public void aCommentIsSentAnotherIsAnsweredAndOwnIsDeleted() throws Exception {
        String owner = AppDriver.register("13800020501", "评论主");
        String pid = photo(owner, "求评论");
        String other = AppDriver.register("13800020502", "先评者");
        // The id of the other user's comment is taken from the reply's first comment, so it can
        // later be checked as a replyId.
        String first = api("Post", "addComment", new JSONObject().put("pid", pid).put("uid", other).put("content", "第一"))
                .getJSONObject("content").getJSONArray("comment").getJSONObject(0).getString("id");
        String me = login("13800020503", "回复君");
        api("User", "follow", new JSONObject().put("id", me).put("otherId", owner));
        MyHereDetailActivity main = home();

        // The comment button on a feed row opens the detail with addComment set, which shows the
        // input bar right away.
        row(feedList(main), indexOf(pid)).findViewById(R.id.user_tag_comment).performClick();
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(opened.getBooleanExtra("addComment", false));
        MyHereFeedDetailActivity detail = (MyHereFeedDetailActivity) start(opened);
        // Gives the page time to lay out before its input bar is checked.
        AppDriver.idle(600);
        FeedItemDetailFragment page = detailPage(detail);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.ll_sendmsg).getVisibility());
        send(page, "拍得真好");
        // The server has two comments. The list has three rows: the post and both comments.
        AppDriver.until(() -> comments(me, pid).length() == 2);
        AppDriver.until(() -> detailList(detail).getAdapter().getItemCount() == 3);

        // Tapping another user's comment turns the next send into a reply to it, which the hint
        // shows.
        detailRow(detail, 1).findViewById(R.id.comment_container).performClick();
        assertEquals("回复先评者:", ((EditText) page.getView().findViewById(R.id.et_msg)).getHint().toString());
        send(page, "谢谢");
        AppDriver.until(() -> comments(me, pid).length() == 3);
        // The reply is the third comment and points at the first comment through replyId.
        assertEquals(first, comments(me, pid).getJSONObject(2).getString("replyId"));
        AppDriver.until(() -> detailList(detail).getAdapter().getItemCount() == 4);
        // Row 3, the reply, names the user it answers.
        assertEquals("先评者", text(detailRow(detail, 3), R.id.target));

        // Row 2 is this user's own comment. Tapping it opens a menu instead of a reply, and its
        // first item deletes the comment.
        detailRow(detail, 2).findViewById(R.id.comment_container).performClick();
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        AppDriver.until(() -> comments(me, pid).length() == 2);
        // After the delete the reply moves up to second place on the server.
        assertEquals("谢谢", comments(me, pid).getJSONObject(1).getString("content"));
        AppDriver.until(() -> detailList(detail).getAdapter().getItemCount() == 3);
    }

    @Test
    public void ownPostIsRemovedFromTheFeedAndAnothersIsReported() throws Exception {
        String owner = AppDriver.register("13800020601", "被举报者");
        String theirs = photo(owner, "他的");
        String me = login("13800020602", "删帖君");
        String mine = photo(me, "我的");
        api("User", "follow", new JSONObject().put("id", me).put("otherId", owner));
        MyHereDetailActivity main = home();
        RecyclerView list = feedList(main);

        // On another user's post the more button starts the report screen directly, not for a
        // result.
        row(list, indexOf(theirs)).findViewById(R.id.iv_more).performClick();
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfirmReportActivity.class.getName(), report.getComponent().getClassName());
        Activity confirmReport = start(report);
        confirmReport.findViewById(R.id.btn_confirm).performClick();
        AppDriver.until(confirmReport::isFinishing);
        assertEquals("举报成功，我们会尽快处理", ShadowToast.getTextOfLatestToast());
        JSONObject filed = lastReport(me);
        // lastReport returns this user's newest report. It is filed with type "1" and the post's
        // id in its content.
        assertEquals("1", filed.getString("type"));
        assertEquals(theirs, filed.getJSONObject("content").getString("pid"));

        // Own post, removed from its detail page: the page is left and the feed no longer lists it.
        int at = indexOf(mine);
        row(list, at).performClick();
        MyHereFeedDetailActivity detail = (MyHereFeedDetailActivity) start(shadowOf(main).getNextStartedActivityForResult().intent);
        AppDriver.until(() -> "我的".equals(text(detailRow(detail, 0), R.id.expand_text_view)));
        detailRow(detail, 0).findViewById(R.id.iv_more).performClick();
        ShadowActivity.IntentForResult remove = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(ConfirmRemoveActivity.class.getName(), remove.intent.getComponent().getClassName());
        Activity confirmRemove = start(remove.intent);
        confirmRemove.findViewById(R.id.btn_confirm).performClick();
        AppDriver.until(confirmRemove::isFinishing);
        // ConfirmRemoveActivity returns the feed position it was given, so the feed knows which
        // row to drop.
        assertEquals(at, shadowOf(confirmRemove).getResultIntent().getIntExtra("position", -1));
        // The server now answers 600 for the removed post.
        assertEquals(600, api("Post", "postDetail", new JSONObject().put("pid", mine).put("uid", me)).getInt("code"));
        // The result is forwarded to the detail by hand. On receiving it the detail finishes as
        // well.
        shadowOf(detail).receiveResult(remove.intent, Activity.RESULT_OK, shadowOf(confirmRemove).getResultIntent());
        assertTrue(detail.isFinishing());
        // Waits until the removed post is gone from feedData while the reported post is still
        // listed.
        AppDriver.until(() -> indexOf(mine) == -1 && indexOf(theirs) >= 0);
    }

    // A post already gone (removed on another device) is not reported as removed.
    @Test
    public void removingAPostThatIsAlreadyGoneFails() throws Exception {
        String me = login("13800020611", "重删君");
        String pid = photo(me, "删两次");
        // The post is removed on the server first, so the confirm screen's removal finds nothing
        // to remove.
        api("Post", "removePost", new JSONObject().put("pid", pid).put("uid", me));

        // The confirm screen is started directly with the extras the detail page would pass.
        Activity confirm = start(new Intent(app(), ConfirmRemoveActivity.class)
                .putExtra("pid", pid).putExtra("uid", me).putExtra("position", 0));
        confirm.findViewById(R.id.btn_confirm).performClick();
        AppDriver.until(confirm::isFinishing);
        assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
        // On failure the screen shows a toast and closes with RESULT_CANCELED, so the caller keeps
        // its row.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
    }

    @Test
    public void aPhotoAndAVoicePostAreSharedToWeChat() throws Exception {
        String owner = AppDriver.register("13800020701", "分享主");
        String pid = photo(owner, "分享我");
        String voice = voice(owner, "听我说");
        String me = login("13800020702", "分享君");
        api("User", "follow", new JSONObject().put("id", me).put("otherId", owner));
        MyHereDetailActivity main = home();
        RecyclerView list = feedList(main);

        // The share intent carries the photo's bytes, so the test waits until the row's image has
        // loaded as a bitmap.
        AppDriver.until(() -> ((ImageView) row(list, indexOf(pid)).findViewById(R.id.img)).getDrawable()
                instanceof BitmapDrawable);
        row(list, indexOf(pid)).findViewById(R.id.user_tag_share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(pid, share.getStringExtra("id"));
        assertEquals("分享主", share.getStringExtra("uname"));
        assertNotNull(share.getByteArrayExtra("bmp"));
        ShareActivity sheet = (ShareActivity) start(share);
        // Sharing to a friend closes the sheet and starts WXEntryActivity, which finishes itself
        // at once.
        sheet.onClickFriend(null);
        assertTrue(sheet.isFinishing());
        Activity wechat = start(shadowOf(sheet).getNextStartedActivity());
        assertTrue(wechat instanceof WXEntryActivity);
        assertTrue(wechat.isFinishing());

        row(list, indexOf(voice)).findViewById(R.id.user_tag_share).performClick();
        Intent voiceShare = shadowOf(main).getNextStartedActivity();
        // A voice post is shared as type SHARE_VOICE_POST, with its text and an audio URL under
        // IMG_DOMAIN's voices/ path.
        assertEquals(ShareActivity.SHARE_VOICE_POST, voiceShare.getIntExtra("type", -1));
        assertEquals("听我说", voiceShare.getStringExtra("voiceDesc"));
        assertTrue(voiceShare.getStringExtra("voiceUrl").startsWith(APIManager.IMG_DOMAIN + "voices/"));
        ShareActivity voiceSheet = (ShareActivity) start(voiceShare);
        // The circle option follows the same path as the friend option: the sheet closes and
        // WXEntryActivity starts.
        voiceSheet.onClickCircle(null);
        assertTrue(voiceSheet.isFinishing());
        assertTrue(start(shadowOf(voiceSheet).getNextStartedActivity()) instanceof WXEntryActivity);
    }

    @Test
    public void aVoicePostPlaysPausesAndResumes() throws Exception {
        String owner = AppDriver.register("13800020801", "声音主");
        String pid = voice(owner, "播放我");
        String me = login("13800020802", "听众");
        api("User", "follow", new JSONObject().put("id", me).put("otherId", owner));
        MyHereDetailActivity main = home();
        RecyclerView list = feedList(main);
        int at = indexOf(pid);
        // The post's voice url is relative to IMG_DOMAIN, which is the URL the player will be
        // handed.
        String url = APIManager.IMG_DOMAIN + FeedListFragment.feedData.getJSONObject(at).getJSONObject("voice").getString("url");
        // Registers the URL with ShadowMediaPlayer: 3000 ms long, with a 100 ms preparation delay.
        // Without this the shadow player has no media for the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 100));
        AtomicReference<MediaPlayer> made = new AtomicReference<>();
        // Keeps the MediaPlayer created when playback starts, so its real playing state can be
        // checked next to the icon.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> made.set(created));

        View voiceRow = row(list, at);
        View button = voiceRow.findViewById(R.id.play_pause_btn);
        assertEquals(R.drawable.play, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
        // The first tap shows a loading label and starts MediaService with the URL. Robolectric
        // does not run a started service by itself, so the test builds it from that intent.
        button.performClick();
        assertEquals(View.VISIBLE, voiceRow.findViewById(R.id.loading_text).getVisibility());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(url, started.getStringExtra("url"));
        ServiceController<MediaService> service = Robolectric.buildService(MediaService.class, started).create()
                .startCommand(0, 1);
        try {
            // Idling longer than the 100 ms preparation delay lets the player become ready and
            // start.
            AppDriver.idle(200);
            AppDriver.until(() -> playIcon(list, at) == R.drawable.pause);
            assertEquals(View.GONE, row(list, at).findViewById(R.id.loading_text).getVisibility());
            MediaPlayer player = made.get();
            assertTrue(player.isPlaying());

            // A second tap pauses and a third tap resumes the same player.
            row(list, at).findViewById(R.id.play_pause_btn).performClick();
            AppDriver.until(() -> playIcon(list, at) == R.drawable.play);
            assertFalse(player.isPlaying());

            row(list, at).findViewById(R.id.play_pause_btn).performClick();
            AppDriver.until(() -> playIcon(list, at) == R.drawable.pause);
            assertTrue(player.isPlaying());

            // While it plays, the post is opened from a notification, which knows only its id.
            MyHereFeedDetailActivity detail = (MyHereFeedDetailActivity) start(new Intent(app(), MyHereFeedDetailActivity.class)
                    .putExtra("type", 5).putExtra("feedData", "[{\"id\":\"" + pid + "\"}]"));
            AppDriver.until(() -> detailList(detail).getAdapter() != null);
            // Its page had no list yet when the play status was handed to it, and took that without failing.
            assertTrue(ShadowLog.getLogsForTag("Event").stream().noneMatch(log -> log.type == Log.ERROR));
        } finally {
            // Destroying the service in finally keeps its player from outliving the test, even
            // when an assertion fails.
            service.destroy();
        }
    }

    // A user card and the people-you-may-know cards in the feed, and the full list.
    @Test
    public void usersAreFollowedFromTheFeedCardsAndTheListOfPeopleYouMayKnow() throws Exception {
        String card = AppDriver.register("13800020901", "卡片君");
        String known = AppDriver.register("13800020902", "熟人君");
        String closed = AppDriver.register("13800020903", "不想见");
        String stranger = AppDriver.register("13800020905", "陌生人");
        String me = login("13800020904", "交友君");
        // The server's copy of this user's phone book lists all four numbers, which makes their
        // owners people this user may know.
        knows(me, "13800020901", "13800020902", "13800020903", "13800020905");
        photo(me, "我的第一张");
        MyHereDetailActivity main = home();
        RecyclerView list = feedList(main);
        // With one post of their own, data item 1 is a user card for the first number in the phone
        // book.
        assertEquals(card, FeedListFragment.feedData.getJSONObject(1).getString("uid"));

        Button follow = (Button) row(list, 1).findViewById(R.id.btn_follow);
        assertEquals("关注", follow.getText().toString());
        // Following from the card updates the server first and then relabels the button.
        follow.performClick();
        AppDriver.until(() -> following(me).contains(card));
        AppDriver.until(() -> "已关注".equals(text(row(list, 1), R.id.btn_follow)));

        // The recommendation cards live in a pager inside row 0. Following one user there shows a
        // success toast.
        recommendPage(row(list, 0), "熟人君").findViewById(R.id.follow).performClick();
        AppDriver.until(() -> following(me).contains(known));
        AppDriver.until(() -> "关注成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Closing a card records a dislike on the server and removes that card's page.
        recommendPage(row(list, 0), "不想见").findViewById(R.id.btn_recom_close).performClick();
        AppDriver.until(() -> backendUser(me).disliked.contains(closed));
        assertNull(recommendPage(row(list, 0), "不想见"));

        // The list of people you may know excludes users already followed, users dismissed and the
        // viewer, but still lists the untouched user.
        row(list, 0).findViewById(R.id.recomm_more).performClick();
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals("可能认识", more.getStringExtra("title"));
        RecommUserListActivity people = (RecommUserListActivity) start(more);
        ListView users = (ListView) people.findViewById(R.id.my_recycler_view);
        AppDriver.until(() -> users.getAdapter().getCount() > 0);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            listed.add(((JSONObject) users.getAdapter().getItem(i)).getString("id"));
        }
        assertTrue(listed.contains(stranger));
        assertFalse(listed.contains(card) || listed.contains(known) || listed.contains(closed) || listed.contains(me));
    }

    // A follow refused by the other side (408) or blocked by my own blacklist (409).
    @Test
    public void aRefusedFollowShowsWhy() throws Exception {
        String card = AppDriver.register("13800020911", "拉黑我");
        String known = AppDriver.register("13800020912", "我拉黑");
        String me = login("13800020913", "碰壁君");
        knows(me, "13800020911", "13800020912");
        photo(me, "一张照片");
        MyHereDetailActivity main = home();
        RecyclerView list = feedList(main);
        // Data item 1 is the card for the user who will block this user.
        assertEquals(card, FeedListFragment.feedData.getJSONObject(1).getString("uid"));
        // Both blocks are made after the feed loaded, so the cards are still shown. The card's
        // user blocks this user, and this user blocks the other contact.
        api("Relation", "black", new JSONObject().put("id", card).put("otherId", me));
        api("Relation", "black", new JSONObject().put("id", me).put("otherId", known));

        row(list, 1).findViewById(R.id.btn_follow).performClick();
        // Being blocked by the other side and having blocked them oneself give different messages,
        // and both are shown in the one-line info dialog.
        AppDriver.until(() -> "由于对方的设置，你暂时无法关注Ta".equals(dialogInfo()));
        recommendPage(row(list, 0), "我拉黑").findViewById(R.id.follow).performClick();
        AppDriver.until(() -> "关注前请先将Ta解除黑名单".equals(dialogInfo()));
        // Neither follow reached the server.
        assertTrue(following(me).isEmpty());
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Every screen the test opens goes through here, so tearDown can find it later.
     */
    private Activity start(Intent intent) {
        Activity a = AppDriver.start(intent);
        screens.add(a);
        return a;
    }

    /**
     * Checked first so an object that never registered is skipped.
     */
    private static void unregister(Object o) {
        if (EventBus.getDefault().isRegistered(o)) {
            EventBus.getDefault().unregister(o);
        }
    }

    /**
     * Takes the next started intent off the activity's queue, so a second call checks the next
     * start.
     */
    private static void assertStarted(Activity from, Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** Registers a user and stores it as the logged-in user, as the app does after login; returns its id. */
    private static String login(String tel, String name) throws Exception {
        String id = AppDriver.register(tel, name);
        new UserManager(app()).saveLoginedUserMod(backendUser(id).info.toString());
        return id;
    }

    private static Users.User backendUser(String id) throws Exception {
        return AppDriver.backend().users().get(id);
    }

    /**
     * The copy is made while holding the users map's lock, so the caller gets a snapshot that
     * later changes on other threads cannot alter.
     */
    private static List<String> following(String id) throws Exception {
        synchronized (AppDriver.backend().users()) {
            return new ArrayList<>(backendUser(id).following);
        }
    }

    /** A request to the stand-in, as another user's app (or this user's other device) sends it. */
    private static JSONObject api(final String c, final String m, final JSONObject p) throws Exception {
        // Goes through APIManager with the params serialized to a string, as the app's own
        // requests are sent, and returns the reply that AppDriver.call produces.
        return AppDriver.call((l, e) -> APIManager.getInstance().sendRequest(c, m, p.toString(), l, e));
    }

    /** The user's phone book on the server holds these numbers: their owners become people they may know. */
    private static void knows(String id, String... tels) throws Exception {
        JSONArray contacts = new JSONArray();
        for (String tel : tels) {
            // Each number serves as both the contact's name and its number.
            contacts.put(new JSONObject().put("name", tel).put("num", tel));
        }
        api("User", "uploadContactList", new JSONObject().put("id", id).put("contacts", contacts));
    }

    private static JSONObject postTag(String viewer, String pid, String content) throws Exception {
        // Reads the post as the given viewer, so per-viewer fields such as isFavored reflect that
        // user. A missing tag fails the test.
        JSONArray tags = api("Post", "postDetail", new JSONObject().put("pid", pid).put("uid", viewer))
                .getJSONObject("content").getJSONArray("tag");
        for (int i = 0; i < tags.length(); i++) {
            if (content.equals(tags.getJSONObject(i).getString("content"))) {
                return tags.getJSONObject(i);
            }
        }
        throw new AssertionError("no tag " + content);
    }

    private static JSONArray comments(String viewer, String pid) throws Exception {
        return api("Post", "postDetail", new JSONObject().put("pid", pid).put("uid", viewer))
                .getJSONObject("content").getJSONArray("comment");
    }

    /**
     * Reads the server's stored reports from newest to oldest under their list's lock and converts
     * each Gson object to org.json. It returns the first one filed by uid.
     */
    private static JSONObject lastReport(String uid) throws Exception {
        List<com.google.gson.JsonObject> reports = AppDriver.backend().users().reports;
        synchronized (reports) {
            for (int i = reports.size() - 1; i >= 0; i--) {
                JSONObject r = new JSONObject(reports.get(i).toString());
                if (uid.equals(r.getString("uid"))) {
                    return r;
                }
            }
        }
        throw new AssertionError("no report by " + uid);
    }

    private static File file(String name, boolean picture) throws Exception {
        // Both callers reuse one fixed name per kind, so each call overwrites the same file in the
        // cache directory.
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (picture) {
                // A 60 by 40 green bitmap saved as a JPEG at quality 90.
                Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.GREEN);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                // A voice file of ten fixed bytes, written as is.
                out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
            }
        }
        return file;
    }

    /** A photo post by uid, made as the app makes it: upload to the image host, then Post/createPost. */
    private static String photo(final String uid, final String desc) throws Exception {
        final File file = file("post.jpg", true);
        // The width and height sent with the post come from this JSON, not from the bitmap written
        // to the file.
        final JSONArray img = new JSONArray().put(new JSONObject().put("w", 600).put("h", 400));
        JSONObject reply = AppDriver.call((l, e) -> new PostManager(app()).createPost(uid, file, img, desc,
                new JSONArray(), l, e));
        // A reply that is not 200 fails the test, with the whole reply as the message.
        assertEquals(reply.toString(), 200, reply.getInt("code"));
        return reply.getJSONObject("content").getString("id");
    }

    /** A voice post by uid, made as the voice post screen makes it. */
    private static String voice(final String uid, final String desc) throws Exception {
        final File file = file("voice.mp3", false);
        // Voice posts send an img array holding one empty object.
        final JSONArray img = new JSONArray().put(new JSONObject());
        JSONObject reply = AppDriver.call((l, e) -> new PostManager(app()).createVoicePost(uid, file, img, desc,
                new JSONArray(), 3, 12, l, e));
        assertEquals(reply.toString(), 200, reply.getInt("code"));
        return reply.getJSONObject("content").getString("id");
    }

    /** The main screen with its feed loaded. */
    private MyHereDetailActivity home() throws Exception {
        MyHereDetailActivity main = (MyHereDetailActivity) start(new Intent(app(), MyHereDetailActivity.class));
        final RecyclerView list = feedList(main);
        // The feed counts as loaded once its adapter is set and at least one row has been laid
        // out.
        AppDriver.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return main;
    }

    private static RecyclerView feedList(Activity main) {
        return (RecyclerView) main.findViewById(R.id.feed_recycle);
    }

    private static Fragment shownTab(FragmentActivity main) {
        // Idling first lets pending fragment transactions from a tab click take effect before
        // visibility is checked.
        AppDriver.idle(0);
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // At most one added, unhidden fragment is allowed, and null is returned when none is
            // shown.
            if (f.isAdded() && !f.isHidden()) {
                assertNull("two tabs shown", shown);
                shown = f;
            }
        }
        return shown;
    }

    private static int indexOf(String pid) throws Exception {
        JSONArray data = FeedListFragment.feedData;
        // Returns -1 when feedData is still null or the id is absent. optString lets items without
        // an id be skipped without an exception.
        for (int i = 0; data != null && i < data.length(); i++) {
            if (pid.equals(data.getJSONObject(i).optString("id"))) {
                return i;
            }
        }
        return -1;
    }

    /** The feed row showing data item i, scrolled into view. */
    private static View row(final RecyclerView list, int i) throws Exception {
        // Adapter position = data index + 1. This matches the adapter holding one row more than
        // feedData (12 rows for 11 items on the first page).
        return shown(list, i + 1);
    }

    private static View shown(final RecyclerView list, final int position) throws Exception {
        // Scrolls and waits until the layout pass is done and a holder exists at that position.
        // This works both for feed rows (through row) and for detail rows, which pass positions as
        // is.
        list.scrollToPosition(position);
        AppDriver.until(() -> !list.isLayoutRequested() && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return text(view.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Depth-first search over the tree that includes root itself, so views sharing an id in
     * repeated children are all returned.
     */
    private static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    /** The tag chip with this text in a feed row's tag cloud, or null. */
    private static View chip(View row, String content) {
        // Looks only inside the row's tag_list and compares each chip's text exactly, so padded or
        // partial text does not match.
        for (View chip : views(row.findViewById(R.id.tag_list), R.id.tag_container)) {
            if (content.equals(text(chip, R.id.content))) {
                return chip;
            }
        }
        return null;
    }

    private static android.app.Dialog openTagDialog(View row) {
        row.findViewById(R.id.user_tag_add).performClick();
        // Takes the most recently shown dialog, which is the tag dialog the click just opened.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The text of the one-line info dialog shown last. */
    private static String dialogInfo() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown or the latest one has no info view. This
        // keeps polls from failing before the dialog appears.
        View info = dialog == null ? null : dialog.findViewById(R.id.info);
        return info == null ? null : text(info);
    }

    /** The page of a "people you may know" card with this name, or null. */
    private static View recommendPage(View row, String name) {
        ViewPager pager = (ViewPager) row.findViewById(R.id.view_pager);
        // Only the pages the ViewPager currently holds as children are searched, so a page it has
        // not attached is reported as null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (name.equals(text(page, R.id.tv_recom_user_name))) {
                return page;
            }
        }
        return null;
    }

    private static FeedItemDetailFragment detailPage(MyHereFeedDetailActivity detail) {
        // The pager can hold several FeedItemDetailFragment instances. The one whose mPosition
        // equals the current item is the page on screen.
        int current = ((ViewPager) detail.findViewById(R.id.view_pager)).getCurrentItem();
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof FeedItemDetailFragment && ((FeedItemDetailFragment) f).mPosition == current) {
                return (FeedItemDetailFragment) f;
            }
        }
        throw new AssertionError("no page " + current);
    }

    private static RecyclerView detailList(MyHereFeedDetailActivity detail) {
        return (RecyclerView) detailPage(detail).getView().findViewById(R.id.recycleview);
    }

    private static View detailRow(MyHereFeedDetailActivity detail, int position) throws Exception {
        // Unlike row, positions here go straight to the adapter: 0 is the post and later rows
        // follow it.
        return shown(detailList(detail), position);
    }

    /** Types into the detail page's input bar and taps send. */
    private static void send(FeedItemDetailFragment page, String text) {
        ((EditText) page.getView().findViewById(R.id.et_msg)).setText(text);
        page.getView().findViewById(R.id.btn_send).performClick();
    }

    private static int playIcon(RecyclerView list, int i) throws Exception {
        ImageView button = (ImageView) row(list, i).findViewById(R.id.play_pause_btn);
        // Reports which drawable resource the play button shows, so play and pause states can be
        // compared with R.drawable.play and R.drawable.pause.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** A finger pulls the view down, as to refresh. */
    private static void swipeDown(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        // The press starts a third of the way down the view, in its horizontal center.
        float y0 = at[1] + view.getHeight() / 3f;
        long down = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Ten moves, each 30 px lower and 10 ms later than the last, carry the finger 300 px down
        // before it lifts at 110 ms.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, y0 + 30 * i, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, y0 + 300, 0));
        for (int frame = 0; frame < 60; frame++) {
            // Sixty 16 ms steps advance the main looper by nearly a second, so the refresh
            // animation can run to its end.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }
}
