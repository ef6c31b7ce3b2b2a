/*
 * Robolectric tests that drive the campaign and research-channel screens against the backend that
 * AppDriver supplies, checking what each screen shows and what the backend records after taps.
 * Helpers create users, campaigns, channels and posts through the app's own manager calls, then
 * read rows out of the screens' ListViews by unwrapping header adapters. Static fields on several
 * screens carry state between screens and between tests, so freshStart resets them, and post()
 * sets the campaign and channel statics only for the duration of one call. logIn must come before
 * channel(), campaignId() or any screen start, because those read the logged-in user.
 */
package com.telvora.telvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvora.telvora.activity.ActivityAwardActivity;
import com.telvora.telvora.activity.ActivityInfoActivity;
import com.telvora.telvora.activity.ActivityInfoRequireActivity;
import com.telvora.telvora.activity.ActivityMainActivity;
import com.telvora.telvora.activity.ActivityPostsActivity;
import com.telvora.telvora.activity.ActivityUserListActivity;
import com.telvora.telvora.feed.FeedListFragment;
import com.telvora.telvora.feed.MyHereDetailActivity;
import com.telvora.telvora.feed.ShareActivity;
import com.telvora.telvora.manager.ActivityManager;
import com.telvora.telvora.manager.DBManager;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.ResearchManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ActivityListItemMod;
import com.telvora.telvora.navi.MyCameraActivity;
import com.telvora.telvora.navi.MyCameraFragment;
import com.telvora.telvora.post.AddTagActivity;
import com.telvora.telvora.post.PostActivity;
import com.telvora.telvora.post.PostPreActivity;
import com.telvora.telvora.research.ResearchAlbumActivity;
import com.telvora.telvora.research.ResearchDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import de.greenrobot.event.EventBus;

/** Campaigns ("activities") and research channels. */
@RunWith(RobolectricTestRunner.class)
public class CampaignResearchTest {
    /**
     * One day in seconds; campaign() adds it to the current epoch second to set the end time, so a
     * campaign made with DAY is still running during the test.
     */
    private static final long DAY = 86400;

    /** What a fresh start of the app sees: the statics that outlive a screen are at their first values. */
    @Before
    public void freshStart() throws Exception {
        AppDriver.backend();
        // An empty AID is the "no campaign" value that post() also restores, so a post made before
        // any campaign is opened goes into no campaign.
        ActivityMainActivity.AID = "";
        // A null CID likewise means no channel.
        ResearchDetailActivity.CID = null;
        // The feed fragment's statics are reset to their first values: no cached data, no pending
        // refresh and no remembered position (-1).
        FeedListFragment.feedData = null;
        FeedListFragment.needRefresh = false;
        FeedListFragment.currentPosition = -1;
        // Camera pictures are kept in statics, which the class keeps across tests; they are
        // cleared so that postFromCamera in one test cannot pick up an image from another.
        MyCameraFragment.resultPic = null;
        MyCameraFragment.compressedPic = null;
        // With greenrobot EventBus, getDefault() builds a new instance when defaultInstance is
        // null, so subscribers registered by screens from earlier tests are dropped.
        setStatic(EventBus.class, "defaultInstance", null);
        // The DAO objects are not public, so they are nulled by reflection; the next DBManager use
        // then finds them unset.
        setStatic(DBManager.class, "daoMaster", null);
        setStatic(DBManager.class, "daoSession", null);
    }

