/*
 * Runs the push connection as a loop on one thread. run() queues the login and connects, then
 * serve() alternates between writing queued frames, adding a heartbeat when nothing went out for
 * heartbeatInterval seconds, and waiting on the selector for server data, which read() splits into
 * frames. Other threads touch only sendQueue, stopped and the selector's wakeup, so pushSendMq and
 * stop() are how callers reach the running loop. Any exception ends the connection, and a new one
 * follows 5 s later while the client is not stopped and a network remains.
 */
package com.plugin.push;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one connection to the push server in its own thread: connects, logs in with
 * getLoginInfo(), sends a heartbeat at the set interval, hands each frame from the server to
 * onPushMessage and reconnects after a drop while there is a network. stop() ends it.
 */
public abstract class TCPClientBase implements Runnable {
	private static final String TAG = "TCP";
	private static final long RECONNECT_DELAY = 5000;

	protected SocketChannel channel;

	private final String serverAddr;
	private final int serverPort;
	private final int connectTimeout;
	private int heartbeatInterval = 60;
	private final Selector selector;
	private final ConcurrentLinkedQueue<byte[]> sendQueue = new ConcurrentLinkedQueue<byte[]>();
	/**
	 * volatile so the loop thread sees a stop() made from another thread.
	 */
	private volatile boolean stopped = false;

	/**
	 * @param connectTimeout seconds
	 */
	public TCPClientBase(String serverAddr, int serverPort, int connectTimeout) throws Exception {
		this.serverAddr = serverAddr;
		this.serverPort = serverPort;
		this.connectTimeout = connectTimeout;
		this.selector = Selector.open();
	}

	/** 登录服务器的认证数据，每次连接后发送 */
	public abstract JSONObject getLoginInfo() throws JSONException;

	public abstract void onPushMessage(Message message);

	public abstract boolean hasNetworkConnection();

	public abstract void trySystemSleep();

	public void setHeartbeatInterval(int seconds) {
		this.heartbeatInterval = seconds;
	}

	public void start() {
		new Thread(this, TAG).start();
	}

	public void stop() {
		stopped = true;
		closeChannel();
		// Wakes a select in serve() or in the reconnect wait so the loop sees stopped at once;
		// closing the channel makes its next read or write throw.
		selector.wakeup();
	}

	/** Queues the JSON for the server; the client's thread sends it. */
	public void pushSendMq(JSONObject json) {
		sendQueue.add(new Message(Message.CMD_SEND, json.toString().getBytes(StandardCharsets.UTF_8)).getData());
		// Wakes the serve loop's select so the frame goes out now rather than when the wait runs
		// out.
		selector.wakeup();
	}

	@Override
	public void run() {
		try {
			while (!stopped) {
				try {
					// the login goes first, before anything sent once connected
					sendQueue.clear();
					pushSendMq(getLoginInfo());
					connect();
					serve();
				} catch (Exception e) {
					Log.d(TAG, "connection ended: " + e);
				}
				closeChannel();
				if (stopped || !hasNetworkConnection()) {
					break;
				}
				// Waits up to 5 s before reconnecting; a wakeup from stop() or pushSendMq cuts
				// this short.
				selector.select(RECONNECT_DELAY);
			}
			selector.close();
		} catch (IOException e) {
			Log.d(TAG, "client ended: " + e);
		}
		// a stopped client leaves the wake lock to the one that follows it
		if (!stopped) {
			trySystemSleep();
		}
	}

	private void connect() throws IOException {
		channel = SocketChannel.open();
		channel.socket().connect(new InetSocketAddress(serverAddr, serverPort), connectTimeout * 1000);
		// The connect blocks for up to connectTimeout seconds; non-blocking mode must be set
		// before register, or the selector refuses the channel.
		channel.configureBlocking(false);
		channel.register(selector, SelectionKey.OP_READ);
		Log.d(TAG, "connected to " + serverAddr + ":" + serverPort);
	}

	private void serve() throws IOException {
		ByteBuffer in = ByteBuffer.allocate(Message.HEADER_LENGTH);
		long lastSent = System.currentTimeMillis();
		while (!stopped) {
			byte[] frame;
			while ((frame = sendQueue.poll()) != null) {
				write(frame);
				lastSent = System.currentTimeMillis();
			}
			// For example, an interval of 60 with the last frame sent 45 s ago gives a wait of
			// 15000 ms. At 0 or below, a heartbeat is queued and the next pass writes it, which
			// resets lastSent.
			long wait = heartbeatInterval * 1000L - (System.currentTimeMillis() - lastSent);
			if (wait <= 0) {
				sendQueue.add(new Message(Message.CMD_HEARTBEAT, new byte[0]).getData());
				continue;
			}
			trySystemSleep();
			selector.select(wait);
			// The keys are only cleared because read() reads the channel directly and never looks
			// at them.
			selector.selectedKeys().clear();
			in = read(in);
		}
	}

	private void write(byte[] frame) throws IOException {
		ByteBuffer out = ByteBuffer.wrap(frame);
		// A non-blocking write may take only part of the frame, so it repeats until every byte is
		// out.
		while (out.hasRemaining()) {
			channel.write(out);
		}
	}

	/** Reads what has come and hands on each whole frame; returns the part-read one. */
	private ByteBuffer read(ByteBuffer in) throws IOException {
		for (;;) {
			// -1 means the server closed the stream, while 0 means nothing more has arrived yet,
			// which leaves the buffer unfilled and returns it.
			if (channel.read(in) < 0) {
				throw new EOFException("closed by the server");
			}
			if (in.hasRemaining()) {
				return in;
			}
			Message message = new Message(in.array());
			int length = message.getContentLength();
			// Once a header is complete and has content, the buffer grows to hold the whole frame,
			// so length 20 gives 27 bytes, and reading goes on. A zero-length frame such as a
			// heartbeat is handed on at once.
			if (in.capacity() == Message.HEADER_LENGTH && length > 0) {
				in = ByteBuffer.allocate(Message.HEADER_LENGTH + length).put(in.array());
				continue;
			}
			onPushMessage(message);
			in = ByteBuffer.allocate(Message.HEADER_LENGTH);
		}
	}

	private void closeChannel() {
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "close: " + e);
		}
	}
}
