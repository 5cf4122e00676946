/*
 * Static helpers for an Android Wi-Fi management app. They cover launching activities and help
 * pages, the privacy consent dialog, background fetches of small remote settings into the app's
 * shared preferences, a periodic update check with a once-per-version device report, HTTP text
 * fetching with gzip, charset guessing for raw bytes, wildcard matching, archiving of dump files,
 * and AES wrappers. Most helpers reach the running app through Manager.instance and post codes to
 * Manager.uiHandler, so they expect that instance to exist. Background work runs on plain new
 * threads that swallow failures. fetchTextWithCharset is the shared network path, and serviceUrl
 * rewrites its address first.
 */
package support;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.meldadex.manager.HelpActivity;
import com.meldadex.manager.Manager;
import com.meldadex.manager.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public abstract class NetUtils
{
	/**
	 * Guards saveWifiConfigAsync so at most one save thread runs at a time. compareAndSet sets it,
	 * and the thread's finally block clears it, including on the early return.
	 */
	public static AtomicBoolean syncRunning = new AtomicBoolean(false);
	/**
	 * Cache filled lazily by getUserAgent. It is volatile so a value written on one thread is
	 * visible to others.
	 */
	public static volatile String userAgent;
	/**
	 * Fallback for getUserAgent, read once at class initialisation from the http.agent property.
	 * It can be null.
	 */
	public static final String defaultUserAgent = System.getProperty("http.agent");
	/**
	 * In-memory copy of the persisted id. It is assigned only inside the synchronized block in
	 * getDeviceId.
	 */
	public static String deviceId = null;
	/**
	 * Written by checkForUpdates before its thread starts and read by that thread. A later call
	 * overwrites it for any thread still running.
	 */
	public static boolean forceUpdateCheck;
	
	/**
	 * Does nothing when either argument is null. A non-Activity context has no task to launch
	 * into, so FLAG_ACTIVITY_NEW_TASK is added. Any launch failure, such as no matching activity,
	 * is printed and swallowed.
	 */
	public static void startActivitySafely(Context context, final Intent intent)
	{
		if(context == null || intent == null)
		{
			return;
		}
		
		if(!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		try
		{
			context.startActivity(intent);
		}
		catch(final Exception ignore)
		{
			ignore.printStackTrace();
		}
	}
	
	public static void createDirectoryAt(final String directory)
	{
		// Thin wrapper: the result of mkdirs is never checked, so the directory may still be
		// missing afterwards.
		NetUtils.createDirectory(new File(directory));
	}
	
	public static void reportException(final Throwable tr, String comment)
	{
		// With a comment, tr is wrapped as the cause of a new Throwable whose message is the
		// comment, so the report carries both. Without one, tr is recorded as-is.
		if(comment != null)
		{
			ErrorReporter.getInstance().recordException(new Throwable(comment, tr));
		}
		else
		{
			ErrorReporter.getInstance().recordException(tr);
		}
	}
	
	/**
	 * Returns true when the locale string contains zh_CN, or when neededPermission is set and the
	 * network country ISO equals "cn" in any case. getLocale(false) trims "zh_CN_#Hans" to
	 * "zh_CN". Any exception, such as a null context or a missing telephony service, yields false.
	 */
	public static boolean isChinaRegion(Context context, boolean neededPermission)
	{
		try
		{
			if(NetUtils.getLocale(false).contains("zh_CN"))
			{
				return true;
			}
			if(neededPermission)
			{
				final TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if(telephonyMgr.getNetworkCountryIso().equalsIgnoreCase("cn"))
				{
					return true;
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		return false;
	}
	
	public static void saveWifiConfigAsync()
	{
		// A call made while a save is already in flight is dropped, not queued.
		if(syncRunning.compareAndSet(false, true))
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// getWifiManager(null) falls back to Manager.instance, so the thread stops
						// early without it. The finally block still resets the flag.
						if(Manager.instance == null)
						{
							return;
						}
						
						final WifiManager manager = getWifiManager(null);
						manager.saveConfiguration();
					}
					finally
					{
						syncRunning.set(false);
					}
				}
			}).start();
		}
	}
	
	public static void showHelpPage(String key)
	{
		// Null or empty keys open nothing, which is how a tap outside a link in the privacy dialog
		// ends up ignored.
		if(key == null || key.length() == 0)
		{
			return;
		}
		
		final Intent i = new Intent(Intent.ACTION_VIEW);
		final String className = HelpActivity.class.getName();
		final String manifestPackageName = Manager.class.getPackage().getName();
		// Explicit intent for HelpActivity inside the package that holds Manager. Only the two
		// known keys add a requested_page_key extra naming an HTML file. Any other key starts
		// HelpActivity without an extra.
		i.setClassName(manifestPackageName, className);
		if(key.equals("show_user_agreement"))
		{
			key = "user_agreement.html";
			i.putExtra("requested_page_key", key);
		}
		else if(key.equals("show_privacy_policy"))
		{
			key = "privacy_policy.html";
			i.putExtra("requested_page_key", key);
		}
		
		// The launch goes through Manager.instance, so it must be non-null here.
		Manager.instance.startActivity(i);
	}
	
	/**
	 * Shows a dialog that cannot be cancelled. Accept commits privacy_policy_accepted = true
	 * synchronously and sets Manager.wifiAvailable, which releases the wait loop in
	 * checkForUpdates. It then posts message 500 and then 301 to uiHandler. Decline finishes all
	 * activities and exits the process.
	 */
	public static void showPrivacyDialog(final Context context)
	{
		final AlertDialog.Builder dialogBuilder = createDialogBuilder(context);
		final AlertDialog alert = dialogBuilder
		.setTitle(R.string.privacyDialogTitle)
		.setMessage(Html.fromHtml(context.getString(R.string.privacyDialogMessage)))
		.setPositiveButton(R.string.acceptButton, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
		    	final SharedPreferences settings = Manager.instance.getSharedPreferences("com.meldadex.manager_preferences", Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("privacy_policy_accepted", true);
				editor.commit();
		    	
		    	Manager.wifiAvailable = true;
		    	
		    	Manager.uiHandler.sendEmptyMessage(500);
		    	Manager.uiHandler.sendEmptyMessage(301);
		    }
		})
		.setNegativeButton(R.string.declineButton, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
		    	try
		    	{
		    		Manager.instance.finishAffinity();
					System.exit(0);
		    	}
		    	catch(Exception ignore)
				{
					ignore.printStackTrace();
				}
		    }
		}).setCancelable(false).show();
		
		// The message view is looked up after show(), because it exists only once the dialog is
		// shown. The custom movement method lets links in the HTML message react to touch.
		final TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setMovementMethod(new LinkMovementMethod()
		{
			// Maps a touch to a character offset by removing padding, adding scroll, and asking
			// the layout for the line and then the offset. It returns the URL of a URLSpan, the
			// covered text of any other ClickableSpan, or "" when no span is there.
			public final String spanText(TextView widget, Spannable buffer, MotionEvent event)
			{
				int x = (int) event.getX();
			    int y = (int) event.getY();
			 
			    x -= widget.getTotalPaddingLeft();
			    y -= widget.getTotalPaddingTop();
			 
			    x += widget.getScrollX();
			    y += widget.getScrollY();
			 
			    Layout layout = widget.getLayout();
			    int line = layout.getLineForVertical(y);
			    int off = layout.getOffsetForHorizontal(line, x);
			 
			    ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
			 
			    if (link.length != 0)
			    {
			    	final ClickableSpan span = link[0];
			    	if(span instanceof URLSpan)
			    	{
			    		return ((URLSpan) span).getURL();
			    	}
			    	else
			    	{
			    		return buffer.subSequence(buffer.getSpanStart(span), buffer.getSpanEnd(link[0])).toString();
			    	}
			    }
			    
			    return "";
			}
			
		    @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
		    {
		    	// On finger lift, the span text goes to showHelp, so an href of
		    	// show_user_agreement or show_privacy_policy opens that page. super still handles
		    	// the event, so normal link handling also runs.
		    	if(event.getAction()==MotionEvent.ACTION_UP)
		    	{
		    		showHelp(spanText(widget, buffer, event));
		    	}
		    	
		    	return super.onTouchEvent(widget, buffer, event);
	        }
		});
	}
	
	public static void fetchNativeAdsConfig()
	{
		// Fetches JSON on a background thread. If it holds the boolean new_native_ads, that value
		// is stored. When it differs from the stored value, whose default is true, the app
		// restarts. Example: nothing stored, server says false: false is saved and the app
		// restarts; on the next run the values match and nothing restarts. A null response, a
		// missing key or bad JSON leaves preferences untouched.
		final Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final String resp = fetchText("http://203.0.113.10/na.json"); // NativeAds
					if(resp != null)
					{
						final SharedPreferences settings = Manager.instance.getSharedPreferences("com.meldadex.manager_preferences", Context.MODE_PRIVATE);
						final SharedPreferences.Editor editor = settings.edit();
						
						final JSONObject respJSON = new JSONObject(resp);
						
						if(respJSON.has("new_native_ads"))
						{
							final boolean newNativeAds = respJSON.getBoolean("new_native_ads");
							final boolean currNativeAds = settings.getBoolean("new_native_ads", true);
							editor.putBoolean("new_native_ads", newNativeAds);
							// commit writes synchronously, so the value is on disk before
							// restartApp kills the process.
							editor.commit();
							
							if(newNativeAds != currNativeAds)
							{
								// restartApp needs an Activity, so Manager.instance must be one.
								restartApp(Manager.instance);
							}
						}
					}
				}
				catch(final Exception ignore)
				{
				}
			}
		});
		thread.start();
	}
	
	public static void fetchAdsPosition()
	{
		// Stores the raw response body under ads_position_default without parsing it. A failed
		// fetch keeps the previous value.
		final Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final String resp = fetchText("http://203.0.113.10/apd.txt"); // AdsPositionDefault
					if(resp != null)
					{
						final SharedPreferences settings = Manager.instance.getSharedPreferences("com.meldadex.manager_preferences", Context.MODE_PRIVATE);
						final SharedPreferences.Editor editor = settings.edit();
						
						editor.putString("ads_position_default", resp);
						editor.apply();
					}
				}
				catch(final Exception ignore)
				{
				}
			}
		});
		thread.start();
	}
	
	public static void fetchSplashState()
	{
		// Same pattern as fetchAdsPosition: the raw body goes under splash_state_txt, and a failed
		// fetch leaves the old value.
		final Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final String resp = fetchText("http://203.0.113.10/ss.txt"); // SplashState
					if(resp != null)
					{
						final SharedPreferences settings = Manager.instance.getSharedPreferences("com.meldadex.manager_preferences", Context.MODE_PRIVATE);
						final SharedPreferences.Editor editor = settings.edit();
						
						editor.putString("splash_state_txt", resp);
						editor.apply();
					}
				}
				catch(final Exception ignore)
				{
				}
			}
		});
		thread.start();
	}
	
    /**
     * Entry point for link taps from the privacy dialog. It forwards the span text unchanged.
     */
    public static void showHelp(String text)
	{
		showHelpPage(text);
	}
    
    /**
     * Locale.toString gives forms such as "zh_CN_#Hans". Only that exact suffix is cut at "_#",
     * giving "zh_CN". With languageOnly, the first two characters are kept, so "en_US" becomes
     * "en". The string must be at least two characters long.
     */
    public static String getLocale(boolean languageOnly)
    {
    	String localeString = Locale.getDefault().toString();
    	if(localeString.endsWith("_#Hans"))
    	{
    		localeString = localeString.substring(0, localeString.indexOf("_#"));
    	}
    	if(languageOnly)
    	{
    		localeString = localeString.substring(0, 2);
    	}
    	return localeString;
    }
	
	/**
	 * mkdirs also returns false when the directory already exists. Only thrown exceptions are
	 * printed.
	 */
	public static void createDirectory(File directory)
	{
		try
		{
			directory.mkdirs();
		}
		catch(final Exception ignore)
		{
			ignore.printStackTrace();
		}
	}
    
    /**
     * Starts a thread that waits for Wi-Fi and bumps the up_count run counter. It then checks for
     * a newer version at most once per 48 hours unless forced, and posts a device report once per
     * installed versionCode.
     */
    public static void checkForUpdates(final boolean forceCheck)
    {
    	forceUpdateCheck = forceCheck;
    	
    	(new Thread()
        {
        	@Override
            public void run()
        	{
        		// Polls once a second until wifiAvailable is true. Nothing else ends the loop, and
        		// an interrupt is only printed, so the thread stays alive until then.
        		while(!Manager.wifiAvailable)
    	    	{
    	    		try
    	    		{
    	    			Thread.sleep(1000);
    	    		}
    	    		catch(InterruptedException ignore)
    	    		{
    	    			ignore.printStackTrace();
    	    		}
    	    	}
        		
        		// Stays 0 unless the server's version line parses, and 0 never counts as newer.
        		int latestVersionCode = 0;
        		final Context context = Manager.instance;
        		
        		try
        		{
        			// Счетчик проверки обновлений
        			int counter = 0;
        			
        			String packageName = "com.meldadex.manager";
        			PackageManager pm = null;
        			SharedPreferences settings = null;
        			
        			try
        			{
        				settings = context.getSharedPreferences("com.meldadex.manager_preferences", Context.MODE_PRIVATE);
            			pm = context.getPackageManager();
            			packageName = context.getPackageName();
            			// Every run, forced or not, increments up_count.
            			counter = settings.getInt("up_count", 0);
            			counter++;
            			
            			settings.edit().putInt("up_count", counter).apply();
        			}
        			catch(Exception ignore)
        			{
        			}
        			
        			final PackageInfo pi = pm.getPackageInfo(packageName, 0);
        			
    				// 172800000 = 48 × 3600 × 1000 ms. With uptime still 0, any current time
    				// passes, so the first run always checks.
    				final long currentTime = (new Date()).getTime();
    				
    				// Одни проверка обновления раз в двое суток (48 часов)
                	if(forceUpdateCheck || currentTime > (settings.getLong("uptime", 0) + 172800000))
                	{
                		try
                		{
            				// Only the first line of the version file is parsed as an int. A
            				// failed fetch or a non-numeric line ends in the catch with uptime
            				// unchanged, so the next run checks again.
            				final String latestServerVersion = fetchText("https://www.vendor.example/android/WifiManager.ver").split("\n")[0];
            				
            				latestVersionCode = Integer.parseInt(latestServerVersion);
            				
            				// A newer server version posts message 1 without recording uptime, so
            				// later runs keep checking and posting until the update is installed.
            				// Otherwise uptime is recorded, and a forced check also posts message
            				// 2.
            				if(latestVersionCode > 0 && latestVersionCode > pi.versionCode)
            				{
            					Manager.uiHandler.sendEmptyMessage(1);
            				}
            				else
            				{
            					// update check time
            					settings.edit().putLong("uptime", currentTime).apply();
            					
            					if(forceUpdateCheck)
    		    				{
	            					Manager.uiHandler.sendEmptyMessage(2);
	            				}
            				}
                		}
                		catch(Exception ignore)
                		{
                		}
                	}
    				
                	// Device info is reported once per version code
        			if(pi.versionCode != settings.getInt("dev", 0))
        			{
                		final TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                		final DisplayMetrics dm = new DisplayMetrics();
                		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                		
                		// getDeviceId normally returns a UUID string. The MAC address is used only
                		// when that value is null or shorter than five characters.
                		String deviceId_ = NetUtils.getDeviceId(context);
                		if(deviceId_ == null || deviceId_.length() < 5)
                		{
                			try
                			{
                    			deviceId_ = Manager.getConnectionInfo().getMacAddress();
                			}
                			catch(Exception ignore)
                			{
                			}
                		}
                		
    					// Form fields: a fixed APP value of "2", the installed version code and
    					// name, the device id, CPU arch, model, SDK and release, screen pixels,
    					// locale, and the SIM and network operator codes.
    					final List<NameValuePair> data = new ArrayList<NameValuePair>();
    					data.add(new BasicNameValuePair("APP", "2"));
    					data.add(new BasicNameValuePair("vcode", "" + pi.versionCode));
    					data.add(new BasicNameValuePair("vname", pi.versionName));
    					data.add(new BasicNameValuePair("DId", deviceId_));
    					data.add(new BasicNameValuePair("arch", System.getProperty("os.arch")));
    					data.add(new BasicNameValuePair("MODEL", Build.MODEL));
    					data.add(new BasicNameValuePair("SDK", Build.VERSION.SDK));
    					data.add(new BasicNameValuePair("RELEASE", Build.VERSION.RELEASE));
    					data.add(new BasicNameValuePair("w", "" + dm.widthPixels));
    					data.add(new BasicNameValuePair("h", "" + dm.heightPixels));
    					data.add(new BasicNameValuePair("lang", Locale.getDefault().toString()));
    					data.add(new BasicNameValuePair("so", telephonyMgr.getSimOperator()));
    					data.add(new BasicNameValuePair("no", telephonyMgr.getNetworkOperator()));
    					
    					final HttpPost httppost = new HttpPost("https://www.vendor.example/android/dev.php");
    					httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
    					
    					final UrlEncodedFormEntity encodedEntity = new UrlEncodedFormEntity(data);
    					httppost.setEntity(encodedEntity);
    					
    					final HttpClient httpclient = new DefaultHttpClient();
    					final HttpResponse response = httpclient.execute(httppost);
    					// Only a 200 response whose body starts with "1" stores dev = versionCode.
    					// Any other outcome leaves dev unchanged, so the report is sent again on
    					// the next run.
    					if(response.getStatusLine().getStatusCode() == 200)
    					{
    						final HttpEntity entity = response.getEntity();
    						
    						final InputStream contentData = entity.getContent();
    						final InputStreamReader contentStreamReader = new InputStreamReader(contentData);
    						final BufferedReader br = new BufferedReader(contentStreamReader);
    						final StringBuilder sb = new StringBuilder();
    						String line = null;
    						while((line = br.readLine()) != null)
    						{
    							sb.append(line + "\n");
    						}
    						br.close();
    						final String responseText = sb.toString();
    						if(responseText.startsWith("1"))
    						{
    							settings.edit().putInt("dev", pi.versionCode).apply();
    						}
    					}
    					httpclient.getConnectionManager().shutdown();
        			}
        		}
        		catch(Exception ignore)
        		{
        		}
        	}
        }).start();
    }
    
    public static void clearDumpFiles()
	{
    	// Ensures the dump folder under external storage exists, then deletes only its .bin files.
    	// The zip archives made by shareDumpArchive stay. A null listing, from an unreadable
    	// folder, is treated as empty.
    	final String nonDataPublicDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		final File dumpDir = new File(nonDataPublicDir + "/Android/data/com.meldadex.manager/dump/");
		
		NetUtils.createDirectory(dumpDir);
		
		// Delete dump files if exist
		final File[] files = dumpDir.listFiles();
		for(final File file : files != null ? files : new File[0])
		{
			if(file.getName().endsWith(".bin"))
			{
				file.delete();
			}
		}
	}
    
    /**
     * Lower-cases with the default locale. A null input comes back as null because the exception
     * is swallowed.
     */
    public static String toLowerSafe(String str)
	{
		try
		{
			str = str.toLowerCase();
		}
		catch(final Exception ignore)
		{
		}
		
		return str;
	}
	
    /**
     * %02x on a byte formats its unsigned value, giving two lowercase hex digits per byte: {1, -1}
     * becomes "01ff".
     */
    public static String toHex(final byte[] array)
    {
    	final StringBuilder skey = new StringBuilder();
        for(final byte b : array)
        {
        	skey.append(String.format("%02x", b));
        }
        return skey.toString();
    }
    
    /**
     * Loads the id from the PDID preferences on first use. If it is absent, a random UUID is
     * created and committed. Synchronising makes concurrent first callers share one id instead of
     * each storing a different UUID. The id survives restarts until app data is cleared.
     */
    public static String getDeviceId(final Context context)
    {
    	synchronized(NetUtils.class)
    	{
	    	if(deviceId == null)
	    	{
	            final SharedPreferences sharedPrefs = context.getSharedPreferences
	              ("PDID", Context.MODE_PRIVATE);
	            deviceId = sharedPrefs.getString("PDID", null);
	            if(deviceId == null)
	            {
	                deviceId = UUID.randomUUID().toString();
	                final SharedPreferences.Editor editor = sharedPrefs.edit();
	                editor.putString("PDID", deviceId);
	                editor.commit();
	            }
	    	}
    	}
        return deviceId;
    }
    
    /**
     * Inverse of toHex: each pair is parsed base 16 and narrowed to a byte, so "01FF" or "01ff"
     * becomes {1, -1}. The input must have even length.
     */
    public static byte[] hexToBytes(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for(int i = 0; i < hex.length(); i += 2)
		{
			byte value = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
			bytes[i / 2] = value;
		}
		
		return bytes;
	}
    
    /**
     * The first call asks WebSettings for the WebView user agent and falls back to the http.agent
     * property on any exception. The result is then cached in userAgent.
     */
    public static String getUserAgent(Context context)
	{
    	String agent = userAgent;
    	if(agent == null)
    	{
    		try
    		{
    			agent = WebSettings.getDefaultUserAgent(context);
    		}
    		catch (final Exception e)
    		{
    			agent = defaultUserAgent;
    		}
    		userAgent = agent;
    	}
    	
    	return agent;
	}
    
    public static int getSdkVersion()
    {
    	return Build.VERSION.SDK_INT;
    }
    
    public static int getTargetSdkVersion()
    {
    	// Returns 0 when the app instance is not yet set.
    	if(Manager.instance != null)
    	{
    		return Manager.instance.getApplicationContext().getApplicationInfo().targetSdkVersion;
    	}
    	
    	return 0;
    }
    
    /**
     * A null context falls back to Manager.instance. The service comes from the application
     * context, and the method returns null when no context is available.
     */
    public static WifiManager getWifiManager(final Context context)
	{
		Context theContext = context;
		if(theContext == null)
		{
			theContext = Manager.instance;
		}
		if(theContext == null)
		{
			return null;
		}
		
		return (WifiManager) theContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
    
    public static String fetchText(String URL)
    {
    	// Same as fetchTextWithCharset with UTF-8 decoding.
    	return fetchTextWithCharset(URL, "UTF-8");
    }
    
    /**
     * The service addresses that the code names are reached at the address in the system property
     * manager.service.address (host or host:port) when it is set, as on a machine without them.
     */
    public static String serviceUrl(String url)
    {
    	final String address = System.getProperty("manager.service.address");
    	// Both named hosts map to the same configured address, and the rest of the URL is kept.
    	// URLs naming other hosts pass through unchanged.
    	return address == null ? url : url.replace("//203.0.113.10/", "//" + address + "/").replace("//203.0.113.20/", "//" + address + "/");
    }
    
    /**
     * Sends a GET that accepts gzip, with a 5 s connect and 10 s read timeout. Only a 200 response
     * returns the whole body decoded with charset. Any other status or any exception returns null.
     * The finally block shuts the client down on every path, including the early return.
     */
    public static String fetchTextWithCharset(String URL, String charset)
    {
    	URL = serviceUrl(URL);
		ClientConnectionManager manager = null;
		try
		{
			final HttpGet httpget = new HttpGet(URL);
			httpget.setHeader("Accept-Encoding", "gzip");
			
			final HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			final HttpClient httpclient = new DefaultHttpClient(httpParameters);
			manager = httpclient.getConnectionManager();
			
			final HttpResponse response = httpclient.execute(httpget);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
        	{
        		final InputStream contentData = response.getEntity().getContent();
        		InputStream is = contentData;
        		
        		final Header[] contentEncoding = response.getHeaders("Content-Encoding");
        		if(contentEncoding != null && contentEncoding.length > 0)
        		{
        			// Only the first Content-Encoding header is checked. gzip wraps the stream in
        			// a decompressor, and anything else is read as-is.
        			if(contentEncoding[0].getValue().equalsIgnoreCase("gzip"))
        			{
        				is = new GZIPInputStream(contentData);
        			}
        		}
        		
        		final Reader reader = new InputStreamReader(is, charset);
        		final char[] buffer = new char[1024];
        		final StringBuilder sb = new StringBuilder();
        		int n = 0;
        		// read returns -1 at end of stream, which ends the loop.
        		while((n = reader.read(buffer)) > 0)
        		{
        			sb.append(buffer, 0, n);
        		}
        		
        		return sb.toString();
		   	}
		}
		catch(Exception ignore)
		{
			ignore.printStackTrace();
		}
		finally
		{
			if(manager != null)
			{
				manager.shutdown();
			}
		}
		
		return null;
    }
    
    /**
     * Schedules Manager to relaunch 100 ms later through AlarmManager, then kills this process, so
     * it never returns. FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code
     * 0, and FLAG_IMMUTABLE is added from M on. NEW_TASK with CLEAR_TASK makes the relaunch start
     * a fresh task.
     */
    public static void restartApp(final Activity activity)
	{
    	final Intent intent = new Intent(activity, Manager.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	final PendingIntent pendingIntent = PendingIntent.getActivity(
                activity,
                0,
                intent,
                getSdkVersion() >= Build.VERSION_CODES.M ? (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_CANCEL_CURRENT);
    	
    	final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    	alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
    	
    	// The alarm must already be set here, since nothing after these calls runs.
    	android.os.Process.killProcess(android.os.Process.myPid());
    	System.exit(0);
	}
    
    public static AlertDialog.Builder createDialogBuilder(Context context)
	{
		// The plain constructor is tried first. Only if it throws, the (Context, int) constructor
		// is called by reflection with 1 above Honeycomb, and the plain one again otherwise. The
		// result can still be null, and showPrivacyDialog uses it directly.
		AlertDialog.Builder builder = null;
		try
		{
			builder = new AlertDialog.Builder(context);
		}
		catch(final Exception ignore)
		{
		}
		if(builder == null)
		{
			try
			{
				if(NetUtils.getSdkVersion() > Build.VERSION_CODES.HONEYCOMB)
				{
					Constructor ctor = AlertDialog.Builder.class.getConstructor(Context.class, int.class);
					builder = (AlertDialog.Builder) ctor.newInstance(context, 1);
				}
				else
				{
					builder = new AlertDialog.Builder(context);
				}
			}
			catch(final Exception ignore)
			{
			}
		}
		
		return builder;
	}
    
    /**
     * Resolves a single attribute against the context's theme and returns 0 when it is unset or
     * not a color. The TypedArray is recycled before returning.
     */
    public static int getThemeColor(Context context, int attr)
	{
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}
    
    /**
     * Whole-string, case-sensitive match where '*' matches any run, including an empty one, and
     * '?' matches exactly one character. ok[i] means the mask read so far can match the first i
     * characters of name. An empty mask matches only an empty name.
     */
    public static boolean wildcardMatch(final String name, final String mask)
	{
		if(mask.length() == 0)
		{
			return name.length() == 0;
		}
		
		final boolean[] ok = new boolean[name.length() + 1];
		ok[0] = true;
		for(int j = 0; j < mask.length(); j++)
		{
			final char c = mask.charAt(j);
			if(c == '*')
			{
				// '*' finds the first reachable prefix and marks it and every longer prefix, since
				// a star can absorb any remaining characters. If none is reachable, beg ends past
				// the array and nothing is marked.
				int beg = 0;
				for(; beg <= name.length(); beg++)
				{
					if(ok[beg])
					{
						break;
					}
				}
				for(int end = beg; end <= name.length(); end++)
				{
					ok[end] = true;
				}
			}
			else
			{
				// Each ok[i+1] needs the previous pass's ok[i], so the loop runs from the end to
				// avoid reading values already updated in this pass. After every mask character,
				// ok[0] stays true only for '*'.
				for(int i = name.length() - 1; i >= 0; i--)
				{
					ok[i + 1] = ok[i] && (c == '?' || name.charAt(i) == c);
				}
			}
			
			// Special case for string which starts with asterisk ( * )
			ok[0] = ok[0] && c == '*';
		}
		
		// Example "abc" against "a*c": after 'a', ok is [F,T,F,F]; after '*', [F,T,T,T]; after
		// 'c', ok[3] = ok[2] && 'c'=='c', so the result is true.
		return ok[name.length()];
	}
    
    /**
     * Guesses the charset of raw bytes, trying in order: all bytes in 32–127 decode with the
     * platform default; if Manager.iosDetect is set, UTF-8 when the text names iPhone or iPad;
     * Manager.charset when set, with an empty result falling back to UTF-8; in the China region, a
     * GBK versus UTF-8 round-trip test; otherwise Manager.systemCharset, then
     * Manager.charsetCodes.
     */
    public static String decodeText(final byte[] data)
	{
		// 1. ASCII, все возможно пасс
		boolean ascii = true;
		for(final byte ch : data)
		{
			// Java bytes are signed, so 0x80 and above are negative and fail here, as do control
			// bytes such as tab and newline.
			if(ch < 32 || ch > 127)
			{
				ascii = false;
				break;
			}
		}
		
		if(ascii)
		{
			return new String(data);
		}
		
		// 2. UTF-8
		String first = null, last = null;
		try
		{
			if(Manager.iosDetect)
			{
    			first = new String(data, "UTF-8");
    			if(first.indexOf("iPhone") >= 0 || first.indexOf("iPad") >= 0)
    			{
    				return first;
    			}
			}
		}
		catch(final Exception ignore)
		{
		}
		
		// 3. detect by setting, если задана
		try
		{
			if(Manager.charset != null)
			{
				last = new String(data, Manager.charset);
				if(last.length() == 0)
				{
					return new String(data, "UTF-8");
				}
				else
				{
					return last;
				}
			}
			
			// 4. авто
			if(NetUtils.isChinaRegion(Manager.instance, true))
			{
				// 4.1 Китай: GBK
				final String gbkString = new String(data, "GBK");
				final String utf8String = new String(data, "UTF-8");
				final byte[] buf = gbkString.getBytes("GBK");
				final byte[] utf8Buf = utf8String.getBytes("UTF-8");
				// A decode counts as exact when re-encoding reproduces data. Only GBK exact
				// returns GBK, and only UTF-8 exact returns UTF-8. When both or neither are exact,
				// the double-byte counts decide, and GBK wins only with strictly more pairs.
				if((Arrays.equals(buf, data)) || (!Arrays.equals(utf8Buf, data)))
				{
					if(Arrays.equals(buf, data) && !Arrays.equals(utf8Buf, data))
					{
						// GBK
						return gbkString;
					}
					else
					{
						final int doubleByteCharsCountFirst = countDoubleByteChars(buf);
						// The UTF-8 text is re-encoded as GBK, so both counts are measured in GBK
						// bytes.
						final int doubleByteCharsCountSecond = countDoubleByteChars(utf8String.getBytes("GBK"));
						if(doubleByteCharsCountFirst > doubleByteCharsCountSecond)
						{
							// GBK
							return gbkString;
						}
						else
						{
							return utf8String;
						}
					}
				}
				else
				{
					// UTF-8
					return utf8String;
				}
			}
			else
			{
				// 4.2 разная локаль
				final String localeString = Manager.systemCharset;
				byte[] buf = new byte[0];
				// last starts as first, which is UTF-8 text or null when iosDetect is off. It is
				// returned if no charset gives a usable decode.
				last = first;
				try
				{
					last = new String(data, localeString);
					buf = last.getBytes(localeString);
				}
				catch(final Exception ignore)
				{
				}
				
				// The system charset wins only when its decode round-trips exactly. An empty buf
				// from a failed decode never equals non-empty data.
				if(Arrays.equals(buf, data))
				{
					// locale
					return last;
				}
				
				try
				{
					// Starts at index 1, skipping entry 0. last keeps the latest decode even when
					// it does not round-trip, and that is returned if none matches exactly.
					for(int i = 1, max = Manager.charsetCodes.length; i < max; i++)
					{
						final String charset = Manager.charsetCodes[i];
						try
						{
							final String newStrCharset = new String(data, charset);
							last = newStrCharset;
							final byte[] bytesOrig = newStrCharset.getBytes(charset);
							if(Arrays.equals(bytesOrig, data))
							{
								// charset[i]
								return newStrCharset;
							}
						}
						catch(final Exception ex)
						{
							continue;
						}
					}
				}
				catch(final Exception ignore)
				{
				}
				
				return last;
			}
		}
		catch(final Exception ignore)
		{
			// Any exception from the earlier steps returns the UTF-8 text from step 2, which is
			// null unless that step ran.
			return first;
		}
	}
    
    /**
     * Counts byte pairs with a lead of 0xB0–0xD7 and a trail of 0xA1–0xFE. When both bytes are
     * 0xA1 or above, the trail is skipped so it is not read again as a lead. Example: {0xB0, 0xA1,
     * 0x41} gives 1, and the final byte is never examined as a lead.
     */
    public static int countDoubleByteChars(byte[] arr)
	{
		int counter = 0;
		for(int i = 0; i < arr.length; i++)
		{
			if(i < (arr.length - 1))
			{
				final int current = arr[i] & 0xFF;
				final int next = arr[i + 1] & 0xFF;
				if(current >= 0xB0 && current <= 0xD7 && next >= 0xA1 && next <= 0xFE)
				{
					counter++;
				}

				if(current >= 0xA1)
				{
					if(next >= 0xA1)
					{
						i++;
					}
				}
			}
		}

		return counter;
	}
    
    /**
     * Zips every .bin file in the dump folder into one archive there and opens a chooser to email
     * it as an attachment. An empty or unreadable folder shows an alert instead. Only IOException
     * is caught.
     */
    public static void shareDumpArchive()
	{
    	final String nonDataPublicDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		final String dumpPath = nonDataPublicDir + "/Android/data/com.meldadex.manager/dump/";

		try
		{
			final File folder = new File(dumpPath);
			final File[] files = folder.listFiles();
			if(files == null || files.length == 0)
			{
				Manager.showAlert("No data captured...");
				return;
			}
			// Archive files first
			final String zippedArchivePath = dumpPath + (new Date()).getTime() + ".zip";
			final FileOutputStream dest = new FileOutputStream(zippedArchivePath);
			final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			for(final File file : files)
			{
				final String fileName = file.getName();
				if(fileName.endsWith(".bin"))
				{
					final ZipEntry entry = new ZipEntry(fileName);
					
					// Each file is read with one read call into a buffer sized from its length
					// cast to int.
					final int size = (int)file.length();
					final byte[] data = new byte[size];
					
				    final FileInputStream fi = new FileInputStream(file);
				    fi.read(data);
				    fi.close();
				    
				    // The uncompressed size is set before putNextEntry, so the entry header
				    // carries it.
				    entry.setSize(size);
				    out.putNextEntry(entry);
				    out.write(data, 0, size);
				}
			}
			out.close();
			
			// Sending email next
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"android@vendor.example"});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Dumped Raw Data");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "The dumped raw data");
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(zippedArchivePath)));
			NetUtils.startActivitySafely(Manager.instance, Intent.createChooser(emailIntent, "Send email..."));
		}
		catch(final IOException ex)
		{
			ex.printStackTrace();
		}
	}
    
    /**
     * Key bytes come from Manager.getSeed(encryptKey), and "AES" uses the provider's default mode
     * and padding. Returns the ciphertext, or null on any failure such as a key of the wrong
     * length.
     */
    public static byte[] encryptAes(String encryptKey, final byte[] rawData)
    {
    	final byte[] keyBytes = Manager.getSeed(encryptKey);
	    try
	    {
	        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
	        Cipher cipher = Cipher.getInstance("AES");
	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	        return cipher.doFinal(rawData);
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	    
	    return null;
    }
    
    /**
     * Mirror of encryptAes: it must get the same key string and provider defaults. It returns null
     * on a wrong key, bad padding or any other failure.
     */
    public static byte[] decryptAes(String encryptKey, final byte[] encryptedData)
    {
    	final byte[] keyBytes = Manager.getSeed(encryptKey);
	    try
	    {
	        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
	        Cipher cipher = Cipher.getInstance("AES");
	        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	        return cipher.doFinal(encryptedData);
	    }
	    catch(Exception ex)
	    {
	        ex.printStackTrace();
	    }
	    
	    return null;
    }
}
