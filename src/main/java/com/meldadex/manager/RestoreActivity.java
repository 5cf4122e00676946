/*
 * Shows the networks stored in a backup file, lets the user pick which ones to restore or export,
 * and runs each long step on a worker thread. onCreate loads the file through WifiBackupManager
 * and then either reads the networks at once or asks for a password first. loadBackupData fills
 * entries and the two extra-data maps, then posts a message that installs ResultAdapter on the
 * list. Restore runs confirmRestore, then startRestore; export runs chooseExportPath, the file
 * browser, onActivityResult, then exportToFile. Workers report their outcome as message codes to
 * MessageHandler, which dismisses the shared static progress dialog and shows the result.
 */
package com.meldadex.manager;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import support.NetUtils;
import app.support.AppState;
import app.support.WifiBackupManager;
import app.support.WifiEntry;
import app.support.WifiListAdapter;
import app.support.WifiShareHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RestoreActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate; the adapter, handler, dialogs and worker threads read it
     * for context, resources and inflation.
     */
    public static Activity currentActivity = null;
    /**
     * Path of the backup from the launching intent's "file" extra; exportToFile reuses its base
     * name for the export file.
     */
    public static String filePath = null;

    /**
     * Binds each WifiEntry in entries to a restore_item row showing SSID, security, comment,
     * decoded extra data and a selection checkbox.
     */
    public class ResultAdapter extends ArrayAdapter {

        public List items;
        public int[] columnWidths;

        public ResultAdapter(Context context, int textViewResourceId,
                             List objects) {
            super(context, textViewResourceId, objects);
            columnWidths = new int[5];
            items = objects;
            // Colours are loaded with true once at construction; getView calls loadColors again
            // with false before reading selectedColor, unselectedColor and the security colours.
            WifiListAdapter.loadColors(context, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused when the list supplies one, and restore_item is inflated
            // only when it does not.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) currentActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.restore_item, parent, false);
            }
            WifiListAdapter.loadColors(currentActivity, false);
            final WifiEntry w = (WifiEntry) items.get(position);
            // The entry is stored as the row's tag so the checkbox listener can find the entry its
            // row shows, even after the row is recycled for another position.
            v.setTag(w);
            ((TextView) v.findViewById(R.id.ssid)).setText(w.ssid);
            ((TextView) v.findViewById(R.id.ssid)).setTextColor(w.selected ? WifiListAdapter.selectedColor : WifiListAdapter.unselectedColor);
            ((TextView) v.findViewById(R.id.security)).setText(WifiListAdapter.securityText(w));
            ((TextView) v.findViewById(R.id.security)).setTextColor(WifiListAdapter.securityColor(w.security));
            // A missing comment is set to empty text so a recycled row does not keep the previous
            // entry's comment.
            if (w.comment != null) {
                ((TextView) v.findViewById(R.id.comment)).setText(w.comment);
            } else {
                ((TextView) v.findViewById(R.id.comment)).setText("");
            }
            // Extra data appears only when loadBackupData decoded a key equal to this entry's key;
            // otherwise the field is blanked for the same recycling reason.
            if (decodedValues.containsKey(w.key)) {
                ((TextView) v.findViewById(R.id.extra_data)).setText((CharSequence) decodedValues.get(w.key));
            } else {
                ((TextView) v.findViewById(R.id.extra_data))
                        .setText("");
            }
            ((CheckBox) v.findViewById(R.id.checkbox)).setOnCheckedChangeListener(null);
            ((CheckBox) v.findViewById(R.id.checkbox)).setChecked(w.selected);
            ((CheckBox) v.findViewById(R.id.checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // The listener is detached before setChecked and attached again afterwards, so
                // binding a row does not fire it and change the entry's selection.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final View row = (View) buttonView.getParent();
                    WifiEntry entry = (WifiEntry) row.getTag();
                    // Toggles the selection of the entry tagged on the row; the binding sets the
                    // box from the same flag, so the box and the flag change together.
                    entry.selected = !entry.selected;

                    // Redraws the rows so the SSID colour follows the new selection.
                    adapter.notifyDataSetChanged();
                    // Recomputes the select-all state: it stays true only if every entry is
                    // selected, so three of four selected gives false.
                    boolean selectAll = true;
                    for (WifiEntry wifiEntry : (ArrayList<WifiEntry>) entries) {
                        if (!wifiEntry.selected) {
                            selectAll = false;
                        }
                    }
                    // The select-all listener is removed while its box is set, otherwise
                    // setChecked would run selectAllListener and overwrite every entry's
                    // selection.
                    selectAllBox.setOnCheckedChangeListener(null);
                    if (selectAll) {
                        selectAllBox.setChecked(true);
                    } else {
                        selectAllBox.setChecked(false);
                    }
                    selectAllBox.setOnCheckedChangeListener(selectAllListener);
                }
            });

            return v;
        }

    }

    /**
     * Networks read from the backup by loadBackupData, as WifiEntry items; null until that worker
     * runs, then shared by the adapter, the listeners and the restore and export threads.
     */
    public ArrayList entries;

    /**
     * One shared progress dialog; each long operation replaces it, and MessageHandler dismisses it
     * when a result arrives.
     */
    public static ProgressDialog progressDialog;

    /**
     * Created by MessageHandler once loading finishes; both checkbox listeners call
     * notifyDataSetChanged on it.
     */
    public static ResultAdapter adapter;
    public TextView infoView;
    public ListView listView;
    public static Dialog passwordDialog;
    public EditText passwordField;
    public CheckBox overwriteBox;
    public CheckBox selectAllBox;
    public CompoundButton.OnCheckedChangeListener selectAllListener;
    /**
     * Extra-data pairs as stored in the backup, before decoding and in file order; startRestore
     * hands each pair to Manager.connectionHistory.restoreEntry.
     */
    public Map encryptedValues = new LinkedHashMap();
    /**
     * The same pairs after AppState.decode on key and value, looked up by WifiEntry.key for
     * display in the list and for export.
     */
    public Map decodedValues = new LinkedHashMap();

    /**
     * Created with the activity, so it runs on the UI thread and turns the worker threads' result
     * codes into dialogs and list updates.
     */
    public class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            // Code 205 only changes the progress text and keeps the dialog open, because
            // restorePending is still running.
            switch (message.what) {
                case 205:
                    setProgressMessage(R.string.restoring_encrypted);
                    return;
                default:
                    // Codes 12 and 101 show restoredCount and restoredExtraCount, 13 and 102 show
                    // a restore failure, 2 and 3 show export success and failure, and 14 and 15
                    // show a failed read and an empty backup.
                    switch (message.what) {
                        case 12:
                        case 101:
                            dismissProgress();
                            Manager.showAlert(String.format(
                                    currentActivity.getResources().getString(R.string.restore_result),
                                    ""
                                            + WifiBackupManager.restoredCount,
                                    "" + WifiBackupManager.restoredExtraCount));
                            break;
                        case 13:
                            dismissProgress();
                            Manager.showResAlert(R.string.restore_failed);
                            break;
                        case 2:
                            dismissProgress();
                            Manager.showResAlert(R.string.export_done);
                            break;
                        case 3:
                            dismissProgress();
                            Manager.showResAlert(R.string.export_failed);
                            break;
                        case 102:
                            dismissProgress();
                            Manager.showResAlert(R.string.restore_failed);
                            break;
                        case 14:
                            dismissProgress();
                            Manager.showResAlert(R.string.read_failed);
                            break;
                        case 15:
                            dismissProgress();
                            Manager.showResAlert(R.string.no_networks);
                            break;
                        case 1:
                            dismissProgress();
                            // The adapter is built only here, after the load worker has filled
                            // entries.
                            adapter = new ResultAdapter(currentActivity, 0,
                                    entries);
                            listView.setAdapter(adapter);
                            return;
                        default:
                            return;
                    }
                    // Reached by every code listed above except 1, so after its alert a restore,
                    // an export or a failed load closes this screen; code 1 and unknown codes
                    // return and keep it open.
                    finish();
                    return;
            }
        }

        public void dismissProgress() {
            // Any exception from dismiss is logged and ignored, so the alert and finish that
            // follow still run.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void setProgressMessage(int messageResource) {
            // Skipped when no dialog or activity is set, so a message arriving at that point
            // changes nothing.
            if (progressDialog != null && currentActivity != null) {
                progressDialog.setMessage(currentActivity.getResources().getString(messageResource));
            }
        }
    }

    public Handler handler = new MessageHandler();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the file browser started by chooseExportPath; a null intent means no
        // folder came back, so nothing is exported.
        if (requestCode == 1 && data != null) {
            exportPath = data.getStringExtra("path");
            SharedPreferences prefs = getSharedPreferences(
                    "com.meldadex.manager_preferences",
                    MODE_PRIVATE);
            // The chosen folder is saved as export_path, so the next export opens the browser
            // there.
            prefs.edit().putString("export_path", exportPath)
                    .commit();
            exportToFile();
        }
    }

    public int exportFormat;
    public String exportPath;

    /**
     * First step of export: the user picks text (item 0) or CSV (item 1), then FileBrowser opens
     * at the last used folder; the file is written later, from onActivityResult.
     */
    public void chooseExportPath() {
        // Returns early while the activity is finishing, so no dialog is attached to a closing
        // window.
        if (currentActivity.isFinishing()) {
            return;
        }
        String[] exportFormatItems = new String[2];
        exportFormatItems[0] = currentActivity
                .getString(R.string.export_text);
        exportFormatItems[1] = currentActivity
                .getString(R.string.export_csv);
        NetUtils.createDialogBuilder(currentActivity).setTitle(
                R.string.export_format).setItems(exportFormatItems,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The item index is stored as exportFormat; exportToFile branches on 0 for
                        // text and on any other value for CSV.
                        exportFormat = which;
                        SharedPreferences prefs = getSharedPreferences(
                                "com.meldadex.manager_preferences",
                                MODE_PRIVATE);
                        exportPath = Environment
                                .getExternalStorageDirectory().toString();
                        // Falls back to the external storage root when no folder has been saved
                        // yet.
                        exportPath = prefs.getString("export_path",
                                exportPath);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClassName(currentActivity,
                                FileBrowser.class.getName());
                        // FileBrowser.mode is a static field, so it is set here before the browser
                        // starts rather than passed in the intent.
                        FileBrowser.mode = 1;
                        intent.putExtra("path", exportPath);
                        // The result returns to onActivityResult with request code 1 and the
                        // folder in the "path" extra.
                        RestoreActivity.this.startActivityForResult(intent,
                                1);
                    }
                }).setNegativeButton(R.string.cancel, null)
                .show();

    }

    /**
     * Writes the selected entries on a worker thread to a file named after the backup, then posts
     * 2 on success or 3 on any exception.
     */
    public void exportToFile() {
        progressDialog = ProgressDialog.show(currentActivity, null,
                currentActivity.getResources().getString(R.string.please_wait));

        new Thread(new Runnable() {

            public void run() {
                FileOutputStream fos = null;
                try {
                    // Only the last extension is replaced: backup.dat exported as CSV becomes
                    // backup.csv, while .hidden keeps its whole name and becomes .hidden.csv,
                    // because the dot must sit past index 0.
                    String fileName = new File(filePath).getName();

                    if (fileName.lastIndexOf('.') > 0) {
                        fileName = fileName.substring(0, fileName.lastIndexOf('.'));
                    }
                    if (exportFormat == 0) {
                        fileName += ".txt";
                    } else {
                        fileName += ".csv";
                    }
                    // Collapsing "//" covers a folder that already ends in a slash, so "/sdcard/"
                    // + "/" + "a.txt" gives "/sdcard/a.txt".
                    final String exportFile = (exportPath + "/" + fileName)
                            .replace("//", "/");

                    fos = new FileOutputStream(exportFile);
                    // UTF-8 byte order mark
                    fos.write(new byte[]{-17, -69, -65});

                    final String securityLabel = currentActivity
                            .getString(R.string.security);
                    final String passwordLabel = currentActivity
                            .getString(R.string.password);
                    final String commentLabel = currentActivity
                            .getString(R.string.comment);
                    final String extraDataLabel = currentActivity
                            .getString(R.string.extra_data);
                    String encryptedPasswordLabel = currentActivity.getString(R.string.encrypted_password);
                    String openNetworkLabel = currentActivity.getString(R.string.open_network);

                    if (exportFormat == 1) {
                        // The first header cell is the literal "SSID", then the security label, so
                        // the columns are SSID, security, password, comment and extra
                        // data. Rows end in CRLF.
                        String header = "SSID," + csvEscape(securityLabel) + ","
                                + csvEscape(passwordLabel) + "," + csvEscape(commentLabel) + ","
                                + csvEscape(extraDataLabel)
                                + "\r\n";
                        fos.write(header.getBytes());
                        // The two fixed labels are escaped once here, so the CSV rows below can
                        // append them unchanged.
                        encryptedPasswordLabel = csvEscape(encryptedPasswordLabel);
                        openNetworkLabel = csvEscape(openNetworkLabel);
                    }

                    // Only selected entries are written, in list order; with nothing selected the
                    // file still holds the byte order mark and, for CSV, the header.
                    for (Iterator it = entries.iterator(); it.hasNext(); ) {
                        WifiEntry entry = (WifiEntry) it.next();
                        if (!entry.selected) {
                            continue;
                        }
                        // The row's extra data comes from decodedValues by the entry's key, or
                        // stays null when there is none.
                        String decodedValue = null;
                        if (decodedValues.containsKey(entry.key)) {
                            decodedValue = (String) decodedValues.get(entry.key);
                        }

                        StringBuilder keyString = new StringBuilder();
                        // Text format writes one labelled line for each field that is present,
                        // each ending in CRLF.
                        if (exportFormat == 0) {
                            keyString.append("SSID: ").append(entry.ssid).append("\r\n");
                            keyString.append(securityLabel).append(": ");
                            // Security 0 is written as the open-network label instead of the
                            // security text.
                            if (entry.security == 0) {
                                keyString.append(openNetworkLabel);
                            } else {
                                keyString.append(
                                        WifiListAdapter.securityText(entry));
                            }
                            keyString.append("\r\n");
                            // Open networks get no password line, and a null password writes
                            // nothing; a password ending in a newline is written only as the
                            // encrypted-password label, never as its value.
                            if (entry.security != 0) {
                                if (entry.password != null) {
                                    if (entry.password.endsWith("\n")) {
                                        keyString.append(encryptedPasswordLabel);
                                    } else {
                                        keyString.append(passwordLabel)
                                                .append(": ")
                                                .append(entry.password);
                                    }
                                    keyString.append("\r\n");
                                }

                            }

                            // Empty or missing comments are left out rather than written as a
                            // blank label.
                            if (entry.comment != null && entry.comment.length() > 0) {
                                keyString.append(commentLabel).append(": ")
                                        .append(entry.comment).append("\r\n");
                            }

                            if (decodedValue != null) {
                                keyString.append(extraDataLabel).append(": ").append(decodedValue)
                                        .append("\r\n");
                            }
                        } else {
                            // A CSV row always has five fields; empty fields still get their
                            // commas so the columns stay aligned with the header.
                            keyString.append(csvEscape(entry.ssid)).append(",");

                            if (entry.security == 0) {
                                keyString.append(openNetworkLabel);
                            } else {
                                keyString
                                        .append(csvEscape(
                                                WifiListAdapter
                                                        .securityText(entry))
                                        );
                            }

                            keyString.append(",");
                            // Same password rules as the text format, but an omitted value leaves
                            // an empty cell between two commas.
                            if (entry.security != 0) {
                                if (entry.password != null) {
                                    if (entry.password.endsWith("\n")) {
                                        keyString.append(encryptedPasswordLabel);
                                    } else {
                                        keyString.append(csvEscape(entry.password));
                                    }
                                }
                            }

                            keyString.append(",");
                            if (entry.comment != null && entry.comment.length() > 0) {
                                keyString.append(csvEscape(entry.comment));
                            }
                            keyString.append(",");
                            if (decodedValue != null) {
                                keyString.append(csvEscape(decodedValue));
                            }
                        }
                        // Ends the CSV row; in text format it adds the blank line that separates
                        // one network from the next.
                        keyString.append("\r\n");

                        // getBytes uses the platform default charset, which is UTF-8 on Android,
                        // matching the byte order mark.
                        fos.write(keyString.toString().getBytes());
                    }
                    fos.close();

                    handler.sendEmptyMessage(2);
                } catch (Exception e) {
                    // On failure the stream is closed if it was opened, and 3 is posted so the
                    // handler shows the export failure.
                    e.printStackTrace();
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception ignore) {
                    }
                    handler.sendEmptyMessage(3);
                }
            }

            // Doubles any embedded quote, then wraps the value in quotes when it has a comma,
            // quote, hyphen or slash: a"b becomes "a""b" and x-y becomes "x-y", while plain text
            // is unchanged. A null argument throws, which ends the export with code 3.
            public final String csvEscape(String s) {
                if (s.contains("\"")) {
                    s = s.replace("\"", "\"\"");
                }
                if (s.contains(",") || s.contains("\"") || s.contains("-") || s.contains("/")) {
                    s = "\"" + s + "\"";
                }
                return s;
            }
        }).start();
    }

    /**
     * Collects the ids of selected entries whose password ends in a newline into
     * WifiShareHelper.pending; if there are any, it asks before restoring, otherwise it restores
     * at once.
     */
    public void confirmRestore() {
        // Cleared first so ids from an earlier restore are not carried over.
        WifiShareHelper.pending.clear();
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            WifiEntry entry = (WifiEntry) it.next();
            if (!entry.selected) {
                continue;
            }
            if (entry.password != null) {
                if (entry.password.endsWith("\n")) {
                    WifiShareHelper.pending.add(entry.id);
                }
            }
        }
        // Reset so that a cancelled dialog or a restore without pending entries does not restore
        // them; only the Proceed button sets it to true.
        WifiBackupManager.restoreEncrypted = false;
        if (WifiShareHelper.pending.size() > 0) {
            NetUtils.createDialogBuilder(currentActivity)
                    .setTitle(R.string.restore_title)
                    .setMessage(
                            currentActivity.getString(R.string.restore_notice) + "\r\n\r\n"
                                    + currentActivity.getString(R.string.restore_notice_detail) + "\r\n\r\n"
                                    + currentActivity.getString(R.string.restore_notice_question))
                    .setPositiveButton(R.string.proceed,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The snapshot is stored on WifiShareHelper before
                                    // startRestore changes any network.
                                    WifiShareHelper.snapshot = WifiShareHelper.takeSnapshot();
                                    WifiBackupManager.restoreEncrypted = true;
                                    startRestore();
                                }
                            }).setNegativeButton(R.string.cancel, null).show();
        } else {
            startRestore();
        }
    }

    /**
     * The worker restores the selected plain networks, then every extra-data pair, then either
     * hands the pending entries to WifiShareHelper or posts 12; any exception posts 13.
     */
    public void startRestore() {
        progressDialog = ProgressDialog.show(currentActivity, null,
                currentActivity.getResources().getString(R.string.please_wait));
        new Thread(new Runnable() {

            public void run() {
                try {
                    // The overwrite box is read once; while it is unchecked, networks whose key is
                    // already in Manager.networksByKey are skipped.
                    boolean deleteBeforeRestore = overwriteBox.isChecked();
                    WifiBackupManager.restoredCount = 0;
                    for (Iterator it = entries.iterator(); it.hasNext(); ) {
                        WifiEntry entry = (WifiEntry) it.next();
                        if (!entry.selected) {
                            continue;
                        }
                        if (Manager.networksByKey.containsKey(entry.key)
                                && !deleteBeforeRestore) {
                            continue;
                        }
                        // Entries with a newline-ended password are skipped here; confirmRestore
                        // queued them in pending, and they are restored only through
                        // restorePending after Proceed.
                        if (entry.password != null) {
                            if (entry.password.endsWith("\n")) {
                                continue;
                            }
                        }

                        // Only successful addNetwork calls are counted, so restoredCount can be
                        // lower than the number selected.
                        if (WifiShareHelper.addNetwork(currentActivity, entry, entry.password,
                                true, false)) {
                            WifiBackupManager.restoredCount++;
                        }
                    }
                    WifiBackupManager.restoredExtraCount = 0;
                    // Every extra-data pair is restored, whichever networks are selected; each
                    // true from restoreEntry adds one to restoredExtraCount.
                    for (Iterator it = encryptedValues.entrySet().iterator(); it
                            .hasNext(); ) {
                        Map.Entry<String, String> entry = (Map.Entry<String, String>) it
                                .next();
                        if (Manager.connectionHistory.restoreEntry(
                                entry.getKey(), entry.getValue())) {
                            WifiBackupManager.restoredExtraCount++;
                        }
                    }
                    if (WifiBackupManager.restoreEncrypted) {
                        handler.sendEmptyMessage(205);
                        // Pending entries are counted before restorePending runs, so 3 plain
                        // successes and 2 pending entries report 5.
                        WifiBackupManager.restoredCount += WifiShareHelper.pending.size();
                        // WifiShareHelper receives this handler and activity so it can post to
                        // MessageHandler itself; 12 is not sent on this path.
                        WifiShareHelper.handler = handler;
                        WifiShareHelper.context = currentActivity;
                        WifiShareHelper.restorePending();
                    } else {
                        handler.sendEmptyMessage(12);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(13);
                }
            }
        }).start();
    }

    /**
     * Shown for backups that need a password: OK stores the typed text as
     * WifiBackupManager.password and starts loadBackupData, while Cancel closes the dialog and the
     * activity.
     */
    public void askPassword() {
        passwordField = new EditText(currentActivity);
        passwordField
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField
                .setTransformationMethod(PasswordTransformationMethod
                        .getInstance());
        passwordField.setHint(R.string.password);
        passwordDialog = NetUtils.createDialogBuilder(currentActivity)
                .setTitle(
                        R.string.password)
                .setView(passwordField)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                WifiBackupManager.password = passwordField
                                        .getText().toString();
                                loadBackupData();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                WifiShareHelper.closeDialog(
                                        currentActivity, passwordDialog);
                                finish();
                            }
                        }).show();
    }

    /**
     * Reads the networks on a worker, selects them all, decrypts and parses the extra data, and
     * posts 1 to show the list; it posts 14 when readNetworks returns null and 15 when the list is
     * empty.
     */
    public void loadBackupData() {
        progressDialog = ProgressDialog.show(currentActivity, null,
                currentActivity.getResources().getString(R.string.please_wait));
        new Thread(new Runnable() {

            public void run() {
                entries = WifiBackupManager.readNetworks();
                if (entries == null || entries.size() == 0) {
                    if (entries == null) {
                        handler.sendEmptyMessage(14);
                        return;
                    }

                    if (entries.size() == 0) {
                        handler.sendEmptyMessage(15);
                        return;
                    }
                }
                for (Iterator it = entries.iterator(); it.hasNext(); ) {
                    WifiEntry entry = ((WifiEntry) it.next());
                    // Every network starts out selected.
                    entry.selected = true;
                }
                if (WifiBackupManager.extraData != null) {
                    // The extra data is decrypted with the same password used for the backup,
                    // which is empty when the backup needs none.
                    byte[] decodedBytes = NetUtils.decryptAes(WifiBackupManager.password,
                            WifiBackupManager.extraData);
                    String decodedFile = new String(decodedBytes);

                    try {
                        // Each line is key,value: the raw parts go to encryptedValues and their
                        // decoded forms to decodedValues. A line without a comma throws and stops
                        // parsing; lines stored before it are kept.
                        String[] lines = decodedFile.split("\n");
                        for (String line : lines) {
                            String[] keyData = line.split(",");
                            encryptedValues.put(
                                    keyData[0],
                                    keyData[1]
                            );
                            decodedValues
                                    .put(
                                            new String(AppState
                                                    .decode(keyData[0])),
                                            new String(AppState
                                                    .decode(keyData[1])));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Sent even when extra-data parsing failed, so the networks still appear in the
                // list.
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Set first because the dialogs and the worker started below read it.
        currentActivity = this;
        // The theme is set before super.onCreate and setContentView so it applies to the inflated
        // layout.
        setTheme(Manager.themeId);
        super.onCreate(icicle);
        setContentView(R.layout.restore);
        Intent intent = getIntent();
        filePath = intent.getStringExtra("file");
        if (filePath == null) {
            finish();
        }
        infoView = (TextView) findViewById(R.id.info);
        // On false, an invalid-backup dialog is shown whose only choice closes the activity; on
        // success the backup's info is rendered as HTML.
        if (WifiBackupManager.load(currentActivity, filePath)) {

            infoView.setText(Html.fromHtml(WifiBackupManager.info));

            selectAllBox = (CheckBox) findViewById(R.id.checkbox);
            // Select-all sets every entry to the box's state and does nothing before entries are
            // loaded.
            selectAllListener = new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (entries == null) {
                        return;
                    }
                    for (Iterator it = entries.iterator(); it.hasNext(); ) {
                        WifiEntry entry = ((WifiEntry) it.next());
                        entry.selected = isChecked;
                    }
                    adapter.notifyDataSetChanged();
                }
            };
            selectAllBox.setOnCheckedChangeListener(selectAllListener);
            // Flag "0" loads at once with an empty password; any other value asks for the password
            // first.
            if (WifiBackupManager.encryptionFlag.equals("0")) {
                WifiBackupManager.password = "";
                loadBackupData();
            } else {
                askPassword();
            }

            // These views are bound after the load starts, but the worker's result reaches
            // listView only through the handler, which runs after onCreate returns.
            listView = (ListView) findViewById(R.id.list);
            overwriteBox = (CheckBox) findViewById(R.id.overwrite);
            findViewById(R.id.restore).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    confirmRestore();
                }
            });

            findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    chooseExportPath();
                }
            });
        } else {
            // Both Cancel and dismissing the dialog close the activity.
            NetUtils.createDialogBuilder(currentActivity)
                    .setMessage(R.string.invalid_backup)
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).show();
        }
    }
}
