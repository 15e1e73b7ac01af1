/*
 * Message type with a default instance registered when the class loads. dynamicMethod selects its
 * result by i: 1 gives the byte 1, 2 gives null, 3 gives message info naming ScanEntry.class among
 * its objects, 4 gives a new message, 5 gives a new ScanResultBuilder, 6 gives the default
 * instance, and anything else gives null.
 */
package unnamed;

public final class ScanResultMessage extends ProtoMessage implements MessageView {
    private static final ScanResultMessage DEFAULT_INSTANCE = new ScanResultMessage();
    private int bitField0;
    private ProtoList entries = ProtoMessage.emptyList();
    private DetectorInfo detector;
    private ScanMetadata metadata;

    public static ScanResultMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int i, Object arg0, Object arg1) {
        // Subtracting one makes case 0 handle i = 1, so each case handles the value one above its
        // label.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                Object[] objArr = new Object[]{"", "", ScanEntry.class, "", ""};
                return ProtoMessage.newMessageInfo(DEFAULT_INSTANCE, "", objArr);
            case 3:
                return new ScanResultMessage();
            case 4:
                return new ScanResultBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    static {
        // Static initializers run in source order, so DEFAULT_INSTANCE is already built when it is
        // registered here.
        ProtoMessage.registerDefaultInstance(ScanResultMessage.class, DEFAULT_INSTANCE);
    }
}
