package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ByteTrie<T> {

    public final TrieNode<T> root;

    public int maxDepth;

    public ByteTrie() {
        root = new TrieNode<T>();
    }

    /**
     * Inserts a value into the trie.
     *
     * @param value    the value to be associated with the sequence of bytes.
     * @param sequence the sequences of bytes to be inserted.
     * @throws NullPointerException
     */
    public void insert(T value, byte[]... sequence) {
        TrieNode<T> current = root;

        int depth = 0;

        for (byte[] subSequence : sequence) {
            for (byte b : subSequence) {
                TrieNode<T> child = (TrieNode<T>)TrieNode.getChildren(current).get(b);

                if (child == null) {
                    child = new TrieNode<T>();

                    TrieNode.getChildren(current).put(b, child);
                }

                current = child;

                depth++;
            }
        }

        current.setValue(value);

        maxDepth = Math.max(maxDepth, depth);
    }

    /**
     * Searches the trie for the longest prefix of a sequence of bytes that has a value.
     *
     * @param sequence the sequence of bytes to search for.
     * @return the value of the longest matching prefix, or the root value if no longer prefix has one.
     * @throws NullPointerException
     */
    public T search(byte[] sequence) {

        TrieNode<T> current = root;

        T longestMatch = current.getValue();

        for (byte b : sequence) {
            current = (TrieNode<T>)TrieNode.getChildren(current).get(b);

            if (current == null) {
                return longestMatch;
            }

            if (current.getValue() != null) {
                longestMatch = current.getValue();
            }
        }

        return longestMatch;
    }

    /**
     * Get the maximum depth of the Trie.
     *
     * @return the maximum depth of the Trie.
     */
    public int getMaxDepth() {
        return maxDepth;
    }

    /**
     * Sets the root value.
     *
     * @param value the value to be set.
     */
    public void setRootValue(T value) {
        root.setValue(value);
    }

    /**
     * Class that represents a node of the trie.
     *
     * @param <T> the type of the nodes value
     */
    public static class TrieNode<T> {

        public final Map<Byte, TrieNode<T>> children;

        public T value;

        public TrieNode() {
            children = new HashMap<>();
            value = null;
        }

        public static Map getChildren(TrieNode node) {
            return node.children;
        }

        /**
         * Gets the TrieNodes value.
         *
         * @return the TrieNodes value.
         */
        public T getValue() {
            return value;
        }

        /**
         * Sets the TrieNodes value if it has none yet.
         *
         * @param value the value to be set.
         */
        public void setValue(T value) {
            if (this.value == null) {
                this.value = value;
            } else {
                throw new RuntimeException("Value already set for this trie node");
            }
        }
    }
}
