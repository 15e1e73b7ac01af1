/*
 * Builds function references through the base class, passing NO_RECEIVER when no receiver is
 * given.
 */
package unnamed;

public class FunctionReferenceAdapter extends FunctionReferenceBase {
    public FunctionReferenceAdapter(int arity, Class owner, String name, String signature, int flags) {
        super(arity, CallableReferenceBase.NO_RECEIVER, owner, name, signature, flags);
    }

    public FunctionReferenceAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    public FunctionReferenceAdapter(int arity, DeclarationContainer container, String name, String signature) {
        // Flags become 0 for a KotlinClassType container and 1 otherwise; the cast throws if the
        // container is not a JavaClassContainer.
        super(arity, CallableReferenceBase.NO_RECEIVER, ((JavaClassContainer)container).getJavaClass(), name, signature, !(container instanceof KotlinClassType) ? 1 : 0);
    }
}
