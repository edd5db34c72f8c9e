package serpro.receitanet;

/**
 * Receitanet exception with an optional message and no cause.
 */
public final class ReceitanetMessageException extends ExcecaoReceitanet {
	
	public ReceitanetMessageException() {
		super();
	}

	public ReceitanetMessageException(String message) {
		super(message);
	}
	
}
