// Substituto da biblioteca jsignnet (do fabricante), escrito a partir dos chamadores deste projeto.
package jsignnet.gui;

import java.io.File;

/** Configurações que o diálogo de certificados lê da aplicação. */
public interface Configurador {

    /** Diretório com os arquivos PKCS#12 (.p12/.pfx) do usuário. */
    File getDiretorioCertificados();

}
