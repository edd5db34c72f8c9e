/*
 * Frames messages as zlib-deflated payloads behind a six-byte header: flag 1, two-byte compressed
 * length, two-byte original length, then the leading byte, which is not compressed. One Deflater
 * and one Inflater per instance are created on first use and reset before each message, and writes
 * go through the base class's shared buffer. An instance therefore holds state that is changed by
 * every call. readMessage starts at the two length fields, so the flag byte written by
 * writeMessage is not consumed here.
 */
package serpro.receitanet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import lombok.SneakyThrows;

public final class CompressedMessageCodec extends MessageCodec {

	private Deflater deflater = null;
	private Inflater inflater = null;
	
	CompressedMessageCodec(final InputStream input, final OutputStream output) {
		super(input, output);
	}

	private Deflater getDeflater() {
		if (deflater == null) {
			deflater = new Deflater();
		}
		return deflater;
	}

	private Inflater getInflater() {
		if (inflater == null) {
			inflater = new Inflater();
		}
		return inflater;
	}
	
	@Override
	@SneakyThrows
	public final byte[] readMessage() {
		
		// The fields are read in the order writeMessage writes them after the flag: compressed
		// length, original length, leading byte.
		final int compressedLength = readLength();
		final int uncompressedLength = readLength();
		final int first = getInput().read();

		final byte[] compressed = new byte[compressedLength];
		
		int read;
		// A single read may return fewer bytes than requested, so the loop continues until exactly
		// compressedLength bytes have arrived; end of stream throws.
		for (int i = 0; i < compressedLength; i += read) {
			read = getInput().read(compressed, i, compressedLength - i);
			if (read >= 0) {
				continue;
			} else {
				throw new EOFException("Impossivel ler do socket.");
			}
		}
		
		// The reset clears state left over from the previous message before the new input is
		// supplied.
		getInflater().reset();
		getInflater().setInput(compressed);
		getInflater().finished();
		
		// The array has the original length plus one slot for the leading byte. For example, a
		// header with lengths 40 and 100 gives a 101-byte result, with the leading byte at index
		// 0.
		final byte[] plainText = new byte[uncompressedLength + 1];
        plainText[0] = (byte)first;
        
        try {
            getInflater().inflate(plainText, 1, uncompressedLength);
        } catch (DataFormatException e) {
            // The DataFormatException is kept as the cause of a plain IOException.
            final IOException ioException = new IOException();
            ioException.initCause(e);
            throw ioException;
        }
        
        return plainText;
        
	}
	
	@Override
	@SneakyThrows
	public final void writeMessage(final byte first, final byte[] buff) {
		
		// reset, setInput and finish make each message a complete, self-contained zlib stream.
		getDeflater().reset();
		getDeflater().setInput(buff);
		getDeflater().finish();
		
		// Output starts at offset 6 to leave room for the header. One deflate call is made, into
		// at most 64768 - 6 = 64762 bytes.
		final int writtenBytes = getDeflater().deflate(getBuffer(), 6, getBuffer().length - 6);

		// Cabeçalho: marca de compressão, tamanho comprimido, tamanho original e primeiro byte
		getBuffer()[0] = 1;
		writeLength(writtenBytes, getBuffer(), 1);
		writeLength(buff.length, getBuffer(), 3);
		getBuffer()[5] = first;
		// The header and the compressed bytes are written together, then flushed.
		getOutput().write(getBuffer(), 0, writtenBytes + 6);
		getOutput().flush();
	}

	

}
