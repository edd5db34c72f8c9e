/*
 * Tests sending legacy files in server mode through the factory, against the substitute server
 * listening on localhost at the port that ArquivosTeste.portaServidor() gives. Each test builds a
 * file with ArquivosTeste.legado and checks the returned Retorno: its success flag, fine flag,
 * receipt number and exact message. Some errors are caught by the client before anything is sent,
 * others by the server's checks. Two tests stand alone: one exercises the compressed message codec
 * on memory streams, and one points at a port with no listener.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.Year;

import org.junit.jupiter.api.Test;

/** Transmissão em modo servidor, contra o servidor substituto. */
class ModoServidorTest {

    /**
     * Current year, so these files expect no fine; only the 2015 file in entregaAposOPrazoTemMulta
     * expects one.
     */
    private static final int ANO = Year.now().getValue();

    /**
     * JUnit makes a new test instance for each method by default, so each test gets its own client
     * built from the test environment.
     */
    private final ReceitanetModoServidor modo = FabricaReceitanet.criarModoServidor(Ambiente.criarTestes("localhost", ArquivosTeste.portaServidor()));

    /** Troca um dígito do arquivo (0 por 1, os demais por 0): 22 = fim do CRC do corpo, 78 = início do MD5 do corpo. */
    static byte[] trocarDigito(final byte[] conteudo, final int posicao) {
        // Changes the caller's array in place and returns that same array. Any byte other than '0'
        // becomes '0', so the byte always changes, even if it was not a digit.
        conteudo[posicao] = (byte) (conteudo[posicao] == '0' ? '1' : '0');
        return conteudo;
    }

    private Retorno enviar(final byte[] conteudo) {
        // Fixed origin and IP, so only the content varies between these sends.
        return this.modo.enviarArquivoLegado(conteudo, Origem.INTERNET, "127.0.0.1");
    }

    @Test
    void arquivoValidoRecebeReciboDerivadoDoConteudo() {
        final byte[] conteudo = ArquivosTeste.legado("SERVIDOR.DEC", ANO, false);
        final Retorno retorno = enviar(conteudo);
        assertTrue(retorno.isSucesso(), retorno.getMensagem());
        assertFalse(retorno.isMulta());
        assertTrue(retorno.getNumeroRecibo().matches("\\d{10}"));
        assertEquals("O arquivo SERVIDOR.DEC foi recebido. Recibo n\u00famero " + retorno.getNumeroRecibo() + ".", retorno.getMensagem());
        // The receipt depends only on the content: resending the same bytes gives the same number,
        // and a file that differs only in its year gives another.
        assertEquals(retorno.getNumeroRecibo(), enviar(conteudo).getNumeroRecibo());
        assertNotEquals(retorno.getNumeroRecibo(), enviar(ArquivosTeste.legado("SERVIDOR.DEC", ANO - 1, false)).getNumeroRecibo());
    }

    @Test
    void emProducaoAChaveEnviadaEAQueCifraOsDados() {
        // Global setting, reset to "false" in finally so later tests in the same JVM see the
        // non-production value even if the send throws.
        Mensagens.definir("build.producao", "true");
        try {
            final Retorno retorno = enviar(ArquivosTeste.legado("PRODUCAO.DEC", ANO, false));
            assertTrue(retorno.isSucesso(), retorno.getMensagem());
        } finally {
            Mensagens.definir("build.producao", "false");
        }
    }

    @Test
    void mensagemComprimidaChegaAoDestinoSemOutroFlush() throws IOException {
        final ByteArrayOutputStream destino = new ByteArrayOutputStream();
        // The test never flushes the BufferedOutputStream, so the bytes can only reach destino if
        // writeMessage flushes them itself.
        new CompressedMessageCodec(null, new BufferedOutputStream(destino)).writeMessage((byte) 'D', new byte[] {1, 2, 3});
        final byte[] gravado = destino.toByteArray();
        // The reader gets the written bytes minus the first one, and readMessage returns the type
        // byte followed by the payload.
        assertArrayEquals(new byte[] {'D', 1, 2, 3},
                new CompressedMessageCodec(new ByteArrayInputStream(gravado, 1, gravado.length - 1), null).readMessage());
    }

    @Test
    void entregaAposOPrazoTemMulta() {
        final Retorno retorno = enviar(ArquivosTeste.legado("ATRASADO.DEC", 2015, false));
        assertTrue(retorno.isSucesso(), retorno.getMensagem());
        assertTrue(retorno.isMulta());
        // A 2015 file is checked against the deadline 30/04/2016.
        assertTrue(retorno.getMensagem().contains("(30/04/2016): sujeito a multa"), retorno.getMensagem());
    }

    @Test
    void servidorRecusaMd5DivergenteDoCabecalho() {
        // Position 78 is in the header MD5, which the client does not reject, so the send reaches
        // the server and its refusal comes back as the message.
        final Retorno retorno = enviar(trocarDigito(ArquivosTeste.legado("RECUSADO.DEC", ANO, false), 78));
        assertFalse(retorno.isSucesso());
        assertEquals("O arquivo RECUSADO.DEC foi recusado: o MD5 do corpo n\u00e3o confere com o cabe\u00e7alho.", retorno.getMensagem());
    }

    @Test
    void errosDetectadosNoClienteVoltamComAMensagemDoCodigo() {
        final byte[] conteudo = ArquivosTeste.legado("CLIENTE1.DEC", ANO, false);
        // Position 22 breaks the CRC, which the client catches before sending. The array stays
        // corrupted for the next two calls, yet they still expect the origin and IP messages.
        final Retorno crc = enviar(trocarDigito(conteudo, 22));
        assertFalse(crc.isSucesso());
        assertEquals(new ChecksumException("msg.erro.arquivo_invalido.arquivo_corrompido").getMessage(), crc.getMensagem());
        assertEquals("O conte\u00fado do arquivo a ser transmitido n\u00e3o foi informado.", enviar(new byte[0]).getMensagem());
        assertEquals("A origem da transmiss\u00e3o n\u00e3o foi informada.", this.modo.enviarArquivoLegado(conteudo, null, "127.0.0.1").getMensagem());
        assertEquals("O IP do contribuinte n\u00e3o foi informado.", this.modo.enviarArquivoLegado(conteudo, Origem.ATENDIMENTO, null).getMensagem());
    }

    @Test
    void semServidorFalhaComMensagemSemTravar() throws IOException {
        final int porta;
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening on
        // it.
        try (ServerSocket livre = new ServerSocket(0)) {
            porta = livre.getLocalPort();
        }
        final ReceitanetModoServidor semServidor = FabricaReceitanet.criarModoServidor(Ambiente.criarTestes("localhost", porta));
        // Fails the test if the send is still blocked after 30 seconds.
        final Retorno retorno = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> semServidor.enviarArquivoLegado(ArquivosTeste.legado("SEMSERVI.DEC", ANO, false), Origem.INTERNET, "127.0.0.1"));
        assertFalse(retorno.isSucesso());
        assertEquals(new TransmissionException("transmissao.erro.conexao", null).getMessage(), retorno.getMensagem());
    }

}
