/*
 * Callback with one abstract method that receives a Visitable target, so a lambda can implement
 * it.
 */
package unnamed;

public interface Visitor {
    void visit(Visitable target);
}
