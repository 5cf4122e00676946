/*
 * Reads and writes the IP address, gateway, DNS and proxy settings of saved Wi-Fi configurations
 * through reflection on platform classes. At API 21 the code switches between the
 * IpConfiguration/StaticIpConfiguration layout and the older public linkProperties layout. The
 * static getters catch failures and return null, 0 or false, while the setters throw reflection
 * exceptions to their caller. An instance keeps one Entry per qualifying saved network in entries,
 * rebuilt by reload(); the lookup methods call reload first while loaded is false.
 * saveStaticConfig and setProxy write a configuration, hand it to WifiManager and then reload, and
 * before ICS static settings go to an IPHelper database table instead.
 */
package app.support;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.meldadex.manager.Manager;

import support.NetUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * The unchecked warnings suppressed here come from casting reflected field values to ArrayList.
 */
@SuppressWarnings("unchecked")
public class NetworkUtils {
	public Context context;
	/**
	 * Cleared and refilled by reload; every early return or exception inside reload leaves it
	 * empty or partly filled.
	 */
	public List<Entry> entries = new ArrayList<Entry>();
	public final String prefsKey = "proxy_data";
	/**
	 * Set only by findEntry, and null when that finds no match or runs on ICS or later.
	 */
	public Entry currentEntry;
	/**
	 * Becomes true only when reload finishes its loop without an exception, and nothing sets it
	 * back to false.
	 */
	public boolean loaded = false;
	/**
	 * Evaluated once at class load; when true, saveStaticConfig edits the WifiConfiguration
	 * directly and findEntry returns without looking anything up.
	 */
	public static boolean isIcsOrLater = NetUtils.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	public NetworkUtils(Context context) {
		this.context = context;
		// The cache is filled at construction, so lookups made right after do not need to reload.
		reload();
	}

