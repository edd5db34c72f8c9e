// Substituto (stand-in) do servidor do Receitanet da Receita Federal: conferências do arquivo recebido.
package servidor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;
import java.util.zip.CRC32;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/** Conferências do servidor sobre o arquivo recebido; cada uma devolve o motivo da recusa, ou nulo. */
final class ConferenciaArquivo {

    private ConferenciaArquivo() {
    }

    /** Confere o conteúdo (validador) e as assinaturas (assinatura) conforme as verificações ligadas. */
    static String conferir(final Properties dados, final byte[] conteudo, final byte[] assinatura, final boolean validador,
            final boolean verificarAssinatura) throws GeneralSecurityException {
        final boolean sped = "sped".equals(dados.getProperty("tipo"));
        final int tamanho = sped ? Integer.parseInt(dados.getProperty("tamanhoSemAssinatura")) : conteudo.length;
        if (validador) {
            if (!hex("MD5", conteudo, conteudo.length).equals(dados.getProperty("digest"))) {
                return "o conte\u00fado recebido n\u00e3o confere com o digest enviado";
            }
            final String erro = sped ? conferirHash(dados.getProperty("hash"), conteudo, tamanho) : conferirLegado(conteudo);
            if (erro != null) {
                return erro;
            }
        }
        if (verificarAssinatura && sped && dados.getProperty("assinaturas", "").length() > 0) {
            final String[] posicoes = dados.getProperty("assinaturas").split(",");
            for (int i = 0; i < posicoes.length; i++) {
                final String[] limites = posicoes[i].split("-");
                final byte[] der = Arrays.copyOfRange(conteudo, Integer.parseInt(limites[0]), Integer.parseInt(limites[1]));
                if (!verificarCms(der, conteudo, tamanho)) {
                    return "a assinatura digital " + (i + 1) + " n\u00e3o confere com o arquivo";
                }
            }
        } else if (verificarAssinatura && assinatura != null && !verificarCms(assinatura, conteudo, tamanho)) {
            return "a assinatura digital n\u00e3o confere com o arquivo";
        }
        return null;
    }

    /** SPED: o hash enviado (algoritmo pelo tamanho) deve ser o resumo do arquivo sem as assinaturas. */
    private static String conferirHash(final String hash, final byte[] conteudo, final int tamanho) throws GeneralSecurityException {
        final String[] algoritmos = {"MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512"};
        for (final String algoritmo : algoritmos) {
            if (hash != null && hash.length() == 2 * MessageDigest.getInstance(algoritmo).getDigestLength()) {
                return hash.equalsIgnoreCase(hex(algoritmo, conteudo, tamanho)) ? null : "o hash do arquivo n\u00e3o confere";
            }
        }
        return "o hash do arquivo n\u00e3o foi informado ou \u00e9 inv\u00e1lido";
    }

    /**
     * Legado: cabeçalho H (campos com 135 ou 65 caracteres), registros C até um F e nada depois (o cliente não envia O nem T).
     * Registro: tipo (1), tamanho dos campos (4), tamanho dos dados (8), campos, dados. O CRC32 e, no cabeçalho atual,
     * o MD5 do corpo (registros C e F) devem conferir com os campos do cabeçalho (posições 13 e 78).
     */
    private static String conferirLegado(final byte[] conteudo) throws GeneralSecurityException {
        try {
            final int campos = (int) numero(conteudo, 1, 4);
            if (conteudo[0] != 'H' || (campos != 135 && campos != 65)) {
                return "o cabe\u00e7alho do arquivo \u00e9 inv\u00e1lido";
            }
            final int inicioCorpo = (int) (13 + campos + numero(conteudo, 5, 8));
            if (conteudo[inicioCorpo] != 'C') {
                return "o arquivo n\u00e3o tem registros de dados";
            }
            int posicao = inicioCorpo;
            byte tipo;
            do {
                tipo = conteudo[posicao];
                if (tipo != 'C' && tipo != 'F') {
                    return "registro inesperado no corpo do arquivo";
                }
                posicao += 13 + numero(conteudo, posicao + 1, 4) + numero(conteudo, posicao + 5, 8);
            } while (tipo != 'F');
            if (posicao != conteudo.length) {
                return "h\u00e1 dados ap\u00f3s o fim do corpo do arquivo";
            }
            final CRC32 crc = new CRC32();
            crc.update(conteudo, inicioCorpo, posicao - inicioCorpo);
            if (crc.getValue() != numero(conteudo, 13, 10)) {
                return "o CRC do corpo n\u00e3o confere com o cabe\u00e7alho";
            }
            final byte[] corpo = Arrays.copyOfRange(conteudo, inicioCorpo, posicao);
            if (campos == 135 && !texto(conteudo, 78, 32).equals(hex("MD5", corpo, corpo.length))) {
                return "o MD5 do corpo n\u00e3o confere com o cabe\u00e7alho";
            }
            return null;
        } catch (IndexOutOfBoundsException | NumberFormatException excecao) {
            return "os registros do arquivo est\u00e3o corrompidos";
        }
    }

    /** Assinatura CMS destacada sobre os primeiros bytes do conteúdo; falsa se não for uma assinatura válida. */
    private static boolean verificarCms(final byte[] der, final byte[] conteudo, final int tamanho) {
        try {
            final CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(Arrays.copyOf(conteudo, tamanho)), der);
            boolean verificada = false;
            for (final SignerInformation signatario : cms.getSignerInfos().getSigners()) {
                final X509CertificateHolder certificado = (X509CertificateHolder) cms.getCertificates()
                        .getMatches(signatario.getSID()).iterator().next();
                if (!signatario.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificado))) {
                    return false;
                }
                verificada = true;
            }
            return verificada;
        } catch (Exception excecao) { // conteúdo que não é uma assinatura CMS, sem certificado ou com certificado inválido
            return false;
        }
    }

    /** Número decimal sem sinal escrito em ASCII. */
    private static long numero(final byte[] conteudo, final int posicao, final int tamanho) {
        final String texto = texto(conteudo, posicao, tamanho);
        if (!texto.chars().allMatch(c -> c >= '0' && c <= '9')) {
            throw new NumberFormatException(texto);
        }
        return Long.parseLong(texto);
    }

    private static String texto(final byte[] conteudo, final int posicao, final int tamanho) {
        return new String(Arrays.copyOfRange(conteudo, posicao, posicao + tamanho), StandardCharsets.US_ASCII);
    }

    private static String hex(final String algoritmo, final byte[] conteudo, final int tamanho) throws GeneralSecurityException {
        final MessageDigest resumo = MessageDigest.getInstance(algoritmo);
        resumo.update(conteudo, 0, tamanho);
        return HexFormat.of().formatHex(resumo.digest());
    }

}
