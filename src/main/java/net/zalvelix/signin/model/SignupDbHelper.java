/*
 * Process-wide helper that creates the user table in api.db and hands out one shared writable
 * database handle. getInstance keeps the first instance, and with it the first context passed, for
 * all later calls. getDatabase caches the handle in a static field and reopens it after a close.
 */
package net.zalvelix.signin.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** 
 * A database helper class that extends from SQLiteOpenHelper 
 * This class is responsible for creating the database and managing
 * database versioning. 
 *
 */
public class SignupDbHelper extends SQLiteOpenHelper {

  public static final String DATABASE_NAME = "api.db";
  /**
   * Read only when the single instance is constructed; a value above the stored version triggers
   * onUpgrade, which drops the user table and all its rows.
   */
  public static int VERSION = 1;    
  private static SignupDbHelper instance = null;    
  private static SQLiteDatabase database;     
  private final Context ctx;

  /** 
   * Constructor 
   */
  private SignupDbHelper(Context context) {
    super(context, DATABASE_NAME, null, VERSION);
    this.ctx = context;
  }
  
  public static SignupDbHelper getInstance(Context context) {
    if (instance == null){
      instance = new SignupDbHelper(context);      
    }
    return instance;
  }
  
  @Override
  public void close() {
    super.close();
    if ( database != null ){   
      database.close();   
      database = null;   
    }
  }  
 
  public SQLiteDatabase getDatabase() {
    if ( database == null || !database.isOpen() ) {
      database = this.getWritableDatabase();
    }
    return database;
  }
   
  @Override
  public void onCreate(SQLiteDatabase db) {
    String CREATE_USER_TABLE = UserDb.CREATE_TABLE;
    
    db.execSQL(CREATE_USER_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS " + UserDb.TABLE_USER);
    onCreate(db);
  }
}
