/*
 * Holds the parameters for sending a file, checks them once in the constructor, and turns them
 * into a string-keyed map through obterDadosEnvio. Instances are normally made by
 * ParametrosEnvioBuilder through builder(). The two validator arrays and the extras map are copied
 * on entry, and the three byte-array getters return copies. Signature positions are kept as a list
 * of LocalizacaoAssinatura and split into parallel start and end arrays for the map.
 */
package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ParametrosEnvio {
	
	/**
	 * May be null. Apart from uf and extras, every other reference the constructor receives is
	 * checked for null.
	 */
	private final Window janelaMae;
	private final File arquivo;
	private final int tipoDoArquivoNoReceitanet;
	private final String ni;
	private final TipoNI tipoNi;
	/**
	 * Optional. obterDadosEnvio adds the UF key only when this is set.
	 */
	private final String uf;
	
	private final int indicadorRetificador;
	
	// Período de apuração
	private final int periodoCompetencia;
	private final int anoCompetencia;
	
	private final byte[] hashArquivo;
	private final byte[] dadosValidador;
	private final byte[] dadosValidadorChave;
	private final boolean versaoDesenvolvimento;
	private final String criticaPendenciaUpload;
	/**
	 * Non-empty list whose items are cast to LocalizacaoAssinatura when the map is built. Any
	 * other item type fails there with ClassCastException.
	 */
	private final List assinaturas;
	private final long tamanhoArquivoSemAssinaturas;
	private final String versaoProgramaAcionador;
	
	/**
	 * Private HashMap filled from the constructor argument. Its keys are cast to String in
	 * obterDadosEnvio.
	 */
	private final Map extras;
	
	public static ParametrosEnvioBuilder builder() {
		return new ParametrosEnvioBuilder();
	}
	
	public Window getJanelaMae() {
		return janelaMae;
	}

	public File getArquivo() {
		return arquivo;
	}

	public int getTipoDoArquivoNoReceitanet() {
		return tipoDoArquivoNoReceitanet;
	}

	public String getNi() {
		return ni;
	}

	public TipoNI getTipoNi() {
		return tipoNi;
	}

	public String getUf() {
		return uf;
	}

	public int getIndicadorRetificador() {
		return indicadorRetificador;
	}

	public int getPeriodoCompetencia() {
		return periodoCompetencia;
	}

	public int getAnoCompetencia() {
		return anoCompetencia;
	}

	/**
	 * Hands out a new copy on each call, so changing the result never changes the array held here.
	 * The two validator getters behave the same way.
	 */
	public byte[] getHashArquivo() {
		if (hashArquivo != null) {
			return Arrays.copyOf(hashArquivo, hashArquivo.length);
		}
		else {
			return null;
		}
	}
	
	public byte[] getDadosValidador() {
		if (dadosValidador != null) {
			return Arrays.copyOf(dadosValidador, dadosValidador.length);
		}
		else {
			return null;
		}
	}

	public byte[] getDadosValidadorChave() {
		if (dadosValidadorChave != null) {
			return Arrays.copyOf(dadosValidadorChave, dadosValidadorChave.length);
		}
		else {
			return null;
		}
	}

	public boolean isVersaoDesenvolvimento() {
		return versaoDesenvolvimento;
	}

	public String getCriticaPendenciaUpload() {
		return criticaPendenciaUpload;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List getAssinaturas() {
		return assinaturas;
	}

	public long getTamanhoArquivoSemAssinaturas() {
		return tamanhoArquivoSemAssinaturas;
	}

	public String getVersaoProgramaAcionador() {
		return versaoProgramaAcionador;
	}

	/**
	 * Read-only view backed by the internal map.
	 */
	public Map getExtras() {
		return Collections.unmodifiableMap(extras);
	}

	/**
	 * Checks run in the order written and stop at the first failure with IllegalArgumentException.
	 * Numeric values only need to be non-negative, so 0 passes, and so do the builder's defaults
	 * for values never set.
	 */
	public ParametrosEnvio(Window janelaMae,
														File arquivo,
														int tipoDoArquivoNoReceitanet,
														String ni,
														TipoNI tipoNi,
														String uf,
														int indicadorRetificador,
														int periodoCompetencia,
														int anoCompetencia,
														byte[] hashArquivo,
														byte[] dadosValidador,
														byte[] dadosValidadorChave,
														boolean versaoDesenvolvimento,
														String criticaPendenciaUpload,
														List assinaturas,
														long tamanhoArquivoSemAssinaturas,
														String versaoProgramaAcionador,
														Map extras) {
		
		this.janelaMae = janelaMae;
		
		if (arquivo == null) {
			throw new IllegalArgumentException("Arquivo não pode ser nulo.");
		}
		this.arquivo = arquivo;
		
		if (tipoDoArquivoNoReceitanet < 0) {
			throw new IllegalArgumentException("Tipo do arquivo no Receitanet não pode ser negativo.");
		}
		this.tipoDoArquivoNoReceitanet = tipoDoArquivoNoReceitanet;
		
		if (ni == null || ni.isEmpty()) {
			throw new IllegalArgumentException("NI não pode ser nulo ou vazio.");
		}
		this.ni = ni;
		
		if (tipoNi == null) {
			throw new IllegalArgumentException("Tipo de NI não pode ser nulo.");
		}
		this.tipoNi = tipoNi;
		
		this.uf = uf;
		
		if (indicadorRetificador < 0) {
			throw new IllegalArgumentException("Indicador de retificador não pode ser negativo.");
		}
		this.indicadorRetificador = indicadorRetificador;
		
		if (periodoCompetencia < 0) {
			throw new IllegalArgumentException("Período de competência não pode ser negativo.");
		}
		this.periodoCompetencia = periodoCompetencia;
		
		if (anoCompetencia < 0) {
			throw new IllegalArgumentException("Ano de competência não pode ser negativo.");
		}
		this.anoCompetencia = anoCompetencia;
		
		if (hashArquivo == null) {
			throw new IllegalArgumentException("Hash do arquivo não pode ser nulo.");
		}
		this.hashArquivo = hashArquivo;
		
		if (dadosValidador == null) {
			throw new IllegalArgumentException("Dados do validador não podem ser nulos.");
		}
		this.dadosValidador = Arrays.copyOf(dadosValidador, dadosValidador.length);

		
		if (dadosValidadorChave == null) {
			throw new IllegalArgumentException("Dados do validador chave não podem ser nulos.");
		}
		this.dadosValidadorChave = Arrays.copyOf(dadosValidadorChave, dadosValidadorChave.length);
		
		this.versaoDesenvolvimento = versaoDesenvolvimento;
		
		// Null and empty lists get different messages. At least one signature position is
		// required.
		if (assinaturas == null) {
			throw new IllegalArgumentException("Assinaturas não podem ser nulas.");
		} else if (assinaturas.isEmpty()) {
			throw new IllegalArgumentException("É preciso informar ao menos uma assinatura.");
		}
		this.assinaturas = assinaturas;
		
		if (tamanhoArquivoSemAssinaturas < 0) {
			throw new IllegalArgumentException("Tamanho do arquivo sem assinaturas não pode ser negativo.");
		}
		this.tamanhoArquivoSemAssinaturas = tamanhoArquivoSemAssinaturas;
		
		if (versaoProgramaAcionador == null || versaoProgramaAcionador.isEmpty()) {
			throw new IllegalArgumentException("Versão do programa acionador não pode ser nula ou vazia.");
		}
		this.versaoProgramaAcionador = versaoProgramaAcionador;
		
		// Only null is rejected here. An empty string is accepted, unlike for ni and
		// versaoProgramaAcionador.
		if (criticaPendenciaUpload == null) {
			throw new IllegalArgumentException("Crítica de pendência de upload não pode ser nula.");
		} 
		this.criticaPendenciaUpload = criticaPendenciaUpload;
		
		// Copying into a fresh map means later changes to the caller's map, such as further extras
		// calls on the builder, do not reach this object. A null argument leaves the map empty.
		this.extras = new HashMap();
		if (extras != null) {
			this.extras.putAll(extras);
		}
	}
	
	/**
	 * Builds a new map on every call. Several keys differ from the field names: the file type goes
	 * under idArquivo, the rectifier flag under retificador and the program version under
	 * versaoPATexto, and tipoNI holds tipoNi.getNome() rather than the TipoNI object. Primitive
	 * values are boxed. Signatures at (100,356) and (900,1156) give start [100, 900], end [356,
	 * 1156] and quantidadeAssinaturas 2.
	 */
	public Map obterDadosEnvio() {
		
		Map dadosEnvio = new HashMap();
		
		dadosEnvio.put("anoCompetencia", anoCompetencia);
		dadosEnvio.put("arquivo", arquivo);
		dadosEnvio.put("criticaPendenciaUpload", criticaPendenciaUpload);
		dadosEnvio.put("dadosValidador", getDadosValidador());
		dadosEnvio.put("dadosValidadorChave", getDadosValidadorChave());
		dadosEnvio.put("hashArquivo", hashArquivo);
		dadosEnvio.put("idArquivo", tipoDoArquivoNoReceitanet);
		dadosEnvio.put("retificador", indicadorRetificador);
		dadosEnvio.put("janela", janelaMae);
		dadosEnvio.put("listaPosicoesFimAssinaturas", extrairPosicoesFimAssinaturas(assinaturas));
		dadosEnvio.put("listaPosicoesInicioAssinaturas", extrairPosicoesInicioAssinaturas(assinaturas));
		dadosEnvio.put("NI", ni);
		dadosEnvio.put("periodoCompetencia", periodoCompetencia);
		dadosEnvio.put("quantidadeAssinaturas", assinaturas.size());
		dadosEnvio.put("tamanhoArquivoSemAssinatura", tamanhoArquivoSemAssinaturas);
		dadosEnvio.put("tipoNI", tipoNi.getNome());
		
		if (uf != null) {
			dadosEnvio.put("UF", uf);
		}
		 
		dadosEnvio.put("versaoDesenvolvimento", versaoDesenvolvimento);
		dadosEnvio.put("versaoPATexto", versaoProgramaAcionador);

		// Extras are added last with the prefix ext_, so canal becomes ext_canal. No fixed key
		// starts with ext_, so extras cannot overwrite the standard entries.
		Iterator it = extras.entrySet().iterator();
		while (it.hasNext()) {
			Entry e = (Entry) it.next();
			dadosEnvio.put("ext_" + (String) e.getKey(), e.getValue());
		}
		
		return dadosEnvio;
	}
	
	/**
	 * Keeps list order, so index i here and in the start array refer to the same signature.
	 */
	private long[] extrairPosicoesFimAssinaturas(List posicoesAssinatura) {
		long[] posicoesFimAssinaturas = new long[posicoesAssinatura.size()];
		
		for (int i = 0; i < posicoesAssinatura.size(); i++) {
			posicoesFimAssinaturas[i] = ((LocalizacaoAssinatura) posicoesAssinatura.get(i)).getFim();
		};
		
		return posicoesFimAssinaturas;
	}

	private long[] extrairPosicoesInicioAssinaturas(List posicoesAssinatura) {
		long[] posicoesInicioAssinaturas = new long[posicoesAssinatura.size()];
		
		for (int i = 0; i < posicoesAssinatura.size(); i++) {
			posicoesInicioAssinaturas[i] = ((LocalizacaoAssinatura) posicoesAssinatura.get(i)).getInicio();
		};
		
		return posicoesInicioAssinaturas;
	}
}
