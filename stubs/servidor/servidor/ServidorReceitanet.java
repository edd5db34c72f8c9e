// Substituto (stand-in) do servidor do Receitanet da Receita Federal, escrito a partir do protocolo do cliente, para testes e exemplos.
package servidor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Servidor do Receitanet (substituto): recebe arquivos pelo protocolo do cliente, confere-os e responde
 * aceitando (com recibo e indicação de multa) ou recusando, sempre assinando a resposta com sua chave privada.
 */
public final class ServidorReceitanet {

    /**
     * Regra da multa: o prazo do ano-calendário Y termina em 30 de abril de Y+1; há multa quando a data de referência
     * o ultrapassa. A referência é a data de hoje com a verificação de data real ligada, senão o próprio prazo.
     */
    static LocalDate prazo(final int ano) {
        return LocalDate.of(ano + 1, 4, 30);
    }

    /** Senha da chave do servidor. */
    private static final char[] SENHA = "receitanet".toCharArray();
    /** Tempo máximo de espera por dados do cliente, em milissegundos. */
    private static final int TEMPO_LEITURA = 60000;

    /** Porta pedida (0: qualquer porta livre). */
    private final int porta;
    /** Chave privada do servidor. */
    private PrivateKey chavePrivada;
    /** Socket de escuta. */
    private SSLServerSocket escuta;

    /** Construtor. */
    public ServidorReceitanet(final int porta) {
        this.porta = porta;
    }

    /** Escuta no endereço de loopback e atende as conexões em threads daemon; retorna a porta em uso. */
    public int iniciar() {
        try (InputStream entrada = ServidorReceitanet.class.getClassLoader().getResourceAsStream("servidor/chave-servidor.p12")) {
            final KeyStore chaves = KeyStore.getInstance("PKCS12");
            chaves.load(entrada, SENHA);
            this.chavePrivada = (PrivateKey) chaves.getKey("receitanet", SENHA);
            final KeyManagerFactory gerentes = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            gerentes.init(chaves, SENHA);
            final SSLContext contexto = SSLContext.getInstance("TLS");
            contexto.init(gerentes.getKeyManagers(), null, null);
            this.escuta = (SSLServerSocket) contexto.getServerSocketFactory().createServerSocket(this.porta, 50, InetAddress.getLoopbackAddress());
        } catch (IOException | GeneralSecurityException excecao) {
            throw new IllegalStateException("O servidor n\u00e3o p\u00f4de ser iniciado.", excecao);
        }
        iniciarThread(this::aceitar);
        return this.escuta.getLocalPort();
    }

    /** Inicia o servidor na porta informada e o mantém no ar até ser encerrado. */
    public static void main(final String[] args) throws InterruptedException {
        final int porta = new ServidorReceitanet(Integer.parseInt(args[0])).iniciar();
        System.out.println("Servidor Receitanet (substituto) na porta " + porta);
        Thread.sleep(Long.MAX_VALUE);
    }

    private static void iniciarThread(final Runnable tarefa) {
        final Thread thread = new Thread(tarefa, "servidor-receitanet");
        thread.setDaemon(true);
        thread.start();
    }

    private void aceitar() {
        while (!this.escuta.isClosed()) {
            try {
                final Socket conexao = this.escuta.accept();
                iniciarThread(() -> atender(conexao));
            } catch (IOException excecao) {
                if (!this.escuta.isClosed()) {
                    System.err.println("Erro ao aceitar conex\u00e3o: " + excecao);
                }
            }
        }
    }

    /** Atende uma transmissão: K, P, D..., S opcional, F; responde com R e A. */
    private void atender(final Socket conexao) {
        try (conexao) {
            conexao.setSoTimeout(TEMPO_LEITURA);
            final DataInputStream entrada = new DataInputStream(new BufferedInputStream(conexao.getInputStream()));
            final OutputStream saida = conexao.getOutputStream();
            final byte[] chaveIv = rsa(Cipher.DECRYPT_MODE, esperar(entrada, 'K'));
            final SecretKeySpec chave = new SecretKeySpec(chaveIv, 0, 16, "AES");
            final IvParameterSpec iv = new IvParameterSpec(chaveIv, 16, 16);
            final Properties dados = new Properties();
            dados.load(new StringReader(new String(aes(Cipher.DECRYPT_MODE, chave, iv, esperar(entrada, 'P')), StandardCharsets.UTF_8)));
            final ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
            byte[] assinatura = null;
            for (byte[] mensagem = ler(entrada); mensagem[0] != 'F'; mensagem = ler(entrada)) {
                final byte[] claro = aes(Cipher.DECRYPT_MODE, chave, iv, Arrays.copyOfRange(mensagem, 1, mensagem.length));
                if (mensagem[0] == 'D') {
                    conteudo.write(claro);
                } else if (mensagem[0] == 'S') {
                    assinatura = claro;
                } else {
                    throw new IOException("Mensagem inesperada: " + (char) mensagem[0]);
                }
            }
            final ByteArrayOutputStream texto = new ByteArrayOutputStream();
            final OutputStreamWriter escritor = new OutputStreamWriter(texto, StandardCharsets.UTF_8);
            responder(dados, conteudo.toByteArray(), assinatura).store(escritor, "Resposta do Receitanet");
            escritor.flush();
            escrever(saida, 'R', aes(Cipher.ENCRYPT_MODE, chave, iv, texto.toByteArray()));
            escrever(saida, 'A', rsa(Cipher.ENCRYPT_MODE, MessageDigest.getInstance("SHA-256").digest(texto.toByteArray())));
        } catch (IOException | GeneralSecurityException | RuntimeException excecao) {
            System.err.println("Transmiss\u00e3o interrompida: " + excecao);
        }
    }

