// Substituto da biblioteca jsignnet (do fabricante), escrito a partir dos chamadores deste projeto.
package jsignnet.aplicacao;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;

/** Lê certificados de repositórios (keystores). */
public final class LeitorCertificados {

    LeitorCertificados() {
    }

    /** Certificados confiáveis (entradas trustedCertEntry) de um repositório JKS, por apelido. */
    public Map<String, X509CertificadoWrapper> getCertificadosConfiaveisJKS(final InputStream entrada, final char[] senha) {
        if (entrada == null) {
            throw new JSignException("Reposit\u00f3rio de certificados n\u00e3o encontrado.");
        }
        try {
            final KeyStore repositorio = KeyStore.getInstance("JKS");
            repositorio.load(entrada, senha);
            final Map<String, X509CertificadoWrapper> confiaveis = new LinkedHashMap<>();
            for (final String apelido : Collections.list(repositorio.aliases())) {
                if (repositorio.isCertificateEntry(apelido)) {
                    confiaveis.put(apelido, new X509CertificadoWrapper(new X509Certificate[] {(X509Certificate) repositorio.getCertificate(apelido)}));
                }
            }
            return confiaveis;
        } catch (IOException | GeneralSecurityException excecao) {
            throw new JSignException("Reposit\u00f3rio de certificados ileg\u00edvel.", excecao);
        }
    }

}
