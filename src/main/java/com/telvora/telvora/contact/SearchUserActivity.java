/*
 * Lets the user search for other users by name, list the matches and follow them or open their
 * profile pages. Typing a key and pressing Enter or the search button calls the system-function
 * manager's search. The result replaces mItems, with the logged-in user removed, and the adapter
 * redraws. Each row's state comes from the user manager's relationship lookup, done afresh every
 * time the adapter asks for a view type, so a redraw after a follow or on onRestart shows the
 * current state. An empty result or a failed search shows a "not found" message in mTvInfo in
 * place of the list.
 */
package com.telvora.telvora.contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.SysFuncManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.userpage.UserPageActivity;
import com.telvora.telvora.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchUserActivity extends BaseActivity {

    private static final String TAG = "SearchUserActivity";

    private UserManager mUserManager;
    private ImageManager mImageManager;
    private SysFuncManager mSysFuncManager;

    private ListView mListView;
    private EditText mEtKey;
    private TextView mTvInfo;

    /**
     * Current search results; starts empty so the adapter can be attached before any search runs.
     */
    private List<UserMod> mItems;
    private MyAdapter mAdapter;
    private LayoutInflater mInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user);
        mUserManager = new UserManager(this);
        mImageManager = new ImageManager(this);
        mSysFuncManager = new SysFuncManager(this);
        mListView = (ListView) findViewById(R.id.listview);
        mEtKey = (EditText) findViewById(R.id.et_key);
        mTvInfo = (TextView) findViewById(R.id.tv_info);

        mInflater = LayoutInflater.from(this);
        mItems = new ArrayList<>();
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);
        mEtKey.setFocusable(true);
        mEtKey.requestFocus();
        mEtKey.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    onClickSearch(null);
                    return true;
                }
                return false;
            }
        });
        Handler handler = new Handler();
        // Asks for the soft keyboard half a second later rather than at once, after the field has
        // been given focus above.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) mEtKey.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEtKey, 0);
            }
        }, 500);
    }

    public void onClickBack(View v) {
        finish();
    }

    public void onClickSearch(View v) {
        // The key is trimmed, so blank or whitespace-only input makes no request.
        final String key = mEtKey.getText().toString().trim();
        if (key.length() >= 1) {
            // Clears any earlier "not found" message before the new request.
            mTvInfo.setVisibility(View.GONE);
            mSysFuncManager.search(key, new ResponseListener<List<UserMod>>() {
                @Override
                public void onSuccess(int i, List<UserMod> userMods) {
                    // The list from the callback becomes the adapter's data directly.
                    mItems = userMods;
                    // Removes the logged-in user from the results; n is decremented after a
                    // removal so the element shifted into slot n is also checked. For example, if
                    // that user sits at index 2 of 4, the old index 3 moves to 2 and is examined
                    // next.
                    for (int n = 0; n < mItems.size(); n++) {
                        if (mItems.get(n).getId().equals(mUserManager.getLoginedUserMod().getId())) {
                            mItems.remove(n);
                            n--;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    // The message appears only when nothing is left after removing the logged-in
                    // user, including when the only match was that user.
                    if (mItems.size() == 0) {
                        mTvInfo.setText("没有找到用户名为\"" + key + "\"的用户");
                        mTvInfo.setVisibility(View.VISIBLE);
                    }
                    // Hides the keyboard only on success; on error it stays open.
                    hideInput();
                }

                @Override
                public void onError(VolleyError volleyError) {
                    // On failure the earlier results are dropped and the "not found" message is
                    // shown, the same as an empty result.
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                    mTvInfo.setText("没有找到用户名为\"" + key + "\"的用户");
                    mTvInfo.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Uses the currently focused view's window token to close the keyboard.
     */
    private void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Caches a row's child views; mViewItem is the area that opens the user's page when tapped.
     */
    private static class ViewHolder {

        public ImageView mIvAvatar;
        public TextView mTvUserName;
        public Button mBtnFollow;

        private View mViewItem;

        public ViewHolder(View view) {
            mIvAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
            mTvUserName = (TextView) view.findViewById(R.id.tv_uname);
            mBtnFollow = (Button) view.findViewById(R.id.btn_invite);
            mViewItem = view.findViewById(R.id.rl_info);
        }
    }

    private class MyAdapter extends BaseAdapter {

        /**
         * Two row kinds, so ListView recycles followed rows and followable rows separately and a
         * row only comes back as a view of the same kind.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        // 0: already followed (relationship 1 or 3), 1: can follow
        @Override
        public int getItemViewType(int position) {
            // The relationship is looked up on each call, so the row kind follows the user
            // manager's current state rather than a cached value.
            UserMod user = mItems.get(position);
            int relationship = mUserManager.getRelationship(user.getId());
            if (relationship == 1 || relationship == 3) {
                return 0;
            }
            return 1;
        }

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
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_contact_search_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            UserMod user = new UserMod();
            // The row shows the result stored at this position.
            user = mItems.get(position);

            viewHolder.mTvUserName.setText(user.getUname());
            mImageManager.displayAvatar(user.getAvatar(), viewHolder.mIvAvatar);

            // Uses the view type as the follow state: 0 means already followed.
            int relationship = getItemViewType(position);
            if (relationship == 0) {
                // Followed rows get a disabled white button with gray text and no new click
                // handler.
                viewHolder.mBtnFollow.setEnabled(false);
                viewHolder.mBtnFollow.setText("已关注");
                viewHolder.mBtnFollow.setBackgroundResource(R.color.white);
                viewHolder.mBtnFollow.setTextColor(getResources().getColor(R.color.gray));
            } else {
                viewHolder.mBtnFollow.setEnabled(true);
                // The target user's id rides on the button's tag so the handler follows whichever
                // user the recycled row now shows.
                viewHolder.mBtnFollow.setTag(user.getId());
                viewHolder.mBtnFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows a blocking progress dialog until the follow callback dismisses it.
                        final ProgressDialog progressDialog = ProgressDialog.show(SearchUserActivity.this, null, "关注中...");
                        mUserManager.follow((String) v.getTag(), new ResponseListener<Boolean>() {
                            @Override
                            public void onSuccess(int i, Boolean aBoolean) {
                                if (aBoolean) {
                                    // Redrawing calls getItemViewType again, so the row changes to
                                    // the followed kind if the relationship lookup now reports it.
                                    mAdapter.notifyDataSetChanged();
                                    progressDialog.dismiss();
                                } else {
                                    progressDialog.dismiss();
                                    // A false result with status 408 or 409 opens a one-line info
                                    // dialog that closes when tapped; any other status only
                                    // dismisses the progress dialog.
                                    if (i == 408) {
                                        View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                        ((TextView) dialogView.findViewById(R.id.info)).setText("由于对方的设置，你暂时无法关注Ta");
                                        final AlertDialog dialog = new AlertDialog.Builder(SearchUserActivity.this).create();
                                        dialog.setView(dialogView);
                                        dialog.show();

                                        dialogView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialog.dismiss();
                                            }
                                        });
                                    } else if (i == 409) {
                                        View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                        ((TextView) dialogView.findViewById(R.id.info)).setText("关注前请先将Ta解除黑名单");
                                        final AlertDialog dialog = new AlertDialog.Builder(SearchUserActivity.this).create();
                                        dialog.setView(dialogView);
                                        dialog.show();

                                        dialogView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onError(VolleyError volleyError) {
                                progressDialog.dismiss();
                                ToastUtils.show(SearchUserActivity.this, "网络抽风哟。。。");

                            }
                        });

                    }
                });
            }

            // The row's info area carries the user's id so a tap opens that user's page.
            viewHolder.mViewItem.setTag(user.getId());
            viewHolder.mViewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), UserPageActivity.class);
                    // UserPageActivity receives the user id as "oid" and the string "true" as
                    // "isCanBack".
                    i.putExtra("oid", (String) v.getTag());
                    i.putExtra("isCanBack", "true");
                    startActivity(i);
                }
            });

            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the analytics session for this screen; onPause ends it.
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
        // Redraws rows on return so follow states changed on another screen, such as a user page,
        // are shown again.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }
}
