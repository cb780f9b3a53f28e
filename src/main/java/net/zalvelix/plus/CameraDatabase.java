/*
 * Stores camera records, PIN-code parameters, sort settings and an alarm default in a local SQLite
 * database opened through the nested helper. Static methods each open their own writable handle
 * and close it in a finally block. Instance methods share the handle opened by the constructor
 * until close() is called. Most camera and parameter operations choose between a normal and a Dev
 * table pair by wiflyhome.packageType, using the Dev tables only when it equals 1. Lookups by
 * device id compare dev_id1 with the result of encodeName, so rows must hold the id in that form.
 */
package net.zalvelix.plus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import n3.CameraInfo;

public class CameraDatabase
{

  private static String camNameColumnDef="cam_name\tVARCHAR(30) NULL, ";
  private static String pinCodeColumnDef="pin_code\tVARCHAR(30) NULL, ";
  private static String devIdColumnDef="dev_id VARCHAR(32) NULL, ";

  /**
   * Holds each camera's name, view password, dev_id1 device id, snapshot and the seq value kept in
   * reserv4. sensor_mode defaults to 99 and push_mode to 0. Only this table has those two columns,
   * so the sensor and push methods always address TabCameras.
   */
  public static String createCamerasTable="create table if not exists TabCameras("+
                                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+camNameColumnDef+
                                "dev_id1\tVARCHAR(30) NULL, dev_id2\tVARCHAR(10) NULL, dev_id3  \tVARCHAR(10) NULL, "+
                                "view_pwd \tVARCHAR(30) NULL, dev_id\t\tVARCHAR(30) NULL, snapshot\tBLOB, "+
                                "reserv1\tVARCHAR(30) NULL, reserv2 \tVARCHAR(50) NULL, isverify \tNUMERIC DEFAULT 0,"+
                                "reserv4 NUMERIC DEFAULT 0,sensor_mode INTEGER DEFAULT 99,push_mode INTEGER DEFAULT 0);";
  public static String insertCameraSql="insert into TabCameras(cam_name) values('');";
  public static String dropCamerasTable="drop table if EXISTS TabCameras;";

  public static String createParaTable="create table if not exists TabPara("+
                                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+pinCodeColumnDef+
                                "reserv1\tVARCHAR(30) NULL, reserv2 \tVARCHAR(50) NULL, "+
                                "first_time NUMERIC DEFAULT 0,reserv4 \tNUMERIC DEFAULT 0);";
  public static String insertParaSql="insert into TabPara(pin_code) values('');";
  public static String dropParaTable="drop table if EXISTS TabPara;";
  
  
  /**
   * Same layout as TabCameras but without sensor_mode and push_mode. It is used in place of
   * TabCameras when wiflyhome.packageType is 1.
   */
  public static String createCamerasDevTable="create table if not exists TabCamerasDev("+
                                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                                "cam_name\tVARCHAR(30) NULL, dev_id1\tVARCHAR(30) NULL, dev_id2\tVARCHAR(10) NULL, dev_id3  \tVARCHAR(10) NULL, "+
                                "view_pwd \tVARCHAR(30) NULL, dev_id\t\tVARCHAR(30) NULL, snapshot\tBLOB, "+
                                "reserv1\tVARCHAR(30) NULL, reserv2 \tVARCHAR(50) NULL, isverify \tNUMERIC DEFAULT 0,"+
                                "reserv4 \tNUMERIC DEFAULT 0);";
  public static String insertCamerasDevSql="insert into TabCamerasDev(cam_name) values('');";
  public static String dropCamerasDevTable="drop table if EXISTS TabCamerasDev;";

  public static String createParaDevTable="create table if not exists TabParaDev("+
                                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                                "pin_code\tVARCHAR(30) NULL, reserv1\tVARCHAR(30) NULL, reserv2 \tVARCHAR(50) NULL, "+
                                "first_time NUMERIC DEFAULT 0,reserv4 \tNUMERIC DEFAULT 0);";
  public static String insertParaDevSql="insert into TabParaDev(pin_code) values('');";
  public static String dropParaDevTable="drop table if EXISTS TabParaDev;";

