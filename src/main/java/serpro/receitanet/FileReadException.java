package serpro.receitanet;

import java.io.IOException;

/**
 * Receitanet exception with the fixed key msg.erro.leitura_arquivo, optionally wrapping the
 * IOException behind it.
 */
public final class FileReadException extends ExcecaoReceitanet {
	
	public FileReadException() {
		super("msg.erro.leitura_arquivo");
	}

	public FileReadException(IOException e) {
		super("msg.erro.leitura_arquivo", e);
	}

}
