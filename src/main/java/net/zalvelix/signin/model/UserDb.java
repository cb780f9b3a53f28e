/*
 * Reads and writes User rows in the user table, whose schema SignupDbHelper uses to create the
 * table. Each instance takes the shared handle from SignupDbHelper. insert looks a user up by
 * installId and then either updates the row or inserts a new one. getRecord turns a cursor row
 * into a User by column position.
 */
package net.zalvelix.signin.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * UserDb is a class that is responsible for the database transactions.
 *
 */
public class UserDb {
  /**
   * Shared with every other UserDb through SignupDbHelper's static cache.
   */
  private SQLiteDatabase db;
  
  public static final String TABLE_USER = "user";  
  public static final String COL_INSTALLID = "install_id";    
  public static final String COL_EMAIL = "email";  
  public static final String COL_PASSWORD = "password";
  public static final String COL_NAME = "name";
  public static final String COL_FULLNAME = "fullname";
  public static final String COL_MOBILE = "mobile";
  public static final String COL_MOBILECC = "mobilecc";    
  public static final String COL_ROLE = "role";      
  public static final String COL_ADDRESS = "address";      
  
  /**
   * Column order here fixes the indexes getRecord reads; only install_id and mobile are NOT NULL,
   * and nothing makes install_id unique.
   */
  public static final String CREATE_TABLE =
      "CREATE TABLE " + TABLE_USER
        +  " (" + COL_INSTALLID   + " TEXT NOT NULL, "    
        +  COL_EMAIL + " TEXT , "
        +  COL_PASSWORD + " TEXT , "            
        +  COL_NAME + " TEXT  , "
        +  COL_FULLNAME + " TEXT, "
        +  COL_MOBILE + " TEXT  NOT NULL , "
        +  COL_MOBILECC + " TEXT , "            
        +  COL_ROLE + " TEXT , "                    
        +  COL_ADDRESS + " TEXT " + ")";    

   public UserDb(Context ctx) {
       db = SignupDbHelper.getInstance(ctx).getDatabase();
   }

    /**
     * Reads columns 0 to 8 by position, so every query must return them in table order, as the
     * explicit projection in findUserByEmail and a null projection both do.
     */
    private User getRecord(Cursor cursor) {
        User user = new User();
        user.installId = cursor.getString(0);
        user.email = cursor.getString(1);
        user.passwd = cursor.getString(2);
        user.name = cursor.getString(3);
        user.fullName = cursor.getString(4);
        user.mobileNumber = cursor.getString(5);
        user.mobileCc = cursor.getString(6);
        user.role = cursor.getString(7);            
        user.address = cursor.getString(8);         
        return user;
    }

  /**
   * Close the database
   */
  public void close() {    
    // Closes the shared handle, so other UserDb objects holding it can no longer query; a UserDb
    // created afterwards gets a reopened handle from getDatabase.
    db.close();
  }
      
    public boolean delete(String installId) {
        String whereClause = COL_INSTALLID + "= ?";
        // String.valueOf turns a null id into the text null; the result is true when at least one
        // row was removed.
        return db.delete(TABLE_USER, whereClause, new String[]{String.valueOf(installId)}) > 0;
    }
    
    public User findUserByEmail(String email) {
        Cursor cursor = db.query(TABLE_USER, new String[]{COL_INSTALLID, COL_EMAIL, COL_PASSWORD, COL_NAME, COL_FULLNAME, COL_MOBILE, COL_MOBILECC, COL_ROLE, COL_ADDRESS},
         COL_EMAIL+" = ?", new String[]{email},null, null, null, null);

        if(cursor != null){
            User user = null;
            // Only the first matching row is used, since email is not unique; no match returns
            // null.
            if (cursor.moveToFirst()) {
                user = getRecord(cursor);
            }
            cursor.close();
            return user;
        }
        return null;
    }                

  /**
   * Find the user by installId
   */
  public User findUserByInstallId(String installId) {
    User user = null;
    String whereClause = COL_INSTALLID + "= ?";

    Cursor cursor = db.query(
        TABLE_USER,
        null,
        whereClause,
        new String[]{String.valueOf(installId)},
        null,
        null,
        null,
        null
        );


    try {
      if ( cursor.moveToFirst() ) {
        user = getRecord(cursor);
        // Overwrites the id read from the row with the argument, which is the same value the WHERE
        // clause matched.
        user.installId = installId;
      }
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return user;
  }


  /**
   * Get all the users
   */
    public List<User> getAll() {
        List<User> users = new ArrayList<>();
        // There is no ORDER BY, so rows come in SQLite's own order; an empty table gives an empty
        // list.
        Cursor cursor = db.query(TABLE_USER, null, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            User user = getRecord(cursor); 
            users.add(user);
        }
        cursor.close();
        return users;
    }

  /**
   * Insert the user, or update it when its installId is already stored
   */
    public User insert(User user) {
        // Upsert keyed on installId, done as a lookup followed by a separate write; the passed
        // object is returned either way.
        if ( findUserByInstallId(user.getInstallId()) != null ){
            update(user);
        } else {       
    ContentValues cv = new ContentValues();
            cv.put(COL_INSTALLID, user.getInstallId());
            cv.put(COL_EMAIL, user.getEmail());
            cv.put(COL_PASSWORD, user.getPasswd());    
            cv.put(COL_NAME, user.getName());        
            cv.put(COL_FULLNAME, user.getFullName());
            cv.put(COL_MOBILE, user.getMobile());
            cv.put(COL_MOBILECC, user.getMobileCc());            
            cv.put(COL_ROLE, user.getRole());                    
            cv.put(COL_ADDRESS, user.getAddress());                    

            db.insert(TABLE_USER, null, cv);
        }
        return user;
    }

  /**
   * update user by installId
   * 
   * @return boolean
   */
    public boolean update(User user) {
    // Writes every column except install_id, so fields left null clear stored values: a User from
    // the three-argument constructor would null out email, name, fullname, mobilecc, role and
    // address.
    ContentValues cv = new ContentValues();
        cv.put(COL_EMAIL, user.getEmail());
        cv.put(COL_PASSWORD, user.getPasswd());    
        cv.put(COL_NAME, user.getName());        
        cv.put(COL_FULLNAME, user.getFullName());
        cv.put(COL_MOBILE, user.getMobile());
        cv.put(COL_MOBILECC, user.getMobileCc());            
        cv.put(COL_ROLE, user.getRole());                    
        cv.put(COL_ADDRESS, user.getAddress());                    
    String whereClause = COL_INSTALLID + "= ?";
    int count = db.update(TABLE_USER, cv, whereClause, new String[]{String.valueOf(user.getInstallId())});
    
    // True when a row with that installId changed; false when no such row exists.
    return count > 0; 
  }
}
