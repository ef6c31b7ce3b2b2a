/*
 * Lets the logged-in user set their relation to one other user: mark them for special attention
 * (star), hide their feed, block chat, blacklist them, file a report, or set a nickname. onCreate
 * reads the current state from a JSON "status" extra, ticks the matching switches and greys out
 * the rows that the active states rule out. Only then does it attach the switch listeners, so
 * restoring state sends no requests. Each toggle sends a RelationManager request behind the shared
 * progress dialog. On code 200 it redraws the dependent rows and stores the server's "content"
 * JSON in the result intent under STATUS_CHANGED.
 */
package com.telvora.telvora.userpage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.telvora.telvora.R;
import com.telvora.telvora.feed.FeedListFragment;
import com.telvora.telvora.manager.RelationManager;
import com.telvora.telvora.manager.ResponseListener;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ContactListItemMod;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleActivity extends Activity {
	private static final String TAG = "RuleActivity";
	/**
	 * Result code passed to setResult after any successful relation change; the intent then
	 * carries the server's latest status JSON under "status".
	 */
	public static int STATUS_CHANGED = 1;

	/**
	 * One switch per relation flag; onCreate ticks each one from the "star", "blockFeed",
	 * "blockChat" and "black" keys of the status JSON.
	 */
	private Switch specialWatch;
	private Switch blockFeed;
	private Switch blockChat;
	private Switch blackList;

	private ImageView starImg;
	private ImageView blockFeedImg;
	private ImageView blockChatImg;
	private ImageView blackListImg;
	private ImageView reportImg;

	private TextView starTitle;
	private TextView blockFeedTitle;
	private TextView blockChatTitle;
	private TextView blackListTitle;
	private TextView reportTitle;

	private TextView specialWatchText;
	private TextView blockFeedText;
	private TextView blockChatText;
	private TextView blackListText;
	
	/**
	 * Row that opens ReportActivity; while special attention is on, its click listener is swapped
	 * for an empty one.
	 */
	private View reportContainer;

	/**
	 * uId is the logged-in user and otherId the user being configured; every relation request and
	 * the nickname lookup take this pair.
	 */
	private String uId;
	private String otherId;

	/**
	 * Shared by every request in this screen and reassigned each time one starts, so each callback
	 * dismisses whichever dialog was shown last.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Set by the blacklist dialog's confirm button and when a saved blacklist state is restored.
	 * The dialog's dismiss listener reads it to decide whether to turn the switch back off, and the
	 * switch listener reads it to decide whether an unblacklist request is needed.
	 */
	private boolean isAddBlackList = false;

	/**
	 * Nickname row: mTvNickname shows the saved remark, and mTvNicknameInfo shows either a hint to
	 * set one or a label marking the text as a remark.
	 */
	private TextView mTvNickname;
	private TextView mTvNicknameInfo;

	private UserManager mUserManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rule);

		// Taken from the logged-in user record each time the screen is created and used as the
		// acting user in every request below.
		uId = new UserManager(getApplicationContext()).getLoginedUserMod().getId();

		// Both extras are needed; if either is absent, no switch is bound or given a listener and
		// only the nickname row below is set up.
		otherId = getIntent().getStringExtra("otherId");
		String status = getIntent().getStringExtra("status");
		if (otherId != null && status != null) {
			try {
				// getString throws JSONException when a key is missing, which jumps to the catch
				// and skips the remaining listeners and the status bar tint.
				JSONObject statusJson = new JSONObject(status);
				specialWatch = (Switch) findViewById(R.id.special_watch);
				blockFeed = (Switch) findViewById(R.id.block_feed);
				blockChat = (Switch) findViewById(R.id.block_chat);
				blackList = (Switch) findViewById(R.id.black_list);
				
				
				starImg = (ImageView) findViewById(R.id.star_img);
				blockFeedImg = (ImageView) findViewById(R.id.block_feed_img);
				blockChatImg = (ImageView) findViewById(R.id.block_chat_img);
				blackListImg = (ImageView) findViewById(R.id.black_list_img);
				reportImg = (ImageView) findViewById(R.id.report_img);
				
				starTitle = (TextView) findViewById(R.id.star_title);
				blockFeedTitle = (TextView) findViewById(R.id.block_feed_title);
				blockChatTitle = (TextView) findViewById(R.id.block_chat_title);
				blackListTitle = (TextView) findViewById(R.id.black_list_title);
				reportTitle = (TextView) findViewById(R.id.report_title);
				
				specialWatchText = (TextView) findViewById(R.id.special_watch_text);
				blockFeedText = (TextView) findViewById(R.id.block_feed_text);
				blockChatText = (TextView) findViewById(R.id.block_chat_text);
				blackListText = (TextView) findViewById(R.id.black_list_text);
				
				reportContainer = findViewById(R.id.report_container);
				// Installed before the state is restored so that restoring special attention can
				// replace it with the empty listener.
				setReportClick();
				
				// setChecked runs before the listener is attached, so ticking the switch here only
				// updates the view and sends no star request.
				if (statusJson.getString("star").equals("1")) {
					specialWatch.setChecked(true);
					setSpecialWatchOpenEffectUI();
				}
				specialWatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							setSpecialWatchOpenEffect();
						} else {
							setSpecialWatchCloseEffect();
						}
					}
				});
				if (statusJson.getString("blockFeed").equals("1")) {
					blockFeed.setChecked(true);
					setBlockFeedOpenEffectUI();
				}
				blockFeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							setBlockFeedOpenEffect();
						} else {
							setBlockFeedCloseEffect();
						}
					}
				});
				if (statusJson.getString("blockChat").equals("1")) {
					blockChat.setChecked(true);
				}
				blockChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							setBlockChatOpen();
						} else {
							setBlockChatClose();
						}
					}
				});
				// isAddBlackList is set as well, so a later uncheck by the user passes the check
				// in the listener and sends the unblacklist request.
				if (statusJson.getString("black").equals("1")) {
					blackList.setChecked(true);
					isAddBlackList = true;
					setBlackListOpenEffectUI();
				}
				blackList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							// Checking the blacklist switch only asks for confirmation; the
							// request is sent from the confirm button, not from this listener.
							final View dialogView = LayoutInflater.from(RuleActivity.this).inflate(R.layout.dialog_black_list, null);
							final AlertDialog dialog = new AlertDialog.Builder(RuleActivity.this).create();
							// Any dismissal that happens while isAddBlackList is still false, such
							// as a tap outside the dialog, puts the switch back to unchecked.
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (!isAddBlackList) {
										blackList.setChecked(false);
									}
								}
							});
							dialog.setView(dialogView);
							Button cancelBtn = (Button) dialogView.findViewById(R.id.cancel_button);
							Button sendBtn = (Button) dialogView.findViewById(R.id.black_button);
							// Unchecking here re-enters the listener's else branch; isAddBlackList
							// is still false there, so no unblacklist request is sent.
							cancelBtn.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
									blackList.setChecked(false);
								}
							});
							// Starts the blacklist request and marks the state as added; if the
							// server rejects it, setBlackListOpenEffect clears the flag again.
							sendBtn.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
									setBlackListOpenEffect();
									isAddBlackList=true;
								}
							});
							dialog.show();
						} else {
							// Skips the network call when the switch is unchecked because a
							// confirmation was cancelled or rejected, since nothing was added
							// then.
							if (isAddBlackList) {
								setBlackListCloseEffect();
							}
							isAddBlackList = false;
						}
					}
				});
				
				// FLAG_TRANSLUCENT_STATUS exists from API 19 (KitKat) on, hence the version check;
				// the tint manager then colours the area behind the status bar.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					setTranslucentStatus(true);
				}
				SystemBarTintManager tintManager = new SystemBarTintManager(this);
				tintManager.setStatusBarTintEnabled(true);
				tintManager.setStatusBarTintResource(R.color.statusbar_bg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


		// Runs whether or not the status extras were present.
		mUserManager = new UserManager(this);
		mTvNickname = (TextView) findViewById(R.id.nickname);
		mTvNicknameInfo = (TextView) findViewById(R.id.nickname_info);
		initNickname();
	}


	/**
	 * getRemark is called twice when a remark exists, once for the blank test and once for the
	 * text shown.
	 */
	private void initNickname() {
		if (StringUtils.isBlank(mUserManager.getRemark(otherId))) {
			mTvNickname.setText("");
			mTvNicknameInfo.setText("设置备注名");
		} else {
			mTvNickname.setText(mUserManager.getRemark(otherId));
			mTvNicknameInfo.setText("(备注名)");
		}
	}

	/**
	 * Opens a dialog to edit the nickname. It shows a live counter, rejects lengths over the
	 * limit, and on success reloads the contacts before redrawing the row.
	 */
	public void onClickNickname(View v) {
		View dialogView = LayoutInflater.from(RuleActivity.this).inflate(R.layout.dialog_set_nickname, null);
		final EditText tagText = (EditText) dialogView.findViewById(R.id.tag_text);
		final TextView textNum = (TextView) dialogView.findViewById(R.id.text_num);
		tagText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counter shows half the calChineseLength units, rounded up, out of 8: 5 units
				// gives (5+1)/2 = 3, shown as "3/8", and 16 units gives "8/8".
				int textCount = StringUtils.calChineseLength(tagText.getText().toString());
				String inputNum = (textCount + 1) / 2 + "/8";
				textNum.setText(inputNum);
				// At 17 units the counter reads "9/8" and turns red; the same 16-unit limit is
				// enforced when the send button is pressed.
				if (textCount > 16) {
					textNum.setTextColor(getResources().getColor(R.color.red));
				} else {
					textNum.setTextColor(getResources().getColor(R.color.tag_hint));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// The dialog is created empty and given its view afterwards, so the buttons found in
		// dialogView belong to it.
		final AlertDialog dialog = new AlertDialog.Builder(RuleActivity.this).create();
		// Focus the input and show the soft keyboard when the dialog opens
		tagText.requestFocus();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.setView(dialogView);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		Button cancelBtn = (Button) dialogView.findViewById(R.id.cancel_button);
		Button sendBtn = (Button) dialogView.findViewById(R.id.send_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed before the length check, so leading and trailing spaces count toward
				// neither the limit nor the saved remark.
				String tagContent = tagText.getText().toString().trim();
				if (StringUtils.calChineseLength(tagContent) > 16) {
					ToastUtils.show(RuleActivity.this, "备注名字数不能超过8个哟");
				} else {
					// The edit dialog stays open during the request and is dismissed together with
					// the progress dialog in every callback.
					mProgressDialog = ProgressDialog.show(RuleActivity.this, null, "正在加载...");
					mUserManager.updateRemark(otherId, tagContent, new ResponseListener<Boolean>() {
						@Override
						public void onSuccess(int code, Boolean aBoolean) {
							// After the remark is saved, the contacts list is fetched, and the row
							// is redrawn from getRemark only once that fetch succeeds; a failed
							// fetch shows the error toast instead.
							mUserManager.getContactsArray(new ResponseListener<List<ContactListItemMod>>() {
								@Override
								public void onSuccess(int code, List<ContactListItemMod> contactListItemMods) {
									mProgressDialog.dismiss();
									dialog.dismiss();
									initNickname();
								}

								@Override
								public void onError(VolleyError error) {
									mProgressDialog.dismiss();
									dialog.dismiss();
									ToastUtils.show(RuleActivity.this, "网络错误！");
								}
							});
						}

						@Override
						public void onError(VolleyError error) {
							mProgressDialog.dismiss();
							dialog.dismiss();
							ToastUtils.show(RuleActivity.this, "网络错误！");
						}
					});
				}
			}
		});
		dialog.show();
	}

	/**
	 * Sends the unblock-chat request; unlike the other toggles it changes no other row, and only a
	 * code 200 updates the result intent.
	 */
	private void setBlockChatClose() {
		mProgressDialog = ProgressDialog.show(this, null, "取消屏蔽聊天中...");
		new RelationManager().unBlockChat(uId, otherId,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Every response body is logged at error level before it is parsed.
						Log.e(TAG, response.toString());
						try {
							if (response.getInt("code") == 200) {
								getIntent().putExtra("status", response.getJSONObject("content").toString());
								setResult(STATUS_CHANGED, getIntent());
								mProgressDialog.dismiss();
							} else {
								mProgressDialog.dismiss();
							}
						} catch (JSONException e) {
							Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
							mProgressDialog.dismiss();
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}
				});
	}


	/**
	 * Sends the block-chat request; any non-200 code only dismisses the progress dialog and leaves
	 * the switch as the user set it.
	 */
	private void setBlockChatOpen() {
		mProgressDialog = ProgressDialog.show(this, null, "屏蔽聊天中...");
		new RelationManager().blockChat(uId, otherId,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e(TAG, response.toString());
						try {
							if (response.getInt("code") == 200) {
								getIntent().putExtra("status", response.getJSONObject("content").toString());
								setResult(STATUS_CHANGED, getIntent());
								mProgressDialog.dismiss();
							} else {
								mProgressDialog.dismiss();
							}
						} catch (JSONException e) {
							Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
							mProgressDialog.dismiss();
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}
				});
	}

	/**
	 * Sets or clears the translucent-status bit in the window flags with |= or &= ~, leaving the
	 * other flags unchanged, then applies them.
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
	 * Passes both ids to ReportActivity; this listener is re-installed whenever special attention
	 * is turned off.
	 */
	private void setReportClick() {
		reportContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(RuleActivity.this, ReportActivity.class);
				mIntent.putExtra("uid", uId);
				mIntent.putExtra("otherId", otherId);
				startActivity(mIntent);
			}
		});
	}
	
	/**
	 * Replaces the report listener with one that does nothing, which keeps the row clickable but
	 * inert while special attention is on.
	 */
	private void clearReportClick() {
		reportContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	/**
	 * Sends the unblock-feed request; on code 200 it restores the star row, which blocking the
	 * feed had greyed out.
	 */
	private void setBlockFeedCloseEffect() {
		mProgressDialog = ProgressDialog.show(this, null, "取消屏蔽中...");
		new RelationManager().unBlockFeed(uId, otherId,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e(TAG, response.toString());
						try {
							if (response.getInt("code") == 200) {
								setBlockFeedCloseEffectUI();
								getIntent().putExtra("status",
										response.getJSONObject("content")
												.toString());
								setResult(STATUS_CHANGED, getIntent());
								mProgressDialog.dismiss();
							}
						} catch (JSONException e) {
							Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接",
									Toast.LENGTH_SHORT).show();
							mProgressDialog.dismiss();
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接",
								Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}
				});
	}
	
	/**
	 * Undoes setBlockFeedOpenEffectUI: shows the star switch again with the normal drawable and
	 * title colour, and hides its status text.
	 */
	private void setBlockFeedCloseEffectUI() {
		starImg.setImageResource(R.drawable.star);
		starTitle.setTextColor(Color.parseColor("#222B2F"));
		specialWatch.setVisibility(View.VISIBLE);
		specialWatchText.setText("");
		specialWatchText.setVisibility(View.GONE);
	}
	
	/**
	 * Sends the block-feed request; on code 200 it greys the star row and sets
	 * FeedListFragment.needRefresh.
	 */
	private void setBlockFeedOpenEffect() {
		mProgressDialog = ProgressDialog.show(this, null, "屏蔽动态中...");
		new RelationManager().blockFeed(uId, otherId,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.e(TAG, response.toString());
					try {
						if (response.getInt("code") == 200) {
							setBlockFeedOpenEffectUI();
							getIntent().putExtra("status", response.getJSONObject("content").toString());
							// Static flag read elsewhere; set because the hidden user's posts
							// should leave the feed.
							FeedListFragment.needRefresh = true;
							setResult(STATUS_CHANGED, getIntent());
							mProgressDialog.dismiss();
						} else {
							mProgressDialog.dismiss();
						}
					} catch (JSONException e) {
						Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
					mProgressDialog.dismiss();
				}
			});
}

	/**
	 * Hides the star switch and shows a status text in its place, so special attention cannot be
	 * turned on while the feed is blocked.
	 */
	private void setBlockFeedOpenEffectUI() {
		starImg.setImageResource(R.drawable.star_gray);
		starTitle.setTextColor(Color.parseColor("#979797"));
		specialWatch.setVisibility(View.GONE);
		specialWatchText.setText("已屏蔽");
		specialWatchText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sends the unstar request; on code 200 it re-enables the block-feed, blacklist and report
	 * rows.
	 */
	private void setSpecialWatchCloseEffect() {
		mProgressDialog = ProgressDialog.show(this, null, "取消特别关注中...");
		new RelationManager().unStar(uId, otherId,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e(TAG, response.toString());
						try {
							if (response.getInt("code") == 200) {
								setSpecialWatchCloseEffectUI();
								getIntent().putExtra("status",
										response.getJSONObject("content")
												.toString());
								setResult(STATUS_CHANGED, getIntent());
								mProgressDialog.dismiss();
							}
						} catch (JSONException e) {
							Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接",
									Toast.LENGTH_SHORT).show();
							mProgressDialog.dismiss();
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接",
								Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}
				});
	}
	
	/**
	 * Restores the block-feed and blacklist switches and re-installs the report click. The
	 * block-chat row is not touched, since starring never changed it.
	 */
	private void setSpecialWatchCloseEffectUI() {
		blockFeedImg.setImageResource(R.drawable.block_feed);
		blockFeedTitle.setTextColor(Color.parseColor("#222B2F"));
		blockFeed.setVisibility(View.VISIBLE);
		blockFeedText.setText("");
		blockFeedText.setVisibility(View.GONE);
		
		blackListImg.setImageResource(R.drawable.black_list);
		blackListTitle.setTextColor(Color.parseColor("#222B2F"));
		blackList.setVisibility(View.VISIBLE);
		blackListText.setText("");
		blackListText.setVisibility(View.GONE);
		
		reportImg.setImageResource(R.drawable.report);
		reportTitle.setTextColor(Color.parseColor("#222B2F"));
		setReportClick();
	}
	
	/**
	 * Sends the star request. Code 200 applies the starred layout and reloads contacts before
	 * dismissing progress. Code 408 means the other user's settings forbid it. Any other code only
	 * dismisses progress.
	 */
	private void setSpecialWatchOpenEffect() {
		mProgressDialog = ProgressDialog.show(this, null, "特别关注中...");
		new RelationManager().star(uId, otherId,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						Log.e(TAG, response.toString());
						if (response.getInt("code") == 200) {
							setSpecialWatchOpenEffectUI();
							getIntent().putExtra("status", response.getJSONObject("content").toString());
							setResult(STATUS_CHANGED, getIntent());

							// Progress stays visible until the contacts request returns; a failure
							// there shows a toast but keeps the starred layout and result.
							UserManager userManager = new UserManager(getApplicationContext());
							userManager.getContactsArray(new ResponseListener<List<ContactListItemMod>>() {
								@Override
								public void onSuccess(int code, List<ContactListItemMod> contactListItemMods) {
									mProgressDialog.dismiss();
								}

								@Override
								public void onError(VolleyError error) {
									Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
									mProgressDialog.dismiss();
								}
							});
						} else if (response.getInt("code") == 408) {
							// Progress is dismissed first, then the switch and the dependent rows
							// are reset before the explanatory dialog appears; tapping the
							// dialog's view closes it.
							mProgressDialog.dismiss();
							specialWatch.setChecked(false);
							setSpecialWatchCloseEffectUI();
							
							final View dialogView = LayoutInflater.from(RuleActivity.this).inflate(R.layout.dialog_one_line_info, null);
							((TextView) dialogView.findViewById(R.id.info)).setText("由于对方的设置，你暂时无法关注TA");
							final AlertDialog dialog = new AlertDialog.Builder(RuleActivity.this).create();
							dialog.setView(dialogView);
							dialog.show();
							dialogView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
						} else {
							mProgressDialog.dismiss();
						}
						

					} catch (JSONException e) {
						Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
					mProgressDialog.dismiss();
				}
			});
	}

	/**
	 * Greys the block-feed, blacklist and report rows, replaces their switches with a status text
	 * and disables the report click, so none of them can be combined with special attention.
	 */
	private void setSpecialWatchOpenEffectUI() {
		blockFeedImg.setImageResource(R.drawable.block_feed_gray);
		blockFeedTitle.setTextColor(Color.parseColor("#979797"));
		blockFeed.setVisibility(View.GONE);
		blockFeedText.setText("已设为特别关注");
		blockFeedText.setVisibility(View.VISIBLE);
		
		blackListImg.setImageResource(R.drawable.black_list_gray);
		blackListTitle.setTextColor(Color.parseColor("#979797"));
		blackList.setVisibility(View.GONE);
		blackListText.setText("已设为特别关注");
		blackListText.setVisibility(View.VISIBLE);
		
		reportImg.setImageResource(R.drawable.report_gray);
		reportTitle.setTextColor(Color.parseColor("#979797"));
		clearReportClick();
	}
	
	/**
	 * Sends the unblacklist request; on code 200 it re-enables the star, block-feed and block-chat
	 * rows.
	 */
	private void setBlackListCloseEffect() {
		mProgressDialog = ProgressDialog.show(this, null, "取消黑名单中...");
		new RelationManager().unBlack(uId, otherId,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.e(TAG, response.toString());
							if (response.getInt("code") == 200) {
								setBlackListCloseEffectUI();
								getIntent().putExtra("status",
										response.getJSONObject("content")
												.toString());
								setResult(STATUS_CHANGED, getIntent());
								mProgressDialog.dismiss();
							} else {
								mProgressDialog.dismiss();
							}
						} catch (JSONException e) {
							Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接",
									Toast.LENGTH_SHORT).show();
							mProgressDialog.dismiss();
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接",
								Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}
				});
	}

	/**
	 * Restores the star, block-feed and block-chat rows together; the report row is not involved
	 * in blacklisting.
	 */
	private void setBlackListCloseEffectUI() {
		starImg.setImageResource(R.drawable.star);
		starTitle.setTextColor(Color.parseColor("#222B2F"));
		specialWatch.setVisibility(View.VISIBLE);
		specialWatchText.setText("");
		specialWatchText.setVisibility(View.GONE);
		
		blockFeedImg.setImageResource(R.drawable.block_feed);
		blockFeedTitle.setTextColor(Color.parseColor("#222B2F"));
		blockFeed.setVisibility(View.VISIBLE);
		blockFeedText.setText("");
		blockFeedText.setVisibility(View.GONE);
		
		blockChatImg.setImageResource(R.drawable.block_chat);
		blockChatTitle.setTextColor(Color.parseColor("#222B2F"));
		blockChat.setVisibility(View.VISIBLE);
		blockChatText.setText("");
		blockChatText.setVisibility(View.GONE);
	}

	/**
	 * Sends the blacklist request. On code 200 it greys the other rows, flags the feed for
	 * refresh, updates the result and reloads contacts.
	 */
	private void setBlackListOpenEffect() {
		mProgressDialog = ProgressDialog.show(this, null, "加入黑名单中...");
		new RelationManager().black(uId, otherId,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.e(TAG, response.toString());
							if (response.getInt("code") == 200) {

								setBlackListOpenEffectUI();
								getIntent().putExtra("status",
										response.getJSONObject("content")
												.toString());
								FeedListFragment.needRefresh = true;
								setResult(STATUS_CHANGED, getIntent());

								UserManager userManager = new UserManager(getApplicationContext());
								userManager.getContactsArray(new ResponseListener<List<ContactListItemMod>>() {
									@Override
									public void onSuccess(int code, List<ContactListItemMod> contactListItemMods) {
										mProgressDialog.dismiss();
									}

									@Override
									public void onError(VolleyError error) {
										Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
										mProgressDialog.dismiss();
									}
								});
							} else {
								// The flag is cleared before unchecking, so the switch listener's
								// else branch sees false and sends no unblacklist request.
								mProgressDialog.dismiss();
								isAddBlackList = false;
								blackList.setChecked(false);
							}
						} catch (JSONException e) {
							Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接",
									Toast.LENGTH_SHORT).show();
							mProgressDialog.dismiss();
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(RuleActivity.this, "网络错误,请检查网络连接",
								Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}
				});
	}

	/**
	 * Hides the star, block-feed and block-chat switches behind the same status text, since
	 * blacklisting covers all three.
	 */
	private void setBlackListOpenEffectUI() {
		starImg.setImageResource(R.drawable.star_gray);
		starTitle.setTextColor(Color.parseColor("#979797"));
		specialWatch.setVisibility(View.GONE);
		specialWatchText.setText("已拉黑");
		specialWatchText.setVisibility(View.VISIBLE);
		
		blockFeedImg.setImageResource(R.drawable.block_feed_gray);
		blockFeedTitle.setTextColor(Color.parseColor("#979797"));
		blockFeed.setVisibility(View.GONE);
		blockFeedText.setText("已拉黑");
		blockFeedText.setVisibility(View.VISIBLE);
		
		blockChatImg.setImageResource(R.drawable.block_chat_gray);
		blockChatTitle.setTextColor(Color.parseColor("#979797"));
		blockChat.setVisibility(View.GONE);
		blockChatText.setText("已拉黑");
		blockChatText.setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves the screen with whatever result the last successful request set; with none, the
	 * caller gets the default result.
	 */
	public void clickBack(View view) {
		finish();
	}
}
