/*
 * Base class for message framing over a pair of streams. Lengths are two bytes, most significant
 * first, and a write buffer is allocated on first use and reused by every write. Subclasses define
 * the header layout and how the body is read and written.
 */
package serpro.receitanet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class MessageCodec {

	private final InputStream input;
	private final OutputStream output;
	
	MessageCodec(final InputStream input, final OutputStream output) {
		super();
		this.input = input;
		this.output = output;
	}

	/**
	 * Allocated once per codec and reused, so each write overwrites the previous contents.
	 */
	private byte[] buffer = null;
	
	final byte[] getBuffer() {
		if (buffer == null) {
			buffer = new byte[64768];
		}
		return buffer;
	}
	
	final InputStream getInput() {
		return input;
	}

	final OutputStream getOutput() {
		return output;
	}

	abstract byte[] readMessage() throws IOException;

	/**
	 * Lê um tamanho de dois bytes (mais significativo primeiro).
	 */
	final int readLength() throws IOException {
		// Both bytes are read before the end-of-stream check. Example: 0x01 then 0x2C give 256 +
		// 44 = 300. The range is 0 to 65535.
		int hi = getInput().read();
		int lo = getInput().read();
		if (hi == -1 || lo == -1) {
			getInput().close();
			throw new EOFException("A conexão caiu.");
		}
		return (hi << 8) + lo;
	}
	
	abstract void writeMessage(byte first, byte[] buff);

	/**
	 * Grava um tamanho em dois bytes (mais significativo primeiro).
	 */
	static void writeLength(final int length, final byte[] buff, final int offset) {
		// Only the low 16 bits are kept: 300 becomes 0x01, 0x2C, and 70000 becomes 0x11, 0x70,
		// which reads back as 4464.
		buff[offset] = (byte)(length >> 8);
		buff[offset + 1] = (byte)length;
	}
}
