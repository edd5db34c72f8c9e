package serpro.receitanet;

/** Contexto de envio em ambiente de teste. */
final class ContextoTeste implements ContextoEnvio {

    /** Ambiente de transmissão. */
    private Ambiente ambiente;
    /** Configuração para testes. */
    private ConfiguracaoTeste configuracao;

    /**
     * Construtor.
     * Throws NullPointerException parâmetros obrigatórios não informados.
     */
    public ContextoTeste(final Ambiente ambiente, final ConfiguracaoTeste configuracao) {
        // Both checks run before any field is set, so a context is never built with a missing
        // value.
        CaminhosReceitanet.exigirNaoNulo(ambiente, "Ambiente n\u00e3o informado");
        CaminhosReceitanet.exigirNaoNulo(configuracao, "Configura\u00e7\u00e3o de teste n\u00e3o informada");
        this.ambiente = ambiente;
        this.configuracao = configuracao;
    }

    @Override
    public final Ambiente getAmbiente() {
        return this.ambiente;
    }

    @Override
    public final ConfiguracaoTeste getConfiguracao() {
        return this.configuracao;
    }

    /** Texto informado não é alterado. */
    @Override
    public final String transformarTexto(final String textoOriginal) {
        // The text passes through unchanged. ContextoEnvioFixo replaces it instead.
        return textoOriginal;
    }

    /** Código informado não é alterado. */
    @Override
    public final int transformarCodigo(final int codigoOriginal) {
        return codigoOriginal;
    }

    @Override
    public final boolean isTesteAtivo() {
        // Always reports test mode. ReceitanetEmbutidoImpl creates this context for every
        // transmission, whatever the environment.
        return true;
    }

    /** A verificação do certificado do servidor está sempre ligada. */
    @Override
    public final boolean isVerificarCertificado() {
        return true;
    }

}
