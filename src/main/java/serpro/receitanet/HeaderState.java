/*
 * First reading state. On the first readByte it wraps the input in a RecordReader for the header
 * record and parses the expected body CRC from ten characters at the given offset of the record
 * bytes. It then sets the file name stored in that record and copies the record's data length to
 * the stream. The header bytes are returned as they are read and never enter any CRC. Once the
 * record is finished, nextState hands over to BodyState.
 */
package serpro.receitanet;

import java.io.File;
import java.io.InputStream;

final class HeaderState implements ReadState {

    private ReceitanetInputStream owner;

    private InputStream input;

    /**
     * Start of the ten-character CRC field inside the header record bytes.
     */
    private int offset;

    private RecordReader currentBlock;

    public HeaderState (ReceitanetInputStream owner, int offset) {
        this.owner = owner;
        this.input = this.owner.input;
        this.offset = offset;
    }

    @Override
    public final int readByte() {

        if (this.currentBlock == null) {

            this.currentBlock = new RecordReader(this.input);

            {

                byte[] headerBytes = new byte[10];
                String crcString;

                // The record must hold offset + 10 bytes. With offset 5, a record shorter than 15
                // bytes is rejected before any indexing.
                if (currentBlock.getRecordBytes().length < offset + 10) {
                    throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
                }

                for (int i = offset; i < offset + 10; i++) {
                    headerBytes[i - offset] = this.currentBlock.getRecordBytes()[i];
                }

                crcString = new String(headerBytes);

                // Text that Long.parseLong rejects, such as padding spaces, is reported as a
                // corrupt file rather than a NumberFormatException.
                try {
                    owner.expectedCrc = Long.parseLong(crcString);
                } catch (NumberFormatException ex) {
                    throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
                }

            }

            {

                String fileName;

                // With no name from the constructor, the name comes from the header: HeaderReader
                // is tried first, and FallbackHeaderReader is used when it returns null. The name
                // is cut at the last dot, the base is kept to at most 8 characters and .DEC is
                // appended. For example, DECLARACAO2023.TXT gives DECLARAC.DEC, and no
                // upper-casing happens here.
                if (owner.fileName == null) {
                    EnvioParametros r;

                    if ((r = HeaderReader.read(currentBlock)) == null) {
                        r = FallbackHeaderReader.read(currentBlock);
                    }

                    String headerName = r.getFileName();
                    headerName = headerName.lastIndexOf('.') == -1 ? headerName : headerName.substring(0, headerName.lastIndexOf('.'));
                    fileName = headerName.substring(0, Math.min(8, headerName.length())) + ".DEC";
                } else {
                    // Only the last path component is used, upper-cased, and only the part before
                    // the last dot is shortened. For example, /tmp/meuarquivo.dec becomes
                    // MEUARQUIVO.DEC and then MEUARQUI.DEC, keeping its own extension.
                    File inputFile = new File(this.owner.fileName);

                    fileName = inputFile.getName().toUpperCase();

                    String declNetName = fileName.lastIndexOf('.') == -1 ? fileName : fileName.substring(0, fileName.lastIndexOf('.'));
                    String fileNameExtension = fileName.substring(declNetName.length());

                    fileName = declNetName.substring(0, Math.min(8, declNetName.length())) + fileNameExtension;
                }

                currentBlock.setFileName(fileName);

            }

            owner.dataLength = currentBlock.getDataLength();

        }

        if (!this.currentBlock.isFinished())
            return this.currentBlock.read();
        // Reached only if a byte is requested after the header record is finished. The stream's
        // read calls nextState first, and that call replaces this state.
        throw new InternalErrorException("EstadoHeader não devia mais ser o estado atual (tentou-se ler com este estado depois do header ter terminado).");
    }

    @Override
    public final ReadState nextState() {
        if (this.currentBlock == null)
            return this;
        if (!this.currentBlock.isFinished())
            return this;
        return new BodyState(this.owner);
    }

    @Override
    public final int available() {
        if (this.currentBlock == null)
            return 0;
        return this.currentBlock.available();
    }
}
