/*
 * Describes the five server environments a client can target, each backed by a Tipo constant that
 * supplies a display name, a default host, a default port and a production flag. Factory methods
 * build an instance either with only the Tipo, so the getters fall back to the Tipo defaults, or
 * with an explicit host and port that take precedence. Equality and hashing use only the Tipo, so
 * instances that differ just in host or port are equal. Certificate file names come from a static
 * map keyed by Tipo, in which PRODUCAO and SPED_PRODUCAO share one name.
 */
package serpro.receitanet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ambiente {

	private Tipo tipo;

	private String endereco;

	private String porta;

	public static Ambiente criarDesenvolvimento(){
		return new Ambiente(Tipo.DESENVOLVIMENTO);
	}

	/**
	 * The port must lie in 0..65535 inclusive and is stored as its decimal string, so 8080 becomes
	 * "8080". A null address throws NullPointerException, and a port of -1 or 65536 throws
	 * IllegalArgumentException. The other address-and-port factories apply the same checks.
	 */
	public static Ambiente criarDesenvolvimento(String endereco, int porta){
		checkNotNull(endereco, "Endere\u00e7o precisa ser especificado.");
		checkValid(porta >= 0 && porta <= 65535, "Porta inv\u00e1lida.");
		return new Ambiente(Tipo.DESENVOLVIMENTO, endereco, porta+"");
	}
	
	public static Ambiente criarTestes(){
		return new Ambiente(Tipo.SPED_TESTES);
	}
	
	public static Ambiente criarTestes(String endereco, int porta){
		checkNotNull(endereco, "Endere\u00e7o precisa ser especificado.");
		checkValid(porta >= 0 && porta <= 65535, "Porta inv\u00e1lida.");
		return new Ambiente(Tipo.SPED_TESTES, endereco, porta+"");
	}
	
	public static Ambiente criarHomologacao(){
		return new Ambiente(Tipo.HOMOLOGACAO);
	}
	
	public static Ambiente criarHomologacao(String endereco, int porta){
		checkNotNull(endereco, "Endere\u00e7o precisa ser especificado.");
		checkValid(porta >= 0 && porta <= 65535, "Porta inv\u00e1lida.");
		return new Ambiente(Tipo.HOMOLOGACAO, endereco, porta+"");
	}
	
	public static Ambiente criarProducao(){
		return new Ambiente(Tipo.PRODUCAO);
	}
	
	public static Ambiente criarProducao(String endereco, int porta){
		checkNotNull(endereco, "Endere\u00e7o precisa ser especificado.");
		checkValid(porta >= 0 && porta <= 65535, "Porta inv\u00e1lida.");
		return new Ambiente(Tipo.PRODUCAO, endereco, porta+"");
	}
	
	public static Ambiente criarProducaoSped(){
		return new Ambiente(Tipo.SPED_PRODUCAO);
	}
	
	public static Ambiente criarProducaoSped(String endereco, int porta){
		checkNotNull(endereco, "Endere\u00e7o precisa ser especificado.");
		checkValid(porta >= 0 && porta <= 65535, "Porta inv\u00e1lida.");
		return new Ambiente(Tipo.SPED_PRODUCAO, endereco, porta+"");
	}
	
	/**
	 * Builds five new default instances on every call and wraps them in an unmodifiable list in a
	 * fixed order, so the callers cannot add or remove entries.
	 */
	public static List getTodosAmbientes(){
		return Collections.unmodifiableList( Arrays.asList(
				criarDesenvolvimento(), criarTestes(),
				criarHomologacao(), criarProducao(), criarProducaoSped()
				));
	}

	/**
	 * Keys are Tipo constants and values are file-name strings; the static block fills in all five
	 * constants.
	 */
	private static Map nomeArquivoCertificado; 
	static {
		nomeArquivoCertificado = new HashMap();
		nomeArquivoCertificado.put(Tipo.DESENVOLVIMENTO, "cacerts_desenv");
		nomeArquivoCertificado.put(Tipo.HOMOLOGACAO, "cacerts_homol");
		nomeArquivoCertificado.put(Tipo.PRODUCAO, "cacerts_producao");
		nomeArquivoCertificado.put(Tipo.SPED_TESTES, "cacerts_testes");
		nomeArquivoCertificado.put(Tipo.SPED_PRODUCAO, "cacerts_producao");
	}
	
	private Ambiente(Tipo tipo, String endereco, String porta) {
		this.tipo = tipo;
		this.endereco = endereco;
		this.porta = porta;
	}
	
	/**
	 * The address and port stay null here, so getEnderecoServidor and getPorta use the Tipo
	 * values.
	 */
	private Ambiente(Tipo tipo) {
		this.tipo = tipo;
	}

	public String getNome() {
		return tipo.getNome();
	}
	
	public boolean isProducao() {
		return tipo.isProducao();
	}	

	/**
	 * An address passed to a factory wins; otherwise the value comes from the Tipo, with its
	 * markers removed.
	 */
	public String getEnderecoServidor() {
		if(endereco!=null) 
			return endereco;
		else
			return tipo.getEnderecoServidor();
	}

	public String getPorta() {
		if(porta!=null)
			return porta;
		else
			return tipo.getPorta();
	}

	/**
	 * Looks the name up by Tipo, so both production types return the same name.
	 */
	public String getNomeArquivoCertificado() {
		return (String) nomeArquivoCertificado.get(tipo);
	}
	
	public String toString() {
		return getNome();
	}
	
	/**
	 * Only tipo is compared, and endereco and porta are ignored; hashCode below also uses only
	 * tipo, which keeps the two consistent for use in hash maps.
	 */
	public boolean equals(Object obj) {
		if(obj==null || !(obj instanceof Ambiente)) return false;
		if(tipo==((Ambiente)obj).tipo)
			return true;
		return false;
	}
	
	public int hashCode() {
		return tipo.hashCode();
	}
	
    /**
     * Raises NullPointerException with the given message; checkValid raises
     * IllegalArgumentException when its condition is false.
     */
    private static void checkNotNull(final String str, final String msg) {
        if (str == null) {
            throw new NullPointerException(msg);
        }
    }
    
    private static void checkValid(final boolean valid, final String msg) {
        if (!valid) {
            throw new IllegalArgumentException(msg);
        }
    }

	/**
	 * Every address and port string is held with a seven-character prefix ending in "[" and a
	 * trailing "]", which removerMarcadores strips before the value is returned.
	 */
	public enum Tipo {

		DESENVOLVIMENTO("Desenvolvimento", "enddes[dev.servidor.example]", "pordes[3456]",  false),	
		HOMOLOGACAO("Homologa\u00e7\u00e3o", "endhom[hml.servidor.example]", "porhom[3456]", false),
		PRODUCAO("Produ\u00e7\u00e3o", "endpro[prd.servidor.example]", "porpro[3456]",  true),
		SPED_TESTES("Testes SPED", "endtes[tst.servidor.example]", "portes[3456]", false),
		SPED_PRODUCAO("Produ\u00e7\u00e3o SPED", "endspd[spd.servidor.example]", "porspd[3456]", true);
		
		private String nome;
		private String enderecoServidor; 

		private String porta; 
		private boolean producao;
		
		Tipo(String nome, String enderecoServidor, String porta, boolean producao) {
			this.nome = nome;
			this.enderecoServidor = enderecoServidor;
			this.porta = porta;
			this.producao = producao;
		}
		
		final String getNome() {
			return nome;
		}

		// Retira o prefixo de sete caracteres (ex.: "enddes[") e o "]" final.
		private String removerMarcadores(String valor) {
			// For "porpro[3456]", which has length 12, substring(7, 11) yields "3456". Any value
			// shorter than eight characters would throw StringIndexOutOfBoundsException.
			return valor.substring(7, valor.length() - 1);
		}
		final String getEnderecoServidor() {
			return removerMarcadores(enderecoServidor);
		}

		final String getPorta() {
			return removerMarcadores(porta);
		}
		
		final boolean isProducao() {
			return producao;
		}
		
	}
}
