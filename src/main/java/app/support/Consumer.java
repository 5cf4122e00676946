package app.support;

public interface Consumer<T> {
    void accept(T t);
}