	/**
	 * Builds an android.net.LinkAddress from the address and prefix length and makes it the
	 * configuration's only IP address.
	 */
	public static void setLinkAddress(WifiConfiguration conf, InetAddress address,
			int prefixLength) throws ClassNotFoundException, NoSuchFieldException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException,
			InstantiationException {
		Class<?> LinkClass = Class.forName("android.net.LinkAddress");
		Constructor<?> constructor = LinkClass.getConstructor(InetAddress.class,
				Integer.TYPE);
		Object linkAddress = constructor.newInstance(address, prefixLength);
		// From API 21 the address lives in a StaticIpConfiguration. When none exists yet, a new
		// one is created and attached first, so setGateway and setDnsServers can find it
		// afterwards.
		if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
			Object ipcfg = getIpConfiguration(conf);
			Object staticIpConfig = getStaticIpConfiguration(ipcfg);
			if (staticIpConfig == null) {
				Class<?> StatcIpClass = Class
						.forName("android.net.StaticIpConfiguration");
				staticIpConfig = StatcIpClass.getConstructor().newInstance();
				Method setStaticIpConfiguration = ipcfg.getClass()
						.getMethod("setStaticIpConfiguration", StatcIpClass);
				setStaticIpConfiguration.invoke(ipcfg, staticIpConfig);
			}
			setDeclaredFieldValue(staticIpConfig, "ipAddress", linkAddress);
		} else {
			// Before API 21, a configuration without linkProperties is left unchanged, and the
			// address list is replaced in place.
			Object linkProperties = getPublicFieldValue(conf, "linkProperties");
			if (linkProperties == null) {
				return;
			}
			ArrayList<Object> mLinkAddresses = (ArrayList<Object>) getDeclaredFieldValue(
					linkProperties, "mLinkAddresses");
			mLinkAddresses.clear();
			mLinkAddresses.add(linkAddress);
		}
	}

	/**
	 * Sets the ipAssignment enum field of the configuration, or of its
	 * IpConfiguration on API 21 and later.
	 */
	public static void setIpAssignment(WifiConfiguration conf, String assign)
			throws IllegalAccessException, NoSuchFieldException,
			NoSuchMethodException, InvocationTargetException {
		Object obj = null;
		if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
			obj = getIpConfiguration(conf);
		else
			obj = conf;
		// Enum.valueOf throws IllegalArgumentException when the name is not a constant of the
		// field's enum type.
		setEnumField(obj, assign, "ipAssignment");
	}

	/**
	 * Formats an address as text; IPv6 addresses are written in compressed
	 * hex form.
	 */
	public static String formatIpv6(InetAddress address) {
		// IPv4 addresses use the platform's dotted form. Any other address is read as 16 bytes and
		// packed into eight 16-bit words, each 0 to 65535.
		if (address instanceof Inet4Address) {
			return address.getHostAddress();
		} else {
			byte[] addrBytes = address.getAddress();
			int[] words = new int[8];
			for (int i = 0; i < 8; ++i) {
				// With the two high bytes zero, packBytes yields addrBytes[2i] * 256 +
				// addrBytes[2i+1], with each byte taken unsigned.
				words[i] = packBytes((byte) 0, (byte) 0, addrBytes[i * 2],
						addrBytes[i * 2 + 1]);
			}

			// Zero words marked -1 here are the ones joinIpv6Hex collapses into "::".
			compressZeros(words);
			return joinIpv6Hex(words);
		}
	}

	/*
	 * Checks that the string is a dotted IPv4 address such as "1.255.255.1".
	 * If checkForNetmask is true, it must also be a valid non-zero netmask.
	 */
	public static boolean isValidIpv4(String ip, boolean checkForNetmask) {
		if (ip == null) {
			return false;
		}
		// The input must have exactly four parts. Because split drops trailing empty strings,
		// "1.2.3." yields three parts and is rejected.
		String string[] = ip.split("\\.");
		if (string.length != 4) {
			return false;
		}
		long ipLong = 0;
		try {
			for (String s : string) {
				long temp = Long.parseLong(s);
				if (temp < 0 || temp > 255) {
					return false;
				} else {
					ipLong = ipLong * 256 + temp;
				}
			}
		} catch (NumberFormatException e) {
			return false;
		}

		if (checkForNetmask) {
			// valid netmask sample:
			// 11111111.11111111.11100000.00000000
			if (ipLong == 0) {
				return false;
			}

			long mask = 1;
			boolean continousSequence = true;
			boolean onesPassed = false;

			for (int i = 0; i < 32; i++) {
				long checked = ipLong & mask;

				if (checked == 0 && onesPassed) {
					continousSequence = false;
					break;
				}

				if (checked != 0 && !onesPassed) {
					onesPassed = true;
				}

				mask = mask << 1;
			}

			if (!continousSequence) {
				return false;
			}
		}

		return true;
	}

	public static long ipToLong(String ipAddress) {

		long result = 0;
		String[] ipAddressInArray = ipAddress.split("\\.");
		for (int i = 3; i >= 0; i--) {
			long ip = Integer.parseInt(ipAddressInArray[3 - i]);
			// Parts are not range-checked here, so a value above 255 spills into the next higher
			// byte.
			result |= ip << (i * 8);
		}
		return result;
	}

	public static void compressZeros(int[] words) {
		// Finds the longest run of zero words, taking the first run when two have the same length,
		// and marks it with -1 only if it is at least two words long. A single zero stays as 0.
		int start = -1;
		int bestStart = -1;
		int bestLen = -1;

		// Mark the 0s with negative values and find the longest sequence.
		for (int i = 0; i <= words.length; ++i) {
			// Letting i reach words.length closes a run that ends at the last word.
			if (i < words.length && words[i] == 0) {
				if (start < 0) {
					start = i;
				}
			} else if (start >= 0) {
				int len = i - start;
				if (len > bestLen) {
					bestStart = start;
					bestLen = len;
				}
				start = -1;
			}
		}
		if (bestLen >= 2) {
			Arrays.fill(words, bestStart, bestStart + bestLen, -1);
		}
	}

	public static String prefixToNetmask(int prefixLength) {
		long ones = 0;
		// ones receives prefixLength low 1 bits, which are then shifted left by 32 - prefixLength
		// to sit at the top of the 32-bit mask.
		for (int i = 0; i < prefixLength; i++) {
			ones = ones << 1 | 1;
		}
		final long value = ones << 32 - prefixLength;

		return String.format("", value >> 24, (0xff0000L & value) >> 16,
				(0xff00L & value) >> 8, value & 0xffL);
	}

	/**
	 * The three lower bytes are masked with 0xff so negative byte values are read unsigned.
	 */
	public static int packBytes(byte ip0, byte ip1, byte ip2, byte ip3) {
		return ip0 << 24 | (ip1 & 0xff) << 16 | (ip2 & 0xff) << 8 | (ip3 & 0xff);
	}

	/**
	 * getDeclaredField searches only the object's exact runtime class, not its superclasses;
	 * setAccessible allows private fields.
	 */
	public static void setDeclaredFieldValue(Object object, String fieldName,
			Object value) throws IllegalAccessException, NoSuchFieldException {
		Field field = object.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(object, value);
	}

	public static void setEnumField(Object object, String value, String filedName)
			throws IllegalAccessException, NoSuchFieldException {
		// getField finds only public fields, inherited ones included.
		Field f = object.getClass().getField(filedName);
		f.set(object, Enum.valueOf((Class<Enum>) f.getType(), value));
	}

	/**
	 * Returns the DNS list object held in the configuration's field, or null when linkProperties
	 * is missing or any reflective step fails, such as an absent static configuration on API 21
	 * and later.
	 */
	public static ArrayList<InetAddress> getDnsServers(WifiConfiguration conf) {
		try {
			ArrayList<InetAddress> list;
			if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
				Object ipc = getIpConfiguration(conf);
				Object staticIpConfig = getStaticIpConfiguration(ipc);
				list = (ArrayList<InetAddress>) getPublicFieldValue(staticIpConfig,
						"dnsServers");
			} else {
				Object linkProperties = getPublicFieldValue(conf, "linkProperties");
				if (linkProperties == null) {
					return null;
				}
				list = (ArrayList<InetAddress>) getDeclaredFieldValue(linkProperties,
						"mDnses");
			}
			return list;
		} catch (Exception e) {
			// Ignore
		}
		return null;
	}

	public static Object getIpConfiguration(WifiConfiguration conf)
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		// Class.getMethod is itself called through reflection
		Method getMethod = Class.class.getMethod("getMethod", String.class,
				Class[].class);
		// A null parameter-type array asks Class.getMethod for the no-argument getIpConfiguration.
		Method getIpConfiguration = (Method) getMethod.invoke(conf.getClass(),
				"getIpConfiguration", null);
		getIpConfiguration.setAccessible(true);
		return getIpConfiguration.invoke(conf);
	}

	/**
	 * Returns whatever the IpConfiguration holds, which may be null; the getters below then fail
	 * inside their own try and return null or 0.
	 */
	public static Object getStaticIpConfiguration(Object ipc)
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		// Class.getMethod is itself called through reflection
		Method getMethod = Class.class.getMethod("getMethod", String.class,
				Class[].class);
		Method getStaticIpConfiguration = (Method) getMethod.invoke(
				ipc.getClass(), "getStaticIpConfiguration", null);
		return getStaticIpConfiguration.invoke(ipc);
	}

	public static Object getPublicFieldValue(Object object, String fieldName)
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		// Looks the field up with Class.getField through reflection, so only public fields,
		// inherited ones included, are found, and no access change is made.
		Method getField = Class.class.getMethod("getField", String.class);
		Field field = (Field) getField.invoke(object.getClass(), fieldName);
		return field.get(object);
	}

	public static Object getDeclaredFieldValue(Object object, String fieldName)
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		Method getDeclaredField = Class.class.getMethod("getDeclaredField",
				String.class);
		// Unlike getPublicFieldValue, this reads non-public fields, but only those declared on the
		// object's exact runtime class.
		Field field = (Field) getDeclaredField.invoke(object.getClass(), fieldName);
		field.setAccessible(true);
		return field.get(object);
	}

	/**
	 * Throws NullPointerException when the field's value is null.
	 */
	public static String getFieldString(Object object, String fieldName)
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		return getDeclaredFieldValue(object, fieldName).toString();
	}

	public static String joinIpv6Hex(int[] words) {
		// 39 characters is the longest output: eight four-digit groups and seven colons.
		StringBuilder sb = new StringBuilder(39);

		boolean lastWasNumber = false;
		for (int i = 0; i < words.length; i++) {
			boolean thisIsNumber = words[i] >= 0;

			if (thisIsNumber) {
				if (lastWasNumber) {
					sb.append(':');
				}
				sb.append(Integer.toHexString(words[i]));
			} else {
				// "::" is written once, at the first marked word of the run. For [0x2001, 0xdb8,
				// -1, -1, -1, -1, -1, 1] the output is "2001:db8::1", and the word after the run
				// gets no leading colon because lastWasNumber is false.
				if (i == 0 || lastWasNumber) {
					sb.append("::");
				}
			}

			lastWasNumber = thisIsNumber;
		}
		return sb.toString();
	}

	/**
	 * Returns the gateway as text, or null when none is set or a reflective step fails. Before API
	 * 21 it is taken from the first entry of the route list.
	 */
	public static String getGateway(WifiConfiguration conf) {
		try {
			if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
				Object ipc = getIpConfiguration(conf);
				Object staticIpConfig = getStaticIpConfiguration(ipc);
				InetAddress gateway = (InetAddress) getPublicFieldValue(
						staticIpConfig, "gateway");
				return gateway.getHostAddress();
			}
			Object linkProperties = getPublicFieldValue(conf, "linkProperties");
			if (linkProperties != null) {
				ArrayList<Object> routes = (ArrayList<Object>) getDeclaredFieldValue(
						linkProperties, "mRoutes");
				if (routes != null && routes.size() > 0) {
					Object route = routes.get(0);
					Method dgw = route.getClass().getMethod("getGateway");
					InetAddress address = (InetAddress) dgw.invoke(route);
					return address.getHostAddress();
				}
			}
			return null;
		} catch (Exception e) {
			// Ignore
		}

		return null;
	}

	/**
	 * Returns the configuration's first IP address as text, or null when none is set or reflection
	 * fails.
	 */
	public static String getIpAddress(WifiConfiguration conf) {
		try {
			if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
				Object ipc = getIpConfiguration(conf);
				Object staticIpConfig = getStaticIpConfiguration(ipc);
				Object linkAddr = getPublicFieldValue(staticIpConfig, "ipAddress");
				Method getAddr = linkAddr.getClass().getMethod("getAddress");
				InetAddress address = (InetAddress) getAddr.invoke(linkAddr);
				return address.getHostAddress();
			}
			Object linkProperties = getPublicFieldValue(conf, "linkProperties");
			if (linkProperties == null) {
				return null;
			}
			ArrayList<Object> mLinkAddresses = (ArrayList<Object>) getDeclaredFieldValue(
					linkProperties, "mLinkAddresses");
			if (mLinkAddresses == null || mLinkAddresses.size() <= 0) {
				return null;
			}
			Object linkAddr = mLinkAddresses.get(0);
			Method getAddr = linkAddr.getClass().getMethod("getAddress");
			InetAddress address = (InetAddress) getAddr.invoke(linkAddr);
			return address.getHostAddress();
		} catch (Exception e) {
			// Ignore
		}
		return null;
	}

	/**
	 * Returns the prefix length of the first IP address, or 0 when no address is set or any step
	 * throws.
	 */
	public static int getPrefixLength(WifiConfiguration conf) {
		int prefixLength = 0;
		try {
			if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
				Object ipc = getIpConfiguration(conf);
				Object staticIpConfig = getStaticIpConfiguration(ipc);
				Object linkAddr = getPublicFieldValue(staticIpConfig, "ipAddress");
				Method getAddr = linkAddr.getClass().getMethod(
						"getNetworkPrefixLength");
				prefixLength = (Integer) getAddr.invoke(linkAddr);
				return prefixLength;
			}
			Object linkProperties = getPublicFieldValue(conf, "linkProperties");
			if (linkProperties == null) {
				return prefixLength;
			}

			ArrayList<Object> mLinkAddresses = (ArrayList<Object>) getDeclaredFieldValue(
					linkProperties, "mLinkAddresses");
			if (mLinkAddresses == null || mLinkAddresses.size() <= 0) {
				return prefixLength;
			}

			Object linkAddr = mLinkAddresses.get(0);
			Method getAddr = linkAddr.getClass().getMethod("getNetworkPrefixLength");
			prefixLength = (Integer) getAddr.invoke(linkAddr);
			return prefixLength;
		} catch (Exception e) {
			return prefixLength;
		}
	}

	public static int netmaskToPrefixLength(String netmask) {
		int addressLength = 32;
		int netmaskBinary;
		try {
			netmaskBinary = (int) ipToLong(netmask);
		} catch (Exception e) {
			// Text that ipToLong cannot parse falls back to a /24 prefix.
			return 24;
		}
		for (int i = 0; i < addressLength; i++) {
			int bit = 1 << i;
			if ((bit & netmaskBinary) != 0)
				return addressLength - i;// i is the number of trailing 0 bits
		}
		// no bit set: the netmask is 0
		return netmaskBinary;
	}

	/**
	 * Only the first two bytes are checked: fe80 gives the link-local label, fc00 gives "Private",
	 * and anything else gets the default label.
	 */
	public static String getAddressLabel(Context context, InetAddress address) {
		String text = context.getString(AppStrings.address_default);
		final byte[] ipb = address.getAddress();
		if (ipb[0] == (byte) 0xfe && ipb[1] == (byte) 0x80) {
			text = context.getString(AppStrings.address_link_local);
		} else if ((ipb[0] == (byte) 0xfc) && ipb[1] == 0x00) {
			text = "Private";
		}
		return text;
	}

	public static boolean isStaticIp(WifiConfiguration conf) {
		try {
			String assignType;
			if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
				Object ipc = getIpConfiguration(conf);
				assignType = getFieldString(ipc, "ipAssignment");
			} else
				assignType = getFieldString(conf, "ipAssignment");

			// The enum's string form is compared, so only the constant named STATIC counts; any
			// failure reads as not static.
			return assignType.equals("STATIC");
		} catch (Exception e) {
			// Ignore
		}
		return false;
	}

	/**
	 * Replaces the DNS server list of the configuration with the two given
	 * addresses.
	 */
	public static void setDnsServers(WifiConfiguration wifiConf, InetAddress dns1, InetAddress dns2)
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		// The list is changed in place, so after this call it holds exactly dns1 then dns2. On API
		// 21 and later a missing StaticIpConfiguration makes this throw, which is why
		// saveStaticConfig calls setLinkAddress first.
		Object list;
		Object obj;
		if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
			obj = getIpConfiguration(wifiConf);
			Object staticIpConfig = getStaticIpConfiguration(obj);
			list = getDeclaredFieldValue(staticIpConfig, "dnsServers");
		} else {
			Object linkProperties = getPublicFieldValue(wifiConf, "linkProperties");
			if (linkProperties == null) {
				return;
			}
			list = getDeclaredFieldValue(linkProperties, "mDnses");
		}
		((ArrayList<InetAddress>) list).clear();
		((ArrayList<InetAddress>) list).add(dns1);
		((ArrayList<InetAddress>) list).add(dns2);
	}

	public static void setGateway(WifiConfiguration conf, InetAddress gateway)
			throws ClassNotFoundException, NoSuchFieldException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException,
			InstantiationException {
		if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
			Object ipc = getIpConfiguration(conf);
			Object staticIpConfig = getStaticIpConfiguration(ipc);
			// On API 21 and later the gateway field is written directly. Before that, the route
			// list is replaced by a single RouteInfo built from the gateway.
			setDeclaredFieldValue(staticIpConfig, "gateway", gateway);
		} else {
			Object linkProperties = getPublicFieldValue(conf, "linkProperties");
			if (linkProperties == null) {
				return;
			}
			Class<?> RouteInfoClass = Class.forName("android.net.RouteInfo");
			Constructor<?> constructor = RouteInfoClass
					.getConstructor(InetAddress.class);
			Object routeInfo = constructor.newInstance(gateway);
			ArrayList<Object> mRoutes = (ArrayList<Object>) getDeclaredFieldValue(
					linkProperties, "mRoutes");
			mRoutes.clear();
			mRoutes.add(routeInfo);
		}
	}

	/**
	 * Returns null on any failure, including a missing method, so the callers' fields end up null
	 * instead of the call throwing.
	 */
	public static Object invokeNoArgMethod(Object obj, String methodName) {
		try {
			Method method = obj.getClass().getMethod(methodName);
			method.setAccessible(true);
			return method.invoke(obj);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * First tries the interface that owns the address parsed from fromSubnet. If that fails or
	 * finds nothing, it scans all interfaces.
	 */
	public static NetworkInterface findNetworkInterface(String fromSubnet) {
		NetworkInterface result = null;
		try {
			InetAddress net4 = InetAddress.getByName(fromSubnet);
			result = NetworkInterface.getByInetAddress(net4);
			if (result != null) {
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface current = interfaces.nextElement();
				if (current == null) {
					continue;
				}
				String name = current.getDisplayName();// eth*; wlan*
				// The first interface whose display name contains "wlan" becomes the fallback
				// result.
				if (result == null && name.contains("wlan")) {
					result = current;
				}

				byte[] mac = current.getHardwareAddress();
				// Only interfaces with a six-byte hardware address are checked for an exact
				// address match.
				if (mac == null || mac.length != 6) {
					continue;
				}

				Enumeration<InetAddress> addrs = current.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					String addrString = addr.getHostAddress();
					// An exact match overrides the wlan fallback, and the last matching interface
					// seen wins.
					if (addrString.equals(fromSubnet)) {
						result = current;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public void buildLookupKeys(String ssid, int scanResult, String bssid) {
		if (!loaded) {
			reload();
		}
		if (NetworkUtils.isIcsOrLater) {
			return;
		}
		String[] keys = new String[4];
		keys[0] = ssid + "\n" + scanResult + "\n" + bssid;
		keys[1] = ssid + "\n" + scanResult;
		keys[2] = "\"" + ssid + "\"\n" + scanResult + "\n" + bssid;
		keys[3] = "\"" + ssid + "\"\n" + scanResult;
	}

	/**
	 * Looks up the current entry for the given network.
	 * */
	public void findEntry(String ssid, int scanResult, String bssid) {
		// The four keys are tried in order, and the first key that matches any entry wins, taking
		// the first such entry in list order. reload writes the BSSID in lower case, so only a
		// lower-case bssid can match the first or third key.
		currentEntry = null;
		if (!loaded) {
			reload();
		}
		if (isIcsOrLater) {
			return;
		}

		String[] keys = new String[4];
		keys[0] = ssid + "\n" + scanResult + "\n" + bssid;
		keys[1] = ssid + "\n" + scanResult;
		keys[2] = "\"" + ssid + "\"\n" + scanResult + "\n" + bssid;
		keys[3] = "\"" + ssid + "\"\n" + scanResult;

		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			for (Entry p : entries) {
				if (p.key.equals(key)) {
					currentEntry = p;
					break;
				}
			}
			if (currentEntry != null) {
				break;
			}
		}
	}

	/**
	 * Before ICS, the entry is written as an IPHelper row keyed by the encoded key. On ICS and
	 * later, the settings are applied to config and saved through WifiManager. Both paths return
	 * true only after a successful write followed by reload.
	 */
	public boolean saveStaticConfig(WifiConfiguration config, boolean isStatic,
			String key, String ip, String gateway, String mask, String dns1,
			String dns2) {
		if (!NetworkUtils.isIcsOrLater) {
			Entry e = new Entry();
			e.key = key;
			e.ipAddress = ip;
			e.gateway = gateway;
			e.netmask = mask;
			e.dns1 = dns1;
			e.dns2 = dns2;
			e.useStatic = isStatic;
			key = AppState.encode(key.getBytes());
			// ip is reused to hold the encoded toKey text of the entry; the original address
			// survives only in e.ipAddress.
			ip = AppState.encode(e.toKey().getBytes());
			SQLiteDatabase database = AppState.database;
			// If the shared database is already open, the || short-circuits and
			// connectionHistory.open() is not called. The finally block still calls close().
			if ((database != null && database.isOpen())
					|| Manager.connectionHistory.open()) {
				try {
					String query = "INSERT INTO IPHelper (mess_ssid, ip) VALUES (?, ?)";
					AppState.database.execSQL(query, new Object[] { key, ip });
					reload();
					return true;
				} catch (SQLiteConstraintException e1) {
					String query = "UPDATE IPHelper set ip=? WHERE mess_ssid=?";
					AppState.database.execSQL(query, new Object[] { ip, key });
					reload();
					return true;
				} catch (Exception e2) {
					// Ignore
				} finally {
					Manager.connectionHistory.close();
				}
			}
			return false;
		}
		try {
			WifiManager wm = NetUtils.getWifiManager(context);
			// The address is set first because, on API 21 and later, it creates the
			// StaticIpConfiguration that setGateway and setDnsServers need. A mask that cannot be
			// parsed becomes a /24 prefix.
			setLinkAddress(config, InetAddress.getByName(ip),
					netmaskToPrefixLength(mask));
			setGateway(config, InetAddress.getByName(gateway));
			setDnsServers(config, InetAddress.getByName(dns1),
					InetAddress.getByName(dns2));
			setIpAssignment(config, isStatic ? "STATIC" : "DHCP");

			// The updateNetwork result is not checked; only an exception makes this method return
			// false.
			wm.updateNetwork(config);
			NetUtils.saveWifiConfigAsync();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		reload();
		return true;
	}

	/**
	 * Linear search that returns the first entry with an equal key, or null.
	 */
	public Entry getEntry(String key) {
		if (!loaded) {
			reload();
		}
		if (entries == null) {
			return null;
		}
		for (Entry e : entries) {
			if (e != null && e.key.equals(key)) {
				return e;
			}
		}
		return null;
	}

	public void reload() {
		// Clearing first means a failure partway through leaves only the entries added before it.
		entries.clear();
		try {
			WifiManager wm = NetUtils.getWifiManager(context);
			if (wm == null) {
				return;
			}

			List<WifiConfiguration> configured = Manager
					.getConfiguredNetworks();
			if (configured == null) {
				return;
			}
			for (WifiConfiguration conf : configured) {
				if (conf == null) {
					continue;
				}
				Entry entry = new Entry();
				// The key is the SSID, a newline and the security value, plus a newline and the
				// lower-cased BSSID when the BSSID is longer than three characters. findEntry
				// builds its keys in the same shape.
				entry.key = conf.SSID + "\n" + WifiEntry.getSecurity(conf);
				if (conf.BSSID != null && conf.BSSID.length() > 3) {
					entry.key += "\n" + conf.BSSID.toLowerCase();
				}

				entry.ipAddress = getIpAddress(conf);
				entry.netmask = prefixToNetmask(getPrefixLength(conf));
				entry.gateway = getGateway(conf);
				ArrayList<InetAddress> dns = getDnsServers(conf);
				entry.useStatic = isStaticIp(conf);
				if (dns != null) {
					if (dns.size() != 0) {
						entry.dns1 = dns.get(0).getHostAddress();
					}
					if (dns.size() > 1) {
						entry.dns2 = dns.get(1).getHostAddress();
					}
				}

				Object proxySettings = null;
				boolean hasProxy = false;
				// hasIp requires a dotted IPv4 address, gateway and first DNS server, plus a
				// netmask that validates with contiguous ones.
				boolean hasIp = isValidIpv4(entry.ipAddress, false)
						&& isValidIpv4(entry.netmask, true)
						&& isValidIpv4(entry.gateway, false)
						&& isValidIpv4(entry.dns1, false);

				// On API 21 and later, a failure while reading the proxy is printed and the entry
				// is still considered. Before API 21, a failure propagates to the outer catch and
				// ends the whole reload.
				if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
					Object ipc = getIpConfiguration(conf);
					proxySettings = getPublicFieldValue(ipc, "proxySettings");
					try {
						Method getHttpProxy = conf.getClass().getMethod(
								"getHttpProxy");
						getHttpProxy.setAccessible(true);
						Object proxyInfo = getHttpProxy.invoke(conf);
						if (proxyInfo != null) {
							Class<?> proxyClass = proxyInfo.getClass();
							entry.proxyHost = (String) proxyClass.getMethod(
									"getHost").invoke(proxyInfo);
							entry.proxyPort = (Integer) proxyClass.getMethod(
									"getPort").invoke(proxyInfo);
							entry.proxyExclusions = (String) proxyClass
									.getMethod("getExclusionListAsString")
									.invoke(proxyInfo);
							Uri pacUri = (Uri) proxyClass.getMethod(
									"getPacFileUrl").invoke(proxyInfo);
							entry.pacUrl = pacUri.toString();
							hasProxy = entry.proxyHost != null
									|| entry.pacUrl != null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					proxySettings = getPublicFieldValue(conf, "proxySettings");

					Object linkProperties = getPublicFieldValue(conf,
							"linkProperties");
					Method getHttpProxy = linkProperties.getClass().getMethod(
							"getHttpProxy");
					getHttpProxy.setAccessible(true);
					Object proxyProperties = getHttpProxy.invoke(linkProperties);
					if (proxyProperties != null) {
						entry.proxyHost = (String) invokeNoArgMethod(
								proxyProperties, "getHost");
						entry.proxyPort = (Integer) invokeNoArgMethod(
								proxyProperties, "getPort");
						entry.proxyExclusions = (String) invokeNoArgMethod(
								proxyProperties, "getExclusionList");
						entry.pacUrl = (String) invokeNoArgMethod(
								proxyProperties, "getPacFileUrl");
						hasProxy = entry.proxyHost != null
								|| entry.pacUrl != null;
					}
				}

				if (proxySettings != null) {
					// isStaticIp reflects the proxySettings enum, not the IP assignment; useStatic
					// holds the IP assignment.
					entry.isStaticIp = "STATIC".equals(proxySettings.toString());
				}
				// Networks with neither valid IP data nor a proxy host or PAC URL are left out of
				// the cache.
				if (hasIp || hasProxy) {
					entries.add(entry);
				}
			}
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Enables or disables the proxy of the given configuration and saves it, telling whether it
	 * did. The name parameter is not used.
	 */
	public boolean setProxy(WifiConfiguration config, boolean isEnabled,
			String name, String host, String port, String exception,
			String pacURL) {
		// Uses ProxyInfo from API 21 and ProxyProperties before it. A null or non-numeric port, or
		// a null host while enabling, throws and makes the method return false.
		try {
			Class<?> proxyConfigClass;
			if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
				proxyConfigClass = Class.forName("android.net.ProxyInfo");
			} else {
				proxyConfigClass = Class.forName("android.net.ProxyProperties");
			}
			Object proxyConfig = null;
			// When disabled, proxyConfig stays null, so setHttpProxy receives null and
			// proxySettings is set to NONE.
			if (isEnabled) {
				// A non-empty host builds a host, port and exclusion proxy. An empty host builds a
				// PAC-only proxy from pacURL.
				if (host.length() > 0) {
					Constructor<?> proxyConfigConstrutor = proxyConfigClass
							.getConstructor(String.class, Integer.TYPE,
									String.class);
					proxyConfig = proxyConfigConstrutor.newInstance(host,
							Integer.parseInt(port), exception);
				} else {
					Constructor<?> proxyConfigConstrutor = proxyConfigClass
							.getConstructor(String.class);
					proxyConfig = proxyConfigConstrutor.newInstance(pacURL);
				}
			}

			if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
				Object ipCfg = getIpConfiguration(config);
				setEnumField(ipCfg, isEnabled ? "STATIC" : "NONE",
						"proxySettings");
				// A PAC URL longer than one character is written into mPacFileUrl, as a Uri from
				// API 21 and as a String before it.
				if (proxyConfig != null && pacURL != null && pacURL.length() > 1) {
					Uri purUrl = Uri.parse(pacURL);
					setDeclaredFieldValue(proxyConfig, "mPacFileUrl", purUrl);
				}
				Method setHttpProxy = config.getClass().getMethod("setHttpProxy",
						proxyConfigClass);
				setHttpProxy.setAccessible(true);
				setHttpProxy.invoke(config, proxyConfig);
			} else {
				// sdk < 21
				setEnumField(config, isEnabled ? "STATIC" : "NONE", "proxySettings");

				if (proxyConfig != null && pacURL != null && pacURL.length() > 1) {
					setDeclaredFieldValue(proxyConfig, "mPacFileUrl", pacURL);
				}
				Object linkProperties = getPublicFieldValue(config,
						"linkProperties");
				// getDeclaredMethod finds only a method declared on the runtime class of
				// linkProperties.
				Method setHttpProxy = linkProperties.getClass().getDeclaredMethod(
						"setHttpProxy", proxyConfigClass);

				setHttpProxy.setAccessible(true);
				setHttpProxy.invoke(linkProperties, proxyConfig);
			}

			// The configuration is updated and saved before reload, so the cache reads back the
			// stored proxy.
			WifiManager wm = NetUtils.getWifiManager(context);
			wm.updateNetwork(config);
			wm.saveConfiguration();
			reload();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Cached view of one saved network's IP and proxy settings, filled by reload or built by
	 * saveStaticConfig.
	 */
	public class Entry {
		public String key;
		public boolean useStatic;
		public String ipAddress;
		public String gateway;
		public String netmask;
		public String dns1;
		public String dns2;
		public String proxyHost;
		public int proxyPort;
		public String proxyExclusions;
		public String pacUrl;
		public boolean isStaticIp = false;

		public String toKey() {
			return ipAddress + "," + gateway + "," + netmask + "," + dns1 + ","
					+ dns2 + "," + useStatic;
		}
	}

}