  /**
   * Sort settings keyed by dev_id with a data blob. Both package types share this one table.
   */
  public static String createSortSettingTable="create table if not exists TabSettingSortWS("+
                                  "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+devIdColumnDef+
                                  "set_id\tNUMERIC DEFAULT 0, data BLOB, reserve NUMERIC DEFAULT 0, reserve1 NUMERIC DEFAULT 0);";
  public static String dropSortSettingTable="drop table if EXISTS TabSettingSortWS;";
  
  /**
   * getAlarmSoundDefaultStatus reads only the first row returned from this table. The version 6
   * upgrade step and insertDefaultSetting each add a row with 0.
   */
  public static String createDefaultSettingTable="create table if not exists TabDefaultSetting("+
                                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                                "alarm_sound_default_status INTEGER DEFAULT 0);";

  private Context context;
  /**
   * Opened writable by the constructor and reused by the instance methods. resetPushMode reassigns
   * it to a newly opened handle.
   */
  public SQLiteDatabase database;
  /**
   * Counter behind nextNegativeId. It is static, so all callers in the process share it, and it
   * restarts at -1 whenever the class is loaded.
   */
  private static int lastLocalId=-1;


  /**
   * Despite the name, this updates an existing row rather than inserting one. It writes the name,
   * the password in encodeName form and seq into reserv4 of the row whose id is settingId. It
   * returns the number of rows changed, which is 0 when no such row exists.
   */
  public static long insertCamera(final Context context, final int settingId,
                           final String cameraName, final String password, final int seq) throws Exception{
    ContentValues val=new ContentValues();
    val.put("cam_name", cameraName);
    val.put("view_pwd", encodeName(password));
    val.put("reserv4", Integer.valueOf(seq));
    return updateCameraById(context, val, settingId);
  }


  /**
   * Writes only the columns present in val to the row whose _id equals settingId and returns the
   * affected row count. The id is bound as a query argument. Any exception is rethrown after the
   * finally block has closed the handle.
   */
  public static long updateCameraById(final Context context, final ContentValues val, final int settingId) throws Exception{
    SQLiteDatabase database = null;
    try{
      CameraDbOpenHelper dbOpenHelper = new CameraDbOpenHelper(context);
      database=dbOpenHelper.getWritableDatabase();
      String whereClause=" _id = ?";
      int id=settingId;
      String[] whereArgs={String.valueOf(id)};
      final int rows;
      Log.v("db", "update val:"+val);
      // When wiflyhome.packageType is 1, the Dev table is written instead.
      if(wiflyhome.packageType!=1) {
        rows=database.update("TabCameras", val, whereClause, whereArgs);
      } else {
        rows=database.update("TabCamerasDev", val, whereClause, whereArgs);
      }
      return rows;
    }catch(Exception e){
      throw e;
    }finally{
      if(database!=null){
        database.close();
      }
    }
  }
  /**
   * Same open, update and close pattern as updateCameraById, applied to TabPara or TabParaDev.
   */
  public static long updateParaById(final Context context, final ContentValues val, final int id) throws Exception{
    SQLiteDatabase database = null;
    try {
      CameraDbOpenHelper dbOpenHelper = new CameraDbOpenHelper(context);
      database = dbOpenHelper.getWritableDatabase();
      String whereClause = " _id = ?";
      String[] whereArgs = {String.valueOf(id)};
      final int rows;
      Log.v("db", "update val:" + val);
      if (wiflyhome.packageType != 1) {
        rows = database.update("TabPara", val, whereClause, whereArgs);
      } else {
        rows = database.update("TabParaDev", val, whereClause, whereArgs);
      }
      return rows;
    } catch (Exception e) {
      throw e;
    } finally {
      if (database != null) {
        database.close();
      }
    }
  }
  /**
   * Negative ids, such as those from nextNegativeId, return -1 without opening the database.
   * Otherwise the result is updateCameraById's row count, so id 3 with an existing row gives 1.
   */
  public static long setCameraReserv4(final Context context, final int id, final int seq) throws Exception{
    ContentValues values=new ContentValues();
    values.put("reserv4", Integer.valueOf(seq));
    long rows=-1;
  if(id>=0)
  {
      rows=updateCameraById(context, values, id);
  }
    return rows;
  }
  /**
   * Always targets TabSettingSortWS, whatever the package type, and returns the number of rows
   * updated.
   */
  public static long updateSortSettingById(final Context context, final ContentValues val, final int id) throws Exception{
    SQLiteDatabase database = null;
    try
    {
      CameraDbOpenHelper dbOpenHelper = new CameraDbOpenHelper(context);
      database=dbOpenHelper.getWritableDatabase();
      String whereClause=" _id = ?";
      String[] whereArgs={String.valueOf(id)};
      final int rows;
      Log.v("db", "update val:"+val);
      rows=database.update("TabSettingSortWS", val, whereClause, whereArgs);
      return rows;
    }
   catch(Exception e){
     throw e;
   }finally{
     if(database!=null){
       database.close();
     }
   }
  }
  /**
   * The post-decrement returns the current value before lowering it, so successive calls yield -1,
   * -2, -3 and so on. These never equal AUTOINCREMENT row ids, which start at 1.
   */
  public static int nextNegativeId()
  {
    return  lastLocalId--;
  }
  /**
   * Inverse of encodeName: it reverses the text back to standard Base64 and decodes it, so "=IWY"
   * becomes "YWI=" and then "ab". Empty input returns empty and null throws NullPointerException.
   * Text that is not valid reversed Base64 makes Base64.decode throw IllegalArgumentException.
   */
  public static String decodeName(String intext){
    if(intext.length()==0)
      return "";
    StringBuffer sb=new StringBuffer(intext);
    sb=sb.reverse();
    byte[] offset=sb.toString().getBytes();
    byte[] bResult=android.util.Base64.decode(offset, 0, offset.length, android.util.Base64.NO_WRAP);
    String ret=new String(bResult);
    
    return ret;
  }

