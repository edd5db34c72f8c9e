package serpro.receitanet;

import java.io.IOException;

/**
 * Receitanet exception carrying a message and the IOException behind it, or neither.
 */
public final class ReceitanetIOException extends ExcecaoReceitanet {
	
	public ReceitanetIOException() {
		super();
	}
	
	public ReceitanetIOException(String message, IOException e) {
		super(message, e);
	}
	
}
