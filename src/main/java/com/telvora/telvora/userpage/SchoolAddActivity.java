/*
 * Lets the logged-in user add a school to their education list or edit one entry of it, then
 * stores the list through UserManager and asks the server to update education. The "type" extra
 * picks the flow: high and middle school types load a school list from a JSON asset on a worker
 * thread, filter it as the user types and require a pick from it, while the primary type shows a
 * free-text city field and skips the list. A year wheel drives the enrolment label, whose number
 * becomes the entry's duration on save. mUnivMod holds the current choice and is cleared whenever
 * the typed name stops matching it.
 */
package com.telvora.telvora.userpage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UnivMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SchoolAddActivity extends Activity {

    private EditText mEtSchool, mEtCity;
    private TextView mTvYear;
    private WheelView mWvYear;
    private ProgressDialog mProgressDialog;
    private List<String> mYearItems;
    private LayoutInflater mInflater;
    /**
     * Full school list parsed from the asset; written by the worker thread and read by the text
     * watcher, and null until parsing finishes.
     */
    private List<SchoolMod> mUnivMods;
    /**
     * Filtered subset of mUnivMods that backs the list adapter.
     */
    private List<SchoolMod> mUnivItems;
    private ListView mListView;
    private MyAdaper mAdaper;
    private View mViewInfo;
    private View mViewYear, mViewCity;
    private String mType;
    /**
     * Entry being edited or picked; null means no valid choice, which onClickSave rejects for
     * non-primary types.
     */
    private UnivMod mUnivMod;
    private UserManager mUserManager;
    private static final String TAG = "SchoolAddActivity";

    /**
     * Index into the user's education list being edited, or -1 when adding a new entry.
     */
    private int mPosition = -1;
    /**
     * Wheel index of the stored enrolment year in edit mode; stays -1 when adding or when the year
     * is not found.
     */
    private int mYearPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_add);

        mUserManager = new UserManager(this);

        mType = getIntent().getStringExtra("type");

        mViewInfo = findViewById(R.id.info);
        mViewYear = findViewById(R.id.year_layout);
        mViewCity = findViewById(R.id.city_name_layout);
        mEtSchool = (EditText) findViewById(R.id.et_university);
        mEtCity = (EditText) findViewById(R.id.et_city);
        mTvYear = (TextView) findViewById(R.id.tv_year);
        mWvYear = (WheelView) findViewById(R.id.wv_year);
        mListView = (ListView) findViewById(R.id.listview);

        mInflater = LayoutInflater.from(this);

        //修改已有的学校信息
        mPosition = getIntent().getIntExtra("position", -1);
        // Edit mode: the fields are filled before the text watcher is attached further down, so
        // these setText calls trigger no filtering.
        if (mPosition > -1) {
            UserMod userMod = mUserManager.getLoginedUserMod();
            // Assumes the education list exists and holds an entry at this index.
            mUnivMod = userMod.getEducation().get(mPosition);
            mEtSchool.setText(mUnivMod.getUniv_name());
            mEtCity.setText(mUnivMod.getDepartment());
            // initYear below overwrites this label, with the stored year if it is in the wheel
            // list, otherwise with the last year.
            mTvYear.setText(mUnivMod.getDuration() + "年入学");
            mEtSchool.setSelection(mEtSchool.getText().length());
        }
        // Must run after mUnivMod is set, because initYear reads its duration in edit mode.
        initYear();

        mUnivItems = new ArrayList<SchoolMod>();
        //高中
        if (mType.equals(UnivMod.TYPE_HIGH)) {
            mProgressDialog = ProgressDialog.show(this, null, "加载数据中...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "reading");
                    long s = System.currentTimeMillis();
                    // Gson needs the TypeToken to know the element type of the generic list;
                    // try-with-resources closes the reader on both paths.
                    try (InputStreamReader isr = new InputStreamReader(getAssets().open("high_json"), "utf-8")) {
                        Gson gson = new Gson();
                        mUnivMods = gson.fromJson(isr, new TypeToken<List<SchoolMod>>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On a read or parse failure no message is sent, so mUnivMods stays null
                        // and the filter finds nothing.
                        return;
                    }
                    Log.v(TAG, "size = " + mUnivMods.size());
                    long e = System.currentTimeMillis();
                    Log.v(TAG, "time = " + (e - s));
                    mProgressDialog.dismiss();
                    // Hands control back to the main thread, where mHandler focuses the school
                    // field and opens the keyboard.
                    mHandler.sendEmptyMessage(0);
                }
            }).start();
        } else if (mType.equals(UnivMod.TYPE_MIDDLE)) {
            //初中
            mProgressDialog = ProgressDialog.show(this, null, "加载数据中...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "reading");
                    long s = System.currentTimeMillis();
                    try (InputStreamReader isr = new InputStreamReader(getAssets().open("middle_json"), "utf-8")) {
                        Gson gson = new Gson();
                        mUnivMods = gson.fromJson(isr, new TypeToken<List<SchoolMod>>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    Log.v(TAG, "size = " + mUnivMods.size());
                    long e = System.currentTimeMillis();
                    Log.v(TAG, "time = " + (e - s));
                    mProgressDialog.dismiss();
                    mHandler.sendEmptyMessage(0);
                }
            }).start();
        } else if (mType.equals(UnivMod.TYPE_PRIMARY)) {
            //小学
            mViewCity.setVisibility(View.VISIBLE);
            mViewCity.requestFocus();
            // Waits 500 ms before focusing the city field and showing the keyboard.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEtCity.requestFocus();
                    InputMethodManager imm = (InputMethodManager) mEtCity.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEtCity, 0);
                }
            }, 500);
            // Primary schools stop here, so no adapter, item click or text watcher is set up and
            // the school name stays free text.
            return;
        }

        mUnivItems = new ArrayList<>();
        mAdaper = new MyAdaper();
        mListView.setAdapter(mAdaper);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
                // Builds the choice from the clicked row: i becomes the univ id, c the department
                // and n the name.
                Log.v(TAG, "onItemClick " + mUnivItems.get(p).getN().toString());
                mViewYear.setVisibility(View.VISIBLE);
                mUnivMod = new UnivMod();
                mUnivMod.setUniv_id(mUnivItems.get(p).getI());
                mUnivMod.setSchool_type(mType);
                mUnivMod.setDepartment(mUnivItems.get(p).getC());
                mUnivMod.setUniv_name(mUnivItems.get(p).getN());
                // mUnivMod is set before this setText, so the watcher sees a matching name and
                // returns early, keeping the choice and leaving the list hidden.
                mEtSchool.setText(mUnivMod.getUniv_name());
                mListView.setVisibility(View.GONE);
                mEtSchool.setSelection(mEtSchool.getText().length());
            }
        });

        mEtSchool.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.v(TAG, "afterTextChanged s=" + s.toString());
                String str = s.toString().trim();
                if (str.length() == 0)
                    return;
                // Text equal to the current choice's name, as after a list pick or in edit mode,
                // must not reopen the list or clear the choice.
                if (mUnivMod != null && mUnivMod.getUniv_name().equals(str))
                    return;
                mListView.setVisibility(View.VISIBLE);
                mWvYear.setVisibility(View.GONE);
                mViewYear.setVisibility(View.GONE);
                mUnivItems.clear();
                // Until the worker finishes, or for any type that loads no asset, the list is just
                // cleared and the watcher returns before the adapter is refreshed.
                if (mUnivMods == null) {
                    return;
                }
                // Case-sensitive substring match on the name, so typing any fragment keeps every
                // school whose name contains it.
                for (int i = 0; i < mUnivMods.size(); i++) {
                    if (mUnivMods.get(i).getN().contains(str)) {
                        mUnivItems.add(mUnivMods.get(i));
                    }
                }
                mAdaper.notifyDataSetChanged();
                // The info view appears only when nothing matches.
                if (mUnivItems.size() == 0) {
                    mViewInfo.setVisibility(View.VISIBLE);
                } else {
                    mViewInfo.setVisibility(View.GONE);
                }
                // Any edit that reaches here drops the previous choice, so a school must be picked
                // from the list again before saving.
                mUnivMod = null;

            }
        });
    }

    /**
     * Fills the wheel with every year from 1978 up to the current year and sets the wheel and
     * label from the stored duration or from the last year.
     */
    private void initYear() {
        mYearItems = new ArrayList<>();
        // The bound is inclusive, so the last item is the current year, at index size minus one.
        for (int i = 1978; i <= Calendar.getInstance().get(Calendar.YEAR); i++) {
            mYearItems.add(i + "");
        }
        mWvYear.setItems(mYearItems);
        // Short-circuit keeps mUnivMod from being read when adding, where it is still null.
        if (mPosition == -1 || mUnivMod.getDuration() == null) {
            mWvYear.setSeletion(mYearItems.size());
            mTvYear.setText(mYearItems.get(mYearItems.size() - 1) + "年入学");
        } else {
            int p = -1;
            // Exact string comparison, so a duration not in the list leaves p at -1 and falls back
            // to the last year.
            for (int i = 0; i < mYearItems.size(); i++) {
                if (mUnivMod.getDuration().equals(mYearItems.get(i))) {
                    p = i;
                    break;
                }
            }
            if (p != -1) {
                Log.e(TAG, " p = " + p);
                mWvYear.setSeletion(p);
                mYearPosition = p;
                mTvYear.setText(mUnivMod.getDuration() + "年入学");
            } else {
                mWvYear.setSeletion(mYearItems.size());
                mTvYear.setText(mYearItems.get(mYearItems.size() - 1) + "年入学");
            }
        }
        // Only the label follows the wheel; mYearPosition is not updated here.
        mWvYear.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                Log.d(TAG, "selectedIndex: " + selectedIndex + ", item: " + item);
                mTvYear.setText(item + "年入学");
            }
        });
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so messages from
     * the worker are handled there; the message content is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Waits 200 ms before focusing the school field and showing the keyboard.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEtSchool.requestFocus();
                    InputMethodManager imm = (InputMethodManager) mEtSchool.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEtSchool, 0);
                }
            }, 200);
        }
    };

    private class MyAdaper extends BaseAdapter {

        @Override
        public int getCount() {
            return mUnivItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mUnivItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each row shows only the school name taken from n.
            view = mInflater.inflate(R.layout.activity_school_add_list_item, null);

            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(mUnivItems.get(i).getN());
            return view;
        }
    }

    private void hideInput() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void onClickCancel(View v) {
        finish();
    }

    /**
     * Validates the input, writes the entry into the user's education list at mPosition or at its
     * end, stores the list, then requests the server update.
     */
    public void onClickSave(View v) {

        // Primary entries are rebuilt from the two typed fields each time, with no univ id.
        if (mType.equals(UnivMod.TYPE_PRIMARY)) {
            String primarySchool = mEtSchool.getText().toString().trim();
            String primaryCity = mEtCity.getText().toString().trim();
            if (StringUtils.isBlank(primarySchool)) {
                ToastUtils.show(this, "请填写学校姓名哦~");
                return;
            }
            if (StringUtils.isBlank(primaryCity)) {
                ToastUtils.show(this, "请填写城市哦~");
                return;
            }
            mUnivMod = new UnivMod();
            mUnivMod.setUniv_name(primarySchool);
            mUnivMod.setDepartment(primaryCity);
        }

        // For list-based types this catches a typed name that was never picked from the list.
        if (mUnivMod == null) {
            ToastUtils.show(this, "请选择学校哦~");
            return;
        }
        mProgressDialog = ProgressDialog.show(this, null, "正在保存...");
        // The duration is recovered from the label: "X年入学" becomes "X".
        mUnivMod.setDuration(mTvYear.getText().toString().replace("年入学", ""));
        mUnivMod.setSchool_type(mType);

        mUserManager = new UserManager(this);
        UserMod userMod = mUserManager.getLoginedUserMod();
        ArrayList<UnivMod> mUnivMods = userMod.getEducation();

        if (mUnivMods == null) {
            mUnivMods = new ArrayList<UnivMod>();
        }
        // Replacing at the same index keeps the order of the other entries.
        if (mPosition > -1) {
            mUnivMods.remove(mPosition);
            mUnivMods.add(mPosition, mUnivMod);
        } else {
            mUnivMods.add(mUnivMod);
            // Records the new index so a later save in this screen, for example after onError,
            // replaces this entry instead of appending it again.
            mPosition = mUnivMods.size() - 1;
        }
        userMod.setEducation(mUnivMods);
        // The updated list is handed to saveLoginedUserMod before the request; onError does not
        // undo this.
        mUserManager.saveLoginedUserMod(userMod);
        mUserManager.updateEducation(new ResponseListener<String>() {
            @Override
            public void onSuccess(int code, String t) {
                mProgressDialog.dismiss();
                Intent intent = new Intent(SchoolAddActivity.this, SchoolListActivity.class);
                // CLEAR_TOP removes any activities above an existing SchoolListActivity in the
                // task so the list screen comes back on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(VolleyError error) {
                mProgressDialog.dismiss();
                ToastUtils.show(SchoolAddActivity.this.getApplicationContext(), "网络错误！");
            }
        });
    }

    public void onClickUniversity(View v) {
        mWvYear.setVisibility(View.GONE);
    }

    public void onClickYear(View v) {
        mWvYear.setVisibility(View.VISIBLE);
        hideInput();
        // Restores the stored year's index in edit mode, otherwise passes the list size as
        // initYear does.
        if (mYearPosition != -1) {
            mWvYear.setSeletion(mYearPosition);
        } else {
            mWvYear.setSeletion(mYearItems.size());
        }
    }

    public class SchoolMod {
        /**
         * Gson fills these public fields from the JSON keys c, i and n.
         */
        public String c;
        public String i;
        public String n;

        public String getC() {
            return c;
        }

        public void setC(String c) {
            this.c = c;
        }

        public String getI() {
            return i;
        }

        public void setI(String i) {
            this.i = i;
        }

        public String getN() {
            return n;
        }

        public void setN(String n) {
            this.n = n;
        }
    }

    /**
     * Reads a text asset as UTF-8 and joins its lines with "\r\n".
     */
    public StringBuilder readFile(String fileName) {
        StringBuilder builder = new StringBuilder("");
        BufferedReader bufRead = null;
        String content = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(this.getAssets().open(fileName), "utf-8");
            bufRead = new BufferedReader(inputReader);
            while ((content = bufRead.readLine()) != null) {
                // A separator is added only once the builder holds text, so lines "a" and "b" give
                // "a\r\nb", and empty lines at the start add nothing.
                if (!builder.toString().equals("")) {
                    builder.append("\r\n");
                }
                builder.append(content);
            }
            bufRead.close();
        } catch (IOException e) {
            // IO failures are rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            if (bufRead != null) {
                try {
                    bufRead.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }
        }
        return builder;
    }

}
