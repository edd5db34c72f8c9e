package serpro.receitanet;

/** Exceção com código que encapsula outra exceção. */
public final class ExcecaoComCodigo extends ExcecaoReceitanet {

    /** Construtor. */
    public ExcecaoComCodigo(final Exception causa, final int codigo) {
        // The message becomes the cause's toString(). The code is set after super returns.
        super(causa);
        comCodigo(codigo);
    }

}
