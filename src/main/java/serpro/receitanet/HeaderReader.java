package serpro.receitanet;

/** Lê o cabeçalho de um arquivo legado no leiaute atual. */
final class HeaderReader {

    /** Posição do CRC do corpo no registro de cabeçalho. */
    static final int POSICAO_CRC = 13;

    private HeaderReader() {
    }

    /** Parâmetros do cabeçalho, ou nulo se o registro não for um cabeçalho no leiaute atual. */
    static EnvioParametros read(final RecordReader registro) {
        final byte[] bytes = registro.getRecordBytes();
        if ((bytes[0] != 'H') || (bytes.length != CabecalhoLegado.TAMANHO_ATUAL)) {
            return null;
        }
        return new CabecalhoLegado(bytes);
    }

}
