package serpro.receitanet;

/** Contexto de envio com texto e código fixos. */
final class ContextoEnvioFixo implements ContextoEnvio {

    private Ambiente ambiente;
    private ConfiguracaoTeste configuracao;
    private String texto;
    private int codigo;

    /**
     * Only ambiente and configuracao are required. texto and codigo are not checked, so texto may
     * be null.
     */
    public ContextoEnvioFixo(final Ambiente ambiente, final ConfiguracaoTeste configuracao, final String texto, final int codigo) {
        CaminhosReceitanet.exigirNaoNulo(ambiente, "Ambiente n\u00e3o informado");
        CaminhosReceitanet.exigirNaoNulo(configuracao, "Configura\u00e7\u00e3o de teste n\u00e3o informada");
        this.ambiente = ambiente;
        this.configuracao = configuracao;
        this.texto = texto;
        this.codigo = codigo;
    }

    @Override
    public final Ambiente getAmbiente() {
        return this.ambiente;
    }

    @Override
    public final ConfiguracaoTeste getConfiguracao() {
        return this.configuracao;
    }

    /** Retorna o texto definido no construtor. */
    @Override
    public final String transformarTexto(final String textoOriginal) {
        // The original text is ignored. The server-mode sender passes the contributor IP here.
        return this.texto;
    }

    /** Retorna o código definido no construtor. */
    @Override
    public final int transformarCodigo(final int codigoOriginal) {
        // The original code is ignored. The server-mode sender passes the network code here, 0 by
        // default.
        return this.codigo;
    }

    @Override
    public final boolean isTesteAtivo() {
        // Reports test mode as off, unlike ContextoTeste.
        return false;
    }

    /** A verificação do certificado do servidor está sempre ligada. */
    @Override
    public final boolean isVerificarCertificado() {
        return true;
    }

}
