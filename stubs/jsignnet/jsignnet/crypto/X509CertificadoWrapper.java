// Substituto da biblioteca jsignnet (do fabricante), escrito a partir dos chamadores deste projeto.
package jsignnet.crypto;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import jsignnet.aplicacao.Hash;
import jsignnet.erro.JSignException;

/** Certificado X.509 com sua cadeia; quando vem de um arquivo PKCS#12, assina com a chave privada dele. */
public final class X509CertificadoWrapper {

    /** Cadeia de certificados, começando pelo do titular. */
    private final X509Certificate[] cadeia;
    /** Arquivo PKCS#12 do certificado; nulo para um certificado confiável. */
    private final File arquivo;
    /** Apelido da entrada com chave privada no arquivo. */
    private final String apelido;
    /** Chave privada já desbloqueada pelo diálogo. */
    private PrivateKey chave;

    /** Certificado sem chave privada (certificado confiável). */
    public X509CertificadoWrapper(final X509Certificate[] cadeia) {
        this.cadeia = cadeia;
        this.arquivo = null;
        this.apelido = null;
    }

    /** Certificado da primeira entrada com chave privada de um arquivo PKCS#12 (.p12/.pfx), aberto com a senha. */
    public X509CertificadoWrapper(final File arquivo, final char[] senha) {
        final KeyStore repositorio = abrir(arquivo, senha);
        try {
            String encontrado = null;
            for (final String atual : Collections.list(repositorio.aliases())) {
                if (encontrado == null && repositorio.isKeyEntry(atual)) {
                    encontrado = atual;
                }
            }
            if (encontrado == null) {
                throw new JSignException("O arquivo " + arquivo.getName() + " n\u00e3o tem chave privada.");
            }
            final java.security.cert.Certificate[] certificados = repositorio.getCertificateChain(encontrado);
            this.cadeia = Arrays.copyOf(certificados, certificados.length, X509Certificate[].class);
            this.arquivo = arquivo;
            this.apelido = encontrado;
        } catch (GeneralSecurityException excecao) {
            throw new JSignException("Certificado ileg\u00edvel: " + arquivo.getName(), excecao);
        }
    }

    /** Cadeia de certificados, começando pelo do titular. */
    public X509Certificate[] getCadeiaCertificados() {
        return this.cadeia.clone();
    }

    /** Desbloqueia a chave privada com a senha e a guarda para as próximas assinaturas. */
    public void desbloquear(final char[] senha) {
        this.chave = lerChave(senha);
    }

    /**
     * Gera uma assinatura CMS (SignedData, DER) destacada sobre o resumo já calculado do conteúdo.
     * Atributos assinados: tipo de conteúdo e resumo da mensagem.
     *
     * @param algoritmo algoritmo do resumo; MESMO_DO_CERTIFICADO usa o do resumo recebido, conhecido pelo tamanho
     * @param digest resumo do conteúdo, calculado com esse algoritmo
     * @param senha senha do arquivo PKCS#12; nula para usar a chave desbloqueada antes
     * @param incluirCertificado inclui o certificado do titular na assinatura
     * @param incluirCadeia inclui os demais certificados da cadeia
     * @param janela dono de diálogos; este substituto não abre nenhum
     */
    public byte[] assinar(final Hash algoritmo, final byte[] digest, final char[] senha, final boolean incluirCertificado,
            final boolean incluirCadeia, final Window janela) {
        final PrivateKey chaveUso = senha != null ? lerChave(senha) : this.chave;
        if (chaveUso == null) {
            throw new JSignException("A chave privada do certificado n\u00e3o foi desbloqueada.");
        }
        final String resumo = algoritmo != Hash.MESMO_DO_CERTIFICADO ? algoritmo.name() : switch (digest.length) {
            case 16 -> "MD5";
            case 20 -> "SHA1";
            case 32 -> "SHA256";
            case 48 -> "SHA384";
            case 64 -> "SHA512";
            default -> throw new JSignException("Resumo de tamanho desconhecido: " + digest.length + " bytes.");
        };
        final String cifra = "EC".equals(chaveUso.getAlgorithm()) ? "ECDSA" : chaveUso.getAlgorithm();
        final CMSAttributeTableGenerator atributos = parametros -> new AttributeTable(new Attribute(CMSAttributes.contentType,
                new DERSet((ASN1ObjectIdentifier) parametros.get(CMSAttributeTableGenerator.CONTENT_TYPE))))
                .add(CMSAttributes.messageDigest, new DEROctetString(digest));
        final List<X509Certificate> certificados = new ArrayList<>();
        if (incluirCertificado) {
            certificados.add(this.cadeia[0]);
        }
        if (incluirCadeia) {
            certificados.addAll(Arrays.asList(this.cadeia).subList(1, this.cadeia.length));
        }
        try {
            final CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
            gerador.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(atributos)
                    .build(new JcaContentSignerBuilder(resumo + "with" + cifra).build(chaveUso), this.cadeia[0]));
            gerador.addCertificates(new JcaCertStore(certificados));
            return gerador.generate(new CMSAbsentContent(), false).getEncoded(ASN1Encoding.DER);
        } catch (OperatorCreationException | CMSException | GeneralSecurityException | IOException excecao) {
            throw new JSignException("Erro ao assinar com o certificado.", excecao);
        }
    }

    /** Lê a chave privada do arquivo PKCS#12 com a senha. */
    private PrivateKey lerChave(final char[] senha) {
        try {
            return (PrivateKey) abrir(this.arquivo, senha).getKey(this.apelido, senha);
        } catch (GeneralSecurityException excecao) {
            throw new JSignException("Chave privada ileg\u00edvel.", excecao);
        }
    }

    /** Abre um arquivo PKCS#12 com a senha. */
    private static KeyStore abrir(final File arquivo, final char[] senha) {
        try (InputStream entrada = new FileInputStream(arquivo)) {
            final KeyStore repositorio = KeyStore.getInstance("PKCS12");
            repositorio.load(entrada, senha);
            return repositorio;
        } catch (IOException | GeneralSecurityException excecao) {
            throw new JSignException("Senha incorreta ou arquivo ileg\u00edvel: " + arquivo.getName(), excecao);
        }
    }

}
