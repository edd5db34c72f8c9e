/*
 * Tests SPED sending in embedded mode. Each file is text followed by one or more detached CMS
 * signatures, made with BouncyCastle from a PKCS#12 key. The builder records each signature's byte
 * range and the SHA-256 hash of the text in ParametrosEnvio, and the file goes to the substitute
 * server. Success cases schedule a click on the confirmation Sim before the blocking send. Failure
 * cases run under a preemptive timeout instead, since with no click a send that reached the
 * confirmation would never return. Batches, extras in receipts and cancelling from the progress
 * dialog are covered too.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Envio de arquivos do SPED no modo embutido: texto seguido de assinaturas CMS destacadas, feitas fora do projeto. */
class EmbutidoSpedTest {

    /**
     * The text is 53 bytes in ISO-8859-1 (44 on the first line, 9 on the second), so the first
     * signature range always starts at 53.
     */
    private static final byte[] TEXTO = "|0000|LECD|01012024|31122024|EMPRESA TESTE|\n|9999|2|\n".getBytes(StandardCharsets.ISO_8859_1);

    /**
     * Loaded once in carregarCertificado and shared by every test to make the signatures.
     */
    private static PrivateKey chave;
    private static X509Certificate certificado;

    @TempDir
    Path pasta;

    @BeforeAll
    static void carregarCertificado() throws Exception {
        final KeyStore chaves = KeyStore.getInstance("PKCS12");
        // Read from the classpath, with the same password for the store and for the key of alias
        // "usuario".
        try (InputStream entrada = EmbutidoSpedTest.class.getResourceAsStream("/certificados/usuario.p12")) {
            chaves.load(entrada, "senha123".toCharArray());
        }
        chave = (PrivateKey) chaves.getKey("usuario", "senha123".toCharArray());
        certificado = (X509Certificate) chaves.getCertificate("usuario");
    }

    @Test
    void arquivoAssinadoUmaVezRecebeRecibo() throws Exception {
        final Retorno retorno = enviar(sped("UMA.TXT", TEXTO, TEXTO, "SHA256withRSA").build());
        assertTrue(retorno.isSucesso(), retorno.toString());
        // The single signed file is expected to get a ten-character receipt number.
        assertEquals(10, retorno.getNumeroRecibo().length());
    }

    @Test
    void arquivoAssinadoDuasVezesRecebeRecibo() throws Exception {
        // Two signatures with different digest algorithms are appended one after the other after
        // the text.
        final Retorno retorno = enviar(sped("DUAS.TXT", TEXTO, TEXTO, "SHA256withRSA", "SHA1withRSA").build());
        assertTrue(retorno.isSucesso(), retorno.toString());
    }

    @Test
    void loteDeDoisArquivosTemUmRetornoPorParametro() throws Exception {
        final byte[] outro = "|0000|ECF|2024|OUTRA EMPRESA|\n".getBytes(StandardCharsets.ISO_8859_1);
        // o mesmo nome em duas pastas
        Files.createDirectories(this.pasta.resolve("a"));
        Files.createDirectories(this.pasta.resolve("b"));
        final ParametrosEnvio primeiro = sped("a/LOTE.TXT", TEXTO, TEXTO, "SHA256withRSA").build();
        // hash SHA-1 com assinatura SHA-256: o resumo do arquivo é calculado à parte
        final ParametrosEnvio segundo = sped("b/LOTE.TXT", outro, outro, "SHA256withRSA")
                .hashArquivo(MessageDigest.getInstance("SHA-1").digest(outro)).build();
        // Only one click is scheduled, so the batch is expected to ask for confirmation just once
        // for both files.
        ArquivosTeste.clicarQuandoVisivel(Mensagens.obter("controle.confirmacao.sim"));
        // The raw Map is keyed by the same ParametrosEnvio instances that were passed in, so
        // lookups use these objects.
        final Map retornos = embutido().enviarArquivosSped(Arrays.asList(primeiro, segundo));
        assertEquals(2, retornos.size());
        final Retorno retornoPrimeiro = (Retorno) retornos.get(primeiro);
        final Retorno retornoSegundo = (Retorno) retornos.get(segundo);
        assertTrue(retornoPrimeiro.isSucesso(), retornoPrimeiro.toString());
        assertTrue(retornoSegundo.isSucesso(), retornoSegundo.toString());
        // Each file of the batch must get its own receipt number.
        assertNotEquals(retornoPrimeiro.getNumeroRecibo(), retornoSegundo.getNumeroRecibo());
    }

