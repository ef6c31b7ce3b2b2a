/*
 * Robolectric tests that drive the posting screens end to end against a StubServer backend: photo
 * posts from the camera or album, voice posts, the location and tag screens, and the feel
 * pictures. Each test logs a user in, starts a screen, and follows the activities each one
 * launches with AppDriver.next. Where a child screen was started for a result, the test hands its
 * result back with returnResult. The test then reads the stored post or user from the backend or
 * through the app's managers. The helpers act out what a person or device would do: focusing a
 * field, filling the recorder's file, answering a dialog.
 */
package com.telvora.telvora;

import static com.telvora.telvora.AppDriver.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.telvora.telvora.activity.ActivityMainActivity;
import com.telvora.telvora.feed.FeedListFragment;
import com.telvora.telvora.feed.MyHereDetailActivity;
import com.telvora.telvora.manager.FeedManager;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.navi.MyCameraActivity;
import com.telvora.telvora.navi.MyCameraFragment;
import com.telvora.telvora.post.AddTagActivity;
import com.telvora.telvora.post.ChooseLocationActivity;
import com.telvora.telvora.post.PostActivity;
import com.telvora.telvora.post.PostPreActivity;
import com.telvora.telvora.post.PostVoiceActivity;
import com.telvora.telvora.research.ResearchDetailActivity;
import com.telvora.telvora.setfeel.ConfirmSetFeelActivity;
import com.telvora.telvora.setfeel.NaviSetFeelActivity;
import com.telvora.telvora.setfeel.NaviSetFeelFragment;
import com.telvora.telvora.setfeel.SetFeelActivity;
import com.telvora.telvora.setfeel.SetFeelFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import stub.server.StubServer;

