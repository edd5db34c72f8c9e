// Substituto da biblioteca jsignnet (do fabricante), escrito a partir dos chamadores deste projeto.
package jsignnet.aplicacao;

/** Ponto de entrada da biblioteca. */
public final class JSignNet {

    private JSignNet() {
    }

    /** Leitor de repositórios de certificados. */
    public static LeitorCertificados getLeitorCertificados() {
        return new LeitorCertificados();
    }

}
