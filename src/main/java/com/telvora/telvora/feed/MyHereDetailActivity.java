/*
 * Hosts the tabbed main screen. Each tab number from 0 to 6 indexes TAB_IDS for its button and
 * names its fragment "tab" plus the number, so fragments are found again by tag instead of being
 * held in fields. showTab hides the other tab fragments, then shows or creates the chosen one.
 * When a notification tab is left, it clears that tab's unread count, and it updates the selected
 * states and the sub-tab row. Unread dots come from NotiManager at start and then from EventBus
 * events, so the registration in onCreate is matched by the unregister call in onDestroy.
 */
package com.telvora.telvora.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.activity.ActivityListFragment;
import com.telvora.telvora.chat.ChatListFragment;
import com.telvora.telvora.contact.ContactActivity;
import com.telvora.telvora.event.NewMsgEvent;
import com.telvora.telvora.event.NotiDotEvent;
import com.telvora.telvora.event.PositionEvent;
import com.telvora.telvora.event.RefreshFeedListEvent;
import com.telvora.telvora.event.RefreshResearchListEvent;
import com.telvora.telvora.manager.ChatManager;
import com.telvora.telvora.manager.NotiManager;
import com.telvora.telvora.manager.VersionManager;
import com.telvora.telvora.notification.NotiFragment;
import com.telvora.telvora.research.ResearchListFragment;
import com.telvora.telvora.userpage.UserPageActivity;

import de.greenrobot.event.EventBus;

/**
 * The main screen after login: a bottom bar of tabs (home feed, research channels, campaigns,
 * chats and notifications with their sub-tabs) over one fragment container, plus entries to
 * contacts and the own page (a new post starts from the feed's own button). Shown tabs are kept
 * (hidden, not removed) while others are shown.
 */
