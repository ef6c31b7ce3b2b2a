/*
 * Lets the user pick which kind of education entry to add: each click handler starts an add screen
 * with the matching UnivMod type in the "type" extra. Master, doctor and university open
 * UnivAddActivity; high, middle and primary open SchoolAddActivity. Unlike the row taps in
 * SchoolListActivity, none of them passes a "position" extra.
 */
package com.telvora.telvora.userpage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.R;
import com.telvora.telvora.model.UnivMod;

public class SchoolTypeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_type);
	}
	
	public void onClickBack(View v) {
		finish();
	}

	/**
	 * These handlers are public and take a View, the form a layout onClick attribute calls; no
	 * code here calls them.
	 */
	public void onClickMaster(View v) {
		Intent intent = new Intent(this, UnivAddActivity.class);
		intent.putExtra("type", UnivMod.TYPE_MASTER);
		startActivity(intent);
	}
	public void onClickDoctor(View v) {
		Intent intent = new Intent(this, UnivAddActivity.class);
		intent.putExtra("type", UnivMod.TYPE_DOCTOR);
		startActivity(intent);
	}
	public void onClickUniv(View v) {
		Intent intent = new Intent(this, UnivAddActivity.class);
		intent.putExtra("type", UnivMod.TYPE_UNIV);
		startActivity(intent);
	}
	public void onClickHigh(View v) {
		Intent intent = new Intent(this, SchoolAddActivity.class);
		intent.putExtra("type", UnivMod.TYPE_HIGH);
		startActivity(intent);
	}
	public void onClickMiddle(View v) {
		Intent intent = new Intent(this, SchoolAddActivity.class);
		intent.putExtra("type", UnivMod.TYPE_MIDDLE);
		startActivity(intent);
	}
	public void onClickPrimary(View v) {
		Intent intent = new Intent(this, SchoolAddActivity.class);
		intent.putExtra("type", UnivMod.TYPE_PRIMARY);
		startActivity(intent);
	}
}
