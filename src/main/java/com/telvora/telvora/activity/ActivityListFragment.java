package com.telvora.telvora.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ActivityManager;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ActivityListItemMod;
import com.telvora.telvora.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动列表页的Fragment
 */
public class ActivityListFragment extends Fragment {
    private final static String TAG = "ActivityListFragment";
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private List<ActivityListItemMod> mItems;
    private MyAdapter mAdapter;

    private ListView mListView;

    private ImageManager mImageManager;
    private ActivityManager mActivityManager;
    private LayoutInflater mInflater;

    private ProgressDialog mProgressDialog;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ActivityListFragment.
     */
    public static ActivityListFragment newInstance(String param1, String param2) {
        ActivityListFragment fragment = new ActivityListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // These are created in onCreate, so they already exist when onCreateView calls initViews.
        mInflater = LayoutInflater.from(getActivity());
        mImageManager = new ImageManager(getActivity());
        mActivityManager = new ActivityManager(getActivity());
        Log.e("Fragment","2.Fragment onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.e("Fragment","3.Fragment onCreateView");
        View mRootView = inflater.inflate(R.layout.fragment_activity_list, container, false);

        initViews(mRootView);
        return mRootView;
    }

    /**被宿主绑定后调用的方法*/
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.e("Fragment","1.Fragment onAttach");
    }
    /**该方法会当Activity中onCreate方法执行后调用*/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("Fragment","4.Fragment onActivityCreated");
    }
    /**当Fragment处于开始状态时，调用*/
    @Override
    public void onStart() {
        super.onStart();
        Log.e("Fragment","5.Fragment onStart");
    }
    /**当Fragment处于恢复状态时，调用*/
    @Override
    public void onResume() {
        super.onResume();
        Log.e("Fragment","6.Fragment onResume");
    }
    /**当Fragment处于暂停状态时，调用*/
    @Override
    public void onPause() {
        super.onPause();
        Log.e("Fragment","7.Fragment onPause");
    }
    /**当处于停止状态时，调用*/
    @Override
    public void onStop() {
        super.onStop();
        Log.e("Fragment","8.Fragment onStop");
    }
    /**当Fragment处于销毁视图时，调用*/
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("Fragment","9.Fragment onDestroyView");
    }
    /**当Fragment是销毁状态时，调用*/
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("Fragment","10.Fragment onDestroy");
    }
    /**该方法用于和Activity解绑*/
    @Override
    public void onDetach() {
        super.onDetach();
        Log.e("Fragment","11.Fragment onDetach");
    }


    private void initViews(View rootView){
        mListView = (ListView) rootView.findViewById(R.id.listview);
        // The list and adapter are created only once. When the view is rebuilt after
        // onDestroyView, the same adapter is reattached and loaded items are kept.
        if (mItems == null) {
            mItems = new ArrayList<ActivityListItemMod>();
            mAdapter = new MyAdapter();
        }
        mListView.setAdapter(mAdapter);
        // 添加一个不可选中的Footer，与通知页面共用布局
        View footer = mInflater.inflate(R.layout.activity_noti_footer, null);
        // The footer is added to each newly inflated ListView. Passing false keeps it from being
        // selected or clicked.
        mListView.addFooterView(footer, null, false);

        // A request is made only when there are no items. An empty server result leaves the list
        // empty, so the next view creation requests again.
        if (mItems.size() == 0) {
            mProgressDialog = ProgressDialog.show(getActivity(), null, "加载数据中...");
            // Requires a logged-in user, because the request uses that user's id.
            mActivityManager.getActivityList(new UserManager(getActivity()).getLoginedUserMod().getId(), new ResponseListener<List<ActivityListItemMod>>() {
                @Override
                public void onSuccess(int statusCode, List<ActivityListItemMod> activityListItemMods) {
                    // Replaces the list reference instead of filling it. The adapter reads mItems
                    // on every call, so it picks up the new list.
                    mItems = activityListItemMods;
                    mAdapter.notifyDataSetChanged();
                    mProgressDialog.dismiss();
                }

                @Override
                public void onError(VolleyError volleyError) {
                    // On error the list stays empty, so another request is made the next time the
                    // view is created.
                    mProgressDialog.dismiss();
                    ToastUtils.show(getActivity(), "网络错误！");
                }
            });
        }
    }

    private class MyAdapter extends BaseAdapter {
        public MyAdapter() {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.activity_activity_list_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.mTvDate.setText(mItems.get(position).getrTime());
            viewHolder.mTvImgNum.setText(mItems.get(position).getPicNum());
            mImageManager.displayThumbImage(mItems.get(position).getImg(), viewHolder.mIvBg);
            // The row position is stored on the image view. The click handler reads the tag, so a
            // recycled view opens the item it currently shows.
            viewHolder.mIvBg.setTag(position);
            viewHolder.mIvBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 打开被点击活动的详情页
                    int position = (Integer) v.getTag();
                    Intent intent = new Intent(getActivity(), ActivityMainActivity.class);
                    // The whole item goes to the detail screen as a JSON string under "data".
                    intent.putExtra("data", mItems.get(position).toJsonString());
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    private static class ViewHolder {
        public ImageView mIvBg;
        public TextView mTvDate;
        public TextView mTvImgNum;
        public ImageView mIvBgCover;

        public ViewHolder(View convertView) {
            mTvImgNum = (TextView) convertView.findViewById(R.id.tv_img_num);
            mTvDate = (TextView) convertView.findViewById(R.id.tv_date);
            mIvBg = (ImageView) convertView.findViewById(R.id.iv_img);
        }
    }
}
