/*
 * Activity screen that runs network tools (ping, LAN scan, whois, public IP, nslookup, dig) chosen
 * from a spinner. onCreate inflates the layout and publishes its views, the activity and a shared
 * UiHandler through static fields, so the listeners and task classes it creates can reach them.
 * Each run method starts a new thread on a task built with this activity. The six-element arrays
 * follow the spinner's label order, so they must stay in step when a tool is added or reordered.
 */
package com.meldadex.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.regex.Pattern;

import support.ActionSelectedListener;
import support.BackClickListener;
import support.DigTask;
import support.LanScanTask;
import support.NslookupTask;
import support.PingTask;
import support.PublicIpTask;
import support.StartClickListener;
import support.UiHandler;
import support.WhoisTask;

public class NetworkToolsActivity extends Activity {

    static Button nw_start;

    /**
     * Shared across instances as a static field; onCreate posts a message to it once setup is
     * done.
     */
    public static UiHandler uiHandler = new UiHandler((byte) 0);

    public static ProgressDialog nw_progressDialog;
    public static Spinner nw_actionSpinner;
    public static EditText nw_targetInput;
    public static EditText nw_dnsInput;
    public static WebView nw_outputView;
    public static CheckBox nw_resolveHostnameCheckBox;
    public static CheckBox nw_forceRefreshCheckBox;

    public static Activity activity;

    /**
     * Reset to -1 in onCreate before the spinner listener is attached, so it starts with no action
     * recorded.
     */
    public static int selectedAction;

    /**
     * Holds 0 at the LAN scan and public IP positions (indexes 1 and 3), where the two domain
     * arrays below hold empty strings.
     */
    public static final int[] domainNameResIds = {
        R.string.domain_name_hostname_ip, 0, R.string.domain_name_without_www, 0,
        R.string.domain_name, R.string.domain_name_without_www
    };

    public static String[] baiduDomains = {
        "www.baidu.com", "", "baidu.com", "",
        "www.baidu.com", "baidu.com"
    };

    public static String[] googleDomains = {
        "www.google.com", "", "google.com", "",
        "www.google.com", "google.com"
    };

    public static final int[] descriptionResIds = {
        R.string.ping_description, R.string.lan_scan_description, R.string.whois_description, R.string.get_public_ip_description,
        R.string.nslookup_description, R.string.dig_description
    };

    public static final int[] readMoreUrlResIds = {
        R.string.ping_readmore_url, R.string.lan_scan_readmore_url, R.string.whois_readmore_url, R.string.get_public_ip_readmore_url,
        R.string.nslookup_readmore_url, R.string.dig_readmore_url
    };

    /**
     * Dark default, overwritten in onCreate to match the current theme.
     */
    public static String cssStyle = "<style> body {color: #b0b0b0; background-color:#000000;} </style>";

    /**
     * Each run method starts a fresh thread and keeps no reference to it, so nothing here joins,
     * cancels or limits concurrent runs.
     */
    public final void runPing() {
        Thread pingThread = new Thread(new PingTask(this));
        pingThread.start();
    }

    public final void runLanScan() {
        Thread lanScanThread = new Thread(new LanScanTask(this));
        lanScanThread.start();
    }

    public final void runWhois() {
        Thread whoisThread = new Thread(new WhoisTask(this));
        whoisThread.start();
    }

    public final void runPublicIp() {
        Thread publicIpTask = new Thread(new PublicIpTask(this));
        publicIpTask.start();
    }

    public final void runNslookup() {
        Thread nslookupTask = new Thread(new NslookupTask(this));
        nslookupTask.start();
    }
    
    public final void runDig() {
        Thread digTask = new Thread(new DigTask(this));
        digTask.start();
    }

    /**
     * Uses the static activity and target field, so it only works after onCreate; any failure,
     * such as a null field, is printed rather than thrown.
     */
    public static void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(nw_targetInput.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it; errors are printed as in
     * hideKeyboard.
     */
    public static void showKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(nw_targetInput, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final Pattern ipv4Pattern =
            Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

    @Override
    protected void onCreate(Bundle state) {
        // Assigned first so the static keyboard helpers and tasks can reach a context.
        activity = this;
        // Must run before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Applied before super.onCreate and inflation so the views pick up the theme.
        setTheme(Manager.W);
        
        // Determine the style to use for the task's html page.
        if (Manager.W == R.style.WifiTheme_Light) {
            cssStyle = "<style> body {color: #000000; background-color:#ffffff;}</style>";
        } else {
            cssStyle = "<style> body {color: #b0b0b0; background-color:#000000;} </style>";
        }

        super.onCreate(state);
        setContentView(R.layout.network_tools);

        nw_outputView = (WebView) findViewById(R.id.output);
        WebSettings webSettings = nw_outputView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        // The view only renders the HTML page styled by cssStyle, so scripting stays off.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setSupportZoom(true);
        webSettings.setSupportMultipleWindows(false);

        // Back breadcrumb
        BackClickListener backClickListener = new BackClickListener(this);
        findViewById(R.id.back).setOnClickListener(backClickListener);
        findViewById(R.id.back_icon).setOnClickListener(backClickListener);

        final int[] labelResIds = new int[]{
            R.string.ping, R.string.lan_scan, R.string.whois, R.string.get_public_ip,
            R.string.nslookup, R.string.dig
        };

        nw_actionSpinner = (Spinner) findViewById(R.id.action);

        // Labels are added in the same order as descriptionResIds and readMoreUrlResIds, which
        // keeps spinner positions aligned with those arrays.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        for (int labelResId : labelResIds) {
            adapter.add(getString(labelResId));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nw_actionSpinner.setAdapter(adapter);
        selectedAction = -1;
        nw_actionSpinner.setOnItemSelectedListener(new ActionSelectedListener(this));

        nw_targetInput = (EditText) findViewById(R.id.target);
        nw_dnsInput = (EditText) findViewById(R.id.dns);

        nw_start = (Button) findViewById(R.id.start);
        nw_start.setOnClickListener(new StartClickListener(this));

        nw_resolveHostnameCheckBox = (CheckBox) findViewById(R.id.resolve_hostname);
        nw_forceRefreshCheckBox = (CheckBox) findViewById(R.id.force_refresh);

        // Sent last, once every static view field above has been assigned.
        uiHandler.sendEmptyMessage(301);

    }
}
