/*
 * Robolectric tests that drive the app's chat, notification, local database, push, launcher badge
 * and contact screens against the StubServer backend, with a second socket acting as another
 * user's device. A typical test registers and logs in a user, creates MsgService and waits until
 * the backend sees it online, connects the other device, then taps views and polls until the
 * expected rows, stored records or backend state appear. Three pieces of static state are reset by
 * reflection so that tests do not leak into each other: the default EventBus, the DBManager
 * database handles and the ShortcutBadger instance. Any wait that depends on the service handling
 * startService intents must go through until(service, ...), because Robolectric does not deliver
 * those intents by itself.
 */
package com.telvora.telvora;

import static com.telvora.telvora.AppDriver.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.thread.EventThread;
import com.github.nkzawa.socketio.client.Socket;
import com.telvora.telvora.chat.ChattingActivity;
import com.telvora.telvora.contact.AddContactActivity;
import com.telvora.telvora.contact.ContactActivity;
import com.telvora.telvora.contact.FollowerActivity;
import com.telvora.telvora.contact.FollowingActivity;
import com.telvora.telvora.contact.InviteFriendsActivity;
import com.telvora.telvora.contact.InviteWechatActivity;
import com.telvora.telvora.contact.SearchUserActivity;
import com.telvora.telvora.feed.MyHereDetailActivity;
import com.telvora.telvora.manager.ChatManager;
import com.telvora.telvora.manager.DBManager;
import com.telvora.telvora.manager.NotiManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ChatListItemMod;
import com.telvora.telvora.model.ChatMsgMod;
import com.telvora.telvora.model.NotiMsgMod;
import com.telvora.telvora.service.MsgService;
import com.telvora.telvora.userpage.UserPageActivity;
import com.telvora.telvora.wxapi.WXEntryActivity;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;
import stub.server.StubServer;

/** Chat, notifications, local database, push and badge, contacts, adding contacts. */
@RunWith(RobolectricTestRunner.class)
public class ChatContactTest {

    /**
     * A new test is a new start of the app. The screens left from the last test stay subscribed to the
     * shared EventBus, and their handlers would open the database of that test's user, so they are dropped.
     */
    @Before
    public void freshStart() throws Exception {
        // Clearing the static default instance makes the next EventBus.getDefault() build an empty
        // bus, so subscribers registered by activities from earlier tests no longer receive
        // events.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        bus.set(null, null);
    }

