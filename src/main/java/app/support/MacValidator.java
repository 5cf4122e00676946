/*
 * Checks MAC address text against a fixed colon pattern, and runs shell commands through the first
 * executable su binary in a fixed list, reporting failure to an optional handler. The two parts
 * share nothing but the class.
 */
package app.support;

import android.os.Handler;

import java.io.File;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class MacValidator {
    /**
     * Anchored at both ends, so "00:1A:2B:3C:4D:5E" matches while dashes, missing pairs or extra
     * text do not.
     */
    public static final Pattern macPattern = Pattern.compile("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$");
    public static final String[] suPaths = {"/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su"};

    /**
     * Six hex pairs joined by colons, the form that Wake-on-LAN splits.
     */
    public static boolean isValidMac(String mac) {
        return mac != null && macPattern.matcher(mac).matches();
    }

    /**
     * Runs the command through su. When there is no su or the command fails, the handler, if
     * given, gets message 0.
     */
    public static boolean runRootCommand(Handler handler, String command) {
        boolean done = false;
        for (String su : suPaths) {
            // Only the first executable path is used; the break below ends the loop after it
            // whether or not the command succeeds.
            if (!new File(su).canExecute()) {
                continue;
            }
            try {
                Process process = new ProcessBuilder(su).redirectErrorStream(true).start();
                OutputStream in = process.getOutputStream();
                // The command and then exit go to su's standard input, so su runs the command and
                // quits and waitFor returns; exit status 0 counts as done.
                in.write((command + "\nexit\n").getBytes());
                in.flush();
                in.close();
                done = process.waitFor() == 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        if (!done && handler != null) {
            handler.sendEmptyMessage(0);
        }
        return done;
    }
}
