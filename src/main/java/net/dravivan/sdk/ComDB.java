/*
 * Keeps the SDK's local SQLite state: leaderboards and their score history, messages, key/value
 * data-store rows, purchased items, item categories with their catalog purchases, and active item
 * and leaderboard markers. Every data method takes the class-wide lock, opens the database, runs
 * one insert, update, delete or query, then closes the database before releasing the lock. Calls
 * from different threads therefore run one after another, and no connection stays open between
 * calls. Writes run in a transaction that commits only if every step before
 * setTransactionSuccessful succeeds, and errors inside the try are caught so the method returns
 * its default result. Reads map each cursor row onto an entity by column position and return an
 * empty list or null when nothing matches or the query fails.
 */
package net.dravivan.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import net.dravivan.sdk.entity.EntActiveItem;
import net.dravivan.sdk.entity.EntDataStore;
import net.dravivan.sdk.entity.EntLeaderBoard;
import net.dravivan.sdk.entity.EntMessage;
import net.dravivan.sdk.entity.EntPurchaseItem;
import net.dravivan.sdk.entity.ItemCategory;
import net.dravivan.sdk.entity.ItemPurchase;

final class ComDB extends SQLiteOpenHelper{
	/**
	 * File name that SQLiteOpenHelper opens in the app's private database directory; a different
	 * name would open a separate, empty database file instead of this one.
	 */
	private static final String _DB_NAME = "appc.db";
	/**
	 * Compared with the version stored in the file: a file created at a lower version is passed to
	 * onUpgrade with its old version and 7, and a new file goes through onCreate.
	 */
	private static final int _DB_VERSION = 7;
	/**
	 * Static, so every ComDB instance shares it; all data methods synchronize on it, which
	 * serializes database work across threads and keeps one method from closing the connection
	 * while another method on the same helper is still reading or writing.
	 */
	private static final Object _LOCK = new Object();
	
	/**
	 * Table names shared by the CREATE statements and every query, so each table is named in one
	 * place only.
	 */
	private static final String _GAME_LEADER_BOARD = "appc_game_l_board";
	private static final String _GAME_SCORE_HISTORY = "appc_game_score_history";
	// achievement
	private static final String _GAME_ACHIEVE = "appc_game_achieve";
	private static final String _GAME_MESSAGE = "appc_game_message";

	private static final String _ITEM_CATEGORY = "appc_item_category";
	private static final String _ITEM_PURCHASE = "appc_item_purchase";
	private static final String _DATA_STORE = "appc_data_store";
	private static final String _ACTIVE_ITEM = "appc_active_item";
	private static final String _ACTIVE_LEADER_BOARD = "appc_active_leader_board";
	private static final String _PURCHASE_ITEM = "appc_purchase_item";
	
	//database 생성 query
	private static final String CREATE_TABLE_GAME_LEADER_BOARD = "CREATE TABLE IF NOT EXISTS " + _GAME_LEADER_BOARD + "( "
			+ "lb_id INTEGER PRIMARY KEY, "
			+ "lb_type TEXT NOT NULL, "
			+ "lb_name TEXT NOT NULL, "
			+ "score INTEGER NOT NULL, "
			+ "score_sort TEXT NOT NULL, "
			+ "upd_flag TEXT NOT NULL, "
			+ "disp_flag TEXT NOT NULL"
			+ ");";
	/**
	 * Every call to createScoreHistory becomes its own row; id autoincrements, so the same lb_id
	 * and score pair can be stored many times.
	 */
	private static final String CREATE_TABLE_GAME_SCORE_HISTORY = "CREATE TABLE IF NOT EXISTS " + _GAME_SCORE_HISTORY + "( "
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "lb_id INTEGER NOT NULL, "
			+ "score INTEGER NOT NULL"
			+ ");";
	/**
	 * Created with the other game tables in onCreate and in the upgrades from versions 1 to 3.
	 */
	private static final String CREATE_TABLE_GAME_ACHIEVE = "CREATE TABLE IF NOT EXISTS " + _GAME_ACHIEVE + "( "
			+ "acv_id INTEGER PRIMARY KEY, "
			+ "acv_key INTEGER NOT NULL, "
			+ "acv_name TEXT NOT NULL, "
			+ "acv_value INTEGER NOT NULL, "
			+ "acv_limit INTEGER NOT NULL, "
			+ "acv_img TEXT NOT NULL, "
			+ "upd_flag TEXT NOT NULL, "
			+ "disp_flag TEXT NOT NULL"
			+ ");";
	/**
	 * No PRIMARY KEY or UNIQUE constraint, so msg_id is not enforced unique: createMessage with an
	 * existing msg_id adds a second row, storeMessage then updates every row with that id, and
	 * getMessage returns whichever row the cursor yields first.
	 */
	private static final String CREATE_TABLE_GAME_MESSAGE = "CREATE TABLE IF NOT EXISTS " + _GAME_MESSAGE + "( "
			+ "msg_id INTEGER NOT NULL, "
			+ "msg TEXT NOT NULL, "
			+ "skin_color TEXT NOT NULL, "
			+ "text_color TEXT NOT NULL, "
			+ "duration INTEGER NOT NULL, "
			+ "disp_flag TEXT NOT NULL"
			+ ");";
	/**
	 * id is a text primary key, while findItemCategoryByKey matches on the non-unique key column
	 * and returns only the first category with that key.
	 */
	private static final String CREATE_TABLE_ITEM_CATEGORY = "CREATE TABLE IF NOT EXISTS  "+_ITEM_CATEGORY+"( "
			+ "id TEXT PRIMARY KEY, "
			+ "key TEXT NOT NULL DEFAULT '', "
			+ "name TEXT NOT NULL DEFAULT '', "
			+ "cnt INTEGER NOT NULL DEFAULT '', "
			+ "store_time LONG NOT NULL DEFAULT ''"
			+ ");";
	/**
	 * Rows written by createItemPurchase and storeItemPurchase; key holds the purchase's category
	 * key, which links these rows to appc_item_category through findItemPurchaseByKey, and price
	 * and real_price are kept as text.
	 */
	private static final String CREATE_TABLE_ITEM_PURCHASE = "CREATE TABLE IF NOT EXISTS  "+_ITEM_PURCHASE+"( "
			+ "id TEXT PRIMARY KEY, "
			+ "key TEXT NOT NULL DEFAULT '', "
			+ "product_id TEXT NOT NULL DEFAULT '', "
			+ "product_type TEXT NOT NULL DEFAULT '', "
			+ "cnt INTEGER NOT NULL DEFAULT '', "
			+ "name TEXT NOT NULL DEFAULT '', "
			+ "price TEXT NOT NULL DEFAULT '', "
			+ "real_price TEXT NOT NULL DEFAULT '', "
			+ "currency_code TEXT NOT NULL DEFAULT ''"
			+ ");";
	/**
	 * Unlike the other item tables, only id and key are constrained here; cnt falls back to 0 and
	 * the text columns to an empty string when a column is left out of an insert.
	 */
	private static final String CREATE_TABLE_PURCHASE_ITEM = "CREATE TABLE IF NOT EXISTS  "+_PURCHASE_ITEM+"( "
			+ "id TEXT PRIMARY KEY, "
			+ "key TEXT NOT NULL DEFAULT '', "
			+ "name TEXT DEFAULT '', "
			+ "cnt INTEGER DEFAULT 0, "
			+ "store_time TEXT DEFAULT '', "
			+ "send_status TEXT DEFAULT ''"
			+ ");";
	/**
	 * id is an autoincrement row key assigned on insert and used by storeDataStore; data_id is not
	 * unique, so several rows can share one data_id, which is why findDataStoreDistinctDataIds
	 * uses DISTINCT and findDataStoreByDataId returns only the first match.
	 */
	private static final String CREATE_TABLE_DATA_STORE = "CREATE TABLE IF NOT EXISTS  "+_DATA_STORE+"( "
			+ "id  INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "data_id TEXT NOT NULL DEFAULT '', "
			+ "val_type TEXT NOT NULL DEFAULT '', "
			+ "store_type TEXT NOT NULL DEFAULT '', "
			+ "int_val INTEGER DEFAULT 0, "
			+ "text_val TEXT DEFAULT '', "
			+ "store_time TEXT DEFAULT '', "
			+ "send_status TEXT DEFAULT ''"
			+ ");";
	/**
	 * Pairs of key and item_id with no uniqueness constraint, so createActiveItem can store the
	 * same pair twice and findActiveItemsByKey_Id returns the first.
	 */
	private static final String CREATE_TABLE_ACTIVE_ITEM = "CREATE TABLE IF NOT EXISTS  "+_ACTIVE_ITEM+"( "
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "key TEXT NOT NULL DEFAULT '', "
			+ "item_id TEXT NOT NULL DEFAULT ''"
			+ ");";
	/**
	 * Holds only lb_id values; the same id can be inserted more than once, and
	 * findActiveLeaderBoardsAll then lists it once per row.
	 */
	private static final String CREATE_TABLE_ACTIVE_LEADER_BOARD = "CREATE TABLE IF NOT EXISTS  "+_ACTIVE_LEADER_BOARD+"( "
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "lb_id INTEGER NOT NULL DEFAULT 0"
			+ ");";
	