    // A message from a new user is listed on the message page and opened from there; the answer
    // reaches the other user's device; feel picker.
    @Test
    public void aMessageIsOpenedFromTheChatListAndTheAnswerReachesTheOtherUser() throws Exception {
        // Order matters: login resets the database for this user before the service and screens
        // open it, and the service must be online before the other device sends anything.
        final String me = login("13800050001", "聊天甲");
        final String other = AppDriver.register("13800050002", "聊天乙");
        ServiceController<MsgService> service = msgService(me);
        // The list is synchronized because the socket's event thread adds to it while the test
        // thread reads it through received.
        final List<JSONObject> otherGot = Collections.synchronizedList(new ArrayList<JSONObject>());
        Socket otherDevice = device(other, otherGot);
        try {
            MyHereDetailActivity main = (MyHereDetailActivity) AppDriver.start(new Intent(app(), MyHereDetailActivity.class));
            // Opening the notification tab first lets the chat list pick up the incoming message
            // while it is on show.
            tap(main, R.id.tab_noti);
            final ListView chats = (ListView) main.findViewById(R.id.lv_chat);
            say(otherDevice, other, me, "聊天乙", "你好甲");
            // Polls through the service-aware until so that any intents the app starts for
            // MsgService are handled during the wait.
            until(service, () -> row(chats, R.id.tv_msg, "你好甲") != null);
            View item = row(chats, R.id.tv_msg, "你好甲");
            assertEquals("聊天乙", ((TextView) item.findViewById(R.id.tv_username)).getText().toString());
            // One unread message from this sender, so the row's counter reads 1.
            assertEquals("1", ((TextView) item.findViewById(R.id.tv_count)).getText().toString());
            assertEquals(View.VISIBLE, main.findViewById(R.id.dot_noti).getVisibility());
            // The item click starts ChattingActivity and passes the sender's id as the "oid"
            // extra, which the next assertion checks.
            chats.performItemClick(item, chats.getPositionForView(item), 0);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(other, opened.getStringExtra("oid"));
            final ChattingActivity chat = (ChattingActivity) AppDriver.start(opened);
            final TextView title = (TextView) chat.findViewById(R.id.tv_title);
            // The title is filled asynchronously, so the test waits for it instead of reading it
            // straight away.
            AppDriver.until(() -> "聊天乙".equals(title.getText().toString()));
            final ListView list = (ListView) chat.findViewById(R.id.lv_chatting);
            // Incoming bubbles have no progress view at all, so findViewById returns null instead
            // of a hidden view.
            assertNull(row(list, R.id.tv_msg, "你好甲").findViewById(R.id.progress));

            EditText box = (EditText) chat.findViewById(R.id.et_msg);
            box.setText("你好乙");
            assertTrue(chat.findViewById(R.id.btn_send).isEnabled());
            chat.findViewById(R.id.btn_send).performClick();
            // The box is cleared as soon as the message is queued, before any ack arrives.
            assertEquals("", box.getText().toString());
            until(service, () -> received(otherGot, "你好乙") != null);
            JSONObject got = received(otherGot, "你好乙");
            assertEquals(me, got.getString("from"));
            // Messages sent from the chat screen carry type 1; the other device's own messages in
            // say use type 2.
            assertEquals(1, got.getInt("type"));
            // The server's ack turns the sending bubble into a sent one: no spinner, no resend.
            until(service, () -> {
                View row = row(list, R.id.tv_msg, "你好乙");
                return row != null && row.findViewById(R.id.progress).getVisibility() == View.GONE;
            });
            assertEquals(View.GONE, row(list, R.id.tv_msg, "你好乙").findViewById(R.id.iv_resend).getVisibility());
            // Two stored messages: the incoming one and the reply.
            assertEquals(2, new ChatManager(app()).getMsgList(other).size());

            // The feel picker: the avatar beside the box opens the own feels; a tap selects one.
            View bar = (View) box.getParent();
            // The picker starts hidden; the avatar inside the input bar's parent toggles it.
            View picker = chat.findViewById(R.id.ll_avatar);
            assertEquals(View.GONE, picker.getVisibility());
            bar.findViewById(R.id.iv_avatar).performClick();
            AppDriver.idle(100);
            assertEquals(View.VISIBLE, picker.getVisibility());
            RecyclerView feels = (RecyclerView) chat.findViewById(R.id.feel_recycle);
            // The feel list has 12 entries, and the first one is selected by default, as its
            // visible top bar shows.
            assertEquals(12, feels.getAdapter().getItemCount());
            assertEquals("开心", ((TextView) feels.getChildAt(0).findViewById(R.id.feel_name)).getText().toString());
            assertEquals(View.VISIBLE, feels.getChildAt(0).findViewById(R.id.v_top_bar).getVisibility());
            // Tapping the second entry moves the selection: its top bar becomes visible and the
            // first one turns INVISIBLE (not GONE).
            feels.getChildAt(1).findViewById(R.id.ll_bg).performClick();
            AppDriver.idle(100);
            assertEquals(View.VISIBLE, feels.getChildAt(1).findViewById(R.id.v_top_bar).getVisibility());
            assertEquals(View.INVISIBLE, feels.getChildAt(0).findViewById(R.id.v_top_bar).getVisibility());
            // The next message goes out with the chosen feel.
            box.setText("换个心情");
            chat.findViewById(R.id.btn_send).performClick();
            until(service, () -> received(otherGot, "换个心情") != null);
            // The feelName sent with the next message matches the label of the second entry, so
            // the selection really travels with the message.
            assertEquals(((TextView) feels.getChildAt(1).findViewById(R.id.feel_name)).getText().toString(),
                    received(otherGot, "换个心情").getString("feelName"));
            // A second tap on the avatar hides the picker again.
            bar.findViewById(R.id.iv_avatar).performClick();
            assertEquals(View.GONE, picker.getVisibility());
        } finally {
            // The finally block closes the extra socket and destroys the service even when an
            // assertion fails, so later tests start with neither still connected.
            otherDevice.disconnect();
            service.destroy();
        }
    }

    // A message the receiver refuses comes back as rejected with the reason; resent once the block ends.
    @Test
    public void aRejectedMessageShowsTheReasonAndIsResentWithTheResendButton() throws Exception {
        // Blacklist sets on the backend are shared with its request threads, so each change is
        // made while holding the users map's lock.
        final StubServer backend = AppDriver.backend();
        final String me = login("13800050003", "被拒甲");
        final String other = AppDriver.register("13800050004", "拒收乙");
        synchronized (backend.users()) {
            // The receiver blacklists the sender, so the backend refuses this sender's messages.
            backend.users().get(other).black.add(me);
        }
        ServiceController<MsgService> service = msgService(me);
        final List<JSONObject> otherGot = Collections.synchronizedList(new ArrayList<JSONObject>());
        Socket otherDevice = device(other, otherGot);
        try {
            ChattingActivity chat = (ChattingActivity) AppDriver.start(
                    new Intent(app(), ChattingActivity.class).putExtra("oid", other));
            // Waits until opening the screen has created the chat record for this user.
            AppDriver.until(() -> new ChatManager(app()).getChat(other) != null);
            final ListView list = (ListView) chat.findViewById(R.id.lv_chatting);
            EditText box = (EditText) chat.findViewById(R.id.et_msg);

            // Only spaces: the button turns on but nothing is sent.
            box.setText("   ");
            chat.findViewById(R.id.btn_send).performClick();
            assertEquals(0, new ChatManager(app()).getMsgList(other).size());

            box.setText("在吗");
            chat.findViewById(R.id.btn_send).performClick();
            until(service, () -> {
                View row = row(list, R.id.tv_msg, "在吗");
                // The rejection shows up as an extra reason view in the outgoing bubble.
                return row != null && row.findViewById(R.id.tv_reject_info) != null;
            });
            View rejected = row(list, R.id.tv_msg, "在吗");
            assertEquals("对方拒绝接收你的消息", ((TextView) rejected.findViewById(R.id.tv_reject_info)).getText().toString());
            // The refused message never reaches the other device.
            assertNull(received(otherGot, "在吗"));

            synchronized (backend.users()) {
                // Lifting the block before the resend means the same message can now be delivered.
                backend.users().get(other).black.remove(me);
            }
            rejected.findViewById(R.id.iv_resend).performClick();
            until(service, () -> received(otherGot, "在吗") != null);
            until(service, () -> {
                View row = row(list, R.id.tv_msg, "在吗");
                // Once the message is delivered, the reason view is gone and the spinner is
                // hidden.
                return row != null && row.findViewById(R.id.tv_reject_info) == null
                        && row.findViewById(R.id.progress).getVisibility() == View.GONE;
            });
            // Still exactly one stored message, so the resend reuses the existing record instead
            // of adding a second one.
            assertEquals(1, new ChatManager(app()).getMsgList(other).size());
        } finally {
            otherDevice.disconnect();
            service.destroy();
        }
    }

