package serpro.receitanet;

/**
 * Static factory with a private constructor that builds a ReceitanetModoServidorImpl or a
 * ReceitanetEmbutidoImpl for an Ambiente. Both methods first reject a null Ambiente with
 * NullPointerException.
 */
public class FabricaReceitanet {
	
	private FabricaReceitanet() {		
	}
	
	public static ReceitanetModoServidor criarModoServidor(Ambiente ambiente) {
		if (ambiente == null)
			throw new NullPointerException(
					"O ambiente de transmissão do Receitanet precisa ser informado.");
		
		return new ReceitanetModoServidorImpl(ambiente);
	}

	public static ReceitanetEmbutido criarEmbutido(Ambiente ambiente) {
		if (ambiente == null)
			throw new NullPointerException(
					"O ambiente de transmissão do Receitanet precisa ser informado.");
		
		return new ReceitanetEmbutidoImpl(ambiente);
	}

}
