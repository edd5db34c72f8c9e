/*
 * Decodes a header record of a legacy file into fixed-position fields. Text fields are read as
 * ISO-8859-1 and trimmed, numbers go through RecordReader.numero, and flags are bytes compared
 * with 'S'. The record's exact length picks the layout: the current one adds the hex hash, size,
 * pending critique and the system and processing codes, while any other length leaves those at
 * defaults. All fields are final and set once in the constructor; the getters only return them.
 */
package serpro.receitanet;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Campos do registro de cabeçalho de um arquivo legado.
 * O leiaute antigo termina na versão do programa; os campos seguintes ficam com valores padrão.
 */
final class CabecalhoLegado implements EnvioParametros {

    /** Tamanho do registro no leiaute atual (n = 135). */
    static final int TAMANHO_ATUAL = RecordReader.TAMANHO_PREFIXO + 135;
    /** Tamanho do registro no leiaute antigo (n = 65). */
    static final int TAMANHO_ANTIGO = RecordReader.TAMANHO_PREFIXO + 65;

    private final String nomeArquivo;
    private final TipoNI tipoNi;
    private final String ni;
    private final int tipo;
    private final int ano;
    private final int periodo;
    private final String uf;
    private final boolean retificador;
    private final boolean pendente;
    private final boolean versaoDesenvolvimento;
    private final String versaoPrograma;
    private final byte[] hash;
    private final long tamanho;
    private final String criticaPendencia;
    private final Integer codigoSistema;
    private final Integer codigoProcessamento;

    /** Interpreta o registro de cabeçalho, em qualquer dos dois leiautes. */
    CabecalhoLegado(final byte[] registro) {
        // Offsets are absolute positions in the whole record. The fields up to index 77 are read
        // in both layouts.
        this.nomeArquivo = texto(registro, RecordReader.POSICAO_NOME, RecordReader.TAMANHO_NOME);
        this.tipoNi = TipoNI.get(texto(registro, 35, 4));
        this.ni = texto(registro, 39, 14);
        this.tipo = (int) RecordReader.numero(registro, 53, 4);
        this.ano = (int) RecordReader.numero(registro, 57, 4);
        this.periodo = (int) RecordReader.numero(registro, 61, 2);
        final String textoUf = texto(registro, 63, 2);
        // A blank UF becomes empty after trimming and is stored as null rather than as an empty
        // string.
        this.uf = textoUf.length() == 0 ? null : textoUf;
        // Only an uppercase 'S' byte means true; 's', 'N', a space or any other byte reads as
        // false.
        this.retificador = registro[65] == 'S';
        this.pendente = registro[66] == 'S';
        this.versaoDesenvolvimento = registro[67] == 'S';
        this.versaoPrograma = texto(registro, 68, 10);
        // The layout is chosen by exact length, so a record of any size other than TAMANHO_ATUAL
        // takes the defaults below.
        if (registro.length == TAMANHO_ATUAL) {
            // 32 hex characters decode to 16 bytes. Any non-hex character ends in
            // InvalidFileException via hexadecimal.
            this.hash = hexadecimal(new String(registro, 78, 32, StandardCharsets.ISO_8859_1));
            this.tamanho = RecordReader.numero(registro, 110, 10);
            this.criticaPendencia = texto(registro, 120, 20);
            this.codigoSistema = Integer.valueOf((int) RecordReader.numero(registro, 140, 4));
            this.codigoProcessamento = Integer.valueOf((int) RecordReader.numero(registro, 144, 4));
        } else {
            this.hash = null;
            // -1 marks the size as unknown. The critique is empty rather than null, while the two
            // codes stay null.
            this.tamanho = -1;
            this.criticaPendencia = "";
            this.codigoSistema = null;
            this.codigoProcessamento = null;
        }
    }

    /** Bytes de um texto hexadecimal. */
    private static byte[] hexadecimal(final String texto) {
        try {
            return HexFormat.of().parseHex(texto);
        } catch (IllegalArgumentException excecao) {
            // Malformed hex is reported as a corrupted file, with the parsing error kept as the
            // cause.
            throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido", excecao);
        }
    }

    /** Texto de um campo, sem os espaços das pontas. */
    private static String texto(final byte[] registro, final int inicio, final int tamanho) {
        // ISO-8859-1 maps each byte to exactly one char, so a field of tamanho bytes yields
        // tamanho characters before trimming.
        return new String(registro, inicio, tamanho, StandardCharsets.ISO_8859_1).trim();
    }

    @Override
    public long getSize() {
        // Returns -1 for records in the old layout.
        return this.tamanho;
    }

    @Override
    public int getType() {
        return this.tipo;
    }

    @Override
    public String getNi() {
        return this.ni;
    }

    @Override
    public boolean isDevelopmentVersion() {
        return this.versaoDesenvolvimento;
    }

    @Override
    public boolean isRetificador() {
        return this.retificador;
    }

    @Override
    public boolean isPending() {
        return this.pendente;
    }

    @Override
    public TipoNI getTipoNi() {
        return this.tipoNi;
    }

    @Override
    public String getFileName() {
        return this.nomeArquivo;
    }

    @Override
    public Integer getYear() {
        return Integer.valueOf(this.ano);
    }

    @Override
    public byte[] getHash() {
        return this.hash;
    }

    @Override
    public int getPeriod() {
        return this.periodo;
    }

    @Override
    public String getUf() {
        return this.uf;
    }

    @Override
    public Integer getIdArquivo() {
        // The file id is the same number as getType, boxed.
        return Integer.valueOf(this.tipo);
    }

    @Override
    public String getCriticaPendencia() {
        return this.criticaPendencia;
    }

    @Override
    public String getVersaoPrograma() {
        return this.versaoPrograma;
    }

    @Override
    public String getVersaoTexto() {
        // Returns the same version string as getVersaoPrograma.
        return this.versaoPrograma;
    }

    @Override
    public Integer getCodigoSistema() {
        return this.codigoSistema;
    }

    @Override
    public Integer getCodigoProcessamento() {
        return this.codigoProcessamento;
    }

}
