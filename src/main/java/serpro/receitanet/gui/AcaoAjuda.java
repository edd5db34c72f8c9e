/*
 * Swing action that, when fired, loads the help page at the URL resolved for its key into a
 * read-only editor pane and shows it in a dialog titled from the messages. The dialog's owner is
 * the window given at construction, or else the window holding the component that fired the event.
 * A single flag picks document-modal or modeless. If the page cannot be loaded, a warning is
 * logged and an error box is shown over the same owner.
 */
package serpro.receitanet.gui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import serpro.receitanet.CaminhosReceitanet;
import serpro.receitanet.LogReceitanet;
import serpro.receitanet.Mensagens;

/** Ação que abre a página de ajuda indicada por uma chave (veja CaminhosReceitanet.getUrlRecurso). */
public final class AcaoAjuda extends AbstractAction {

    /** Chave do caminho da página. */
    private final String chave;
    /** Dona da janela de ajuda; nula para a janela de quem acionou. */
    private final Window janela;
    /** Indica se a janela de ajuda é modal. */
    private final boolean modal;

    public AcaoAjuda(final String chave, final Window janela, final boolean modal) {
        super(Mensagens.obter("ajuda.titulo"));
        this.chave = chave;
        this.janela = janela;
        this.modal = modal;
    }

    @Override
    public void actionPerformed(final ActionEvent evento) {
        // With no window given, the event source must be a Component so its ancestor window can be
        // looked up.
        final Window dono = this.janela != null ? this.janela : SwingUtilities.getWindowAncestor((Component) evento.getSource());
        try {
            final JEditorPane pagina = new JEditorPane(CaminhosReceitanet.getUrlRecurso(this.chave));
            pagina.setEditable(false);
            final JScrollPane rolagem = new JScrollPane(pagina);
            rolagem.setPreferredSize(new Dimension(500, 400));
            // DOCUMENT_MODAL blocks only windows sharing the owner's top-level hierarchy, leaving
            // other top-level windows usable.
            final JDialog dialogo = new JDialog(dono, Mensagens.obter("ajuda.titulo"),
                    this.modal ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.MODELESS);
            dialogo.add(rolagem);
            // Runs after the scroll pane is added, so pack sizes the dialog to the preferred
            // 500x400 content before centering it.
            UtilJanela.preparar(dialogo);
            dialogo.setVisible(true);
        } catch (IOException excecao) {
            LogReceitanet.SINGLETON.registrarAviso("P\u00e1gina de ajuda indispon\u00edvel.", excecao);
            JOptionPane.showMessageDialog(dono, Mensagens.obter("ajuda.erro.indisponivel"), Mensagens.obter("ajuda.titulo"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

}
