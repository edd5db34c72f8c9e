package serpro.receitanet;

/** Erro no acionamento do Receitanet pelo programa chamador. */
public final class ErroAcionamento extends ExcecaoReceitanet {

    /** Construtor com chave de mensagem. */
    public ErroAcionamento(final String chave) {
        super(chave);
    }

}
