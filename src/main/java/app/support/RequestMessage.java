package app.support;

public final class RequestMessage extends GeneratedMessage implements MessageOrBuilder {
    private static volatile MessageParser PARSER;
    private static final RequestMessage DEFAULT_INSTANCE = new RequestMessage();
    private int bitField0;
    private int count;
    private ByteString defaultValue;
    private ByteString fallbackValue;

    static {
        GeneratedMessage.registerDefaultInstance(RequestMessage.class, DEFAULT_INSTANCE);
    }

    public RequestMessage() {
        defaultValue = ByteString.EMPTY;
        fallbackValue = defaultValue;
    }

    public static RequestMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke method, Object arg1, Object arg2) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] tables = new Object[]{"", "", "", ""};
                return GeneratedMessage.newMessageInfo(DEFAULT_INSTANCE, "", tables);
            case 3:
                return new RequestMessage();
            case 4:
                return new RequestMessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                MessageParser parser = RequestMessage.PARSER;
                if (parser == null) {
                    synchronized (RequestMessage.class) {
                        parser = RequestMessage.PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceParser(DEFAULT_INSTANCE);
                            RequestMessage.PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw null;
        }
    }
}
