/*
 * InputStream over a declaration file that hands each byte request to a state object (header, then
 * body, then trailer) and computes an MD5 over every byte it returns. The states share this
 * object's package-visible fields: the raw input, the optional file name, the CRC expected from
 * the header and the header's data length. When the states report end of stream, the digest is
 * taken from a copy of the MD5 and kept for getDigest.
 */
package serpro.receitanet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ReceitanetInputStream extends InputStream {

	InputStream input;

    String fileName;

    private ReadState state;

    private byte[] digest;

    private MessageDigest md5Digester;

    long dataLength;

    long expectedCrc;

    /**
     * The name must have at least 12 characters. It is stored only after the other constructor has
     * created HeaderState, but HeaderState reads it on the first byte, so it still takes effect.
     */
    public ReceitanetInputStream(BufferedInputStream input, String fileName, int offset) {
		this(input, offset);

		if (fileName == null)
			throw new NullPointerException();

		if (fileName.length() < 12) {

			throw new InvalidFileException("msg.erro.arquivo_invalido.nome_invalido").comDetalhe(fileName);
		}

		this.fileName = fileName;
	}

    public ReceitanetInputStream (InputStream input, int offset) {
		if (input == null)
            throw new NullPointerException();

		try {
            md5Digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new InternalErrorException("erro.imp.falta_algoritmo.md5");
        }

        this.input = input;

        this.state = new HeaderState(this, offset);
    }

    @Override
    public final int read() throws IOException {
        // Advancing before each read is what lets BodyState check the CRC and hand over to
        // TrailerState once its last record is drained.
        state = state.nextState();

        int result;

        if ((result = this.state.readByte()) != -1) {
            md5Digester.update((byte)result);
        } else {
            // Digesting a clone leaves md5Digester usable. getDigest returns null until this point
            // is reached.
            digest = copyDigester().digest();
        }

        return result;
    }

    @Override
    public final int available() {
        return this.state.available();
    }

    @Override
    public final void close() {
        try {
            this.input.close();
        } catch (Throwable throwable) {
            // Rethrows whatever close raised, checked or not, without wrapping it.
            throw sneakyThrow(throwable);
        }
    }

    public final byte[] getDigest() {
        return digest;
    }

    public final MessageDigest copyDigester() {
        try {
            return (MessageDigest)md5Digester.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalErrorException(e);
        }
    }

    // Relança a exceção sem declará-la no método chamador.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
