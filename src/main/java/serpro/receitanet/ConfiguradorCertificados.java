package serpro.receitanet;

import java.io.File;

import jsignnet.gui.Configurador;

/** Configurações do diálogo de certificados: os arquivos do usuário ficam em "certificados" no diretório de configurações. */
final class ConfiguradorCertificados implements Configurador {

    /** Obtém as configurações. */
    static ConfiguradorCertificados obter() {
        return new ConfiguradorCertificados();
    }

    @Override
    public File getDiretorioCertificados() {
        return new File(CaminhosReceitanet.getDiretorioConfig(), "certificados");
    }

}
