package serpro.receitanet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jsignnet.aplicacao.Hash;
import jsignnet.erro.ErroAoLerAssinatura;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import serpro.receitanet.util.PrefixInputStream;

/** Assinatura digital destacada (CMS/PKCS#7) gravada em um arquivo do SPED. */
public final class Assinatura {

    /** Algoritmos de resumo reconhecidos, pelo identificador (OID). */
    private static final Map ALGORITMOS = new HashMap();

    static {
        ALGORITMOS.put(CMSAlgorithm.MD5.getId(), Hash.MD5);
        ALGORITMOS.put(CMSAlgorithm.SHA1.getId(), Hash.SHA1);
        ALGORITMOS.put(CMSAlgorithm.SHA256.getId(), Hash.SHA256);
        ALGORITMOS.put(CMSAlgorithm.SHA384.getId(), Hash.SHA384);
        ALGORITMOS.put(CMSAlgorithm.SHA512.getId(), Hash.SHA512);
    }

    /** Posição do início da assinatura no arquivo. */
    private final long inicio;
    /** Posição imediatamente após o fim da assinatura no arquivo. */
    private final long fim;
    /** Bytes da assinatura, como gravados no arquivo. */
    private final byte[] bytes;
    /** Identificador (OID) do algoritmo de resumo. */
    private final String identificadorResumo;
    /** Algoritmo de resumo. */
    private final Hash hash;
    /** Assinatura anterior, de mesmo algoritmo, cujo resumo é reaproveitado. */
    private Assinatura anterior;
    /** Resumo do conteúdo assinado, obtido na verificação. */
    private byte[] digest;

    /** Lê a assinatura gravada entre as posições {@code inicio} (inclusive) e {@code fim} (exclusive) do arquivo. */
    Assinatura(final RandomAccessFile arquivo, final long inicio, final long fim) {
        this.inicio = inicio;
        this.fim = fim;
        this.bytes = new byte[(int) (fim - inicio)];
        final CMSSignedData dados;
        try {
            arquivo.seek(inicio);
            arquivo.readFully(this.bytes);
            dados = new CMSSignedData(this.bytes);
        } catch (IOException | CMSException excecao) {
            throw new ErroAoLerAssinatura("N\u00e3o h\u00e1 uma assinatura CMS nas posi\u00e7\u00f5es " + inicio + "-" + fim + ".", excecao);
        }
        if (!dados.isDetachedSignature()) {
            throw new ErroAoLerAssinatura("A assinatura n\u00e3o \u00e9 destacada ou n\u00e3o tem assinante.");
        }
        this.identificadorResumo = dados.getSignerInfos().iterator().next().getDigestAlgOID();
        this.hash = (Hash) ALGORITMOS.get(this.identificadorResumo);
        if (this.hash == null) {
            throw new ErroAoLerAssinatura("Algoritmo de resumo n\u00e3o suportado: " + this.identificadorResumo);
        }
    }

    /** Indica se as assinaturas formam um lote (mais de duas), o que muda o título do progresso. */
    static boolean isLote(final Assinatura[] assinaturas) {
        return assinaturas.length > 2;
    }

    /** Algoritmo de resumo da assinatura. */
    public Hash getHash() {
        return this.hash;
    }

    /** Posição do início da assinatura no arquivo. */
    long getInicio() {
        return this.inicio;
    }

    /** Posição imediatamente após o fim da assinatura no arquivo. */
    long getFim() {
        return this.fim;
    }

    /** Resumo do conteúdo assinado; nulo antes da verificação. */
    byte[] getDigest() {
        return this.digest;
    }

    /** Reaproveita o resumo da assinatura anterior, se o algoritmo for o mesmo. */
    void encadear(final Assinatura anterior) {
        if (anterior.hash == this.hash) {
            this.anterior = anterior;
        }
    }

    /** Verifica a assinatura sobre os primeiros {@code tamanho} bytes do arquivo, guardando o resumo calculado. */
    boolean verificar(final File arquivo, final long tamanho, final Progresso progresso) throws IOException {
        this.digest = (this.anterior == null) ? null : this.anterior.getDigest();
        if (this.digest == null) {
            this.digest = calcularDigest(arquivo, tamanho, progresso);
        }
        try {
            final CMSSignedData dados = new CMSSignedData(Collections.singletonMap(this.identificadorResumo, this.digest), this.bytes);
            for (final SignerInformation assinante : dados.getSignerInfos()) {
                final Collection<X509CertificateHolder> certificados = dados.getCertificates().getMatches(assinante.getSID());
                if (certificados.isEmpty()
                        || !assinante.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificados.iterator().next()))) {
                    return false;
                }
            }
            return true;
        } catch (CMSException | OperatorCreationException | CertificateException excecao) {
            LogReceitanet.SINGLETON.registrar(Level.INFO, "Assinatura n\u00e3o confere com o arquivo.", excecao);
            return false;
        }
    }

    /** Calcula o resumo dos primeiros {@code tamanho} bytes do arquivo, informando o progresso. */
    private byte[] calcularDigest(final File arquivo, final long tamanho, final Progresso progresso) throws IOException {
        progresso.setMaximo(tamanho);
        try (InputStream entrada = new PrefixInputStream(new BufferedInputStream(new FileInputStream(arquivo)), tamanho)) {
            final byte[] resultado = this.hash.geraDigest(entrada, progresso);
            if (resultado == null) {
                throw new CancelamentoProcessamento("cancelamento.processamento");
            }
            return resultado;
        } catch (NoSuchAlgorithmException excecao) {
            throw new InternalErrorException("erro.imp.falta_algoritmo", excecao);
        }
    }

}
