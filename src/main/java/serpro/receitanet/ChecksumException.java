/*
 * Receitanet exception with an optional message and no cause.
 */
package serpro.receitanet;

public final class ChecksumException extends ExcecaoReceitanet {
	
	public ChecksumException() {
		super();
	}
	
	public ChecksumException(String message) {
		super(message);
	}
	
}
