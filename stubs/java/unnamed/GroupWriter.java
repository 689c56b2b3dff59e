// Stand-in for the protobuf runtime's field writer.
package unnamed;

import java.io.IOException;

interface GroupWriter {
    void writeGroup(int tag, Object value, MessageSchema schema) throws IOException;
}
