/*
 * Records pending purchase orders with two flags, one set when the user has received the item and
 * one when the server has, and deletes an order once both flags are 1. A single shared instance
 * from GetInstance picks its storage in the constructor: the serialized file mc_db.bin if it
 * already exists, otherwise the SQLite table pending, falling back to the file if the database
 * cannot be opened for writing. In file mode all records live in the static fileRecords vector,
 * which ReadFile loads once and UpdateFile rewrites in full after each change. Each public method
 * locks on the instance and branches on useFileDB, so both stores give the same insert,
 * mark-received and find-next behaviour.
 */
package com.elravo.myclinic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Keeps pending in-app purchase orders until both the user and the server
 * have received them. Uses SQLite, or a serialized file ("mc_db.bin") when
 * that file already exists or the database cannot be opened.
 */
public class PurchaseDatabase {
    private static final String TAG = "MCDatabase";
    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when an existing database carries a lower
     * version.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "mycountry.db";
    private static final String PURCHASE_TABLE_NAME = "pending";
    static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    /**
     * The order ID is stored in the _id column, the table's primary key, so replace() with an
     * existing order ID overwrites that row.
     */
    static final String HISTORY_ORDER_ID_COL = "_id";
    static final String HISTORY_PRODUCT_ID_COL = "productId";
    static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
    static final String HISTORY_STATE_COL = "state";
    static final String HISTORY_USER_RECEIVED_COL = "userRecv";
    static final String HISTORY_SERVER_RECEIVED_COL = "serverRecv";
    /**
     * Gates only the version log in onUpgrade.
     */
    static final boolean DEBUG = true;

    /**
     * Creates the shared instance on the first call; later calls return it and ignore their
     * context. Each call increments instanceCount, which close decrements only in SQLite mode, so
     * the count is only logged and never affects creation.
     */
    public static PurchaseDatabase GetInstance(Context context) {
        instanceCount++;
        Log.v( "SDL","PurchaseDatabase getting instance. Count: " + instanceCount );
        return mSingleton != null ? mSingleton : (mSingleton = new PurchaseDatabase(context));
    }

    /**
     * One order in file mode, and also the value queryAllPurchasedItems returns in either mode.
     * The received flags hold 0 or 1, and state and purchaseTime are decimal strings so both
     * stores hand back the same shape. As a non-static inner class it can only be created from an
     * instance, as ReadFile and insertOrder do.
     */
    public class FileDBRecord {
        public String orderID;
        public String productID;
        public String developerPayload;
        public String state; // PurchaseState ordinal as a string
        public int userRecv;
        public int serverRecv;
        public String purchaseTime; // string contains long
    }
    /**
     * Static and set only by the constructor; every public method reads it to choose between
     * fileRecords and mDb.
     */
    private static boolean useFileDB = false; // true when the file store is used instead of SQLite

