/*
 * Holds the app's process-wide state in static fields: fixed names, limits and delimiters,
 * settings read from shared preferences, the Dropbox client, and the analytics tracker. When the
 * process starts, the platform runs onCreate once. It sets the debug and no-internet flags from
 * build values, starts crash reporting for non-debug builds, keeps the context, loads the font
 * size names and calls initPrefs. It then builds the Dropbox session from the stored token and
 * measures screen density. Static fields read before onCreate still hold their defaults, and
 * derived paths stay at the default directory until initPrefs runs.
 */
package com.valrelix.mindbackup;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.valrelix.mindbackup.lib.MyUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA reads this annotation to show a dialog built from these string resources after a crash, but
 * only once ACRA.init has run, which onCreate does for non-debug builds alone.
 */
@ReportsCrashes(mailTo = "crash-reports@app.example", mode = ReportingInteractionMode.DIALOG,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resDialogText = R.string.crash_dialog_text,
        resDialogTitle = R.string.crash_dialog_title,
        resToastText = R.string.crash_toast_text
)
public class MyApp extends Application {

    /**
     * Stays null until onCreate builds it.
     */
    public static DropboxAPI<AndroidAuthSession> sApi;

    public static final String LOG_TAG = "aaa";

    /**
     * Set in onCreate to the pixel count of one dip, which is the display density factor, e.g. 3.0
     * on a 480 dpi screen (480 / 160).
     */
    public static float PIXELS_PER_DIP;

    private static final String DEL_FILE_NAME = ".deleted";
    private static final String REV_FILE_NAME = ".revisions";
    public static final String APP_DIR_PREF_NAME = "APP_DIR";
    public static final String INBOX_DIR_PREF_NAME = "INBOX_DIR";
    public static final String LIST_ANTIMATION_PREF_NAME = "LIST_ANIMATION_ENABLED";
    public static final String SWIPE_DELETING_PREF_NAME = "SWIPE_DELETING_ENABLED";
    public static final String DATE_SHOW_PREF_NAME = "DATE_SHOW_ENABLED";
    public static final long CANCEL_DELAY = 4000;
    /**
     * Regex form of DELIMETER for String.split: each pipe is escaped so "a|||b" splits into "a"
     * and "b"; an unescaped pipe would be regex alternation.
     */
    public static final String READ_DELIMETER = "\\|\\|\\|";
    public static final int MAX_FILE_NAME_LENGTH = 64;
    public static final int MAX_SHARE_COUNT = 100;
    public static final int MAX_MOVE_COUNT = 100;
    public static final int MAX_INFO_COUNT = 50;

    public static int sNoteFontSize;
    public static int sPreviewFontSize;
    public static int sCardLinesCount;

    public static boolean sIsTagging = false;
    public static String sOldAppDir;

    public static final int DEFAULT_PREVIEW_FONT_SIZE = 3;
    public static final int DEFAULT_CARD_LINES_COUNT = 5;
    public static final int DEFAULT_NOTE_FONT_SIZE = 2;

    public static final String AFTER_SHARE_NAME = "AFTER_SHARE";
    public static final String AFTER_CHANGE_APP_DIR = "APP_DIR_CHANGED";

    public static final String[] PREF_STRINGS = {"pref_preview_num_lines", "pref_list_font_size", "pref_note_font_size"};
    public static final String BACKUP_DIR = "backup";

    public static final String DELIMETER = "|||";
    public static final String WHITESPACE = "\\s+";
    public static final char DOTS = '\u2026';
    public static final char HYTHEN = '\u2010';
    public static final int REFRESH_LIST_VIEW = 0;
    public static final int REFRESH_LIST = 1;
    public static final int REFRESH_NOTE_VIEW = 2;
    public static final int REFRESH_NONE = -1;

