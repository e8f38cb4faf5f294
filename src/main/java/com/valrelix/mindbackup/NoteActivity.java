package com.valrelix.mindbackup;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

public class NoteActivity extends DrawerActivity implements DrawerSettable {
    public static final int NOTE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an intent there is no drawer position to read, so the activity closes.
        if(getIntent()==null){
            finish();
            return;
        }
        // Defaults to -1 when the extra is missing.
        drawerPos = getIntent().getIntExtra("drawerPos", -1);
        setContentView(R.layout.activity_note);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_note);
        setSupportActionBar(toolbar);
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.frameLayout);
        // After recreation the FragmentManager restores the existing fragment, so a new one is
        // added only on first creation.
        if (fragment == null) {
            fragment = new NoteFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.frameLayout, fragment);
            ft.commit();
        }
    }

    @Override
    public boolean handleItemSelect(int position) {
        // Positions the base class does not handle go to the fragment. The cast requires the
        // fragment to implement Homable.
        if (!super.handleItemSelect(position)) {
            Homable fragment = (Homable) getFragmentManager().findFragmentById(R.id.frameLayout);
            if(fragment != null){
                fragment.goHome(position);
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        ((Homable)getFragmentManager().findFragmentById(R.id.frameLayout)).goHome(-1);
    }

    @Override
    public void setDrawerPos(int position) {
        if(getDrawerList() != null) {
            getDrawerList().setItemChecked(position, true);
        }
    }
}
