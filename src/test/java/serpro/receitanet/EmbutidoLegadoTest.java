/*
 * Tests legacy file sending in embedded mode against the substitute server. Confirming writes a
 * receipt next to the file, a receipt path taken by a directory makes the send fail, and answering
 * No cancels before any connection is made. A test configuration turns the server checks on or
 * off, and invalid paths return the validation messages. Each send that reaches the confirmation
 * relies on a background click scheduled just before the blocking call.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Year;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Transmissão de arquivo legado em modo embutido, com a confirmação do usuário (sob Xvfb). */
class EmbutidoLegadoTest {

    /**
     * Files are built with the current year as their competence year.
     */
    private static final int ANO = Year.now().getValue();

    @TempDir
    File pasta;

    /**
     * JUnit creates a new instance for each test method by default, so a configuration set on this
     * client in one test does not reach the others.
     */
    private final ReceitanetEmbutido embutido = FabricaReceitanet.criarEmbutido(Ambiente.criarTestes("localhost", ArquivosTeste.portaServidor()));

    private File gravar(final String nome, final byte[] conteudo) throws IOException {
        final File arquivo = new File(this.pasta, nome);
        Files.write(arquivo.toPath(), conteudo);
        return arquivo;
    }

    private Retorno confirmarEEnviar(final File arquivo) {
        // The click must be scheduled before the send, since enviarArquivoLegado blocks until the
        // confirmation is answered.
        ArquivosTeste.clicarQuandoVisivel("Sim");
        return this.embutido.enviarArquivoLegado(arquivo, null, false);
    }

    @Test
    void confirmadaTransmiteEGravaReciboAoLado() throws IOException {
        final Retorno retorno = confirmarEEnviar(gravar("EMBUTIDO.DEC", ArquivosTeste.legado("EMBUTIDO.DEC", ANO, false)));
        assertTrue(retorno.isSucesso(), retorno.getMensagem());
        // The receipt is expected to contain "recibo: " followed by the same number returned in
        // the result.
        assertTrue(Files.readString(new File(this.pasta, "EMBUTIDO.REC").toPath()).contains("recibo: " + retorno.getNumeroRecibo()));
    }

    @Test
    void reciboQueNaoPodeSerGravadoEFalha() throws IOException {
        // A directory with the receipt's name makes writing the receipt fail after the send
        // itself.
        new File(this.pasta, "GRAVACAO.REC").mkdir();
        final Retorno retorno = confirmarEEnviar(gravar("GRAVACAO.DEC", ArquivosTeste.legado("GRAVACAO.DEC", ANO, false)));
        assertFalse(retorno.isSucesso());
        assertEquals(Mensagens.obter("msg.erro.gravacao_recibo"), retorno.getMensagem());
    }

    @Test
    void recusadaCancelaSemEnviar() throws IOException {
        // nada escuta nesta porta: um envio antes da pergunta daria erro de conexão, e não o cancelamento
        final int porta;
        // Opening a socket on port 0 gets a free port, and closing it at the end of the try leaves
        // that port with no listener.
        try (ServerSocket livre = new ServerSocket(0)) {
            porta = livre.getLocalPort();
        }
        final File arquivo = gravar("CANCELAR.DEC", ArquivosTeste.legado("CANCELAR.DEC", ANO, false));
        // Answers No to the confirmation; the assertions then expect the cancellation message and
        // no receipt.
        ArquivosTeste.clicarQuandoVisivel("N\u00e3o");
        final Retorno retorno = FabricaReceitanet.criarEmbutido(Ambiente.criarTestes("localhost", porta)).enviarArquivoLegado(arquivo, null, false);
        assertFalse(retorno.isSucesso());
        assertEquals(new CancelamentoProcessamento("cancelamento.transmissao").getMessage(), retorno.getMensagem());
        assertFalse(new File(this.pasta, "CANCELAR.REC").exists());
    }

    @Test
    void configuracaoDeTesteLigaAsVerificacoesDoServidor() throws IOException {
        // Per the assertion below, the altered file's body MD5 no longer matches its header, so
        // only the server's validator can notice it.
        final File arquivo = gravar("VERIFICA.DEC", ModoServidorTest.trocarDigito(ArquivosTeste.legado("VERIFICA.DEC", 2015, false), 78));
        // With a default ConfiguracaoTeste the checks are off, so the same file is expected to
        // succeed with no penalty.
        this.embutido.configurarParaTeste(new ConfiguracaoTeste());
        final Retorno semVerificacoes = confirmarEEnviar(arquivo);
        assertTrue(semVerificacoes.isSucesso() && !semVerificacoes.isMulta(), semVerificacoes.getMensagem());
        final ConfiguracaoTeste configuracao = new ConfiguracaoTeste();
        // Turning on the validator makes the same file be refused with the MD5 message.
        configuracao.ativarValidador();
        this.embutido.configurarParaTeste(configuracao);
        assertEquals("O arquivo VERIFICA.DEC foi recusado: o MD5 do corpo n\u00e3o confere com o cabe\u00e7alho.",
                confirmarEEnviar(arquivo).getMensagem());
    }

    @Test
    void caminhosInvalidosTemAsMensagensDaValidacao() throws IOException {
        // No click is scheduled for these three sends, because each is expected to fail validation
        // before any confirmation: a missing file, an empty file and a directory.
        assertEquals(new InvalidFileException("msg.erro.arquivo_invalido.arquivo_inexistente").getMessage(),
                this.embutido.enviarArquivoLegado(new File(this.pasta, "AUSENTE1.DEC"), null, false).getMensagem());
        assertEquals(new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido").getMessage(),
                this.embutido.enviarArquivoLegado(gravar("VAZIO001.DEC", new byte[0]), null, false).getMensagem());
        assertEquals(new InvalidFileException("msg.erro.arquivo_invalido.arquivo_diretorio").getMessage(),
                this.embutido.enviarArquivoLegado(this.pasta, null, false).getMensagem());
    }

}
