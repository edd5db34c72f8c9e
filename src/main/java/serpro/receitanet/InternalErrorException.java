package serpro.receitanet;

/** Erro interno do Receitanet. */
public final class InternalErrorException extends ExcecaoReceitanet {

    /** Construtor com chave de mensagem. */
    public InternalErrorException(final String chave) {
        super(chave);
    }

    /** Construtor com chave de mensagem e causa. */
    public InternalErrorException(final String chave, final Throwable causa) {
        super(chave, causa);
    }

    /** Construtor com causa. */
    public InternalErrorException(final Throwable causa) {
        super(causa);
    }

}
