/*
 * Runs a one-to-one chat screen with the user whose id arrives in the "oid" extra, backed by
 * ChatManager for message storage and sending and by UserManager for user data. onCreate loads the
 * logged-in user, builds the message ListView over mMsgItems, a horizontal picker over the user's
 * "feel" identities (maps read with keys "f" and "n"), the input box and a local broadcast
 * receiver. The index mPosition is shared state: the picker writes it and sendMsg reads it to
 * stamp the chosen identity on outgoing messages. The list is re-read from ChatManager through
 * updateList when an ACTION_UPDATE_CHATTING local broadcast arrives while started, on onRestart,
 * after a resend, or once partner info is fetched. MsgAdapter turns each message's type into one
 * of several row layouts.
 */
package com.telvora.telvora.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.feed.MyHereFeedDetailActivity;
import com.telvora.telvora.manager.ChatManager;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ChatMsgMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.setfeel.SetFeelActivity;
import com.telvora.telvora.userpage.UserPageActivity;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views, managers and list state for one conversation; MsgAdapter reads mMsgItems,
 * mUserMod and mChatUserMod directly from this outer instance on every bind.
 */
public class ChattingActivity extends BaseActivity
{
    private TextView mTvTitle;
    private ListView mLvChatting;
    private SwipeRefreshLayout mSrlChatting;
    private ChatManager mChatManager;
    private UserManager mUserManager;
    private ImageManager mImageManager;
    private UserMod mChatUserMod;  //聊天对象
    private UserMod mUserMod;      //登陆的用户
    private EditText mEtMsg;
    private TextView mBtnSend;
    private MsgAdapter mMsgAdapter;
    /**
     * Backing list for MsgAdapter; updateList swaps in whatever getMsgList returns, so the adapter
     * must always read this field rather than keep its own reference.
     */
    private List<ChatMsgMod> mMsgItems;

    /**
     * The receiver is built in initReceiver, registered in onStart and unregistered in onStop, so
     * updates are only heard while the screen is started.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mReceiver;
    private IntentFilter mIntentFilter;

    private static final String TAG = "ChattingActivity";
    /**
     * Action for local broadcasts that make this screen reload its messages; it is matched in
     * initReceiver and only delivered through LocalBroadcastManager.
     */
    public static final String ACTION_UPDATE_CHATTING = "UPDATE_CHATTING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting);

