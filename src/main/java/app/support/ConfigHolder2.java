package app.support;

public final class ConfigHolder2 {
    public final Config2 config;

    public ConfigHolder2(Config2 config) {
        this.config = config;
    }
}
