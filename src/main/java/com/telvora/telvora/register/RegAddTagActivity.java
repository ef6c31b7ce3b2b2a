/*
 * Lets the user build a list of tags by typing, offering server suggestions as they type, and
 * returns the tags to the caller as a JSON string. Each keystroke refreshes a suggestion list
 * whose first row is the typed text plus a length counter. Pressing send or tapping a row runs
 * addNewTag, which appends a JSON object to mTagData. TagCloudEditView shares mTagData and redraws
 * it with the input box embedded in the cloud, so mTagData must exist before that view is built.
 * The tags go back through the intent extra "tags" with result code 4.
 */
package com.telvora.telvora.register;

import android.annotation.TargetApi;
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
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.VolleyError;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.telvora.telvora.BaseActivity;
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

/**
 * 搜索界面
 *
 * 支持标签云编辑效果
 */
public class RegAddTagActivity extends BaseActivity {
	// 填的标签
	public JSONArray mTagData;
	private EditText mEditText;	// 搜索内容输入框
	private ListView mListView;	// 搜索 tip 布局
	private MyAdapter mMyAdapter;
	private LayoutInflater inflater;

	/**
	 * Suggestion rows; while the box holds text, row 0 is the typed key itself.
	 */
	private List mResultData;

	private SysFuncManager mSysFuncManager;
	private LinearLayout mTagCloud;
	private ScrollView mScrollView;

	private TagCloudEditView mTagCloudEditView;

	/**
	 * Counter text and colour, set in onTextChanged and read by MyAdapter.getView for row 0.
	 */
	private String mCountNum = "0/10";
	private int mCountColor = Color.parseColor("#D5D5D5");

	public InputMethodManager manager;
	/**
	 * Tags passed in by the caller through the "tags" extra; checkUnique also rejects these.
	 */
	private JSONArray mPreTagData;

