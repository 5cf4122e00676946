package app.support;

public final class ConfigMessage extends GeneratedMessage implements MessageOrBuilder {
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_FIVE = 5;
    public static final int TYPE_SIX = 6;
    private static volatile MessageParser PARSER;
    private int bitField0;
    private int count;
    private Policy first;
    private Policy second;
    private Policy third;
    private int mode;
    private UnknownFieldList items;

    private static final ConfigMessage DEFAULT_INSTANCE = new ConfigMessage();

    static {
        GeneratedMessage.registerDefaultInstance(ConfigMessage.class, DEFAULT_INSTANCE);
    }

    public ConfigMessage() {
        items = GeneratedMessage.emptyList();
    }

    public static ConfigMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke method, Object arg1, Object arg2) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] tables = new Object[]{"", "", "", "", "", "", Policy.class, ""};
                return GeneratedMessage.newMessageInfo(DEFAULT_INSTANCE, "", tables);
            case 3:
                return new ConfigMessage();
            case 4:
                return new ConfigMessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                MessageParser parser = ConfigMessage.PARSER;
                if (parser == null) {
                    synchronized (ConfigMessage.class) {
                        parser = ConfigMessage.PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceParser(DEFAULT_INSTANCE);
                            ConfigMessage.PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw null;
        }
    }
}
