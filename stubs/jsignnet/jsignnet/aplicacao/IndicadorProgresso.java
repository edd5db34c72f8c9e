// Substituto da biblioteca jsignnet (do fabricante), escrito a partir dos chamadores deste projeto.
package jsignnet.aplicacao;

/** Recebe o andamento de uma operação longa e informa se o usuário a cancelou. */
public interface IndicadorProgresso {

    /** Informa quantos bytes já foram processados. */
    void atualizar(long processados);

    /** Indica se o usuário cancelou a operação. */
    boolean foiCancelado();

}
