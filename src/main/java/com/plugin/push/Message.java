/*
 * Builds and reads frames of the push protocol over one byte array. The cmd/content constructor
 * writes the header and then the content, and the getters read the cmd and the length back out of
 * the header bytes.
 */
package com.plugin.push;

import java.nio.ByteBuffer;

/**
 * One frame of the push protocol: a 7-byte header (version, 2 bytes; cmd, 1 byte; content length,
 * 4 bytes, all big-endian) followed by the content, a UTF-8 JSON text or nothing.
 */
public class Message {
	public static final int HEADER_LENGTH = 7;
	public static final short VERSION = 1;

	/** 心跳，内容为空 */
	public static final int CMD_HEARTBEAT = 0;
	/** 服务器推送给本用户的消息 */
	public static final int CMD_PUSH = 1;
	/** 客户端发给服务器的 JSON（登录或发送的消息） */
	public static final int CMD_SEND = 2;

	private final byte[] data;

	public Message(byte[] data) {
		this.data = data;
	}

	public Message(int cmd, byte[] content) {
		// ByteBuffer writes big-endian by default, so a 5-byte content gives a 12-byte frame with
		// the length in bytes 3 to 6.
		this(ByteBuffer.allocate(HEADER_LENGTH + content.length).putShort(VERSION)
				.put((byte) cmd).putInt(content.length).put(content).array());
	}

	public int getCmd() {
		// The mask makes cmd read 0 to 255 rather than a negative byte.
		return data[2] & 0xff;
	}

	public int getContentLength() {
		return ByteBuffer.wrap(data, 3, 4).getInt();
	}

	/** The whole frame, header included. */
	public byte[] getData() {
		return data;
	}
}
