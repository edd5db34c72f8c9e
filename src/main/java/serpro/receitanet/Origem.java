package serpro.receitanet;

/** Origem de uma transmissão em modo servidor. */
public enum Origem {

    /** Transmissão feita pela internet. */
    INTERNET("I"),
    /** Transmissão feita em um centro de atendimento. */
    ATENDIMENTO("A");

    private final String codigo;

    Origem(final String codigo) {
        this.codigo = codigo;
    }

    /** Código enviado ao servidor. */
    public String getCodigo() {
        return this.codigo;
    }

}
