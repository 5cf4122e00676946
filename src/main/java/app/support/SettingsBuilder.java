package app.support;

public final class SettingsBuilder extends MessageBuilder implements MessageOrBuilder {
    public SettingsBuilder() {
        super(SettingsMessage.getDefaultInstance());
    }

    // The marker argument is unused; it only selects this constructor.
    public SettingsBuilder(SettingsAccessMarker marker) {
        this();
    }

    public SettingsBuilder setEnabled(boolean value) {
        copyOnWrite();
        SettingsMessage.setEnabled((SettingsMessage) this.instance, value);
        return this;
    }

    public SettingsBuilder setLimit(int value) {
        copyOnWrite();
        SettingsMessage.setLimit((SettingsMessage) this.instance, value);
        return this;
    }
}
