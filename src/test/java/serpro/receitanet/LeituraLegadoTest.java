/*
 * Tests reading legacy files built by ArquivosTeste. ReceitanetInputStream returns the header and
 * the body up to the end-of-body record, with the 12-byte name field replaced by a normalized
 * name, and exposes an MD5 digest of what it returned. Altered contents fail the header or trailer
 * CRC, and malformed layouts raise InvalidFileException. Old headers are read by
 * FallbackHeaderReader after HeaderReader returns null. The file-based and byte-based classes
 * expose the header fields, and server mode in production rejects development versions.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Leitura de arquivos legados: registros, cabeçalhos, CRCs e as classes de arquivo. */
class LeituraLegadoTest {

    /**
     * Shared by all tests; they change only copies of it (trocar, Arrays.copyOf) and never the
     * array itself.
     */
    private static final byte[] ARQUIVO = ArquivosTeste.legado("NAME1234.DEC", 2023, false);

    @Test
    void devolveCabecalhoECorpoComONomeEODigest() throws Exception {
        // With a name given, the name field is replaced by that name, here "OUTRO567.DEC".
        final byte[] comNome = ler(new ReceitanetInputStream(new BufferedInputStream(entrada(ARQUIVO)), "OUTRO567.DEC", HeaderReader.POSICAO_CRC));
        assertArrayEquals(esperado(ARQUIVO, "OUTRO567.DEC"), comNome);
        // Without a name, the name stored in the header is kept.
        final ReceitanetInputStream semNome = new ReceitanetInputStream(entrada(ARQUIVO), HeaderReader.POSICAO_CRC);
        final byte[] lido = ler(semNome);
        assertArrayEquals(esperado(ARQUIVO, "NAME1234.DEC"), lido);
        // The digest covers exactly the bytes returned, which are header plus body, and not the
        // whole file.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(lido), semNome.getDigest());
        // nomes sem extensão ou com base curta, no arquivo e no cabeçalho
        assertArrayEquals(esperado(ARQUIVO, "DECLARAC    "), ler(new ReceitanetInputStream(new BufferedInputStream(entrada(ARQUIVO)), "declaracao2023", HeaderReader.POSICAO_CRC)));
        // A name already in 8.3 form is only uppercased.
        assertArrayEquals(esperado(ARQUIVO, "IRPF.BACKUP1"), ler(new ReceitanetInputStream(new BufferedInputStream(entrada(ARQUIVO)), "irpf.backup1", HeaderReader.POSICAO_CRC)));
        final byte[] curto = ArquivosTeste.legado("CURTO.DEC", 2023, false);
        // The header already holds "CURTO.DEC" padded to 12 by the %-12s format, so reading
        // without a name keeps it as it is.
        assertArrayEquals(esperado(curto, "CURTO.DEC   "), ler(new ReceitanetInputStream(entrada(curto), HeaderReader.POSICAO_CRC)));
    }

    @Test
    void recusaCrcsQueNaoConferem() {
        // corpo alterado: não confere com o CRC do cabeçalho
        assertThrows(ChecksumException.class, () -> ler(new ReceitanetInputStream(entrada(trocar(ARQUIVO, "Rendimentos", "Rendimentoz")), HeaderReader.POSICAO_CRC)));
        // registro opcional alterado: não confere com o CRC do trailer
        assertThrows(ChecksumException.class, () -> ler(new ReceitanetInputStream(entrada(trocar(ARQUIVO, "extra", "extrb")), HeaderReader.POSICAO_CRC)));
    }

    @Test
    void recusaArquivosMalFormados() {
        // One extra zero byte after the trailer must be rejected.
        final byte[] sobra = Arrays.copyOf(ARQUIVO, ARQUIVO.length + 1);
        assertThrows(InvalidFileException.class, () -> ler(new ReceitanetInputStream(entrada(sobra), HeaderReader.POSICAO_CRC)));
        // Cutting 5 bytes leaves an incomplete trailer.
        final byte[] truncado = Arrays.copyOf(ARQUIVO, ARQUIVO.length - 5);
        assertThrows(InvalidFileException.class, () -> ler(new ReceitanetInputStream(entrada(truncado), HeaderReader.POSICAO_CRC)));
        // A header with only 5 field characters is too short for the layout.
        final byte[] cabecalhoCurto = ArquivosTeste.registro('H', "12345", new byte[0]);
        assertThrows(InvalidFileException.class, () -> ler(new ReceitanetInputStream(new BufferedInputStream(entrada(cabecalhoCurto)), "NAME1234.DEC", HeaderReader.POSICAO_CRC)));
        assertThrows(InvalidFileException.class, () -> new ReceitanetInputStream(new BufferedInputStream(entrada(ARQUIVO)), "A.DEC", HeaderReader.POSICAO_CRC));
    }

