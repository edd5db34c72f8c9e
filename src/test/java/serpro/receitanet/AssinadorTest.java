/*
 * Tests signing: a signer given a PKCS#12 certificate yields a detached CMS signature that
 * verifies only against the bytes it signed, and an expired certificate makes signing throw. A
 * packaged legacy send either signs with the certificate picked in the certificate dialog and
 * writes a receipt, or reports cancellation when the dialog is cancelled. The dialog tests point
 * user.home at a temporary folder, seed the certificate directory there, and schedule background
 * clicks before the blocking send, because the send only returns after the dialogs are answered.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jsignnet.aplicacao.Hash;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.gui.DialogoCertificados;

/** Assinatura do conteúdo: com o certificado definido e, no envio empacotado, com o escolhido no diálogo. */
class AssinadorTest {

    /**
     * One password opens every test certificate file, and the dialog test types the same value
     * into the password field.
     */
    private static final char[] SENHA = "senha123".toCharArray();
    /**
     * The path is relative to the working directory, so these tests must run from the project
     * root.
     */
    private static final File CERTIFICADOS = new File("src/test/resources/certificados");

    private static X509CertificadoWrapper certificado(final String nome) {
        // The base name maps to a file in the test folder, for example "usuario" opens
        // certificados/usuario.p12.
        return new X509CertificadoWrapper(new File(CERTIFICADOS, nome + ".p12"), SENHA);
    }

    /** Confere a assinatura CMS destacada sobre o conteúdo, com o certificado que ela traz. */
    private static boolean confere(final byte[] assinatura, final byte[] conteudo) throws Exception {
        // The signature is detached, so the content is supplied separately and the check is only
        // meaningful against exactly these bytes.
        final CMSSignedData dados = new CMSSignedData(new CMSProcessableByteArray(conteudo), assinatura);
        // Only the first signer is checked, which is enough for signatures holding a single
        // signer.
        final SignerInformation assinante = dados.getSignerInfos().getSigners().iterator().next();
        // Finds the embedded certificate matching the signer id; if none matches, next() throws
        // NoSuchElementException.
        final X509CertificateHolder titular = (X509CertificateHolder) dados.getCertificates().getMatches(assinante.getSID()).iterator().next();
        try {
            // A content mismatch may come back as false or as a CMSException; both count as not
            // verified, so the negative assertion works either way.
            return assinante.verify(new JcaSimpleSignerInfoVerifierBuilder().build(titular));
        } catch (CMSException excecao) {
            return false;
        }
    }

    @Test
    void assinaComCertificadoDefinido() throws Exception {
        // The accented text is encoded as UTF-8, so the signed bytes include multibyte characters.
        final byte[] conteudo = "Declara\u00e7\u00e3o a assinar".getBytes(StandardCharsets.UTF_8);
        final Assinador assinador = new Assinador(null);
        assinador.definirCertificado(certificado("usuario"), SENHA);
        final byte[] assinatura = assinador.assinar(new ByteArrayInputStream(conteudo), Hash.SHA256);
        assertTrue(confere(assinatura, conteudo));
        // The same signature over different content must fail, which shows it is bound to the
        // bytes and is not just well formed.
        assertFalse(confere(assinatura, "Outra declara\u00e7\u00e3o".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void recusaCertificadoExpirado() {
        final Assinador assinador = new Assinador(null);
        // Setting the expired certificate succeeds; the failure is only expected when assinar
        // runs.
        assinador.definirCertificado(certificado("expirado"), SENHA);
        assertThrows(DigitalSignatureException.class, () -> assinador.assinar(new ByteArrayInputStream(new byte[] {1}), Hash.SHA256));
    }

    @Test
    void enviaEmpacotadoComCertificadoEscolhido(@TempDir final Path pasta) throws Exception {
        // Passing true makes the dialog helper click Assinar and also schedules the confirmation
        // click.
        final Retorno retorno = enviarEmpacotado(pasta, "ASSINADO.DEC", true);
        assertTrue(retorno.isSucesso(), retorno.toString());
        // The receipt is expected beside the sent file, with the same base name and the .REC
        // extension.
        assertTrue(new File(pasta.toFile(), "ASSINADO.REC").exists());
    }

    @Test
    void naoEnviaQuandoDialogoCancelado(@TempDir final Path pasta) throws Exception {
        final Retorno retorno = enviarEmpacotado(pasta, "CANCELAD.DEC", false);
        assertFalse(retorno.isSucesso());
        // The expected text comes from a fresh exception built with the same key, so the test
        // follows whatever message that key resolves to.
        assertEquals(new CancelamentoProcessamento("cancelamento.processamento").getMessage(), retorno.getMensagem());
        assertFalse(new File(pasta.toFile(), "CANCELAD.REC").exists());
    }

    /** Envia um arquivo legado empacotado, com o certificado do usuário no diretório de configurações em pasta. */
    private static Retorno enviarEmpacotado(final Path pasta, final String nome, final boolean assinar) throws Exception {
        final String casa = System.getProperty("user.home");
        // Redirects the home directory so the certificate directory is expected to resolve under
        // the temporary folder; the finally block puts the old value back for later tests.
        System.setProperty("user.home", pasta.toString());
        try {
            final File diretorio = ConfiguradorCertificados.obter().getDiretorioCertificados();
            Files.createDirectories(diretorio.toPath());
            // Files.copy without REPLACE_EXISTING throws if the target exists; each test gets its
            // own fresh folder, so the target never exists yet.
            Files.copy(new File(CERTIFICADOS, "usuario.p12").toPath(), new File(diretorio, "usuario.p12").toPath());
            final File arquivo = new File(pasta.toFile(), nome);
            Files.write(arquivo.toPath(), ArquivosTeste.legado(nome, 2024, false));
            // Scheduled before the send because the send blocks while the dialog is open; a
            // background thread polls for the dialog for up to 20 s.
            usarDialogo(assinar);
            // Only the signing path schedules the confirmation click. The cancel path is expected
            // to stop at the certificate dialog, before any confirmation is asked.
            if (assinar) {
                ArquivosTeste.clicarQuandoVisivel(Mensagens.obter("controle.confirmacao.sim"));
            }
            // The last argument true selects the packaged send, which is what brings up the
            // certificate dialog.
            return FabricaReceitanet.criarEmbutido(Ambiente.criarTestes("localhost", ArquivosTeste.portaServidor()))
                    .enviarArquivoLegado(arquivo, null, true);
        } finally {
            System.setProperty("user.home", casa);
        }
    }

    /** Quando o diálogo de certificados aparecer: digita a senha e clica em Assinar, ou clica em Cancelar. */
    private static void usarDialogo(final boolean assinar) {
        // The dialog is recognized by its type; the action then runs on the event thread.
        ArquivosTeste.quandoVisivel(janela -> janela instanceof DialogoCertificados, janela -> {
            // A null text makes procurar return the first password field without comparing button
            // labels.
            ArquivosTeste.procurar(janela, JPasswordField.class, null).setText(String.valueOf(SENHA));
            ArquivosTeste.procurar(janela, AbstractButton.class, assinar ? "Assinar" : "Cancelar").doClick();
        });
    }

}
