/*
 * A type that delegates to a replacement type while keeping its expansion.
 */
package unnamed;

public final class TypeWithAttributes extends DelegatingType {
    public final TypeExpansion expandedType;

    public TypeWithAttributes(ChannelValue typeReplacement, TypeExpansion expandedType) {
        super(typeReplacement);
        this.expandedType = expandedType;
    }

    @Override
    public TypeExpansion getExpandedType() {
        return this.expandedType;
    }

    @Override
    public TypeWithAttributes withReplacement(ChannelValue typeReplacement) {
        // Returns a new instance with the new replacement and the same expansion, leaving this one
        // unchanged.
        return new TypeWithAttributes(typeReplacement, this.getExpandedType());
    }
}
