import java.nio.file.Files;
import java.nio.file.Path;

import serpro.receitanet.Ambiente;
import serpro.receitanet.FabricaReceitanet;
import serpro.receitanet.Origem;
import serpro.receitanet.Retorno;

/**
 * Exemplo: envia um arquivo legado (.DEC) em modo servidor ao servidor do ambiente de testes em localhost.
 * Uso: java -cp target/classes:$(cat target/classpath.txt) exemplo/EnviarArquivoLegado.java PORTA ARQUIVO.DEC
 */
public class EnviarArquivoLegado {

    public static void main(final String[] args) throws Exception {
        final byte[] conteudo = Files.readAllBytes(Path.of(args[1]));
        final Retorno retorno = FabricaReceitanet.criarModoServidor(Ambiente.criarTestes("localhost", Integer.parseInt(args[0])))
                .enviarArquivoLegado(conteudo, Origem.INTERNET, "127.0.0.1");
        System.out.println(retorno);
    }

}
