package com.wellaren.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/** Shows the settings' forum module in a ForumAccountFragment. */
public class MainActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		colorActionBar(this);
		setTitle(((ApplicationContext) getApplicationContext()).settings.module.title);
		if (savedInstanceState == null) {
			reloadModules();
		}
	}

	/** The action bar takes the settings' colour; the fragments pick their icons to contrast with it. */
	public static void colorActionBar(AppCompatActivity activity) {
		String color = ((ApplicationContext) activity.getApplicationContext()).settings.theme.ActionBarBgColor;
		activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
	}

	/** Replaces the shown fragment with a new one for the same module, so that its cards load afresh. */
	public void reloadModules() {
		Bundle arguments = new Bundle();
		arguments.putLong("ARG_MODULE_ID", ((ApplicationContext) getApplicationContext()).settings.module.id);
		Fragment fragment = new ForumAccountFragment();
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}
}
