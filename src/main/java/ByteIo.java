/*
 * Helpers that read an exact number of bytes from a data stream and store a short big-endian into
 * an array.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ByteIo {

	public static byte[] readBytes(DataInputStream dis, int count)
			throws IOException {
		byte[] data = new byte[count];
		dis.readFully(data);
		return data;
	}

	public static short writeShort(byte[] arr, int offset, short value) {
		arr[offset] = (byte) (value >> 8);
		arr[offset + 1] = (byte) (value & 0xFF);
		return value;
	}
}
