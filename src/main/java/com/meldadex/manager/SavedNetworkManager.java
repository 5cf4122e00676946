/*
 * Shows the saved Wi-Fi configurations as one reorderable list split by two separator rows: a
 * header at index 0, then the prioritized networks, then a second separator, then the networks
 * with no priority. populateList builds WifiEntry rows from Manager's configured and visible
 * networks and sorts them. A tap or a drag moves a row, and applyPriorities then rewrites every
 * priority from list position on a worker thread. The worker writes priorities to the system below
 * Android M, or to AppState.priorityMap from M on, and then sends message 0 to the static handler,
 * which rebuilds the list on the main thread. networks and separatorIndex are shared by all of
 * these steps.
 */
package com.meldadex.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import app.support.AppState;
import support.NetUtils;
import app.support.WifiEntry;
import app.support.WifiListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class SavedNetworkManager extends BaseActivity implements DragListView.OnDropListener {

	public Context context;
    public WifiManager wifiManager;
    public ProgressDialog progressDialog;
	/**
	 * Index in networks of the second separator row; because the header sits at index 0, rows 1 to
	 * separatorIndex - 1 are the prioritized networks.
	 */
	public int separatorIndex;
	/**
	 * Raw list of WifiEntry rows, including both separator rows; the adapter is built on this same
	 * list.
	 */
	public ArrayList networks;
	public WifiListAdapter adapter;
	public DragListView listView;
	/**
	 * Set true by the worker when the connected network's priority changes and never cleared here;
	 * onBackPressed hands it to the caller.
	 */
	public boolean currentConnectedModified = false;
	/**
	 * Row last tapped, kept in a field so the dialog callback can move it.
	 */
	public WifiEntry selectedNetwork;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		context = this;
		
		// applyPriorities later calls save on this object, so it must exist before any reorder.
		if (Manager.connectionHistory == null) {
			Manager.connectionHistory = new AppState(this);
		}
		
        // The no-argument Handler binds to the main thread's looper, and replacing the static
        // field makes the worker's message reach this newest instance.
        handler = new RefreshHandler();

		// Set before super.onCreate and setContentView so the inflated views take the theme.
		setTheme(Manager.themeId);

		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.saved_networks);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (DragListView) findViewById(R.id.savedNetworkList);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView adv, View view, int position, long id) {

				selectedNetwork = (WifiEntry) networks.get(position);
				// Separator rows are not networks and offer no action.
				if (selectedNetwork.separator) {
					return;
				}

				// A single option: the addPriority label when priority is 0, otherwise
				// removePriority; both run the same move below.
				String[] options = {context.getString(R.string.removePriority)};
				if (selectedNetwork.priority == 0) {
					options[0] = context.getString(R.string.addPriority);
				}

				NetUtils.createDialogBuilder(context)
						.setTitle(selectedNetwork.title)
                        .setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								if (which == 0) {
									try {
                                        // Example with [header, A, B, sep, C, D] and
                                        // separatorIndex 3: tapping C gives [header, A, B, C, sep,
                                        // D], so C joins the end of the prioritized group; tapping
                                        // A shifts the separator to 2 on removal, then gives
                                        // [header, B, sep, A, C, D], so A leads the unprioritized
                                        // group.
                                        networks.remove(selectedNetwork);
										networks.add(separatorIndex, selectedNetwork);
										applyPriorities();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
		});

		this.wifiManager = NetUtils.getWifiManager(this);

        refreshNetworks();
	}

    /**
     * Receives message 0 once priorities are written. It then rebuilds the list and closes the
     * progress dialog on the thread that created it in onCreate. An instance made again while the
     * worker ran has no dialog of its own.
     */
    public class RefreshHandler extends Handler {

        /**
         * Codes other than 0 are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                reloadNetworks(SavedNetworkManager.this);
                if (getProgressDialog(SavedNetworkManager.this) != null) {
                    getProgressDialog(SavedNetworkManager.this).dismiss();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // A dialog still showing would outlive its window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Static so the worker thread can post to whichever instance onCreate made last.
     */
    public static Handler handler;

    public static WifiManager getWifiManager(SavedNetworkManager activity) {
        return activity.wifiManager;
    }

    public static void reloadNetworks(SavedNetworkManager activity) {
        activity.refreshNetworks();
    }

    public static ProgressDialog getProgressDialog(SavedNetworkManager activity) {
        return activity.progressDialog;
    }

    /**
     * Any exception while building the list is printed and not rethrown.
     */
    public final void refreshNetworks() {
        try {
            populateList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void populateList() {

		// Only the ids of visible networks are used, to mark each saved network that is currently
		// out of range; the copy is shallow.
		final ArrayList<WifiEntry> visibleNetworks = (ArrayList<WifiEntry>) Manager.visibleNetworks.clone();
		
		HashSet<String> visibleNetworkIds = new HashSet<String>();
		for (WifiEntry visibleNetwork : visibleNetworks) {
			visibleNetworkIds.add(visibleNetwork.id);
		}

		List<WifiConfiguration> configuredNetworks = Manager.getConfiguredNetworks();
		
		networks = new ArrayList<>();
		
		// With no configurations, the list ends up holding only the header and the separator.
		if (configuredNetworks != null) {
			for (WifiConfiguration network : configuredNetworks) {

				WifiEntry entry = new WifiEntry();
				
				entry.title = network.SSID;
				entry.ssid = network.SSID;
				entry.id = network.SSID;				
				entry.resolve();
				
				// The key joins SSID, security and, when present, the lowercased BSSID with
				// newlines; it is the lookup key in AppState.priorityMap.
				entry.key = network.SSID;
				entry.security = WifiEntry.securityOf(network);
				entry.key += "\n" + entry.security;

                // BSSIDs of three characters or fewer are left out of both bssid and key.
                if (network.BSSID != null && network.BSSID.length() > 3) {
                    entry.bssid = network.BSSID.toLowerCase();
                    entry.key += "\n" + entry.bssid;
                }
				
				entry.frequency = 2407.0;
				entry.networkId = network.networkId;
				entry.priority = network.priority;
				entry.notVisible = !visibleNetworkIds.contains(entry.id);
				entry.saved = true;

                // From Android M on, a priority this screen saved earlier in AppState.priorityMap
                // replaces the configuration's value.
                if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.M && AppState.priorityMap.containsKey(entry.key)) {
                    entry.priority = AppState.priorityMap.get(entry.key);
                }

                if (entry.key != null && entry.keyBytes == null) {
                    entry.keyBytes = AppState.encrypt(entry.key.getBytes());
                }

				entry.hash = AppState.hashOf(entry);
				
				networks.add(entry);
			}
		}

		// Higher priority sorts first, since data2 - data1 is negative when data1 is higher (5
		// against 2 gives -3); equal priorities put visible networks before out-of-range ones.
		// Collections.sort is stable, so otherwise equal rows keep configuration order.
		Collections.sort(networks, new Comparator<Object>() {

			private int compareEntries(WifiEntry data1, WifiEntry data2) {
				
				if (data1.priority == data2.priority) {

					if (data1.notVisible && data2.notVisible) {
						return 0;
					}
					
					if (data1.notVisible) {
						return 1;
					}
					else if (data2.notVisible) {
						return -1;
					}
					else {
						return 0;
					}
				}
				else {
					return data2.priority - data1.priority;
				}
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareEntries((WifiEntry) o1, (WifiEntry) o2);
			}
		});
		
		// The separator goes before the first network without a priority
		separatorIndex = -1;
		// Example: sorted priorities [3, 2, 0, 0] stop at i = 2, so separatorIndex is 3; the
		// separator goes in at 2, and adding the header at 0 shifts it to index 3. With no
		// priority at or below zero, size + 1 puts the separator last, again at separatorIndex
		// once the header is added.
		for (int i = 0; i < networks.size(); i++) {
			if (((WifiEntry) networks.get(i)).priority <= 0) {
				separatorIndex = i + 1;
				break;
			}
		}
		
		if (separatorIndex == -1) {
			separatorIndex = networks.size() + 1;
		}
		
		WifiEntry separator = new WifiEntry();
		separator.title = getResources().getString(R.string.noPriorityHeader);
		separator.separator = true;
        networks.add(separatorIndex - 1, separator);

        WifiEntry header = new WifiEntry();
		header.title = getResources().getString(R.string.priorityHeader);
		header.separator = true;
		networks.add(0, header);
		
		adapter = new WifiListAdapter(this, 0, networks, true);
        listView.setAdapter(adapter);
        // Drag results arrive in onDrop.
        listView.setDropListener(this);
    }

	public void applyPriorities() {

        // Shown on the calling main thread; RefreshHandler closes it when message 0 arrives.
        progressDialog = ProgressDialog.show(context, null, context.getString(R.string.applyingPriorities));

        Thread thread = new Thread(
                new Runnable() {

                    public void run() {

                        try {

                            int currentNetworkId = -1;
                            int currentNetworkPriority = -1;

                            // Reads the connected network's priority before any entry is rewritten
                            // below; if this fails, both values stay -1.
                            try {
                                currentNetworkId = Manager.getConnectionInfo().getNetworkId();
                                for (Object nx : networks) {
                                    WifiEntry entry = (WifiEntry) nx;
                                    if (entry.networkId == currentNetworkId) {
                                        currentNetworkPriority = entry.priority;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // Update separator index
                            for (int i = 1; i < networks.size(); i++) {
                                // The list was changed before this runs, so the separator is found
                                // again by scanning from index 1, past the header.
                                if (((WifiEntry) networks.get(i)).separator) {
                                    separatorIndex = i;
                                    break;
                                }
                            }

                            LinkedHashMap<String, Integer> priorityMap = new LinkedHashMap<>();

                            // One config object is reused, with only networkId and priority set
                            // for each row.
                            WifiConfiguration config = new WifiConfiguration();

                            // Priorities count down from the top: with separatorIndex 4, rows 1, 2
                            // and 3 get 3, 2 and 1, so the top row ranks highest and every
                            // prioritized row gets at least 1.
                            for (int i = 1; i < separatorIndex; i++) {
                                WifiEntry entry = (WifiEntry) networks.get(i);
                                config.networkId = entry.networkId;
                                config.priority = separatorIndex - i;
                                entry.priority = config.priority;

                                // From Android M on, priorities go into the map by entry key
                                // instead of updating the system configuration.
                                if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.M) {
                                    priorityMap.put(entry.key, entry.priority);
                                }
                                else {
                                    SavedNetworkManager.getWifiManager(SavedNetworkManager.this).updateNetwork(config);
                                }

                                if (entry.networkId == currentNetworkId) {
                                    if (entry.priority != currentNetworkPriority) {
                                        currentConnectedModified = true;
                                    }
                                }
                            }

                            // Every row after the separator gets priority 0.
                            for (int i = separatorIndex + 1; i < networks.size(); i++) {

                                WifiEntry entry = (WifiEntry) networks.get(i);

                                config.networkId = entry.networkId;
                                config.priority = 0;
                                entry.priority = 0;

                                if (NetUtils.getSdkVersion() >= Build.VERSION_CODES.M) {
                                    priorityMap.put(entry.key, entry.priority);
                                }
                                else {
                                    SavedNetworkManager.getWifiManager(SavedNetworkManager.this).updateNetwork(config);
                                }

                                if (entry.networkId == currentNetworkId) {
                                    if (entry.priority != currentNetworkPriority) {
                                        currentConnectedModified = true;
                                    }
                                }
                            }

                            // The new map replaces the old one wholesale; below Android M it stays
                            // empty.
                            AppState.priorityMap = priorityMap;
                            Manager.connectionHistory.save();
                            NetUtils.saveWifiConfigAsync();

                            // Sent only after saving; the handler then rebuilds the list and
                            // closes the dialog on the main thread.
                            SavedNetworkManager.handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        thread.start();
    }

    /**
     * Positions are list indexes from before the move.
     */
    @Override
    public void onDrop(int from, int to) {

        WifiEntry item = (WifiEntry) networks.get(from);

        // With both positions in the unprioritized part every priority stays 0, so the move is
        // skipped.
        if (from > separatorIndex && to > separatorIndex) {
            return;
        }

        // Keeps the header at index 0.
        if (to <= 0) {
            to = 1;
        }

        // Example: dropping C from 4 to 2 in [header, A, B, sep, C] gives [header, A, C, B, sep],
        // and applyPriorities then gives A 3, C 2 and B 1. A dragged separator moves too, and the
        // worker finds it at its new place.
        networks.remove(from);
        networks.add(to, item);

        applyPriorities();
    }

    @Override
    public void onBackPressed() {

        // Returns the flag to the calling activity under the extra CURRENT_CONNECTED_MODIFIED.
        Intent result = new Intent();
        result.putExtra("CURRENT_CONNECTED_MODIFIED", currentConnectedModified);
        setResult(RESULT_OK, result);
        finish();
    }

}
