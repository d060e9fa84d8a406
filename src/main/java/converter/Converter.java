/*
 * Single-method conversion from a V to a T that may throw any exception.
 */
package converter;

public interface Converter<T,V> {
    T convert(V value) throws Exception;
}
