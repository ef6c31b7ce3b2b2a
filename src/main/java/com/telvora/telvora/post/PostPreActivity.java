/*
 * Shows the screen before a post is written, where tags and one venue are gathered and then handed
 * to the posting screen. For a voice post it shows the recording's waveform and duration;
 * otherwise it shows the photo already captured. At creation it starts location updates. Its
 * listener saves the coordinates, reverse-geocodes them and stores nearby points of interest as
 * JSON strings in an intent kept for the location chooser. Results from the chooser and the tag
 * screen are merged into one JSON array of tags. Next goes on only when that array is non-empty.
 */
package com.telvora.telvora.post;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.R;
import com.telvora.telvora.navi.MyCameraFragment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostPreActivity extends Activity {
	/**
	 * Created and started in initLocationServ and stopped in onDestroy.
	 */
	private LocationClient mLocClient;
	private MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Intent for ChooseLocationActivity that is reused on every launch; its "choosedPoi",
	 * "poiArray" and "latlng" extras start as empty strings and are overwritten by the listener
	 * and by chooser results.
	 */
	private Intent mIntent;
	private String city;
	public TextView mTvNext;
	private JSONObject choosedPoiInfo;//当前选中的
	/**
	 * The single venue entry inside mTagData, created on the first location result and then
	 * changed in place, so later picks never add a second venue tag.
	 */
	public JSONObject mVanueData;
	/**
	 * Handed to TagCloudView at construction; entries put here later are what initView draws.
	 */
	public JSONArray mTagData;
	private TagCloudView mTagCloudView;
	private View mTagCloud;
	private TextView mTvInfo;
	/**
	 * Used both as request codes and as the result codes the child screens must return.
	 */
	public static final int NEED_LOCATION=3;
	public static final int NEED_TAGS=4;
    /**
     * Duration of the recording in milliseconds; it stays 0 for photo posts.
     */
    private long voiceTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_post_before);
		
		ImageView mBgImage = (ImageView) findViewById(R.id.bg);
		// The presence of this extra selects voice mode; Color.parseColor throws
		// IllegalArgumentException for a string it cannot parse.
		String voiceColor = getIntent().getStringExtra("voiceColor");
		//non null for voice post
		if(voiceColor != null){
		    View container = findViewById(R.id.container_bg);
		    container.setBackgroundColor(Color.parseColor(voiceColor));
		    mBgImage.setImageResource(R.drawable.record_wave);
		    voiceTime = getIntent().getLongExtra("voiceTime", 0);
		    //if get voiceTime failed, reget the time from media player.
		    if(voiceTime == 0){
		        String recordFilePath = getIntent().getStringExtra("voiceFilePath");
		        if(recordFilePath != null){
		            File recordFile = new File(recordFilePath);
		            MediaPlayer mMediaPlayer = new MediaPlayer();
		            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		            try {
		                mMediaPlayer.setDataSource(recordFile.getPath());
		                // prepare reads the file synchronously so getDuration can return a length;
		                // if it throws, voiceTime stays 0 and the label shows 00:00.
		                mMediaPlayer.prepare();
		                voiceTime = mMediaPlayer.getDuration();
		                // Recordings shorter than one second are raised to 1000 ms, e.g. 600 ms
		                // becomes 1000 and shows "00:01" instead of "00:00".
		                if((voiceTime / 1000) < 1 ){
		                    voiceTime = 1000;
		                }
		            } catch (IOException e) {
		                e.printStackTrace();
		            } finally {
		                // Releasing in finally frees the native player whether or not prepare
		                // succeeded.
		                mMediaPlayer.release();
		            }
		        }
		    }
		    // Integer division drops the milliseconds, e.g. 65400 ms gives 65 s and "01:05".
		    String recordTime = calcPlayTime((int) (voiceTime/1000));
		    TextView voiceTimeTv = (TextView) findViewById(R.id.voice_time);
		    voiceTimeTv.setText(recordTime);
		    voiceTimeTv.setVisibility(View.VISIBLE);
		}else{
		    //空白帖不需要这个参数
			Bitmap compressedPic = MyCameraFragment.compressedPic;
			mBgImage.setImageBitmap(compressedPic);
		}
		mTvInfo=(TextView)findViewById(R.id.text_info);
		mTvNext=(TextView)findViewById(R.id.text_next);
		mTagCloud=findViewById(R.id.tag_cloud);
		mTagData=new JSONArray();
		mTagCloudView=new TagCloudView(this,mTagData,(LinearLayout)mTagCloud,true);
		
		initLocationServ();
		setStatusBarColor();
		 
	}
	
	/**
	 * calcuate mediaplayer time
	 * 
	 * @param second
	 *            ,the time length int seconds
	 * @return the format time length
	 */
    private String calcPlayTime(int second) {
        // Splits the seconds into whole minutes and a remainder and pads each to two digits, e.g.
        // 125 gives 2 and 5, so "02:05"; minutes are not capped, so 6000 gives "100:00".
        String result = "00:00";
        int minute = second / 60;
        int extraSecond = second % 60;

        String strMinute = "";
        if (minute < 10) {
            strMinute = "0" + minute;
        } else {
            strMinute = "" + minute;
        }

        String strExtraSecond = "";
        if (extraSecond < 10) {
            strExtraSecond = "0" + extraSecond;
        } else {
            strExtraSecond = "" + extraSecond;
        }
        if (!strMinute.equals("") && !strExtraSecond.equals("")) {
            result = strMinute + ":" + strExtraSecond;
        }
        return result;
    }
	
	/**
	 * 更新标签信息函数
	 * */
	public void updateTags(){
		// The next button turns white once at least one tag exists and grey otherwise, matching
		// the check in onClickNext.
		if(mTagData.length()>0){
			mTvInfo.setVisibility(View.GONE);
			mTagCloudView.initView();
			mTvNext.setTextColor(Color.parseColor("#ffffff"));
		}else{
			mTvInfo.setVisibility(View.VISIBLE);			
			mTvNext.setTextColor(Color.parseColor("#9B9B9B"));
		}
	}
    
    //设置statusbar颜色
    private void setStatusBarColor(){
        // The translucent status flag exists only from API 19; the tint manager then draws the
        // statusbar_bg colour behind the bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.statusbar_bg);
        
    }  
	
	private void initLocationServ(){
		mLocClient = new LocationClient(getApplicationContext());
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        // The bd09ll coordinates reported here are the same ones passed to the reverse geocoder in
        // the listener.
        option.setCoorType("bd09ll");
        // Address data is requested so that location.getCity() in the listener can return a city.
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        
        mLocClient.setLocOption(option);
        mLocClient.start();
        
        // requestLocation is only called when start has left the client running; otherwise only an
        // error is logged.
        if (mLocClient != null && mLocClient.isStarted()) 
        	mLocClient.requestLocation();
        else 
            Log.e("LocSDK5", "locClient is null or not started");
        
        mIntent = new Intent(this,ChooseLocationActivity.class);
        //存储数据
        mIntent.putExtra("choosedPoi", "");
        mIntent.putExtra("poiArray", "");
        mIntent.putExtra("latlng","");
	}
		
	/**
	 * share and go to next page
	 * */
    public void onClickNext(View v){
    	if(mTagData.length()>0){
            String postType = getIntent().getStringExtra("postType");
            String voiceFilePath = getIntent().getStringExtra("voiceFilePath");
            // Defaults to 4 when the extra is missing and is sent on as a String, not an int.
            String voiceColorIndex = "" + getIntent().getIntExtra("voiceColorIndex", 4);
            
    	    Intent t=new Intent(this,PostActivity.class);
    		t.putExtra("tags",mTagData.toString());
    		// Voice extras are forwarded only when both postType and voiceFilePath are present;
    		// otherwise PostActivity gets only the tags.
    		if(postType != null && voiceFilePath != null){
    		    t.putExtra("postType", postType);
    		    t.putExtra("voiceFilePath", voiceFilePath);
    	        t.putExtra("voiceColorIndex", voiceColorIndex);
    	        t.putExtra("voiceColor", getIntent().getStringExtra("voiceColor"));
    	        t.putExtra("voiceTimeStr", calcPlayTime((int) (voiceTime / 1000)));
    	        t.putExtra("voiceTime", voiceTime);
    		}
    		// Request code 1 is matched in onActivityResult so this screen can close after
    		// posting.
    		startActivityForResult(t,1);
    	}
    }
    
    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Only the translucent status bit changes; the other window flags are kept.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
		
	@Override
	protected void onDestroy(){
		super.onDestroy();
        // Stopping the client ends location callbacks once the screen is gone.
        if (mLocClient != null) 
        	mLocClient.stop();
	}
	
	/**
	 * 关闭当前页面
	 * 
	 * */
	public void clickClose(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back goes through clickClose, so both ways out just finish without setting a result.
		this.clickClose(null);
	}
	
	public void onClickAddLocation(View view){
		// The chooser gets the latlng, poiArray and choosedPoi extras as last written by the
		// listener or by a previous pick.
		startActivityForResult(mIntent,NEED_LOCATION);
	}
	
	public void onClickAddTag(View view){		
		Intent i = new Intent(this,AddTagActivity.class);
		// The current tags, including any venue entry, are serialized so the tag screen starts
		// from them.
		i.putExtra("tags", mTagData.toString());
        startActivityForResult(i,NEED_TAGS);
	}
	
	//处理请求返回值
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request and result code must match, so a cancelled child screen changes nothing.
		if(requestCode == NEED_LOCATION && resultCode == NEED_LOCATION){
			String choosedPoiStr = data.getStringExtra("choosedPoi");
			try {
				choosedPoiInfo=new JSONObject(choosedPoiStr);
				// Written back so the next chooser launch receives this pick as choosedPoi.
				mIntent.putExtra("choosedPoi", choosedPoiInfo.toString());
				try {
					// The first pick creates the venue object and appends it to mTagData; later
					// picks overwrite its fields.
					if(mVanueData==null){
						mVanueData = new JSONObject();
						mTagData.put(mVanueData);
					}
					//设置content
					mVanueData.put("content",choosedPoiInfo.getString("poiName"));
					//设置type
					mVanueData.put("type", "venue");
					//设置具体的POI信息
					JSONObject venueData=new JSONObject();
					// getString throws JSONException when a key is missing; fields written before
					// the failure stay in mVanueData and updateTags is skipped.
					venueData.put("poiId", choosedPoiInfo.getString("poiId"));
					venueData.put("poiName", choosedPoiInfo.getString("poiName"));
					venueData.put("poiLoc", choosedPoiInfo.getJSONObject("poiLoc"));
					mVanueData.put("venue",venueData);
					//更新视图
					updateTags();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(requestCode == NEED_TAGS && resultCode == NEED_TAGS) {
			String tagJson = data.getStringExtra("tags");
			try {
				// Returned tags are appended to the existing array rather than replacing it.
				JSONArray jsonArray=new JSONArray(tagJson);
				for(int i=0;i<jsonArray.length();i++){
					mTagData.put(jsonArray.get(i));
				}
				if(jsonArray.length()>0){
					mTagCloudView.initView();
					mTvInfo.setVisibility(View.GONE);	
				}	
				updateTags();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}else if(requestCode == 1 && resultCode == 1){
		    setResult(1);
		    finish();
		}
	  
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * Inner class so that it can write the outer activity's city and mIntent.
     */
    public class MyLocationListenner implements BDLocationListener, OnGetGeoCoderResultListener {
    	private GeoCoder mSearch;
    	@Override
        public void onReceiveLocation(BDLocation location) {
    		Log.e("onReceiveLocation","0");
    		if (location == null){
    			Log.e("onReceiveLocation", "null");
    			return;
    		}
    		
    		// Saved here so that the reverse-geocode callback, which runs after this, can copy it
    		// into each POI.
    		city=location.getCity();
    		JSONObject obeject = new JSONObject();
    	    try {
    			obeject.put("lat", location.getLatitude());
    			obeject.put("lng", location.getLongitude());
				mIntent.putExtra("latlng",obeject.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// A new GeoCoder is created on each location fix and replaces the previous reference.
			mSearch = GeoCoder.newInstance();
			mSearch.setOnGetGeoCodeResultListener(this);
			
			LatLng ptCenter = new LatLng(location.getLatitude(), location.getLongitude());  
			
			// Asynchronous; the answer arrives in onGetReverseGeoCodeResult.
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
    		
        }

    	/**
    	 * Forward geocoding is never requested, so this only logs.
    	 */
    	public void onGetGeoCodeResult(GeoCodeResult result) {  
    		Log.e("onGetGeoCodeResult","0");
        }  
   
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {  
        	Log.e("onGetRGeoCodeResult","0");
        	// On a null or failed result a toast is shown and mIntent keeps its previous extras.
        	if ( result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
        		//有位置信息，存储位置详情信息
	            List<PoiInfo> poiList = result.getPoiList();
	            if(poiList != null){
	            	JSONArray poiArray=new JSONArray();
		            for(int i = 0;i < poiList.size();i++) {
		            	PoiInfo tempInfo = poiList.get(i);
		            	JSONObject poiInfo = new JSONObject();
						try {
							poiInfo.put("poiName", tempInfo.name);
							poiInfo.put("poiId",tempInfo.uid);
							poiInfo.put("poiAddress", tempInfo.address);
			            	poiInfo.put("city",city);
							JSONObject poiLatLng = new JSONObject();
							poiLatLng.put("lat",tempInfo.location.latitude);
							poiLatLng.put("lng",tempInfo.location.longitude);
			            	poiInfo.put("poiLoc",poiLatLng);
			            	poiArray.put(poiInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            }
		            // Replaces the previous list; an empty POI list is stored as "[]".
		            mIntent.putExtra("poiArray", poiArray.toString());
		            if(poiArray.length()>0){
		            	try {
							// Every successful reverse geocode makes the first nearby POI the
							// default choice and overwrites any earlier choosedPoi in mIntent,
							// while mVanueData changes only when the chooser returns.
							choosedPoiInfo=poiArray.getJSONObject(0);
							mIntent.putExtra("choosedPoi", choosedPoiInfo.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            }
  	            }
        	}
        	else{
        		Toast.makeText(PostPreActivity.this, "抱歉，未能获得位置信息", Toast.LENGTH_LONG).show();
        	}
        }  
    
    }
}
