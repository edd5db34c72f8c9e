package serpro.receitanet;

public final class ReceitanetMessageException extends ReceitanetBaseException {
	
	public ReceitanetMessageException() {
		super();
	}

	public ReceitanetMessageException(String message) {
		super(message);
	}
	
}
