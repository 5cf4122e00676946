/*
 * Runs one of eight network tools, picked from a spinner, and shows each result as an HTML page in
 * a WebView. Pressing the action button calls the tool for the selected spinner position, disables
 * the controls, loads a progress page and records the typed input in that tool's history. Each
 * tool works on its own thread, builds a page string and posts it to the static UiHandler, which
 * loads it on the UI side and enables the controls again. Views and state are static fields, so
 * every thread and the handler work on the panel built last. The spinner order, the switch cases
 * and every per-tool array share one index.
 */
package app.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldadex.manager.Manager;
import com.meldadex.manager.R;

import support.ErrorReporter;
import support.NetUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class NetworkTools extends LinearLayout {

	/**
	 * Set by the constructor and read by the worker threads, the handler and the history rows; all
	 * of them assume a constructed panel.
	 */
	public static Activity activity;
	public static WebView resultView;	
	public static Spinner toolSpinner;
	/**
	 * Spinner position of the tool now shown, or -1 before the listener first runs, so no target
	 * text is saved for a previous tool on that first call.
	 */
	public static int selectedTool;
	public static AutoCompleteTextView targetInput;
	public static AutoCompleteTextView serverInput;
	public static HistoryAdapter[] historyAdapters;
	public static HistoryAdapter dnsHistoryAdapter;	
	public static Button actionButton;
	public static CheckBox resolveNamesBox;
	public static CheckBox skipKnownBox;
	public static boolean initialized;
	/**
	 * Created when the class loads, so it handles messages on the looper of the thread that first
	 * touched this class.
	 */
	public static UiHandler uiHandler = new UiHandler();
	/**
	 * Per-tool starting targets, indexed like the spinner; used only when a tool has no saved text
	 * and no history. Empty strings sit at positions whose target field is hidden or has no useful
	 * default.
	 */
	public static String[] chinaDefaults = {"www.baidu.com", "", "baidu.com", "", "www.baidu.com", "baidu.com", "", ""};
	public static String[] globalDefaults = {"www.google.com", "", "google.com", "", "www.google.com", "google.com", "", ""};
	/**
	 * Text last left in the target field for each tool. It is null until the tool is first shown,
	 * which triggers the default or history lookup in onItemSelected.
	 */
	public static String[] savedTargets = new String[globalDefaults.length];
	/**
	 * A zero hint hides the target field for that tool. Positions 1 and 3 (LAN scan and public IP)
	 * take no typed target.
	 */
	public static final int[] targetHintIds = {R.string.hint_host, 0, R.string.hint_domain, 0, R.string.hint_hostname,
		R.string.hint_domain, R.string.hint_host, R.string.hint_mac_address};
	public static final int[] descriptionIds = {R.string.ping_description, R.string.lan_scan_description,
		R.string.whois_description, R.string.public_ip_description, R.string.resolve_description,
		R.string.dns_lookup_description, R.string.ip_info_description, R.string.wake_on_lan_description};
	/**
	 * A nonzero entry adds a "more info" link below the description; every entry here is nonzero,
	 * so every tool gets one.
	 */
	public static final int[] linkIds = {R.string.ping_link, R.string.lan_scan_link, R.string.whois_link,
		R.string.public_ip_link, R.string.resolve_link, R.string.dns_lookup_link, R.string.ip_info_link,
		R.string.wake_on_lan_link};
	/**
	 * Becomes true only after an asset progress page finishes loading, and false again whenever a
	 * new progress page is requested. PROGRESS_MOVE_TO messages that arrive while it is false are
	 * dropped, because the page script would not exist yet.
	 */
	public static boolean pageLoaded = false;
	/**
	 * Head markup put in front of every result page. The constructor always replaces it with a
	 * theme-specific style.
	 */
	public static String pageStyle = "" +
		"<style> " +
		"body {color: #b0b0b0; background-color:#000000;} " +
		"</style>\n" +
		"<script>\n" +
		"function appendText(str){\n" +
		"  var x = document.createElement('P');\n" +
		"  var t = document.createTextNode(str);\n" +
		"  x.appendChild(t);\n" +
		"  document.body.appendChild(x);\n" +
		"}\n" +
		"</script>";
	public static final java.util.regex.Pattern ipv4Pattern = java.util.regex.Pattern.compile(
		"^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
				
	@SuppressWarnings("deprecation")
	public NetworkTools(Activity context) {
		super(context);
		activity = context;
		
		// If inflation fails, the error is reported and construction stops early, so none of the
		// static views below get assigned.
		try {
			inflate(activity, R.layout.network_tools, this);
		} catch (Exception e) {
			ErrorReporter.getInstance().recordException(e);
			return;
		}
		
		// The result pages and the panel background follow the app theme: dark text on white for
		// the light theme, light grey on black otherwise.
		if (Manager.themeId == ThemeIds.LIGHT) {
			pageStyle = "<style> body {color: #000000; background-color:#ffffff;}</style>";
			setBackgroundColor(Color.WHITE);
		} else {
			pageStyle = "<style> body {color: #b0b0b0; background-color:#000000;} </style>";
			setBackgroundColor(Color.BLACK);
		}
		
		resultView = (WebView) findViewById(R.id.result_web_view);
		WebSettings webSettings = resultView.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Only pages loaded from the app assets (the progress pages) get the standby text and set
		// pageLoaded. Result pages are loaded from strings, so they never reach this branch.
		resultView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (url.contains("android_asset")) {
					view.loadUrl("javascript:setStandByText(\"" +
							activity.getString(R.string.standby_text) + "\");");
					pageLoaded = true;
				} 
			}
		});
		
		// Order fixes the tool index used everywhere: 0 ping, 1 LAN scan, 2 whois, 3 public IP, 4
		// resolve, 5 DNS lookup, 6 IP info, 7 wake-on-LAN.
		int[] text_ids = {R.string.ping_title, R.string.lan_scan_title, R.string.whois_title,
			R.string.public_ip_title, R.string.resolve_title, R.string.dns_lookup_title,
			R.string.ip_info_title, R.string.wake_on_lan_title};
		
		toolSpinner = (Spinner) findViewById(R.id.tool_spinner);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_dropdown_item);
		for (int id : text_ids) {
			arrayAdapter.add(activity.getString(id));
		}
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		toolSpinner.setAdapter(arrayAdapter);
		selectedTool = -1;
		toolSpinner.setOnItemSelectedListener(new ToolSelectedListener());
		// Restores the tool chosen in an earlier session. ToolSelectedListener writes this key
		// whenever the selection changes.
		SharedPreferences sharedPref = activity.getSharedPreferences(
				"com.meldadex.manager_preferences", Context.MODE_PRIVATE);
		int action = sharedPref.getInt("network_tools_action", 0);					
		toolSpinner.setSelection(action);

		targetInput = (AutoCompleteTextView) findViewById(R.id.target_input);		
		// One slot per spinner position, which onItemSelected reads before creating a new adapter.
		historyAdapters = new HistoryAdapter[text_ids.length];
		// A threshold of 1 starts filtering after one character. The watcher below also opens the
		// dropdown when the field is emptied, so the whole history shows with no text typed.
		targetInput.setThreshold(1);
		targetInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int i, int j, int k) {
			}
			public void onTextChanged(CharSequence s, int i, int j, int k) {
			}
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					targetInput.showDropDown();
				}
			}
		});
						
		serverInput = (AutoCompleteTextView) findViewById(R.id.dns_server_input);
		dnsHistoryAdapter = new HistoryAdapter(activity,
				android.R.layout.simple_list_item_1, "network_tools_dns");
		serverInput.setThreshold(1);
		serverInput.setAdapter(dnsHistoryAdapter);
		// Opening the DNS-server dropdown on focus lists saved servers before anything is typed.
		serverInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((AutoCompleteTextView) v).showDropDown();
				}
			}
		});
				
		actionButton = (Button) findViewById(R.id.action_button);
		actionButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
				
				// False only for the LAN scan, which selects the other progress asset. That page
				// receives moveTo percentage updates from the scan loop.
				boolean showProgress = true;
				
				switch (toolSpinner.getSelectedItemPosition()) {
					case 0:
						ping();
						break;
					case 1:
						scanLan();
						showProgress = false;
						break;
					case 2:
						whoisLookup();
						break;
					case 3:
						getPublicIp();
						break;
					case 4:
						resolveAddress();
						break;
					case 5:
						dnsLookup();
						break;
					case 6:
						queryIpInfo();
						break;
					case 7:
						wakeOnLan();
						break;
				}
				
				// Controls stay disabled until the handler processes SHOW_RESULT. Every tool posts
				// that message, even after an exception, so they are always enabled again.
				setControlsEnabled(false);
				// At the front of the queue, so a tool that has already ended shows its result after it.
				uiHandler.sendMessageAtFrontOfQueue(uiHandler.obtainMessage(UiHandler.SHOW_PROGRESS, showProgress));
				
				// Records the target in the adapter of the current tool. The server field is
				// recorded only while it is visible, which happens only for DNS lookup.
				HistoryAdapter adapter = (HistoryAdapter)targetInput.getAdapter();
				adapter.addEntry(targetInput.getText().toString());
				if (serverInput.getVisibility() == View.VISIBLE) {
					adapter = (HistoryAdapter)serverInput.getAdapter();
					adapter.addEntry(serverInput.getText().toString());
				}
			}
		});		
		
		resolveNamesBox = (CheckBox) findViewById(R.id.resolve_names_check);
		skipKnownBox = (CheckBox) findViewById(R.id.skip_known_check);
	}	

	/**
	 * Any view in the window gives a usable window token; failures are only logged because hiding
	 * the keyboard is cosmetic.
	 */
	public static void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(targetInput.getWindowToken(),0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Locks or unlocks every input together, so the tool choice and its inputs cannot change while
	 * a worker thread reads them.
	 */
	public static void setControlsEnabled(boolean enabled) {
		toolSpinner.setEnabled(enabled);
		targetInput.setEnabled(enabled);
		serverInput.setEnabled(enabled);
		actionButton.setEnabled(enabled);
		resolveNamesBox.setEnabled(enabled);
		skipKnownBox.setEnabled(enabled);
	}
	
	/**
	 * Reconfigures the shared input views for the chosen tool and shows that tool's description
	 * page.
	 */
	public class ToolSelectedListener implements AdapterView.OnItemSelectedListener {

		/**
		 * The steps run in this order: save the old tool's text, persist the new index, attach the
		 * history adapter, fill the target, then set which extra controls are visible. The target
		 * starts from saved text, then the newest history entry, then the regional default. For
		 * example, whois shown for the first time with empty history gets the bare-domain default
		 * for the region.
		 */
		public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
			resolveNamesBox.setVisibility(View.GONE);

			// The text is saved only if the field was visible, so tools with hidden targets never
			// overwrite their empty slot.
			if (selectedTool >= 0 && targetInput.getVisibility() == View.VISIBLE) {
				savedTargets[selectedTool] = targetInput.getText().toString();
			}

			// Writes the preference only on a real change, which skips the redundant write when
			// the restored selection is delivered again.
			if (selectedTool != i) {
				selectedTool = i;
				SharedPreferences sharedPref = activity.getSharedPreferences(
						"com.meldadex.manager_preferences", Context.MODE_PRIVATE);
				sharedPref.edit().putInt("network_tools_action", selectedTool).apply();
			}

			HistoryAdapter adapter = historyAdapters[i];
			if (adapter == null) {
				String historyKey = String.format("network_target_%d", i);
				adapter = new HistoryAdapter(activity, android.R.layout.simple_list_item_1,
						historyKey);
			}
			targetInput.setAdapter(adapter);

			if (targetHintIds[i] > 0) {
				if (savedTargets[i] == null) {
					if (adapter.history.size() == 0) {
						if (NetUtils.isChinaRegion(activity, false)) {
							savedTargets[i] = chinaDefaults[i];
						} else {
							savedTargets[i] = globalDefaults[i];
						}
					} else {
						savedTargets[i] = (String) adapter.history.get(0);
					}
				}
				targetInput.setText(savedTargets[i]);
				targetInput.setHint(targetHintIds[i]);
				targetInput.setVisibility(View.VISIBLE);
				targetInput.requestFocus();
				// Places the cursor after the prefilled text so typing appends to it.
				targetInput.setSelection(targetInput.getText().length(), targetInput.getText().length());
			} else {
				targetInput.setVisibility(View.GONE);
			}

			serverInput.setVisibility(View.GONE);
			skipKnownBox.setVisibility(View.GONE);
			// Only the LAN scan shows its two check boxes, and only DNS lookup shows the server
			// field; the lines above hide all three for every other tool.
			switch (i) {
				case 1:
					resolveNamesBox.setVisibility(View.VISIBLE);
					skipKnownBox.setVisibility(View.VISIBLE);
					break;
				case 5:
					serverInput.setVisibility(View.VISIBLE);
					break;
			}

			String page = "<html><head>" + pageStyle + "</head><body>" +
					activity.getString(descriptionIds[i]);
			if (linkIds[i] != 0) {
				page += "<p><a href=\"" + activity.getString(linkIds[i]) + "\">" +
						activity.getString(R.string.more_info) + "</a></p>";
			}
			page += "</body></html>";
			resultView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
		}

		public void onNothingSelected(AdapterView<?> adapterView) {
		}

	}
	
	/**
	 * Opens the tool dropdown once per process. If performClick throws, initialized stays false,
	 * so a later call tries again.
	 */
	public void autoStart() {
		if (!initialized) {
			try {
				toolSpinner.performClick();
				initialized = true;
			} catch (Exception e) {
			}
		}  		
	}

	/**
	 * Queries record types A, NS, MX and SOA one after another on the chosen server. Each
	 * non-empty answer gets a heading and HTML line breaks; if every answer is empty the page says
	 * the request failed.
	 */
	public void dnsLookup() {
		
		Thread t = new Thread(new Runnable() {
			
			public void run() {
				
				String page = "<html><head>" + pageStyle + "</head><body><font><table>";
				String domain = targetInput.getText().toString();
				String dnsServer = serverInput.getText().toString();
				
				try {
					// An empty or one-character server entry falls back to a fixed public
					// resolver.
					if (dnsServer.length() <= 1) {
						dnsServer = "8.8.8.8";
					}
					String[] types = {"A", "NS", "MX", "SOA"};
					StringBuilder sb = new StringBuilder();
					for (String type : types) {								    	
						String answer = DnsQuery.query(dnsServer, type, domain);
						if (answer != null && answer.length() > 0) {
							sb.append(type + " record:<br />");
							sb.append(answer.trim().replace("\n", "<br />"));
							sb.append("<br /><br />");
						}
					}
					if (sb.length() > 0) {
						page += sb.toString();
					} else {
						page += "request failed";
					}							
				} catch (Exception e) {
			    	e.printStackTrace();
				}
				
				page += "</table></font></body></html>";
				uiHandler.post(UiHandler.SHOW_RESULT, page);
			}
		});
		t.start();
		
	}

	/**
	 * Fetches location text for the typed address from a fixed service, using a GBK-decoded
	 * endpoint in the China region and a plain one elsewhere.
	 */
	public void queryIpInfo() {
		
		Thread t = new Thread(new Runnable() {
			
			public void run() {
				
				String page = "<html><head>" + pageStyle + "</head><body><font><table>";
				String domain = targetInput.getText().toString().trim();
				String text = null;
				String prompt = "";
				// An empty target sends no address in the query, and the prompt labels the reply
				// as the public IP.
				if (domain.length() == 0) {
					if (NetUtils.isChinaRegion(activity, false)) {
						prompt = "你的外部IP: ";
					} else {
						prompt = "Your public IP is: ";
					}
				}
				
				if (NetUtils.isChinaRegion(activity, false)) {
					text = NetUtils.fetchTextWithCharset("http://203.0.113.10/ip/ip.php?ip=" + domain, "GBK");
				} else {
					text = NetUtils.fetchText("http://203.0.113.10/ip/geoip.php?ip=" + domain);
				}

				if (text != null) {
					page += prompt + text;
				} else {
					page += "request failed";
				}							

				page += "</table></font></body></html>";
				uiHandler.post(UiHandler.SHOW_RESULT, page);
			}
		});
		t.start();
		
	}

	private class NameComparator implements java.util.Comparator {
	    int compareByLastOctet( String[] o1, String[] o2 ) {
	    	String ip1 = o1[0];
	    	int lastDotIndex = ip1.lastIndexOf('.');
	        int lastOctet1 = Integer.parseInt(ip1.substring(lastDotIndex + 1));
	        
	    	String ip2 = o2[0];
	    	lastDotIndex = ip2.lastIndexOf('.');
	        int lastOctet2 = Integer.parseInt(ip2.substring(lastDotIndex + 1));
	        
	        return lastOctet1 - lastOctet2;
	    }
	    
		@Override	
		public int compare(Object o1, Object o2) {
			return compareByLastOctet( (String[])o1, (String[])o2 );
		}
	}
	
	public void scanLan() {
		Thread t = new Thread(new Runnable() {
			
			// Reads the kernel ARP table, where columns are IP, HW type, flags, MAC, mask and
			// device, separated by runs of spaces. The header row starts with "IP" and is skipped.
			// With skipIncomplete set, rows whose MAC is all zeros (no reply yet) are dropped.
			public ArrayList readArpEntries(boolean skipIncomplete) {
				
				ArrayList result = new ArrayList();
				try {
					BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
					String line;					
					while ((line = br.readLine()) != null) {
						String[] splitted = line.split(" +");
						if (!splitted[0].equalsIgnoreCase("IP")) {
							if (!skipIncomplete || !splitted[3].equals("00:00:00:00:00:00")) { 
								result.add(splitted);
							}							
						}
					}
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}				
				
				return result;
			}
			
			// Fills the ARP table by probing every host address on the Wi-Fi subnet, then lists
			// the ARP entries that have a MAC, with vendor and, optionally, host name.
			public void run() {
				
				String page = "<html><head>" + pageStyle + "</head><body><font>";
				
				try {
					
					ConnectivityManager connectivityManager = (ConnectivityManager) activity
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = connectivityManager.getActiveNetworkInfo();
					// Each failed precondition appends its message and throws, which jumps to the
					// catch; the page with that message is still posted.
					if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
						page += "no wifi";
						throw new Exception();
					}
					WifiInfo wifiInfo = Manager.getConnectionInfo();
					if (!wifiInfo.getSupplicantState().name().equals(SupplicantState.COMPLETED.name())) {
						page += "not connected";
						throw new Exception();
					}
					int ip = wifiInfo.getIpAddress();
					if (ip == 0) {
						page += "invalid ip address";
						throw new Exception();
					}
					
					// Addresses already in the ARP table are not probed unless the box is checked
					ArrayList arpEntries = readArpEntries(false);
		
					// Collects the IPs already present in the ARP table (any MAC state), which the
					// loop then skips; when skipKnownBox is checked the set stays empty and every
					// host is probed.
					Set<String> known = new HashSet();
					if (!skipKnownBox.isChecked()) {
						for (Iterator<String[]> iterator = arpEntries.iterator(); iterator.hasNext();) {
				            known.add(iterator.next()[0]);
							}
					}

					// Hosts 1 through 254 are probed, and the progress value is (i-1)*100/254. For
					// example, i=1 gives "0.00%" and i=128 gives "50.00%".
					for (int i = 1; i < 255; i++) {
						uiHandler.post(UiHandler.PROGRESS_MOVE_TO, 
								String.format("javascript:moveTo(\"%.2f%%\");", (i-1)*100f/254));
						
				        ip = ip & 0x00ffffff | i << 24;
				        String target = Formatter.formatIpAddress(ip);
				        if (known.contains(target))
				        	continue;
				        
				        InetAddress byName = InetAddress.getByName(target);
				        // The reachability result is ignored; the probe matters only because it
				        // makes the kernel add ARP entries for hosts that answer at the link
				        // layer.
				        byName.isReachable(100);
					}
			        
				    // A short pause lets late ARP replies land before the table is read again.
				    Thread.sleep(100);
				    
				    ArrayList newEntries = readArpEntries(true);
					try { 
						java.util.Collections.sort(newEntries, new NameComparator()); 
					} catch (Exception e) { 
						e.printStackTrace(); 
					}
					
					if (NetUtils.isChinaRegion(activity, false)) {
						page += "共找到" + newEntries.size() + "台设备";
					} else {
						page += "" + newEntries.size() + " devices found";
					}
					page += "<br /><br /><table>";

					StringBuilder sb = new StringBuilder();
					for (Iterator iterator = newEntries.iterator(); iterator.hasNext();) {
						String ipAddress = null;
						String macAddress = null;
						
						String[] toks = (String[])iterator.next();
						
						ipAddress = toks[0];
						sb.append("<tr><td>IP</td><td>" + ipAddress + "</td></tr>\n");
						macAddress = toks[3];
						sb.append("<tr><td>MAC</td><td>" + macAddress + "</td></tr>\n");
						
						sb.append("<tr><td>Device</td><td>" + 
								Manager.resolveVendor(null, macAddress) + "</td></tr>");
						
						// Name lookup runs per device on this worker thread and can add a
						// noticeable delay for each one; a lookup failure drops only that row's
						// name.
						if (resolveNamesBox.isChecked()) {								
							try {
								InetAddress inetAddress = InetAddress.getByName(ipAddress);
								String result = inetAddress.getCanonicalHostName();
								sb.append("<tr><td>Name</td><td>" + result + "</td></tr>");
						    } catch (Exception e) {
						        e.printStackTrace();
						    }
						}
							
						sb.append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
					}
					
					page += sb.toString(); 
					
				} catch (Exception e) {
			    	e.printStackTrace();
				}
				
				page += "</table></font></body></html>";
				uiHandler.post(UiHandler.SHOW_RESULT, page);
			}
		});
		t.start();
	}
	
	/**
	 * Lists every address the resolver returns for the typed name, numbered from 0. A literal IP
	 * resolves to itself, and an unknown name ends in "request failed".
	 */
	public void resolveAddress() {
		
		Thread t = new Thread(new Runnable() {
			
			public void run() {
				
				String page = "<html><head>" + pageStyle + "</head><body><font>";
				String domain = targetInput.getText().toString();

				try {		    	
					StringBuilder sb = new StringBuilder();
					
					InetAddress[] all = InetAddress.getAllByName(domain);
					sb.append("Name: " + domain + "<br />");
					for (int i = 0; i < all.length; i++) {
						sb.append("Address " + i + ": " + all[i].getHostAddress() + "<br />");
					}
					
					page += sb.toString(); 
				} catch (Exception e) {
                    e.printStackTrace();
                    page += "request failed";
				}
				
				page += "</font></body></html>";
				uiHandler.post(UiHandler.SHOW_RESULT, page);
			}
		});
		t.start();
	}	
	
	/**
	 * Runs the system ping binary for four echo requests and shows its whole output.
	 */
	public void ping() {
		
		Thread t = new Thread(new Runnable() {
			
			public void run() {
				
				String page = "<html><head>" + pageStyle + "</head><body><font>";
				String address = targetInput.getText().toString();

				try {		    	
					ProcessBuilder pb = null;
					// Any colon marks the target as IPv6 and selects ping6; names and dotted IPv4
					// use ping.
					boolean ipv6 = address.contains(":");
					if (ipv6) {
						pb = new ProcessBuilder().command("/system/bin/ping6", "-c", "4", address).redirectErrorStream(true);
					} else {
						pb = new ProcessBuilder().command("/system/bin/ping", "-c", "4", address).redirectErrorStream(true);
					}
			    	
			    	Process p = pb.start();

			    	InputStream in = p.getInputStream();
			    	InputStream err = p.getErrorStream();

			    	// The output is read only after the process exits.
			    	p.waitFor();

			    	// Stdout and stderr fill one 256 KiB buffer in turn. Once it is full, the
			    	// requested length is 0, read returns 0 and the loop stops, so longer output
			    	// is cut off.
			    	int len = 256 << 10;
			    	byte[] r = new byte[len];
			    	int total = 0;
			    	while (true) {
			    		int nread = in.read(r, total, len - total);
			    		if (nread <= 0)
			    			break;
			    		total += nread;
			    	}
			    	while (true) {
			    		int nread = err.read(r, total, len - total);
			    		if (nread <= 0)
			    			break;
			    		total += nread;
			    	}
			    	byte[] rr = new byte[total];
			    	System.arraycopy(r, 0, rr, 0, total);
			    	// Decoded with the platform default charset, with newlines turned into HTML
			    	// line breaks.
			    	String output = new String(rr);
			    	if (ipv6) {
			    		page += "ping6 " + address + "<br /><br />";
			    	} else {
			    		page += "ping " + address + "<br /><br />";
			    	}
			    	page += output.replace("\n", "<br />");			    	

			    	p.destroy();			    	
				
				} catch (Exception e) {
                    e.printStackTrace();
				}
				
				page += "</font></body></html>";
				uiHandler.post(UiHandler.SHOW_RESULT, page);
			}
		});
		t.start();
	}	

	/**
	 * Tries several public-IP sources in order, going to the next only while the current value is
	 * not a dotted IPv4 address. It then shows the public address and the DHCP-assigned local
	 * address.
	 */
	public void getPublicIp() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				String page = "<html><head>" + pageStyle + "</head><body><font>";

				try {
					String ip = null;
					String localIp = null;
					String text = null;					
					
					if (NetUtils.isChinaRegion(activity, false)) {
						text = NetUtils.fetchTextWithCharset( "http://203.0.113.10/ip/ip.php", "GBK");
					} else {
						text = NetUtils.fetchText( "http://203.0.113.10/ip/geoip.php");
					}
					if (text != null && text.contains("<br")) {
						ip = text.substring(0, text.indexOf("<br"));
					}
					
					if (ip == null || !ipv4Pattern.matcher(ip.trim()).matches()) {
						// The first service's page gave no address, so it is not shown either.
						text = null;
						ip = NetUtils.fetchText("http://icanhazip.com/");
					}
					if (ip == null || !ipv4Pattern.matcher(ip.trim()).matches()) {
						String response = NetUtils.fetchText("http://ip2country.sourceforge.net/ip2c.php?format=JSON");
						if (response != null) {
							// The address is taken from the "ip" field of the JSON reply; invalid
							// JSON throws into the outer catch, which leaves the page without a
							// result line.
							JSONObject json = new JSONObject(response);
							ip = json.getString("ip");
						}
					}
					if (ip == null || !ipv4Pattern.matcher(ip.trim()).matches()) {
						ip = NetUtils.fetchText("http://www.app-vendor.example/android/ip.php");
					}
					if (ip == null || !ipv4Pattern.matcher(ip.trim()).matches()) {
						ip = NetUtils.fetchText("http://203.0.113.20/getpublicip.php");
					}
					
					if (ip != null && ipv4Pattern.matcher(ip.trim()).matches()) {
						if (NetUtils.isChinaRegion(activity, false)) {
							page += "外网IP: ";	
						} else {
							page += "Your public IP is: ";
						}
						// When the first service succeeded, its whole reply is shown (address plus
						// any extra lines); otherwise only the bare address from the fallback is
						// shown.
						if (text != null && text.length() > 0) {
							page += text.trim() + "<br />";							
						} else {
							page += ip.trim() + "<br />";
						}

						if (NetUtils.isChinaRegion(activity, false)) {
							page += "<br />内网IP: ";	
						} else {
							page += "<br />Your local IP is: ";
						}
						
						DhcpInfo info = Manager.getDhcp();
						// The DHCP int uses the same byte order as the Wi-Fi address, so Formatter
						// prints it in dotted form.
						localIp = Formatter.formatIpAddress(info.ipAddress);
						page += localIp;
						
						page += "<br /><br />";
					} else {
						page += "request failed";
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				page += "</font></body></html>";
				uiHandler.post(UiHandler.SHOW_RESULT, page);
			}
		});
		t.start();
	}

	/**
	 * Sends a wake-on-LAN magic packet for the typed MAC as a UDP datagram to port 9 on the subnet
	 * broadcast address.
	 */
	public void wakeOnLan() {

		Thread t = new Thread(new Runnable() {
			public void run() {
				String page = "<html><head>" + pageStyle + "</head><body><font><table>";
				String mac = targetInput.getText().toString().trim();
				if (MacValidator.isValidMac(mac)) {
					try {					
						DhcpInfo dhcpInfo = Manager.getDhcp();
						int ip = dhcpInfo.ipAddress;
						String preferredIP = Formatter.formatIpAddress(ip | 0xFF << 24);
						
						// Each colon-separated hex pair becomes one byte, so a normal MAC gives
						// count = 6.
						StringTokenizer st = new StringTokenizer(mac, ":");
						int count = st.countTokens();
						byte[] macBytes = new byte[count];
						for (int i = 0; i < count; i++) {
							macBytes[i] = (byte) Integer.parseInt(st.nextToken(), 16);
						}
						// Magic packet: six 0xff bytes followed by the MAC address repeated 16 times
						byte[] bytes = new byte[6 + count * 16];

						for (int i = 0; i < 6; i++) {
							bytes[i] = (byte) 0xff;
						}
						// With count = 6 the packet is 6 + 96 = 102 bytes, and the MAC is copied
						// at offsets 6, 12, ..., 96.
						for (int i = 6; i < bytes.length; i += count) {
							System.arraycopy(macBytes, 0, bytes, i, count);
						}

						InetAddress address = InetAddress.getByName(preferredIP);
						DatagramPacket packet = new DatagramPacket(bytes, bytes.length,
								address, 9);
						DatagramSocket socket = new DatagramSocket();
						socket.send(packet);
						socket.close();

						page += "Wake-on-Lan magic packet sent to " + mac + " via " + preferredIP;
					} catch (Exception e) {
						e.printStackTrace();
						page += "Send Wake-on-Lan packet failed";
					}
				} else {
					// On invalid input the page becomes the message string alone, and the closing
					// tags below are appended to it.
					page = activity.getString(R.string.invalid_mac_address); 
				}

				page += "</table></font></body></html>";
				uiHandler.post(UiHandler.SHOW_RESULT, page);
			}
		});
		t.start();
	}	
	
	public void whoisLookup() {

		Thread t = new Thread(new Runnable() {

			// Sends one WHOIS query line ending in CRLF to TCP port 43 and reads the reply until
			// the server closes or 256 KiB is read. It waits 5 s to connect and 10 s per read. Any
			// failure is logged and returns an empty string, which run treats as a failed request.
			public String query(String domain, String serverName) {
				String result = "";
				try {
					InetAddress server = InetAddress.getByName(serverName);

					Socket socket = new Socket();
					SocketAddress socketAddress = new InetSocketAddress(server, 43);
					socket.connect(socketAddress, 5000);
					socket.setSoTimeout(10000);
					socket.setTcpNoDelay(true);
					socket.setReuseAddress(true);
					OutputStreamWriter out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
					InputStream in = new BufferedInputStream(socket.getInputStream());

					out.write(domain + "\r\n");
					out.flush();

					int len = 256 << 10;
					byte[] r = new byte[len];
					int total = 0;
					while (true) {
						int nread = in.read(r, total, len - total);
						if (nread <= 0)
							break;
						total += nread;
					}
					byte[] rr = new byte[total];
					System.arraycopy(r, 0, rr, 0, total);
					result = new String(rr, "UTF-8").trim();
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			public void run() {

				// Suffixes paired by position with the entries of SERVERS below; the two lists
				// must stay the same length and order, or domains are sent to the wrong server.
				final String TLDS = "ac|.ae|.aero|.af|.ag|.al|.am|.as|.asia|.at|.au|.ax|.az|.ba|.be|.bg|.bi|"+
					".biz|.bj|.br|.br.com|.bt|.by|.bz|.ca|.cat|.cc|.cd|.ch|.ck|.cl|.cn|.cn.com|.co|.co.nl|"+
					".com|.coop|.cx|.cy|.cz|.de|.dk|.dm|.dz|.edu|.ee|.eg|.es|.eu|.eu.com|"+
					".fi|.fo|.fr|.gb|.gb.com|.gb.net|.qc.com|.ge|.gl|.gm|.gov|.gr|.gs|"+
					".hk|.hm|.hn|.hr|.hu|.hu.com|.id|.ie|.il|.in|.info|.int|.io|.iq|.ir|.is|.it|"+
					".je|.jobs|.jp|.ke|.kg|.kr|.la|.li|.lt|.lu|.lv|.ly|.ma|.mc|.md|.me|.mil|.mk|.mobi|"+
					".ms|.mt|.mu|.mx|.my|.name|.net|.nf|.ng|.nl|.no|.no.com|.nu|"+
					".nz|.org|.pl|.pr|.pro|.pt|.pw|.ro|.ru|.sa|.sa.com|.sb|.sc|.se|.se.com|.se.net|.sg|"+
					".sh|.si|.sk|.sm|.st|.so|.su|.tc|.tel|.tf|.th|.tj|.tk|.tl|.tm|.tn|.to|"+
					".tp|.tr|.travel|.tw|.tv|.tz|.ua|.uk|.uk.com|.uk.net|.ac.uk|.gov.uk|"+
					".us|.us.com|.uy|.uy.com|.uz|.va|.vc|.ve|.vg|.ws|.xxx|.yu|.za.com";
					
				final String SERVERS = "whois.nic.ac|whois.aeda.net.ae|whois.aero|whois.nic.af|whois.nic.ag|"+
					"whois.ripe.net|whois.amnic.net|whois.nic.as|whois.nic.asia|whois.nic.at|"+
					"whois.aunic.net|whois.ax|whois.ripe.net|whois.ripe.net|whois.dns.be|"+
					"whois.register.bg|whois.nic.bi|whois.neulevel.biz|www.nic.bj|whois.nic.br|"+
					"whois.centralnic.com|whois.netnames.net|whois.cctld.by|whois.belizenic.bz|"+	
					"whois.cira.ca|whois.cat|whois.nic.cc|whois.nic.cd|whois.nic.ch|whois.nic.ck|"+
					"whois.nic.cl|whois.cnnic.net.cn|whois.centralnic.com|whois.nic.co|whois.co.nl|"+
					"whois.verisign-grs.com|whois.nic.coop|whois.nic.cx|whois.ripe.net|whois.nic.cz|"+
					"whois.denic.de|whois.dk-hostmaster.dk|whois.nic.cx|whois.nic.dz|"+
					"whois.educause.net|whois.tld.ee|whois.ripe.net|whois.nic.es|"+
					"whois.eu|whois.centralnic.com|whois.ficora.fi|whois.nic.fo|whois.nic.fr|"+
					"whois.ripe.net|whois.centralnic.com|whois.centralnic.com|whois.centralnic.com|"+
					"whois.ripe.net|whois.nic.gl|whois.ripe.net|whois.nic.gov|whois.ripe.net|"+
					"whois.nic.gs|whois.hknic.net.hk|whois.registry.hm|whois2.afilias-grs.net|whois.dns.hr|"+
					"whois.nic.hu|whois.centralnic.com|whois.pandi.or.id|whois.domainregistry.ie|"+
					"whois.isoc.org.il|whois.inregistry.net|whois.afilias.info|whois.isi.edu|"+
					"whois.nic.io|vrx.net|whois.nic.ir|whois.isnic.is|whois.nic.it|whois.je|"+
					"jobswhois.verisign-grs.com|whois.jprs.jp|whois.kenic.or.ke|whois.domain.kg|"+
					"whois.nic.or.kr|whois2.afilias-grs.net|whois.nic.li|whois.domreg.lt|"+
					"whois.restena.lu|whois.nic.lv|whois.lydomains.com|whois.iam.net.ma|whois.ripe.net|"+
					"whois.nic.md|whois.nic.me|whois.nic.mil|whois.ripe.net|whois.dotmobiregistry.net|"+
					"whois.nic.ms|whois.ripe.net|whois.nic.mu|whois.nic.mx|whois.mynic.net.my|"+
					"whois.nic.name|whois.verisign-grs.com|whois.nic.cx|whois.nic.net.ng|"+
					"whois.domain-registry.nl|whois.norid.no|whois.centralnic.com|whois.nic.nu|"+
					"whois.srs.net.nz|whois.pir.org|whois.dns.pl|whois.nic.pr|whois.registrypro.pro|"+
					"whois.dns.pt|whois.nic.pw|whois.rotld.ro|whois.tcinet.ru|saudinic.net.sa|"+
					"whois.centralnic.com|whois.nic.net.sb|whois2.afilias-grs.net|whois.nic-se.se|"+
					"whois.centralnic.com|whois.centralnic.com|whois.nic.net.sg|whois.nic.sh|"+
					"whois.arnes.si|whois.sk-nic.sk|whois.nic.sm|whois.nic.st|whois.nic.so|"+	
					"whois.tcinet.ru|whois.adamsnames.tc|whois.nic.tel|whois.nic.tf|whois.thnic.net|"+
					"whois.nic.tj|whois.nic.tk|whois.domains.tl|whois.nic.tm|whois.ati.tn|whois.tonic.to|"+
					"whois.domains.tl|whois.nic.tr|whois.nic.travel|whois.twnic.net.tw|whois.nic.tv|"+	
					"whois.tznic.or.tz|whois.ua|whois.nic.uk|whois.centralnic.com|whois.centralnic.com|"+
					"whois.ja.net|whois.ja.net|whois.nic.us|whois.centralnic.com|nic.uy|"+
					"whois.centralnic.com|whois.cctld.uz|whois.ripe.net|whois2.afilias-grs.net|"+
					"whois.nic.ve|whois.adamsnames.tc|whois.website.ws|whois.nic.xxx|whois.ripe.net|whois.centralnic.com";
				
				// Splitting on "|" gives parallel arrays, so tlds[i] is served by servers[i].
				String[] tlds = TLDS.split("\\|");
				String[] servers = SERVERS.split("\\|");
				
				String page = "<html><head>" + pageStyle + "</head><body><font>";
				String domain = targetInput.getText().toString();

				try {		    	
					// Used when no suffix matches.
					String server = "whois.verisign-grs.com";
					String result = "";
					
					// The server is chosen by the input as typed, before "www." is stripped. The
					// longest matching suffix wins, so ".ac.uk" goes before ".uk".
					int matched = 0;
					for (int i = 0; i < tlds.length; ++i) {
						if (domain.endsWith(tlds[i]) && tlds[i].length() > matched) {
							server = servers[i];
							matched = tlds[i].length();
						}
					}
					
					if (domain.startsWith("www.")) {
						domain = domain.substring(4);
					} 
					
					// This server takes "=" before the name to return full records. If that
					// produces a no-match reply, the bare name is queried again.
					if (server.equals("whois.verisign-grs.com")) {
						result = query("=" + domain, server);
						if (result.contains("No match for =")) {
							result = query(domain, server);
						}
					} else {
						// Some registries need extra options or a suffix on the query line to
						// return readable output; these are added only when both the domain ending
						// and the chosen server match.
						if (domain.endsWith(".jp") && 
								(server.equals("whois.nic.ad.jp") || server.equals("whois.jprs.jp"))) {
							domain += "/e";
						} else if (domain.endsWith(".de") && server.equals("whois.denic.de")) {
							domain = "-T dn,ace -C UTF-8 " + domain;
						} else if (domain.endsWith(".dk") && server.equals("whois.dk-hostmaster.dk")) {
							domain = "--charset=utf-8 --show-handles " + domain;
						}

						result = query(domain, server);
					}
					
					// A thin registry reply names the registrar's server on a "Whois Server:" line
					// after the uppercased domain line. The 14 characters skipped are "Whois
					// Server: ", and the rest of that line becomes the server for a second query,
					// whose reply replaces the first.
					String crossRef = "Domain Name: " +
							domain.toUpperCase() + "\n";
					int i = result.indexOf(crossRef);
					if (i > 0) {
						int j = result.indexOf("Whois Server:", i + crossRef.length());
						if (j > 0) {
							server = result.substring(j + 14, result.indexOf("\n", j));
							result = query(domain, server);
						}
					}					
					result = result.trim();
					if (result.length() <= 0) {
						result = "request failed";
					}
					
					// The reply is HTML-escaped before line breaks are added, so angle brackets
					// and ampersands in registry text appear as characters rather than markup.
					page += TextUtils.htmlEncode(result).replace("\n", "<br />");
				} catch (Exception e) {
                    e.printStackTrace();
				}
				
				page += "</font></body></html>";
				uiHandler.post(UiHandler.SHOW_RESULT, page);
			}
		});
		t.start();

	}	
	
	@SuppressLint("HandlerLeak") 
	public static class UiHandler extends Handler {
		public static final int SHOW_RESULT = 1;
		public static final int SHOW_PROGRESS = 11;
		public static final int PROGRESS_MOVE_TO = 12;
		
		/**
		 * Queues a message at the back of the queue, so results posted by a fast tool still follow
		 * the SHOW_PROGRESS that the button put at the front.
		 */
		public void post(int what, Object obj) {
			Message m = new Message();
			m.what = what;
			m.obj = obj;
			sendMessage(m);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case SHOW_RESULT:
					String page = (String)msg.obj;
					resultView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
					setControlsEnabled(true);
					break;
				case SHOW_PROGRESS:
					pageLoaded = false;
					// True selects progressi.html (every tool except the LAN scan); false selects
					// progress.html, the page that the scan's moveTo calls update.
					if ((boolean)msg.obj) {
						resultView.loadUrl("file:///android_asset/progressi.html");
					} else {
						resultView.loadUrl("file:///android_asset/progress.html");
					}
					break;
				case PROGRESS_MOVE_TO:
					if (pageLoaded) {
						resultView.loadUrl((String) msg.obj);
					}
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Dropdown adapter over a most-recent-first history list, stored with Java serialization in a
	 * private app file named by historyKey. visibleItems is the filtered view, and one extra row
	 * at the end holds the clear-history button.
	 */
	public class HistoryAdapter extends ArrayAdapter {
		
	    public Context context;
	    public int itemLayoutId;
	    public String historyKey;
	    /**
	     * Starts as the same list object as history; the filter later replaces it with a separate
	     * list of matches.
	     */
	    public ArrayList visibleItems = null;
	    public ArrayList history = null;
	    public HistoryFilter filter;
	    
	    /**
	     * Set when a history row is clicked, so the filter run caused by setText returns no
	     * matches and the dropdown closes.
	     */
	    public boolean skipNextFilter = false;
	    public boolean isDnsHistory = false;	    

		public HistoryAdapter(Context context, int textViewResourceId, String historyKey) {
			super(context, textViewResourceId);
			
			this.context = context;
			this.itemLayoutId = textViewResourceId;
			this.historyKey = historyKey;
			history = new ArrayList();
			
			// A missing or unreadable file leaves the empty list, so a new key starts with no
			// history.
			try {
				ObjectInputStream in = new ObjectInputStream(
						context.openFileInput(historyKey));
				history = (ArrayList) in.readObject();					
				in.close();						
			} catch (Exception e) {
			}

			visibleItems = history;
			if (historyKey.equals("network_tools_dns")) {
				isDnsHistory = true;
			}
		}
		
		/**
		 * Moves a trimmed, non-empty entry to the front and removes older copies, then rewrites
		 * the file. A null or blank argument only rewrites the file, which is how callers persist
		 * deletions. The size check runs before the insert, so the list holds at most 101 entries:
		 * 101 shrinks to 100, and the insert brings it back to 101.
		 */
		public void addEntry(String addr) {			
			if (addr != null) {
				addr = addr.trim();
				if (addr.length() > 0) {
					if (history == null)
						return;
					for (int i = history.size() - 1; i >= 0; --i) {
						if (history.get(i).equals(addr)) {
							history.remove(i);
						}
					}
					if (history.size() > 100) {
						history.remove(history.size() - 1);
					}
					history.add(0, addr);
				}
			}

			try {
				ObjectOutputStream out = new ObjectOutputStream(
						context.openFileOutput(historyKey,  Context.MODE_PRIVATE));					
				out.writeObject(history);
				out.close();					
			} catch (Exception e) {
				e.printStackTrace();
			}				
		}
		
		@Override
		public void add(Object obj) {
			addEntry((String)obj);
		}
		
		@Override
		public String getItem(int position) {
			if (position < 0 || position >= visibleItems.size()) {
				return null;
			}
			return (String) visibleItems.get(position);
		}
		
		@Override
		public int getCount() {
			return history.size() > 0 ? visibleItems.size() + 1 : 0;
		}
		
		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new HistoryFilter();
			}
			return filter;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.history_item, parent, false);
			}

			final boolean validItem = getItem(position) != null;
			if (validItem) {
				final TextView textView = (TextView) v
						.findViewById(R.id.history_item_text);
				textView.setText((CharSequence) visibleItems.get(position));
				textView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						String text = ((TextView)view).getText().toString();
						AutoCompleteTextView input = targetInput;
						// The DNS server adapter writes into the server field; every other adapter
						// writes into the target field.
						if (isDnsHistory) {
							input = serverInput;
						}
						input.setText(text);
						input.setSelection(text.length(), text.length());
						skipNextFilter = true;
					}
				});
			}


			Button button = (Button) v.findViewById(R.id.history_item_delete);
			if (validItem) {
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						// The row's text is read from the sibling text view in the same parent
						// layout, so the button acts on whatever entry the recycled row shows now.
						String text = ((TextView)((RelativeLayout)view.getParent())
							.findViewById(R.id.history_item_text)).getText().toString();
						
						for (int i = 0; i < history.size(); ++i) {
							if (text.equals(history.get(i))) {
								history.remove(i);
								// Persists the removal; a null entry changes nothing else.
								addEntry(null);
								break;
							}
						}
						
						for (int i = 0; i < visibleItems.size(); ++i) {
							if (text.equals(visibleItems.get(i))) {
								visibleItems.remove(i);
								notifyDataSetChanged();
								break;
							}
						}
					}
				});
			} else {
				button = (Button) v.findViewById(R.id.history_clear_button);
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						
						// The confirmation names the tool at selectedTool, the tool whose history
						// is shown.
						NetUtils.createDialogBuilder(context)
								.setMessage(String.format(
										context.getString(R.string.clear_history_confirm),
										toolSpinner.getAdapter().getItem(selectedTool)))
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												history.clear();
												addEntry(null);	
												visibleItems.clear();
												notifyDataSetChanged();
											}
										}).setNegativeButton(R.string.cancel, null)
								.show();
					}
				});
			}
			v.findViewById(R.id.history_item_delete).setVisibility(
					validItem ? View.VISIBLE : View.GONE);
			v.findViewById(R.id.history_item_text).setVisibility(
					validItem ? View.VISIBLE : View.GONE);
			v.findViewById(R.id.history_clear_button).setVisibility(
					validItem ? View.GONE : View.VISIBLE);

			return v;
		}
		
		public class HistoryFilter extends Filter {

			/**
			 * Matches history items that contain the typed text anywhere, with the typed text
			 * lowercased and the items unchanged. If the only match equals the typed text exactly,
			 * the list is emptied so no dropdown covers a finished entry. For example, typing
			 * "goo" with history ["google.com"] shows it, but typing "google.com" shows nothing.
			 */
			@Override
			public FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList matches = new ArrayList();

				if (!skipNextFilter) {
					
					if (constraint == null || constraint.length() == 0) {
						// Empty input returns the whole history, so clearing the field lists every
						// entry.
						results.values = history;						
						results.count = visibleItems.size();						
						return results;
					} else {					
						String prefix = constraint.toString().toLowerCase();
						for (String item : (ArrayList<String>) history) {
							if (item.contains(prefix)) {
								matches.add(item);
							}
						}						
						if (matches.size() == 1 && prefix.equals(matches.get(0))) {
							matches.clear();
						}
					}
				} else {
					skipNextFilter = false;
				}
				
				results.values = matches;
				results.count = matches.size();

				return results;
			}

			@Override
			public void publishResults(CharSequence constraint,
					FilterResults results) {

				visibleItems = (ArrayList) results.values;
				// Zero results invalidate the data set, which closes the dropdown instead of
				// showing only the clear row.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}

	}	
}
