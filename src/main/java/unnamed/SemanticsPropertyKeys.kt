package unnamed

/**
 * Semantics property keys.
 */
public object SemanticsPropertyKeys {

    /**
     * Whether test tags are exposed as resource ids. When merging, the parent's value is kept.
     */
    public val TestTagsAsResourceId: l9h<Boolean> =
        l9h("TestTagsAsResourceId", false, { parentValue, _ ->
            parentValue
        })

    /**
     * A human readable class name of this element for accessibility purposes. When merging,
     * the parent's value is kept.
     */
    public val AccessibilityClassName: l9h<String> =
        l9h<String>("AccessibilityClassName", true, {
            // The child value is ignored, so merging never replaces a value the parent already
            // holds.
            parentValue, _ -> parentValue
        })
}
