package serpro.receitanet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Recibo devolvido pelo servidor quando aceita um arquivo. */
public final class Recibo {

    /** Arquivo transmitido. */
    private final ArquivoBase arquivo;
    /** Número do recibo. */
    private final String numero;
    /** Indica se a entrega está sujeita a multa por atraso. */
    private final boolean multa;
    /** Texto do recibo devolvido pelo servidor. */
    private final String texto;

    /** Construtor. */
    Recibo(final ArquivoBase arquivo, final String numero, final boolean multa, final String texto) {
        this.arquivo = arquivo;
        this.numero = numero;
        this.multa = multa;
        this.texto = texto;
    }

    public String getNumero() {
        return this.numero;
    }

    public boolean isMulta() {
        return this.multa;
    }

    /** Grava o texto do recibo ao lado do arquivo transmitido, com o mesmo nome e extensão .REC. */
    public void gravar() {
        final File transmitido = this.arquivo.getArquivo();
        final String nome = transmitido.getName();
        final String base = nome.lastIndexOf('.') < 0 ? nome : nome.substring(0, nome.lastIndexOf('.'));
        try {
            Files.write(new File(transmitido.getAbsoluteFile().getParentFile(), base + ".REC").toPath(),
                    this.texto.getBytes(StandardCharsets.UTF_8));
        } catch (IOException excecao) {
            throw new ReceitanetIOException("msg.erro.gravacao_recibo", excecao);
        }
    }

}