public class MyHereDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tab numbers are also indexes into TAB_IDS and suffixes of fragment tags. The three
     * notification tabs must stay consecutive, because showTab tests the range from TAB_NOTI_FEEL
     * to TAB_NOTI_NOTI.
     */
    private static final int TAB_FEED = 0;
    private static final int TAB_RESEARCH = 1;
    private static final int TAB_ACTIVITY = 2;
    private static final int TAB_NOTI_FEEL = 3;
    private static final int TAB_NOTI_COMM = 4;
    private static final int TAB_NOTI_NOTI = 5;
    // the message page's first sub-tab: the chat list
    private static final int TAB_CHAT = 6;

    /**
     * Order must match the TAB_* numbers above.
     */
    private static final int[] TAB_IDS = {R.id.tab_feed, R.id.tab_research, R.id.tab_activity,
            R.id.tab_noti_feel, R.id.tab_noti_comm, R.id.tab_noti_noti, R.id.tab_chat};

    /**
     * Stays -1 until the first showTab, so that first call is never skipped as already shown.
     */
    private int mCurrentTab = -1;
    /**
     * The message-page sub-tab that the tab_noti button reopens. It starts at the chat list and
     * then follows the last message-page tab shown.
     */
    private int mLastNotiTab = TAB_CHAT;
    private NotiManager mNotiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_here_detail);
        mNotiManager = new NotiManager(this);

        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.tab_noti).setOnClickListener(this);
        findViewById(R.id.btn_contacts).setOnClickListener(this);
        findViewById(R.id.btn_me).setOnClickListener(this);

        EventBus.getDefault().register(this);
        // Dots start from the stored counts. Later changes arrive as NotiDotEvent and NewMsgEvent.
        showDots(mNotiManager.getUnread(NotiManager.TYPE_FEEL), mNotiManager.getUnread(NotiManager.TYPE_COMM),
                mNotiManager.getUnread(NotiManager.TYPE_NOTI));
        showTab(TAB_FEED);
        new VersionManager(this).forceUpdate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // e.g. back from a new post (FLAG_ACTIVITY_CLEAR_TOP): show the feed, which reloads itself
        // when FeedListFragment.needRefresh is set
        showTab(TAB_FEED);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_contacts) {
            startActivity(new Intent(this, ContactActivity.class));
        } else if (id == R.id.btn_me) {
            startActivity(new Intent(this, UserPageActivity.class));
        } else if (id == R.id.tab_noti) {
            showTab(mLastNotiTab);
        } else {
            for (int tab = 0; tab < TAB_IDS.length; tab++) {
                if (TAB_IDS[tab] == id) {
                    // Tapping the feed or research tab while it is already showing asks that list
                    // to refresh instead of switching tabs.
                    if (tab == TAB_FEED && mCurrentTab == TAB_FEED) {
                        EventBus.getDefault().post(new RefreshFeedListEvent());
                    } else if (tab == TAB_RESEARCH && mCurrentTab == TAB_RESEARCH) {
                        EventBus.getDefault().post(new RefreshResearchListEvent());
                    } else {
                        showTab(tab);
                    }
                }
            }
        }
    }

    private void showTab(int tab) {
        if (tab == mCurrentTab) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Hides every tab fragment already added except the target, so only one is visible. Hidden
        // fragments keep their state.
        for (int i = 0; i < TAB_IDS.length; i++) {
            Fragment other = fm.findFragmentByTag("tab" + i);
            if (other != null && i != tab) {
                ft.hide(other);
            }
        }
        Fragment next = fm.findFragmentByTag("tab" + tab);
        if (next == null) {
            // The first visit creates the fragment. Later visits show the one already kept.
            ft.add(R.id.fl_content, createTab(tab), "tab" + tab);
        } else {
            ft.show(next);
        }
        // Allowing state loss lets the switch run after state was saved without throwing. The
        // switch may then be lost if the activity is recreated.
        ft.commitAllowingStateLoss();
        if (mCurrentTab >= TAB_NOTI_FEEL && mCurrentTab <= TAB_NOTI_NOTI) {
            // the tab left has shown its rows: NotiFragment.TAB_* equal NotiManager.TYPE_*;
            // clearing posts the new unread counts, and the lists reload to show the rows read
            mNotiManager.clearUnread(notiType(mCurrentTab));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("UPDATE_NOTI"));
        }
        mCurrentTab = tab;

        // The chat tab (6) also counts as a message-page tab. The sub-tab row shows for it, and it
        // can become mLastNotiTab.
        boolean noti = tab >= TAB_NOTI_FEEL;
        findViewById(R.id.noti_tabs).setVisibility(noti ? View.VISIBLE : View.GONE);
        findViewById(R.id.tab_noti).setSelected(noti);
        for (int i = 0; i < TAB_IDS.length; i++) {
            findViewById(TAB_IDS[i]).setSelected(i == tab);
        }
        if (noti) {
            mLastNotiTab = tab;
        }
    }

    /**
     * Called only for tabs 3 to 5. Any number other than the feel and comm tabs maps to the
     * notification type.
     */
    private int notiType(int tab) {
        return tab == TAB_NOTI_FEEL ? NotiFragment.TAB_FEEL
                : tab == TAB_NOTI_COMM ? NotiFragment.TAB_COMM : NotiFragment.TAB_NOTI;
    }

    private Fragment createTab(int tab) {
        switch (tab) {
            case TAB_FEED:
                return new FeedListFragment();
            case TAB_RESEARCH:
                return new ResearchListFragment();
            case TAB_ACTIVITY:
                return new ActivityListFragment();
            case TAB_CHAT:
                return new ChatListFragment();
            default:
                return NotiFragment.newInstance(notiType(tab));
        }
    }

    /**
     * 100: back from the post detail pager, which returns the post it was left on (a removed post
     * reloads the feed through ConfirmRemoveActivity's RefreshFeedListEvent).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful returns are acted on. A missing position defaults to 0, the top of the
        // feed.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == FeedListFragment.UPDATE_ITEM && data != null) {
            EventBus.getDefault().post(new PositionEvent(data.getIntExtra("position", 0)));
        }
    }

    public void onEventMainThread(NewMsgEvent event) {
        // Sets only the message tab's dot, from the chat plus notification total. The per-tab dots
        // are left to NotiDotEvent.
        findViewById(R.id.dot_noti).setVisibility(event.total > 0 ? View.VISIBLE : View.GONE);
    }

    public void onEventMainThread(NotiDotEvent event) {
        showDots(event.feelUnread, event.commUnread, event.notiUnread);
    }

    private void showDots(int feel, int comm, int noti) {
        findViewById(R.id.dot_feel).setVisibility(feel > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.dot_comm).setVisibility(comm > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.dot_noti_noti).setVisibility(noti > 0 ? View.VISIBLE : View.GONE);
        // Chat unread is read fresh from ChatManager on each call, so the message dot still counts
        // chats when only notification counts changed. Example: with feel, comm and noti all 0 and
        // 2 unread chats, the dot stays visible.
        int chat = new ChatManager(this).getAllUnread();
        findViewById(R.id.dot_noti).setVisibility(feel + comm + noti + chat > 0 ? View.VISIBLE : View.GONE);
    }
}
