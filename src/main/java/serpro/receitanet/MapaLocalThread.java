package serpro.receitanet;

import java.util.HashMap;

/** Mapa associado ao thread atual. */
final class MapaLocalThread extends ThreadLocal {

    @Override
    protected final Object initialValue() {
        // Each thread gets its own map on its first get().
        return new HashMap(4);
    }

}
