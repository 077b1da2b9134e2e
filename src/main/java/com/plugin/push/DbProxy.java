/*
 * Keeps the push user's identity and the received chat messages in a private SQLite database,
 * opened through one lazily created shared instance. The user row with id 1 holds the login data:
 * createDb inserts it, setUserInfo and updateUuId change it, and getUserInfo reads it as JSON for
 * the push client. Messages are appended unread by addMessage and handed out once by
 * getUnReadMessage, which marks them read in the same transaction.
 */
package com.plugin.push;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbProxy extends ContextWrapper {
	private SQLiteDatabase db = null;
	/**
	 * Created on the first getInstance call; the Context passed then is the one wrapped, and
	 * contexts passed later are ignored.
	 */
	private static DbProxy instance =null;
	/**
	 * 用单例模式
	 * @param base
	 * @throws Exception
	 */
	private DbProxy(Context base) throws Exception {
		super(base);
		this.createDb();
	}
	public static DbProxy getInstance (Context base) throws Exception{
		if(instance == null){
			instance = new DbProxy(base);
		}
		return instance;
	}

	@Override
	public void finalize() {
		db.close();
	}

	public void createDb() throws Exception {
		// MODE_PRIVATE keeps the database file readable only by this app.
		this.db = this.openOrCreateDatabase("zouke.db", MODE_PRIVATE, null);
		this.db.execSQL("CREATE TABLE if not exists [user] ( "
				+ "[id] INTEGER, " + "[user_id] INTEGER, " + "[name] VARCHAR, "
				+ "[app_token] VARCHAR, " + "[uuid] VARCHAR, " + "[is_online] INTEGER )");
		this.db.execSQL("CREATE TABLE if not exists [chat_message] (	"
				+ "[m_id] INTEGER, " + "[user_id] INTEGER, "
				+ "[msg] VARCHAR, " + "[recv_time] VARCHAR, "
				+ "[is_read] INTEGER )");
		// 保证 id=1 的用户行存在，并保留已有的值
		this.db.execSQL("INSERT or REPLACE INTO user (id, user_id, name, app_token, uuid, is_online) "
				        +"VALUES ( 1, "
				        +"(select user_id from user where id=1), "
				        +"(select name from user where id=1), "
				        +"(select app_token from user where id=1), "
				        +"(select uuid from user where id=1), "
				        +"(select is_online from user where id=1)) ");  
	}

	public JSONObject getUserInfo() throws JSONException {
		Cursor c = this.db
				.rawQuery("SELECT * FROM user WHERE id = ?", new String[]{"1"});
		JSONObject json = new JSONObject();
		// Only the first matching row is read; with no row the JSON comes back empty.
		if (c.moveToNext()) {
			json.put("user_id", c.getInt(c.getColumnIndex("user_id")));
			// NULL columns become empty strings, so callers that read these keys with getString
			// find a value.
			json.put("name", c.getString(c.getColumnIndex("name"))!=null?c.getString(c.getColumnIndex("name")):"");
			json.put("app_token", c.getString(c.getColumnIndex("app_token"))!=null?c.getString(c.getColumnIndex("app_token")):"");
			json.put("uuid", c.getString(c.getColumnIndex("uuid"))!=null?c.getString(c.getColumnIndex("uuid")):"");
			json.put("is_online", c.getString(c.getColumnIndex("is_online"))!=null?c.getString(c.getColumnIndex("is_online")):"");
		}	
		c.close();
		return json;
	}

	public boolean setUserInfo(JSONObject user) throws JSONException {
		// getString throws JSONException before any update when user_id, name or app_token is
		// missing; is_online is forced to '1' and uuid is left as it was.
		String sql = "update [user] set user_id = ?, name = ?, app_token = ?, is_online='1' where id=1";
		this.db.execSQL(sql, new Object[]{user.getString("user_id"), user.getString("name"),
				user.getString("app_token")});

		return true;
	}
	/**
	 * Stores a received push message as unread: its id, its sender, its text and when it came.
	 */
	public void addMessage(JSONObject msg) {
		// optString turns a missing key into "", so such a message is still stored; recv_time is
		// the epoch time in milliseconds, written as text.
		this.db.execSQL("INSERT INTO chat_message (m_id, user_id, msg, recv_time, is_read) VALUES (?, ?, ?, ?, 0)",
				new Object[]{msg.optString("id"), msg.optString("suid"), msg.optString("alert"),
						String.valueOf(System.currentTimeMillis())});
	}

	/**
	 * The unread messages, oldest first; they count as read from then on.
	 */
	public JSONArray getUnReadMessage() throws JSONException {
		JSONArray list = new JSONArray();
		// The select and the mark-as-read run in one transaction, so no message is marked read
		// without being returned; if anything throws, endTransaction rolls back and nothing is
		// marked.
		this.db.beginTransaction();
		try {
			// rowid follows insertion order.
			Cursor c = this.db.rawQuery("SELECT * FROM chat_message WHERE is_read = ? ORDER BY rowid", new String[]{"0"});
			while (c.moveToNext()) {
				JSONObject m = new JSONObject();
				m.put("m_id", c.getString(c.getColumnIndex("m_id")));
				m.put("user_id", c.getString(c.getColumnIndex("user_id")));
				m.put("msg", c.getString(c.getColumnIndex("msg")));
				m.put("recv_time", c.getString(c.getColumnIndex("recv_time")));
				list.put(m);
			}
			c.close();
			// Flips every row that was 0 to 1.
			this.db.execSQL("UPDATE chat_message SET is_read = ? WHERE is_read = ?", new Object[]{1, 0});
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
		return list;
	}

	public boolean updateUuId(String uuid){
		// Sets only uuid on the id 1 row and leaves its other columns unchanged.
		String sql = "update [user] set uuid = ? where id=1";
		this.db.execSQL(sql, new Object[]{uuid});
		return true;
	}

}
