/*
 * Holds a store and a table as untyped fields and offers generic helpers on them. It converts
 * value maps to ContentValues, builds AND-joined equality WHERE clauses with matching argument
 * arrays, and wraps insert, update, delete and raw queries on a SQLiteDatabase. It also has file
 * helpers that treat store as a directory. Each helper casts the fields to the type it needs, so a
 * subclass must supply a store and table of the kinds its used methods expect. deleteWhere and
 * updateRows get their filters from buildWhereClause, and insertRow and updateRows convert their
 * values through toContentValues.
 */
package app.db;

import app.util.ValueMappers;
import store.DbStore;
import tables.TableHandle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import filenames.FileNameGenerator;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import storage.PathException;
import storage.StorageException;

public abstract class BaseTableDao
{
    public Object store;
    public Object table;

    public BaseTableDao(Object obj, Object obj1)
    {
        store = obj;
        table = obj1;
    }

    public BaseTableDao(DbStore dbstore)
    {
        store = dbstore;
        table = new TableHandle(dbstore);
    }

    /**
     * listFiles returns null when store is not a readable directory, and then nothing is deleted.
     * Otherwise each direct entry is deleted once, with no recursion into subdirectories.
     */
    public void clearFiles()
    {
        File afile[] = ((File)store).listFiles();
        if (afile != null)
        {
            int j = afile.length;
            for (int i = 0; i < j; i++)
            {
                afile[i].delete();
            }

        }
    }

    /**
     * Each element, cast to String, is passed to ValueMappers.concat. A ", " separator follows it
     * only while i < size - 1, so the last element gets none, and an empty list returns the empty
     * start value. Callers place the result after SELECT as a column list.
     */
    public String joinList(List list)
    {
        int j = list.size();
        String s = "";
        Iterator iterator = list.iterator();
        int i = 0;
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            String s1 = (String)iterator.next();
            s = ValueMappers.concat(s, s1);
            String s2 = s;
            if (i < j - 1)
            {
                s2 = ValueMappers.concat(s, ", ");
            }
            i++;
            s = s2;
        } while (true);
        return s;
    }

    // Values of unsupported types are skipped.
    public ContentValues toContentValues(Map map)
    {
        ContentValues contentvalues = new ContentValues();
        for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();)
        {
            String s = (String)iterator.next();
            Object obj = map.get(s);
            // Each non-null value matches exactly one instanceof branch. A null becomes an
            // explicit SQL NULL rather than being left out, so an update sets that column to NULL.
            if (obj == null)
            {
                contentvalues.putNull(s);
            } else if (obj instanceof Integer)
            {
                contentvalues.put(s, (Integer)obj);
            } else if (obj instanceof Long)
            {
                contentvalues.put(s, (Long)obj);
            } else if (obj instanceof String)
            {
                contentvalues.put(s, (String)obj);
            } else if (obj instanceof Float)
            {
                contentvalues.put(s, (Float)obj);
            } else if (obj instanceof byte[])
            {
                contentvalues.put(s, (byte[])obj);
            } else if (obj instanceof Short)
            {
                contentvalues.put(s, (Short)obj);
            } else if (obj instanceof Byte)
            {
                contentvalues.put(s, (Byte)obj);
            } else if (obj instanceof Boolean)
            {
                contentvalues.put(s, (Boolean)obj);
            } else if (obj instanceof Double)
            {
                contentvalues.put(s, (Double)obj);
            }
        }

        return contentvalues;
    }

    /**
     * Writes the condition into the caller's builder and returns the arguments. Placeholders and
     * array slots are filled in the same loop, so the i-th ? always binds as[i]. The 1 = 1 base
     * lets every key start with AND, and an empty map yields only that, matching every row. Map
     * values must be Strings or the cast throws, and keys go into the SQL text as column names.
     */
    public String[] buildWhereClause(Map map, StringBuilder stringbuilder)
    {
        String as[] = new String[map.size()];
        stringbuilder.append(" 1 = 1 ");
        Iterator iterator = map.keySet().iterator();
        int i = 0;
        while (iterator.hasNext()) 
        {
            String s = (String)iterator.next();
            String s1 = (String)map.get(s);
            stringbuilder.append((new StringBuilder()).append(" AND ").append(s).append(" = ? ").toString());
            as[i] = s1;
            i++;
        }
        return as;
    }

    /**
     * Returns the number of rows deleted; an empty map deletes every row of the table.
     */
    public int deleteWhere(Map map)
    {
        StringBuilder stringbuilder = new StringBuilder();
        String as[] = buildWhereClause(map, stringbuilder);
        return ((SQLiteDatabase)store).delete((String)table, stringbuilder.toString(), as);
    }

    public void deleteAll()
    {
        ((SQLiteDatabase)store).delete((String)table, null, null);
    }

    /**
     * A null list passes no arguments. The caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery2(String s, List list1)
    {
        return ((SQLiteDatabase)store).rawQuery(s, list1 != null ? (String[])list1.toArray(new String[0]) : null);
    }

    public abstract String getPath()
        throws PathException, StorageException;

    public File fileFor(String s)
    {
        s = ((FileNameGenerator)table).generate(s);
        return new File((File)store, s);
    }

    /**
     * insertOrThrow returns the new row id and throws on failure instead of returning -1.
     */
    public long insertRow(Map map)
    {
        ContentValues contentvalues = toContentValues(map);
        return ((SQLiteDatabase)store).insertOrThrow((String)table, null, contentvalues);
    }

    /**
     * map holds the new column values and map2 the equality filter. It returns the number of rows
     * changed, and an empty map2 updates every row.
     */
    public int updateRows(Map map, Map map2)
    {
        ContentValues contentvalues = toContentValues(map);
        StringBuilder stringbuilder = new StringBuilder();
        String as[] = buildWhereClause(map2, stringbuilder);
        return ((SQLiteDatabase)store).update((String)table, contentvalues, stringbuilder.toString(), as);
    }

    public abstract void writeFile(String s, File file);
}
