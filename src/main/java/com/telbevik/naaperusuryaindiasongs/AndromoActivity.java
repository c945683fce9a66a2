package com.telbevik.naaperusuryaindiasongs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: content view, toolbar as action bar, title and up navigation.<p>
 *
 * Subclasses set their layout in {@link #setContentView()}, which {@link #onCreate(Bundle)} calls
 * before anything else, so their views can be found right after {@code super.onCreate}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Answers theme questions for the screens.
	 */
	public static class ActivityHelper {

		public ActivityHelper() {
		}

		/**
		 * Whether the named theme is the one the app runs: the app has only the material
		 * (AppCompat) theme.
		 */
		public boolean isThemeEnabled(Context context, String themeName) {
			return "material".equals(themeName);
		}
	}

	/**
	 * Fully qualified class names of the activities that up navigation may return to, first
	 * choice first; empty for none.
	 */
	public abstract String[] getParentClassNamesArray();

	/** true to use R.id.toolbar of the layout as the action bar */
	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	/** true to offer up navigation, when {@link #getParentClassNamesArray()} names a class */
	protected abstract boolean isParentReachable();

	/** Sets the content view; called from {@link #onCreate(Bundle)} */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		CachePrefs.init(getApplicationContext());

		if(isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			if(toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null && isParentReachable() && getParentClass() != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No palette is extracted, so no toolbar colors are known: -1 for both.
		onToolbarSwatchReady(-1, -1);
	}

	/**
	 * Called once the toolbar colors are known; -1 for a color that is not.
	 */
	protected void onToolbarSwatchReady(int vibrantColor, int defaultColor) {
	}

	protected void setToolbarTitle(int titleResId) {
		setToolbarTitle(getText(titleResId));
	}

	protected void setToolbarTitle(CharSequence title) {
		setTitle(title);
	}

	/**
	 * Ends a subclass's {@link #onCreateOptionsMenu(Menu)} that has inflated its own items. The
	 * base has no default items, so includeDefaultItems adds none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean includeDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home goes up to the first parent class that loads, and finishes this activity when none
	 * does.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			Class<?> parent = getParentClass();
			if(parent != null) {
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first loadable class of {@link #getParentClassNamesArray()}, or null.
	 */
	private Class<?> getParentClass() {
		String[] names = getParentClassNamesArray();
		if(names != null) {
			for(String name : names) {
				try {
					return Class.forName(name);
				}
				catch(ClassNotFoundException e) {
					// Try the next one
				}
			}
		}
		return null;
	}
}
