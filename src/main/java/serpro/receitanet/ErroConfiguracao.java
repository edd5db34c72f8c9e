package serpro.receitanet;

/** Erro nas configurações do Receitanet. */
public final class ErroConfiguracao extends ExcecaoReceitanet {

    /** Construtor. */
    public ErroConfiguracao() {
        super("erro.configuracao");
    }

}
