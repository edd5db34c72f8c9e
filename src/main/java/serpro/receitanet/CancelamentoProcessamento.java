package serpro.receitanet;

/** Processamento cancelado pelo usuário. */
public final class CancelamentoProcessamento extends ExcecaoReceitanet {

    /** Construtor com chave de mensagem. */
    public CancelamentoProcessamento(final String chave) {
        super(chave);
    }

}
