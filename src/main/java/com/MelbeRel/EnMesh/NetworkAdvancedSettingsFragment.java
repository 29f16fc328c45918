/*
 * Shows and edits per-radio Wi-Fi settings for a 2.4 GHz radio and two 5 GHz radios: channel,
 * bandwidth, and, on 5 GHz, mesh backhaul mode and share ratio. onViewCreated reads a capability
 * table and the current DeviceConfig from NetworkSettingsFragment's static accessors. It checks
 * the stored channels against the per-bandwidth channel lists, works out which 5 GHz radios are
 * present and enabled, and fills the text views. A tap on a row opens a choice dialog through
 * NetworkSettingsFragment.showChoiceDialog, and applySelectedValue takes an OptionKey and value to
 * update the matching text view and selected field. The displayed text is the working state:
 * onPause parses it back into the DeviceConfig, and the save button passes the selected fields and
 * a computed backhaul value to updateWifiInfo and then saveWifiInfo.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import com.MelbeRel.EnMesh.gatt.DeviceConfig;
import com.lorsara.log.FileLogger;
import connect.MeshHttpConnector;

/**
 * Handles its own clicks, so the save button and every settings row share one onClick that
 * dispatches on view id.
 */
public class NetworkAdvancedSettingsFragment extends Fragment implements View.OnClickListener {
	/**
	 * Copied once from AppConfig at class load; it gates only the onPause debug log.
	 */
	private static final boolean DEBUG = AppConfig.isDebug;
	/**
	 * Holds the most recently created fragment for static access through getInstance; onDestroy
	 * clears it only if it still points at the fragment being destroyed.
	 */
	private static NetworkAdvancedSettingsFragment instance = null;

	private Button saveButton = null;

	private HomeActivity activity = null;

	private RelativeLayout channel24gRow = null;
	private RelativeLayout bandwidth24gRow = null;
    private RelativeLayout channel5gRow = null;
	private RelativeLayout bandwidth5gRow = null;
    private RelativeLayout channel5g2Row = null;
	private RelativeLayout bandwidth5g2Row = null;
    private LinearLayout fiveGLayout = null;
    private LinearLayout fiveG2Layout = null;
    private TextView channelValue24g = null;
	private TextView bandwidthValue24g = null;
    private TextView channelValue5g = null;
	private TextView bandwidthValue5g = null;
    private TextView channelValue5g2 = null;
	private TextView bandwidthValue5g2 = null;
	/**
	 * Channel lists per bandwidth: powers, gains and limits for 2.4 GHz HT20, HT20_40 and HT40;
	 * caps, flags and masks for 5 GHz-1; offsets, steps and levels for 5 GHz-2. Stays null until
	 * onViewCreated, and the dialog methods dereference it, which is safe only because their
	 * listeners are attached after the null check.
	 */
	private MeshHttpConnector.RadioTable capabilities = null;
	private View divider = null;
	private TextView label5g = null;
	private TextView label5g2 = null;

	/**
	 * The object returned by NetworkSettingsFragment.getWifiInfo; readUiIntoConfig writes into its
	 * fields in place rather than building a new config.
	 */
	private DeviceConfig apSettings = null;

	/**
	 * Channel numbers currently chosen; 0 is the value the bandwidth handlers in
	 * applySelectedValue use when the displayed channel is an Auto label.
	 */
	private int selectedChannel24g = 0;
	private int selectedChannel5g = 0;
	private int selectedChannel5g2 = 0;
	/**
	 * Bandwidth codes as compared in this class, such as "HT20", "HT20_40", "HT40" and "HT80", not
	 * the display strings shown in the text views.
	 */
	private String selectedBandwidth24g = null;
	private String selectedBandwidth5g = null;
	private String selectedBandwidth5g2 = null;

	private LinearLayout meshBackhaulLayout5g = null;
	private RelativeLayout meshBackhaulContent5g = null;
	private RelativeLayout shareRatioContent5g = null;
	private TextView meshBackhaulValue5g = null;
	private TextView shareRatioValue5g = null;

	private LinearLayout meshBackhaulLayout5g2 = null;
	private RelativeLayout meshBackhaulContent5g2 = null;
	private RelativeLayout shareRatioContent5g2 = null;
	private TextView meshBackhaulValue5g2 = null;
	private TextView shareRatioValue5g2 = null;

	/**
	 * Shown as the share ratio while a radio is in dedicated backhaul mode, so a later switch to
	 * shared starts from 20%.
	 */
	private int defaultShareRatio = 20;
	/**
	 * Both start true. onViewCreated sets them from status5g and from which radios report a
	 * channel. They decide which radio shows backhaul controls, which bandwidth is sent as "-1",
	 * and which ratio becomes the meshBackhaul value.
	 */
	private boolean is5gEnabled = true;
	private boolean is5g2Enabled = true;

