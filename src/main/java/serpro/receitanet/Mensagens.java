package serpro.receitanet;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Lookup order: values for this thread, global overrides, GUI bundle, other bundle. If none has
 * the key, "!chave!" is returned.
 */
public final class Mensagens {

    /** Recursos da interface. */
    private static final ResourceBundle bundleGui = ResourceBundle.getBundle("serpro.receitanet.recursos.gui");
    /** Demais recursos. */
    private static final ResourceBundle bundleReceitanet = ResourceBundle.getBundle("serpro.receitanet.recursos.receitanet");
    /** Valores sobrescritos. */
    private static final Map valoresSobrescritos = new HashMap();
    /** Valores específicos por thread. */
    private static final ThreadLocal contextoThread = new MapaLocalThread();

    /** Formata uma mensagem.
     * Inseridos os parâmetros opcionais, conforme formato de mensagens do Java.
     * @see MessageFormat
     */
    public static String formatar(final String chave, final Object[] opcionais) {
        // The resolved text goes through MessageFormat, so a single quote in it acts as an escape.
        // A missing key formats "!chave!".
        final String formato = Mensagens.obter(chave);
        return MessageFormat.format(formato, opcionais);
    }

    /** Obtém um caractere. */
    public static char getCaractere(final String chave) {
        // Throws StringIndexOutOfBoundsException if the value is empty.
        return Mensagens.obter(chave).charAt(0);
    }

    /** Obtém uma mensagem.
     * Procura primeiro nos valores da thread e nos sobrescritos, depois nos recursos da interface e por fim nos demais recursos.
     * Se a mensagem com o código informado não for encontrada, será retornado um texto representativo.
     * @param chave A chave da mensagem requisitada.
     * @return A mensagem correspondente ao código informado, ou o código inalterado, entre exclamações.
     */
    public static String obter(final String chave) {
        synchronized (contextoThread) {
            final Map contexto = (Map) contextoThread.get();
            // Uses containsKey, so a key set to null returns null and hides the bundles.
            if (contexto.containsKey(chave)) {
                return (String) contexto.get(chave);
            }
        }
        synchronized (valoresSobrescritos) {
            if (valoresSobrescritos.containsKey(chave)) {
                return (String) valoresSobrescritos.get(chave);
            }
        }
        try {
            // Any exception from the GUI bundle falls through to the second bundle. There, only
            // MissingResourceException is caught.
            return bundleGui.getString(chave);
        } catch (Exception excecao) {}
        try {
            return bundleReceitanet.getString(chave);
        } catch (MissingResourceException excecao) {
            // For example, the missing key "a.b" yields "!a.b!".
            return new StringBuilder("!").append(chave).append('!').toString();
        }
    }

    /** Obtém mensagem e converte para booleano. */
    public static boolean getBooleano(final String chave) {
        // True only for "true" in any case. A missing key yields "!chave!", so false.
        return Boolean.valueOf(Mensagens.obter(chave)).booleanValue();
    }

    /** Define uma mensagem "sobrescrita".
     * Valores duplicados usarão sempre o último definido.
     * O arquivo de recursos não será alterado.
     */
    public static void definir(final String chave, final String mensagem) {
        synchronized (valoresSobrescritos) {
            // Visible to all threads. Values set for a thread still take precedence over it.
            valoresSobrescritos.put(chave, mensagem);
        }
    }

    /** Define uma mensagem desta thread.
     * Válida apenas para a thread atual.
     * O arquivo de recursos não será alterado.
     */
    public static void definirLocal(final String chave, final String mensagem) {
        // The value stays in effect for later lookups on the same thread.
        synchronized (contextoThread) {
            ((Map) contextoThread.get()).put(chave, mensagem);
        }
    }

}
