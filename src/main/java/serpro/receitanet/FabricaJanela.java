package serpro.receitanet;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

/** Escolhe a janela dona dos diálogos de um arquivo. */
final class FabricaJanela {

    private FabricaJanela() {
    }

    /** A própria janela informada ou, na falta dela, a janela ativa (que pode ser nula). */
    static Window criar(final Window janela) {
        if (janela != null) {
            return janela;
        }
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

}