    // The campaign tab lists the stand-in's own campaigns; the running one's detail shows the info card,
    // which opens rules, requirement and prize.
    @Test
    public void theCampaignTabOpensTheDetailWhoseInfoLeadsToRulesRequirementAndPrize() throws Exception {
        // Logged in before the main screen starts so that it loads lists for this user; the
        // returned id is the author of the post below.
        String me = logIn("13800060001", "晨跑甲");
        MyHereDetailActivity main = (MyHereDetailActivity) AppDriver.start(new Intent(app(), MyHereDetailActivity.class));
        // The tab click queues a fragment transaction; idle(0) runs it so that
        // findFragmentByTag("tab2") can find the campaign fragment.
        main.findViewById(R.id.tab_activity).performClick();
        AppDriver.idle(0);
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("tab2")
                .getView().findViewById(R.id.listview);
        // The rows arrive asynchronously, so the test polls until the adapter holds at least one
        // row before searching it by name.
        AppDriver.until(() -> rows(list).getCount() > 0);
        int ended = campaignAt(list, "新年烟花");
        assertEquals("已结束", text(rows(list).getView(ended, null, list), R.id.tv_date));
        int at = campaignAt(list, "晨跑打卡");
        String aid = ((ActivityListItemMod) rows(list).getItem(at)).getId();
        // This post is the user's first in the campaign, and it meets the campaign's single
        // requirement, which the requirement screen later reports as "已满足".
        post(me, aid, null, "第一次晨跑");
        // getView is called again rather than reusing a row, so the view is built from the item as
        // it now stands.
        View row = rows(list).getView(at, null, list);
        assertEquals("还剩30天", text(row, R.id.tv_date));
        row.findViewById(R.id.iv_img).performClick();

        // next() returns the activity that the click started, as the screen would see it after the
        // transition.
        ActivityMainActivity detail = (ActivityMainActivity) AppDriver.next(main);
        AppDriver.until(() -> "晨跑打卡".equals(text(detail, R.id.tv_title)));
        // Opening the detail sets the static AID to this campaign's id.
        assertEquals(aid, ActivityMainActivity.AID);
        // Position 0 of the default tab is the info card that holds the description, judge method,
        // requirements and prizes.
        View info = tabRow(detail, 0);
        assertEquals("晨跑时拍一张照片，发到活动里", text(info, R.id.tv_desc));
        assertEquals("按作品热度评选", text(info, R.id.tv_judge_method));

        info.findViewById(R.id.judge_layout).performClick();
        Activity rules = AppDriver.next(detail);
        assertTrue(rules instanceof ActivityInfoActivity);
        assertEquals("每周一至周五", text(rules, R.id.tv_date));

        // The id is spelled "requirment" in the layout; the container holds one child view per
        // requirement.
        ViewGroup requirements = (ViewGroup) info.findViewById(R.id.requirment);
        assertEquals(1, requirements.getChildCount());
        requirements.getChildAt(0).performClick();
        Activity requirement = AppDriver.next(detail);
        assertTrue(requirement instanceof ActivityInfoRequireActivity);
        assertEquals("上传一张照片", text(requirement, R.id.tv_info));
        assertEquals("已满足", text(requirement, R.id.tv_state));

        ((ViewGroup) info.findViewById(R.id.award_list)).getChildAt(0).performClick();
        Activity award = AppDriver.next(detail);
        assertTrue(award instanceof ActivityAwardActivity);
        assertEquals("跑鞋一双", text(award, R.id.tv_award_name));
        // The prize screen lays out one image view per prize picture.
        assertEquals(1, ((ViewGroup) award.findViewById(R.id.img_container)).getChildCount());
    }

    // Join twice from the open campaign screen, after visiting a channel: the join button opens the
    // camera; each post made from there is in the campaign, none in the channel, and the detail says so.
    @Test
    public void joiningByPostingPutsThePostIntoTheCampaign() throws Exception {
        String me = logIn("13800060011", "参赛乙");
        // A campaign of its own keeps the post counts exact; it ends a day from now, so the join
        // button is live.
        String aid = campaign("街角光影", DAY);
        String cid = channel("城市夜色");
        // A channel screen is opened first, so the check below can show that campaign posts do not
        // land in the channel that was visited.
        openChannel(cid);
        ActivityMainActivity detail = openCampaign(aid, "街角光影");
        // A running campaign shows "参加活动" on the left toolbar button.
        assertEquals("参加活动", text(detail, R.id.toolbar_left_title));

        // Two joins, each through the camera, so the later count of participants is tested against
        // two posts by one person.
        for (String desc : new String[]{"傍晚的街角", "夜里的街角"}) {
            detail.findViewById(R.id.toolbar_left).performClick();
            // The camera is started for a result with request code 1 and isCanBack set; the test
            // starts it itself from the recorded intent.
            ShadowActivity.IntentForResult toCamera = shadowOf(detail).getNextStartedActivityForResult();
            assertEquals(1, toCamera.requestCode);
            assertTrue(toCamera.intent.getBooleanExtra("isCanBack", false));
            MyCameraActivity camera = (MyCameraActivity) AppDriver.start(toCamera.intent);
            PostActivity post = postFromCamera(camera, "光影", desc);
            // Result code 1 is what postFromCamera needs before it passes the results back up.
            assertEquals(1, shadowOf(post).getResultCode());
            // The camera's result reaches the detail only through receiveResult, and the detail
            // answers it with the success toast.
            returnResult(detail, camera);
            assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
        }

        header(detail).findViewById(R.id.tab_feed).performClick();
        // images() counts pictures across all feed rows, so 2 means both posts are shown.
        AppDriver.until(() -> images(detail) == 2);
        // The channel's posts are fetched straight from the backend; none may carry this user's
        // uid.
        JSONArray inChannel = AppDriver.call((l, e) -> new ResearchManager().getResearchDetailPosts(cid, me, null, 0, l, e))
                .getJSONArray("content");
        for (int i = 0; i < inChannel.length(); i++) {
            assertNotEquals(me, inChannel.getJSONObject(i).getString("uid"));
        }
        ActivityMainActivity again = openCampaign(aid, "街角光影");
        View info = tabRow(again, 0);
        // Two posts but one participant: the count is of people, not posts.
        assertEquals("参与活动的人 · 1", text(info, R.id.tv_participants_num));
        // Each participant avatar carries the user's id as its tag.
        assertEquals(me, ((ViewGroup) info.findViewById(R.id.part_contaniner)).getChildAt(0)
                .findViewById(R.id.common_friends_avatar).getTag());
    }

