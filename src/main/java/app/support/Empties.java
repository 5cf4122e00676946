package app.support;

public abstract class Empties {
    public static final EmptyInstance INSTANCE;

    static {
        INSTANCE = new EmptyInstance();
    }

    public static EmptyInstance getInstance() {
        return INSTANCE;
    }
}
