/*
 * Binds a notes Cursor to card views in a RecyclerView, turning each row into a Note. A note's
 * header Spannable is either read from a stored header column or computed and kept in an in-memory
 * cache keyed by note id. When the cache reaches its limit outside filtering, or when the fragment
 * pauses, SavetoBase writes the cached headers back through the content provider in one batch, and
 * the locked flag keeps the cache from growing meanwhile. Binding also sets the date text,
 * directory styling, selection overlay and a staggered slide-in animation for newly reached
 * positions, while ViewHolder forwards clicks and long clicks to a ClickListener by adapter
 * position.
 */
package com.valrelix.mindbackup.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.valrelix.mindbackup.ClearCache;
import com.valrelix.mindbackup.FragmentPauseListener;
import com.valrelix.mindbackup.MyApp;
import com.valrelix.mindbackup.Note;
import com.valrelix.mindbackup.R;
import com.valrelix.mindbackup.provider.NotesContract;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Adapter to bind a notes Cursor to RecyclerView.
 */
public class Adapter extends SelectableAdapter<Adapter.ViewHolder> implements FragmentPauseListener, ClearCache {

    /**
     * Number of cached headers that triggers a batch write; the cache maps are created with CACHE
     * + 1 capacity.
     */
    private static final int CACHE = 100;

    private final ViewHolder.ClickListener clickListener;
    private final float linearLayoutPadding;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Headers computed during binding, keyed by note id; it is swapped for a new map rather than
     * cleared, so a running SavetoBase keeps its own reference.
     */
    HashMap<Long, Spannable> headers = new HashMap<>();
    private ArrayList<Note> filteredNotes;
    private CharSequence oldQuery;
    private float mNoteTextViewWidth;
    private int recycleViewPadding;
    private float cardPadding;
    /**
     * Search query passed to Note.getHeaderSpanned when headers are styled; set by setQuery.
     */
    private CharSequence mQuery;
    /**
     * Column that SavetoBase writes to: "HEADER" in portrait, "LAND_HEADER" otherwise, as set by
     * the last bind made outside filtering.
     */
    private String baseHeader;
    private TextView mCounterTv;
    /**
     * True from SavetoBase.onPreExecute until its onPostExecute; while set, addHeaderToCache
     * stores nothing.
     */
    private boolean locked = false;
    /**
     * Time in ms at which the most recently scheduled item animation starts; runAnimation puts
     * each later start at least ANIMATION_DELAY_INTERVAL after it.
     */
    private long nextAnimationStartTime;
    /**
     * Highest position animated so far; positions at or below it are bound without animation.
     */
    private int lastAnimatedPosition = -1;
    private static final int ANIMATION_DELAY_INTERVAL = 50; //In ms
    /**
     * Loaded from the platform medium animation time on the first onCreateViewHolder; zero until
     * then.
     */
    private int defaultItemAnimationDuration = 0;

    public enum AnimationDirection {UpFromBottom, DownFromTop, InFromLeft, InFromRight}

    /**
     * pos selects the folder that FilterProvider queries; tv, when not null, shows the row count
     * of each new cursor.
     */
    public Adapter(ViewHolder.ClickListener clickListener, Activity context, TextView tv, int pos) {
        this.clickListener = clickListener;
        setFilterQueryProvider(new FilterProvider(pos));
        mCounterTv = tv;
        linearLayoutPadding = MyApp.getContext().getResources().getDimension(R.dimen.itemPaddingLeft) +
                MyApp.getContext().getResources().getDimension(R.dimen.itemPaddingRight);
        recycleViewPadding = (int) MyApp.getContext().getResources().getDimension(R.dimen.itemPadding) * 2;
        float cardMaxElevation = MyApp.getContext().getResources().getDimension(R.dimen.cardMaxElevation);
        float cardRadius = MyApp.getContext().getResources().getDimension(R.dimen.cardRadius);
        // Horizontal card padding for both sides, derived from elevation and corner radius; e.g.
        // elevation 4 and radius 8 give 8 × (1 − 0.707) ≈ 2.34, floor(6.34) = 6, then 2 × (1 + 6)
        // = 14.
        cardPadding = (float) (2 * (1 + Math.floor(cardMaxElevation + cardRadius * (1 - Math.sqrt(2) / 2))));
    }

