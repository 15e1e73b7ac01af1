/*
 * Resolves a type by calling getType on b(), ignoring the context.
 */
package unnamed;

public final class TypeResolver extends ne4<m20> {
    public TypeResolver(m20 value) {
        super(value);
    }

    @Override
    public mga resolveType(z7c context) {
        return b().getType();
    }
}
