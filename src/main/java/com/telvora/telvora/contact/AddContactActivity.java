/*
 * Lists users fetched by mUserManager.getBisFriend under a header of search and invite shortcuts,
 * and lets the viewer follow each user, open their user page, or like and unlike the tags in their
 * tag cloud. onCreate wires the header, attaches an empty MyAdapter, then swaps mItems for the
 * fetched JSONArray and refreshes. getView rebuilds every row from its JSONObject. The follow
 * button's look comes from mUserManager.getRelationship through getItemViewType, so each adapter
 * refresh re-reads it. Tag likes go through PostManager and write the new count and flag back into
 * the row's JSON, which mItems shares.
 */
package com.telvora.telvora.contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ChatManager;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.userpage.TagCloud;
import com.telvora.telvora.userpage.UserPageActivity;
import com.telvora.telvora.util.SizeUtils;
import com.telvora.telvora.util.ToastUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddContactActivity extends BaseActivity {
	private static final String TAG = "AddContactActivity";
	private ListView mListView;
	/**
	 * Rows in display order, one JSONObject per user. It starts empty so getCount works before the
	 * fetch returns, and a successful fetch replaces it wholesale rather than appending.
	 */
	private JSONArray mItems;
	private UserManager mUserManager;
	private ImageManager mImageManager;
	private MyAdapter mAdapter;
	private LayoutInflater mInflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_add);
		
		mUserManager = new UserManager(this);
		mImageManager = new ImageManager(this);
		mListView = (ListView) findViewById(R.id.listview);
		mInflater = LayoutInflater.from(this);
		
		// 设置页脚和页眉
		mListView.addFooterView(mInflater.inflate(R.layout.activity_noti_footer, null), null, false);
		// The header and footer are added before setAdapter below, and the footer is passed as not
		// selectable. The list wraps MyAdapter, so the positions MyAdapter receives stay
		// zero-based over mItems.
		View v = mInflater.inflate(R.layout.activity_contact_add_header_item, null);
		mListView.addHeaderView(v);
		v.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddContactActivity.this, SearchUserActivity.class);
				startActivity(intent);
			}
		});
		v.findViewById(R.id.ll_tele).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddContactActivity.this, InviteFriendsActivity.class);
				startActivity(intent);
			}
		});
		v.findViewById(R.id.ll_wechat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddContactActivity.this, InviteWechatActivity.class);
				startActivity(intent);
			}
		});
		
		mItems = new JSONArray();
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
	
		// On error mItems stays the empty array, so the list shows only the header and footer.
		mUserManager.getBisFriend(new ResponseListener<JSONArray>() {
			@Override
			public void onSuccess(int code, JSONArray userMods) {
				mItems = userMods;
				mAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onError(VolleyError error) {
			}
		});
	}
	
	public void onClickBack(View v) {
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebinding on return makes each row query mUserManager.getRelationship again and redraw
		// its follow button after another screen has been shown.
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Caches a row's child views once per inflated row, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		public TextView mTvUserName;
		public TextView mTvTagNum;
		public TextView mTvUpNum;
		public ImageView mIvAvatar;
		public ImageView mIvSex;
		public TextView mBtnFollow;
		private LinearLayout mTagCloudContainer;
		private View mViewItem;
		public ViewHolder(View convertView) {
			mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			mTvUserName = (TextView) convertView.findViewById(R.id.tv_uname);
			mIvSex = (ImageView) convertView.findViewById(R.id.iv_sex);
			mTvTagNum = (TextView) convertView.findViewById(R.id.tv_tag_num);
			mTvUpNum = (TextView) convertView.findViewById(R.id.tv_up_num);
			mBtnFollow = (TextView) convertView.findViewById(R.id.btn_follow);
			mViewItem = convertView.findViewById(R.id.ll_item);
			mTagCloudContainer = (LinearLayout)convertView.findViewById(R.id.tag_container);
		}
	}
	
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try{
				jsonObject = mItems.getJSONObject(position);
			}catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Rows are recycled only within their view type, so a reused convertView already has
			// this layout and a ViewHolder tag.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.activity_reg_follow_list_item, null);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			JSONObject userMod = (JSONObject) getItem(position);
			mImageManager.displayAvatar(userMod.optString("avatar"), viewHolder.mIvAvatar);
			viewHolder.mTvUserName.setText(userMod.optString("uname"));
			// A sex of "1" shows the male icon; any other value, including a missing key
			// (optString gives ""), shows the female icon.
			if(userMod.optString("sex").equals("1")) {
				viewHolder.mIvSex.setImageResource(R.drawable.male);
			} else {
				viewHolder.mIvSex.setImageResource(R.drawable.female);
			}
			// Type 0 means getRelationship returned 1 or 3, and the button is then disabled and
			// greyed. The enabled flag is set in both branches because a recycled row carries the
			// previous row's state.
			int relation = getItemViewType(position);
			if(relation == 0) {
				viewHolder.mBtnFollow.setEnabled(false);
				viewHolder.mBtnFollow.setText("已关注");
				viewHolder.mBtnFollow.setBackgroundResource(R.color.white);
				viewHolder.mBtnFollow.setTextColor(getResources().getColor(R.color.gray));
			}else {
				viewHolder.mBtnFollow.setEnabled(true);
				// The target id rides on the view tag and is read at click time, so a recycled
				// button follows the user it currently shows.
				viewHolder.mBtnFollow.setTag(userMod.optString("id"));
				viewHolder.mBtnFollow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final ProgressDialog progressDialog = ProgressDialog.show(AddContactActivity.this, null, "关注中...");
						mUserManager.follow((String)v.getTag(), new ResponseListener<Boolean>(){

							@Override
							public void onSuccess(int code, Boolean result) {
								// On success the list is refreshed, so getItemViewType re-reads
								// this row's relationship. A false result dismisses the progress
								// dialog. Code 408 or 409 also opens a one-line dialog that closes
								// when its content is tapped; any other code closes silently.
								if(result){
									mAdapter.notifyDataSetChanged();
									progressDialog.dismiss();
								} else {
									progressDialog.dismiss();
									 if(code == 408) {
										View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
										((TextView)dialogView.findViewById(R.id.info)).setText("由于对方的设置，你暂时无法关注Ta");
										final AlertDialog dialog = new AlertDialog.Builder(AddContactActivity.this).create();
										dialog.setView(dialogView);
										dialog.show();
										dialogView.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										});
									 } else if(code == 409){
										 View dialogView = mInflater.inflate(R.layout.dialog_one_line_info, null);
										 ((TextView)dialogView.findViewById(R.id.info)).setText("关注前请先将Ta解除黑名单");
											final AlertDialog dialog = new AlertDialog.Builder(AddContactActivity.this).create();
											dialog.setView(dialogView);
											dialog.show();
											dialogView.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													dialog.dismiss();
												}
											});
									 }
								}
							}
							@Override
							public void onError(VolleyError error) {
								progressDialog.dismiss();
								ToastUtils.show(AddContactActivity.this, "网络抽风咯。。。");
							}
						});
					}
				});
			}
			// 设置标签、被赞数
			viewHolder.mTvTagNum.setText(userMod.optString("tagNum"));
			viewHolder.mTvUpNum.setText(userMod.optString("tagUpNum"));
			// This id tag feeds the row click below, which opens UserPageActivity with the id as
			// the "oid" extra.
			viewHolder.mViewItem.setTag(userMod.optString("id"));
			viewHolder.mViewItem.setTag(userMod.optString("id"));
			viewHolder.mViewItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), UserPageActivity.class);
					i.putExtra("oid", (String)v.getTag());
					startActivity(i);
				}
			});
			// 设置云标签
			JSONArray tags = userMod.optJSONArray("tag");
			// A missing "tag" array becomes an empty one, so TagCloud and the height check below
			// always get a non-null array.
			if (tags == null) {
				tags = new JSONArray();
			}


			// A new TagCloud is built on every bind over the row's own tags array. optJSONArray
			// returns the array held inside userMod, so edits to tagData below persist in mItems
			// and survive later rebinds.
			TagCloud mTagCloud = new TagCloud(getApplicationContext(), tags, viewHolder.mTagCloudContainer);
			mTagCloud.setOnClickTagListener(new TagCloud.OnClickTagListener() {
				@Override
				public void onClickTag(final JSONArray tags, int position, final TagCloud tagCloud) {
					try {
						final JSONObject tagData = tags.getJSONObject(position);
						// isFavored is a string flag compared with "true". getString throws when a
						// key is absent, and the outer catch then drops the click.
						final String isFavored = tagData.getString("isFavored");
						//动态修改标签
						final Context mContext = AddContactActivity.this;
						final String mUId = mUserManager.getLoginedUserMod().getId();
						new ChatManager(mContext);
						if (isFavored != null) {
							// A tag whose uid is the logged-in user's own and whose type is
							// "activity" only gets a toast. Otherwise a favored tag asks for
							// confirmation before downTag, and an unfavored one calls upTag at
							// once.
							if (tagData.getString("uid").equals(mUserManager.getLoginedUserMod().getId()) && tagData.getString("type").equals("activity")) {
								ToastUtils.show(mContext, "不好意思，活动专属标签不可以删除哦~");
							}else if(isFavored.equals("true")) {
								new AlertDialog.Builder(mContext)
										.setMessage("您确定要取消对这个标签的赞吗？")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													PostManager mm = new PostManager(mContext);
													mm.downTag(tagData.getString("id"), mUId, new Response.Listener<JSONObject>() {
														@Override
														public void onResponse(JSONObject response) {
															try {
																Log.e("test", response.toString());
																// Only code 200 changes the tag: the server's count
																// replaces "num", the flag becomes "false", and
																// initView redraws the cloud from the edited JSON.
																// Any other code leaves the tag as it was.
																if (response.getInt("code")==200) {
																	String upNum = response.getJSONObject("content").getString("num");
																	tagData.put("num", upNum);
																	tagData.put("isFavored", "false");
																	tagCloud.initView();
																	HashMap<String, String> map = new HashMap<String, String>();
																	map.put("type", "0");
																	// The same "addTag" event with type "0" is sent for
																	// both unliking here and liking below.
																	MobclickAgent.onEvent(mContext,"addTag" , map);
																} ;
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
													}, new Response.ErrorListener() {
														@Override
														public void onErrorResponse(VolleyError error) {
															Toast.makeText(mContext, "网络错误,取消失败", Toast.LENGTH_SHORT).show();
															Log.e("TAG", error.getMessage(), error);
														}
													});
												}catch (Exception e) {
													e.printStackTrace();
												}
											}
										}).setNegativeButton("点错了", null).show();
							}else {
								try {
									PostManager mm = new PostManager(mContext);
									mm.upTag(tagData.getString("id"), mUId, new Response.Listener<JSONObject>() {
										@Override
										public void onResponse(JSONObject response) {
											try {
												if (response.getInt("code")==200) {
													String upNum = response.getJSONObject("content").getString("num");
													tagData.put("num", upNum);
													tagData.put("isFavored", "true");
													tagCloud.initView();
													HashMap<String, String> map = new HashMap<String, String>();
													map.put("type", "0");
													MobclickAgent.onEvent(mContext,"addTag" , map);
												} ;
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											Toast.makeText(mContext, "网络错误,发送失败", Toast.LENGTH_SHORT).show();
											Log.e("TAG", error.getMessage(), error);
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} //动态修改标签结束
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			mTagCloud.initView();
			// Row height is set on every bind because recycled rows keep their last height: 80dp
			// when there are no tags, 115dp when the cloud has tags.
			if(tags.length() == 0) {
				LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) viewHolder.mViewItem.getLayoutParams();
				mLayoutParams.height = SizeUtils.dip2px(getApplicationContext(), 80);
				viewHolder.mViewItem.setLayoutParams(mLayoutParams);
			}else {
				LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) viewHolder.mViewItem.getLayoutParams();
				mLayoutParams.height = SizeUtils.dip2px(getApplicationContext(), 115);
				viewHolder.mViewItem.setLayoutParams(mLayoutParams);
			}
			
			return convertView;
		}
		
		@Override
		public int getViewTypeCount()
	    {
	      // Two types keep followed and unfollowed rows in separate recycle pools, although both
	      // inflate the same layout.
	      return 2;
	    }
		
		@Override
		public int getItemViewType(int position) {
			JSONObject userMod;
			String id = null;
			try {
				userMod = mItems.getJSONObject(position);
				id = userMod.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			int relation = mUserManager.getRelationship(id);
			// Maps relationship 1 or 3 to type 0 (the followed look) and everything else to 1,
			// which keeps the result below getViewTypeCount. If the row's JSON has no id, null is
			// passed to getRelationship.
			return (relation == 1 || relation == 3) ? 0 : 1;
		}
	}
}
