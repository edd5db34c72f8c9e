package serpro.receitanet;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import jsignnet.aplicacao.Hash;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;
import jsignnet.gui.DialogoCertificados;

import serpro.receitanet.gui.AcaoAjuda;
import serpro.receitanet.gui.UtilJanela;
import serpro.receitanet.util.Imagem;

/**
 * Signs content by first hashing a stream behind a progress window, then signing the digest with
 * either a preset certificate or one the user picks in a certificate dialog. The window must be
 * null, a JDialog or a JFrame, because the dialog is built with one of those as its owner.
 * definirCertificado stores a certificate and password, and later signing calls then skip the
 * dialog. On each path the certificate is checked by VerificadorCertificado before it signs.
 */
public final class Assinador {

	private Window janela;
	private X509CertificadoWrapper certificado;
	private char[] senha;

	public Assinador(Window janela) {
		// Any other kind of Window is rejected here, since the dialog can only be owned by a
		// JDialog or a JFrame.
		if (janela != null && !JDialog.class.isInstance(janela) && !JFrame.class.isInstance(janela))
			throw new IllegalArgumentException();

		this.janela = janela;
	}

	public final byte[] assinar(InputStream conteudo, Hash algoritmo) {

		if (algoritmo == null)
			throw new IllegalArgumentException("Algoritmo de hashing inv\u00e1lido:" + algoritmo);

		byte[] digest;
		Progresso progresso = Progresso.criar(janela, "Assinando o arquivo");
		try {
			progresso.definirMensagem("Preparando para assinar...");
			progresso.start();
			digest = algoritmo.geraDigest(conteudo, progresso);
			// Cancellation is checked only after the digest finishes, and the progress window is
			// always closed in the finally block.
			if (progresso.foiCancelado()) {
				throw new CancelamentoProcessamento("cancelamento.processamento");
			}
		} catch (IOException e) {
			throw new DigitalSignatureException(e).comDetalhe("Erro ao ler arquivo durante assinatura.");
		} catch (NoSuchAlgorithmException e) {
			throw new ErroArquivoApagado("erro.imp.falta_algoritmo");			
		} finally {
			progresso.fechar();
		}

		// The digest is signed by the byte[] overload, which may return null when no certificate
		// is chosen.
		return assinar(digest);

	}

	/**
	 * Assina o digest do arquivo com o certificado definido ou,
	 * na falta dele, com o certificado escolhido pelo usuário.
	 * 
	 * @param digestArquivo Hash do arquivo
	 */
	public final byte[] assinar(byte[] digestArquivo) {
		try {
			if (certificado != null) {
				// A preset certificate is used together with the password stored alongside it.
				return assinarDigest(Hash.MESMO_DO_CERTIFICADO, digestArquivo, senha, certificado);
			}

			// Pede ao usuário que escolha o certificado.
			X509CertificadoWrapper certificadoCorrente = null;
			DialogoCertificados dialogo = null;
			// A null window takes the JFrame branch and is passed as a null owner.
			if (JDialog.class.isInstance(janela)) {
				dialogo = new DialogoCertificados((JDialog) janela);
			} else if (janela == null || JFrame.class.isInstance(janela)) {
				dialogo = new DialogoCertificados((JFrame) janela);
			}
			if (dialogo != null) {
				dialogo.setAjuda(new AcaoAjuda("ajuda.jsignnet.url", null, false),
						Imagem.criar("serpro/receitanet/recursos/ajuda.png"));
				dialogo.setLogger(LogReceitanet.SINGLETON.getLogger());
				dialogo.setLogotipo(new JLabel(Imagem.criar("serpro/receitanet/recursos/receitanet-logo.png")));
				dialogo.setBotaoOk("Assinar", KeyEvent.VK_A);
				dialogo.setConfigurador(ConfiguradorCertificados.obter());
				UtilJanela.preparar(dialogo);
				dialogo.setVisible(true);
				certificadoCorrente = dialogo.getCertificadoSelecionado();
			}

			// When the user closes the dialog without a choice, the method returns null instead of
			// throwing, so callers must check for null.
			if (certificadoCorrente == null) {
				return null;
			}
			// A certificate chosen in the dialog is used with a null password.
			return assinarDigest(Hash.MESMO_DO_CERTIFICADO, digestArquivo, null, certificadoCorrente);
		} catch (JSignException e) {
			throw new DigitalSignatureException(e);
		}
	}

	/**
	 * The certificate and password array are kept as given, without copying, and are used by every
	 * later call to assinar.
	 */
	public final void definirCertificado(X509CertificadoWrapper certificado, char[] senha) {
		this.certificado = certificado;
		this.senha = senha;
	}

	private byte[] assinarDigest(Hash algoritmo, byte[] digestArquivo, char[] senha, X509CertificadoWrapper certificado) {
		VerificadorCertificado.verificar(certificado);
		return certificado.assinar(algoritmo, digestArquivo, senha, true, true, janela);
	}
}
