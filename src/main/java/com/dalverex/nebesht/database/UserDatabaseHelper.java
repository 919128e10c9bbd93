/*
 * Stores the user's own stars, notes and bookmarks in a local SQLite file at schema version 2,
 * each linked to poems through poet_id and name_id. SQLiteOpenHelper calls onCreate for a new file
 * and onUpgrade for an older one. Each public method opens its own connection and closes it before
 * returning. Methods that run a lookup first (insertBookmark, updateBookmark, insertNote,
 * updateNote) therefore finish and close that read before they open the writable handle. Deletes
 * are followed by a VACUUM on a fresh connection, and lists come back newest first by id.
 */
package com.dalverex.nebesht.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalverex.nebesht.model.Bookmark;
import com.dalverex.nebesht.model.Note;
import com.dalverex.nebesht.model.StarItem;

import java.util.ArrayList;

public class UserDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Raising the version number makes onUpgrade run for existing files; a version with no
     * matching case falls into default and changes nothing.
     */
    public UserDatabaseHelper(Context context)
    {
        super(context, "user.db", null, 2);
    }
    
    /**
     * VACUUM rebuilds the file so that space freed by deletes is returned; it runs on its own
     * connection, opened after the delete's connection has closed.
     */
    private void vacuumDatabase()
    {
        try (SQLiteDatabase db = this.getWritableDatabase())
        {
            db.execSQL("VACUUM");
        }
    }

    /**
     * Runs only when user.db does not exist yet, so it builds the full version-2 layout directly,
     * top_order columns included; onUpgrade is not called for that file.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS stars (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                "poet_id INT, name_id INT, scroll_pos INT, path VARCHAR, title VARCHAR, top_order INT);");
        db.execSQL("CREATE INDEX stars_by_poet_id ON stars(poet_id);");
        db.execSQL("CREATE INDEX stars_by_name_id ON stars(name_id);");
        
        db.execSQL("CREATE TABLE IF NOT EXISTS notes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                "title VARCHAR, note TEXT, poet_id INT, name_id INT, top_order INT);");        
        db.execSQL("CREATE INDEX notes_by_poet_id ON notes(poet_id);");
        db.execSQL("CREATE INDEX notes_by_name_id ON notes(name_id);");
        
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                "poet_id INT, name_id INT, color INT, sel_start_pos INT, sel_end_pos INT, " +
                "path VARCHAR, title VARCHAR, words VARCHAR, top_order INT);");        
        db.execSQL("CREATE INDEX bookmarks_by_poet_id ON bookmarks(poet_id);");
        db.execSQL("CREATE INDEX bookmarks_by_name_id ON bookmarks(name_id);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Applies each schema step between the stored and the current version in turn. For
        // example, oldVersion 1 with newVersion 2 runs the loop once, with version 2. A file
        // already at version 2 never reaches this code.
        for (int version = oldVersion + 1; version <= newVersion; version++)
        {
            switch(version)
            {
                // Brings a version-1 file up to the onCreate layout: adds top_order to stars and
                // notes, creates bookmarks if it is absent, and builds the poet_id and name_id
                // indexes.
                case 2: //Add ordering
                    //STAR
                    db.execSQL("ALTER TABLE stars ADD COLUMN top_order INT;");
                    db.execSQL("CREATE INDEX stars_by_poet_id ON stars(poet_id);");
                    db.execSQL("CREATE INDEX stars_by_name_id ON stars(name_id);");
                    
                    //NOTE
                    db.execSQL("ALTER TABLE notes ADD COLUMN top_order INT;");
                    db.execSQL("CREATE INDEX notes_by_poet_id ON notes(poet_id);");
                    db.execSQL("CREATE INDEX notes_by_name_id ON notes(name_id);");
                    
                    //BOOKMARK
                    db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                            "poet_id INT, name_id INT, color INT, sel_start_pos INT, sel_end_pos INT, " +
                            "path VARCHAR, title VARCHAR, words VARCHAR, top_order INT);");        
                    db.execSQL("CREATE INDEX bookmarks_by_poet_id ON bookmarks(poet_id);");
                    db.execSQL("CREATE INDEX bookmarks_by_name_id ON bookmarks(name_id);");
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Returns the id of one bookmark on the poem, with no order set, or 0 when there is none;
     * AUTOINCREMENT ids start at 1, so 0 is never a real id.
     */
    public long findBookmarkIdByNameId(long nameId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM bookmarks WHERE name_id = ?;", new String[]{String.valueOf(nameId)});
        try
        {
            if (cursor.moveToFirst())
                return cursor.getLong(0);
            else
                return 0L;
        }
        finally
        {
            cursor.close();
            db.close();
        }
    }

    /**
     * Matches all five fields that identify a bookmark; insertBookmark and updateBookmark use it
     * as their duplicate test. Returns 0 when no row matches.
     */
    public long findBookmarkId(long poetId, long nameId, int selStartPos, int selEndPos, int topOrder)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM bookmarks WHERE poet_id= ? AND name_id = ? AND sel_start_pos = ? AND " +
                "sel_end_pos = ? AND top_order = ?;", 
                new String[]{String.valueOf(poetId), String.valueOf(nameId), String.valueOf(selStartPos), 
                        String.valueOf(selEndPos), String.valueOf(topOrder)});
        try
        {
            if (cursor.moveToFirst())
                return cursor.getLong(0);
            else
                return 0L;
        }
        finally
        {
            cursor.close();
            db.close();
        }
    }

    /**
     * Returns -1 without writing when a bookmark with the same poet, poem, selection range and
     * top_order already exists. Otherwise it returns the new row id, or -1 from insert if SQLite
     * rejects the row. Color, path, title and words play no part in the duplicate test.
     */
    public long insertBookmark(long poetId, long nameId, int color, int selStartPos, int selEndPos, String path,
                               String title, String words, int topOrder)
    {
        long id = findBookmarkId(poetId, nameId, selStartPos, selEndPos, topOrder);
        if (id > 0)
            return -1;
        
        try (SQLiteDatabase db = this.getWritableDatabase())
        {
            ContentValues values = new ContentValues();
            values.put("poet_id", poetId);
            values.put("name_id", nameId);
            values.put("color", color);
            values.put("sel_start_pos", selStartPos);
            values.put("sel_end_pos", selEndPos);
            values.put("path", path);
            values.put("title", title);
            values.put("words", words);
            values.put("top_order", topOrder);
        
            return db.insert("bookmarks", null, values);
        }
    }
    
    public int countBookmarks()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(id) FROM bookmarks;", null);
        try
        {
            // COUNT always yields exactly one row, so the 0 branch is only a fallback.
            if (cursor.moveToFirst())
                return cursor.getInt(0);
            else
                return 0;
        }
        finally 
        {
            cursor.close();
            db.close();
        }
    }

    /**
     * Adds one entry per bookmark, in no set order, so a poet with three bookmarks appears three
     * times; an empty table gives an empty list.
     */
    public ArrayList<Long> getBookmarkPoetIds()
    {
        ArrayList<Long> ids = new ArrayList<>();
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT poet_id FROM bookmarks;", null);
        try
        { 
            if (cursor.moveToFirst())
            {
                do
                {
                    ids.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        }
        finally 
        {
            cursor.close();
            db.close();
        }
        
        return ids;
    }

    public ArrayList<Bookmark> getBookmarksByName(long nameId)
    {
        // A nameId below 1 returns null rather than an empty list, so callers must tell these
        // apart; a valid id with no bookmarks gives an empty list.
        if (nameId < 1L)
            return null;
            
        ArrayList<Bookmark> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        
        Cursor cursor = db.rawQuery("SELECT id, poet_id, name_id, color, sel_start_pos, " +
                "sel_end_pos, path, title, words, top_order FROM bookmarks WHERE name_id = ? ORDER BY id DESC;", 
                new String[]{String.valueOf(nameId)});
        
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {                    
                    // Column positions in the SELECT fix the index read for each constructor
                    // argument, so adding a column shifts these indexes.
                    list.add(new Bookmark(cursor.getLong(0), 
                        cursor.getLong(1), 
                        cursor.getLong(2), 
                        cursor.getInt(3), 
                        cursor.getInt(4), 
                        cursor.getInt(5), 
                        cursor.getString(6), 
                        cursor.getString(7), 
                        cursor.getString(8),
                        cursor.getInt(9)));
                } 
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
            db.close();
        }
        return list;
    }

    public ArrayList<Bookmark> getBookmarks(long poetId)
    {
        ArrayList<Bookmark> list = new ArrayList<>();
        // A poetId above 0 filters by poet, and 0 or below returns every bookmark. For example,
        // poetId 7 builds "FROM bookmarks  WHERE poet_id = 7 ORDER BY id DESC;", with the long
        // written straight into the SQL text.
        String sql = "SELECT id, poet_id, name_id, color, sel_start_pos, sel_end_pos, path, title, words, top_order " +
                "FROM bookmarks " + (poetId > 0 ? (" WHERE poet_id = " + poetId + " ORDER BY id DESC;" ) : "ORDER BY id DESC;");
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    list.add(new Bookmark(cursor.getLong(0), cursor.getLong(1), 
                        cursor.getLong(2), cursor.getInt(3), 
                        cursor.getInt(4), cursor.getInt(5), 
                        cursor.getString(6), cursor.getString(7), 
                        cursor.getString(8), cursor.getInt(9)));
                } 
                while (cursor.moveToNext());
            }
        }
        finally 
        {
            cursor.close();
            db.close();
        }
        
        return list;
    }
    
    /**
     * Returns the number of rows changed: 1 when the id exists, 0 otherwise, since id is the
     * primary key.
     */
    public int updateBookmarkColor(long id, int color)
    {
        try (SQLiteDatabase db = this.getWritableDatabase())
        {
            ContentValues values = new ContentValues();
            values.put("color", color);
            return db.update("bookmarks", values, "id = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Returns -1 when a different row already holds the same identifying fields; a match on this
     * same id is allowed, so saving unchanged values again works. For id 5, a lookup giving 5 or 0
     * proceeds, while one giving 8 returns -1.
     */
    public long updateBookmark(long id, long poetId, long nameId, int selStartPos, int selEndPos, String words, int topOrder)
    {
        long regId = findBookmarkId(poetId, nameId, selStartPos, selEndPos, topOrder);
        if (regId > 0 && regId != id)
            return -1;
        
        try (SQLiteDatabase db = this.getWritableDatabase())
        {
            // Only the selection, words and top_order are written; poet_id and name_id feed the
            // duplicate test but stay unchanged in the row.
            ContentValues values = new ContentValues();
            values.put("sel_start_pos", selStartPos);
            values.put("sel_end_pos", selEndPos);
            values.put("words", words);
            values.put("top_order", topOrder);
            
            int n = db.update("bookmarks", values, "id = ?", new String[]{String.valueOf(id)});
            // Returns the bookmark's own id when exactly one row changed, and -1 when the id
            // matched nothing.
            return n == 1 ? id : -1;
        }
    }
    
    /**
     * Returns how many rows were removed (0 or 1); the VACUUM runs even when nothing was deleted.
     */
    public int deleteBookmark(long id)
    {
        int n;
        try (SQLiteDatabase db = this.getWritableDatabase())
        {
            n = db.delete("bookmarks", "id = ?", new String[]{String.valueOf(id)});
        }
        // The try block has already closed the delete's connection, so this opens a separate one.
        vacuumDatabase();
        return n;
    }

    /**
     * Titles are kept unique by this check, not by the schema: an existing note with the same
     * title gives -1 without inserting. A -1 can also come from insert itself on failure.
     */
    public long insertNote(String title, String note, long nameId, long poetId, int topOrder)
    {
        long id = findNoteIdByTitle(title);
        if (id > 0)
            return -1;
        
        try (SQLiteDatabase db = this.getWritableDatabase())
        {
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("note", note);
            values.put("name_id", nameId);
            values.put("poet_id", poetId);
            values.put("top_order", topOrder);        
            return db.insert("notes", null, values);
        }
    }
    
    /**
     * String.valueOf turns a null title into the text "null", so a null title is looked up as that
     * literal string.
     */
    private long findNoteIdByTitle(String title)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM notes WHERE title = ?;", new String[]{String.valueOf(title)});
        try
        {
            if (cursor.moveToFirst())
                return cursor.getLong(0);
            else
                return 0L;
        }
        finally
        {
            cursor.close();
            db.close();
        }
    }

    /**
     * Returns the id of a note on the poem, or 0 when the poem has none.
     */
    public long findNoteIdByNameId(long nameId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM notes WHERE name_id = ?;", new String[]{String.valueOf(nameId)});
        try
        {
            if (cursor.moveToFirst())
                return cursor.getLong(0);
            else
                return 0L;
        }
        finally
        {
            cursor.close();
            db.close();
        }
    }

    public int countNotes()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(id) FROM notes;", null);
        try
        {
            if (cursor.moveToFirst())
                return cursor.getInt(0);
            else
                return 0;
        }
        finally 
        {
            cursor.close();
            db.close();
        }
    }

    /**
     * Adds one entry per note, so duplicates are kept; an empty table gives an empty list.
     */
    public ArrayList<Long> getNotePoetIds()
    {
        ArrayList<Long> ids = new ArrayList<>();
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT poet_id FROM notes;", null);
        try
        { 
            if (cursor.moveToFirst())
            {
                do
                {
                    ids.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        }
        finally 
        {
            cursor.close();
            db.close();
        }
        
        return ids;
    }

    /**
     * Never returns null: when no row has this id, the result is the placeholder built here,
     * carrying the requested id with empty title and text, zero poem and poet ids and order 0.
     */
    public Note getNote(long id)
    {
        Note note = new Note(id, "", "", 0L, 0L, 0);
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, title, note, name_id, poet_id, top_order FROM " +
                "notes WHERE id = ?;", new String[]{String.valueOf(id)});
        
        try
        {
            if (cursor.moveToFirst())
            {
                // id is the primary key, so this loop copies at most one row.
                do
                {
                    note.setId(cursor.getLong(0));
                    note.setTitle(cursor.getString(1));
                    note.setText(cursor.getString(2));
                    note.setNameId(cursor.getLong(3));
                    note.setPoetId(cursor.getLong(4));
                    note.setTopOrder(cursor.getInt(5));
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
            db.close();
        }
        
        return note;        
    }
    
    /**
     * Uses the same poetId rule as getBookmarks: above 0 filters by poet, otherwise it returns all
     * notes, newest id first.
     */
    public ArrayList<Note> getNotes(long poetId)
    {
        ArrayList<Note> list = new ArrayList<>();
        String sql = "SELECT id, title, note, name_id, poet_id, top_order " +
                "FROM notes " + (poetId > 0 ? (" WHERE poet_id = " + poetId + " ORDER BY id DESC;" ) : "ORDER BY id DESC;");
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    list.add(new Note(cursor.getLong(0), cursor.getString(1), 
                        cursor.getString(2), cursor.getLong(3), 
                        cursor.getLong(4), cursor.getInt(5)));
                } 
                while (cursor.moveToNext());
            }
        }
        finally 
        {
            cursor.close();
            db.close();
        }
        
        return list;
    }
        
    /**
     * Returns -1 when a different note already uses this title. Otherwise it returns update's
     * count of changed rows (1, or 0 for an unknown id), not the id as updateBookmark does. Every
     * column except id is overwritten.
     */
    public long updateNote(long id, String title, String note, long nameId, long poetId, int topOrder)
    {
        long regId = findNoteIdByTitle(title);
        if (regId > 0 && regId != id)
            return -1;
        
        try (SQLiteDatabase db = this.getWritableDatabase())
        {
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("note", note);
            values.put("name_id", nameId);
            values.put("poet_id", poetId);
            values.put("top_order", topOrder);            
            return db.update("notes", values, "id = ?", new String[]{String.valueOf(id)});
        }
    }
    
    /**
     * Follows the same delete-then-VACUUM sequence as deleteBookmark and returns the number of
     * removed rows.
     */
    public int deleteNote(long id)
    {
        int n;
        try (SQLiteDatabase db = this.getWritableDatabase())
        {
            n = db.delete("notes", "id = ?", new String[]{String.valueOf(id)});
        }
        vacuumDatabase();
        return n;
    }
    
    /**
     * Unlike insertBookmark and insertNote, no lookup runs before the insert; the result is the
     * new row id, or -1 from insert on failure.
     */
    public long insertStar(long poetId, long nameId, String path, String title, int topOrder)
    {
        try (SQLiteDatabase db = this.getWritableDatabase())
        {
            ContentValues values = new ContentValues();
            values.put("poet_id", poetId);
            values.put("name_id", nameId);
            values.put("path", path);
            values.put("title", title);
            values.put("top_order", topOrder);        
            return db.insert("stars", null, values);
        }
    }

    /**
     * Returns a star id for the poem, or 0 when the poem has no star.
     */
    public long findStarIdByNameId(long nameId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM stars WHERE name_id = ?;", new String[]{String.valueOf(nameId)});
        try
        {
            if (cursor.moveToFirst())
                return cursor.getLong(0);
            else
                return 0L;
        }
        finally
        {
            cursor.close();
            db.close();
        }
    }
        
    public int countStars()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(id) FROM stars;", null);
        try
        {
            if (cursor.moveToFirst())
                return cursor.getInt(0);
            else
                return 0;
        }
        finally 
        {
            cursor.close();
            db.close();
        }
    }
    
    /**
     * Adds one entry per star, so duplicates are kept; an empty table gives an empty list.
     */
    public ArrayList<Long> getStarPoetIds()
    {
        ArrayList<Long> ids = new ArrayList<>();
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT poet_id FROM stars;", null);
        try
        { 
            if (cursor.moveToFirst())
            {
                do
                {
                    ids.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        }
        finally 
        {
            cursor.close();
            db.close();
        }
        
        return ids;
    }
    
    public ArrayList<StarItem> getStars(long poetId)
    {
        ArrayList<StarItem> list = new ArrayList<>();
        // Uses the poetId rule of getBookmarks; SELECT positions 0 to 5 map in order to StarItem's
        // constructor arguments.
        String sql = "SELECT id, poet_id, name_id, path, title, top_order FROM stars " + (poetId > 0 ? 
                (" WHERE poet_id = " + poetId + " ORDER BY id DESC;" ) : "ORDER BY id DESC;");
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    list.add(new StarItem(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), 
                        cursor.getString(3), cursor.getString(4), cursor.getInt(5)));
                } while (cursor.moveToNext());
            }
        }
        finally 
        {
            cursor.close();
            db.close();
        }
        
        return list;
    }
    
    /**
     * Returns the number of removed rows after compacting the file, as the other deletes do.
     */
    public int deleteStar(long id)
    {
        int n;
        try (SQLiteDatabase db = this.getWritableDatabase())
        {
            n = db.delete("stars", "id = ?", new String[]{String.valueOf(id)});
        }
        vacuumDatabase();
        return n;
    }
}
