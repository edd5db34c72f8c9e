package serpro.receitanet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Um registro de arquivo legado: tipo (1 byte), tamanho dos campos n (4 dígitos),
 * tamanho dos dados d (8 dígitos), n bytes de campos e d bytes de dados.
 * O registro é lido uma única vez e repassado byte a byte.
 */
final class RecordReader {

    /** Tamanho do prefixo: tipo e os dois tamanhos. */
    static final int TAMANHO_PREFIXO = 13;
    /** Posição do nome do arquivo no cabeçalho. */
    static final int POSICAO_NOME = 23;
    /** Tamanho do nome do arquivo no cabeçalho. */
    static final int TAMANHO_NOME = 12;

    /** Origem dos registros. */
    private final InputStream entrada;
    /** Tipo, tamanhos e campos do registro. */
    private byte[] registro;
    /** Dados do registro. */
    private byte[] dados;
    /** Quantidade de bytes já repassados. */
    private int posicao;

    /** Construtor. */
    RecordReader(final InputStream entrada) {
        this.entrada = entrada;
    }

    /** Lê o registro inteiro da entrada, se ainda não foi lido. */
    void load() {
        if (this.registro != null) {
            return;
        }
        final byte[] prefixo = lerBytes(TAMANHO_PREFIXO);
        final int tamanhoCampos = (int) numero(prefixo, 1, 4);
        final int tamanhoDados = (int) numero(prefixo, 5, 8);
        final byte[] lido = new byte[TAMANHO_PREFIXO + tamanhoCampos];
        System.arraycopy(prefixo, 0, lido, 0, TAMANHO_PREFIXO);
        System.arraycopy(lerBytes(tamanhoCampos), 0, lido, TAMANHO_PREFIXO, tamanhoCampos);
        this.dados = lerBytes(tamanhoDados);
        this.registro = lido;
    }

    /** Tipo, tamanhos e campos do registro. */
    byte[] getRecordBytes() {
        load();
        return this.registro;
    }

    /** Dados do registro. */
    byte[] getData() {
        load();
        return this.dados;
    }

    /** Tamanho dos dados do registro. */
    int getDataLength() {
        return getData().length;
    }

    /** Próximo byte do registro (campos, depois dados), ou -1 ao final. */
    int read() {
        if (isFinished()) {
            return -1;
        }
        final int indice = this.posicao++;
        if (indice < this.registro.length) {
            return this.registro[indice] & 0xFF;
        }
        return this.dados[indice - this.registro.length] & 0xFF;
    }

    /** Quantidade de bytes ainda não repassados. */
    int available() {
        return this.registro.length + this.dados.length - this.posicao;
    }

    /** Indica se todo o registro já foi repassado. */
    boolean isFinished() {
        return available() == 0;
    }

    /** Indica se é o registro de fim do corpo. */
    boolean isEndOfBody() {
        return getRecordBytes()[0] == 'F';
    }

    /** Indica se é o registro final (trailer). */
    boolean isTrailer() {
        return getRecordBytes()[0] == 'T';
    }

    /** Grava o nome no campo de nome do cabeçalho, completado com espaços ou cortado. */
    void setFileName(final String nome) {
        final byte[] cabecalho = getRecordBytes();
        if (cabecalho.length < POSICAO_NOME + TAMANHO_NOME) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
        }
        final byte[] texto = nome.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < TAMANHO_NOME; i++) {
            cabecalho[POSICAO_NOME + i] = i < texto.length ? texto[i] : (byte) ' ';
        }
    }

    /** Lê exatamente a quantidade pedida de bytes. */
    private byte[] lerBytes(final int tamanho) {
        final byte[] lidos = new byte[tamanho];
        try {
            int total = 0;
            while (total < tamanho) {
                final int quantidade = this.entrada.read(lidos, total, tamanho - total);
                if (quantidade == -1) {
                    throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
                }
                total += quantidade;
            }
        } catch (IOException excecao) {
            throw new FileReadException(excecao);
        }
        return lidos;
    }

    /** Número decimal escrito em ASCII; só dígitos são aceitos. */
    static long numero(final byte[] bytes, final int inicio, final int tamanho) {
        long valor = 0;
        for (int i = inicio; i < inicio + tamanho; i++) {
            if ((bytes[i] < '0') || (bytes[i] > '9')) {
                throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
            }
            valor = valor * 10 + (bytes[i] - '0');
        }
        return valor;
    }

}
