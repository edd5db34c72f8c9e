/*
 * Final state, entered once the body CRC has matched. It consumes every remaining record and adds
 * each non-trailer record to the shared CRC32. On the trailer record it checks the running CRC
 * against the value stored in that record's last ten bytes. Every drained byte is discarded, so
 * the stream only ever sees -1, and after the trailer the underlying input must be at its end.
 */
package serpro.receitanet;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

final class TrailerState implements ReadState {

    private ReceitanetInputStream owner;

    private InputStream input;

    private RecordReader currentBlock;

    private CRC32 crc;

    public TrailerState(ReceitanetInputStream owner, CRC32 crc) {
        this.owner = owner;
        this.input = this.owner.input;

        this.crc = crc;
    }

    @Override
    public final int readByte() throws IOException {
        // Each byte returned by drainTrailer is dropped, and the loop ends on -1.
        while (drainTrailer() != -1) {
            // Permanece em loop lendo o trailer do arquivo
        }

        return -1;
    }

    private int drainTrailer() throws IOException {
        while (true) {
            if (this.currentBlock == null) {
                this.currentBlock = new RecordReader(this.input);

                currentBlock.load();

                if (currentBlock.isTrailer()) {
                    // The trailer record itself never enters the CRC, so the stored value covers
                    // the body and any records between it and the trailer.
                    if (crc.getValue() != this.readStoredCrc()) {
                        throw new ChecksumException("msg.erro.arquivo_invalido.arquivo_corrompido");
                    }
                } else {
                    crc.update(currentBlock.getRecordBytes());
                    crc.update(currentBlock.getData());
                }

            }
            if (!this.currentBlock.isFinished())
                return this.currentBlock.read();

            // A finished ordinary record is dropped so the next pass loads another. After a
            // finished trailer, one more byte is read from the input, and anything other than end
            // of stream marks the file as corrupt.
            if (!this.currentBlock.isTrailer()) {
                this.currentBlock = null;
            } else if (this.input.read() == -1)
                return -1;
            else {
                throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
            }
        }
    }

    private long readStoredCrc() {
        String crcString;
        byte[] crcBytes = new byte[10];

        // The stored CRC is the last ten characters of the trailer record bytes; with 40 bytes
        // that is indices 30 to 39.
        int crcIndex = currentBlock.getRecordBytes().length - 10;

        for (int i = crcIndex; i < crcIndex + 10; i++) {
            crcBytes[i - crcIndex] = this.currentBlock.getRecordBytes()[i];
        }

        crcString = new String(crcBytes);

        return Long.parseLong(crcString);
    }

    @Override
    public final ReadState nextState() {
        // No state follows, so further reads stay here.
        return this;
    }

    @Override
    public final int available() {
        if (this.currentBlock == null)
            return 0;
        return this.currentBlock.available();
    }

}
