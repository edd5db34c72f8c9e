/*
 * Transmits each file over its own TLS connection and collects one server message per file.
 * preparar must run before transmitir: it runs verificarHash on every file and signs the content
 * of those that have an Assinador, keeping each signature in a map keyed by the file. transmitir
 * then, per file, connects, wraps the socket in TLS and writes messages K (RSA-encrypted key and
 * IV), P (encrypted Properties data), one D per content part, an optional S and an empty F. It
 * then reads R and A and accepts R only if A matches its SHA-256. Replies accumulate in respostas
 * in file order, and the shared GerenciadorProgresso is checked between parts and hidden at the
 * end.
 */
package serpro.receitanet;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.net.ssl.SSLSocket;

import jsignnet.aplicacao.Hash;

import serpro.receitanet.gui.GerenciadorProgresso;

/**
 * Transmite arquivos ao servidor do Receitanet: uma conexão TLS por arquivo.
 * Envia a chave de sessão, os dados do arquivo, o conteúdo cifrado (e a assinatura, se houver)
 * e confere a assinatura do servidor sobre a resposta.
 */
final class Transmissor {

    /** Tempo máximo para estabelecer a conexão, em milissegundos. */
    private static final int TEMPO_CONEXAO = 15000;
    /** Tempo máximo de espera por dados do servidor, em milissegundos. */
    private static final int TEMPO_LEITURA = 60000;
    /** Tamanho máximo de cada parte do conteúdo, antes da cifragem. */
    private static final int TAMANHO_PARTE = 16384;

    /** Arquivos a transmitir. */
    private final List arquivos;
    /** Contexto do envio. */
    private final ContextoEnvio contexto;
    /** Assinaturas do conteúdo, por arquivo (somente dos arquivos assinados). */
    private final Map assinaturas = new HashMap();
    /** Mensagens do servidor, uma por arquivo, na ordem dos arquivos. */
    private final List respostas = new ArrayList();

    /** Construtor para uma lista de arquivos (modo embutido). */
    Transmissor(final List arquivos, final ContextoEnvio contexto) {
        this.arquivos = arquivos;
        this.contexto = contexto;
    }

    /** Construtor para o único arquivo do modo servidor. */
    Transmissor(final ArquivoBytes arquivo, final ContextoEnvio contexto) {
        // The server-mode file becomes a one-element list, so the same loops in preparar and
        // transmitir serve both modes.
        this(Collections.singletonList(arquivo), contexto);
    }

    /** Confere cada arquivo e assina o conteúdo dos que têm assinador. */
    void preparar() {
        for (final Iterator i = this.arquivos.iterator(); i.hasNext(); ) {
            // Every element must be an ArquivoBase, or the cast fails.
            final ArquivoBase arquivo = (ArquivoBase) i.next();
            // Runs for every file, signed or not, before any connection is opened.
            arquivo.verificarHash();
            final Assinador assinador = arquivo.getAssinador();
            if (assinador != null) {
                // Signs the whole content with SHA-256 from a fresh stream, so the signature
                // covers exactly the bytes later sent in the D messages.
                final byte[] assinatura = assinador.assinar(new ByteArrayInputStream(arquivo.getConteudo()), Hash.SHA256);
                // A null signature is treated as a user cancellation and stops preparation;
                // signatures already stored stay in the map.
                if (assinatura == null) {
                    throw new CancelamentoProcessamento("cancelamento.processamento");
                }
                // Keyed by the file object itself; trocarMensagens looks it up with the same
                // object, and files without an entry send no S message.
                this.assinaturas.put(arquivo, assinatura);
            }
        }
    }

    /** Transmite os arquivos, um por conexão, guardando a resposta de cada um; ao fim, fecha o progresso da transmissão. */
    void transmitir() {
        // The first failure stops the loop, so respostas holds replies only for the files that
        // completed before it.
        try {
            for (final Iterator i = this.arquivos.iterator(); i.hasNext(); ) {
                transmitir((ArquivoBase) i.next());
            }
        } finally {
            // Runs even after an exception, so the transmission progress window is hidden on
            // success, cancellation or error.
            GerenciadorProgresso.ocultar();
        }
    }

