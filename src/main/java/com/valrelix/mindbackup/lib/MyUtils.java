package com.valrelix.mindbackup.lib;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.valrelix.mindbackup.MyApp;
import com.valrelix.mindbackup.Note;
import com.valrelix.mindbackup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for paths of the notes, their files, tags and log output.
 */
public class MyUtils {

	/** A tag is '#' followed by letters, digits or '_', e.g. "#work". */
	private static final Pattern TAG_PATTERN = Pattern.compile("#[\\p{L}\\p{N}_]+");

	/** Characters that may not stand in a file name. */
	private static final String BAD_NAME_CHARS = "[\\\\/:*?\"<>|\\p{Cntrl}]";

	public static void myLog(Object... parts) {
		Log.d(MyApp.LOG_TAG, TextUtils.join(" ", parts));
	}

	public static void printError(String message) {
		Log.e(MyApp.LOG_TAG, message);
	}

	public static String getStrRes(int res) {
		return MyApp.getContext().getResources().getString(res);
	}

	public static String getApplicationName() {
		Context context = MyApp.getContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static boolean isLetter(char ch) {
		return Character.isLetter(ch);
	}

	/** "NULL", the stored form of no subfolder, and null become "". */
	public static String getNotNullSub(String subfolders) {
		return subfolders == null || subfolders.equals("NULL") ? "" : subfolders;
	}

	public static String getDirNormalized(String subfolders) {
		return getNotNullSub(subfolders);
	}

	/** "main/Work/Sub" gives "main". */
	public static String getMainFolderName(String folders) {
		int slash = folders.indexOf('/');
		return slash < 0 ? folders : folders.substring(0, slash);
	}

	/** "main" and "main/Work/Sub" give "Work/Sub". */
	public static String getSubfolders(String folderName, String folders) {
		return folders.length() > folderName.length() ? folders.substring(folderName.length() + 1) : "";
	}

	public static String getFullDirPath(String appDir, String folderName, String subfolders) {
		return appDir + "/" + folderName + (TextUtils.isEmpty(subfolders) ? "" : "/" + subfolders);
	}

	/** Path relative to the app dir, e.g. "main/Work/a.txt". */
	public static String getShortPath(String folderName, String subfolders, String fileName) {
		return folderName + (TextUtils.isEmpty(subfolders) ? "" : "/" + subfolders) + "/" + fileName;
	}

	/** The same as getShortPath for values read from a database of version 1. */
	public static String getShortPathAdapted(String folderName, String subfolders, String fileName) {
		return getShortPath(folderName, getDirNormalized(subfolders), fileName);
	}

	/**
	 * Path of the note in the cursor's current row relative to the app dir, read with the
	 * MyApp.id* indexes.
	 */
	public static String getShortPath(Cursor cursor) {
		return getShortPath(cursor.getString(MyApp.idFolderName),
				getNotNullSub(cursor.getString(MyApp.idSubfolders)), cursor.getString(MyApp.idFileName));
	}

	/** Full path of the note in the cursor's current row. */
	public static String getFullPath(Cursor cursor) {
		return MyApp.sAppDir + "/" + getShortPath(cursor);
	}

	/**
	 * Deletes the file or folder at from (when to is null) or moves it to to. Both may be full
	 * paths or paths relative to the app dir.
	 */
	public static boolean deleteOrMoveFileShort(String from, String to) {
		File file = new File(toFullPath(from));
		if (to == null) {
			return deleteRecursively(file);
		}
		File dest = new File(toFullPath(to));
		dest.getParentFile().mkdirs();
		return file.renameTo(dest);
	}

	private static String toFullPath(String path) {
		return path.startsWith(MyApp.sAppDir + "/") ? path : MyApp.sAppDir + "/" + path;
	}

	private static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		return file.delete();
	}

	/**
	 * Folders and the files whose names end with ext (any case) below dir, each folder before
	 * its contents.
	 */
	public static List<File> getListOfFilesAndDirs(File dir, String ext) {
		List<File> result = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files == null) {
			return result;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				result.add(file);
				result.addAll(getListOfFilesAndDirs(file, ext));
			} else if (file.getName().toLowerCase().endsWith(ext.toLowerCase())) {
				result.add(file);
			}
		}
		return result;
	}

	/** The folders and notes of main/ and trash/ below appDir, each folder before its contents. */
	public static List<File> getListOfNotesAndDirs(String appDir) {
		List<File> result = new ArrayList<>();
		for (String dirName : MyApp.DIR_NAMES) {
			result.addAll(getListOfFilesAndDirs(new File(appDir, dirName), MyApp.NOTE_EXT));
		}
		return result;
	}

	/** Returns path, or when a file stands there the first free "name_N.ext" beside it. */
	public static String changePathIfNeeded(String path) {
		if (!new File(path).isFile()) {
			return path;
		}
		int dot = path.lastIndexOf('.');
		if (dot < path.lastIndexOf('/')) {
			dot = path.length();
		}
		String newPath;
		int n = 1;
		do {
			newPath = path.substring(0, dot) + "_" + n++ + path.substring(dot);
		} while (new File(newPath).exists());
		return newPath;
	}

	/** The first words of the note's first line that has any, fit for a file name. */
	public static String genNoteName(String note) {
		for (String line : note.split("\n")) {
			String[] words = line.replaceAll(BAD_NAME_CHARS, " ").trim().split(MyApp.WHITESPACE);
			String name = TextUtils.join(" ",
					Arrays.copyOf(words, Math.min(words.length, MyApp.sMaxWordsInTitle)));
			if (name.length() > 0) {
				return name.length() > MyApp.MAX_FILE_NAME_LENGTH
						? name.substring(0, MyApp.MAX_FILE_NAME_LENGTH).trim() : name;
			}
		}
		return "";
	}

	public static String genNotePath(String dirPath, String note) {
		return changePathIfNeeded(dirPath + "/" + genNoteName(note) + MyApp.NOTE_EXT);
	}

	/** Writes text as UTF-8 to path, making its folders; date, when given, is its new time. */
	public static File saveTextToPath(String text, String path, Long date) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			writer.write(text);
			writer.close();
			if (date != null) {
				file.setLastModified(date);
			}
		} catch (IOException e) {
			printError("File writing error: " + path);
		}
		return file;
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
	}

	public static StringBuilder getWordFromNote(CharSequence note) {
		String[] words = note.toString().trim().split(MyApp.WHITESPACE, 2);
		return new StringBuilder(words[0]);
	}

	public static HashSet<String> getTags(String note) {
		HashSet<String> tags = new HashSet<>();
		Matcher matcher = TAG_PATTERN.matcher(note);
		while (matcher.find()) {
			tags.add(matcher.group());
		}
		return tags;
	}

	/**
	 * The card's header with its leading date in the primary colour and each word of the query
	 * highlighted.
	 */
	public static Spannable getTextSpan(String header, Note note, String dateString, String query) {
		Spannable span = new SpannableString(header);
		Context context = MyApp.getContext();
		if (MyApp.sDateShow && dateString.length() > 0 && header.startsWith(dateString)) {
			span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)),
					0, dateString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		String lowerHeader = header.toLowerCase();
		for (String word : query.split(MyApp.WHITESPACE)) {
			if (word.isEmpty()) continue;
			int start = lowerHeader.indexOf(word);
			while (start >= 0) {
				span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.selectFgColor)),
						start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, R.color.selectBgColor)),
						start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = lowerHeader.indexOf(word, start + word.length());
			}
		}
		return span;
	}
}
