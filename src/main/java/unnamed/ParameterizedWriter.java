/*
 * A writer that keeps a builder and passes each write on to the action the builder supplies.
 */
package unnamed;

public final class ParameterizedWriter extends BaseWriter {
    public final BaseWriter.Builder builder;

    public ParameterizedWriter(BaseWriter.Builder builder, FieldSpec[] fields, boolean enabled, int flags) {
        super(fields, enabled, flags);
        this.builder = builder;
    }

    @Override
    public final void writeTo(Buffers.Output buffer, WriteSource source) {
        // fields, enabled and flags go only to BaseWriter; this write depends solely on the
        // builder's action.
        BaseWriter.Builder.getAction(this.builder).accept(buffer, source);
    }
}
