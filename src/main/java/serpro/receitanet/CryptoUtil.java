/*
 * Wraps AES-128/CBC/PKCS5 traffic encryption and RSA/PKCS#1 operations. Each instance creates a
 * 16-byte IV and an AES key on first use, then builds one encrypting and one decrypting Cipher and
 * reuses them. Because doFinal returns a Cipher to its initialized state, every message on an
 * instance uses the same key and IV. The static members generate AES keys, perform RSA through the
 * BouncyCastle provider and cache the server public key taken from CertificateLoader. Failures
 * become InternalErrorException, except a padding failure in decryptRsa, which becomes
 * TransmissionException.
 */
package serpro.receitanet;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Classe utilitária que encapsula os algoritmos de criptografia (AES e RSA).
 */
public final class CryptoUtil {

	static {
		// Runs once when the class is loaded and makes the "BC" provider name used by the RSA
		// methods available.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	private byte[] iv;
	private Key chave;
	private Cipher cifrarTrafego;
	private Cipher decifrarTrafego;
	/**
	 * Shared by all instances; it holds the reused key outside production builds.
	 */
	private static Key chaveAleatoria;
	/**
	 * Static cache for getServerPublicKey, shared by all instances.
	 */
	private static PublicKey chaveDecifragem;

	public final byte[] getIv() {
		// Filled once per instance. Each byte is Math.round(Math.random() * 256), which ranges
		// from 0 to 256; 256 cast to byte becomes 0. The field array itself is returned.
		if (iv == null) {
			iv = new byte[16];
			
			for(int i = 0; i < iv.length; i++) {
				iv[i] = (byte) Math.round(Math.random() * 256);
			}
		}
		return iv;
	}
	
	/** Chave AES desta instância, obtida uma única vez: cifra, decifra e é enviada ao servidor. */
	public final Key getChave() {
		if (chave == null) {
			chave = getAesKey();
		}
		return chave;
	}
	
	/**
	 * When build.producao is true, every call generates a new key. Otherwise the first call stores
	 * its key in chaveAleatoria and later calls return that same key.
	 */
	public static Key getAesKey() {
		
		Key key = null;
		
		// Em produção uma nova chave é gerada a cada chamada; fora dela a chave é reaproveitada
		if ( Mensagens.getBooleano("build.producao") || chaveAleatoria == null ) {

			KeyGenerator gerador;
			try {			
				final String transformacao = "AES/CBC/PKCS5Padding";
				// For "AES/CBC/PKCS5Padding", the slash is at index 3, so the generator is
				// requested for "AES" from SunJCE.
				int barra = transformacao.indexOf('/');
				if (barra != -1) {
					gerador = KeyGenerator.getInstance(transformacao.substring(0, barra), "SunJCE");
				} else {
					gerador = KeyGenerator.getInstance(transformacao, "SunJCE");
				}
				
				// Sets a 128-bit key, which selects AES-128.
				gerador.init(128);
				
				if ( Mensagens.getBooleano("build.producao") ) {
					key =  gerador.generateKey();
				} else {
					chaveAleatoria = gerador.generateKey();
					key =  chaveAleatoria;				
				}
			} catch (NoSuchAlgorithmException e) {			
				throw new InternalErrorException("Máquina Java inadequada. Não possui criptografia desejada.", e);
			} catch (NoSuchProviderException e) {			
				throw new InternalErrorException("Biblioteca Bouncy Castle não foi encontrada.", e);
			} 		
		}
		else {
			key = chaveAleatoria;
		}
		
		return key;
	}
	
	public final byte[] encrypt(byte [] in) {
		
		try {
			
			// The cipher is stored in cifrarTrafego only after init succeeds, so a failed
			// initialization is retried on the next call.
			Cipher cipher = cifrarTrafego != null ?
					cifrarTrafego : Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
			
			if (cifrarTrafego == null) {
				try {				
					IvParameterSpec spc = new IvParameterSpec(getIv());				
					cipher.init(Cipher.ENCRYPT_MODE, getChave(), spc);	
					cifrarTrafego = cipher;			 
				} catch (InvalidAlgorithmParameterException e) {
		
					throw new InternalErrorException("Parâmetro de algoritmo criptográfico inválido.", e);
				}
			}
	
			
			// PKCS5 padding always adds between 1 and 16 bytes: 20 bytes of input give 32, and 16
			// bytes give 32.
			return cipher.doFinal(in);
			
		} catch (NoSuchAlgorithmException e) {			
			throw new InternalErrorException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (NoSuchPaddingException e) {
			throw new InternalErrorException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (InvalidKeyException e) {
			throw new InternalErrorException("Chave criptográfica escolhida incorretamente.", e);
		} catch (IllegalStateException e) {
			throw new InternalErrorException("Cifra criptográfica não inicializada.", e);
		} catch (IllegalBlockSizeException e) {
			throw new InternalErrorException("Cifra não suporta dados do tamanho informado.", e);
		} catch (BadPaddingException e) {
			throw new InternalErrorException("Cifra não suporta dados do tamanho informado.", e);
		} catch (NoSuchProviderException e) {
			throw new InternalErrorException("Biblioteca Bouncy Castle não foi encontrada.", e);
		}
	}
	
	public final byte[] decrypt(byte [] in) {
		
		try {
			
			// Uses the same per-instance key and IV as encrypt, so decrypt(encrypt(x)) returns x
			// on the same instance.
			Cipher cipher = decifrarTrafego != null ?
					decifrarTrafego : Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
				
			if (decifrarTrafego == null) {
				try {
					IvParameterSpec spc = new IvParameterSpec(getIv());
						
					cipher.init(Cipher.DECRYPT_MODE, getChave(), spc);
					decifrarTrafego = cipher;
					
				} catch (InvalidAlgorithmParameterException e) {
		
					throw new InternalErrorException("Parâmetro de algoritmo criptográfico inválido.", e);
				}
			}
			
			// The input must be a multiple of 16 bytes and end in valid padding; otherwise the
			// cipher's exception is reported as InternalErrorException.
			return cipher.doFinal(in);
		
		} catch (NoSuchAlgorithmException e) {			
			throw new InternalErrorException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (NoSuchPaddingException e) {
			throw new InternalErrorException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (InvalidKeyException e) {
			throw new InternalErrorException("Chave criptográfica escolhida incorretamente.", e);
		} catch (IllegalStateException e) {
			throw new InternalErrorException("Cifra criptográfica não inicializada.", e);
		} catch (IllegalBlockSizeException e) {
			throw new InternalErrorException("Cifra não suporta dados do tamanho informado.", e);
		} catch (BadPaddingException e) {
			throw new InternalErrorException("Cifra não suporta dados do tamanho informado.", e);
		} catch (NoSuchProviderException e) {
			throw new InternalErrorException("Biblioteca Bouncy Castle não foi encontrada.", e);
		}
	}
	
	public static byte[] encryptRsa(final byte [] message, final PublicKey pub) {
		
		try {
			
			// A new cipher is built for each call. PKCS#1 v1.5 allows at most the key size minus
			// 11 bytes, for example 245 bytes with a 2048-bit key.
			Cipher rsaCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
			
			rsaCipher.init(Cipher.ENCRYPT_MODE, pub );
			
			return rsaCipher.doFinal(message);
			
		} catch (NoSuchAlgorithmException e) {			
			throw new InternalErrorException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (NoSuchPaddingException e) {
			throw new InternalErrorException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (InvalidKeyException e) {
			throw new InternalErrorException("Chave criptográfica escolhida incorretamente.", e);
		} catch (IllegalStateException e) {
			throw new InternalErrorException("Cifra criptográfica não inicializada.", e);
		} catch (IllegalBlockSizeException e) {
			throw new InternalErrorException("Cifra não suporta dados do tamanho informado.", e);
		} catch (BadPaddingException e) {
			throw new InternalErrorException("Cifra não suporta dados do tamanho informado.", e);
		} catch (NoSuchProviderException e) {
			throw new InternalErrorException("Biblioteca Bouncy Castle não foi encontrada.", e);
		} 
	}

	/**
	 * Decrypts with a public key, for example the one from getServerPublicKey. Only the padding
	 * failure is reported as a transmission error.
	 */
	public static byte[] decryptRsa(final byte[] message, final PublicKey key) {
	
		try {
			
			Cipher rsaCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
			
			rsaCipher.init(Cipher.DECRYPT_MODE, key);
			
			return rsaCipher.doFinal(message);
			
		} catch (NoSuchAlgorithmException e) {			
			throw new InternalErrorException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (NoSuchPaddingException e) {
			throw new InternalErrorException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (InvalidKeyException e) {
			throw new InternalErrorException("Chave criptográfica escolhida incorretamente.", e);
		} catch (IllegalStateException e) {
			throw new InternalErrorException("Cifra criptográfica não inicializada.", e);
		} catch (IllegalBlockSizeException e) {
			throw new InternalErrorException("Cifra não suporta dados do tamanho informado.", e);
		} catch (BadPaddingException e) {
			throw new TransmissionException("controle.erro.transmissao", e).comDetalhe("Cifra não suporta dados do tamanho informado.");
		} catch (NoSuchProviderException e) {
			throw new InternalErrorException("Biblioteca Bouncy Castle não foi encontrada.", e);
		}	
			
	}
	
	
	
	public static PublicKey getServerPublicKey() { 
		
		
		// The first call reads the server certificate through CertificateLoader; after that, the
		// key is taken from the cache.
		if ( chaveDecifragem == null ) {
			chaveDecifragem =  CertificateLoader.getServerCertificate().getPublicKey();				
		}
	
		return chaveDecifragem; 
		
	} 
}
