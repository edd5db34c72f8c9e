package serpro.receitanet;

/**
 * Receitanet exception for rejected files, raised by the read states and by the stream's name
 * check, with optional message and cause.
 */
public final class InvalidFileException extends ExcecaoReceitanet {
	
	public InvalidFileException() {
		super();
	}
	
	public InvalidFileException(String message) {
		super(message);
	}

	public InvalidFileException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
