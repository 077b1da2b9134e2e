/*
 * Runs a sticky background service that keeps a TCP push connection open and moves data between
 * the server, the local database and the app's JavaScript layer through PushPlugin. Commands
 * arrive as the serializable CMD extra on start intents: RESET and NETRESET rebuild the client,
 * with NETRESET also taking a partial wake lock. REGISTER stores a hashed device id and replays a
 * notification that launched the app, NOTIFY handles a tapped notification, and SENDIM forwards an
 * outgoing message. Each incoming push is saved, then passed straight to the page while the app is
 * in the foreground or shown as a status-bar notification otherwise.
 */
package com.plugin.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evtavio.zouke.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
    /**
     * Carried in start intents as the serializable "CMD" extra.
     */
    public enum Cmd 
    {
	  REGISTER,     //注册
      NOTIFY,       //推送消息 
      
      NETRESET,     //网络重连
      SENDIM,
      RESET
    }
	
	public static final String TAG = "PushService";
	
    /**
     * Notification id and PendingIntent request code; it starts at 1 for each service instance and
     * grows by one per notification.
     */
    public int num = 1;
	
    /**
     * Acquired on NETRESET and released by trySystemSleep or onDestroy.
     */
    PowerManager.WakeLock wakeLock;
	
	MyTcpClient mytcpclient;
	
	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"OnlineService");
		// Connecting here means the first start of the service opens the connection, whatever its
		// command.
		resetClient();
	}

	/**
	 * Static so they outlive one start command. NOTIFY stores the tapped notification's payload
	 * here and sets the flag when the app is not active, and REGISTER later forwards the stored
	 * payload and clears the flag.
	 */
	public static Intent m_Intent = null;
    public static Boolean m_startWithNotify = false;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// A sticky service may be restarted by the system with a null intent; then no command
		// runs.
		if (intent != null) 
		{
			// Each start intent is expected to carry CMD as a Cmd value.
			Cmd cmd = (Cmd) intent.getSerializableExtra("CMD");
			switch (cmd) 
			{
			
			case REGISTER:
				{
					try {
						// ANDROID_ID is stored as its upper-case MD5 hex; a failure is only logged
						// and the replay below still runs.
						DbProxy.getInstance(this).updateUuId(md5(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
					} catch (Exception e) {
						Log.i(TAG, "register Exception :" + e.getMessage());
					}
					if (m_startWithNotify == true && m_Intent != null) {
						String alert = m_Intent.getStringExtra("alert");
						String cat = m_Intent.getStringExtra("cat");
						String id = m_Intent.getStringExtra("id");
						String badge = m_Intent.getStringExtra("badge");
						String sound = m_Intent.getStringExtra("sound");
						String foreground = m_Intent.getStringExtra("foreground");

						sendMessage("notify", alert, cat, id, badge, sound, foreground);
						m_startWithNotify = false;
					}

				}
				break;
			case NOTIFY:
				{
					Log.i(TAG, "PushPlugin.isActive = " + PushPlugin.isActive());
					// When the app is not active it is launched and the payload is kept until the
					// next REGISTER delivers it.
					if (PushPlugin.isActive() == false) {
						PackageManager pm = getPackageManager();
						Intent launchIntent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
						startActivity(launchIntent);
						m_Intent = intent;
						m_startWithNotify = true;
					} else {
						try {
							Log.i(TAG, "PushPlugin.isOnForeground = "
									+ PushPlugin.isOnForeground());
							// An app in the background is brought to the front before the message is
							// delivered.
							// Unlike the REGISTER path, this JSON carries no "sound".
							if (!PushPlugin.isOnForeground()) {
								PackageManager pm = getPackageManager();
								Intent launchIntent = pm
										.getLaunchIntentForPackage(getApplicationContext().getPackageName());
								startActivity(launchIntent);
							}

							JSONObject json = new JSONObject();
							json.put("type", "notify");
							json.put("alert", intent.getStringExtra("alert"));
							json.put("cat", intent.getStringExtra("cat"));
							json.put("id", intent.getStringExtra("id"));
							json.put("badge", intent.getStringExtra("badge"));

							json.put("foreground",
									intent.getStringExtra("foreground"));
							sendMessage(json);

							Log.i(TAG, "push json = " + json);

							m_Intent = null;
						} catch (JSONException e) {
						}

					}
				}
				break;
			case NETRESET:
				{
					// A wake lock counts acquisitions by default, and tryReleaseWakeLock releases
					// once, so it is acquired only when not already held.
					if (wakeLock != null && !wakeLock.isHeld())
						wakeLock.acquire();
					resetClient();
				}
				break;
				
			case SENDIM:
				{
					try {
						JSONObject msg = new JSONObject();
						msg.put("ruid", intent.getStringExtra("ruid"));
						msg.put("task", intent.getStringExtra("type"));
						msg.put("alert", intent.getStringExtra("alert"));
						// The "type" extra travels as "task"; sendToServer adds the sender's
						// identity, and its result is not used here.
						mytcpclient.sendToServer(msg);
					} catch (JSONException e) {

					}
					m_Intent = null;
				}
				break;
				
			case RESET:
		    {
		    	resetClient();
		    }
				break;
			default:
				break;
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the connection and lets the device sleep when the service goes away.
		if (mytcpclient != null) {
			mytcpclient.stop();
		}
		tryReleaseWakeLock();
	}

	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; it cannot be bound.
		return (null);
	}

	/**
	 * 显示一个消息通知
	 * 
	 * @param obj
	 *            推送消息内容
	 */
	public void pushNotify(JSONObject obj) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String title = "走客消息";
		String tickerText = null;

		String alert = null;
		String cat = null;
		String id = null;
		String badge = null;
		String sound = null;
		String foreground = null; 
		
		
		// Keys are read in this order and the first missing or ill-typed one stops the rest, e.g.
		// with no "badge" then badge, sound and foreground stay null.
		try {
			alert = obj.getString("alert");
			tickerText = alert;
			cat = obj.getString("cat");
			id = obj.getString("id");
			badge = obj.getInt("badge")+"";
			// Keeps the part before the first dot, e.g. "ding.mp3" gives "ding", the name used in
			// the raw resource URI below.
			sound = obj.getString("sound").split("[.]")[0];  
			foreground = obj.getString("foreground");
		} catch(Exception e) {
			Log.i(TAG, "pushNotify Exception :" + e.getMessage());
		}
		
		Log.i(TAG, "pushNotify JSONObject :" + obj + " sound :" + sound);
		
		//setup action
		Intent action = new Intent(this, PushService.class);
		action.putExtra("CMD", Cmd.NOTIFY);
		action.putExtra("alert", alert);
		action.putExtra("cat", cat);
		action.putExtra("id", id);
		action.putExtra("badge", badge);
		action.putExtra("sound", sound);
		action.putExtra("foreground", foreground);
		
		
		// Tapping the notification sends NOTIFY to this service once with these extras; the
		// notification's id as request code gives each notification its own PendingIntent.
		PendingIntent pi = PendingIntent.getService(this, num, action,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		//这个是状态栏显示
		Notification n = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.icon)  
		.setContentIntent(pi)       
		.setContentTitle(title)
		.setTicker(tickerText)  //显示在屏幕上端的  
		.setContentText(alert) //状态栏的内容 
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/" + sound))
		.build();
		
		// Posting with num and then incrementing gives each notification its own id, so a new one
		// does not replace the last.
		notificationManager.notify(num, n);
		num++;
	}


	/**
	 * Reached both from onDestroy and from the client's trySystemSleep, so checking and releasing
	 * are done under the lock.
	 */
	protected synchronized void tryReleaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	protected void resetClient() {
		// Host and port come from the push.server.host and push.server.port system properties,
		// with built-in defaults.
		String ip = System.getProperty("push.server.host", "203.0.113.30");
		String port = System.getProperty("push.server.port", "9966");
		// A blank host or port skips the reset and keeps the current client.
		if (ip != null && ip.trim().length() != 0 && port != null && port.trim().length() != 0) {
			// The old client is stopped first so two connections never run side by side; errors
			// while stopping are ignored.
			if (mytcpclient != null) {
				try {
					mytcpclient.stop();
				} catch(Exception e) {
					
				}
			}
			
			try 
			{
				mytcpclient = new MyTcpClient(
						ip, Integer.parseInt(port));
				mytcpclient.setHeartbeatInterval(30);
				mytcpclient.start();
			} catch (Exception e) 
			{
				
			}
		}
	}
	
	public class MyTcpClient extends TCPClientBase {

		public MyTcpClient(String serverAddr, int serverPort) throws Exception {
			super(serverAddr, serverPort, 10);
		}
		/**
		 * Builds the c_login request from the id 1 user row; on any failure the JSON keeps only
		 * the keys put so far, e.g. a database error gives {}.
		 */
		public JSONObject getLoginInfo() throws JSONException {
			// 读取数据库，获取和服务器交互的认证数据项
			JSONObject json = new JSONObject();
			try{
				DbProxy db = DbProxy.getInstance(PushService.this);
				JSONObject user = db.getUserInfo();
				json.put("task","c_login");
				json.put("os","ard");
				json.put("uid", user.getString("user_id"));
				json.put("app_token", user.getString("app_token"));
				json.put("uuid", user.getString("uuid"));
				Log.d("TCP", "get login info --> uid " + json.optString("uid"));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return json;
		}
		/**
		 * 判断是否有网络连接
		 */
		public boolean hasNetworkConnection() {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			return netInfo != null && netInfo.isConnected();
		}
		/**
		 * 释放唤醒锁，允许系统休眠
		 */
		public void trySystemSleep() {
			// Lets the base client give up the wake lock when it no longer needs the device awake.
			tryReleaseWakeLock();
		}
		public void onPushMessage(Message message) {

			// Only CMD_PUSH messages are handled; other commands are ignored.
			if (message.getCmd() == Message.CMD_PUSH) {
				String msg = null;
				JSONObject obj = null;
				try {
					// The content follows the header, getContentLength() bytes long, decoded as UTF-8.
					msg = new String(message.getData(), Message.HEADER_LENGTH, message.getContentLength(), "UTF-8");
					obj = new JSONObject(msg);
					// Saved as unread before routing, so getUnReadMessage can return it later
					// whichever path it takes.
					DbProxy.getInstance(PushService.this).addMessage(obj);
					
					if (PushPlugin.isOnForeground()) {
						obj.put("foreground", "1");
					} else {
						obj.put("foreground", "0");
					}
					
				} catch (Exception e) {
					Log.i(TAG, "onPushMessage Exception :" + e.getMessage());
				}
				
				Log.i(TAG, "onPushMessage obj = " + obj);		
				Log.d("TCP", "onPushMessage----" + msg);
				if (PushPlugin.isOnForeground()) {
					Log.d("TCP", "isOnForeground----");
					sendMessage(obj);
				} else
				{
					Log.d("TCP", "notOnForeground----");
					pushNotify(obj);
				}
			}
		}
		
		public boolean sendToServer(JSONObject json) {
			boolean isSent = false;
			try {
				// channel belongs to the base client; with no open, connected channel nothing is
				// sent and false is returned.
				if (channel != null && channel.isOpen() && channel.isConnected()) {
					DbProxy db = DbProxy.getInstance(PushService.this);
					JSONObject user = db.getUserInfo();
					
					// These identity keys replace any of the same name already in json.
					json.put("suid", user.getString("user_id"));	
					json.put("app_token", user.getString("app_token"));
					json.put("uuid", user.getString("uuid"));
					
					
					this.pushSendMq(json);
					isSent = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("TCP", "sendtoserver----error");
			}
			return isSent;
		}

	}

	 /**
	  * Hashes the platform-default bytes of the string and writes each digest byte as two
	  * upper-case hex digits, high nibble first, e.g. 0x3C gives "3C", so 16 bytes give 32
	  * characters; returns null if MD5 is unavailable.
	  */
	 public static String md5(String string) throws Exception {
	       char hexDigits[]={'0','1','2','3','4','5','6','7','8','9', 'A','B','C','D','E','F'}; 
	       String hex = null;
	       try {
	           MessageDigest md = MessageDigest.getInstance( "MD5" );
	           md.update( string.getBytes() );
	           byte[] bytes = md.digest();
	           StringBuilder sb = new StringBuilder( bytes.length * 2 );
	           for( int i=0; i<bytes.length; i++ ) {
	               // Masking before the unsigned shift keeps negative bytes in range: 0xFF gives
	               // 0xF0, then 15, so 'F'.
	               sb.append( hexDigits[(bytes[i]&0xf0)>>>4] );
	               sb.append( hexDigits[bytes[i]&0xf] );
	           }
	           hex  =  sb.toString();
	       }
	       catch ( NoSuchAlgorithmException e ) {
	           e.printStackTrace();
	       }
	       return hex;
	   }


	/**
	 * Sends one JSON object with these seven keys to the page; org.json leaves out a key whose
	 * value is null, and a JSONException drops the message silently.
	 */
	public void sendMessage(String type, String alert, String cat, String id, String badge, String sound, String foreground){
		
        try {
        	JSONObject json = new JSONObject();
			json.put("type", type);
			json.put("alert", alert);
			json.put("cat", cat);
			json.put("id", id);
			json.put("badge", badge);
			json.put("sound", sound);
			json.put("foreground", foreground);
			PushPlugin.sendJavascript(json);
		} catch (JSONException e) {
		}

	}
	
	/**
	 * Passes the object on unchanged.
	 */
	public void sendMessage(JSONObject json){
		PushPlugin.sendJavascript(json);

	}
	
}
