package serpro.receitanet;

/** Informações sobre a versão do Java em uso. */
public final class VersaoJava {

    private static int nivelVersao;

    static {
        // The level is raised before each probe, so the first missing class leaves the last level
        // reached. For example, if Appendable is missing the level is 14. With every class present
        // it is 16, including on later JDKs.
        try {
            nivelVersao = 10;
            Class.forName("java.lang.Void"); // Void está presente na JDK 1.1

            nivelVersao = 11;
            Class.forName("java.lang.ThreadLocal"); // ThreadLocal está presente na JDK 1.2

            nivelVersao = 12;
            Class.forName("java.lang.StrictMath"); // StrictMath está presente na JDK 1.3

            nivelVersao = 13;
            Class.forName("java.lang.CharSequence"); // CharSequence está presente na JDK 1.4

            nivelVersao = 14;
            Class.forName("java.lang.Appendable"); // Appendable está presente na JDK 1.5

            nivelVersao = 15;
            Class.forName("java.lang.management.LockInfo"); // LockInfo está presente na JDK 1.6

            nivelVersao = 16;
        } catch (ClassNotFoundException excecao) {}
    }

    /** Retorna uma representação da versão JDK em nível de release (sem correção).
     * 10 para JDK 1.0, 11 para JDK 1.1, etc.
     * O nível máximo suportado é 16 (JDK 1.6).
     */
    public static int getNivelVersao() {
        return nivelVersao;
    }

    /** Obtém a descrição da versão do Java. */
    public static String getDescricaoJava() {
        // An absent property appears as "null" in the result.
        return System.getProperty("java.version") + ";" + System.getProperty("java.runtime.name");
    }

}