    // An ended campaign's join button only says so; nothing opens.
    @Test
    public void anEndedCampaignCannotBeJoined() throws Exception {
        logIn("13800060021", "迟到丙");
        // "新年烟花" is one of the backend's own campaigns and has already ended; its id is looked up
        // through the app's campaign list.
        ActivityMainActivity detail = openCampaign(campaignId("新年烟花"), "新年烟花");
        assertEquals("活动已结束", text(detail, R.id.toolbar_left_title));
        assertEquals("已结束", text(header(detail), R.id.tv_date));

        // For an ended campaign the join button shows a dialog instead of starting the camera.
        detail.findViewById(R.id.toolbar_left).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("活动已结束", ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        // After OK there must be no started activity left queued on the detail.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    // Follow the campaign (star), its star list shows the user; unfollow takes the user off it.
    @Test
    public void followingACampaignPutsTheUserOnItsStarListAndUnfollowingTakesThemOff() throws Exception {
        logIn("13800060031", "关注丁");
        String aid = campaign("春日花开", DAY);
        ActivityMainActivity detail = openCampaign(aid, "春日花开");
        // The right toolbar button reads "关注活动" before following and "已关注" after.
        assertEquals("关注活动", text(detail, R.id.toolbar_right_title));
        detail.findViewById(R.id.toolbar_right).performClick();
        // Following is an asynchronous request, so the title is polled until it changes.
        AppDriver.until(() -> "已关注".equals(text(detail, R.id.toolbar_right_title)));

        // A new detail is opened because the first one loaded its counts before the follow.
        ActivityMainActivity again = openCampaign(aid, "春日花开");
        View info = tabRow(again, 0);
        assertEquals("关注活动的人 · 1", text(info, R.id.tv_star_num));
        assertEquals(View.VISIBLE, info.findViewById(R.id.star_user_layout).getVisibility());
        info.findViewById(R.id.star_user_layout).performClick();
        ActivityUserListActivity stars = (ActivityUserListActivity) AppDriver.next(again);
        assertEquals("关注活动的人", text(stars, R.id.tv_title));
        ListView list = (ListView) stars.findViewById(R.id.my_recycler_view);
        AppDriver.until(() -> list.getAdapter().getCount() == 1);
        assertEquals("关注丁", text(list.getAdapter().getView(0, null, list), R.id.tv_uname));

        // Unfollowing goes through the first detail screen, which is still alive and now shows
        // "已关注".
        detail.findViewById(R.id.toolbar_right).performClick();
        AppDriver.until(() -> "关注活动".equals(text(detail, R.id.toolbar_right_title)));
        info = tabRow(openCampaign(aid, "春日花开"), 0);
        assertEquals("关注活动的人 · 0", text(info, R.id.tv_star_num));
        // With no followers the star-user row is hidden (GONE) instead of showing an empty list.
        assertEquals(View.GONE, info.findViewById(R.id.star_user_layout).getVisibility());
    }

    // The posts of followed users (card and their own screen) and the participants list.
    @Test
    public void followedUsersPostsAndParticipantsAreListed() throws Exception {
        // Each logIn replaces the stored user, so after three calls the viewer (the third user) is
        // the one logged in.
        String friend = logIn("13800060041", "跑友戊");
        String stranger = logIn("13800060042", "路人己");
        logIn("13800060043", "观众庚");
        String aid = campaign("夜跑", DAY);
        // post() takes the author's uid explicitly, so the friend and the stranger can post while
        // the viewer stays logged in.
        post(friend, aid, null, "戊的夜跑");
        post(stranger, aid, null, "己的夜跑");
        // The logged-in viewer follows only the friend, so the followed-posts card should hold one
        // post.
        follow(friend);

        ActivityMainActivity detail = openCampaign(aid, "夜跑");
        View info = tabRow(detail, 0);
        assertEquals(View.VISIBLE, info.findViewById(R.id.posts_layout).getVisibility());
        assertEquals("我关注的人的作品 · 1", text(info, R.id.tv_posts_title));
        ViewGroup followed = (ViewGroup) info.findViewById(R.id.post_list);
        assertEquals(1, followed.getChildCount());
        assertEquals("跑友戊", text(followed.getChildAt(0), R.id.tv_post_username));

        info.findViewById(R.id.posts_layout_title).performClick();
        ActivityPostsActivity posts = (ActivityPostsActivity) AppDriver.next(detail);
        RecyclerView recycler = (RecyclerView) posts.findViewById(R.id.my_recycler_view);
        AppDriver.until(() -> recycler.getAdapter().getItemCount() == 1);

        // The same info view obtained before the posts screen opened is read again; the
        // participants are the two authors, not the viewer.
        assertEquals("参与活动的人 · 2", text(info, R.id.tv_participants_num));
        info.findViewById(R.id.participants_layout).performClick();
        ActivityUserListActivity part = (ActivityUserListActivity) AppDriver.next(detail);
        assertEquals("参与活动的人", text(part, R.id.tv_title));
        ListView list = (ListView) part.findViewById(R.id.my_recycler_view);
        AppDriver.until(() -> list.getAdapter().getCount() == 2);
    }

    // Feed and rank tabs; "帮TA拉票" shares a post, which moves it up the rank. Sharing the campaign
    // hands it to the share screen.
    @Test
    public void feedAndRankTabsShowThePostsAndSharingAPostRaisesItsRank() throws Exception {
        // Two authors post in order and a third user, logged in last, does the sharing.
        String older = logIn("13800060051", "早起辛");
        String newer = logIn("13800060052", "晚到壬");
        String me = logIn("13800060053", "拉票癸");
        String aid = campaign("最美早餐", DAY);
        String olderPost = post(older, aid, null, "辛的早餐");
        post(newer, aid, null, "壬的早餐");

        ActivityMainActivity detail = openCampaign(aid, "最美早餐");
        header(detail).findViewById(R.id.tab_feed).performClick();
        AppDriver.until(() -> images(detail) == 2);
        // Once a page comes back empty, scrolling asks for no more.
        ListView feed = (ListView) detail.findViewById(R.id.listview);
        AbsListView.OnScrollListener scroll = shadowOf(feed).getOnScrollListener();
        scroll.onScroll(feed, 0, feed.getChildCount(), feed.getCount());
        AppDriver.until(() -> AppDriver.answered("getPostList"));
        scroll.onScroll(feed, 0, feed.getChildCount(), feed.getCount());
        assertTrue(AppDriver.answered("getPostList"));

        header(detail).findViewById(R.id.tab_rank).performClick();
        // The rank tab shows one row per post, so 2 rows means both posts are ranked.
        AppDriver.until(() -> tabRows(detail) == 2);
        View first = tabRow(detail, 0);
        assertEquals("排行榜", text(first, R.id.rank_top_title));
        assertEquals("晚到壬", text(first, R.id.tv_post_username));
        View second = tabRow(detail, 1);
        assertEquals("早起辛", text(second, R.id.tv_post_username));
        // Every rank row carries a "帮TA拉票" button that shares that post.
        assertEquals("帮TA拉票", text(second, R.id.btn_post_share));

        ImageView picture = (ImageView) second.findViewById(R.id.iv_img);
        // The share is tapped only after the row's picture has loaded as a BitmapDrawable.
        AppDriver.until(() -> picture.getDrawable() instanceof BitmapDrawable);
        second.findViewById(R.id.btn_post_share).performClick();
        ShareActivity share = (ShareActivity) AppDriver.next(detail);
        assertEquals(olderPost, share.getIntent().getStringExtra("id"));
        assertEquals(ShareActivity.SHARE_ACTIVITY_POST, share.getIntent().getIntExtra("type", -1));
        // onClickCircle is called directly with a null view, as the share screen's button handler.
        share.onClickCircle(null);

        // the share and the new rank request go out side by side: ask again until the share counts
        AppDriver.until(() -> {
            // Each poll taps the rank tab again, because one rank request may be answered before
            // the share has been counted.
            header(detail).findViewById(R.id.tab_rank).performClick();
            return "早起辛".equals(text(tabRow(detail, 0), R.id.tv_post_username));
        });
        // The top row's description shows its place, here "第1名".
        assertEquals("第1名", text(tabRow(detail, 0), R.id.tv_post_desc));

        ImageView cover = (ImageView) header(detail).findViewById(R.id.iv_bg);
        // Sharing the campaign waits for the header cover to load as a BitmapDrawable, as the post
        // share did.
        AppDriver.until(() -> cover.getDrawable() instanceof BitmapDrawable);
        detail.findViewById(R.id.share).performClick();
        Intent shareCampaign = shadowOf(detail).getNextStartedActivity();
        // The campaign share passes type SHARE_ACTIVITY with the campaign id, its name and the
        // logged-in user's id.
        assertEquals(ShareActivity.SHARE_ACTIVITY, shareCampaign.getIntExtra("type", -1));
        assertEquals(aid, shareCampaign.getStringExtra("id"));
        assertEquals("最美早餐", shareCampaign.getStringExtra("aname"));
        assertEquals(me, shareCampaign.getStringExtra("uid"));
    }

    // The channel tab lists the stand-in's own channels; a channel's detail shows its info and prize,
    // and stars, unstars and stars it again, and the list row follows.
    @Test
    public void theChannelTabOpensTheDetailWhichStarsUnstarsAndStarsAgain() throws Exception {
        String me = logIn("13800060061", "频道子");
        // The channel's id is found by its title among the channels recommended for the logged-in
        // user.
        String cid = channel("城市夜色");

        MyHereDetailActivity main = (MyHereDetailActivity) AppDriver.start(new Intent(app(), MyHereDetailActivity.class));
        ListView list = researchTab(main);
        // The row's channel_name differs from the title used for lookup; channelAt keeps only
        // channel rows, not hot rows.
        assertEquals("声音", text(rows(list).getView(channelAt(list, channel("声音日记")), null, list), R.id.channel_name));
        int at = channelAt(list, cid);
        View row = rows(list).getView(at, null, list);
        assertEquals("夜景", text(row, R.id.channel_name));
        row.findViewById(R.id.container).performClick();

        ResearchDetailActivity detail = (ResearchDetailActivity) AppDriver.next(main);
        AppDriver.until(() -> "夜景".equals(text(detail, R.id.channel_title)));
        assertEquals("拍下城市入夜后的街道和灯光", text(header(detail), R.id.channel_desc));
        assertEquals("频道说明", text(header(detail), R.id.info_title));
        assertEquals("微单相机", text(header(detail), R.id.prize_name));
        header(detail).findViewById(R.id.prize_item).performClick();
        ActivityAwardActivity award = (ActivityAwardActivity) AppDriver.next(detail);
        assertEquals(2, ((ViewGroup) award.findViewById(R.id.img_container)).getChildCount());
        assertEquals("关注", text(detail, R.id.toolbar_left_title));

        star(detail);
        // The backend's own answer for the channel detail now says starred.
        assertEquals(1, starred(me, cid));
        // The list row in the main screen, still alive underneath, has its item's isStarred
        // updated in place.
        assertEquals(1, ((JSONObject) rows(list).getItem(at)).getInt("isStarred"));

        // Unstarring is a plain tap with no confirmation dialog, unlike star().
        detail.findViewById(R.id.toolbar_left).performClick();
        AppDriver.until(() -> "关注".equals(text(detail, R.id.toolbar_left_title)));
        assertEquals(0, starred(me, cid));
        assertEquals(0, ((JSONObject) rows(list).getItem(at)).getInt("isStarred"));

        // Starring a second time has to work after the unstar, not only from the first state.
        star(detail);
        assertEquals(1, starred(me, cid));
    }

    // A new post in a channel reaches the open research list when 频道 is tapped again.
    @Test
    public void tappingTheChannelTabAgainShowsANewChannelPost() throws Exception {
        String me = logIn("13800060081", "刷新卯");
        String cid = channel("城市夜色");
        MyHereDetailActivity main = (MyHereDetailActivity) AppDriver.start(new Intent(app(), MyHereDetailActivity.class));
        ListView list = researchTab(main);
        // The post goes into the channel (no campaign) while the research list is already shown.
        String pid = post(me, "", cid, "路灯下的雨夜");
        // The open list does not pick up the new post on its own.
        assertFalse(hotPosts(list).contains(pid));

        main.findViewById(R.id.tab_research).performClick();
        // A second tap on the already selected 频道 tab reloads the list, and the new post then
        // shows among the hot rows.
        AppDriver.until(() -> hotPosts(list).contains(pid));
    }

    // A channel's posts and hot album; posting into it from its post button.
    @Test
    public void aChannelShowsItsPostsAndHotAlbumAndTakesANewPost() throws Exception {
        String author = logIn("13800060071", "摄影丑");
        String me = logIn("13800060072", "观众寅");
        // This channel is added to the backend directly, so it starts with no posts; its id comes
        // from the reply's "id".
        String cid = AppDriver.backend().channels().addChannel("花卉频道", "花卉", "花的照片").get("id").getAsString();
        String hot = post(author, "", cid, "一朵月季");
        // The viewer comments on the author's post before the channel opens; the hot album later
        // holds exactly that one post.
        AppDriver.call((l, e) -> new PostManager(app()).addComment(hot, me, "真好看", null, l, e));

        ResearchDetailActivity detail = openChannel(cid);
        AppDriver.until(() -> "共1件作品".equals(text(header(detail), R.id.header_title)));
        ListView posts = (ListView) detail.findViewById(R.id.channel_post_list);
        AppDriver.until(() -> rows(posts).getCount() == 1);
        // The header shows one thumbnail per hot post.
        assertEquals(1, ((ViewGroup) header(detail).findViewById(R.id.posts_img_container)).getChildCount());

        header(detail).findViewById(R.id.posts_more).performClick();
        ResearchAlbumActivity album = (ResearchAlbumActivity) AppDriver.next(detail);
        ListView albumRows = (ListView) album.findViewById(R.id.listview);
        AppDriver.until(() -> albumRows.getAdapter().getCount() == 1);

        // The right toolbar button of a channel posts a photo into it.
        assertEquals("发布照片", text(detail, R.id.toolbar_right_title));
        detail.findViewById(R.id.toolbar_right).performClick();
        MyCameraActivity camera = (MyCameraActivity) AppDriver.next(detail);
        assertTrue(camera.getIntent().getBooleanExtra("isCanBack", false));
        PostActivity post = postFromCamera(camera, "花", "一束向日葵");
        // A post made from a channel ends by starting the main screen rather than only returning a
        // result.
        assertEquals(MyHereDetailActivity.class.getName(),
                shadowOf(post).getNextStartedActivity().getComponent().getClassName());

        ResearchDetailActivity again = openChannel(cid);
        ListView newPosts = (ListView) again.findViewById(R.id.channel_post_list);
        // A new detail is opened and polled until both the list and the header count include the
        // new post.
        AppDriver.until(() -> rows(newPosts).getCount() == 2 && "共2件作品".equals(text(header(again), R.id.header_title)));
        // Row 0 is the newest post, which is the viewer's.
        JSONObject newest = (JSONObject) rows(newPosts).getItem(0);
        assertEquals("一束向日葵", newest.getString("desc"));
        assertEquals(me, newest.getString("uid"));
    }

    private static Application app() {
        // The Application that Robolectric made for this test run; the managers and intents are
        // built on it.
        return RuntimeEnvironment.getApplication();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // getDeclaredField finds private fields too but throws NoSuchFieldException when the name
        // is absent; the null receiver is what a static field needs.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Registers a user with the stand-in and stores it as the app does after a login: the register
     * reply's content (the stand-in's record of the new user) saved as the logged-in user.
     */
    private static String logIn(String tel, String uname) throws Exception {
        // register returns the new user's id; the backend's record of that user is then saved as
        // the logged-in user, as after a login.
        String id = AppDriver.register(tel, uname);
        new UserManager(app()).saveLoginedUserMod(AppDriver.backend().users().get(id).info.toString());
        return id;
    }

    /** The logged-in user follows oid, through the app's own follow call. */
    private static void follow(String oid) throws Exception {
        // The reference stays null until a callback runs, which is what the wait below polls for.
        final AtomicReference<Boolean> done = new AtomicReference<>();
        new UserManager(app()).follow(oid, new ResponseListener<Boolean>() {
            @Override
            public void onSuccess(int code, Boolean ok) {
                done.set(ok);
            }

            @Override
            public void onError(com.android.volley.VolleyError error) {
                // An error stores false, so the wait ends and the assertion fails at once instead
                // of polling on.
                done.set(false);
            }
        });
        AppDriver.until(() -> done.get() != null);
        // true only when the follow call succeeded with a true result.
        assertTrue(done.get());
    }

    /** Uploads a picture to the image host through the app's upload call; returns its key. */
    private static String upload() throws Exception {
        final AtomicReference<String> key = new AtomicReference<>();
        // A 64x48 green picture is written to a file and uploaded as an image.
        final File file = AppDriver.picture("campaign.jpg", 64, 48, Color.GREEN);
        // The completion callback sets the key; nothing else is read from the upload's reply.
        new PostManager(app()).getQiniuUploadToken(PostManager.IMAGE, file, (k, info, response) -> key.set(k));
        AppDriver.until(() -> key.get() != null);
        return key.get();
    }

    /** A post by uid made through the app's post call, into campaign aid ("" for none) and channel cid (or null). */
    private static String post(final String uid, String aid, String cid, final String desc) throws Exception {
        // The app's post call reads these statics to choose the campaign and channel, so they are
        // set just for this call.
        ActivityMainActivity.AID = aid;
        ResearchDetailActivity.CID = cid;
        try {
            // The image descriptor gives the same 64x48 size as the picture file, with an empty
            // "f" field.
            final JSONArray img = new JSONArray().put(new JSONObject().put("f", "").put("w", 64).put("h", 48));
            final File file = AppDriver.picture("campaign.jpg", 64, 48, Color.GREEN);
            JSONObject reply = AppDriver.call((l, e) -> new PostManager(app()).createPost(uid, file, img, desc,
                    new JSONArray(), l, e));
            // Only a reply code of 200 counts as a created post; its content's id is returned.
            assertEquals(200, reply.getInt("code"));
            return reply.getJSONObject("content").getString("id");
        } finally {
            // Restored in finally so that a failed post still leaves no campaign or channel set
            // for later posts.
            ActivityMainActivity.AID = "";
            ResearchDetailActivity.CID = null;
        }
    }

    /** A campaign of its own for a test that counts its posts, ending in the given seconds from now; returns its id. */
    private static String campaign(String name, long secondsLeft) throws Exception {
        // The end is an epoch second: System.currentTimeMillis()/1000 plus secondsLeft, so DAY
        // gives now+86400. The cover is a freshly uploaded key, and both the description and the
        // schedule texts are fixed.
        return AppDriver.backend().campaigns().addCampaign(name, upload(), name + "的说明", "每周一至周五",
                "按作品热度评选", System.currentTimeMillis() / 1000 + secondsLeft).get("id").getAsString();
    }

    /** The campaign's detail as the campaign list opens it (the list item in "data"), once loaded. */
    private static ActivityMainActivity openCampaign(String aid, String name) throws Exception {
        // Only the id and name are filled in; the detail loads everything else itself.
        ActivityListItemMod item = new ActivityListItemMod();
        item.setId(aid);
        item.setName(name);
        final ActivityMainActivity detail = (ActivityMainActivity) AppDriver.start(
                new Intent(app(), ActivityMainActivity.class).putExtra("data", item.toJsonString()));
        // Loaded means an adapter is set, the default tab has its single row and that row is the
        // info card (it has tv_desc).
        AppDriver.until(() -> ((ListView) detail.findViewById(R.id.listview)).getAdapter() != null
                && tabRows(detail) == 1 && tabRow(detail, 0).findViewById(R.id.tv_desc) != null);
        return detail;
    }

    /** The id of one of the stand-in's own campaigns, found by its name in the app's campaign list. */
    private static String campaignId(String name) throws Exception {
        final AtomicReference<List<ActivityListItemMod>> list = new AtomicReference<>();
        // The list is fetched for the logged-in user, so logIn must have run first.
        new ActivityManager(app()).getActivityList(new UserManager(app()).getLoginedUserMod().getId(),
                new ResponseListener<List<ActivityListItemMod>>() {
                    @Override
                    public void onSuccess(int code, List<ActivityListItemMod> items) {
                        list.set(items);
                    }

                    // An error leaves the list null, so the wait below keeps polling.
                    @Override
                    public void onError(com.android.volley.VolleyError error) {
                    }
                });
        AppDriver.until(() -> list.get() != null);
        for (ActivityListItemMod item : list.get()) {
            if (name.equals(item.getName())) {
                return item.getId();
            }
        }
        // No campaign with that name fails the test rather than returning null.
        throw new AssertionError("no campaign " + name);
    }

    /** The position of the channel list's channel row (not a hot row) of the channel. */
    private static int channelAt(ListView list, String cid) throws Exception {
        // Scans every row and keeps the last match; -1 means the channel has no channel row.
        int at = -1;
        for (int i = 0; i < rows(list).getCount(); i++) {
            JSONObject item = (JSONObject) rows(list).getItem(i);
            // View type 1 marks channel rows; hot rows (type 0) can carry the same id field and
            // are skipped.
            at = cid.equals(item.getString("id")) && rows(list).getItemViewType(i) == 1 ? i : at;
        }
        return at;
    }

    /** The ids of the posts in the research list's hot rows (while a refresh runs, the rows may be channels). */
    private static List<String> hotPosts(ListView list) throws Exception {
        List<String> ids = new ArrayList<>();
        // Hot rows come first, so the scan stops at the first row of another type.
        for (int i = 0; i < rows(list).getCount() && rows(list).getItemViewType(i) == 0; i++) {
            // optJSONArray gives null when a row has no posts array; the inner loop then adds
            // nothing.
            JSONArray posts = ((JSONObject) rows(list).getItem(i)).optJSONArray("posts");
            for (int j = 0; posts != null && j < posts.length(); j++) {
                ids.add(posts.getJSONObject(j).getString("id"));
            }
        }
        return ids;
    }

    /** The position of the campaign list's row of the named campaign. */
    private static int campaignAt(ListView list, String name) {
        // Keeps the last row whose name matches; -1 when none does.
        int at = -1;
        for (int i = 0; i < rows(list).getCount(); i++) {
            at = name.equals(((ActivityListItemMod) rows(list).getItem(i)).getName()) ? i : at;
        }
        return at;
    }

    /** The id of one of the stand-in's own channels, found by its title among the channels the app can follow. */
    private static String channel(String title) throws Exception {
        // Channels are looked up among those recommended for the logged-in user, so logIn comes
        // first.
        final String uid = new UserManager(app()).getLoginedUserMod().getId();
        JSONArray all = AppDriver.call((l, e) -> new ResearchManager().getRecommendChannels(uid, l, e))
                .getJSONArray("content");
        for (int i = 0; i < all.length(); i++) {
            if (title.equals(all.getJSONObject(i).getString("title"))) {
                return all.getJSONObject(i).getString("id");
            }
        }
        // An unknown title fails the test here.
        throw new AssertionError("no channel " + title);
    }

    /** The channel's detail as the channel list opens it. */
    private static ResearchDetailActivity openChannel(String cid) {
        // The extras match what the channel list passes: the channel id and isStarred 0.
        return (ResearchDetailActivity) AppDriver.start(new Intent(app(), ResearchDetailActivity.class)
                .putExtra("channelId", cid).putExtra("isStarred", 0));
    }

    /** Taps the channel's star button and confirms the dialog it shows. */
    private static void star(final ResearchDetailActivity detail) throws Exception {
        // The dialog before the tap is kept so the wait can tell the star dialog from an older
        // one.
        final Dialog before = ShadowDialog.getLatestDialog();
        detail.findViewById(R.id.toolbar_left).performClick();
        // The dialog is shown asynchronously; the wait needs a new dialog that is also showing.
        AppDriver.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms; the title then turns to "已关注" once the request returns.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.until(() -> "已关注".equals(text(detail, R.id.toolbar_left_title)));
    }

    /** isStarred of the channel for the user, as the stand-in answers the channel's detail. */
    private static int starred(final String uid, final String cid) throws Exception {
        // Reads isStarred from the backend's channel-detail answer: 1 starred, 0 not.
        return AppDriver.call((l, e) -> new ResearchManager().getResearchDetailTop(cid, uid, l, e))
                .getJSONObject("content").getInt("isStarred");
    }

    /**
     * From the camera a screen opened: take a picture, tag it, describe it and send it. The results go back
     * up the way they came (post -> pre-post -> camera). Returns the finished post screen.
     */
    private static PostActivity postFromCamera(MyCameraActivity camera, String tagText, String desc) throws Exception {
        // After the capture, idle(0) lets the picture handling run before the next started screen
        // is taken.
        camera.findViewById(R.id.captureButton).performClick();
        AppDriver.idle(0);
        AppDriver.next(camera); // the editor hands the picture back as it is
        AppDriver.idle(0);
        PostPreActivity pre = (PostPreActivity) AppDriver.next(camera);
        // Tags are added through their own screen, whose result is passed back to the pre-post
        // screen by hand.
        pre.onClickAddTag(null);
        AddTagActivity tags = (AddTagActivity) AppDriver.next(pre);
        EditText tag = (EditText) tags.findViewById(R.id.search_view);
        tag.setText(tagText);
        // The send action turns the typed text into a tag before save.
        tag.onEditorAction(EditorInfo.IME_ACTION_SEND);
        tags.onClickSave(null);
        returnResult(pre, tags);
        // Next opens the post screen with the picture and tag.
        pre.findViewById(R.id.text_next).performClick();

        PostActivity post = (PostActivity) AppDriver.next(pre);
        EditText text = (EditText) post.findViewById(R.id.content);
        text.requestFocus();
        shadowOf(post).setCurrentFocus(text); // the person is typing in it
        text.setText(desc);
        // post() is called directly with a null view; the wait below lasts until the screen
        // finishes.
        post.post(null);
        AppDriver.until(post::isFinishing);
        // Only result code 1 is passed back through the pre-post screen to the camera; any other
        // result stops here.
        if (shadowOf(post).getResultCode() == 1) {
            returnResult(pre, post);
            returnResult(camera, pre);
        }
        // The finished post screen is returned so that callers can check its result code or what
        // it started.
        return post;
    }

    /** Hands the finished child's result to the activity that started it for a result. */
    private static void returnResult(Activity parent, Activity child) {
        // A result can only be taken from a child that has finished.
        assertTrue(child.isFinishing());
        ShadowActivity shadow = shadowOf(child);
        // The child's intent lets Robolectric match the result to the request code the parent
        // used.
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Taps 频道 on the main screen and returns the research list once it has loaded. */
    private static ListView researchTab(MyHereDetailActivity main) throws Exception {
        // idle(0) lets the tab's fragment transaction run before "tab1" is looked up.
        main.findViewById(R.id.tab_research).performClick();
        AppDriver.idle(0);
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("tab1")
                .getView().findViewById(R.id.research_list);
        // The list is loaded once its adapter is set.
        AppDriver.until(() -> list.getAdapter() != null);
        return list;
    }

    /** The list's own rows, without its header and footer. */
    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // With a header or footer the ListView wraps its adapter; the wrapped one has only data
        // rows, counted from 0.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The header of the screen's list (campaign tabs, channel top). */
    private static View header(Activity screen) {
        // Campaign details and channel details use different list ids; both put their header at
        // position 0 of the full adapter.
        ListView list = (ListView) screen.findViewById(screen instanceof ActivityMainActivity ? R.id.listview
                : R.id.channel_post_list);
        // A new header view is built on each call, so it shows the current state.
        return list.getAdapter().getView(0, null, list);
    }

    private static int tabRows(ActivityMainActivity detail) {
        // Counts the data rows of the campaign's current tab, without the header.
        return rows((ListView) detail.findViewById(R.id.listview)).getCount();
    }

    /** The row of the campaign's current tab at the position. */
    private static View tabRow(ActivityMainActivity detail, int position) {
        ListView list = (ListView) detail.findViewById(R.id.listview);
        // A new row view is built from the current item on each call.
        return rows(list).getView(position, null, list);
    }

    /** The pictures laid out in the feed tab's rows. */
    private static int images(ActivityMainActivity detail) {
        int n = 0;
        for (int i = 0; i < tabRows(detail); i++) {
            View row = tabRow(detail, i);
            // Feed rows hold their pictures as children, so the child counts are added up; a row
            // that is not a ViewGroup adds 0.
            n += row instanceof ViewGroup ? ((ViewGroup) row).getChildCount() : 0;
        }
        return n;
    }

    private static String text(Activity screen, int id) {
        // Searches the whole window, toolbar included.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // A row may itself be the TextView, so its own id is checked before searching below it.
        TextView view = (TextView) (root.getId() == id ? root : root.findViewById(id));
        // A missing view gives null, so a polled "x".equals(text(...)) is false instead of
        // throwing.
        return view == null ? null : view.getText().toString();
    }
}
