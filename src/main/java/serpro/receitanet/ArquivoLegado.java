package serpro.receitanet;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * Arquivo de declaração legado (.DEC), modo embutido.
 * Os dados vêm do registro de cabeçalho; o conteúdo é lido uma única vez pelo
 * ReceitanetInputStream, que confere os CRCs do cabeçalho e do trailer.
 */
public class ArquivoLegado extends ArquivoBase {

    /** Arquivo em disco; nulo quando o conteúdo está em memória. */
    private final File arquivo;
    /** Janela do programa chamador. */
    private final Window janela;
    /** Dona dos diálogos. */
    private final Window dono;
    /** Assinador do conteúdo, se houver. */
    private Assinador assinador;
    /** Cabeçalho, lido na primeira consulta. */
    private EnvioParametros cabecalho;
    /** Leitura em curso do conteúdo. */
    private ReceitanetInputStream leitura;
    /** Digest MD5 do conteúdo; nulo enquanto o conteúdo não foi lido. */
    private byte[] digest;

    /** Construtor; o arquivo precisa existir, não ser diretório e não ser vazio. */
    public ArquivoLegado(final File arquivo, final Window janela, final Window dono) {
        // The checks run in this order, so a missing file is reported as missing and a directory
        // as a directory, never as empty or corrupted.
        if (!arquivo.exists()) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_inexistente");
        }
        if (arquivo.isDirectory()) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_diretorio");
        }
        if (arquivo.length() == 0) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
        }
        this.arquivo = arquivo;
        this.janela = janela;
        this.dono = dono;
    }

    /** Construtor para conteúdo em memória, sem arquivo nem janelas. */
    ArquivoLegado() {
        // arquivo stays null here, so getArquivo returns null for objects built this way.
        this.arquivo = null;
        this.janela = null;
        this.dono = null;
    }

    /** Abre os bytes do arquivo, como estão gravados. */
    InputStream abrirOriginal() {
        try {
            // The constructor already saw the file exist, so a missing file here means it was
            // removed or became unreadable afterwards.
            return new FileInputStream(this.arquivo);
        } catch (FileNotFoundException excecao) {
            throw new ErroArquivoApagado("erro.arquivo_apagado", excecao);
        }
    }

    /** Abre a leitura do conteúdo, com o nome do arquivo no cabeçalho. */
    ReceitanetInputStream abrirLeitura() {
        // Each call opens a new stream from the start of the file; per the class comment,
        // ReceitanetInputStream checks the header and trailer CRCs as it reads.
        return new ReceitanetInputStream(new BufferedInputStream(abrirOriginal()), this.arquivo.getName(), HeaderReader.POSICAO_CRC);
    }

    /** Lê o cabeçalho (primeiro registro) na primeira consulta. */
    private EnvioParametros getCabecalho() {
        // Read once and cached. If the read fails, cabecalho stays null and the next call tries
        // again.
        if (this.cabecalho == null) {
            // This stream is used only for the header and is closed right away; the content is
            // read later through a separate stream.
            try (InputStream entrada = abrirOriginal()) {
                this.cabecalho = lerCabecalho(entrada);
            } catch (IOException excecao) {
                throw new FileReadException(excecao);
            }
        }
        return this.cabecalho;
    }

    /** Lê o cabeçalho do primeiro registro da entrada, no leiaute atual ou no antigo. */
    static EnvioParametros lerCabecalho(final InputStream entrada) {
        final RecordReader registro = new RecordReader(entrada);
        final EnvioParametros atual = HeaderReader.read(registro);
        // A null from HeaderReader sends the same RecordReader, not a reopened stream, to the
        // old-layout reader.
        return (atual != null) ? atual : FallbackHeaderReader.read(registro);
    }

    @Override
    public boolean isAssinado() {
        // Whether the file is signed depends only on a callback set by definirCallback, not on
        // anything in the file.
        return this.assinador != null;
    }

    @Override
    public Assinatura[] getAssinaturas() {
        return new Assinatura[0];
    }

    /** O conteúdo a transmitir: cabeçalho e corpo, sem os registros opcionais e o trailer. */
    @Override
    public InputStream openInputStream() {
        // Replaces this.leitura on every call; getConteudo later takes the digest from whichever
        // stream was opened last.
        this.leitura = abrirLeitura();
        return this.leitura;
    }

    @Override
    public void verificarHash() {
        // Verification is a side effect of reading the content, so a bad file shows up as an
        // exception from that read.
        getConteudo();
    }

    @Override
    public long getTamanho() {
        // This is the size of the transmitted content, without the optional records and trailer,
        // so it can be smaller than getTamanhoOriginal.
        return getConteudo().length;
    }

    @Override
    public long getTamanhoOriginal() {
        return this.arquivo.length();
    }

    @Override
    public long getTamanhoDesconhecido() {
        return -1;
    }

    /** Lê o conteúdo uma única vez, exibindo o progresso. */
    @Override
    public byte[] getConteudo() {
        // A null digest means the content has not been read successfully yet. If a read fails, the
        // progress dialog still closes and the next call retries.
        if (this.digest == null) {
            final Progresso progresso = Progresso.criar(this.dono, "Receitanet");
            try {
                progresso.definirMensagem("Lendo o arquivo...");
                progresso.start();
                lerConteudo();
                // The digest is taken right after the read, from this.leitura.
                this.digest = this.leitura.getDigest();
            } finally {
                progresso.fechar();
            }
        }
        // lerConteudo runs on every call. Only the progress dialog and the digest capture happen
        // once.
        return lerConteudo();
    }

    /** Digest MD5 calculado pelo ReceitanetInputStream. */
    @Override
    byte[] getDigest() {
        // The read comes first, so after a successful read this returns the stored digest rather
        // than null.
        getConteudo();
        return this.digest;
    }

    @Override
    public File getArquivo() {
        return this.arquivo;
    }

    /** O tipo de arquivo identifica o sistema que o gerou. */
    @Override
    public String getIdentificadorSistema() {
        return String.valueOf(getCabecalho().getType());
    }

    @Override
    public String getCodigoSistema() {
        final Integer codigo = getCabecalho().getCodigoSistema();
        // The old header layout has no system code, so this returns null and the field is left out
        // of the transmitted data.
        return (codigo == null) ? null : codigo.toString();
    }

    @Override
    public boolean isTemporario() {
        return false;
    }

    @Override
    public String getNomeDeclarado() {
        return getCabecalho().getFileName();
    }

    @Override
    public TipoNI getTipoNI() {
        return getCabecalho().getTipoNi();
    }

    @Override
    public String getNI() {
        return getCabecalho().getNi();
    }

    @Override
    public void definirCallback(final Assinador callback) {
        this.assinador = callback;
    }

    @Override
    Assinador getAssinador() {
        return this.assinador;
    }

    @Override
    public boolean isVersaoDesenvolvimento() {
        return getCabecalho().isDevelopmentVersion();
    }

    @Override
    public Integer getIdArquivo() {
        return getCabecalho().getIdArquivo();
    }

    @Override
    public Integer getPeriodoCompetencia() {
        return Integer.valueOf(getCabecalho().getPeriod());
    }

    @Override
    public Integer getAnoCompetencia() {
        return getCabecalho().getYear();
    }

    @Override
    public String getCriticaPendenciaUpload() {
        return getCabecalho().getCriticaPendencia();
    }

    @Override
    public byte[] getDadosValidador() {
        return null;
    }

    @Override
    public byte[] getDadosValidadorChave() {
        return null;
    }

    @Override
    public String getComplementoTexto() {
        return null;
    }

    @Override
    public int getRetificador() {
        // The header flag becomes 1 or 0.
        return getCabecalho().isRetificador() ? 1 : 0;
    }

    @Override
    public Long getTamanhoArquivoSemAssinatura() {
        return null;
    }

    @Override
    public String getUF() {
        return getCabecalho().getUf();
    }

    @Override
    public Integer getCodigoProcessamento() {
        return getCabecalho().getCodigoProcessamento();
    }

    @Override
    public Window getJanela() {
        return this.janela;
    }

    @Override
    public void prepararConteudo() {
        getConteudo();
    }

    @Override
    public boolean isAssinavel() {
        return true;
    }

    @Override
    public String getObservacao() {
        return null;
    }

    @Override
    public Map getExtensoes() {
        // No extension keys are added to the transmitted data for legacy files.
        return Collections.EMPTY_MAP;
    }

    @Override
    public String getServidorTransmissao() {
        final String endereco = Mensagens.obter("transmissao.servidor");
        // A blank or whitespace-only setting means no server is configured and gives null.
        if (endereco.trim().length() == 0) {
            return null;
        }
        return endereco;
    }

    @Override
    public int getPortaServidor() {
        try {
            // Only a non-numeric value becomes a configuration error here.
            return Integer.parseInt(Mensagens.obter("transmissao.servidor.porta"));
        } catch (NumberFormatException excecao) {
            throw new ErroConfiguracao().comDetalhe("N\u00famero de porta inv\u00e1lido no endere\u00e7o do servidor.");
        }
    }

    @Override
    public byte[] getHashArquivo() {
        return getCabecalho().getHash();
    }

    @Override
    public String getVersaoPATexto() {
        return getCabecalho().getVersaoTexto();
    }

}
