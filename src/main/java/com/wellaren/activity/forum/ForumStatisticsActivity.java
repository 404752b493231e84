/*
 * Shows the statistics fragment under the action bar coloured from the settings. The starting
 * intent's extras, ARG_MODULE_ID among them, become the fragment's arguments.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.activity.MainActivity;
import com.wellaren.forum.account.ForumStatisticsFragment;

/** Shows a ForumStatisticsFragment for the ARG_MODULE_ID that the intent carries. */
public class ForumStatisticsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.colorActionBar(this);
		// After a recreation the fragment manager restores the existing fragment itself.
		if (savedInstanceState == null) {
			Fragment fragment = new ForumStatisticsFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}
}
