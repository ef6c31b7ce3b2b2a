/*
 * Shows one feed post in a list and lets the logged-in user add a tag, add a comment or share the
 * post. When the view is built, the post is bound right away from the JSON passed in the
 * arguments, if that JSON is long enough, and is then fetched again from the server to refresh the
 * adapter. The tag and comment buttons both open the same input bar and set mInputType, which
 * decides what onClickSend sends. mPostData is the shared state: the adapter reads it, tag sends
 * change it in place, and comment sends replace it with the server's copy. Audio play status
 * arrives through EventBus between onStart and onStop.
 */
package com.telvora.telvora.feed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.R;
import com.telvora.telvora.adapter.FeedDetailAdapter;
import com.telvora.telvora.event.AudioPlayStatusEvent;
import com.telvora.telvora.event.UpdateCacheEvent;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.ChatManager;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ChatMsgMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a single Feed item detail screen.
 */
public class FeedItemDetailFragment extends Fragment {
    /**
     * Argument keys that newInstance writes and onCreate reads back; both sides must use the same
     * keys.
     */
    private static final String ARG_PID = "pid";
    private static final String ARG_POSITION = "position";
    private static final String ARG_DATA = "postData";

    /**
     * List that shows the post through mFeedDetailAdapter; it gets its layout manager in
     * initViews.
     */
    private RecyclerView mRecylerView;
    private String mPid;
    /**
     * Stays null until bindDataToViews runs. The detail response and onEventMainThread check it
     * for null to tell a first bind from a refresh.
     */
    private FeedDetailAdapter mFeedDetailAdapter;
    /**
     * Current post JSON. The adapter is built from this object, and sendTag appends tags to it in
     * place, so the adapter's data and this field stay the same object until sendComment replaces
     * it.
     */
    public JSONObject mPostData;
    private ProgressDialog mProgressDialog;
    public EditText mEtMsg;
    private TextView mBtnSend;
    private String mUid;
    /**
     * Raw post JSON from the arguments; initViews only parses it when it is longer than 50
     * characters.
     */
    private String mPostDataJsonStr;
    /**
     * Holds INPUT_TYPE_TAG or INPUT_TYPE_COMMENT; onClickSend branches on it, and afterTextChanged
     * compares it with the literal 0, which is INPUT_TYPE_TAG.
     */
    public int mInputType;
    public static final int INPUT_TYPE_TAG     = 0;
    public static final int INPUT_TYPE_COMMENT = 1;
    private View commentBtn;
    private View shareBtn;
    private View tagBtn;
    private View switchBtn;
    private UserManager mUserManager;
    private ChatManager mChatManager;
    /**
     * Index of this post in the hosting activity's feed list; it goes to
     * FeedDetailAdapter.updateData and to UpdateCacheEvent.
     */
    public int mPosition;

    /**
     * Set to true inside the delayed keyboard runnable and back to false inside hideInput's
     * runnable, so it lags the real keyboard state by about 50 ms.
     */
    public boolean isShowingInput = false;
    public InputMethodManager manager;

    /**
     * Input bar, hidden at start. overlay is shown with it so that a tap outside the bar reaches
     * hideInput.
     */
    public View inputView;
    public View overlay;

    /**
     * Public, so other code can set it; sendComment passes it to addComment as it is and clears it
     * to null after a successful send.
     */
    public String replyId;



    public FeedItemDetailFragment() {
    }

