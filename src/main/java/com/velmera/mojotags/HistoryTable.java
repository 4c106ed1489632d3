/*
 * Keeps a list of scanned codes in a SQLite table of at most MAX_HISTORY_ITEMS rows, each with a
 * favorite flag, a last-visited time in epoch milliseconds and descriptive text. AddHistoryItem
 * refreshes the time on a known code or inserts a new row, first deleting the lowest-ranked row
 * (non-favorites first, then oldest) once the table is full. UpdateHistoryItem fills in details or
 * toggles the favorite flag, and SelectAll lists rows newest first. Each method that opens the
 * database itself locks on the shared helper and closes the database before returning. Failed
 * lookups in the public methods are caught, and their message is kept in _strLastError instead of
 * being thrown.
 */
package com.velmera.mojotags;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.Date;

public class HistoryTable
{
   /**
    * Column names for the history table, with _ID supplied by BaseColumns. NUM_COLS counts the
    * nine named columns, not _ID, and is passed as the initial capacity of ContentValues.
    */
   public static final class HistCol implements BaseColumns
   {
      private HistCol() { }
      public static final int NUM_COLS = 9;
      public static final String FAVORITE = "favorite";
      public static final String VISITED = "visited";
      public static final String TYPE = "type";
      public static final String CODE = "code";
      public static final String NAME = "name";
      public static final String DESC = "desc";
      public static final String URI = "uri";
      public static final String IMGURI = "imguri";
      public static final String CONTTYPE = "conttype";
   }

   /**
    * Cap on stored rows: AddHistoryItem evicts one row before inserting when this many exist, and
    * onUpgrade copies at most this many.
    */
   public static final int MAX_HISTORY_ITEMS = 20;
   private static final String TBL_HISTORY = "history";
   private static final String TBL_BEACONS = "beacons";
   /**
    * Newest visit comes first, so the first MAX_HISTORY_ITEMS rows that onUpgrade reads are the
    * most recent ones.
    */
   private static final String SELECT_ALL = "SELECT * FROM " + TBL_HISTORY + " ORDER BY " + HistCol.VISITED + " DESC";
   /**
    * Looks up rows by exact code; AddHistoryItem uses the _ID it returns and GetVisited uses the
    * visit time.
    */
   private static final String FIND_EXISITING = "SELECT " + HistCol._ID + "," + HistCol.VISITED + " FROM " + TBL_HISTORY + " WHERE " + HistCol.CODE + "=?";
   /**
    * Orders eviction candidates: favorite is stored as 0 or 1, so non-favorites come first, and
    * within each group the oldest visit comes first. Example: with 20 rows of which 3 are
    * favorites, the first row is the least recently visited of the other 17; a favorite is evicted
    * only when all 20 are favorites.
    */
   private static final String FIND_OLDEST = "SELECT " + HistCol._ID + " FROM " + TBL_HISTORY + " ORDER BY " + HistCol.FAVORITE + " ASC, " + HistCol.VISITED + " ASC";

   /**
    * Opens history.db at schema version 4, creating the history table on first use and rebuilding
    * it on upgrade.
    */
   private static class HistoryDBHelper extends SQLiteOpenHelper
   {
      private static final int _iDBVersion = 4;

      public HistoryDBHelper(Context objCtx)
      {
         super(objCtx, "history.db", null, _iDBVersion);
         return;
      }

      @Override public void onCreate(SQLiteDatabase objDB)
      {
         objDB.execSQL("CREATE TABLE " + TBL_HISTORY +
            "(" + HistCol._ID + " INTEGER PRIMARY KEY," +
            HistCol.FAVORITE + " INTEGER," +
            HistCol.VISITED + " INTEGER," +
            HistCol.CODE + " TEXT," +
            HistCol.NAME + " TEXT," +
            HistCol.DESC + " TEXT," +
            HistCol.URI + " TEXT," +
            HistCol.TYPE + " INTEGER," +
            HistCol.CONTTYPE + " INTEGER," +
            HistCol.IMGURI + " TEXT);");
      }

