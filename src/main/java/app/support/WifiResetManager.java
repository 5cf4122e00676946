/*
 * Resets the device's wifi state after up to three confirmation dialogs. configureAndConfirm
 * stores the options in static fields and opens showConfirmDialog, then confirmReset, then
 * checkAndReset; checkAndReset starts startAirplaneReset, adding an extra dialog first in debug
 * mode. startAirplaneReset shows a progress dialog and runs the reset on a new thread. That thread
 * cuts wifi, deletes wifi and DHCP files, optionally removes every saved network, then turns wifi
 * back on. It reports each step to ResetHandler as a numeric code, and the handler updates the
 * dialog text and shows the final alert. enableAllNetworks and disableAllNetworks are separate
 * bulk actions over the configured networks.
 */
package app.support;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.meldadex.manager.Manager;
import com.meldadex.manager.R;

import support.NetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class WifiResetManager {
	/**
	 * These static fields are shared by every instance and by ResetHandler; configureAndConfirm
	 * sets the option flags before each run.
	 */
	public static boolean debugMode;
	public static Context appContext;
	public static boolean keepWifiConfig;
	public static ProgressDialog progressDialog;
	public static boolean resetFailed;
	public static boolean showResult;
	public IntentFilter airplaneFilter;
	public BroadcastReceiver airplaneReceiver;
	public ResetHandler handler;
	/**
	 * Starts with zero permits, so acquire blocks the reset thread until airplaneReceiver releases
	 * one on an airplane-mode broadcast.
	 */
	public Semaphore resumeSemaphore;

	public WifiResetManager(Context ctx) {
		appContext = ctx;
	}

	/**
	 * Runs on the looper of the thread that creates it in startAirplaneReset, so the dialog is
	 * changed there and not on the reset thread. Codes 201 to 206 only change the dialog text; 207
	 * ends the run.
	 */
	public static class ResetHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// A message with what 0 is treated as failure, and only while showResult is set.
			if (msg.what != 0) {
				switch (msg.what) {
					case 201:
						updateProgressMessage(R.string.airplaneModeOnProgress);
						break;
					case 202:
						updateProgressMessage(R.string.deletingFilesProgress);
						break;
					case 203:
						updateProgressMessage(R.string.airplaneModeOffProgress);
						break;
					case 204:
						updateProgressMessage(R.string.wifiOnProgress);
						break;
					case 205:
						updateProgressMessage(R.string.wifiOffProgress);
						break;
					case 206:
						updateProgressMessage(R.string.removingNetworksProgress);
						break;
					case 207:
						dismissDialog();
						progressDialog = null;
						// The dialog field is nulled after dismissal so any later progress code
						// becomes a no-op in updateProgressMessage.
						Manager.showResAlert(keepWifiConfig ? R.string.resetDoneKeepConfig : R.string.resetDone);
						Manager.refreshNetworks();
						Handler uiHandler = Manager.uiHandler;
						if (uiHandler != null) {
							uiHandler.sendEmptyMessage(14);
						}
						break;
					default:
						break;
				}
			} else if (showResult) {
				resetFailed = true;
				dismissDialog();
				progressDialog = null;
				Manager.showResAlert(R.string.resetFailed);
			}
		}

		public final void updateProgressMessage(int resId) {
			// Does nothing once the dialog has been cleared or when no context was given.
			if (progressDialog != null && appContext != null) {
				String msg = appContext.getResources().getString(resId);
				progressDialog.setMessage(msg);
			}
		}
	}

	/**
	 * Exceptions from dismiss are printed rather than thrown, so a dialog whose window is already
	 * gone doesn't stop the handler.
	 */
	public static void dismissDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disableAllNetworks() {
		try {
			WifiManager wm = NetUtils.getWifiManager(appContext);
			List configs = Manager.getConfiguredNetworks();

			for (Object config : configs) {
				WifiConfiguration cfg = (WifiConfiguration) config;
				try {
					// Negative ids are skipped. Afterwards the config is saved and the cached
					// network list is refreshed.
					if (cfg.networkId >= 0) {
						wm.disableNetwork(cfg.networkId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			NetUtils.saveWifiConfigAsync();
			Manager.refreshNetworks();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must be called on a thread with a looper, since the handler and progress dialog are created
	 * here; the slow work then runs on a new thread.
	 */
	public final void startAirplaneReset() {
		String title = appContext.getResources().getString(R.string.resetProgressTitle);
		String msg = appContext.getResources().getString(R.string.airplaneModeOnProgress);

		progressDialog = ProgressDialog.show(appContext, title, msg, true, false);
		handler = new ResetHandler();

		airplaneFilter = new IntentFilter();
		airplaneFilter.addAction("android.intent.action.AIRPLANE_MODE");

		airplaneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("android.intent.action.AIRPLANE_MODE".equals(intent.getAction())) {
					resumeSemaphore.release();
				}
			}
		};

		appContext.registerReceiver(airplaneReceiver, airplaneFilter);
		resumeSemaphore = new Semaphore(0, true);

		// This sleep swallows interruption, so a fixed wait just ends early and the sequence
		// carries on.
		Thread t = new Thread() {

			public final void sleep(int millis) {
				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void run() {
				boolean airplaneOn = false;
				WifiManager wm = NetUtils.getWifiManager(appContext);

				try {
					Settings.System.putString(appContext.getContentResolver(), "wifi_use_static_ip", "0");
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// Records whether airplane mode was already on, so the run neither waits for
					// nor later undoes a state it did not set.
					airplaneOn = Settings.System.getInt(appContext.getContentResolver(),
							"airplane_mode_on", 0) != 0;
				} catch (Exception e) {
					e.printStackTrace();
				}

				Intent airplaneIntent = new Intent("android.intent.action.AIRPLANE_MODE");

				// Before JELLY_BEAN_MR2, wifi is cut by writing the airplane-mode setting,
				// broadcasting it and waiting for the broadcast. On later versions wifi is simply
				// switched off and given 5 s to settle.
				if (NetUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					if (!airplaneOn) {
						handler.sendEmptyMessage(201);
						try {
							Settings.System.putInt(appContext.getContentResolver(),
									"airplane_mode_on", 1);
						} catch (Exception e) {
							e.printStackTrace();
						}

						airplaneIntent.putExtra("state", true);
						appContext.sendBroadcast(airplaneIntent);
						Manager.setWifiEnabled(false, true);
						sleep(10000);
						// Wait for the airplane mode broadcast
						try {
							// Blocks, after the fixed 10 s wait, until the receiver has seen the
							// airplane-mode broadcast.
							resumeSemaphore.acquire();
						} catch (InterruptedException ignored) {
						}
					}
				} else {
					handler.sendEmptyMessage(205);
					Manager.setWifiEnabled(false, true);
					sleep(5000);
				}

				// The first group of files is deleted on every run; the saved-network file and the
				// temp wifi folders are deleted only when keepWifiConfig is false.
				handler.sendEmptyMessage(202);
				deleteFile("/data/wifi/bcm_supp.conf");
				deleteFile("/data/misc/wifi/wpa_supplicant_bagscan.db");
				deleteFile("/data/misc/wifi/data/misc/wifi/entropy.bin");
				deleteFile("/data/misc/wifi/entropy.bin");
				deleteFile("/data/misc/dhcp/dhcp_list");
				deleteFile("/system/etc/wifi/WCNSS_qcom_cfg.ini");
				deleteFile("/data/.cid.info");
				deleteDirectory("/data/misc/dhcp/");

				if (!keepWifiConfig) {
					deleteFile("/data/misc/wifi/wpa_supplicant.conf");
					deleteDirectory("/data/temp/wifi/");
					deleteDirectory("/data/tmp/wifi/");
				}

				sleep(5000);
				if (!keepWifiConfig) {
					handler.sendEmptyMessage(204);
					Manager.setWifiEnabled(true, true);
					sleep(5000);

					int waitLoop = 0;
					// Polls at most 50 times at 100 ms, so this waits no more than about 5 s for
					// wifi to report enabled.
					while (!wm.isWifiEnabled() && waitLoop++ < 50) {
						sleep(100);
					}

					handler.sendEmptyMessage(206);

					// Wait for the network list, then remove every saved network; retry on failure
					int count = 0;
					// A null map means the list isn't loaded yet, and it is polled every 100 ms
					// while count runs from 0 to 300, about 30 s. A non-empty map gets one removal
					// pass and then the loop ends. If that pass throws, the config is saved and
					// the loop retries, with count capping those retries too. An empty map ends
					// the loop at once.
					while (true) {
						Manager.refreshNetworks();
						Map networks = Manager.networksByKey;
						if (networks == null) {
							sleep(100);
							if (count++ <= 300) {
								continue;
							}
						} else if (networks.size() != 0 && count++ <= 300) {
							try {
								// Works on a clone so that refreshes of the shared map can't
								// change the set being iterated.
								Set entrySet = ((LinkedHashMap) Manager.networksByKey.clone()).entrySet();
								ArrayList<Integer> networkIds = new ArrayList<>();

								for (Object element : entrySet) {
									Map.Entry entry = (Map.Entry) element;
									int networkId = ((WifiEntry) entry.getValue()).networkId;
									if (networkId >= 0) {
										networkIds.add(networkId);
									}
								}

								// Ids are removed in ascending order; all are non-negative here,
								// so the subtraction can't overflow.
								Collections.sort(networkIds, new Comparator<Integer>() {
									@Override
									public int compare(Integer a, Integer b) {
										return a - b;
									}
								});

								for (int i = 0; i < networkIds.size(); ++i) {
									try {
										wm.removeNetwork(networkIds.get(i));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								NetUtils.saveWifiConfigAsync();
								continue;
							}
						}
						break;
					}

					Manager.refreshNetworks();
					sleep(10000);

					handler.sendEmptyMessage(205);
					NetUtils.getWifiManager(appContext);
					Manager.setWifiEnabled(false, true);
					sleep(10000);
				}

				// Airplane mode is switched back off only on the older-SDK path, and only if this
				// run turned it on; the thread again waits for the broadcast.
				if (NetUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2 && !airplaneOn) {
					handler.sendEmptyMessage(203);
					try {
						Settings.System.putInt(appContext.getContentResolver(),
								"airplane_mode_on", 0);
					} catch (Exception e) {
						e.printStackTrace();
					}

					airplaneIntent.putExtra("state", false);
					appContext.sendBroadcast(airplaneIntent);
					sleep(10000);

					try {
						resumeSemaphore.acquire();
					} catch (InterruptedException ignored) {
					}
				}

				// Wrapped so that a failed unregister can't stop the final steps.
				try {
					appContext.unregisterReceiver(airplaneReceiver);
				} catch (Exception ignored) {
				}

				// Wifi ends enabled on every path before code 207 closes the dialog and shows the
				// result.
				handler.sendEmptyMessage(204);
				NetUtils.getWifiManager(appContext);
				Manager.setWifiEnabled(true, true);
				sleep(10000);

				handler.sendEmptyMessage(207);
			}
		};

		t.start();
	}

	public void runCommand(String cmd) {
		// The handler goes to the root command only when the saved config is being wiped; with
		// keepWifiConfig set it gets null.
		MacValidator.runRootCommand(keepWifiConfig ? null : handler, cmd);
	}

	public void enableAllNetworks() {
		try {
			WifiManager wm = NetUtils.getWifiManager(appContext);
			List configs = Manager.getConfiguredNetworks();

			for (Object config : configs) {
				WifiConfiguration cfg = (WifiConfiguration) config;
				try {
					// false keeps the other networks enabled; each failure is printed and the loop
					// goes on.
					wm.enableNetwork(cfg.networkId, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			NetUtils.saveWifiConfigAsync();
			Manager.refreshNetworks();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showConfirmDialog() {
		// appContext must be an Activity or this cast throws; a finishing activity gets no dialog.
		if (((Activity) appContext).isFinishing())
			return;

		int msgRes = keepWifiConfig ? R.string.resetConfirmKeepConfig : R.string.resetConfirm;
		NetUtils.createDialogBuilder(appContext).setTitle(R.string.dialogTitle)
				.setMessage(msgRes)
				.setPositiveButton(R.string.buttonYes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								confirmReset();
							}
						}).setNegativeButton(R.string.buttonNo, null).show();
	}

	public void confirmReset() {
		if (((Activity) appContext).isFinishing())
			return;

		NetUtils.createDialogBuilder(appContext).setTitle(R.string.dialogTitle)
				.setMessage(R.string.resetConfirmAgain)
				.setPositiveButton(R.string.buttonYes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								checkAndReset();
							}
						}).setNegativeButton(R.string.buttonNo, null).show();
	}

	public void checkAndReset() {
		if (((Activity) appContext).isFinishing())
			return;

		// Debug mode without keepWifiConfig adds one more confirmation before the reset starts.
		if (debugMode && !keepWifiConfig) {
			NetUtils.createDialogBuilder(appContext).setTitle(R.string.dialogTitle)
					.setMessage(R.string.resetConfirmDebug)
					.setPositiveButton(R.string.buttonYes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startAirplaneReset();
								}
							}).setNegativeButton(R.string.buttonNo, null).show();
		} else {
			startAirplaneReset();
		}
	}

	/**
	 * Clears the result flags and stores the options before the first dialog. The reset thread
	 * reads keepWifiConfig and debugMode later, so changing them mid-run changes what it does.
	 */
	public void configureAndConfirm(boolean keepConfig, boolean isDebug) {
		resetFailed = false;
		keepWifiConfig = keepConfig;
		debugMode = isDebug;
		showResult = false;
		showConfirmDialog();
	}

	public void deleteDirectory(String path) {
		try {
			// In debug mode the path is also removed through runCommand, with plain rm and busybox
			// rm, before the Java deletion.
			if (debugMode) {
				runCommand("rm -r " + path + "\n");
				runCommand("busybox rm -rf " + path + "\n");
			}

			File dir = new File(path);
			// Only direct children are deleted, not the directory itself or anything nested. If
			// the path can't be listed, the exception is caught and the directory is skipped.
			File[] files = dir.listFiles();

			for (File file : files) {
				try {
					file.delete();
					file.deleteOnExit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteFile(String path) {
		try {
			if (debugMode) {
				runCommand("rm " + path + "\n");
				runCommand("busybox rm -f " + path + "\n");
			}

			File file = new File(path);
			file.delete();
			// deleteOnExit also schedules the path for removal when the JVM exits, in case the
			// immediate delete failed.
			file.deleteOnExit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