    @Test
    void textoAlteradoDepoisDaAssinaturaFalha() throws Exception {
        final byte[] alterado = TEXTO.clone();
        // Index 10 is the '|' after LECD. The hash is taken from the altered text, so it matches,
        // and only the signature over the original text can expose the change.
        alterado[10] = 'X';
        falha("msg.erro.arquivo_invalido.arquivo_corrompido", sped("ALTERADO.TXT", alterado, TEXTO, "SHA256withRSA").build());
    }

    @Test
    void hashQueNaoConfereFalha() throws Exception {
        // The signatures are valid, but the hash is of a different text, so the file is rejected
        // as corrupted.
        falha("msg.erro.arquivo_invalido.arquivo_corrompido", sped("HASH.TXT", TEXTO, TEXTO, "SHA256withRSA")
                .hashArquivo(MessageDigest.getInstance("SHA-256").digest("outro texto".getBytes(StandardCharsets.US_ASCII))).build());
    }

    @Test
    void hashDeTamanhoSemAlgoritmoFalha() throws Exception {
        // A 10-byte hash matches no digest length (MD5 is 16, SHA-1 is 20, SHA-256 is 32), so the
        // expected error is about the hashing and not about corruption.
        falha("msg.erro.arquivo_invalido.hashing_invalido", sped("CURTO.TXT", TEXTO, TEXTO, "SHA256withRSA")
                .hashArquivo(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(TEXTO), 10)).build());
    }

    @Test
    void posicaoSemAssinaturaFalha() throws Exception {
        // The range 0–20 covers the text, where no signature lies, and replaces the real signature
        // positions.
        falha("msg.erro.arquivo_invalido.arquivo_corrompido", sped("POSICAO.TXT", TEXTO, TEXTO, "SHA256withRSA")
                .assinaturas(List.of(new LocalizacaoAssinatura(0, 20))).build());
    }

    @Test
    void extrasChegamAoServidorComoExtensoesSemAcentos() throws Exception {
        // The key with "ç" and "ã" is expected in the receipt as "ext_observacao"; the
        // integer-valued entry is expected not to appear at all.
        final Retorno retorno = enviar(sped("EXTRAS.TXT", TEXTO, TEXTO, "SHA256withRSA")
                .extras(Map.of("observa\u00e7\u00e3o", "Conte\u00fado", "numero", 1)).build());
        assertTrue(retorno.isSucesso(), retorno.toString());
        final String recibo = Files.readString(this.pasta.resolve("EXTRAS.REC"));
        assertTrue(recibo.contains("ext_observacao: Conte\u00fado\n"), recibo);
        assertFalse(recibo.contains("numero"), recibo);
    }

    @Test
    void cancelarNoProgressoDaTransmissaoInterrompeOEnvio() throws Exception {
        // Forces the progress dialog on, because a server-mode client created earlier in the same
        // JVM would have turned it off.
        Mensagens.definir("gui.progresso.exibir", "true"); // o modo servidor, se usado antes nesta JVM, o desliga
        final String sim = Mensagens.obter("controle.confirmacao.sim");
        // com a confirmação na tela, o progresso da transmissão já está aberto: clica em Cancelar nele, depois em Sim
        ArquivosTeste.quandoVisivel(janela -> ArquivosTeste.procurar(janela, AbstractButton.class, sim) != null, janela -> {
            for (final Window progresso : Window.getWindows()) {
                // Only a visible dialog with the transmission progress title is used, and its
                // Cancel button is clicked before Sim, so the cancellation is already set when the
                // send goes on.
                if (progresso instanceof JDialog dialogo && dialogo.isShowing()
                        && Mensagens.obter("progresso.transmissao.titulo").equals(dialogo.getTitle())) {
                    ArquivosTeste.procurar(progresso, AbstractButton.class, Mensagens.obter("progresso.cancelar")).doClick();
                }
            }
            ArquivosTeste.procurar(janela, AbstractButton.class, sim).doClick();
        });
        final Retorno retorno = embutido().enviarArquivoSped(sped("CANCELA.TXT", TEXTO, TEXTO, "SHA256withRSA").build());
        assertFalse(retorno.isSucesso());
        // The message checked is the processing cancellation, not the transmission one that
        // answering No would give.
        assertEquals(new CancelamentoProcessamento("cancelamento.processamento").getMessage(), retorno.getMensagem());
        assertFalse(Files.exists(this.pasta.resolve("CANCELA.REC")));
    }

    private static ReceitanetEmbutido embutido() {
        // Each call builds a new client for the shared substitute server, so no state carries over
        // between sends.
        return FabricaReceitanet.criarEmbutido(Ambiente.criarTestes("localhost", ArquivosTeste.portaServidor()));
    }

    /** Envia um arquivo, confirmando o envio ao ambiente de testes. */
    private static Retorno enviar(final ParametrosEnvio parametros) {
        ArquivosTeste.clicarQuandoVisivel(Mensagens.obter("controle.confirmacao.sim"));
        return embutido().enviarArquivoSped(parametros);
    }

    /** O envio falha antes da confirmação (sem ela, um envio que a alcance estoura o tempo) com a mensagem da chave. */
    private static void falha(final String chave, final ParametrosEnvio parametros) {
        // assertTimeoutPreemptively runs the send in another thread and aborts it after 30 s,
        // turning a send stuck at an unanswered confirmation into a failed test.
        final Retorno retorno = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> embutido().enviarArquivoSped(parametros));
        assertFalse(retorno.isSucesso());
        assertEquals(new InvalidFileException(chave).getMessage(), retorno.getMensagem());
    }

    /**
     * Grava o texto seguido de uma assinatura destacada do texto assinado para cada algoritmo;
     * devolve os parâmetros com as posições das assinaturas e o hash SHA-256 do texto gravado.
     */
    private ParametrosEnvioBuilder sped(final String nome, final byte[] texto, final byte[] assinado, final String... algoritmos)
            throws Exception {
        final ByteArrayOutputStream arquivo = new ByteArrayOutputStream();
        arquivo.write(texto);
        // Raw list of LocalizacaoAssinatura, passed as it is to the builder's assinaturas.
        final List posicoes = new ArrayList();
        for (final String algoritmo : algoritmos) {
            final CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
            gerador.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build(algoritmo, chave, certificado));
            gerador.addCertificate(new JcaX509CertificateHolder(certificado));
            // Passing false to generate leaves the content out (a detached signature), and
            // addCertificate embeds the signer certificate so the receiver can check it.
            final byte[] assinatura = gerador.generate(new CMSProcessableByteArray(assinado), false).getEncoded();
            // The range runs from the bytes written so far to that plus the signature size. With
            // TEXTO the first one is 53 to 53 plus its length, and each next range starts where
            // the previous one ended.
            posicoes.add(new LocalizacaoAssinatura(arquivo.size(), arquivo.size() + assinatura.length));
            arquivo.write(assinatura);
        }
        // The name may include a subfolder, which must already exist, as in the batch test.
        final File destino = this.pasta.resolve(nome).toFile();
        Files.write(destino.toPath(), arquivo.toByteArray());
        // The hash and the length without signatures come from the text written (texto), not from
        // the signed text, so a mismatch between the two shows up only in the signature check.
        return ParametrosEnvio.builder().arquivo(destino).idArquivo(1).ni("12345678000195").tipoNi(TipoNI.CNPJ).uf("DF")
                .anoCompetencia(LocalDate.now().getYear()).periodoCompetencia(1)
                .hashArquivo(MessageDigest.getInstance("SHA-256").digest(texto)).dadosValidador(new byte[0])
                .dadosValidadorChave(new byte[0]).criticaPendenciaUpload("").assinaturas(posicoes)
                .tamanhoArquivoSemAssinaturas(texto.length).versaoProgramaAcionador("1.0");
    }

}
