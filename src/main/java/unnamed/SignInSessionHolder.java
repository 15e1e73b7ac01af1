/*
 * Passes x2n.F() to the r8n constructor and does not use the owner.
 */
package unnamed;

public final class SignInSessionHolder extends r8n implements kan {
    public SignInSessionHolder(r2n owner) {
        super(x2n.F());
    }
}
