/*
 * Fills the list from the main_features string array and maps each tapped row, by its position, to
 * an entry of SCREENS.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

// The start screen: lists the app's features and opens the one tapped.
public class MainActivity extends SherlockListActivity {
	/**
	 * Order must match the first rows of main_features: row 0 opens Radio22709 and row 3 opens
	 * Html22291.
	 */
	private static final Class<?>[] SCREENS = { Radio22709.class, Radio33301.class, Facebook25571.class, Html22291.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.main_features)));
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Any row past SCREENS, such as row 4, runs Email7139 instead of opening a screen.
		if (position < SCREENS.length)
			startActivity(new Intent(this, SCREENS[position]));
		else
			new Email7139().runIntent(this);
	}
}
