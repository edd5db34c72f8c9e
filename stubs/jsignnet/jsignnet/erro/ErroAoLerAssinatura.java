// Substituto da biblioteca jsignnet (do fabricante), escrito a partir dos chamadores deste projeto.
package jsignnet.erro;

/** Os bytes lidos não formam uma assinatura digital (CMS/PKCS#7) válida. */
public class ErroAoLerAssinatura extends JSignException {

    /** Construtor com mensagem. */
    public ErroAoLerAssinatura(final String mensagem) {
        super(mensagem);
    }

    /** Construtor com mensagem e causa. */
    public ErroAoLerAssinatura(final String mensagem, final Throwable causa) {
        super(mensagem, causa);
    }

}
