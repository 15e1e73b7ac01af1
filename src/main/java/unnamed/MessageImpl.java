/*
 * A builder whose state starts from DefaultMessage's default instance.
 */
package unnamed;

public final class MessageImpl extends MessageBuilderBase implements MessageLiteOrBuilder {
    public MessageImpl(MessageBuilderAccess access) {
        super(DefaultMessage.getDefaultInstance());
    }
}
