/*
 * Builder that starts from TargetMessage's shared default instance via GeneratedMessageBuilder.
 */
package unnamed;

public final class ProtoBuilderDefault extends GeneratedMessageBuilder implements MessageAccessor {
    public ProtoBuilderDefault(BuilderAccessToken p) {
        super(TargetMessage.getDefaultInstance());
    }
}
