/*
 * Runs a sync through a SyncNotes loader while showing a horizontal progress dialog, then shows a
 * toast summarizing downloads, uploads and deletions. The loader posts progress messages to
 * ProgressHandler, which updates the bar, the count of finished files and four counters.
 * onLoadFinished reads those counters once the loader returns. Cancel sets the volatile mCanceled
 * flag, and a canceled run closes the dialog without showing a summary.
 */
package com.valrelix.mindbackup;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.valrelix.mindbackup.lib.MyUtils;

public class SyncFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Boolean> {

    private ProgressDialog mDialog;
    /** Read by SyncNotes, which stops at its next file once it is set. */
    volatile boolean mCanceled;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that built the
     * fragment, where the dialog is updated.
     */
    Handler mHandler;
    Activity mActivity;
    /**
     * The counters hold the latest totals sent by the loader. Each message overwrites them rather
     * than adding to them.
     */
    private int downloadNewCounter;
    private int uploadNewCounter;
    private int deletedLocally;
    private int deletedInDropbox;

    
    interface HasHandler {
        // Lets the loader receive a Handler for progress callbacks
        public void setHandler(Handler mHandler);
    }
	
    public SyncFragment() {
    	mHandler = new ProgressHandler();
	}
    
    class ProgressHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			
			// Bundle.getInt returns 0 for a missing key, so a message that lacks a key resets that
			// value to 0.
			int progress = data.getInt("progress");
			mDialog.setProgress(progress);

			int filesCounter = data.getInt("filesCounter");
			mDialog.setMessage(MyApp.getContext().getResources().getString(R.string.filesDone) + ": " + filesCounter);

			downloadNewCounter = data.getInt("downloadNewCounter");
			uploadNewCounter = data.getInt("uploadNewCounter");
			deletedLocally = data.getInt("deletedLocally");
			deletedInDropbox = data.getInt("deletedInDropbox");
			
		}
    	
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept because onCreateDialog uses mActivity as the dialog's context.
		mActivity = getActivity();
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new ProgressDialog(mActivity);
        mDialog.setMessage(MyApp.getContext().getResources().getString(R.string.filesDone));
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setButton(ProgressDialog.BUTTON_POSITIVE, MyApp.getContext().getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The loader stops at its next file and its result is not shown. The button also
				// closes the dialog, as AlertDialog buttons do.
				mCanceled = true;
			}
		});
        mDialog.show();
        // Loader id 99 ties this dialog to one SyncNotes. initLoader reuses an existing loader
        // with that id instead of starting a new one.
        getLoaderManager().initLoader(99, null, this);

        // The handler is passed again through HasHandler, so a loader kept from an earlier
        // instance of this fragment reports to this instance's handler.
        if (mHandler != null) {
            ((HasHandler) getLoaderManager().getLoader(99)).setHandler(mHandler);
        }

        return mDialog;
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // Passes this fragment, the activity and the handler to the loader.
        return new SyncNotes(this, getActivity(), mHandler);
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
    	MyUtils.myLog("onLoaderFinished");
    	// The dialog is dismissed first, so it closes on both the canceled path and the normal
    	// path.
    	mDialog.dismiss();
    	if (mCanceled) return;
    	
    	StringBuilder sb = new StringBuilder();
    	// For example, 2 downloaded and 1 deleted locally gives a total of 3, so two lines appear.
    	// A total of 0 shows nothingChanged instead.
    	int totalCount = downloadNewCounter + uploadNewCounter + deletedLocally + deletedInDropbox;
    	if(totalCount == 0) {
    		sb.append(MyApp.getContext().getResources().getString(R.string.nothingChanged)).
    		append("\n");
    	}
    	else {
    		if(downloadNewCounter > 0) {
    			sb.append(MyApp.getContext().getResources().getString(R.string.downloaded)).append(": ").
    			append(downloadNewCounter).append("\n");
    		}
    		if(uploadNewCounter > 0) {
    			sb.append(MyApp.getContext().getResources().getString(R.string.uploaded)).append(": ").
    			append(uploadNewCounter).append("\n");
    		}
    		if(deletedInDropbox > 0) {
    			sb.append(MyApp.getContext().getResources().getString(R.string.deletedInDropbox)).append(": ").
    			append(deletedInDropbox).append("\n");
    		}
    		if(deletedLocally > 0) {
    			sb.append(MyApp.getContext().getResources().getString(R.string.deletedLocally)).append(": ").
    			append(deletedLocally).append("\n");
    		}
    	}
    	// Every branch ends with a newline, so removing the last character trims the trailing line
    	// break.
    	sb.deleteCharAt(sb.length() - 1);
    	Toast.makeText(MyApp.getContext(), sb, Toast.LENGTH_LONG).show();
    }

    /**
     * Don't need to do anything at this time
     */
    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
    }

}
