/*
 * Shows a user's education entries in a ListView, sorted by duration in descending order. With no
 * "id" extra, or with the logged-in user's own id, the list comes from the locally stored
 * logged-in user and can be edited: the add button opens SchoolTypeActivity, a tap opens an edit
 * screen for that row and a long press deletes it. Any other id hides the add button and loads
 * that user's entries over the network, read-only. initList runs from onCreate and again from
 * onRestart, so returning from the add screens reloads the list, and the adapter always reads the
 * mItems field that each load replaces.
 */
package com.telvora.telvora.userpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UnivMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SchoolListActivity extends Activity {

	private static final String TAG = "SchoolListActivity";

	private ListView mListView;
	private List<UnivMod> mItems;
	private LayoutInflater mInflater;
	private MyAdapter mAdapter;
	private UserManager mUserManager;
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * True when showing the logged-in user's own entries; initList sets it before any click
	 * handler is attached.
	 */
	private boolean isSelf;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_list);
		
		mListView = (ListView) findViewById(R.id.listview);
		mInflater = LayoutInflater.from(this);
		mUserManager = new UserManager(this);
		mItems = new ArrayList<UnivMod>();
		// initList runs before mAdapter exists, so its updates check mAdapter for null; the
		// adapter created next still sees the loaded mItems.
		initList();
		
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
	}
	
	private void initList(){
		String id = getIntent().getStringExtra("id");
		UserMod userMod = mUserManager.getLoginedUserMod();
		// An empty id means the own list. The check calls getId on the stored logged-in user, so
		// one must be present.
		if(StringUtils.isEmpty(id) || userMod.getId().equals(id)){
			isSelf = true;
		}else{
			isSelf = false;
			findViewById(R.id.add).setVisibility(View.GONE);
			// For another user's list only the network result fills it, an error leaves it empty,
			// and the return below skips every click handler.
			mUserManager.getUserInfo(id, new ResponseListener<UserMod>() {

				@Override
				public void onSuccess(int code, UserMod userMod) {
					if(userMod.getEducation() != null){
						mItems = userMod.getEducation();
						orderItems(mItems);
						if(mAdapter != null)
							mAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onError(VolleyError error) {
				}
				
			});
			return;
		}
		if(userMod.getEducation() != null){
			orderItems(userMod.getEducation());
			mItems = userMod.getEducation();
			// Stores the user back after sorting, so later reads of the logged-in user, such as
			// the removal by row index below, use the same order as the rows on screen.
			mUserManager.saveLoginedUserMod(userMod);
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
		if(isSelf){
			findViewById(R.id.add).setVisibility(View.VISIBLE);
			findViewById(R.id.add).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SchoolListActivity.this,
							SchoolTypeActivity.class);
					startActivity(intent);
				}
				
			});
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// University, master and doctor entries open UnivAddActivity, where they are
					// added. Every other type opens SchoolAddActivity. Both get the type and the row index.
					String type = mItems.get(position).getSchool_type();
					// A blank type counts as university here and in getView, so such rows open
					// UnivAddActivity.
					if(StringUtils.isBlank(type))
						type = UnivMod.TYPE_UNIV;
					if(type.equals(UnivMod.TYPE_UNIV) || type.equals(UnivMod.TYPE_MASTER) || type.equals(UnivMod.TYPE_DOCTOR)){
						Intent intent = new Intent(SchoolListActivity.this,
								UnivAddActivity.class);
						intent.putExtra("type", type);
						intent.putExtra("position", position);
						startActivity(intent);
					}
					else{
						Intent intent = new Intent(SchoolListActivity.this,
								SchoolAddActivity.class);
						intent.putExtra("type", type);
						intent.putExtra("position", position);
						startActivity(intent);
					}
				}
			});
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, final int position, long id) {
					// The dialog's whole inflated view acts as the confirm button; tapping
					// anywhere on it deletes the pressed row.
					final AlertDialog dialog = new AlertDialog.Builder(SchoolListActivity.this).create();
				    View v = LayoutInflater.from(SchoolListActivity.this).inflate(R.layout.dialog_delete_school, null);
				    dialog.setView(v);
				    v.setOnClickListener(new View.OnClickListener() {
				        @Override
				        public void onClick(View v) {
				            dialog.dismiss();
				            mProgressDialog = ProgressDialog.show(SchoolListActivity.this, null, "正在保存...");
				            UserMod userMod = mUserManager.getLoginedUserMod();
				            // Removes by row position from a fresh read of the stored user, which
				            // lines up with the screen because initList stored the list in sorted
				            // order. Example: with rows for 2015-2019 and 2012-2015, a long press
				            // on position 1 removes the 2012-2015 entry.
				            userMod.getEducation().remove(position);
				            mItems = userMod.getEducation();
				            mAdapter.notifyDataSetChanged();
				    	    // The removal is saved locally before updateEducation runs; on a
				    	    // network error only a toast is shown and the local removal stays.
				    	    mUserManager.saveLoginedUserMod(userMod);
				            mUserManager.updateEducation(new ResponseListener<String>(){

								@Override
								public void onSuccess(int code, String t) {
									mItems = mUserManager.getLoginedUserMod().getEducation();
									mAdapter.notifyDataSetChanged();
									mProgressDialog.dismiss();
								}

								@Override
								public void onError(VolleyError error) {
									mProgressDialog.dismiss();
									ToastUtils.show(getApplicationContext(), "网络错误！");
								}
				            	
				            });
				        }
				    });
				    dialog.show();
				    // Returning true consumes the long press, so the item click listener does not
				    // also fire.
				    return true;
				}
				
			});
		}
	}
	
	private void orderItems(List<UnivMod> items){
		Collections.sort(items, new Comparator<UnivMod>() {
			public int compare(UnivMod lhs, UnivMod rhs) {
				// Compares rhs to lhs, so durations sort as descending strings: "2015-2019" comes
				// before "2012-2015".
				return rhs.getDuration().compareTo(lhs.getDuration());
			}
		});
	}
	
	private class MyAdapter extends BaseAdapter{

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
			View view = mInflater.inflate(R.layout.activity_school_list_item, null);
			TextView type = (TextView) view.findViewById(R.id.type);
			TextView univ = (TextView) view.findViewById(R.id.university);
			TextView school = (TextView) view.findViewById(R.id.school);
			TextView year = (TextView) view.findViewById(R.id.year_start);
			String t = mItems.get(position).getSchool_type();
			if(StringUtils.isBlank(t))
				t = UnivMod.TYPE_UNIV;
			// University rows show the university name on the first line and the department on the
			// second; every other type swaps the two.
			if(t.equals(UnivMod.TYPE_UNIV)){
				univ.setText(mItems.get(position).getUniv_name());
				school.setText(mItems.get(position).getDepartment());
				year.setText(mItems.get(position).getDuration());
			}else{
				univ.setText(mItems.get(position).getDepartment());
				school.setText(mItems.get(position).getUniv_name());
				year.setText(mItems.get(position).getDuration());
			}
			type.setText(t);
			return view;
		}
		
	}
	
	public void onClickBack(View view){
		finish();
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		// Reloads the list when coming back from the add or edit screens, which may have changed
		// the stored user.
		initList();
	}
}
