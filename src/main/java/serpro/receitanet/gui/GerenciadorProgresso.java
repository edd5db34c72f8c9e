package serpro.receitanet.gui;

import java.awt.Window;

import serpro.receitanet.Mensagens;
import serpro.receitanet.Progresso;

/** Progresso do processo de transmissão como um todo: um só por aplicação. */
public final class GerenciadorProgresso {

    private static final GerenciadorProgresso INSTANCIA = new GerenciadorProgresso();

    /** Progresso exibido; nulo se não houver. */
    private Progresso progresso;

    private GerenciadorProgresso() {
    }

    public static GerenciadorProgresso getInstancia() {
        return INSTANCIA;
    }

    /** Exibe o progresso do processo sobre a janela, substituindo o anterior. */
    public synchronized void iniciar(final Window janela) {
        fechar();
        this.progresso = Progresso.criar(janela, Mensagens.obter("progresso.transmissao.titulo"));
        this.progresso.definirMensagem(Mensagens.obter("progresso.transmissao.mensagem"));
        this.progresso.start();
    }

    /** Fecha o progresso do processo, se houver. */
    public static void ocultar() {
        INSTANCIA.fechar();
    }

    /** Indica se o usuário cancelou o progresso exibido. */
    public static boolean foiCancelado() {
        synchronized (INSTANCIA) {
            return INSTANCIA.progresso != null && INSTANCIA.progresso.foiCancelado();
        }
    }

    private synchronized void fechar() {
        if (this.progresso != null) {
            this.progresso.fechar();
            this.progresso = null;
        }
    }

}
