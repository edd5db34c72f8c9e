package serpro.receitanet;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/** Handler de log que descarta todos os registros. */
final class HandlerSilencioso extends Handler {

    @Override
    public void publish(final LogRecord registro) {
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

}
