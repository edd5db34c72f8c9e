/*
 * Holds the outcome of a transmission as immutable fields, created only through three static
 * factories that fix the valid combinations of success, fine and receipt; toString joins them into
 * one line of text.
 */
package serpro.receitanet;

/** Resultado de uma transmissão: sucesso (com recibo, com ou sem multa) ou falha, com a mensagem. */
public final class Retorno {

    private final boolean sucesso;
    /**
     * Only criarSucessoComMulta sets this true, so a failure never reports a fine.
     */
    private final boolean multa;
    /**
     * Null on every failure built by criarFalha.
     */
    private final String numeroRecibo;
    private final String mensagem;

    private Retorno(final boolean sucesso, final boolean multa, final String numeroRecibo, final String mensagem) {
        this.sucesso = sucesso;
        this.multa = multa;
        this.numeroRecibo = numeroRecibo;
        this.mensagem = mensagem;
    }

    /** Transmissão não realizada. */
    public static Retorno criarFalha(final String mensagem) {
        return new Retorno(false, false, null, mensagem);
    }

    /** Transmissão aceita, sujeita a multa por atraso. */
    public static Retorno criarSucessoComMulta(final String numeroRecibo, final String mensagem) {
        return new Retorno(true, true, numeroRecibo, mensagem);
    }

    /** Transmissão aceita, sem multa. */
    public static Retorno criarSucessoSemMulta(final String numeroRecibo, final String mensagem) {
        return new Retorno(true, false, numeroRecibo, mensagem);
    }

    public boolean isSucesso() {
        return this.sucesso;
    }

    public boolean isMulta() {
        return this.multa;
    }

    public String getNumeroRecibo() {
        return this.numeroRecibo;
    }

    public String getMensagem() {
        return this.mensagem;
    }

    @Override
    public String toString() {
        // For example, success with a fine, receipt "123" and message "ok" gives "Sucesso com
        // multa, recibo 123: ok", while a failure gives "Falha: " followed by the message.
        return (this.sucesso ? "Sucesso" + (this.multa ? " com multa" : " sem multa") + ", recibo " + this.numeroRecibo : "Falha")
                + ": " + this.mensagem;
    }

}
