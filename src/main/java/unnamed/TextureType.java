/*
 * Texture types, each carrying an explicit number from 0 to 3 that getNumber returns, so
 * reordering constants keeps the numbers.
 */
package unnamed;

public enum TextureType implements NumberedEnum {
    TYPE_UNKNOWN(0),
    TYPE_THIN(1),
    TYPE_THICK(2),
    TYPE_GMV(3);

    public final int value;

    TextureType(int value) {
        this.value = value;
    }

    @Override
    public final int getNumber() {
        return this.value;
    }
}