        // All managers take the application context, so they hold no reference to this activity.
        mChatManager = new ChatManager(getApplicationContext());
        mUserManager = new UserManager(getApplicationContext());
        mImageManager = new ImageManager(getApplicationContext(), true);
        // Read before initChatListItem because getItemViewType and the sending rows call
        // mUserMod.getId() and getAvatar() as soon as the list binds.
        mUserMod = mUserManager.getLoginedUserMod();
        // Runs before initChatListItem, so the message list read there comes after this
        // ChatManager call.
        mChatManager.clearSending();
        initChatListItem();
        // Must be set before the list's touch listener can call hideInput, which uses it.
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mSrlChatting = (SwipeRefreshLayout) findViewById(R.id.srl_chatting);
        // The pull gesture loads nothing here: it shows the indicator and a Handler created on the
        // main thread clears it 1000 ms later.
        mSrlChatting.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSrlChatting.setRefreshing(true);
                Log.d("Swipe", "Refreshing Number");
                (new Handler()).postDelayed(new Runnable() {
                    @Override public void run() {
                        mSrlChatting.setRefreshing(false);
                    }
                }, 1000);
            }
        });


        mLlAvatar = (LinearLayout)findViewById(R.id.ll_avatar);
        myInflater = LayoutInflater.from(this);
        mFeelRecycler = (RecyclerView) findViewById(R.id.feel_recycle);
        mFeelAvatar = (CircleImageView)findViewById(R.id.iv_avatar);

        // Copies the entries into a separate list so onActivityResult can clear and refill the
        // same list object the picker adapter holds; the maps themselves are shared, not copied.
        List<Map<String, String>> feelInfo = mUserMod.getFeel();
        settedFeelInfo = new ArrayList<Map<String, String>>();
        for(int i = 0; i < feelInfo.size(); i++){
            Map<String, String> tempFeelInfo =feelInfo.get(i);
            settedFeelInfo.add(tempFeelInfo);
        }
        LinearLayoutManager feelLayoutManager = new LinearLayoutManager(this);
        feelLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mFeelRecycler.setLayoutManager(feelLayoutManager);
        mFeelAvatarAdapter = new MyFeelAdapter(myInflater, settedFeelInfo);
        mFeelRecycler.setAdapter(mFeelAvatarAdapter);
        // The preview starts on entry 0, which matches the default mPosition of 0; with no entries
        // it shows the account avatar, the same fallback sendMsg uses.
        if(settedFeelInfo.size()>0) {
            mImageManager.displayAvatar(settedFeelInfo.get(0).get("f"), mFeelAvatar);
        }else{
            mImageManager.displayAvatar(mUserMod.getAvatar(), mFeelAvatar);
        }






        // initReceiver only builds the receiver and filter; registration happens in onStart, which
        // runs after onCreate.
        initSendButton();
        initReceiver();
    }

    /**
     * Resolves the chat partner from the "oid" extra, sets the title, builds the message list and
     * honours an optional "mid" extra to jump to one message.
     */
    private void initChatListItem() {
        String oid = getIntent().getStringExtra("oid");
        mChatManager.initChatListItem(oid);
        mChatUserMod = mUserManager.getUserMod(oid);
        // On a cache miss a placeholder holding only the id is stored first, so sendMsg and
        // updateList have a partner id before the network reply; on error the placeholder simply
        // stays.
        if(mChatUserMod == null) {
            mChatUserMod = new UserMod();
            mChatUserMod.setId(oid);
            mUserManager.getUserInfo(oid, new ResponseListener<UserMod>() {
                // Only the first onSuccess is applied; any later call for the same request is
                // ignored.
                boolean flag = false;
                @Override
                public void onSuccess(int statusCode, UserMod response) {
                    if (!flag) {
                        flag = true;
                        mChatUserMod = response;
                        mTvTitle = (TextView) findViewById(R.id.tv_title);
                        // A non-blank remark for the partner wins over their username in the
                        // title.
                        if(!StringUtils.isBlank(mUserManager.getRemark(mChatUserMod.getId()))){
                            mTvTitle.setText(mUserManager.getRemark(mChatUserMod.getId()));
                        }else {
                            mTvTitle.setText(mChatUserMod.getUname());
                        }
                        // If the reply arrives before mMsgAdapter exists, updateList does nothing
                        // because of its null check; the list is then filled by the code below
                        // instead.
                        updateList();
                    }
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
        else{
            Log.d(TAG,"FROM CACHE");
            mTvTitle = (TextView) findViewById(R.id.tv_title);
            if(!StringUtils.isBlank(mUserManager.getRemark(mChatUserMod.getId()))){
                mTvTitle.setText(mUserManager.getRemark(mChatUserMod.getId()));
            }else {
                mTvTitle.setText(mChatUserMod.getUname());
            }
        }
        mLvChatting = (ListView) findViewById(R.id.lv_chatting);
        mMsgAdapter = new MsgAdapter(getApplicationContext());
        // getMsgList may return null, in which case an empty Vector keeps getCount at 0 instead of
        // failing.
        mMsgItems = mChatManager.getMsgList(oid);
        if(mMsgItems == null){
            mMsgItems = new Vector<ChatMsgMod>();
        }
        mLvChatting.setAdapter(mMsgAdapter);
        // Scrolls to the newest message at the bottom; for 12 messages the selection is index 11,
        // and an empty list is skipped because index -1 is invalid.
        if(mMsgItems.size() > 0) {
            mLvChatting.setSelection(mMsgItems.size() - 1);
        }
        mLvChatting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Raw model types 0 and 3 are the post-linked messages; tapping one opens the feed
                // detail for that post.
                if (mMsgItems.get(position).getType() == 0 ||
                        mMsgItems.get(position).getType() == 3 )
                {
                    Intent i = new Intent(getApplicationContext(), MyHereFeedDetailActivity.class);
                    JSONArray feedData = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // The detail screen gets a JSON array with a single object {"id": postId}
                        // plus type 5; the list has no header rows, so position indexes mMsgItems
                        // directly.
                        jsonObject.put("id", mMsgItems.get(position).getPostId());
                        feedData.put(jsonObject);
                        i.putExtra("type", 5);
                        i.putExtra("feedData", feedData.toString());
                        startActivity(i);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        });
        // Any touch on the list hides the keyboard; returning false leaves the event unconsumed,
        // so scrolling and item clicks still work.
        mLvChatting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                hideInput();
                return false;
            }
        });

        // A non-blank "mid" overrides the jump to the newest message made above.
        String mid = getIntent().getStringExtra("mid");
        if(!StringUtils.isBlank(mid)){
            scrollToMsg(mid);
        }
    }

    /**
     * Scans every message and selects the index whose id equals mid; the loop does not stop at a
     * match, so with duplicate ids the last one wins, and with no match the selection is left
     * unchanged.
     */
    private void scrollToMsg(String mid) {
        if(mMsgItems!= null){
            for(int i = 0; i < mMsgItems.size(); i++){
                if(mMsgItems.get(i).getId().equals(mid)){
                    mLvChatting.setSelection(i);
                }
            }
        }
    }

    private void initSendButton() {
        mEtMsg = (EditText) findViewById(R.id.et_msg);
        mBtnSend = (TextView) findViewById(R.id.btn_send);
        // Makes the keyboard's action key a Send key, which onEditorAction below maps to sendMsg.
        mEtMsg.setImeOptions(EditorInfo.IME_ACTION_SEND);
        mEtMsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sends on the IME Send or Done action, or on a hardware Enter key-down; the Enter
                // key-up is ignored so one press sends only once.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN))
                {
                    sendMsg();
                }
                // Returns true for every action, so the editor consumes all actions, including
                // ones that did not send.
                return true;
            }
        });
        mEtMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled for any non-empty text, even spaces only; sendMsg trims,
                // so whitespace-only input sends nothing and leaves the text in place.
                if (s.length() > 0)
                {
                    mBtnSend.setEnabled(true);
                    mBtnSend.setBackgroundResource(R.drawable.shape_rectangle_tag_qing);
                } else {
                    mBtnSend.setEnabled(false);
                    mBtnSend.setBackgroundResource(R.drawable.shape_rectangle_btn_gray);
                }
            }
        });
    }

    private void sendMsg() {
        // Shows a toast and returns without sending when no partner is known.
        if (mChatUserMod == null) {
            ToastUtils.show(this, "网络抽风咯。。。");
            return;
        }
        // Surrounding whitespace is dropped before sending; text that is empty after trimming
        // returns silently.
        String msg = mEtMsg.getText().toString().trim();
        if (msg.length() == 0) {
            return;
        }
        ChatMsgMod chatMsgMod = new ChatMsgMod();
        // The new message is drawn as a right-hand bubble with the progress bar.
        chatMsgMod.setType(MsgAdapter.TYPE_CHAT_SENDING);
        chatMsgMod.setContent(msg);
        // Stored in seconds, the unit timeToStr multiplies by 1000 and the rows' 300-second gap
        // rule compare.
        chatMsgMod.setTime(System.currentTimeMillis()/1000);
        Map<String, String> map = new HashMap<String, String>();
        // mPosition can point past the list, e.g. 0 with no entries, or 2 after onActivityResult
        // shrinks the list to 2; those cases take the account-avatar branch.
        if (mPosition < settedFeelInfo.size()) {
            chatMsgMod.setFeelAvatar(settedFeelInfo.get(mPosition).get("f"));
            chatMsgMod.setFeelName(settedFeelInfo.get(mPosition).get("n"));
            map.put("feelName", settedFeelInfo.get(mPosition).get("n"));
        } else {
            chatMsgMod.setFeelAvatar(mUserMod.getAvatar());
            chatMsgMod.setFeelName("头像");
            map.put("feelName","头像");
        }
        chatMsgMod.setFrom(mUserMod.getId());
        chatMsgMod.setFromName(mUserMod.getUname());
        chatMsgMod.setTo(mChatUserMod.getId());
        // This method does not refresh the list itself; the new row appears when updateList next
        // runs.
        mChatManager.sendMsg(chatMsgMod);
        // Clearing the box triggers afterTextChanged, which disables and greys the send button
        // again.
        mEtMsg.setText("");
        // Analytics event carrying the feel name chosen for this message.
        MobclickAgent.onEvent(getApplicationContext(),"sendChatMsg",map);
    }

    /**
     * Asks ChatManager to resend, then reloads so the row can leave its failed or rejected layout.
     */
    private void reSendMsg(ChatMsgMod msg) {
        mChatManager.reSendMsg(msg);
        updateList();
    }

    /**
     * Public with a single View parameter, the signature Android requires for android:onClick
     * handlers declared in layouts.
     */
    public void onClickSend(View view) {
        sendMsg();
    }

    private void initReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the update action is handled; the filter below admits no other action.
                if (intent.getAction().equals(ACTION_UPDATE_CHATTING)) {
                    updateList();
                }
            }
        };
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ACTION_UPDATE_CHATTING);
    }


    private InputMethodManager manager;

    /**
     * Falls back to the input box when nothing has focus, so there is always a view whose window
     * token can be passed to the keyboard service.
     */
    private void hideInput(){
        View v = getCurrentFocus();
        if (v == null) {
            v = mEtMsg;
        }
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED open.
        manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * Paired with the unregister in onStop so each start registers the receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mLocalBroadcastManager.registerReceiver(mReceiver, mIntentFilter);
    }

    /**
     * Broadcasts sent while stopped were missed because the receiver was unregistered, so the list
     * is re-read on return.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        updateList();
    }

    /**
     * Re-reads the partner's messages and rebinds all rows; does nothing before mMsgAdapter is
     * created in initChatListItem.
     */
    private void updateList() {
        if (mMsgAdapter != null) {
            mMsgItems = mChatManager.getMsgList(mChatUserMod.getId());
            mMsgAdapter.notifyDataSetChanged();
            Log.v(TAG, "mMsgAdapter.notifyDataSetChanged();");
        }
    }

    /**
     * Marks the partner's messages as read through clearUnread before leaving, then stops
     * listening for updates.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mChatUserMod != null)
            mChatManager.clearUnread(mChatUserMod.getId());
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }


    /**
     * Receives only touches that no child view consumed; a down event hides the keyboard when a
     * focused view with a window token exists.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            Log.v(TAG, "action down");
            if( ChattingActivity.this.getCurrentFocus() != null&&
                    ChattingActivity.this.getCurrentFocus().getWindowToken()!= null)
            {
                Log.v(TAG, "hide");
                hideInput();
            }
        }
        return super.onTouchEvent(event);
    }
    /**
     * Index of the chosen feel identity; the picker's click listener writes it and sendMsg and
     * onBindViewHolder read it, with 0 as the default.
     */
    private int mPosition;
    private CircleImageView mFeelAvatar;
    private RecyclerView mFeelRecycler;
    public void onClickBack(View v) {
        finish();
    }
    private LinearLayout mLlAvatar;
    private LayoutInflater myInflater;
    /**
     * Same list object passed to MyFeelAdapter as mData, so in-place changes here are what the
     * picker shows after notifyDataSetChanged.
     */
    private List<Map<String, String>> settedFeelInfo;
    private MyFeelAdapter mFeelAvatarAdapter;
    /**
     * Toggles the picker panel; isShown is also false when an ancestor is hidden, in which case
     * this makes the panel visible.
     */
    public void onClickChooseAvatar(View v){

        if(mLlAvatar.isShown()){
            mLlAvatar.setVisibility(View.GONE);
        }else{
            mLlAvatar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Opens SetFeelActivity for a result; onActivityResult reloads the identities when it returns
     * with ADD_NEW_FEEL.
     */
    public void onClickAddAvatar(View v) {
        Intent i = new Intent(this, SetFeelActivity.class);
        startActivityForResult(i, ADD_NEW_FEEL);
    }
    public static final int ADD_NEW_FEEL = 1;
    /**
     * Reloads the identities only when SetFeelActivity returns result code 1; any other code,
     * including a cancel, leaves the picker as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADD_NEW_FEEL && resultCode == 1) {
            // Re-reads the logged-in user so the refreshed feel list is taken from it.
            mUserMod = mUserManager.getLoginedUserMod();
            List<Map<String, String>> feelInfo = mUserMod.getFeel();
            // Cleared and refilled in place rather than replaced, so the adapter keeps seeing the
            // same list; mPosition keeps its old value.
            settedFeelInfo.clear();
            for(int i = 0; i < feelInfo.size(); i++){
                Map<String, String> tempFeelInfo =feelInfo.get(i);
                settedFeelInfo.add(tempFeelInfo);
            }
            mFeelAvatarAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Adapter for the horizontal identity picker; each row shows one entry's avatar ("f") and name
     * ("n") and marks the entry at mPosition.
     */
    private class MyFeelAdapter extends RecyclerView.Adapter<FeelAvatarViewHolder> {

        private LayoutInflater mInflater;
        private List<Map<String, String>> mData;
        public MyFeelAdapter(LayoutInflater inflater, List<Map<String, String>> data) {
            mInflater = inflater;
            mData = data;
        }

        @Override
        public FeelAvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.activity_chatting_avatar_item, parent, false);
            FeelAvatarViewHolder feelViewHolder = new FeelAvatarViewHolder(view);
            return feelViewHolder;
        }

        /**
         * Binds one identity and wires its click; the highlight is recomputed from mPosition on
         * every bind, so a full notify moves it to the new choice.
         */
        @Override
        public void onBindViewHolder(final FeelAvatarViewHolder holder, final int position) {
            String feelAvatarUrl = mData.get(position).get("f");

            String feelName = mData.get(position).get("n");


            // The tag remembers the URL already loaded into this holder, so rebinding the same
            // entry does not request the image again.
            if(holder.feelAvatar.getTag()==null || (!holder.feelAvatar.getTag().equals(feelAvatarUrl))) {
                mImageManager.displayAvatar(feelAvatarUrl, holder.feelAvatar);
                holder.feelAvatar.setTag(feelAvatarUrl);
            }
            holder.feelName.setText(feelName);
            // The position is stored on the view and read back on click, so the listener always
            // uses the position of its latest bind.
            holder.bg.setTag(position);
            holder.bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the choice for sendMsg, shows it in the preview avatar and rebinds
                    // every item so only the new choice stays highlighted.
                    mPosition = (Integer) v.getTag();
                    mImageManager.displayAvatar(settedFeelInfo.get(mPosition).get("f"), mFeelAvatar);
                    v.setBackgroundResource(R.drawable.shape_circle_qing);
                    mFeelAvatarAdapter.notifyDataSetChanged();
                }
            });
            // INVISIBLE rather than GONE keeps the top bar's space, so highlighted and plain items
            // stay the same height.
            if(mPosition == position){
                holder.bg.setBackgroundResource(R.drawable.shape_circle_qing);
                holder.topBar.setVisibility(View.VISIBLE);
            }else{
                holder.topBar.setVisibility(View.INVISIBLE);
                holder.bg.setBackgroundResource(R.drawable.selector_circle_qing);
            }

        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }



    }
    /**
     * feelAvatar holds a CircleImageView typed as ImageView; the other views come from the item
     * layout ids.
     */
    public static class FeelAvatarViewHolder extends RecyclerView.ViewHolder {
        ImageView  feelAvatar;
        LinearLayout  bg;
        TextView feelName;
        View topBar;

        public FeelAvatarViewHolder(View itemView) {
            super(itemView);
            feelAvatar = (CircleImageView) itemView.findViewById(R.id.feel_avatar);
            feelName = (TextView) itemView.findViewById(R.id.feel_name);
            bg = (LinearLayout)itemView.findViewById(R.id.ll_bg);
            topBar = itemView.findViewById(R.id.v_top_bar);
        }
    }
    /**
     * Maps each message to a row by type; the constants 0 to 7 match raw model types, and 8 only
     * comes from getItemViewType splitting type 3.
     */
    private class MsgAdapter extends BaseAdapter{
        private final static int TYPE_CHAT_FEEL = 0;
        private final static int TYPE_CHAT_RECIEVE = 1;
        private final static int TYPE_CHAT_SEND = 2;
        private final static int TYPE_CHAT_TAG_LEFT = 3;
        private final static int TYPE_TIME = 4;
        private final static int TYPE_CHAT_SENDING = 5;
        private final static int TYPE_CHAT_SEND_FAILED = 6;
        private final static int TYPE_CHAT_SEND_REJECT = 7;
        private final static int TYPE_CHAT_TAG_RIGHT = 8;

        /**
         * ListView needs every value from getItemViewType to be below this count; types run 0 to
         * 8, so 9 covers them all.
         */
        private final static int TYPE_COUNT = 9;
        private LayoutInflater mInflater;
        private Context context;
        /**
         * Set at the start of each getView and only used within that call.
         */
        private int currentType;

        public MsgAdapter(Context context){
            this.context= context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mMsgItems.size();//数据集合大小
        }

        @Override
        public Object getItem(int position) {
            return mMsgItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * ListView only recycles a view into a row of the same view type, so each branch may
         * safely cast the tag of convertView to its own holder class.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            currentType = getItemViewType(position);
            // Type 0 rows get a new empty view on every bind, so they take up no visible space.
            if (currentType == TYPE_CHAT_FEEL){
                convertView = new View(getApplicationContext());
            }
            if (currentType == TYPE_CHAT_RECIEVE){

                ReceiveViewHolder viewHolder;
                // Inflated with no parent, then the holder is stored in the view's tag for reuse.
                if(convertView == null){
                    viewHolder = new ReceiveViewHolder();
                    convertView = mInflater.inflate(R.layout.activity_chatting_item_msg_left, null);
                    viewHolder.mTvMsg = (TextView) convertView.findViewById(R.id.tv_msg);
                    viewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    viewHolder.mTvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    convertView.setTag(viewHolder);
                }
                else{
                    viewHolder = (ReceiveViewHolder) convertView.getTag();
                }

                viewHolder.mTvMsg.setText(mMsgItems.get(position).getContent());
                // The tag holds the avatar URL this holder has loaded, so recycling does not fetch
                // it again. Every row of this layout shows the same chat partner's avatar.
                String partnerAvatar = mChatUserMod.getAvatar();
                if (viewHolder.mTvAvatar.getTag() == null || !viewHolder.mTvAvatar.getTag().equals(partnerAvatar)) {
                    mImageManager.displayAvatar(partnerAvatar, viewHolder.mTvAvatar);
                    viewHolder.mTvAvatar.setTag(partnerAvatar);
                }
                // Tapping the partner's avatar opens their user page; the View argument is not
                // used there, so null is passed.
                viewHolder.mTvAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickUserAvatar(null);
                    }
                });
                // A timestamp shows on the first row, or when this message is over 300 seconds
                // after the previous one: previous 1000 and current 1301 give 301 and show it,
                // while 1300 hides it.
                if (position>0){
                    ChatMsgMod msgMod = mMsgItems.get(position-1);
                    ChatMsgMod msgMod2 = mMsgItems.get(position);
                    if (msgMod2.getTime() - msgMod.getTime()>60*5){
                        viewHolder.mTvTime.setText(timeToStr(msgMod2.getTime()));
                        viewHolder.mTvTime.setVisibility(View.VISIBLE);

                    }
                    else
                        viewHolder.mTvTime.setVisibility(View.GONE);
                }
                else if (position == 0){
                    viewHolder.mTvTime.setText(timeToStr(mMsgItems.get(position).getTime()));
                    viewHolder.mTvTime.setVisibility(View.VISIBLE);
                }
                else
                    viewHolder.mTvTime.setVisibility(View.GONE);
            }

            // Sent, sending and failed messages share the right-hand layout and differ only in the
            // progress and resend indicators.
            if (currentType == TYPE_CHAT_SEND ||
                    currentType == TYPE_CHAT_SENDING ||
                    currentType == TYPE_CHAT_SEND_FAILED )
            {

                SendViewHolder viewHolder;
                if(convertView == null){
                    viewHolder = new SendViewHolder();
                    convertView = mInflater.inflate(R.layout.activity_chatting_item_msg_right, null);
                    viewHolder.mTvMsg = (TextView) convertView.findViewById(R.id.tv_msg);
                    viewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    viewHolder.mTvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    viewHolder.mTvResend = convertView.findViewById(R.id.iv_resend);
                    viewHolder.mTvProgressbar = convertView.findViewById(R.id.progress);

                    convertView.setTag(viewHolder);
                }
                else{
                    viewHolder = (SendViewHolder) convertView.getTag();
                }
                viewHolder.mTvMsg.setText(mMsgItems.get(position).getContent());
                // This row always shows the logged-in user's avatar, so a marker tag makes each
                // holder load it once and skip it on every later bind.
                if (viewHolder.mTvAvatar.getTag() == null) {
                    mImageManager.displayAvatar(mUserMod.getAvatar(), viewHolder.mTvAvatar);
                    viewHolder.mTvAvatar.setTag(new Object());
                }
                // Both indicators are reset first because a recycled view may still show the state
                // of the message it held before.
                viewHolder.mTvProgressbar.setVisibility(View.GONE);
                viewHolder.mTvResend.setVisibility(View.GONE);
                // A message still sending shows only the progress indicator.
                if (currentType == TYPE_CHAT_SENDING){
                    viewHolder.mTvProgressbar.setVisibility(View.VISIBLE);
                    viewHolder.mTvResend.setVisibility(View.GONE);
                }
                // A failed message shows only the resend control.
                if (currentType == TYPE_CHAT_SEND_FAILED){
                    viewHolder.mTvProgressbar.setVisibility(View.GONE);
                    viewHolder.mTvResend.setVisibility(View.VISIBLE);
                    // The resend control carries the message in its tag so the listener resends
                    // the one bound last, not a captured one.
                    viewHolder.mTvResend.setTag(mMsgItems.get(position));
                    viewHolder.mTvResend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reSendMsg((ChatMsgMod) v.getTag());
                        }
                    });
                }

                if (position>0){
                    ChatMsgMod msgMod = mMsgItems.get(position-1);
                    ChatMsgMod msgMod2 = mMsgItems.get(position);
                    if (msgMod2.getTime() - msgMod.getTime()>60*5){
                        viewHolder.mTvTime.setText(timeToStr(msgMod2.getTime()));
                        viewHolder.mTvTime.setVisibility(View.VISIBLE);

                    }
                    else
                        viewHolder.mTvTime.setVisibility(View.GONE);
                }
                else if (position == 0){
                    viewHolder.mTvTime.setText(timeToStr(mMsgItems.get(position).getTime()));
                    viewHolder.mTvTime.setVisibility(View.VISIBLE);
                }
                else
                    viewHolder.mTvTime.setVisibility(View.GONE);

            }

            // Rejected messages use their own layout with the reject reason; resend is always
            // offered.
            if (currentType == TYPE_CHAT_SEND_REJECT){

                SendViewHolder viewHolder;
                if(convertView == null){
                    viewHolder = new SendViewHolder();
                    convertView = mInflater.inflate(R.layout.activity_chatting_item_msg_right_reject, null);
                    viewHolder.mTvMsg = (TextView) convertView.findViewById(R.id.tv_msg);
                    viewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    // Only this layout fills mTvRejectInfo, and mTvProgressbar stays unset here;
                    // by the recycling rule these holders never reach the other send branch.
                    viewHolder.mTvRejectInfo = (TextView) convertView.findViewById(R.id.tv_reject_info);
                    viewHolder.mTvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    viewHolder.mTvResend = convertView.findViewById(R.id.iv_resend);
                    convertView.setTag(viewHolder);
                }
                else{
                    viewHolder = (SendViewHolder) convertView.getTag();
                }
                viewHolder.mTvMsg.setText(mMsgItems.get(position).getContent());
                viewHolder.mTvRejectInfo.setText(mMsgItems.get(position).getRejectInfo());
                if (viewHolder.mTvAvatar.getTag() == null) {
                    mImageManager.displayAvatar(mUserMod.getAvatar(), viewHolder.mTvAvatar);
                    viewHolder.mTvAvatar.setTag(new Object());
                }
                // Same tag-carried message as the failed case, so the click resends what this row
                // shows now.
                viewHolder.mTvResend.setTag(mMsgItems.get(position));
                viewHolder.mTvResend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reSendMsg((ChatMsgMod) v.getTag());
                    }
                });

                if (position>0){
                    ChatMsgMod msgMod = mMsgItems.get(position-1);
                    ChatMsgMod msgMod2 = mMsgItems.get(position);
                    if (msgMod2.getTime() - msgMod.getTime()>60*5){
                        viewHolder.mTvTime.setText(timeToStr(msgMod2.getTime()));
                        viewHolder.mTvTime.setVisibility(View.VISIBLE);

                    }
                    else
                        viewHolder.mTvTime.setVisibility(View.GONE);
                }
                else if (position == 0){
                    viewHolder.mTvTime.setText(timeToStr(mMsgItems.get(position).getTime()));
                    viewHolder.mTvTime.setVisibility(View.VISIBLE);
                }
                else
                    viewHolder.mTvTime.setVisibility(View.GONE);


            }

            // Tag message sent by the logged-in user, drawn on the right with the sender's chosen
            // identity avatar.
            if (currentType == TYPE_CHAT_TAG_RIGHT){

                TagViewHolder viewHolder;
                if(convertView == null){
                    viewHolder = new TagViewHolder();
                    convertView = mInflater.inflate(R.layout.activity_chatting_item_msg_tag_right, null);
                    viewHolder.mTvTag = (TextView) convertView.findViewById(R.id.tv_tag);
                    viewHolder.mTvMsg = (TextView) convertView.findViewById(R.id.tv_msg);
                    viewHolder.mTvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    viewHolder.mTvImg = (ImageView) convertView.findViewById(R.id.iv_img);
                    viewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    convertView.setTag(viewHolder);
                }
                else{
                    viewHolder = (TagViewHolder) convertView.getTag();
                }
                viewHolder.mTvTag.setText(mMsgItems.get(position).getTag());
                // With a post image the content is shown as text and the image as thumbnail;
                // without one, fixed text is shown and the content itself is loaded as the
                // thumbnail URL.
                if(!StringUtils.isBlank(mMsgItems.get(position).getPostImg())) {
                    viewHolder.mTvMsg.setText(mMsgItems.get(position).getContent());
                    mImageManager.displayThumbImageUIL(mMsgItems.get(position).getPostImg(), viewHolder.mTvImg);
                }else{
                    viewHolder.mTvMsg.setText("我赞了你照片上的TAG");
                    mImageManager.displayThumbImageUIL(mMsgItems.get(position).getContent(), viewHolder.mTvImg);

                }
                // Loaded on every bind without a tag check, since each message can carry a
                // different identity avatar.
                mImageManager.displayAvatar(mMsgItems.get(position).getFeelAvatar(), viewHolder.mTvAvatar);
                if (position>0){
                    ChatMsgMod msgMod = mMsgItems.get(position-1);
                    ChatMsgMod msgMod2 = mMsgItems.get(position);
                    if (msgMod2.getTime() - msgMod.getTime()>60*5){
                        viewHolder.mTvTime.setText(timeToStr(msgMod2.getTime()));
                        viewHolder.mTvTime.setVisibility(View.VISIBLE);

                    }
                    else
                        viewHolder.mTvTime.setVisibility(View.GONE);
                }
                else if (position == 0){
                    viewHolder.mTvTime.setText(timeToStr(mMsgItems.get(position).getTime()));
                    viewHolder.mTvTime.setVisibility(View.VISIBLE);
                }
                else
                    viewHolder.mTvTime.setVisibility(View.GONE);



            }
            // Tag message from the partner, drawn on the left; same text and thumbnail rule as the
            // right-hand case.
            if (currentType == TYPE_CHAT_TAG_LEFT){

                TagViewHolder viewHolder;
                if(convertView == null){
                    viewHolder = new TagViewHolder();
                    convertView = mInflater.inflate(R.layout.activity_chatting_item_msg_tag_left, null);
                    viewHolder.mTvTag = (TextView) convertView.findViewById(R.id.tv_tag);
                    viewHolder.mTvMsg = (TextView) convertView.findViewById(R.id.tv_msg);
                    viewHolder.mTvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    viewHolder.mTvImg = (ImageView) convertView.findViewById(R.id.iv_img);
                    viewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                    convertView.setTag(viewHolder);
                }
                else{
                    viewHolder = (TagViewHolder) convertView.getTag();
                }
                viewHolder.mTvTag.setText(mMsgItems.get(position).getTag());

                if(!StringUtils.isBlank(mMsgItems.get(position).getPostImg())) {
                    viewHolder.mTvMsg.setText(mMsgItems.get(position).getContent());
                    mImageManager.displayThumbImageUIL(mMsgItems.get(position).getPostImg(), viewHolder.mTvImg);
                }else{
                    viewHolder.mTvMsg.setText("我赞了你照片上的TAG");
                    mImageManager.displayThumbImageUIL(mMsgItems.get(position).getContent(), viewHolder.mTvImg);

                }

                // The avatar comes from the message's feel avatar, and tapping it opens the
                // partner's page as in received text rows.
                mImageManager.displayAvatar(mMsgItems.get(position).getFeelAvatar(), viewHolder.mTvAvatar);
                viewHolder.mTvAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickUserAvatar(null);
                    }
                });
                if (position>0){
                    ChatMsgMod msgMod = mMsgItems.get(position-1);
                    ChatMsgMod msgMod2 = mMsgItems.get(position);
                    if (msgMod2.getTime() - msgMod.getTime()>60*5){
                        viewHolder.mTvTime.setText(timeToStr(msgMod2.getTime()));
                        viewHolder.mTvTime.setVisibility(View.VISIBLE);

                    }
                    else
                        viewHolder.mTvTime.setVisibility(View.GONE);
                }
                else if (position == 0){
                    viewHolder.mTvTime.setText(timeToStr(mMsgItems.get(position).getTime()));
                    viewHolder.mTvTime.setVisibility(View.VISIBLE);
                }
                else
                    viewHolder.mTvTime.setVisibility(View.GONE);



            }
            // Time rows inflate a fixed layout and bind nothing from the message.
            if (currentType == TYPE_TIME){

                if(convertView == null){
                    convertView = mInflater.inflate(R.layout.activity_chatting_item_time, null);

                }
            }
            return convertView;
        }

        /**
         * Every raw type except 3 is returned unchanged, so model types must stay within 0 to 8; a
         * type 3 message from the logged-in user's id becomes 8.
         */
        @Override
        public int getItemViewType(int position) {
            int type = mMsgItems.get(position).getType();
            // 标签消息按发送方分左右显示
            if( type == 3 ){
                String uid = mMsgItems.get(position).getFrom();
                if( mUserMod.getId().equals(uid)){
                    type = TYPE_CHAT_TAG_RIGHT;
                }
                else{
                    type = TYPE_CHAT_TAG_LEFT;
                }
            }
            else{
                type = mMsgItems.get(position).getType();
            }
            return type;
        }

        /**
         * Used by ListView to keep a separate recycle pool for each of the 9 types.
         */
        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }
    }

    /**
     * Views of a received text row, kept in the row's tag.
     */
    private static class  ReceiveViewHolder{
        public TextView mTvMsg;
        public TextView mTvTime;
        public ImageView mTvAvatar;

    }

    /**
     * Shared by the normal and rejected sent layouts: mTvProgressbar is set only for the normal
     * layout, mTvRejectInfo only for the rejected one.
     */
    private static class  SendViewHolder{
        public TextView mTvMsg;
        public TextView mTvTime;
        public ImageView mTvAvatar;
        public View mTvResend;
        public TextView mTvRejectInfo;
        public View mTvProgressbar;

    }

    /**
     * Views of a tag row, used for both the left and right layouts.
     */
    private static class  TagViewHolder{
        public TextView mTvMsg;
        public TextView mTvTime;
        public TextView mTvTag;
        public ImageView mTvAvatar;
        public ImageView mTvImg;

    }

    private static class FeelViewHolder {
        public TextView mTvFeelName;
        public CircleImageView mTvAvatar;
        public TextView mTvTime;
        public ImageView mTvImg;

    }

    /**
     * Turns a seconds timestamp into a label in the default time zone: a fixed word within 5
     * minutes, HH:mm for the same day, MM-dd HH:mm otherwise.
     */
    private String timeToStr(long time) {
        String str;
        // Seconds to milliseconds, matching the seconds stored by sendMsg.
        time = time * 1000;
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(time);
        long durTime = System.currentTimeMillis() - time;
        // A timestamp in the future gives a negative duration and also takes this branch.
        if (durTime < 5 * 60 * 1000) {
            str = "刚刚";//五分钟以内
            return str;
        }
        // 获取信息的时间
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        Calendar calendarNow = Calendar.getInstance();
        int dayNow = calendarNow.get(Calendar.DAY_OF_YEAR);
        // Day-of-year alone would match the same date in another year; the 24-hour bound excludes
        // that, and a message from late yesterday fails the day check.
        if( dayNow == day && durTime < 1000*60*60*24){
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            str = dateFormat.format(calendar.getTime());// 当天
        }
        else{
            // Older or other-day messages add month and day.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "MM-dd HH:mm");
            str = dateFormat.format(calendar.getTime());// 不是当天
        }
        return str;

    }

    /**
     * Paired with MobclickAgent.onPause below so the analytics library can time each visit to this
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Ends the analytics session that began in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    /**
     * Closes this screen directly with finish rather than through the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Does nothing until a partner is known; otherwise opens their page and logs a visit event
     * with source "Chat".
     */
    public void onClickUserAvatar(View v) {
        if (mChatUserMod != null) {

            Intent i = new Intent(getApplicationContext(), UserPageActivity.class);
            i.putExtra("oid", mChatUserMod.getId());
            // Passed as the string "true", not a boolean, so the receiver must read it as a string
            // extra.
            i.putExtra("isCanBack","true");
            startActivity(i);
            Map<String, String> map = new HashMap<String, String>();
            map.put("from","Chat");
            MobclickAgent.onEvent(getApplicationContext(),"visitUserPage",map);
        }
    }
}
