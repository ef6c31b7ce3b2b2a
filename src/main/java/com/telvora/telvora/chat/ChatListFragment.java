/*
 * Shows the conversation list. The fragment's whole view is a ListView whose adapter reads the
 * mItems field on every call. onStart registers a local receiver and reloads the list; onStop
 * unregisters it, so broadcasts refresh the list only while the fragment is started. updateList
 * swaps in a fresh list from ChatManager and notifies the adapter. Each row shows the remark or
 * user name, the last message, a relative time, an unread badge and the avatar.
 */
package com.telvora.telvora.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvora.telvora.R;
import com.telvora.telvora.manager.ChatManager;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ChatListItemMod;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat list of the main screen's message page: one row per conversation, newest first
 * (ChatManager.getChatListByTime), reloaded on "UPDATE_CHAT_LIST" while shown; a row opens
 * ChattingActivity with the partner's id.
 */
public class ChatListFragment extends Fragment {
    private ChatManager mChatManager;
    private UserManager mUserManager;
    private ImageManager mImageManager;
    /**
     * Starts empty so that the adapter can report zero rows before the first onStart loads real
     * data.
     */
    private List<ChatListItemMod> mItems = new ArrayList<ChatListItemMod>();
    private BaseAdapter mAdapter;
    /**
     * LocalBroadcastManager delivers on the main thread, so onReceive can touch the adapter
     * directly through updateList.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mChatManager = new ChatManager(getActivity());
        mUserManager = new UserManager(getActivity());
        mImageManager = new ImageManager(getActivity());
        ListView list = (ListView) inflater.inflate(R.layout.fragment_chat_list, container, false);
        mAdapter = new ChatListAdapter();
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ChattingActivity.class);
                // The list has no header rows, so position indexes mItems directly, using the list
                // as it was at tap time.
                intent.putExtra("oid", mItems.get(position).getUserID());
                startActivity(intent);
            }
        });
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration in onStart is paired with removal in onStop. Anything that changed while
        // the fragment was stopped is picked up by the reload right after.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("UPDATE_CHAT_LIST"));
        updateList();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    private void updateList() {
        // Assigns a new list instead of refilling the old one. This works only because the adapter
        // reads the field each time rather than keeping its own reference.
        mItems = mChatManager.getChatListByTime();
        mAdapter.notifyDataSetChanged();
    }

    private class ChatListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, and every field is set below so that no
            // previous conversation's values remain visible.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_chat_list_item, parent, false);
            }
            ChatListItemMod item = mItems.get(position);
            // A remark set for the user takes priority over the user name.
            String remark = mUserManager.getRemark(item.getUserID());
            ((TextView) convertView.findViewById(R.id.tv_username)).setText(StringUtils.isBlank(remark) ? item.getUserName() : remark);
            ((TextView) convertView.findViewById(R.id.tv_msg)).setText(item.getMsg());
            ((TextView) convertView.findViewById(R.id.tv_time)).setText(TimeUtils.timeStrBefore(item.getTime()));
            TextView count = (TextView) convertView.findViewById(R.id.tv_count);
            count.setText(String.valueOf(item.getCount()));
            // The badge is hidden for a count of zero or less.
            count.setVisibility(item.getCount() > 0 ? View.VISIBLE : View.GONE);
            mImageManager.displayAvatar(item.getAvatar(), (ImageView) convertView.findViewById(R.id.iv_avatar));
            return convertView;
        }
    }
}
