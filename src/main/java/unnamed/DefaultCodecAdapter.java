/*
 * Operation that forwards to CodecConfig's default instance through ForwardingOperation.
 */
package unnamed;

public final class DefaultCodecAdapter extends ForwardingOperation implements Operation {
    public DefaultCodecAdapter(ProtoOptions options) {
        super(CodecConfig.getDefaultInstance());
    }
}
