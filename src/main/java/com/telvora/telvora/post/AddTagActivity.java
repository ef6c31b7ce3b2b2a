/*
 * Lets the user build a list of tags, each a JSON object with "content" and "type" keys held in
 * mTagData, and returns that list as a JSON string under the "tags" extra with result code 4. Text
 * typed into the input field starts a remote suggestion search. The results fill a list whose
 * first row is the typed text plus a character counter, and picking a row or pressing send adds a
 * tag. Backspace on an empty field first marks the last tag through an "isFavored" flag, and a
 * second press removes it. After each change to mTagData, TagCloudEditView.initView() redraws the
 * tag cloud.
 */
package com.telvora.telvora.post;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.SysFuncManager;
import com.telvora.telvora.util.SizeUtils;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTagActivity extends Activity {

    private TagCloudEditView mTagCloudEditView;
    private LinearLayout mTagCloud;
    private EditText mEditText;
    private ListView mListView;
    private LayoutInflater inflater;
    /**
     * Suggestion rows read directly by MyAdapter. While the field has text, index 0 holds the
     * trimmed input, and a search response replaces the whole list object.
     */
    private List mResultData;
    /**
     * Tags added on this screen, each possibly carrying "isFavored". removeChoosed can swap in a
     * new array, so TagCloudEditView must then be given the new reference.
     */
    public JSONArray mTagData;
    public InputMethodManager manager;
    private SysFuncManager mSysFuncManager;
    private ScrollView mScrollView;
    private MyAdapter mMyAdapter;
    /**
     * Tags passed in by the caller; used only by checkUnique to reject duplicates, and never shown
     * or returned here.
     */
    private JSONArray mPreTagData;

    /**
     * Counter text and color for the first suggestion row; updated on each keystroke and read by
     * MyAdapter.getView.
     */
    private String mCountNum = "0/10";
    private int mCountColor = Color.parseColor("#D5D5D5");
    private int MAX_HEIGHT = 69;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_add_tag);
        inflater = LayoutInflater.from(this);
        mSysFuncManager = new SysFuncManager(this);

        mEditText = (EditText) findViewById(R.id.search_view);
        mListView = (ListView) findViewById(R.id.data);
        mTagCloud = (LinearLayout) findViewById(R.id.tag_cloud);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The IME action is set to send, so the send key, the done key or a hardware Enter press
        // adds the trimmed text as a tag.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.v("onEditorAction", "onEditorAction");
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    addNewTag(mEditText.getText().toString().trim());
                }
                // Returning true consumes every editor action, including ones that add no tag, so
                // the keyboard's default handling does not run.
                return true;
            }
        });

        mEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.v("OnKeyListener", "onkey");
                // Backspace acts on tags only when the field is already empty: deleteChoosed marks
                // the last tag on the first press and removes it on the next.
                if (mEditText.getText().length() == 0 && (event != null && keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (mTagData.length()>0) {
                        deleteChoosed();
                    }
                }
                // Returning false lets the EditText still handle the key itself.
                return false;
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(final CharSequence cs, int arg1, int arg2, int arg3) {
                // An emptied field clears the suggestions without searching.
                if (cs.length() == 0) {
                    mResultData.clear();
                    mMyAdapter.notifyDataSetChanged();
                } else {
                    // Typing any character cancels a pending backspace mark, so a later backspace
                    // on an empty field starts by marking again instead of deleting.
                    if (containChoosed()) {
                        unChoosed();
                        mTagCloudEditView.initView();
                    }
                    mTagCloudEditView.checkNeedAddEditNewLine();
                                        final String key = cs.toString().trim();
                                        // two length units make one displayed character
                                        int count = StringUtils.calChineseLength(key) + 1;
                                        // Adding one before halving rounds up: 19 units gives 10
                                        // and stays grey, while 21 units gives 11 and turns red.
                                        // This matches the 20-unit limit in addNewTag.
                                        count /= 2;
                                        if (count <= 10) {
                                            mCountNum = count + "/10";
                                            mCountColor = Color.parseColor("#D5D5D5");
                                        } else {
                                            mCountNum = count + "/10";
                                            mCountColor = getResources().getColor(R.color.red);
                                        }
                                        // The typed text appears at once as row 0, replacing the
                                        // previous keystroke's row 0, before the server replies.
                                        if (mResultData.size() > 0) {
                                            mResultData.remove(0);
                                        }
                                        mResultData.add(0, key);
                                        mMyAdapter.notifyDataSetChanged();

                                        // Each keystroke captures its own key, so its callback can
                                        // compare the reply against the live field contents.
                                        mSysFuncManager.searchTag(key, new ResponseListener<List<String>>() {
                                            @Override
                                            public void onSuccess(int code, List<String> strings) {
                                                // A reply for text no longer in the field is
                                                // dropped, so a slow, older search cannot overwrite
                                                // newer suggestions.
                                                if (!key.equals(mEditText.getText().toString().trim())) {
                                                    return;
                                                }
                                                // The response list becomes the backing list. The
                                                // typed text is put at the front unless the server
                                                // already returned it first, so row 0 is always the
                                                // exact input.
                                                mResultData = strings;
                                                if (mResultData.size() > 0) {
                                                    if (!mResultData.get(0).equals(key)) {
                                                        mResultData.add(0, key);
                                                    }
                                                } else {
                                                    mResultData.add(0, key);
                                                }
                                                mMyAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onError(VolleyError error) {

                                            }
                                        });
                }

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });


        // MyAdapter reads mResultData through the activity, so when the search callback replaces
        // this list, only notifyDataSetChanged is needed.
        mResultData = new ArrayList();
        mMyAdapter = new MyAdapter(inflater);
        mListView.setAdapter(mMyAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping any row, including row 0 with the raw input, adds it through the same
                // checks as the send key.
                addNewTag((String) mResultData.get(position));
            }
        });

        // Starts empty on every launch; the caller's tags go only into mPreTagData.
        mTagData = new JSONArray();
        ((LinearLayout) mEditText.getParent()).removeView(mEditText);
        // The input field has just been detached from its layout parent, because a view can have
        // only one parent. It is sized to 29dp and handed to TagCloudEditView together with the
        // cloud and scroll views.
        mEditText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dip2px(this, 29)));
        mTagCloudEditView = new TagCloudEditView(this, mTagData, mTagCloud, mScrollView, mEditText, true);
        mTagCloudEditView.initView();

        // Focus goes to the input so typing can start without a tap.
        mEditText.requestFocus();


        try {
            // The caller's tags arrive as a JSON array string under "tags".
            mPreTagData = new JSONArray(getIntent().getStringExtra("tags"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setStatusBarColor();
    }

    private void maxHeight() {
        if (mScrollView.getHeight() > SizeUtils.dip2px(this, MAX_HEIGHT)) {
            //不做处理
        }
        ViewGroup.LayoutParams paras = mScrollView.getLayoutParams();
        paras.height = SizeUtils.dip2px(this, MAX_HEIGHT);
        this.mScrollView.setLayoutParams(paras);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mScrollView.smoothScrollTo(0, 1000);
                Log.e("M h", "" + mScrollView.getHeight());
            }
        }, 100L);
    }

    private void wrapContent() {
        ViewGroup.LayoutParams paras = mScrollView.getLayoutParams();
        paras.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.mScrollView.setLayoutParams(paras);
        mScrollView.fullScroll(View.FOCUS_DOWN);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mScrollView.smoothScrollTo(0, 1000);
                Log.e("w M h", "" + mScrollView.getHeight());
            }
        }, 100L);
    }

    /**
     * Renders mResultData with a new inflated view for every row, ignoring convertView. Only row 0
     * shows the counter from mCountNum and mCountColor.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mResultData.size();
        }

        @Override
        public Object getItem(int position) {
            return mResultData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = mInflater.inflate(R.layout.activity_post_add_tag_item, null);
            TextView titleView = (TextView) item.findViewById(R.id.title);
            titleView.setText((String) mResultData.get(position));
            if (position == 0) {
                TextView count = ((TextView) item.findViewById(R.id.tv_count));
                count.setVisibility(View.VISIBLE);
                count.setText(mCountNum);
                count.setTextColor(mCountColor);
            }
            return item;
        }
    }

    /**
     * Ignores blank text and rejects text over 20 length units or text already present. Otherwise
     * it appends a tag with type "normal", clears the field and redraws the cloud.
     */
    private void addNewTag(String tagText) {
        if (!StringUtils.isBlank(tagText)) {
            // 20 units is the length the counter shows as 10/10.
            if (StringUtils.calChineseLength(tagText) <= 20) {
                if (checkUnique(tagText)) {
                    ToastUtils.show(this, "您已经添加过此标签~");
                } else {
                    JSONObject tag = new JSONObject();
                    try {
                        tag.put("content", tagText);
                        tag.put("type", "normal");
                        mTagData.put(tag);
                        // Clearing the field fires onTextChanged with empty text, which also
                        // empties the suggestion list.
                        mEditText.setText("");
                        mTagCloudEditView.initView();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ToastUtils.show(this, "请输入不超过10个汉字~");
            }
        }
    }

    /**
     * If no tag is marked, marks the last one with isFavored "true"; if any are marked, removes
     * every marked tag. Any exception is only logged.
     */
    private void deleteChoosed() {
        try {
            if (containChoosed()) {
                removeChoosed();
                // removeChoosed builds a new array, so the cloud view's data reference is pointed
                // at it before redrawing. The else branch edits the same array in place and needs
                // no reassignment.
                mTagCloudEditView.mData = mTagData;
                mTagCloudEditView.initView();
            } else {
                mTagData.getJSONObject(mTagData.length() - 1).put("isFavored", "true");
                mTagCloudEditView.initView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds mTagData without each marked tag. i steps back after a removal because the next tag
     * has shifted into slot i.
     */
    private void removeChoosed() throws JSONException {
        for (int i = 0; i < mTagData.length(); i++) {
            String isFavored = mTagData.getJSONObject(i).optString("isFavored");
            if ("true".equals(isFavored)) {
                mTagData = removeJSONArrayItem(mTagData, i);
                i--;
            }
        }
    }

    /**
     * True if any tag carries isFavored "true"; a tag that fails to read counts as unmarked.
     */
    private boolean containChoosed() {
        for (int i = 0; i < mTagData.length(); i++) {
            String isFavored = null;
            try {
                isFavored = mTagData.getJSONObject(i).optString("isFavored");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ("true".equals(isFavored)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets isFavored to "false" on every marked tag, keeping the key in place.
     */
    private void unChoosed() {
        for (int i = 0; i < mTagData.length(); i++) {
            try {
                String isFavored = mTagData.getJSONObject(i).optString("isFavored");
                if ("true".equals(isFavored)) {
                    mTagData.getJSONObject(i).put("isFavored", "false");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a new array with every entry except the one at position, leaving the input
     * unchanged. An out-of-range position simply copies all entries.
     */
    private JSONArray removeJSONArrayItem(JSONArray data, int position) {
        JSONArray newData = new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            if (i != position) {
                try {
                    newData.put(data.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return newData;
    }

    /**
     * Returns true when content matches a tag added here or one passed in by the caller, so true
     * means a duplicate.
     */
    private boolean checkUnique(String content) {
        for (int i = 0; i < mTagData.length(); i++) {
            try {
                String temp = mTagData.getJSONObject(i).getString("content");
                if (temp.equals(content)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < mPreTagData.length(); i++) {
            try {
                String temp = mPreTagData.getJSONObject(i).getString("content");
                if (temp.equals(content)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * From API 19 the status bar is made translucent, and SystemBarTintManager then draws the
     * statusbar_bg color behind it.
     */
    private void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.statusbar_bg);
    }

    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS in the window flags, leaving the other bits as they
     * were, then applies the attributes.
     */
    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * With tags added, asks whether to keep them. Confirming returns them as onClickSave does;
     * declining finishes with no result set. With no tags it just finishes.
     */
    public void onClickBack(View view) {
        if (mTagData.length()>0) {
            new AlertDialog.Builder(this).setMessage("保存本次编辑？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same contract as onClickSave: the tags go back as a JSON array string on the
                    // launching intent, with result code 4.
                    getIntent().putExtra("tags", mTagData.toString());
                    setResult(4, getIntent());
                    finish();
                }
            }).setNegativeButton("不保存", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        } else {
            finish();
        }
    }

    public void onClickSave(View view) {
        getIntent().putExtra("tags", mTagData.toString());
        setResult(4, getIntent());
        finish();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause for Umeng page-session tracking.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * The system back key takes the same save-prompt path as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        onClickBack(null);
    }
}
