package serpro.receitanet;

/** Lê o cabeçalho de um arquivo legado no leiaute antigo, mais curto. */
final class FallbackHeaderReader {

    private FallbackHeaderReader() {
    }

    /** Parâmetros do cabeçalho; o registro precisa ser um cabeçalho no leiaute antigo. */
    static EnvioParametros read(final RecordReader registro) {
        final byte[] bytes = registro.getRecordBytes();
        if ((bytes[0] != 'H') || (bytes.length != CabecalhoLegado.TAMANHO_ANTIGO)) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
        }
        return new CabecalhoLegado(bytes);
    }

}