/** Photo and voice posts, location, tags, the "feel" pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostingTest {

    /** The app's static state as a fresh start sees it (it outlives a test in one JVM). */
    @Before
    public void freshStart() {
        // A null CID means no channel is preset; the album test sets one on purpose and expects
        // the chooser to clear it.
        ResearchDetailActivity.CID = null;
        ActivityMainActivity.AID = "";
        FeedListFragment.feedData = null;
        // Starting false makes the first test's check that posting sets it true meaningful.
        FeedListFragment.needRefresh = false;
        FeedListFragment.currentPosition = -1;
        // The camera and feel fragments keep their pictures in static fields, so a bitmap left by
        // an earlier test could satisfy a later assertShows or width check.
        MyCameraFragment.resultPic = null;
        MyCameraFragment.compressedPic = null;
        SetFeelFragment.resultPic = null;
        NaviSetFeelFragment.resultPic = null;
        // Saving a copy to the public Pictures directory, in the album and feel tests, expects
        // external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // New post (opened as the feed's button does) -> channel -> camera -> editor -> pre-post
    // (a tag) -> post -> back to the main screen with its feed marked for reloading; the feed
    // (Feed/getFeedList) has the post in the channel, with the uploaded picture.
    @Test
    public void aPhotoPostGoesIntoTheChosenChannelAndShowsInTheFeed() throws Exception {
        // The backend handle is kept to add a channel now and to read the uploaded picture bytes
        // at the end.
        StubServer backend = AppDriver.backend();
        String uid = logIn("13800030001", "拍照君");
        // The channel is added before the chooser opens, so its list load includes it; the id is
        // kept to compare with the stored post's channelId.
        String channelId = backend.channels().addChannel("街拍频道", "街拍", "街头的照片").get("id").getAsString();

        ChoosePostChannelActivity choose = (ChoosePostChannelActivity) AppDriver.start(
                new Intent(app(), ChoosePostChannelActivity.class));
        ListView channels = (ListView) choose.findViewById(R.id.data);
        // More than one row means a channel has loaded, because row 0 is the "no channel" entry
        // the album test finds checked by default.
        AppDriver.until(() -> channels.getAdapter().getCount() > 1);
        View row = row(channels, android.R.id.text1, "街拍频道");
        // The position comes from getPositionForView so the click selects exactly the row found by
        // its text, as a tap would.
        channels.performItemClick(row, channels.getPositionForView(row), 0);
        choose.onClickPhoto(null);

        // AppDriver.next returns the activity that the given one started last, here the camera
        // launched by the photo choice.
        MyCameraActivity camera = (MyCameraActivity) AppDriver.next(choose);
        camera.findViewById(R.id.captureButton).performClick();
        // Idling lets the capture's queued work finish before the editor intent is looked for.
        AppDriver.idle(0);
        AppDriver.next(camera); // the editor hands the picture back as it is
        AppDriver.idle(0);
        // The pre-post screen is started from the camera screen, not from the editor, so it is
        // taken from camera again.
        PostPreActivity pre = (PostPreActivity) AppDriver.next(camera);
        // assertSame checks that the background shows the very bitmap held in compressedPic, not a
        // copy.
        assertShows(pre.findViewById(R.id.bg), MyCameraFragment.compressedPic);

        addTags(pre, "街头");
        pre.findViewById(R.id.text_next).performClick();

        PostActivity post = (PostActivity) AppDriver.next(pre);
        EditText desc = (EditText) post.findViewById(R.id.content);
        // The field is focused before text is set, because the post screen reads the focused field
        // (see focus).
        focus(post, desc);
        desc.setText("第一张街拍");
        post.post(null);
        // The activity finishes only after the post is sent, so waiting here lets the feed read
        // below see it.
        AppDriver.until(post::isFinishing);
        Intent back = shadowOf(post).getNextStartedActivity();
        assertEquals(MyHereDetailActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP brings back the existing main screen instead of stacking a new one on the
        // posting screens.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(FeedListFragment.needRefresh);

        // find returns null when no item has this description, and the next line then fails with a
        // NullPointerException.
        JSONObject shown = find(feed(uid), "第一张街拍");
        assertEquals(uid, shown.getString("uid"));
        assertEquals(channelId, shown.getString("channelId"));
        assertEquals("街头", shown.getJSONArray("tag").getJSONObject(0).getString("content"));
        JSONObject img = shown.getJSONArray("img").getJSONObject(0);
        // The stored size and the decoded upload are both checked, so the picture is uploaded at
        // the recorded 1920 width.
        assertEquals(1920, img.getInt("w"));
        assertEquals(1440, img.getInt("h"));
        byte[] uploaded = backend.images().get(img.getString("f"));
        Bitmap picture = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(1920, picture.getWidth());
    }

    // The album instead of the camera, "no channel" clears a channel left from an earlier
    // screen, "next" stays shut until there is a tag, and the switch keeps a copy in the album.
    @Test
    public void anAlbumPhotoWithoutChannelHasNoChannelAndNeedsATagFirst() throws Exception {
        StubServer backend = AppDriver.backend();
        String uid = logIn("13800030002", "相册君");
        // CID is set as if a channel screen had been open before posting began.
        ResearchDetailActivity.CID = backend.channels().addChannel("旧频道", "旧", "看过的频道").get("id").getAsString();

        ChoosePostChannelActivity choose = (ChoosePostChannelActivity) AppDriver.start(
                new Intent(app(), ChoosePostChannelActivity.class));
        ListView channels = (ListView) choose.findViewById(R.id.data);
        AppDriver.until(() -> channels.getAdapter().getCount() > 1);
        // With a preset CID the chooser still checks row 0, the "no channel" row.
        assertEquals(0, channels.getCheckedItemPosition());
        choose.onClickPhoto(null);
        // Choosing photo with row 0 checked clears the preset channel to null.
        assertNull(ResearchDetailActivity.CID);

        MyCameraActivity camera = (MyCameraActivity) AppDriver.next(choose);
        camera.findViewById(R.id.albumButton).performClick();
        // The album screen is started first; after idling, the editor is started from the camera
        // screen too.
        AppDriver.next(camera); // the album picks its picture
        AppDriver.idle(0);
        AppDriver.next(camera); // the editor
        AppDriver.idle(0);
        PostPreActivity pre = (PostPreActivity) AppDriver.next(camera);
        // The album picture is 640 wide, which the stored post and the saved copy must match.
        assertEquals(640, MyCameraFragment.resultPic.getWidth());

        TextView next = (TextView) pre.findViewById(R.id.text_next);
        next.performClick();
        // With no tag yet, "next" starts nothing and keeps the colour it has while shut; the first
        // tag turns it white.
        assertNull(shadowOf(pre).getNextStartedActivity());
        assertEquals(Color.parseColor("#9B9B9B"), next.getCurrentTextColor());
        addTags(pre, "相册");
        assertEquals(Color.WHITE, next.getCurrentTextColor());
        next.performClick();

        PostActivity post = (PostActivity) AppDriver.next(pre);
        // Toggling sw_save on asks the post screen to keep a copy of the picture in the album.
        post.findViewById(R.id.sw_save).performClick();
        EditText desc = (EditText) post.findViewById(R.id.content);
        focus(post, desc);
        desc.setText("相册里的一张");
        post.post(null);
        AppDriver.until(post::isFinishing);

        JSONObject stored = find(feed(uid), "相册里的一张");
        // The post has no channelId key at all, rather than an empty value.
        assertFalse(stored.has("channelId"));
        assertEquals(640, stored.getJSONArray("img").getJSONObject(0).getInt("w"));
        Intent scan = null;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            // The loop keeps the last media-scanner broadcast; if none was sent, scan stays null
            // and the next line throws.
            scan = Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction()) ? sent : scan;
        }
        File saved = new File(scan.getData().getPath());
        // The copy is written to the Young folder inside the public Pictures directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Young"),
                saved.getParentFile());
        assertEquals(640, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    // Colour, record, play back, publish through the pre-post screen.
    @Test
    public void aRecordedVoiceClipIsPlayedColouredAndPublished() throws Exception {
        StubServer backend = AppDriver.backend();
        String uid = logIn("13800030003", "声音君");
        ChoosePostChannelActivity choose = (ChoosePostChannelActivity) AppDriver.start(
                new Intent(app(), ChoosePostChannelActivity.class));
        choose.onClickVoice(null);
        PostVoiceActivity voice = (PostVoiceActivity) AppDriver.next(choose);

        // Picking the lan colour sets the record wave background to #90B0EB, which later carries
        // to the pre-post screen, the feed row, and colorImg "color6".
        voice.findViewById(R.id.lan).performClick();
        assertEquals(Color.parseColor("#90B0EB"), background(voice.findViewById(R.id.record_wave_bg)));
        // record returns the bytes it wrote, so the upload can be compared byte for byte below.
        byte[] sound = record(voice, 3000);
        // A 3000 ms recording shows as 00:03.
        assertEquals("00:03", text(voice, R.id.max_record_time));
        String clip = clip(voice).getPath();
        // The shadow media player is given a 3000 ms duration and no preparation delay for this
        // clip path, so playing it has something to report.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
        voice.findViewById(R.id.record_play_pause_btn).performClick();
        // Idling 3500 ms runs past the 3000 ms duration, so playback completes before posting.
        AppDriver.idle(3500);
        voice.findViewById(R.id.post_record).performClick();

        PostPreActivity pre = (PostPreActivity) AppDriver.next(voice);
        assertEquals("00:03", text(pre, R.id.voice_time));
        assertEquals(Color.parseColor("#90B0EB"), background(pre.findViewById(R.id.container_bg)));
        addTags(pre, "歌声");
        pre.findViewById(R.id.text_next).performClick();
        PostActivity post = (PostActivity) AppDriver.next(pre);
        assertEquals("00:03", text(post, R.id.record_time));
        EditText desc = (EditText) post.findViewById(R.id.content);
        focus(post, desc);
        desc.setText("清晨的歌");
        post.post(null);
        AppDriver.until(post::isFinishing);
        // the main screen's feed shows the voice row on the chosen colour's art
        RecyclerView rows = (RecyclerView) AppDriver.next(post).findViewById(R.id.feed_recycle);
        AppDriver.until(() -> rowImage(rows, 1) instanceof BitmapDrawable);
        // The voice row's picture is drawn in the chosen colour, checked at its top-left pixel.
        assertEquals(Color.parseColor("#90B0EB"), ((BitmapDrawable) rowImage(rows, 1)).getBitmap().getPixel(0, 0));

        JSONObject stored = find(feed(uid), "清晨的歌");
        assertEquals("Voice", stored.getString("postType"));
        assertEquals("color6", stored.getString("colorImg"));
        JSONObject stand = stored.getJSONObject("voice");
        // The length is stored in whole seconds: 3000 ms gives 3.
        assertEquals(3, stand.getInt("length"));
        // The uploaded file equals the written bytes exactly, so the clip is sent unchanged.
        assertArrayEquals(sound, backend.images().get(stand.getString("url")));
        assertEquals("歌声", stored.getJSONArray("tag").getJSONObject(0).getString("content"));
    }

    // Nothing to post before a recording; re-record and discard ask first; a clip never
    // played is measured by the pre-post screen (at least one second); cancel deletes the clip.
    @Test
    public void theVoiceScreenAsksBeforeLosingAClipAndMeasuresAnUnplayedOne() throws Exception {
        logIn("13800030004", "录音君");
        // The voice screen is started directly, without the channel chooser.
        PostVoiceActivity voice = (PostVoiceActivity) AppDriver.start(new Intent(app(), PostVoiceActivity.class));
        voice.findViewById(R.id.post_record).performClick();
        // Before any recording, "post" starts nothing.
        assertNull(shadowOf(voice).getNextStartedActivity());

        record(voice, 2000);
        voice.findViewById(R.id.record_btn).performClick();
        // Tapping record on an existing clip asks first; the negative answer keeps the clip.
        answer("确定重新录制声音?", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(clip(voice).exists());
        voice.findViewById(R.id.record_refresh_btn).performClick();
        answer("确定放弃已录制声音?", AlertDialog.BUTTON_POSITIVE);
        // Discarding deletes the clip file and resets the time label to the 10:00 maximum.
        assertFalse(clip(voice).exists());
        assertEquals("10:00", text(voice, R.id.max_record_time));
        voice.findViewById(R.id.post_record).performClick();
        assertNull(shadowOf(voice).getNextStartedActivity());

        record(voice, 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip(voice).getPath()),
                new ShadowMediaPlayer.MediaInfo(600, 0));
        voice.findViewById(R.id.post_record).performClick();
        Intent toPre = shadowOf(voice).getNextStartedActivity();
        // An unplayed clip is passed with voiceTime 0, and with no colour picked the colour index
        // is 4.
        assertEquals(0, toPre.getLongExtra("voiceTime", -1));
        assertEquals(4, toPre.getIntExtra("voiceColorIndex", -1));
        // Started from that intent, the pre-post screen measures the clip itself, and 600 ms shows
        // as 00:01, the one-second minimum.
        assertEquals("00:01", text(AppDriver.start(toPre), R.id.voice_time));

        voice.findViewById(R.id.cancel_record).performClick();
        answer("确定放弃已录制声音?", AlertDialog.BUTTON_POSITIVE);
        // Cancel with the positive answer both finishes the screen and deletes the clip.
        assertTrue(voice.isFinishing());
        assertFalse(clip(voice).exists());
    }

    // The device is at the set location; the chooser offers the places near it, nearest
    // first, a search those whose name holds the word (a far one is not found); the one tapped goes
    // on the post as its venue.
    @Test
    public void aPlaceFoundNearTheSetLocationIsThePostsVenue() throws Exception {
        String uid = logIn("13800030005", "地点君");
        // Both fragment pictures are set to one 64×48 bitmap, so the pre-post screen has a picture
        // without the camera flow.
        MyCameraFragment.resultPic = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888); // as the editor leaves it
        MyCameraFragment.compressedPic = MyCameraFragment.resultPic;
        // The property holds latitude, longitude and city, comma-separated, for the location
        // lookup to read.
        System.setProperty("stub.location", "31.2304,121.4737,上海市");
        try {
            PostPreActivity pre = (PostPreActivity) AppDriver.start(new Intent(app(), PostPreActivity.class));
            // Idling lets the pre-post screen's start-up work settle before the chooser opens.
            AppDriver.idle(0);
            pre.onClickAddLocation(null);
            ChooseLocationActivity choose = (ChooseLocationActivity) AppDriver.next(pre);
            ListView places = (ListView) choose.findViewById(R.id.data);
            // The three nearby places appear nearest first.
            assertEquals(Arrays.asList("人民广场", "上海博物馆", "南京路咖啡馆"), poiNames(places));
            EditText search = (EditText) choose.findViewById(R.id.search_view);
            search.setText("外滩");
            AppDriver.idle(0);
            // After a search for a word that only a far place's name holds, the list still counts
            // three entries.
            assertEquals(3, count(places));
            search.setText("咖啡");
            AppDriver.idle(0);
            // A word held by one nearby name narrows the list to that place.
            assertEquals(Arrays.asList("南京路咖啡馆"), poiNames(places));
            View row = row(places, R.id.title, "南京路咖啡馆");
            places.performItemClick(row, places.getPositionForView(row), 0);
            // The chooser was started for a result, so the chosen place reaches the pre-post
            // screen through returnResult.
            returnResult(pre, choose);
            // The chosen venue appears in the tag cloud beside any normal tags.
            assertEquals(Arrays.asList("南京路咖啡馆"), AppDriver.tagTexts((ViewGroup) pre.findViewById(R.id.tag_cloud)));

            pre.findViewById(R.id.text_next).performClick();
            PostActivity post = (PostActivity) AppDriver.next(pre);
            // The description is left empty, so the post is found below as the feed's first item
            // rather than by description.
            focus(post, post.findViewById(R.id.content));
            post.post(null);
            AppDriver.until(post::isFinishing);
        } finally {
            // Clearing in finally keeps the property from reaching later tests even when an
            // assertion fails.
            System.clearProperty("stub.location");
        }
        JSONObject venue = feed(uid).getJSONObject(0).getJSONArray("tag").getJSONObject(0);
        assertEquals("venue", venue.getString("type"));
        assertEquals("p103", venue.getJSONObject("venue").getString("poiId"));
        // The venue keeps the place's own latitude, 31.2354, not the device's 31.2304, compared
        // with a 1e-9 tolerance.
        assertEquals(31.2354, venue.getJSONObject("venue").getJSONObject("poiLoc").getDouble("lat"), 1e-9);
    }

    // The typed text with its counter, suggestions from SysFunc/searchTag (an earlier post's
    // tag and a profile tag), a typed tag; saved, they show on the pre-post screen.
    @Test
    public void aSuggestedAndATypedTagGoOnThePost() throws Exception {
        String uid = logIn("13800030006", "标签君");
        File photo = new File(app().getCacheDir(), "earlier.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        JSONArray earlier = new JSONArray().put(new JSONObject().put("content", "咖啡拉花").put("type", "normal"));
        JSONArray img = new JSONArray().put(new JSONObject().put("w", 60).put("h", 40));
        // AppDriver.call waits for the listener; this earlier post's tag is what the search should
        // suggest.
        AppDriver.call((l, e) -> new PostManager(app()).createPost(uid, photo, img, "拉花", earlier, l, e));
        final AtomicReference<Integer> added = new AtomicReference<>();
        new UserManager(app()).addSelfTag(new JSONArray().put(new JSONObject().put("content", "咖啡豆")),
                new ResponseListener<String>() {
                    @Override
                    public void onSuccess(int code, String s) {
                        // The callback stores the reply code, or -1 on error, so the wait below
                        // ends in either case.
                        added.set(code);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        added.set(-1);
                    }
                });
        AppDriver.until(() -> added.get() != null);

        // The pre-post screen is started with no picture; only its tag flow is used.
        PostPreActivity pre = (PostPreActivity) AppDriver.start(new Intent(app(), PostPreActivity.class));
        pre.onClickAddTag(null);
        AddTagActivity tags = (AddTagActivity) AppDriver.next(pre);
        EditText field = (EditText) tags.findViewById(R.id.search_view);
        ListView list = (ListView) tags.findViewById(R.id.data);
        field.setText("咖啡");
        // Suggestions arrive from the server after typing, so the test waits until all three rows
        // exist.
        AppDriver.until(() -> list.getAdapter().getCount() > 2);
        // The typed text itself comes first, then the earlier post's tag, then the profile tag.
        assertEquals(Arrays.asList("咖啡", "咖啡拉花", "咖啡豆"), Arrays.asList(list.getAdapter().getItem(0),
                list.getAdapter().getItem(1), list.getAdapter().getItem(2)));
        // The counter shows characters used out of ten: "咖啡" is 2 of 10.
        assertEquals("2/10", ((TextView) row(list, R.id.title, "咖啡").findViewById(R.id.tv_count)).getText().toString());
        View suggestion = row(list, R.id.title, "咖啡拉花");
        list.performItemClick(suggestion, list.getPositionForView(suggestion), 0);
        // Picking a suggestion adds it as a tag and empties the field.
        assertEquals("", field.getText().toString());
        field.setText("手冲");
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(Arrays.asList("咖啡拉花", "手冲"), AppDriver.tagTexts((ViewGroup) tags.findViewById(R.id.tag_cloud)));
        tags.onClickSave(null);
        returnResult(pre, tags);

        ViewGroup cloud = (ViewGroup) pre.findViewById(R.id.tag_cloud);
        assertEquals(Arrays.asList("咖啡拉花", "手冲"), AppDriver.tagTexts(cloud));
        // text_info is hidden once the cloud holds tags.
        assertEquals(View.GONE, pre.findViewById(R.id.text_info).getVisibility());
        AppDriver.tagViews(cloud).get(0).performClick();
        // Tapping a tag asks before deleting it; the positive answer removes it.
        answer("您确定要删除这个标签吗？", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("手冲"), AppDriver.tagTexts(cloud));
        pre.findViewById(R.id.text_next).performClick();
        assertEquals("[{\"content\":\"手冲\",\"type\":\"normal\"}]",
                shadowOf(pre).getNextStartedActivity().getStringExtra("tags"));
    }

    // At most 10 Chinese characters, no duplicate of a new or an earlier tag, blanks are
    // ignored, backspace on an empty field marks then removes the last tag, back asks to save.
    @Test
    public void tagsOverTenCharactersOrTwiceAreRefusedAndBackspaceRemovesTheLast() throws Exception {
        logIn("13800030007", "规则君");
        AddTagActivity tags = (AddTagActivity) AppDriver.start(new Intent(app(), AddTagActivity.class)
                .putExtra("tags", "[{\"content\":\"旧标签\",\"type\":\"normal\"}]"));
        EditText field = (EditText) tags.findViewById(R.id.search_view);
        ListView list = (ListView) tags.findViewById(R.id.data);
        ViewGroup cloud = (ViewGroup) tags.findViewById(R.id.tag_cloud);

        field.setText("一二三四五六七八九十壹");
        TextView counter = (TextView) row(list, R.id.title, "一二三四五六七八九十壹").findViewById(R.id.tv_count);
        // Eleven characters show as 11/10, in red.
        assertEquals("11/10", counter.getText().toString());
        assertEquals(tags.getResources().getColor(R.color.red), counter.getCurrentTextColor());
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Sending more than ten characters is refused with a toast and adds no tag.
        assertEquals("请输入不超过10个汉字~", ShadowToast.getTextOfLatestToast());
        field.setText("一二三四五六七八九十");
        // Exactly ten characters are accepted.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        for (String again : new String[]{"一二三四五六七八九十", "旧标签"}) {
            field.setText(again);
            field.onEditorAction(EditorInfo.IME_ACTION_SEND);
            // A repeat of a tag added here and a repeat of the earlier tag are both refused with
            // the same toast.
            assertEquals("您已经添加过此标签~", ShadowToast.getTextOfLatestToast());
        }
        field.setText("   ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        field.setText("abc");
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Blanks add nothing and Latin letters are accepted; the cloud shows only the tags added
        // here, not the earlier one.
        assertEquals(Arrays.asList("一二三四五六七八九十", "abc"), AppDriver.tagTexts(cloud));

        KeyEvent backspace = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        field.dispatchKeyEvent(backspace);
        TextView last = (TextView) AppDriver.tagViews(cloud).get(1).findViewById(R.id.content);
        // On an empty field the first backspace marks the last tag, shown by its text turning
        // white.
        assertEquals(Color.WHITE, last.getCurrentTextColor());
        field.dispatchKeyEvent(backspace);
        // A second backspace removes the marked tag.
        assertEquals(Arrays.asList("一二三四五六七八九十"), AppDriver.tagTexts(cloud));

        tags.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("保存本次编辑？", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) ask).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(0);
        assertTrue(tags.isFinishing());
        // Declining to save finishes the screen with RESULT_CANCELED, so the caller keeps its old
        // tags.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tags).getResultCode());
    }

    // From the chat's "add feel": pick a slot, take the picture, confirm; it is uploaded and
    // the stand-in and the stored user hold it as that feel.
    @Test
    public void aFeelPictureIsTakenConfirmedUploadedAndStored() throws Exception {
        StubServer backend = AppDriver.backend();
        String uid = logIn("13800030008", "表情君");
        SetFeelActivity setFeel = (SetFeelActivity) AppDriver.start(new Intent(app(), SetFeelActivity.class));
        // The screen opens on the first feel; tapping kiss switches the preview to that slot.
        assertEquals("开心", text(setFeel, R.id.preview_name));
        setFeel.findViewById(R.id.kiss).performClick();
        assertEquals("亲亲", text(setFeel, R.id.preview_name));

        setFeel.findViewById(R.id.captureButton).performClick();
        AppDriver.idle(0);
        ConfirmSetFeelActivity confirm = (ConfirmSetFeelActivity) AppDriver.next(setFeel);
        // The confirm screen shows the feel that was selected.
        assertEquals("亲亲", text(confirm, R.id.feel_name));
        confirm.clickConfirm(null);
        returnResult(setFeel, confirm);

        // The upload runs after the result comes back, so the test waits until slot 2 holds a
        // picture key.
        AppDriver.until(() -> !feel(backend, uid, 2).isEmpty());
        String key = feel(backend, uid, 2);
        byte[] uploaded = backend.images().get(key);
        // The uploaded feel picture is 360 wide.
        assertEquals(360, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
        // Result code 1 is set only once the save finishes, which is why it is awaited.
        AppDriver.until(() -> shadowOf(setFeel).getResultCode() == 1);
        // The locally stored logged-in user holds the same key in slot 2 as the backend.
        assertEquals(key, new UserManager(app()).getLoginedUserMod().getFeel().get(2).get("f"));
        // Other slots stay empty; slot 0 is checked.
        assertEquals("", feel(backend, uid, 0));
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "这里的FEEL");
        // A copy named after the feel is saved in the album folder for feels.
        assertTrue(album.list((dir, name) -> name.startsWith("亲亲")).length > 0);
    }

    // The navi screen opens on the slot it is given; an album picture shows behind the
    // confirm screen; "reset" uploads nothing and puts the slot back; cancel on the chat's screen
    // returns 1 so the chat reloads.
    @Test
    public void aResetFeelUploadsNothingAndTheNaviScreenOpensOnItsSlot() throws Exception {
        StubServer backend = AppDriver.backend();
        String uid = logIn("13800030009", "相册表情君");
        NaviSetFeelActivity navi = (NaviSetFeelActivity) AppDriver.start(
                new Intent(app(), NaviSetFeelActivity.class).putExtra("position", "3"));
        assertEquals("好吃", text(navi, R.id.preview_name));

        navi.findViewById(R.id.albumButton).performClick();
        AppDriver.next(navi); // the album, then its crop screen
        AppDriver.idle(0);
        // Two idles let the album and then its crop screen finish before the confirm screen is
        // taken.
        AppDriver.idle(0);
        ConfirmSetFeelActivity confirm = (ConfirmSetFeelActivity) AppDriver.next(navi);
        assertEquals("好吃", text(confirm, R.id.feel_name));
        // The album picture shows behind the confirm screen while it is open.
        assertEquals(View.VISIBLE, navi.findViewById(R.id.album_image_bg).getVisibility());
        confirm.clickReset(null);
        returnResult(navi, confirm);
        assertEquals(View.GONE, navi.findViewById(R.id.album_image_bg).getVisibility());
        assertEquals("好吃", text(navi, R.id.preview_name));
        // A reset shows no saving dialog and leaves slot 3 empty on the backend.
        assertNull(ShadowDialog.getLatestDialog()); // no "正在保存...": nothing is uploaded
        assertEquals("", feel(backend, uid, 3));

        SetFeelActivity setFeel = (SetFeelActivity) AppDriver.start(new Intent(app(), SetFeelActivity.class));
        setFeel.findViewById(R.id.cancelButton).performClick();
        assertTrue(setFeel.isFinishing());
        // Cancel on this screen finishes with result code 1.
        assertEquals(1, shadowOf(setFeel).getResultCode());
    }

    /** The image view shows exactly this (non-null) bitmap. */
    private static void assertShows(View imageView, Bitmap expected) {
        // A null expected bitmap fails at once, so a missing picture is never compared.
        assertNotNull(expected);
        Drawable shown = ((ImageView) imageView).getDrawable();
        assertTrue(shown instanceof BitmapDrawable);
        assertSame(expected, ((BitmapDrawable) shown).getBitmap());
    }

    /** The person taps into the field: it takes the focus, as the window would report it. */
    private static void focus(Activity activity, View field) {
        field.requestFocus();
        // requestFocus alone does not change what the shadow activity reports; setCurrentFocus
        // makes getCurrentFocus return the field.
        shadowOf(activity).setCurrentFocus(field);
    }

    /** Adds the tags on the add-tag screen, as typed and sent, and brings them back to the pre-post screen. */
    private static void addTags(PostPreActivity pre, String... texts) {
        // Each text is typed and sent as one tag, then saved, and the result is handed back, so
        // the pre-post screen's cloud holds them on return.
        pre.onClickAddTag(null);
        AddTagActivity tags = (AddTagActivity) AppDriver.next(pre);
        EditText field = (EditText) tags.findViewById(R.id.search_view);
        for (String text : texts) {
            field.setText(text);
            field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        }
        tags.onClickSave(null);
        returnResult(pre, tags);
    }

    /** The clip file the voice screen records into. */
    private static File clip(Activity voice) {
        // getDir creates or opens the app-private "record" directory; the clip is always temp.mp3
        // there.
        return new File(voice.getDir("record", Context.MODE_PRIVATE), "temp.mp3");
    }

    /**
     * Taps record, lets the microphone fill the file the recorder was told to write for the given
     * time (Robolectric's recorder writes nothing), taps stop; returns what was recorded.
     */
    private static byte[] record(PostVoiceActivity voice, long millis) throws Exception {
        // The device shows the screen's window (Robolectric reports it hidden, so the timer would not run).
        voice.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        voice.findViewById(R.id.record_btn).performClick();
        // 4096 bytes from a Random seeded with the duration, so the same duration always writes
        // the same bytes.
        byte[] sound = new byte[4096];
        new Random(millis).nextBytes(sound);
        try (FileOutputStream out = new FileOutputStream(clip(voice))) {
            out.write(sound);
        }
        // Idling 500 ms past the duration lets the screen's timer count the full time before stop
        // is tapped.
        AppDriver.idle(millis + 500);
        voice.findViewById(R.id.record_btn).performClick();
        return sound;
    }

    /** Answers the latest alert dialog, which must ask the question. */
    private static void answer(String question, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The question is checked before answering, so a different dialog fails the test instead
        // of being answered.
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Idling runs the work the answer queues, such as deleting the clip.
        AppDriver.idle(0);
    }

    /** The user's own posts and the rest of the feed, as the stand-in answers Feed/getFeedList. */
    private static JSONArray feed(String uid) throws Exception {
        // AppDriver.call blocks until the listener replies, and the posts are read from the
        // reply's content array.
        return AppDriver.call((l, e) -> FeedManager.getInstance().getFeedList(null, uid, null, l, e))
                .getJSONArray("content");
    }

    /** The picture key the stand-in keeps for the user's feel slot. */
    private static String feel(StubServer backend, String uid, int slot) {
        // Both the backend's posts and users are locked, in that order, while reading, and the
        // slot's "f" value is returned; an empty string means no picture.
        synchronized (backend.posts()) {
            synchronized (backend.users()) {
                JsonObject f = backend.users().get(uid).info.getAsJsonArray("feel").get(slot).getAsJsonObject();
                return f.get("f").getAsString();
            }
        }
    }

    /** What the picture of the feed row at this adapter position shows, or null while it isn't laid out. */
    private static Drawable rowImage(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // The view holder is null until that position is laid out, and the callers keep polling
        // until then.
        return row == null ? null : ((ImageView) row.itemView.findViewById(R.id.img)).getDrawable();
    }

    /** The places a location list shows. */
    private static List<String> poiNames(ListView list) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            // Each adapter item is a JSONObject, and its poiName is what the row shows.
            names.add(((JSONObject) list.getAdapter().getItem(i)).getString("poiName"));
        }
        return names;
    }

    private static int count(ListView list) {
        // Before the list has an adapter it counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(View view) {
        // The background must be a ColorDrawable, or the cast throws.
        return ((ColorDrawable) view.getBackground()).getColor();
    }


    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a user with the stand-in and stores it as the app does after a login: the register
     * reply's content (the stand-in's record of the new user) saved as the logged-in user.
     */
    private static String logIn(String tel, String uname) throws Exception {
        // backend() is called first so the server is running before registering.
        AppDriver.backend();
        String id = AppDriver.register(tel, uname);
        // The backend's record of the new user is saved as the logged-in user, so the screens find
        // a session without a login screen.
        new UserManager(app()).saveLoginedUserMod(AppDriver.backend().users().get(id).info.toString());
        return id;
    }

    /** Hands the finished child's result to the activity that started it for a result. */
    private static void returnResult(Activity parent, Activity child) {
        // Only a finished child has a final result to hand on.
        assertTrue(child.isFinishing());
        ShadowActivity shadow = shadowOf(child);
        // The parent receives the child's own start intent with the child's result code and data,
        // as onActivityResult would deliver them.
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** The feed item whose description is desc, or null. */
    private static JSONObject find(JSONArray feed, String desc) throws Exception {
        // A null feed gives null, and optString yields an empty string for an item without a
        // description.
        for (int i = 0; feed != null && i < feed.length(); i++) {
            if (desc.equals(feed.getJSONObject(i).optString("desc"))) {
                return feed.getJSONObject(i);
            }
        }
        return null;
    }
}