	//생성자
	public ComDB(Context context){
		// A null CursorFactory means default cursors; the file is not opened here but on the first
		// getReadableDatabase or getWritableDatabase call.
		super(context, _DB_NAME, null, _DB_VERSION);
	}

	/**
	 * Runs when the database file is first created and builds all ten tables in one transaction.
	 * Each statement uses CREATE TABLE IF NOT EXISTS, so a table that already exists is left
	 * unchanged.
	 */
	@Override
    public void onCreate(SQLiteDatabase db) {
        // 최초 DB를 만들때 한번만 호출된다.
		try {
			db.beginTransaction();
			db.execSQL(CREATE_TABLE_GAME_LEADER_BOARD);
			db.execSQL(CREATE_TABLE_GAME_SCORE_HISTORY);
			db.execSQL(CREATE_TABLE_GAME_ACHIEVE);
			db.execSQL(CREATE_TABLE_GAME_MESSAGE);
			db.execSQL(CREATE_TABLE_ITEM_CATEGORY);
			db.execSQL(CREATE_TABLE_ITEM_PURCHASE);
			db.execSQL(CREATE_TABLE_PURCHASE_ITEM);
			db.execSQL(CREATE_TABLE_DATA_STORE);
			db.execSQL(CREATE_TABLE_ACTIVE_ITEM);
			db.execSQL(CREATE_TABLE_ACTIVE_LEADER_BOARD);

			// Reached only after all ten statements ran; if any of them throws, this mark is
			// skipped, the exception is caught below without being rethrown, and endTransaction
			// discards the block.
			db.setTransactionSuccessful();
    	} catch (Exception e) {
		} finally {
			// In finally so the transaction begun above is ended whether or not the statements
			// succeeded.
			db.endTransaction();
		}
    }