    /** Transmite um arquivo por uma nova conexão TLS. */
    private void transmitir(final ArquivoBase arquivo) {
        // The socket is created unconnected so that connect can take the TEMPO_CONEXAO limit; the
        // finally block closes it whatever happens.
        final Socket socket = new Socket();
        try {
            try {
                socket.connect(new InetSocketAddress(arquivo.getServidorTransmissao(), arquivo.getPortaServidor()), TEMPO_CONEXAO);
            } catch (ConnectException | SocketTimeoutException | UnknownHostException excecao) {
                // Only these three connect failures carry the host:port detail; other IOExceptions
                // from connect reach the outer catch as a communication error.
                throw new TransmissionException("transmissao.erro.conexao", excecao)
                        .comDetalhe(arquivo.getServidorTransmissao() + ":" + arquivo.getPortaServidor());
            }
            // The 60-second limit applies to every later read, including the wait for R after F;
            // running out of time surfaces as a communication error.
            socket.setSoTimeout(TEMPO_LEITURA);
            final SSLSocket ssl = CertificateLoader.createSslSocket(socket, this.contexto);
            // The reply is added only after the whole exchange succeeded, so respostas index i
            // matches file i.
            this.respostas.add(trocarMensagens(arquivo, ssl));
        } catch (IOException | GeneralSecurityException excecao) {
            throw new TransmissionException("transmissao.erro.comunicacao", excecao);
        } finally {
            try {
                socket.close();
            } catch (IOException excecao) {
                // A close failure is only logged, so it never replaces an exception already
                // propagating.
                LogReceitanet.SINGLETON.registrarAviso("Uma conex\u00e3o n\u00e3o p\u00f4de ser fechada.", excecao);
            }
        }
    }

    /** Troca as mensagens de um arquivo com o servidor; retorna a mensagem do servidor. */
    private String trocarMensagens(final ArquivoBase arquivo, final SSLSocket ssl) throws IOException {
        // Both codecs share this buffered stream; lerMensagem reads the marker byte straight from
        // it before handing over to a codec.
        final InputStream entrada = new BufferedInputStream(ssl.getInputStream());
        final OutputStream saida = ssl.getOutputStream();
        final MessageCodec simples = new PlainMessageCodec(entrada, saida);
        final MessageCodec comprimido = new CompressedMessageCodec(entrada, saida);
        // A separate CryptoUtil per connection, so the key and IV sent in K belong to this file
        // alone.
        final CryptoUtil cripto = new CryptoUtil();
        final byte[] chave = cripto.getChave().getEncoded();
        // Builds key bytes followed by IV bytes; with a 32-byte key and a 16-byte IV the array is
        // 48 bytes, with the IV at offsets 32 to 47.
        final byte[] chaveIv = Arrays.copyOf(chave, chave.length + cripto.getIv().length);
        System.arraycopy(cripto.getIv(), 0, chaveIv, chave.length, cripto.getIv().length);
        // K goes first because everything after it is encrypted with that key.
        simples.writeMessage((byte) 'K', CryptoUtil.encryptRsa(chaveIv, CryptoUtil.getServerPublicKey()));
        simples.writeMessage((byte) 'P', cripto.encrypt(montarDados(arquivo, ssl)));
        final byte[] conteudo = arquivo.getConteudo();
        // Content of 40000 bytes gives parts starting at 0, 16384 and 32768, the last one 7232
        // bytes; empty content sends no D message.
        for (int inicio = 0; inicio < conteudo.length; inicio += TAMANHO_PARTE) {
            // Cancellation is checked before each part; the exception is not an IOException, so it
            // passes through the communication-error catch while the socket is still closed.
            if (GerenciadorProgresso.foiCancelado()) {
                throw new CancelamentoProcessamento("cancelamento.processamento");
            }
            final byte[] parte = Arrays.copyOfRange(conteudo, inicio, Math.min(conteudo.length, inicio + TAMANHO_PARTE));
            comprimido.writeMessage((byte) 'D', cripto.encrypt(parte));
        }
        final byte[] assinatura = (byte[]) this.assinaturas.get(arquivo);
        if (assinatura != null) {
            simples.writeMessage((byte) 'S', cripto.encrypt(assinatura));
        }
        // F has an empty body and ends the upload; the flush pushes any buffered bytes before the
        // client blocks waiting for the reply.
        simples.writeMessage((byte) 'F', new byte[0]);
        saida.flush();
        // resposta e assinatura do servidor sobre ela
        final byte[] textoResposta = cripto.decrypt(lerMensagem('R', entrada, simples, comprimido));
        // The server's A message is RSA-decrypted with the server public key and must equal the
        // SHA-256 of the decrypted reply, compared with MessageDigest.isEqual.
        final byte[] assinaturaServidor = CryptoUtil.decryptRsa(lerMensagem('A', entrada, simples, comprimido), CryptoUtil.getServerPublicKey());
        if (!MessageDigest.isEqual(assinaturaServidor, resumirSha256(textoResposta))) {
            // A mismatch aborts this file before any receipt is set.
            throw new TransmissionException("controle.erro.transmissao", null).comDetalhe("Assinatura do servidor n\u00e3o confere.");
        }
        final Properties resposta = new Properties();
        resposta.load(new StringReader(new String(textoResposta, StandardCharsets.UTF_8)));
        // Only an aceito value equal to true, ignoring case, creates the receipt; a missing
        // recibo, multa or textoRecibo key yields null or false.
        if (Boolean.parseBoolean(resposta.getProperty("aceito"))) {
            arquivo.definirRecibo(new Recibo(arquivo, resposta.getProperty("recibo"),
                    Boolean.parseBoolean(resposta.getProperty("multa")), resposta.getProperty("textoRecibo")));
        }
        // May be null when the reply has no mensagem key; it is still recorded.
        return resposta.getProperty("mensagem");
    }

