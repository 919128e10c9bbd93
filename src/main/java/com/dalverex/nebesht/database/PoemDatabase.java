/*
 * Serves poems from a prebuilt SQLite file whose text columns hold each char raised by 16, the way
 * shiftText encodes them. ensureDatabase and isDatabaseReady copy that file in and check it
 * against an MD5 hash and a version preference. Public query methods each open a readable
 * database, decode rows with unshiftText and close it again, while private helpers borrow a
 * database the caller already opened. Searches go the other way: the user's term is shifted with
 * shiftText so SQL GLOB compares it against stored text directly. The rest turns rows into Android
 * Spannables with alignment, justification, verse numbers, dividers, bookmark colors and
 * highlights, most fully in getNamePage, page by page.
 */
package com.dalverex.nebesht.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.Nebesht;
import com.dalverex.nebesht.R;
import com.dalverex.nebesht.SearchFragment;
import com.dalverex.nebesht.font.BitmapTextRenderer;
import com.dalverex.nebesht.font.FontCache;
import com.dalverex.nebesht.model.AlignedLine;
import com.dalverex.nebesht.model.SearchResult;
import com.dalverex.nebesht.model.Bookmark;
import com.dalverex.nebesht.model.DailyPoem;
import com.dalverex.nebesht.model.DataCounts;
import com.dalverex.nebesht.model.LineSegment;
import com.dalverex.nebesht.model.NameItem;
import com.dalverex.nebesht.model.NamedId;
import com.dalverex.nebesht.model.PoesyResult;
import com.dalverex.nebesht.model.PoetItem;
import com.dalverex.nebesht.model.OmenPair;
import com.dalverex.nebesht.model.SelectablePoet;
import com.dalverex.nebesht.model.NamePage;
import com.dalverex.nebesht.model.Title;
import com.dalverex.nebesht.util.CommonUtils;
import com.dalverex.nebesht.util.DatabaseCopier;
import com.dalverex.nebesht.util.FileHasher;
import com.dalverex.nebesht.util.TagSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PoemDatabase extends SQLiteOpenHelper {

    /**
     * A single space after shiftText, which is the form a space takes inside stored text; the SQL
     * built by the search methods uses it in REPLACE, in padding and as the GROUP_CONCAT
     * separator, so those act on stored characters without decoding them first.
     */
    private static final String spaceToken = shiftText(" ");
    /**
     * Divider string built on first use by appendDividerLine and then reused for the life of this
     * instance; an empty value means it has not been built yet.
     */
    private String separatorCache = "";
    /**
     * Absolute path of main.db in the app's database folder; isDatabaseReady opens this path
     * directly and deleteDbPath deletes it.
     */
    private final String dbPath;
    private final Context appContext;

    public PoemDatabase(Context context) {
        // Version 1 here agrees with the value importDatabase stores through setDbVersion and with
        // the checks in isDatabaseReady and ensureDatabase.
        super(context, "main.db", null, 1);
        appContext = context.getApplicationContext();
        dbPath = appContext.getDatabasePath("main.db").getPath();
    }
    /**
     * Left empty because the tables are never created here; the whole file comes from the copy
     * made by importDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }
    /**
     * No migration step; a database whose stored dbVersion is below 1 is deleted and copied again
     * by isDatabaseReady and ensureDatabase instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns -1 for null or empty text instead of measuring. Unlike wrapText and measureMaxWidth,
     * it sets the vazir typeface with no API-level check, and getNamePage measures its line widths
     * and the space width through it.
     */
    private float measureTextWidth(String text, float textSize){
        if (text == null || text.length() < 1) return -1;
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(FontCache.getFontById(appContext, R.font.vazir));
        return textPaint.measureText(text);
    }
    /**
     * The join goes through Lines, so a name that exists but has no lines gives -1 just like an
     * unknown id. The passed database is left open for the caller to close.
     */
    private long getTitleIdOfName(SQLiteDatabase db, long nameRecordId){
        long titleId;
        String query = "SELECT Title_id " +
                "FROM Lines " +
                "JOIN Names ON Lines.Name_id = Names.id " +
                "JOIN Titles ON Names.Title_id = Titles.id " +
                "WHERE Name_id = ? " +
                "LIMIT 1;";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(nameRecordId)});
        try {
            if (cursor.moveToFirst()){
                titleId = cursor.getLong(0);
            } else {
                titleId = -1;
            }
        } finally {
            if (cursor != null) {cursor.close();}
        }
        return titleId;
    }

    /**
     * Entry point for highlighting: null or blank source gives an empty builder, a blank keyword
     * returns source unchanged, and any exception returns source as it was given. A keyword
     * containing '-' always takes the regex path even when keepRegex is false; keepRegex is passed
     * on as ignoreSpaces and highlightTest as clearOld.
     */
    public static Spannable highlightMatches(Spannable source, String keyword, boolean highlightTest, boolean keepRegex){
        try {
            // 1- validate inputs and apply logic
            if (source == null || source.toString().trim().isEmpty()) return new SpannableStringBuilder("");
            if (keyword == null || keyword.trim().isEmpty()) return source;

            if (keepRegex || keyword.contains("-"))
                return highlightRegexMatches(source, keyword, highlightTest, keepRegex);
            else
                return highlightPlainMatches(source, keyword, highlightTest);

        } catch (Exception ignore){}
        return source;
    }
    /**
     * Case-sensitive literal search. When clearOld is set, old BackgroundColorSpans are removed
     * from the caller's source object itself before it is copied, so the caller's spannable
     * changes too.
     */
    private static Spannable highlightPlainMatches(Spannable source, String keyword, boolean clearOld){
        // 1- validate inputs
        if (source == null || source.toString().trim().isEmpty()) return null;
        if (keyword == null || keyword.trim().isEmpty()) return source;

        // 2- clear old highlights
        if (clearOld){
            BackgroundColorSpan[] existing = source.getSpans(0, source.length(), BackgroundColorSpan.class);
            for (BackgroundColorSpan span : existing){
                source.removeSpan(span);
            }
        }

        // 3- highlight some of source by keyword
        String text = source.toString();
        Spannable spannable = new SpannableStringBuilder(source);
        // start holds the first hit, and each pass searches again from start, so the first
        // iteration finds that same index once more before moving on.
        int start = text.indexOf(keyword);

        while (start < source.length() && start != -1) {
            int end = text.indexOf(keyword, start);

            if (end == -1) break;

            spannable.setSpan(
                    new BackgroundColorSpan(MainActivity.highlightColor),
                    end,
                    end + keyword.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Moving on by one char rather than by the keyword length also finds overlapping hits:
            // in "aaa" the keyword "aa" is highlighted at 0 and again at 1, so the spans cover all
            // three chars.
            start = end + 1;
        }

        return spannable;
    }
    /**
     * Builds the pattern with buildSearchRegex and matches case-insensitively, Unicode-aware and
     * across lines. A bad pattern or a matching error is swallowed, and the spans set up to that
     * point are returned.
     */
    private static Spannable highlightRegexMatches(Spannable source, String keyword, boolean clearOld, boolean ignoreSpaces){
        // 1- validate inputs
        if (source == null || source.toString().trim().isEmpty()) return null;
        if (keyword == null || keyword.trim().isEmpty()) return source;

        // 2- clear old highlights
        if (clearOld){
            BackgroundColorSpan[] existing = source.getSpans(0, source.length(), BackgroundColorSpan.class);
            for (BackgroundColorSpan span : existing){
                source.removeSpan(span);
            }
        }

        // 3- highlight some of source by keyword
        String text = source.toString();
        Spannable spannable = new SpannableStringBuilder(source);
        int start = 0;

        try {
            // With ignoreSpaces the keyword "ab" compiles to a\s*b, so the text "a b" or "a"
            // followed by a line break and "b" is highlighted as one match.
            Pattern pattern = Pattern.compile(buildSearchRegex(keyword, ignoreSpaces), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
            Matcher matcher = pattern.matcher(text);

            // Searching resumes at the previous match end; after a zero-length match it resumes one
            // character on, so the search always advances.
            while (start <= text.length() && matcher.find(start)) {
                spannable.setSpan(
                        new BackgroundColorSpan(MainActivity.highlightColor),
                        matcher.start(),
                        matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = matcher.end() > matcher.start() ? matcher.end() : matcher.end() + 1;
            }
        } catch (Exception ignore){}

        return spannable;
    }

    /**
     * Widens a line to containerWidthPx by inserting invisibleSpace after words. Text already at
     * or past the width, or made of one word, comes back unchanged. Each inner pass appends one
     * invisibleSpace to each word except the last, left to right, and stops as soon as the trimmed
     * result reaches the target, so earlier gaps can end up one space wider than later ones.
     */
    private String wrapText(float containerWidthPx, String actualText, float textSizePx){
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSizePx);
        // The typeface is set only on Android P and above; older versions measure with the default
        // typeface, so widths there can differ from what the text view draws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            textPaint.setTypeface(FontCache.getFontById(appContext, R.font.vazir));

        String invisibleSpace = "\u200A";
        // The target is the container width minus half an invisibleSpace width, so a line within
        // that margin already counts as full and gets no more padding.
        float thinSpaceWidth = textPaint.measureText(invisibleSpace) / 2;
        if (textPaint.measureText(actualText) >= containerWidthPx) return actualText;

        String[] words = actualText.split(" ");
        // a single word has no gaps to widen
        if (words.length < 2) return actualText;
        // joinWords rejoins the words with single spaces and trims, giving the starting text that
        // the loop measures and then widens.
        String wrappedText = joinWords(words);

        while (textPaint.measureText(wrappedText.trim()) < containerWidthPx - thinSpaceWidth){
            for (int i = 0; i < words.length - 1; i++) {
                words[i] += invisibleSpace;
                wrappedText = joinWords(words);
                if (textPaint.measureText(wrappedText.trim()) >= containerWidthPx - thinSpaceWidth)
                    break;
            }
        }
        return wrappedText;
    }
    /**
     * Comma-separated list for an SQL IN clause, for example [3, 5, 7] gives "3,5,7". Null gives
     * an empty string, and so does an empty list.
     */
    private String joinIds(ArrayList<Long> ids){
        if (ids == null) return "";
        StringBuilder builder = new StringBuilder();
        int size = ids.size();

        for (int i = 0; i < size; i++) {
            builder.append(ids.get(i))
                    .append((i == size-1) ? "" : ",");
        }
        return builder.toString();
    }
    /**
     * Copies the bundled main.db into the database folder, reporting progress through listener
     * when one is given, then checks the file's MD5 against the db_hash string resource. On a
     * match the dbVersion preference is set to 1 so later checks accept the file; on a mismatch
     * the copied file is deleted and false is returned.
     */
    private boolean importDatabase(DatabaseCopier.CopyListener listener){
        // getDatabasePath of any name gives a file inside the database folder; cutting after the
        // last separator leaves just the folder with its trailing separator, so ".../databases/a"
        // becomes ".../databases/".
        String dbDir = appContext.getDatabasePath("a").getPath();
        dbDir = dbDir.substring(0, dbDir.lastIndexOf(File.separator) + 1);
        DatabaseCopier.copyDatabase(appContext, "main.db", dbDir,
                progress -> {if (listener != null) listener.onProgress(progress);});
        File dbFile = appContext.getDatabasePath("main.db");
        boolean isOk = FileHasher.verifyMd5(appContext.getString(R.string.db_hash), dbFile);
        if (isOk)
            setDbVersion(1);
        else deleteDbPath();
        return isOk;
    }
    /**
     * Only padded when the first two lines form a couplet (Align 0 then 1); every line is then
     * padded to the widest one.
     */
    private void wrapLongLines(ArrayList<AlignedLine> lines, float maxWidth, float textSize){
        if (lines == null || lines.size() < 2) return;
        if (lines.get(0).getAlign() != 0 || lines.get(1).getAlign() != 1) return;

        // Every line is padded to maxWidth, including lines with other align values that follow
        // the opening couplet.
        for (int i = 0; i < lines.size(); i++) {
            lines.get(i).setLabel(wrapText(maxWidth,
                    lines.get(i).getLabel(), textSize));
        }
    }
    /**
     * Decodes stored text by lowering every char by 16, the exact inverse of shiftText. Null or
     * empty gives "", so a NULL column decodes to an empty string that callers can test with
     * isEmpty. Because the change is per char, a substring of stored text decodes to the same
     * substring of the plain text.
     */
    private static String unshiftText(String hashedText){
        if (hashedText == null || hashedText.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(hashedText);
        for (int i = 1; i < hashedText.length() + 1; i++) {
            sb.setCharAt(i - 1, (char)(sb.charAt(i - 1) - 16));
        }
        return sb.toString();
    }
    /**
     * Written with apply(), so the disk write happens in the background while getDbVersion in this
     * process sees the new value at once.
     */
    private void setDbVersion(int version) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putInt("dbVersion", version).apply();
    }
    /**
     * Removes only the database file; the dbVersion preference keeps its value.
     */
    private void deleteDbPath(){
        File file = new File(dbPath);
        if (file.exists()) file.delete();
    }
    /**
     * Returns the widest label width, or -1 for null or empty input. As a side effect it stores
     * each line's own measured width in that line through setZoom.
     */
    private float measureMaxWidth(ArrayList<AlignedLine> lines, float textSize){
        float maxTextWidth = -1;
        if (lines != null && lines.size() >= 1){
            Paint paint = new Paint();
            paint.setTextSize(textSize);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                paint.setTypeface(FontCache.getFontById(appContext, R.font.vazir));

            float textWidth;
            for (int i = 0; i < lines.size(); i++) {
                String text = lines.get(i).getLabel();
                textWidth = paint.measureText(text);
                lines.get(i).setZoom(textWidth);
                if (textWidth > maxTextWidth) {maxTextWidth = textWidth;}
            }
        }
        return maxTextWidth;
    }
    /**
     * Encodes plain text into the stored form by raising every char by 16; search terms pass
     * through it so GLOB compares against column values as they are stored. Example: a space, code
     * 32, becomes code 48.
     */
    private static String shiftText(String durableText){
        if (durableText == null || durableText.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(durableText);
        for (int i = 1; i < durableText.length() + 1; i++) {
            sb.setCharAt(i - 1, (char)(sb.charAt(i - 1) + 16));
        }
        return sb.toString();
    }
    /**
     * Texts up to 200 chars come back whole. Longer ones are cut to about 50 chars on each side of
     * the first hit of keyword, or of its part before the first '-'. With the hit at index 120 of
     * a 300-char text, the head (120 chars, over 75) becomes an ellipsis plus chars 70 to 119, and
     * the tail (180 chars) becomes chars 120 to 169 plus an ellipsis. A side of 75 chars or fewer
     * stays whole.
     */
    private String excerptAroundMatch(String fullText, String keyword){
        if (fullText == null || fullText.isEmpty()) return "";
        if (fullText.length() <= 200) return fullText;
        if (keyword.contains("-")) {keyword = keyword.substring(0, keyword.indexOf("-"));}

        try {
            String first = fullText.substring(0, fullText.indexOf(keyword));

            first = first.length() > 75 ? "\u2026".concat(fullText.substring(
                    fullText.indexOf(keyword) - 50, fullText.indexOf(keyword))) : first;

            String last = fullText.substring(fullText.indexOf(keyword));

            last = last.length() > 75 ? fullText.substring(
                    fullText.indexOf(keyword), fullText.indexOf(keyword) + 50).concat("\u2026") : last;

            fullText = first.concat(last);

        } catch (Exception e){
            fullText = fullText.substring(0, 150);
        }
        return fullText;
    }
    /**
     * Stretches each inner space of one line with a ScaleXSpan so the line reaches maxLineWidth.
     * Example: width 270, maxLineWidth 300 and three spaces of width 5 give gap = 30 / 3 + 5 = 15,
     * so each space is scaled by 3. Span offsets are start plus the index in text, so text must be
     * the exact string appended at start.
     */
    private void justifyLine(String text, float width, SpannableStringBuilder builder, int start, float maxLineWidth, float spaceLength){
        if (builder == null || text == null || text.length() < 1) return;
        int spaces = CommonUtils.countChar(text, ' ');
        // With no spaces the float division gives infinity, but the loop then finds no space to
        // scale, so no span is set.
        float gap = (maxLineWidth - width) / spaces + spaceLength;
        float scaleFactor = gap / spaceLength;
        for (int i = 1; i < text.length() - 1; i++) {
            if (text.charAt(i) == ' '){
                ScaleXSpan scaleXSpan = new ScaleXSpan(scaleFactor);
                builder.setSpan(scaleXSpan, start + i, start + i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
    /**
     * Lines are padded only when the widest line is narrower than the screen; align 0 gets normal,
     * 1 opposite, and anything else centered alignment.
     */
    private Spannable buildAlignedText(ArrayList<AlignedLine> lines, float textSizePx, float screenWidthPx){
        // The widest line sets the padding target, so the block is justified to its own width, not
        // to the screen. A non-positive screenWidthPx turns padding off, and so does a widest line
        // at or past the screen width.
        float containerWidth = measureMaxWidth(lines, textSizePx);
        if (screenWidthPx > 0 && containerWidth < screenWidthPx)
            wrapLongLines(lines, containerWidth, textSizePx);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            int startIndex = builder.length();
            String text = lines.get(i).getLabel();

            // No newline follows the last line, so the result has no empty last line; each
            // alignment span covers only the line's text, not its newline.
            builder.append(text).append((i == lines.size() - 1) ? "" : "\n");
            int align = lines.get(i).getAlign();

            switch (align){
                case 0:
                    builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
                            startIndex, startIndex + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case 1:
                    builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                            startIndex, startIndex + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                default:
                    builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                            startIndex, startIndex + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }
        }
        return builder;
    }
    /**
     * Gives 0 when the preference was never written, which is below the required version 1, so a
     * first run always counts as needing the copy.
     */
    private int getDbVersion() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getInt("dbVersion", 0);
    }
    /**
     * Offsets are relative to the line start; the selection start and end positions hold the start
     * and end of the span.
     */
    private void applyColorSpan(SpannableStringBuilder builder, int startIndex, Bookmark annotation){
        if (builder == null) return;
        // Alpha is forced to 200 out of 255 so the tag color stays partly see-through whatever
        // alpha the bookmark stored.
        int color = androidx.core.graphics.ColorUtils.setAlphaComponent(annotation.getColor(), 200);

        builder.setSpan(new TagSpan(color), startIndex + annotation.getSelStartPos(), startIndex + annotation.getSelEndPos(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    /**
     * Looks for a sibling name in the same title with a greater ID and returns it, or -1 when
     * there is none. The passed database stays open.
     */
    private long findNextNameId(SQLiteDatabase db, long currentTitleId, long currentNameId) {
        long nextNameId = -1;
        String query = "SELECT ID FROM Names WHERE Title_id = ? AND ID > ? LIMIT 1;";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(currentTitleId), String.valueOf(currentNameId)});
        try {
            if (cursor.getCount() > 0 && cursor.moveToFirst()){
                nextNameId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return nextNameId;
    }
    /**
     * ORDER BY ID DESC makes this the nearest sibling below currentNameId in the same title, or -1
     * when it is the first.
     */
    private long findPreviousNameId(SQLiteDatabase db, long currentTitleId, long currentNameId) {
        long previousNameId = -1;
        String query = "SELECT ID FROM Names WHERE Title_id = ? AND ID < ? ORDER BY ID DESC LIMIT 1;";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(currentTitleId), String.valueOf(currentNameId)});
        try {
            if (cursor.getCount() > 0 && cursor.moveToFirst()){
                previousNameId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return previousNameId;
    }
    /**
     * Builds the path "root > ... > title > name" by reading the name with its title, then walking
     * Parent_id links upward and putting each title's Desc in front until a parent id of 0 or
     * less. Works on the caller's open database so getNamePage can call it before closing.
     * Example: name N in title C, C under B, B under root A gives "A > B > C > N".
     */
    private String getNameBreadcrumb(SQLiteDatabase db, long nameId){
        String pathPart = "";
        long parentId = -1;

        String query = "SELECT Names.Desc AS Name, Titles.Desc AS Title, Titles.Parent_id FROM Names " +
                        "JOIN Titles ON Names.Title_id = Titles.ID " +
                        "WHERE Names.ID = ?;";

        Cursor parentCursor = db.rawQuery(query, new String[]{String.valueOf(nameId)});
        try {
            // An unknown nameId leaves pathPart empty and parentId at -1, so the upward walk is
            // skipped and "" is returned.
            if (parentCursor.moveToFirst()){
                pathPart = unshiftText(parentCursor.getString(parentCursor.getColumnIndex("Title")))
                        .concat(" > ")      // separator
                        .concat(unshiftText(parentCursor.getString(parentCursor.getColumnIndex("Name"))));

                parentId = parentCursor.getLong(parentCursor.getColumnIndex("Parent_id"));
            }
        } finally {
            if (parentCursor != null) parentCursor.close();
        }
        // other means of titles
        if (parentId > 0){
            do {
                parentCursor = db.rawQuery("SELECT Desc, Parent_id FROM Titles WHERE ID = ?;", new String[]{String.valueOf(parentId)});
                try {
                    if (parentCursor.moveToFirst()){
                        parentId = parentCursor.getLong(parentCursor.getColumnIndex("Parent_id"));
                        pathPart = unshiftText(parentCursor.getString(parentCursor.getColumnIndex("Desc")))
                                .concat(" > ")      // separator
                                .concat(pathPart);  // title > second title > third title ...
                    }
                } finally {
                    if (parentCursor != null) {parentCursor.close();}
                }
            } while (parentId > 0);
        }

        return pathPart;
    }
    /**
     * Appends the cached underscore divider styled as small (8 px), superscript, centered text in
     * the default typeface, colored by the linesTextColor preference with the textPrimary color as
     * fallback.
     */
    private void appendDividerLine(SpannableStringBuilder builder, float maxWidthPx){
        if (builder == null) return;
        int textColor = ContextCompat.getColor(appContext, R.color.textPrimary);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        textColor = preferences.getInt("linesTextColor", textColor);

        float textSize = 8;
        // The divider is built only once per instance, so later calls with a different maxWidthPx
        // keep the width of the first call.
        separatorCache = (separatorCache == null || separatorCache.isEmpty()) ?
                buildDividerString(maxWidthPx, textSize) : separatorCache;

        int startIndex = builder.length();
        builder.append(separatorCache);
        builder.setSpan(new TypefaceSpan(Typeface.DEFAULT.toString()),
                startIndex, startIndex + separatorCache.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan((int) textSize), startIndex, startIndex + separatorCache.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new SuperscriptSpan(), startIndex, startIndex + separatorCache.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                startIndex, startIndex + separatorCache.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(textColor), startIndex, startIndex + separatorCache.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    /**
     * Same lookup as getTitleIdOfName but returning Poet_id, with -1 when the name has no lines;
     * the database stays open.
     */
    private long getPoetIdOfName(SQLiteDatabase db, long nameRecordId){
        long poetId;
        String query = "SELECT Poet_id " +
                "FROM Lines " +
                "JOIN Names ON Lines.Name_id = Names.id " +
                "JOIN Titles ON Names.Title_id = Titles.id " +
                "WHERE Name_id = ? " +
                "LIMIT 1;";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(nameRecordId)});
        try {
            if (cursor.moveToFirst()){
                poetId = cursor.getLong(0);
            } else {
                poetId = -1;
            }
        } finally {
            if (cursor != null) {cursor.close();}
        }
        return poetId;
    }
    /**
     * Inserts "(n)" and a newline, with n localized, at startIndex, in front of text already in
     * builder, so all text and spans after that point move right by its length. The number is
     * opposite-aligned, 85% size, bold and colored, and LineSpacingSpan(16, 18, -14, 0) pulls in
     * its line's metrics so it takes little vertical room.
     */
    private void appendVerseNumber(SpannableStringBuilder builder, int numberToShow, int startIndex, int textColor){
        if (builder == null) return;
        String verseNumber = "(" + CommonUtils.toLocalizedInt(numberToShow) + ")" + "\n";
        builder.insert(startIndex, verseNumber);
        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                startIndex, startIndex + verseNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.85f),
                startIndex, startIndex + verseNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new LineSpacingSpan(16, 18, -14, 0),
                startIndex, startIndex + verseNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(textColor),
                startIndex, startIndex + verseNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD),
                startIndex, startIndex + verseNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    /**
     * Keeps the bookmarks whose getTopOrder equals lineNumber, which getNamePage passes as the
     * row's TOrder. Null or empty input, or a negative line, gives null; a line with no bookmarks
     * gives an empty list.
     */
    private ArrayList<Bookmark> filterAnnotationsByLine(ArrayList<Bookmark> annotations, int lineNumber){
        if (annotations == null || annotations.size() < 1 || lineNumber < 0) return null;
        ArrayList<Bookmark> lineAnnotations = new ArrayList<>();
        for (Bookmark item : annotations) {
            if (item.getTopOrder() == lineNumber) {
                lineAnnotations.add(item);
            }
        }
        return lineAnnotations;
    }
    /**
     * Lines per page: twice the recordThreshold preference, so the default 100 gives 200 lines,
     * which getNamePage treats as 100 verses of two lines each.
     */
    private int getRecordThreshold(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);  // get threshold
        int threshold = 2 * preferences.getInt("recordThreshold", 100);
        return threshold;
    }
    /**
     * Turns a keyword into a regex string. With noSpace, \s* goes between every pair of chars so
     * spaces or line breaks inside the text do not stop a match. A keyword with '-' is split by
     * SearchFragment.splitWords and the words become alternatives joined by '|'. Example: "ab-cd"
     * with noSpace gives a\s*b|c\s*d, and "ab" without it gives ab. Blank input gives "".
     */
    public static String buildSearchRegex(String keyword, boolean noSpace){
        if (keyword == null || keyword.trim().isEmpty()) return "";

        StringBuilder searchTextBuilder = new StringBuilder();
        if (keyword.contains("-")){
            List<String> keywords = SearchFragment.splitWords(keyword.trim());
            if (keywords == null || keywords.size() < 1) return "";

            for (String word : keywords) {
                for (int i = 0; i < word.length() - 1; i++) {
                    searchTextBuilder.append(word.charAt(i))
                            .append(noSpace ? "\\s*" : "");
                }
                searchTextBuilder.append(word.charAt(word.length() - 1))
                        .append("|");
            }
            // Drops the '|' that the loop added after the last word.
            searchTextBuilder.deleteCharAt(searchTextBuilder.length() - 1);
        }
        else {
            for (int i = 0; i < keyword.length() - 1; i++) {
                searchTextBuilder.append(keyword.charAt(i))
                        .append(noSpace ? "\\s*" : "");
            }
            searchTextBuilder.append(keyword.charAt(keyword.length() - 1));
        }

        return searchTextBuilder.toString();
    }
    /**
     * A searchLimit of 0 or less means no limit and gives an empty string; the default 100 gives "
     * LIMIT 100", with a leading space so it can be appended straight after ORDER BY.
     */
    private String getSearchLimitClause(){
        // 1- get search limit from settings
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        int searchLimit = preferences.getInt("searchLimit", 100);
        // 2- set search limit clause in the query
        return searchLimit <= 0 ? "" : " LIMIT ".concat(String.valueOf(searchLimit));
    }
    /**
     * Builds the WHEN branches of an ORDER BY CASE so rows come back in list order: [9, 4] gives
     * "WHEN 9 THEN 1", a newline, "WHEN 4 THEN 2" and a newline. Null gives an empty string.
     */
    private String buildCaseWhenOrder(ArrayList<Long> orderedItems){
        if (orderedItems == null) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < orderedItems.size(); i++) {
            builder.append("WHEN ")
                    .append(orderedItems.get(i))            // item id
                    .append(" THEN ")
                    .append(i + 1)                    // order
                    .append("\n");
        }
        return builder.toString();
    }
    /**
     * Joins with one space between words, and trim() drops the extra trailing space. trim() strips
     * only chars at or below U+0020, so the invisibleSpace chars that wrapText adds are kept.
     */
    private String joinWords(String[] words){
        if (words == null || words.length < 1) return "";
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            builder.append(word).append(" ");
        }
        return builder.toString().trim();
    }
    /**
     * Sum of the occurrences of every word that SearchFragment.splitWords returns; searchLines
     * uses it for AllText rows, where the SQL count is a constant 1.
     */
    private int countMatches(String fullText, String keyword){
        List<String> keywords = SearchFragment.splitWords(keyword);
        if (keywords == null || keywords.size() < 1) return 0;
        int count = 0;
        for (String word : keywords) {
            count += CommonUtils.countOccurrences(fullText, word);
        }
        return count;
    }

    /**
     * Puts each ancestor's Desc in front until a Parent_id of 0 or less, so C under B under root A
     * gives "A > B > C". An unknown id gives "". It opens and closes its own database, as the
     * other public queries do.
     */
    public String getTitlePath(long titleId){
        String sTitlePath, query = "SELECT Desc, Parent_id FROM Titles WHERE ID = ?;";
        long parentId;

        // lookup main title text and parent id
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(titleId)});
        try {
            if (cursor.moveToFirst()){
                sTitlePath = unshiftText(cursor.getString(cursor.getColumnIndex("Desc")));
                parentId = cursor.getLong(cursor.getColumnIndex("Parent_id"));
            } else {
                sTitlePath = "";
                parentId = -1;
            }

            // any more parents ?
            while (parentId > 0) {
                Cursor cursor2 = db.rawQuery(query, new String[]{String.valueOf(parentId)});
                try {
                    if (cursor2.moveToFirst()){
                        parentId = cursor2.getLong(cursor2.getColumnIndex("Parent_id"));
                        sTitlePath = unshiftText(cursor2.getString(cursor2.getColumnIndex("Desc")))
                                .concat(" > ")      // separator
                                .concat(sTitlePath);
                    }
                } finally {
                    cursor2.close();
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        return sTitlePath;
    }
    /**
     * Lists one level under parentTitleId: child titles and the names filed directly under it, in
     * one UNION ALL query. Each title row's count is its child titles plus its names, and a count
     * of 0 (every name row, and any empty title) is shown as 1. Rows sort by FirstID, which is the
     * first name id under a title or the name's own id, then by ID.
     */
    public ArrayList<Title> listTitleChildren(long parentTitleId){
        long parentId = parentTitleId;
        ArrayList<Title> items = new ArrayList<>();
        // For a title, FirstID is the value of the scalar subquery, which is NULL when the title
        // has no names; SQLite sorts NULLs first, so titles without names lead the list.
        String query = "SELECT ID, Desc, (SELECT COUNT(ID) FROM Titles WHERE Parent_id = t.id) AS ChildCount, " +
                        "(SELECT COUNT(ID) FROM Names WHERE Title_id = t.id) AS NameCount, " +
                        "(SELECT ID FROM Names WHERE Title_id = t.id) AS FirstID, 'Titles' AS Source " +
                        "FROM Titles t WHERE Parent_id = ? " +
                        "UNION ALL SELECT ID, Desc, 0 AS ChildCount, 0 AS NameCount, " +
                        "n.ID AS FirstID, 'Names' AS Source FROM Names n WHERE Title_id = ? ORDER BY FirstID, ID;";

        String unshiftedTitle, sCount;
        boolean hasChildren, isNamesSource;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(parentId), String.valueOf(parentId)});
        try {
            if (cursor.moveToFirst()){
                do {
                    int poemCount = cursor.getInt(cursor.getColumnIndex("ChildCount")) +
                            cursor.getInt(cursor.getColumnIndex("NameCount"));
                    poemCount = poemCount==0?1:poemCount;

                    sCount = "(" + CommonUtils.toLocalizedString(String.valueOf(poemCount)) + " \u0645\u0648\u0631\u062f)";    // count
                    unshiftedTitle = unshiftText(cursor.getString(cursor.getColumnIndex("Desc")));
                    hasChildren = cursor.getInt(cursor.getColumnIndex("ChildCount")) > 0;
                    // Source tells the caller whether the id belongs to Titles or to Names, since
                    // both share one ID column in the union.
                    isNamesSource = cursor.getString(cursor.getColumnIndex("Source")).equalsIgnoreCase("Names");
                    items.add(new Title(cursor.getLong(0), unshiftedTitle, hasChildren, sCount, isNamesSource));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return items;
    }
    /**
     * COUNT returns one row, so the loop reads a single value; false when no row comes back.
     */
    public boolean hasChildTitles(Long titleId){
        boolean hasChildren = false;
        String query = "SELECT COUNT(ID) FROM Titles WHERE Parent_id = ?;";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(titleId)});
        try {
            if (cursor.moveToFirst()){
                do {
                    hasChildren = cursor.getInt(0) > 0;
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return hasChildren;
    }
    /**
     * A stored dbVersion below 1 deletes the file and reports false without opening it. Otherwise
     * ready means the file at dbPath opens read-only; an opening error is swallowed and read as
     * not ready.
     */
    public boolean isDatabaseReady(){
        // 1- check if db version doesn't match, delete db if true
        int newVersion = 1;
        boolean dbNeedUpgrade = newVersion > getDbVersion();
        if (dbNeedUpgrade) {
            deleteDbPath();
            return false;
        }
        // 2- try to open db path
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException ignore){}
        if (db != null) {db.close();}
        return db != null;
    }
    /**
     * Returns true when a usable database is in place: an existing file that passes
     * isDatabaseReady, or a freshly copied one whose MD5 matches. Exceptions from the copy are
     * caught, so callers only see false.
     */
    public boolean ensureDatabase(DatabaseCopier.CopyListener listener){
        // 1- does the database exist and is valid ?
        boolean isDatabaseValid = isDatabaseReady();
        boolean isDatabaseCopied = false;

        if (isDatabaseValid) {
            // 2- does the database version need an update ?
            if (1 > getDbVersion()){
                deleteDbPath();
                try {
                    isDatabaseCopied = importDatabase(listener);
                } catch (Exception ignore) {}
            } else {
                isDatabaseCopied = true;
            }
        }
        else {
            // 3- copy db to local storage
            try {
                isDatabaseCopied = importDatabase(listener);
            } catch (Exception e) {
                Log.e("DBMain", e.getMessage(), e);
            }
        }
        return isDatabaseCopied;
    }
    /**
     * Compares the row counts of Lines, Names, Poets and Titles with the counts that
     * SpacingResolver.resolveSpacing returns as DataCounts for the data id. Returns "VERIFY_OK"
     * when all four agree and otherwise a text report naming the step that failed; a failed query
     * is caught and reported in the same way.
     */
    public String verifyData2(){
        int lineCount = 0, nameCount = 0, poetCount = 0, titleCount = 0, dataId = -1;
        // All five values come back in one row: DataId is the ID of whichever Poets row the
        // subquery yields first, and the rest are plain counts.
        String query = "SELECT (SELECT ID FROM Poets) AS DataId, " +
                "(SELECT COUNT(Name_id) FROM Lines) AS LinesCount, " +
                "(SELECT COUNT(ID) FROM Names) AS NamesCount, " +
                "(SELECT COUNT(ID) FROM Poets) AS PoetsCount, " +
                " (SELECT COUNT(ID) FROM Titles) AS TitlesCount;";

        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            try {
                if (cursor.moveToFirst()){
                    dataId = (int)cursor.getLong(0);
                    lineCount = cursor.getInt(1);
                    nameCount = cursor.getInt(2);
                    poetCount = cursor.getInt(3);
                    titleCount = cursor.getInt(4);
                }
            } finally {
                cursor.close();
                db.close();
            }
            // When Nebesht.isIntegrityOk() is false, the id read from the database is replaced by
            // a fixed value before the lookup.
            dataId = Nebesht.isIntegrityOk() ? dataId : 1818;
        } catch (Exception e){
            return "verifyData(), query failed!"
                    .concat("\n")
                    .concat("dataId: " + -1 + "\n")
                    .concat(e.getMessage()==null?"" : e.getMessage());
        }

        if (dataId < 0)
            return "verifyData(), dataId error!"
                .concat("\n")
                .concat("dataId: " + dataId);

        DataCounts iData = SpacingResolver.resolveSpacing(appContext, dataId);

        if (iData == null)
            return "verifyData(), getDataLoad() failed!"
                    .concat("\n")
                    .concat("dataId: " + dataId);

        String report = "\nrec Lines: " + iData.getLineCount() + " <-> " + lineCount + " :dat Lines";
        report += "\nrec Names: " + iData.getNameCount() + " <-> " + nameCount + " :dat Names";
        report += "\nrec Poets: " + iData.getPoetCount() + " <-> " + poetCount + " :dat Poets";
        report += "\nrec Titles: " + iData.getTitleCount() + " <-> " + titleCount + " :dat Titles";

        if (iData.getLineCount()==lineCount && iData.getNameCount()==nameCount &&
                iData.getPoetCount()==poetCount && iData.getTitleCount()==titleCount)
            return "VERIFY_OK";
        else
            return "verifyData(), comparison failed!" + report;
    }

    /**
     * Titles with Parent_id 0 are the roots; their names are decoded and returned in ID order.
     */
    public ArrayList<NamedId> getRootTitles(){
        Long id;
        String desc;
        ArrayList<NamedId> namedIds = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Load Tables
        String sql = "SELECT ID, Desc FROM Titles WHERE Parent_id = 0 ORDER BY ID;";
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()){
                do {
                    id = cursor.getLong(0);
                    desc = unshiftText(cursor.getString(1));
                    namedIds.add(new NamedId(id, desc));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return namedIds;
    }
    /**
     * Builds a DailyPoem from one poem's opening couplet: the Align 0 line at TOrder 1 and the
     * Align 1 line at TOrder 2. The breadcrumb reads "poet - title - parent title - name", with
     * the parent part dropped when the title has none. previousItem supplies only the date and
     * must be non-null once a row is found; a poem without such an opening line gives null.
     */
    public DailyPoem getVerseItem(long verseId, DailyPoem previousItem){
        if (verseId < 1) return null;

        DailyPoem verseItem = null;
        String poetName, title1, title2, verseTitle, line1, line2, breadCrumb;

        // Load Tables
        String sql = "SELECT Name_id, Poets.Name AS Poet, t.Desc AS Title, (SELECT Desc FROM Titles WHERE ID = t.Parent_id) AS Title2, " +
                "Names.Desc as Name, TOrder, Align, Text AS Line1, (SELECT Text FROM Lines WHERE Align = 1 AND Name_id = l.Name_id AND TOrder = l.TOrder+1) AS Line2 " +
                "FROM Lines l " +
                "JOIN Names on l.Name_id = Names.ID " +
                "JOIN Titles t ON Names.Title_id = t.id " +
                "JOIN Poets ON t.poet_id = Poets.id " +
                "WHERE Align = 0 AND TOrder = 1 AND Name_id = ?;";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(verseId)});
        try {
            if (cursor.moveToFirst()){
                do {
                    poetName = unshiftText(cursor.getString(cursor.getColumnIndex("Poet"))).concat(" - ");
                    title1 = unshiftText(cursor.getString(cursor.getColumnIndex("Title"))).concat(" - ");
                    title2 = unshiftText(cursor.getString(cursor.getColumnIndex("Title2")));
                    title1 = title1 + (title2.isEmpty() ? "" : title2.concat(" - "));
                    verseTitle = unshiftText(cursor.getString(cursor.getColumnIndex("Name")));
                    line1 = unshiftText(cursor.getString(cursor.getColumnIndex("Line1")));
                    line2 = unshiftText(cursor.getString(cursor.getColumnIndex("Line2")));
                    breadCrumb = poetName + title1 + verseTitle;
                    // A missing second line comes back as NULL, which unshiftText has already
                    // turned into "", so line2 is never null here.
                    verseItem = new DailyPoem(verseId, previousItem.getDate(), breadCrumb, line1, line2.isEmpty() ? "" : line2);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return verseItem;
    }
    /**
     * previousItems is read at the place of each row's id in verseIds, so it must be as long as
     * verseIds and in the same order; an id with no row is left out of the result.
     */
    public ArrayList<DailyPoem> getVerseItems(ArrayList<Long> verseIds, ArrayList<DailyPoem> previousItems){
        if (verseIds == null || verseIds.isEmpty() || previousItems == null || previousItems.isEmpty()) return null;

        ArrayList<DailyPoem> verseItems = new ArrayList<>();
        String poetName, title1, title2, verseTitle, line1, line2, breadCrumb;

        // Load Tables
        String sql = "SELECT Name_id, Poets.Name AS Poet, t.Desc AS Title, (SELECT Desc FROM Titles WHERE ID = t.Parent_id) AS Title2, " +
                "Names.Desc as Name, TOrder, Align, Text AS Line1, (SELECT Text FROM Lines WHERE Align = 1 AND Name_id = l.Name_id AND TOrder = l.TOrder+1) AS Line2 " +
                "FROM Lines l " +
                "JOIN Names on l.Name_id = Names.ID " +
                "JOIN Titles t ON Names.Title_id = t.id " +
                "JOIN Poets ON t.poet_id = Poets.id " +
                "WHERE Align = 0 AND TOrder = 1 AND Name_id IN ("
                + joinIds(verseIds) + ") ";

        // The CASE branches from buildCaseWhenOrder make rows follow the order of verseIds instead
        // of id order; the ids are written into the SQL, not bound.
        sql += " ORDER BY CASE Name_id " + buildCaseWhenOrder(verseIds) + " END;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()){
                do {
                    poetName = unshiftText(cursor.getString(cursor.getColumnIndex("Poet"))).concat(" - ");
                    title1 = unshiftText(cursor.getString(cursor.getColumnIndex("Title"))).concat(" - ");
                    title2 = unshiftText(cursor.getString(cursor.getColumnIndex("Title2")));
                    title1 = title1 + (title2.isEmpty() ? "" : title2.concat(" - "));
                    verseTitle = unshiftText(cursor.getString(cursor.getColumnIndex("Name")));
                    line1 = unshiftText(cursor.getString(cursor.getColumnIndex("Line1")));
                    line2 = unshiftText(cursor.getString(cursor.getColumnIndex("Line2")));
                    breadCrumb = poetName + title1 + verseTitle;
                    // indexOf finds the first place of this id in verseIds, so a repeated id
                    // reuses the date of its first occurrence.
                    DailyPoem verseItem = new DailyPoem(cursor.getLong(cursor.getColumnIndex("Name_id")),
                            previousItems.get(verseIds.indexOf(cursor.getLong(cursor.getColumnIndex("Name_id")))).getDate(),
                            breadCrumb, line1, line2.isEmpty() ? "" : line2);
                    verseItems.add(verseItem);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return verseItems;
    }
    /**
     * Grows a run of underscores until its width in the default typeface exceeds two thirds of
     * maxWidth; the do-while adds one before the first test, so the shortest result is two
     * underscores. Example: maxWidth 300 stops at the first run wider than 200 px. A newline is
     * appended so the next text starts on its own line.
     */
    public String buildDividerString(float maxWidth, float textSize){
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT);

        String text = "_";
        do {
            text = text.concat("_");
        } while (textPaint.measureText(text) <= maxWidth/1.5f);

        return text + "\n";
    }
    /**
     * Returns the decoded, trimmed text of the line with the lowest TOrder, or "" when the poem
     * has no lines.
     */
    public String getFirstLineText(long poemId){
        String firstLine = "";

        // Load Tables
        String sql = "SELECT Text FROM Lines WHERE Name_id = ? ORDER BY TOrder LIMIT 1;";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(poemId)});
        try {
            if (cursor.moveToFirst()){
                do {
                    firstLine = unshiftText(cursor.getString(0)).trim();
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return firstLine;
    }
    /**
     * Picks a random name with 4 to 14 lines of Align 0 or 1, or -1 when none qualifies; SQLite
     * lets the WHERE clause use the Count alias from the select list.
     */
    public long getRandomPoemId(){
        long poemId = -1;

        // Load Tables
        String sql = "SELECT ID, " +
                    "(SELECT COUNT(TOrder) FROM Lines WHERE Align IN (0,1) AND Name_id = n.ID) AS Count " +
                    "FROM Names n " +
                    "WHERE Count BETWEEN 4 AND 14 " +
                    "ORDER BY RANDOM() LIMIT 1;";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()){
                do {
                    poemId = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return poemId;
    }

    /**
     * Builds one page of a poem: reads up to threshold lines at offset threshold * pageIndex,
     * appends them with alignment spans, justifies alternating couplets, colors bookmarks, inserts
     * verse numbers and dividers, highlights the search term, then fills a NamePage with
     * navigation ids, page counts and per-line end offsets. One database serves the whole call and
     * is passed to the private helpers, so each of them must run before db.close() at the end. A
     * cancelled token stops the loop early and leaves a partial page.
     */
    public NamePage getNamePage(long nameId,
                                int gotoLine,
                                String searchTerm,
                                boolean isRegEx,
                                boolean showVerseNumbers,
                                boolean showDelimiter,
                                int gravity,
                                int justifyScreenRate,
                                float textZoom,
                                int pageIndex,
                                ArrayList<Bookmark> annotations,
                                CancellationSignal token){
        // 1- create a local SQLite Database instance
        SQLiteDatabase db = getReadableDatabase();
        // 2- get line alignments if there is any
        ArrayList<BitmapTextRenderer.Line> alignList = getLineAlignments(db, nameId);
        // isAlternatingPattern sees the align values of all the poem's lines, not just this
        // page's, so the choice to justify is made once per poem.
        boolean isAlternate = BitmapTextRenderer.isAlternatingPattern(alignList);
        // 3- get xml color resource
        int xmlTextSecondaryColor = ContextCompat.getColor(appContext, R.color.textSecondary);
        boolean hasNextPage;
        float maxLineWidth = 0, spaceWidth;
        // 4- get record paging threshold and limit
        int threshold = getRecordThreshold(), line, itemCount = 0;
        // find desired page index if gotoLine target is selected
        if (gotoLine >= 0) {pageIndex = gotoLine/threshold;}

        hasNextPage = alignList.size() > threshold && alignList.size() > (pageIndex + 1) * threshold;

        String text;

        // Load Tables
        String query = "SELECT Text, TOrder, Align FROM Lines WHERE Name_id = ? ORDER BY TOrder LIMIT ";
        // SQLite reads LIMIT as offset then count, so page 2 with threshold 200 becomes LIMIT 400,
        // 200.
        query += String.valueOf(threshold * pageIndex).concat(", ").concat(String.valueOf(threshold));
        query += ";";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(nameId)}, token);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The arrays are sized to this page's rows and indexed by cursor position or itemCount,
        // both counting from 0 within the page.
        float[] lineLengths = new float[cursor.getCount()];
        int[] lineStarts = new int[cursor.getCount()];
        int[] lineEnds = new int[cursor.getCount()];
        spaceWidth = measureTextWidth(" ", textZoom);

        // A first pass measures every line so maxLineWidth is known before any line is justified
        // in the second pass.
        if (isAlternate && cursor.moveToFirst()){
            do {
                text = unshiftText(cursor.getString(0)).trim();
                float textWidth = measureTextWidth(text, textZoom);
                maxLineWidth = Math.max(textWidth, maxLineWidth);
                lineLengths[cursor.getPosition()] = textWidth;
            } while (cursor.moveToNext());
        }

        if (cursor.moveToFirst()){
            int align, startOffset, startItem = 0;
            String alignSample = "";

            // Verse numbers on this page continue after all verses of earlier pages, taking two
            // lines per verse: threshold 200 on page 2 starts the count at 200, so the first
            // finished couplet shows 201.
            line = threshold/2 * pageIndex;

            do {
                if (token != null && token.isCanceled()) break;

                startOffset = builder.length();
                text = unshiftText(cursor.getString(0)).trim();
                // No newline after the last row, so the page text does not end with an empty line.
                builder.append(text).append(cursor.isLast() ? "" : "\n");
                align = cursor.getInt(2);

                // alignSample records the couplet state: an align 0 line sets "0" and remembers
                // its start in startItem, and an align 1 line appends "1". Only the exact value
                // "01" counts as a finished couplet, so a second align 1 line in a row ("011") is
                // not numbered again.
                if (align == 0){
                    alignSample = "0";
                    startItem = startOffset;
                    // gravity 0 puts the first half at the normal side and the second half at the
                    // opposite side; any other gravity centers both.
                    switch (gravity){
                        case 0:
                            builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
                                    startOffset, startOffset + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        default:
                            builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                    startOffset, startOffset + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                    }
                }
                else if (align == 1){
                    switch (gravity){
                        case 0:
                            builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                                    startOffset, startOffset + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        default:
                            builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                    startOffset, startOffset + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                    }
                    alignSample += "1";
                    line++;
                }
                else {
                    // Lines with any other align value are centered whatever the gravity.
                    switch (gravity){
                        case 0:
                            builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                    startOffset, startOffset + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                        default:
                            builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                    startOffset, startOffset + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            break;
                    }
                }

                // justify line end
                if (isAlternate && maxLineWidth <= justifyScreenRate) {
                    // Runs only when the poem alternates and the widest line on this page is no
                    // wider than justifyScreenRate; lineLengths comes from the first pass at the
                    // same cursor position.
                    justifyLine(text, lineLengths[cursor.getPosition()], builder, startOffset, maxLineWidth, spaceWidth);
                }

                int lineOrder = cursor.getInt(1);
                // apply backgroundColor Annotations
                if (annotations != null && annotations.size() > 0){
                    // Bookmarks are matched on the row's TOrder and their offsets are added to
                    // startOffset; they are set before the verse number is inserted, so their
                    // spans move along with the text.
                    ArrayList<Bookmark> filteredAnnotations = filterAnnotationsByLine(annotations, lineOrder);
                    if (filteredAnnotations != null && filteredAnnotations.size() > 0)
                        for (Bookmark annotation : filteredAnnotations)
                            applyColorSpan(builder, startOffset, annotation);
                }
                // verses numbering
                if ("01".equalsIgnoreCase(alignSample)) {
                    // The number goes in front of the couplet's first line at startItem, after
                    // that couplet's spans are already set, so SpannableStringBuilder moves those
                    // spans right along with the inserted text.
                    if (showVerseNumbers)
                        appendVerseNumber(builder, line, startItem, xmlTextSecondaryColor);
                    // No divider after the last row of the page.
                    if (showDelimiter && !cursor.isLast())
                        appendDividerLine(builder, maxLineWidth);
                }
                // Per row, lineStarts keeps the builder length after the row and anything inserted
                // with it, and lineEnds keeps its TOrder, letting callers map text offsets back to
                // poem lines.
                lineStarts[itemCount] = builder.length();
                lineEnds[itemCount] = lineOrder;
                itemCount++;
            } while (cursor.moveToNext());
        }
        cursor.close();

        // highlight the search term
        if (searchTerm != null && searchTerm.trim().length() > 0){
            // Highlighting runs on the finished text, after verse numbers and dividers, so match
            // offsets fit the final string; with clearOld false no existing span is removed.
            builder = new SpannableStringBuilder(highlightMatches(builder, searchTerm.trim(), false, isRegEx));
        }

        NamePage page = new NamePage();
        page.setText(builder);
        page.setTitleId(getTitleIdOfName(db, nameId));
        page.setPoetId(getPoetIdOfName(db, nameId));

        page.setTitle(getNameBreadcrumb(db, nameId));
        page.setNextNameId(findNextNameId(db, page.getTitleId(), nameId));
        page.setPrevNameId(findPreviousNameId(db, page.getTitleId(), nameId));

        page.setPageIndex(pageIndex);

        // Ceiling division over all the poem's lines: 450 lines at 200 per page gives 2 + 1 = 3
        // pages, and 400 lines gives exactly 2.
        page.setPageCount(alignList.size()/threshold +
                (alignList.size()%threshold == 0 ? 0 : 1));
        page.setHasNextPage(hasNextPage);
        page.setPageStarts(lineStarts);
        page.setPageNumbers(lineEnds);

        db.close();
        return page;
    }
    /**
     * One placeholder BitmapTextRenderer.Line per row, in TOrder, carrying only its align value;
     * getNamePage uses the list for the pattern check and as the total line count behind paging.
     * The database stays open.
     */
    public ArrayList<BitmapTextRenderer.Line> getLineAlignments(SQLiteDatabase db, long nameId) {
        ArrayList<BitmapTextRenderer.Line> list = new ArrayList<>();
        String query = "SELECT Align FROM Lines WHERE Name_id = ? ORDER BY TOrder;";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(nameId)});
        try {
            if (cursor.moveToFirst()){
                do {
                    BitmapTextRenderer.Line dummyLine = new BitmapTextRenderer.Line(
                            "", 0, 0,
                            cursor.getInt(0));                                          // align
                    list.add(dummyLine);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }
    public ArrayList<BitmapTextRenderer.Line> getLinesTextSelection(long nameId, String selection, CancellationSignal token){
        ArrayList<BitmapTextRenderer.Line> list = new ArrayList<>();
        ArrayList<LineSegment> segmentList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Load Tables
        String query = "SELECT Text, Align FROM Lines WHERE Name_id = ? ORDER BY TOrder;";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(nameId)}, token);
        String segments = "0123456789)\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9( (\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669)" + "\n" + "_", allText = "";
        try {
            if (cursor.moveToFirst()){
                int align, lineNumber = 0, globalStart = 0, length;
                String text;
                do {
                    if (token != null && token.isCanceled()) break;
                    text = unshiftText(cursor.getString(0)).trim();
                    align = cursor.getInt(1);
                    list.add(new BitmapTextRenderer.Line(
                            text, 0, 0,
                            align));
                    text = CommonUtils.removeChars(text, segments);
                    allText += text;
                    length = text.length();
                    // Each segment records its start and end inside allText, the lines stripped
                    // and joined with no separator, so a selection that crosses lines maps to one
                    // continuous range.
                    segmentList.add(new LineSegment(text, align, lineNumber++, globalStart, length, globalStart + length));
                    globalStart += length;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        // get text between selectionStart and selectionEnd
        if (selection != null && !selection.trim().isEmpty()) {
            try {
                selection = CommonUtils.removeChars(selection, segments);
                // A selection equal to the whole poem, ignoring case, returns every line without
                // searching for a range.
                if (selection.equalsIgnoreCase(allText)) {
                    return list;
                }
                int selectionStart = allText.indexOf(selection);
                int selectionEnd = selectionStart + selection.length(), globalStart, globalEnd;
                int endingLine = -1, startingLine = -1;

                for (int i = 0; i < segmentList.size(); i++) {
                    globalStart = segmentList.get(i).getStart();
                    globalEnd = segmentList.get(i).getEnd();
                    // The first line holding selectionStart opens the range, and the line holding
                    // the last selected char closes it, with endingLine set one past that line.
                    // Trace: segment starts 0, 2, 4; "bc" spans 1 to 3, so startingLine is 0 and
                    // endingLine is 2.
                    if (selectionStart >= globalStart && selectionStart < globalEnd &&
                            startingLine == -1) {
                        startingLine = i;
                    }
                    if (selectionEnd > globalStart && selectionEnd <= globalEnd) {
                        endingLine = i + 1;
                        break;
                    }
                }

                // substring the lines between indexStart and indexEnd
                list.subList(endingLine, list.size()).clear();
                // The head is cut only after the tail, since cutting it first would shift every
                // index and make endingLine point past the lines meant to stay.
                list.subList(0, startingLine).clear();
            } catch (Exception e){
                // A selection that is not found gives indexOf -1 and no start line, and subList(0,
                // -1) then throws; any such failure reaches the caller as this RuntimeException.
                throw new RuntimeException("DBMain, getLinesText, text selection extraction failed!".concat("\n") + e.getMessage());
            }
        }
        return list;
    }
    /**
     * Builds a short aligned preview of the poem's first lines, as many as fit in maxHeight at
     * 1.25 line spacing. Example: a font height of 40 and maxHeight 500 give round(500 / 50) = 10
     * lines; a maxHeight of 0 or less uses 16. Alignment and padding come from buildAlignedText.
     */
    public Spannable getLinesPreview(long nameId, float textSize, float maxHeight, float maxWidth){
        String text, sql;
        int limitCount, align;
        // measure maximum lines to fit into maxHeight
        if (maxHeight > 0){
            Paint paint = new Paint();
            paint.setTextSize(textSize);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                paint.setTypeface(FontCache.getFontById(appContext, R.font.vazir));
            float lineSpace = 1.25f;
            float fontHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
            limitCount = (int)Math.round(maxHeight/(fontHeight * (double) lineSpace));
        } else
            limitCount = 16;
        sql = "SELECT Text, Align FROM Lines WHERE ";
        sql += "Name_id = ? ";
        sql += "ORDER BY TOrder LIMIT " + limitCount + ";";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(nameId)});
        ArrayList<AlignedLine> txtList = new ArrayList<>();
        try {
            if (cursor.moveToFirst()){
                do {
                    text = unshiftText(cursor.getString(cursor.getColumnIndex("Text"))).trim();
                    align = cursor.getInt(cursor.getColumnIndex("Align"));
                    txtList.add(new AlignedLine(text, align, -1));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return buildAlignedText(txtList, textSize, maxWidth);
    }
    /**
     * Gives the same path as getNameBreadcrumb, titles from the root down then the name, joined by
     * " > ", but opens and closes its own database.
     */
    public String getNamePath(long nameId){
        String sPath, query = "SELECT Names.Desc AS Name, Titles.Desc AS Title, Titles.Parent_id FROM Names " +
                "JOIN Titles ON Names.Title_id = Titles.ID WHERE Names.ID = ?;";
        long parentId;

        // lookup main title text and parent id
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(nameId)});
        try {
            if (cursor.moveToFirst()){
                sPath = unshiftText(cursor.getString(cursor.getColumnIndex("Title")))
                                .concat(" > ")      // separator
                                .concat(unshiftText(cursor.getString(cursor.getColumnIndex("Name"))));
                parentId = cursor.getLong(cursor.getColumnIndex("Parent_id"));
            } else {
                sPath = "";
                parentId = -1;
            }

            // any more parents ?
            query = "SELECT Desc, Parent_id FROM Titles WHERE ID = ?;";
            while (parentId > 0) {
                Cursor cursor2 = db.rawQuery(query, new String[]{String.valueOf(parentId)});
                try {
                    if (cursor2.moveToFirst()){
                        parentId = cursor2.getLong(cursor2.getColumnIndex("Parent_id"));
                        sPath = unshiftText(cursor2.getString(cursor2.getColumnIndex("Desc")))
                                    .concat(" > ")      // separator
                                    .concat(sPath);
                    }
                } finally {
                    cursor2.close();
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        return sPath;
    }
    /**
     * One NameItem per name under titleId, with its line count and a preview of one line: the
     * first 150 chars in parentheses, with an ellipsis when the line is longer. The LEFT JOIN
     * keeps names with no lines; COUNT(Name_id) then gives 0 and the preview is empty.
     */
    public ArrayList<NameItem> getNameSummaries(long titleId){
        ArrayList<NameItem> names = new ArrayList<>();
        // With MIN(TOrder) as the only min or max in the query, SQLite takes the bare Text column
        // from the row holding that minimum, so the preview comes from the first line.
        String query = "SELECT ID, Desc, SUBSTR(Text, 1, 150) AS Text, COUNT(Name_id) AS Cnt, MIN(TOrder), " +
                "CASE WHEN (LENGTH(Text) > 150) THEN 1 ELSE 0 END AS LC " +
                "FROM Names LEFT JOIN Lines ON Names.ID = Lines.Name_id " +
                "WHERE Title_id = ? " +
                "GROUP BY Names.ID ORDER BY Names.ID;";

        String text, desc;
        long nameId;
        int count;
        boolean isTextLong;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(titleId)});
        try {
            if (cursor.moveToFirst()){
                do {
                    isTextLong = cursor.getInt(cursor.getColumnIndex("LC")) == 1;
                    desc = unshiftText(cursor.getString(cursor.getColumnIndex("Text")));
                    // Example: a 200-char first line gives "(" plus 150 chars plus an ellipsis and
                    // ")"; an empty preview gives "" with no parentheses.
                    text = desc.isEmpty() ? "" : "(".concat(desc.concat(isTextLong ? "\u2026" : "")).concat(")");
                    nameId = cursor.getLong(cursor.getColumnIndex("ID"));
                    desc = unshiftText(cursor.getString(cursor.getColumnIndex("Desc")));
                    count = cursor.getInt(cursor.getColumnIndex("Cnt"));
                    names.add(new NameItem(nameId, desc, text, count));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return names;
    }
    /**
     * Picks a random poem id from 2130 to 2622 and also the id after it; for each it builds the
     * first four lines (TOrder below 5) with alignment spans and a centered dotted tail, and takes
     * the name's Desc as title.
     */
    public OmenPair getRandomVersePair(){
        String text, sql;
        int align;
        // If the id has no lines, the text is an empty builder and its poem id is left unset.
        long poemId = new Random().nextInt(493) + 2130;
        OmenPair omen = new OmenPair();

        SQLiteDatabase db = getReadableDatabase();
        sql = "SELECT Text, Align, Desc FROM Lines JOIN Names ON Lines.Name_id = Names.ID WHERE Name_id = ? AND TOrder < 5 ORDER BY TOrder;";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(poemId)});
        int startOffset;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        try {
            if (cursor.moveToFirst()){
                omen.setPoemId(poemId);
                omen.setTitle(unshiftText(cursor.getString(2)));

                do {
                    startOffset = builder.length();
                    text = unshiftText(cursor.getString(0)).trim();
                    builder.append(text).append(cursor.isLast() ? "" : "\n");
                    align = cursor.getInt(1);

                    if (align == 0){
                        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
                                startOffset, startOffset + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    else if (align == 1){
                        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                                startOffset, startOffset + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } while (cursor.moveToNext());
                // The tail is a newline plus 11 chars of dots and spaces, 12 in all, which is why
                // the centered span starts at length - 12.
                builder.append("\n . . . . . ");
                builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        builder.length() - 12, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            omen.setText(builder);

            builder = new SpannableStringBuilder();
            // The second poem is always the next id, so it can reach 2623; if that id has no
            // lines, nextText is an empty builder and the next id stays unset.
            poemId++;
            cursor.close();
            cursor = db.rawQuery(sql, new String[]{String.valueOf(poemId)});
            if (cursor.moveToFirst()){
                omen.setNextPoemId(poemId);
                omen.setNextTitle(unshiftText(cursor.getString(2)));

                do {
                    startOffset = builder.length();
                    text = unshiftText(cursor.getString(0)).trim();
                    builder.append(text).append(cursor.isLast() ? "" : "\n");
                    align = cursor.getInt(1);

                    if (align == 0){
                        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
                                startOffset, startOffset + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    else if (align == 1){
                        builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                                startOffset, startOffset + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } while (cursor.moveToNext());
                builder.append("\n . . . . . ");
                builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        builder.length() - 12, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            omen.setNextText(builder);
        } finally {
            cursor.close();
            db.close();
        }
        return omen;
    }
    /**
     * Public form of getPoetIdOfName that opens and closes its own database; -1 when the name has
     * no lines.
     */
    public long findPoetIdOfName(long nameRecordId){
        String query = "SELECT Poet_id FROM Lines JOIN Names ON Lines.Name_id = Names.id " +
                "JOIN Titles ON Names.Title_id = Titles.id " +
                "WHERE Name_id = ? LIMIT 1;";
        long poetId;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(nameRecordId)});
        try {
            if (cursor.moveToFirst()){
                poetId = cursor.getLong(0);
            } else {
                poetId = -1;
            }
        } finally {
            cursor.close();
            db.close();
        }
        return poetId;
    }
    /**
     * Returns the id of the first root title row the query yields, or -1 when there are no root
     * titles.
     */
    public long getFirstRootTitleId(){
        long id = -1;
        String query = "SELECT ID FROM Titles WHERE Parent_id = 0;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()){
                id = cursor.getLong(0);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return id;
    }
    /**
     * Same roots as getRootTitles in ID order, wrapped as SelectablePoet with true passed for each
     * item.
     */
    public ArrayList<SelectablePoet> getRootTitleItems(){
        Long recordId;
        String desc;
        ArrayList<SelectablePoet> items = new ArrayList<>();
        String query = "SELECT ID, Desc FROM Titles WHERE Parent_id = 0 ORDER BY ID;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()){
                do {
                    recordId = cursor.getLong(0);
                    desc = unshiftText(cursor.getString(1));
                    items.add(new SelectablePoet(recordId, desc, true));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return items;
    }
    /**
     * orderCases is put straight into SQL as CASE branches (see buildCaseWhenOrder), or empty
     * for id order. The separator passed to GROUP_CONCAT is shifted so the joined names decode
     * correctly.
     */
    public ArrayList<PoetItem> getPoetList(String orderCases){
        ArrayList<PoetItem> poets = new ArrayList<>();
        String query = "SELECT ID, Poet_id, Desc, " +
                "(SELECT GROUP_CONCAT(Desc, '" + shiftText("\u060c")
                + shiftText(" ") + "') FROM Titles WHERE Parent_ID = t.ID) AS TitleNames " +
                "FROM Titles t WHERE Parent_id = 0 ";

        // orderCases must not be null, since trim() is called on it; an empty or blank value sorts
        // by ID.
        query = orderCases.trim().isEmpty() ? query + " ORDER BY ID;" :
                query + " ORDER BY CASE ID " + orderCases + " END;";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        try {
            // Bookmark, star and note poet ids are read from the user database and its helper is
            // closed before the main cursor is walked. Each count in a PoetItem is how often the
            // row's Poet_id appears in one of those lists, found with Collections.frequency.
            UserDatabaseHelper userDatabaseHelper = new UserDatabaseHelper(appContext);
            ArrayList<Long> bookmarkPoetIds;
            ArrayList<Long> starPoetIds;
            ArrayList<Long> notePoetIds;
            try {
                bookmarkPoetIds = userDatabaseHelper.getBookmarkPoetIds();
                starPoetIds = userDatabaseHelper.getStarPoetIds();
                notePoetIds = userDatabaseHelper.getNotePoetIds();
            } finally {
                userDatabaseHelper.close();
            }

            if (cursor.moveToFirst()){
                do {
                    poets.add(new PoetItem(cursor.getLong(0),
                            cursor.getLong(cursor.getColumnIndex("Poet_id")),
                            unshiftText(cursor.getString(cursor.getColumnIndex("Desc"))),
                            unshiftText(cursor.getString(cursor.getColumnIndex("TitleNames"))),
                            Collections.frequency(bookmarkPoetIds, cursor.getLong(cursor.getColumnIndex("Poet_id"))),
                            Collections.frequency(starPoetIds, cursor.getLong(cursor.getColumnIndex("Poet_id"))),
                            Collections.frequency(notePoetIds, cursor.getLong(cursor.getColumnIndex("Poet_id")))
                    ));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return poets;
    }
    public long getRandomNameId(){
        long recordId = -1;
        String query = "SELECT ID FROM Names ORDER BY RANDOM() LIMIT 1;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()){
                recordId = cursor.getLong(0);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return recordId;
    }
    public long getRandomNameIdForPoets(String poetIds){
        long recordId = -1;
        // poetIds must be a ready SQL list such as "(1,2)"; it is concatenated, not bound.
        String filter = poetIds == null || poetIds.trim().isEmpty() ?
                "" : " WHERE Poets.Title_id IN ".concat(poetIds);
        // Names are filtered by the Title_id column of Poets, so poetIds must hold values of that
        // column.
        String query = "SELECT Names.ID FROM Names JOIN Titles ON Names.Title_id = Titles.ID JOIN Poets ON Titles.Poet_id = Poets.ID " + filter + "ORDER BY RANDOM() LIMIT 1;";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()){
                recordId = cursor.getLong(0);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return recordId;
    }
    /**
     * Reads up to two lines of one random poem, each decoded, trimmed and ended with a newline.
     * Falls back to the image_verse_sample string when nothing is read or when the result is
     * shorter than 4 chars.
     */
    public String getSampleVerse(){
        String query = "SELECT TOrder, Align, Text FROM Lines WHERE Name_id IN (SELECT id FROM Names ORDER BY RANDOM() LIMIT 1) LIMIT 2;";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        String verse = "";

        try {
            if (cursor.moveToFirst()){
                do {
                    verse = verse.concat(unshiftText(cursor.getString(cursor.getColumnIndex("Text"))).trim()).concat("\n");
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        verse = verse.trim().isEmpty() ? appContext.getString(R.string.image_verse_sample) : verse;

        return verse.length() < 4 ? appContext.getString(R.string.image_verse_sample) : verse;
    }

    /**
     * Searches poem lines with a GLOB pattern made from the shifted term, so matching runs on
     * stored text without decoding and is case sensitive. Each match type shapes the pattern:
     * Normal *term*, Start term*, End *term, WholeWord a space-padded term against space-padded
     * text, and ManyWords with each '-' turned into '*' so the words must appear in that order
     * within one line. Results come one per poem with the number of matching lines.
     */
    public ArrayList<SearchResult> searchLines(int matchTypeId, String poetIds, String searchText, boolean removeSpace, CancellationSignal token){
        ArrayList<SearchResult> items = new ArrayList<>();
        if (searchText == null || searchText.isEmpty()) return items;
        String searchID = "", columnName = "", searchField = "Text";
        // poetIds is written into the SQL, not bound, and the filter ends in AND so the match
        // condition can follow it.
        String filter = poetIds == null || poetIds.isEmpty() ? "" :
                " Poets.Title_id IN ".concat(poetIds).concat(" AND ");
        String query = "SELECT Name_id, COUNT(Name_id) AS Cnt, Poets.Name AS Poet, Titles.Desc AS Title, Names.Desc as Name, " +
                "Text, TOrder FROM Lines " +
                "JOIN Names on Lines.Name_id = Names.ID " +
                "JOIN Titles ON Names.Title_id = Titles.id " +
                "JOIN Poets ON Titles.Poet_id = Poets.id WHERE " + filter;
        // With removeSpace the term loses its spaces and the column loses its stored spaces
        // through REPLACE with spaceToken, so "ab" also matches text holding "a b".
        String term = removeSpace ? searchText.replace(" ", "") : searchText;

        String filtered = "";

        if (matchTypeId == R.id.rb_fs_Normal){
            filtered = removeSpace ? " REPLACE("+searchField+", '" + spaceToken + "', '') GLOB ? " :
                    " "+searchField+" GLOB ? ";
            // GROUP BY Name_id gives one row per poem; Cnt is the number of matching lines, and
            // Text and TOrder come from one matching line of that poem.
            query += filtered + " GROUP BY Name_id ORDER BY Name_id, TOrder ";
            query += getSearchLimitClause();
            // The '*' wildcards are added after shiftText, so they stay GLOB wildcards instead of
            // being shifted into other chars.
            searchID = "*" + shiftText(term) + "*";
            columnName = searchField;
        }

        else if (matchTypeId == R.id.rb_fs_Start){
            filtered = removeSpace ? " REPLACE("+searchField+", '" + spaceToken + "', '') GLOB ? " :
                    " "+searchField+" GLOB ? ";
            query += filtered + " GROUP BY Name_id ORDER BY Name_id, TOrder ";
            query += getSearchLimitClause();
            searchID = shiftText(term) + "*";
            columnName = searchField;
        }

        else if (matchTypeId == R.id.rb_fs_End){
            filtered = removeSpace ? " REPLACE("+searchField+", '" + spaceToken + "', '') GLOB ? " :
                    " "+searchField+" GLOB ? ";
            query += filtered + " GROUP BY Name_id ORDER BY Name_id, TOrder ";
            query += getSearchLimitClause();
            searchID = "*" + shiftText(term);
            columnName = searchField;
        }

        else if (matchTypeId == R.id.rb_fs_WholeWord){
            // Padding the column with the space token on both sides lets a term wrapped in spaces
            // match words at the very start or end of the text.
            filtered = removeSpace ? " ('" + spaceToken + "' || REPLACE("+searchField+", '" + spaceToken + "', '') || '" + spaceToken + "') GLOB ? " :
                    " ('" + spaceToken + "' || "+searchField+" || '" + spaceToken + "') GLOB ? ";
            query += filtered + " GROUP BY Name_id ORDER BY Name_id, TOrder ";
            query += getSearchLimitClause();
            // Here the term is rebuilt from searchText, with its spaces dropped when removeSpace
            // is set, then wrapped in spaces before shifting; "ab" becomes "* ab *" in stored form
            // and matches ab only as a whole word, even at the start or end of a line thanks to
            // the padded column.
            searchID = removeSpace ? (" " + searchText.replace(" ", "")) : (" " + searchText);
            searchID = "*" + shiftText(searchID + " ") + "*";
            columnName = searchField ;
        }

        else if (matchTypeId == R.id.rb_fs_ManyWords){
            filtered = removeSpace ? " REPLACE("+searchField+", '" + spaceToken + "', '') GLOB ? " :
                    " "+searchField+" GLOB ? ";
            query += filtered + " GROUP BY Name_id ORDER BY Name_id, TOrder ";
            query += getSearchLimitClause();
            // Example: "ab-cd" becomes *ab*cd* in stored form; replacing the shifted '-' char
            // works because shiftText maps each char on its own.
            searchID = "*" + shiftText(term).replace(shiftText("-").charAt(0), '*') + "*";

            columnName = searchField;
        }

        else if (matchTypeId == R.id.rb_fs_ManyWordsSinglePoem){
            // Matches across a whole poem: all its lines, filtered by poet when poetIds is given,
            // are joined with spaceToken into AllText and tested in HAVING, so the words may sit
            // on different lines but must keep their order. The SQL count is fixed at 1 and
            // replaced by countMatches below.
            String innerFilter = poetIds == null || poetIds.isEmpty() ? "" :
                    "WHERE Poets.Title_id IN ".concat(poetIds).concat(" ");
            query = "SELECT Name_id, 1 AS Cnt, Poets.Name AS Poet, Titles.Desc AS Title, Names.Desc as Name, " +
                    "GROUP_CONCAT(Text, '" + spaceToken + "') AS AllText, 1 AS TOrder FROM Lines " +
                    "JOIN Names on Lines.Name_id = Names.ID " +
                    "JOIN Titles ON Names.Title_id = Titles.id " +
                    "JOIN Poets ON Titles.Poet_id = Poets.id " +
                    innerFilter +
                    "GROUP BY Name_id HAVING ";
            filtered = removeSpace ? " REPLACE(AllText, '" + spaceToken + "', '') GLOB ? " :
                    " AllText GLOB ? ";
            query += filtered + " ORDER BY Name_id ";
            query += getSearchLimitClause();
            searchID = "*" + shiftText(term).replace(shiftText("-").charAt(0), '*') + "*";
            columnName = "AllText";
        }
        else
            return items;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{searchID}, token);
        try {
            if (cursor.moveToFirst()){
                do {
                    // Cancellation returns the results gathered so far; the finally block still
                    // closes the cursor and the database.
                    if (token != null && token.isCanceled()) return items;
                    String poetName = unshiftText(cursor.getString(cursor.getColumnIndex("Poet")))
                            .concat(" - ");
                    String title1 = unshiftText(cursor.getString(cursor.getColumnIndex("Title")))
                            .concat(" - ");
                    String nameTitle = poetName + title1 + unshiftText(cursor.getString(cursor.getColumnIndex("Name")));
                    String actualText = unshiftText(cursor.getString(cursor.getColumnIndex(columnName)));
                    int combinedCount;
                    if ("AllText".equalsIgnoreCase(columnName))
                        combinedCount = countMatches(actualText, searchText);
                    else
                        combinedCount = cursor.getInt(cursor.getColumnIndex("Cnt"));       // Combined count

                    // The count text is shown only when above 1, localized; line results are built
                    // with type 0 here, while searchNameTitles uses 1.
                    items.add(new SearchResult(0, cursor.getLong(cursor.getColumnIndex("Name_id")),
                            combinedCount > 1 ? CommonUtils.toLocalizedString(String.valueOf(combinedCount)) : "",
                            excerptAroundMatch(actualText, searchText),      // Text
                            nameTitle, // Name title
                            cursor.getInt(cursor.getColumnIndex("TOrder"))));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return items;
    }
    /**
     * Searches name titles (Names.Desc) with the same pattern rules as searchLines, except that
     * there is no End type and both many-words types run the same query, since a title is one
     * string. Results carry type 1, no count, and the poet name as subtitle.
     */
    public ArrayList<SearchResult> searchNameTitles(int matchTypeId, String poetIds, String searchText, boolean removeSpace, CancellationSignal token){
        ArrayList<SearchResult> items = new ArrayList<>();
        if (searchText == null || searchText.isEmpty()) return items;
        String searchID = "", filter = poetIds == null || poetIds.isEmpty() ? "" :
                " Poets.Title_id IN ".concat(poetIds).concat(" AND ");
        String query = "SELECT Names.ID, Poets.Name AS Poet, Names.Desc " +
                "FROM Names JOIN Titles ON Names.Title_id = Titles.id " +
                "JOIN Poets ON Titles.Poet_id = Poets.id WHERE " + filter;
        String term = removeSpace ? searchText.replace(" ", "") : searchText;

        String filtered = "";

        if (matchTypeId == R.id.rb_fs_Normal){
            filtered = removeSpace ? " REPLACE(Names.Desc, '" + spaceToken + "', '') GLOB ? " :
                    " Names.Desc GLOB ? ";
            query += filtered + " ORDER BY Names.ID ";
            query += getSearchLimitClause();
            searchID = "*" + shiftText(term) + "*";
        }
        else if (matchTypeId == R.id.rb_fs_Start){
            filtered = removeSpace ? " REPLACE(Names.Desc, '" + spaceToken + "', '') GLOB ? " :
                    " Names.Desc GLOB ? ";
            query += filtered + " ORDER BY Names.ID ";
            query += getSearchLimitClause();
            searchID = shiftText(term) + "*";
        }

        else if (matchTypeId == R.id.rb_fs_WholeWord){
            filtered = removeSpace ? " ('" + spaceToken + "' || REPLACE(Names.Desc, '" + spaceToken + "', '') || '" + spaceToken + "') GLOB ? " :
                    " ('" + spaceToken + "' || Names.Desc || '" + spaceToken + "') GLOB ? ";
            query += filtered + "  ORDER BY Names.ID ";
            query += getSearchLimitClause();
            searchID = removeSpace ? (" " + searchText.replace(" ", "") + " ") : (" " + searchText + " ");
            searchID = "*" + shiftText(searchID) + "*";
        }

        else if (matchTypeId == R.id.rb_fs_ManyWords || matchTypeId == R.id.rb_fs_ManyWordsSinglePoem){
            filtered = removeSpace ? " REPLACE(Names.Desc, '" + spaceToken + "', '') GLOB ? " :
                    " Names.Desc GLOB ? ";
            query += filtered + " ORDER BY Names.ID ";
            query += getSearchLimitClause();
            searchID = "*" + shiftText(term).replace(shiftText("-").charAt(0), '*') + "*";
        }

        else
            return items;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{searchID}, token);
        try {
            if (cursor.moveToFirst()){
                do {
                    if (token != null && token.isCanceled()) return items;
                    String actualText = unshiftText(cursor.getString(cursor.getColumnIndex("Desc")));
                    items.add(new SearchResult(1, cursor.getLong(0), "",
                            excerptAroundMatch(actualText, searchText),      // Text
                            unshiftText(cursor.getString(cursor.getColumnIndex("Poet"))),
                            -1));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return items;
    }
    /**
     * Finds couplets whose first half (Align 0) starts with prefix and pairs each with the Align 1
     * line right after it. Rows without such a second line are skipped after the LIMIT has
     * applied, so fewer results than the limit can come back.
     */
    public ArrayList<PoesyResult> searchCouplets(String prefix, String poetIds)
    {
        if (prefix == null || prefix.isEmpty()) return new ArrayList<>();
        ArrayList<PoesyResult> items = new ArrayList<>();
        String filter = poetIds == null || poetIds.isEmpty() ? "" :
                " Poets.Title_id IN ".concat(poetIds).concat(" AND ");

        String query = "SELECT Name_id, Poets.Name AS Poet, Titles.Desc AS Title, Names.Desc as Name, TOrder, Align, Text AS Line1, " +
                "(SELECT Text FROM Lines WHERE Align = 1 AND Name_id = l.Name_id AND TOrder = l.TOrder+1) AS Line2 " +
                "FROM Lines l " +
                "JOIN Names on l.Name_id = Names.ID " +
                "JOIN Titles ON Names.Title_id = Titles.id " +
                "JOIN Poets ON Titles.Poet_id = Poets.id WHERE " + filter +
                " Align = 0 AND Text GLOB ? " +
                "ORDER BY Name_id ";
        query += getSearchLimitClause();

        String term = shiftText(prefix);

        SQLiteDatabase db = getReadableDatabase();
        // Only a trailing '*' is added, so the stored text must begin with the shifted prefix.
        Cursor cursor = db.rawQuery(query, new String[]{term + "*"});
        try {
            if (cursor.moveToFirst()) {
                do {
                    String line2 = cursor.getString(cursor.getColumnIndex("Line2"));
                    // continue inside a do-while still evaluates cursor.moveToNext() in the loop
                    // condition, so skipping a row moves on to the next one.
                    if (line2 == null || line2.isEmpty()) continue;
                    String poetName = unshiftText(cursor.getString(cursor.getColumnIndex("Poet")))
                            .concat(" - ");
                    String title = unshiftText(cursor.getString(cursor.getColumnIndex("Title")))
                            .concat(" - ");
                    String nameTitle = poetName + title + unshiftText(cursor.getString(cursor.getColumnIndex("Name")));
                    items.add(new PoesyResult(
                            cursor.getLong(cursor.getColumnIndex("Name_id")),
                            cursor.getInt(cursor.getColumnIndex("TOrder")),
                            unshiftText(cursor.getString(cursor.getColumnIndex("Line1"))),
                            unshiftText(line2),      // Text
                            nameTitle));     // Name title
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return items;
    }
    /**
     * Works like the Normal type of searchLines but scoped to a poet (Poets.Title_id) and/or to a
     * title together with its direct child titles; both ids are written into the SQL. When both
     * poetId and titleId are negative, an empty list comes back at once.
     */
    public ArrayList<SearchResult> searchLinesInScope(long poetId, long titleId, String searchText, boolean removeSpace, CancellationSignal token){
        ArrayList<SearchResult> items = new ArrayList<>();
        if (searchText == null || searchText.isEmpty() || (poetId < 0 && titleId < 0)) return items;
        String query = "SELECT Name_id, COUNT(Name_id) AS Cnt, Poets.Name AS Poet, Titles.Desc AS Title, Names.Desc as Name, " +
                "Text, TOrder FROM Lines " +
                "JOIN Names on Lines.Name_id = Names.ID " +
                "JOIN Titles ON Names.Title_id = Titles.id " +
                "JOIN Poets ON Titles.Poet_id = Poets.id WHERE " +
                (poetId > 0 ? " Poets.Title_id = " + poetId : " ");
        // Only one level of children is covered: titles whose Parent_id is titleId, not titles
        // further down.
        query += titleId > 0 ? (poetId > 0 ? " AND" : "") + " (Titles.ID = " + titleId + " OR Titles.Parent_id = " + titleId + ") " : "";
        query += removeSpace ? " AND REPLACE(Text, '" + spaceToken + "', '') GLOB ? " : " AND Text GLOB ? ";
        query += "GROUP BY Name_id ORDER BY Name_id, TOrder ";
        query += getSearchLimitClause();

        String term = removeSpace ? searchText.replace(" ", "") : searchText;
        // Example: "a b" with removeSpace becomes *ab* in stored form, matched against text whose
        // stored spaces were removed.
        term = "*" + shiftText(term) + "*";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{term}, token);
        try {
            if (cursor.moveToFirst()){
                do {
                    if (token != null && token.isCanceled()) return items;
                    String poetName = unshiftText(cursor.getString(cursor.getColumnIndex("Poet")))
                            .concat(" - ");
                    String title = unshiftText(cursor.getString(cursor.getColumnIndex("Title")))
                            .concat(" - ");
                    String nameTitle = poetName + title + unshiftText(cursor.getString(cursor.getColumnIndex("Name")));
                    String actualText = unshiftText(cursor.getString(cursor.getColumnIndex("Text")));
                    items.add(new SearchResult(0, cursor.getLong(cursor.getColumnIndex("Name_id")),
                            cursor.getInt(cursor.getColumnIndex("Cnt")) > 1 ?
                                    CommonUtils.toLocalizedString(String.valueOf(cursor.getInt(cursor.getColumnIndex("Cnt")))) : "",
                            excerptAroundMatch(actualText, searchText),      // Text
                            nameTitle,     // Name title
                            cursor.getInt(cursor.getColumnIndex("TOrder"))));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
            db.close();
        }
        return items;
    }

    // shifts the line's font metrics by fixed offsets
    private static class LineSpacingSpan implements LineHeightSpan {
        /**
         * Each offset is added to the matching FontMetricsInt value; top and ascent are negative
         * above the baseline, so positive offsets there shrink the upper part of the line, and a
         * negative descent offset shrinks the lower part.
         */
        private final float topOffset;
        private final float ascentOffset;
        private final float descentOffset;
        private final float bottomOffset;

        LineSpacingSpan(float topOffset, float ascentOffset, float descentOffset, float bottomOffset) {
            this.topOffset = topOffset;
            this.ascentOffset = ascentOffset;
            this.descentOffset = descentOffset;
            this.bottomOffset = bottomOffset;
        }

        /**
         * Changes fm in place for each line the span touches, and float offsets are truncated by
         * the int cast. With the values from appendVerseNumber, an ascent of -30 becomes -12 and a
         * descent of 8 becomes -6, so the number's line takes far less height.
         */
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanStartV, int lineHeight, Paint.FontMetricsInt fm) {
            fm.top = (int) (fm.top + topOffset);
            fm.ascent = (int) (fm.ascent + ascentOffset);
            fm.descent = (int) (fm.descent + descentOffset);
            fm.bottom = (int) (fm.bottom + bottomOffset);
        }
    }
}
