/*
 * Copy-on-write builder for a LiteMessage. defaultInstance must be immutable and serves as the
 * template, while instance is the message being built. buildPartial freezes instance in place and
 * returns it, and before any later change a mutable copy is made from the template and merged with
 * the current fields. All merging goes through the schema that SchemaRegistry gives for the
 * target's runtime class.
 */
package unnamed;

public class MessageBuilder<MessageType extends LiteMessage<MessageType, BuilderType>, BuilderType extends MessageBuilder<MessageType, BuilderType>> extends BuilderBase<MessageType, BuilderType> {
    public final LiteMessage defaultInstance;
    public LiteMessage instance;

    public MessageBuilder(MessageType messagetype) {
        this.defaultInstance = messagetype;
        // A mutable template is reported and the constructor then throws, so no builder is made
        // from it.
        if (messagetype.isMutable()) {
            ErrorReporter.report("Default instance must be immutable.");
            throw null;
        }
        this.instance = messagetype.newMutableInstance();
    }

    public static void mergeFields(Object obj, Object obj2) {
        SchemaRegistry registry = SchemaRegistry.getInstance();
        Class type = obj.getClass();
        // The schema is chosen by obj's runtime class, so obj2 is expected to be of the same
        // message type.
        registry.schemaFor(type).merge(obj, obj2);
    }

    @Override
    public final boolean isInitialized() {
        return LiteMessage.isMessageInitialized(this.instance, false);
    }

    @Override
    public final MessageBuilder clone() {
        MessageBuilder messageBuilder = (MessageBuilder) this.defaultInstance.dispatch(5, null, null);
        // The new builder's instance is this builder's now-frozen message, so both share it until
        // either copies on write.
        messageBuilder.instance = buildPartial();
        return messageBuilder;
    }

    public final MessageBuilder mergeFrom(LiteMessage messagelite) {
        LiteMessage defaultInstance = this.defaultInstance;
        // A message of another class is reported and the method returns null instead of the
        // builder.
        if (!defaultInstance.getClass().isInstance(messagelite)) {
            ErrorReporter.report("mergeFrom(MessageLite) can only merge messages of the same type.");
            return null;
        } else if (defaultInstance.equals(messagelite)) {
            // A message equal to the template adds nothing, so the builder returns unchanged.
            return this;
        } else {
            if (!this.instance.isMutable()) {
                // Copying first keeps a message already handed out by buildPartial from being
                // changed by the merge.
                makeMutableCopy();
            }
            mergeFields(this.instance, messagelite);
            return this;
        }
    }

    public final MessageType build() {
        MessageType buildPartial = buildPartial();
        if (buildPartial.isInitialized()) {
            return buildPartial;
        }
        // An uninitialized result is still frozen, so the builder copies before any further
        // change.
        throw new UninitializedException(buildPartial);
    }

    @Override
    public MessageType buildPartial() {
        boolean mutable = this.instance.isMutable();
        LiteMessage instance = this.instance;
        // A frozen instance is returned as is, so repeated calls return the same object.
        if (!mutable) {
            return (MessageType) instance;
        }
        instance.makeImmutable();
        return (MessageType) this.instance;
    }

    public final void ensureMutable() {
        if (!this.instance.isMutable()) {
            makeMutableCopy();
        }
    }

    public void makeMutableCopy() {
        // The copy starts from the template and takes the current fields; the old instance is left
        // as it was.
        LiteMessage copy = this.defaultInstance.newMutableInstance();
        mergeFields(copy, this.instance);
        this.instance = copy;
    }
}
