// Stand-in for the Paper server API: the value types a persistent data container stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = new Simple<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new Simple<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Simple<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new Simple<>(Double.class);
    PersistentDataType<Boolean, Boolean> BOOLEAN = new Simple<>(Boolean.class);

    Class<C> getComplexType();

    record Simple<T>(Class<T> type) implements PersistentDataType<T, T> {
        @Override
        public Class<T> getComplexType() {
            return type;
        }
    }
}
