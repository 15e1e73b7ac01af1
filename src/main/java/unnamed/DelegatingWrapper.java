package unnamed;

/**
 * An operation backed by the default delegate; the descriptor argument is not used.
 */
public final class DelegatingWrapper extends ForwardingOperation implements Operation {
    public DelegatingWrapper(OperationDescriptor descriptor) {
        super(Operations.defaultOperation());
    }
}
