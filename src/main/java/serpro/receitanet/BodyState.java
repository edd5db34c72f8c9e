/*
 * Reads the declaration body one record at a time after the header, feeding each newly loaded
 * record into a CRC32. Bytes come from the current record until it is exhausted, and then the next
 * record is loaded, up to a finished record marked end-of-body. At that point nextState compares
 * the running CRC with the value HeaderState stored in owner.expectedCrc, then passes the same
 * CRC32 object on to TrailerState.
 */
package serpro.receitanet;

import java.io.InputStream;
import java.util.zip.CRC32;

final class BodyState implements ReadState {

    private ReceitanetInputStream owner;

    private InputStream input;

    private RecordReader currentBlock;

    private CRC32 crc;

    public BodyState(ReceitanetInputStream owner) {
        this.crc = new CRC32();
        this.owner = owner;
        this.input = this.owner.input;
    }

    @Override
    public final int readByte() {
        while (true) {
            if (this.currentBlock == null) {
                this.currentBlock = new RecordReader(this.input);
                this.currentBlock.load();
                // The record bytes go in before the data. TrailerState updates the shared CRC in
                // the same order.
                crc.update(currentBlock.getRecordBytes());
                crc.update(currentBlock.getData());
            }
            if (!this.currentBlock.isFinished())
                return this.currentBlock.read();
            if (!this.currentBlock.isEndOfBody()) {
                this.currentBlock = null;
                continue;
            }
            break;
        }
        // Reached only if a byte is requested after the end-of-body record is drained. The stream
        // calls nextState first, and that call would already have switched to the trailer.
        throw new InternalErrorException("Não devia estar neste estado. O corpo da declaração já foi processado.");
    }

    @Override
    public final ReadState nextState() {
        if (this.currentBlock == null)
            return this;
        if (!this.currentBlock.isEndOfBody() || !this.currentBlock.isFinished())
            return this;
        
        if (crc.getValue() != owner.expectedCrc) {
            throw new ChecksumException("msg.erro.arquivo_invalido.arquivo_corrompido");
        }

        return new TrailerState(owner, crc);
    }

    @Override
    public final int available() {
        if (this.currentBlock == null)
            return 0;
        return this.currentBlock.available();
    }
    
}
