package serpro.receitanet;

/** Contexto de um envio: ambiente, configuração de teste e transformações dos dados do contribuinte. */
interface ContextoEnvio {

    /** Ambiente de transmissão. */
    Ambiente getAmbiente();

    /** Configuração para testes. */
    ConfiguracaoTeste getConfiguracao();

    /** Transforma o texto (IP do contribuinte) a ser enviado. */
    String transformarTexto(String textoOriginal);

    /** Transforma o código (rede do contribuinte) a ser enviado. */
    int transformarCodigo(int codigoOriginal);

    /** Indica se a configuração de teste deve ser enviada ao servidor. */
    boolean isTesteAtivo();

    /** Indica se o certificado do servidor deve ser verificado. */
    boolean isVerificarCertificado();

}