  /**
   * Deletes every camera row whose reserv4 differs from the given value and keeps the rows that
   * match it. A row whose reserv4 is NULL is kept too, because comparing NULL with != is never
   * true in SQL.
   */
  public static void deleteOtherCameras(final Context context, final int reserv4) throws Exception{
    SQLiteDatabase database = null;
    try
    {
      CameraDbOpenHelper dbOpenHelper = new CameraDbOpenHelper(context);
      database=dbOpenHelper.getWritableDatabase();
      if(wiflyhome.packageType!=1) {
        String whereClause=" reserv4 != ? ";
        String[] whereArgs={String.valueOf(reserv4)};
        database.delete("TabCameras", whereClause, whereArgs);
      }else{
        String whereClause=" reserv4 != ? ";
        String[] whereArgs={String.valueOf(reserv4)};
        database.delete("TabCamerasDev", whereClause, whereArgs);
      }
    }catch(Exception e){
      throw e;
    }finally{
      if(database!=null){
        database.close();
      }
    }
  }

  /**
   * Removes the row with the given _id from the camera table of the current package type. A
   * missing id deletes nothing and raises no error.
   */
  public static void deleteCameraById(final Context context, final int id) throws Exception{
    SQLiteDatabase database = null;
    try
    {
      CameraDbOpenHelper dbOpenHelper = new CameraDbOpenHelper(context);
      database=dbOpenHelper.getWritableDatabase();
      if(wiflyhome.packageType!=1) {
        String whereClause=" _id = ?";
        String[] whereArgs={String.valueOf(id)};
        database.delete("TabCameras", whereClause, whereArgs);
      }else{
        String whereClause=" _id = ?";
        String[] whereArgs={String.valueOf(id)};
        database.delete("TabCamerasDev", whereClause, whereArgs);
      }
    }catch(Exception e){
      throw e;
    }finally{
      if(database!=null){
        database.close();
      }
    }
  }




