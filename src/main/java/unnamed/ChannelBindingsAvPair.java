/*
 * Writes the channel bindings AvPair as its 16-bit id, a 16-bit length and the raw bytes.
 */
package unnamed;

/**
 * AvPair element holding the channel bindings value.
 */
public class ChannelBindingsAvPair extends v21<byte[]> {

    public ChannelBindingsAvPair() {
        super(s21.MsvAvChannelBindings);
    }

    @Override
    public void write(cx1<?> dst) {
        dst.putUInt16((int) a.getValue());
        dst.putUInt16(b.length);
        dst.putRawBytes(b);
    }

    public v21<byte[]> read(cx1<?> src) {
        // The id is not read here; the input must start at the length.
        int length = (int)src.readUInt16();

        b = src.readRawBytes(length);

        return this;
    }
}