    // A new follower is notified, the main screen marks the tab, the tab lists it, opens the user, follows back.
    @Test
    public void aNewFollowerIsNotifiedListedOpenedAndFollowedBack() throws Exception {
        final StubServer backend = AppDriver.backend();
        final String me = login("13800050005", "通知甲");
        final String other = AppDriver.register("13800050006", "关注者乙");
        ServiceController<MsgService> service = msgService(me);
        try {
            MyHereDetailActivity main = (MyHereDetailActivity) AppDriver.start(new Intent(app(), MyHereDetailActivity.class));
            final View dot = main.findViewById(R.id.dot_noti_noti);
            assertEquals(View.GONE, dot.getVisibility());

            // The API call with id set to the other user and otherId set to me makes the other
            // user follow me; the backend answers with code 200.
            assertEquals(200, api("User", "follow", new JSONObject().put("id", other).put("otherId", me)).getInt("code"));
            // The dot on the notification sub-tab shows first; the outer notification dot is
            // checked right after.
            until(service, () -> dot.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, main.findViewById(R.id.dot_noti).getVisibility());

            tap(main, R.id.tab_noti);
            tap(main, R.id.tab_noti_noti);
            // Several lists share the lv_noti id across tabs, so the one currently on show is
            // looked up.
            final ListView list = shownNotiList(main);
            AppDriver.until(() -> row(list, R.id.tv_username, "关注者乙") != null);
            View row = row(list, R.id.tv_username, "关注者乙");
            // The tab's first opening marks the new row; it is read once the tab is left.
            assertEquals(Color.rgb(246, 246, 246), ((ColorDrawable) row.getBackground()).getColor());

            list.performItemClick(row, list.getPositionForView(row), 0);
            Intent page = shadowOf(main).getNextStartedActivity();
            assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(other, page.getStringExtra("oid"));
            // The flag goes into the intent as the string "true", not as a boolean.
            assertEquals("true", page.getStringExtra("isCanBack"));

            // Following back removes the follow button from the row; the until loop below waits
            // for the button to disappear rather than checking the view kept from before.
            row.findViewById(R.id.btn_follow).performClick();
            AppDriver.until(() -> {
                View r = row(list, R.id.tv_username, "关注者乙");
                return r != null && r.findViewById(R.id.btn_follow) == null;
            });
            synchronized (backend.users()) {
                assertTrue(backend.users().get(me).following.contains(other));
            }
            // The dot stays while the tab is still open; switching to the feed tab clears it and
            // marks the stored notification read.
            assertEquals(View.VISIBLE, dot.getVisibility());
            tap(main, R.id.tab_feed);
            assertEquals(View.GONE, dot.getVisibility());
            assertTrue(new NotiManager(app()).getNotiList(NotiManager.TYPE_NOTI).get(0).isRead());
            // opened again, the tab shows the row read
            tap(main, R.id.tab_noti);
            // Back on the tab, the same row is now drawn with a white background.
            AppDriver.until(() -> ((ColorDrawable) row(list, R.id.tv_username, "关注者乙").getBackground())
                    .getColor() == Color.WHITE);
        } finally {
            service.destroy();
        }
    }

    // A notification queued before the login comes in while the main screen opens (both open the
    // database); following back is refused when the follower blacklisted me (408) or I blacklisted them (409).
    @Test
    public void followingBackARefusedUserExplainsWhy() throws Exception {
        final StubServer backend = AppDriver.backend();
        final String me = login("13800050007", "回关甲");
        final String other = AppDriver.register("13800050008", "设限乙");
        // The follow happens before MsgService exists, so the notification waits on the backend
        // until the service connects.
        api("User", "follow", new JSONObject().put("id", other).put("otherId", me));
        // The service is built directly instead of through msgService, so it connects while the
        // main screen opens and both open the user's database at the same time.
        ServiceController<MsgService> service = Robolectric.buildService(MsgService.class).create();
        try {
            MyHereDetailActivity main = (MyHereDetailActivity) AppDriver.start(new Intent(app(), MyHereDetailActivity.class));
            until(service, () -> main.findViewById(R.id.dot_noti_noti).getVisibility() == View.VISIBLE);
            tap(main, R.id.tab_noti);
            tap(main, R.id.tab_noti_noti);
            final ListView list = shownNotiList(main);
            AppDriver.until(() -> row(list, R.id.tv_username, "设限乙") != null);

            synchronized (backend.users()) {
                // The follower now blacklists me, so following back must fail with the first
                // message.
                backend.users().get(other).black.add(me);
            }
            row(list, R.id.tv_username, "设限乙").findViewById(R.id.btn_follow).performClick();
            AppDriver.until(() -> dialogText() != null);
            assertEquals("由于对方的设置，你暂时无法关注Ta", dialogText());
            // The dialog is dismissed so that dialogText returns null until the next dialog is
            // shown.
            ShadowDialog.getLatestDialog().dismiss();

            synchronized (backend.users()) {
                backend.users().get(other).black.remove(me);
                backend.users().get(me).black.add(other);
            }
            row(list, R.id.tv_username, "设限乙").findViewById(R.id.btn_follow).performClick();
            AppDriver.until(() -> "关注前请先将Ta解除黑名单".equals(dialogText()));
            synchronized (backend.users()) {
                assertFalse(backend.users().get(me).following.contains(other));
            }
            // After both refusals nothing was followed and the follow button is still in the row.
            assertNotNull(row(list, R.id.tv_username, "设限乙").findViewById(R.id.btn_follow));
        } finally {
            service.destroy();
        }
    }

