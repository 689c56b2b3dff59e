// Stand-ins for the protobuf runtime's pieces that CatalogStore's kind 8 and its default kind reach;
// tags go out through protobuf-javalite's CodedOutputStream.
package unnamed;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

final class CodedOutput {
    final CodedOutputStream stream;
    GroupWriter writer;

    CodedOutput(CodedOutputStream stream) { this.stream = stream; }

    void writeTag(int fieldNumber, int wireType) throws IOException { stream.writeTag(fieldNumber, wireType); }
}

interface ProtoMessage {}

interface MessageSchema {
    void writeTo(Object message, GroupWriter writer) throws IOException;
}

interface InfoFactory {}

/** Variant 0 is the generated-message factory, variant 1 the fallback with no messages. */
final class SimpleInfoFactory implements InfoFactory {
    static final SimpleInfoFactory INSTANCE = new SimpleInfoFactory((byte) 0);
    final byte variant;

    SimpleInfoFactory(byte variant) { this.variant = variant; }
}

/** Asks its factories in order. */
final class CompositeInfoFactory implements InfoFactory {
    /**
     * Only holds the array, null until set; protobuf's composite factory asks each factory in
     * turn.
     */
    InfoFactory[] factories;
}
