/*
 * Shows a list of users passed in as a JSON array string extra, letting the viewer open each
 * user's page or follow users not yet followed. initView parses the array once into mItems, and
 * the inner adapter reads it for counts, rows and per-row ids. Each row's follow state comes from
 * UserManager.getRelationship through getItemViewType, not from the JSON. A follow tap calls
 * UserManager.follow behind a progress dialog and, on success, redraws the list so every row
 * queries its relationship again; onRestart does the same redraw when the screen comes back.
 */
package com.telvora.telvora.userpage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.util.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonFriendsActivity extends BaseActivity {
    private static final String TAG = CommonFriendsActivity.class.getName();
    private ListView mListView;
    private MyAdapter mAdapter;
    private LayoutInflater mInflater;
    /**
     * Parsed from the "data" extra; after initView it is an empty array rather than null when
     * parsing throws, so the adapter can use it without null checks.
     */
    private JSONArray mItems;
    private ImageManager mImageManager;
    private UserManager mUserManager;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_friend);
        id = getIntent().getStringExtra("id");
        // Runs after setContentView because initView looks up the list view in the inflated
        // layout.
        initView();
    }

    private void initView() {
        mUserManager = new UserManager(this);
        mImageManager = new ImageManager(this);
        mListView = (ListView) findViewById(R.id.listview);
        mInflater = LayoutInflater.from(this);
        String data = getIntent().getStringExtra("data");
        try {
            mItems = new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException leaves the list empty, so getCount returns 0 instead of the screen
            // failing.
            mItems = new JSONArray();
        }

        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);
    }

    public void onClickBack(View view) {
        finish();
    }

    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Row count tracks mItems directly, so a redraw reflects the array exactly as it was
            // parsed.
            return mItems.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the entry at this position is not a JSON object, since the
            // exception is only printed.
            JSONObject jsonObject = null;
            try {
                jsonObject = mItems.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids because mItems is never reordered here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row already carries its ViewHolder as a tag, which avoids repeating the
            // findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_reg_follow_list_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final JSONObject userMod = (JSONObject) getItem(position);

            mImageManager.displayAvatar(userMod.optString("avatar"), viewHolder.mIvAvatar);
            viewHolder.mTvUserName.setText(userMod.optString("uname"));
            // Any other value, including a missing field (optString yields ""), shows the female
            // icon.
            if (userMod.optString("sex").equals("1"))
                viewHolder.mIvSex.setImageResource(R.drawable.male);
            else
                viewHolder.mIvSex.setImageResource(R.drawable.female);

            // The view type doubles as the follow state: 0 means already followed, and the button
            // is disabled with a grey "followed" label.
            int relation = getItemViewType(position);
            if (relation == 0) {
                viewHolder.mBtnFollow.setEnabled(false);
                viewHolder.mBtnFollow.setText("已关注");
                viewHolder.mBtnFollow.setBackgroundResource(R.color.white);
                viewHolder.mBtnFollow.setTextColor(getResources().getColor(R.color.gray));
            } else {
                viewHolder.mBtnFollow.setEnabled(true);
                // The target id is stored on the button so the click handler reads it from
                // v.getTag() at tap time.
                viewHolder.mBtnFollow.setTag(userMod.optString("id"));
                viewHolder.mBtnFollow.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is closed on every path of the callback below:
                                // success, refused follow and network error.
                                final ProgressDialog progressDialog = ProgressDialog.show(CommonFriendsActivity.this, null, "关注中...");
                                mUserManager.follow((String) v.getTag(), new ResponseListener<Boolean>() {
                                    @Override
                                    public void onSuccess(int code, Boolean aBoolean) {
                                        // Only the list is redrawn; mItems is unchanged, so the
                                        // button changes only if getRelationship now reports 1 or
                                        // 3 for this id.
                                        if (aBoolean) {
                                            mAdapter.notifyDataSetChanged();
                                            progressDialog.dismiss();
                                        } else {
                                            progressDialog.dismiss();
                                            // For a refused follow, 408 shows a message that the
                                            // other user's settings block following, and 409 asks
                                            // the viewer to remove them from the blacklist first;
                                            // any other code just closes the progress dialog.
                                            if (code == 408) {
                                                View view = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                                ((TextView) view.findViewById(R.id.info)).setText("由于对方的设置，你暂时无法关注Ta");
                                                final AlertDialog dialog = new AlertDialog.Builder(CommonFriendsActivity.this).create();
                                                dialog.setView(view);
                                                dialog.show();
                                                // Tapping anywhere on the dialog's content view
                                                // closes it, since the layout has no separate
                                                // button.
                                                view.setOnClickListener(
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                dialog.dismiss();
                                                            }
                                                        }
                                                );

                                            } else if (code == 409) {
                                                View view = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                                ((TextView) view.findViewById(R.id.info)).setText("关注前请先将Ta解除黑名单");
                                                final AlertDialog dialog = new AlertDialog.Builder(CommonFriendsActivity.this).create();
                                                dialog.setView(view);
                                                dialog.show();
                                                view.setOnClickListener(
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                dialog.dismiss();
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        // Volley errors get a generic network toast, and the row
                                        // stays as it was.
                                        progressDialog.dismiss();
                                        ToastUtils.show(CommonFriendsActivity.this, "网络抽风咯。。。");
                                    }
                                });
                            }
                        }
                );
            }

            // Missing counts show as empty text because optString returns "" rather than throwing.
            viewHolder.mTvTagNum.setText(userMod.optString("tagNum"));
            viewHolder.mTvUpNum.setText(userMod.optString("tagUpNum"));

            // The id tag is read by the row click listener below and sent to UserPageActivity as
            // the "oid" extra.
            viewHolder.mViewItem.setTag(userMod.optString("id"));
            viewHolder.mViewItem.setTag(userMod.optString("id"));

            viewHolder.mViewItem.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getApplicationContext(), UserPageActivity.class);
                            i.putExtra("oid", (String) v.getTag());
                            startActivity(i);
                        }
                    }
            );

            return convertView;
        }

        // 0: already followed (relationship 1 or 3), 1: not followed
        @Override
        public int getItemViewType(int position) {
            String userId = null;
            try {
                userId = mItems.getJSONObject(position).getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Example: a relationship of 3 maps to type 0 (followed), and a relationship of 2 maps
            // to type 1 (can follow). If the id lookup throws, userId stays null and is still
            // passed on.
            int relation = mUserManager.getRelationship(userId);
            return (relation == 1 || relation == 3) ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two values getItemViewType returns; ListView hands a recycled row
            // only to a position of the same type, so followed and unfollowed rows keep separate
            // pools.
            return 2;
        }
    }


    /**
     * Caches the child views of one inflated row so getView can rebind them without searching the
     * layout again.
     */
    private static class ViewHolder {
        public ImageView mIvAvatar;
        public TextView mTvUserName;
        public ImageView mIvSex;
        public TextView mTvTagNum;
        public TextView mTvUpNum;
        public TextView mBtnFollow;
        private View mViewItem;

        public ViewHolder(View convertView) {
            mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            mTvUserName = (TextView) convertView.findViewById(R.id.tv_uname);
            mIvSex = (ImageView) convertView.findViewById(R.id.iv_sex);
            mTvTagNum = (TextView) convertView.findViewById(R.id.tv_tag_num);
            mTvUpNum = (TextView) convertView.findViewById(R.id.tv_up_num);
            mBtnFollow = (TextView) convertView.findViewById(R.id.btn_follow);
            // The whole item container is kept so a tap anywhere on the row opens that user's
            // page.
            mViewItem = convertView.findViewById(R.id.ll_item);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Redrawing on return makes each row call getRelationship again, so follow changes made on
        // other screens show up here.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
