package serpro.receitanet;

/** Erro durante a transmissão. */
public final class TransmissionException extends ExcecaoReceitanet {

    /** Construtor com chave de mensagem e causa. */
    public TransmissionException(final String chave, final Throwable causa) {
        super(chave, causa);
    }

}
