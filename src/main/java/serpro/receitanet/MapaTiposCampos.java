/*
 * Builds a fixed lookup from field names to the Java class that each field's value is expected to
 * have. The constructor fills it with nineteen entries, and being a plain HashMap it can still be
 * changed after construction.
 */
package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.util.HashMap;

/** Mapa dos nomes de campos para os seus tipos. */
final class MapaTiposCampos extends HashMap {

    /** Construtor. */
    MapaTiposCampos() {
        super();
        put("janela", Window.class);
        put("arquivo", File.class);
        put("idArquivo", Integer.class);
        put("NI", String.class);
        put("tipoNI", String.class);
        put("UF", String.class);
        put("retificador", Integer.class);
        put("periodoCompetencia", Integer.class);
        put("anoCompetencia", Integer.class);
        // Array fields are keyed to their exact array classes (byte[] here, long[] for the
        // signature positions), not to a boxed element type.
        put("hashArquivo", byte[].class);
        put("dadosValidador", byte[].class);
        put("dadosValidadorChave", byte[].class);
        put("versaoDesenvolvimento", Boolean.class);
        put("criticaPendenciaUpload", String.class);
        put("quantidadeAssinaturas", Integer.class);
        put("listaPosicoesInicioAssinaturas", long[].class);
        put("listaPosicoesFimAssinaturas", long[].class);
        put("tamanhoArquivoSemAssinatura", Long.class);
        put("versaoPATexto", String.class);
    }

}
