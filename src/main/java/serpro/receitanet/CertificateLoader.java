/*
 * Loads X.509 server certificates from JKS keystores and builds TLS sockets whose trust decision
 * is made by a trust manager from this package. Each keystore is read through JSignNet's
 * certificate reader, using the password from Mensagens, and must hold exactly one trusted entry;
 * the first certificate of that entry's chain is returned. getServerCertificate caches one local
 * certificate in a static field. loadServerCertificates builds a new per-environment map on every
 * call, trying the binant directory on disk before the classpath. createSslSocket edits the
 * JVM-wide disabled-algorithms property and then builds a TLS context around the static trust
 * manager, which setTrustSettings can replace beforehand.
 */
package serpro.receitanet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import jsignnet.aplicacao.JSignNet;
import jsignnet.aplicacao.LeitorCertificados;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;

public class CertificateLoader {
	
	/**
	 * Reads a keystore from binant/<caminho>, relative to the working directory. It returns null
	 * when the file is absent or when readTrustedCertificate throws ErroArquivoApagado, so the
	 * caller can fall back to the classpath; other runtime exceptions propagate.
	 */
	private static X509Certificate loadCertificateFromFile(final String caminho) {
		
		X509Certificate certificado = null;
		InputStream stream = null;
		
		try {
			stream = new FileInputStream("binant/" + caminho);
			certificado = readTrustedCertificate(stream);
		} catch (FileNotFoundException e) {
			return null;
		} catch (ErroArquivoApagado e) {
			return null;
		} finally {
			// Close errors are ignored because the certificate has already been read or the read
			// has already failed.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e2) {}	
			}
		}
		return certificado;
	}
	
	/**
	 * Reads the same keystore format from the classpath. Unlike the file variant, exceptions from
	 * readTrustedCertificate propagate here instead of becoming null.
	 */
	static X509Certificate loadCertificateFromResource(final String caminho) {
		
		InputStream stream = null;
		
		try {
			stream = CertificateLoader.class.getClassLoader().getResourceAsStream(caminho);
			return readTrustedCertificate(stream);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e2) {}	
			}
		}
		
	}
	
	/**
	 * Shared by every context that createSslContext builds. It is set by setTrustSettings or
	 * lazily on first context creation; volatile makes a replacement visible to other threads.
	 */
	private static volatile TrustManager trustManager;
	
	/**
	 * Set by getServerCertificate after the first successful read and never reloaded afterwards.
	 */
	private static X509Certificate localCertificate;
	
	/**
	 * Retorna o certificado local do servidor.
	 */
	public static X509Certificate getServerCertificate() {
		// Lookup order is src/<resource>, then <resource> relative to the working directory, then
		// the classpath. If reading fails, the field stays null, so the next call tries again.
		if (localCertificate == null) {
			final String resource = "serpro/receitanet/recursos/cacerts";
			File f = new File("src", resource);
			if (!f.exists()) {
				f = new File(resource);
			}
			InputStream certIn;
			if (f.exists()) {
				try {
					certIn = new FileInputStream(f);
				} catch (FileNotFoundException e) {
					throw new InternalErrorException("Certificado do servidor não pode ser conferido.", e);
				}
			} else {
				certIn = CertificateLoader.class.getClassLoader().getResourceAsStream(resource);
			}
			// Only the classpath branch can give null here, because the file branch was entered
			// only after exists() returned true.
			if (certIn == null) {
				throw new InternalErrorException("Certificado do servidor não pode ser conferido.");
			}
			localCertificate = readTrustedCertificate(certIn);			
		}
		return localCertificate;
	}
	
	/**
	 * Parses the stream as JKS with the password stored under keystore.senha. A JSignException is
	 * logged and rethrown as ErroArquivoApagado. Zero entries and two or more entries both fail
	 * the size check.
	 */
	private static X509Certificate readTrustedCertificate(InputStream inputStream) {
		
		final LeitorCertificados leitorCertificados = JSignNet.getLeitorCertificados();
		
		Map<String, X509CertificadoWrapper> cas;
		
		try {
			cas =  leitorCertificados.getCertificadosConfiaveisJKS(inputStream, Mensagens.obter("keystore.senha").toCharArray());
		} catch (JSignException e) {
			
			Logger.getLogger("serpro.receitanet").info("Erro ao ler certificado local." + e);
			throw new ErroArquivoApagado("erro.fatal.certificado_servidor", e).comDetalhe("Certificado local corrompido ou indisponível.");
		}
		
		if (cas.size() != 1) {
			throw new ErroArquivoApagado("erro.fatal.certificado_servidor").comDetalhe("Certificado local corrompido.");
		}
					
		X509CertificadoWrapper certificadoConfiavel =  cas.values().iterator().next();
		
		return certificadoConfiavel.getCadeiaCertificados()[0];
	}

	/**
	 * Throws even when the constructor is reached by reflection, so the class serves only as a
	 * holder of static methods.
	 */
	private CertificateLoader() {
		throw new UnsupportedOperationException("Nao instanciar.");
	}
	
	/**
	 * Only contexts created after this call use the new manager, which checks against the
	 * certificate of the selected environment.
	 */
	public static void setTrustSettings(final ContextoTeste settings) {
		CertificateLoader.trustManager = new EnvironmentTrustManager(settings);
	}
	
	/**
	 * Cria uma nova instância SSLContext.
	 * 
	 * @return SSLContext
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	private static SSLContext createSslContext(final ContextoEnvio settings) throws KeyManagementException, NoSuchAlgorithmException {
		
		// Tries to register the legacy JSSE provider by reflection. Any failure to load or build
		// the class is ignored, and context creation continues with the providers already
		// installed.
		Provider provider;
		try {
			@SuppressWarnings("unchecked")
			final 
			Class<Provider> 
			classeProvedor = (Class<Provider>) Class.forName("com.sun.net.ssl.internal.ssl.Provider");
			provider = classeProvedor
					.getDeclaredConstructor()
					.newInstance();

			// Security.addProvider does nothing when a provider with the same name is already
			// installed, so repeated calls don't add duplicates.
			Security.addProvider(provider);
		} catch (NoClassDefFoundError e) {
		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {
		} catch (InvocationTargetException e) {
		} catch (NoSuchMethodException e) {
		} catch (SecurityException e) {
		}

		// The first context built without setTrustSettings installs a LocalTrustManager bound to
		// that call's settings. Later calls reuse it even if they pass different settings.
		if (trustManager == null) {
			trustManager = new LocalTrustManager(settings);
		}
		
		final TrustManager[] managers = {trustManager};
		final SSLContext sslContext = SSLContext.getInstance("TLS");

		// Null key managers mean no client certificate is offered; a null SecureRandom selects the
		// default source.
		sslContext.init(null, managers, null);

		return sslContext;
	}
	
	/**
	 * Reabilita o TLS 1.0, removendo-o dos algoritmos desabilitados, e cria um
	 * socket SSL sobre o socket informado.
	 */
	public static SSLSocket createSslSocket(final Socket socket, final ContextoEnvio settings ) throws IOException, KeyManagementException,
			NoSuchAlgorithmException {
		
		// The property is global to the JVM. Only the exact text "TLSv1, " is removed: for
		// example, "SSLv3, TLSv1, TLSv1.1" becomes "SSLv3, TLSv1.1", while a trailing "TLSv1" with
		// no comma after it stays.
		try {
			String existingDisabledAlgorithms  = Security.getProperty("jdk.tls.disabledAlgorithms");
			Security.setProperty("jdk.tls.disabledAlgorithms", existingDisabledAlgorithms.replace("TLSv1, ", ""));
		} catch(SecurityException e) {
			Logger.getLogger("serpro.receitanet").log(Level.WARNING, "Não foi possível habilitar o TLSv1", e);
		}
		
		// A new SSLContext is created for every socket, but they all share the static trust
		// manager.
		final SSLContext context = createSslContext(settings);
		final SSLSocketFactory factory = context.getSocketFactory();		
		final String hostname = socket.getLocalAddress().getHostName();
		// Wraps the already connected socket. With autoClose set to true, closing the SSL socket
		// also closes the underlying one. The host name and port are taken from the socket's local
		// side.
		return (SSLSocket) factory.createSocket(socket, hostname, socket.getLocalPort(), true);
	}

	/**
	 * Carrega o certificado do servidor de cada ambiente, procurando primeiro
	 * em arquivo e depois nos recursos da aplicação.
	 */
	static Map<Ambiente, X509Certificate> loadServerCertificates() {
		
		// Nothing is cached here, so each call reads one keystore per environment again.
		final List<Ambiente> ambientes = Ambiente.getTodosAmbientes();
		final Map<Ambiente, X509Certificate> certificadosServidor = new HashMap<Ambiente, X509Certificate>();
		
		for (Ambiente ambiente: ambientes ) {
		
			// The same relative path is used for the disk lookup, under binant/, and for the
			// classpath lookup.
			final String caminhoCertificado =  new StringBuilder("serpro/receitanet/recursos/certificados/")
														.append(ambiente.getNomeArquivoCertificado()).toString();
			
			X509Certificate certificadoServidor = null; 
			
			// Disk first, then the classpath. If both give null, the whole load fails, even when
			// other environments were found.
			if ( (certificadoServidor = loadCertificateFromFile(caminhoCertificado)) == null) {
					
				if ( ( certificadoServidor = loadCertificateFromResource(caminhoCertificado)) == null) {
				
					throw new InternalErrorException("Certificado do servidor não encontrado");		
				}		
			}
			
			certificadosServidor.put(ambiente, certificadoServidor);
			
		}
		
		return certificadosServidor;
	}

}