	/**
	 * Each branch matches one exact oldVersion and runs only its own statements; branches do not
	 * fall through to later ones. Versions 1 to 3 run the same ten statements as onCreate, version
	 * 4 creates the item, purchase, data-store and active tables, version 5 only the two active
	 * tables, and version 6 nothing. Because every statement uses IF NOT EXISTS, tables already
	 * present keep their rows and columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing runs unless the stored version is lower. Example: a file at version 5 opened
		// with version 7 enters the oldVersion == 5 branch only.
		if (oldVersion < newVersion) {
			// A file at version 1, 2 or 3 gets every table, the game tables included, with any
			// existing table skipped.
			if (oldVersion == 1) {
				try {
					db.beginTransaction();
					db.execSQL(CREATE_TABLE_GAME_LEADER_BOARD);
					db.execSQL(CREATE_TABLE_GAME_SCORE_HISTORY);
					db.execSQL(CREATE_TABLE_GAME_ACHIEVE);
					db.execSQL(CREATE_TABLE_GAME_MESSAGE);
					db.execSQL(CREATE_TABLE_ITEM_CATEGORY);
					db.execSQL(CREATE_TABLE_ITEM_PURCHASE);
					db.execSQL(CREATE_TABLE_PURCHASE_ITEM);
					db.execSQL(CREATE_TABLE_DATA_STORE);
					db.execSQL(CREATE_TABLE_ACTIVE_ITEM);
					db.execSQL(CREATE_TABLE_ACTIVE_LEADER_BOARD);

					db.setTransactionSuccessful();
				} catch (Exception e) {
				} finally {
					db.endTransaction();
				}
			} else if (oldVersion == 2) {
				try {
					db.beginTransaction();
					db.execSQL(CREATE_TABLE_GAME_LEADER_BOARD);
					db.execSQL(CREATE_TABLE_GAME_SCORE_HISTORY);
					db.execSQL(CREATE_TABLE_GAME_ACHIEVE);
					db.execSQL(CREATE_TABLE_GAME_MESSAGE);
					db.execSQL(CREATE_TABLE_ITEM_CATEGORY);
					db.execSQL(CREATE_TABLE_ITEM_PURCHASE);
					db.execSQL(CREATE_TABLE_PURCHASE_ITEM);
					db.execSQL(CREATE_TABLE_DATA_STORE);
					db.execSQL(CREATE_TABLE_ACTIVE_ITEM);
					db.execSQL(CREATE_TABLE_ACTIVE_LEADER_BOARD);

					db.setTransactionSuccessful();
				} catch (Exception e) {
				} finally {
					db.endTransaction();
				}
			} else if (oldVersion == 3) {
				try {
					db.beginTransaction();
					db.execSQL(CREATE_TABLE_GAME_LEADER_BOARD);
					db.execSQL(CREATE_TABLE_GAME_SCORE_HISTORY);
					db.execSQL(CREATE_TABLE_GAME_ACHIEVE);
					db.execSQL(CREATE_TABLE_GAME_MESSAGE);
					db.execSQL(CREATE_TABLE_ITEM_CATEGORY);
					db.execSQL(CREATE_TABLE_ITEM_PURCHASE);
					db.execSQL(CREATE_TABLE_PURCHASE_ITEM);
					db.execSQL(CREATE_TABLE_DATA_STORE);
					db.execSQL(CREATE_TABLE_ACTIVE_ITEM);
					db.execSQL(CREATE_TABLE_ACTIVE_LEADER_BOARD);

					db.setTransactionSuccessful();
				} catch (Exception e) {
				} finally {
					db.endTransaction();
				}
			} else if (oldVersion == 4) {
				// The game tables are not created from version 4; only the six item, purchase,
				// data-store and active tables are added.
				try {
					db.beginTransaction();
					db.execSQL(CREATE_TABLE_ITEM_CATEGORY);
					db.execSQL(CREATE_TABLE_ITEM_PURCHASE);
					db.execSQL(CREATE_TABLE_PURCHASE_ITEM);
					db.execSQL(CREATE_TABLE_DATA_STORE);
					db.execSQL(CREATE_TABLE_ACTIVE_ITEM);
					db.execSQL(CREATE_TABLE_ACTIVE_LEADER_BOARD);

					db.setTransactionSuccessful();
				} catch (Exception e) {
				} finally {
					db.endTransaction();
				}
			} else if (oldVersion == 5) {
				// From version 5 only appc_active_item and appc_active_leader_board are created.
				try {
					db.beginTransaction();
					db.execSQL(CREATE_TABLE_ACTIVE_ITEM);
					db.execSQL(CREATE_TABLE_ACTIVE_LEADER_BOARD);

					db.setTransactionSuccessful();
				} catch (Exception e) {
				} finally {
					db.endTransaction();
				}
			} else if (oldVersion == 6) {
				// From version 6 the transaction holds no statements, so the schema stays as it is
				// and only the stored version moves to 7 after onUpgrade returns.
				try {
					db.beginTransaction();

					db.setTransactionSuccessful();
				} catch (Exception e) {
				} finally {
					db.endTransaction();
				}
			}
		}
	}
	
	/**
	 * 리더보드 정보를 신규로 등록합니다.
	 *
	 * @param lBoard 스토어할 LBoard 인스턴스
	 */
	public void createLBoard(final EntLeaderBoard lBoard) {
		// Inserts one row with all seven columns, lb_id included, since lb_id is the primary key
		// the other leaderboard methods look up by. SQLiteDatabase.insert reports a constraint
		// failure by returning -1 rather than throwing, so inserting an lb_id that already exists
		// commits with the old row unchanged; storeLBoard is the method that changes an existing
		// row.
		synchronized (_LOCK) {
			// Opened before the try, so a failure to open the database reaches the caller instead
			// of being caught; the try only covers the statements after the database is open.
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("lb_id", lBoard.lb_id);
				values.put("lb_type", lBoard.lb_type);
				values.put("lb_name", lBoard.lb_name);
				values.put("score", lBoard.score);
				values.put("score_sort", lBoard.score_sort);
				values.put("upd_flag", lBoard.upd_flag);
				values.put("disp_flag", lBoard.disp_flag);
				db.insert(_GAME_LEADER_BOARD, null, values);
				// Marks the transaction for commit; if anything above throws, this is skipped and
				// endTransaction in finally rolls the insert back.
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				// endTransaction must run before close, because it is what commits or rolls back
				// the open transaction; both sit in their own try, so a failure while ending or
				// closing is not reported to the caller.
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 리더보드 정보를 갱신합니다.
	 *
	 * @param lBoard 스토어할 LBoard 인스턴스
	 */
	public void storeLBoard(final EntLeaderBoard lBoard) {
		// Updates every column except lb_id on the row whose lb_id matches; the id is only the
		// WHERE argument, bound as its decimal string. If no row has that lb_id nothing is written
		// and no row is created, so the row must come from createLBoard first.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("lb_type", lBoard.lb_type);
				values.put("lb_name", lBoard.lb_name);
				values.put("score", lBoard.score);
				values.put("score_sort", lBoard.score_sort);
				values.put("upd_flag", lBoard.upd_flag);
				values.put("disp_flag", lBoard.disp_flag);
				db.update(_GAME_LEADER_BOARD, values, "lb_id = ?", new String[]{String.valueOf(lBoard.lb_id)});
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 리더보드 정보의 upd_flag를 전부 갱신합니다(0으로).
	 */
	public void storeLBoardByUpdFlagAllOff() {
		// Null WHERE clause and arguments, so upd_flag becomes the text "0" on every leaderboard
		// row; other columns keep their values.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("upd_flag", "0");
				db.update(_GAME_LEADER_BOARD, values, null, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 리더보드 정보를 삭제합니다.
	 *
	 * @param lb_id 삭제할 리더보드 id
	 */
	public void removeLeaderBoard(final int lb_id) {
		// Deletes only the appc_game_l_board row for lb_id; score history and active leaderboard
		// rows with the same id stay and have their own remove methods.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final String where = "lb_id = ?";
				db.delete(_GAME_LEADER_BOARD, where, new String[]{String.valueOf(lb_id)});
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 리더보드 정보를 삭제합니다.
	 */
	public void removeLeaderBoards() {
		// A null WHERE deletes every leaderboard row; the score history and active leaderboard
		// tables are not cleared here.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete(_GAME_LEADER_BOARD, null, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 리더보드가 존재하는지 체크합니다.
	 * 
	 * @param lb_id
	 * @return boolean
	 */
	public boolean isLBoard(final String lb_id) {
		// Takes lb_id as a string, which String.valueOf passes through unchanged; SQLite applies
		// the column's integer affinity to the bound text, so "12" matches lb_id 12, while a null
		// argument becomes the text "null" and matches no row.
		boolean flg = false;
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			final String where = "lb_id = ?";
			Cursor cursor = null;
			try {
				cursor = db.query(_GAME_LEADER_BOARD,
						new String[] {
								"lb_id"
						}, 
						where, 
						new String[]{String.valueOf(lb_id)}, 
						null, null, null);
				// moveToFirst is true only when at least one row matched; the selected column
				// itself is never read.
				if(cursor.moveToFirst()){
					flg = true;
				} else {
					flg = false;
				}
			} catch (Exception e) {
				// A failed query is reported the same as a missing leaderboard.
				flg = false;
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				// The database is closed after every read and reopened by the next call; the
				// cursor is closed first because its rows come from this connection.
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
		return flg;
	}
	
	/**
	 * 등록된 리더보드를 전부 리턴합니다.
	 *
	 * @return A list of EntLeaderBoard
	 */
	public ArrayList<EntLeaderBoard> findLBoardAll() {
		// Reads every leaderboard row in the order SQLite returns them, as no ORDER BY is given.
		// After moveToFirst the loop runs getCount times and calls moveToNext after each row, so
		// each row is read once. Column indexes 0 to 6 follow the projection order below, not the
		// table's.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			ArrayList<EntLeaderBoard> lBoards = new ArrayList<EntLeaderBoard>();
			try {
				cursor = db.query(_GAME_LEADER_BOARD, 
						new String[] {
								"lb_id", 
								"lb_type", 
								"lb_name", 
								"score", 
								"score_sort",
								"upd_flag",
								"disp_flag"
						}, 
						null, null, null, null, null);
				if(cursor.moveToFirst()) {
					for (int i = 0, cnt = cursor.getCount(); i < cnt; i++) {
						lBoards.add(new EntLeaderBoard(cursor.getInt(0), 
								cursor.getString(1), 
								cursor.getString(2), 
								cursor.getInt(3), 
								cursor.getString(4),
								cursor.getString(5),
								cursor.getString(6)));
						cursor.moveToNext();
					}
				} else {
					// No rows gives an empty list, never null.
					lBoards = new ArrayList<EntLeaderBoard>();
				}
			} catch (Exception e) {
				// On any error the partly filled list is replaced, so the caller gets an empty
				// list rather than a partial one.
				lBoards = new ArrayList<EntLeaderBoard>();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return lBoards;
		}
	}
	
	/**
	 * LeaderBoard를 한개 리턴합니다.
	 *
	 * @param lb_id
	 * @return EntLeaderBoard
	 */
	public EntLeaderBoard findLBoard(final int lb_id) {
		// Returns the row with this lb_id, mapped the same way as findLBoardAll, or null when no
		// row matches or the query fails, so the result must be checked for null.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			final String where = "lb_id = ?";
			Cursor cursor = null;
			EntLeaderBoard lBoard = null;
			try {
				cursor = db.query(_GAME_LEADER_BOARD, 
						new String[] {
								"lb_id", 
								"lb_type", 
								"lb_name", 
								"score", 
								"score_sort", 
								"upd_flag",
								"disp_flag"
						}, 
						where, 
						new String[] {
								String.valueOf(lb_id)
						}, 
						null, null, null);
				if(cursor.moveToFirst()) {
					lBoard = new EntLeaderBoard(cursor.getInt(0), 
							cursor.getString(1), 
							cursor.getString(2), 
							cursor.getInt(3), 
							cursor.getString(4), 
							cursor.getString(5),
							cursor.getString(6));
				} else {
					lBoard = null;
				}
			} catch (Exception e) {
				lBoard = null;
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return lBoard;
		}
	}
	
	/**
	 * 등록된 리더보드의 ID만 리턴합니다.
	 *
	 * @return ArrayList<Integer>
	 */
	public ArrayList<Integer> findLeaderBoardDataIds() {
		// The true first argument makes this SELECT DISTINCT; lb_id is the primary key, so each id
		// appears once either way. Example: rows with lb_id 3 and 7 give a list of 3 and 7 in
		// SQLite's order.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			ArrayList<Integer> leaderBoardDataIds = new ArrayList<Integer>();
			try {
				cursor = db.query(true, _GAME_LEADER_BOARD, 
						new String[] {
								"lb_id"
						}, 
						null, null, null, null, null, null);
				if(cursor.moveToFirst()) {
					for (int i = 0, cnt = cursor.getCount(); i < cnt; i++) {
						leaderBoardDataIds.add(cursor.getInt(0));
						cursor.moveToNext();
					}
				} else {
					leaderBoardDataIds = new ArrayList<Integer>();
				}
			} catch (Exception e) {
				leaderBoardDataIds = new ArrayList<Integer>();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return leaderBoardDataIds;
		}
	}

	/**
	 * 활성화된 리더보드 정보를 신규로 등록합니다.
	 *
	 * @param lbId 스토어할 LeaderBoard id
	 */
	public void createActiveLeaderBoard(final int lbId) {
		// Inserts lbId into the active list while SQLite assigns the row's own autoincrement id;
		// nothing here checks for an existing entry, and isActiveLeaderBoardByLbId reports whether
		// one is already there.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("lb_id", lbId);
				db.insert(_ACTIVE_LEADER_BOARD, null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 활성화된 LeaderBoard Id를 모두 리턴합니다.
	 *
	 * @return A list of Integer
	 */
	public ArrayList<Integer> findActiveLeaderBoardsAll() {
		// Lists lb_id from every active row, one entry per row, so an id inserted twice appears
		// twice; no rows or an error gives an empty list.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			ArrayList<Integer> activeLeaderBoards = new ArrayList<Integer>();
			try {
				cursor = db.query(_ACTIVE_LEADER_BOARD, 
						new String[] {
								"lb_id"
						}, 
						null, null, null, null, null);
				if(cursor.moveToFirst()) {
					for (int i = 0, cnt = cursor.getCount(); i < cnt; i++) {
						activeLeaderBoards.add(cursor.getInt(0));
						cursor.moveToNext();
					}
				} else {
					activeLeaderBoards = new ArrayList<Integer>();
				}
			} catch (Exception e) {
				activeLeaderBoards = new ArrayList<Integer>();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return activeLeaderBoards;
		}
	}
	
	/**
	 * 활성화된 리더 보드가 존재하는지 체크합니다.
	 *
	 * @param lbId
	 * @return boolean
	 */
	public boolean isActiveLeaderBoardByLbId(final int lbId) {
		// True when at least one active row has this lb_id; a query error is reported as false.
		boolean flg = false;
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			final String where = "lb_id = ? ";
			Cursor cursor = null;
			try {
				cursor = db.query(_ACTIVE_LEADER_BOARD,
						new String[] {
								"lb_id"
						},
						where,
						new String[] { String.valueOf(lbId) },
						null, null, null);
				if(cursor.moveToFirst()){
					flg = true;
				} else {
					flg = false;
				}
			} catch (Exception e) {
				flg = false;
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return flg;
		}
	}

	/**
	 * 활성화된 리더보드 정보를 삭제합니다.
	 */
	public void removeActiveLeaderBoards() {
		// Empties the active leaderboard list; the leaderboards themselves stay in
		// appc_game_l_board.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete(_ACTIVE_LEADER_BOARD, null, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 리더보드의 점수를 히스토리에 등록합니다.
	 *
	 * @param lbId
	 * @param score
	 */
	public void createScoreHistory(final int lbId, final int score) {
		// Appends one history row per call; id autoincrements, so repeated calls with the same
		// lbId and score each add a row. Nothing checks that lbId exists in the leaderboard table.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("lb_id", lbId);
				values.put("score", score);
				db.insert(_GAME_SCORE_HISTORY, null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 등록된 점수 히스토리를 조건별로 리턴합니다.
	 *
	 * @param lb_id
	 * @param score_sort
	 * @return 점수 리스트
	 */
	public ArrayList<Integer> findScoreHistorys(final int lb_id, final String score_sort) {
		// Chooses the sort order before the try, so a null score_sort throws NullPointerException
		// from equals and reaches the caller instead of being caught.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			final String where = "lb_id = ?";
			String orderBy = "";
			// "1" sorts ascending and any other value descending. Example: stored scores 50, 20
			// and 80 give 20, 50, 80 with "1" and 80, 50, 20 with "0".
			if (score_sort.equals("1")) {
				orderBy = "score ASC";
			} else {
				orderBy = "score DESC";
			}
			Cursor cursor = null;
			ArrayList<Integer> scoreHistorys = new ArrayList<Integer>();
			try {
				cursor = db.query(_GAME_SCORE_HISTORY, 
						new String[] {
								"score"
						}, 
						where, 
						new String[]{String.valueOf(lb_id)}, 
						null, null, orderBy);
				// There is no else branch here; with no rows the list created above is returned
				// empty.
				if(cursor.moveToFirst()) {
					for (int i = 0, cnt = cursor.getCount(); i < cnt; i++) {
						scoreHistorys.add(cursor.getInt(0));
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				scoreHistorys = new ArrayList<Integer>();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return scoreHistorys;
		}
	}
	
	/**
	 * 리더보드의 지정 점수보다 큰 스코어 히스토리를 삭제합니다.
	 *
	 * @param lb_id
	 * @param targetScore 지정된 점수
	 */
	public void removeScoreHistorysByUpperScore(final int lb_id, final int targetScore) {
		// Deletes this leaderboard's history rows whose score is strictly greater than
		// targetScore. Example: scores 80, 100 and 120 with targetScore 100 keep 80 and 100 and
		// delete 120. Both values are bound as text, and the score column's integer affinity makes
		// the comparison numeric.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final String where = "lb_id = ? AND score > ?";
				db.delete(_GAME_SCORE_HISTORY, where, new String[] { String.valueOf(lb_id), String.valueOf(targetScore) });
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 리더보드의 지정 점수보다 작은 스코어 히스토리를 삭제합니다.
	 * @param lb_id
	 * @param targetScore 지정된 점수
	 */
	public void removeScoreHistorysByLowerScore(final int lb_id, final int targetScore) {
		// Strict less-than counterpart of removeScoreHistorysByUpperScore: scores 80, 100 and 120
		// with targetScore 100 lose only 80; a score equal to targetScore is kept by both methods.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final String where = "lb_id = ? AND score < ?";
				db.delete(_GAME_SCORE_HISTORY, where, new String[] { String.valueOf(lb_id), String.valueOf(targetScore) });
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 메시지를 신규로 등록합니다.
	 *
	 * @param msg 스토어할 Message 인스턴스
	 */
	public void createMessage(final EntMessage msg) {
		// Stores every field, msgId included; with no key on the table each call adds a row, even
		// for a msg_id already present.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("msg_id", msg.msgId);
				values.put("msg", msg.msg);
				values.put("skin_color", msg.skinColor);
				values.put("text_color", msg.textColor);
				values.put("duration", msg.duration);
				values.put("disp_flag", msg.dispFlag);
				db.insert(_GAME_MESSAGE, null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 등록된 메시지를 갱신합니다.
	 *
	 * @param msg 스토어할 Message 인스턴스
	 */
	public void storeMessage(final EntMessage msg) {
		// Rewrites the display fields of all rows whose msg_id matches while leaving msg_id itself
		// unchanged; with no matching row nothing is written and nothing is inserted.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("msg", msg.msg);
				values.put("skin_color", msg.skinColor);
				values.put("text_color", msg.textColor);
				values.put("duration", msg.duration);
				values.put("disp_flag", msg.dispFlag);
				db.update(_GAME_MESSAGE, values, "msg_id = ?", new String[]{String.valueOf(msg.msgId)});
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 등록된 메시지를 리턴합니다.
	 *
	 * @param msgId
	 * @return Message
	 */
	public EntMessage getMessage(final int msgId) {
		// Returns straight from inside the try; the finally block still runs before the value
		// reaches the caller, so the cursor and database are closed only after the EntMessage has
		// been built. msg_id and duration are read as ints and the rest as strings.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			final String where = "msg_id = ?";
			Cursor cursor = null;
			try {
				cursor = db.query(_GAME_MESSAGE, 
						new String[] {
								"msg_id", 
								"msg", 
								"skin_color", 
								"text_color", 
								"duration", 
								"disp_flag"
						}, 
						where, 
						new String[] {
								String.valueOf(msgId)
						}, 
						null, null, null);
				if(cursor.moveToFirst()) {
					return new EntMessage(cursor.getInt(0), 
							cursor.getString(1), 
							cursor.getString(2), 
							cursor.getString(3), 
							cursor.getInt(4), 
							cursor.getString(5));
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * DataStore를 생성합니다.
	 *
	 * @param dataStore : EntDataStore
	 */
	public void createDataStore(final EntDataStore dataStore) {
		// Inserts without an id so SQLite assigns the next autoincrement value; every call adds a
		// row, even for a data_id already stored.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("data_id", dataStore.dataId);
				values.put("val_type", dataStore.valType);
				values.put("store_type", dataStore.storeType);
				values.put("int_val", dataStore.intVal);
				values.put("text_val", dataStore.textVal);
				values.put("store_time", dataStore.storeTime);
				values.put("send_status", dataStore.sendStatus);
				db.insert(_DATA_STORE, null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * DataStore를 갱신합니다.
	 *
	 * @param dataStore : EntDataStore
	 */
	public void storeDataStore(final EntDataStore dataStore) {
		// Matches on the autoincrement id, not data_id, so the EntDataStore must carry an id read
		// back by one of the find methods; data_id itself can be changed by this update.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("data_id", dataStore.dataId);
				values.put("val_type", dataStore.valType);
				values.put("store_type", dataStore.storeType);
				values.put("int_val", dataStore.intVal);
				values.put("text_val", dataStore.textVal);
				values.put("store_time", dataStore.storeTime);
				values.put("send_status", dataStore.sendStatus);
				db.update(_DATA_STORE, values, "id = ?", new String[]{String.valueOf(dataStore.id)});
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * DataStore의 send_status를 갱신합니다.
	 *
	 * @param dataId : String
	 * @param sendStatus : String
	 */
	public void storeDataStoreBySendStatus(final String dataId, final String sendStatus) {
		// Sets send_status on every row with this data_id, not just one, since data_id is not
		// unique.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				final String where = "data_id = ?";
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("send_status", sendStatus);
				db.update(_DATA_STORE, values, where, new String[] {
						dataId
				});
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * DataStore 정보를 data_id로 삭제합니다.
	 *
	 * @param dataId : String
	 */
	public void removeDataStore(final String dataId) {
		// Deletes every row with this data_id, however many there are. A null dataId cannot be
		// bound as a selection argument; the resulting exception is caught and the table is left
		// as it was.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final String where = "data_id = ?";
				db.delete(_DATA_STORE, where, new String[]{dataId});
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * DataStore를 전부 삭제합니다.
	 */
	public void removeDataStores() {
		// Deletes all data-store rows; the AUTOINCREMENT counter is not reset by a delete, so
		// later inserts keep getting higher ids.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete(_DATA_STORE, null, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * store_time의 최신 값을 리턴합니다.
	 *
	 * @return stringTime : String
	 */
	public String getDataStoreByLatestStoreTime() {
		// MAX over the text column compares strings, not numbers or dates: "9" ranks above "10".
		// An aggregate with no GROUP BY yields one row, so on an empty table moveToFirst succeeds
		// and getString returns null, the same value as on error.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			final String sql = "SELECT MAX(store_time) FROM " + _DATA_STORE;
			String stringTime = null;
			try {
				cursor = db.rawQuery(sql, null);
				if(cursor.moveToFirst()) {
					stringTime = cursor.getString(0);
				}
			} catch (Exception e) {
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return stringTime;
		}
	}
	
	/**
	 * DataStore List를 전부 리턴합니다.
	 *
	 * @return A list of EntDataStore
	 */
	public ArrayList<EntDataStore> findDataStoreAll() {
		// Columns are read by projection index, with 0 id and 4 int_val as ints and the others as
		// strings, in the argument order of the EntDataStore constructor that every data-store
		// reader here uses.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			ArrayList<EntDataStore> dataStores = new ArrayList<EntDataStore>();
			try {
				cursor = db.query(_DATA_STORE, 
						new String[] {
								"id", 
								"data_id", 
								"val_type", 
								"store_type", 
								"int_val", 
								"text_val", 
								"store_time", 
								"send_status"
						}, 
						null, null, null, null, null);
				if(cursor.moveToFirst()) {
					for (int i = 0, cnt = cursor.getCount(); i < cnt; i++) {
						dataStores.add(new EntDataStore(cursor.getInt(0), 
								cursor.getString(1), 
								cursor.getString(2), 
								cursor.getString(3), 
								cursor.getInt(4), 
								cursor.getString(5), 
								cursor.getString(6), 
								cursor.getString(7)));
						cursor.moveToNext();
					}
				} else {
					dataStores = new ArrayList<EntDataStore>();
				}
			} catch (Exception e) {
				dataStores = new ArrayList<EntDataStore>();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return dataStores;
		}
	}
	
	/**
	 * send_status를 조건으로 DataStore List를 리턴합니다.
	 *
	 * @param sendStatus
	 * @return A List of DataStore
	 */
	public ArrayList<EntDataStore> findDataStoreBySendStatus(final String sendStatus) {
		// Same mapping as findDataStoreAll, filtered on the exact send_status text; a status no
		// row has gives an empty list, and so does a null sendStatus, whose binding fails and is
		// caught.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			final String where = "send_status = ?";
			ArrayList<EntDataStore> dataStores = new ArrayList<EntDataStore>();
			try {
				cursor = db.query(_DATA_STORE, 
						new String[] {
								"id", 
								"data_id", 
								"val_type", 
								"store_type", 
								"int_val", 
								"text_val", 
								"store_time", 
								"send_status"
						}, 
						where, 
						new String[] {
								sendStatus
						}, 
						null, null, null);
				if(cursor.moveToFirst()) {
					for (int i = 0, cnt = cursor.getCount(); i < cnt; i++) {
						dataStores.add(new EntDataStore(cursor.getInt(0), 
								cursor.getString(1), 
								cursor.getString(2), 
								cursor.getString(3), 
								cursor.getInt(4), 
								cursor.getString(5), 
								cursor.getString(6), 
								cursor.getString(7)));
						cursor.moveToNext();
					}
				} else {
					dataStores = new ArrayList<EntDataStore>();
				}
			} catch (Exception e) {
				dataStores = new ArrayList<EntDataStore>();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return dataStores;
		}
	}
	
	/**
	 * DataStore의 data_id 리스트를 리턴합니다.
	 *
	 * @return A List of data_id
	 */
	public ArrayList<String> findDataStoreDistinctDataIds() {
		// SELECT DISTINCT on data_id collapses rows that share one: rows with data_id x, y, x
		// yield two entries.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			ArrayList<String> dataIds = new ArrayList<String>();
			try {
				cursor = db.query(true,  _DATA_STORE, 
						new String[] {
								"data_id"
						}, 
						null, null, null, null, null, null);
				if(cursor.moveToFirst()) {
					for (int i = 0, cnt = cursor.getCount(); i < cnt; i++) {
						dataIds.add(cursor.getString(0));
						cursor.moveToNext();
					}
				} else {
					dataIds = new ArrayList<String>();
				}
			} catch (Exception e) {
				dataIds = new ArrayList<String>();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return dataIds;
		}
	}
	
	/**
	 * DataStore를 data_id로 조회하여 리턴합니다.
	 *
	 * @param dataId
	 * @return EntDataStore
	 */
	public EntDataStore findDataStoreByDataId(final String dataId) {
		// Returns the first row the cursor gives for this data_id; with no ORDER BY, which of
		// several rows sharing it comes first is up to SQLite. Null on no match or error.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			final String where = "data_id = ?";
			Cursor cursor = null;
			EntDataStore dataStore = null;
			try {
				cursor = db.query(_DATA_STORE, 
						new String[] {
								"id", 
								"data_id", 
								"val_type", 
								"store_type", 
								"int_val", 
								"text_val", 
								"store_time", 
								"send_status"
						}, 
						where, 
						new String[] {
								dataId
						}, 
						null, null, null);
				if(cursor.moveToFirst()) {
					dataStore = new EntDataStore(cursor.getInt(0), 
							cursor.getString(1), 
							cursor.getString(2), 
							cursor.getString(3), 
							cursor.getInt(4), 
							cursor.getString(5), 
							cursor.getString(6), 
							cursor.getString(7));
				} else {
					dataStore = null;
				}
			} catch (Exception e) {
				dataStore = null;
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return dataStore;
		}
	}
	
	/**
	 * 구매된 아이템을 DB에 신규 등록합니다.
	 * @param purchaseItem EntPurchaseItem 인스턴스
	 */
	public void createPurchaseItem(final EntPurchaseItem purchaseItem) {
		// Inserts with the caller's id as the text primary key; an id already present makes insert
		// return -1, so the commit leaves the existing row as it was.
		synchronized(_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("id", purchaseItem.id);
				values.put("key", purchaseItem.key);
				values.put("name", purchaseItem.name);
				values.put("cnt", purchaseItem.count);
				values.put("store_time", purchaseItem.storeTime);
				values.put("send_status", purchaseItem.sendStatus);
				db.insert(_PURCHASE_ITEM, null, values);
				db.setTransactionSuccessful();
			} catch(Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 구매된 아이템 정보를 갱신합니다.
	 * @param purchaseItem EntPurchaseItem 인스턴스
	 */
	public void storePurchaseItem(final EntPurchaseItem purchaseItem) {
		// Updates the row whose id matches and writes the same id back, so the key does not
		// change; an id with no row updates nothing.
		synchronized(_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("id", purchaseItem.id);
				values.put("key", purchaseItem.key);
				values.put("name", purchaseItem.name);
				values.put("cnt", purchaseItem.count);
				values.put("store_time", purchaseItem.storeTime);
				values.put("send_status", purchaseItem.sendStatus);
				db.update(_PURCHASE_ITEM, values, "id = ?", new String[]{String.valueOf(purchaseItem.id)});
				db.setTransactionSuccessful();
			} catch(Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 지정된 아이템의 send_status를 갱신합니다.
	 * @param id 아이템 id
	 * @param sendStatus 갱신할 send_status 값
	 */
	public void storePurchaseItemBySendStatus(final String id, final String sendStatus) {
		// Changes only send_status of the item with this id; because id is the primary key, at
		// most one row changes.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				final String where = "id = ?";
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("send_status", sendStatus);
				db.update(_PURCHASE_ITEM, values, where, new String[] {
						id
				});
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 지정된 아이템을 삭제합니다.
	 * @param id
	 */
	public void removePurchaseItem(final int id) {
		// Binds the int as its decimal string against the text id column, so 5 matches a row
		// stored as "5" but not one stored as "05".
		synchronized(_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final String where = "id = ?";
				db.delete(_PURCHASE_ITEM, where, new String[]{String.valueOf(id)});
				db.setTransactionSuccessful();
			} catch(Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 모든 아이템을 삭제합니다.
	 */
	public void removePurchaseItems() {
		// Deletes every purchased-item row, whatever its send_status.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete(_PURCHASE_ITEM, null, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 지정된 id를 가지고 있는 아이템을 삭제합니다.
	 * @param id
	 */
	public void removePurchaseItemById(final String id) {
		// String form of removePurchaseItem: the id is bound as given, so "05" and "5" are
		// different keys.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final String where = "id = ?";
				db.delete(_PURCHASE_ITEM, where, new String[] {id});
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 구매 아이템 중 지정 key 아이템 존재 유무 체크
	 * @param key
	 * @return boolean
	 */
	public boolean isPUrchaseItemByKey(final String key) {
		// True when any purchased item has this key; key is not unique, so several rows may share
		// it.
		boolean flg = false;
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			final String where = "key = ?";
			Cursor cursor = null;
			try {
				cursor = db.query(_PURCHASE_ITEM,
						new String[]{
								"id"
						},
						where,
						new String[]{
								key
						},
						null, null ,null);
				if (cursor.moveToFirst()) {
					flg = true;
				} else {
					flg = false;
				}
			} catch (Exception e) {
				flg = false;
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return flg;
		}
	}
	
	/**
	 * store_time의 최신 값을 리턴합니다.
	 *
	 * @return stringTime : String
	 */
	public String getPurchaseItemByLatestStoreTime() {
		// Same text MAX as getDataStoreByLatestStoreTime over appc_purchase_item; null for an
		// empty table or on error.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			final String sql = "SELECT MAX(store_time) FROM " + _PURCHASE_ITEM;
			String stringTime = null;
			try {
				cursor = db.rawQuery(sql, null);
				if(cursor.moveToFirst()) {
					stringTime = cursor.getString(0);
				}
			} catch (Exception e) {
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return stringTime;
		}
	}
	
	/**
	 * send_status를 조건으로 PurchaseItem List를 리턴합니다.
	 * @param sendStatus
	 * @return A list of PurchaseItem
	 */
	public ArrayList<EntPurchaseItem> findPurchaseItemBySendStatus(final String sendStatus) {
		// Reads cnt at index 3 with getInt and every other column, id included, as a string, in
		// the order the EntPurchaseItem constructor takes them.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			final String where = "send_status = ?";
			ArrayList<EntPurchaseItem> purchaseItems = new ArrayList<EntPurchaseItem>();
			try {
				cursor = db.query(_PURCHASE_ITEM, 
						new String[] {
								"id", 
								"key", 
								"name", 
								"cnt", 
								"store_time",
								"send_status"
						}, 
						where, 
						new String[] {
								sendStatus
						}, 
						null, null, null);
				if(cursor.moveToFirst()) {
					for(int i = 0, cnt = cursor.getCount(); i < cnt; i++) {
						purchaseItems.add(new EntPurchaseItem(cursor.getString(0), 
								cursor.getString(1), 
								cursor.getString(2), 
								cursor.getInt(3),
								cursor.getString(4),
								cursor.getString(5)));
						cursor.moveToNext();
					}
				} else {
					purchaseItems = new ArrayList<EntPurchaseItem>();
				}
			} catch (Exception e) {
				purchaseItems = new ArrayList<EntPurchaseItem>();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return purchaseItems;
		}
	}
	
	/**
	 * PurchaseItem List를 전부 리턴합니다.
	 * @return A list of EntPurchaseItem
	 */
	public ArrayList<EntPurchaseItem> findPurchaseItemAll() {
		// Unfiltered form of findPurchaseItemBySendStatus; an empty table or an error gives an
		// empty list.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			ArrayList<EntPurchaseItem> purchaseItems = new ArrayList<EntPurchaseItem>();
			try {
				cursor = db.query(_PURCHASE_ITEM, 
						new String[] {
								"id", 
								"key", 
								"name", 
								"cnt", 
								"store_time", 
								"send_status"
						}, 
						null, null, null, null, null);
				if(cursor.moveToFirst()) {
					for (int i = 0, cnt = cursor.getCount(); i < cnt; i++) {
						purchaseItems.add(new EntPurchaseItem(cursor.getString(0), 
								cursor.getString(1), 
								cursor.getString(2), 
								cursor.getInt(3), 
								cursor.getString(4), 
								cursor.getString(5)));
						cursor.moveToNext();
					}
				} else {
					purchaseItems = new ArrayList<EntPurchaseItem>();
				}
			} catch (Exception e) {
				purchaseItems = new ArrayList<EntPurchaseItem>();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return purchaseItems;
		}
	}
	
	/**
	 * 지정된 key값을 가지는 PurchaseItem을 리턴합니다.
	 * @return EntPurchaseItem
	 */
	public EntPurchaseItem findPurchaseItemByKey(final String key) {
		// Returns only the first item with this key, although several can share it, or null when
		// none matches; there is no else branch because entPurchaseItem already starts as null.
		synchronized(_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			final String where = "key = ?";
			Cursor cursor = null;
			EntPurchaseItem entPurchaseItem = null;
			try {
				cursor = db.query(_PURCHASE_ITEM, 
						new String[]{
								"id", 
								"key", 
								"name", 
								"cnt", 
								"store_time", 
								"send_status"
						}, 
						where, 
						new String[]{
								key
						},
						null, null, null);
				if(cursor.moveToFirst()) {
					entPurchaseItem = new EntPurchaseItem(cursor.getString(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getInt(3),
							cursor.getString(4),
							cursor.getString(5));
				}
			} catch (Exception e) {
				entPurchaseItem = null;
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return entPurchaseItem;
		}
	}
	
	/**
	 * 아이템 카테고리 정보를 신규로 등록합니다.
	 *
	 * @param itemCategory 스토어할 ItemCategory 인스턴스
	 */
	public void createItemCategory(final ItemCategory itemCategory) {
		// Maps categoryKey to key, categoryName to name and currentCount to cnt; the category's
		// purchase list is not stored here, as purchases go to appc_item_purchase through
		// createItemPurchase. A duplicate id makes insert return -1 and the old row stays.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("id", itemCategory.id);
				values.put("key", itemCategory.categoryKey);
				values.put("name", itemCategory.categoryName);
				values.put("cnt", itemCategory.currentCount);
				values.put("store_time", itemCategory.storeTime);
				db.insert(_ITEM_CATEGORY, null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 아이템 카테고리 정보를 갱신합니다.
	 *
	 * @param itemCategory 스토어할 ItemCategory 인스턴스
	 */
	public void storeItemCategory(final ItemCategory itemCategory) {
		// Matches on the category id and rewrites every column, id included; a category that was
		// never created is not added.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("id", itemCategory.id);
				values.put("key", itemCategory.categoryKey);
				values.put("name", itemCategory.categoryName);
				values.put("cnt", itemCategory.currentCount);
				values.put("store_time", itemCategory.storeTime);
				db.update(_ITEM_CATEGORY, values, "id = ?", new String[]{String.valueOf(itemCategory.id)});
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 아이템 카테고리 정보를 전부 제거합니다.
	 */
	public void removeItemCategories() {
		// Deletes every category row; purchases in appc_item_purchase are removed separately by
		// removeItemPurchases.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete(_ITEM_CATEGORY, null, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * itemCategory 정보를 key값으로 리턴합니다.
	 *
	 * @param key
	 * @return ItemCategory
	 */
	public ItemCategory findItemCategoryByKey(final String key) {
		// Builds the category with a new, empty purchase list, since purchases are not read here;
		// findItemPurchaseByKey with the same key returns the appc_item_purchase rows whose key
		// column holds this category key. cnt is read as an int and the other columns as strings.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			final String where = "key = ?";
			Cursor cursor = null;
			ItemCategory itemCategory = null;
			try {
				cursor = db.query(_ITEM_CATEGORY, 
						new String[] {
								"id", 
								"key", 
								"name", 
								"cnt", 
								"store_time"
						}, 
						where, 
						new String[] {
								key
						}, 
						null, null, null);
				if(cursor.moveToFirst()) {
					itemCategory = new ItemCategory(cursor.getString(0), 
							cursor.getString(1), 
							cursor.getString(2), 
							new ArrayList<ItemPurchase>(), 
							cursor.getInt(3), 
							cursor.getString(4));
				} else {
					itemCategory = null;
				}
			} catch (Exception e) {
				itemCategory = null;
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return itemCategory;
		}
	}
	
	/**
	 * 구매된 아이템을 DB에 신규 등록합니다.
	 * @param itemPurchase ItemPurchase 인스턴스
	 */
	public void createItemPurchase(final ItemPurchase itemPurchase) {
		// Stores categoryKey in the key column, which findItemPurchaseByKey filters on, and
		// itemCount in cnt; a duplicate id leaves the table unchanged because insert returns -1.
		synchronized(_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("id", itemPurchase.id);
				values.put("key", itemPurchase.categoryKey);
				values.put("product_id", itemPurchase.productId);
				values.put("product_type", itemPurchase.productType);
				values.put("cnt", itemPurchase.itemCount);
				values.put("name", itemPurchase.itemName);
				values.put("price", itemPurchase.price);
				values.put("real_price", itemPurchase.realPrice);
				values.put("currency_code", itemPurchase.currency);
				db.insert(_ITEM_PURCHASE, null, values);
				db.setTransactionSuccessful();
			} catch(Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 구매된 아이템 정보를 갱신합니다.
	 * @param itemPurchase ItemPurchase 인스턴스
	 */
	public void storeItemPurchase(final ItemPurchase itemPurchase) {
		// Rewrites every column of the row with this id; with no row for that id nothing changes.
		synchronized(_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("id", itemPurchase.id);
				values.put("key", itemPurchase.categoryKey);
				values.put("product_id", itemPurchase.productId);
				values.put("product_type", itemPurchase.productType);
				values.put("cnt", itemPurchase.itemCount);
				values.put("name", itemPurchase.itemName);
				values.put("price", itemPurchase.price);
				values.put("real_price", itemPurchase.realPrice);
				values.put("currency_code", itemPurchase.currency);
				db.update(_ITEM_PURCHASE, values, "id = ?", new String[]{String.valueOf(itemPurchase.id)});
				db.setTransactionSuccessful();
			} catch(Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 아이템 구매 정보를 전부 제거합니다.
	 */
	public void removeItemPurchases() {
		// Clears appc_item_purchase only; category rows remain.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete(_ITEM_PURCHASE, null, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * ItemPurchase List를 전부 리턴합니다.
	 * @return A list of ItemPurchase
	 */
	public ArrayList<ItemPurchase> findItemPurchaseAll() {
		// The projection order, from id through currency_code, is the ItemPurchase constructor's
		// order; only cnt at index 4 is read as an int, so price and real_price come back as text.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			ArrayList<ItemPurchase> itemPurchases = new ArrayList<ItemPurchase>();
			try {
				cursor = db.query(_ITEM_PURCHASE, 
						new String[] {
								"id", 
								"key", 
								"product_id", 
								"product_type", 
								"cnt", 
								"name", 
								"price",
								"real_price",
								"currency_code"
						}, 
						null, null, null, null, null);
				if(cursor.moveToFirst()) {
					for (int i = 0, cnt = cursor.getCount(); i < cnt; i++) {
						itemPurchases.add(new ItemPurchase(cursor.getString(0), 
								cursor.getString(1), 
								cursor.getString(2), 
								cursor.getString(3), 
								cursor.getInt(4), 
								cursor.getString(5), 
								cursor.getString(6), 
								cursor.getString(7), 
								cursor.getString(8)));
						cursor.moveToNext();
					}
				} else {
					itemPurchases = new ArrayList<ItemPurchase>();
				}
			} catch (Exception e) {
				itemPurchases = new ArrayList<ItemPurchase>();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return itemPurchases;
		}
	}
	
	/**
	 * 지정된 key값을 가지는 ItemPurchase List를 리턴합니다.
	 * @param key
	 * @return A list of ItemPurchase
	 */
	public ArrayList<ItemPurchase> findItemPurchaseByKey(final String key) {
		// Returns every purchase whose key equals the category key passed in, in SQLite's order;
		// empty when the category has none or the query fails.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			final String where = "key = ?";
			Cursor cursor = null;
			ArrayList<ItemPurchase> itemPurchases = new ArrayList<ItemPurchase>();
			try {
				cursor = db.query(_ITEM_PURCHASE, 
						new String[] {
								"id", 
								"key", 
								"product_id", 
								"product_type", 
								"cnt", 
								"name", 
								"price",
								"real_price",
								"currency_code"
						}, 
						where, 
						new String[] {
								key
						}, 
						null, null, null);
				if(cursor.moveToFirst()) {
					for (int i = 0, cnt = cursor.getCount(); i < cnt; i++) {
						itemPurchases.add(new ItemPurchase(cursor.getString(0), 
								cursor.getString(1), 
								cursor.getString(2), 
								cursor.getString(3), 
								cursor.getInt(4), 
								cursor.getString(5), 
								cursor.getString(6), 
								cursor.getString(7), 
								cursor.getString(8)));
						cursor.moveToNext();
					}
				} else {
					itemPurchases = new ArrayList<ItemPurchase>();
				}
			} catch (Exception e) {
				itemPurchases = new ArrayList<ItemPurchase>();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return itemPurchases;
		}
	}
	
	/**
	 * 지정된 제품 id를 가지는 아이템을 리턴합니다.
	 * @param productId
	 * @return a instance of ItemPurchase
	 */
	public ItemPurchase findItemPurchaseByProductId(final String productId) {
		// product_id is not unique in the schema, so only the first matching row is returned; null
		// when none matches.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			final String where = "product_id = ?";
			Cursor cursor = null;
			ItemPurchase itemPurchase = null;
			try {
				cursor = db.query(_ITEM_PURCHASE, 
						new String[] {
								"id", 
								"key", 
								"product_id", 
								"product_type", 
								"cnt", 
								"name", 
								"price",
								"real_price",
								"currency_code"
						}, 
						where, 
						new String[] {
								productId
						}, 
						null, null, null);
				if(cursor.moveToFirst()) {
					itemPurchase = new ItemPurchase(cursor.getString(0), 
							cursor.getString(1), 
							cursor.getString(2), 
							cursor.getString(3), 
							cursor.getInt(4), 
							cursor.getString(5), 
							cursor.getString(6), 
							cursor.getString(7), 
							cursor.getString(8));
				} else {
					itemPurchase = null;
				}
			} catch (Exception e) {
				itemPurchase = null;
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return itemPurchase;
		}
	}
	
	/**
	 * 구매 아이템을 id값으로 조회하여 리턴합니다.
	 * @param id
	 * @return a ItemPurchase
	 */
	public ItemPurchase loadItemPurchase(final String id) {
		// Looks up by the id primary key, so at most one row matches; null when the id is absent
		// or the query fails.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			final String where = "id = ?";
			Cursor cursor = null;
			ItemPurchase itemPurchase = null;
			try {
				cursor = db.query(_ITEM_PURCHASE, 
						new String[] {
								"id", 
								"key", 
								"product_id", 
								"product_type", 
								"cnt", 
								"name", 
								"price",
								"real_price",
								"currency_code"
						}, 
						where, 
						new String[] {
								id
						}, 
						null, null, null);
				if(cursor.moveToFirst()) {
					itemPurchase = new ItemPurchase(cursor.getString(0), 
							cursor.getString(1), 
							cursor.getString(2), 
							cursor.getString(3), 
							cursor.getInt(4), 
							cursor.getString(5), 
							cursor.getString(6), 
							cursor.getString(7), 
							cursor.getString(8));
				} else {
					itemPurchase = null;
				}
			} catch (Exception e) {
				itemPurchase = null;
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return itemPurchase;
		}
	}
	
	/**
	 * 활성화된 아이템 정보를 신규로 등록합니다.
	 *
	 * @param activeItem 스토어할 EntActiveItem 인스턴스
	 */
	public void createActiveItem(final EntActiveItem activeItem) {
		// Inserts key and item_id only and leaves the autoincrement id to SQLite; the same pair
		// can be stored again by a later call.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				final ContentValues values = new ContentValues();
				values.put("key", activeItem.key);
				values.put("item_id", activeItem.itemId);
				db.insert(_ACTIVE_ITEM, null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 지정된 값을 가지는 항목을 리턴합니다.
	 *
	 * @return EntActiveItem
	 */
	public EntActiveItem findActiveItemsByKey_Id(final String key, final String itemId) {
		// Both key and itemId must match; the result is the first matching pair, or null. A null
		// argument fails to bind, and the caught exception also gives null.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			final String where = "key = ? AND item_id = ? ";
			Cursor cursor = null;
			EntActiveItem entActiveItem = null;
			try {
				cursor = db.query(_ACTIVE_ITEM,
						new String[] {
								"key",
								"item_id",
						},
						where,
						new String[] {key, itemId},
						null, null, null);
				if(cursor.moveToFirst()){
					entActiveItem = new EntActiveItem(cursor.getString(0), cursor.getString(1));
				}
			} catch (Exception e) {
				entActiveItem = null;
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return entActiveItem;
		}
	}
	
	/**
	 * 활성화된 아이템을 전부 삭제합니다.
	 */
	public void removeActiveItems() {
		// Deletes every active item row.
		synchronized (_LOCK){
			final SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete(_ACTIVE_ITEM, null, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				try {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 활성화된 아이템을 모두 리턴합니다.
	 *
	 * @return A list of EntActiveItem
	 */
	public ArrayList<EntActiveItem> findActiveItemsAll() {
		// Each row becomes an EntActiveItem of key and item_id; duplicate pairs stored by
		// createActiveItem come back as separate entries.
		synchronized (_LOCK) {
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			ArrayList<EntActiveItem> activeItems = new ArrayList<EntActiveItem>();
			try {
				cursor = db.query(_ACTIVE_ITEM, 
						new String[] {
								"key", 
								"item_id"
						}, 
						null, null, null, null, null);
				if(cursor.moveToFirst()) {
					for (int i = 0, cnt = cursor.getCount(); i < cnt; i++) {
						activeItems.add(new EntActiveItem(cursor.getString(0), 
								cursor.getString(1)));
						cursor.moveToNext();
					}
				} else {
					activeItems = new ArrayList<EntActiveItem>();
				}
			} catch (Exception e) {
				activeItems = new ArrayList<EntActiveItem>();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
				}
			}
			return activeItems;
		}
	}
	
	/**
	 * Serializes obj with Java object serialization into a byte array. A null obj returns null
	 * without creating any stream; an object that is not Serializable makes writeObject throw,
	 * which is caught and also yields null.
	 */
	private byte[] toByte(Object obj) {
		byte[] bs = null;
		
		if (obj != null) {
			ByteArrayOutputStream bos = null;
			try {
				bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(obj);
				bs = bos.toByteArray();
			} catch (Exception e) {
			} finally {
				try {
					if (bos != null) {
						// Closing a ByteArrayOutputStream does not affect the array already copied
						// out by toByteArray.
						bos.close();
					}
				} catch (Exception e) {
				}
			}
		}
		
		return bs;
	}
	
	/**
	 * Reverse of toByte: reads one serialized object from the bytes and casts it to whatever type
	 * the call site expects. The cast is unchecked, so a wrong type is not caught here and fails
	 * with ClassCastException where the caller uses the result. Null or empty input, and any read
	 * failure, return null.
	 */
	@SuppressWarnings("unchecked")
	private <E> E toObject(byte[] bytes) {
		Object o = null;
		
		// Empty input is turned away before ObjectInputStream is built, because its constructor
		// reads a stream header and has nothing to read from zero bytes.
		if(bytes != null && bytes.length != 0) {
			try {
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
				o = ois.readObject();
			} catch (Exception e) {
			}
		}
		
		return (E)o;
	}
}
