package ru.talriria.util.evdev;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One 16-byte Linux input_event record (32-bit layout, little-endian): seconds, microseconds,
 * type, code and value.
 */
public class InputDeviceEvent {

	public final long seconds;
	public final long microseconds;
	public final int type;
	public final int code;
	public final int value;

	public InputDeviceEvent(byte[] record) {
		ByteBuffer buffer = ByteBuffer.wrap(record, 0, 16).order(ByteOrder.LITTLE_ENDIAN);
		seconds = buffer.getInt() & 0xffffffffL;
		microseconds = buffer.getInt() & 0xffffffffL;
		type = buffer.getShort() & 0xffff;
		code = buffer.getShort() & 0xffff;
		value = buffer.getInt();
	}

	@Override
	public String toString() {
		return "InputDeviceEvent: time=" + seconds + "." + String.format("%06d", microseconds)
				+ " type=" + type + " code=" + code + " value=" + value;
	}
}
