/*
 * A RelativeLayout that fetches ads for one slot, shows them and reports impressions, shows and
 * clicks, with all timed work on one shared scheduler. The constructor collects device details and
 * schedules a LoadAdTask. That task builds an AdRequester, fetches an AdResponse, reports an
 * impression and starts a refresh chain. Slot picking runs on the scheduler thread, while display
 * runs through the Handler: LoadCachedTask calls loadAd, which passes nextAd to AdViewAdapter, and
 * showView or attachTo then promote nextAd to shownAd. Each task holds the view only through a
 * SoftReference, and the active, loading, closed, paused and destroyed flags decide whether a
 * chain goes on.
 */
package app.support;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvadex.adapters.AdViewAdapter;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdView2 extends RelativeLayout {
	/**
	 * Runs on the scheduler to fetch the first response. A null response re-schedules this same
	 * task after 30 seconds. Otherwise it starts the refresh chain, using 10 seconds for fast
	 * refresh and the requester's interval otherwise. It then reports an impression and, while the
	 * static firstLoadDone is false, picks a cached slot to show.
	 */
	public static class LoadAdTask implements Runnable {
		public SoftReference ref;
		public String slotId;
		public LoadAdTask(AdView2 owner, String slotId) {
			ref = new SoftReference(owner);
			this.slotId = slotId;
		}
		public void run() {
			// A closed view that is still reachable stops here; a cleared reference is caught by
			// the null check below.
			if (ref.get() != null && AdView2.isClosed((AdView2)ref.get())){
				return;
			}
			AdView2 owner = (AdView2)this.ref.get();
			if (owner == null) {
				return;
			}
			// The static activityRef holds the activity of the most recently constructed view, not
			// necessarily this owner's.
			Activity activity = (Activity)activityRef.get();
			if (activity == null) {
				return;
			}
			// The requester is built once per view, from the application context, and kept across
			// the 30-second retries.
			if (owner.requester == null) {
				owner.requester = new AdRequester(new SoftReference(activity.getApplicationContext()), slotId);
			}
			// Clearing loading while hidden lets the next VISIBLE event in onVisibilityChanged
			// start a new LoadAdTask.
			if (!AdView2.isActive(owner)) {
				AdView2.setLoading(owner, false);
				return;
			}
			owner.requester.attach(owner);
			owner.adResponse = owner.requester.fetchResponse();			
			try {
				if (owner.adResponse == null) {
					// Rescheduling this object reuses the same soft reference and slotId, so a
					// retry never keeps the view alive.
					scheduler.schedule(this, 30, TimeUnit.SECONDS);
				} else {
					if (owner.requester != null && owner.requester.isFastRefresh()) {
						owner.scheduleRefresh(10);
					}
					else{
						owner.scheduleRefresh(owner.requester.getRefreshInterval());
					}
					owner.reportImpression();
					if (!firstLoadDone) {
						owner.showFromCache();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posted to the Handler so that loadAd, and the adapter call it makes, run on the Handler's
	 * thread instead of the scheduler thread.
	 */
	public static class LoadCachedTask implements Runnable {
		public SoftReference ref;

		public LoadCachedTask(AdView2 owner) {
			this.ref = new SoftReference(owner);
		}

		public void run() {
			AdView2 owner = (AdView2)this.ref.get();
			if (owner != null){
				AdView2.triggerLoad(owner);
			}
		}
	}

	/**
	 * Sends a GET to a tracking URL and ignores the response and any failure. The finally block
	 * shuts down the client's connection manager, so each report leaves no connections open.
	 */
	public static class HttpReportTask implements Runnable {
		public String url;
		public HttpReportTask(String url) {
			this.url = url;
		}
		public void run() {
			HttpClient client = new DefaultHttpClient();
		    HttpGet get = new HttpGet(url);
		    try {
		      client.execute(get);
		    }
		    catch (Exception e) {
		    }
		    finally {
		      client.getConnectionManager().shutdown();
		    }
		}

	}

	/**
	 * Carries a ready ad view to showView; it holds the view strongly but the owner only softly.
	 */
	public static class ShowViewTask implements Runnable {
		public SoftReference ref;
		public View view;
		public ShowViewTask(AdView2 owner, View view) {
			this.ref = new SoftReference(owner);
			this.view = view;
		}
		public void run() {
			AdView2 owner = (AdView2)(ref.get());
			if (owner != null){
				owner.showView(view);
			}
		}
	}

	/**
	 * Scheduled by scheduleRec to retry showFromCache after the response's retryDelay.
	 */
	public static class ReloadAdTask implements Runnable {
		public SoftReference ref;

		public ReloadAdTask(AdView2 owner) {
			this.ref = new SoftReference(owner);
		}
		public void run() {
			AdView2 owner = (AdView2)this.ref.get();
			if (owner != null) {
				owner.showFromCache();
			}
		}
	}

	/**
	 * Scheduled by scheduleRequest; calls requestAd to pick the next slot and post it for loading.
	 */
	public static class RequestAdTask implements Runnable {
		public SoftReference ref;
		public RequestAdTask(AdView2 owner) {
			this.ref = new SoftReference(owner);
		}
		public void run() {
			AdView2 owner = (AdView2)this.ref.get();
			if (owner != null){
				owner.requestAd();
			}
		}
	}

	/**
	 * Refreshes the requester and re-arms itself with the requester's interval. The chain stops
	 * when the view is gone, closed, inactive or has no requester.
	 */
	public static class RetryRequestTask implements Runnable {
		public SoftReference ref;
		public RetryRequestTask(AdView2 owner) {
			this.ref = new SoftReference(owner);
		}
		public void run() {
			AdView2 owner = (AdView2)this.ref.get();
			if (owner == null || AdView2.isClosed(owner)){
				return;
			}
			// A hidden view clears loading, so the next visible event can start a fresh load.
			if (!AdView2.isActive(owner)){
				AdView2.setLoading(owner, false);
				return;
			}
			if (owner.requester == null){
				return;
			}
			
			owner.requester.refresh(owner);
			// Each run re-arms exactly once, so every call to scheduleRefresh starts its own
			// chain, and that chain lasts until one of the stop conditions holds.
			owner.scheduleRefresh(owner.requester.getRefreshInterval());
		}
	}
	/**
	 * Shared by all instances. The first constructor makes the pool, and every later view
	 * schedules onto it.
	 */
	public static ScheduledExecutorService scheduler;
	/**
	 * The slot on screen. Only attachTo and showView set it, copying nextAd, and the click and
	 * show reports read it.
	 */
	public AdSlot shownAd;
	/**
	 * The slot chosen for the next display, from getNextSlot or getCachedSlot; loadAd keeps
	 * retrying through scheduleRec while it is null.
	 */
	public AdSlot nextAd;
	/**
	 * Created by LoadAdTask on its first run. addCloseButton, isClickInside, requestAd and the
	 * reports read it directly, so they need that run to have happened.
	 */
	public AdRequester requester;
	/**
	 * Null until the first fetch succeeds. onVisibilityChanged uses it to choose between a new
	 * LoadAdTask and a plain request, and scheduleRec reads retryDelay from it.
	 */
	public AdResponse adResponse;
	/**
	 * Soft reference to this view itself, used as the container by attachTo and showView.
	 */
	public SoftReference viewRef;
	public String slotId;
	/**
	 * Static, so each constructor call overwrites it for every view.
	 */
	public static SoftReference activityRef;
	/**
	 * True while a load chain is running; onVisibilityChanged starts a new chain only when it is
	 * false.
	 */
	public boolean loading;
	/**
	 * Set on VISIBLE and cleared on GONE; tasks that find it false clear loading and stop.
	 */
	public boolean active;
	public boolean destroyed;
	/**
	 * Bound to the looper of the thread that constructed the view; LoadCachedTask is posted here.
	 */
	public final Handler handler;
	/**
	 * model, osVersion and resolution hold defaults until collectDeviceInfo replaces them with
	 * real device values.
	 */
	public String model;
	public String osVersion;
	public String resolution;
	/**
	 * %15d pads 0 to a 15-character field of 14 spaces and "0"; collectDeviceInfo replaces it only
	 * when the device returns a non-empty id.
	 */
	public static String imei = String.format("%15d", new Object[] { Integer.valueOf(0) });
	public static String simOperator = String.format("%d", new Object[]{46000});;
	public static String packageName = "";
	public static String appName;
	public String networkType;
	public String channel;
	public String platform;
	/**
	 * Replaced by addCloseButton with a size derived from the ad width; isClickInside reads both
	 * values.
	 */
	public int closeWidth = 38;
	public int closeHeight = 38;
	/**
	 * Zero means the display metrics have not been read yet; addCloseButton reads them only in
	 * that case.
	 */
	public double density;
	public RelativeLayout adContainer = null;
	public static int versionCode = 0;
	public static boolean testMode = false;
	/**
	 * The static block upper-cases these, so "other" becomes "OTHER". getChannel only accepts
	 * exact upper-case matches.
	 */
	public static String[] channels = { "eoe", "googlemarket", "appchina", "hiapk", "gfan",
			"goapk", "nduoa", "91store", "liqucn", "androidai", "androidd", "yingyongso",
			"imobile", "mumayi", "paojiao", "aibala", "coolapk", "anfone", "apkok", 
			"360market", "other" };

	/**
	 * Static gate in LoadAdTask; while false, a successful fetch also calls showFromCache.
	 */
	public static boolean firstLoadDone;
	public static int timeoutMs = 15000;
	/**
	 * Set by setClosed; LoadAdTask and RetryRequestTask stop when it is true.
	 */
	public boolean closed;
	/**
	 * While set, loadAd only reschedules through scheduleRec; setClosed clears it.
	 */
	public boolean paused;
	/**
	 * Zero means no limit; onMeasure applies maxWidth and maxHeight only when they are positive.
	 */
	public int maxWidth;
	public int maxHeight;


	static {
		// Upper-casing in place makes getChannel case-sensitive against these names. Metadata
		// "googlemarket" yields "OTHER", while "GOOGLEMARKET" is returned as is.
		for (int i = 0; i < channels.length; i++)
			channels[i] = channels[i].toUpperCase();
	}

	/**
	 * Sets defaults and overwrites the static activityRef. It then creates the scheduler if none
	 * exists and schedules LoadAdTask at zero delay. Only after that does it collect device
	 * details.
	 */
	public AdView2(Activity activity, String slotId) {
		super(activity);
		initAdapters(activity.getApplicationContext());
		this.model = "SDK";
		this.osVersion = "2.3";
		this.resolution = AdConfig.concat("480", "*", "800");
		this.networkType = String.format("%dG/%dG", new Object[] { Integer.valueOf(2), Integer.valueOf(3) });
		this.channel = new String("unknown");
		this.platform = new String("android");
		this.closed = false;
		this.paused = false;
		this.density = 0;

		activityRef = new SoftReference(activity);
		viewRef = new SoftReference(this);
		this.slotId = slotId;
		this.active = true;
		this.destroyed = false;
		this.handler = new Handler();
		// Only the first view creates the pool. With one thread, tasks from every view run one
		// after another, so a slow fetch delays all the others.
		if (scheduler == null) {
			scheduler = Executors.newScheduledThreadPool(1);
		}
		// loading is set before the first task is scheduled, so a visibility event that arrives
		// meanwhile does not start a second chain.
		this.loading = true;

		try {
			scheduler.schedule(new LoadAdTask(this, slotId), 0L, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setupViews(activity);
		collectDeviceInfo(activity);

		// Resetting both limits to 0 turns off the caps in onMeasure until the setters are called.
		this.maxWidth = 0;
		this.maxHeight = 0;
	}

	public static boolean isClosed(AdView2 adview){
		return adview.closed;
	}

	public static boolean isActive(AdView2 adview){
		return adview.active;
	}

	/**
	 * Returns its argument.
	 */
	public static boolean setLoading(AdView2 adview, boolean flag){
		adview.loading = flag;
		return flag;
	}

	public static void triggerLoad(AdView2 owner){
		owner.loadAd();
	}

	/**
	 * Looks up three optional adapter classes by name and calls their static
	 * initApplication(Context) through reflection. Each lookup has its own try, so a missing class
	 * prints a trace and the others still run.
	 */
	public static void initAdapters(Context context) {
		try {
			Class c = Class.forName("com.alvadex.adapters.GdtAdapter");
			Method m = c.getMethod("initApplication", new Class[]{Context.class});
			m.invoke(null, new Object[]{context});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Class c = Class.forName("com.alvadex.adapters.AdBaiduAdapter");
			Method m = c.getMethod("initApplication", new Class[]{Context.class});
			m.invoke(null, new Object[]{context});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Class c = Class.forName("com.alvadex.adapters.PangolinAdapter");
			Method m = c.getMethod("initApplication", new Class[]{Context.class});
			m.invoke(null, new Object[]{context});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when no network is active.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null)
			return info.isAvailable();
		return false;
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getVersionCode(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Reads the metadata key AdConfig.getKeyPrefix(true) + "_CHANNEL", first from the activity
	 * component and then from the application, where a present value replaces the activity's. The
	 * value is returned only if it equals an entry of channels; null, empty or unknown values give
	 * "OTHER".
	 */
	public static String getChannel(Context context) {
		String channel = "";
		String packageName = context.getPackageName();
		// This names an activity only when the context is that activity; any other context makes
		// the lookup fail, and channel stays empty.
		String name = context.getClass().getName();
		PackageManager manager = context.getPackageManager();
		try {
			ComponentName component = new ComponentName(packageName, name);
			// Without GET_META_DATA metaData is null.
			ActivityInfo activity = manager.getActivityInfo(component, PackageManager.GET_META_DATA);
			Bundle data = activity.metaData;

			if (data != null) {
				channel = data.getString(AdConfig.getKeyPrefix(true) + "_CHANNEL");
			}
		}
		catch (PackageManager.NameNotFoundException e) {
		}

		try {
			ApplicationInfo application = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Bundle data = application.metaData;

			if (data != null) {
				// getString with a default keeps the activity's value when the application has no
				// such key.
				channel = data.getString(AdConfig.getKeyPrefix(true) + "_CHANNEL", channel);
			}
		}
		catch (PackageManager.NameNotFoundException e) {
		}

		if (channel != null && channel.length() != 0) {
			int i = 0;
			// Linear search; i ends equal to channels.length when nothing matched.
			for (; i < channels.length;) {
				if (channel.compareTo(channels[i]) != 0) {
					++i;
					continue;
				}
				break;
			}
			if (i != channels.length)
				return channel;
		}
		return "OTHER";
	}

	/**
	 * Adds the close image only in CANCLOSED status. Its side is adWidth / 6.4 / 3, truncated:
	 * adWidth 640 gives 33 px, with leftMargin 640 - 33 - 2 = 605, centred vertically.
	 */
	public void addCloseButton(AdView2 adview) {
		if (AdStatusManager.getStatus() != AdStatusManager.AdStatus.CANCLOSED)
			return;

		if (0 == density) {
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity)activityRef.get()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			density = metrics.density;      
		}

		// Stored in the fields so that isClickInside tests against the same square.
		closeWidth = (int)(requester.adWidth / 6.4 / 3.0);
		closeHeight = (int)(requester.adWidth / 6.4 / 3.0);

		ImageView view = new ImageView(adview.getContext());
		view.setClickable(true);

		InputStream input = getClass().getResourceAsStream("/asset/cloz.png");

		// BitmapDrawable decodes the whole stream here, which is why the stream can be closed
		// right after.
		Drawable draw = new BitmapDrawable(input);
		try {
			input.close();
		}
		catch (Exception e) {
		}
		view.setBackgroundDrawable(draw);

		int closeSize = (int)(requester.adWidth / 6.4 / 3.0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(closeSize, closeSize);
		params.leftMargin = requester.adWidth - closeSize - 2;
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		adview.addView(view, params);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The close button does not react to clicks.
			}
		});
	}

	/**
	 * Centres the given view with wrap-content size and delegates to attachTo.
	 */
	public void addToContainer(ViewGroup view) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		attachTo(view, params);
	}

	/**
	 * Replaces every child with the given view and lets addCloseButton check the status itself. It
	 * then promotes nextAd to shownAd; unlike showView, it sends no show report.
	 */
	public void attachTo(ViewGroup view, RelativeLayout.LayoutParams params) {
		RelativeLayout container = (RelativeLayout)viewRef.get();
		if (container == null)
			return;

		container.removeAllViews();
		container.addView(view, params);
		addCloseButton(this);
		shownAd = nextAd;
	}

	/**
	 * Fills the request fields from the device. A null context or missing telephony service
	 * returns at once, leaving every later field at its default.
	 */
	public final void collectDeviceInfo(Context context) {
		if (context == null) {
			return;
		}
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		if (manager == null)
			return;
		String imei = null;
		try {
			// Any exception here, such as a missing permission, leaves the static default in
			// place.
			imei = manager.getDeviceId();
		}
		catch (Exception e) {
		}
		if ((imei != null) && (imei.length() > 0)) {
			// imei is static, so every view reports the id read most recently.
			AdView2.imei = new String(imei);
		}
		this.model = new String(Build.MODEL);
		this.model = this.model.replaceAll(" ", "");

		this.osVersion = new String(Build.VERSION.RELEASE);
		this.osVersion = this.osVersion.replaceAll(" ", "");

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)activityRef.get()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.density = metrics.density;
		this.resolution = new String(Integer.toString(metrics.widthPixels) + "*" + Integer.toString(metrics.heightPixels));
		// The operator is only read from a ready SIM.
		if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String operator = manager.getSimOperator();
			if ((operator != null) && (operator.length() > 0))
				this.simOperator = new String(operator);
		}
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// Only two labels result: "mobile" maps to "2G/3G", and every other type, or no active
		// network, maps to "Wi-Fi".
		if (info != null) {
			String name = info.getTypeName();
			if (name.equalsIgnoreCase("mobile"))
				this.networkType = new String("2G/3G");
			else if (name.equalsIgnoreCase("wifi"))
				this.networkType = new String("Wi-Fi");
			else
				this.networkType = new String("Wi-Fi");
		} else {
			this.networkType = new String("Wi-Fi");
		}
		// packageName, versionCode and appName are static, so the view constructed last sets them
		// for all.
		this.packageName = context.getPackageName();
		this.channel = getChannel(context);
		this.versionCode = getVersionCode(context);
		this.appName = getAppName(context);
	}

	/**
	 * Returns the app label URL-encoded as UTF-8; for example, "My App" becomes "My+App".
	 */
	public final String getAppName(Context context) {
		String label = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); 
			label = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString(); 
		}
		catch (Exception e) {
		}

		try {
			return URLEncoder.encode(label, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Stops showFromCache and requestAd through the destroyed flag. Tasks already scheduled still
	 * run until they reach those checks.
	 */
	public final void destroy(){
		removeAllViews();
		this.destroyed = true;
	}

	/**
	 * Signs the slot id, a literal "0", imei, the SDK version and the timestamp joined in that
	 * order; for example, slot "A", imei "123", version 5 and time 99 give "A0123599".
	 */
	public String buildSignature(long timestamp){
		return SignUtil.sign(this.slotId + "0" + imei + AdConfig.sdkVersion + timestamp);
	}

	/**
	 * loadAd calls this when the adapter throws. It moves on to the next slot and loads again,
	 * repeating until getNextSlot returns null, after which loadAd falls back to scheduleRec.
	 */
	public void requestNextAd() {
		nextAd = requester.getNextSlot();
		handler.post(new LoadCachedTask(this));
	}

	/**
	 * Fills AdConfig.impressionFormat with twelve arguments in a fixed order and sends the URL
	 * from the scheduler. A formatting error is only printed.
	 */
	public void reportImpression() {
		try {
			String url = String.format(AdConfig.impressionFormat, new Object[] {
				this.slotId, 
				imei, 
				this.model, 
				this.osVersion, 
				this.resolution, 
				this.simOperator, 
				this.networkType, 
				this.channel, 
				this.platform, 
				Long.valueOf(AdConfig.timestamp()), 
				Integer.valueOf(212), 
				Integer.valueOf(AdConfig.sdkVersion) 
			});
			scheduler.schedule(new HttpReportTask(url), 0L, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 0 is View.VISIBLE and 8 is View.GONE; INVISIBLE changes nothing. On VISIBLE with no chain
	 * running, an existing response leads to an immediate slot request plus a 10-second refresh in
	 * fast mode; with no response yet, a new LoadAdTask starts.
	 */
	public final void onVisibilityChanged(int visibility) {
		if (0 == visibility) {
			AdEventReporter.getInstance(getContext()).onVisible(getContext());
			this.active = true;
			if (!this.loading) {
				this.loading = true;
				if (this.adResponse != null) {
					// A non-null adResponse means LoadAdTask has already created the requester, so
					// requestAd can use it.
					scheduleRequest(0);
					if (this.requester != null && this.requester.isFastRefresh()) {
						scheduleRefresh(10);
					}
				}
				else {
					try {
						scheduler.schedule(new LoadAdTask(this, this.slotId), 0L, TimeUnit.SECONDS);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if (8 == visibility) {
			AdEventReporter.getInstance(getContext()).onHidden(getContext());
			this.active = false;
		}
	}

	/**
	 * Needs a shown slot. It sends the click URL and logs a "click" event; if either fails, the
	 * inner catch prints the trace and returns.
	 */
	public final void reportClick(){
		try {
			if (this.shownAd == null) {
				return;
			}
			try {
				String url = String.format(AdConfig.clickFormat, new Object[]{this.requester.requestKey, this.shownAd.adId, Integer.valueOf(this.shownAd.type), Integer.valueOf(0), "hello", Integer.valueOf(AdView2.versionCode),
                        Integer.valueOf(requester.requestCode), imei, Long.valueOf(AdConfig.timestamp()), Integer.valueOf(212), Integer.valueOf(AdConfig.sdkVersion) });
				scheduler.schedule(new HttpReportTask(url), 0L, TimeUnit.SECONDS);
				AdEventReporter.getInstance((Context)activityRef.get()).logEvent(this, this.shownAd.type, "click");
			}
			catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the show URL and logs a "show" event. It then adds one to AdConfig.showCount for every
	 * slot type except 997.
	 */
	public final void reportShow() {
		if (this.shownAd != null) {
			String url = String.format(AdConfig.showFormat, new Object[] { 
					this.requester.requestKey, 
					this.shownAd.adId,
					Integer.valueOf(this.shownAd.type), 
					imei,
					"hello", 
					Integer.valueOf(AdView2.versionCode), Integer.valueOf(requester.requestCode),
					imei, 
					Long.valueOf(AdConfig.timestamp()), 
					Integer.valueOf(212), 
					Integer.valueOf(AdConfig.sdkVersion) });

			try {
				scheduler.schedule(new HttpReportTask(url), 0L, TimeUnit.SECONDS);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			AdEventReporter.getInstance(getContext()).logEvent(this, this.shownAd.type, "show");
			if (this.shownAd.type != 997) {
				AdConfig.showCount += 1;
			}
		}
	}

	/**
	 * The delay is adResponse.retryDelay in seconds. With a null adResponse, the read throws
	 * inside this try, so only a trace is printed and nothing is scheduled.
	 */
	public void scheduleRec(){
		try {
			scheduler.schedule(new ReloadAdTask(this), this.adResponse.retryDelay, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call starts a separate RetryRequestTask chain.
	 */
	public void scheduleRefresh(int refreshTime){
		try {
			scheduler.schedule(new RetryRequestTask(this),refreshTime, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void scheduleRequest(int delay) {
		try {
			scheduler.schedule(new RequestAdTask(this), delay, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setAdViewInterface(AdViewListener listener) {
	}

	/**
	 * Closing also clears paused and destroys the view; setting closed back to false does not
	 * clear destroyed.
	 */
	public void setClosed(boolean closed) {
		this.closed = closed;
		this.paused = false;
		if (closed) {
			destroy();
		}
	}

	public void setMaxHeight(int maxHeight)
	{
		this.maxHeight = maxHeight;
	}

	public void setMaxWidth(int maxWidth)
	{
		this.maxWidth = maxWidth;
	}

	public void setPauseAd(boolean paused)
	{
		this.paused = paused;
	}

	public final void setupViews(Context context)
	{
	}

	public void setVisibility(int visibility)
	{
		// The flags are updated before the framework applies the visibility.
		onVisibilityChanged(visibility);
		super.setVisibility(visibility);
	}

	/**
	 * Checks run in order. A paused view or a missing slot retries showFromCache after retryDelay.
	 * A locked screen or no network requests a new slot in 5 seconds. Otherwise the slot goes to
	 * the adapter, and any Throwable moves to the next slot.
	 */
	public final void loadAd() {
		if (this.paused) {
			scheduleRec();
			return;
		}
		if (this.nextAd == null) {
			scheduleRec();
			return;
		}
		if (isKeyguardLocked()) {
			scheduleRequest(5);
			return;
		}
		if (!isNetworkAvailable(getContext())) {
			scheduleRequest(5);
			return;
		}
		try {
			AdViewAdapter.handleOne(this, this.nextAd);
		} catch (Throwable e) {
			requestNextAd();
		}
	}

	/**
	 * Returns 1 for touches in the outer band and 0 inside it. With width 320 and height 48,
	 * integer division gives the edges x < 20, x > 300, y < 8 or y > 40.
	 */
	public final int getClickZone(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		boolean flag = false;
		if (x < getWidth() / 16)
			flag = true;
		if (x > (15 * getWidth()) / 16)
			flag = true;
		if (y < getHeight() / 6)
			flag = true;
		if (y > (5 * getHeight()) / 6)
			flag = true;
		if (flag)
			return 1;
		return 0;
	}

	public final boolean isKeyguardLocked() {
		return ((KeyguardManager)getContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
	}

	/**
	 * In DEFAULT status, returns true for any touch. Otherwise it shifts x by the screen's side
	 * gutter, as if the ad were centred on screen, and tests the close square at the right edge.
	 * Screen 720, adWidth 640, touch x 620 gives 658 >= 680 - 33, so true when y is within 33 to
	 * 67 of height 100.
	 */
	public final boolean isClickInside(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)activityRef.get()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.density = metrics.density;

		int width = metrics.widthPixels;
		int height = getHeight();
		int closeHeight = this.closeHeight;
		int closeWidth = this.closeWidth;

		x = width / 2 - requester.adWidth / 2 + x - 2;
		width = width / 2 + requester.adWidth / 2;

		boolean flag = true;
		if (AdStatusManager.getStatus() != AdStatusManager.AdStatus.DEFAULT) {
			flag = false;
			if (x >= width - closeWidth &&
					y >= (height - closeHeight) / 2 && 
					y <= height - (height - closeHeight) / 2) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Only looks at ACTION_DOWN. It always returns false, so touches still reach the child ad
	 * view.
	 */
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			if (event.getAction() != MotionEvent.ACTION_DOWN)
				return false;
			boolean inside = isClickInside(event);
			if (this.shownAd == null) {
				return false;
			}
			// Touches on these types send no report.
			if (this.shownAd.type == 38
					|| this.shownAd.type == 25 
					|| this.shownAd.type == 30
					|| this.shownAd.type == 29
					|| this.shownAd.type == 42 
					|| this.shownAd.type == 28 
					|| this.shownAd.type == 26
					|| this.shownAd.type == 35) {
				return false;
			}
			// For these types the adapter handles the click, using the zone from getClickZone,
			// instead of reportClick.
			if (this.shownAd.type == 47 ||
					this.shownAd.type == 997 || 
					this.shownAd.type == 998)  {
				try {
					if (AdStatusManager.getStatus() == AdStatusManager.AdStatus.DEFAULT || 
							!inside) {
						AdViewAdapter.onClickAd(getClickZone(event));
					}
				} catch (Throwable e) {
				}
			} 
			else if (AdStatusManager.getStatus() == AdStatusManager.AdStatus.DEFAULT ||
					!inside) {
				reportClick();
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Removes all children before checking nextAd, so a null slot leaves the view empty. Types 28
	 * and 24 span the parent's width; others wrap. It then adds the close button, promotes the
	 * slot and reports the show.
	 */
	public void showView(View view) {
		RelativeLayout container = (RelativeLayout)viewRef.get();
		if (container == null)
			return;
		if (view == null)
			return;

		container.removeAllViews();
		if (this.nextAd == null) {
			return;
		}

		RelativeLayout.LayoutParams params = null;
		if ((this.nextAd.type == 33) || (this.nextAd.type == 46)) {
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		} 
		else if ((this.nextAd.type == 28) || (this.nextAd.type == 24)) {
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		} 
		else {
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.addView(view, params);
		if (AdStatusManager.getStatus() == AdStatusManager.AdStatus.CANCLOSED)
			addCloseButton(this);
		shownAd = nextAd;
		reportShow();
	}

	/**
	 * Caps width at adWidth (AT_MOST). A positive maxWidth below the incoming width replaces that
	 * cap: incoming 1080 with maxWidth 800 gives AT_MOST 800, even when adWidth is 640.
	 */
	public void onMeasure(int widthSpec, int heightSpec) {
		int width = View.MeasureSpec.getSize(widthSpec);
		int height = View.MeasureSpec.getSize(heightSpec);

		if (this.requester != null) {
			widthSpec = View.MeasureSpec.makeMeasureSpec(this.requester.adWidth, View.MeasureSpec.AT_MOST);
		}
		if (this.maxWidth > 0 && width > this.maxWidth) {
			widthSpec = View.MeasureSpec.makeMeasureSpec(this.maxWidth, View.MeasureSpec.AT_MOST);
		}
		if (this.maxHeight > 0 && height > this.maxHeight) {
			heightSpec = View.MeasureSpec.makeMeasureSpec(this.maxHeight, View.MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthSpec, heightSpec);
	}

	public void onWindowVisibilityChanged(int visibility) {
		// Window visibility uses the same path, so a GONE window marks the view inactive.
		onVisibilityChanged(visibility);
	}

	/**
	 * Without a requester, the old nextAd is kept and loaded again.
	 */
	public void showFromCache() {
		if (this.destroyed)
			return;
		if (!this.active){
			this.loading = false;
			return;
		}

		if (this.requester != null){
			this.nextAd = this.requester.getCachedSlot();
		}
		this.handler.post(new LoadCachedTask(this));
	}

	/**
	 * Picks the next slot from the requester, which must already exist, and posts it for loading.
	 */
	public void requestAd() {
		if (this.destroyed)
			return;
		if(!this.active){
			this.loading = false;
			return;
		}
		this.nextAd = this.requester.getNextSlot();
		this.handler.post(new LoadCachedTask(this));
	}
}
