package com.belvelia.wu.wmau.util;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Parcelable;

import com.belvelia.wu.wmau.NccWifiManager;

public class NfcDataUtil {

    private static final NfcDataUtil nfcDataUtil = new NfcDataUtil();
    private String ssid = "";
    private String className = "";
    private static boolean alreadyLaunched = false;
    private Intent intent = null;
    private String pass = "";
    private int channel = 0;
    private boolean autoChannel = false;

    private NfcDataUtil() {
    }

    public static NfcDataUtil getInstance() {
        return nfcDataUtil;
    }

    public void setAlreadyLaunched(boolean launched) {
        alreadyLaunched = launched;
    }

    public boolean getAlreadyLaunched() {
        return alreadyLaunched;
    }

    public void setNFCIntent(Intent nfcIntent) {
        intent = nfcIntent;
    }

    public Intent getNFCIntent() {
        return intent;
    }

    public void clearNFCIntent() {
        intent = null;
    }

    public boolean isSetNFCIntent() {
        return intent != null;
    }

    // read SSID(String) data from NDEF
    public boolean reqSSIDFromNDEF() {
        if (intent == null) {
            return false;
        }
        else {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs == null || rawMsgs.length == 0) {
                return false;
            }
            else {
                NdefMessage msg = (NdefMessage) rawMsgs[0];
                if (msg == null) {
                    return false;
                }
                else {
                    String fistSegment;
                    int totalSeg = msg.getRecords().length;
                    for (int segCount = 0; segCount < totalSeg; segCount++) {
                        String nfcData = new String(msg.getRecords()[segCount].getPayload());
                        if (nfcData != null && nfcData.toString().startsWith("\u0000ssid==")) {
                            ssid = nfcData;
                        }
                        else if (nfcData != null && nfcData.toString().startsWith("\u0000sec==wpa2&&pass==")) {
                            pass = nfcData.substring(18);
                        }
                        else if (nfcData != null && nfcData.toString().startsWith("\u0000sec==open")) {
                            pass = "open";
                        }
                        else if (nfcData != null && nfcData.toString().startsWith("\u0000chan==")) {
                            String channelStr = nfcData.substring(7);
                            if (channelStr.equals("a")) {
                                autoChannel = true;
                            }
                            else {
                                autoChannel = false;
                                try {
                                    channel = Integer.parseInt(channelStr);
                                }
                                catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    channel = 0;
                                }
                            }
                        }
                    }

                    if (ssid == null || ssid == "") {
                        return false;
                    }
                    else {
                        String connectedSSID = "";
                        connectedSSID = NccWifiManager.getInstance().getConnectedSSID();
                        // cut double quotation in ssid for android over ver.4.2
                        if (connectedSSID != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && connectedSSID.startsWith("\"")
                                && connectedSSID.endsWith("\"")) {
                            int len = connectedSSID.length();
                            connectedSSID = connectedSSID.substring(1, len - 1);
                        }
                        fistSegment = ssid.substring(7);

                        if (connectedSSID != null && ssid.substring(7).equalsIgnoreCase(connectedSSID)) {
                            return false;
                        }
                        else {
                            if (!ssid.startsWith("\u0000ssid==")) {
                                return false;
                            }
                            ssid = ssid.substring(7);
                            return true;
                        }
                    }
                }
            }
        }
    }

    public void clearNFCSSID() {
        ssid = "";
        pass = "";
        channel = 0;
    }

    public String getNFCSSID() {
        return ssid;
    }

    public String getNFCPASWARD() {
        return pass;
    }
    
    public int getNFCCHANNEL() {
        return channel;
    }

    public void setDisplayClassName(String className) {
        this.className = className;
    }

    public String getDisplayClassName() {
        return className;
    }
}
