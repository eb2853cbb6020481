/*
 * Creates annotation instances at run time as dynamic proxies. A Builder collects named
 * properties, and build resolves each member of the annotation type from those properties or from
 * the member's declared default. The proxy answers member calls from that resolved map. It also
 * implements annotationType, hashCode, equals and toString, so built instances compare and hash by
 * member values.
 */
package oracle.dbtools.plugin.api.di;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Builds annotation instances at run time: the given properties, and the declared defaults for the rest.
 */
@Provides
@ApplicationScoped
public class Annotations {
    public <A extends Annotation> Builder<A> create(Class<A> type) {
        return new Builder<>(type);
    }

    public static final class Builder<A extends Annotation> {
        private final Class<A> type;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        private Builder(Class<A> type) {
            this.type = type;
        }

        /**
         * Names that match no member are kept but ignored by build; a later call with the same
         * name replaces the earlier value.
         */
        public Builder<A> property(String name, Object value) {
            properties.put(name, value);
            return this;
        }

        public A build() {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Method method : type.getDeclaredMethods()) {
                // A given property wins over the default even when it is null; e.g. property("x",
                // null) fails the check below just like a member with no default.
                Object value = properties.containsKey(method.getName()) ? properties.get(method.getName())
                        : method.getDefaultValue();
                if (value == null) {
                    throw new IllegalArgumentException("No value for " + type.getName() + "." + method.getName());
                }
                values.put(method.getName(), value);
            }
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                        case "annotationType":
                            return type;
                        case "hashCode":
                            return hashOf(values);
                        case "equals":
                            // Identity is checked first; otherwise the other object must be an
                            // instance of the type with every member deep-equal.
                            return proxy == args[0] || equalTo(type, values, args[0]);
                        case "toString":
                            return "@" + type.getName() + values;
                        default:
                            Object value = values.get(method.getName());
                            // Object-array values are handed out as copies, so callers cannot
                            // alter the stored array.
                            return value instanceof Object[] ? Arrays.copyOf((Object[]) value,
                                    ((Object[]) value).length) : value;
                        }
                    }));
        }

        private static int hashOf(Map<String, Object> values) {
            int hash = 0;
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                // For each member this adds 127 times the name's hash, XOR the value's hash.
                // Wrapping the value in a one-element array and subtracting 31 gives the value's
                // own deep hash, so arrays hash by content. Because the terms are summed, member
                // order does not matter.
                hash += (127 * entry.getKey().hashCode()) ^ (Arrays.deepHashCode(new Object[] { entry.getValue() }) - 31);
            }
            return hash;
        }

        private static boolean equalTo(Class<?> type, Map<String, Object> values, Object other)
                throws ReflectiveOperationException {
            if (!type.isInstance(other)) {
                return false;
            }
            for (Method member : type.getDeclaredMethods()) {
                // Wrapping both values in one-element arrays lets deepEquals compare arrays by
                // content and other values with equals.
                if (!Arrays.deepEquals(new Object[] { values.get(member.getName()) },
                        new Object[] { member.invoke(other) })) {
                    return false;
                }
            }
            return true;
        }
    }
}
