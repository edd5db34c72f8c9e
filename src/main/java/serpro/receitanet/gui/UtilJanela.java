package serpro.receitanet.gui;

import java.awt.Window;

/** Utilitários de janelas. */
public final class UtilJanela {

    private UtilJanela() {
    }

    /** Ajusta o tamanho da janela ao conteúdo e a centraliza sobre a dona (ou na tela). */
    public static void preparar(final Window janela) {
        janela.pack();
        janela.setLocationRelativeTo(janela.getOwner());
    }

}