  /**
   * Base64-encodes the text's platform-default bytes with no line breaks, then reverses the
   * characters, so "ab" gives "YWI=" and then "=IWY". Empty text returns empty and null throws
   * NullPointerException.
   */
  public static String encodeName(String intext){
    if(intext.length()==0)
       return "";
    byte[] val=intext.getBytes();
    String oText=android.util.Base64.encodeToString(val, android.util.Base64.NO_WRAP);
    StringBuffer sb=new StringBuffer(oText);
    sb=sb.reverse();
    String ret=sb.toString();
    
    return ret;
  }

  /**
   * Opens the writable database once and keeps it for the instance methods. Callers must call
   * close() when done and must not use the instance after that.
   */
  public CameraDatabase(Context context){
    this.context=context;
    CameraDbOpenHelper dbOpenHelper=new CameraDbOpenHelper(this.context);
    database=dbOpenHelper.getWritableDatabase();
  }

  /***
   * @param devId
   * @return CameraInfo contain setting id and the setting's push_mode
   */
  private CameraInfo queryCameraInfo(String devId){
    CameraInfo cameraInfo=new CameraInfo();
    String selection="dev_id1=\""+CameraDatabase.encodeName(devId)+"\"";
    Cursor cursor=null;
    try
    {

      // Always reads TabCameras, since push_mode exists only there.
      cursor = database.query("TabCameras",new String[]{"_id","push_mode"},
                              selection,null,null,null,null);
      // Only the first matching row is used. With no match, the CameraInfo is returned exactly as
      // constructed.
      if(cursor.moveToNext()){
        cameraInfo.setSettingId(cursor.getInt(cursor.getColumnIndex("_id")));
        cameraInfo.setPushMode(cursor.getInt(cursor.getColumnIndex("push_mode")));
      }
    }catch(Exception e){
      throw e;
    }finally {
      if(cursor!=null){
        cursor.close();
      }
    }

    return cameraInfo;
  }

