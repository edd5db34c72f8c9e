package serpro.receitanet;

/** Arquivo necessário ao Receitanet ausente, apagado ou ilegível. */
public final class ErroArquivoApagado extends ExcecaoReceitanet {

    /** Construtor com chave de mensagem. */
    public ErroArquivoApagado(final String chave) {
        super(chave);
    }

    /** Construtor com chave de mensagem e causa. */
    public ErroArquivoApagado(final String chave, final Throwable causa) {
        super(chave, causa);
    }

}