    public static final String[] DIR_NAMES = {"main", "trash"};
    public static final String BACKUP_EXT = ".zip";
    public static final String NOTE_EXT = ".txt";
    public static String DEL_FILE_PATH;
    public static String REV_PATH;
    public static final String EMAIL = "EMAIL";
    public static final String LINE_BREAK = System.getProperty("line.separator");
    /**
     * Put at the front of the sort order so rows with IS_DIR set come before the rest; the default
     * sSortOrder becomes "IS_DIR DESC, DATE DESC".
     */
    public static final String SORT_FIRST = "IS_DIR DESC, ";
    public static final String SORT_PREF_NAME = "SORT";
    public static final String DROPBOX_DIR_PREF_NAME = "DROPBOX_DIR";
    public static final String DROPBOX_DEFAULT_DIR = "mind backup";
    public static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    public static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    public static final String ACCESS_PIN_NAME = "PIN";

    public static boolean DEBUG = false;

    public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    public static final boolean USE_OAUTH1 = false;

    public static final int STATUS_NOT_CHANGED = 0;
    public static final int STATUS_CHANGED = 1;
    public static final int STATUS_DELETED = 2;
    /**
     * The first two positions match the indexes of DIR_NAMES: 0 is "main" and 1 is "trash".
     */
    public static final int mainPos = 0;
    public static final int trashPos = 1;
    public static final int backupPos = 2;
    public static final int restorePos = 3;
    public static final int setpassPos = 4;
    public static final int evaluatePos = 5;
    public static final int supportPos = 6;
    public static final int aboutPos = 7;
    public static final int settingsPos = 8;
    /**
     * Only id_, idAdapter and idDeleted start at -1; the other int fields here start at Java's
     * default of 0.
     */
    public static int id_ = -1;
    public static int idAdapter = -1;
    public static int idDate;
    public static int idDateAdapter;
    public static int idDeleted = -1;
    public static int idFolderName;
    public static int idChangedSinceRevision;
    public static int idNote;
    public static int idNoteAdapter;
    public static int idFileName;
    public static int idFileNameAdapter;
    public static int idLandHeader;
    public static int idLandHeaderAdapter;
    public static int idHeader;
    public static int idSubfolders;
    public static int idHeaderAdapter;
    public static int idRevision;
    public static int idIsDirAdapter;
    public static int idIsDir;
    public static String sCurNavDir;
    public static boolean unlocked;
    public static String sPin;
    public static String sInboxDir = "Inbox";
    public static boolean sEditMode;
    public static boolean sIsRefreshing = true;
    public static boolean sIsTrashFirstTime = true;
    public static boolean sIsListAnimationEnabled;
    public static boolean sIsSwipeDeletingEnabled;
    public static boolean sDateShow;
    private static Context sContext;
    public static Thread updateNotes;
    public static HashMap<String, Fragment> fragMap;
    public static HashMap<String, StoreItem> sStoreMap;
    public static SQLiteOpenHelper dbHelper;
    public static String sSortOrder = SORT_FIRST + "DATE DESC";
    /**
     * Default of the external storage root plus "/mind backup"; initPrefs replaces it with the
     * stored APP_DIR value when one exists.
     */
    public static String sAppDir = Environment.getExternalStorageDirectory().getPath() + "/" + DROPBOX_DEFAULT_DIR;
    public static String DROPBOX_DIR = DROPBOX_DEFAULT_DIR;
    public static ArrayList<TagItem> sTagItems = new ArrayList<TagItem>();
    public static int sTagId = 0;
    public static String sCurTag = "";
    public static int sMaxWordsInTitle = 4;
    public static boolean isFiltering;

    public static String[] fontSizes;

    static {
        // Static initializers run in textual order, so sAppDir still holds its default here.
        // initPrefs sets both paths again from the stored sAppDir.
        DEL_FILE_PATH = sAppDir + "/" + DIR_NAMES[0] + "/" + DEL_FILE_NAME;
        REV_PATH = sAppDir + "/" + DIR_NAMES[0] + "/" + REV_FILE_NAME;
    }

    /**
     * Creates the tracker on the first call from the global_tracker config and returns the same
     * one afterwards; synchronized so two threads calling it first cannot each create one.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);

        }
        return mTracker;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * Kills this process at once, so no activity teardown callbacks run and all static state here
     * is lost.
     */
    public static void finishApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static SQLiteOpenHelper getDbHelper() {
        return dbHelper;
    }

