package com.lorsara.connector;

public class KeyValuePair {

    public final String key;
    public final String value;

    protected KeyValuePair(String key, String value) {
        super();
        this.key = key;
        this.value = value;
    }

    /**
     * Returns whether this key/value pair has a non-{@code null}, non-empty
     * key and a non-{@code null} value.
     * 
     * @return {@code true} only if <b>key</b> is non-{@code null} and not
     *         empty, and <b>value</b> is non-{@code null}, {@code false}
     *         otherwise
     */
    protected boolean isValid() {
        return key != null && value != null && !key.isEmpty();

    }

    /**
     * Returns whether the given pair is non-{@code null} and valid.
     * 
     * @param pair
     *            the pair to check
     * 
     * @return {@code true} if the pair is valid, {@code false} otherwise
     */
    protected static boolean isValidPair(KeyValuePair pair) {

        return pair != null && pair.isValid();
    }

}
