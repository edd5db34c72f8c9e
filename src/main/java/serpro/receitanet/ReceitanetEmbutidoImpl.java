/*
 * Sends files to the server of one fixed environment from inside a local Java process: either one
 * legacy file with an optional window and signer, or a batch of SPED files built from send
 * parameters. Each path validates and prepares the files, writes the server address and port as
 * thread-local messages, runs a Transmissor under a ContextoTeste, and maps each File to a Retorno
 * built from its receipt and server reply. The test configuration starts with validator, mandatory
 * signature and real date turned on, and can only be replaced outside production. Errors raised
 * while sending are logged through the LogReceitanet singleton and turned into failure results.
 */
package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import serpro.receitanet.gui.GerenciadorProgresso;

/** Implementação para modo embutido no Java (local). */
final class ReceitanetEmbutidoImpl implements ReceitanetEmbutido {

    /** Ambiente. */
    private final Ambiente ambiente;
    /** Configuração para testes. */
    private ConfiguracaoTeste configuracao;

    /** Construtor. */
    ReceitanetEmbutidoImpl(final Ambiente ambiente) {
        // A null environment is rejected at once, since every send reads its address, port, name
        // and production flag.
        if (ambiente == null) {
            throw new NullPointerException();
        }
        this.ambiente = ambiente;
        // Default settings are validator active, signature required and real date.
        // configurarParaTeste may replace them, but never in production.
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
        // Checked here as well because configurarNivel returns early without checking when the log
        // singleton is inactive.
        CaminhosReceitanet.exigirNaoNulo(nivel, "N\u00edvel de log n\u00e3o foi informado");
        CaminhosReceitanet.exigirNaoNulo(handler, "Handler de log n\u00e3o foi informado");
        LogReceitanet.SINGLETON.configurarNivel(nivel, handler);
    }

    @Override
    public final Retorno enviarArquivoLegado(final File arquivo, final Window janela, final boolean empacotado) {
        try {
            if (arquivo == null) {
                throw new ErroAcionamento("Arquivo n\u00e3o informado.");
            }
            // prepara arquivo legado
            final ArquivoBase arquivoBase = new ArquivoLegado(arquivo, janela, FabricaJanela.criar(janela));
            // verifica bloqueios e versão
            if (arquivoBase.isBloqueadoJava()) {
                // This check runs before content is loaded. prepararEnvio repeats it after
                // prepararConteudo.
                throw new ReceitanetException("controle.erro.bloqueio_java");
            }
            validarVersao(arquivoBase);
            // Both branches run prepararEnvio. Only the packaged branch registers an Assinador as
            // callback, after preparation and before transmission.
            if (empacotado) {
                // define o assinador e transmite
                prepararEnvio(arquivoBase);
                arquivoBase.definirCallback(new Assinador(janela));
                return transmitirUnico(arquivoBase);
            } else {
                // transmite sem assinador
                prepararEnvio(arquivoBase);
                return transmitirUnico(arquivoBase);
            }
        } catch (ExcecaoReceitanet excecao) {
            LogReceitanet.SINGLETON.registrar(Level.SEVERE, "Exce\u00e7\u00e3o registrada.", excecao);
            // getMessage prefixes the not-transmitted warning unless the text starts with '$', in
            // which case the '$' is dropped.
            return Retorno.criarFalha(excecao.getMessage());
        } catch (RuntimeException excecao) {
            LogReceitanet.SINGLETON.registrar(Level.SEVERE, "Exce\u00e7\u00e3o n\u00e3o checada inesperada.", excecao);
            // Any other runtime error reaches the user only as the generic internal-error message,
            // while the full exception goes to the log.
            return Retorno.criarFalha(Mensagens.obter("controle.erro.erro_interno"));
        }
    }

