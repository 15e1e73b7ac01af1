/*
 * An integer constant whose type is the module's built-in int type.
 */
package unnamed;

public final class IntTypeProvider extends TypedConstant<Integer> {
    public IntTypeProvider(int value) {
        super(value);
    }

    @Override
    public ChannelValue getType(ModuleInfo module) {
        return module.getBuiltIns().getIntType();
    }
}
