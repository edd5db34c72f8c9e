package serpro.receitanet;

import jsignnet.erro.ErroAoLerAssinatura;

/**
 * Receitanet exception. The no-argument and Exception constructors supply the key
 * erro.assinatura.digital, and the other two take a caller message, the last with an
 * ErroAoLerAssinatura cause.
 */
public final class DigitalSignatureException extends ExcecaoReceitanet {
	
	public DigitalSignatureException() {
		super("erro.assinatura.digital");
	}
	
	public DigitalSignatureException(String message) {
		super(message);
	}

	public DigitalSignatureException(Exception e) {
		super("erro.assinatura.digital", e);
	}

	public DigitalSignatureException(String msg, ErroAoLerAssinatura causa) {
		super(msg, causa);
	}

}
