/*
 * Adapter that turns two index-aligned arrays into rows of restore_item: backup names, and
 * timestamps in milliseconds. Each row shows a short date-time and a name. The row count and
 * getItem both come from the names array, and each item id is its position.
 */
package com.valrelix.mindbackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;

class RestoreListAdapter extends BaseAdapter {

	private final Context mContext;
    private final long[] mFileDates;
    private final String[] mFileNames;
	
	public RestoreListAdapter(Context context, long[] fileDates, String[] fileNames) {
		mContext = context;
		mFileDates = fileDates;
		mFileNames = fileNames;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Only a null convertView causes a new row to be
        // inflated.
        if (convertView == null) {
        	convertView = LayoutInflater.from(mContext).inflate(R.layout.restore_item, parent, false);
        }
        TextView tv = (TextView)convertView.findViewById(R.id.date);
        // Uses the default locale with SHORT style for both the date and the time.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        tv.setText(df.format(mFileDates[position]));
        tv = (TextView)convertView.findViewById(R.id.name);
        tv.setText(mFileNames[position]);
		return convertView;
	}

	@Override
	public int getCount() {
		return mFileNames.length;
	}

	@Override
	public String getItem(int position) {
		return mFileNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
