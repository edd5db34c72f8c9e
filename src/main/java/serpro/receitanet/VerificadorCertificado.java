package serpro.receitanet;

import java.security.cert.CertificateException;

import jsignnet.crypto.X509CertificadoWrapper;

/** Confere o certificado do usuário antes da assinatura. */
final class VerificadorCertificado {

    private VerificadorCertificado() {
    }

    /** Recusa o certificado fora do prazo de validade. */
    static void verificar(final X509CertificadoWrapper certificado) {
        try {
            certificado.getCadeiaCertificados()[0].checkValidity();
        } catch (CertificateException excecao) {
            throw new DigitalSignatureException("erro.assinatura.certificado_fora_validade");
        }
    }

}
