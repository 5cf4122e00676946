/*
 * Defines a message with a header, a number, a list of items and two byte fields. A single default
 * instance is created and registered with BaseMessage when the class loads. The runtime drives the
 * type through dynamicMethod, which dispatches on the mode's ordinal to create instances or
 * builders, describe fields, cache the initialized flag or return a lazily built parser.
 */
package app.support;

public final class SettingsMessage extends BaseMessage implements
		SettingsMessageOrBuilder {

	private static volatile MessageParser PARSER;

	// The fields below are read and written by the message runtime through
	// the info returned from dynamicMethod.
	private int bitField;

	private SettingsHeader header;

	private int number;

	/**
	 * Starts at 2, a value distinct from the 0 or 1 that case 1 stores.
	 */
	private byte memoizedIsInitialized = 2;

	private UnknownFieldList items = BaseMessage.emptyUnknownFields();

	private Bytes data = Bytes.EMPTY;

	private Bytes extraData = data;

	public static app.support.SettingsMessage getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public static app.support.SettingsBuilder newBuilder() {
		return (app.support.SettingsBuilder) DEFAULT_INSTANCE
				.createBuilder();
	}

	/**
	 * value.getClass() makes a null item throw NullPointerException. An immutable list is replaced
	 * by a mutable copy before the add.
	 */
	public static void addItems(app.support.SettingsMessage message,
			app.support.SettingsItem value) {
		value.getClass();
		UnknownFieldList items = message.items;
		if (!items.isMutable()) {
			message.items = BaseMessage.mutableCopy(items);
		}
		message.items.add(value);
	}

	private static final app.support.SettingsMessage DEFAULT_INSTANCE;

	static {
		DEFAULT_INSTANCE = new app.support.SettingsMessage();
		BaseMessage.registerDefaultInstance(
				app.support.SettingsMessage.class, DEFAULT_INSTANCE);
	}

	@Override
	public final Object dynamicMethod(
			MessageMode method, Object arg1, Object arg2) {
		switch (method.ordinal()) {
		case 0:
			return memoizedIsInitialized;
		case 1:
			memoizedIsInitialized = (byte) (arg1 == null ? 0 : 1);
			return null;
		case 2:
			Object[] objects = new Object[] { "", "", "",
					app.support.SettingsItem.class, "", "", "" };
			return BaseMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);
		case 3:
			return new app.support.SettingsMessage();
		case 4:
			return new app.support.SettingsBuilder(null);
		case 5:
			return DEFAULT_INSTANCE;
		case 6:
			// Double-checked locking on the volatile field builds at most one parser per class.
			MessageParser parser = PARSER;
			if (parser == null) {
				synchronized (app.support.SettingsMessage.class) {
					if (PARSER == null) {
						PARSER = new DefaultInstanceParser(DEFAULT_INSTANCE);
					}
					parser = PARSER;
				}
			}
			return parser;
		default:
			throw null;
		}
	}

}