    /**
     * Loads the file in the layout UpdateFile writes: a record count, then per record the strings
     * orderID, productID, developerPayload and state, two ints for userRecv and serverRecv, and
     * the purchaseTime string. The field order must stay matched to UpdateFile. I/O and class
     * errors are printed and swallowed, keeping any records read before the failure. It opens the
     * file through SDLActivity.mSingleton rather than the constructor's context.
     */
    private void ReadFile() {
        if( useFileDB == true ) {
            // Clearing first means a missing or unreadable file leaves an empty or partial list
            // rather than duplicate records.
            fileRecords.removeAllElements();
            try {
                FileInputStream in = SDLActivity.mSingleton.openFileInput("mc_db.bin");
                ObjectInputStream ois = new ObjectInputStream( in );
                int count = ois.readInt();
                for( int i = 0; i < count; i++ ) {
                    FileDBRecord x = new FileDBRecord();
                    x.orderID = (String)ois.readObject();
                    x.productID = (String)ois.readObject();
                    x.developerPayload = (String)ois.readObject();
                    x.state = (String)ois.readObject();
                    x.userRecv = ois.readInt();
                    x.serverRecv = ois.readInt();
                    x.purchaseTime = (String)ois.readObject();
                    fileRecords.add( x );
                }
                ois.close();
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites mc_db.bin from scratch with MODE_PRIVATE, which replaces the old contents, so each
     * call stores the whole list. Errors are printed and swallowed, which leaves the in-memory
     * list ahead of the file.
     */
    private void UpdateFile() {
        if( useFileDB == true ) {
            try {
                FileOutputStream out = SDLActivity.mSingleton.openFileOutput("mc_db.bin", Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream( out );
                // The count comes first so ReadFile knows how many records to read back.
                oos.writeInt( fileRecords.size() );
                for( FileDBRecord x : fileRecords ) {
                    oos.writeObject( x.orderID );
                    oos.writeObject( x.productID );
                    oos.writeObject( x.developerPayload );
                    oos.writeObject( x.state );
                    oos.writeInt( x.userRecv );
                    oos.writeInt( x.serverRecv );
                    oos.writeObject( x.purchaseTime );
                }
                oos.flush();
                out.flush();
                oos.close();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only created in file mode; in SQLite mode it stays null.
     */
    private static Vector<FileDBRecord> fileRecords;
    private static SQLiteDatabase mDb;
    private static DatabaseHelper mDatabaseHelper;

    /**
     * Projection for every query, covering all seven columns.
     */
    private static final String[] HISTORY_COLUMNS = new String[]{
            HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL,
            HISTORY_PURCHASE_TIME_COL,
            HISTORY_DEVELOPER_PAYLOAD_COL, HISTORY_USER_RECEIVED_COL, HISTORY_SERVER_RECEIVED_COL
    };

    private static PurchaseDatabase mSingleton = null;
    private static int instanceCount = 0;

    /**
     * The database helper.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);

            Log.w("SDL", "DatabaseHelper onCreate");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("SDL", "DatabaseHelper onUpgrade");

            // The helper passes the version given to its constructor as newVersion, which is
            // DATABASE_VERSION, so an upgrade from 1 to 2 skips this branch and keeps the existing
            // table. The drop and recreate, which discards every pending order, runs only when
            // newVersion differs.
            if (newVersion != DATABASE_VERSION) {
                if (DEBUG) {
                    Log.w(TAG, "Database upgrade from old: " + oldVersion
                            + " to: " + newVersion);
                }

                String sql = "DROP TABLE IF EXISTS " + PURCHASE_TABLE_NAME;
                db.execSQL(sql);

                createPurchaseTable(db);
            }
        }

        private void createPurchaseTable(SQLiteDatabase db) {
            // Order ID is a TEXT primary key; state, purchase time and both received flags are
            // INTEGER columns.
            String create_table_SQL = "CREATE TABLE " + PURCHASE_TABLE_NAME + "(" +
                    HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, " +
                    HISTORY_STATE_COL + " INTEGER, " + HISTORY_PRODUCT_ID_COL + " TEXT, " +
                    HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, " +
                    HISTORY_PURCHASE_TIME_COL + " INTEGER, " +
                    HISTORY_USER_RECEIVED_COL + " INTEGER, " +
                    HISTORY_SERVER_RECEIVED_COL + " INTEGER)";
            Log.v( "SDL", create_table_SQL );
            db.execSQL(create_table_SQL);
        }
    }

    /**
     * Only decrements and logs the instance count, and only in SQLite mode; it neither closes mDb
     * nor clears the singleton, so the instance stays usable afterwards.
     */
    public void close() {
        synchronized( this ) {
            if( useFileDB == false ) {
                Log.v("SDL", "PurchaseDatabase close");
                instanceCount--;
                Log.v("SDL", "PurchaseDatabase instanceCount = " + instanceCount);
            }
        }
    }

    /**
     * Creates the purchase store, choosing between the file store and SQLite.
     *
     * @param context The context used to open the file and the database.
     */
    PurchaseDatabase(Context context) {
        // The store is chosen in three steps. An existing mc_db.bin keeps useFileDB true; a
        // missing file, or any IOException, sets it false; a SQLiteException while opening the
        // database sets it back to true. Example: on a fresh install with working SQLite, the file
        // is not found, so the flag becomes false and mDb is opened. Once the file exists, file
        // mode is chosen on every later start.
        useFileDB = true;
        // Building the helper does not open the database; getWritableDatabase below does that.
        mDatabaseHelper = new DatabaseHelper(context);
        try {
            // Only tests whether the file exists; ReadFile loads its contents later.
            FileInputStream in = context.openFileInput("mc_db.bin");
            in.close();
            useFileDB = true;
        } catch (FileNotFoundException e) {
            useFileDB = false;
        } catch (IOException e) {
            useFileDB = false;
            e.printStackTrace();
        }
        try {
            if (useFileDB != true) {
                mDb = mDatabaseHelper.getWritableDatabase();
            }
        } catch( SQLiteException e ) {
            useFileDB = true;
        }
        if( useFileDB == true ) {
            fileRecords = new Vector<FileDBRecord>( 10 );
            ReadFile();
        }
        Log.v( "SDL", "PurchaseDatabase initialized" );
    }

    /**
     * Stores an order with both received flags cleared.
     */
    public void insertOrder(String orderId, String productId, Consts.PurchaseState purchaseState,
                            long purchaseTime, String developerPayload) {
        // Stores a new order with both flags 0. File mode appends and rewrites the file, so an
        // order ID that is already present gets a second record. SQLite uses replace(), so the
        // same ID overwrites the existing row and resets both flags.
        synchronized( this ) {
            if (useFileDB == true) {
                FileDBRecord x = new FileDBRecord();
                x.orderID = orderId;
                x.productID = productId;
                x.developerPayload = developerPayload;
                // The state is stored as the ordinal's decimal string and the time as a string,
                // e.g. ordinal 1 gives "1" and time 1500 gives "1500".
                x.state = "" + purchaseState.ordinal();
                x.userRecv = 0;
                x.serverRecv = 0;
                x.purchaseTime = purchaseTime + "";
                fileRecords.add(x);
                UpdateFile();
            } else {
                ContentValues values = new ContentValues();
                values.put(HISTORY_ORDER_ID_COL, orderId);
                values.put(HISTORY_PRODUCT_ID_COL, productId);
                values.put(HISTORY_STATE_COL, purchaseState.ordinal());
                values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
                values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
                values.put(HISTORY_USER_RECEIVED_COL, 0);
                values.put(HISTORY_SERVER_RECEIVED_COL, 0);
                // If mDb is null, the database is opened for writing here before the replace.
                if( mDb != null )
                    mDb.replace(PURCHASE_TABLE_NAME, null, values);
                else {
                    mDb = mDatabaseHelper.getWritableDatabase();
                    mDb.replace(PURCHASE_TABLE_NAME, null, values);
                }
            }
            Log.i("SDL", "insertOrder has received an order " + orderId + " product " + productId +
                    " state " + purchaseState.toString());
        }

    }

    /**
     * Sets userRecv to 1 on the first record with this order ID and deletes the order if
     * serverRecv is already 1. An unknown ID changes nothing and returns after the lookup. It
     * pairs with serverReceivedItem: whichever of the two runs second removes the order, in either
     * order of calls.
     */
    public void userReceivedItem(String orderID) {
        synchronized( this ) {
            if( useFileDB == true ) {
                FileDBRecord row = null;
                for( FileDBRecord x : fileRecords ) {
                    // A stored record whose orderID is null makes this equals call throw a
                    // NullPointerException.
                    if( x.orderID.equals(orderID)) {
                        x.userRecv = 1;
                        row = x;
                        break;
                    }
                }
                // The file is rewritten even when no record matched.
                UpdateFile();
                Log.i( "SDL", "userReceivedItem has received an item from order " + orderID );
                if( row == null )
                    return;
                Log.i( "SDL", "userReceivedItem receiving row from file DB");
                String productID = row.productID;
                int userRecv = row.userRecv;
                int serverRecv = row.serverRecv;
                Log.i( "SDL", "userReceivedItem it was an item " + productID + " user received: " +
                        userRecv + " server received: " + serverRecv );

                // Example: insertOrder gives 0/0; this call makes it 1/0, so the order stays. A
                // later serverReceivedItem makes it 1/1, which removes it and rewrites the file a
                // second time.
                if( userRecv == 1 && serverRecv == 1 ) {
                    fileRecords.remove(row);
                    UpdateFile();
                    Log.i( "SDL", "userReceivedItem removed order from file DB");
                }
            } else {
                ContentValues values = new ContentValues();
                values.put( HISTORY_USER_RECEIVED_COL, 1 );
                // Updates every row with this ID (0 rows for an unknown ID), then reads the row
                // back to check both flags after the change.
                int count = mDb.update(PURCHASE_TABLE_NAME, values, HISTORY_ORDER_ID_COL + "=?", new String[]{orderID});
                Log.i( "SDL", "userReceivedItem has received an item from order " + orderID + " rows affected: " + count );
                Cursor cursor = mDb.query(PURCHASE_TABLE_NAME, HISTORY_COLUMNS, HISTORY_ORDER_ID_COL + "=?", new String[]{orderID}, null, null, null, null);
                if(cursor != null) {
                    Log.i( "SDL", "userReceivedItem receiving cursor from DB");
                    // No row means the order ID is unknown, so the cursor is closed and nothing
                    // else happens.
                    if (!cursor.moveToNext()) {
                        cursor.close();
                        return;
                    }
                    Log.i( "SDL", "userReceivedItem moved the cursor");
                    String productID = cursor.getString(cursor.getColumnIndex(HISTORY_PRODUCT_ID_COL));
                    int userRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_USER_RECEIVED_COL));
                    int serverRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_SERVER_RECEIVED_COL));
                    Log.i( "SDL", "userReceivedItem it was an item " + productID + " user received: " +
                            userRecv + " server received: " + serverRecv );

                    if( userRecv == 1 && serverRecv == 1 ) {
                        mDb.delete(PURCHASE_TABLE_NAME, HISTORY_ORDER_ID_COL + "=?", new String[]{orderID});
                        Log.i( "SDL", "userReceivedItem removed order from table");
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Mirror of userReceivedItem for serverRecv, with the same both-flags check and delete.
     */
    public void serverReceivedItem(String orderID) {
        synchronized( this ) {
            if( useFileDB == true ) {
                FileDBRecord row = null;
                for( FileDBRecord x : fileRecords ) {
                    if( x.orderID.equals( orderID )) {
                        x.serverRecv = 1;
                        row = x;
                        break;
                    }
                }
                UpdateFile();
                Log.i( "SDL", "serverReceivedItem has received an item from order " + orderID );
                if( row == null )
                    return;
                Log.i( "SDL", "serverReceivedItem receiving row from file DB");
                String productID = row.productID;
                int userRecv = row.userRecv;
                int serverRecv = row.serverRecv;
                Log.i( "SDL", "serverReceivedItem it was an item " + productID + " user received: " +
                        userRecv + " server received: " + serverRecv );

                if( userRecv == 1 && serverRecv == 1 ) {
                    fileRecords.remove(row);
                    UpdateFile();
                    Log.i( "SDL", "serverReceivedItem removed order from file DB");
                }
            } else {
                ContentValues values = new ContentValues();
                values.put(HISTORY_SERVER_RECEIVED_COL, 1);
                int count = mDb.update(PURCHASE_TABLE_NAME, values, HISTORY_ORDER_ID_COL + "=?", new String[]{orderID});
                Log.i( "SDL", "userReceivedItem has received an item from order " + " rows affected: " + count );
                Cursor cursor = mDb.query(PURCHASE_TABLE_NAME, HISTORY_COLUMNS, HISTORY_ORDER_ID_COL + "=?", new String[]{orderID}, null, null, null, null);
                if(cursor != null) {
                    if (!cursor.moveToNext()) {
                        cursor.close();
                        return;
                    }
                    Log.i( "SDL", "userReceivedItem moved the cursor");
                    String productID = cursor.getString(cursor.getColumnIndex(HISTORY_PRODUCT_ID_COL));
                    int userRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_USER_RECEIVED_COL));
                    int serverRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_SERVER_RECEIVED_COL));
                    Log.i( "SDL", "userReceivedItem it was an item " + productID + " user received: " +
                            userRecv + " server received: " + serverRecv );

                    if( userRecv == 1 && serverRecv == 1 ) {
                        mDb.delete(PURCHASE_TABLE_NAME, HISTORY_ORDER_ID_COL + "=?", new String[]{orderID});
                        Log.i( "SDL", "userReceivedItem removed order from table");
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Returns at most one record: the first whose userRecv is 0 when updateUser is true, otherwise
     * the first whose serverRecv is 0, or null when none qualifies. In file mode the result is the
     * live list entry, so changing it changes fileRecords; in SQLite mode it is a new copy built
     * from the cursor.
     */
    public FileDBRecord queryAllPurchasedItems(boolean updateUser) {
        synchronized( this ) {
            if( useFileDB == true ) {
                FileDBRecord x = null;
                for( FileDBRecord record : fileRecords ) {
                    // && binds tighter than ||, so this reads (updateUser and userRecv is 0) or
                    // (not updateUser and serverRecv is 0).
                    if( updateUser == true && record.userRecv == 0 ||
                            updateUser == false && record.serverRecv == 0 ) {
                        x = record;
                        break;
                    }
                }
                return x;
            }
            // No ORDER BY is given, so "first" follows whatever row order SQLite returns.
            Cursor cursor = mDb.query(PURCHASE_TABLE_NAME, HISTORY_COLUMNS, null, null, null, null, null );
            if(cursor != null) {
                boolean goodCursor = false;
                while( cursor.moveToNext() ) {
                    if (updateUser == true) {
                        if( cursor.getInt(cursor.getColumnIndex(HISTORY_USER_RECEIVED_COL)) == 0 ) {
                            goodCursor = true;
                            break;
                        }
                    } else {
                        if( cursor.getInt(cursor.getColumnIndex(HISTORY_SERVER_RECEIVED_COL)) == 0 ) {
                            goodCursor = true;
                            break;
                        }
                    }
                }
                // The cursor is set to null when no row qualifies, so the null check below also
                // means "found a row".
                if( goodCursor == false ) {
                    cursor.close();
                    cursor = null;
                }
            }
            if (cursor != null) {
                Log.v( "SDL", "queryAllPurchasedItems: database has a row");
                FileDBRecord record = new FileDBRecord();
                record.orderID = cursor.getString(cursor.getColumnIndex(HISTORY_ORDER_ID_COL));
                record.productID = cursor.getString(cursor.getColumnIndex(HISTORY_PRODUCT_ID_COL));
                record.developerPayload = cursor.getString(cursor.getColumnIndex(HISTORY_DEVELOPER_PAYLOAD_COL));
                // getString on the INTEGER state and time columns returns their decimal text,
                // matching the string form used in file mode.
                record.state = cursor.getString(cursor.getColumnIndex(HISTORY_STATE_COL));
                record.userRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_USER_RECEIVED_COL));
                record.serverRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_SERVER_RECEIVED_COL));
                record.purchaseTime = cursor.getString(cursor.getColumnIndex(HISTORY_PURCHASE_TIME_COL));
                cursor.close();
                return record;
            }
            return null;
        }
    }
}
