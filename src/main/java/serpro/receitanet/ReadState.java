package serpro.receitanet;

import java.io.IOException;

/**
 * One phase of ReceitanetInputStream's reading. The stream calls nextState before each readByte.
 */
interface ReadState {

    int readByte() throws IOException;

    int available();

    ReadState nextState();

}
