/*
 * Frames messages without compression: flag 0, two-byte length, leading byte, payload. readMessage
 * starts at the length field and returns the leading byte followed by the payload.
 */
package serpro.receitanet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

final class PlainMessageCodec extends MessageCodec {

	PlainMessageCodec(final InputStream input, final OutputStream output) {
		super(input, output);
	}

	@Override
	final byte[] readMessage() throws IOException {
		// The length excludes the leading byte. For example, a size of 5 gives a 6-byte result.
		final int size = readLength();
		final int first = getInput().read();
		final byte[] buff = new byte[size + 1];
		buff[0] = (byte)first;
		
		int read;
		for (int i = 0; i < size; i += read) {
			// Offset i + 1 keeps slot 0 for the leading byte. A short read continues the loop
			// until size bytes have arrived.
			read = getInput().read(buff, i + 1, size - i);
			if (read >= 0) {
				continue;
			} else {
				throw new EOFException("Impossivel ler do socket.");
			}
		}
		
		return buff;
	}

	@Override
	@SneakyThrows
	final void writeMessage(final byte first, final byte[] buff) {
			// Cabeçalho: marca sem compressão, tamanho e primeiro byte
			getBuffer()[0] = 0;
			// The payload is copied from offset 4, so it must fit in 64768 - 4 = 64764 bytes;
			// otherwise the copy throws ArrayIndexOutOfBoundsException.
			writeLength(buff.length, getBuffer(), 1);
			getBuffer()[3] = first;
			System.arraycopy(buff, 0, getBuffer(), 4, buff.length);
			// The header and payload are written in one call; no flush is issued here.
			getOutput().write(getBuffer(), 0, buff.length + 4);
	}



}
