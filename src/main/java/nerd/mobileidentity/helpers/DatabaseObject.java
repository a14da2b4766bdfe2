/*
 * Base class for SQLite-backed records stored in the shared database. Subclasses set vTable and
 * vFields, whose keys are column names, then call init to load a row into vData as strings keyed
 * by column. save writes vData back with an INSERT when vID is null, or an UPDATE otherwise, and
 * keeps the new rowid. onCreate and onUpgrade build the schema by creating one instance of each of
 * three record classes and having each create or drop its own table. Each database operation opens
 * a writable database and closes it before returning.
 */
package nerd.mobileidentity.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nerd.mobileidentity.certificates.LocalCertificate;
import nerd.mobileidentity.email.EmailAccount;
import nerd.mobileidentity.modules.spi.SPIAccountData;

public abstract class DatabaseObject extends SQLiteOpenHelper {
	protected static final String vDB = "MobileIdentity";
	/**
	 * onUpgrade only acts when the old version is 16 or lower.
	 */
	protected static final Integer dbVersion = 17;

	/**
	 * Null means the record has not been saved yet, which makes save insert. A load or save sets
	 * it to a positive row id.
	 */
	protected Integer vID = null;
	protected String vTable = null;

	/**
	 * Only the keys are read here, as column names in CREATE, INSERT, UPDATE and loading.
	 */
	protected Map<String, String> vFields = null;
	/**
	 * Maps column to value. A field with no entry is saved as an empty string.
	 */
	protected Map<String, String> vData = null;

	protected Context cContext = null;

	public DatabaseObject(Context ctx) {
		super(ctx, vDB, null, dbVersion);

		this.cContext = ctx;
		this.vData = new HashMap<String, String>();
	}

	/**
	 * A null or non-positive ID is only logged, so the object stays unloaded and hasLoaded returns
	 * false.
	 */
	protected void init(Integer reqID) {
		if (reqID != null && reqID > 0) {
			loadWithID(reqID);
		} else {
			Logger.log("[DB] Invalid ID: " + reqID);
		}
	}

	protected void init(String customSQL) {
		loadWithSQL(customSQL);
	}

	public Integer getID() {
		return vID;
	}

	/**
	 * filters is appended as-is after the table name, for example "WHERE name = 'x' ORDER BY id".
	 * Returns the id of every matching row, or an empty list if no database is returned.
	 */
	protected ArrayList<Integer> getIdList(String filters) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (db == null) return new ArrayList<Integer>();

		String sql = "SELECT * FROM " + vTable + " " + filters;