	public static NetworkAdvancedSettingsFragment newInstance() {
		return new NetworkAdvancedSettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the fragment to be hosted by a HomeActivity; any other host throws
		// ClassCastException here. activity is used later for resources and dialogs, so it must be
		// set before onViewCreated runs.
		activity = (HomeActivity) getActivity();
		activity.setTitleRes(R.string.title_adv_network_settings);

		// Registered in onCreate, so getInstance returns null until this point and again after
		// onDestroy.
		instance = this;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// DEBUG is a compile-time constant copy, so this log call costs nothing when debugging is
		// off.
		if(DEBUG)
	        FileLogger.debug("NetworkAdvancedSettingsFragment", "onPause");
		super.onPause();
		// Closes any open choice dialog first so no selection arrives after the UI has been
		// written back.
		NetworkSettingsFragment.dismissDialog();
		// Persists the on-screen edits into apSettings so they survive leaving this screen even
		// without pressing save; it does nothing if loading failed and apSettings is null.
		readUiIntoConfig();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only looks up views here; click listeners are attached in onViewCreated, and only when
		// data loaded, so with missing data the rows exist but do not react to taps.
		View fragmentView = inflater.inflate(R.layout.fragment_network_settings, container, false);

		channelValue24g = (TextView) fragmentView.findViewById(R.id.text_wifi_channel_value24g);
        channelValue5g = (TextView) fragmentView.findViewById(R.id.text_wifi_channel_value5g);
        channelValue5g2 = (TextView) fragmentView.findViewById(R.id.text_wifi_channel_value5g2);
        bandwidthValue24g = (TextView) fragmentView.findViewById(R.id.text_wifi_bandwidth_value24g);
		bandwidthValue5g = (TextView) fragmentView.findViewById(R.id.text_wifi_bandwidth_value5g);
		bandwidthValue5g2 = (TextView) fragmentView.findViewById(R.id.text_wifi_bandwidth_value5g2);
		divider = fragmentView.findViewById(R.id.divider2);
		label5g = (TextView) fragmentView.findViewById(R.id.textview_5g);
		label5g2 = (TextView) fragmentView.findViewById(R.id.textview_5g2);
        channel24gRow = (RelativeLayout) fragmentView.findViewById(R.id.rl_content1);
        bandwidth24gRow = (RelativeLayout) fragmentView.findViewById(R.id.rl_content2);
        channel5gRow = (RelativeLayout) fragmentView.findViewById(R.id.rl_content3);
		bandwidth5gRow = (RelativeLayout) fragmentView.findViewById(R.id.rl_content4);
        channel5g2Row = (RelativeLayout) fragmentView.findViewById(R.id.rl_content5);
		bandwidth5g2Row = (RelativeLayout) fragmentView.findViewById(R.id.rl_content6);
        fiveGLayout = (LinearLayout) fragmentView.findViewById(R.id.fiveg_layout);
        fiveG2Layout = (LinearLayout) fragmentView.findViewById(R.id.fivegtwo_layout);

		// The save button is nested inside the bottom bar layout and is looked up within that
		// view.
		saveButton = (Button) fragmentView.findViewById(R.id.bottom_bar).findViewById(R.id.btn_save);

		meshBackhaulLayout5g = (LinearLayout) fragmentView.findViewById(R.id.layout_meshbackhaulmode_5g);
		meshBackhaulContent5g = (RelativeLayout) fragmentView.findViewById(R.id.rl_content_meshbackhaul_5g);
		shareRatioContent5g = (RelativeLayout) fragmentView.findViewById(R.id.rl_content_shareratio_5g);
		meshBackhaulValue5g = (TextView) fragmentView.findViewById(R.id.text_wifi_meshbackhaul_value5g);
		shareRatioValue5g = (TextView) fragmentView.findViewById(R.id.text_wifi_shareratio_value5g);

		meshBackhaulLayout5g2 = (LinearLayout) fragmentView.findViewById(R.id.layout_meshbackhaulmode_5g2);
		meshBackhaulContent5g2 = (RelativeLayout) fragmentView.findViewById(R.id.rl_content_meshbackhaul_5g2);
		shareRatioContent5g2 = (RelativeLayout) fragmentView.findViewById(R.id.rl_content_shareratio_5g2);
		meshBackhaulValue5g2 = (TextView) fragmentView.findViewById(R.id.text_wifi_meshbackhaul_value5g2);
		shareRatioValue5g2 = (TextView) fragmentView.findViewById(R.id.text_wifi_shareratio_value5g2);

		return fragmentView;
	}

