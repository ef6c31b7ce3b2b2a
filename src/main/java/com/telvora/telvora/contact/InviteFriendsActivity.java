/*
 * Shows the people returned by the user manager's invite-contacts request as a list, one row per
 * person with an invite button that opens the device's SMS composer. onCreate starts the request
 * and shows a progress dialog until it finishes. A successful response is parsed into Data rows,
 * and only then is MyAdapter created and attached to the ListView, so the adapter never runs
 * before the list exists. Each row's button holds that person's number in its tag, and the click
 * handler reads the number back to address the message, whose pre-filled text carries the
 * logged-in user's name.
 */
package com.telvora.telvora.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ContactManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InviteFriendsActivity extends BaseActivity {

    private static final String TAG = "InviteFriendsActivity";

    private ContactManager mContactManager;
    private UserManager mUserManager;

    private ProgressDialog progressDialog;

    private View mRlPhone;

    private ListView mListView;
    /**
     * Raw list of Data rows, replaced on each successful load and null before the first one;
     * nothing reads it until the adapter is attached after parsing.
     */
    private List mItems;
    private MyAdapter mAdapter;
    private LayoutInflater mInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        mRlPhone = findViewById(R.id.rl_phone);
        mListView = (ListView) findViewById(R.id.listview);
        mInflater = LayoutInflater.from(this);
        // The footer is added as not selectable, so taps on it are ignored, and it sits below the
        // rows once they load.
        mListView.addFooterView(mInflater.inflate(R.layout.activity_noti_footer, null), null, false);

        mContactManager = new ContactManager(this);
        mUserManager = new UserManager(this);
        // Stays on screen until one of the two callbacks below dismisses it.
        progressDialog = ProgressDialog.show(this, null, "加载数据中...");
        mUserManager.getInviteContacts(new ResponseListener<JSONArray>() {
            @Override
            public void onSuccess(int i, JSONArray jsonArray) {
                // A JSONException anywhere in the loop abandons the whole batch: no adapter is
                // attached, the list stays without rows, and a toast reports the failure.
                try {
                    mItems = new ArrayList();
                    for (int n = 0; n < jsonArray.length(); n++) {
                        // Each array element must carry both a guestName and a guestNum string;
                        // getString throws if either is missing, which lands in the catch below.
                        Data data = new Data(jsonArray.getJSONObject(n).getString("guestName"), jsonArray.getJSONObject(n).getString("guestNum"));
                        mItems.add(data);
                    }
                    mAdapter = new MyAdapter();
                    mListView.setAdapter(mAdapter);
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    ToastUtils.show(InviteFriendsActivity.this, "加载数据失败！");
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                progressDialog.dismiss();
                ToastUtils.show(InviteFriendsActivity.this, "网络错误！");
            }
        });
    }

    /**
     * One list row: the name shown in the row and the number the invite SMS goes to.
     */
    private class Data {

        public String name;
        public String phone;

        public Data(String name, String phone) {
            this.name = name;
            this.phone = phone;
        }
    }

    /**
     * Caches the row's child views so a recycled row can be rebound without repeated findViewById
     * lookups.
     */
    private static class ViewHolder {

        public ImageView mIvAvatar;
        public TextView mTvUserName;
        public Button mBtnInvite;

        public ViewHolder(View view) {
            mIvAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
            mTvUserName = (TextView) view.findViewById(R.id.tv_uname);
            mBtnInvite = (Button) view.findViewById(R.id.btn_invite);
        }
    }

    private class MyAdapter extends BaseAdapter {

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
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            // A fresh row is inflated and its holder stored as the view tag; a recycled row gets
            // its holder back from that tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_contact_invite_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.mTvUserName.setText(((Data) mItems.get(position)).name);
            // The number rides on the button's tag, so the click handler sends to the row the
            // button is currently bound to even after the view is recycled for another position.
            viewHolder.mBtnInvite.setTag(((Data) mItems.get(position)).phone);
            viewHolder.mBtnInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An smsto: URI with the row's number, opened with ACTION_VIEW, brings up an
                    // SMS composer addressed to that number, and the sms_body extra fills in the
                    // text.
                    Uri uri = Uri.parse("smsto:" + v.getTag());
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    String msg = null;
                    try {
                        // The user name is URL-encoded as UTF-8 so spaces and non-ASCII characters
                        // survive in the query string, for example "a b" becomes "a+b".
                        msg = "这不是什么骚扰短信，而是一条赤裸裸的硬广哦。你也快快加入【Young】吧！请猛击: http://invite.example/?n=" + URLEncoder.encode(mUserManager.getLoginedUserMod().getUname(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    it.putExtra("sms_body", msg);
                    startActivity(it);
                }
            });

            return convertView;
        }
    }

    public void onClickBack(View v) {
        finish();
    }

    /**
     * Opens the system app-details settings page for the package named in the URI, after showing a
     * toast.
     */
    public void onClickPhone(View v) {
        ToastUtils.show(this, "立即绑定");
        Uri packageURI = Uri.parse("package:com.telvora.telvora");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // Starts the analytics session for this screen; onPause ends it.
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
        // Rebinds the visible rows when the screen returns from the background; the adapter is
        // null until the first load succeeds, hence the check.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }
}