    // Chats and notifications are kept in the local database and listed again after a restart.
    @Test
    public void chatsAndNotificationsAreListedAgainAfterARestart() throws Exception {
        final String me = login("13800050009", "存储甲");
        final String other = AppDriver.register("13800050010", "存储乙");
        ServiceController<MsgService> service = msgService(me);
        // This device's CHAT events are not checked, so a plain list is enough.
        Socket otherDevice = device(other, new ArrayList<JSONObject>());
        try {
            say(otherDevice, other, me, "存储乙", "留个言");
            api("User", "follow", new JSONObject().put("id", other).put("otherId", me));
            // Waits until the notification, the chat-list entry and the message are all stored
            // before the database handles are dropped.
            until(service, () -> notified(me, other) != null && chatListed(other) != null
                    && !new ChatManager(app()).getMsgList(other).isEmpty());
        } finally {
            otherDevice.disconnect();
            service.destroy();
        }
        // A new process: the database is opened again from its file.
        newProcess();

        List<ChatMsgMod> msgs = new ChatManager(app()).getMsgList(other);
        assertEquals(1, msgs.size());
        assertEquals("留个言", msgs.get(0).getContent());
        ChatListItemMod item = chatListed(other);
        assertEquals("留个言", item.getMsg());
        assertEquals("存储乙", item.getUserName());
        // The unread count of 1 also survives the restart.
        assertEquals(1, item.getCount());
        NotiMsgMod noti = notified(me, other);
        assertEquals("存储乙", noti.getFromName());
        assertFalse(noti.isRead());

        ChattingActivity chat = (ChattingActivity) AppDriver.start(
                new Intent(app(), ChattingActivity.class).putExtra("oid", other));
        // Opening the chat shows the stored message and resets the chat-list unread count to 0.
        AppDriver.until(() -> row((ListView) chat.findViewById(R.id.lv_chatting), R.id.tv_msg, "留个言") != null
                && chatListed(other).getCount() == 0);

        // A message still unsent when the app is killed has failed after a restart and offers resend.
        ((EditText) chat.findViewById(R.id.et_msg)).setText("还在吗");
        // The send is started and the process is dropped at once, before the ack can arrive.
        chat.findViewById(R.id.btn_send).performClick();
        newProcess();
        ChattingActivity again = (ChattingActivity) AppDriver.start(
                new Intent(app(), ChattingActivity.class).putExtra("oid", other));
        View unsent = row((ListView) again.findViewById(R.id.lv_chatting), R.id.tv_msg, "还在吗");
        // After the restart the pending message counts as failed: the resend icon is shown and the
        // spinner is hidden.
        assertEquals(View.VISIBLE, unsent.findViewById(R.id.iv_resend).getVisibility());
        assertEquals(View.GONE, unsent.findViewById(R.id.progress).getVisibility());

        // The next user to log in on this device, in the same process, has a database of their own.
        String next = AppDriver.register("13800050031", "存储丙");
        // Saving a second user without calling newProcess: the empty lookups below show that this
        // user's chats come from a different database.
        new UserManager(app()).saveLoginedUserMod(new JSONObject(AppDriver.backend().users().get(next).info.toString()));
        assertTrue(new ChatManager(app()).getMsgList(other).isEmpty());
        assertNull(chatListed(other));
    }

