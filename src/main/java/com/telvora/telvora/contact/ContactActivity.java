/*
 * Shows the logged-in user's contacts in an IndexableListView with an alphabet index bar, topped
 * by two fixed entries that open the following and follower lists. onCreate first fills mItems
 * from the friend list cached on AppContext, then replaces it with the result of getContactsArray;
 * onRestart rebuilds it from the cache. Every build goes through withFixedRows, so positions 0 and
 * 1 are always the fixed entries, and onItemClick and getView rely on that. ContentAdapter draws
 * title rows and contact rows according to each item's type and maps index-bar taps to list
 * positions.
 */
package com.telvora.telvora.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.telvora.telvora.AppContext;
import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.ImageManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ContactListItemMod;
import com.telvora.telvora.userpage.UserPageActivity;
import com.telvora.telvora.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactActivity extends BaseActivity {
	private static final String TAG = "ContactActivity";
	private IndexableListView mListView;
	/**
	 * Fixed rows plus contacts in display order. getCount, click handling and section lookup all
	 * read it directly, and it is reassigned rather than edited.
	 */
	private List<ContactListItemMod> mItems;
	private UserManager mUserManager;
	private ImageManager mImageManager;
	private ContentAdapter mAdapter;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		
		mUserManager = new UserManager(getApplicationContext());
		mImageManager = new ImageManager(getApplicationContext());

		mUserManager.getContactsArray(new ResponseListener<List<ContactListItemMod>>() {
			@Override
			public void onSuccess(int code, List<ContactListItemMod> contactList) {
				// The network list replaces the cached one shown in the meantime; on error the
				// cached list stays.
				mItems = withFixedRows(contactList);
				mAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onError(VolleyError error) {}
		});
		// 先显示已保存的好友列表
		mItems = withFixedRows(((AppContext)getApplicationContext()).getFriendList());

		mAdapter = new ContentAdapter(this);
		mListView = (IndexableListView) this.findViewById(R.id.ilv_contact);
		mListView.setAdapter(mAdapter);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on title rows are ignored. Position 0 opens FollowingActivity and position
				// 1 FollowerActivity. Any other row opens UserPageActivity for its id and logs a
				// visitUserPage event marked as coming from Contact. All three intents carry
				// isCanBack.
				int type = mItems.get(position).getType();
				if(type != ContentAdapter.TYPE_TITLE){
					Intent intent = new Intent(getApplicationContext(), UserPageActivity.class);
					if(position == 0){
						intent = new Intent(getApplicationContext(), FollowingActivity.class);
					}else if(position == 1) {
						intent = new Intent(getApplicationContext(), FollowerActivity.class);
					} else {
						intent.putExtra("oid", mItems.get(position).getId());
						Log.d(TAG, mItems.get(position).getId());
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("from", "Contact");
						MobclickAgent.onEvent(getApplicationContext(), "visitUserPage", map);
					}
					intent.putExtra("isCanBack", "true");
					startActivity(intent);
				}
			}
		});
		
	}
	
	// Rows 0 and 1 are the fixed following / follower entries; index "0"/"1" files them under '☆'.
	private List<ContactListItemMod> withFixedRows(List<ContactListItemMod> contacts) {
		// Builds a new list on each call: the two fixed entries come first, typed TYPE_OTHER so
		// they draw with the contact layout, followed by the contacts in the order given. A null
		// contacts list throws from addAll.
		List<ContactListItemMod> items = new ArrayList<ContactListItemMod>();
		String[] names = {"我关注的", "关注我的"};
		for (int i = 0; i < names.length; i++) {
			ContactListItemMod item = new ContactListItemMod();
			item.setUserName(names[i]);
			item.setIndex(String.valueOf(i));
			item.setType(ContentAdapter.TYPE_OTHER);
			items.add(item);
		}
		items.addAll(contacts);
		return items;
	}

	public void onClickBack(View v) {
		this.finish();
	}
	
	public void onClickAdd(View v) {
		Intent i = new Intent(this, AddContactActivity.class);
		startActivity(i);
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
		// the friend list is rebuilt in place when contacts change (a follow back, a new friend)
		mItems = withFixedRows(((AppContext)getApplicationContext()).getFriendList());
		// The rebuild reads only the AppContext cache and makes no network request; the adapter is
		// then refreshed to show it.
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	private static class ContactViewHolder {
		public TextView mTvUserName;
		public ImageView mIvAvatar;
	}
	
	private static class TitleViewHolder {
		public TextView mTvTitle;
	}
	
	/**
	 * 实现SectionIndexer以支持字母索引栏
	 */

	private class ContentAdapter extends BaseAdapter implements SectionIndexer {

		private LayoutInflater mInflater;
		private Context context;
		/**
		 * Index bar characters: '☆' is section 0, A to Z are sections 1 to 26, and '#' is section
		 * 27.
		 */
		private String mSections = "☆ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
		private static final int TYPE_COUNT = 3;
		public static final int TYPE_TITLE = 0;
		public static final int TYPE_CONTACT = 1;
		public static final int TYPE_OTHER = 2;
		private int currentType;
		public ContentAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getPositionForSection(int section) {
			// Walks back from the tapped section through earlier ones and returns the first
			// position whose index matches. Section 0 matches any index that starts with a digit,
			// which the fixed rows "0" and "1" supply. Example: tapping 'C' (section 3) when no
			// item matches C, but the first B item is at position 4, tries i=3, finds nothing,
			// then returns 4 at i=2.
			for (int i = section; i >= 0; i--) {  
	            for (int j = 0; j < getCount(); j++) {  
	                if (i == 0) {  
	                    for (int k = 0; k <= 9; k++) {  
	                        if (StringMatcher.match(String.valueOf(mItems.get(j).getIndex().charAt(0)), String.valueOf(k)))  
	                            return j;  
	                    }  
	                } else {  
	                    // the '#' group is filed under "~#" (UserManager), which sorts it after Z
	                    if (StringMatcher.match(String.valueOf(mItems.get(j).getIndex().replace("~", "").charAt(0)), String  
	                            .valueOf(mSections.charAt(i)))) {  
	                        return j;  
	                    }  
	                }  
	            }  
	        }  
	        return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			// Each character of mSections becomes a one-letter string for the index bar to draw,
			// in the same order as the section numbers passed to getPositionForSection.
			String[] sections = new String[mSections.length()];  
	        for (int i = 0; i < mSections.length(); i++)  
	            sections[i] = String.valueOf(mSections.charAt(i));  
	        return sections;  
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
			// currentType is rewritten on every call and is only read within this call.
			currentType = getItemViewType(position);
			// Title rows and contact rows inflate different layouts. A convertView arrives only
			// from the same view type, so its tag is the matching holder.
			if(currentType == TYPE_TITLE){
				TitleViewHolder titleViewHolder = null;
				if(convertView == null){
					titleViewHolder = new TitleViewHolder();
					convertView = mInflater.inflate(R.layout.activity_contact_list_item_title, null);
					titleViewHolder.mTvTitle = (TextView) convertView.findViewById(R.id.tv_title);
					convertView.setTag(titleViewHolder);
				} else {
					titleViewHolder = (TitleViewHolder) convertView.getTag();
				}
				titleViewHolder.mTvTitle.setText(mItems.get(position).getUserName());
			} else {
				ContactViewHolder contactViewHolder = null;
				if(convertView == null){
					contactViewHolder = new ContactViewHolder();
					convertView = mInflater.inflate(R.layout.activity_contact_list_item, null);
					contactViewHolder.mTvUserName = (TextView) convertView.findViewById(R.id.tv_username);
					contactViewHolder.mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
					convertView.setTag(contactViewHolder);
				} else {
					contactViewHolder = (ContactViewHolder) convertView.getTag();
				}
				// A non-blank remark stored for this id replaces the user name. Otherwise the
				// item's own name shows, which for the fixed rows is their label.
				if(!StringUtils.isBlank(mUserManager.getRemark(mItems.get(position).getId())))
					contactViewHolder.mTvUserName.setText(mUserManager.getRemark(mItems.get(position).getId()));
				else
					contactViewHolder.mTvUserName.setText(mItems.get(position).getUserName());
				// Positions 0 and 1 are the fixed rows from withFixedRows and get bundled icons;
				// avatars are loaded only for real contacts.
				if(position == 0){
					contactViewHolder.mIvAvatar.setImageResource(R.drawable.following_android);
				} else if(position == 1){
					contactViewHolder.mIvAvatar.setImageResource(R.drawable.follower_android);
				} else {
					mImageManager.displayAvatar(mItems.get(position).getAvatar(), contactViewHolder.mIvAvatar);
				}
			}
			return convertView;
		}
		
		@Override
		public int getViewTypeCount()
	    {
	      return TYPE_COUNT;
	    }
		
		@Override
		public int getItemViewType(int position) {
			// Returns the type stored on the item. It must be TYPE_TITLE, TYPE_CONTACT or
			// TYPE_OTHER, because Android requires view types to stay below getViewTypeCount.
			int type = mItems.get(position).getType();
			return type;
		}
	}

}
