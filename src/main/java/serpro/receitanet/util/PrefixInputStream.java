/*
 * Wraps a stream and stops delivering data once a byte budget is spent. Reads and skips lower the
 * budget, and at zero reads return -1 even if the wrapped stream holds more. Mark is refused
 * because a reset would not restore the counter.
 */
package serpro.receitanet.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Fluxo que entrega apenas os primeiros bytes de outro fluxo. */
public final class PrefixInputStream extends FilterInputStream {

    /** Bytes que ainda podem ser entregues. */
    private long restantes;

    /** Construtor: entrega no máximo {@code tamanho} bytes de {@code entrada}. */
    public PrefixInputStream(final InputStream entrada, final long tamanho) {
        super(entrada);
        this.restantes = tamanho;
    }

    @Override
    public int read() throws IOException {
        if (this.restantes <= 0) {
            return -1;
        }
        final int lido = super.read();
        if (lido != -1) {
            this.restantes--;
        }
        return lido;
    }

    @Override
    public int read(final byte[] buffer, final int inicio, final int quantidade) throws IOException {
        if (this.restantes <= 0) {
            return -1;
        }
        // Caps the request at the budget, e.g. 3 left and 10 asked reads at most 3; the result
        // fits int because quantidade does.
        final int lidos = super.read(buffer, inicio, (int) Math.min(quantidade, this.restantes));
        if (lidos > 0) {
            this.restantes -= lidos;
        }
        return lidos;
    }

    @Override
    public long skip(final long quantidade) throws IOException {
        final long pulados = super.skip(Math.min(quantidade, this.restantes));
        this.restantes -= pulados;
        return pulados;
    }

    @Override
    public int available() throws IOException {
        // Keeps the reported count from exceeding what this stream will still deliver.
        return (int) Math.min(super.available(), this.restantes);
    }

    @Override
    public boolean markSupported() {
        return false;
    }

}