	/**
	 * Height cap in dp used by maxHeight.
	 */
	private int MAX_HEIGHT = 69;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_add_tag);
		inflater = LayoutInflater.from(this);

		mSysFuncManager = new SysFuncManager(this);

		mEditText = (EditText) findViewById(R.id.search_view);
		mListView = (ListView) findViewById(R.id.data);
		mTagCloud = (LinearLayout) findViewById(R.id.tag_cloud);
		mScrollView = (ScrollView) findViewById(R.id.scrollView);

		// Makes the keyboard show a send action, which onEditorAction accepts.
		mEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);

		manager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

		mEditText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				Log.v("onEditorAction", "onEditorAction");
				// 键盘确认
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
						&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					addNewTag(mEditText.getText().toString().trim());
				}
				return true;
			}
		});

		mEditText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.v("OnKeyListener", "onkey");
				if (mEditText.getText().length() == 0 &&
						event != null &&
						keyCode == KeyEvent.KEYCODE_DEL &&
						event.getAction() == KeyEvent.ACTION_DOWN) {

					if (mTagData.length() > 0) {
					}
				}
				// Returning false leaves the delete key to edit the text as usual.
				return false;
			}
		});

		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// Clearing the box empties the suggestions.
				if (cs.length() == 0) {
					mResultData.clear();
					mMyAdapter.notifyDataSetChanged();
				} else {
					mTagCloudEditView.checkNeedAddEditNewLine();
					final String key = cs.toString().trim();

					// The measured length plus 1 is halved with integer division, so 5 gives 3 and
					// 4 gives 2; above 10 the counter turns red.
					int numm = StringUtils.calChineseLength(key)+1;
					numm = numm/2;
					if(numm <= 10){
						mCountNum = numm+"/10";
						mCountColor = Color.parseColor("#D5D5D5");
					}else{
						mCountNum = numm+"/10";
						mCountColor = getResources().getColor(R.color.red);
					}

					// Row 0 is replaced with the new key at once, before the server replies.
					if (mResultData.size() > 0) {
						mResultData.remove(0);
					}
					mResultData.add(0, key);
					mMyAdapter.notifyDataSetChanged();

					mSysFuncManager.searchTag(key, new ResponseListener<List<String>>() {
						@Override
						public void onSuccess(int code, List<String> response) {
							// Drops stale replies: if "ab" was sent but the box now reads "abc",
							// the "ab" result is ignored.
							String current = mEditText.getText().toString();
							if (current.length() == 0 || !key.equals(current.trim())) {
								return;
							}
							// The server list replaces the rows, and the key is put first unless
							// the server already returned it first.
							mResultData = response;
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
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}
		});

		// The text listener uses these two fields, so they must exist before any text change
		// arrives.
		mResultData = new ArrayList();
		mMyAdapter = new MyAdapter(inflater);
		mListView.setAdapter(mMyAdapter);
		// This listener replaces the one set above; tapping row 0 adds the typed text, and other
		// rows add that suggestion.
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				addNewTag((String) mResultData.get(arg2));
			}
		});

		mTagData = new JSONArray();

		((LinearLayout)mEditText.getParent()).removeView(mEditText);
		// The box was taken out of its layout parent so TagCloudEditView can place it in the cloud
		// at full width and 29dp height.
		mEditText.setLayoutParams(new LinearLayout.LayoutParams(-1, SizeUtils.dip2px(this, 29)));

		// The view keeps this same mTagData reference; initView redraws it.
		mTagCloudEditView = new TagCloudEditView(this, mTagData, mTagCloud, mScrollView, mEditText, true);
		mTagCloudEditView.initView();

		//将焦点给输入框
		mEditText.requestFocus();

		try {
			// If the extra is not valid JSON, the exception is logged and mPreTagData keeps its
			// previous value.
			mPreTagData = new JSONArray(getIntent().getStringExtra("tags"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		setStatusBarColor();
	}

	/**
	 * Fixes the scroll area at MAX_HEIGHT dp, then after 100 ms scrolls to y=1000 so the last row
	 * shows once layout has run.
	 */
	private void maxHeight() {
		if (mScrollView.getHeight() > SizeUtils.dip2px(this, MAX_HEIGHT)) {
		}

		ViewGroup.LayoutParams paras = mScrollView.getLayoutParams();
		paras.height = SizeUtils.dip2px(this, MAX_HEIGHT);
		mScrollView.setLayoutParams(paras);

		new Handler().postDelayed(new Runnable(){
			public void run() {
				mScrollView.smoothScrollTo(0,1000);
				Log.e("M h", mScrollView.getHeight()+ "");
			}
		}, 100);

	}

	/**
	 * Lets the scroll area grow with its content, then scrolls to the bottom now and again after
	 * 100 ms.
	 */
	private void wrapContent() {

		ViewGroup.LayoutParams paras = mScrollView.getLayoutParams();
		paras.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mScrollView.setLayoutParams(paras);

		mScrollView.fullScroll(ScrollView.FOCUS_DOWN);

		new Handler().postDelayed(new Runnable(){
			public void run() {
				mScrollView.smoothScrollTo(0, 1000);
				Log.e("w M h", mScrollView.getHeight() + "");
			}
		}, 100);

	}

	/**
	 * Blank input is ignored silently. Text longer than 20 by calChineseLength, or already
	 * present, gets a toast. Otherwise a tag object is appended and the cloud is redrawn.
	 */
	private void addNewTag(String editText) {
		if (!StringUtils.isBlank(editText)) {
			if (StringUtils.calChineseLength(editText) <= 20) {
				if (checkUnique(editText)) {
					ToastUtils.show(RegAddTagActivity.this, "您已经添加过此标签~");
				} else {
					JSONObject lable = new JSONObject();
					try {
						lable.put("content", editText);
						lable.put("type", "normal");
						lable.put("isFavored", true);
						mTagData.put(lable);
						// Clearing the box fires onTextChanged with empty text, which clears the
						// suggestions.
						mEditText.setText("");
						mTagCloudEditView.initView();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				ToastUtils.show(RegAddTagActivity.this, "请输入不超过10个汉字~");
			}
		}
	}

	/**
	 * If any tag is chosen, all chosen tags are removed; otherwise the last tag is marked chosen.
	 */
	private void deleteChoosed() {
		try {
			if (containChoosed()) {
				removeChoosed();
				// removeChoosed builds a new array, so the view must be pointed at it or it keeps
				// drawing the old one.
				mTagCloudEditView.mData = mTagData;
				mTagCloudEditView.initView();
			} else {
				mTagData.getJSONObject(mTagData.length()-1).put("isFavored", "true");
				mTagCloudEditView.initView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * After removal the next item shifts into index i, so i is decremented to test it too:
	 * removing index 1 of [a,b,c] checks c at index 1 next.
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
	 * optString turns both boolean true and the string "true" into "true", so tags added by
	 * addNewTag count as chosen.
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
	 * Returns a new array with every item except the one at position; the input array is left
	 * unchanged.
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
	 * Returns true when value exactly equals (case-sensitive) the content of a tag in mTagData or
	 * in mPreTagData.
	 */
	private boolean checkUnique(String value) {
		for (int i = 0; i < mTagData.length(); i++) {
			try {
				JSONObject object = (JSONObject) mTagData.getJSONObject(i);
				String content = object.getString("content");
				if (content.equals(value)) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < mPreTagData.length(); i++) {
			try {
				JSONObject object = (JSONObject) mPreTagData.getJSONObject(i);
				String content = object.getString("content");
				if (content.equals(value)) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Inflates a fresh row for every position without reusing convertView; only row 0 shows the
	 * counter.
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
		public View getView(int position, View convertView, ViewGroup parent){
			View item = mInflater.inflate(R.layout.activity_post_add_tag_item, null);
			TextView textView = (TextView) item.findViewById(R.id.title);
			textView.setText((String) mResultData.get(position));
			if (position == 0) {
				TextView tv_count = (TextView) item.findViewById(R.id.tv_count);
				tv_count.setVisibility(View.VISIBLE);
				tv_count.setText(mCountNum);
				tv_count.setTextColor(mCountColor);
			}
			return item;
		}
	}

	/**
	 * On API 19 and up the status bar is made translucent, then tinted with statusbar_bg.
	 */
	private void setStatusBarColor(){
		// 4.4 版本及以上
		if (Build.VERSION.SDK_INT >= 19 ) {
			setTranslucentStatus(true);
		}

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.statusbar_bg);
	}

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
	 * With no tags it just closes. Otherwise a dialog offers to save the tags into the launching
	 * intent with result code 4, or to discard them.
	 */
	public void onClickBack(View view) {
		if (mTagData.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("保存本次编辑？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							getIntent().putExtra("tags", mTagData.toString());
							setResult(4, getIntent());
							finish();
						}
					}).setNegativeButton("不保存",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			}).show();
		} else {
			finish();
		}
	}

	/**
	 * Always returns the current tags, even an empty array.
	 */
	public void onClickSave(View view) {
		getIntent().putExtra("tags", mTagData.toString());
		setResult(4, getIntent());
		finish();
	}

	/**
	 * The system back key goes through the same save prompt.
	 */
	@Override
	public void onBackPressed() {
		onClickBack(null);
	}

}
