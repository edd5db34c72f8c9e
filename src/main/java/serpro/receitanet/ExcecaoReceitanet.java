package serpro.receitanet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exceção genérica para o Receitanet.
 * A mensagem pode ser:
 * - uma chave (não pode ser nula) para ser obtida no arquivo de mensagens
 * - um texto precedido por "$" para uso direto
 * - qualquer outro texto -- "ERRO! O ARQUIVO NÃO FOI TRANSMITIDO." é anteposto automaticamente à mensagem nesses casos.
 */
public abstract class ExcecaoReceitanet extends RuntimeException {

    /** Nível de severidade desse erro. */
    private Level nivel = Level.WARNING;
    /** Detalhe sobre a causa do erro. */
    private String detalhe;
    /** Código numérico do erro. */
    private int codigo;

    /** Construtor. */
    public ExcecaoReceitanet() {
    }

    /** Construtor com código de mensagem. */
    public ExcecaoReceitanet(final String chave) {
        // The key is resolved at construction time, using the thread-local or overridden values in
        // effect then.
        super(Mensagens.obter(chave));
    }

    /**
     * The message is the cause's toString(), or null when causa is null.
     */
    public ExcecaoReceitanet(final Throwable causa) {
        super(causa);
    }

    /** Construtor. */
    public ExcecaoReceitanet(final String chave, final Throwable causa) {
        super(Mensagens.obter(chave), causa);
    }

    /** Construtor. */
    public ExcecaoReceitanet(final String chave, final String[] opcionais, final Throwable causa) {
        // opcionais fill the {0}, {1}, ... placeholders of the resolved format.
        super(Mensagens.formatar(chave, opcionais), causa);
    }

    /** Determinar nível SEVERE. */
    public final ExcecaoReceitanet comNivelSevero() {
        // Returns this so it can be chained inside a throw expression. The default level is
        // WARNING.
        this.nivel = Level.SEVERE;
        return this;
    }

    /** Determinar nível INFO. */
    public final ExcecaoReceitanet comNivelInfo() {
        this.nivel = Level.INFO;
        return this;
    }

    /** Registrar log no nível configurado, usando o logger principal do Receitanet. */
    public final void registrarLog() {
        registrarEm(Logger.getLogger("serpro.receitanet"));
    }

    /** Registrar log em um logger específico. */
    public final void registrarEm(final Logger logger) {
        Throwable causa;
        // The cause's full stack trace is placed between [[ ]] in the record text. The brackets
        // stay empty when there is no cause.
        String detalheCausa = "";
        if ((causa = getCause()) != null) {
            // inclui detalhes sobre causa, se houver
            final StringWriter saida = new StringWriter();
            causa.printStackTrace(new PrintWriter(saida));
            detalheCausa = saida.getBuffer().toString();
        }
        if (this.detalhe != null) {
            logger.log(this.nivel, new StringBuilder("Exce\u00e7\u00e3o registrada. (").append(this.detalhe).append(")[[")
                    .append(detalheCausa).append("]]").toString(), this);
        } else {
            logger.log(this.nivel, new StringBuilder("Exce\u00e7\u00e3o registrada.[[").append(detalheCausa).append("]]").toString(), this);
        }
    }

    /** Adicionar um detalhe a este erro. */
    public final ExcecaoReceitanet comDetalhe(final String chave) {
        // The value is stored as given and not resolved as a key. It is logged verbatim between
        // parentheses.
        this.detalhe = chave;
        return this;
    }

    @Override
    public String getMessage() {
        String mensagem = super.getMessage();
        // A null or empty message is returned as is, without the error prefix.
        if ((mensagem == null) || (mensagem.length() == 0)) {
            return mensagem;
        }
        // For example, "$Aviso" becomes "Aviso", and "Falha" becomes "ERRO!\nO ARQUIVO NÃO FOI
        // TRANSMITIDO.\nFalha".
        if (mensagem.charAt(0) != '$') {
            mensagem = new StringBuilder("ERRO!\nO ARQUIVO N\u00c3O FOI TRANSMITIDO.\n").append(mensagem).toString();
        } else {
            mensagem = mensagem.substring(1);
        }
        return mensagem;
    }

    /** Retorna o código da exceção. */
    public final int getCodigo() {
        // Zero when comCodigo was never called.
        return codigo;
    }

    /** Atribuir um código numérico. */
    public final ExcecaoReceitanet comCodigo(final int codigo) {
        this.codigo = codigo;
        return this;
    }

}