    /** Lê uma mensagem do tipo esperado, escolhendo o codec pelo byte marcador; retorna o conteúdo sem o tipo. */
    private static byte[] lerMensagem(final char tipo, final InputStream entrada, final MessageCodec simples,
            final MessageCodec comprimido) throws IOException {
        // The marker byte 1 selects the compressed codec and any other value the plain one; -1
        // means the server closed the connection.
        final int marcador = entrada.read();
        if (marcador == -1) {
            throw new EOFException("O servidor encerrou a conex\u00e3o.");
        }
        final byte[] mensagem = (marcador == 1 ? comprimido : simples).readMessage();
        // The first byte of a message is its type letter; a reply R followed by bytes xyz returns
        // just xyz.
        if (mensagem[0] != tipo) {
            throw new IOException("Mensagem inesperada do servidor: " + (char) mensagem[0]);
        }
        return Arrays.copyOfRange(mensagem, 1, mensagem.length);
    }

    /** Monta os dados do arquivo enviados ao servidor (texto de java.util.Properties em UTF-8). */
    private byte[] montarDados(final ArquivoBase arquivo, final Socket socket) throws IOException {
        final Properties dados = new Properties();
        final byte[] conteudo = arquivo.getConteudo();
        // For SPED files, signature ranges become start-end pairs joined by commas, such as
        // "0-99,200-299"; with no signatures the key is present with an empty value.
        if (arquivo instanceof ArquivoSped) {
            colocar(dados, "tipo", "sped");
            colocar(dados, "nome", arquivo.getArquivo().getName());
            colocar(dados, "tamanhoSemAssinatura", arquivo.getTamanhoArquivoSemAssinatura());
            final StringBuilder posicoes = new StringBuilder();
            final Assinatura[] lista = arquivo.getAssinaturas();
            for (int i = 0; i < lista.length; i++) {
                posicoes.append(i == 0 ? "" : ",").append(lista[i].getInicio()).append('-').append(lista[i].getFim());
            }
            colocar(dados, "assinaturas", posicoes);
        } else {
            colocar(dados, "tipo", "legado");
            // nome gravado no cabeçalho enviado
            colocar(dados, "nome", ArquivoLegado.lerCabecalho(new ByteArrayInputStream(conteudo)).getFileName());
            colocar(dados, "identificadorSistema", arquivo.getIdentificadorSistema());
            colocar(dados, "nomeDeclarado", arquivo.getNomeDeclarado());
        }
        colocar(dados, "codigoSistema", arquivo.getCodigoSistema());
        colocar(dados, "codigoProcessamento", arquivo.getCodigoProcessamento());
        colocar(dados, "criticaPendenciaUpload", arquivo.getCriticaPendenciaUpload());
        colocar(dados, "dadosValidador", hexadecimal(arquivo.getDadosValidador()));
        colocar(dados, "dadosValidadorChave", hexadecimal(arquivo.getDadosValidadorChave()));
        colocar(dados, "ni", arquivo.getNI());
        colocar(dados, "tipoNI", arquivo.getTipoNI() == null ? null : arquivo.getTipoNI().getNome());
        colocar(dados, "ano", arquivo.getAnoCompetencia());
        colocar(dados, "periodo", arquivo.getPeriodoCompetencia());
        colocar(dados, "idArquivo", arquivo.getIdArquivo());
        colocar(dados, "uf", arquivo.getUF());
        colocar(dados, "retificador", arquivo.getRetificador());
        colocar(dados, "versaoDesenvolvimento", arquivo.isVersaoDesenvolvimento());
        colocar(dados, "versaoPA", arquivo.getVersaoPATexto());
        colocar(dados, "tamanho", conteudo.length);
        colocar(dados, "hash", hexadecimal(arquivo.getHashArquivo()));
        colocar(dados, "digest", HexFormat.of().formatHex(arquivo.getDigest()));
        colocar(dados, "ip", this.contexto.transformarTexto(socket.getLocalAddress().getHostAddress()));
        colocar(dados, "rede", this.contexto.transformarCodigo(0));
        colocar(dados, "origem", Mensagens.obter("receitanet.origem"));
        colocar(dados, "instalacao", Mensagens.obter("receitanet.origem.instalacao"));
        colocar(dados, "java", VersaoJava.getDescricaoJava());
        // Extensions are added after the standard keys, so an extension with the same key replaces
        // the standard value.
        for (final Iterator i = arquivo.getExtensoes().entrySet().iterator(); i.hasNext(); ) {
            final Entry extensao = (Entry) i.next();
            colocar(dados, (String) extensao.getKey(), extensao.getValue());
        }
        // The test flags are sent only while test mode is active in the context.
        if (this.contexto.isTesteAtivo()) {
            final ConfiguracaoTeste configuracao = this.contexto.getConfiguracao();
            colocar(dados, "teste.validador", configuracao.isValidadorAtivo());
            colocar(dados, "teste.assinatura", configuracao.isAssinaturaObrigatoria());
            colocar(dados, "teste.dataReal", configuracao.isDataReal());
        }
        final ByteArrayOutputStream texto = new ByteArrayOutputStream();
        final OutputStreamWriter escritor = new OutputStreamWriter(texto, StandardCharsets.UTF_8);
        dados.store(escritor, null);
        escritor.flush();
        return texto.toByteArray();
    }

    /** Inclui um dado, deixando de fora os valores nulos. */
    private static void colocar(final Properties dados, final String chave, final Object valor) {
        // Null values are left out, so the server sees the key missing rather than the text null.
        if (valor != null) {
            dados.setProperty(chave, String.valueOf(valor));
        }
    }

    /** Bytes em hexadecimal; nulo para nulo. */
    private static String hexadecimal(final byte[] bytes) {
        // Lowercase hex, two characters per byte.
        return bytes == null ? null : HexFormat.of().formatHex(bytes);
    }

    /** SHA-256 dos dados informados. */
    private static byte[] resumirSha256(final byte[] dados) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(dados);
        } catch (GeneralSecurityException excecao) {
            throw new InternalErrorException("erro.imp.falta_algoritmo", excecao);
        }
    }

    /** Mensagens do servidor, uma por arquivo transmitido, na ordem dos arquivos. */
    List getRespostas() {
        // Returns the live list, not a copy.
        return this.respostas;
    }

}
