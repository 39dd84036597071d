/*
 * Drives the app's settings and information screens from one activity class. The integer "ID"
 * extra chooses which page it shows: the top settings menu, the camera-side (NCC) wireless page,
 * its advanced network page, a debug page, the info pages, the update page, or a localized EULA in
 * a web view. A tapped row is matched by its displayed text and either opens a dialog or starts
 * this same activity with another ID. Dialogs write into the shared SettingsManager and save it at
 * once. Wireless edits reach the camera only when Back leaves the NCC page and the reboot prompt
 * is accepted, which pushes each changed field through DscController, resets the camera and
 * re-registers the access point.
 */
package com.belvelia.wu.wmau;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvelia.wu.wmau.ListDialog.TowColList;
import com.belvelia.wu.wmau.Modules.ModulesManager;
import com.belvelia.wu.wmau.SettingsManager.NccSettingsInfoDataset;
import com.belvelia.wu.wmau.util.GpsManager;

import java.util.ArrayList;

/**
 * Row texts, not positions, decide what a tap does, so one set of dispatch methods serves every
 * page variant. The labels added in onStart and the strings compared in the click handlers must
 * come from the same resource IDs, or a row silently does nothing.
 */
@SuppressLint({"WrongConstant", "DefaultLocale"})
public class NccSettingMenuActivity extends NccBaseActivity implements View.OnClickListener, View.OnTouchListener {
	// Page shown by this instance: MENU_SET or MENU_INFO for the two top pages, otherwise the
	// string resource ID of the row that opened it. It is read from the "ID" extra in onStart and
	// checked again in onKeyDown to decide what Back must validate.
	private int menu_type;
	// Working row index shared by the single-choice and spinner dialogs. It is preset from the
	// stored setting before a choice dialog opens, overwritten on each row tap, and read when OK
	// is pressed. The channel and frame-rate spinners also write it on OK.
	private int selected;
	// Shared settings object that every dialog writes into and saves. NccSettingsInfo holds the
	// pending wireless values; NccSettingsInfoOriginal holds the snapshot that UpdateNccSettings
	// compares against and copies over after a push.
	public SettingsManager m_Setting = null;
	// Holds the two-column NCC info dialog; while it is showing, the row click handler ignores
	// taps.
	private AlertDialog alertDialog;

    // ダイアログ
    private AlertDialog dialog;

	// 各ダイアログのインデックス
	final public int choice_dlg_dispSize = 0;

	final public int choice_dlg_autoLaunch = 1;

	final public int choice_dlg_autoTrans = 2;

	final public int choice_dlg_certificate = 3;

	final public int choice_dlg_wps_mode = 4;

	final public int choice_dlg_wps_timeout = 5;

	final public int choice_dlg_timeout = 6;

	final public int choice_dlg_input_password = 7;

	final public int choice_dlg_tkip = 8;

	final public int choice_dlg_sync_time = 9;

	// Sizes choice_dlg_items. Each choice_dlg_* index above picks one label array filled in
	// onStart, and showSingleChoiceDialog uses the stored setting (or a table lookup) directly as
	// the row index into it.
	static int choice_dlg_count = 10;

	// Static, so one copy is shared by every instance of this activity; each onStart refills the
	// row arrays with the strings getStringEx returns at that moment before any dialog reads them.
	public static String[][] choice_dlg_items = new String[choice_dlg_count][];

	static int choice_dlg_dispSize_itemcount = 2;

	static int choice_dlg_autoLaunch_itemcount = 2;

	static int choice_dlg_autoTrans_itemcount = 2;

	static int choice_dlg_certificate_itemcount = 2;

	static int choice_dlg_wps_mode_itemcount = 2;

	// Four WPS timeout labels, the same count as the four entries of wps_timeout_table.
	static int choice_dlg_wps_timout_itemcount = 4;

	// Four sleep-timeout rows, equal to the length of idle_timeout_table; showSingleChoiceDialog
	// uses this count as the search bound when mapping the stored timeout back to a row.
	static int choice_dlg_timeout_itemcount = 4;

	static int choice_dlg_input_password_itemcount = 2;

	static int choice_dlg_tkip_itemcount = 2;

	static int choice_dlg_sync_time_itemcount = 2;

	// 各ボタンを利用したダイアログのインデックス
	final public int button_dlg_sync_time = 0;

	final public int button_dlg_connect_market = 1;

	final public int button_dlg_connect_support = 2;

	final public int button_dlg_shipping = 3;

	// 各リストを利用したダイアログのインデックス
	final public int list_dlg_camera = 0;

	final public int list_dlg_version = 1;

	final public int list_dlg_link_speed = 2;

	final public int list_dlg_serial_number = 3;

	final public int list_dlg_fw_version = 4;

	// Sizes list_dlg_items. Each list_dlg_* slot gets a one-row array; the version and link-speed
	// texts are set in onStart, while camera model, serial number and firmware texts are set just
	// before their list dialog opens.
	static int list_dlg_count = 6;

	// Static and shared like choice_dlg_items; showListDialog shows list_dlg_items[id] as a
	// read-only list.
	public static String[][] list_dlg_items = new String[list_dlg_count][];

	static int list_dlg_camera_itemcount = 1;

	static int list_dlg_version_itemcount = 1;

	static int list_dlg_link_speed_itemcount = 1;

	static int list_dlg_serial_number_itemcount = 1;

	static int list_dlg_fw_version_itemcount = 1;

	// 各入力を利用したダイアログのインデックス
	final public int input_dlg_ssid = 0;

	final public int input_dlg_pass = 1;

	final public int input_dlg_pass_hex = 2;

	final public int input_dlg_wps_pin = 3;

	final public int input_dlg_nccip = 4;

    final public int input_dlg_subnet_mask = 5;

    final public int input_dlg_dhcp_server_ip = 6;

    final public int input_dlg_dhcp_client_ip = 7;

	static int input_dlg_count = 8;

	// 各スピナーを利用したダイアログのインデックス
	final public int spinner_dlg_battery = 0;

	final public int spinner_dlg_language = 1;

	final public int spinner_dlg_channel = 2;

	final public int spinner_dlg_fps = 3;

	final public int spinner_dlg_thumbnail = 4;

	final public int spinner_dlg_gpsInfo = 5;

	static int spinner_dlg_count = 6;

	// Labels for the spinner dialogs. The spinner position is what gets stored, except for battery
	// and frame rate, which store position + 1.
	public static String[][] spinner_dlg_items = new String[spinner_dlg_count][];

	static int spinner_dlg_battery_itemcount = 5;

	// Twelve language rows; the stored language index 0–11 is also the key that selects the EULA
	// asset file in onStart.
	static int spinner_dlg_language_itemcount = 12;

	// Twelve channel rows. The stored NccWifiChannel equals the spinner position, and
	// getNccSettingInfo shows the position-0 label N088 for a stored channel of 0 and the plain
	// number otherwise.
	static int spinner_dlg_channel_itemcount = 12;

	// Thirty frame-rate rows labelled "1" to "30"; framerate is stored as position + 1 and
	// preselected as framerate - 1.
	static int spinner_dlg_fps_itemcount = 30;

	static int spinner_dlg_thumbnail_itemcount = 2;

	// Two rows (On, Off) for each of the GPS info spinners, capture and transfer.
	public int spinner_dlg_gpsInfo_itemcount = 2;

	// リスト型ダイアログのインデックス
    public final int towcollist_dlg_ncc_info = 0;

    public final int towcollist_dlg_file_detail = 0;

    public final int towcollist_dlg_multi_file_detail = 0;

    // Maps a certificate row to its NccWifiAuth value: row 0 (label N073) is open and row 1 (label
    // N075) is WPA2. showSingleChoiceDialog searches it to preselect a row, and on OK indexes it
    // to get the value passed to setWifiAuth.
    private int[] wifi_auth_table = {
            // record index = enum NccWifiAuth
            NccSettingsInfoDataset.NccWifiAuth_open,
            NccSettingsInfoDataset.NccWifiAuth_wpa2
    };

    // Timeout seconds in the order of the four WPS timeout labels (30, 60, 90, 120);
    // getNccSettingInfo switches on the same four values.
    private int[] wps_timeout_table = {
            // record index = choice_dlg_wps_timeout_itemcount value
            30, 60, 90, 120
    };

    // Row order of the sleep-timeout choice: rows 0–2 are the 300, 600 and 1200 second constants
    // and row 3 is no timeout, matching labels N102, N103, N104 and N105 set in onStart.
    private int[] idle_timeout_table = {
            // record index = choice_dlg_timeout_itemcount value
            NccSettingsInfoDataset.NccIdleTimeout_300sec, NccSettingsInfoDataset.NccIdleTimeout_600sec, NccSettingsInfoDataset.NccIdleTimeout_1200sec, NccSettingsInfoDataset.NccIdleTimeout_none
    };

    // Registered as the PTP-closed listener only on the NCC and NCC-advanced pages; onStart clears
    // the listener first and onPause may clear it again.
    private DscCallback dscCallback = new DscCallback();

    // Alias of this for the anonymous and inner classes, which hand it to GpsManager,
    // NccMessageDialog and NotificationController.
    private NccSettingMenuActivity activity = this;

    //マルチタッチ対策
    private boolean multiTouchBarrier = false;

	// ダイアログ
	NccMessageDialog mesasgeDialog = null;

	// Records which yes/no dialog showButtonDialog opened (a button_dlg_* value). ConfirmCallback
	// reads it to choose the action, then resets it to -1.
	private int CurrentButtonDialogId = -1;

	// Text put into the single-line input when showInputDialog opens, and the raw text read back
	// from it on Save.
	private String dispStr = null;

	// WPS PIN text carried from one PIN dialog to the next. Save sets it; an 8-digit PIN that
	// fails its checksum keeps the raw input here so the reopened dialog shows it again. A
	// successful save, Cancel, back-out or a cancelled error notice clears it.
	private String TempDigit = null;

	// Validity of the four IP octet fields; enabledChange turns Save on only when all four are
	// true. showInputDialog resets them to true because the fields open already filled from a
	// stored address.
	boolean validOctet1 = true;

	boolean validOctet2 = true;

	boolean validOctet3 = true;

	boolean validOctet4 = true;

    // Spinner views kept in fields so that the OK listener, built after them, can read their
    // selections. spin_dsc and spin_terminal serve both the battery and the thumbnail dialogs,
    // spin_capture and spin_transfer the GPS dialog, and spin_other every single-spinner dialog.
    private Spinner spin_dsc = null;

    private Spinner spin_terminal = null;

    private Spinner spin_capture = null;

    private Spinner spin_transfer = null;

    private Spinner spin_other = null;

	// All setup happens in onStart instead, so the label arrays and menu rows are rebuilt each
	// time the screen becomes visible again.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