      /**
       * Rebuilds the table in the current schema while keeping its data: rows are read into
       * HistoryItem objects, the history and beacons tables are dropped, onCreate recreates
       * history, and the saved rows are inserted back. If the old table cannot be queried, nothing
       * is dropped and the database stays as it was.
       */
      @Override public void onUpgrade(SQLiteDatabase objDB, int iOldVersion, int iNewVersion)
      {
         Cursor objCrsr;

         if (iOldVersion < iNewVersion && objDB != null)
         {
            objCrsr = null;
            try { objCrsr = objDB.rawQuery(SELECT_ALL, null); } catch(Throwable ex) {}
            if (objCrsr != null)
            {
               // Columns are located by name, so the read works whatever column order the old
               // table had; a column the old table lacks yields -1.
               int[] aiCols = new int[]
               {
                  objCrsr.getColumnIndex(HistCol._ID),
                  objCrsr.getColumnIndex(HistCol.FAVORITE),
                  objCrsr.getColumnIndex(HistCol.VISITED),
                  objCrsr.getColumnIndex(HistCol.TYPE),
                  objCrsr.getColumnIndex(HistCol.CODE),
                  objCrsr.getColumnIndex(HistCol.NAME),
                  objCrsr.getColumnIndex(HistCol.URI),
                  objCrsr.getColumnIndex(HistCol.IMGURI),
                  objCrsr.getColumnIndex(HistCol.DESC),
               };
               int iNumItems = objCrsr.getCount();
               // Rows beyond the cap are discarded. Example: 25 old rows sorted newest first keep
               // the 20 most recent visits and lose the 5 oldest.
               if (iNumItems > MAX_HISTORY_ITEMS) iNumItems = MAX_HISTORY_ITEMS;
               HistoryItem[] aobjHI = new HistoryItem[iNumItems];
               int iRcdID;
               boolean fFavorite;
               Date dtVisited;
               int iType;
               String strCode,strName,strDesc,strURI,strImgURI;

               for (int iIdx = 0; iIdx < iNumItems; iIdx++)
               {
                  if (objCrsr.moveToPosition(iIdx) != true) continue;

                  iRcdID = objCrsr.getInt(aiCols[0]);

                  fFavorite = objCrsr.getInt(aiCols[1]) == 0 ? false : true;

                  dtVisited = new Date(objCrsr.getLong(aiCols[2]));

                  iType = objCrsr.getInt(aiCols[3]);
                  strCode = objCrsr.getString(aiCols[4]);
                  strName = objCrsr.getString(aiCols[5]);
                  strURI = objCrsr.getString(aiCols[6]);
                  // When an old table has no imguri or desc column its index is -1, and the field
                  // becomes an empty string instead of being read.
                  strImgURI = aiCols[7] >= 0 ? objCrsr.getString(aiCols[7]) : "";
                  strDesc = aiCols[8] >= 0 ? objCrsr.getString(aiCols[8]) : "";

                  // A URI that equals the code, ignoring case, is stored as empty.
                  if (strCode.equalsIgnoreCase(strURI))
                     strURI = "";

                  // Every copied row gets content type CONTTYPE_WEB, because the old conttype
                  // column is never read.
                  aobjHI[iIdx] = new HistoryItem(iRcdID,iType,HistoryItem.CONTTYPE_WEB,4,dtVisited,strCode,strName,strDesc,strURI,strImgURI,fFavorite);
               }
               // From here until reinsertion the rows exist only in aobjHI.
               objCrsr.close();

               objDB.execSQL("DROP TABLE IF EXISTS " + TBL_HISTORY + ";");
               objDB.execSQL("DROP TABLE IF EXISTS " + TBL_BEACONS + ";");

               onCreate(objDB);

               ContentValues objVals;

               for (int iIdx = 0; iIdx < iNumItems; iIdx++)
               {
                  objVals = new ContentValues(HistCol.NUM_COLS);

                  objVals.put(HistCol.FAVORITE,aobjHI[iIdx]._fIsFavorite ? 1 : 0);
                  objVals.put(HistCol.TYPE,aobjHI[iIdx]._iItemType);
                  objVals.put(HistCol.VISITED,aobjHI[iIdx]._dtVisited.getTime());
                  objVals.put(HistCol.CODE,aobjHI[iIdx]._strCode);
                  objVals.put(HistCol.NAME,aobjHI[iIdx]._strName);
                  objVals.put(HistCol.DESC,aobjHI[iIdx]._strDesc);
                  objVals.put(HistCol.URI,aobjHI[iIdx]._strURI);
                  objVals.put(HistCol.IMGURI,aobjHI[iIdx]._strImgURI);
                  objVals.put(HistCol.CONTTYPE,aobjHI[iIdx]._iContType);

                  objDB.insert(TBL_HISTORY,HistCol.DESC,objVals);
               }
            }
         }
         return;
      }
   }