    /**
     * Packs the post id, the post JSON string and the list position into the arguments bundle, so
     * they are read back in onCreate even when the fragment is recreated.
     */
    public static FeedItemDetailFragment newInstance(String itemId, String postDataJson, int position) {
        FeedItemDetailFragment fragment = new FeedItemDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PID, itemId);
        args.putString(ARG_DATA, postDataJson);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds up the "num" string of each tag object, parsed as an int, and returns the sum as a
     * string. For [{"num":"3"},{"num":"5"}] it returns "8"; an empty array gives "0". An entry
     * that is not an object, or has no "num", throws JSONException, which is caught, so that entry
     * is skipped and the loop goes on.
     */
    public static String calHotNum(JSONArray tagJsonArray ) {
        int hotNum = 0;
        for(int i=0;i<tagJsonArray.length();i++){
            try {
                hotNum += Integer.valueOf(tagJsonArray.getJSONObject(i).getString("num"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hotNum+"";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Without arguments mPid and mPostDataJsonStr stay null and mPosition stays 0.
        if (getArguments() != null) {
            mPid = getArguments().getString(ARG_PID);
            mPostDataJsonStr = getArguments().getString(ARG_DATA);
            mPosition = getArguments().getInt(ARG_POSITION);
        }
        manager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        mUserManager = new UserManager(getActivity());
        mChatManager = new ChatManager(getActivity());
        // mUid is the logged-in user's id; the detail request, the tag request and the comment
        // request all use it.
        UserMod mUserMod = mUserManager.getLoginedUserMod();
        mUid = mUserMod.getId();


        Log.e("Fragment","onCreate");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed_item_detail, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Finds the views, wires every button to its handler, sets up the list, then binds the cached
     * post and starts the refresh request. initSendButton must run before any handler can fire,
     * because onClickSendTag and onClickSendComment use mEtMsg and mBtnSend.
     */
    private void initViews(View rootView) {
        mRecylerView = (RecyclerView) rootView.findViewById(R.id.recycleview);
        tagBtn = rootView.findViewById(R.id.user_tag_add);
        commentBtn = rootView.findViewById(R.id.user_tag_comment);
        shareBtn = rootView.findViewById(R.id.user_tag_share);
        switchBtn = rootView.findViewById(R.id.btn_switch);
        inputView = rootView.findViewById(R.id.ll_sendmsg);
        inputView.setVisibility(View.GONE);
        tagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSendTag();
            }
        });
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSendComment();
            }
        });
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSwitch();
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickShare();
            }
        });
        overlay = rootView.findViewById(R.id.input_overlay);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInput();
            }
        });


        initSendButton(rootView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecylerView.setLayoutManager(layoutManager);
        try {
            // Only strings longer than 50 characters are parsed and bound; anything shorter is
            // left for the server response to bind.
            if(mPostDataJsonStr.length() > 50) {
                mPostData = new JSONObject(mPostDataJsonStr);
                // The activity's addComment flag asks for the comment input to open on arrival. It
                // is cleared here so it fires only once, and the 500 ms delay gives the list time
                // to lay out before the keyboard is toggled.
                if ( ((MyHereFeedDetailActivity) getActivity()).addComment){
                    ((MyHereFeedDetailActivity) getActivity()).addComment = false;
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        onClickSendComment();
                                    }
                                }, 500);
                }
                bindDataToViews();

            }
            else {
                Log.e("BindViews","No");
            }
            // Always fetches the post again, even after binding the cached copy. The response
            // either binds for the first time or pushes the fresh data into the existing adapter
            // through updateData.
            new PostManager(getActivity()).postDetail(mPid, mUid, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                // The server's "content" object replaces mPostData; if it is
                                // missing, JSONException is caught and nothing changes.
                                mPostData = jsonObject.getJSONObject("content");
                                if (mFeedDetailAdapter == null) {
                                    bindDataToViews();
                                    // The response can arrive after the fragment has left its
                                    // activity, so the activity is checked before it is cast and
                                    // its flag is read.
                                    if (getActivity()!= null) {
                                        if(((MyHereFeedDetailActivity) getActivity()).addComment) {
                                            ((MyHereFeedDetailActivity) getActivity()).addComment = false;
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    onClickSendComment();
                                                }
                                            }, 500);
                                        }
                                    }
                                } else {
                                    if (getActivity()!= null) {
                                        // Refresh path: the adapter already exists, so it gets the
                                        // new post along with the activity's feedData and this
                                        // fragment's position instead of being rebuilt.
                                        mFeedDetailAdapter.updateData(mPostData, ((MyHereFeedDetailActivity) getActivity()).feedData,
                                                mPosition);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Toasts only while attached, since a late error would have no
                            // context.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Switches the input bar to tag mode, focuses the field and shows the bar with its overlay.
     * The keyboard toggle is delayed 50 ms, after the focus request. Because the field keeps its
     * text between modes, the send button color is worked out again for the current text.
     */
    public void onClickSendTag() {
        mInputType = INPUT_TYPE_TAG;
        String hint = "请添加标签（10个字以内）";
        mEtMsg.setHint(hint);
        mEtMsg.requestFocus();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                isShowingInput = true;
            }
        }, 50);
        overlay.setVisibility(View.VISIBLE);
        inputView.setVisibility(View.VISIBLE);
        String tagContent = mEtMsg.getText().toString().trim();
        // Same thresholds as afterTextChanged in tag mode: a length over 20 by calChineseLength
        // gives pink, any other non-empty text gives the enabled color, and empty text gives gray.
        if (StringUtils.calChineseLength(tagContent) > 20) {
            mBtnSend.setBackgroundResource(R.drawable.shape_rectangle_tag_pink);
        } else if (tagContent.length() > 0) {
            mBtnSend.setBackgroundResource(R.drawable.shape_rectangle_tag_qing);
        } else {
            mBtnSend.setBackgroundResource(R.drawable.shape_rectangle_btn_gray);
        }
    }

    /**
     * Closes the keyboard using the focused view's window token, or tagBtn's when nothing has
     * focus. It then hides the bar and overlay and clears isShowingInput, all inside one runnable
     * 50 ms later.
     */
    public void hideInput() {
        View focusedView = tagBtn;
        if(getActivity().getCurrentFocus() != null) {
            focusedView = getActivity().getCurrentFocus();
        }
        final View finalFocusedView = focusedView;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                manager.hideSoftInputFromWindow(finalFocusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                inputView.setVisibility(View.GONE);
                isShowingInput = false;
                overlay.setVisibility(View.GONE);
            }
        }, 50);
    }

    /**
     * Builds a new adapter over mPostData and passes this fragment so the adapter can call back
     * into it. Nothing happens when the fragment is detached, and mFeedDetailAdapter then stays as
     * it was.
     */
    private void bindDataToViews() {
        if (getActivity() != null) {
            mFeedDetailAdapter = new FeedDetailAdapter(getActivity(), mPostData,this);
            mRecylerView.setAdapter(mFeedDetailAdapter);
            Log.e("BindViews","OK");
        }

    }

    /**
     * Sets up the message field and the send button. The keyboard action, the Enter key and the
     * button all go to onClickSend. The text watcher keeps the button's enabled state and color in
     * step with the text.
     */
    private void initSendButton(View rootView) {
        mEtMsg = (EditText) rootView.findViewById(R.id.et_msg);
        mBtnSend = (TextView) rootView.findViewById(R.id.btn_send);
        mEtMsg.setImeOptions(EditorInfo.IME_ACTION_SEND);
        mEtMsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Matches the send or done action, or an Enter key-down from a hardware keyboard,
                // which arrives as a KeyEvent.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    onClickSend();
                }
                // Returns true for every action, including ones that do not match, so the field
                // never falls back to its default editor handling.
                return true;
            }
        });
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSend();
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
                // Non-empty text enables the button and sets the default color. Tag mode with text
                // longer than 20 by calChineseLength switches it to pink; the button stays
                // enabled, and sendTag makes the real length check.
                if (s.length() > 0) {
                    mBtnSend.setEnabled(true);
                    mBtnSend.setBackgroundResource(R.drawable.shape_rectangle_tag_qing);
                    if (StringUtils.calChineseLength(s.toString()) > 20 && mInputType == 0) {
                        mBtnSend.setBackgroundResource(R.drawable.shape_rectangle_tag_pink);
                    }

                } else {
                    mBtnSend.setEnabled(false);
                    mBtnSend.setBackgroundResource(R.drawable.shape_rectangle_btn_gray);
                }
            }
        });
    }

    /**
     * Routes a send to sendTag or sendComment by mInputType; any other value does nothing.
     */
    public void onClickSend() {
        switch (mInputType) {
            case INPUT_TYPE_TAG:
                sendTag();
                break;
            case INPUT_TYPE_COMMENT:
                sendComment();
                break;
        }
    }

    /**
     * Sends the trimmed field text as a tag on the current post. Tags longer than 20 by
     * calChineseLength stop at a toast and are never sent.
     */
    private void sendTag() {
        final String tagContent = mEtMsg.getText().toString().trim();
        if (StringUtils.calChineseLength(tagContent) > 20) {
            ToastUtils.show(getActivity(), "标签字数不能超过10个哟");
        } else {

            try {
                // item is the same object as mPostData, so changes made to it in the callback show
                // up in the adapter and in UpdateCacheEvent.
                final JSONObject item = mPostData;
                final String pId = item.getString("id");
                final String oid = item.getString("uid");
                // The chat entry's image is the "f" value of the first element of "img"; if there
                // is no image, JSONException stops the send before any request goes out.
                final String content = item.getJSONArray("img").getJSONObject(0).getString("f");
                new PostManager(getActivity()).addTag(pId, mUid, tagContent,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // Only code 200 counts as success; any other code shows a
                                    // toast and leaves the post unchanged.
                                    if (response.getInt("code") == 200) {
                                        mEtMsg.setText("");
                                        //刷新数据

                                        if (item.optJSONArray("tag") == null) {
                                            JSONArray jsonArray = new JSONArray();
                                            jsonArray.put(response.getJSONObject("content"));
                                            item.put("tag", jsonArray);

                                            mFeedDetailAdapter.mTagData = jsonArray;
                                        } else {
                                            item.getJSONArray("tag").put(response.getJSONObject("content"));
                                        }
                                        mFeedDetailAdapter.notifyDataSetChanged();
                                        // Posts the updated post with its list position so
                                        // subscribers elsewhere can refresh their cached copy.
                                        EventBus.getDefault().post(new UpdateCacheEvent(mPosition, mPostData));
                                        hideInput();
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        // Records an analytics event named "addTag" with a single
                                        // type parameter of "1".
                                        map.put("type", "1");//参数名和参数值，都是自定义的
                                        MobclickAgent.onEvent(getActivity(), "addTag", map);

                                        // Builds a type 3 chat entry from the current user to the
                                        // post's owner. It carries the post id, the image, the tag
                                        // text and the current user's avatar, and the time is in
                                        // seconds, hence the division by 1000.
                                        final ChatMsgMod chatMsgMod  = new ChatMsgMod();
                                        chatMsgMod.setType(3);
                                        chatMsgMod.setTime(System.currentTimeMillis()/1000);
                                        chatMsgMod.setRead(true);
                                        chatMsgMod.setTo(oid);
                                        chatMsgMod.setFrom(mUid);
                                        chatMsgMod.setPostId(pId);
                                        chatMsgMod.setContent("我为你照片创建了标签");
                                        chatMsgMod.setPostImg(content);
                                        chatMsgMod.setTag(tagContent);
                                        chatMsgMod.setCount(1);
                                        chatMsgMod.setFeelAvatar(mUserManager.getLoginedUserMod().getAvatar());

                                        // The entry needs the owner's name before it is added. A
                                        // cached user is used directly; otherwise the user is
                                        // fetched first, and if that fetch fails onError does
                                        // nothing, so no chat entry is added.
                                        UserMod userMod = mUserManager.getUserMod(oid);
                                        if(userMod !=null){
                                            chatMsgMod.setFromName(userMod.getUname());
                                            mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                        } else {
                                            mUserManager.getUserInfo(oid, new ResponseListener<UserMod>() {
                                                @Override
                                                public void onSuccess(int id, UserMod userMod) {
                                                    chatMsgMod.setFromName(userMod.getUname());
                                                    mChatManager.addFeelOrTagToChatList(chatMsgMod);
                                                }

                                                @Override
                                                public void onError(VolleyError error) {

                                                }
                                            });
                                        }



                                    } else {
                                        ToastUtils.show(getActivity(), "已经有人发过这个标签了哟");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network failure: the field text and the post are left as they
                                // were.
                                Toast.makeText(getActivity(), "网络错误,发送失败", Toast.LENGTH_SHORT).show();
                                Log.e("TAG", error.getMessage(), error);
                            }
                        }
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The switch button only closes the input bar.
     */
    public void onClickSwitch() {
        hideInput();
    }

    /**
     * Sends the trimmed field text as a comment, passing replyId. Empty text returns before the
     * progress dialog is created, so every later path has a dialog to dismiss.
     */
    private void sendComment() {
        String msg = mEtMsg.getText().toString().trim();
        if(msg.length()==0){
            return;
        }
        mProgressDialog = ProgressDialog.show(getActivity(), null, "正在发送...");
        String uid = mUid;
        try {
            // mPostData must hold an "id"; if it does not, the catch below dismisses the dialog
            // and shows a toast.
            String pid = mPostData.getString("id");

            new PostManager(getActivity()).addComment(pid, uid, msg, replyId, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("test", response.toString());
                    try {
                        if (response.getInt("code") == 200) {
                            //刷新数据
                            mEtMsg.setText("");
                            // After a successful send replyId is cleared, so the next comment goes
                            // out without it unless it is set again.
                            replyId = null;
                            if (isShowingInput) {
                                hideInput();
                            }
                            mProgressDialog.dismiss();
                            ToastUtils.show(getActivity(), "发送成功");
                            // On success the server returns the whole post. It replaces mPostData,
                            // and the adapter's post, tag and comment data are repointed at it.
                            // "tag" falls back to an empty array, while a missing "comment" throws
                            // into the catch below.
                            mPostData = response.getJSONObject("content");
                            mFeedDetailAdapter.mPostData = mPostData;
                            mFeedDetailAdapter.mTagData = mPostData.has("tag") ? mPostData.getJSONArray("tag") : new JSONArray();
                            mFeedDetailAdapter.mCommentData = mPostData.getJSONArray("comment");
                            mFeedDetailAdapter.notifyDataSetChanged();
                            // Scrolls to the last row, where the refreshed comments end.
                            mRecylerView.smoothScrollToPosition(mFeedDetailAdapter.getItemCount()-1);

                        } else {
                            // A non-200 code and a JSON error both show the same network toast and
                            // dismiss the dialog.
                            Toast.makeText(getActivity(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                            mProgressDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                        mProgressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getActivity(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                    mProgressDialog.dismiss();
                    Log.e("TAG", error.getMessage(), error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
            mProgressDialog.dismiss();
        }

    }
    /**
     * Comment mode of the input bar: same show and focus steps as onClickSendTag, but without the
     * length limit, so the button color depends only on whether the field is empty.
     */
    public void onClickSendComment() {
        mInputType = INPUT_TYPE_COMMENT;
        String hint = "请添加评论";
        mEtMsg.setHint(hint);
        mEtMsg.requestFocus();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                isShowingInput = true;
            }
        }, 50);
        overlay.setVisibility(View.VISIBLE);
        inputView.setVisibility(View.VISIBLE);
        String tagContent = mEtMsg.getText().toString().trim();
        if (tagContent.length() > 0) {
            mBtnSend.setBackgroundResource(R.drawable.shape_rectangle_tag_qing);
        } else {
            mBtnSend.setBackgroundResource(R.drawable.shape_rectangle_btn_gray);
        }
    }
    /**
     * Opens ShareActivity with a thumbnail of the post's image plus text extras. Voice posts also
     * send the voice name, a full URL (IMG_DOMAIN plus the post's relative voice url) and type 3.
     * Any exception, including an image that is not a BitmapDrawable, is printed and nothing is
     * shared.
     */
    public void onClickShare() {
        try {
            if (mPostData.getString("postType").equals("Voice")){
                String uname = mPostData.getString("uname");
                String voiceDesc = mPostData.getJSONObject("voice").getString("name");
                String url = APIManager.IMG_DOMAIN + mPostData.getJSONObject("voice").getString("url");
                Log.e("dev",url);
                String id = mPostData.getString("id");
                Intent intent = new Intent(getActivity(), ShareActivity.class);
                // The thumbnail comes from the image view the adapter keeps, so it only works once
                // the adapter has bound that view.
                ImageView imageView = mFeedDetailAdapter.imgView;
                Bitmap bmp = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // Scales to a width of 320 and keeps the aspect ratio: a 640x480 bitmap gives
                // ratio 0.75 and height 240, and 480x960 gives 640. The result is JPEG-compressed
                // at quality 85 and sent as bytes.
                int w = 320;
                double dw = bmp.getWidth();
                double dh = bmp.getHeight();
                double ratio = dh / dw;
                int h = (int)(w * ratio);
                bmp = Bitmap.createScaledBitmap(bmp, w, h, true);

                bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                byte[] bitmapByte = baos.toByteArray();

                Log.d("size", "size = " + bitmapByte.length);

                intent.putExtra("bmp", bitmapByte);
                intent.putExtra("id", id);
                intent.putExtra("uname",uname );
                intent.putExtra("voiceDesc",voiceDesc );
                intent.putExtra("voiceUrl",url);
                intent.putExtra("type",3);
                startActivity(intent);
            }else{
                Intent intent = new Intent(getActivity(), ShareActivity.class);
                // This branch sends mPid from the arguments as the id, while the voice branch
                // reads "id" from mPostData.
                String id = mPid;

                Bitmap bmp = ((BitmapDrawable)mFeedDetailAdapter.imgView.getDrawable()).getBitmap();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                int w = 320;
                double dw = bmp.getWidth();
                double dh = bmp.getHeight();
                double ratio = dh / dw;
                int h = (int)(w * ratio);
                bmp = Bitmap.createScaledBitmap(bmp, w, h, true);

                bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                byte[] bitmapByte = baos.toByteArray();

                intent.putExtra("bmp", bitmapByte);
                intent.putExtra("id", id);
                intent.putExtra("uname", mPostData.getString("uname"));
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * registerSticky also delivers the last sticky event of each subscribed type at once, so a
     * play status posted while this fragment was stopped still reaches it. onStop unregisters, so
     * the two must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread because of the onEventMainThread name. Before the
     * first bind there is no adapter to take the status.
     */
    public void onEventMainThread(AudioPlayStatusEvent event) {
        if (mFeedDetailAdapter != null) {
            mFeedDetailAdapter.setPlayStatus(event);
        }
    }

}
