/*
 * Substitutes type projections for type parameters by position: the two arrays are paired, so
 * substitutions[i] replaces typeParameters[i]. findSubstitution takes the classifier of a type.
 * When that classifier is a type parameter, it uses the parameter's index to pick the pair. It
 * returns null for any other classifier, or when no pair matches. The list constructor passes
 * through the mask constructor, which then calls the array constructor.
 */
package unnamed;

import java.util.List;

public final class ParameterSubstitution extends TypeSubstitution {
    public final TypeParameter[] typeParameters;
    public final TypeProjection[] substitutions;
    public final boolean reified;

    public ParameterSubstitution(final List<? extends TypeParameter> typeParameters,
        final List<? extends TypeProjection> substitutions) {
        // Mask 4 selects the default for reified, so a substitution built from lists is never
        // reified.
        this(typeParameters.toArray(new TypeParameter[0]), substitutions.toArray(new TypeProjection[0]), false, 4, null);
    }

    public ParameterSubstitution(final TypeParameter[] typeParameters, final TypeProjection[] substitutions, boolean reified) {
        super();
        this.typeParameters = typeParameters;
        this.substitutions = substitutions;
        this.reified = reified;
        final int length = typeParameters.length;
        final int length2 = substitutions.length;
    }

    // Default-argument constructor: bit 0x4 of the mask makes reified take its default (false).
    public ParameterSubstitution(final TypeParameter[] typeParameters, final TypeProjection[] substitutions, boolean reified, final int defaultsMask, final DefaultConstructorMarker marker) {
        this(typeParameters, substitutions, (defaultsMask & 0x4) != 0x0 ? false : reified);
    }

    @Override
    public boolean isReified() {
        return this.reified;
    }

    @Override
    public TypeProjection findSubstitution(final KotlinType kotlinType) {
        final ClassifierDescriptor descriptor = kotlinType.getConstructor().getTypeConstructor();
        final TypeParameter typeParameter;
        if (descriptor instanceof TypeParameter) {
            typeParameter = (TypeParameter) descriptor;
        }
        else {
            typeParameter = null;
        }
        if (typeParameter == null) {
            return null;
        }
        final int index = typeParameter.getIndex();
        // The index must be in range and both parameters must share the same original, so a
        // parameter of another declaration at the same position is not substituted. For example,
        // index 1 with two parameters returns substitutions[1].
        if (index < this.typeParameters.length && Equality.areEqual(this.typeParameters[index].getOriginal(), typeParameter.getOriginal())) {
            return this.substitutions[index];
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        return this.substitutions.length == 0;
    }

    public final TypeProjection[] getSubstitutions() {
        return this.substitutions;
    }

    public final TypeParameter[] getTypeParameters() {
        return this.typeParameters;
    }
}
