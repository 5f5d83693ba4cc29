/*
 * Keeps connection events in an on-device SQLite table and hands them out in batches that are
 * deleted once read. insertEvent stamps a package with the time in seconds and stores it as a row
 * tagged "session_log". checkEventList and getEventList select the tagged rows, map their columns
 * by position back into LogPackage objects, delete the rows if any were read, and either pass the
 * batch to the registered LogCB or return it. Public methods synchronize on the database object,
 * and each SQL call is also wrapped in the ReentrantLock.
 */
package com.zenvivio.Log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenvivio.liborbwebiot.ZenvivioP2PManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LogDB
{
	public interface LogCB
	{
		public void onRead(boolean success, List<LogPackage> lst);
	}

	private SQLiteDatabase db = null;
	/**
	 * Set at the end of the constructor; the insert and read methods return early while it is
	 * false.
	 */
	private boolean ready = false;
	/**
	 * Called only by checkEventList.
	 */
	private LogCB cb = null;
	private Lock lock = null;

	public LogDB(Context context)
	{
		lock = new ReentrantLock();

		String dbpath = context.getFilesDir().toString() + "/zenvivio_session_log_20190528.db";
		File file = new File(dbpath);
		// Checked before opening, since openOrCreateDatabase creates the file; only a new file
		// gets the table.
		boolean create_file = !file.exists();
		this.db = SQLiteDatabase.openOrCreateDatabase(dbpath, null);
		if(create_file)
			this.createTable(this.db);
		this.ready = true;
	}
	public void close()
	{
		this.db.close();
		this.db = null;
	}

	public void insertEvent(LogPackage lp)
	{
		if(!this.ready)
			return;

		String strTable = "session_log";
		synchronized (db)
		{
			// Replaces any caller-set timestamp with whole seconds since the epoch.
			lp.timestamp = System.currentTimeMillis() / 1000;
			this.insertPackage(this.db, strTable, lp);
		}
	}
	public void checkEventList()
	{
		if(!this.ready)
			return;

		String strTable = "session_log";
		synchronized (db)
		{
			int resetid = 0;
			List<LogPackage> lst = new ArrayList<LogPackage>();
			Cursor cursor = this.queryByType(this.db, strTable);
			if(cursor == null)
				return;

			boolean is_ok = true;
			try
			{
				is_ok = cursor.moveToFirst();
			}
			catch (Exception e)
			{
				is_ok = false;
			}
			// An empty result makes moveToFirst return false, so nothing is read, deleted or
			// reported.
			if(is_ok)
			{
				int idx = cursor.getPosition();
				int num = cursor.getCount();
				int count = cursor.getColumnCount();
				// The position starts at 0; with 3 rows it reaches 3 after the third moveToNext
				// and the loop stops.
				while(idx < num)
				{
					LogPackage lp = new LogPackage();
					try
					{
						int i = 0;
						// Columns are read by index in createTable's order (_id, type, app_id,
						// cid, ...), each only if the cursor has that many columns; with 9
						// columns, spend_time and timestamp keep their defaults.
						if(count > i++)
							resetid = cursor.getInt(0);
						if(count > i++) { } // column 1 holds the type
						if(count > i++)
							lp.app_id = cursor.getString(2);
						if(count > i++)
							lp.cid = cursor.getString(3);
						if(count > i++)
							lp.connect_time = cursor.getLong(4);
						if(count > i++)
							lp.error_code = cursor.getInt(5);
						if(count > i++)
							lp.p2pType = cursor.getInt(6);
						if(count > i++)
							lp.p2pMode = cursor.getInt(7);
						// Written to the static LogPackage.ping_time, so each row read replaces
						// the single value shared by all packages.
						if(count > i++)
							LogPackage.ping_time = cursor.getInt(8);
						if(count > i++)
							lp.spend_time = cursor.getInt(9);
						if(count > i++)
							lp.timestamp = cursor.getLong(10);
						lst.add(lp);
					}
					catch (IllegalStateException e)
					{
						// A row that fails to read is left out of the list, but the loop still
						// advances to the next row.
						Log.e("LogDB", "mdberror " + e.getLocalizedMessage());
					}
					try
					{
						cursor.moveToNext();
						idx = cursor.getPosition();
					}
					catch (Exception e)
					{
						break;
					}
				}
				// resetid holds the last row's _id; above 10000 the sqlite_sequence entry is
				// removed so autoincrement numbering can restart once the tagged rows are deleted
				// next.
				if(resetid > 10000)
					this.resetSequence(this.db);
				if(lst.size() > 0)
				{
					// Deletes every tagged row, including any that failed to parse, and only when
					// at least one was read; the callback runs after the delete.
					this.deleteByType(this.db, strTable);
					if(this.cb != null)
						this.cb.onRead(true, lst);
				}
			}
			cursor.close();
		}
	}
	public void deleteEvent()
	{
		String strTable = "session_log";
		synchronized (db)
		{
			this.deleteByType(this.db, strTable);
		}
	}
	/**
	 * The same read-and-delete pass as checkEventList, but with no callback. Returns an empty list
	 * when not ready or when nothing could be read.
	 */
	public List<LogPackage> getEventList()
	{
		List<LogPackage> lst = new ArrayList<LogPackage>();
		if(!this.ready)
			return lst;

		String strTable = "session_log";
		synchronized (db)
		{
		// Same mapping, reset and delete as checkEventList, but the rows go only to the caller.
		int resetid = 0;
		Cursor cursor = this.queryByType(this.db, strTable);
		if(cursor == null)
			return lst;

		boolean is_ok = true;
		try
		{
			is_ok = cursor.moveToFirst();
		}
		catch (Exception e)
		{
			is_ok = false;
		}
		if(is_ok)
		{
			int idx = cursor.getPosition();
			int num = cursor.getCount();
			int count = cursor.getColumnCount();
			while(idx < num)
			{
				LogPackage lp = new LogPackage();
				try
				{
					int i = 0;
					if(count > i++)
						resetid = cursor.getInt(0);
					if(count > i++) { } // column 1 holds the type
					if(count > i++)
						lp.app_id = cursor.getString(2);
					if(count > i++)
						lp.cid= cursor.getString(3);
					if(count > i++)
						lp.connect_time = cursor.getLong(4);
					if(count > i++)
						lp.error_code = cursor.getInt(5);
					if(count > i++)
						lp.p2pType = cursor.getInt(6);
					if(count > i++)
						lp.p2pMode = cursor.getInt(7);
					if(count > i++)
						LogPackage.ping_time = cursor.getInt(8);
					if(count > i++)
						lp.spend_time = cursor.getInt(9);
					if(count > i++)
						lp.timestamp = cursor.getLong(10);
					lst.add(lp);
				}
				catch (IllegalStateException e)
				{
					Log.e("LogDB", "mdberror " + e.getLocalizedMessage());
				}
				try
				{
					cursor.moveToNext();
					idx = cursor.getPosition();
				}
				catch (Exception e)
				{
					break;
				}
			}
			if(resetid > 10000)
				this.resetSequence(this.db);
			if(lst.size() > 0)
			{
				this.deleteByType(this.db, strTable);
			}
		}
		cursor.close();
		}
		return lst;
	}

	/**
	 * The column order declared here is what the index-based reads in checkEventList and
	 * getEventList rely on.
	 */
	private void createTable(SQLiteDatabase db)
	{
		String strTable = "zenvivio_session_table";
		String column_type = "type";
		String column_appid = "app_id";
		String column_cid = "cid";
		String column_connect = "connect_time";
		String column_error = "error_code";
		String column_p2ptype = "p2pType";
		String column_p2pmode = "p2pMode";
		String column_ping = "pingTime";
		String column_spend = "spend_time";
		String column_tm = "timestamp";
		String sCreateTable = "create table if not exists " + strTable + "(_id integer primary key autoincrement,";
		sCreateTable += column_type + " text, ";
		sCreateTable += column_appid + " text, ";
		sCreateTable += column_cid + " text, ";
		sCreateTable += column_connect + " int, ";
		sCreateTable += column_error + " int, ";
		sCreateTable += column_p2ptype + " int, ";
		sCreateTable += column_p2pmode + " int, ";
		sCreateTable += column_ping + " int, ";
		sCreateTable += column_spend + " int, ";
		sCreateTable += column_tm + " dobule)";
		if(ZenvivioP2PManager.DEBUG)
			Log.i("LogDB", "SQL " + sCreateTable);
		// A failure here is printed and swallowed, so the constructor still marks the database
		// ready.
		this.lock.lock();
		try
		{
			db.execSQL(sCreateTable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.lock.unlock();
	}
	/**
	 * Each put has its own catch so one failing field does not stop the rest; the ping value comes
	 * from the static LogPackage.ping_time.
	 */
	private void insertPackage(SQLiteDatabase db,String type, LogPackage pack)
	{
		ContentValues value = new ContentValues();
		try
		{ value.put("type", type); }
		catch(Exception e)
		{ }
		try
		{ value.put("app_id", pack.app_id); }
		catch(Exception e)
		{ }
		try
		{ value.put("cid", pack.cid); }
		catch(Exception e)
		{ }
		try
		{ value.put("connect_time", pack.connect_time); }
		catch(Exception e)
		{ }
		try
		{ value.put("error_code", pack.error_code); }
		catch(Exception e)
		{ }
		try
		{ value.put("p2pType", pack.p2pType); }
		catch(Exception e)
		{ }
		try
		{ value.put("p2pMode", pack.p2pMode); }
		catch(Exception e)
		{ }
		try
		{ value.put("pingTime", LogPackage.ping_time); }
		catch(Exception e)
		{ }
		try
		{ value.put("spend_time", pack.spend_time); }
		catch(Exception e)
		{ }
		try
		{ value.put("timestamp", pack.timestamp); }
		catch(Exception e)
		{ }
		if(ZenvivioP2PManager.DEBUG)
			Log.i("LogDB", "SQL insert " + value.toString());
		this.lock.lock();
		try
		{
			db.insert("zenvivio_session_table", null, value);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.lock.unlock();
	}
	/**
	 * Returns null if the query throws, which callers treat as nothing to read.
	 */
	private Cursor queryByType(SQLiteDatabase db, String type)
	{
		Cursor cursor = null;
		String strSelection = "type =\"" + type + "\"";
		this.lock.lock();
		try
		{
			cursor = db.query("zenvivio_session_table", null, strSelection,null, null, null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.lock.unlock();
		return cursor;
	}
	private void deleteByType(SQLiteDatabase db, String type)
	{
		String strExec = "delete from zenvivio_session_table where type = \"" + type + "\"";
		if(ZenvivioP2PManager.DEBUG)
			Log.i("LogDB", "SQL " + strExec);
		this.lock.lock();
		try
		{
			db.execSQL(strExec);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.lock.unlock();
	}

	private void resetSequence(SQLiteDatabase db)
	{
		String sCreateTable = "delete from sqlite_sequence where name = \"zenvivio_session_table\"";
		if(ZenvivioP2PManager.DEBUG)
			Log.i("LogDB", "SQL " + sCreateTable);
		this.lock.lock();
		try
		{
			db.execSQL(sCreateTable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.lock.unlock();
	}

	public void setCB(LogCB _cb)
	{
		this.cb = _cb;
	}
}
