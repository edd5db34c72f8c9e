package serpro.receitanet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Arquivo de declaração legado mantido em memória (modo servidor). */
public final class ArquivoBytes extends ArquivoLegado {

    /** Bytes do arquivo, como foram recebidos. */
    private final byte[] bytes;

    /** Construtor. */
    public ArquivoBytes(final byte[] bytes) {
        this.bytes = bytes.clone();
    }

    @Override
    InputStream abrirOriginal() {
        return new ByteArrayInputStream(this.bytes);
    }

    /** Abre a leitura do conteúdo; o nome vem do cabeçalho. */
    @Override
    ReceitanetInputStream abrirLeitura() {
        return new ReceitanetInputStream(abrirOriginal(), HeaderReader.POSICAO_CRC);
    }

    @Override
    public long getTamanhoOriginal() {
        return this.bytes.length;
    }

}
