/*
 * Holds one note's text, a lowercase copy, its date, file path and a per-process id, and lays the
 * text out as a card header that fits a measured view width. getHeaderSpanned sets the Paint and
 * right margin, then getHeader returns a cached header or builds one: shortNote when the text
 * looks small enough to fit whole, otherwise getTrimmedHeader, which wraps, hyphenates and
 * ellipsizes, and for a search query hands off to makeQueryHeader to swap trailing lines for match
 * snippets. Results are cached in mHeader or mQueryHeader, which genTitle later reads, so a header
 * must be built before a title. Notes sort newest first.
 */
package com.valrelix.mindbackup;

import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.TextUtils;

import com.valrelix.mindbackup.lib.MyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Note implements Comparable<Note>{
    private String mNote;
    /**
     * Kept in step with mNote by the constructor and setNote; makeQueryHeader searches this copy
     * for matches.
     */
    private String mNoteLowerCase;
    /**
     * Cached header for the empty query; null means it must be rebuilt.
     */
    private String mHeader;
    /**
     * Cached header for the query held in mOldQuery at the width held in mOldTextViewWidth.
     */
    private String mQueryHeader;
    private String mTitle;
    private final long mId;
    private long mDate;
    private String revision;
    private CharSequence mQuery;
    private String mOldQuery = "";
    private String mFileAbsolutePath;
    private String mFileName;
    private Paint mPaint;
    private float mTextViewWidth;
    /**
     * Width of one "w" in mPaint, left free at the right of every line as a margin.
     */
    private float mLetterLength;
    /**
     * Starts at -1 so the first width comparison in getHeader does not match.
     */
    private float mOldTextViewWidth = -1;
    private boolean changedSinceRev;
    /**
     * Set by getHeaderSpanned; tells genTitle which cached header to read.
     */
    private boolean isQueried = false;
    private boolean mIsDir;
    /**
     * Shared by all notes; each construction takes the next value, so ids differ within one
     * process run.
     */
    private static int sCounterId;


    public Note(long date, String note, String absolutePath, boolean isDir) {
        mDate = date;
        mNote = note;
        mIsDir = isDir;
        mNoteLowerCase = mNote.toLowerCase();
        mFileAbsolutePath = absolutePath;
        // Needs mFileAbsolutePath set first, since genFileName reads it.
        mFileName = genFileName();
        mId = generateId();
    }

    public boolean isChangedSinceRev() {
        return changedSinceRev;
    }

    public void setChangedSinceRev(boolean changedSinceRev) {
        this.changedSinceRev = changedSinceRev;
    }



    public String getFileName() {
        return mFileName;
    }

    public long getId() {
        return mId;
    }

    public long getDate(){
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public CharSequence getQuery() {
        return mQuery;
    }

    public void setQuery(CharSequence query) {
        mQuery = query;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
        // Cached headers are not cleared here; setHeadersNull does that.
        mNoteLowerCase = mNote.toLowerCase();
    }

    public void setHeadersNull(){
        mHeader = null;
        mQueryHeader = null;
        mTitle = null;
    }

    public void setTextViewWidth(float textViewWidth) {
        mTextViewWidth = textViewWidth;
    }

    private long generateId() {
        return sCounterId++;
    }

    public String getFileAbsolutePath() {
        return mFileAbsolutePath;
    }

    public void setFileAbsolutePath(String fileAbsolutePath) {
        mFileAbsolutePath = fileAbsolutePath;
        mFileName = genFileName();
    }

    private String genFileName(){
        // With no '/', ind is -1 and the whole path is returned: "a.txt" stays "a.txt", while
        // "/x/a.txt" gives "a.txt".
        int ind = mFileAbsolutePath.lastIndexOf('/');
        return mFileAbsolutePath.substring(ind + 1, mFileAbsolutePath.length());
    }

    public void setPaint(Paint paint){
        mPaint = paint;
    }

    /**
     * Returns the spanned header for the given query
     */
    public Spannable getHeaderSpanned(CharSequence query, Paint paint, String dateString){
        // Empty text yields no header at all.
        if (mNote.length() == 0) return null;
        String q;
        mPaint = paint;
        mLetterLength = mPaint.measureText("w");
        if (!TextUtils.isEmpty(query)) {
            isQueried = true;
            q = query.toString().toLowerCase();
        } else {
            isQueried = false;
            q = "";
        }
        String date = "";
        if (MyApp.sDateShow){
            // The date prefix is used only when enabled; the first header line is then narrowed by
            // its width.
            date = dateString + " ";
        }
        String header = getHeader(q, date);

        // Receives the raw dateString, not the padded prefix.
        return MyUtils.getTextSpan(header, this, dateString, q);
    }

    /**
     * Replaces the tail of a full header with up to noteLinesCount - 1 snippet lines around
     * matches of the whole query, then of each of its words. Lines kept from the head plus
     * snippets add up to noteLinesCount: with 3 card lines and one match, the first 2 header lines
     * stay and 1 snippet follows; with two matches, 1 line and 2 snippets.
     */
    private StringBuilder makeQueryHeader(String query, StringBuilder fullHeaderBuilder) {
        int noteLinesCount = MyApp.sCardLinesCount;
        // A single-line card still gets room for one header line and one snippet.
        if(noteLinesCount == 1) noteLinesCount++;
        StringBuilder headerBuilder = new StringBuilder();
        StringBuilder[] lines = new StringBuilder[noteLinesCount - 1];
        String[] querySeparated = query.toLowerCase().split("\\s+");
        ArrayList<String> allQueries = new ArrayList<>();
        allQueries.add(query.toLowerCase());
        // Single words are searched only for multi-word queries, after the full phrase, so phrase
        // matches fill lines first.
        if(querySeparated.length > 1){
            Collections.addAll(allQueries, querySeparated);
        }
        int index, countLines = 0;
        int start = 0;
        // Positions already turned into snippets, so a word starting where the phrase matched is
        // not shown twice.
        HashSet<Integer> indexSet = new HashSet<>();
        int pos;
        for (String que : allQueries){
            start = 0;
            index = getNextIndex(indexSet, que, start);
            while (countLines < noteLinesCount - 1 && index >= 0){
                lines[countLines] = makeQueryLine(index + que.length()/2);
                start = index + que.length();
                index = getNextIndex(indexSet, que, start);
                countLines++;
            }
        }
        pos = 0;
        for(int i = 0; i < noteLinesCount - countLines; i++){
            // Each pass moves just past the next newline, leaving pos after the (noteLinesCount -
            // countLines)th one.
            pos = fullHeaderBuilder.indexOf("\n", pos) + 1;
        }
        headerBuilder.append(fullHeaderBuilder.substring(0, pos));
        for(int i = 0; i < countLines - 1; i++){
            headerBuilder.append(lines[i]).append('\n');
        }
        if(countLines > 0){
            headerBuilder.append(lines[countLines - 1]);
        }
        return headerBuilder;
    }

    /**
     * Returns the first index at or after start where que occurs in the lowercase text and that is
     * not yet in indexSet, and records it there; -1 when none is left. Each retry moves the search
     * start one further, so a used index is eventually passed over.
     */
    private int getNextIndex(Set<Integer> indexSet, String que, int start){
        int index;
        do {
             index = mNoteLowerCase.indexOf(que, start);
            start++;
        }
        while (indexSet.contains(index));
        if(index >= 0){
            indexSet.add(index);
        }
        return index;
    }

    /**
     * Builds a one-line snippet "…text…" centred on pos, taking characters alternately from the
     * right (from pos + 1) and the left (from pos) and inserting them between the two ellipses
     * until the line no longer fits. Line-break characters show as '|'.
     */
    private StringBuilder makeQueryLine(int pos){
        StringBuilder line = new StringBuilder();
        line.append('…').append('…');
        boolean right = true;
        char ch;
        int insertPos = 1, insertPos2 = 1, getPos = pos, getPos2 = pos + 1;
        while (isShort(line.toString())){
            if(right){
                if(getPos2 < mNote.length()) {
                    ch = mNote.charAt(getPos2);
                    if (MyApp.LINE_BREAK.equals("" + ch)) ch = '|';
                    line.insert(insertPos2, ch);
                    getPos2++;
                    insertPos2++;
                }
            } else {
                if(getPos >= 0 ) {
                    ch = mNote.charAt(getPos);
                    if (MyApp.LINE_BREAK.equals("" + ch)) ch = '|';
                    line.insert(insertPos, ch);
                    getPos--;
                    // A left insert shifts the right insertion point along by one.
                    insertPos2++;
                }
            }
            right = !right;

        }
        // The last insert made the line too wide, so it is removed: after a right insert right is
        // false and that character sits at insertPos2 - 1; after a left insert it sits at
        // insertPos.
        if(!right){
            line.deleteCharAt(insertPos2 - 1);
        } else {
            line.deleteCharAt(insertPos);
        }

        return line;
    }


    /**
     * Returns how many leading characters of s fit in the view width less the margin and an
     * optional correction, such as the date width on the first line. The binary search keeps the
     * prefix of length start fitting and that of length end not fitting; e.g. width 200, margin 10
     * and corr 0 give a limit of 190 and the longest prefix measuring under 190.
     */
    private int getMaxIndex(String s, float... correction) {
        if(s.length() == 0) return 0;
        int start;
        int end;
        float corr = 0;
        if (correction.length == 1) corr = correction[0];
        if(mPaint.measureText(s) < mTextViewWidth - mLetterLength - corr) return s.length();
        start = 0;
        end = s.length();
        float centerWidth;
        int center;
        while (start + 1 != end) {
            center = start + (end - start) / 2;
            centerWidth = mPaint.measureText(s, 0, center) ;
            if (centerWidth < mTextViewWidth - mLetterLength - corr) {
                start = center;
            } else {
                end = center;
            }
        }
        return start;
    }

    public String getHeader() {
        return mHeader;
    }

    public void setHeader(String header) {
        mHeader = header;
    }

    /**
     * Returns the header for the given query, cached when possible
     */
    public String getHeader(String query, String dateString) {
        // For an empty query a non-null mHeader is enough for a hit; a query hit also needs the
        // same query and view width.
        if(query.length() == 0) {
            if(mHeader != null){
                return mHeader;
            }
        } else {
            if (mQueryHeader != null && mOldQuery.equals(query) && mOldTextViewWidth == mTextViewWidth) {
                return mQueryHeader;
            }
        }

        // Recorded before building so the next call can compare against it.
        mOldTextViewWidth = mTextViewWidth;
        if(query.length() > 0) {
            mOldQuery = query;
            // shortNote returns null when the text does not fit after all, falling through to the
            // full wrapping path.
            if (isApproxSmall()) {
                mQueryHeader = shortNote(dateString);
                if (mQueryHeader != null) {
                    return mQueryHeader;
                }
            }
        } else {
            if (isApproxSmall()){
                mHeader = shortNote(dateString);
                if (mHeader != null){
                    return mHeader;
                }
            }
        }
        // getTrimmedHeader stores its result in the caches itself.
        StringBuilder result = getTrimmedHeader(query, dateString);

        return result.toString();
    }


    private boolean isApproxSmall(){
        // Estimates capacity from the width of '_': 3 lines, width 300 and '_' 10 wide give 90
        // characters, so an 80-character note counts as small.
        float maxNoteChars = MyApp.sCardLinesCount * mTextViewWidth / mPaint.measureText("_");
        return (mNote.length() <= maxNoteChars);
    }

    /**
     * Lays out the whole note line by line, keeping its own newlines and skipping spaces at line
     * starts, each line cut at getMaxIndex; returns null if text remains after sCardLinesCount
     * lines.
     */
    private String shortNote(String dateString) {
        StringBuilder result = new StringBuilder(dateString);
        int end = 0;
        int begin = 0;
        int index = 0;
        int nLines = 0;
        int len;
        while (true) {
            // skip leading spaces of the line
            if (mNote.charAt(begin) == ' ') {
                begin++;
                index++;
                if (end < begin) {
                    end++;
                }
                if (begin != mNote.length()) {
                    continue;
                }
                index = begin;
            }
            if (index == mNote.length()) {
                break;
            }
            if (index == end) {
                while (end < mNote.length() && mNote.charAt(end) == '\n') {
                    end++;
                    index++;
                    begin++;
                }
                while (end < mNote.length() && mNote.charAt(end) != '\n') {
                    end++;
                }
            }
            if(nLines == 0) {
                // The first line also leaves room for the date prefix.
                index = begin + getMaxIndex(mNote.substring(begin, end), mPaint.measureText(dateString));
            } else {
                index = begin + getMaxIndex(mNote.substring(begin, end));
                result.append('\n');
            }
            result.append(mNote.substring(begin, index));
            // A cut inside a word: a fragment of at most two letters moves whole to the next line;
            // a longer one gets a hyphen, pulling one letter back first when only one letter would
            // be carried over.
            if(index > 0 && index < mNote.length() && MyUtils.isLetter(mNote.charAt(index - 1)) && MyUtils.isLetter(mNote.charAt(index))){
                len = getLettersCountToLeft(result, result.length() - 1);
                if(len <= 2){
                    for(int i = 0; i < len; i++){
                        result.deleteCharAt(result.length() - 1);
                        index--;
                    }
                } else {
                    len = getLettersCountToRight(mNote, index);
                    if(len == 1){
                        result.deleteCharAt(result.length() - 1);
                        index--;
                    }
                    result.append('‐');
                }
            }
            nLines++;
            begin = index;
            if (nLines >= MyApp.sCardLinesCount || index >= mNote.length())
                break;
        }
        // Null tells getHeader the note did not fit completely.
        if(index < mNote.length()) return null;
        return result.toString();
    }

    /**
     * Splits mNote into lines that fit the card width
     */
    private StringBuilder getTrimmedHeader(String query, String dateString) {
        // Walks the text one character at a time, collapsing whitespace runs into one space and
        // newline runs into one '|', and starts a new line in result whenever the part from previd
        // stops fitting.
        StringBuilder result = new StringBuilder(dateString);
        int nLines = 0;
        int previd = 0;
        int id = 0;
        // skip starts true so leading newlines are dropped.
        boolean skip = true;
        boolean space = true;
        int len = 0;
        int len2 = 0;
        int cardLines = MyApp.sCardLinesCount;
        // Matches makeQueryHeader, which needs at least two lines.
        if(query.length() > 0 && MyApp.sCardLinesCount == 1) cardLines++;
        char ch;
        do {
            ch = mNote.charAt(id);
            id++;
            if (ch == '\n') {
                if (skip) continue;
                skip = true;
                ch = '|';
            } else {
                skip = false;
                if (Character.isWhitespace(ch)) {
                    if (space) continue;
                    space = true;
                    ch = ' ';
                } else {
                    space = false;
                }
            }
            result.append(ch);
            if (!isShort(result.substring(previd, result.length()))) {
                // On the last line up to three characters, never past a newline, are dropped to
                // make room for the ellipsis.
                if (nLines + 1 == cardLines) {
                    int i = 0;
                    while (i < 3) {
                        if (result.charAt(result.length() - 1) == '\n') break;
                        result.deleteCharAt(result.length() - 1);
                        i++;
                    }
                    result.append('…');
                    break;
                }
                nLines++;
                // Same rule as in shortNote: a break inside a word moves a fragment of up to two
                // letters down whole, otherwise inserts a hyphen and a newline.
                if(MyUtils.isLetter(result.charAt(result.length() - 2)) && MyUtils.isLetter(ch)){
                    len = getLettersCountToLeft(result, result.length() - 2);
                    if(len <= 2){
                        // pos is the character before the fragment; a space or '|' there is
                        // removed so the previous line does not end with it. E.g. "go hom" with ch
                        // 'm' becomes "go\nhom".
                        int pos = result.length() - len - 2;
                        deleteTrailingBreak(result, pos);
                        result.insert(result.length() - len - 1, '\n');
                        previd = result.length() - len - 1;
                    } else {
                        int pos = result.length() - 1;
                        len2 = getLettersCountToRight(mNote, id - 1);
                        // ch ends its word, so the hyphen goes one letter earlier and two letters
                        // carry over.
                        if(len2 == 1){
                            pos--;
                        }
                        result.insert(pos, '‐');
                        result.insert(pos + 1, '\n');
                        // If the hyphen pushed the line past the width, one more letter is moved
                        // after the newline.
                        if(!isShort(result.substring(previd, pos + 2))){
                            ch = result.charAt(pos - 1);
                            result.deleteCharAt(pos - 1);
                            result.insert(pos + 1, ch);
                            pos--;
                        }
                        previd = pos + 2;
                    }
                } else {
                    // Plain break: a space or '|' before the overflowing character is dropped and
                    // that character starts the new line; if it is itself a space or '|' it is
                    // removed as well.
                    deleteTrailingBreak(result, result.length() - 2);
                    result.insert(result.length() - 1, "\n");
                    previd = result.length() - 1;
                    if(deleteTrailingBreak(result, result.length() - 1)) previd++;
                }
            }
        } while (nLines < cardLines && id < mNote.length());
        // Text left over means the header was truncated, and only then are query snippets built;
        // if everything fit, the same text fills both caches.
        if (id < mNote.length()) {
            if (query != null && query.length() > 0) {
                result = makeQueryHeader(query, result);
                mQueryHeader = result.toString();
            } else {
                mHeader = result.toString();
            }
        } else {
            mHeader = result.toString();
            mQueryHeader = result.toString();
        }
        return result;
    }

    /**
     * Removes the character at n if it is '|' or a space and reports whether it did.
     */
    private boolean deleteTrailingBreak(StringBuilder result, int n){
        boolean deleted;
        if(result.charAt(n) == '|'|| result.charAt(n) == ' '){
            result.deleteCharAt(n);
            deleted = true;
        } else {
            deleted = false;
        }
        return deleted;
    }

    /**
     * Fits when narrower than the view width minus the one-letter margin.
     */
    private boolean isShort(String s) {
        return mPaint.measureText(s) < mTextViewWidth - mLetterLength;
    }

    private boolean isShort1(String s) {
        return mPaint.measureText(s) < mTextViewWidth;
    }



    /**
     * Counts consecutive letters ending at pos and going left; 0 when pos is past the end.
     */
    private int getLettersCountToLeft(StringBuilder result, int pos) {
        if (pos >= result.length()) return 0;
        int counter = 0;
        while (pos - counter >= 0 && MyUtils.isLetter(result.charAt(pos - counter))){
            counter++;
        }
        return counter;
    }

    /**
     * Counts consecutive letters starting at pos and going right; 0 for a negative pos.
     */
    private int getLettersCountToRight(String result, int pos) {
        if (pos < 0) return 0;
        int counter = 0;
        while (pos + counter < result.length() && MyUtils.isLetter(result.charAt(pos + counter))){
            counter++;
        }
        return counter;
    }

    @Override
    public int compareTo(@NonNull Note another) {
        // Arguments are swapped so larger dates sort first: dates 9 and 5 order as 9, 5.
        return Long.compare(another.getDate(), this.mDate);
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Reads whichever cached header matches the last getHeaderSpanned call, so that call must come
     * first. A file's title comes from its first non-blank line; a directory's is the whole
     * header.
     */
    public void genTitle() {
        String head;
        if(isQueried){
            head = mQueryHeader;
        } else {
            head = mHeader;
        }
        // split treats LINE_BREAK as a regular expression.
        String[] lines = head.split(MyApp.LINE_BREAK);
        if (!mIsDir){
            for (String line : lines) {
                if (line.trim().length() > 0) {
                    setTitle(makeTitleFromLine(line));
                    return;
                }
            }
        } else
            setTitle(head);
    }

    /**
     * Copies line up to the first '|' or until the word count passes sMaxWordsInTitle; a word
     * starts at each non-space after a space or the line start. With a limit of 2, "one two three"
     * stops at the 't' of "three" and gives "one two ".
     */
    private String makeTitleFromLine(String line) {
        StringBuilder b = new StringBuilder();
        boolean space = true, lastWasSpace;
        int wordsInTitle = 0;
        char ch;
        for(int i = 0; i < line.length(); i++){
            ch = line.charAt(i);
            lastWasSpace = false;
            if(Character.isWhitespace(ch)) {
                lastWasSpace = true;
            } else {
                if(space){
                    wordsInTitle++;
                }
                space = false;
            }
            if(ch == '|' || wordsInTitle > MyApp.sMaxWordsInTitle) break;
            b.append(ch);
            space = lastWasSpace;
        }
        return b.toString();
    }

    public boolean isDir() {
        return mIsDir;
    }


}
