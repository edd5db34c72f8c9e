// Substituto da biblioteca jsignnet (do fabricante), escrito a partir dos chamadores deste projeto.
package jsignnet.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;

/**
 * Diálogo modal em que o usuário escolhe um certificado e digita a senha.
 * Lista os arquivos PKCS#12 (.p12/.pfx) do diretório que o configurador indica; cada arquivo
 * traz um certificado, que só pode ser lido com a senha.
 */
public class DialogoCertificados extends JDialog {

    /** Nomes dos arquivos de certificado. */
    private final JList<String> lista = new JList<>();
    private final JPasswordField senha = new JPasswordField(20);
    private final JButton ok = new JButton("OK");
    private final JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private Logger logger = Logger.getLogger("jsignnet");
    /** Diretório dos arquivos listados. */
    private File diretorio;
    /** Certificado desbloqueado pelo usuário; nulo se cancelou. */
    private X509CertificadoWrapper selecionado;

    /** Diálogo sobre outro diálogo. */
    public DialogoCertificados(final JDialog dono) {
        this((Window) dono);
    }

    /** Diálogo sobre uma janela principal, que pode ser nula. */
    public DialogoCertificados(final JFrame dono) {
        this((Window) dono);
    }

    private DialogoCertificados(final Window dono) {
        super(dono, "Certificados digitais", Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        final JPanel campos = new JPanel(new BorderLayout(5, 5));
        campos.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        campos.add(new JLabel("Escolha o certificado e digite a senha:"), BorderLayout.NORTH);
        campos.add(new JScrollPane(this.lista), BorderLayout.CENTER);
        final JPanel linhaSenha = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        linhaSenha.add(new JLabel("Senha: "));
        linhaSenha.add(this.senha);
        campos.add(linhaSenha, BorderLayout.SOUTH);
        final JButton cancelar = new JButton("Cancelar");
        cancelar.addActionListener(evento -> dispose());
        this.ok.addActionListener(evento -> confirmar());
        this.botoes.add(this.ok);
        this.botoes.add(cancelar);
        add(campos, BorderLayout.CENTER);
        add(this.botoes, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(this.ok);
    }

    /** Acrescenta o botão de ajuda. */
    public void setAjuda(final Action acao, final Icon icone) {
        final JButton ajuda = new JButton(acao);
        ajuda.setIcon(icone);
        this.botoes.add(ajuda, 0);
    }

    public void setLogger(final Logger logger) {
        this.logger = logger;
    }

    /** Exibe o logotipo no alto do diálogo. */
    public void setLogotipo(final JLabel logotipo) {
        add(logotipo, BorderLayout.NORTH);
    }

    /** Define o texto e o atalho do botão de confirmação. */
    public void setBotaoOk(final String texto, final int mnemonico) {
        this.ok.setText(texto);
        this.ok.setMnemonic(mnemonico);
    }

    /** Lista os arquivos de certificado do diretório configurado. */
    public void setConfigurador(final Configurador configurador) {
        this.diretorio = configurador.getDiretorioCertificados();
        final String[] nomes = this.diretorio.list((pasta, nome) -> nome.toLowerCase().endsWith(".p12") || nome.toLowerCase().endsWith(".pfx"));
        if (nomes != null) {
            Arrays.sort(nomes);
            this.lista.setListData(nomes);
            this.lista.setSelectedIndex(0);
        }
    }

    /** Certificado escolhido e desbloqueado; nulo se o usuário cancelou. */
    public X509CertificadoWrapper getCertificadoSelecionado() {
        return this.selecionado;
    }

    /** Abre o certificado escolhido com a senha digitada e fecha o diálogo. */
    private void confirmar() {
        final String nome = this.lista.getSelectedValue();
        if (nome == null) {
            JOptionPane.showMessageDialog(this, "Escolha um certificado.", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        final char[] digitada = this.senha.getPassword();
        try {
            final X509CertificadoWrapper certificado = new X509CertificadoWrapper(new File(this.diretorio, nome), digitada);
            certificado.desbloquear(digitada);
            this.selecionado = certificado;
            dispose();
        } catch (JSignException excecao) {
            this.logger.log(Level.INFO, "Certificado n\u00e3o desbloqueado: " + nome, excecao);
            JOptionPane.showMessageDialog(this, "Senha incorreta ou certificado ileg\u00edvel.", getTitle(), JOptionPane.ERROR_MESSAGE);
        } finally {
            Arrays.fill(digitada, '\0');
        }
    }

}
