/*
 * Hosts the note list fragment inside the drawer activity and routes search, back presses, sync
 * and resets to it. setFragment shows a PIN dialog while locked, and otherwise puts a new
 * MainFragment under a tag built from a static counter and the drawer position. Increasing the
 * counter makes a fresh tag, so a new fragment replaces the old one. onResume, preference flags
 * left by other screens, drawer selections and reset all lead into setFragment, which copies the
 * reset and move flags into the new fragment's arguments and then clears them.
 */
package com.valrelix.mindbackup;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.dropbox.client2.android.AndroidAuthSession;

/**
 * This activity responds for setting and changing fragments that will be shown.
 */
public class MainActivity extends DrawerActivity implements Searchable,
		Fragmentable, ResetDialogListener, PinListener, HasFab {

	/** Name of this class */
	private static final String TAG = MainActivity.class.getSimpleName();

	/** Prefix of tag */
	private static final String TAG_FRAGMENT = TAG + "FRAGMENT";

	/** Is incremented after changing fragment */
	private static int counter = 0;

	/** Entered text for searching fragment */
	private SearchView inputSearch;

	/** Is used to become true, when we move home directory */
	private boolean isMoving;

	/** Floating action button showed for creating new note */
	FloatingActionButton mFab;

	/** Is true when we are reseting settings */
	private boolean isReseting = false;

	/** Is true when we are refreshing list view. */
	private boolean isRefreshingView = false;

	/** Query, that was entered in the search field */
	private String mQuery;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the query so it can be restored in onCreate and put back into the search box when
		// the menu is built.
		outState.putString("mQuery", mQuery);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		super.initLayout();
		final ImageView sync = (ImageView) findViewById(R.id.sync);
		// With the no-internet flag the sync icon is only tinted and gets no click listener.
		if (VersionConstants.NO_INTERNET) {
			sync.setColorFilter(getResources().getColor(R.color.colorAccent));
		} else {
			sync.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					syncNotes();
				}
			});
		}
		// loadPin must run before setFragment, because it marks the app unlocked when no PIN is
		// stored, and setFragment checks that flag to choose between the list and the PIN dialog.
		loadPin();
		setFragment();
		// The query is restored after setFragment has run and is applied to the search box later,
		// in onCreateOptionsMenu.
		if (savedInstanceState != null) {
			mQuery = savedInstanceState.getString("mQuery");
		}
	}

	@Override
	public void onBackPressed() {
		// An open drawer is closed by the default handling; otherwise the press goes to the
		// fragment under the current tag, which must implement BackPressListener.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			super.onBackPressed();
		} else {
			BackPressListener myFragment = ((BackPressListener) getFragmentManager()
					.findFragmentByTag(getTag()));
			myFragment.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		finishDropboxSignIn();
		loadIsAfterShareOrResetOrMove();
		// REFRESH_LIST_VIEW interrupts the running note update thread before the list is rebuilt,
		// and REFRESH_LIST marks a list refresh. needRefresh is then reset so the next resume
		// changes nothing unless it is set again.
		switch (needRefresh[0]) {
		case MyApp.REFRESH_LIST_VIEW:
			isRefreshingView = true;
			if (MyApp.updateNotes != null) {
				MyApp.updateNotes.interrupt();
			}
			setFragment();
			break;
		case MyApp.REFRESH_LIST:
			MyApp.sIsRefreshing = true;
			setFragment();
			break;
		case MyApp.REFRESH_NONE:
			break;
		}
		needRefresh[0] = MyApp.REFRESH_NONE;
	}

	/**
	 * Sets the fragment in which notes or trash(it depends on the position in
	 * navigation drawer) will be shown
	 */
	private void setFragment() {
		if (MyApp.unlocked) {
			// Any pending reset, refresh or move increases the counter, so getTag returns a new
			// tag and the lookup below finds nothing; for example, a tag ending in "3-0" becomes
			// one ending in "4-0".
			if ((isReseting || MyApp.sIsRefreshing || isRefreshingView || isMoving)) {
				counter++;
			}
			final String tag = getTag();
			final Fragment listFragment = myFindFragmentByTag(tag);
			// A fragment that already exists under this tag is kept and only flagged with
			// "swapAdapter" in its arguments.
			if (listFragment == null) {
				Fragment newFragment = new MainFragment();
				// The trash list is forced to refresh the first time it is opened while the
				// process runs.
				if (drawerPos == MyApp.trashPos && MyApp.sIsTrashFirstTime) {
					MyApp.sIsRefreshing = true;
					MyApp.sIsTrashFirstTime = false;
				}
				Bundle bundle = new Bundle();
				bundle.putInt("drawerPos", drawerPos);
				bundle.putBoolean("isReseting", isReseting);
				bundle.putBoolean("isMoving", isMoving);
				// The flags are cleared only after being copied into the arguments, so each
				// request reaches one new fragment; sIsRefreshing is not cleared here.
				isReseting = false;
				isMoving = false;
				isRefreshingView = false;
				newFragment.setArguments(bundle);
				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.frameLayoutList, newFragment, tag);
				fragmentTransaction.commit();
			} else {
				listFragment.getArguments().putBoolean("swapAdapter", true);
			}
		} else {
			// Checking the tag prevents a second PIN dialog from being added when setFragment runs
			// again while one is showing.
			if (myFindFragmentByTag("pin") == null) {
				PinDialogFragment pinFragment = new PinDialogFragment();
				pinFragment.show(getFragmentManager(), "pin");
			}
		}
	}

	/** Returns currently shown {@link Fragment} */
	public Fragment getCurrentFragment() {
		return myFindFragmentByTag(getTag());
	}

	/** Returns shown {@link Fragment} with corresponding tag */
	private Fragment myFindFragmentByTag(final String tag) {
		return getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Loads is it was changed something after sharing or pushing notifications
	 * for reseting.
	 */
	private void loadIsAfterShareOrResetOrMove() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The share and move flags are removed once read so each one triggers a single refresh;
		// the "reset" flag goes away when makeReset clears all preferences.
		boolean isAfterShare = prefs.getBoolean(MyApp.AFTER_SHARE_NAME, false);
		boolean isRes = prefs.getBoolean("reset", false);
		boolean isAfterMoving = prefs.getBoolean(MyApp.AFTER_CHANGE_APP_DIR, false);
		if (isAfterShare) {
			MyApp.sIsRefreshing = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(MyApp.AFTER_SHARE_NAME);
			editor.apply();
			setFragment();
		}
		if (isRes) {
			makeReset();
		}
		if (isAfterMoving) {
			isMoving = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(MyApp.AFTER_CHANGE_APP_DIR);
			editor.apply();
			setFragment();
		}
	}

	/** Loads pin from shared preferences */
	private void loadPin() {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		MyApp.sPin = pref.getString(MyApp.ACCESS_PIN_NAME, null);
		// When no PIN is stored the app is treated as unlocked and the list is shown without
		// asking.
		if (MyApp.sPin == null) {
			MyApp.unlocked = true;
		}
	}

	@Override
	public void setNewFragment() {
		MyApp.sIsRefreshing = true;
		setFragment();
	}

	/**
	 * Keeps the token of a sign-in that has just succeeded and asks for the
	 * Dropbox folder.
	 */
	private void finishDropboxSignIn() {
		AndroidAuthSession session = MyApp.sApi.getSession();
		// Finishes a sign-in started by syncNotes when the activity resumes after it, saves the
		// token in preferences and then asks for the remote folder.
		if (session.authenticationSuccessful()) {
			session.finishAuthentication();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString(MyApp.ACCESS_KEY_NAME, "oauth2:")
					.putString(MyApp.ACCESS_SECRET_NAME, session.getOAuth2AccessToken())
					.apply();
			new SetDropboxDirDialogFragment().show(getFragmentManager(), "dropboxDir");
		}
	}

	/**
	 * Shows the sync dialog if the session is linked, otherwise starts
	 * authentication.
	 */
	private void syncNotes() {
		// An unlinked session starts the OAuth2 flow, and finishDropboxSignIn picks up its result
		// in onResume.
		if (MyApp.sApi.getSession().isLinked()) {
			final SyncFragment myFragment = new SyncFragment();
			myFragment.show(getFragmentManager(), "SyncFragment");
		} else {
			MyApp.sApi.getSession().startOAuth2Authentication(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		inputSearch = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();
		Point p = new Point();
		getWindowManager().getDefaultDisplay().getSize(p);
		// The search field is capped at half the screen width, for example 540 pixels on a display
		// 1080 pixels wide.
		inputSearch.setMaxWidth(p.x / 2);
		inputSearch.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		inputSearch.setIconifiedByDefault(false);
		inputSearch.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		inputSearch.setQueryHint(getResources()
				.getString(R.string.search_hint));
		inputSearch.setOnQueryTextListener(new MyOnQueryTextListener());
		inputSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		ImageView closeButton = (ImageView) inputSearch
				.findViewById(R.id.search_close_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text after a non-empty query fires onQueryTextChange with "", which
				// ends filtering through filter.
				inputSearch.setQuery("", false);
				hideKeyboard();
			}
		});
		// Reapplies the restored query and submits it, which filters the list again and saves the
		// query as a recent suggestion.
		if (!TextUtils.isEmpty(mQuery)) {
			inputSearch.setQuery(mQuery, true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/** Hides keyboard after search view lost focus. */
	private void hideKeyboard() {
		getInputSearch().clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getInputSearch().getWindowToken(), 0);
	}

	/** Returns current filterable fragment */
	public FilterListener getFilterableFragment() {
		final Fragment fragment = myFindFragmentByTag(getTag());
		// The cast requires every fragment stored under the list tag to implement FilterListener.
		return fragment == null ? null : (FilterListener) fragment;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/** We need to return entered text in {@link MainFragment} */
	public SearchView getInputSearch() {
		return inputSearch;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result goes to the current list fragment first; a "position" extra of 0 or more then
		// selects that drawer entry, and -1 means no selection.
		myFindFragmentByTag(getTag()).onActivityResult(requestCode,
				resultCode, data);
		int position = data != null ? data.getIntExtra("position", -1) : -1;
		if (position >= 0) {
			handleItemSelect(position);
		}
	}

	@Override
	boolean handleItemSelect(final int position) {
		boolean result = true;
		// Positions the parent does not handle fall through to this switch, and an unknown
		// position returns false.
		if (!super.handleItemSelect(position)) {
			switch (position) {
			case MyApp.mainPos:
			case MyApp.trashPos:
				super.selectItem(position);
				// Reselecting the list already shown does nothing; switching lists clears the
				// current navigation directory and shows the other list.
				if (position != drawerPos) {
					drawerPos = position;
					MyApp.sCurNavDir = "NULL";
					setFragment();
				}
				break;
			case MyApp.restorePos:
				closeDrawer();
				new DrawerActivity.makeRestore().execute();
				// After the restore task starts, the drawer returns to the main list.
				handleItemSelect(MyApp.mainPos);
				break;
			default:
				result = false;
			}
		}
		return result;
	}

	@Override
	public void makeReset() {
		// isReseting is set first so the next fragment setFragment builds, whether through the
		// drawer switch or setNewFragment, receives it. Clearing preferences last also removes the
		// "reset" flag that triggered this call.
		isReseting = true;
		setDefaultSettings();
		handleItemSelect(MyApp.mainPos);
		setNewFragment();
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.apply();
	}

	/** Sets default settings */
	private void setDefaultSettings() {
		MyApp.sCardLinesCount = MyApp.DEFAULT_CARD_LINES_COUNT;
		MyApp.sPreviewFontSize = MyApp.DEFAULT_PREVIEW_FONT_SIZE;
		MyApp.sNoteFontSize = MyApp.DEFAULT_NOTE_FONT_SIZE;
	}

	/** Returns tag for the fragments */
	private String getTag() {
		// For example, counter 2 at drawer position 1 gives TAG_FRAGMENT followed by "2-1", so the
		// main list and the trash list always have different tags.
		return TAG_FRAGMENT + counter + "-" + drawerPos;
	}

	@Override
	public void startMainFragment() {
		setFragment();
	}

	@Override
	public FloatingActionButton getFab() {
		// The button is looked up once and then cached in mFab.
		if (mFab == null) {
			mFab = (FloatingActionButton) findViewById(R.id.fab);
		}
		return mFab;
	}

	/**
	 * This listener listens SearchView text changing to show correct results
	 * according to typed query.
	 */
	private class MyOnQueryTextListener implements SearchView.OnQueryTextListener {

		/** Old query */
		String oldText = "";

		@Override
		public boolean onQueryTextSubmit(final String newText) {
			new SearchRecentSuggestions(MainActivity.this, MySuggestionProvider.AUTHORITY,
					MySuggestionProvider.MODE).saveRecentQuery(newText, null);
			oldText = newText;
			filter(newText);
			return true;
		}

		@Override
		public boolean onQueryTextChange(final String newText) {
			boolean result = false;
			// The trimmed new text is compared with the stored text, so typing "abc " after "abc"
			// does not filter again.
			if (!newText.trim().equals(oldText)) {
				result = true;
				oldText = newText;
				filter(newText);
			}
			return result;
		}

		/**
		 * Filters notes according to query.
		 *
		 * @param newText query we want to filter notes by
		 */
		public void filter(final String newText) {
			mQuery = newText;
			// Filtering counts as active unless the trimmed query is empty, in which case the
			// keyboard is also hidden; the fragment gets the trimmed query in both cases.
			MyApp.isFiltering = true;
			if (newText.trim().isEmpty()) {
				hideKeyboard();
				MyApp.isFiltering = false;
			}
			final FilterListener myFragment = getFilterableFragment();
			if (myFragment != null) {
				myFragment.filter(newText.trim());
			}
		}
	}
}