    @Test
    void leCabecalhoNoLeiauteAntigo() throws Exception {
        final byte[] antigo = ArquivosTeste.legadoAntigo("ANTIGO12.DEC", 2019);
        // The same reader is passed to HeaderReader and then to FallbackHeaderReader, in that
        // order: the current-layout reader returns null for the old layout, and the fallback then
        // reads it.
        final RecordReader registro = new RecordReader(entrada(antigo));
        assertNull(HeaderReader.read(registro));
        final EnvioParametros parametros = FallbackHeaderReader.read(registro);
        assertEquals(2019, parametros.getYear());
        // The old layout has no MD5, body size or system code, which show up as null, -1 and null.
        assertNull(parametros.getHash());
        assertEquals(-1, parametros.getSize());
        assertNull(parametros.getCodigoSistema());
        assertArrayEquals(esperado(antigo, "ANTIGO12.DEC"), ler(new ReceitanetInputStream(entrada(antigo), HeaderReader.POSICAO_CRC)));
        // The fallback rejects a header in the current layout.
        assertThrows(InvalidFileException.class, () -> FallbackHeaderReader.read(new RecordReader(entrada(ARQUIVO))));
    }

    @Test
    void arquivosRespondemPeloCabecalho(@TempDir final Path pasta) throws Exception {
        // The lowercase file name is used to show that the file-based class writes the uppercased
        // file name into the content.
        final File arquivo = pasta.resolve("abcdefgh.dec").toFile();
        Files.write(arquivo.toPath(), ArquivosTeste.legado("NAME1234.DEC", 2022, true));
        final ArquivoLegado legado = new ArquivoLegado(arquivo, null, null);
        final ArquivoLegado bytes = new ArquivoBytes(Files.readAllBytes(arquivo.toPath()));
        for (final ArquivoLegado atual : new ArquivoLegado[] {legado, bytes}) {
            // The expected values match the fields that ArquivosTeste.montar writes: NI
            // "12345678909", id 1, and the development flag passed as true.
            assertEquals("12345678909", atual.getNI());
            assertEquals(2022, atual.getAnoCompetencia());
            assertEquals(1, atual.getIdArquivo());
            assertTrue(atual.isVersaoDesenvolvimento());
            assertFalse(atual.isAssinado());
            assertArrayEquals(MessageDigest.getInstance("MD5").digest(atual.getConteudo()), atual.getDigest());
        }
        // Offset 23 is the 13-byte record prefix (1 type, 4 field length, 8 data length) plus the
        // 10-digit CRC. The name field takes the next 12 bytes.
        assertEquals("ABCDEFGH.DEC", new String(legado.getConteudo(), 23, 12, StandardCharsets.ISO_8859_1));
        // The byte-based class has no file name, so the header's name is kept.
        assertEquals("NAME1234.DEC", new String(bytes.getConteudo(), 23, 12, StandardCharsets.ISO_8859_1));
    }

    @Test
    void producaoRecusaVersaoDeDesenvolvimento() {
        // Port 1 is never reached, because the development-version check is expected to reject the
        // file before any send.
        final Retorno retorno = FabricaReceitanet.criarModoServidor(Ambiente.criarProducao("localhost", 1))
                .enviarArquivoLegado(ArquivosTeste.legado("NAME1234.DEC", 2023, true), Origem.INTERNET, "127.0.0.1");
        assertFalse(retorno.isSucesso());
        assertTrue(retorno.getMensagem().contains(Mensagens.obter("msg.erro.arquivo_invalido.versao_desenv")));
    }

    private static ByteArrayInputStream entrada(final byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    private static byte[] ler(final ReceitanetInputStream entrada) throws IOException {
        return entrada.readAllBytes();
    }

    /** Cabeçalho e corpo do arquivo (até o registro de fim do corpo), com o nome trocado. */
    private static byte[] esperado(final byte[] arquivo, final String nome) {
        final String texto = new String(arquivo, StandardCharsets.ISO_8859_1);
        // The end-of-body record has empty fields and data, so its text is "F" followed by twelve
        // zeros. Adding the prefix length keeps that whole record in the expected bytes.
        final byte[] esperado = Arrays.copyOf(arquivo, texto.indexOf("F000000000000") + RecordReader.TAMANHO_PREFIXO);
        // Overwrites the 12-byte name field at offset 23, so the given name must have at least 12
        // bytes; the callers pass names padded to 12.
        System.arraycopy(nome.getBytes(StandardCharsets.ISO_8859_1), 0, esperado, 23, 12);
        return esperado;
    }

    private static byte[] trocar(final byte[] arquivo, final String de, final String para) {
        // ISO-8859-1 maps each byte to one character and back, so the binary data (such as 0, 1, 2
        // and 255) survives the round trip unchanged.
        return new String(arquivo, StandardCharsets.ISO_8859_1).replace(de, para).getBytes(StandardCharsets.ISO_8859_1);
    }

}