		ArrayList<Integer> IDs = new ArrayList<Integer>();
		Cursor cur = db.rawQuery(sql, new String[] {});
		if (cur.moveToFirst()) {
			do {
				IDs.add(cur.getInt(cur.getColumnIndex("id")));
			} while (cur.moveToNext());
		}
		cur.close();
		db.close();
		return IDs;
	}

	public void delete() {
		if (vID > 0) {
			SQLiteDatabase db = this.getWritableDatabase();

			String sql = "DELETE FROM " + vTable + " WHERE id = " + DatabaseUtils.sqlEscapeString(vID.toString());
			db.execSQL(sql);

			db.close();
		}
	}

	/**
	 * Drops this record's table, then runs onCreate. Its IF NOT EXISTS statements recreate only
	 * the missing table, empty, and leave the other tables as they were.
	 */
	public void deleteEverything() {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "DROP TABLE " + vTable;
		db.execSQL(sql);

		sql = "VACUUM";
		db.execSQL(sql, new String[] {});

		this.onCreate(db);

		db.close();
	}

	protected void loadWithID(Integer reqID) {
		String sql = "SELECT * FROM " + vTable + " WHERE id = " + DatabaseUtils.sqlEscapeString(reqID.toString());
		loadWithSQL(sql);
	}

	/**
	 * The placeholder {mytable} is replaced with vTable. Only the first result row is used. vData
	 * and vID change only if that row has an id above 0, and then the load hook runs so subclasses
	 * can read vData.
	 */
	protected void loadWithSQL(String customSQL) {
		SQLiteDatabase db = this.getWritableDatabase();

		Logger.log(customSQL);

		String sql = customSQL.replace("{mytable}", vTable);

		Cursor cur = db.rawQuery(sql, new String[] {});

		if (cur.moveToFirst()) {
			Integer returnID = cur.getInt(cur.getColumnIndex("id"));
			if (returnID != null && returnID > 0) {
				this.vID = returnID;
				for (String field : vFields.keySet()) {
					vData.put(field, cur.getString(cur.getColumnIndex(field)));
				}
				this.load();
			}
		}

		cur.close();
		db.close();
	}

	public Boolean hasLoaded() {
		return (vID != null && vID > 0) ? true : false;
	}

	/**
	 * Hook for subclasses, called after vData has been filled from a row.
	 */
	protected void load() {
	}

	/**
	 * Removes one trailing comma, so "INSERT INTO t (a,b," becomes "INSERT INTO t (a,b".
	 */
	protected String fixSQL(String sql) {
		if (sql.substring(sql.length() - 1).contentEquals(",")) {
			sql = sql.substring(0, sql.length() - 1);
		}
		return sql;
	}

	public void save() {
		String sql = "";

		if (vFields == null) {
			Logger.log("NO FIELDS");
			return;
		}

		SQLiteDatabase db = this.getWritableDatabase();

		// Both loops walk the same keySet with no change between them, so columns and values line
		// up. For example, fields {name, mail} with only name=Bob give INSERT INTO t (name,mail)
		// VALUES ('Bob','').
		if (vID == null) {
			sql += "INSERT INTO " + vTable + " (";
			for (String f : vFields.keySet()) {
				sql += f + ",";
			}
			sql = fixSQL(sql);
			sql += ") VALUES (";
			for (String f : vFields.keySet()) {
				if (vData.containsKey(f)) {
					sql += DatabaseUtils.sqlEscapeString(vData.get(f)) + ",";
				} else {
					sql += "'',";
				}
			}
			sql = fixSQL(sql);
			sql += ");";
		} else {
			sql += "UPDATE " + vTable + " SET ";
			for (String f : vFields.keySet()) {
				sql += f + " = ";
				if (vData.containsKey(f)) {
					sql += DatabaseUtils.sqlEscapeString(vData.get(f)) + ",";
				} else {
					sql += "'',";
				}
			}
			sql = fixSQL(sql);
			sql += " WHERE id = '" + vID + "'";
		}

		Logger.log(sql);
		db.execSQL(sql);

		// last_insert_rowid is read on the same connection before it is closed, so it returns the
		// row just inserted.
		if (vID == null) {
			sql = "select last_insert_rowid() AS id";

			Cursor cur = db.rawQuery(sql, new String[] {});
			cur.moveToFirst();

			vID = cur.getInt(0);
			Logger.log("ID: " + vID);

			cur.close();
		}

		db.close();
	}

	/**
	 * The instances serve only to supply their vTable and vFields. Each creates its table on the
	 * db passed in.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		DatabaseObject ad = new SPIAccountData(cContext);
		ad.doCreate(db);

		DatabaseObject lc = new LocalCertificate(cContext);
		lc.doCreate(db);

		DatabaseObject ea = new EmailAccount(cContext);
		ea.doCreate(db);
	}

	public void doCreate(SQLiteDatabase db) {
		if (this.vTable != null) {
			// Each table gets an autoincrement id column first. The field columns are declared
			// without types.
			String sql = "CREATE TABLE IF NOT EXISTS " + vTable + "(id INTEGER PRIMARY KEY AUTOINCREMENT";
			if (this.vFields != null) {
				for (String field : vFields.keySet()) {
					sql += ", " + field;
				}
			}
			sql += ");";

			Logger.log(sql);

			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped and then recreated, so any stored rows are lost.
		if (oldVersion <= 16) {
			DatabaseObject ad = new SPIAccountData(cContext);
			ad.doUpgrade(db, oldVersion, newVersion);

			DatabaseObject lc = new LocalCertificate(cContext);
			lc.doUpgrade(db, oldVersion, newVersion);

			DatabaseObject ea = new EmailAccount(cContext);
			ea.doUpgrade(db, oldVersion, newVersion);

			this.onCreate(db);
		}
	}

	/**
	 * By default an upgrade drops this record's table.
	 */
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + vTable);
	}
}
