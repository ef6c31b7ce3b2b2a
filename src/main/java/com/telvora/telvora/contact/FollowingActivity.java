/*
 * Shows a contact list from AppContext with a two-type adapter: rows of type 0 are letter titles
 * whose text comes from the user-name field, and any other type is a user row with an avatar.
 * onCreate takes the title and the list from getListTitle and getList, which FollowerActivity
 * overrides. onRestart redraws the rows, so changes made to the shared list while the screen was
 * away become visible. Umeng page analytics are paired in onResume and onPause.
 */
package com.telvora.telvora.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.AppContext;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.model.ContactListItemMod;
import com.telvora.telvora.userpage.UserPageActivity;

import java.util.List;

/**
 * The users the logged-in user follows, as kept in AppContext by UserManager.getContactsArray:
 * letter title rows (type 0) and users (type 1), already sorted. A tap on a user opens the page.
 * FollowerActivity shows the followers the same way.
 */
public class FollowingActivity extends BaseActivity {

    private List<ContactListItemMod> mItems;
    private ImageManager mImageManager;
    private ContentAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_list);
        mImageManager = new ImageManager(getApplicationContext());
        ((TextView) findViewById(R.id.tv_title)).setText(getListTitle());
        // The AppContext list is refilled in place when contacts are reloaded, so this reference
        // stays current.
        mItems = getList();

        ListView listView = (ListView) findViewById(R.id.listview);
        mAdapter = new ContentAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on title rows do nothing. A user row opens the user page with the user's
                // id, and "isCanBack" is sent as the string "true".
                if (mItems.get(position).getType() != 0) {
                    Intent intent = new Intent(getApplicationContext(), UserPageActivity.class);
                    intent.putExtra("oid", mItems.get(position).getId());
                    intent.putExtra("isCanBack", "true");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Called once from onCreate; a subclass overrides this together with getList to show a
     * different list.
     */
    protected String getListTitle() {
        return "我关注的";
    }

    protected List<ContactListItemMod> getList() {
        return ((AppContext) getApplicationContext()).getFollowingList();
    }

    public void onClickBack(View v) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when returning from the stopped state, not on the first start. The
        // list reference taken in onCreate is redrawn here.
        mAdapter.notifyDataSetChanged();
    }

    private class ContentAdapter extends BaseAdapter {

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
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep title rows and user rows in separate recycle pools. A
            // convertView passed to getView therefore always has the layout of the requested type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Any type other than 0 counts as a user row. The value returned must stay between 0
            // and getViewTypeCount() - 1.
            return mItems.get(position).getType() == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactListItemMod item = mItems.get(position);
            // For title rows, the letter text is stored in the user-name field.
            if (getItemViewType(position) == 0) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(FollowingActivity.this)
                            .inflate(R.layout.activity_contact_list_item_title, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.tv_title)).setText(item.getUserName());
            } else {
                if (convertView == null) {
                    convertView = LayoutInflater.from(FollowingActivity.this)
                            .inflate(R.layout.activity_contact_list_item, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.tv_username)).setText(item.getUserName());
                // The avatar is reloaded on every bind, so a recycled row never keeps the previous
                // user's image.
                mImageManager.displayAvatar(item.getAvatar(),
                        (ImageView) convertView.findViewById(R.id.iv_avatar));
            }
            return convertView;
        }
    }
}
