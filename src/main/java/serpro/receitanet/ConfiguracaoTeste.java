package serpro.receitanet;

/** Configuração das verificações do servidor em ambientes de teste; tudo desligado ao criar. */
public final class ConfiguracaoTeste {

    private boolean validador;
    private boolean assinatura;
    private boolean dataReal;

    /** Liga a validação do conteúdo contra o digest e o hash enviados. */
    public void ativarValidador() {
        this.validador = true;
    }

    /** Liga a verificação da assinatura de arquivos assinados. */
    public void obrigarAssinatura() {
        this.assinatura = true;
    }

    /** Faz a regra da multa usar a data de hoje. */
    public void usarDataReal() {
        this.dataReal = true;
    }

    /** Cria uma cópia desta configuração. */
    public ConfiguracaoTeste criarCopia() {
        final ConfiguracaoTeste copia = new ConfiguracaoTeste();
        copia.validador = this.validador;
        copia.assinatura = this.assinatura;
        copia.dataReal = this.dataReal;
        return copia;
    }

    public boolean isValidadorAtivo() {
        return this.validador;
    }

    public boolean isAssinaturaObrigatoria() {
        return this.assinatura;
    }

    public boolean isDataReal() {
        return this.dataReal;
    }

}
