package serpro.receitanet;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/** Arquivo a ser transmitido pelo Receitanet. */
public abstract class ArquivoBase {

    /** Conteúdo lido do arquivo, uma única vez. */
    private byte[] conteudoLido;
    /** Recibo devolvido pelo servidor; nulo enquanto o arquivo não for aceito. */
    private Recibo recibo;

    public abstract boolean isAssinado();

    public abstract Assinatura[] getAssinaturas();

    public abstract InputStream openInputStream();

    /** Confere a integridade do arquivo antes do envio. */
    public abstract void verificarHash();

    public abstract long getTamanho();

    public abstract long getTamanhoOriginal();

    public abstract long getTamanhoDesconhecido();

    /** Conteúdo a ser transmitido. */
    public abstract byte[] getConteudo();

    public abstract File getArquivo();

    public abstract String getIdentificadorSistema();

    public abstract String getCodigoSistema();

    public abstract boolean isTemporario();

    public abstract String getNomeDeclarado();

    public abstract TipoNI getTipoNI();

    public abstract String getNI();

    /** Define o assinador do conteúdo. */
    public abstract void definirCallback(Assinador callback);

    public abstract boolean isVersaoDesenvolvimento();

    public abstract Integer getIdArquivo();

    public abstract Integer getPeriodoCompetencia();

    public abstract Integer getAnoCompetencia();

    public abstract String getCriticaPendenciaUpload();

    public abstract byte[] getDadosValidador();

    public abstract byte[] getDadosValidadorChave();

    public abstract String getComplementoTexto();

    public abstract int getRetificador();

    public abstract Long getTamanhoArquivoSemAssinatura();

    public abstract String getUF();

    public abstract Integer getCodigoProcessamento();

    public abstract Window getJanela();

    /** Lê e prepara o conteúdo para o envio. */
    public abstract void prepararConteudo();

    public abstract boolean isAssinavel();

    public abstract String getObservacao();

    /** Campos adicionais enviados ao servidor. */
    public abstract Map getExtensoes();

    public abstract String getServidorTransmissao();

    public abstract int getPortaServidor();

    public abstract byte[] getHashArquivo();

    public abstract String getVersaoPATexto();

    /** Indica se a versão do Java em uso é inferior à mínima configurada. */
    public boolean isBloqueadoJava() {
        return VersaoJava.getNivelVersao() < Integer.parseInt(Mensagens.obter("controle.java.nivel_minimo"));
    }

    /** Recibo da transmissão; nulo se o arquivo não foi aceito. */
    public final Recibo getRecibo() {
        return this.recibo;
    }

    /** Registra o recibo devolvido pelo servidor. */
    final void definirRecibo(final Recibo recibo) {
        this.recibo = recibo;
    }

    /** Assinador do conteúdo, se houver. */
    Assinador getAssinador() {
        return null;
    }

    /** Digest MD5 do conteúdo a ser transmitido. */
    byte[] getDigest() {
        try {
            return MessageDigest.getInstance("MD5").digest(getConteudo());
        } catch (NoSuchAlgorithmException excecao) {
            throw new InternalErrorException("erro.imp.falta_algoritmo.md5");
        }
    }

    /** Lê todo o conteúdo de openInputStream(), uma única vez. */
    protected final byte[] lerConteudo() {
        if (this.conteudoLido == null) {
            final InputStream entrada = openInputStream();
            try {
                final ByteArrayOutputStream saida = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int lidos;
                while ((lidos = entrada.read(buffer)) != -1) {
                    saida.write(buffer, 0, lidos);
                }
                this.conteudoLido = saida.toByteArray();
            } catch (IOException excecao) {
                throw new FileReadException(excecao).comNivelSevero();
            } finally {
                try {
                    entrada.close();
                } catch (IOException excecao) {
                    LogReceitanet.SINGLETON.registrarAviso("Um arquivo n\u00e3o p\u00f4de ser fechado.", excecao);
                }
            }
        }
        return this.conteudoLido;
    }

    /** Valida os tipos dos dados informados: cada campo presente deve ser nulo ou do tipo esperado. */
    protected static void validarDados(final Map dados, final Map tipos) {
        for (final Iterator i = tipos.entrySet().iterator(); i.hasNext(); ) {
            final Entry tipo = (Entry) i.next();
            final Object valor = dados.get(tipo.getKey());
            if ((valor != null) && !((Class) tipo.getValue()).isInstance(valor)) {
                throw new ErroAcionamento("erro.acionamento").comDetalhe("Campo com tipo inv\u00e1lido: " + tipo.getKey());
            }
        }
    }

}