    public static void setDbHelper(SQLiteOpenHelper helper) {
        dbHelper = helper;
    }

    private Tracker mTracker;

    @Override
    public void onCreate() {

        super.onCreate();

        // True only for a build type of exactly "debug"; any other type turns crash reporting on
        // below.
        DEBUG = BuildConfig.BUILD_TYPE.equals("debug");

        MyUtils.myLog("build type: " + BuildConfig.BUILD_TYPE);

        // Marks the "local" flavor as having no internet.
        VersionConstants.NO_INTERNET = BuildConfig.FLAVOR.equals("local");

        MyUtils.myLog("flavor type: " + BuildConfig.FLAVOR);

        if (!DEBUG) {
            ACRA.init(this);
        }
        sContext = this;
        // The null check keeps any map that already exists in this process instead of replacing
        // it.
        if (fragMap == null) {
            fragMap = new HashMap<String, Fragment>();
        }
        // Loaded before initPrefs so the font size names are ready once the stored font size
        // indexes are read.
        fontSizes = getResources().getStringArray(R.array.fontSizeNames);
        // Must run before the Dropbox setup and before anything uses sAppDir or the paths derived
        // from it.
        initPrefs();
        // The session is linked when a token was stored at the last sign-in.
        AndroidAuthSession session = new AndroidAuthSession(APP_KEY, APP_SECRET);
        // The token is read from the preference stored under ACCESS_SECRET_NAME.
        session.setOAuth2AccessToken(PreferenceManager.getDefaultSharedPreferences(this)
                .getString(ACCESS_SECRET_NAME, null));
        sApi = new DropboxAPI<AndroidAuthSession>(session);
        PIXELS_PER_DIP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    }

    /**
     * Public so it can be called again to reload every static setting, e.g. after preferences
     * change. With readAgain false, setDefaultValues writes the XML defaults only the first time
     * it runs, so later calls keep the user's choices.
     */
    public void initPrefs() {
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // List preferences store numbers as strings. A non-numeric value throws
        // NumberFormatException here. The fallbacks are the DEFAULT_ constants.
        sCardLinesCount = Integer.parseInt(sharedPref.getString(PREF_STRINGS[0], String.valueOf(DEFAULT_CARD_LINES_COUNT)));
        sPreviewFontSize = Integer.parseInt(sharedPref.getString(PREF_STRINGS[1], String.valueOf(DEFAULT_PREVIEW_FONT_SIZE)));
        sNoteFontSize = Integer.parseInt(sharedPref.getString(PREF_STRINGS[2], String.valueOf(DEFAULT_NOTE_FONT_SIZE)));
        // A missing key keeps the current sAppDir, which is the external-storage default on the
        // first load.
        sAppDir = sharedPref.getString(APP_DIR_PREF_NAME, sAppDir);
        // Rebuilt from the loaded directory, e.g. an sAppDir of "/sdcard/notes" gives
        // "/sdcard/notes/main/.deleted" and "/sdcard/notes/main/.revisions".
        DEL_FILE_PATH = sAppDir + "/" + DIR_NAMES[0] + "/" + DEL_FILE_NAME;
        REV_PATH = sAppDir + "/" + DIR_NAMES[0] + "/" + REV_FILE_NAME;
        sInboxDir = sharedPref.getString(INBOX_DIR_PREF_NAME, sInboxDir);
        sSortOrder = sharedPref.getString(SORT_PREF_NAME, sSortOrder);
        // These three switches default to true when never stored.
        sIsListAnimationEnabled = sharedPref.getBoolean(LIST_ANTIMATION_PREF_NAME, true);
        sIsSwipeDeletingEnabled = sharedPref.getBoolean(SWIPE_DELETING_PREF_NAME, true);
        sDateShow = sharedPref.getBoolean(DATE_SHOW_PREF_NAME, true);
        // A missing key keeps the current value, which starts as "mind backup".
        DROPBOX_DIR = sharedPref.getString(DROPBOX_DIR_PREF_NAME, DROPBOX_DIR);
    }
}
