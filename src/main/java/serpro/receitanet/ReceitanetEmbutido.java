package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;

/** Receitanet embutido no programa da declaração (com interface gráfica). */
public interface ReceitanetEmbutido {

    /** Ambiente de transmissão. */
    Ambiente getAmbiente();

    /** Configura o nível e o handler de log. */
    void configurarLog(Level nivel, Handler handler);

    /** Transmite um arquivo legado; empacotado, o conteúdo vai assinado. */
    Retorno enviarArquivoLegado(File arquivo, Window janela, boolean empacotado);

    /** Define a configuração de teste; não permitido em produção. */
    void configurarParaTeste(ConfiguracaoTeste configuracao);

    /** Transmite um arquivo do SPED. */
    Retorno enviarArquivoSped(ParametrosEnvio parametros);

    /** Transmite arquivos do SPED; retorna um Retorno para cada ParametrosEnvio. */
    Map enviarArquivosSped(List parametros);

}
