/*
 * Shows a list of places and returns the one the user taps, as a JSON string under the
 * "choosedPoi" extra with result code 3. The caller passes a "latlng" JSON point, the earlier
 * choice and an initial "poiArray", and that array is shown while the search box is empty. Typing
 * runs a nearby search around the point through the Baidu map SDK PoiSearch. onGetPoiResult turns
 * each hit into a JSON object and swaps a fresh adapter into the list. The PoiSearch instance is
 * created in onCreate and released in onDestroy.
 */
package com.telvora.telvora.post;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLocationActivity extends Activity implements OnGetPoiSearchResultListener {
    private LayoutInflater inflater;
    private ListView mListView;
    /**
     * The caller's places, shown whenever the search box is empty; stays null when no earlier
     * choice was passed.
     */
    private JSONArray poiArray;
    private EditText searchView;
    private PoiSearch mPoiSearch;
    private MyAdapter myAdapter;
    private String choosedPoiId;
    private JSONObject choosedPoi;
    /**
     * City name copied into each search result; taken from the earlier choice, or set to a fixed
     * default on the first search.
     */
    private String city;
    /**
     * Centre of the nearby search, from the "latlng" extra; while it is null, typing runs no
     * search.
     */
    private LatLng mLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_location);
        inflater = LayoutInflater.from(this);
        searchView = (EditText) findViewById(R.id.search_view);
        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(this);
        mListView = (ListView) findViewById(R.id.data);
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.statusbar_bg);

        // An empty "latlng" string skips parsing. Otherwise lat and lng are read as strings and
        // parsed to doubles.
        String jsonStr = getIntent().getStringExtra("latlng");
        if (!jsonStr.equals("")) {
            JSONObject object = null;
            try {
                object = new JSONObject(jsonStr);
                mLatLng = new LatLng(Double.parseDouble(object.getString("lat")),Double.parseDouble(object.getString("lng")));
                Log.e("devlog", object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Clearing the box restores the caller's list through a new adapter.
                if (cs.length() == 0) {
                    myAdapter = new MyAdapter(inflater, poiArray);
                    mListView.setAdapter(myAdapter);
                } else {
                    // A fixed city name fills in when no earlier choice supplied one, so search
                    // results carry a non-null city.
                    if (city == null) {
                        city = "北京市";
                    }
                    // Every keystroke starts a new search, and results arrive asynchronously in
                    // onGetPoiResult.
                    if (mLatLng != null) {
                        mPoiSearch.searchNearby(new PoiNearbySearchOption().location(mLatLng).keyword(searchView.getText().toString().trim()));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) { }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The tapped entry goes back as its JSON string on the launching intent with
                    // result code 3. If an exception is thrown, the activity stays open.
                    Intent i = getIntent().putExtra("choosedPoi", myAdapter.getItem(position).toString());
                    setResult(3, i);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        String choosedPoiStr = getIntent().getStringExtra("choosedPoi");
        String poiArrayStr = getIntent().getStringExtra("poiArray");
        // The city and the initial list are loaded only when an earlier choice exists. A parse
        // failure partway through keeps the fields set before it.
        if (!choosedPoiStr.equals("")) {
            try {
                choosedPoi = new JSONObject(choosedPoiStr);
                choosedPoiId = choosedPoi.getString("poiId");
                city = choosedPoi.getString("city");
                poiArray = new JSONArray(poiArrayStr);
                myAdapter = new MyAdapter(inflater, poiArray);
                mListView.setAdapter(myAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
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

    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private JSONArray dataList;

        public MyAdapter(LayoutInflater inflater, JSONArray dataList) {
            mInflater = inflater;
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            // no initial POI list was passed in
            if (dataList == null) {
                return 0;
            }
            return dataList.length();
        }

        /**
         * Returns null if the entry cannot be read as a JSON object.
         */
        @Override
        public Object getItem(int position) {
            JSONObject item = null;
            try {
                item = dataList.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row shows poiName as the title and poiAddress below it, and is inflated fresh
            // rather than reusing convertView.
            View item = mInflater.inflate(R.layout.activity_location_choose_list_item, null);
            TextView titleView = (TextView) item.findViewById(R.id.title);
            TextView contentView = (TextView) item.findViewById(R.id.content);
            JSONObject info = (JSONObject) getItem(position);
            try {
                titleView.setText(info.getString("poiName"));
                contentView.setText(info.getString("poiAddress"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return item;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the search instance created in onCreate.
        mPoiSearch.destroy();
    }

    public void onClickBack(View view) {
        finish();
    }

    @Override
    public void onGetPoiResult(PoiResult result) {
        // A null result or a not-found error leaves the current list as it is, and any error code
        // other than NO_ERROR changes nothing either.
        if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {

        } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            List<PoiInfo> poiInfos = result.getAllPoi();
            JSONArray searchedPoiArray = new JSONArray();
            // Each hit becomes a JSON object holding poiName, the uid as poiId, poiAddress, the
            // current city, and poiLoc with lat and lng as numbers.
            for (int i = 0; i < poiInfos.size(); i++) {
                PoiInfo tempInfo = poiInfos.get(i);
                JSONObject poiInfo = new JSONObject();
                try {
                    poiInfo.put("poiName", tempInfo.name);
                    poiInfo.put("poiId", tempInfo.uid);
                    poiInfo.put("poiAddress", tempInfo.address);
                    poiInfo.put("city", city);
                    JSONObject poiLatLng = new JSONObject();
                    poiLatLng.put("lat", tempInfo.location.latitude);
                    poiLatLng.put("lng", tempInfo.location.longitude);
                    poiInfo.put("poiLoc", poiLatLng);
                    Log.e("devlog", poiInfo.toString());
                    searchedPoiArray.put(poiInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // If the box was emptied while the search ran, the caller's list is shown instead of
            // these results.
            if (searchView.getText().toString().length() == 0) {
                myAdapter = new MyAdapter(inflater, poiArray);
                mListView.setAdapter(myAdapter);
            } else {
                myAdapter = new MyAdapter(inflater, searchedPoiArray);
                mListView.setAdapter(myAdapter);
            }
        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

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
}
