package serpro.receitanet;

import java.util.logging.Handler;
import java.util.logging.Level;

/** Receitanet em modo servidor (sem interface gráfica). */
public interface ReceitanetModoServidor {

    /** Ambiente de transmissão. */
    Ambiente getAmbiente();

    /** Configura o nível e o handler de log. */
    void configurarLog(Level nivel, Handler handler);

    /** Transmite o conteúdo de um arquivo legado, informando o código da rede do contribuinte. */
    Retorno enviarArquivoLegado(byte[] conteudo, Origem origem, String ipContribuinte, int rede);

    /** Transmite o conteúdo de um arquivo legado. */
    Retorno enviarArquivoLegado(byte[] conteudo, Origem origem, String ipContribuinte);

    /** Define a configuração de teste; não permitido em produção. */
    void configurarParaTeste(ConfiguracaoTeste configuracao);

}
