/*
 * Robolectric tests that drive each tool on the Network tools page, which is page 2 of Manager.
 * Each test works through the page's static spinner, target field and action button, then reads
 * the HTML the tool loads into the result view. setUp gives the shadow Wi-Fi a DHCP address and
 * opens Manager. It also starts a local HTTP server whose /ip/ path returns a fixed public address
 * and city, and appends the looked-up address when a query is given. The service address property
 * points the code at that server, and tearDown stops it and clears the property. Tools that need
 * other servers get whois, DNS or UDP listeners started inside their own test.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.meldadex.manager.AppTestRunner;
import com.meldadex.manager.Manager;
import com.meldadex.manager.R;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Each tool of the Network tools page, against servers on this machine: the service address setting
 * and the tests' hosts file point the code's addresses and host names here.
 */
@RunWith(AppTestRunner.class)
public class NetworkToolsTest {
    static final int LOOPBACK = 0x0100007F; // 127.0.0.1 as DhcpInfo and WifiInfo hold it
    HttpServer http;
    Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Manager.PREFS, 0).edit().putBoolean("privacy_policy_accepted", true).commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = LOOPBACK;
        shadowOf(wifi).setDhcpInfo(dhcp);
        Robolectric.buildActivity(Manager.class).setup();
        Manager.viewPager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();

        // Port 0 lets the system pick a free port, which is read back below for the property.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/ip/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            byte[] body = ("198.51.100.7<br>Example City" + (query != null && query.length() > 3 ? " for " + query.substring(3) : "")).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        // Set after start, so the port in the property is the one actually bound.
        System.setProperty("manager.service.address", "127.0.0.1:" + http.getAddress().getPort());
    }

    @After
    public void tearDown() {
        http.stop(0);
        System.clearProperty("manager.service.address");
    }

    /** Picks the tool in the spinner, types the target, presses the action button, waits for the page. */
    static String run(int tool, String target) throws InterruptedException {
        // Idles the looper so the spinner's selection handler runs before the target is typed.
        NetworkTools.toolSpinner.setSelection(tool);
        ShadowLooper.idleMainLooper();
        // null leaves the field as it is, for tools that take no target.
        if (target != null) {
            NetworkTools.targetInput.setText(target);
        }
        NetworkTools.actionButton.performClick();
        // The button stays disabled while a tool runs. The loop polls up to 1000 times at 20 ms,
        // about 20 seconds in all, and idles the looper so results posted from the worker thread
        // arrive.
        for (int i = 0; i < 1000 && !NetworkTools.actionButton.isEnabled(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(NetworkTools.actionButton.isEnabled());
        // Returns the HTML of the last loadDataWithBaseURL call, which is the finished result
        // page.
        return shadowOf(NetworkTools.resultView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void pingRunsTheSystemPing() throws Exception {
        // Runs the host's real ping command. Four packets transmitted and received shows that the
        // tool sends four.
        String page = run(0, "127.0.0.1");
        assertTrue(page, page.contains("ping 127.0.0.1<br /><br />"));
        assertTrue(page, page.contains("4 packets transmitted, 4 received"));
    }

    @Test
    public void lanScanListsTheDevicesOfTheArpTable() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the device look connected to Wi-Fi with a loopback address before the scan runs.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        int devices = 0;
        StringBuilder rows = new StringBuilder();
        // The expected count and rows are built from the host's own ARP table, so the test holds
        // whatever devices this machine sees.
        try (BufferedReader arp = new BufferedReader(new FileReader("/proc/net/arp"))) {
            for (String line = arp.readLine(); line != null; line = arp.readLine()) {
                String[] f = line.split(" +");
                // Skips the header line, whose first field is IP, and entries whose hardware
                // address is all zeros.
                if (!f[0].equals("IP") && !f[3].equals("00:00:00:00:00:00")) {
                    devices++;
                    // Each expected row starts with a Device cell followed by the vendor that
                    // Manager.resolveVendor gives for the MAC. Text after that is not compared.
                    rows.append("<td>Device</td><td>").append(Manager.resolveVendor(null, f[3]));
                }
            }
        }
        String page = run(1, null);
        assertTrue(page, page.contains(devices + " devices found"));
        // Splitting before each Device cell gives one expected fragment per device. An empty table
        // gives one empty string, which every page contains.
        for (String row : rows.toString().split("(?=<td>Device)")) {
            assertTrue(page, page.contains(row));
        }
    }

    @Test
    public void whoisFollowsTheReferral() throws Exception {
        // Listens on the whois port on loopback and serves two connections. A query starting with
        // = gets an answer that names a referral server. The next query, sent to that server, gets
        // the registrant line.
        try (ServerSocket server = new ServerSocket(43, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread whois = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket client = server.accept()) {
                        String query = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                        String answer = query.startsWith("=")
                                ? "Registry data\nDomain Name: EXAMPLE.COM\nWhois Server: whois.registrar.example\nUpdated Date: 2026-01-01\n"
                                : "Registrant: Example Holder for " + query + "\n";
                        client.getOutputStream().write(answer.getBytes());
                    } catch (Exception e) {
                        // A failed accept or read ends the thread. Closing the server socket at
                        // the end of the test also lands here.
                        return;
                    }
                }
            });
            whois.start();
            String page = run(2, "www.example.com");
            whois.join(5000);
            assertTrue(page, page.contains("Registrant: Example Holder for example.com"));
        }
    }

    @Test
    public void publicIpAndIpInfoComeFromTheService() throws Exception {
        String page = run(3, null);
        // The service's answer is inserted as is, including its HTML break, and is followed by the
        // local address.
        assertTrue(page, page.contains("Your public IP is: 198.51.100.7<br>Example City<br /><br />Your local IP is: 127.0.0.1"));
        // Tool 6 sends the target to the same service, and the handler's query suffix echoes it
        // back.
        page = run(6, "192.0.2.9");
        assertTrue(page, page.contains("<table>198.51.100.7<br>Example City for 192.0.2.9</table>"));
    }

    @Test
    public void publicIpWithoutAnyServiceFails() throws Exception {
        // With the local server stopped the lookup has nothing to reach, and the page reports
        // request failed.
        http.stop(0);
        assertTrue(run(3, null).contains("request failed"));
    }

    @Test
    public void resolveListsTheAddresses() throws Exception {
        // Only the first address line is checked.
        assertTrue(run(4, "localhost").contains("Name: localhost<br />Address 0: 127.0.0.1<br />"));
    }

    @Test
    public void dnsLookupAsksTheGivenServerForFourRecordTypes() throws Exception {
        // The responder answers exactly four queries, one per record type, so any further query
        // would get no reply.
        try (DatagramSocket dns = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"))) {
            Thread responder = new Thread(() -> {
                try {
                    for (int i = 0; i < 4; i++) {
                        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                        dns.receive(packet);
                        // Parses only the bytes received. The 512-byte buffer is the classic size
                        // limit for DNS over UDP.
                        Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                        Record question = query.getQuestion();
                        Name name = question.getName();
                        Name ns = Name.fromString("ns1.example.com.");
                        Record answer;
                        switch (question.getType()) {
                            case Type.A: answer = new ARecord(name, DClass.IN, 60, InetAddress.getByName("192.0.2.1")); break;
                            case Type.NS: answer = new NSRecord(name, DClass.IN, 60, ns); break;
                            case Type.MX: answer = new MXRecord(name, DClass.IN, 60, 10, Name.fromString("mail.example.com.")); break;
                            // Any type other than A, NS and MX, which is the SOA query here, gets
                            // an SOA record. Its serial, refresh, retry, expire and minimum are 7,
                            // 3600, 600, 86400 and 60, the order the page prints them in.
                            default: answer = new SOARecord(name, DClass.IN, 60, ns, Name.fromString("admin.example.com."), 7, 3600, 600, 86400, 60);
                        }
                        // The reply reuses the query's id and sets QR, so the resolver takes it as
                        // the answer to its query.
                        Message response = new Message(query.getHeader().getID());
                        response.getHeader().setFlag(Flags.QR);
                        response.addRecord(question, Section.QUESTION);
                        response.addRecord(answer, Section.ANSWER);
                        byte[] wire = response.toWire();
                        dns.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            responder.start();
            // Selects the DNS tool before typing the server, so its server field is set up first;
            // run then selects the same entry again.
            NetworkTools.toolSpinner.setSelection(5);
            ShadowLooper.idleMainLooper();
            NetworkTools.serverInput.setText("127.0.0.1");
            String page = run(5, "example.com");
            assertTrue(page, page.contains("A record:<br />192.0.2.1<br /><br />"));
            assertTrue(page, page.contains("NS record:<br />ns1.example.com.<br /><br />"));
            assertTrue(page, page.contains("MX record:<br />10 mail.example.com.<br /><br />"));
            assertTrue(page, page.contains("SOA record:<br />ns1.example.com. admin.example.com. 7 3600 600 86400 60"));
        }
    }

    @Test
    public void wakeOnLanSendsTheMagicPacket() throws Exception {
        // Port 9 is bound on all interfaces so the broadcast reaches it. The five-second timeout
        // makes the test fail instead of hanging.
        try (DatagramSocket receiver = new DatagramSocket(9)) {
            receiver.setSoTimeout(5000);
            String page = run(7, "00:11:22:aa:bb:cc");
            assertTrue(page, page.contains("Wake-on-Lan magic packet sent to 00:11:22:aa:bb:cc via 127.0.0.255"));
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            receiver.receive(packet);
            // A magic packet is six 0xff bytes followed by the MAC 16 times: 6 + 16 * 6 = 102
            // bytes.
            byte[] expected = new byte[102];
            Arrays.fill(expected, 0, 6, (byte) 0xff);
            for (int i = 6; i < 102; i += 6) {
                System.arraycopy(new byte[]{0x00, 0x11, 0x22, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc}, 0, expected, i, 6);
            }
            assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
        }
    }

    @Test
    public void wakeOnLanRejectsABadMac() throws Exception {
        // Three octets are not a full MAC, so the tool shows the invalid address message instead
        // of sending anything.
        assertTrue(run(7, "00:11:22").contains(app.getString(R.string.invalid_mac_address)));
    }

    @Test
    public void aToolThatEndsAtOnceStillShowsItsResultAfterTheProgressPage() throws Exception {
        List<String> pages = new ArrayList<>();
        // Replaces the result view with one that records every page it loads, in order, so the
        // test can check which page came last.
        NetworkTools.resultView = new WebView(NetworkTools.activity) {
            @Override
            public void loadUrl(String url) {
                pages.add(url);
                super.loadUrl(url);
            }

            @Override
            public void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
                pages.add(data);
                super.loadDataWithBaseURL(base, data, mime, encoding, history);
            }
        };
        // The checkbox is disabled when a tool starts. Sleeping at that point holds the UI thread,
        // so the quick invalid-MAC tool finishes first.
        NetworkTools.skipKnownBox = new CheckBox(NetworkTools.activity) {
            @Override
            public void setEnabled(boolean enabled) {
                try {
                    Thread.sleep(enabled ? 0 : 300); // a busy UI thread: the tool ends before the progress page is asked for
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                super.setEnabled(enabled);
            }
        };
        run(7, "00:11:22");
        // The result must be the last page loaded. A progress page loaded after it would cover the
        // error.
        assertTrue(pages.get(pages.size() - 1).contains(app.getString(R.string.invalid_mac_address)));
    }

    @Test
    public void historyKeepsFiltersAndClearsEachToolsTargets() throws Exception {
        // Each tool keeps its own target history, newest first.
        run(4, "localhost");
        run(4, "127.0.0.1");
        NetworkTools.HistoryAdapter history = (NetworkTools.HistoryAdapter) NetworkTools.targetInput.getAdapter();
        assertEquals(List.of("127.0.0.1", "localhost"), history.history);

        // The filter publishes its result through the main looper, so the looper is idled before
        // checking.
        history.getFilter().filter("local");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("localhost"), history.visibleItems);

        // Switching to ping shows ping's history, which is empty because only the resolve tool was
        // used.
        NetworkTools.toolSpinner.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertTrue(((NetworkTools.HistoryAdapter) NetworkTools.targetInput.getAdapter()).history.isEmpty());

        NetworkTools.toolSpinner.setSelection(4);
        ShadowLooper.idleMainLooper();
        history = (NetworkTools.HistoryAdapter) NetworkTools.targetInput.getAdapter();
        // The last dropdown entry is a clear-history row, not a target. Its button asks for
        // confirmation before clearing.
        View last = history.getView(history.getCount() - 1, null, null);
        last.findViewById(R.id.history_clear_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The adapter taken before the clear is emptied in place.
        assertTrue(history.history.isEmpty());
    }

    /** Types text into the target field and waits for the history filter to hand on its result. */
    static List<String> dropDownAfterTyping(String text, int rows) throws InterruptedException {
        NetworkTools.targetInput.setText(text);
        NetworkTools.HistoryAdapter history = (NetworkTools.HistoryAdapter) NetworkTools.targetInput.getAdapter();
        // getCount includes the trailing clear row, so rows is the number of matching targets plus
        // one. Polling up to 200 times at 10 ms gives the filter time to finish.
        for (int i = 0; i < 200 && history.getCount() != rows; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(NetworkTools.targetInput.isPopupShowing());
        List<String> items = new ArrayList<>();
        // Stops before the last item, which is the clear row.
        for (int i = 0; i < history.getCount() - 1; i++) {
            items.add(history.getItem(i));
        }
        return items;
    }

    @Test
    public void emptiedTargetFieldOffersTheWholeHistory() throws Exception {
        run(0, "127.0.0.1");
        run(0, "localhost");
        // An empty field still offers the whole history: two targets plus the clear row make 3.
        assertEquals(List.of("localhost", "127.0.0.1"), dropDownAfterTyping("", 3));
        assertEquals(List.of("127.0.0.1"), dropDownAfterTyping("127", 2));
    }
}
