/*
 * Represents an already signed SPED file described by a map of values: the file, the signature
 * offsets, the expected hash and metadata. The constructor copies that map, replacing long[] and
 * byte[] values with copies, validates it against ReceitanetSPED.MAPA_VALIDACAO_TIPOS, and
 * requires the signature count to match both offset arrays. verificarHash reads the signatures at
 * those offsets and chains each one to the previous. It verifies each signature over the unsigned
 * part of the file, then compares the declared hash with a digest reused from a matching signature
 * or computed over that same part. Most getters read a named key from the copied map and cast it.
 */
package serpro.receitanet;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;

import jsignnet.aplicacao.Hash;
import jsignnet.erro.ErroAoLerAssinatura;

import serpro.receitanet.util.PrefixInputStream;

public final class ArquivoSped extends ArquivoBase {

	/**
	 * Stays empty until verificarHash loads the signatures, so getAssinaturas returns an empty
	 * array before that.
	 */
	private List<Assinatura> assinaturas = new ArrayList<Assinatura>();
	private Map dados;

	public ArquivoSped(Map dadosNaoValidados) {
		super();

		@SuppressWarnings("unchecked")
		Map dadosOriginais = new HashMap();
		dadosOriginais.putAll(dadosNaoValidados);

		for (Iterator iterador = dadosNaoValidados.entrySet().iterator(); iterador.hasNext();) {
			Entry entry = (Entry) iterador.next();
			if (entry.getValue() instanceof long[]) {
				long[] original = (long[]) entry.getValue();
				long[] copia = new long[original.length];
				System.arraycopy(original, 0, copia, 0, original.length);
				dadosOriginais.put(entry.getKey(), copia);
			} else if (entry.getValue() instanceof byte[]) {
				byte[] original = (byte[]) entry.getValue();
				byte[] copia = new byte[original.length];
				System.arraycopy(original, 0, copia, 0, original.length);
				dadosOriginais.put(entry.getKey(), copia);
			}
		}
		dados = dadosOriginais;
		// Validation runs on the copy, after its arrays have already been replaced.
		validarDados(dados, ReceitanetSPED.MAPA_VALIDACAO_TIPOS);

		if (!getArquivo().exists() && !getArquivo().isFile()) {
			throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_inexistente");
		}

		long[] posicoesInicioAssinaturas = (long[]) dados.get("listaPosicoesInicioAssinaturas");
		long[] posicoesFimAssinaturas = (long[]) dados.get("listaPosicoesFimAssinaturas");
		int quantidadeAssinaturasInicio = posicoesInicioAssinaturas.length ;
		int quantidadeAssinaturasFim = posicoesFimAssinaturas.length ;
		// The declared count must equal the length of both offset arrays. For example, a count of
		// 2 with two start offsets but three end offsets throws ErroAcionamento.
		if ((getQuantidadeAssinaturas() != quantidadeAssinaturasInicio ) || (getQuantidadeAssinaturas() != quantidadeAssinaturasFim )){
			throw new ErroAcionamento("erro.acionamento").comDetalhe("Quantidade de assinaturas \u00e9 incompat\u00edvel com a lista de assinaturas.").comNivelSevero();
		}
	}

	public ArquivoSped(ParametrosEnvio parametros) {
		this(parametros.obterDadosEnvio());
	}

	@Override
	public boolean isAssinado() {
		return true;
	}

	@Override
	public Assinatura[] getAssinaturas() {
		return assinaturas.toArray(new Assinatura[assinaturas.size()]);
	}

	@Override
	public InputStream openInputStream() {
		try {
			return new BufferedInputStream(new FileInputStream(getArquivo()));
		} catch (FileNotFoundException e) {
			throw new ErroArquivoApagado("erro.arquivo_apagado", e);
		}
	}

