// Substituto da biblioteca jsignnet (do fabricante), escrito a partir dos chamadores deste projeto.
package jsignnet.aplicacao;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Algoritmos de resumo (hash) usados nas assinaturas. */
public enum Hash {

    MD5("MD5"),
    SHA1("SHA-1"),
    SHA256("SHA-256"),
    SHA384("SHA-384"),
    SHA512("SHA-512"),
    /** O algoritmo da assinatura do próprio certificado; não tem resumo próprio. */
    MESMO_DO_CERTIFICADO(null);

    /** Nome do algoritmo no Java. */
    private final String algoritmo;

    Hash(final String algoritmo) {
        this.algoritmo = algoritmo;
    }

    /** Calcula o resumo do conteúdo, informando os bytes lidos; retorna nulo se o usuário cancelar. */
    public byte[] geraDigest(final InputStream entrada, final IndicadorProgresso progresso) throws IOException, NoSuchAlgorithmException {
        if (this.algoritmo == null) {
            throw new NoSuchAlgorithmException(name() + " n\u00e3o tem resumo pr\u00f3prio.");
        }
        final MessageDigest resumo = MessageDigest.getInstance(this.algoritmo);
        final byte[] buffer = new byte[8192];
        long total = 0;
        int lidos;
        while ((lidos = entrada.read(buffer)) != -1) {
            resumo.update(buffer, 0, lidos);
            total += lidos;
            progresso.atualizar(total);
            if (progresso.foiCancelado()) {
                return null;
            }
        }
        return resumo.digest();
    }

}
