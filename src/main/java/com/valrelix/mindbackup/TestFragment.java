/*
 * Retained fragment that inflates the test layout and starts loader 0 with myCursorLoader. When
 * the load finishes, it clears MyApp.sIsRefreshing, so the flag drops as soon as the loader
 * starts.
 */
package com.valrelix.mindbackup;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TestFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private View v;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.test, container, false);

        // Loader 0 is created on the first call and reused on later ones, so a new view does not
        // start a second load.
        getLoaderManager().initLoader(0, null, this);

        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // myCursorLoader delivers null as soon as it starts, so onLoadFinished runs with no
        // cursor.
        return new myCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        MyApp.sIsRefreshing = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
