/*
 * Represents an error type whose text is built once, when it is constructed, by formatting a
 * message template with its arguments and then formatting the error-type pattern with that result.
 * It reports no supertypes, no parameters and empty annotations, and it is not denotable. Its
 * constructor is the shared error class descriptor, withLocation returns the same instance, and
 * toString returns the stored message.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class ErrorType implements Type {
    public final MessageTemplate format;
    public final String[] arguments;
    public final String message;

    public ErrorType(MessageTemplate format, String... arguments) {
        super();
        this.format = format;
        this.arguments = arguments;
        // The formatted template is itself the single argument of the error-type pattern.
        final String kindPattern = ErrorTypeKind.ERROR_TYPE.getPattern();
        final Object[] args = new Object[1];
        final String formatPattern = format.getPattern();
        final Object[] formatArgs = Arrays.copyOf(arguments, arguments.length);
        // With a template pattern of "%s in %s" and the arguments "x" and "f", this gives "x in
        // f". Extra arguments are ignored, and too few make String.format throw.
        args[0] = String.format(formatPattern, Arrays.copyOf(formatArgs, formatArgs.length));
        this.message = String.format(kindPattern, Arrays.copyOf(args, 1));
    }

    @Override
    public Type withLocation(TypeVisitor arg) {
        return this;
    }

    @Override
    public Collection<KotlinType> getSupertypes() {
        return (Collection)CollectionsKt2.emptyList();
    }

    @Override
    public ClassifierDescriptor getTypeConstructor() {
        return ErrorTypeConstructors.INSTANCE.getErrorClassDescriptor();
    }

    @Override
    public boolean isDenotable() {
        return false;
    }

    public final MessageTemplate getMessageFormat() {
        return this.format;
    }

    @Override
    public List<TypeParameter> getParameters() {
        return CollectionsKt2.emptyList();
    }

    public final String getArgument(final int n) {
        return this.arguments[n];
    }

    @Override
    public Annotations getAnnotations() {
        return Empty.INSTANCE.getEmpty();
    }

    @Override
    public String toString() {
        return this.message;
    }
}
