/*
 * Shows the test layout and opens an AboutFragment dialog on click.
 */
package com.valrelix.mindbackup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activitytest);


    }

    /**
     * Takes a View, the signature Android needs for a layout onClick handler.
     */
    public void onclick(View view) {
        AboutFragment af = new AboutFragment();
        af.show(getFragmentManager(), "tttt");
    }
}
