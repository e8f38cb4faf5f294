/*
 * Loader that runs no query and hands back a null cursor as soon as it starts loading.
 */
package com.valrelix.mindbackup;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;

public class myCursorLoader extends Loader<Cursor> {

    public myCursorLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Cursor data) {
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // Every start delivers null at once, with no background work.
        deliverResult(null);
    }


}
