package unnamed;

public final class ProtoBuilder extends MessageBuilder implements FlagMessageOrBuilder {
    public ProtoBuilder() {
        super(failConstruction());
    }

    /**
     * Always starts from FlagMessage's default instance; the argument only selects this
     * constructor.
     */
    public ProtoBuilder(FlagBuilderAccess access) {
        super(FlagMessage.getDefaultInstance());
    }

    public final ProtoBuilder setFlag(boolean value) {
        // Must run before every change. Returns this so calls can be chained.
        this.ensureMutable();
        FlagMessage.setFlag((FlagMessage)this.instance, value);
        return this;
    }

    // Always throws, so the no-argument constructor fails before the base class is set up.
    private static FlagMessage failConstruction() {
        throw null;
    }
}
