/*
 * Screen hosting a NoteFragment for one note, with the navigation drawer from DrawerActivity. When
 * started by a share from another app without a note id, it first creates an empty inbox note and
 * puts the shared text and that note's id on its own intent, so the fragment can read it like any
 * other note. Drawer picks the base class leaves alone, and Back, are routed to the fragment's
 * goHome.
 */
package com.valrelix.mindbackup;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import com.valrelix.mindbackup.provider.BaseHelper;

public class NoteActivity extends DrawerActivity implements DrawerSettable {
    public static final int NOTE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an intent there is no note to show.
        if(getIntent()==null){
            finish();
            return;
        }
        // Text shared from another app becomes a new note in the inbox folder.
        Intent intent = getIntent();
        if (Intent.ACTION_SEND.equals(intent.getAction()) && !intent.hasExtra("id")) {
            // Stored on the activity's own intent so later getIntent() reads see them.
            intent.putExtra("sharedMode", true);
            intent.putExtra("noteBuilder", intent.getStringExtra(Intent.EXTRA_TEXT));
            intent.putExtra("id", BaseHelper.addEmptyNote(MyApp.sInboxDir));
            // The AFTER_SHARE_NAME flag is saved as true in the default preferences.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(MyApp.AFTER_SHARE_NAME, true).apply();
        }
        drawerPos = getIntent().getIntExtra("drawerPos", -1);
        setContentView(R.layout.activity_note);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_note);
        setSupportActionBar(toolbar);
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.frameLayout);
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only the first time.
        if (fragment == null) {
            fragment = new NoteFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.frameLayout, fragment);
            ft.commit();
        }
    }

    @Override
    public boolean handleItemSelect(int position) {
        // Positions the base class does not handle go to the fragment; the selection is always
        // reported as handled.
        if (!super.handleItemSelect(position)) {
            Homable fragment = (Homable) getFragmentManager().findFragmentById(R.id.frameLayout);
            if(fragment != null){
                fragment.goHome(position);
            }
        }
        return true;
    }

    /**
     * Back never uses the default behaviour; goHome gets -1 in place of a drawer position.
     */
    @Override
    public void onBackPressed() {
        ((Homable)getFragmentManager().findFragmentById(R.id.frameLayout)).goHome(-1);
    }

    @Override
    public void setDrawerPos(int position) {
        // The drawer list may not exist yet.
        if(getDrawerList() != null) {
            getDrawerList().setItemChecked(position, true);
        }
    }
}
