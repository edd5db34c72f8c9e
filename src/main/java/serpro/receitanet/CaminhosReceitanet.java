package serpro.receitanet;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

/** Fornece localizações de arquivos e métodos úteis para o Receitanet. */
public final class CaminhosReceitanet {

    /** Obtém o diretório de configurações, criando-o se necessário. */
    public static File getDiretorioConfig() {
        // The folder name is a message key, so values set through Mensagens.definir or
        // definirLocal change it. It is resolved under user.home.
        final String nomeDirConfig = Mensagens.obter("receitanet.config.dir");
        final File diretorioConfig = new File(System.getProperty("user.home"), nomeDirConfig);
        if (!diretorioConfig.exists()) {
            diretorioConfig.mkdirs();
        }
        return diretorioConfig;
    }

    /** Resolve a URL de um recurso, procurando no caminho registrado nas preferências ou no diretório de trabalho. */
    public static String getUrlRecurso(final String chaveRecurso) throws FileNotFoundException, MalformedURLException {
        final String nomeRecurso = Mensagens.obter(chaveRecurso);
        File arquivo;
        // The path from the preferences is tried first, then the working directory. The first file
        // that exists wins.
        if ((arquivo = new File(getRaizPreferencias(), nomeRecurso)).exists()) {
            return arquivo.toURI().toURL().toExternalForm();
        }
        if ((arquivo = new File(System.getProperty("user.dir"), nomeRecurso)).exists()) {
            return arquivo.toURI().toURL().toExternalForm();
        }
        // Here arquivo is the working-directory candidate, so the exception names that path, not
        // the preferences one.
        throw new FileNotFoundException(arquivo.getAbsolutePath());
    }

    /** Retorna o caminho registrado nas preferências do sistema ou, se ausente, nas do usuário. */
    private static String getRaizPreferencias() {
        // System preferences are read first. Any exception falls back to user preferences, and if
        // those fail too the method returns an empty path.
        try {
            String raiz;
            if ((raiz = lerPreferencia("systemRoot")) != "") {
                return raiz;
            }
            return lerPreferencia("userRoot");
        } catch (Exception excecao) {
            try {
                return lerPreferencia("userRoot");
            } catch (Exception excecao2) {
                return ("");
            }
        }
    }

    /** Lê o caminho registrado na árvore de preferências através de reflexão. */
    private static String lerPreferencia(final String chaveRaiz) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Any failure to find or invoke these methods reaches the caller as a checked reflection
        // exception.
        final Class preferencias = Class.forName("java.util.prefs.Preferences");
        final Method metodoRaiz = preferencias.getMethod(chaveRaiz, null);
        final Object raiz = metodoRaiz.invoke(null, null);
        final Method metodoNode = preferencias.getMethod("node", new Class[] {String.class});
        // Preferences.node creates the node if it does not exist. get returns the default "" when
        // "Path" is absent.
        final Object no = metodoNode.invoke(raiz, new Object[] {"br/gov/serpro/receitanet"});
        final Method metodoGet = preferencias.getMethod("get", new Class[] {String.class, String.class});
        return (String) metodoGet.invoke(no, new Object[] {"Path", ""});
    }

    /** Valida um objeto que não deve ser nulo. */
    public static void exigirNaoNulo(final Object objeto, final String mensagem) {
        // Throws with the given message, so callers can report which argument was missing.
        if (objeto == null) {
            throw new NullPointerException(mensagem);
        }
    }

}