    /** Valida versão de um arquivo. */
    private void validarVersao(final ArquivoBase arquivo) {
        final boolean versaoDesenvolvimento = arquivo.isVersaoDesenvolvimento();
        // Development builds are refused only in production. The error is marked INFO level.
        if (this.ambiente.isProducao() && versaoDesenvolvimento) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.versao_desenv").comNivelInfo();
        }
    }

    /** Transmite um único arquivo. */
    private Retorno transmitirUnico(final ArquivoBase arquivo) {
        // The server location must be in this thread's messages before transmitArquivos builds the
        // Transmissor.
        configurarServidor();
        final List arquivos = Collections.singletonList(arquivo);
        final Map respostas = transmitirArquivos(arquivos);
        final Map retornos = montarRetornos(arquivos, respostas);
        // One file in gives one entry out, because montarRetornos puts exactly one entry per file.
        assert retornos.size() == 1;
        return (Retorno) retornos.values().iterator().next();
    }

    /** Transmite uma lista de arquivos. */
    private Map transmitirLote(final ArrayList arquivos) {
        // In enviarArquivosSped each file has already gone through prepararEnvio once; this loop
        // runs it again. Any failure stops the whole batch before the server is configured.
        for (Iterator i = arquivos.iterator(); i.hasNext(); ) {
            final ArquivoBase atual = (ArquivoBase) i.next();
            prepararEnvio(atual);
        }
        configurarServidor();
        final Map respostas = transmitirArquivos(arquivos);
        return montarRetornos(arquivos, respostas);
    }

    /** Configura localizações do servidor conforme ambiente. */
    private void configurarServidor() {
        // These are thread-local overrides, so they affect only the sending thread. The plain and
        // SPED keys get the same address and port.
        Mensagens.definirLocal("transmissao.servidor", this.ambiente.getEnderecoServidor());
        Mensagens.definirLocal("transmissao.servidor.porta", this.ambiente.getPorta());
        Mensagens.definirLocal("transmissao.sped.servidor", this.ambiente.getEnderecoServidor());
        Mensagens.definirLocal("transmissao.sped.servidor.porta", this.ambiente.getPorta());
    }

    /** Prepara um arquivo para envio, verificando bloqueio bem como obtendo conteúdo, tipo e versão. */
    private void prepararEnvio(final ArquivoBase arquivo) {
        try {
            validarArquivo(arquivo.getArquivo());
            arquivo.prepararConteudo();
            if (arquivo.isBloqueadoJava()) {
                throw new ReceitanetException("controle.erro.bloqueio_java");
            }
            validarVersao(arquivo);
        } catch (ExcecaoReceitanet excecao) {
            throw excecao;
        } catch (Exception excecao) {
            // ExcecaoReceitanet passes through unchanged, keeping its message and level. Any other
            // exception is wrapped with code 0.
            throw new ExcecaoComCodigo(excecao, 0);
        }
    }

    /** Valida estado básico de um arquivo. */
    private static void validarArquivo(final File arquivo) {
        // A null file and a missing file share one message key. A zero-length file is reported as
        // corrupted.
        if (arquivo == null) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_inexistente");
        }
        if (!arquivo.exists()) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_inexistente");
        }
        if (arquivo.isDirectory()) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_diretorio");
        }
        if (arquivo.length() == 0) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
        }
    }

    /** Transmite os arquivos.
     * Retorna as respostas para o usuário, indexadas pelo arquivo (File) de cada um.
     */
    private Map transmitirArquivos(final List arquivos) {
        // An empty list is rejected because the confirmation window is taken from the first file.
        if (arquivos.isEmpty()) {
            throw new IllegalArgumentException("Lista de arquivos vazia.");
        }
        final ContextoTeste contexto = new ContextoTeste(this.ambiente, this.configuracao);
        CertificateLoader.setTrustSettings(contexto);
        final Transmissor transmissor = new Transmissor(arquivos, contexto);
        transmissor.preparar();
        // build.nome is a global override rather than a thread-local one, so it stays set for all
        // threads after this call.
        Mensagens.definir("build.nome", this.ambiente.getNome());
        if (this.ambiente.isProducao()) {
            // transmissão de produção não requer confirmação do usuário
        } else if (!ControleReceitanet.confirmarTransmissao(((ArquivoBase) arquivos.iterator().next()).getJanela())) {
            throw new CancelamentoProcessamento("cancelamento.transmissao");
        }
        transmissor.transmitir();

        final List listaRespostas = transmissor.getRespostas();
        final Map respostas = new HashMap();
        // Replies are matched to files by position, and files beyond the reply list get an empty
        // string. Example: three files and one reply give the reply to file 0 and empty text to
        // files 1 and 2. Files with the same File key keep only the last reply.
        for (int i = 0; i < arquivos.size(); i++) {
            final ArquivoBase arquivo = (ArquivoBase) arquivos.get(i);
            String resposta;
            if (listaRespostas.size() > i) {
                resposta = (String) listaRespostas.get(i);
            } else {
                resposta = "";
            }
            respostas.put(arquivo.getArquivo(), resposta);
        }
        return respostas;
    }

    /** Converte uma lista de respostas para uma lista de retornos, conforme o recibo associado a cada arquivo transmitido. */
    private static Map montarRetornos(final List arquivos, final Map respostas) {
        final Map mapaRetornos = new HashMap();
        for (Iterator i = arquivos.iterator(); i.hasNext(); ) {
            final ArquivoBase atual = (ArquivoBase) i.next();
            final String resposta = (String) respostas.get(atual.getArquivo());
            final Recibo recibo;
            Retorno retorno;
            if ((recibo = atual.getRecibo()) == null) {
                // Without a receipt the file failed, and the server reply becomes the failure
                // message.
                retorno = Retorno.criarFalha(resposta);
            } else {
                try {
                    recibo.gravar();
                } catch (ReceitanetIOException excecao) {
                    // If the receipt cannot be written, only this file becomes a failure with the
                    // receipt-write message. The loop moves on to the next file.
                    LogReceitanet.SINGLETON.registrar(Level.SEVERE, "Erro ao gravar recibo.", excecao);
                    mapaRetornos.put(atual.getArquivo(), Retorno.criarFalha(Mensagens.obter("msg.erro.gravacao_recibo")));
                    continue;
                }
                // A written receipt gives a success carrying its number, marked with or without
                // fine according to the receipt.
                if (recibo.isMulta()) {
                    retorno = Retorno.criarSucessoComMulta(atual.getRecibo().getNumero(), resposta);
                } else {
                    retorno = Retorno.criarSucessoSemMulta(atual.getRecibo().getNumero(), resposta);
                }
            }
            mapaRetornos.put(atual.getArquivo(), retorno);
        }
        return mapaRetornos;
    }

    @Override
    public final void configurarParaTeste(final ConfiguracaoTeste configuracao) {
        CaminhosReceitanet.exigirNaoNulo(configuracao, "Configura\u00e7\u00e3o de teste precisa ser informada.");
        // Test settings are refused in production. Otherwise the result of criarCopia is stored
        // and used by later sends.
        if (this.ambiente.isProducao()) {
            throw new IllegalStateException("N\u00e3o \u00e9 permitido usar configura\u00e7\u00f5es de teste no ambiente de produ\u00e7\u00e3o.");
        }
        this.configuracao = configuracao.criarCopia();
    }

    /** Este método delega para enviarArquivosSped(). */
    @Override
    public final Retorno enviarArquivoSped(final ParametrosEnvio parametros) {
        // Wraps the single parameter set in a one-element list and returns the only value of the
        // resulting map.
        final Map mapa = enviarArquivosSped(Collections.singletonList(parametros));
        assert mapa.size() == 1;
        return (Retorno) mapa.values().iterator().next();
    }

    @Override
    public final Map enviarArquivosSped(final List parametros) {
        // Null and empty lists are thrown before the try, so they reach the caller instead of
        // becoming failure results.
        if (parametros == null) {
            throw new NullPointerException();
        }
        if (parametros.isEmpty()) {
            throw new IllegalArgumentException("Lista de par\u00e2metros vazia.");
        }
        try {
            final ArrayList arquivos = new ArrayList();
            Window ultimaJanela = null;
            for (Iterator i = parametros.iterator(); i.hasNext(); ) {
                final ArquivoBase atual = new ArquivoSped((ParametrosEnvio) i.next());
                prepararEnvio(atual);
                arquivos.add(atual);
                // Each parameter becomes an ArquivoSped that is prepared at once. The last one's
                // window starts the progress manager.
                ultimaJanela = atual.getJanela();
            }
            GerenciadorProgresso.getInstancia().iniciar(ultimaJanela);
            final Map retornos = transmitirLote(arquivos);
            final Map resposta = new HashMap();
            // monta resultado conforme parâmetros e correspondências registradas
            for (Iterator e = parametros.iterator(); e.hasNext(); ) {
                final ParametrosEnvio atual = (ParametrosEnvio) e.next();
                // Results are looked up by each parameter's File, so two parameters naming the
                // same file receive the same Retorno.
                resposta.put(atual, retornos.get(atual.getArquivo()));
            }
            return resposta;
        } catch (Exception excecao) { // reporta o erro e monta retorno de falha
            LogReceitanet.SINGLETON.registrar(Level.SEVERE, "Erro ao enviar arquivos SPED.", excecao);
            final Map retornos = new HashMap();
            // insere erro para cada parâmetro
            for (Iterator e = parametros.iterator(); e.hasNext(); ) {
                final ParametrosEnvio atual = (ParametrosEnvio) e.next();
                retornos.put(atual, Retorno.criarFalha(excecao.getMessage()));
            }
            return retornos;
        }
    }

}