	@Override
	public void onDestroy() {
		// The identity check keeps a newer fragment's registration from being wiped when an older
		// one is destroyed afterwards.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Callers must handle null, which is returned before onCreate and after onDestroy.
	 */
	public static NetworkAdvancedSettingsFragment getInstance() {
		return instance;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		capabilities = NetworkSettingsFragment.getOptionList();
		apSettings = NetworkSettingsFragment.getWifiInfo();

		// Without either the capability table or the current settings nothing can be shown or
		// validated, so all channel and bandwidth rows are disabled.
		if (capabilities == null || apSettings == null) {
			// The save button's enabled state is delegated to NetworkSettingsFragment, based on
			// its isBusy result.
			NetworkSettingsFragment.setButtonEnabled(NetworkSettingsFragment.isBusy(), saveButton);
			channel24gRow.setEnabled(false);
			bandwidth24gRow.setEnabled(false);
			channel5gRow.setEnabled(false);
			bandwidth5gRow.setEnabled(false);
	        channel5g2Row.setEnabled(false);
	        bandwidth5g2Row.setEnabled(false);
			// Returning here leaves the selected fields at their defaults and attaches no
			// listeners, so neither the rows nor the save button respond.
			return;
		}

		// Starts from the stored channels; the lines below may replace these with channel5gCurrent
		// or with the first valid channel for the bandwidth.
		selectedChannel24g = apSettings.channel24g;
		selectedChannel5g = apSettings.channel5g;
        selectedChannel5g2 = apSettings.channel5g2;

		// State code holds two flags: first for 5 GHz-1, second for 5 GHz-2
		if (apSettings.status5g.equals("00")){
			is5gEnabled = false;
			is5g2Enabled = false;
		} else if (apSettings.status5g.equals("01")){
			is5gEnabled = false;
			is5g2Enabled = true;
		} else if (apSettings.status5g.equals("10")){
			is5gEnabled = true;
			is5g2Enabled = false;
		} else if (apSettings.status5g.equals("11")){
			is5gEnabled = true;
			is5g2Enabled = true;
		}
		// For a nonzero 5 GHz-1 channel, channel5gCurrent takes precedence whenever it is not -1.
		if (selectedChannel5g!=0 && apSettings.channel5gCurrent!=-1){
			selectedChannel5g=apSettings.channel5gCurrent;
		}
        // A channel of -1 marks a radio as absent. With both 5 GHz radios present they are
        // labelled -1 and -2. With only one present, the status5g flags above are overridden and
        // both labels read plain "5 GHz".
        if (selectedChannel5g!=-1 && selectedChannel5g2!=-1){
            label5g.setText("5 GHz-1");
            label5g2.setText("5 GHz-2");
            fiveGLayout.setVisibility(View.VISIBLE);
            fiveG2Layout.setVisibility(View.VISIBLE);

            // A disabled radio stays visible but is dimmed to half opacity, and its rows are
            // disabled so they cannot be tapped.
            if (!is5gEnabled){
                fiveGLayout.setEnabled(false);
                fiveGLayout.setAlpha(0.5f);
                channel5gRow.setEnabled(false);
                bandwidth5gRow.setEnabled(false);
            }
            if (!is5g2Enabled){
                fiveG2Layout.setEnabled(false);
                fiveG2Layout.setAlpha(0.5f);
                channel5g2Row.setEnabled(false);
                bandwidth5g2Row.setEnabled(false);
            }

            // Backhaul controls appear on one radio only: 5 GHz-2 when it is enabled, otherwise 5
            // GHz-1. For example, status5g "10" shows the 5 GHz-1 controls and hides the 5 GHz-2
            // ones.
            meshBackhaulLayout5g.setVisibility(is5g2Enabled?View.GONE:View.VISIBLE);
            meshBackhaulLayout5g2.setVisibility(is5g2Enabled?View.VISIBLE:View.GONE);
            // With exactly one 5 GHz radio enabled, no share ratio row is shown;
            // applySelectedValue keeps them hidden in this case too.
            if (is5gEnabled != is5g2Enabled) {
                shareRatioContent5g.setVisibility(View.GONE);
                shareRatioContent5g2.setVisibility(View.GONE);
            }
            // meshBackhaul 0 means dedicated backhaul, and any other value is the shared
            // percentage. In dedicated mode the ratio text is still filled with the default of 20,
            // so switching to shared has a value to show.
            if (apSettings.meshBackhaul == 0) {
                if (is5g2Enabled) {
                    meshBackhaulValue5g2.setText(activity.getResources().getString(R.string.network_settings_meshbackhaul_dedicated));
                    // INVISIBLE keeps the row's space so switching to shared does not shift the
                    // layout; GONE is used when only 5 GHz-2 is enabled.
                    shareRatioContent5g2.setVisibility(is5gEnabled ? View.INVISIBLE : View.GONE);
                    shareRatioValue5g2.setText(formatShareRatio(defaultShareRatio));
                } else {
                    meshBackhaulValue5g.setText(activity.getResources().getString(R.string.network_settings_meshbackhaul_dedicated));
                    shareRatioContent5g.setVisibility(View.GONE);
                    shareRatioValue5g.setText(formatShareRatio(defaultShareRatio));
                }
            } else {
                if (is5g2Enabled) {
                    meshBackhaulValue5g2.setText(activity.getResources().getString(R.string.network_settings_meshbackhaul_shared));
                    shareRatioValue5g2.setText(formatShareRatio(apSettings.meshBackhaul));
                } else {
                    shareRatioContent5g.setVisibility(View.GONE);
                    meshBackhaulValue5g.setText(activity.getResources().getString(R.string.network_settings_meshbackhaul_shared));
                    shareRatioValue5g.setText(formatShareRatio(apSettings.meshBackhaul));
                }
            }

        }else if(selectedChannel5g==-1 && selectedChannel5g2!=-1){
            is5gEnabled = false;
            is5g2Enabled = true;
            label5g.setText("5 GHz");
            label5g2.setText("5 GHz");
            // Only the 5 GHz-1-missing branch hides the divider.
            divider.setVisibility(View.GONE);
            fiveGLayout.setVisibility(View.GONE);
            fiveG2Layout.setVisibility(View.VISIBLE);
        }else if(selectedChannel5g!=-1 && selectedChannel5g2==-1){
            is5gEnabled = true;
            is5g2Enabled = false;
            label5g.setText("5 GHz");
            label5g2.setText("5 GHz");
            fiveGLayout.setVisibility(View.VISIBLE);
            fiveG2Layout.setVisibility(View.GONE);
        }

		// Validation runs only when all three 2.4 GHz lists have at least two entries, and the 5
		// GHz checks are nested here too, so they depend on the 2.4 GHz lists. Example:
		// bandwidth24g "HT40", channel24g 11, limits {3, 5, 7}; 11 is not found, so
		// selectedChannel24g becomes 3.
		if (capabilities.powers.length > 1 && capabilities.gains.length > 1 && capabilities.limits.length > 1) {
			// The 2.4 GHz bandwidth is stored in bandwidth24g. It selects powers for HT20, gains for
			// HT20_40 and limits for HT40. Any other value leaves the channel unchecked.
			if(apSettings.bandwidth24g.equals("HT20")){
				// has turns true on the first match; the selected channel is replaced only when no
				// entry matches.
				boolean has = false;
				for (int i = 0; i < capabilities.powers.length; i++) {
					if (apSettings.channel24g == capabilities.powers[i]) {
						has = true;
						break;
					}
				}
				if (!has) {
					selectedChannel24g = capabilities.powers[0];
				}
			}else if(apSettings.bandwidth24g.equals("HT20_40")){
				boolean has = false;
				for (int i = 0; i < capabilities.gains.length; i++) {
					if (apSettings.channel24g == capabilities.gains[i]) {
						has = true;
						break;
					}
				}
				if (!has) {
					selectedChannel24g = capabilities.gains[0];
				}
			}else if(apSettings.bandwidth24g.equals("HT40")){
				boolean has = false;
				for (int i = 0; i < capabilities.limits.length; i++) {
					if (apSettings.channel24g == capabilities.limits[i]) {
						has = true;
						break;
					}
				}
				if (!has) {
					selectedChannel24g = capabilities.limits[0];
				}
			}

			// The 5 GHz-1 bandwidth is in bandwidth5g. It selects caps, flags or masks for HT20,
			// HT40 or HT80. The check uses the stored channel5g, not the channel5gCurrent override applied
			// above.
			if(apSettings.bandwidth5g.equals("HT20")){
				boolean has = false;
				for (int i = 0; i < capabilities.caps.length; i++) {
					if (apSettings.channel5g == capabilities.caps[i]) {
						has = true;
						break;
					}
				}
				if (!has) {
					selectedChannel5g = capabilities.caps[0];
				}
			}else if(apSettings.bandwidth5g.equals("HT40")){
				boolean has = false;
				for (int i = 0; i < capabilities.flags.length; i++) {
					if (apSettings.channel5g == capabilities.flags[i]) {
						has = true;
						break;
					}
				}
				if (!has) {
					selectedChannel5g = capabilities.flags[0];
				}
			}else if(apSettings.bandwidth5g.equals("HT80")){
				boolean has = false;
				for (int i = 0; i < capabilities.masks.length; i++) {
					if (apSettings.channel5g == capabilities.masks[i]) {
						has = true;
						break;
					}
				}
				if (!has) {
					selectedChannel5g = capabilities.masks[0];
				}
			}


            // The 5 GHz-2 bandwidth is in bandwidth5g2. It selects offsets, steps or levels for HT20,
            // HT40 or HT80.
            if(apSettings.bandwidth5g2.equals("HT20")){
                boolean has = false;
                for (int i = 0; i < capabilities.offsets.length; i++) {
                    if (apSettings.channel5g2 == capabilities.offsets[i]) {
                        has = true;
                        break;
                    }
                }
                if (!has) {
                    selectedChannel5g2 = capabilities.offsets[0];
                }
            }else if(apSettings.bandwidth5g2.equals("HT40")){
                boolean has = false;
                for (int i = 0; i < capabilities.steps.length; i++) {
                    if (apSettings.channel5g2 == capabilities.steps[i]) {
                        has = true;
                        break;
                    }
                }
                if (!has) {
                    selectedChannel5g2 = capabilities.steps[0];
                }
            }else if(apSettings.bandwidth5g2.equals("HT80")){
                boolean has = false;
                for (int i = 0; i < capabilities.levels.length; i++) {
                    if (apSettings.channel5g2 == capabilities.levels[i]) {
                        has = true;
                        break;
                    }
                }
                if (!has) {
                    selectedChannel5g2 = capabilities.levels[0];
                }
            }


        }

		// Bandwidths are copied unchecked; only channels are adjusted to fit a bandwidth.
		selectedBandwidth24g = apSettings.bandwidth24g;
		selectedBandwidth5g = apSettings.bandwidth5g;
        selectedBandwidth5g2 = apSettings.bandwidth5g2;

		// From here on the text views hold the editable state; readUiIntoConfig and the channel
		// dialogs read the text back instead of these fields.
		channelValue24g.setText(MeshHttpConnector.getChannelString(activity, selectedChannel24g));
        channelValue5g.setText(MeshHttpConnector.getChannelString(activity, selectedChannel5g));
        channelValue5g2.setText(MeshHttpConnector.getChannelString(activity, selectedChannel5g2));
        bandwidthValue24g.setText(MeshHttpConnector.getBandWidthString(selectedBandwidth24g));
		bandwidthValue5g.setText(MeshHttpConnector.getBandWidthString(selectedBandwidth5g));
		this.bandwidthValue5g2.setText(MeshHttpConnector.getBandWidthString(selectedBandwidth5g2));

		// Listeners are attached only after all fields and texts are set, so no click can see a
		// half-filled screen.
		channel24gRow.setOnClickListener(this);
        channel5gRow.setOnClickListener(this);
        channel5g2Row.setOnClickListener(this);
		bandwidth24gRow.setOnClickListener(this);
        bandwidth5gRow.setOnClickListener(this);
   		bandwidth5g2Row.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		meshBackhaulContent5g.setOnClickListener(this);
		shareRatioContent5g.setOnClickListener(this);
		meshBackhaulContent5g2.setOnClickListener(this);
		shareRatioContent5g2.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rl_content1:
				showChannelDialog(0);
				break;
			case R.id.rl_content2:
				showBandwidthDialog(0);
				break;
            case R.id.rl_content3:
                showChannelDialog(1);
                break;
			case R.id.rl_content4:
				showBandwidthDialog(1);
				break;
            case R.id.rl_content5:
                showChannelDialog(2);
                break;
			case R.id.rl_content6:
				showBandwidthDialog(2);
				break;
			case R.id.btn_save:
				submitSettings();
				break;
			case R.id.rl_content_meshbackhaul_5g:
				showMeshBackhaulDialog(0);
				break;
			case R.id.rl_content_shareratio_5g:
				showShareRatioDialog(0);
				break;
			case R.id.rl_content_meshbackhaul_5g2:
				showMeshBackhaulDialog(1);
				break;
			case R.id.rl_content_shareratio_5g2:
				showShareRatioDialog(1);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds channel choices from the bandwidth currently displayed, converted back to a code with
	 * getBandWidth, not from the selected bandwidth fields. If any of the radio's three
	 * per-bandwidth lists is empty, the full list (bands, widths or modes) is offered instead.
	 */
	private void showChannelDialog(int channelType) {
		String[] options = new String[capabilities.bands.length];
		NetworkSettingsFragment.OptionKey optionKey = NetworkSettingsFragment.OptionKey.CHANNEL_24G;
		switch (channelType) {
			case 0: {
                optionKey = NetworkSettingsFragment.OptionKey.CHANNEL_24G;
                options = new String[capabilities.bands.length];
                if (capabilities.powers.length <1 || capabilities.gains.length <1 || capabilities.limits.length <1) {
                    for (int i = 0; i < options.length; i++) {
                        options[i] = MeshHttpConnector.getChannelString(activity, capabilities.bands[i]);
                    }
                    // This break leaves the switch, so the full-list options are what the dialog
                    // receives.
                    break;
                }
                // Starts empty, so a displayed bandwidth matching none of the three codes produces
                // a dialog with no choices.
                int[] bands = new int[0];
                if (MeshHttpConnector.getBandWidth(bandwidthValue24g.getText().toString()).equals("HT20")) {
                    bands = capabilities.powers;
                } else if (MeshHttpConnector.getBandWidth(bandwidthValue24g.getText().toString()).equals("HT20_40")) {
                    bands = capabilities.gains;
                } else if (MeshHttpConnector.getBandWidth(bandwidthValue24g.getText().toString()).equals("HT40")) {
                    bands = capabilities.limits;
                }
                options = new String[bands.length];
                for (int i = 0; i < options.length; i++) {
                    options[i] = MeshHttpConnector.getChannelString(activity, bands[i]);
                }
                break;
			}
            case 1:
		        optionKey = NetworkSettingsFragment.OptionKey.CHANNEL_5G;
                // For 5 GHz-1 the full list is widths, used when caps, flags or masks is empty.
                options = new String[capabilities.widths.length];
                if (capabilities.caps.length <1 || capabilities.flags.length <1 || capabilities.masks.length <1) {
                    for (int i = 0; i < options.length; i++) {
                        options[i] = MeshHttpConnector.getChannelString(activity, capabilities.widths[i]);
                    }
                    break;
                }
                int[] widths = new int[0];
                if (MeshHttpConnector.getBandWidth(bandwidthValue5g.getText().toString()).equals("HT20")) {
                    widths = capabilities.caps;
                } else if (MeshHttpConnector.getBandWidth(bandwidthValue5g.getText().toString()).equals("HT40")) {
                    widths = capabilities.flags;
                } else if (MeshHttpConnector.getBandWidth(bandwidthValue5g.getText().toString()).equals("HT80")) {
                    widths = capabilities.masks;
                }
                options = new String[widths.length];
                for (int i = 0; i < options.length; i++) {
                    options[i] = MeshHttpConnector.getChannelString(activity, widths[i]);
                }
                break;
            case 2:
                optionKey = NetworkSettingsFragment.OptionKey.CHANNEL_5G2;
                // For 5 GHz-2 the full list is modes, used when offsets, steps or levels is empty.
                options = new String[capabilities.modes.length];
                if (capabilities.offsets.length <1 || capabilities.steps.length <1 || capabilities.levels.length <1) {
                    for (int i = 0; i < options.length; i++) {
                        options[i] = MeshHttpConnector.getChannelString(activity, capabilities.modes[i]);
                    }
                    break;
                }
                int[] modes = new int[0];
                if (MeshHttpConnector.getBandWidth(bandwidthValue5g2.getText().toString()).equals("HT20")) {
                    modes = capabilities.offsets;
                } else if (MeshHttpConnector.getBandWidth(bandwidthValue5g2.getText().toString()).equals("HT40")) {
                    modes = capabilities.steps;
                } else if (MeshHttpConnector.getBandWidth(bandwidthValue5g2.getText().toString()).equals("HT80")) {
                    modes = capabilities.levels;
                }
                options = new String[modes.length];
                for (int i = 0; i < options.length; i++) {
                    options[i] = MeshHttpConnector.getChannelString(activity, modes[i]);
                }
                break;
		}
		// applySelectedValue handles the same OptionKey values sent here.
		NetworkSettingsFragment.showChoiceDialog(activity, optionKey, options);
	}

	/**
	 * The two choices are the same localized strings that onViewCreated, readUiIntoConfig and
	 * submitSettings compare the displayed backhaul text against, so these texts decide whether a
	 * radio counts as shared.
	 */
	private void showMeshBackhaulDialog(int bandType) {
		String[] options = {
			activity.getResources().getString(R.string.network_settings_meshbackhaul_shared),
			activity.getResources().getString(R.string.network_settings_meshbackhaul_dedicated)
		};
		NetworkSettingsFragment.OptionKey optionKey = NetworkSettingsFragment.OptionKey.MESHBACKHAUL_5G;
		switch (bandType) {
			case 0: {
				optionKey = NetworkSettingsFragment.OptionKey.MESHBACKHAUL_5G;
				break;
			}
			case 1: {
				optionKey = NetworkSettingsFragment.OptionKey.MESHBACKHAUL_5G2;
				break;
			}
		}
		NetworkSettingsFragment.showChoiceDialog(activity, optionKey, options);
	}

	private void showShareRatioDialog(int bandType) {
		// Choices carry a trailing percent sign, the same form formatShareRatio produces;
		// readUiIntoConfig and submitSettings strip it and parse the rest, so "30%" becomes 30.
		String[] options = {"10%", "20%", "30%", "40%", "50%"};
		NetworkSettingsFragment.OptionKey optionKey = NetworkSettingsFragment.OptionKey.MESHBACKHAUL_RATIO_5G;
		switch (bandType) {
			case 0: {
				optionKey = NetworkSettingsFragment.OptionKey.MESHBACKHAUL_RATIO_5G;
				break;
			}
			case 1: {
				optionKey = NetworkSettingsFragment.OptionKey.MESHBACKHAUL_RATIO_5G2;
				break;
			}
		}
		NetworkSettingsFragment.showChoiceDialog(activity, optionKey, options);
	}
	/**
	 * Bandwidth choices come from the per-radio name lists, bandNames, widthNames or modeNames,
	 * turned into display strings.
	 */
	private void showBandwidthDialog(int bandType) {
		String[] options = new String[capabilities.bandNames.length];
		NetworkSettingsFragment.OptionKey optionKey = NetworkSettingsFragment.OptionKey.BANDWIDTH_24G;
		switch (bandType) {
			case 0: {
				optionKey = NetworkSettingsFragment.OptionKey.BANDWIDTH_24G;
                options = new String[capabilities.bandNames.length];
                for (int i = 0; i < options.length; i++) {
                    options[i] = MeshHttpConnector.getBandWidthString(capabilities.bandNames[i]);
                }
                break;
			}
			case 1: {
                optionKey = NetworkSettingsFragment.OptionKey.BANDWIDTH_5G;
                options = new String[capabilities.widthNames.length];
                for (int i = 0; i < options.length; i++) {
                    options[i] = MeshHttpConnector.getBandWidthString(capabilities.widthNames[i]);
                }
                break;
			}
            case 2: {
                optionKey = NetworkSettingsFragment.OptionKey.BANDWIDTH_5G2;
                options = new String[capabilities.modeNames.length];
                for (int i = 0; i < options.length; i++) {
                    options[i] = MeshHttpConnector.getBandWidthString(capabilities.modeNames[i]);
                }
                break;
            }
		}
		NetworkSettingsFragment.showChoiceDialog(activity, optionKey, options);
	}

	/**
	 * Exposes the save button so other code can change its state.
	 */
	public Button getSaveButton() {
		return saveButton;
	}

	/**
	 * Copies the screen back into apSettings. The 2.4 GHz and 5 GHz-1 channel and bandwidth are
	 * parsed from their text views, while 5 GHz-2 uses its selected fields, which
	 * applySelectedValue keeps in step with its text.
	 */
	private void readUiIntoConfig() {
		if (apSettings == null) {
			return;
		}
		selectedChannel24g = MeshHttpConnector.getChannel(channelValue24g.getText().toString());
        selectedChannel5g = MeshHttpConnector.getChannel(channelValue5g.getText().toString());
		selectedBandwidth24g = MeshHttpConnector.getBandWidth(bandwidthValue24g.getText().toString());
		selectedBandwidth5g = MeshHttpConnector.getBandWidth(bandwidthValue5g.getText().toString());
		apSettings.channel24g = selectedChannel24g;
		apSettings.channel5g = selectedChannel5g;
        apSettings.channel5g2 = selectedChannel5g2;
		apSettings.bandwidth24g = selectedBandwidth24g;
		apSettings.bandwidth5g = selectedBandwidth5g;
        apSettings.bandwidth5g2 = selectedBandwidth5g2;

		// A meshBackhaul of -1 means backhaul is not configured, so it is left untouched. Once this
		// block sets it to -1, later calls skip it as well.
		if (apSettings.meshBackhaul != -1) {
            // Reads the mode from the radio that shows backhaul controls, the same choice made in
            // onViewCreated: 5 GHz-2 if enabled, otherwise 5 GHz-1.
            boolean isSharedMode = !is5g2Enabled ? meshBackhaulValue5g.getText().toString().equals(activity.getResources().getString(R.string.network_settings_meshbackhaul_shared)) : meshBackhaulValue5g2.getText().toString().equals(activity.getResources().getString(R.string.network_settings_meshbackhaul_shared));
			if (isSharedMode) {
                // Example: only 5 GHz-1 enabled and shared with "30%" shown gives 30. Both enabled
                // reads 5 GHz-2's ratio. Neither enabled gives -1. Dedicated mode gives 0 for any
                // radio.
                if (is5gEnabled && !is5g2Enabled){
                    apSettings.meshBackhaul = Integer.parseInt(shareRatioValue5g.getText().toString().replace("%",""));
                } else if (!is5gEnabled && is5g2Enabled){
                    apSettings.meshBackhaul = Integer.parseInt(shareRatioValue5g2.getText().toString().replace("%",""));
                } else if (is5gEnabled && is5g2Enabled){
                    apSettings.meshBackhaul = Integer.parseInt(shareRatioValue5g2.getText().toString().replace("%",""));
                } else {
                    apSettings.meshBackhaul = -1;
                }
			} else {
				apSettings.meshBackhaul = 0;
			}
		}
	}

	private void submitSettings() {
		// Starts from the stored backhaul value; -1 passes through unchanged, otherwise it is
		// recomputed from the screen. Unlike onPause, this uses the selected fields without
		// calling readUiIntoConfig.
		int signalLevel = apSettings.meshBackhaul;
		if (signalLevel != -1) {
			boolean is5GSharedMode = meshBackhaulValue5g.getText().toString().equals(activity.getResources().getString(R.string.network_settings_meshbackhaul_shared));
			// A radio shown as dedicated contributes 0; only a shared radio's ratio text is
			// parsed, for example "40%" becomes 40.
			int share5G = is5GSharedMode ? Integer.parseInt(shareRatioValue5g.getText().toString().replace("%","")) : 0;

			boolean is5G2SharedMode = meshBackhaulValue5g2.getText().toString().equals(activity.getResources().getString(R.string.network_settings_meshbackhaul_shared));
			int share5G2 = is5G2SharedMode ? Integer.parseInt(shareRatioValue5g2.getText().toString().replace("%","")) : 0;

			// Picks 5 GHz-2's value when that radio is enabled, otherwise 5 GHz-1's, and -1 when
			// neither is enabled, matching the radio whose backhaul controls are visible.
			signalLevel = (is5g2Enabled) ? share5G2 : ((!is5gEnabled) ? -1 : share5G);
		}

		// A disabled 5 GHz radio sends bandwidth "-1" in place of its selected code. The save call
		// runs only when updateWifiInfo returns true.
		if (NetworkSettingsFragment.updateWifiInfo(
				selectedChannel24g, selectedChannel5g, selectedChannel5g2,
				selectedBandwidth24g, is5gEnabled ? selectedBandwidth5g : "-1", is5g2Enabled ? selectedBandwidth5g2 : "-1",
				signalLevel)) {
			NetworkSettingsFragment.saveWifiInfo(saveButton);
		}
	}

	/**
	 * Applies a dialog result for one OptionKey. It updates the matching text view and, for
	 * channels and bandwidths, the selected field, so the screen and the fields stay in step.
	 */
	public void applySelectedValue(NetworkSettingsFragment.OptionKey key, String value) {
		int channel = 0;
		// True when exactly one 5 GHz radio is enabled; in that case the share ratio row stays
		// hidden whatever mode is chosen.
		boolean isSlave = is5gEnabled != is5g2Enabled;
		switch (key) {
			case MESHBACKHAUL_5G: {
				meshBackhaulValue5g.setText(value);
				if (value.equals(activity.getResources().getString(R.string.network_settings_meshbackhaul_shared))) {
					if (isSlave == true) shareRatioContent5g.setVisibility(View.GONE);
					else shareRatioContent5g.setVisibility(View.VISIBLE);
				} else {
					if (isSlave == true) shareRatioContent5g.setVisibility(View.GONE);
					else shareRatioContent5g.setVisibility(View.INVISIBLE);
				}
				break;
			}
			case MESHBACKHAUL_5G2: {
				meshBackhaulValue5g2.setText(value);
				if (value.equals(activity.getResources().getString(R.string.network_settings_meshbackhaul_shared))) {
					if (isSlave == true) shareRatioContent5g2.setVisibility(View.GONE);
					else shareRatioContent5g2.setVisibility(View.VISIBLE);
				} else {
					if (isSlave == true) shareRatioContent5g2.setVisibility(View.GONE);
					else shareRatioContent5g2.setVisibility(View.INVISIBLE);
				}
				break;
			}
			case MESHBACKHAUL_RATIO_5G:
				// Ratio texts are stored as chosen, with their percent sign, and parsed only when
				// reading back or saving.
				shareRatioValue5g.setText(value);
				break;
			case MESHBACKHAUL_RATIO_5G2:
				shareRatioValue5g2.setText(value);
				break;
			case CHANNEL_24G:
				// A value equal to the localized auto label, or "auto" in any letter case, is
				// normalised to "Auto" before conversion to a channel number.
				channel = MeshHttpConnector.getChannel(
						(value.equals(activity.getResources().getString(R.string.language_name_auto))
							|| value.toLowerCase().equals("Auto".toLowerCase())) ? "Auto" : value);
				// For 2.4 GHz a negative result is stored as 0; for the 5 GHz radios below, a
				// negative result leaves the previous channel and text unchanged.
				selectedChannel24g = (channel < 0) ? 0 : channel;
				channelValue24g.setText(MeshHttpConnector.getChannelString(activity, selectedChannel24g));
				break;
			case CHANNEL_5G:
				channel = MeshHttpConnector.getChannel(
						(value.equals(activity.getResources().getString(R.string.language_name_auto))
								|| value.toLowerCase().equals("Auto".toLowerCase())) ? "Auto" : value);
				if (channel < 0) {
					break;
				}
				selectedChannel5g = channel;
				channelValue5g.setText(MeshHttpConnector.getChannelString(activity, selectedChannel5g));
				break;
			case CHANNEL_5G2:
				channel = MeshHttpConnector.getChannel(
						(value.equals(activity.getResources().getString(R.string.language_name_auto))
								|| value.toLowerCase().equals("Auto".toLowerCase())) ? "Auto" : value);
				if (channel < 0) {
					break;
				}
				selectedChannel5g2 = channel;
				channelValue5g2.setText(MeshHttpConnector.getChannelString(activity, selectedChannel5g2));
				break;
			case BANDWIDTH_24G:
				// An empty or null choice is ignored, leaving bandwidth and channel as they were.
				if (value == null || value.isEmpty()) {
					break;
				}
				// The field keeps the code and the text view keeps the display string passed in.
				selectedBandwidth24g = MeshHttpConnector.getBandWidth(value);
				bandwidthValue24g.setText(value);

                // The displayed channel must be "Auto" or the localized auto label (treated as 0)
                // or a plain integer, otherwise valueOf throws. The displayed text is used, not selectedChannel24g.
                int ch = (channelValue24g.getText().toString().equals("Auto") || channelValue24g.getText().toString().equals(activity.getResources().getString(R.string.network_settings_auto))) ? 0 : Integer.valueOf(channelValue24g.getText().toString());
                // If the displayed channel is not in the list for the new bandwidth, the channel
                // moves to that list's first entry. Example: HT20 chosen with channel 13 shown and
                // powers {1, 6, 11} gives channel 1. Unlike onViewCreated, no list length check is
                // made first.
                boolean enable = false;
                if (selectedBandwidth24g.equals("HT20")) {
                    enable = false;
                    for (int i = 0; i < capabilities.powers.length; i++) {
                        if (ch == capabilities.powers[i]) {
                            enable = true;
                            break;
                        }
                    }
                    if (enable == false) {
                        selectedChannel24g = capabilities.powers[0];
                    }
                } else if (selectedBandwidth24g.equals("HT20_40")) {
                    enable = false;
                    for (int i = 0; i < capabilities.gains.length; i++) {
                        if (ch == capabilities.gains[i]) {
                            enable = true;
                            break;
                        }
                    }
                    if (enable == false) {
                        selectedChannel24g = capabilities.gains[0];
                    }
                } else if (selectedBandwidth24g.equals("HT40")) {
                    enable = false;
                    for (int i = 0; i < capabilities.limits.length; i++) {
                        if (ch == capabilities.limits[i]) {
                            enable = true;
                            break;
                        }
                    }
                    if (enable == false) {
                        selectedChannel24g = capabilities.limits[0];
                    }
                }

                // The channel text is rewritten even when the channel did not change, so the
                // display always matches selectedChannel24g.
                channelValue24g.setText(MeshHttpConnector.getChannelString(activity, selectedChannel24g));
				break;
			case BANDWIDTH_5G:
                if (value == null || value.isEmpty()) {
                    break;
                }
                selectedBandwidth5g = MeshHttpConnector.getBandWidth(value);
				bandwidthValue5g.setText(value);

                // Same rule as for 2.4 GHz: an Auto label counts as channel 0, and any other text
                // must parse as an integer.
                int ch1 = (channelValue5g.getText().toString().equals("Auto") || channelValue5g.getText().toString().equals(activity.getResources().getString(R.string.network_settings_auto))) ? 0 : Integer.valueOf(channelValue5g.getText().toString());
                boolean enable1 = false;
                // Checked against caps, flags or masks for HT20, HT40 or HT80. A bandwidth code
                // outside these three leaves selectedChannel5g unchanged.
                if (selectedBandwidth5g.equals("HT20")) {
                    enable1 = false;
                    for (int i = 0; i < capabilities.caps.length; i++) {
                        if (ch1 == capabilities.caps[i]) {
                            enable1 = true;
                            break;
                        }
                    }
                    if (enable1 == false) {
                        selectedChannel5g = capabilities.caps[0];
                    }
                } else if (selectedBandwidth5g.equals("HT40")) {
                    enable1 = false;
                    for (int i = 0; i < capabilities.flags.length; i++) {
                        if (ch1 == capabilities.flags[i]) {
                            enable1 = true;
                            break;
                        }
                    }
                    if (enable1 == false) {
                        selectedChannel5g = capabilities.flags[0];
                    }
                } else if (selectedBandwidth5g.equals("HT80")) {
                    enable1 = false;
                    for (int i = 0; i < capabilities.masks.length; i++) {
                        if (ch1 == capabilities.masks[i]) {
                            enable1 = true;
                            break;
                        }
                    }
                    if (enable1 == false) {
                        selectedChannel5g = capabilities.masks[0];
                    }
                }

                channelValue5g.setText(MeshHttpConnector.getChannelString(activity, selectedChannel5g));
				break;
            case BANDWIDTH_5G2:
                if (value == null || value.isEmpty()) {
                    break;
                }
                selectedBandwidth5g2 = MeshHttpConnector.getBandWidth(value);
                bandwidthValue5g2.setText(value);

                // The second 5 GHz radio follows the same steps, using offsets, steps and levels.
                int ch3 = (channelValue5g2.getText().toString().equals("Auto") || channelValue5g2.getText().toString().equals(activity.getResources().getString(R.string.network_settings_auto))) ? 0 : Integer.valueOf(channelValue5g2.getText().toString());
                boolean enable3 = false;
                if (selectedBandwidth5g2.equals("HT20")) {
                    enable3 = false;
                    for (int i = 0; i < capabilities.offsets.length; i++) {
                        if (ch3 == capabilities.offsets[i]) {
                            enable3 = true;
                            break;
                        }
                    }
                    if (enable3 == false) {
                        selectedChannel5g2 = capabilities.offsets[0];
                    }
                } else if (selectedBandwidth5g2.equals("HT40")) {
                    enable3 = false;
                    for (int i = 0; i < capabilities.steps.length; i++) {
                        if (ch3 == capabilities.steps[i]) {
                            enable3 = true;
                            break;
                        }
                    }
                    if (enable3 == false) {
                        selectedChannel5g2 = capabilities.steps[0];
                    }
                } else if (selectedBandwidth5g2.equals("HT80")) {
                    enable3 = false;
                    for (int i = 0; i < capabilities.levels.length; i++) {
                        if (ch3 == capabilities.levels[i]) {
                            enable3 = true;
                            break;
                        }
                    }
                    if (enable3 == false) {
                        selectedChannel5g2 = capabilities.levels[0];
                    }
                }

                channelValue5g2.setText(MeshHttpConnector.getChannelString(activity, selectedChannel5g2));
                break;
		}
	}

	/**
	 * Builds the display form of a share ratio, for example 20 becomes "20%", which
	 * readUiIntoConfig and submitSettings turn back into 20 by removing the percent sign.
	 */
	public String formatShareRatio(int signalLevel) {
		return signalLevel + "%";
	}
}
