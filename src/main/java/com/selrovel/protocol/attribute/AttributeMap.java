package com.selrovel.protocol.attribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Typed attribute slots, keyed by Attributes constants; base of connections and messages. */
public class AttributeMap {

    private final Map<Attributes.Key<?>, Attr<?>> attrs = new ConcurrentHashMap<>();

    /** Gets or creates the slot of key. */
    @SuppressWarnings("unchecked")
    public <T> Attr<T> attr(Attributes.Key<T> key) {
        return (Attr<T>) attrs.computeIfAbsent(key, k -> new Attr<>());
    }

    /** True when the slot holds a value. */
    public boolean hasAttr(Attributes.Key<?> key) {
        Attr<?> a = attrs.get(key);
        return a != null && a.get() != null;
    }

    /** The value, or false when unset. */
    public boolean booleanAttr(Attributes.Key<Boolean> key) {
        Boolean b = attr(key).get();
        return b != null && b;
    }

    /** The value, or 0 when unset. */
    public int intAttr(Attributes.Key<Integer> key) {
        Integer i = attr(key).get();
        return i == null ? 0 : i;
    }

    public static class Attr<T> {
        private volatile T value;

        public T get() {
            return value;
        }

        /** null clears the slot. */
        public void set(T value) {
            this.value = value;
        }
    }
}