   public HistoryTable(Context objCtx)
   {
      // The helper does not open the database here; each method opens it on demand.
      _objHistDBHlpr = new HistoryDBHelper(objCtx);
      _strLastError = "";
      return;
   }

   /**
    * Opens a readable database for SelectAll. No lock is taken and nothing here closes it, so the
    * caller owns both it and the cursor.
    */
   public SQLiteDatabase GetReader()
   {
      return _objHistDBHlpr.getReadableDatabase();
   }

   /**
    * Records a visit to strCode. A known code keeps its row, favorite flag and details and gets
    * the new type and the current time. An unknown code is inserted as a non-favorite with empty
    * name, description and URI, after one row is evicted if MAX_HISTORY_ITEMS rows already exist.
    * The beacons table is dropped on every call.
    */
   public void AddHistoryItem(String strCode, int iType)
   {
      ContentValues objVals;
      Cursor objCrsr;
      String strRcdID;

      synchronized (_objHistDBHlpr)
      {
         SQLiteDatabase objDB = _objHistDBHlpr.getWritableDatabase();
         if (objDB != null)
         {
            objDB.execSQL("DROP TABLE IF EXISTS " + TBL_BEACONS + ";");

            String[] astrArgs = { strCode };
            objCrsr = null;
            try { objCrsr = objDB.rawQuery(FIND_EXISITING,astrArgs); } catch (Throwable thrw) { _strLastError = thrw.getMessage(); objCrsr = null; }
            // A failed lookup counts as not found, so the code is inserted as a new row.
            if (objCrsr != null && objCrsr.getCount() >= 1)
            {
               objVals = new ContentValues(2);

               objVals.put(HistCol.TYPE,iType);
               objVals.put(HistCol.VISITED,System.currentTimeMillis());

               int iIdx = objCrsr.getColumnIndex(HistCol._ID);
               if (iIdx >= 0)
               {
                  // When a code is stored more than once, only its first matching row is updated.
                  if (objCrsr.moveToFirst())
                  {
                     strRcdID = objCrsr.getString(iIdx);
                     objDB.update(TBL_HISTORY,objVals,HistCol._ID + "=" + strRcdID,null);
                  }
               }
               objCrsr.close();
            }
            else
            {
               if (objCrsr != null) objCrsr.close();

               objCrsr = null;
               try { objCrsr = objDB.rawQuery(FIND_OLDEST,null); } catch (Throwable thrw) { _strLastError = thrw.getMessage(); objCrsr = null; }
               // Exactly one row, the first in FIND_OLDEST order, is deleted, so a full table of
               // 20 drops to 19 and returns to 20 after the insert.
               if (objCrsr != null && objCrsr.getCount() >= MAX_HISTORY_ITEMS)
               {
                  int iIdx = objCrsr.getColumnIndex(HistCol._ID);
                  if (iIdx >= 0)
                  {
                     if (objCrsr.moveToFirst())
                     {
                        strRcdID = objCrsr.getString(iIdx);
                        objDB.delete(TBL_HISTORY,HistCol._ID + "=" + strRcdID,null);
                     }
                  }
               }
               if (objCrsr != null) objCrsr.close();

               // imguri and conttype are left unset and stay NULL until UpdateHistoryItem writes
               // them.
               objVals = new ContentValues(HistCol.NUM_COLS);

               objVals.put(HistCol.FAVORITE,0);
               objVals.put(HistCol.TYPE,iType);
               objVals.put(HistCol.VISITED,System.currentTimeMillis());
               objVals.put(HistCol.CODE,strCode);
               objVals.put(HistCol.NAME,"");
               objVals.put(HistCol.DESC,"");
               objVals.put(HistCol.URI,"");

               objDB.insert(TBL_HISTORY,HistCol.DESC,objVals);
            }
            // The database is closed after every call, so the next method reopens it through the
            // helper.
            objDB.close();
         }
      }
      return;
   }

