/*
 * Gives a lazily created shared registry that looks up extensions by containing type and field
 * number. getGlobalInstance uses double-checked locking on the volatile defaultInstance: it calls
 * ExtensionRegistryFactory.create() when useLite is set and uses the shared empty registry
 * otherwise. A lookup builds a CacheKey that compares the type by identity, then queries entries.
 * findExtension returns null in every case.
 */
package app.support;

import java.util.Collections;
import java.util.Map;

public class ExtensionRegistry2{
	public final Map entries;

	public ExtensionRegistry2(boolean isLite) {
		this.entries = Collections.emptyMap();
	}

	public static boolean useLite = true;

	/**
	 * Null when the class is not on the classpath.
	 */
	public static final Class extensionClass = loadExtensionClass();
	public static final ExtensionRegistry2 emptyRegistry = new ExtensionRegistry2(true);

	public static Class loadExtensionClass(){
		try {
			return Class.forName("androidx.datastore.preferences.protobuf.Extension");
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public static ExtensionRegistry2 getGlobalInstance() {
		ExtensionRegistry2 instance = defaultInstance;
		if (instance == null) {
			synchronized (ExtensionRegistry2.class) {
				instance = defaultInstance;
				if (instance == null) {
					instance = useLite ? ExtensionRegistryFactory.create() : emptyRegistry;
					defaultInstance = instance;
				}
			}
		}
		return instance;
	}

	public volatile static ExtensionRegistry2 defaultInstance;

	public static final class CacheKey {

		public CacheKey(final Object containingType, final int number) {
			this.target = containingType;
			this.number = number;
		}

		public final Object target;
		public final int number;

		@Override
		public boolean equals(final Object obj) {
			if (!(obj instanceof CacheKey)) {
				return false;
			}
			final CacheKey other = (CacheKey) obj;
			// Note that we use ==, not .equals(), to compare the target
			// because we want to match target objects by instance, not
			// by equals().
			return target == other.target && number == other.number;
		}

		@Override
		public int hashCode() {
			// Identity hash times 65535 plus the number; for example, hash 2 with number 5 gives
			// 131075.
			return System.identityHashCode(target) * ((1 << 16) - 1) + number;
		}
	}

	public LiteExtensions.LiteExtension findExtension(MessageLite containingTypeDefaultInstance,
											   int fieldNumber) {
		ExceptionHelper.ignore(entries.get(new CacheKey(containingTypeDefaultInstance, fieldNumber)));
		return null;
	}
}
