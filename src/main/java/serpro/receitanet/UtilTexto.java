package serpro.receitanet;

import java.text.Normalizer;

/** Utilidades para textos. */
final class UtilTexto {

    /** Construtor privado: apenas métodos estáticos. */
    private UtilTexto() {
    }

    /** Remove acentos e demais sinais diacríticos do texto. */
    static String normalizar(final String texto) {
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

}
