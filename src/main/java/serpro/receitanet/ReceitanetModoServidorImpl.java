/*
 * Sends one legacy file given as bytes, from a process with no user interface. Progress display is
 * hidden and switched off for every send. The call checks its arguments, builds an ArquivoBytes,
 * checks the block and version flags, records the origin, loads the content and sets the server
 * for this thread. It then transmits through a Transmissor whose ContextoEnvioFixo carries the
 * client IP and network code. The first server reply and the file's receipt decide the Retorno,
 * and errors are logged and returned as failures.
 */
package serpro.receitanet;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import serpro.receitanet.gui.GerenciadorProgresso;

/** Implementação para modo servidor (sem interface). */
final class ReceitanetModoServidorImpl implements ReceitanetModoServidor {

    /** Ambiente. */
    private final Ambiente ambiente;
    /** Configuração para testes. */
    private ConfiguracaoTeste configuracao;

    /** Construtor. */
    public ReceitanetModoServidorImpl(final Ambiente ambiente) {
        if (ambiente == null) {
            throw new NullPointerException();
        }
        this.ambiente = ambiente;
        // Defaults match the embedded mode: validator on, signature required, real date.
        configuracao = new ConfiguracaoTeste();
        configuracao.ativarValidador();
        configuracao.obrigarAssinatura();
        configuracao.usarDataReal();
    }

    @Override
    public final Ambiente getAmbiente() {
        return this.ambiente;
    }

    /** Configura o nível e o handler de log. */
    @Override
    public final void configurarLog(final Level nivel, final Handler handler) {
        CaminhosReceitanet.exigirNaoNulo(nivel, "N\u00edvel de log n\u00e3o foi informado");
        CaminhosReceitanet.exigirNaoNulo(handler, "Handler de log n\u00e3o foi informado");
        LogReceitanet.SINGLETON.configurarNivel(nivel, handler);
    }

    @Override
    public final Retorno enviarArquivoLegado(final byte[] conteudo, final Origem origem, final String ipContribuinte, final int rede) {
        try {
            GerenciadorProgresso.ocultar();
            // This is a global override, so it also affects other threads that read this key.
            Mensagens.definir("gui.progresso.exibir", "false"); // nunca exibe progresso
            // Missing input is returned as a failure result rather than thrown. Zero-length
            // content counts as missing. rede is not checked.
            if ((conteudo == null) || (conteudo.length == 0)) {
                return Retorno.criarFalha("O conte\u00fado do arquivo a ser transmitido n\u00e3o foi informado.");
            }
            if (origem == null) {
                return Retorno.criarFalha("A origem da transmiss\u00e3o n\u00e3o foi informada.");
            }
            if (ipContribuinte == null) {
                return Retorno.criarFalha("O IP do contribuinte n\u00e3o foi informado.");
            }
            // prepara arquivo a partir do conteúdo
            final ArquivoBase arquivoBase = new ArquivoBytes(conteudo);
            // verifica bloqueios e versão
            if (arquivoBase.isBloqueadoJava()) {
                throw new ReceitanetException("controle.erro.bloqueio_java");
            }
            final boolean versaoDesenvolvimento = arquivoBase.isVersaoDesenvolvimento();
            if (this.ambiente.isProducao() && versaoDesenvolvimento) {
                throw new InvalidFileException("msg.erro.arquivo_invalido.versao_desenv").comNivelInfo();
            }
            // The origin code is set only for this thread, but the installation flag is set for
            // all threads.
            Mensagens.definirLocal("receitanet.origem", origem.getCodigo());
            Mensagens.definir("receitanet.origem.instalacao", "S");
            // Loads the content and checks the block flag again after loading.
            verificarArquivo(arquivoBase);
            // conserta locais de servidor
            Mensagens.definirLocal("transmissao.servidor", this.ambiente.getEnderecoServidor());
            Mensagens.definirLocal("transmissao.servidor.porta", this.ambiente.getPorta());
            // The fixed context makes transformarTexto return the client IP and transformarCodigo
            // return rede, and reports isTesteAtivo as false.
            final Transmissor transmissor = new Transmissor((ArquivoBytes) arquivoBase, new ContextoEnvioFixo(this.ambiente, this.configuracao, ipContribuinte, rede));
            transmissor.preparar();
            transmissor.transmitir();
            // interpreta retorno
            final List listaRespostas = transmissor.getRespostas();
            final Recibo recibo = arquivoBase.getRecibo();
            String resposta = "";
            // Only the first reply is used. An empty list leaves the text empty. A null first
            // reply is replaced by a silent-server message, whose wording depends on whether a
            // receipt exists.
            if (listaRespostas.size() > 0) {
                if ((resposta = (String) listaRespostas.get(0)) == null) {
                    if (recibo == null) {
                        resposta = Mensagens.obter("transmissao.erro.servidor_silencioso");
                    } else {
                        resposta = Mensagens.obter("transmissao.erro.servidor_silencioso_tem_recibo");
                    }
                }
            }
            // A missing receipt means failure. Otherwise the receipt's number and fine flag choose
            // the success kind.
            if (recibo == null) {
                return Retorno.criarFalha(resposta);
            } else if (recibo.isMulta()) {
                return Retorno.criarSucessoComMulta(arquivoBase.getRecibo().getNumero(), resposta);
            } else {
                return Retorno.criarSucessoSemMulta(arquivoBase.getRecibo().getNumero(), resposta);
            }
        } catch (ExcecaoReceitanet excecao) {
            LogReceitanet.SINGLETON.registrar(Level.SEVERE, "Exce\u00e7\u00e3o registrada.", excecao);
            return Retorno.criarFalha(excecao.getMessage());
        } catch (RuntimeException excecao) {
            LogReceitanet.SINGLETON.registrar(Level.SEVERE, "Exce\u00e7\u00e3o n\u00e3o checada inesperada.", excecao);
            return Retorno.criarFalha(Mensagens.obter("controle.erro.erro_interno"));
        }
    }

    /** Envia com código de rede 0. */
    @Override
    public final Retorno enviarArquivoLegado(final byte[] conteudo, final Origem origem, final String ipContribuinte) {
        // Delegates with network code 0.
        return enviarArquivoLegado(conteudo, origem, ipContribuinte, 0);
    }
    
    /** Verifica o conteúdo de um arquivo.  */
    private static void verificarArquivo(final ArquivoBase arquivoBase) {
        try {
            arquivoBase.prepararConteudo();
            if (arquivoBase.isBloqueadoJava()) {
                throw new ReceitanetException("controle.erro.bloqueio_java");
            }
        } catch (ExcecaoReceitanet excecao) {
            throw excecao;
        } catch (Exception excecao) {
            // Non-Receitanet exceptions are wrapped with code 0, so the caller's catch of
            // ExcecaoReceitanet handles them.
            throw new ExcecaoComCodigo(excecao, 0);
        }
    }

    @Override
    public final void configurarParaTeste(final ConfiguracaoTeste configuracao) {
        CaminhosReceitanet.exigirNaoNulo(configuracao, "Configura\u00e7\u00e3o de teste precisa ser informada.");
        // Test settings are refused in production. Otherwise the result of criarCopia replaces the
        // current configuration.
        if (this.ambiente.isProducao()) {
            throw new IllegalStateException("N\u00e3o \u00e9 permitido usar configura\u00e7\u00f5es de teste no ambiente de produ\u00e7\u00e3o.");
        }
        this.configuracao = configuracao.criarCopia();
    }

}
