package serpro.receitanet;

public final class ChecksumException extends ReceitanetBaseException {
	
	public ChecksumException() {
		super();
	}
	
	public ChecksumException(String message) {
		super(message);
	}
	
}
