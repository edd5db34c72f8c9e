package serpro.receitanet;

/** Erro que impede o uso do Receitanet. */
public final class ReceitanetException extends ExcecaoReceitanet {

    /** Construtor com chave de mensagem. */
    public ReceitanetException(final String chave) {
        super(chave);
    }

}
