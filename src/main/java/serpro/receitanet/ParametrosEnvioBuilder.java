/*
 * Collects send parameters through chainable setters that each return this builder, and build
 * passes them unchanged to the ParametrosEnvio constructor, where every check happens. Fields
 * never set keep Java defaults: int and long fields go in as 0 and the boolean as false, which the
 * constructor accepts. Required references left unset, such as arquivo or ni, make build throw
 * IllegalArgumentException. The builder can be reused, and each build creates a new object from
 * the current values.
 */
package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParametrosEnvioBuilder { 

	private Window janelaMae;
	private File arquivo;
	private int tipoDoArquivoNoReceitanet;
	private String ni;
	private TipoNI tipoNi;
	private String uf;
	
	private int indicadorRetificador;
	
	// Período de apuração
	private int periodoCompetencia;
	private int anoCompetencia;
	
	private byte[] hashArquivo;
	private byte[] dadosValidador;
	private byte[] dadosValidadorChave;
	private boolean versaoDesenvolvimento;
	private String criticaPendenciaUpload;
	private List assinaturas;
	private long tamanhoArquivoSemAssinaturas;
	private String versaoProgramaAcionador;
	
	/**
	 * Created up front so extras can merge into it. The built object copies this map, so later
	 * calls do not change objects already built.
	 */
	private Map extras = new HashMap();
	
	public ParametrosEnvioBuilder janelaMae(Window janelaMae) {
		this.janelaMae = janelaMae;
		return this;
	}

	public ParametrosEnvioBuilder arquivo(File arquivo) {
		this.arquivo = arquivo;
		return this;
	}

	/**
	 * Sets the value that obterDadosEnvio later sends under the key idArquivo. The constructor
	 * rejects negative values.
	 */
	public ParametrosEnvioBuilder idArquivo(int tipo) {
		this.tipoDoArquivoNoReceitanet = tipo;
		return this;
	}

	public ParametrosEnvioBuilder ni(String ni) {
		this.ni = ni;
		return this;
	}

	public ParametrosEnvioBuilder tipoNi(TipoNI tipoNi) {
		this.tipoNi = tipoNi;
		return this;
	}

	public ParametrosEnvioBuilder uf(String uf) {
		this.uf = uf;
		return this;
	}

	public ParametrosEnvioBuilder indicadorRetificador(int indicadorRetificador) {
		this.indicadorRetificador = indicadorRetificador;
		return this;
	}

	public ParametrosEnvioBuilder periodoCompetencia(int periodoCompetencia) {
		this.periodoCompetencia = periodoCompetencia;
		return this;
	}

	public ParametrosEnvioBuilder anoCompetencia(int anoCompetencia) {
		this.anoCompetencia = anoCompetencia;
		return this;
	}

	/**
	 * The array is kept by reference here. Any copying happens in ParametrosEnvio.
	 */
	public ParametrosEnvioBuilder hashArquivo(byte[] hashArquivo) {
		this.hashArquivo = hashArquivo;
		return this;
	}
	
	public ParametrosEnvioBuilder dadosValidador(byte[] dadosValidador) {
		this.dadosValidador = dadosValidador;
		return this;
	}

	public ParametrosEnvioBuilder dadosValidadorChave(byte[] dadosValidadorChave) {
		this.dadosValidadorChave = dadosValidadorChave;
		return this;
	}

	public ParametrosEnvioBuilder versaoDesenvolvimento(boolean versaoDesenvolvimento) {
		this.versaoDesenvolvimento = versaoDesenvolvimento;
		return this;
	}

	public ParametrosEnvioBuilder criticaPendenciaUpload(String criticaPendenciaUpload) {
		this.criticaPendenciaUpload = criticaPendenciaUpload;
		return this;
	}
	
	/**
	 * Must contain at least one LocalizacaoAssinatura by the time build is called.
	 */
	public ParametrosEnvioBuilder assinaturas(List assinaturas) {
		this.assinaturas = assinaturas;
		return this;
	}

	public ParametrosEnvioBuilder tamanhoArquivoSemAssinaturas(long tamanhoArquivoSemAssinaturas) {
		this.tamanhoArquivoSemAssinaturas = tamanhoArquivoSemAssinaturas;
		return this;
	}

	public ParametrosEnvioBuilder versaoProgramaAcionador(String versaoProgramaAcionador) {
		this.versaoProgramaAcionador = versaoProgramaAcionador;
		return this;
	}
	
	/**
	 * Merges rather than replaces: repeated calls add keys, a repeated key takes the later value,
	 * and null is ignored. Keys should be Strings, because ParametrosEnvio casts them when
	 * building its map.
	 */
	public ParametrosEnvioBuilder extras(Map extras) {
		if (extras != null) {
			this.extras.putAll(extras);
		}
		return this;
	}
	
	public ParametrosEnvio build() {
		return new ParametrosEnvio(janelaMae, 
																arquivo, 
																tipoDoArquivoNoReceitanet, 
																ni, 
																tipoNi, 
																uf, 
																indicadorRetificador, 
																periodoCompetencia, 
																anoCompetencia, 
																hashArquivo, 
																dadosValidador, 
																dadosValidadorChave, 
																versaoDesenvolvimento, 
																criticaPendenciaUpload,
																assinaturas,
																tamanhoArquivoSemAssinaturas,
																versaoProgramaAcionador,
																extras);
	}

}