  /**
   * Adds a row with alarm_sound_default_status 0 without checking for an existing one, so two
   * calls leave two rows. Returns the new row id, or -1 if SQLiteDatabase.insert fails.
   */
  public static long insertDefaultSetting(Context context) throws Exception{
    SQLiteDatabase database = null;
    try{
      CameraDbOpenHelper dbOpenHelper=new CameraDbOpenHelper(context);
      database = dbOpenHelper.getWritableDatabase();
      ContentValues configVal = new ContentValues();
      configVal.put("alarm_sound_default_status", 0);
      long result = database.insert("TabDefaultSetting", null, configVal);
      return result;
    } catch(Exception e){
      throw e;
    } finally{
      if(database != null){
        database.close();
      }
    }
  }
  /**
   * Inserts configVal only when no row in the active camera table has dev_id1 equal to the encoded
   * devid, returning the new row id. An existing match returns -1, which is also what insert
   * returns on failure. Later duplicate checks find this row only if configVal carries dev_id1 in
   * encodeName form.
   */
  public static long insertCameraIfAbsent(Context context, String devid, ContentValues configVal) throws Exception{
    SQLiteDatabase database = null;
    try{
      CameraDbOpenHelper dbOpenHelper=new CameraDbOpenHelper(context);
      database = dbOpenHelper.getWritableDatabase();
      String [] devIdArr = new String[]{encodeName(devid)};
      Cursor cursor = null;
      if(wiflyhome.packageType != 1) {
        cursor = database.query("TabCameras",new String[]{"_id", "cam_name"},
                (String)" dev_id1 = ?",
                devIdArr,
                null,
                null,
                "_id ASC"
        );
        if(cursor!=null && cursor.moveToFirst()){
          // This early return still runs the finally block, so the database handle is closed.
          return -1;
        }
      } else{
        cursor = database.query("TabCamerasDev",new String[]{"_id", "cam_name"},
                (String)" dev_id1 = ?",
                devIdArr,
                null,
                null,
                "_id ASC"
        );
        if(cursor!=null && cursor.moveToFirst()){
          return -1;
        }
      }
      String tableName = wiflyhome.packageType != 1 ? "TabCameras":"TabCamerasDev";
      long result = database.insert(tableName, null, configVal);
      return result;
    } catch (Exception e){
      throw e;
    } finally{
      if(database != null){
        database.close();
      }
    }
  }
  /**
   * Inserts a parameter row into TabPara or TabParaDev, chosen by package type, and returns its
   * row id or -1 on failure.
   */
  public static long insertPara(Context context, ContentValues configVal) throws Exception{
    SQLiteDatabase database = null;
    try{
      CameraDbOpenHelper dbOpenHelper=new CameraDbOpenHelper(context);
      database = dbOpenHelper.getWritableDatabase();
      String tableName = wiflyhome.packageType != 1  ? "TabPara":"TabParaDev";
      return database.insert(tableName, null, configVal);
    } catch (Exception e){
      throw e;
    } finally{
      if(database != null){
        database.close();
      }
    }

  }
  /**
   * Always inserts into TabSettingSortWS and returns the new row id, or -1 on failure.
   */
  public static long insertSortSetting(Context context, ContentValues val) throws Exception{

    SQLiteDatabase database=null;
    try{
      CameraDbOpenHelper dbOpenHelper=new CameraDbOpenHelper(context);
      database=dbOpenHelper.getWritableDatabase();
      final String tableName = "TabSettingSortWS";
      return database.insert(tableName, null, val);
    } catch (Exception e){
      throw e;
    } finally{
      if(database != null){
        database.close();
      }
    }
  }
  /***
   * reset the push_mode of the given setting to 0
   * @param curSettingId the setting id
   */
  private void resetPushMode(int curSettingId){
    // Opens a new helper and stores the resulting handle in the instance field, replacing the one
    // from the constructor, so later instance calls use this handle.
    CameraDbOpenHelper dbOpenHelper=new CameraDbOpenHelper(context);
    database=dbOpenHelper.getWritableDatabase();
    String whereClause=" _id = ?";
    String[] whereArgs={String.valueOf(curSettingId)};
    ContentValues values=new ContentValues();
    values.put("push_mode", 0);
    try{
      // Writes TabCameras whatever the package type, since only that table has push_mode. An id
      // with no row changes nothing.
      database.update("TabCameras", values, whereClause, whereArgs);
    }catch(Exception e){
      throw e;
    }
  }

