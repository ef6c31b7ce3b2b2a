/*
 * Shows one tab of notification messages in a list and sends taps on rows, avatars and post images
 * to chat, user, activity or post screens. The tab number comes from the fragment arguments. Each
 * onStart, and each local UPDATE_NOTI broadcast received between onStart and onStop, starts a
 * background thread that asks NotiManager for that tab's list and posts it to mHandler. mHandler
 * installs the list as mItems only if no newer load began in the meantime. ContentAdapter reads
 * mItems on every call and picks one of eleven row layouts from each message's type number and,
 * for follow messages, the sender's relationship. The follow button on a row calls
 * UserManager.follow and redraws the list on success.
 */
package com.telvora.telvora.notification;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.R;
import com.telvora.telvora.activity.ActivityMainActivity;
import com.telvora.telvora.chat.ChattingActivity;
import com.telvora.telvora.feed.MyHereFeedDetailActivity;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.NotiManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.NotiMsgMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.userpage.UserPageActivity;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle steps depend on each other: onCreate builds the managers, onCreateView builds the
 * list, adapter and receiver, and onStart/onStop register and unregister that receiver. The
 * framework runs onCreateView before onStart, so the receiver and filter exist by the time they
 * are registered.
 */
public class NotiFragment extends Fragment {
    /**
     * Tab numbers passed to newInstance and on to NotiManager.getNotiList; any other value makes
     * the tab show an empty list.
     */
    public static final int TAB_FEEL = 1;
    public static final int TAB_COMM = 2;
    public static final int TAB_NOTI = 3;
    /**
     * Bundle key under which newInstance stores the tab number and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "type";
    private static final String TAG = "NotiFragment";

    /**
     * Stays 0 when the fragment has no arguments, which falls into the default branch of
     * initOrUpdateList.
     */
    private int tabType;
    private ContentAdapter mAdapter;
    /**
     * Current list backing the adapter; written only on the UI thread (onCreateView and mHandler)
     * and replaced as a whole, never filled in place by a load.
     */
    private List<NotiMsgMod> mItems;
    private NotiManager mNotiManager;
    private UserManager mUserManager;
    private ListView mLvNoti;
    private ImageManager mImageManager;
    private LocalBroadcastManager mLocalBroadcastManager;
    private IntentFilter mIntentFilter;
    private BroadcastReceiver mReceiver;
    /**
     * Load counter: updateList raises it before starting a thread, and mHandler compares each
     * result's arg1 against it to keep only the newest load.
     */
    private int mLoadSeq;
    /**
     * Created without a Looper argument, so messages run on the thread that constructs the
     * fragment, where the ListView and adapter may be touched.
     */
    private Handler mHandler = new Handler() {

        // Receives a finished load: arg1 carries the load number and obj carries the list built by
        // initOrUpdateList.
        @Override
        public void handleMessage(Message msg) {
            // Drops results from loads that were overtaken. Example: onStart starts load 1, then a
            // broadcast starts load 2 so mLoadSeq is 2; if load 1 finishes last, its arg1 of 1
            // does not match and its list is ignored.
            if (msg.arg1 != mLoadSeq) {
                return;
            }
            // Unchecked cast; only lists from initOrUpdateList are ever posted to this handler.
            // The adapter picks the new list up through the field on its next call.
            mItems = (List<NotiMsgMod>) msg.obj;
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Stores the tab number in the arguments Bundle instead of a field, so the framework can
     * restore it when it recreates the fragment.
     */
    public static NotiFragment newInstance(int type) {
        NotiFragment fragment = new NotiFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the tab number and creates the three managers; they are kept for the fragment's life
     * and used by the loader thread and the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments tabType keeps its default of 0, which loads an empty list.
        if (getArguments() != null) {
            tabType = getArguments().getInt(ARG_PARAM1);
        }
        // NotiManager is later called from the background thread in initOrUpdateList, UserManager
        // and ImageManager from the adapter on the UI thread.
        mNotiManager = new NotiManager(getActivity());
        mUserManager = new UserManager(getActivity());
        mImageManager = new ImageManager(getActivity(), null);
    }

    /**
     * Builds the list, adapter and click handling, then creates the broadcast receiver that
     * onStart registers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_noti, container, false);

        // Keeps an existing list when the view is rebuilt, and otherwise gives the adapter an
        // empty list so getCount has something to size before the first load arrives.
        if (mItems == null) {
            mItems = new ArrayList<NotiMsgMod>();
        }
        mLvNoti = (ListView) v.findViewById(R.id.lv_noti);
        // The footer is added as not selectable, so item clicks only arrive for message rows; with
        // no header views, a click position is also the index into mItems.
        mLvNoti.addFooterView(inflater.inflate(R.layout.activity_noti_footer, null, false), null, false);
        // The adapter holds no list of its own; it reads the fragment's mItems field on each call.
        mAdapter = new ContentAdapter(getActivity());
        mLvNoti.setAdapter(mAdapter);

        mLvNoti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Chooses the target screen from the message type alone; for type 2 the relationship
            // lookup used by the adapter plays no part here.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Indexes the list that is current at click time, the same one the adapter drew
                // from.
                NotiMsgMod notiMsgMod = mItems.get(position);

                // 0/1: chat, 2/6: user page, 9: activity page, others: feed detail
                if (notiMsgMod.getType() == 1 || notiMsgMod.getType() == 0) {
                    // Opens the chat with the sender as "oid" and the message id as "mid".
                    Intent intent = new Intent(getActivity(), ChattingActivity.class);
                    intent.putExtra("oid", notiMsgMod.getFrom());
                    intent.putExtra("mid", notiMsgMod.getId());
                    startActivity(intent);
                } else if (notiMsgMod.getType() == 2 || notiMsgMod.getType() == 6) {
                    // The "isCanBack" extra is passed as the string "true", not a boolean.
                    Intent intent = new Intent(getActivity(), UserPageActivity.class);
                    intent.putExtra("oid", notiMsgMod.getFrom());
                    intent.putExtra("isCanBack", "true");
                    startActivity(intent);

                    // Records a visitUserPage analytics event tagged as coming from this screen;
                    // the avatar click handlers in the adapter send the same event.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("from", "Noti");
                    MobclickAgent.onEvent(getActivity(), "visitUserPage", map);
                } else if (notiMsgMod.getType() == 9) {
                    // For type 9 the reply id is sent as "aid" to the activity screen rather than
                    // opening a post.
                    Intent intent = new Intent(getActivity(), ActivityMainActivity.class);
                    intent.putExtra("aid", notiMsgMod.getReplyId());
                    startActivity(intent);
                } else {
                    // Every other type, including unknown numbers, opens the post detail for the
                    // message's post id.
                    gotoFeedItemDetail(notiMsgMod.getPostId());
                }
            }
        });

        // Only creates the receiver and filter; registration waits for onStart.
        initReceiver();

        return v;
    }

    private void initReceiver() {
        // Local broadcasts stay inside this app and are delivered on the main thread, so
        // updateList runs where mLoadSeq is updated.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mReceiver = new BroadcastReceiver() {
            // Reacts only to UPDATE_NOTI; the filter already limits delivery to that action, and
            // the check repeats it.
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("UPDATE_NOTI")) {
                    updateList();
                }
            }
        };

        // Filter with the single action handed to registerReceiver in onStart.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("UPDATE_NOTI");
    }

    /**
     * This can be called from onStart and from the receiver, so more than one load can run at the
     * same time. Only the most recently started load sets mItems.
     */
    private void updateList() {
        // The list is read off the UI thread; mHandler swaps it in for mItems and tells the
        // adapter to refresh.
        final int seq = ++mLoadSeq;
        // The load number is captured before the thread starts, so the result carries the number
        // of the load that produced it, not the counter's later value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends what 0, arg1 the load number and obj the new list; the log line after it
                // runs after the message is queued, not after the list is shown.
                mHandler.obtainMessage(0, seq, 0, initOrUpdateList()).sendToTarget();
                Log.v(TAG, "updateList");
            }
        }).start();
    }


    /**
     * This returns a new list rather than filling the old one; mHandler then replaces the mItems
     * reference. The adapter reads the field on every call, so it sees the new list once notified.
     * When tabType is not one of the three tabs, the list is empty.
     */
    private List<NotiMsgMod> initOrUpdateList() {
        List<NotiMsgMod> items; // swapped in on the UI thread by mHandler, as ListView requires

        // Each known tab asks NotiManager for its own list; the three cases differ only in the tab
        // number and log label.
        switch (tabType) {
            case TAB_FEEL:
                items = mNotiManager.getNotiList(TAB_FEEL);
                Log.d(TAG, "FEEL items = " + items.size());
                break;
            case TAB_COMM:
                items = mNotiManager.getNotiList(TAB_COMM);
                Log.d(TAG, "COMM items = " + items.size());
                break;
            case TAB_NOTI:
                items = mNotiManager.getNotiList(TAB_NOTI);
                Log.d(TAG, "NOTI items = " + items.size());
                break;

            // A tab number outside 1 to 3 gives an empty list, so the screen shows only the
            // footer.
            default:
                items = new ArrayList<NotiMsgMod>();
                break;
        }
        return items;
    }

    /**
     * Registers first and then loads, so a broadcast arriving during the load starts a newer load
     * that supersedes this one.
     */
    @Override
    public void onStart() {
        super.onStart();
        mLocalBroadcastManager.registerReceiver(mReceiver, mIntentFilter);
        // Reloads on every start, so returning from a chat or post screen shows the list as
        // NotiManager has it then.
        updateList();
    }

    /**
     * Unregisters the receiver registered in onStart; broadcasts sent while stopped are not seen,
     * and the next onStart reloads anyway.
     */
    @Override
    public void onStop() {
        super.onStop();
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * Formats a message time given in seconds since the epoch. Under five minutes old gives a
     * fixed short text, same calendar day and under 24 hours gives HH:mm, anything else gives
     * MM-dd HH:mm.
     */
    private String timeToStr(long time) {
        String moment;
        // Converts seconds to milliseconds for Calendar and the age comparison.
        time = time * 1000;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        long now = System.currentTimeMillis();
        long delta = now - time;
        // 1000 * 60 * 5 is 300000 ms. A time in the future gives a negative delta and also takes
        // this branch.
        if (delta < 1000 * 60 * 5) {
            moment = "刚刚";
        } else {
            // Day-of-year compares calendar days in the device time zone, so a message from 23:50
            // seen at 00:10 differs in day and falls to the dated format.
            int date = cal.get(Calendar.DAY_OF_YEAR);
            Calendar calNow = Calendar.getInstance();
            int dateNow = calNow.get(Calendar.DAY_OF_YEAR);
            // The 24-hour check guards against the same day-of-year a year apart. Example: a
            // message at 09:15 seen at 14:00 the same day shows 09:15.
            if (dateNow == date && delta < 1000 * 60 * 60 * 24) {
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                Date curDate = cal.getTime();
                moment = formatter.format(curDate);
            } else {
                // Older or cross-day messages show month, day and time without a year, for example
                // 03-07 22:40.
                SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
                Date curDate = cal.getTime();
                moment = formatter.format(curDate);
            }
        }
        return moment;
    }

    // 进入照片详情页
    private void gotoFeedItemDetail(String pid) {
        // Opens the post screen with type 5 and a one-element JSON array holding only the post id
        // as "id", passed as a string extra.
        Intent intent = new Intent(getActivity(), MyHereFeedDetailActivity.class);
        JSONArray feedData = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        // The activity starts inside the try, so if building the JSON throws, nothing opens and
        // only the stack trace is printed.
        try {
            jsonObject.put("id", pid);
            feedData.put(jsonObject);
            intent.putExtra("type", 5);
            intent.putExtra("feedData", feedData.toString());
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Adapter that reads the fragment's mItems on every call instead of holding its own copy, so
     * replacing the field plus notifyDataSetChanged is enough to show a new list.
     */
    private class ContentAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        public ContentAdapter(Context context) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Counts only the messages; the footer is added by the ListView, not here.
         */
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        /**
         * The position serves as the id; the adapter does not report stable ids, so nothing relies
         * on ids surviving a list swap.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds or refills one row. Each branch inflates its layout with a holder when there is
         * no recycled view, or takes the holder from the tag, then fills name, time, images and
         * click handlers from mItems at this position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Stored in a field but used only within this call; the ListView recycles views per
            // view type, so a convertView here always comes from the same branch and its tag casts
            // to the matching holder.
            currentType = getItemViewType(position);

            final FeelViewHolder viewHolder;
            TagViewHolder tagViewHolder;
            FollowViewHolder followViewHolder;
            FollowedViewHolder followedViewHolder;
            // Feel rows use a CircleImageView avatar and show the feel name; this layout has no
            // divider to hide.
            if (currentType == TYPE_FEEL) {
                if (convertView == null) {
                    // The holder caches the child views found once at inflation, so a recycled row
                    // skips findViewById.
                    viewHolder = new FeelViewHolder();
                    convertView = mInflater.inflate(
                            R.layout.activity_notification_item_feel, null);
                    viewHolder.mTvUserName = (TextView) convertView.findViewById(R.id.tv_username);
                    viewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    viewHolder.mTvFeel = (TextView) convertView.findViewById(R.id.tv_feel);
                    viewHolder.mIvAvatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
                    viewHolder.mIvImg = (ImageView) convertView.findViewById(R.id.iv_img);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (FeelViewHolder) convertView.getTag();
                }


                // A non-blank remark for the sender from UserManager takes precedence over the
                // name carried in the message; every branch below chooses the name this way.
                if (!StringUtils.isBlank(mUserManager.getRemark(mItems.get(position).getFrom()))) {
                    viewHolder.mTvUserName.setText(mUserManager.getRemark(mItems.get(position).getFrom()));

                } else {
                    viewHolder.mTvUserName.setText(mItems.get(position).getFromName());
                }
                // Message time is in seconds; timeToStr turns it into the short display form.
                viewHolder.mTvTime.setText(timeToStr(mItems.get(position).getTime()));
                viewHolder.mTvFeel.setText(mItems.get(position).getFeelName());
                // This row takes its avatar from getFeelAvatar, not from the sender avatar used by
                // most other rows.
                mImageManager.displayAvatar(mItems.get(position).getFeelAvatar(), viewHolder.mIvAvatar);
                mImageManager.displayThumbImageUIL(mItems.get(position).getPostImg(), viewHolder.mIvImg);

                // The sender id is kept on the view, and the click handler reads it from there
                // when tapped.
                viewHolder.mIvAvatar.setTag(mItems.get(position).getFrom());
                // The handler is set again on every bind, so a recycled row never opens the
                // previous occupant's page.
                viewHolder.mIvAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UserPageActivity.class);
                        intent.putExtra("oid", (String) v.getTag());
                        intent.putExtra("isCanBack", "true");
                        startActivity(intent);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("from", "Noti");
                        MobclickAgent.onEvent(getActivity(), "visitUserPage", map);
                    }
                });

                // The post id travels on the image view the same way, for gotoFeedItemDetail on
                // tap.
                viewHolder.mIvImg.setTag(mItems.get(position).getPostId());
                viewHolder.mIvImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFeedItemDetail((String) v.getTag());
                    }
                });
            } else if (currentType == TYPE_FOLLOW) {
                // Follow rows are type 2 messages whose sender relationship is neither 1 nor 3;
                // they carry a follow button.
                if (convertView == null) {
                    followViewHolder = new FollowViewHolder();
                    convertView = mInflater.inflate(
                            R.layout.activity_notification_item_follow, null);
                    followViewHolder.mTvUserName = (TextView) convertView.findViewById(R.id.tv_username);
                    followViewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    followViewHolder.mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    followViewHolder.mBtnFollow = (Button) convertView.findViewById(R.id.btn_follow);
                    followViewHolder.mDivider = convertView.findViewById(R.id.item_divider);
                    convertView.setTag(followViewHolder);
                } else {
                    followViewHolder = (FollowViewHolder) convertView.getTag();
                }

                if (!StringUtils.isBlank(mUserManager.getRemark(mItems.get(position).getFrom()))) {
                    followViewHolder.mTvUserName.setText(mUserManager.getRemark(mItems.get(position).getFrom()));

                } else {
                    followViewHolder.mTvUserName.setText(mItems.get(position).getFromName());
                }
                followViewHolder.mTvTime.setText(timeToStr(mItems.get(position).getTime()));
                // The handler captures this row's position and reads the sender from mItems when
                // tapped.
                followViewHolder.mBtnFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Modal progress shown until the follow request reports back; every branch
                        // of the callback below dismisses it.
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "关注中...");
                        // Follow request for the sender; the result comes back through
                        // ResponseListener with a code and a Boolean.
                        mUserManager.follow(
                                mItems.get(position).getFrom(),
                                new ResponseListener<Boolean>() {
                                    @Override
                                    public void onSuccess(int code, Boolean response) {
                                        // On success the whole list is redrawn, so getItemViewType
                                        // asks UserManager for this sender's relationship again
                                        // and the row can move to the followed layout.
                                        if (response) {
                                            mAdapter.notifyDataSetChanged();
                                            progressDialog.dismiss();
                                        } else {
                                            progressDialog.dismiss();
                                            // A false result with code 408 shows a one-line info
                                            // dialog; any false result with another code other
                                            // than 409 only closes the progress dialog.
                                            if (code == 408) {
                                                View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                                ((TextView) dialogView.findViewById(R.id.info)).setText("由于对方的设置，你暂时无法关注Ta");
                                                // The dialog is built on the fragment's activity and
                                                // closed by tapping anywhere on its content view.
                                                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                                dialog.setView(dialogView);
                                                dialog.show();
                                                dialogView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                            } else if (code == 409) {
                                                // Code 409 shows the same one-line dialog layout
                                                // with a different message.
                                                View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
                                                ((TextView) dialogView.findViewById(R.id.info)).setText("关注前请先将Ta解除黑名单");
                                                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                                dialog.setView(dialogView);
                                                dialog.show();
                                                dialogView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    // A network failure closes the progress dialog and shows a
                                    // toast instead of a dialog.
                                    @Override
                                    public void onError(VolleyError error) {
                                        progressDialog.dismiss();
                                        ToastUtils.show(getActivity(), "网络抽风咯。。。");
                                    }
                                }
                        );
                        // Fetched alongside the follow request, not after it, and only for
                        // analytics: with code 200 it sends clickFollow with the logged-in user's
                        // sex and the sender's. Failures are ignored.
                        mUserManager.getUserInfo(mItems.get(position).getFrom(), new ResponseListener<UserMod>() {
                            @Override
                            public void onSuccess(int code, UserMod response) {
                                if (code == 200) {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("mSex", mUserManager.getLoginedUserMod().getSex());
                                    map.put("oSex", response.getSex());
                                    MobclickAgent.onEvent(getActivity(), "clickFollow", map);
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {
                            }
                        });
                    }
                });
                // Follow, followed and silent-follow rows take the avatar from getFromAvatar.
                mImageManager.displayAvatar(mItems.get(position).getFromAvatar(), followViewHolder.mIvAvatar);
                followViewHolder.mIvAvatar.setTag(mItems.get(position).getFrom());
                followViewHolder.mIvAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UserPageActivity.class);
                        intent.putExtra("oid", (String) v.getTag());
                        intent.putExtra("isCanBack", "true");
                        startActivity(intent);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("from", "Noti");
                        MobclickAgent.onEvent(getActivity(), "visitUserPage", map);
                    }
                });

                // Hides the divider on the last message row. Example: with 5 messages only
                // position 4 hides it, and rows 0 to 3 set it visible again, since a recycled view
                // may still have it hidden.
                if (position == mItems.size() - 1) {
                    followViewHolder.mDivider.setVisibility(View.GONE);
                } else {
                    followViewHolder.mDivider.setVisibility(View.VISIBLE);
                }
            } else if (currentType == TYPE_FOLLOWED) {
                // Followed rows are type 2 messages whose sender relationship is 1 or 3; they have
                // no button, only name, time and avatar.
                if (convertView == null) {
                    followedViewHolder = new FollowedViewHolder();
                    convertView = mInflater.inflate(
                            R.layout.activity_notification_item_followed, null);
                    followedViewHolder.mTvUserName = (TextView) convertView.findViewById(R.id.tv_username);
                    followedViewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    followedViewHolder.mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    followedViewHolder.mDivider = convertView.findViewById(R.id.item_divider);
                    convertView.setTag(followedViewHolder);
                } else {
                    followedViewHolder = (FollowedViewHolder) convertView.getTag();
                }

                if (!StringUtils.isBlank(mUserManager.getRemark(mItems.get(position).getFrom()))) {
                    followedViewHolder.mTvUserName.setText(mUserManager.getRemark(mItems.get(position).getFrom()));

                } else {
                    followedViewHolder.mTvUserName.setText(mItems.get(position).getFromName());
                }
                followedViewHolder.mTvTime.setText(timeToStr(mItems.get(position).getTime()));
                mImageManager.displayAvatar(mItems.get(position).getFromAvatar(), followedViewHolder.mIvAvatar);

                followedViewHolder.mIvAvatar.setTag(mItems.get(position).getFrom());
                followedViewHolder.mIvAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UserPageActivity.class);
                        intent.putExtra("oid", (String) v.getTag());
                        intent.putExtra("isCanBack", "true");
                        startActivity(intent);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("from", "Noti");
                        MobclickAgent.onEvent(getActivity(), "visitUserPage", map);
                    }
                });

                if (position == mItems.size() - 1) {
                    followedViewHolder.mDivider.setVisibility(View.GONE);
                } else {
                    followedViewHolder.mDivider.setVisibility(View.VISIBLE);
                }
            } else if (currentType == TYPE_TAG) {
                // Tag rows serve message type 1 and also every type number that getItemViewType
                // does not recognize.
                if (convertView == null) {
                    tagViewHolder = new TagViewHolder();
                    convertView = mInflater.inflate(
                            R.layout.activity_notification_item_tag, null);
                    tagViewHolder.mTvUserName = (TextView) convertView.findViewById(R.id.tv_username);
                    tagViewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    tagViewHolder.mTvTag = (TextView) convertView.findViewById(R.id.tv_tag);
                    tagViewHolder.mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    tagViewHolder.mIvImg = (ImageView) convertView.findViewById(R.id.iv_img);
                    tagViewHolder.mDivider = convertView.findViewById(R.id.item_divider);
                    convertView.setTag(tagViewHolder);
                } else {
                    tagViewHolder = (TagViewHolder) convertView.getTag();
                }

                if (!StringUtils.isBlank(mUserManager.getRemark(mItems.get(position).getFrom()))) {
                    tagViewHolder.mTvUserName.setText(mUserManager.getRemark(mItems.get(position).getFrom()));

                } else {
                    tagViewHolder.mTvUserName.setText(mItems.get(position).getFromName());
                }
                tagViewHolder.mTvTime.setText(timeToStr(mItems.get(position).getTime()));
                // Shows the tag text from the message in the holder's tag view.
                tagViewHolder.mTvTag.setText(mItems.get(position).getTag());
                mImageManager.displayAvatar(mItems.get(position).getFromAvatar(), tagViewHolder.mIvAvatar);
                mImageManager.displayThumbImageUIL(mItems.get(position).getPostImg(), tagViewHolder.mIvImg);

                tagViewHolder.mIvAvatar.setTag(mItems.get(position).getFrom());
                tagViewHolder.mIvAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UserPageActivity.class);
                        intent.putExtra("oid", (String) v.getTag());
                        intent.putExtra("isCanBack", "true");
                        startActivity(intent);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("from", "Noti");
                        MobclickAgent.onEvent(getActivity(), "visitUserPage", map);
                    }
                });

                tagViewHolder.mIvImg.setTag(mItems.get(position).getPostId());
                tagViewHolder.mIvImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFeedItemDetail((String) v.getTag());
                    }
                });

                if (position == mItems.size() - 1) {
                    tagViewHolder.mDivider.setVisibility(View.GONE);
                } else {
                    tagViewHolder.mDivider.setVisibility(View.VISIBLE);
                }
            } else if (currentType == TYPE_COMMENT) {
                // Comment rows reuse TagViewHolder with the comment layout, and the tag view holds
                // the comment text.
                if (convertView == null) {
                    tagViewHolder = new TagViewHolder();
                    convertView = mInflater.inflate(
                            R.layout.activity_notification_item_comment, null);
                    tagViewHolder.mTvUserName = (TextView) convertView.findViewById(R.id.tv_username);
                    tagViewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    tagViewHolder.mTvTag = (TextView) convertView.findViewById(R.id.tv_tag);
                    tagViewHolder.mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    tagViewHolder.mIvImg = (ImageView) convertView.findViewById(R.id.iv_img);
                    tagViewHolder.mDivider = convertView.findViewById(R.id.item_divider);
                    convertView.setTag(tagViewHolder);
                } else {
                    tagViewHolder = (TagViewHolder) convertView.getTag();
                }

                if (!StringUtils.isBlank(mUserManager.getRemark(mItems.get(position).getFrom()))) {
                    tagViewHolder.mTvUserName.setText(mUserManager.getRemark(mItems.get(position).getFrom()));
                } else {
                    tagViewHolder.mTvUserName.setText(mItems.get(position).getFromName());
                }
                tagViewHolder.mTvTime.setText(timeToStr(mItems.get(position).getTime()));
                // Concatenating with an empty string yields a String even when getContent returns
                // null, which then reads as the text null.
                tagViewHolder.mTvTag.setText("" + mItems.get(position).getContent());
                mImageManager.displayAvatar(mItems.get(position).getFromAvatar(), tagViewHolder.mIvAvatar);
                mImageManager.displayThumbImageUIL(mItems.get(position).getPostImg(), tagViewHolder.mIvImg);

                tagViewHolder.mIvAvatar.setTag(mItems.get(position).getFrom());
                tagViewHolder.mIvAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UserPageActivity.class);
                        intent.putExtra("oid", (String) v.getTag());
                        intent.putExtra("isCanBack", "true");
                        startActivity(intent);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("from", "Noti");
                        MobclickAgent.onEvent(getActivity(), "visitUserPage", map);
                    }
                });


                tagViewHolder.mIvImg.setTag(mItems.get(position).getPostId());
                tagViewHolder.mIvImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFeedItemDetail((String) v.getTag());
                    }
                });

                if (position == mItems.size() - 1) {
                    tagViewHolder.mDivider.setVisibility(View.GONE);
                } else {
                    tagViewHolder.mDivider.setVisibility(View.VISIBLE);
                }


            } else if (currentType == TYPE_POST) {
                // Post rows leave mTvTag unset in the holder because this layout binds no tag
                // view.
                Log.v(TAG, "TYPE_POST");
                if (convertView == null) {
                    tagViewHolder = new TagViewHolder();
                    convertView = mInflater.inflate(
                            R.layout.activity_notification_item_post, null);
                    tagViewHolder.mTvUserName = (TextView) convertView.findViewById(R.id.tv_username);
                    tagViewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    tagViewHolder.mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    tagViewHolder.mIvImg = (ImageView) convertView.findViewById(R.id.iv_img);
                    tagViewHolder.mDivider = convertView.findViewById(R.id.item_divider);
                    convertView.setTag(tagViewHolder);
                } else {
                    tagViewHolder = (TagViewHolder) convertView.getTag();
                }

                if (!StringUtils.isBlank(mUserManager.getRemark(mItems.get(position).getFrom()))) {
                    tagViewHolder.mTvUserName.setText(mUserManager.getRemark(mItems.get(position).getFrom()));
                } else {
                    tagViewHolder.mTvUserName.setText(mItems.get(position).getFromName());
                }
                tagViewHolder.mTvTime.setText(timeToStr(mItems.get(position).getTime()));
                // Like feel rows, post rows draw their avatar from getFeelAvatar.
                mImageManager.displayAvatar(mItems.get(position).getFeelAvatar(), tagViewHolder.mIvAvatar);
                mImageManager.displayThumbImageUIL(mItems.get(position).getPostImg(), tagViewHolder.mIvImg);

                tagViewHolder.mIvAvatar.setTag(mItems.get(position).getFrom());
                tagViewHolder.mIvAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UserPageActivity.class);
                        intent.putExtra("oid", (String) v.getTag());
                        intent.putExtra("isCanBack", "true");
                        startActivity(intent);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("from", "Noti");
                        MobclickAgent.onEvent(getActivity(), "visitUserPage", map);
                    }
                });


                tagViewHolder.mIvImg.setTag(mItems.get(position).getPostId());
                tagViewHolder.mIvImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFeedItemDetail((String) v.getTag());
                    }
                });

                if (position == mItems.size() - 1) {
                    tagViewHolder.mDivider.setVisibility(View.GONE);
                } else {
                    tagViewHolder.mDivider.setVisibility(View.VISIBLE);
                }
            } else if (currentType == TYPE_FOLLOW_SILENT) {
                // Silent-follow rows (type 6) reuse FollowedViewHolder with their own layout and,
                // unlike follow rows, offer no button.
                if (convertView == null) {
                    followedViewHolder = new FollowedViewHolder();
                    convertView = mInflater.inflate(
                            R.layout.activity_notification_item_follow_silent, null);
                    followedViewHolder.mTvUserName = (TextView) convertView.findViewById(R.id.tv_username);
                    followedViewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    followedViewHolder.mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    followedViewHolder.mDivider = convertView.findViewById(R.id.item_divider);
                    convertView.setTag(followedViewHolder);
                } else {
                    followedViewHolder = (FollowedViewHolder) convertView.getTag();
                }

                if (!StringUtils.isBlank(mUserManager.getRemark(mItems.get(position).getFrom()))) {
                    followedViewHolder.mTvUserName.setText(mUserManager.getRemark(mItems.get(position).getFrom()));

                } else {
                    followedViewHolder.mTvUserName.setText(mItems.get(position).getFromName());
                }
                followedViewHolder.mTvTime.setText(timeToStr(mItems.get(position).getTime()));
                mImageManager.displayAvatar(mItems.get(position).getFromAvatar(), followedViewHolder.mIvAvatar);

                followedViewHolder.mIvAvatar.setTag(mItems.get(position).getFrom());
                followedViewHolder.mIvAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UserPageActivity.class);
                        intent.putExtra("oid", (String) v.getTag());
                        intent.putExtra("isCanBack", "true");
                        startActivity(intent);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("from", "Noti");
                        MobclickAgent.onEvent(getActivity(), "visitUserPage", map);
                    }
                });

                if (position == mItems.size() - 1) {
                    followedViewHolder.mDivider.setVisibility(View.GONE);
                } else {
                    followedViewHolder.mDivider.setVisibility(View.VISIBLE);
                }
            } else if (currentType == TYPE_ADD_HOT) {
                // Type 7 rows reuse TagViewHolder; the content goes into the tag view.
                if (convertView == null) {
                    tagViewHolder = new TagViewHolder();
                    convertView = mInflater.inflate(
                            R.layout.activity_notification_item_zhelijun, null);
                    tagViewHolder.mTvUserName = (TextView) convertView.findViewById(R.id.tv_username);
                    tagViewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    tagViewHolder.mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    tagViewHolder.mIvImg = (ImageView) convertView.findViewById(R.id.iv_img);
                    tagViewHolder.mTvTag = (TextView) convertView.findViewById(R.id.tv_tag);
                    tagViewHolder.mDivider = convertView.findViewById(R.id.item_divider);
                    convertView.setTag(tagViewHolder);
                } else {
                    tagViewHolder = (TagViewHolder) convertView.getTag();
                }

                if (!StringUtils.isBlank(mUserManager.getRemark(mItems.get(position).getFrom()))) {
                    tagViewHolder.mTvUserName.setText(mUserManager.getRemark(mItems.get(position).getFrom()));
                } else {
                    tagViewHolder.mTvUserName.setText(mItems.get(position).getFromName());
                }
                tagViewHolder.mTvTime.setText(timeToStr(mItems.get(position).getTime()));
                // Unlike the comment row, the content is passed straight to setText.
                tagViewHolder.mTvTag.setText(mItems.get(position).getContent());
                mImageManager.displayAvatar(mItems.get(position).getFromAvatar(), tagViewHolder.mIvAvatar);
                mImageManager.displayThumbImageUIL(mItems.get(position).getPostImg(), tagViewHolder.mIvImg);

                tagViewHolder.mIvAvatar.setTag(mItems.get(position).getFrom());
                tagViewHolder.mIvAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UserPageActivity.class);
                        intent.putExtra("oid", (String) v.getTag());
                        intent.putExtra("isCanBack", "true");
                        startActivity(intent);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("from", "Noti");
                        MobclickAgent.onEvent(getActivity(), "visitUserPage", map);
                    }
                });


                tagViewHolder.mIvImg.setTag(mItems.get(position).getPostId());
                tagViewHolder.mIvImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFeedItemDetail((String) v.getTag());
                    }
                });

                if (position == mItems.size() - 1) {
                    tagViewHolder.mDivider.setVisibility(View.GONE);
                } else {
                    tagViewHolder.mDivider.setVisibility(View.VISIBLE);
                }
            } else if (currentType == TYPE_ACTIVITY_AWARD) {
                // Award rows come from message type 10 and are the only rows that fill mTvDesc,
                // with the message's description.
                if (convertView == null) {
                    tagViewHolder = new TagViewHolder();
                    convertView = mInflater.inflate(
                            R.layout.activity_notification_item_activity_award, null);
                    tagViewHolder.mTvUserName = (TextView) convertView.findViewById(R.id.tv_username);
                    tagViewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    tagViewHolder.mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    tagViewHolder.mTvTag = (TextView) convertView.findViewById(R.id.tv_tag);
                    tagViewHolder.mTvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
                    tagViewHolder.mIvImg = (ImageView) convertView.findViewById(R.id.iv_img);
                    tagViewHolder.mDivider = convertView.findViewById(R.id.item_divider);
                    convertView.setTag(tagViewHolder);
                } else {
                    tagViewHolder = (TagViewHolder) convertView.getTag();
                }

                if (!StringUtils.isBlank(mUserManager.getRemark(mItems.get(position).getFrom()))) {
                    tagViewHolder.mTvUserName.setText(mUserManager.getRemark(mItems.get(position).getFrom()));
                } else {
                    tagViewHolder.mTvUserName.setText(mItems.get(position).getFromName());
                }
                tagViewHolder.mTvTime.setText(timeToStr(mItems.get(position).getTime()));
                tagViewHolder.mTvTag.setText(mItems.get(position).getContent());
                // mTvDesc is bound only by this branch; other layouts leave that holder field
                // null.
                tagViewHolder.mTvDesc.setText(mItems.get(position).getDesc());
                mImageManager.displayAvatar(mItems.get(position).getFromAvatar(), tagViewHolder.mIvAvatar);
                mImageManager.displayThumbImageUIL(mItems.get(position).getPostImg(), tagViewHolder.mIvImg);

                tagViewHolder.mIvAvatar.setTag(mItems.get(position).getFrom());
                tagViewHolder.mIvAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UserPageActivity.class);
                        intent.putExtra("oid", (String) v.getTag());
                        intent.putExtra("isCanBack", "true");
                        startActivity(intent);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("from", "Noti");
                        MobclickAgent.onEvent(getActivity(), "visitUserPage", map);
                    }
                });


                tagViewHolder.mIvImg.setTag(mItems.get(position).getPostId());
                tagViewHolder.mIvImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFeedItemDetail((String) v.getTag());
                    }
                });

                if (position == mItems.size() - 1) {
                    tagViewHolder.mDivider.setVisibility(View.GONE);
                } else {
                    tagViewHolder.mDivider.setVisibility(View.VISIBLE);
                }
            } else if (currentType == TYPE_ACTIVITY_SHARE) {
                // Share rows come from message type 8; the layout has no separate name view, so
                // mTvUserName stays null and the name goes into the tag text instead.
                if (convertView == null) {
                    tagViewHolder = new TagViewHolder();
                    convertView = mInflater.inflate(
                            R.layout.activity_notification_item_lapiao, null);
                    tagViewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    tagViewHolder.mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    tagViewHolder.mTvTag = (TextView) convertView.findViewById(R.id.tv_tag);
                    tagViewHolder.mIvImg = (ImageView) convertView.findViewById(R.id.iv_img);
                    tagViewHolder.mDivider = convertView.findViewById(R.id.item_divider);
                    convertView.setTag(tagViewHolder);
                } else {
                    tagViewHolder = (TagViewHolder) convertView.getTag();
                }

                // The name is picked with the same remark-first rule as other rows, but kept in a
                // local to build the HTML text.
                String uname;
                if (!StringUtils.isBlank(mUserManager.getRemark(mItems.get(position).getFrom()))) {
                    uname = mUserManager.getRemark(mItems.get(position).getFrom());
                } else {
                    uname = mItems.get(position).getFromName();
                }
                tagViewHolder.mTvTime.setText(timeToStr(mItems.get(position).getTime()));
                // The name and the trimmed content are escaped and put into one HTML fragment, so
                // markup characters in either are shown as plain text.
                tagViewHolder.mTvTag.setText(
                        Html.fromHtml(
                                "<strong>" + TextUtils.htmlEncode(String.valueOf(uname)) + "</strong> "
                                        + TextUtils.htmlEncode(mItems.get(position).getContent().trim())));
                mImageManager.displayAvatar(mItems.get(position).getFromAvatar(), tagViewHolder.mIvAvatar);
                mImageManager.displayThumbImageUIL(mItems.get(position).getPostImg(), tagViewHolder.mIvImg);

                tagViewHolder.mIvAvatar.setTag(mItems.get(position).getFrom());
                tagViewHolder.mIvAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UserPageActivity.class);
                        intent.putExtra("oid", (String) v.getTag());
                        intent.putExtra("isCanBack", "true");
                        startActivity(intent);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("from", "Noti");
                        MobclickAgent.onEvent(getActivity(), "visitUserPage", map);
                    }
                });


                tagViewHolder.mIvImg.setTag(mItems.get(position).getPostId());
                tagViewHolder.mIvImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFeedItemDetail((String) v.getTag());
                    }
                });

                if (position == mItems.size() - 1) {
                    tagViewHolder.mDivider.setVisibility(View.GONE);
                } else {
                    tagViewHolder.mDivider.setVisibility(View.VISIBLE);
                }
            } else if (currentType == TYPE_ACTIVITY_POST) {
                // Activity-post rows come from message type 9 and reuse the post layout, this time
                // also binding its tag view.
                Log.v(TAG, "TYPE_ACTIVITY_POST");
                if (convertView == null) {
                    tagViewHolder = new TagViewHolder();
                    convertView = mInflater.inflate(
                            R.layout.activity_notification_item_post, null);
                    tagViewHolder.mTvUserName = (TextView) convertView.findViewById(R.id.tv_username);
                    tagViewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    tagViewHolder.mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    tagViewHolder.mIvImg = (ImageView) convertView.findViewById(R.id.iv_img);
                    tagViewHolder.mTvTag = (TextView) convertView.findViewById(R.id.tv_tag);
                    tagViewHolder.mDivider = convertView.findViewById(R.id.item_divider);
                    convertView.setTag(tagViewHolder);
                } else {
                    tagViewHolder = (TagViewHolder) convertView.getTag();
                }

                // The chosen name is shown in the name view and reused as a plain-text prefix of
                // the tag line.
                String uname;
                if (!StringUtils.isBlank(mUserManager.getRemark(mItems.get(position).getFrom()))) {
                    uname = mUserManager.getRemark(mItems.get(position).getFrom());
                    tagViewHolder.mTvUserName.setText(uname);
                } else {
                    uname = mItems.get(position).getFromName();
                    tagViewHolder.mTvUserName.setText(uname);
                }
                tagViewHolder.mTvTime.setText(timeToStr(mItems.get(position).getTime()));
                // Plain concatenation, no HTML: for a name of Ana and content joined, the line
                // reads Ana joined.
                tagViewHolder.mTvTag.setText(uname + " " + mItems.get(position).getContent());
                // The avatar again comes from getFeelAvatar, as in the feel and post rows.
                mImageManager.displayAvatar(mItems.get(position).getFeelAvatar(), tagViewHolder.mIvAvatar);
                mImageManager.displayThumbImageUIL(mItems.get(position).getPostImg(), tagViewHolder.mIvImg);

                tagViewHolder.mIvAvatar.setTag(mItems.get(position).getFrom());
                tagViewHolder.mIvAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UserPageActivity.class);
                        intent.putExtra("oid", (String) v.getTag());
                        intent.putExtra("isCanBack", "true");
                        startActivity(intent);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("from", "Noti");
                        MobclickAgent.onEvent(getActivity(), "visitUserPage", map);
                    }
                });


                tagViewHolder.mIvImg.setTag(mItems.get(position).getPostId());
                tagViewHolder.mIvImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFeedItemDetail((String) v.getTag());
                    }
                });

                if (position == mItems.size() - 1) {
                    tagViewHolder.mDivider.setVisibility(View.GONE);
                } else {
                    tagViewHolder.mDivider.setVisibility(View.VISIBLE);
                }
            }

            // Every branch ends here with a non-null convertView. Unread messages get a light grey
            // background; read ones are reset to white because a recycled view keeps the colour
            // from its previous row.
            if (!mItems.get(position).isRead()) {
                convertView.setBackgroundColor(Color.rgb(246, 246, 246));
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }

            return convertView;
        }

        /**
         * View type numbers handed to the ListView; they must stay between 0 and TYPE_COUNT - 1,
         * as getViewTypeCount requires.
         */
        private static final int TYPE_FEEL = 0;
        private static final int TYPE_FOLLOW = 1;
        private static final int TYPE_FOLLOWED = 2;
        private static final int TYPE_TAG = 3;
        private static final int TYPE_COMMENT = 4;
        private static final int TYPE_POST = 5;
        private static final int TYPE_FOLLOW_SILENT = 6;
        private static final int TYPE_ADD_HOT = 7;
        private static final int TYPE_ACTIVITY_AWARD = 8;
        private static final int TYPE_ACTIVITY_SHARE = 9;
        private static final int TYPE_ACTIVITY_POST = 10;
        /**
         * Eleven types, 0 through 10; adding a row type means raising this count.
         */
        private static final int TYPE_COUNT = 11;

        /**
         * Holds the type of the row being bound by the most recent getView call.
         */
        private int currentType;

        /**
         * Maps message type numbers to view types. The numbers are not in order: 10 maps to
         * TYPE_ACTIVITY_AWARD (8), 8 to TYPE_ACTIVITY_SHARE (9), 9 to TYPE_ACTIVITY_POST (10).
         */
        @Override
        public int getItemViewType(int position) {
            int type;
            if (mItems.get(position).getType() == 0) {
                type = TYPE_FEEL;
            } else if (mItems.get(position).getType() == 2) {
                // Only type 2 messages consult UserManager; the same message can change layout
                // between redraws when the relationship changes, for example after a follow.
                int relationship = mUserManager.getRelationship(mItems.get(position).getFrom());
                // Relationship 1 or 3 shows the followed row without a button; any other value
                // shows the follow button.
                if (relationship == 1 || relationship == 3) {
                    type = TYPE_FOLLOWED;
                } else {
                    type = TYPE_FOLLOW;
                }
            } else if (mItems.get(position).getType() == 1) {
                type = TYPE_TAG;
            } else if (mItems.get(position).getType() == 4) {
                type = TYPE_COMMENT;
            } else if (mItems.get(position).getType() == 5) {
                type = TYPE_POST;
            } else if (mItems.get(position).getType() == 6) {
                type = TYPE_FOLLOW_SILENT;
            } else if (mItems.get(position).getType() == 7) {
                type = TYPE_ADD_HOT;
            } else if (mItems.get(position).getType() == 10) {
                type = TYPE_ACTIVITY_AWARD;
            } else if (mItems.get(position).getType() == 8) {
                type = TYPE_ACTIVITY_SHARE;
            } else if (mItems.get(position).getType() == 9) {
                type = TYPE_ACTIVITY_POST;
            } else {
                // Unrecognized type numbers fall back to the tag layout, whose holder and bindings
                // every message can fill.
                type = TYPE_TAG;
            }
            return type;
        }

        /**
         * Lets the ListView keep a separate recycle pool per row layout, which is what keeps the
         * holder casts in getView consistent.
         */
        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }
    }

    /**
     * Holder used only by TYPE_FEEL rows; its avatar is typed as CircleImageView to match that
     * layout.
     */
    @Deprecated
    private static class FeelViewHolder {
        public TextView mTvUserName;
        public TextView mTvTime;
        public TextView mTvFeel;
        public CircleImageView mIvAvatar;
        public ImageView mIvImg;
    }

    /**
     * Holder for follow rows; mBtnFollow gets a fresh click handler on every bind.
     */
    private static class FollowViewHolder {
        public TextView mTvUserName;
        public TextView mTvTime;
        public ImageView mIvAvatar;
        public Button mBtnFollow;
        public View mDivider;
    }

    /**
     * Shared by followed and silent-follow rows, which bind the same four views.
     */
    private static class FollowedViewHolder {
        public TextView mTvUserName;
        public TextView mTvTime;
        public ImageView mIvAvatar;
        public View mDivider;
    }

    /**
     * Shared by seven row types with different layouts; each branch fills only the fields its
     * layout has, and the others stay null.
     */
    private static class TagViewHolder {
        public TextView mTvUserName;
        public TextView mTvTime;
        public TextView mTvTag;
        public ImageView mIvAvatar;
        public ImageView mIvImg;
        /**
         * Filled only by the award row.
         */
        public TextView mTvDesc;
        public View mDivider;
    }
}
