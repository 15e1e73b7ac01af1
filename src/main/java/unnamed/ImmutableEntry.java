/*
 * A key-value pair fixed at construction, with public final fields and no null checks, so null
 * keys and values are stored as given. setValue always throws UnsupportedOperationException, so
 * the entry cannot be changed through the entry interface.
 */
package unnamed;

import java.io.Serializable;

public final class ImmutableEntry extends BaseEntry implements Serializable {
    public final Object key;
    public final Object value;

    /**
    * 不可变的没有限制的键值对
    * @param key 键
    * @param value 值
    */
    public ImmutableEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object getKey() {
        return key;
    }

    @Override
    public final Object getValue() {
        return value;
    }

    /**
     * 重写为不支持对v的操作
     * @param v 新的value
     */
    @Override
    public final Object setValue(Object v) {
        throw new UnsupportedOperationException();
    }
}
