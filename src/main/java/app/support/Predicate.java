package app.support;

public interface Predicate<T> {
    boolean test(T value);
}
