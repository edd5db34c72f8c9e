// Substituto da biblioteca jsignnet (do fabricante), escrito a partir dos chamadores deste projeto.
package jsignnet.erro;

/** Erro da biblioteca de assinatura: certificado ilegível, senha errada ou falha ao assinar. */
public class JSignException extends RuntimeException {

    /** Construtor com mensagem. */
    public JSignException(final String mensagem) {
        super(mensagem);
    }

    /** Construtor com mensagem e causa. */
    public JSignException(final String mensagem, final Throwable causa) {
        super(mensagem, causa);
    }

}