	@Override
	public void verificarHash() {
		RandomAccessFile arquivo = null;
		try {
			arquivo = new RandomAccessFile(this.getArquivo(), "r");
			// This must run before the digest lookup below, because it is what fills the
			// assinaturas list.
			verificarAssinaturas(arquivo);
		} catch (FileNotFoundException ex) {
			throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_inexistente");
		} catch (IOException ex) {
			throw new FileReadException(ex).comNivelSevero();
		} finally {
			if (arquivo != null) {
				try {
					arquivo.close();
				} catch (IOException ex) {
					LogReceitanet.SINGLETON.registrar(Level.INFO, "Um arquivo n\u00e3o p\u00f4de ser fechado.", ex);
				}
			}
		}
		byte[] hashDoArquivo = (byte[]) dados.get("hashArquivo");
		Hash algoritmo;
		// The length of the expected hash selects the algorithm: 16 bytes means MD5, 20 SHA1, 32
		// SHA256, 48 SHA384 and 64 SHA512. A 32-byte value therefore selects SHA256, and any other
		// length is rejected as an invalid hash.
		switch (hashDoArquivo.length) {
		case 20:
			algoritmo = Hash.SHA1;
			break;
		case 16:
			algoritmo = Hash.MD5;
			break;
		case 32:
			algoritmo = Hash.SHA256;
			break;
		case 48:
			algoritmo = Hash.SHA384;
			break;
		case 64:
			algoritmo = Hash.SHA512;
			break;
		default:
			throw new InvalidFileException("msg.erro.arquivo_invalido.hashing_invalido");
		}

		byte[] digest = null;
		// Reuses the digest of the first loaded signature that used the same algorithm, which
		// avoids reading the file again. It falls back to calcularHash when no signature matches.
		for (Assinatura assinatura : getAssinaturas()) {
			if (assinatura != null && algoritmo == assinatura.getHash() && assinatura.getDigest() != null) {
				digest = assinatura.getDigest();
				break;
			}
		}
		if (digest == null) {
			digest = calcularHash(algoritmo);
		}
		// Arrays.equals compares the contents byte by byte, not the array references.
		if (!Arrays.equals(hashDoArquivo, digest)) {
			throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
		}
	}

	private void verificarAssinaturas(RandomAccessFile arquivo) throws IOException {
		int quantidadeAssinaturas = this.getQuantidadeAssinaturas();
		long[] posicoesInicioAssinaturas = (long[]) dados.get("listaPosicoesInicioAssinaturas");
		long[] posicoesFimAssinaturas = (long[]) dados.get("listaPosicoesFimAssinaturas");
		// Unboxing the Long requires the key to be present in the map.
		long tamanhoArquivoSemAssinatura = (Long) dados.get("tamanhoArquivoSemAssinatura");

		// Um arquivo assinado deve ter tamanho maior que o sem assinatura.
		if (quantidadeAssinaturas > 0 && getTamanhoArquivoSemAssinatura() == this.getArquivo().length()) {
			throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido").comNivelSevero().comDetalhe(
					"O arquivo possui " + quantidadeAssinaturas + " assinaturas, "
							+ "mas o tamanho do arquivo \u00e9 igual ao tamanho do arquivo sem assinaturas: "
							+ this.getTamanhoArquivoSemAssinatura());
		}
		// Signature i is read from start offset i to end offset i of the open file.
		carregarAssinaturas(quantidadeAssinaturas, posicoesInicioAssinaturas, posicoesFimAssinaturas, arquivo);
		arquivo.close();