    // Rebuilds the screen on each start. It fetches the camera controller, reloads settings,
    // refills the static label arrays, then adds the rows for menu_type and installs the tap
    // dispatcher. The NCC and NCC-advanced pages stop before the list is wired up when the camera
    // is already known to be disconnected.
    @Override
    public void onStart() {
        super.onStart();

        dsc = DscController.getInstance();

        // Clears any PTP-closed listener left by another screen; only the NCC and NCC-advanced
        // pages register dscCallback again below.
        dsc.setOnPTPClosedListener(null);

        Intent intent = getIntent();
        // With no "ID" extra the top settings page is shown.
        menu_type = intent.getIntExtra("ID", MENU_SET);
        m_Setting = (SettingsManager) intent.getSerializableExtra("SETTINGS");
        // m_Setting ends up as the shared SettingsManager instance; load() refreshes it before the
        // labels and rows below read versionName and NccSettingsInfo.
        m_Setting = SettingsManager.getInstance();
        if (m_Setting != null)
            m_Setting.load();

        setContentView(R.layout.ncc_setting_menu);


        {
            // Label arrays are filled in a fixed order that must match what the dialogs store: for
            // sync time, image size, auto launch and the GPS spinners the row index itself is
            // saved as the setting value.
            choice_dlg_items[choice_dlg_sync_time] = new String[choice_dlg_sync_time_itemcount];
            choice_dlg_items[choice_dlg_sync_time][0] = getStringEx(R.string.N248_btn_on);
            choice_dlg_items[choice_dlg_sync_time][1] = getStringEx(R.string.N249_btn_off);

            choice_dlg_items[choice_dlg_dispSize] = new String[choice_dlg_dispSize_itemcount];
            choice_dlg_items[choice_dlg_dispSize][0] = getStringEx(R.string.N487_dlglist_image_size_2);
            choice_dlg_items[choice_dlg_dispSize][1] = getStringEx(
                    R.string.N032_dlglist_image_size_1);

            choice_dlg_items[choice_dlg_autoTrans] = new String[choice_dlg_autoTrans_itemcount];
            choice_dlg_items[choice_dlg_autoTrans][0] = getStringEx(R.string.N248_btn_on);
            choice_dlg_items[choice_dlg_autoTrans][1] = getStringEx(R.string.N249_btn_off);

            choice_dlg_items[choice_dlg_autoLaunch] = new String[choice_dlg_autoLaunch_itemcount];
            choice_dlg_items[choice_dlg_autoLaunch][0] = getStringEx(R.string.N248_btn_on);
            choice_dlg_items[choice_dlg_autoLaunch][1] = getStringEx(R.string.N249_btn_off);

            choice_dlg_items[choice_dlg_certificate] = new String[choice_dlg_certificate_itemcount];
            choice_dlg_items[choice_dlg_certificate][0] = getStringEx(
                    R.string.N073_dlglist_certification_0);
            choice_dlg_items[choice_dlg_certificate][1] = getStringEx(
                    R.string.N075_dlglist_certification_2);

            choice_dlg_items[choice_dlg_wps_timeout] = new String[choice_dlg_wps_timout_itemcount];
            choice_dlg_items[choice_dlg_wps_timeout][0] = getStringEx(
                    R.string.N083_dlglist_wps_timeout_0);
            choice_dlg_items[choice_dlg_wps_timeout][1] = getStringEx(
                    R.string.N084_dlglist_wps_timeout_1);
            choice_dlg_items[choice_dlg_wps_timeout][2] = getStringEx(
                    R.string.N085_dlglist_wps_timeout_2);
            choice_dlg_items[choice_dlg_wps_timeout][3] = getStringEx(
                    R.string.N086_dlglist_wps_timeout_3);

            choice_dlg_items[choice_dlg_timeout] = new String[choice_dlg_timeout_itemcount];
            choice_dlg_items[choice_dlg_timeout][0] = getStringEx(
                    R.string.N102_dlglist_sleep_timeout_1);
            choice_dlg_items[choice_dlg_timeout][1] = getStringEx(
                    R.string.N103_dlglist_sleep_timeout_2);
            choice_dlg_items[choice_dlg_timeout][2] = getStringEx(
                    R.string.N104_dlglist_sleep_timeout_3);
            choice_dlg_items[choice_dlg_timeout][3] = getStringEx(
                    R.string.N105_dlglist_sleep_timeout_0);

            choice_dlg_items[choice_dlg_wps_mode] = new String[choice_dlg_wps_mode_itemcount];
            choice_dlg_items[choice_dlg_wps_mode][0] = getStringEx(R.string.N078_dlglist_wps_mode_0);
            choice_dlg_items[choice_dlg_wps_mode][1] = getStringEx(R.string.N079_dlglist_wps_mode_1);

            // Row 0 is ASCII and row 1 is hex. The chosen position is stored directly in
            // NccInputPassword, which onStart and getNccSettingInfo compare with
            // NccInputPassword_ASCII to pick the password row label.
            choice_dlg_items[choice_dlg_input_password] = new String[choice_dlg_input_password_itemcount];
            choice_dlg_items[choice_dlg_input_password][0] = getStringEx(
                    R.string.N255_dlgspin_input_password_ascii);
            choice_dlg_items[choice_dlg_input_password][1] = getStringEx(
                    R.string.N256_dlgspin_input_password_hex);

            // The camera row's text is left empty here and filled with the model name or a
            // not-connected message each time that info row is tapped.
            list_dlg_items[list_dlg_camera] = new String[list_dlg_camera_itemcount];
            list_dlg_items[list_dlg_version] = new String[list_dlg_version_itemcount];
            // Application version text, shown as-is by the version info dialog.
            list_dlg_items[list_dlg_version][0] = getStringEx(
                    R.string.N058_dlglist_version_0) + " " + m_Setting.versionName;
            list_dlg_items[list_dlg_link_speed] = new String[list_dlg_link_speed_itemcount];
            // Link speed is sampled once per start from NccWifiManager. Tapping the row overwrites
            // it with the not-connected text when no device info is available, and it is not
            // recomputed until the next start.
            list_dlg_items[list_dlg_link_speed][0] =
                    String.valueOf(NccWifiManager.getInstance().GetLinkSpeed()) + " Mbps";

            list_dlg_items[list_dlg_serial_number] = new String[list_dlg_serial_number_itemcount];

            list_dlg_items[list_dlg_fw_version] = new String[list_dlg_fw_version_itemcount];

            // Five battery labels; the stored battery values run 1–5, so position 0 corresponds to
            // value 1.
            spinner_dlg_items[spinner_dlg_battery] = new String[spinner_dlg_battery_itemcount];
            spinner_dlg_items[spinner_dlg_battery][0] = getStringEx(R.string.N020_dlgspin_battery_1);
            spinner_dlg_items[spinner_dlg_battery][1] = getStringEx(R.string.N021_dlgspin_battery_2);
            spinner_dlg_items[spinner_dlg_battery][2] = getStringEx(R.string.N022_dlgspin_battery_3);
            spinner_dlg_items[spinner_dlg_battery][3] = getStringEx(R.string.N023_dlgspin_battery_4);
            spinner_dlg_items[spinner_dlg_battery][4] = getStringEx(R.string.N024_dlgspin_battery_5);

            spinner_dlg_items[spinner_dlg_thumbnail] = new String[spinner_dlg_thumbnail_itemcount];
            spinner_dlg_items[spinner_dlg_thumbnail][0] = getStringEx(R.string.N471_dlglist_thumbnails_normal);
            spinner_dlg_items[spinner_dlg_thumbnail][1] = getStringEx(R.string.N472_dlglist_thumbnails_large);

            spinner_dlg_items[spinner_dlg_gpsInfo] = new String[spinner_dlg_gpsInfo_itemcount];
            spinner_dlg_items[spinner_dlg_gpsInfo][0] = getStringEx(R.string.N248_btn_on);
            spinner_dlg_items[spinner_dlg_gpsInfo][1] = getStringEx(R.string.N249_btn_off);

            spinner_dlg_items[spinner_dlg_language] = new String[spinner_dlg_language_itemcount];
            spinner_dlg_items[spinner_dlg_language][0] = getStringEx(R.string.N036_dlgspin_language_0);
            spinner_dlg_items[spinner_dlg_language][1] = getStringEx(R.string.N037_dlgspin_language_1);
            spinner_dlg_items[spinner_dlg_language][2] = getStringEx(R.string.N038_dlgspin_language_2);
            spinner_dlg_items[spinner_dlg_language][3] = getStringEx(R.string.N039_dlgspin_language_3);
            spinner_dlg_items[spinner_dlg_language][4] = getStringEx(R.string.N040_dlgspin_language_4);
            spinner_dlg_items[spinner_dlg_language][5] = getStringEx(R.string.N041_dlgspin_language_5);
            spinner_dlg_items[spinner_dlg_language][6] = getStringEx(R.string.N042_dlgspin_language_6);
            spinner_dlg_items[spinner_dlg_language][7] = getStringEx(R.string.N043_dlgspin_language_7);
            spinner_dlg_items[spinner_dlg_language][8] = getStringEx(R.string.N044_dlgspin_language_8);
            spinner_dlg_items[spinner_dlg_language][9] = getStringEx(R.string.N045_dlgspin_language_9);
            spinner_dlg_items[spinner_dlg_language][10] = getStringEx(R.string.N046_dlgspin_language_10);
            spinner_dlg_items[spinner_dlg_language][11] = getStringEx(R.string.N513_dlgspin_language_11);

            spinner_dlg_items[spinner_dlg_channel] = new String[spinner_dlg_channel_itemcount];
            spinner_dlg_items[spinner_dlg_channel][0] = getStringEx(R.string.N088_dlgspin_channel_0);
            spinner_dlg_items[spinner_dlg_channel][1] = getStringEx(R.string.N089_dlgspin_channel_1);
            spinner_dlg_items[spinner_dlg_channel][2] = getStringEx(R.string.N090_dlgspin_channel_2);
            spinner_dlg_items[spinner_dlg_channel][3] = getStringEx(R.string.N091_dlgspin_channel_3);
            spinner_dlg_items[spinner_dlg_channel][4] = getStringEx(R.string.N092_dlgspin_channel_4);
            spinner_dlg_items[spinner_dlg_channel][5] = getStringEx(R.string.N093_dlgspin_channel_5);
            spinner_dlg_items[spinner_dlg_channel][6] = getStringEx(R.string.N094_dlgspin_channel_6);
            spinner_dlg_items[spinner_dlg_channel][7] = getStringEx(R.string.N095_dlgspin_channel_7);
            spinner_dlg_items[spinner_dlg_channel][8] = getStringEx(R.string.N096_dlgspin_channel_8);
            spinner_dlg_items[spinner_dlg_channel][9] = getStringEx(R.string.N097_dlgspin_channel_9);
            spinner_dlg_items[spinner_dlg_channel][10] = getStringEx(R.string.N098_dlgspin_channel_10);
            spinner_dlg_items[spinner_dlg_channel][11] = getStringEx(R.string.N099_dlgspin_channel_11);

            // Labels "1" through "30": position 0 gets "1" and position 29 gets "30".
            spinner_dlg_items[spinner_dlg_fps] = new String[spinner_dlg_fps_itemcount];
            for (int i = 0; i < spinner_dlg_fps_itemcount; i++)
                spinner_dlg_items[spinner_dlg_fps][i] = String.valueOf(i + 1);

        }

        // メニュー
        ListView listView_menu = findViewById(R.id.listView_menu);
        // Rows for the page chosen by menu_type; the EULA page adds none because it replaces the
        // content view with a web view.
        ArrayList<MenuListRow> items_menu = new ArrayList<>();

        // Top settings page. The NCC row carries no icon and leads to a submenu; the debug row is
        // added only when the debug info Menu flag is non-zero.
        if (menu_type == MENU_SET) {
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N194_menu_set_time_sync))); // 日時同期
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N195_menu_set_battery))); // バッテリー
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N470_menu_set_thumbnails))); // 大サムネイル
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N488_menu_set_gps_info))); // GPS情報
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N196_menu_set_imageSize)));
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N198_menu_set_autoLaunch))); // 自動起動
            items_menu.add(new MenuListRow(0, getStringEx(R.string.N199_menu_set_ncc)));
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N200_menu_set_language))); // 言語選択

            if (DebugModeManager.getInstance().dbgDebugLogInfo.Menu != 0)
                items_menu.add(new MenuListRow(0, getStringEx(R.string.N201_menu_set_debug))); // デバッグモード
        } else if (menu_type == R.string.N199_menu_set_ncc) {
            // A disconnect already detected ends onStart here: returnActivity is set to
            // NccTopActivity and the error message is queued to mErrorHandler, and no adapter or
            // click listener is installed for this page.
            if (dsc.getDscDetectDisconnected()) {
                returnActivity = NccTopActivity.class;
                Message message = new Message();
                message.obj = new Integer(
                        R.string.N009_message_error_disconnected_camera);
                message.what = Message_ShowErrorMessage;
                mErrorHandler.sendMessage(message);
                return;
            }

            // Watches for the PTP session closing while the user edits wireless settings.
            dsc.setOnPTPClosedListener(dscCallback);

            // Hands m_Setting to GetNccSettings before the password row below is chosen from
            // NccInputPassword.
            dsc.GetNccSettings(m_Setting, true);

            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N107_menu_set_ssid)));
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N108_menu_set_certificate)));

            // The password row label depends on the input mode, and that label is also what
            // onClickSettings_Ncc matches to open the ASCII or the hex input dialog.
            if(m_Setting.NccSettingsInfo.NccInputPassword == NccSettingsInfoDataset.NccInputPassword_ASCII) {
                items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                        getStringEx(R.string.N109_menu_set_wpa_pass)));
            } else {
                items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                        getStringEx(R.string.N257_menu_set_wpa_pass_hex)));
            }

            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N111_menu_set_channel)));
            // The sleep-timeout row only appears on models whose module reports the WMA setting
            // model as visible; getNccSettingInfo applies the same test to its rows.
            if (ModulesManager.getInstance().getModule().isVisibleWMASettingModel()) {
                items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                        getStringEx(R.string.N112_menu_set_ncc_timeout)));
            }
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N267_menu_set_ncc_advanced)));
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N106_menu_set_ncc_info)));

            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N280_menu_set_format_settings)));
        } else if (menu_type == R.string.N267_menu_set_ncc_advanced) {
            if (dsc.getDscDetectDisconnected()) {
                returnActivity = NccTopActivity.class;
                Message message = new Message();
                message.obj = new Integer(
                        R.string.N009_message_error_disconnected_camera);
                message.what = Message_ShowErrorMessage;
                mErrorHandler.sendMessage(message);
                return;
            }

            dsc.setOnPTPClosedListener(dscCallback);

            // WPS PIN and WPS mode rows follow the same module visibility test as the
            // sleep-timeout row.
            if (ModulesManager.getInstance().getModule().isVisibleWMASettingModel()) {
                items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                        getStringEx(R.string.N203_menu_set_wps_pin)));
                items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                        getStringEx(R.string.N205_menu_set_wps_mode)));
            }

            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N253_menu_set_input_password)));
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N259_menu_set_subnet_mask)));
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N261_menu_set_dhcp_server_ip)));
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N263_menu_set_dhcp_client_ip)));
        } else if (menu_type == R.string.N201_menu_set_debug) {
            // Debug page: frame-rate spinner and camera reboot prompt.
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more, getStringEx(R.string.N212_menu_set_framerate)));   // フレームレートの設定

            // Debugモードの機能をここから起動する場合は第2引数を変更する
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more, getStringEx(R.string.N270_dlg_reboot_title)));   // 再起動ダイアログ
        } else if (menu_type == MENU_INFO/* カメラ情報 */) {
            // Top info page: camera model dialog plus the NCC info and app info submenus.
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N214_menu_info_camera)));
            items_menu.add(new MenuListRow(0, getStringEx(R.string.N215_menu_info_ncc)));
            items_menu.add(new MenuListRow(0, getStringEx(R.string.N219_menu_info_app)));
        } else if (menu_type == R.string.N215_menu_info_ncc) { // カメラ(NCC)情報
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N216_menu_info_link_speed)));
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N217_menu_info_serial)));
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N218_menu_info_firm_version)));
        } else if (menu_type == R.string.N219_menu_info_app) { // Apps情報
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N220_menu_info_version)));
            items_menu.add(new MenuListRow(0, getStringEx(R.string.N221_menu_info_update)));
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N272_menu_info_eula))); // eula
        } else if (menu_type == R.string.N221_menu_info_update) { // ソフトアップデート情報
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N062_menu_info_connect_market)));
            items_menu.add(new MenuListRow(android.R.drawable.ic_menu_more,
                    getStringEx(R.string.N063_menu_info_connect_support)));
        } else if (menu_type == R.string.N272_menu_info_eula) { // EULA
            // Builds the asset URL from the stored language index, using the same 0–11 order as
            // the language spinner; any other index falls back to the English file.
            int language = SettingsManager.getInstance().language;
            String eulaUrl;
            WebView webView = new WebView(this);
            setContentView(webView);
            switch (language) {
                case 0:
                    eulaUrl = "file:///android_asset/eula_de.html"; break;
                case 1:
                    eulaUrl = "file:///android_asset/eula_en.html"; break;
                case 2:
                    eulaUrl = "file:///android_asset/eula_es.html"; break;
                case 3:
                    eulaUrl = "file:///android_asset/eula_fr.html"; break;
                case 4:
                    eulaUrl = "file:///android_asset/eula_it.html"; break;
                case 5:
                    eulaUrl = "file:///android_asset/eula_nl.html"; break;
                case 6:
                    eulaUrl = "file:///android_asset/eula_sv.html"; break;
                case 7:
                    eulaUrl = "file:///android_asset/eula_zh-rTW.html"; break;
                case 8:
                    eulaUrl = "file:///android_asset/eula_zh-rCN.html"; break;
                case 9:
                    eulaUrl = "file:///android_asset/eula_jp.html"; break;
                case 10:
                    eulaUrl = "file:///android_asset/eula_kr.html"; break;
                case 11:
                    eulaUrl = "file:///android_asset/eula_tr.html"; break;
                default:
                    eulaUrl = "file:///android_asset/eula_en.html"; break;
            }
            webView.loadUrl(eulaUrl);
        }

        //ListAdapterにリストを追加.
        MenuListArrayAdapter listAdapter = new MenuListArrayAdapter(this,
                R.layout.ncc_list_row, items_menu);

        //ListAdapterにリストアイテムがセットされたリストを、リストビューにセット
        listView_menu.setAdapter(listAdapter);

        /* リストを選択した時の処理 */
        listView_menu.setOnItemClickListener(new ListView.OnItemClickListener() {
            // Reads the tapped row's text and ignores the tap while a message dialog or the NCC
            // info list is showing, or while multiTouchBarrier is set. It then raises the barrier
            // and offers the text to each handler group in turn until one claims it. Dialogs clear
            // the barrier when dismissed; a started submenu leaves it set until onResume.
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                ListView listView = (ListView) parent;
                MenuListRow row = ((MenuListArrayAdapter) listView.getAdapter()).getItem(position);
                if (row == null) {
                    return;
                }
                String text = row.getText();

                // The message dialog is the one showButtonDialog and the GPS notice open; the
                // barrier is cleared when they open, so this check is what blocks taps behind
                // them.
                if (messageDialog != null && messageDialog.isShowing()) {
                    return;
                }
                if(alertDialog != null){
                    if(alertDialog.isShowing()){
                        return;
                    }
                }

                //マルチタッチ対策
                if (multiTouchBarrier) {
                    return;
                }
                // Raised before dispatch so a second finger landing on another row is dropped
                // until the dialog or submenu started by this tap finishes.
                multiTouchBarrier = true;

                // Each handler returns true once it recognises the text, which stops the chain;
                // the empty bodies are intentional because the handlers do the work themselves.
                if (onClickSettings_Settings(text)) {

                } else if (onClickSettings_Ncc(text)) {

                } else if (onClickSettings_Ncc_Advanced(text)) {

                } else if (onClickSettings_Debug(text)) {

                } else if (onClickInfo_Info(text)) {

                }
            }

            /**
             * onItemClick: Settings_Settingsのリスト
             * @param text リスト表示内容
             * @return 該当あればtrue、無ければfalse
             */
            boolean onClickSettings_Settings(String text) {

                // Auto time sync is an On/Off single-choice setting saved to auto_synctime; it
                // does not use the button_dlg_sync_time yes/no dialog.
                if (text.equals(getStringEx(R.string.N194_menu_set_time_sync))) { // 日時同期
                    showSingleChoiceDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N476_menu_set_auto_sync_time_msg),
                            choice_dlg_sync_time);
                } else if (text.equals(getStringEx(R.string.N195_menu_set_battery))) { // バッテリー
                    showSpinnerDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N016_menu_set_battery_msg), spinner_dlg_battery);
                } else if(text.equals(getStringEx(R.string.N470_menu_set_thumbnails))) {  // 大サムネイル
                    showSpinnerDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N478_menu_set_thumbnails_msg), spinner_dlg_thumbnail);
                } else if(text.equals(getStringEx(R.string.N488_menu_set_gps_info))) {
                    // When location is off or permission is missing, a one-button notice is shown
                    // first and the barrier is cleared at once. NotSettingGpsCallback still opens
                    // the GPS spinner dialog if the notice is answered with OK.
                    if (!GpsManager.getInstance(activity).isEnabledGps() || !GpsManager.isGrantedLocationPermission(NccSettingMenuActivity.this)) {
                        messageDialog = new NccMessageDialog(activity,
                                NccMessageDialog.MODE_OK, true);
                        messageDialog.setOnResultListener(new NotSettingGpsCallback());
                        messageDialog.setTitle(
                                getStringEx(R.string.N488_menu_set_gps_info));
                        messageDialog.setMessage(
                                getStringEx(R.string.N491_please_set_gps_info));
                        messageDialog.setMessageSub(null);
                        messageDialog.show();
                        multiTouchBarrier = false;
                    } else {    // GPSがオンの場合
                        showSpinnerDialog(NccSettingMenuActivity.this, text,
                                getStringEx(R.string.N489_menu_set_gps_info_msg), spinner_dlg_gpsInfo);
                    }
                } else if (text.equals(getStringEx(R.string.N196_menu_set_imageSize))) {
                    showSingleChoiceDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N486_menu_set_image_size_msg),
                            choice_dlg_dispSize);
                } else if (text.equals(getStringEx(R.string.N197_menu_set_autoTrans))) {
                    showSingleChoiceDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N033_menu_set_autoTrans_msg),
                            choice_dlg_autoTrans);
                } else if (text.equals(getStringEx(R.string.N198_menu_set_autoLaunch))) {
                    showSingleChoiceDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N034_menu_set_autoLaunch_msg),
                            choice_dlg_autoLaunch);
                } else if (text.equals(getStringEx(R.string.N199_menu_set_ncc))) {// NCC設定
                    // OpenCompletion counts as connected: NCC settings need it, and the update
                    // screen is refused in that state.
                    if (dsc.getOpenState() != DscController.PTPOpenState.OpenCompletion) {
                        showMessage(null,
                                getString(R.string.N011_message_error_unconnected_camera));
                        multiTouchBarrier = false;
                    } else {
                        // Models whose module disables the WMA setting get an error message
                        // instead of the NCC page.
                        if (!ModulesManager.getInstance().getModule().isEnabledWMASetting()) {
                            showMessage(null, getStringEx(R.string.N477_message_error_built_in_wma));
                            multiTouchBarrier = false;
                        } else {
                            // Opens this activity again with the NCC page ID; the barrier stays
                            // raised until this screen's onResume.
                            Intent intent = new Intent(NccSettingMenuActivity.this,
                                    NccSettingMenuActivity.class);
                            intent.putExtra("ID", R.string.N199_menu_set_ncc);
                            StartActivity(intent);
                        }
                    }
                } else if (text.equals(getStringEx(R.string.N200_menu_set_language))) {
                    showSpinnerDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N035_menu_set_language_msg), spinner_dlg_language);
                } else if(text.equals(getStringEx(R.string.N201_menu_set_debug))){   // デバッグ
                    // Opens the debug page as another instance of this activity.
                    Intent intent = new Intent(NccSettingMenuActivity.this,
                            NccSettingMenuActivity.class);
                    intent.putExtra("ID", R.string.N201_menu_set_debug);
                    StartActivity(intent);
                } else {
                 return false;
                }
                return true;
            }

            /**
             * onItemClick: Settings_NCCのリスト
             * @param text リスト表示内容
             * @return 該当あればtrue、無ければfalse
             */
            boolean onClickSettings_Ncc(String text) {

                // SSID text input; Save is enabled only for a printable ASCII string within the
                // SSID length limits.
                if (text.equals(getStringEx(R.string.N107_menu_set_ssid))) { // SSID
                    showInputDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N070_menu_set_ssid_msg), input_dlg_ssid);
                } else if (text.equals(getStringEx(R.string.N108_menu_set_certificate))) { // 認証
                    showSingleChoiceDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N072_menu_set_certificate_msg),
                            choice_dlg_certificate);
                } else if (text.equals(getStringEx(R.string.N109_menu_set_wpa_pass))) { // パスワード
                    // The ASCII and hex password rows both edit NccWpaPassphrase but use different
                    // validity checks in the input dialog.
                    showInputDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N080_menu_set_wpa_pass_msg),
                            input_dlg_pass);
                } else if (text.equals(getStringEx(R.string.N257_menu_set_wpa_pass_hex))) { // パスワード（16進数)
                    showInputDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N258_menu_set_wpa_pass_hex_msg),
                            input_dlg_pass_hex);
                } else if (text.equals(getStringEx(R.string.N111_menu_set_channel))) {
                    showSpinnerDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N087_menu_set_channel_msg),
                            spinner_dlg_channel);
                } else if (text.equals(getStringEx(R.string.N112_menu_set_ncc_timeout))) { // Idle Timeout
                    showSingleChoiceDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N100_menu_set_ncc_timeout_msg),
                            choice_dlg_timeout);
                } else if (text.equals(getStringEx(R.string.N267_menu_set_ncc_advanced))) { // 本体設定
                    // Opens the advanced page as another instance of this activity; its Back check
                    // validates the three addresses.
                    Intent intent = new Intent(NccSettingMenuActivity.this,
                            NccSettingMenuActivity.class);
                    intent.putExtra("ID", R.string.N267_menu_set_ncc_advanced);
                    StartActivity(intent);
                } else if (text.equals(getStringEx(R.string.N106_menu_set_ncc_info))) {
                    // Builds the summary rows from the pending values, which may not be on the
                    // camera yet. The barrier is cleared at once because no dismiss listener is
                    // attached here; the alertDialog.isShowing() check blocks taps instead.
                    ArrayList<TowColList> twoColItems = getNccSettingInfo();
                    alertDialog = ListDialog.showTowColListDialog(NccSettingMenuActivity.this, text, twoColItems);
                    multiTouchBarrier = false;
                } else if (text.equals(getStringEx(R.string.N280_menu_set_format_settings))) {   // 初期化
                    // Factory-reset confirmation; ConfirmCallback runs FactoryResetNcc when the
                    // user answers yes.
                    showButtonDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N113_menu_set_shipping_msg), button_dlg_shipping);
                } else {
                    return false;
                }
                return true;
            }

            // Rows of the NCC advanced page. The three address dialogs only store their values;
            // whether the combination is usable is checked by isScopeIpAddress when Back is
            // pressed on this page.
            boolean onClickSettings_Ncc_Advanced(String text) {
                if (text.equals(getStringEx(R.string.N205_menu_set_wps_mode))) { // WPSモード
                    showSingleChoiceDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N077_menu_set_wps_mode_msg),
                            choice_dlg_wps_mode);
                } else if (text.equals(getStringEx(R.string.N203_menu_set_wps_pin))) {
                    showInputDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N071_menu_set_wps_pin_msg), input_dlg_wps_pin);
                } else if(text.equals(getStringEx(R.string.N253_menu_set_input_password))) {
                    showSingleChoiceDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N254_menu_set_input_password_msg), choice_dlg_input_password);
                } else if(text.equals(getStringEx(R.string.N259_menu_set_subnet_mask))) {
                    showInputDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N260_menu_set_subnet_mask_msg), input_dlg_subnet_mask);
                } else if(text.equals(getStringEx(R.string.N261_menu_set_dhcp_server_ip))) {
                    showInputDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N262_menu_set_dhcp_server_ip_msg), input_dlg_dhcp_server_ip);
                } else if(text.equals(getStringEx(R.string.N263_menu_set_dhcp_client_ip))) {
                    showInputDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N264_menu_set_dhcp_client_ip_msg), input_dlg_dhcp_client_ip);
                } else {
                    return false;
                }
                return true;
            }

            /**
             * onItemClick: Debugのリスト
             */
            boolean onClickSettings_Debug(String text) {
                // Frame-rate row opens the 1–30 spinner dialog.
                if (text.equals(getStringEx(R.string.N212_menu_set_framerate))) {
                    showSpinnerDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N047_menu_set_framerate_msg), spinner_dlg_fps);
                }

                // Camera reboot prompt; both of its buttons close this page.
                if (text.equals(getStringEx(R.string.N270_dlg_reboot_title))) {     // カメラを再起動
                    showDebagModeRebootDialog(NccSettingMenuActivity.this);
                    return true;
                }
                return false;
            }

            /**
             * onItemClick: etc_Infoのリスト
             */
            boolean onClickInfo_Info(String text) {
                if (text.equals(getStringEx(R.string.N214_menu_info_camera))) { //親　カメラ情報
                    // A non-null device info means a camera is connected; its model name becomes
                    // the single list row, otherwise the not-connected message does.
                    PtpInterface.DeviceInfoDataset deviceInfo = dsc.GetDeviceInfo();
                    if (deviceInfo != null) // カメラと接続されている
                        list_dlg_items[list_dlg_camera][0] = deviceInfo.Model;
                    else
                        list_dlg_items[list_dlg_camera][0] =
                                getStringEx(R.string.N011_message_error_unconnected_camera);
                    showListDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N050_menu_info_camera_msg),
                            list_dlg_camera);
                } else if (text.equals(getStringEx(R.string.N215_menu_info_ncc))) { //孫　NCC情報
                    Intent intent =
                            new Intent(NccSettingMenuActivity.this, NccSettingMenuActivity.class);
                    intent.putExtra("ID", R.string.N215_menu_info_ncc);
                    StartActivity(intent);
                } else if (text.equals(getStringEx(R.string.N219_menu_info_app))) { // //孫　APP設定
                    Intent intent =
                            new Intent(NccSettingMenuActivity.this, NccSettingMenuActivity.class);
                    intent.putExtra("ID", R.string.N219_menu_info_app);
                    StartActivity(intent);
                } else if (text.equals(getStringEx(R.string.N216_menu_info_link_speed))) { //孫　リンク速度の表示
                    // Replaces the sampled link speed with the not-connected message when no
                    // device info is available.
                    if (dsc.GetDeviceInfo() == null)  //カメラと接続されていない
                        list_dlg_items[list_dlg_link_speed][0] =
                                getStringEx(R.string.N011_message_error_unconnected_camera);
                    showListDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N052_menu_info_link_speed_msg),
                            list_dlg_link_speed);
                } else if (text.equals(getStringEx(R.string.N217_menu_info_serial))) { //孫　シリアル番号
                    // With a camera connected, internal-WMA models show "---" and other models
                    // show the stored serial number; without a camera the not-connected message is
                    // shown.
                    if (dsc.GetDeviceInfo() != null) {
                        if (ModulesManager.getInstance().getModule().isWMAInternalModel()) {
                            list_dlg_items[list_dlg_serial_number][0] = "---";
                        } else {
                            list_dlg_items[list_dlg_serial_number][0] = m_Setting.NccSettingsInfo.NccSerialNumber;
                        }
                    } else {
                        list_dlg_items[list_dlg_serial_number][0] = getStringEx(R.string.N011_message_error_unconnected_camera);
                    }
                    showListDialog(NccSettingMenuActivity.this, text, getStringEx(R.string.N055_menu_info_serial_msg), list_dlg_serial_number);
                } else if (text.equals(getStringEx(R.string.N218_menu_info_firm_version))) { //孫　カメラ(NCC)の
                    // Same three-way choice as the serial number, with the firmware text built by
                    // convertStringFWVersion.
                    if (dsc.GetDeviceInfo() != null) {
                        if (ModulesManager.getInstance().getModule().isWMAInternalModel()) {
                            list_dlg_items[list_dlg_fw_version][0] = "---";
                        } else {
                            list_dlg_items[list_dlg_fw_version][0] = getStringEx(R.string.N058_dlglist_version_0) + " " + convertStringFWVersion(m_Setting.NccSettingsInfo.NccFirmwareVersion);
                        }
                    } else {
                        list_dlg_items[list_dlg_fw_version][0] = getStringEx(R.string.N011_message_error_unconnected_camera);
                    }
                    showListDialog(NccSettingMenuActivity.this, text, getStringEx(R.string.N057_menu_info_firm_version_msg), list_dlg_fw_version);
                } else if (text.equals(getStringEx(R.string.N220_menu_info_version))) { //孫　バージョンの
                    showListDialog(NccSettingMenuActivity.this, text, getStringEx(R.string.N060_menu_info_version_msg), list_dlg_version);
                } else if (text.equals(getStringEx(R.string.N221_menu_info_update))) { //孫　アップデート
                    // The update page is refused while the PTP session is fully open
                    // (OpenCompletion), the reverse of the condition the NCC settings row
                    // requires.
                    if (dsc.getOpenState() == DscController.PTPOpenState.OpenCompletion) {
                        showMessage(null, getStringEx(R.string.N068_message_error_cannot_connected_internet));
                        multiTouchBarrier = false;
                    } else {
                        Intent intent = new Intent(NccSettingMenuActivity.this, NccSettingMenuActivity.class);
                        intent.putExtra("ID", R.string.N221_menu_info_update);
                        StartActivity(intent);
                    }
                } else if (text.equals(getStringEx(R.string.N272_menu_info_eula))) {
                    Intent intent = new Intent(NccSettingMenuActivity.this,
                            NccSettingMenuActivity.class);
                    intent.putExtra("ID", R.string.N272_menu_info_eula);
                    StartActivity(intent);
                } else if (text.equals(getStringEx(R.string.N062_menu_info_connect_market))) {
                    // Market and support both go through a yes/no dialog that adds a caution
                    // sub-message before leaving the app.
                    showButtonDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N064_menu_info_connect_market_msg),
                            button_dlg_connect_market);
                } else if (text.equals(getStringEx(R.string.N063_menu_info_connect_support))) {
                    showButtonDialog(NccSettingMenuActivity.this, text,
                            getStringEx(R.string.N066_menu_info_connect_support_msg),
                            button_dlg_connect_support);
                } else {
                    return false;
                }
                return true;
            }
        });
    }

    public void onClick(View v) {
	}

	/* タッチした時 */
	public boolean onTouch(View view, MotionEvent motionEvent) {
		return false;
	}

	// Lowers the barrier left raised when a row started a submenu, so taps work again once the
	// user returns here.
	@Override
	public void onResume() {
        super.onResume();
		multiTouchBarrier = false;
		isDoneOnNewIntent = false;
	}

    // Detaches the PTP listener unless the pause was flagged as NFC-caused, then sets that flag.
    // On Android 8.0 and later AssistService is stopped and, when auto launch is on, started again
    // as a foreground service.
    @Override
    public void onPause() {
        super.onPause();

        if (!isPauseByNFC())
            dsc.setOnPTPClosedListener(null);
        setPauseByNFC(true);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopService(new Intent(getApplicationContext(), AssistService.class));
            if (m_Setting.auto_launch_app == SettingsManager.auto_on /* ON */)
                startForegroundService(new Intent(getApplicationContext(), AssistService.class));
        }
    }

	// Result of UpdateNccSettings: isError when a send to the camera failed, isChanged when any
	// compared field differed.
	class NccSettingsStatus {
		boolean isError = false;

		boolean isChanged = false;
	}

	// restart=trueの時、カメラへの設定に失敗した場合はisErrorがtrueになり、以降の項目は処理しません。
	// 内容に変更があった場合、isChangedがtrueになります。
	private void UpdateNccSettings(NccSettingsStatus status, boolean restart) {
		// With restart false nothing is sent; the pass only sets change when a field differs from
		// the snapshot. With restart true each differing field is sent in this fixed order: SSID,
		// WPS PIN, auth, WPS mode, passphrase, WPS timeout, channel, idle timeout, subnet mask,
		// DHCP server, DHCP client. The first failed send restores that field from the snapshot,
		// and the !error guards skip every later field.
		boolean change = false;
		boolean error = false;

		// SSID
		if (!(m_Setting.NccSettingsInfo.NccSSID)
				.equals(m_Setting.NccSettingsInfoOriginal.NccSSID)) {
			if (restart && !(dsc.SetNccSSID(m_Setting.NccSettingsInfo.NccSSID))) {
				error = true;
				m_Setting.NccSettingsInfo.NccSSID = m_Setting.NccSettingsInfoOriginal.NccSSID;
			} else {
				change = true;
			}
		}

		// pinコード
		if (!error && !(m_Setting.NccSettingsInfo.NccWpsPin)
				.equals(m_Setting.NccSettingsInfoOriginal.NccWpsPin)) {
			if (restart && !(dsc.SetNccWpsPin(m_Setting.NccSettingsInfo.NccWpsPin))) {
				error = true;
				m_Setting.NccSettingsInfo.NccWpsPin =
						m_Setting.NccSettingsInfoOriginal.NccWpsPin;
			} else {
				change = true;
			}
		}

		// 証明書
		if (!error && m_Setting.NccSettingsInfo.NccWifiAuth != m_Setting.NccSettingsInfoOriginal.NccWifiAuth) {
			if (restart && !(dsc.SetNccWifiAuth(m_Setting.NccSettingsInfo.NccWifiAuth))) {
				error = true;
				m_Setting.NccSettingsInfo.NccWifiAuth =
						m_Setting.NccSettingsInfoOriginal.NccWifiAuth;
			} else {
				// Only a real push to open auth also sends an empty passphrase. If that send
				// fails, the passphrase is restored and error stops the rest; in the dry run the
				// auth difference simply counts as a change.
				if (restart && m_Setting.NccSettingsInfo.NccWifiAuth == NccSettingsInfoDataset.NccWifiAuth_open) {
					// オープンに変更された場合のみ発行
					m_Setting.NccSettingsInfo.NccWpaPassphrase = "";
					if (!(dsc
							.SetNccWpaPassphrase(m_Setting.NccSettingsInfo.NccWpaPassphrase))) {
						m_Setting.NccSettingsInfo.NccWpaPassphrase =
								m_Setting.NccSettingsInfoOriginal.NccWpaPassphrase;
						error = true;
					} else {
						change = true;
					}
				} else {
					change = true;
				}
			}
		}

		// WPS
		if (!error && m_Setting.NccSettingsInfo.NccWpsMode != m_Setting.NccSettingsInfoOriginal.NccWpsMode) {
			if (restart && !(dsc.SetNccWpsMode(m_Setting.NccSettingsInfo.NccWpsMode))) {
				error = true;
				m_Setting.NccSettingsInfo.NccWpsMode =
						m_Setting.NccSettingsInfoOriginal.NccWpsMode;
			} else {
				change = true;
			}
		}

		// パスワード
		if (!error && !(m_Setting.NccSettingsInfo.NccWpaPassphrase)
				.equals(m_Setting.NccSettingsInfoOriginal.NccWpaPassphrase)) {
			// Under open auth a differing passphrase is blanked locally and not counted as a
			// change, in both the dry run and the real push.
			if (m_Setting.NccSettingsInfo.NccWifiAuth != NccSettingsInfoDataset.NccWifiAuth_open) {
				if (restart && !(dsc
						.SetNccWpaPassphrase(m_Setting.NccSettingsInfo.NccWpaPassphrase))) {
					error = true;
					m_Setting.NccSettingsInfo.NccWpaPassphrase =
							m_Setting.NccSettingsInfoOriginal.NccWpaPassphrase;
				} else {
					change = true;
				}
			} else {
				m_Setting.NccSettingsInfo.NccWpaPassphrase = "";
			}
		}

		// wpsタイムアウト
		if (!error && m_Setting.NccSettingsInfo.NccWpsTimeout != m_Setting.NccSettingsInfoOriginal.NccWpsTimeout) {
			if (restart && !(dsc.SetNccWpsTimeout(m_Setting.NccSettingsInfo.NccWpsTimeout))) {
				error = true;
				m_Setting.NccSettingsInfo.NccWpsTimeout =
						m_Setting.NccSettingsInfoOriginal.NccWpsTimeout;
			} else {
				change = true;
			}
		}

		// チャンネル
		if (!error && m_Setting.NccSettingsInfo.NccWifiChannel != m_Setting.NccSettingsInfoOriginal.NccWifiChannel) {
			if (restart && !(dsc.SetNccWifiChannel(m_Setting.NccSettingsInfo.NccWifiChannel))) {
				error = true;
				m_Setting.NccSettingsInfo.NccWifiChannel =
						m_Setting.NccSettingsInfoOriginal.NccWifiChannel;
			} else {
				change = true;
			}
		}

		// アイドルタイムアウト
		if (!error && m_Setting.NccSettingsInfo.NccIdleTimeout != m_Setting.NccSettingsInfoOriginal.NccIdleTimeout) {
			if (restart && !(dsc.SetNccIdleTimeout(m_Setting.NccSettingsInfo.NccIdleTimeout))) {
				error = true;
				m_Setting.NccSettingsInfo.NccIdleTimeout =
						m_Setting.NccSettingsInfoOriginal.NccIdleTimeout;
			} else {
				change = true;
			}
		}

        // Addresses and mask are packed ints, so these three fields are compared with != rather
        // than equals.
        if (!error && m_Setting.NccSettingsInfo.NccSubnetMask != m_Setting.NccSettingsInfoOriginal.NccSubnetMask) {
            if (restart && !(dsc.SetNccIpMask(m_Setting.NccSettingsInfo.NccSubnetMask))) {
                error = true;
                m_Setting.NccSettingsInfo.NccSubnetMask = m_Setting.NccSettingsInfoOriginal.NccSubnetMask;
            } else {
                change = true;
            }
        }

        if (!error && m_Setting.NccSettingsInfo.NccDhcpServerIpAddr != m_Setting.NccSettingsInfoOriginal.NccDhcpServerIpAddr) {
            if (restart && !(dsc.SetNccIpAddr(m_Setting.NccSettingsInfo.NccDhcpServerIpAddr))) {
                error = true;
                m_Setting.NccSettingsInfo.NccDhcpServerIpAddr = m_Setting.NccSettingsInfoOriginal.NccDhcpServerIpAddr;
            } else {
                change = true;
            }
        }

        if (!error && m_Setting.NccSettingsInfo.NccDhcpClientIpAddr != m_Setting.NccSettingsInfoOriginal.NccDhcpClientIpAddr) {
            if (restart && !(dsc.SetNccDhcpClientIpAddr(m_Setting.NccSettingsInfo.NccDhcpClientIpAddr))) {
                error = true;
                m_Setting.NccSettingsInfo.NccDhcpClientIpAddr = m_Setting.NccSettingsInfoOriginal.NccDhcpClientIpAddr;
            } else {
                change = true;
            }
        }

		status.isError = error;
		status.isChanged = change;

		// After a real push the snapshot takes the current values and is saved, so the next Back
		// compares against what was just sent. A failure then shows the set-failure message.
		if (restart) {
			m_Setting.NccSettingsInfoOriginal.copy(m_Setting.NccSettingsInfo);
			m_Setting.save();

			if (status.isError) {
				showErrorSetNccProperty();
				return;
			}
		}
	}

	// 戻るキー
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the NCC page validates the password and, when anything changed, asks to reboot
		// the camera instead of leaving. Back on the advanced page only leaves when the addresses
		// pass isScopeIpAddress. Returning false skips super.onKeyDown, so the page stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (menu_type == R.string.N199_menu_set_ncc) {// 前画面へ戻る
				// 戻る直前に無線関連設定を行う
				if (m_Setting.NccSettingsInfo.NccWifiAuth != NccSettingsInfoDataset.NccWifiAuth_open) {
					// A secured setup needs a non-empty passphrase that passes the check for its
					// input mode; failing shows a message and keeps the user on the page.
					if ((m_Setting.NccSettingsInfo.NccWpaPassphrase).equals("")) {
						showMessage(getStringEx(R.string.N199_menu_set_ncc),
								getStringEx(R.string.N269_message_error_no_password));
						return false;
					} else {
						// Mode and passphrase can disagree if the input type was switched on the
						// advanced page after the passphrase was set, so the passphrase is checked
						// again against the current mode.
						if (m_Setting.NccSettingsInfo.NccInputPassword == NccSettingsInfoDataset.NccInputPassword_ASCII) {
							if (!m_Setting.NccSettingsInfo.isPassphraseAscii()) {
								showMessage(getStringEx(R.string.N199_menu_set_ncc),
										getStringEx(R.string.N277_message_error_invalid_password));
								return false;
							}
						} else { /* 16進数 */
							if (!m_Setting.NccSettingsInfo.isPassphraseHex()) {
								showMessage(getStringEx(R.string.N199_menu_set_ncc),
										getStringEx(R.string.N277_message_error_invalid_password));
								return false;
							}
						}
					}
				}

				// Dry run only: finds out whether anything differs from the snapshot without
				// sending anything.
				NccSettingsStatus status = new NccSettingsStatus();
				UpdateNccSettings(status, false);
				// Any difference leads to the reboot dialog, whose buttons either push the values
				// or discard them.
				if (status.isChanged) {
					// カメラを再起動します（ダイアログ）
					showRebootDialog(NccSettingMenuActivity.this);
					return false;
				} else {
					// Nothing differs, so the snapshot is copied back over the working values and
					// saved before the normal Back handling runs.
					m_Setting.NccSettingsInfo.copy(m_Setting.NccSettingsInfoOriginal);
					m_Setting.save();
				}
			}

			// The advanced page cannot be left until the mask and both addresses are consistent;
			// isScopeIpAddress shows its own message on failure.
			if (menu_type == R.string.N267_menu_set_ncc_advanced) {
                if(!isScopeIpAddress(m_Setting.NccSettingsInfo.NccSubnetMask, m_Setting.NccSettingsInfo.NccDhcpServerIpAddr, m_Setting.NccSettingsInfo.NccDhcpClientIpAddr)) {
                    return false;
                }
            }
		}
		return super.onKeyDown(keyCode, event);
	}

    public boolean isScopeIpAddress(int subnetMask, int dhcpServerIpAddr, int dhcpClientIpAddr) {
        int ip = dhcpServerIpAddr & 0xff;
        if (ip == 0xff || ip == 0x00) {
            showMessage(getStringEx(R.string.N267_menu_set_ncc_advanced),
                    getStringEx(R.string.N274_message_error_ip_address));
            return false;
        }

        ip = dhcpClientIpAddr & 0xff;
        if (ip == 0xff || ip == 0x00) {
            showMessage(getStringEx(R.string.N267_menu_set_ncc_advanced),
                    getStringEx(R.string.N274_message_error_ip_address));
            return false;
        }

        // Starts from all ones (-1) and shifts left one bit per pass until the value equals
        // subnetMask or reaches 0, at most 32 shifts. 0xFFFFFF00 matches after 8 shifts.
        // 0xFFFF00FF and 0 never match before 0, so masks that are not a run of leading ones are
        // rejected.
        int tmpSubnetMask = -1;
        for (;;) {
            if (tmpSubnetMask == 0)
                break;
            if ((tmpSubnetMask & ~0) == subnetMask)
                break;
            tmpSubnetMask = tmpSubnetMask << 1;
        }
        if (tmpSubnetMask == 0) {
            showMessage(getStringEx(R.string.N267_menu_set_ncc_advanced),
                    getStringEx(R.string.N275_message_error_subnetmask));
            return false;
        }

        int hostMask = ~subnetMask;
        if ((dhcpServerIpAddr & hostMask) == hostMask ||
                (dhcpClientIpAddr & hostMask) == hostMask) {
            showMessage(getStringEx(R.string.N267_menu_set_ncc_advanced),
                    getStringEx(R.string.N268_message_error_invalid_subnetmask));
            return false;
        }

        // The server and the client must have different addresses.
        if (dhcpServerIpAddr == dhcpClientIpAddr) {
            showMessage(getStringEx(R.string.N267_menu_set_ncc_advanced),
                    getStringEx(R.string.N274_message_error_ip_address));
            return false;
        }

        if ((dhcpServerIpAddr & subnetMask) != (subnetMask & dhcpClientIpAddr)) {
            showMessage(getStringEx(R.string.N267_menu_set_ncc_advanced),
                    getStringEx(R.string.N268_message_error_invalid_subnetmask));
            return false;
        }

        // Rejects a server that sits 1 to 3 above the client: client .10 with server .11, .12 or
        // .13 fails, while .14 or .9 passes. The signed int comparison orders them correctly
        // because the earlier checks ensure both addresses share the top (network) bit.
        if ((dhcpClientIpAddr < dhcpServerIpAddr)
                && (dhcpServerIpAddr <= (dhcpClientIpAddr + 3))) {
            showMessage(getStringEx(R.string.N267_menu_set_ncc_advanced),
                    getStringEx(R.string.N276_message_error_ip_address_collision));
            return false;
        }

        return true;
    }

	// Shared failure message for a rejected camera property write or factory reset.
	private void showErrorSetNccProperty()
	{
		String text = getStringEx(R.string.N281_message_error_set_ncc_property_failure);
		showErrorMessage(null, text);
	}

    // Preselects the row matching the stored value, lets taps move selected, and on OK writes the
    // chosen row back into m_Setting and saves. Cancel writes nothing, and dismissing the dialog
    // lowers the barrier.
    private void showSingleChoiceDialog(Activity activity, String title, String message, int id) {
        switch (id) {
            case choice_dlg_dispSize:
                this.selected = m_Setting.image_size2;
                break;
            case choice_dlg_autoTrans:
                this.selected = m_Setting.auto_trans_image;
                break;
            case choice_dlg_autoLaunch:
                this.selected = m_Setting.auto_launch_app;
                break;
            // Searches wifi_auth_table for the stored auth value; an unknown value leaves row 0
            // (open) selected.
            case choice_dlg_certificate: // 証明書の種類
                this.selected = 0;
                for (int i = 0; i < choice_dlg_certificate_itemcount; i++) {
                    if (m_Setting.NccSettingsInfo.NccWifiAuth == wifi_auth_table[i]) {
                        this.selected = i;
                        break;
                    }
                }
                break;
            case choice_dlg_wps_mode:
                this.selected = m_Setting.NccSettingsInfo.NccWpsMode;
                break;
            case choice_dlg_timeout:
                // Finds the row whose table entry equals the stored timeout. If none matches, the
                // loop ends at 4 and row 0 (300 seconds) is used.
                for (this.selected = 0;
                     this.selected < choice_dlg_timeout_itemcount; this.selected++) {
                    if (m_Setting.NccSettingsInfo.NccIdleTimeout == idle_timeout_table[this.selected])
                        break;
                }
                if (this.selected == choice_dlg_timeout_itemcount)
                    this.selected = 0;
                break;
            case choice_dlg_input_password:
                this.selected = m_Setting.NccSettingsInfo.NccInputPassword;
                break;
            case choice_dlg_sync_time:
                this.selected = m_Setting.auto_synctime;
                break;
            default:
                this.selected = 0;
        }

        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.ncc_choice_dialog, (ViewGroup) findViewById(R.id.LinearLayout));
        ListView listView_choice = view.findViewById(R.id.listView_choice);
        // choice_dlg_items[id] must already have been filled by onStart, or the adapter receives a
        // null array.
        ArrayAdapter<String> arrayAdapter_choice = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, choice_dlg_items[id]);
        listView_choice.setAdapter(arrayAdapter_choice);
        listView_choice.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Marks the preselected row; selected is expected to lie within the row count.
        listView_choice.setItemChecked(this.selected, true);
        listView_choice.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only moves selected; nothing is stored until OK.
                selected = position;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title); // タイトル設定
        builder.setView(view);
        builder.setMessage(message); // メッセージ設定
        builder.setPositiveButton(getStringEx(R.string.N252_btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (id) {
                            case choice_dlg_dispSize:
                                m_Setting.image_size2 = selected;
                                break;
                            case choice_dlg_autoTrans:
                                m_Setting.auto_trans_image = selected;
                                break;
                            case choice_dlg_autoLaunch:
                                m_Setting.auto_launch_app = selected;
                                // Turning auto launch on or off also enables or disables the
                                // NccWifiManager service right away.
                                if (m_Setting.auto_launch_app == SettingsManager.auto_on) {
                                    NccWifiManager.getInstance().setEnabledService(true);
                                } else {
                                    NccWifiManager.getInstance().setEnabledService(false);
                                }
                                break;
                            case choice_dlg_certificate: // 証明書の種類
                                // WPA2 is stored at once and saved below; open is stored only if
                                // the user confirms the follow-up question in setWifiAuth.
                                setWifiAuth(activity, wifi_auth_table[selected]);
                                break;
                            case choice_dlg_wps_mode:
                                m_Setting.NccSettingsInfo.NccWpsMode = selected;
                                break;
                            case choice_dlg_timeout:
                                m_Setting.NccSettingsInfo.NccIdleTimeout = idle_timeout_table
                                        [selected];
                                break;
                            case choice_dlg_input_password:
                                m_Setting.NccSettingsInfo.NccInputPassword = selected;
                                break;
                            case choice_dlg_sync_time:
                                m_Setting.auto_synctime = selected;
                                break;
                            default:
                        }
                        // Saves after every OK, even when the choice is unchanged or the open-auth
                        // confirmation is still pending.
                        m_Setting.save();
                    }
                });
        builder.setNegativeButton(getStringEx(R.string.N251_btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true); // キャンセル可能
        alertDialog.setCanceledOnTouchOutside(false); // ダイアログ外のタッチ無効
        // Dismiss covers OK, Cancel and the Back key alike, so the barrier is lowered on each way
        // out.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface unuseddialog) {
                multiTouchBarrier = false;
            }
        });
        alertDialog.show();
    }

    // Records which action the yes/no dialog confirms, replaces any message dialog still open, and
    // lowers the barrier immediately since no dismiss listener is attached; the
    // messageDialog.isShowing() check blocks taps meanwhile.
    private void showButtonDialog(Activity activity, String title, String message, int id) {
        CurrentButtonDialogId = id;
        NccBaseActivity.DismissDialog(messageDialog);

        messageDialog = new NccMessageDialog(this, NccMessageDialog.MODE_YESNO, (title != null));
        messageDialog.setOnResultListener(new ConfirmCallback());
        if (title != null) {
            messageDialog.setTitle(title);
        }
        if (message != null) {
            messageDialog.setMessage(message);
        }
        // Market and support dialogs add a caution line; all other button dialogs clear the
        // sub-message.
        switch (id) {
            case button_dlg_connect_market:
            case button_dlg_connect_support:
                messageDialog.setMessageSub(getStringEx(R.string.N065_menu_info_connect_caution));
                break;
            default:
                messageDialog.setMessageSub(null);
        }
        messageDialog.show();

        multiTouchBarrier = false;
    }

    // Read-only list of the one-row text in list_dlg_items[id]; OK only closes it, and dismissing
    // lowers the barrier.
    private void showListDialog(Activity activity, String title, String message, int id) {
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.ncc_choice_dialog, (ViewGroup) findViewById(R.id.LinearLayout));
        ListView listView_choice = (ListView) view.findViewById(R.id.listView_choice);
        ArrayAdapter arrayAdapter_choice = new ArrayAdapter(this, android.R.layout.simple_list_item_1, list_dlg_items[id]);
        listView_choice.setAdapter(arrayAdapter_choice);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title); // タイトル設定
        builder.setMessage(message); // メッセージ設定
        builder.setView(view);
        builder.setPositiveButton("OK", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true); // キャンセル可能
        alertDialog.setCanceledOnTouchOutside(false); // ダイアログ外のタッチ無効
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface unuseddialog) {
                multiTouchBarrier = false;
            }
        });
        alertDialog.show();
    }

    // One layout serves every input dialog. Text ids use the single field; the subnet and DHCP ids
    // hide it and use four octet fields. A TextWatcher enables Save per id, onShow sets the first
    // state for password dialogs, and Save writes the value into NccSettingsInfo and saves.
    private void showInputDialog(Activity activity, String title, String message, final int id) {

		final EditText input;

        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.ncc_input_dialog, (ViewGroup)findViewById(R.id.LinearLayout));

        dialog = new AlertDialog.Builder(activity).create();

        dialog.setMessage(message); // メッセージ設定

		// 入力ダイアログの初期化
        View common = view.findViewById(R.id.linearLayout_common);
        // Starts with the single-field group visible and the IP group hidden; the address ids swap
        // them below.
        common.setVisibility(View.VISIBLE);

		View NccIp = view.findViewById(R.id.linearLayout_NccIP);
		NccIp.setVisibility(View.GONE);

		EditText      editText_input = (EditText)      view.findViewById(R.id.editText_input);
		TextView    textView_inputTitle = (TextView)    view.findViewById(R.id.textView_input_title);
		TextView    textView_unit  = (TextView)    view.findViewById(R.id.textView_unit);

		final EditText editText_input1 = (EditText) view.findViewById(R.id.editText_input1);
		final EditText editText_input2 = (EditText) view.findViewById(R.id.editText_input2);
		final EditText editText_input3 = (EditText) view.findViewById(R.id.editText_input3);
		final EditText editText_input4 = (EditText) view.findViewById(R.id.editText_input4);

		input = editText_input;
		// Prepares the field for each id and picks the text to show; the address ids fill the
		// octet fields instead.
		switch (id) {
			case input_dlg_ssid:
				dispStr = m_Setting.NccSettingsInfo.NccSSID;
				// SSID characters stay visible while typing, and no title or unit label is shown.
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				textView_inputTitle.setVisibility(View.GONE);
				textView_unit.setVisibility(View.GONE);
				break;
			case input_dlg_pass:
			case input_dlg_pass_hex:
				dispStr = m_Setting.NccSettingsInfo.NccWpaPassphrase;
				// Both password dialogs start from the stored passphrase with masked input and a
				// title above the field.
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				textView_inputTitle.setVisibility(View.VISIBLE);
				textView_inputTitle.setText(getStringEx(R.string.N081_menu_set_wpa_pass_input_title));
				textView_unit.setVisibility(View.GONE);
                break;
			case input_dlg_wps_pin:
                // After a checksum error the reopened dialog shows the rejected input kept in
                // TempDigit instead of the stored PIN.
                if (TempDigit == null)
                    dispStr = m_Setting.NccSettingsInfo.NccWpsPin;
                else
                    dispStr = TempDigit;
				// Limits typed characters to digits, spaces and hyphens.
				input.setFilters(new InputFilter[] {new WpsPinInputFilter()});
				textView_inputTitle.setVisibility(View.GONE);
				textView_unit.setVisibility(View.GONE);
				break;
			case input_dlg_subnet_mask:
			case input_dlg_dhcp_server_ip:
			case input_dlg_dhcp_client_ip: {
                // Three characters per field plus numeric input, so the octet watchers see at most
                // three digits.
                InputFilter octetLengthFilter[] = {new InputFilter.LengthFilter(3)};

				common.setVisibility(View.GONE);
				NccIp.setVisibility(View.VISIBLE);

                editText_input1.setFilters(octetLengthFilter);
                editText_input2.setFilters(octetLengthFilter);
                editText_input3.setFilters(octetLengthFilter);
                editText_input4.setFilters(octetLengthFilter);
                editText_input1.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText_input2.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText_input3.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText_input4.setInputType(InputType.TYPE_CLASS_NUMBER);

                // 各欄は値を設定して開くため入力済みとして扱う
                validOctet1 = true;
                validOctet2 = true;
                validOctet3 = true;
                validOctet4 = true;

                switch (id) {
                case input_dlg_subnet_mask:
                    // Fills the octet fields before their watchers are attached below, so this
                    // prefill does not trigger the validity checks and the flags set to true stay
                    // in force.
                    setIpAddrToEditText(editText_input1, editText_input2, editText_input3, editText_input4, m_Setting.NccSettingsInfo.NccSubnetMask);
                    break;
                case input_dlg_dhcp_server_ip:
                    setIpAddrToEditText(editText_input1, editText_input2, editText_input3, editText_input4, m_Setting.NccSettingsInfo.NccDhcpServerIpAddr);
                    break;
                case input_dlg_dhcp_client_ip:
                    setIpAddrToEditText(editText_input1, editText_input2, editText_input3, editText_input4, m_Setting.NccSettingsInfo.NccDhcpClientIpAddr);
                    break;
                default:
                }
                break;
            }
			default:
				break;
		}
		// TextViewとEditTextを連動させる。
		input.setText(dispStr);

		// setText above ran before this watcher existed, so the initial text is never checked.
		// SSID and WPS PIN dialogs therefore open with Save enabled, and the password dialogs get
		// their first state in onShow.
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				int textLength = s.length();

				if(id == input_dlg_ssid)
				{
					// SSID needs a length between NccSsid_min_len and NccSsid_max_len and only
					// printable ASCII characters.
					if( NccSettingsInfoDataset.NccSsid_min_len <= textLength && textLength <= NccSettingsInfoDataset.NccSsid_max_len && m_Setting.NccSettingsInfo.isPrintableAsciiString(s.toString()))
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					else
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
				else if(id == input_dlg_pass)
				{
					if(m_Setting.NccSettingsInfo.isPassphraseAscii(s.toString()))
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					else
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
				else if(id == input_dlg_pass_hex)
				{
					if(m_Setting.NccSettingsInfo.isPassphraseHex(s.toString()))
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					else
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
				else if(id == input_dlg_wps_pin)
				{
					// Save is enabled only when checkNccWpsPinDigit returns 4 or 8; the checksum
					// test waits until Save.
					int wpsDigitValue = dsc.checkNccWpsPinDigit(input.getText().toString());

					if(wpsDigitValue==4 || wpsDigitValue ==8)
					{
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
					else
					{
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

        editText_input1.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // An empty field makes the length test fail before parseInt, so clearing a field
                // disables Save instead of throwing. "300" fails the 255 limit and disables it as
                // well.
                int textLength = s.length();
                // An octet field is valid with 1 to 3 characters and a value up to 255.
                if(1 <= textLength && textLength <= 3 && Integer.parseInt(s.toString()) <= 255) {
                    validOctet1 = true;
                }
                else {
                    validOctet1 = false;
                }
                // Recomputes Save from all four flags after each edit.
                enabledChange();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        editText_input2.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int textLength = s.length();
                if(1 <= textLength && textLength <= 3 && Integer.parseInt(s.toString()) <= 255) {
                    validOctet2 = true;
                }
                else {
                    validOctet2 = false;
                }
                enabledChange();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        editText_input3.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int textLength = s.length();
                if(1 <= textLength && textLength <= 3 && Integer.parseInt(s.toString()) <= 255) {
                    validOctet3 = true;
                }
                else {
                    validOctet3 = false;
                }
                enabledChange();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        editText_input4.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int textLength = s.length();
                if(1 <= textLength && textLength <= 3 && Integer.parseInt(s.toString()) <= 255) {
                    validOctet4 = true;
                }
                else {
                    validOctet4 = false;
                }
                enabledChange();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        dialog.setTitle(title); // タイトル設定
        dialog.setView(view);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface unusedDialog) {
                // Sets Save from the stored passphrase, not the field text. The ASCII dialog
                // enables it for a non-hex passphrase of 8–63 characters (7 < length < 64); the
                // hex dialog enables it only for a 64-character hex passphrase. An empty or
                // mismatched passphrase leaves Save off until the user types.
                int textLength = m_Setting.NccSettingsInfo.NccWpaPassphrase.length();
                boolean isHex = m_Setting.NccSettingsInfo.isPassphraseHex();
                switch(id) {
                    case input_dlg_pass:
                        if(!isHex) {
                            if(textLength == 0) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); // 保存を無効化
                            }
                            else if(7 < textLength && textLength < 64){
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); // 保存を有効化
                            }
                            else {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); // 保存を無効化
                            }
                        }
                        else {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); // 保存を無効化
                        }
                        break;
                    case input_dlg_pass_hex:
                        if(isHex) {
                            if(textLength == 0) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); // 保存を無効化
                            }
                            else if(textLength == 64){
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); // 保存を有効化
                            }
                            else {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); // 保存を無効化
                            }
                        }
                        else {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); // 保存を無効化
                        }
                        break;
                    default:
                }
            }
        });

        // Stores the entered value for the dialog's id and saves, except for the address ids,
        // which save and return on their own.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getStringEx(R.string.N250_btn_save), new DialogInterface.OnClickListener() { // 保存をクリック
            public void onClick(DialogInterface dialog, int which) {
                switch (id) {
                    case input_dlg_wps_pin:
                        dispStr = input.getText().toString(); // 値を取得
                        // TempDigit gets the result of getDigitString for the checksum test and
                        // for storage.
                        TempDigit = dsc.getDigitString(dispStr);
                        // An 8-digit PIN with a failing checksum keeps the raw text in TempDigit
                        // and shows an error whose OK reopens this dialog; any other PIN is stored
                        // and TempDigit is cleared.
                        if((dsc.checkNccWpsPinDigit(dispStr) == 8) && (!dsc.checkNccWpsPinChecksum(TempDigit))) {
                            TempDigit = dispStr;
                            messageDialog = new NccMessageDialog(activity, NccMessageDialog.MODE_OK, true);
                            messageDialog.setOnResultListener(new WrongWpsPinCallback());
                            messageDialog.setTitle(title);
                            messageDialog.setMessage(getStringEx(R.string.N117_message_error_wrong_pin_code_checksum));
                            messageDialog.setMessageSub(null);
                            messageDialog.show();
                        }else {
                            m_Setting.NccSettingsInfo.NccWpsPin = TempDigit;
                            TempDigit = null;
                        }
                        break;
					case input_dlg_ssid:
						dispStr = input.getText().toString(); // 値を取得
                        m_Setting.NccSettingsInfo.NccSSID = dispStr;
						break;
					case input_dlg_pass:
					case input_dlg_pass_hex:
						dispStr = input.getText().toString(); // 値を取得
                        m_Setting.NccSettingsInfo.NccWpaPassphrase = dispStr;
						break;
                    // Packs the four octet fields into one int, for example 255, 255, 255, 0 into
                    // 0xFFFFFF00.
                    case input_dlg_subnet_mask: {
                        int subnetMask = convertStringIpAddr(editText_input1.getText().toString(), editText_input2.getText().toString(), editText_input3.getText().toString(), editText_input4.getText().toString());
                        m_Setting.NccSettingsInfo.NccSubnetMask = subnetMask;
                        m_Setting.save();
                        return;
                    }
                    case input_dlg_dhcp_server_ip: {
                        int dhcpServerIp = convertStringIpAddr(editText_input1.getText().toString(), editText_input2.getText().toString(), editText_input3.getText().toString(), editText_input4.getText().toString());
                        m_Setting.NccSettingsInfo.NccDhcpServerIpAddr = dhcpServerIp;
                        m_Setting.save();
                        return;
                    }
                    case input_dlg_dhcp_client_ip: {
                        int dhcpClientIp = convertStringIpAddr(editText_input1.getText().toString(), editText_input2.getText().toString(), editText_input3.getText().toString(), editText_input4.getText().toString());
                        m_Setting.NccSettingsInfo.NccDhcpClientIpAddr = dhcpClientIp;
                        m_Setting.save();
                        return;
                    }
                    default:
				}
				m_Setting.save();
			}
		});

        // Cancelling the PIN dialog discards any rejected PIN text carried over from an earlier
        // attempt.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getStringEx(R.string.N251_btn_cancel), new DialogInterface.OnClickListener() { // キャンセルをクリック
            public void onClick(DialogInterface dialog, int which) {
                if( id==input_dlg_wps_pin ) {
                    TempDigit = null;
                }
            }
        });

        // Back or another cancel path discards the carried PIN text the same way.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if( id==input_dlg_wps_pin ) {
                    TempDigit = null;
                }
            }
        });


        dialog.setCancelable(true); // キャンセル可能
        dialog.setCanceledOnTouchOutside(false); // ダイアログ外のタッチ無効
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface unuseddialog) {
                multiTouchBarrier = false;
            }
        });
        dialog.show();
    }

    // Acts on dialog, the most recently built input or spinner dialog; the octet watchers call it
    // while their own input dialog is the current one.
    public void enabledChange() {
        if(validOctet1 && validOctet2 && validOctet3 && validOctet4) { // 全てのedittextが空じゃないならばボタンをクリックできる
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); // 保存を有効化
        }
        else { // 少なくとも1つが空の場合
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); // 保存を無効化
        }
    }

    // Builds a dialog with one or two spinners whose positions start at the stored values. OK
    // converts the positions back into settings and saves; Cancel stores nothing, and dismissing
    // lowers the barrier.
    private void showSpinnerDialog(Activity activity, String title, String message, int id) {
        dialog = new AlertDialog.Builder(activity).create();
        ArrayAdapter<String> staticAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinner_dlg_items[id]);
        staticAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        LayoutInflater factory;
        View view;
        Spanned prompt;

        // スピナー設定
        if (id == spinner_dlg_battery) {
            factory = LayoutInflater.from(this);
            view = factory.inflate(R.layout.ncc_set_battery_dialog, (ViewGroup)findViewById(R.id.battery_layout_root));

            prompt = Html.fromHtml("<small>" + title + " : " + getStringEx(R.string.N018_battery_dsc) + "</small>");

            // DSC
            spin_dsc = view.findViewById(R.id.Spinner_dsc);
            spin_dsc.setPrompt(prompt);
            spin_dsc.setAdapter(staticAdapter);
            int selected_dsc = m_Setting.battery_dsc;
            // Stored battery values outside 1–5 fall back to the defaults; position is value - 1,
            // so a stored 3 selects position 2.
            if (selected_dsc < 1 || 5 < selected_dsc)
                selected_dsc = SettingsManager.default_battery_dsc; /* 標準 */

            // Terminal
            prompt = Html.fromHtml("<small>" + title + " : " + getStringEx(R.string.N017_battery_terminal) + "</small>");
            spin_dsc.setSelection(selected_dsc - 1);

            spin_terminal = view.findViewById(R.id.Spinner_terminal);
            spin_terminal.setPrompt(prompt);
            spin_terminal.setAdapter(staticAdapter);
            int selected_android = m_Setting.battery_android;
            if (selected_android < 1 || 5 < selected_android)
                selected_android = SettingsManager.default_battery_android; /* 標準 */
            spin_terminal.setSelection(selected_android - 1);

        } else if (id == spinner_dlg_thumbnail) {
            factory = LayoutInflater.from(this);
            view = factory.inflate(R.layout.ncc_set_thumbnail_dialog, (ViewGroup)findViewById(R.id.thumbnail_layout_root));

            prompt = Html.fromHtml("<small>" + title + " : " + getStringEx(R.string.N473_pictures_on_camera) + "</small>");
            // DSC
            spin_dsc = view.findViewById(R.id.Spinner_dsc);
            spin_dsc.setPrompt(prompt);
            spin_dsc.setAdapter(staticAdapter);
            // Thumbnail and GPS settings store the spinner position directly, so no offset is
            // applied here.
            spin_dsc.setSelection(m_Setting.thumbnailsPerPage_dsc);

            prompt = Html.fromHtml("<small>" + title + " : " + getStringEx(R.string.N474_pictures_on_smart_device) + "</small>");
            // Terminal
            spin_terminal = view.findViewById(R.id.Spinner_terminal);
            spin_terminal.setPrompt(prompt);
            spin_terminal.setAdapter(staticAdapter);
            spin_terminal.setSelection(m_Setting.thumbnailsPerPage_android);
        } else if (id == spinner_dlg_gpsInfo) {
            factory = LayoutInflater.from(this);
            view = factory.inflate(R.layout.ncc_set_gps_info_dialog, (ViewGroup)findViewById(R.id.thumbnail_layout_root));

            prompt = Html.fromHtml("<small>" + title + " : " + getStringEx(R.string.N402_take_photos) + "</small>");
            spin_capture = view.findViewById(R.id.Spinner_capture);
            spin_capture.setPrompt(prompt);
            spin_capture.setAdapter(staticAdapter);
            spin_capture.setSelection(m_Setting.gpsInfo_capture);

            prompt = Html.fromHtml("<small>" + title + " : " + getStringEx(R.string.N473_pictures_on_camera) + "</small>");
            spin_transfer = view.findViewById(R.id.Spinner_transfer);
            spin_transfer.setPrompt(prompt);
            spin_transfer.setAdapter(staticAdapter);
            spin_transfer.setSelection(m_Setting.gpsInfo_transfer);
        } else {
            factory = LayoutInflater.from(this);
            // The single-spinner layout is inflated without a parent, unlike the battery,
            // thumbnail and GPS layouts.
            view = factory.inflate(R.layout.ncc_spinner_dialog, null);
            spin_other = view.findViewById(R.id.Spinner_dialog);
            spin_other.setPrompt(title);
            spin_other.setAdapter(staticAdapter);
            // Language and channel preselect their stored index directly; frame rate subtracts one
            // because its labels start at "1".
            if (id == spinner_dlg_language)
                spin_other.setSelection(m_Setting.language);
            if (id == spinner_dlg_channel)
                spin_other.setSelection(m_Setting.NccSettingsInfo.NccWifiChannel);
            if (id == spinner_dlg_fps)
                spin_other.setSelection(m_Setting.framerate - 1);
        }

        dialog.setTitle(title); // タイトル設定
        dialog.setMessage(message); // メッセージ設定
        dialog.setView(view);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getStringEx(R.string.N252_btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (id) {
                            case spinner_dlg_battery:
                                // For an ArrayAdapter the selected item ID is the position, so
                                // battery values are stored as position + 1, which gives 1–5.
                                m_Setting.battery_dsc = (int) spin_dsc.getSelectedItemId() + 1;
                                m_Setting.battery_android =
                                        (int) spin_terminal.getSelectedItemId() + 1;
                                break;
                            case spinner_dlg_thumbnail:
                                m_Setting.thumbnailsPerPage_dsc =
                                        (int) spin_dsc.getSelectedItemId();
                                m_Setting.thumbnailsPerPage_android =
                                        (int) spin_terminal.getSelectedItemId();
                                break;
                            case spinner_dlg_gpsInfo:
                                m_Setting.gpsInfo_capture =
                                        (int) spin_capture.getSelectedItemId();
                                m_Setting.gpsInfo_transfer =
                                        (int) spin_transfer.getSelectedItemId();
                                if (m_Setting.gpsInfo_capture != 0) {
                                    int gpsInfo_transfer = m_Setting.gpsInfo_transfer;
                                }
                                break;
                            case spinner_dlg_language:
                                m_Setting.language = (int) spin_other.getSelectedItemId();
                                // Applies the new language at once and refreshes the notification
                                // channel so its texts follow the new locale.
                                m_Setting.setLocale(m_Setting.language, NccSettingMenuActivity.this, true);
                                NotificationController.updateNotificationChannel(NccSettingMenuActivity.this);
                                break;
                            case spinner_dlg_channel:
                                selected = (int) spin_other.getSelectedItemId();
                                m_Setting.NccSettingsInfo.NccWifiChannel = selected;
                                break;
                            case spinner_dlg_fps:
                                selected = (int) spin_other.getSelectedItemId();
                                m_Setting.framerate = selected + 1;
                                break;
                            default:
                        }
                        // Saves after every OK, whichever spinner changed.
                        m_Setting.save();
                    }
                });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getStringEx(R.string.N251_btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        dialog.setCancelable(true); // キャンセル可能
        dialog.setCanceledOnTouchOutside(false); // ダイアログ外のタッチ無効
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface unuseddialog) {
                multiTouchBarrier = false;
            }
        });
        dialog.show();
    }

    // Carries out the action chosen in the last showButtonDialog when the user answers yes; a no
    // answer does nothing. The recorded dialog ID is reset afterwards in either case.
    public class ConfirmCallback implements NccMessageDialog.OnResultListener {
        @Override
        public void onResult(int resultId) {
            NccBaseActivity.DismissDialog(messageDialog);
            switch (resultId) {
                case NccMessageDialog.RESULT_YES:
                    switch (CurrentButtonDialogId) {
                        case button_dlg_sync_time: {
                            dsc.SetDateTime();
                            break;
                        }
                        case button_dlg_connect_market: {
                            // Searches the app market for this app's package name through
                            // ACTION_VIEW.
                            Uri uri = Uri.parse(String.format("market://search?q=pname:%s",
                                    getPackageName()));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            StartActivity(intent);
                            break;
                        }
                        case button_dlg_connect_support: {
                            // Opens the support web page through ACTION_VIEW, using whichever app
                            // handles the URI.
                            Uri uri = Uri.parse("http://support.example/");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            StartActivity(intent);
                            break;
                        }
                        case button_dlg_shipping: {
                            // A failed factory reset shows the shared set-failure message.
                            if (!dsc.FactoryResetNcc()) {
                                showErrorSetNccProperty();
                            }
                        }
                    }
                    break;
                case NccMessageDialog.RESULT_NO:
                    switch (CurrentButtonDialogId) {
                        default:
                    }
                    break;
                default:
            }
            // Resetting to -1 means no button action is pending.
            CurrentButtonDialogId = -1;
        }
    }

    // Keeps only digits, spaces and hyphens from the incoming text, so "12a-3" becomes "12-3".
    // Returning the built string makes the EditText insert it in place of what was typed or
    // pasted.
    private class WpsPinInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // 文字列のワルキング
            StringBuffer res = new StringBuffer(end);
            for (int i = 0; i < end; i++) {
                char c = source.charAt(i);
                if ((('0'<=c && c<='9') || (c==' ') || (c=='-'))) {
                    res.append(c);
                }
            }
            return res.toString();
        }
    }

    // OK on the checksum error reopens the WPS PIN input dialog prefilled with TempDigit;
    // cancelling the error drops that text.
    private class WrongWpsPinCallback implements NccMessageDialog.OnResultListener {
        @Override
        public void onResult(int resultId) {
            switch (resultId) {
                case NccMessageDialog.RESULT_OK:
                    showInputDialog(NccSettingMenuActivity.this, getStringEx(R.string.N203_menu_set_wps_pin),getStringEx(R.string.N071_menu_set_wps_pin_msg), input_dlg_wps_pin);
                    break;
                case NccMessageDialog.RESULT_CANCEL:
                    TempDigit = null;
                    break;
                default:
            }
        }
    }

    // Opens the GPS info spinner dialog after the location notice is confirmed with OK, even if
    // GPS is still off.
    private class NotSettingGpsCallback implements NccMessageDialog.OnResultListener {
        @Override
        public void onResult(int resultId) {
            switch (resultId) {
                case NccMessageDialog.RESULT_OK:
                    // GPS情報設定ダイアログを表示
                    showSpinnerDialog(NccSettingMenuActivity.this, getStringEx(R.string.N488_menu_set_gps_info), getStringEx(R.string.N489_menu_set_gps_info_msg), spinner_dlg_gpsInfo);
                    break;
                default:
            }
        }
    }

    // When the PTP session closes, queues the disconnected-camera error with NccTopActivity as the
    // return target and tells NotificationController about the disconnect.
    private class DscCallback implements DscController.OnPTPClosedListener {
        public void onPTPClosed() {
            Message message = new Message();
            message.obj = new Integer(R.string.N009_message_error_disconnected_camera);
            message.what = Message_ShowErrorMessage;
            returnActivity = NccTopActivity.class;
            mErrorHandler.sendMessage(message);

            NotificationController.DisconnectedPTP(activity);
        }
    }

    // OK resets the camera and closes this page; Cancel only closes it. Dismissing lowers the
    // barrier.
    private void showDebagModeRebootDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getStringEx(R.string.N270_dlg_reboot_title));
        builder.setMessage(getStringEx(R.string.N271_dlg_reboot_msg));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(getStringEx(R.string.N252_btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dsc.ResetNcc();
                        finish();
                    }
                });
        builder.setNegativeButton(getStringEx(R.string.N251_btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true); // キャンセル可能
        alertDialog.setCanceledOnTouchOutside(false); // ダイアログ外のタッチ無効
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface unuseddialog) {
                multiTouchBarrier = false;
            }
        });
        alertDialog.show();
    }

    // Shown by Back when wireless values differ from the snapshot. OK pushes them, resets the
    // camera and re-registers the access point; Cancel restores the snapshot into the working
    // values, saves and closes.
    private void showRebootDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getStringEx(R.string.N118_dlg_reboot_title));
        builder.setMessage(getStringEx(R.string.N119_dlg_reboot_msg));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(getStringEx(R.string.N252_btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        NccSettingsStatus status = new NccSettingsStatus();
                        UpdateNccSettings(status, true);

                        // The page closes only when ResetNcc reports success; otherwise it stays
                        // open with the snapshot already updated by the push.
                        if (dsc.ResetNcc()) {
                            NccWifiManager nccWifiManager = NccWifiManager.getInstance();
                            nccWifiManager.SetContext(activity);
                            nccWifiManager.registerWiFiAccessPoint();
                            finish();
                        }
                    }
                });
        builder.setNegativeButton(getStringEx(R.string.N251_btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel discards every pending wireless edit by copying the snapshot back
                        // before saving.
                        m_Setting.NccSettingsInfo.copy(m_Setting.NccSettingsInfoOriginal);
                        m_Setting.save();
                        finish();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true); // キャンセル可能
        alertDialog.setCanceledOnTouchOutside(false); // ダイアログ外のタッチ無効
        alertDialog.show();
    }

    // Open auth first asks for confirmation and stores the value only on Yes, saving it then. WPA2
    // is stored at once, and the caller's save writes it. Other values are ignored.
    private void setWifiAuth(Activity activity, int auth) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity);
        switch (auth) {
            case NccSettingsInfoDataset.NccWifiAuth_open: {
                String buttonTitle = "";
                if (auth == NccSettingsInfoDataset.NccWifiAuth_open) {
                    buttonTitle = getStringEx(R.string.N246_btn_yes);
                    builder.setMessage(
                            getStringEx(R.string.N115_message_security_open_selected));
                    builder.setNegativeButton(getStringEx(R.string.N247_btn_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
                builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        m_Setting.NccSettingsInfo.NccWifiAuth = auth;
                        m_Setting.save();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(true); // キャンセル可能
                alertDialog.setCanceledOnTouchOutside(false); // ダイアログ外のタッチ無効
                alertDialog.show();
                break;
            }
            case NccSettingsInfoDataset.NccWifiAuth_wpa2:
                m_Setting.NccSettingsInfo.NccWifiAuth = auth;
                break;
            default:
                break;
        }
    }

    // Builds the label/value rows for the NCC info dialog from the pending NccSettingsInfo,
    // converting codes to labels and packed addresses to dotted text. The timeout, WPS PIN and WPS
    // mode rows are added only when the module's visibility test passes.
    private ArrayList<TowColList> getNccSettingInfo() {
        ArrayList<ListDialog.TowColList> ret = new ArrayList<>();
        String certification = "";
        String ncc_timeout = "";
        String wps_mode = "";

        // 証明書の種類
        switch (m_Setting.NccSettingsInfo.NccWifiAuth) {
            case NccSettingsInfoDataset.NccWifiAuth_open:
                certification = getStringEx(R.string.N073_dlglist_certification_0);
                break;
            case NccSettingsInfoDataset.NccWifiAuth_wpa2:
                certification = getStringEx(R.string.N075_dlglist_certification_2);
                break;
            default:
                break;
        }

        // WPSタイムアウト
        switch (m_Setting.NccSettingsInfo.NccWpsTimeout) {
            case 30:
                getStringEx(R.string.N083_dlglist_wps_timeout_0);
                break;
            case 60:
                getStringEx(R.string.N084_dlglist_wps_timeout_1);
                break;
            case 90:
                getStringEx(R.string.N085_dlglist_wps_timeout_2);
                break;
            case 120:
                getStringEx(R.string.N086_dlglist_wps_timeout_3);
                break;
            default:
                break;
        }

        // チャンネル
        String strChannel;
        // Channel 0 is shown with the position-0 spinner label; any other channel is shown as its
        // number.
        if (m_Setting.NccSettingsInfo.NccWifiChannel != 0) {
            strChannel = String.valueOf(m_Setting.NccSettingsInfo.NccWifiChannel);
        } else {
            strChannel = getStringEx(R.string.N088_dlgspin_channel_0);
        }

        // タイムアウト
        switch (m_Setting.NccSettingsInfo.NccIdleTimeout) {
            case NccSettingsInfoDataset.NccIdleTimeout_none:
                ncc_timeout = getStringEx(R.string.N105_dlglist_sleep_timeout_0);
                break;
            case NccSettingsInfoDataset.NccIdleTimeout_300sec:
                ncc_timeout = getStringEx(R.string.N102_dlglist_sleep_timeout_1);
                break;
            case NccSettingsInfoDataset.NccIdleTimeout_600sec:
                ncc_timeout = getStringEx(R.string.N103_dlglist_sleep_timeout_2);
                break;
            case NccSettingsInfoDataset.NccIdleTimeout_1200sec:
                ncc_timeout = getStringEx(R.string.N104_dlglist_sleep_timeout_3);
                break;
            default:
                break;
        }

        // WPSモード
        switch (m_Setting.NccSettingsInfo.NccWpsMode) {
            case NccSettingsInfoDataset.NccWpsMode_pbs:
                wps_mode = getStringEx(R.string.N078_dlglist_wps_mode_0);
                break;
            case NccSettingsInfoDataset.NccWpsMode_pin:
                wps_mode = getStringEx(R.string.N079_dlglist_wps_mode_1);
                break;
            default:
                break;
        }

        // Wpsピンコード
        String strPin;
        strPin = m_Setting.NccSettingsInfo.NccWpsPin;

        // IPアドレス(サブネットマスク, DHCPサーバー, DHCPクライアント)
        String subnetMask = convertIntIpAddr(m_Setting.NccSettingsInfo.NccSubnetMask);
        String dhcpServerIpAddr = convertIntIpAddr(m_Setting.NccSettingsInfo.NccDhcpServerIpAddr);
        String dhcpClientIpAddr = convertIntIpAddr(m_Setting.NccSettingsInfo.NccDhcpClientIpAddr);

        // Set para
        ret.add(new TowColList(getStringEx(R.string.N107_menu_set_ssid), m_Setting.NccSettingsInfo.NccSSID));
        ret.add(new TowColList(getStringEx(R.string.N108_menu_set_certificate), certification));
        String name;
        if(m_Setting.NccSettingsInfo.NccInputPassword == NccSettingsInfoDataset.NccInputPassword_ASCII) {
            name = getStringEx(R.string.N109_menu_set_wpa_pass);
        } else {
            name = getStringEx(R.string.N257_menu_set_wpa_pass_hex);
        }
        // A non-empty passphrase row carries the password input type for ListDialog; an empty one
        // shows the "none" text instead.
        if (!m_Setting.NccSettingsInfo.NccWpaPassphrase.equals(""))  {
            ret.add(new TowColList( name, m_Setting.NccSettingsInfo.NccWpaPassphrase, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        } else {
            ret.add(new TowColList(name, getStringEx(R.string.menu_set_wpa_pass_none)));
        }
        ret.add(new TowColList(getStringEx(R.string.N111_menu_set_channel), strChannel));
        // Uses the same module visibility test as the NCC page rows, so the summary lists only
        // settings that page offers.
        if (ModulesManager.getInstance().getModule().isVisibleWMASettingModel()) {
            ret.add(new TowColList(getStringEx(R.string.N112_menu_set_ncc_timeout), ncc_timeout));
            ret.add(new TowColList(getStringEx(R.string.N203_menu_set_wps_pin), strPin));
            ret.add(new TowColList(getStringEx(R.string.N205_menu_set_wps_mode), wps_mode));
        }
        ret.add(new TowColList(getStringEx(R.string.N259_menu_set_subnet_mask), subnetMask));
        ret.add(new TowColList(getStringEx(R.string.N261_menu_set_dhcp_server_ip), dhcpServerIpAddr));
        ret.add(new TowColList(getStringEx(R.string.N263_menu_set_dhcp_client_ip), dhcpClientIpAddr));

        return ret;
    }

    // Packs four decimal octet strings into one int, most significant first: "192","168","1","10"
    // gives 0xC0A8010A. Integer.parseInt throws on an empty or non-numeric string. The input dialog
    // saves only values up to 255, so no octet spills into the next one's bits.
    private int convertStringIpAddr(String ip0, String ip1, String ip2, String ip3) {
        int ipAddr = 0;
        ipAddr |= (Integer.parseInt(ip0)) << 24;
        ipAddr |= (Integer.parseInt(ip1)) << 16;
        ipAddr |= (Integer.parseInt(ip2)) << 8;
        ipAddr |= (Integer.parseInt(ip3)) << 0;
        return ipAddr;
    }

    // The parameter is a long, so an int argument is sign-extended; the & 0xff on each shifted
    // value drops those extra bits, and 0xC0A8010A still prints as 192.168.1.10.
    private String convertIntIpAddr(long ipaddr) {
        String ip0 = String.format("%d",(ipaddr >> 24) & 0xff);
        String ip1 = String.format("%d",(ipaddr >> 16) & 0xff);
        String ip2 = String.format("%d",(ipaddr >> 8) & 0xff);
        String ip3 = String.format("%d",(ipaddr >> 0) & 0xff);
        return String.format("%s.%s.%s.%s", ip0, ip1, ip2, ip3);
    }

    // >> on a negative int shifts in copies of the sign bit, which the & 0xff removes: 0xFFFFFF00
    // fills the fields with 255, 255, 255 and 0.
    private void setIpAddrToEditText(EditText editText_input1, EditText editText_input2, EditText editText_input3, EditText editText_input4, int ipAddr) {
        editText_input1.setText(String.valueOf((ipAddr >> 24) & 0xff));
        editText_input2.setText(String.valueOf((ipAddr >> 16) & 0xff));
        editText_input3.setText(String.valueOf((ipAddr >>  8) & 0xff));
        editText_input4.setText(String.valueOf((ipAddr >>  0) & 0xff));
    }

    // Uses only the top two bytes, each printed with at least two digits: 0x010A0000 gives
    // "01.10", and the lower 16 bits are ignored.
    private String convertStringFWVersion(int fwVersion) {
        String mainVersion = String.format("%02d",(fwVersion >> 24) & 0xff);
        String subVersion = String.format("%02d",(fwVersion >> 16) & 0xff);
        return String.format("%s.%s",mainVersion, subVersion);
    }
}
