package serpro.receitanet;

/** Tipo do número de identificação do contribuinte. */
public enum TipoNI {

    CPF("CPF"),
    CNPJ("CNPJ");

    private final String nome;

    TipoNI(final String nome) {
        this.nome = nome;
    }

    /** Nome do tipo, como enviado ao servidor. */
    public String getNome() {
        return this.nome;
    }

    /** Obtém o tipo pelo nome; nulo se desconhecido. */
    public static TipoNI get(final String nome) {
        for (final TipoNI tipo : values()) {
            if (tipo.nome.equals(nome)) {
                return tipo;
            }
        }
        return null;
    }

}