  /**
   * Returns an open cursor over all sort settings ordered by _id. The caller must close it.
   */
  public Cursor querySortSettings() throws Exception {
    Cursor cursor=null;
    try {
        cursor = database.query( "TabSettingSortWS", new String[]{ "_id", "dev_id", "set_id", "data" },
                 null,
                 null, null, null, "_id ASC" );
      return cursor;
    } catch (Exception e) {
      throw e;
    }
  }
  /**
   * Instance counterpart of updateCameraById. It reuses the shared handle instead of opening and
   * closing one per call.
   */
  public long updateCameraRecord(final ContentValues val, final int id) throws Exception{
    try{
      String whereClause=" _id = ?";
      String[] whereArgs={String.valueOf(id)};
      final int rows;
      Log.v("db", "update val:"+val);
      if(wiflyhome.packageType != 1) {
        rows=database.update("TabCameras", val, whereClause, whereArgs);
      }else{
        rows=database.update("TabCamerasDev", val, whereClause, whereArgs);
      }
      return rows;
    }catch(Exception e){
      throw e;
    }
  }
  /**
   * Same rule as setCameraReserv4: a negative id returns -1 without any write.
   */
  public long setCameraReserv4Instance(final int id, final int seq) throws Exception{
    ContentValues values=new ContentValues();
    values.put("reserv4", Integer.valueOf(seq));
    long rows=-1;
    if(id>=0)
    {
      rows=updateCameraRecord(values, id);
    }
    return rows;
  }
  /**
   * Creates TabSettingSortWS if it is missing. Any Exception is only printed and not rethrown.
   */
  public void createSortTable()
  {
    try{
      database.execSQL(createSortSettingTable);
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  /**
   * Empties the camera and parameter tables of the active package type plus TabSettingSortWS.
   * TabDefaultSetting and the other package type's tables are left as they are. DELETE does not
   * reset AUTOINCREMENT counters, so new ids continue after the old highest.
   */
  public void clearAllTables() throws Exception{
    try{
      if(wiflyhome.packageType!=1) {
        database.execSQL("DELETE FROM TabCameras");
        database.execSQL("DELETE FROM TabPara");
        database.execSQL("DELETE FROM TabSettingSortWS");
      }else{
        database.execSQL("DELETE FROM TabCamerasDev");
        database.execSQL("DELETE FROM TabParaDev");
        // TabSettingSortWS is the only sort table created by the helper, so both branches clear it.
        database.execSQL("DELETE FROM TabSettingSortWS");
      }
    }catch(Exception e){
      throw e;
    }
  }
  /**
   * Closes the shared handle. The instance must not be used afterwards.
   */
  public void close(){
    if(database!=null)
      database.close();
  }
  /**
   * Same deletion as deleteCameraById, but on the shared handle.
   */
  public void deleteCamera(int id) throws Exception{
    try{
      if(wiflyhome.packageType != 1) {
        String sql= " _id = ?";
        String [] vals = {String.valueOf(id)};
        database.delete("TabCameras", sql, vals);
      }else{
        String sql = " _id = ?";
        String [] vals = {String.valueOf(id)};
        database.delete("TabCamerasDev", sql, vals);
      }
    }catch(Exception e){
      throw e;
    }
  }
  /**
   * Counts rows in TabPara only, whatever the package type, by reading getCount from a cursor over
   * the table. An empty table gives 0.
   */
  public int countParaRows() throws Exception {
    int resultInt = 0;
    Cursor cursor = null;
    try {
      cursor= database.query("TabPara",new String[] {"_id", "pin_code"},
              null,
              null,
              null,
              null,
              null);
      if(cursor!=null){
        resultInt = cursor.getCount();
        cursor.close();
      }
      return resultInt;
    }catch(Exception e){
      throw e;
    }
  }

  /**
   * Counts the rows of TabSettingSortWS, giving 0 when the table is empty.
   */
  public int countSortSettings() throws Exception {
    int resultInt=0;

    Cursor cursor=null;

    try
    {
        cursor=database.query("TabSettingSortWS",new String[]{"_id", "set_id"},
                null,
                null,
                null,
                null,
                null);

      if(cursor!=null){
        resultInt=cursor.getCount();
        cursor.close();
      }
    }catch(Exception e){
      throw e;
    }

    return resultInt;
  }

  /**
   * Counts the rows in the camera table of the active package type.
   */
  public int countCameras() throws Exception {
    int resultInt=0;
    Cursor cursor=null;
    try {
      if(wiflyhome.packageType != 1) {
        cursor=database.query("TabCameras",new String[] {"_id", "cam_name"},
                (String)(null),
                (String[])(null),
                (String)(null),
                (String)(null),
                (String)(null));
      }else{
        cursor=database.query("TabCamerasDev",new String[] {"_id", "cam_name"},
                (String)(null),
                (String[])(null),
                (String)(null),
                (String)(null),
                (String)(null));
      }
      if(cursor!=null){
        resultInt=cursor.getCount();
        cursor.close();
      }
    }catch(Exception e){
      throw e;
    }

    return resultInt;
  }
  /**
   * Returns a cursor already moved to the first camera whose dev_id1 matches the encoded devId,
   * exposing _id and reserv4. It returns null when no row matches. Callers must close a non-null
   * cursor.
   */
  public Cursor queryCameraByDevId(String devId) throws Exception {
    Cursor cursor=null;
    try {
      String vals[] =new String[]{encodeName(devId)};
      String tableName = wiflyhome.packageType != 1 ? "TabCameras":"TabCamerasDev";
      cursor = database.query(tableName,
          new String[]{"_id", "reserv4"},
              (String)" dev_id1 = ?",
              vals,
              (String)null,
              (String)null,
              "_id ASC"
          );
      if(cursor == null || !cursor.moveToFirst())
        cursor=null;
    } catch(Exception e){
      throw e;
    }
    return cursor;

  }

  /**
   * Same duplicate check and insert as insertCameraIfAbsent, but on the shared handle. It returns
   * -1 when the encoded devid already exists, otherwise the new row id.
   */
  public long addCamera(String devid, ContentValues val) throws Exception {
    try
    {
      String [] devnames = new String[]{encodeName(devid)};

      if(wiflyhome.packageType != 1) {
        Cursor cursor = database.query("TabCameras",new String[]{"_id", "cam_name"},
                (String)" dev_id1 = ?",
                devnames,
                (String)null,
                (String)null,
                "_id ASC"
        );
        if(cursor != null && cursor.moveToFirst()) {
          return -1;
        }
      } else {
        Cursor cursor = database.query("TabCamerasDev", new String[]{"_id", "cam_name"},
                (String)" dev_id1 = ?",
                devnames,
                (String)null,
                (String)null,
                "_id ASC");
        if(cursor != null && cursor.moveToFirst()) {
          return -1;
        }
      }

      String tableName = wiflyhome.packageType != 1 ? "TabCameras" : "TabCamerasDev";
      long result = database.insert(tableName, null, val);
      return result;

    }catch(Exception e){
      throw e;
    }
  }
  /**
   * Returns a cursor over TabPara only, ordered by _id. The caller closes it.
   */
  public Cursor queryParaRows() throws Exception {
    Cursor cursor = null;
    try
    {
      cursor = database.query("TabPara",
              new String[] {"_id", "pin_code"},
                      null,
                      null,
                      null,
                      null,
                      "_id ASC"
      );
    }catch(Exception e){
      throw e;
    }
    return cursor;
  }
  /**
   * Returns every row of the active camera table, sorted by dev_id2 descending and then by _id
   * ascending, so rows with equal dev_id2 keep insertion order. The caller closes the cursor.
   */
  public Cursor queryAllCameras() throws Exception {
      Cursor cursor=null;
      try
      {
        if(wiflyhome.packageType != 1) {
          cursor = database.query("TabCameras", new String[]{"_id", "cam_name", "dev_id1", "dev_id2", "dev_id3",
                                  "view_pwd","snapshot", "reserv1", "reserv2", "isverify", "reserv4"}, null, null, null,
                                  null, "dev_id2 DESC, _id ASC");
        }else{
          cursor=database.query("TabCamerasDev", new String[]{"_id", "cam_name", "dev_id1", "dev_id2", "dev_id3", "view_pwd",
                                "snapshot", "reserv1", "reserv2", "isverify", "reserv4"}, null, null, null, null,
                                "dev_id2 DESC, _id ASC");
        }


      }catch(Exception e){
        throw e;
      }

      return cursor;
  }
  /**
   * Reads alarm_sound_default_status from the first row the unordered query returns. An empty
   * table gives 0.
   */
  public int getAlarmSoundDefaultStatus() throws Exception {
    int defaultAlarmStatus = 0;
    Cursor cursor = null;
    try{
      cursor = database.query("TabDefaultSetting", new String[] {"_id", "alarm_sound_default_status"},
              null,
              null,
              null,
              null,
              null);
      try {
        if (cursor.moveToFirst()) {
          defaultAlarmStatus = cursor.getInt(cursor.getColumnIndex("alarm_sound_default_status"));
        }
        return defaultAlarmStatus;
      } finally {
        if (cursor != null)
          cursor.close();
      }
    } catch (Exception e) {
      throw e;
    }

  }


  /**
   * Get sensor mode by camera id
   * @param cameraId
   * @return sensor mode value, 0 if the camera is not found
   * @throws Exception
   */
  public int getSensorMode(int cameraId) throws Exception{
    String [] vals =new String[]{String.valueOf(cameraId)};
    // Reads TabCameras whatever the package type, since only it has sensor_mode. A row whose mode
    // was never set returns the column default 99, which differs from the 0 returned for a missing
    // row.
    Cursor cursor = database.query("TabCameras", new String[] {"sensor_mode"},
            (String)" _id = ?",
            vals,
            (String)null,
            (String)null,
            null
    );
    try {
      int sensorMode = 0;
      if (cursor.moveToFirst()) {
        sensorMode = cursor.getInt(cursor.getColumnIndex("sensor_mode"));
      }
      return sensorMode;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Update sensor mode in database
   * @param cameraId The id of camera that want to update sensor mode
   * @param sensorMode the new sensor mode
   * @throws Exception
   */
  public void setSensorMode(int cameraId, int sensorMode) throws Exception{
    ContentValues values = new ContentValues();
    values.put("sensor_mode", Integer.valueOf(sensorMode));
    String deviceIdWhere = "_id=\"" + cameraId + "\"";
    database.query("TabCameras", new String[]{"sensor_mode"}, deviceIdWhere, null, null, null, null).getCount();
    // Writes TabCameras only. An id with no row changes nothing and raises no error.
    database.update("TabCameras", values, deviceIdWhere, null);
  }

  /***
   * reset push_mode of the camera with the given devId to 0
   * @param curDevId the camera's devId which new push message coming from
   */
  public void resetPushModeByDevId(String curDevId){
    CameraInfo curInfo = queryCameraInfo(curDevId);
    // A setting id of 0 is skipped; no stored row can have it, because AUTOINCREMENT ids start at
    // 1.
    if(curInfo.getSettingId() != 0){
      resetPushMode(curInfo.getSettingId());
    }
  }
  /**
   * Opens the database file CameraDB1 at schema version 7. Each static method builds its own
   * instance of this helper.
   */
  static class CameraDbOpenHelper extends SQLiteOpenHelper{
    private Context context;
    public CameraDbOpenHelper(Context context){
      super(context, "CameraDB1", null, 7);
      this.context=context;
    }
    /**
     * Runs on first creation and again at the end of every upgrade. Each statement uses if not
     * exists, so a repeat only adds missing tables. A failing statement skips the rest, and the
     * error is only printed.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
      try{
        db.execSQL(createCamerasTable);
        db.execSQL(createParaTable);
        db.execSQL(createCamerasDevTable);
        db.execSQL(createParaDevTable);
        db.execSQL(createSortSettingTable);
        db.execSQL(createDefaultSettingTable);
      }catch(Exception e){
        e.printStackTrace();
      }
    }
    
    /**
     * For example, a version 5 database runs the version 5 and 6 steps: it adds push_mode, then
     * creates TabDefaultSetting with one row of 0.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Set once any upgrade step has run, and the transaction is committed only in that case.
        // An old version below 4 matches no case, so it commits nothing here and relies on
        // onCreate.
        boolean hasException=false;
        // Cases fall through, so a database several versions behind gets every step from its own
        // oldVersion onward.
        if(newVersion>oldVersion){
          db.beginTransaction();
          String sql="";
          switch(oldVersion){
          case 4:
            sql="ALTER TABLE TabCameras ADD COLUMN sensor_mode INTEGER DEFAULT 99";
            db.execSQL(sql);
            hasException=true;
          case 5:
            sql="ALTER TABLE TabCameras ADD COLUMN push_mode  INTEGER DEFAULT 0";
            db.execSQL(sql);
            hasException=true;
          case 6:
            db.execSQL(createDefaultSettingTable);
            ContentValues configVal = new ContentValues();
            configVal.put("alarm_sound_default_status", 0);
            db.insert("TabDefaultSetting", null, configVal);
            hasException = true;
          case 7:
            break;
          }
          if(hasException)
            db.setTransactionSuccessful();
          db.endTransaction();
        }
        // Re-runs creation so any table absent from the old file is added. Tables that already
        // exist keep their columns unchanged.
        onCreate(db);
    }
    
  }

}