    /**
     * Starts from the locale's short date pattern and strips each run of y letters together with
     * adjacent separators and quoted literals, so only day and month remain; e.g. "M/d/yy" becomes
     * "M/d".
     */
    public static DateFormat getMediumDateInstanceWithoutYears() {
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
        sdf.applyPattern(sdf.toPattern().replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", ""));
        return sdf;
    }

    @Override
    public void updateCounter(Cursor c) {
        if (mCounterTv != null) {
            String s;
            if (c == null) {
                s = "0";
            } else {
                s = String.valueOf(c.getCount());
            }
            mCounterTv.setText(s);
        }
    }


    @Override
    public Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (defaultItemAnimationDuration == 0) {
            defaultItemAnimationDuration = parent.getResources().getInteger(
                    android.R.integer.config_mediumAnimTime);
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card, parent, false);
        return new ViewHolder(v, clickListener);
    }

    /**
     * Override this if it is necessary for a specific adapter
     */
    protected AnimationDirection getAnimationDirection() {
        return AnimationDirection.UpFromBottom;
    }

    /**
     * Looks up column indices by name only while MyApp.idAdapter is still -1 and stores them in
     * shared static fields, so every later cursor is read with the indices of the first one seen.
     * A column that is absent leaves its field unchanged.
     */
    private void setAdapterCursorIds(Cursor cursor) {
        if (MyApp.idAdapter == -1) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                if (cursor.getColumnName(i).equals("_id"))
                    MyApp.idAdapter = i;
                else if (cursor.getColumnName(i).equals("DATE"))
                    MyApp.idDateAdapter = i;
                else if (cursor.getColumnName(i).equals("NOTE"))
                    MyApp.idNoteAdapter = i;
                else if (cursor.getColumnName(i).equals("HEADER"))
                    MyApp.idHeaderAdapter = i;
                else if (cursor.getColumnName(i).equals("LAND_HEADER"))
                    MyApp.idLandHeaderAdapter = i;
                else if (cursor.getColumnName(i)
                        .equals("FILE_NAME"))
                    MyApp.idFileNameAdapter = i;
                else if (cursor.getColumnName(i)
                        .equals("IS_DIR"))
                    MyApp.idIsDirAdapter = i;
            }
        }
    }

    /**
     * Does nothing while a batch write holds the lock. Outside filtering, reaching CACHE entries
     * starts SavetoBase; its onPreExecute runs inside execute and sets locked at once, so binds
     * made before the write finishes are not cached.
     */
    private void addHeaderToCache(long id, Spannable header) {
        if (!locked) {
            headers.put(id, header);
            if (!MyApp.isFiltering) {
                if (headers.size() >= CACHE) {
                    new SavetoBase().execute();
                }
            }
        }
    }

    /**
     * The cache is replaced because the cached spans were styled with the previous query.
     */
    public void setQuery(CharSequence query) {
        mQuery = query;
        headers = new HashMap<>(CACHE + 1);
    }

    @Override
    public void onBindViewHolder(Adapter.ViewHolder holder, Cursor cursor, int position) {
        if (mNoteTextViewWidth < 1.0) {
            // The text view width is not measured yet; skip.
            return;
        }
        setAdapterCursorIds(cursor);
        long id = cursor.getLong(MyApp.idAdapter);
        String text = cursor.getString(MyApp.idNoteAdapter);
        long date = cursor.getLong(MyApp.idDateAdapter);
        String dateString = getSmartDate(date);
        String fileName = cursor.getString(MyApp.idFileNameAdapter);
        // IS_DIR is read as text, and only "1" counts as a directory.
        boolean isDir = cursor.getString(MyApp.idIsDirAdapter).equals("1");
        Note note = new Note(date, text, fileName, isDir);
        // Width left for the text is the measured width minus card, inner layout and list padding;
        // e.g. 1000 − 14 − 32 − 16 = 938 for those paddings.
        note.setTextViewWidth(mNoteTextViewWidth - cardPadding - linearLayoutPadding - recycleViewPadding);
        final Spannable spannedHeader;
        String header = null;
        // While filtering, header stays null, so the stored columns are ignored and the header
        // comes from the cache or is computed.
        if (!MyApp.isFiltering) {
            int orientation = MyApp.getContext().getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                header = cursor.getString(MyApp.idHeaderAdapter);
                baseHeader = "HEADER";
            } else {
                header = cursor.getString(MyApp.idLandHeaderAdapter);
                baseHeader = "LAND_HEADER";
            }
        }
        // A stored header becomes the Note's header and is styled with the current query and date,
        // without touching the cache.
        if (!MyApp.isFiltering && !TextUtils.isEmpty(header)) {
            note.setHeader(header);
            spannedHeader = note.getHeaderSpanned(mQuery, holder.noteTextView.getPaint(), dateString);
            holder.noteTextView.setText(spannedHeader);
        } else {
            // A cached span is reused as is, so it keeps the query styling and date text it was
            // built with.
            Spannable textFromHeaders = headers.get(id);
            if (textFromHeaders != null) {
                holder.noteTextView.setText(textFromHeaders);
            } else {
                spannedHeader = note.getHeaderSpanned(mQuery, holder.noteTextView.getPaint(), dateString);
                holder.noteTextView.setText(spannedHeader);
                // Empty results are not cached and are recomputed on every bind.
                if (!TextUtils.isEmpty(spannedHeader)) {
                    addHeaderToCache(id, spannedHeader);
                }
            }
        }
          /* Highlight the item if it's selected */
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
        // Directories get 50 px of top and bottom content padding; files reset it to zero because
        // holders are reused between both kinds.
        if (isDir) {
            holder.setBackgroundColor(ContextCompat.getColor(MyApp.getContext(), R.color.cardDirBg));
            holder.layout.setContentPadding(0, 50, 0, 50);
        } else {
            holder.setBackgroundColor(ContextCompat.getColor(MyApp.getContext(), R.color.cardFileBg));
            holder.layout.setContentPadding(0, 0, 0, 0);
        }
        // No entry animation runs while filtering.
        if (!MyApp.isFiltering) {

            runAnimation(holder, position, defaultItemAnimationDuration, getAnimationDirection());
        }
    }

    /**
     * Animates a view with a translation transition
     *
     * @param targetViewHolder  view holder to be animated
     * @param position          view position
     * @param duration          duration of the animation
     * @param animationDirection animation transition direction
     */
    protected void runAnimation(RecyclerView.ViewHolder targetViewHolder,
                                int position, final int duration,
                                final AnimationDirection animationDirection) {
        // With list animation switched off, lastAnimatedPosition stays unchanged as well.
        if (!MyApp.sIsListAnimationEnabled) {
            return;
        }

        //If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastAnimatedPosition) {
            final View targetView = targetViewHolder.itemView;

            int startDelay = 0;
            final long currTime = System.currentTimeMillis();

            //To keep animation synchronized, I take care of
            //new start animation time and its delay
            if (currTime < nextAnimationStartTime + ANIMATION_DELAY_INTERVAL) {
                // E.g. a last start at 1000 ms and this bind at 1020 ms give a 30 ms delay and a
                // new start of 1050; a bind at 1200 ms gets no delay.
                startDelay = (int) (nextAnimationStartTime + ANIMATION_DELAY_INTERVAL - currTime);
            }
            nextAnimationStartTime = currTime + startDelay;

            // The view is first moved 500 px away in the chosen direction; the posted runnable
            // later animates it back to 0 with alpha 1.
            switch (animationDirection) {
                case UpFromBottom:
                    targetView.setTranslationY(500);
                    break;
                case DownFromTop:
                    targetView.setTranslationY(-500);
                    break;
                case InFromLeft:
                    targetView.setTranslationX(-500);
                    break;
                case InFromRight:
                    targetView.setTranslationX(500);
                    break;
            }

            // Posting on the main-looper handler holds the start back by startDelay ms while the
            // view already sits offset.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (animationDirection) {
                        case UpFromBottom:
                        case DownFromTop:
                            targetView.animate().alpha(1.0f).translationY(0).setDuration(duration);
                            break;
                        case InFromLeft:
                        case InFromRight:
                            targetView.animate().alpha(1.0f).translationX(0).setDuration(duration);
                            break;
                    }
                    targetView.animate().setInterpolator(new LinearOutSlowInInterpolator());
                    targetView.animate().start();
                }
            }, startDelay);

            // Recording the position keeps positions that were already animated from animating
            // again when scrolled back into view.
            lastAnimatedPosition = position;
        }
    }

    /**
     * Writes every cached header into the baseHeader column of its note in one batch, then empties
     * the cache. locked is set on the main thread before the write, and the cache is emptied and
     * locked cleared there after it.
     */
    private class SavetoBase extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            locked = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The main thread replaces the map rather than changing it, so this one stays whole.
            HashMap<Long, Spannable> cache = headers;
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (long id : cache.keySet()) {
                ContentValues values = new ContentValues();
                // Only the span's plain text is stored, so styling is dropped; the target column
                // is the one chosen by the last bind outside filtering.
                values.put(baseHeader, cache.get(id).toString());
                operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(NotesContract.Notes.CONTENT_URI, id)).withValues(values).build());
            }
            // A failed batch is only logged; onPostExecute still empties the cache, so those
            // headers are lost.
            try {
                MyApp.getContext().getContentResolver().applyBatch(NotesContract.AUTHORITY, operations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            clearCache();
            locked = false;
        }
    }

    /**
     * Returns empty text when date display is off. Otherwise it formats the time for a note from
     * today, a short date without year within the current year, and a full short date for other
     * years, with a space on each side.
     */
    private String getSmartDate(long note_date) {
        String date;
        if (!MyApp.sDateShow) {
            date = "";
        } else {
            Calendar d1 = Calendar.getInstance();
            d1.setTimeInMillis(note_date);
            DateFormat df;
            Calendar d2 = Calendar.getInstance();

            if (equalByDate(d1, d2)) {
                df = DateFormat.getTimeInstance(DateFormat.SHORT);
            } else if (isSameYear(d1, Calendar.getInstance())) {
                df = getMediumDateInstanceWithoutYears();
            } else {
                df = DateFormat.getDateInstance(DateFormat.SHORT);
            }
            date = " " + df.format(note_date) + " ";
        }
        return date;
    }

    private boolean isSameYear(Calendar cal1, Calendar cal2) {
        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        return year1 == year2;
    }

    /**
     * Compares calendar day, month and year in the default time zone, so the time of day is
     * ignored.
     */
    private boolean equalByDate(Calendar cal1, Calendar cal2) {
        int day1 = cal1.get(Calendar.DAY_OF_MONTH);
        int day2 = cal2.get(Calendar.DAY_OF_MONTH);
        int month1 = cal1.get(Calendar.MONTH);
        int month2 = cal2.get(Calendar.MONTH);
        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        return year1 == year2 && month1 == month2 && day1 == day2;
    }

    /**
     * Rows bind only after this is given a width of at least 1; before that onBindViewHolder
     * returns early.
     */
    public void setNoteTextViewWidth(float noteTextViewWidth) {
        mNoteTextViewWidth = noteTextViewWidth;
    }

    @Override
    public void onFragmentPause() {
        if (!MyApp.isFiltering) {
            new SavetoBase().execute();
        }
    }

    @Override
    public void clearCache() {
        // A fresh map is assigned instead of clearing the old one, which a running SavetoBase may
        // still be reading.
        headers = new HashMap<>(CACHE + 1);
    }


    /**
     * Holds the card, note text and selection overlay of one row and reports clicks by adapter
     * position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        final TextView noteTextView;
        final View selectedOverlay;
        private final CardView layout;
        private final ClickListener listener;

        public ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            layout = (CardView) itemView.findViewById(R.id.cardView);
            noteTextView = (TextView) itemView.findViewById(R.id.note);
            // Text size is the preview font setting plus 12, in setTextSize's default scaled-pixel
            // unit.
            noteTextView.setTextSize(MyApp.sPreviewFontSize + 12);
            ViewTreeObserver viewTreeObserver = noteTextView.getViewTreeObserver();
            // The listener removes itself on the first global layout, using the older removal
            // method before Jelly Bean.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        noteTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        noteTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setBackgroundColor(int color) {
            layout.setCardBackgroundColor(color);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Only the two-argument onItemClicked is called from here.
                listener.onItemClicked(getPosition(), v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The long click is consumed only when a listener exists and returns true.
            return listener != null && listener.onItemLongClicked(getPosition());
        }

        public interface ClickListener {
            /**
             * Called when the view is clicked.
             *
             * @param position int: position of the selected item
             */
            void onItemClicked(int position);

            void onItemClicked(int position, View v);

            /**
             * Called when the view is long clicked.
             *
             * @param position int: position of the selected item
             */
            boolean onItemLongClicked(int position);
        }
    }
}