    // A push opens the app; unread counts go to the launcher badge (the broadcast ShortcutBadger sends).
    @Test
    public void aPushOpensTheAppAndUnreadCountsGoToTheLauncherBadge() throws Exception {
        // The push goes to the app's PushMessageReceiver as a package-limited broadcast carrying a
        // MiPushMessage.
        MiPushMessage push = new MiPushMessage();
        push.setContent("有新消息");
        app().sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app().getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, push));
        // idle(0) lets the broadcast reach the receiver before the started activity is read.
        AppDriver.idle(0);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        // The splash screen is started from a receiver context, which is why
        // FLAG_ACTIVITY_NEW_TASK is set.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The badger found on the first use keeps its context: start from this run's application.
        Field badger = ShortcutBadger.class.getDeclaredField("mShortcutBadger");
        badger.setAccessible(true);
        // Clearing the static badger makes ShortcutBadger pick one again, with this test's
        // application as its context.
        badger.set(null, null);
        final String me = login("13800050011", "角标甲");
        final String other = AppDriver.register("13800050012", "角标乙");
        ServiceController<MsgService> service = msgService(me);
        Socket otherDevice = device(other, new ArrayList<JSONObject>());
        try {
            say(otherDevice, other, me, "角标乙", "看角标");
            until(service, () -> chatListed(other) != null && badge() != null);
            // The badge counts the unread chats and the unread notifications together.
            int unread = new ChatManager(app()).getAllUnread() + new NotiManager(app()).getUnread(NotiManager.TYPE_ALL);
            assertEquals(unread, (int) badge());
            // The badge broadcast carries this app's package name in its extras.
            assertEquals(app().getPackageName(), lastBadge().getStringExtra("badge_count_package_name"));

            AppDriver.start(new Intent(app(), ChattingActivity.class).putExtra("oid", other));
            // Opening the chat reads its one message, so the badge drops by exactly 1.
            assertEquals(unread - 1, (int) badge());
        } finally {
            otherDevice.disconnect();
            service.destroy();
        }
    }

    // The A-Z contact list of friends with its index, and the following and followers lists.
    @Test
    public void contactsAreGroupedByPinyinAndOpenTheFollowLists() throws Exception {
        final StubServer backend = AppDriver.backend();
        final String me = login("13800050013", "通讯录主");
        String zhang = AppDriver.register("13800050014", "张三丰");
        String alice = AppDriver.register("13800050015", "Alice");
        String li = AppDriver.register("13800050016", "李四光");
        String nine = AppDriver.register("13800050017", "9号球");
        String fan = AppDriver.register("13800050018", "只粉我");
        String idol = AppDriver.register("13800050019", "我只粉");
        synchronized (backend.users()) {
            // Four mutual follows make four friends; fan only follows me and idol is only followed
            // by me, so neither is a friend yet.
            for (String friend : new String[]{zhang, alice, li, nine}) {
                backend.users().get(me).following.add(friend);
                backend.users().get(friend).following.add(me);
            }
            backend.users().get(fan).following.add(me);
            backend.users().get(me).following.add(idol);
        }

        MyHereDetailActivity main = (MyHereDetailActivity) AppDriver.start(new Intent(app(), MyHereDetailActivity.class));
        main.findViewById(R.id.btn_contacts).performClick();
        // The contacts screen is built with a controller instead of AppDriver.start so that it can
        // be paused, stopped and restarted later.
        ActivityController<ContactActivity> screen = Robolectric.buildActivity(ContactActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ContactActivity contacts = screen.get();
        final ListView list = (ListView) contacts.findViewById(R.id.ilv_contact);
        // 10 rows: 2 fixed entries plus the headers A, L, Z and # with one friend under each.
        AppDriver.until(() -> list.getAdapter().getCount() == 10);
        assertEquals(Arrays.asList("我关注的", "关注我的", "A", "Alice", "L", "李四光", "Z", "张三丰", "#", "9号球"),
                rowTexts(list));
        SectionIndexer index = (SectionIndexer) list.getAdapter();
        // The index is one star followed by A to Z and then #, 28 sections; letters.indexOf maps a
        // letter to its section number.
        String letters = "☆ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
        assertEquals(28, index.getSections().length);
        // L is section 12 and maps to position 4, its header row.
        assertEquals(4, index.getPositionForSection(letters.indexOf('L')));
        // M has no friends, so its section maps to the same position as L, 4.
        assertEquals(4, index.getPositionForSection(letters.indexOf('M')));
        assertEquals(6, index.getPositionForSection(letters.indexOf('Z')));
        assertEquals(0, index.getPositionForSection(0));
        // Names that do not start with a letter or a Chinese character are grouped under #, at
        // position 8.
        assertEquals(8, index.getPositionForSection(letters.indexOf('#')));

        // Position 2 is the A header row, and tapping it starts nothing.
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertNull(shadowOf(contacts).getNextStartedActivity());
        View lisi = row(list, R.id.tv_username, "李四光");
        list.performItemClick(lisi, list.getPositionForView(lisi), 0);
        Intent page = shadowOf(contacts).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(li, page.getStringExtra("oid"));
        assertEquals("true", page.getStringExtra("isCanBack"));

        // Scrolling back to the top lays out rows 0 and 1 again, so that getChildAt(0) is the
        // first fixed entry.
        list.setSelection(0);
        AppDriver.idle(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity following = AppDriver.next(contacts);
        assertTrue(following instanceof FollowingActivity);
        List<String> followed = rowTexts((ListView) following.findViewById(R.id.listview));
        assertTrue(followed.contains("我只粉") && followed.contains("张三丰") && !followed.contains("只粉我"));

        list.performItemClick(list.getChildAt(1), 1, 0);
        Activity followers = AppDriver.next(contacts);
        assertTrue(followers instanceof FollowerActivity);
        List<String> fans = rowTexts((ListView) followers.findViewById(R.id.listview));
        assertTrue(fans.contains("只粉我") && fans.contains("Alice") && !fans.contains("我只粉"));

        // Meanwhile the one I follow follows back: back on the contacts screen, the new friend is listed.
        screen.pause().stop();
        ServiceController<MsgService> service = msgService(me);
        try {
            api("User", "follow", new JSONObject().put("id", idol).put("otherId", me));
            // Five friends once idol follows back: the four mutual follows plus idol.
            until(service, () -> new UserManager(app()).getFriendNum() == 5);
        } finally {
            service.destroy();
        }
        // Restarting and resuming the screen reloads the list, so the new friend appears without a
        // new activity.
        screen.restart().resume();
        assertTrue(rowTexts(list).contains("我只粉"));
    }

    // People you may know, from the contacts screen's add button: follow one, open one; the header's entries.
    @Test
    public void peopleYouMayKnowAreListedAndFollowed() throws Exception {
        final StubServer backend = AppDriver.backend();
        final String me = login("13800050021", "加友主");
        String bridge = AppDriver.register("13800050022", "加友桥");
        final String known = AppDriver.register("13800050023", "可能认识");
        synchronized (backend.users()) {
            backend.users().get(me).following.add(bridge);
            backend.users().get(bridge).following.add(known);
        }
        ContactActivity contacts = (ContactActivity) AppDriver.start(new Intent(app(), ContactActivity.class));
        // The click handler is called directly with a null view, so it must not use its argument.
        contacts.onClickAdd(null);
        AddContactActivity add = (AddContactActivity) AppDriver.next(contacts);
        final ListView list = (ListView) add.findViewById(R.id.listview);
        AppDriver.until(() -> row(list, R.id.tv_uname, "可能认识") != null);
        // Exactly one suggestion: the adapter's count minus the list's header and footer views.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        View row = row(list, R.id.tv_uname, "可能认识");
        // A tap on the row body opens the user page; the follow button is a separate target within
        // the same row.
        row.findViewById(R.id.ll_item).performClick();
        Intent page = shadowOf(add).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(known, page.getStringExtra("oid"));

        row.findViewById(R.id.btn_follow).performClick();
        // After a successful follow, the button keeps its place and only changes its text.
        AppDriver.until(() -> "已关注".equals(((TextView) row(list, R.id.tv_uname, "可能认识")
                .findViewById(R.id.btn_follow)).getText().toString()));
        synchronized (backend.users()) {
            assertTrue(backend.users().get(me).following.contains(known));
        }

        // The header entries sit at the top of the list, so it is scrolled back there and laid out
        // before their clicks.
        list.setSelection(0);
        AppDriver.idle(0);
        Class<?>[] targets = {SearchUserActivity.class, InviteFriendsActivity.class, InviteWechatActivity.class};
        int[] entries = {R.id.search, R.id.ll_tele, R.id.ll_wechat};
        // targets and entries are paired by index: each header entry must open the activity at the
        // same index.
        for (int i = 0; i < entries.length; i++) {
            add.findViewById(entries[i]).performClick();
            assertEquals(targets[i].getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // Searching users lists others but never oneself; no match says so; follow from the result.
    @Test
    public void searchListsOtherUsersNotYourselfAndFollowsFromTheResult() throws Exception {
        final StubServer backend = AppDriver.backend();
        final String me = login("13800050024", "寻人启事甲");
        final String other = AppDriver.register("13800050025", "寻人启事乙");
        final SearchUserActivity search = (SearchUserActivity) AppDriver.start(new Intent(app(), SearchUserActivity.class));
        final ListView list = (ListView) search.findViewById(R.id.listview);
        final TextView info = (TextView) search.findViewById(R.id.tv_info);
        EditText key = (EditText) search.findViewById(R.id.et_key);
        // The field has the focus, as on a device (Robolectric's activity reports none by itself).
        key.requestFocus();
        shadowOf(search).setCurrentFocus(key);

        key.setText("无人叫这名");
        search.onClickSearch(null);
        // A search with no match shows the info text and echoes the key inside quotes.
        AppDriver.until(() -> info.getVisibility() == View.VISIBLE);
        assertEquals("没有找到用户名为\"无人叫这名\"的用户", info.getText().toString());

        key.setText("寻人启事");
        search.onClickSearch(null);
        AppDriver.until(() -> list.getAdapter().getCount() > 0);
        assertEquals(View.GONE, info.getVisibility());
        // The key matches both users, but the list holds only the other one, so the searcher is
        // left out.
        assertEquals(Collections.singletonList("寻人启事乙"), rowTexts(list));

        View row = row(list, R.id.tv_uname, "寻人启事乙");
        // rl_info opens the user page; btn_invite in the same row follows the user and then shows
        // the followed text.
        row.findViewById(R.id.rl_info).performClick();
        Intent page = shadowOf(search).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(other, page.getStringExtra("oid"));

        row.findViewById(R.id.btn_invite).performClick();
        AppDriver.until(() -> "已关注".equals(((TextView) row(list, R.id.tv_uname, "寻人启事乙")
                .findViewById(R.id.btn_invite)).getText().toString()));
        synchronized (backend.users()) {
            assertTrue(backend.users().get(me).following.contains(other));
        }
    }

    // The phone book goes to the server; contacts not on the app yet are listed and invited by SMS.
    @Test
    public void phoneContactsNotOnTheAppAreInvitedBySms() throws Exception {
        final StubServer backend = AppDriver.backend();
        final String me = login("13800050026", "邀请人");
        AppDriver.register("13800050027", "已在用");
        // Each array holds a name and a phone number; the second number belongs to a user who is
        // already registered, the first has dashes and a space.
        phoneBook(new String[]{"老王", "138-0005 9901"}, new String[]{"已在用", "13800050027"});
        AppDriver.start(new Intent(app(), InviteFriendsActivity.class));
        // The first visit uploads the phone book; the test waits until the backend holds both
        // contacts.
        AppDriver.until(() -> {
            synchronized (backend.users()) {
                return backend.users().get(me).contacts.size() == 2;
            }
        });
        // Back on the screen later: the server now knows the phone book.
        final InviteFriendsActivity invite = (InviteFriendsActivity) AppDriver.start(new Intent(app(), InviteFriendsActivity.class));
        final ListView list = (ListView) invite.findViewById(R.id.listview);
        AppDriver.until(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() > 0);
        // Only the contact who is not yet registered on the app is listed.
        assertEquals(Collections.singletonList("老王"), rowTexts(list));

        row(list, R.id.tv_uname, "老王").findViewById(R.id.btn_invite).performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The dash and the space of the stored number are stripped in the smsto URI, which keeps
        // only the digits.
        assertEquals(Uri.parse("smsto:13800059901"), sms.getData());
        // The message ends with the invite link, whose n parameter is the inviter's name
        // URL-encoded in UTF-8.
        assertTrue(sms.getStringExtra("sms_body").endsWith("http://invite.example/?n=" + URLEncoder.encode("邀请人", "utf-8")));
    }

    // Inviting through WeChat hands a share to WeChat (the stand-in answers through WXEntryActivity).
    @Test
    public void inviteThroughWechatHandsTheShareToWechat() throws Exception {
        login("13800050028", "微信邀请");
        InviteWechatActivity invite = (InviteWechatActivity) AppDriver.start(new Intent(app(), InviteWechatActivity.class));
        // The click handler is called with a null view; the screen finishes right after handing
        // the share over.
        invite.onClickFriend(null);
        assertTrue(invite.isFinishing());
        // The share comes back as a start of WXEntryActivity, which the test then runs.
        Intent answer = shadowOf(invite).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        Activity back = AppDriver.start(answer);
        // The answer screen finishes at once and starts nothing further.
        assertTrue(back.isFinishing());
        assertNull(shadowOf(back).getNextStartedActivity());
    }

    // ---- helpers ----

    private static Application app() {
        // All helpers share this test run's application instance.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a user and stores it as the app does after a login. The app then runs as in a new process
     * for this user: its database (named by the user id) is opened by whatever uses it first.
     */
    private static String login(String tel, String uname) throws Exception {
        String id = AppDriver.register(tel, uname);
        // The stored info is parsed again from its string form, so the saved login data is a
        // separate JSONObject from the backend's.
        new UserManager(app()).saveLoginedUserMod(new JSONObject(AppDriver.backend().users().get(id).info.toString()));
        // Dropping the database handles makes the first later use open the database of this user.
        newProcess();
        return id;
    }

    /**
     * Forgets the open database, as a new process of the app would: DBManager keeps it in statics. Socket
     * handlers already queued on the event thread finish first; the old connection is left open, as a
     * killed process never closes it.
     */
    private static void newProcess() throws Exception {
        // Tasks posted to the socket event thread run in order, so once this countdown runs, every
        // handler queued before it has finished.
        CountDownLatch handled = new CountDownLatch(1);
        EventThread.nextTick(handled::countDown);
        // The wait is capped at 10 seconds and fails the test if the event thread never reaches
        // the countdown.
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        // Both static handles are set to null; the next database access has to open them again.
        for (String name : new String[]{"daoMaster", "daoSession"}) {
            Field f = DBManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Robolectric has no contacts provider: a plain one stands for the phone's address book, and the
     * contacts are added through the ContentResolver as a contacts app would.
     */
    private static void phoneBook(String[]... contacts) {
        // The provider is registered under the contacts authority, so the app's contact queries
        // reach it.
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        for (String[] contact : contacts) {
            ContentValues values = new ContentValues();
            // Each pair is stored under the phone DISPLAY_NAME and NUMBER columns, so contact[0]
            // is the name and contact[1] the number.
            values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, contact[0]);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact[1]);
            app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        }
    }

    /**
     * A static nested class, so it can be created without an instance of the test class; all rows
     * live in memory for as long as the provider exists.
     */
    public static class PhoneBook extends ContentProvider {
        /**
         * Rows are kept in the order they were inserted; query returns them in that same order.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The query ignores the selection, its arguments and the sort order; each stored row
            // becomes one cursor row with exactly the requested columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A column that was never inserted reads as null from ContentValues.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The returned URI ends with the new row count, so the first insert yields a URI
            // ending in /1.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            // getType, delete and update change nothing: the rows can only be added to and read.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The message service, connected to the stand-in as the logged-in user. */
    private static ServiceController<MsgService> msgService(final String me) throws Exception {
        final StubServer backend = AppDriver.backend();
        // The service connects when created; the backend reporting this user as online shows that
        // the socket init has been handled.
        ServiceController<MsgService> service = Robolectric.buildService(MsgService.class).create();
        AppDriver.until(() -> backend.chat().isOnline(me));
        return service;
    }

    /**
     * Runs the looper until the condition holds; meanwhile hands each startService intent to the running
     * service, as the system does (sends and acks go out through the service's socket).
     */
    private static void until(final ServiceController<MsgService> service, final Callable<Boolean> condition) throws Exception {
        AppDriver.until(() -> {
            // Every queued startService intent is drained on each poll; only the ones for
            // MsgService are handed on, and any others are dropped.
            for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
                if (MsgService.class.getName().equals(i.getComponent().getClassName())) {
                    // The flags are 0 and the start id is 1 on every call.
                    service.get().onStartCommand(i, 0, 1);
                }
            }
            // The condition is checked only after the pending intents have been handled, so it
            // sees their effects.
            return condition.call();
        });
    }

    /** A second user's device: a socket logged in as uid whose CHAT messages are collected. */
    private static Socket device(final String uid, final List<JSONObject> got) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives this socket its own connection instead of sharing one with the app's
        // socket.
        options.forceNew = true;
        final Socket socket = IO.socket(AppDriver.backend().getMsgUrl(), options);
        socket.on(Socket.EVENT_CONNECT, args -> {
            try {
                // On every connect the device sends the init post with its user and device ids, as
                // the app does, so the backend links this socket to uid.
                socket.emit("post", new JSONObject().put("url", "/socket/init")
                        .put("data", new JSONObject().put("userId", uid).put("deviceId", "device-" + uid)));
            } catch (Exception e) {
                // The JSON builder's checked exception is rethrown unchecked, since the listener
                // cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
        });
        // Each CHAT event's first argument is taken as the message object and appended to the
        // shared list.
        socket.on("CHAT", args -> got.add((JSONObject) args[0]));
        socket.connect();
        AppDriver.until(() -> AppDriver.backend().chat().isOnline(uid));
        return socket;
    }

    /** The second device sends a chat message, as the app does. */
    private static void say(Socket socket, String from, String to, String fromName, String text) throws Exception {
        socket.emit("post", new JSONObject().put("url", "/chat/message").put("data", new JSONObject()
                .put("id", UUID.randomUUID().toString()).put("type", 2).put("from", from).put("to", to)
                .put("fromName", fromName).put("time", System.currentTimeMillis() / 1000).put("content", text)
                .put("feelAvatar", "").put("feelName", "头像")));
    }

    private static JSONObject received(List<JSONObject> got, String content) {
        // Iterating a synchronized list needs its lock, or the event thread could add an entry
        // during the loop.
        synchronized (got) {
            for (JSONObject msg : got) {
                // optString returns an empty string when a message has no content, so such
                // messages never match.
                if (content.equals(msg.optString("content"))) {
                    return msg;
                }
            }
        }
        return null;
    }

    /** A request to the stand-in's API, as another user's app would send it. */
    private static JSONObject api(String c, String m, JSONObject p) throws Exception {
        // The query carries the controller, method and a JSON payload; the payload is URL-encoded
        // so it can travel in p.
        URL url = new URL(AppDriver.backend().getApiUrl() + "?c=" + c + "&m=" + m + "&v=v104&t=t&p="
                + URLEncoder.encode(p.toString(), "UTF-8"));
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; each chunk of up to
            // 4096 bytes is copied as read.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // The whole body is decoded as UTF-8 before it is parsed into a JSONObject.
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /** The stored new-follower notification from the user, or null. */
    private static NotiMsgMod notified(String me, String from) {
        for (NotiMsgMod n : new NotiManager(app()).getNotiList(NotiManager.TYPE_NOTI)) {
            // Only notifications of type 2 from the given user match; me is not used in the
            // lookup.
            if (n.getType() == 2 && from.equals(n.getFrom())) {
                return n;
            }
        }
        return null;
    }

    /**
     * Returns the chat-list entry for the user, or null if there is none.
     */
    private static ChatListItemMod chatListed(String uid) {
        for (ChatListItemMod item : new ChatManager(app()).getChatListByTime()) {
            if (uid.equals(item.getUserID())) {
                return item;
            }
        }
        return null;
    }

    /** The last launcher badge broadcast, or null. */
    private static Intent lastBadge() {
        Intent last = null;
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            // All broadcasts are scanned and the last matching one wins, so the result is the
            // badge value sent most recently.
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    private static Integer badge() {
        Intent last = lastBadge();
        // A badge broadcast without a count yields -1, which no expected count matches.
        return last == null ? null : last.getIntExtra("badge_count", -1);
    }

    /** A tap on the view, then the frames until the next tap. */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling 100 ms lets the tab switch and its animations settle before the next step.
        AppDriver.idle(100);
    }

    /** The list of the notification tab on show (the other tabs' lists stay, hidden). */
    private static ListView shownNotiList(Activity main) throws Exception {
        final List<View> lists = new ArrayList<>();
        // Retries until exactly one lv_noti is on show; during a tab switch there can be none or
        // two.
        AppDriver.until(() -> {
            lists.clear();
            collect(main.getWindow().getDecorView(), lists);
            return lists.size() == 1;
        });
        return (ListView) lists.get(0);
    }

    private static void collect(View view, List<View> found) {
        // isShown also checks every ancestor, so lists in hidden tabs are skipped.
        if (view.getId() == R.id.lv_noti && view.isShown()) {
            found.add(view);
        }
        // The walk goes depth first through the whole tree, the view itself included.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog is open, so waits poll until one appears.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // Only dialogs with an R.id.info text view give a text.
        TextView info = (TextView) dialog.findViewById(R.id.info);
        return info == null ? null : info.getText().toString();
    }

    /** The first text of each row the adapter makes (titles and names), in order. */
    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        // Header and footer views are left out; with no headers or footers and an adapter count of
        // 10, positions 0 to 9 are read.
        int rows = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        for (int pos = list.getHeaderViewsCount(); pos < list.getHeaderViewsCount() + rows; pos++) {
            // Each row is built fresh from the adapter, so rows that have scrolled off screen are
            // read as well.
            View view = list.getAdapter().getView(pos, null, list);
            // The first of these ids present in the row gives its text: section headers have a
            // title and user rows a name.
            for (int id : new int[]{R.id.tv_title, R.id.tv_username, R.id.tv_uname}) {
                TextView tv = (TextView) view.findViewById(id);
                if (tv != null) {
                    texts.add(tv.getText().toString());
                    break;
                }
            }
        }
        return texts;
    }
}
