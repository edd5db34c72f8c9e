package serpro.receitanet.util;

import javax.swing.ImageIcon;

/** Imagens da aplicação. */
public final class Imagem {

    private Imagem() {
    }

    /** Ícone lido de um recurso do classpath. */
    public static ImageIcon criar(final String recurso) {
        return new ImageIcon(Imagem.class.getClassLoader().getResource(recurso));
    }

}
