package serpro.receitanet;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import jsignnet.aplicacao.IndicadorProgresso;
import serpro.receitanet.gui.UtilJanela;

/**
 * Janela de progresso de uma operação demorada, com botão de cancelamento.
 * Só aparece se "gui.progresso.exibir" for verdadeiro e houver tela; é exibida em start()
 * ou na primeira atualização. Pode ser usada de qualquer thread.
 */
public final class Progresso implements IndicadorProgresso {

    /** Divisões da barra. */
    private static final int ESCALA = 1000;

    /** Indica se a janela é exibida. */
    private final boolean exibir;
    /** Indica se o usuário cancelou. */
    private volatile boolean cancelado;
    /** Indica se a janela já foi exibida. */
    private boolean iniciado;
    private long minimo;
    private long maximo;
    /** Último valor da barra. */
    private int valor = -1;
    /** Componentes, usados só na thread de eventos. */
    private JDialog dialogo;
    private JLabel mensagem;
    private JProgressBar barra;

    private Progresso(final Window janela, final String titulo) {
        this.exibir = Mensagens.getBooleano("gui.progresso.exibir") && !GraphicsEnvironment.isHeadless();
        naTela(() -> {
            this.dialogo = new JDialog(janela, titulo);
            this.dialogo.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            this.mensagem = new JLabel(" ");
            this.barra = new JProgressBar(0, ESCALA);
            this.barra.setIndeterminate(true);
            final JButton cancelar = new JButton(Mensagens.obter("progresso.cancelar"));
            cancelar.addActionListener(evento -> {
                this.cancelado = true;
                cancelar.setEnabled(false);
            });
            final JPanel painel = new JPanel(new BorderLayout(10, 10));
            painel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            painel.add(this.mensagem, BorderLayout.NORTH);
            painel.add(this.barra, BorderLayout.CENTER);
            final JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            botoes.add(cancelar);
            painel.add(botoes, BorderLayout.SOUTH);
            this.dialogo.add(painel);
        });
    }

    /** Cria o progresso com o título padrão. */
    public static Progresso criar(final Window janela) {
        return new Progresso(janela, Mensagens.obter("progresso.titulo"));
    }

    /** Cria o progresso com o título informado. */
    public static Progresso criar(final Window janela, final String titulo) {
        return new Progresso(janela, titulo);
    }

    public void definirTitulo(final String titulo) {
        naTela(() -> this.dialogo.setTitle(titulo));
    }

    public void definirMensagem(final String texto) {
        naTela(() -> this.mensagem.setText(texto));
    }

    public void setMinimo(final long minimo) {
        this.minimo = minimo;
    }

    public void setMaximo(final long maximo) {
        this.maximo = maximo;
    }

    /** Exibe a janela. */
    public void start() {
        this.iniciado = true;
        naTela(() -> {
            UtilJanela.preparar(this.dialogo);
            this.dialogo.setVisible(true);
        });
    }

    /** Avança a barra conforme a faixa entre mínimo e máximo; sem faixa, a barra fica indeterminada. */
    @Override
    public void atualizar(final long processados) {
        if (!this.iniciado) {
            start();
        }
        if (this.maximo > this.minimo) {
            final int atual = (int) (Math.min(processados - this.minimo, this.maximo - this.minimo) * ESCALA / (this.maximo - this.minimo));
            if (atual != this.valor) {
                this.valor = atual;
                naTela(() -> {
                    this.barra.setIndeterminate(false);
                    this.barra.setValue(atual);
                });
            }
        }
    }

    @Override
    public boolean foiCancelado() {
        return this.cancelado;
    }

    /** Fecha a janela. */
    public void fechar() {
        naTela(() -> this.dialogo.dispose());
    }

    /** Executa a ação na thread de eventos, se a janela for exibida. */
    private void naTela(final Runnable acao) {
        if (!this.exibir) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            acao.run();
        } else {
            SwingUtilities.invokeLater(acao);
        }
    }

}