    /** Confere o arquivo recebido e monta a resposta: recusa com o motivo, ou aceite com recibo e multa. */
    private static Properties responder(final Properties dados, final byte[] conteudo, final byte[] assinatura) throws GeneralSecurityException {
        final Properties resposta = new Properties();
        final String nome = dados.getProperty("nome");
        final String recusa = ConferenciaArquivo.conferir(dados, conteudo, assinatura, ligado(dados, "teste.validador"),
                ligado(dados, "teste.assinatura"));
        if (recusa != null) {
            resposta.setProperty("aceito", "false");
            resposta.setProperty("mensagem", "O arquivo " + nome + " foi recusado: " + recusa + ".");
            return resposta;
        }
        final String recibo = String.format("%010d",
                new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(conteudo)).mod(BigInteger.TEN.pow(10)));
        final LocalDate prazo = prazo(Integer.parseInt(dados.getProperty("ano")));
        final boolean multa = (ligado(dados, "teste.dataReal") ? LocalDate.now() : prazo).isAfter(prazo);
        final String textoPrazo = prazo.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        resposta.setProperty("aceito", "true");
        resposta.setProperty("recibo", recibo);
        resposta.setProperty("multa", String.valueOf(multa));
        resposta.setProperty("mensagem", "O arquivo " + nome + " foi recebido. Recibo n\u00famero " + recibo + "."
                + (multa ? " Entregue ap\u00f3s o prazo (" + textoPrazo + "): sujeito a multa por atraso." : ""));
        resposta.setProperty("textoRecibo", "RECIBO DE ENTREGA - RECEITANET\n"
                + "Arquivo: " + nome + "\n"
                + dados.getProperty("tipoNI") + ": " + dados.getProperty("ni") + "\n"
                + "Ano-calend\u00e1rio: " + dados.getProperty("ano") + "\n"
                + "Recebido em: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")) + "\n"
                + "N\u00famero do recibo: " + recibo + "\n"
                + "Prazo: " + textoPrazo + (multa ? " (entregue em atraso, sujeito a multa)" : "") + "\n"
                + extensoes(dados));
        return resposta;
    }

    /** Extensões recebidas (dados ext_*), uma por linha, em ordem. */
    private static String extensoes(final Properties dados) {
        final StringBuilder texto = new StringBuilder();
        for (final String chave : new TreeSet<>(dados.stringPropertyNames())) {
            if (chave.startsWith("ext_")) {
                texto.append(chave).append(": ").append(dados.getProperty(chave)).append('\n');
            }
        }
        return texto.toString();
    }

    /** Sem nenhum dado teste.* enviado, todas as verificações ficam ligadas; senão cada dado liga a sua. */
    private static boolean ligado(final Properties dados, final String chave) {
        return !dados.stringPropertyNames().stream().anyMatch(nome -> nome.startsWith("teste."))
                || Boolean.parseBoolean(dados.getProperty(chave));
    }

    /** Lê uma mensagem do tipo informado; retorna o conteúdo. */
    private static byte[] esperar(final DataInputStream entrada, final char tipo) throws IOException {
        final byte[] mensagem = ler(entrada);
        if (mensagem[0] != tipo) {
            throw new IOException("Esperada a mensagem " + tipo + ", recebida " + (char) mensagem[0]);
        }
        return Arrays.copyOfRange(mensagem, 1, mensagem.length);
    }

    /** Lê uma mensagem (marcador 0: simples; 1: comprimida); retorna [tipo] + conteúdo. */
    private static byte[] ler(final DataInputStream entrada) throws IOException {
        final int marcador = entrada.readUnsignedByte();
        final int tamanho = entrada.readUnsignedShort();
        final int tamanhoOriginal = marcador == 1 ? entrada.readUnsignedShort() : tamanho;
        final byte[] mensagem = new byte[tamanhoOriginal + 1];
        mensagem[0] = entrada.readByte();
        if (marcador == 0) {
            entrada.readFully(mensagem, 1, tamanho);
        } else if (marcador == 1) {
            final byte[] comprimido = new byte[tamanho];
            entrada.readFully(comprimido);
            final Inflater descompressor = new Inflater();
            descompressor.setInput(comprimido);
            try {
                if (descompressor.inflate(mensagem, 1, tamanhoOriginal) != tamanhoOriginal) {
                    throw new IOException("Mensagem comprimida incompleta.");
                }
            } catch (DataFormatException excecao) {
                throw new IOException(excecao);
            } finally {
                descompressor.end();
            }
        } else {
            throw new IOException("Marcador desconhecido: " + marcador);
        }
        return mensagem;
    }

    /** Grava uma mensagem simples: marcador 0, tamanho em dois bytes, tipo e conteúdo. */
    private static void escrever(final OutputStream saida, final char tipo, final byte[] conteudo) throws IOException {
        final byte[] mensagem = new byte[conteudo.length + 4];
        mensagem[1] = (byte) (conteudo.length >> 8);
        mensagem[2] = (byte) conteudo.length;
        mensagem[3] = (byte) tipo;
        System.arraycopy(conteudo, 0, mensagem, 4, conteudo.length);
        saida.write(mensagem);
        saida.flush();
    }

    private static byte[] aes(final int modo, final SecretKeySpec chave, final IvParameterSpec iv, final byte[] dados)
            throws GeneralSecurityException {
        final Cipher cifra = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cifra.init(modo, chave, iv);
        return cifra.doFinal(dados);
    }

    /** RSA com a chave privada: decifra a chave de sessão ou assina (cifra) o resumo da resposta. */
    private byte[] rsa(final int modo, final byte[] dados) throws GeneralSecurityException {
        final Cipher cifra = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cifra.init(modo, this.chavePrivada);
        return cifra.doFinal(dados);
    }

}
