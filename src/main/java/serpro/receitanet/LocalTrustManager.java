/*
 * Trusts a server chain only when it contains the single local certificate from
 * CertificateLoader.getServerCertificate, whatever the environment; if the settings turn
 * verification off, any chain passes. Client checks accept everything and no issuers are
 * advertised.
 */
package serpro.receitanet;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class LocalTrustManager implements X509TrustManager {

	private ContextoEnvio settings;
	
	public LocalTrustManager(final ContextoEnvio settings) {
		// The assert is checked only when assertions are enabled with -ea.
		assert settings != null;
		this.settings = settings;
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	@Override
	public final void checkClientTrusted(final X509Certificate[] certs, final String tipoAutenticacao) {
	}

	@Override
	public final void checkServerTrusted(final X509Certificate[] certs, final String tipoAutenticacao) throws CertificateException  {


		// Verificação desligada nas configurações de envio
		if (!settings.isVerificarCertificado()) {
			return;
		}
		
		// The certificate is cached after its first load, so later handshakes don't read the
		// keystore again.
		final X509Certificate certificado = CertificateLoader.getServerCertificate();

		boolean confiado = false; 
		// Matches the certificate at any position in the chain, using encoded equality.
		for(int i = 0; i < certs.length; i++) {
			
			if(certificado.equals(certs[i])) {
				confiado  = true;
				break;
			}
		}
		
		if (!confiado) {
			throw new CertificateException("Servidor não foi reconhecido.");
		}		
	}
}