   /**
    * Removes the row with the given _ID; a failing delete is swallowed without setting
    * _strLastError.
    */
   public void DeleteHistoryItem(int iRcdID)
   {
      synchronized (_objHistDBHlpr)
      {
         SQLiteDatabase objDB = _objHistDBHlpr.getWritableDatabase();
         if (objDB != null)
         {
            try { objDB.delete(TBL_HISTORY,HistCol._ID + "='" + Integer.toString(iRcdID) + "'",null); } catch (Throwable ex) {}
            objDB.close();
         }
      }
      return;
   }

   /**
    * Returns the stored visit time of strCode in epoch milliseconds, or 0 when the code is
    * unknown, the lookup fails or the database cannot be opened.
    */
   public long GetVisited(String strCode)
   {
      long lVisited = 0;

      synchronized (_objHistDBHlpr)
      {
         SQLiteDatabase objDB = _objHistDBHlpr.getReadableDatabase();
         if (objDB != null)
         {
            int iIdx;
            Cursor objCrsr;

            String[] astrArgs = { strCode };
            objCrsr = null;
            try { objCrsr = objDB.rawQuery(FIND_EXISITING,astrArgs); } catch (Throwable thrw) { _strLastError = thrw.getMessage(); objCrsr = null; }
            if (objCrsr != null)
            {
               if (objCrsr.getCount() > 0)
               {
                  iIdx = objCrsr.getColumnIndex(HistCol.VISITED);
                  if (iIdx >= 0)
                  {
                     if (objCrsr.moveToFirst())
                        lVisited = objCrsr.getLong(iIdx);
                  }
               }
               objCrsr.close();
            }
            objDB.close();
         }
      }
      return lVisited;
   }

   /**
    * Runs SELECT_ALL on a database obtained from GetReader and returns rows newest first, or null
    * when objDB is null or the query fails. The caller must close the cursor.
    */
   public Cursor SelectAll(SQLiteDatabase objDB)
   {
      Cursor objCrsr = null;
      if (objDB != null)
         try { objCrsr = objDB.rawQuery(SELECT_ALL,null); } catch (Throwable thrw) { _strLastError = thrw.getMessage(); objCrsr = null; }
      return objCrsr;
   }

   /**
    * Stores name, description, URIs and content type on every row whose code equals objItem's and
    * sets its visit time to now. The favorite flag and type are left unchanged.
    */
   public void UpdateHistoryItem(HistoryItem objItem)
   {
      synchronized (_objHistDBHlpr)
      {
         SQLiteDatabase objDB = _objHistDBHlpr.getWritableDatabase();
         ContentValues objVals = new ContentValues(4);

         if (objDB != null)
         {
            objVals.put(HistCol.VISITED,System.currentTimeMillis());
            objVals.put(HistCol.NAME,objItem._strName);
            objVals.put(HistCol.DESC,objItem._strDesc);
            objVals.put(HistCol.URI,objItem._strURI);
            objVals.put(HistCol.IMGURI,objItem._strImgURI);
            objVals.put(HistCol.CONTTYPE,objItem._iContType);

            objDB.update(TBL_HISTORY,objVals,HistCol.CODE + "=?",new String[] { String.valueOf(objItem._strCode) });
         }
         if (objDB != null) objDB.close();
      }
      return;
   }

   /**
    * Sets the favorite flag of row iRcdID to 1 or 0; a favorite sorts after the non-favorites in
    * FIND_OLDEST and so is evicted last.
    */
   public void UpdateHistoryItem(int iRcdID, boolean fFavorite)
   {
      synchronized (_objHistDBHlpr)
      {
         SQLiteDatabase objDB = _objHistDBHlpr.getWritableDatabase();
         if (objDB != null)
         {
            ContentValues objVals = new ContentValues(1);

            objVals.put(HistCol.FAVORITE,!fFavorite ? 0 : 1);

            objDB.update(TBL_HISTORY,objVals,HistCol._ID + "='" + Integer.toString(iRcdID) + "'",null);
            objDB.close();
         }
      }
      return;
   }

   /**
    * Also serves as the lock that serializes every method here that opens the database itself;
    * GetReader and SelectAll take no lock.
    */
   public final HistoryDBHelper _objHistDBHlpr;
   /**
    * Message of the last caught lookup failure; a later success does not clear it.
    */
   public String _strLastError;
}
