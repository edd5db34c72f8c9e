package serpro.receitanet;

public final class InvalidFileException extends ReceitanetBaseException {
	
	public InvalidFileException() {
		super();
	}
	
	public InvalidFileException(String message) {
		super(message);
	}
	
}
