package serpro.receitanet;

/**
 * Armazena onde uma assinatura está posicionada dentro do arquivo.
 * 
 */
public class LocalizacaoAssinatura {
	private long inicio;
	private long fim;

	/**
	 * Define o posicionamento de uma assinatura dentro do arquivo.
	 * 
	 * @param inicio Posição dentro do arquivo correspondente ao início da assinatura.
	 * @param fim    Posição imediatamente após a assinatura no arquivo.
	 */
	public LocalizacaoAssinatura(long inicio, long fim) {
		// Verifica se o início e o final foram informados corretamente.
		if (inicio < 0 || fim < 0 || fim < inicio) {
			// Zero-length signatures, where inicio equals fim, are accepted; only negative or
			// reversed bounds fail.
			throw new IllegalArgumentException("Posição inválida de assinatura digital (" + inicio + "," + fim + ").");
		}
		this.inicio = inicio;
		this.fim = fim;
	}

	/**
	 * Localização do início da assinatura.
	 * 
	 * @return A posição no arquivo, a partir do zero, onde a assinatura começa.
	 */
	public long getInicio() {
		return this.inicio;
	}

	/**
	 * Localização do final da assinatura.
	 * 
	 * @return A posição no arquivo, a partir do zero, que marca o primeiro byte imediatamente após o final da assinatura.
	 */
	public long getFim() {
		return this.fim;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		// Two locations are equal when both ends match. Because the class is not final, subclasses
		// also pass this test.
		if (obj instanceof LocalizacaoAssinatura) {
			LocalizacaoAssinatura la = (LocalizacaoAssinatura) obj;
			if ((this.inicio == la.inicio) && (this.fim == la.fim))
				return true;
			else
				return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The sum of both ends, cast to int, so equal locations hash alike. Example: (0,10) and
		// (5,5) both give 10.
		return (int) (this.inicio + this.fim);
	}

	@Override
	public String toString() {
		return "LocalizacaoAssinatura [inicio=" + this.inicio + ", fim=" + this.fim + "]";
	}
}
