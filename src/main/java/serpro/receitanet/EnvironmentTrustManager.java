/*
 * Trusts a server chain only when it contains the certificate configured for the environment
 * chosen in the send settings; if the settings turn verification off, any chain passes. Client
 * checks accept everything and no issuers are advertised. Certificates are read again from disk or
 * the classpath on every server check.
 */
package serpro.receitanet;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

final class EnvironmentTrustManager implements X509TrustManager {


	private ContextoEnvio settings;
	
	public EnvironmentTrustManager(final ContextoEnvio settings) {
		// The assert is checked only when assertions are enabled with -ea.
		assert settings != null;
		this.settings = settings;
	}
	
	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	@Override
	public final void checkClientTrusted(final X509Certificate[] certs, final String tipoAutenticacao) { }

	@Override
	public final void checkServerTrusted(final X509Certificate[] certs, final String tipoAutenticacao) throws CertificateException  {

		// Verificação desligada nas configurações de envio
		if ( !settings.isVerificarCertificado() ) {
			return;
		}
		
		// Each check loads the certificates of every environment, so a missing keystore for any
		// one of them makes the check fail with an InternalErrorException.
		final Map<Ambiente, X509Certificate> certificadosServidor = CertificateLoader.loadServerCertificates();
		
		final X509Certificate certificado = certificadosServidor.get(settings.getAmbiente());
		
		boolean confiado = false; 
		// The expected certificate may appear at any position in the presented chain.
		// X509Certificate.equals compares the encoded forms.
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
