package serpro.receitanet;

/**
 * Receitanet exception with an optional message and, in the two-argument form, the exception that
 * caused it.
 */
public final class ReceitanetOperationException extends ExcecaoReceitanet {
	
	public ReceitanetOperationException() {
		super();
	}
	
	public ReceitanetOperationException(String message) {
		super(message);
	}

	public ReceitanetOperationException(String message, Exception e) {
		super(message, e);
	}
	
}
