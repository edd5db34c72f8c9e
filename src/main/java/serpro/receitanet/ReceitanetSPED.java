package serpro.receitanet;

import java.util.Map;

/** Definições para arquivos do SPED. */
final class ReceitanetSPED {

    /** Tipos esperados dos dados de envio de um arquivo do SPED. */
    static final Map MAPA_VALIDACAO_TIPOS = new MapaTiposCampos();

    private ReceitanetSPED() {
    }

}