		Assinatura[] assinaturas = this.getAssinaturas();
		for (int i = 0; i < quantidadeAssinaturas; i++) {
			Progresso progresso = null;
			try {
				// Each signature gets its own progress window, which is closed in the finally
				// block after that signature is checked.
				progresso = Progresso.criar((Window) dados.get("janela"));
				String titulo;
				if (Assinatura.isLote(assinaturas)) {
					titulo = "Verificando as assinaturas digitais.";
				} else {
					// For a batch of signatures the title is the same for each one. Otherwise i=0
					// gives "primeira", i=1 "segunda" and i=2 "2a.", which yields "Verificando 2a.
					// assinatura".
					titulo = "Verificando " + (i == 0 ? "primeira" : (i == 1 ? "segunda" : i + "a.")) + " assinatura";
				}
				progresso.definirTitulo(titulo);
				progresso.definirMensagem("Verificando...");
				// Each signature is checked against the file and the unsigned length, and a false
				// result marks the file as corrupted.
				if (assinaturas[i].verificar(this.getArquivo(), tamanhoArquivoSemAssinatura, progresso) == false) {
					throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
				}
			} finally {
				progresso.fechar();
			}
		}
	}

	private void carregarAssinaturas(int quantidadeAssinaturas, long[] posicoesInicioAssinaturas,
			long[] posicoesFimAssinaturas, RandomAccessFile arquivo) {
		try {
			// Clearing the list first stops repeated verifications from accumulating duplicate
			// signatures.
			assinaturas.clear();
			for (int i = 0; i < quantidadeAssinaturas; i++) {
				assinaturas.add(new Assinatura(arquivo, posicoesInicioAssinaturas[i], posicoesFimAssinaturas[i]));
				if (i > 0) {
					// The element just added is at index i, and it is linked to the signature
					// before it, so each signature after the first is chained to its predecessor.
					assinaturas.get(i).encadear(assinaturas.get(i - 1));
				}
			}
		} catch (ErroAoLerAssinatura e) {
			// On a read failure the list is emptied, so no partial set of signatures stays
			// visible.
			assinaturas.clear();
			throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido", e).comNivelInfo();
		}
	}

	@Override
	public long getTamanho() {
		// This returns the full length on disk, including the signatures, and getTamanhoOriginal
		// returns the same value.
		return getArquivo().length();
	}

	@Override
	public long getTamanhoOriginal() {
		return getArquivo().length();
	}

	@Override
	public long getTamanhoDesconhecido() {
		return -1;
	}

	@Override
	public byte[] getConteudo() {
		return lerConteudo();
	}

	@Override
	public File getArquivo() {
		return (File) dados.get("arquivo");
	}

	/**
	 * Não possui identificador do sistema.
	 */
	@Override
	public String getIdentificadorSistema() {
		throw new UnsupportedOperationException("Arquivos do SPED n\u00e3o t\u00eam identificador do sistema.");
	}

	@Override
	public String getCodigoSistema() {
		return null;
	}

	@Override
	public boolean isTemporario() {
		return false;
	}

	/**
	 * Não possui nome declarado.
	 */
	@Override
	public String getNomeDeclarado() {
		throw new UnsupportedOperationException("Arquivos do SPED n\u00e3o t\u00eam nome declarado.");
	}

	@Override
	public TipoNI getTipoNI() {
		return TipoNI.get((String) dados.get("tipoNI"));
	}

	@Override
	public String getNI() {
		return (String) dados.get("NI");
	}

	@Override
	public void definirCallback(Assinador callback) {
	}

	@Override
	public boolean isVersaoDesenvolvimento() {
		return (Boolean) dados.get("versaoDesenvolvimento");
	}

	@Override
	public Integer getIdArquivo() {
		return (Integer) dados.get("idArquivo");
	}

	@Override
	public Integer getPeriodoCompetencia() {
		return (Integer) dados.get("periodoCompetencia");
	}

	@Override
	public Integer getAnoCompetencia() {
		return (Integer) dados.get("anoCompetencia");
	}

	@Override
	public String getCriticaPendenciaUpload() {
		return (String) dados.get("criticaPendenciaUpload");
	}

	@Override
	public byte[] getDadosValidador() {
		return (byte[]) dados.get("dadosValidador");
	}

	@Override
	public byte[] getDadosValidadorChave() {
		return (byte[]) dados.get("dadosValidadorChave");
	}

	@Override
	public String getComplementoTexto() {
		return null;
	}

	@Override
	public int getRetificador() {
		return (Integer) dados.get("retificador");
	}

	@Override
	public Long getTamanhoArquivoSemAssinatura() {
		return (Long) dados.get("tamanhoArquivoSemAssinatura");
	}

	@Override
	public String getUF() {
		return (String) dados.get("UF");
	}

	@Override
	public Integer getCodigoProcessamento() {
		return null;
	}

	@Override
	public Window getJanela() {
		return (Window) dados.get("janela");
	}

	@Override
	public void prepararConteudo() {
		lerConteudo();
		getConteudo();
	}

	@Override
	public boolean isAssinavel() {
		return true;
	}

	@Override
	public String getObservacao() {
		return null;
	}

	@Override
	public Map getExtensoes() {
		Map result = new HashMap();
		for (Iterator iterador = dados.entrySet().iterator(); iterador.hasNext();) {
			Entry campo = (Entry) iterador.next();
			// A field is kept only when its key is absent from the validation map, both its key
			// and its value are Strings, and the key starts with "ext_" in any letter case.
			// "EXT_origem" qualifies, and its key is stored in the form UtilTexto.normalizar
			// gives.
			if (!ReceitanetSPED.MAPA_VALIDACAO_TIPOS.containsKey(campo.getKey()) && (campo.getKey() instanceof String
					&& campo.getValue() instanceof String && ((String) campo.getKey()).toLowerCase().startsWith("ext_"))) {
				result.put(UtilTexto.normalizar((String) campo.getKey()), campo.getValue());
			}
		}
		return result;
	}

	@Override
	public String getServidorTransmissao() {
		String endereco = Mensagens.obter("transmissao.sped.servidor");
		// An empty or all-whitespace setting yields null instead of an address.
		if (endereco.trim().length() == 0) {
			return null;
		}
		return endereco;
	}

	@Override
	public int getPortaServidor() {
		try {
			// A port setting that is not a number becomes an ErroConfiguracao.
			return Integer.parseInt(Mensagens.obter("transmissao.sped.servidor.porta"));
		} catch (NumberFormatException e) {
			throw new ErroConfiguracao().comDetalhe("N\u00famero de porta inv\u00e1lido no endere\u00e7o do servidor.");
		}
	}

	private byte[] calcularHash(Hash hashAlgorithm) {
		// The progress range runs from 0 to the unsigned length, which matches the length passed
		// to PrefixInputStream, so progress tracks only the part of the file that is hashed.
		Progresso progresso = Progresso.criar(getJanela());
		progresso.setMinimo(0);
		progresso.setMaximo(getTamanhoArquivoSemAssinatura());
		progresso.definirMensagem("Verificando se o arquivo \u00e9 v\u00e1lido...");
		progresso.definirTitulo("Receitanet");

		try {
			byte[] result = hashAlgorithm.geraDigest(new PrefixInputStream(openInputStream(),
					getTamanhoArquivoSemAssinatura()), progresso);
			// A null digest is treated as the user cancelling the operation.
			if (result == null) {
				throw new CancelamentoProcessamento("cancelamento.processamento");
			}
			return result;
		} catch (NoSuchAlgorithmException e) {
			throw new UnsupportedOperationException("Algoritmo de hashing " + hashAlgorithm + " n\u00e3o dispon\u00edvel.");
		} catch (IOException e) {
			throw new FileReadException(e).comNivelSevero();
		} finally {
			progresso.fechar();
		}
	}

	@Override
	public byte[] getHashArquivo() {
		return (byte[]) dados.get("hashArquivo");
	}

	public int getQuantidadeAssinaturas() {
		return (Integer) dados.get("quantidadeAssinaturas");
	}

	@Override
	public String getVersaoPATexto() {
		return (String) dados.get("versaoPATexto");
	}

}
