/*
 * Lets the logged-in user add an education entry or edit one chosen by index, picking a
 * university, department and entry year. The university list is fetched once and filtered by
 * substring as the user types. Picking a university fetches its departments into one wheel, and a
 * second wheel offers years from 1978 to the current year. Saving copies the two label texts into
 * the chosen UnivMod and writes it into the user's education list, either replacing the entry at
 * the edit index or appending it. The user is then stored locally and the education is uploaded,
 * and success returns to SchoolListActivity.
 */
package com.telvora.telvora.userpage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.SysFuncManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UnivMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.util.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//新增，编辑学校
public class UnivAddActivity extends Activity{

    private static final String TAG = "UnivAddActivity";
    private TextView mTvYear;
    private EditText mEtUniversity;
    private TextView mTvSchool;
    private WheelView mWvYear;
    private WheelView mWvSchool;
    private List<String> mYearItems;
    private List<String> mSchoolItems;
    /**
     * Filtered subset of mUnivMods that the list shows. It is a separate copy, so clearing it
     * while filtering leaves the full list intact.
     */
    private List<UnivMod> mUnivItems;
    private int mPosition = -1; //mPosition==-1表示新建，mPosition>-1说明是编辑
    /**
     * Set only when an edited entry's stored year is found among the wheel items. onClickYear
     * returns the wheel to it.
     */
    private int mYearPosition = -1;
    private LayoutInflater mInflater;
    private ListView mListView;
    private MyAdaper mAdaper;
    private SysFuncManager mSysFuncManager;
    private ProgressDialog mProgressDialog;
    private UserManager mUserManager;
    /**
     * University currently chosen; null means none is chosen, and save then refuses. The text
     * watcher drops it when the typed text stops matching its name.
     */
    private UnivMod mUnivMod;
    private View mViewSchool;
    /**
     * Full university list from the server, null until getUnivs succeeds; the text watcher skips
     * filtering while it is null.
     */
    private List<UnivMod> mUnivMods;
    private View mViewInfo;
    private View mViewSchoolYear;
    /**
     * Taken from the "type" intent extra and copied into school_type on every save.
     */
    private String mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_univ_add);
        mUserManager = new UserManager(this);
        mType=getIntent().getStringExtra("type");
        mViewInfo = findViewById(R.id.info);
        mEtUniversity = (EditText) findViewById(R.id.et_university);
        mTvSchool = (TextView) findViewById(R.id.school);
        mTvYear = (TextView) findViewById(R.id.tv_year);
        mWvSchool = (WheelView) findViewById(R.id.wv_school);
        mWvYear = (WheelView) findViewById(R.id.wv_year);
        mListView = (ListView) findViewById(R.id.listview);
        mViewSchoolYear = findViewById(R.id.school_year);
        mViewSchool = findViewById(R.id.school_layout);

        mInflater = LayoutInflater.from(this);
        mUnivItems = new ArrayList<UnivMod>();
        mSysFuncManager = new SysFuncManager(this);

        mPosition = getIntent().getIntExtra("position", -1);
        // Edit mode prefills from the locally stored user's education entry at the given index,
        // then asks for that university's departments to fill the department wheel.
        if(mPosition>-1) {
            UserMod userMod = mUserManager.getLoginedUserMod();
            mUnivMod = userMod.getEducation().get(mPosition);
            // The text watcher is attached later in this method, so this prefill does not open the
            // filtered list or clear mUnivMod.
            mEtUniversity.setText(mUnivMod.getUniv_name());
            mEtUniversity.setSelection(mEtUniversity.getText().length());
            mTvSchool.setText(mUnivMod.getDepartment());
            mSysFuncManager.getDep(mUnivMod.getUniv_id(), new ResponseListener<List<String>>() {
                @Override
                public void onSuccess(int code, List<String> strings) {
                    mSchoolItems = strings;
                    Log.v(TAG,String.valueOf(mSchoolItems));
                    mWvSchool.setVisibility(View.VISIBLE);
                    initSchool();
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }

        mSysFuncManager.getUnivs(new ResponseListener<List<UnivMod>>() {
            @Override
            public void onSuccess(int code, List<UnivMod> univMods) {
                // Keeps the server list in mUnivMods and a copy in mUnivItems for the adapter,
                // which the filter later rebuilds in place.
                mUnivItems = new ArrayList<UnivMod>(univMods);
                mUnivMods = univMods;
                mAdaper = new MyAdaper();
                mListView.setAdapter(mAdaper);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                        Log.v(TAG,"onItemClick "+ mUnivItems.get(i).getUniv_name().toString());
                        // mUnivMod is assigned before setText, so the watcher sees the text equal
                        // to the chosen name and leaves the list closed and the choice kept.
                        mUnivMod = mUnivItems.get(i);
                        mEtUniversity.setText(mUnivMod.getUniv_name());
                        mListView.setVisibility(View.GONE);
                        mViewSchoolYear.setVisibility(View.VISIBLE);
                        // Departments are loaded per pick, and each success replaces mSchoolItems
                        // and resets the department wheel and label.
                        mSysFuncManager.getDep(mUnivItems.get(i).getUniv_id(), new ResponseListener<List<String>>() {
                            @Override
                            public void onSuccess(int code, List<String> strings) {
                                mSchoolItems = strings;
                                Log.v(TAG,String.valueOf(mSchoolItems));
                                mWvSchool.setVisibility(View.VISIBLE);
                                initSchool();
                                mEtUniversity.setSelection(mEtUniversity.getText().length());
                            }

                            @Override
                            public void onError(VolleyError error) {
                                ToastUtils.show(getApplicationContext(),"网络错误！");
                                // A failed department load undoes the pick and reopens the list,
                                // so save keeps refusing until another pick succeeds.
                                mUnivMod = null;
                                mListView.setVisibility(View.VISIBLE);
                                mViewSchoolYear.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(getApplicationContext(),"网络错误！");
            }
        });

        mEtUniversity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.v(TAG,"afterTextChanged s="+editable.toString());
                String k =editable.toString().trim();

                if(k.length()!=0) {
                    if(mUnivMod==null || !mUnivMod.getUniv_name().equals(k)) {
                        mListView.setVisibility(View.VISIBLE);
                        mViewSchoolYear.setVisibility(View.GONE);
                        mWvYear.setVisibility(View.GONE);
                        mWvSchool.setVisibility(View.GONE);
                        mWvYear.setVisibility(View.GONE);
                        mUnivItems.clear();
                        // Before the university list arrives, there is nothing to filter, the
                        // adapter does not exist yet, and any current choice is kept.
                        if(mUnivMods!=null) {
                            for(int i=0; i<mUnivMods.size(); i++) {
                                if(mUnivMods.get(i).getUniv_name().contains(k)) {
                                    mUnivItems.add(mUnivMods.get(i));
                                }
                            }
                            mAdaper.notifyDataSetChanged();
                            if(mUnivItems.size()==0) {
                                mViewInfo.setVisibility(View.VISIBLE);
                            }else {
                                mViewInfo.setVisibility(View.GONE);
                            }
                            // The typed text no longer names a chosen university, so the user must
                            // pick again from the list.
                            mUnivMod = null;
                        }
                    }
                }
            }
        });
        // Runs after the edit-mode prefill, so mUnivMod is already set when initYear reads its
        // duration.
        initYear();

        // Opens the soft keyboard on the university field half a second after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager)mEtUniversity.getContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEtUniversity, 0);
            }
        }, 500);
    }

    private void initYear() {
        mYearItems = new ArrayList<String>();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The list holds one string per year from 1978 through the current year, so its size is
        // the current year minus 1977 and its last item is the current year.
        for(int i=1978; i<=year; i++) {
            mYearItems.add(i+"");
        }
        mWvYear.setItems(mYearItems);
        // The mode check comes first, so in add mode, where mUnivMod is null, getDuration is never
        // called.
        if(mPosition==-1 || mUnivMod.getDuration()==null) {
            mWvYear.setSeletion(mYearItems.size());
            mTvYear.setText(mYearItems.get(mYearItems.size()-1) +"年入学");
        }else {
            int p = -1;
            // The stored duration is matched as a string against the year items. A value outside
            // the range falls back to showing the current year.
            for(int i=0; i<mYearItems.size(); i++) {
                if(mUnivMod.getDuration().equals(mYearItems.get(i))) {
                    p = i;
                    break;
                }
            }
            if(p!=-1) {
                Log.e(TAG, " p = " +p);
                mWvYear.setSeletion(p);
                mYearPosition = p;
                mTvYear.setText(mUnivMod.getDuration()+"年入学");
            }else {
                mWvYear.setSeletion(mYearItems.size());
                mTvYear.setText(mYearItems.get(mYearItems.size()-1) +"年入学");
            }
        }
        //设置监听选择
        mWvYear.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                Log.d(TAG, "selectedIndex: " + selectedIndex + ", item: " + item);
                // Only the label changes here; onClickSave reads the year back from this label,
                // not from the wheel.
                mTvYear.setText(item+"年入学");
            }
        });
    }

    private void initSchool() {
        // A null department list becomes empty, so the wheel gets no items and the label is set to
        // an empty string.
        if (mSchoolItems==null) {
            mSchoolItems = new ArrayList<String>();
        }
        Log.v(TAG,mSchoolItems.size()+"");
        mWvSchool.setItems(mSchoolItems);
        if(mPosition==-1 || mUnivMod.getDepartment()==null) {
            mWvSchool.setSeletion(0);
            mTvSchool.setText(mSchoolItems.size()>0 && mSchoolItems.get(0)!=null?mSchoolItems.get(0):"");
        }else {
            int p = -1;
            // In edit mode, the stored department is selected if the new list contains it;
            // otherwise the first department is shown.
            for(int i=0; i<mSchoolItems.size(); i++) {
                if(mUnivMod.getDepartment().equals(mSchoolItems.get(i))) {
                    p = i;
                    break;
                }
            }
            if(p!=-1) {
                mWvSchool.setSeletion(p);
                mTvSchool.setText(mUnivMod.getDepartment());
            }else {
                mWvSchool.setSeletion(0);
                mTvSchool.setText(mSchoolItems.size()>0 && mSchoolItems.get(0)!=null?mSchoolItems.get(0):"");
            }
        }
        //设置监听选择
        mWvSchool.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                Log.d(TAG, "selectedIndex: " + selectedIndex + ", item: " + item);
                mTvSchool.setText(item);
            }
        });
    }


    private void hideInput() {
        InputMethodManager manager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of whichever view currently holds focus.
        manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }


    public void onClickCancel(View v) {
        finish();
    }

    public void onClickSave(View v) {
        // Requires a university picked from the list or loaded for editing; typed text alone is
        // not enough.
        if(mUnivMod == null) {
            ToastUtils.show(this, "请选择学校哦~");
        }else {
            mProgressDialog = ProgressDialog.show(this, null, "正在保存...");
            // Department and year come from the labels, so they reflect the last wheel selection
            // or default. A label "X年入学" is stored as "X".
            mUnivMod.setDepartment(mTvSchool.getText().toString());
            mUnivMod.setDuration(mTvYear.getText().toString().replace("年入学",""));
            mUnivMod.setSchool_type(mType);

            // 将编辑的信息保存才userMod中
            UserMod userMod = mUserManager.getLoginedUserMod();
            ArrayList<UnivMod> list = userMod.getEducation();
            if(list==null) { list = new ArrayList<UnivMod>();}
            // Editing replaces the entry at the same index, which keeps the list order. A new
            // entry is appended once, and later saves replace it at that index.
            if(mPosition>-1) {
                list.remove(mPosition);
                list.add(mPosition, mUnivMod);
            }else {
                list.add(mUnivMod);
                mPosition = list.size()-1;
            }
            userMod.setEducation(list);
            // The local copy is written before the upload, so it keeps the entry even if the
            // upload fails.
            mUserManager.saveLoginedUserMod(userMod);//保存到本地

           mUserManager.updateEducation(new ResponseListener<String>() {
               @Override
               public void onSuccess(int code, String s) {
                   mProgressDialog.dismiss();
                   Intent intent = new Intent(UnivAddActivity.this, SchoolListActivity.class);
                   // CLEAR_TOP removes any activities above an existing SchoolListActivity so that
                   // one comes back to the front.
                   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                   startActivity(intent);
                   finish();
               }

               @Override
               public void onError(VolleyError error) {
                   // On failure the screen stays open. Saving again replaces the same index,
                   // because mPosition was set on the first save.
                   mProgressDialog.dismiss();
                   ToastUtils.show(getApplicationContext(),"网络错误！");
               }
           });
        }
    }

    /**
     * Tapping the university field just closes both wheels, leaving typing to the text watcher.
     */
    public void onClickUniversity(View v) {
        mWvSchool.setVisibility(View.GONE);
        mWvYear.setVisibility(View.GONE);
    }

    public void onClickSchool(View v) {
        mWvSchool.setVisibility(View.VISIBLE);
        mWvYear.setVisibility(View.GONE);
        hideInput();
    }

    public void onClickYear(View v) {
        mWvSchool.setVisibility(View.GONE);
        mWvYear.setVisibility(View.VISIBLE);
        hideInput();
        // Returns the year wheel to the edited entry's year when one was found, otherwise passes
        // the item count so it moves to the end.
        if(mYearPosition!=-1) {
            mWvYear.setSeletion(mYearPosition);
        }else {
            mWvYear.setSeletion(mYearItems.size());
        }
    }


    /**
     * Shows mUnivItems, so calling notifyDataSetChanged after refiltering redraws it. Item ids are
     * just the row positions.
     */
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
            // A new row is inflated on every call rather than reusing the recycled view passed in.
            view = mInflater.inflate(R.layout.activity_school_add_list_item, null);
            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(mUnivItems.get(i).getUniv_name());
            return view;
        }
    }
}
