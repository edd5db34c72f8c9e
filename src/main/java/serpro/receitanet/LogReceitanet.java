package serpro.receitanet;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Gerencia o logger do receitanet. */
public enum LogReceitanet {

    /** Singleton. */
    SINGLETON;

    /**
     * Same logger name as ExcecaoReceitanet.registrarLog, so both write to one logger.
     */
    private Logger logger = Logger.getLogger("serpro.receitanet");
    private boolean ativo;

    /** Construtor. */
    private LogReceitanet() {
        // ativo must be true before the call below, because configurarNivel returns early
        // otherwise. The logger starts at level OFF with a silent handler.
        this.ativo = true;
        // desabilita console inicialmente
        configurarNivel(Level.OFF, new HandlerSilencioso());
    }

    /** Iniciar log em um arquivo simples.
     * O nome é obtido da chave "receitanet.config.logFile".
     * O diretório de config. é obtido da chave "receitanet.config.dir".
     */
    final void iniciarArquivoLog() {
        if (!this.ativo) {
            return;
        }
        // Raises the level to INFO. The file handler is added next to the existing handlers, not
        // in place of them. Each call adds another one.
        synchronized (logger) {
            final File arquivoLog = new File(CaminhosReceitanet.getDiretorioConfig(), Mensagens.obter("receitanet.config.logFile"));
            logger.setLevel(Level.INFO);
            try {
                // FileHandler treats the path as a pattern. If it fails, the logger stays at INFO
                // with its previous handlers.
                final FileHandler handler = new FileHandler(arquivoLog.getAbsolutePath());
                logger.addHandler(handler);
            } catch (IOException e) {
                System.err.println("Log desabilitado.");
                e.printStackTrace();
            }
        }
    }

    /** Configura o nível de log do Receitanet. */
    final void configurarNivel(final Level nivel, final Handler handler) {
        if (!this.ativo) {
            return;
        }
        // Checked only after the ativo test, so nulls pass silently while logging is inactive.
        CaminhosReceitanet.exigirNaoNulo(nivel, "N\u00edvel de log n\u00e3o foi informado");
        CaminhosReceitanet.exigirNaoNulo(handler, "Handler de log n\u00e3o foi informado");
        synchronized (logger) {
            logger.setLevel(nivel);
            // Old handlers are removed first, so only the given handler remains on this logger.
            // Records still propagate to parent handlers.
            removerHandlers();
            logger.addHandler(handler);
        }
    }

    /** Remove todos os handlers do logger. */
    private void removerHandlers() {
        synchronized (logger) {
            // Loops over the returned array, so removing handlers does not disturb the iteration.
            for (Handler handler : logger.getHandlers()) {
                logger.removeHandler(handler);
            }
        }
    }

    /** Gera uma entrada de log. */
    public final void registrar(final Level nivel, final String mensagem, final Throwable excecao) {
        synchronized (logger) {
            logger.log(nivel, mensagem, excecao);
            // An ExcecaoReceitanet gets a second record that carries its detail and its cause's
            // stack trace.
            if (excecao instanceof ExcecaoReceitanet) {
                ((ExcecaoReceitanet) excecao).registrarEm(logger);
            }
        }
    }

    /** Gera uma entrada de log. */
    public final void registrarErro(final String mensagem) {
        synchronized (logger) {
            logger.severe(mensagem);
        }
    }

    /** Gera uma entrada de log. */
    public final void registrarAviso(final String mensagem, final IOException excecao) {
        synchronized (logger) {
            logger.log(Level.WARNING, mensagem, excecao);
        }
    }

    /** Gera uma entrada de log. */
    public final void registrarInfo(final String mensagem) {
        synchronized (logger) {
            logger.info(mensagem);
        }
    }

    public final Logger getLogger() {
        return this.logger;
    }

}
