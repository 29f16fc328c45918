/*
 * Loads one client device's profile from the mesh controller, shows its online or blocked state
 * and its block rule, and lets the user edit the rule and the device name and save them. Each
 * request goes out through MeshHttpConnector with the shared handler and a message code.
 * handleUpdate routes each reply to onProfileReceived, onBlockResult or onSetupNameResult, and
 * each of these clears mBusy. The rule is either a fixed duration from the radio group or a weekly
 * schedule made of from and until times plus weekday check boxes. Saving runs
 * validateTimeInputFields, then BlockMeshClient, then SetMeshClientProfile only if the name
 * changed, and shows FirmwareUpdateNotifyDialogFragment when the chain succeeds.
 */
package com.MelbeRel.EnMesh;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;

import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

import java.util.ArrayList;
import java.util.Calendar;

// Shows and edits the block rule of one client device.
public class ClientBlockRuleFragment extends Fragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "ClientBlockRuleFragment";
    private static final String ARG_DEVICE_MAC_ADDRESS = "ARG_DEVICE_MAC_ADDRESS";
    private TimePickerDialog timePicker;
    private HomeActivity mHomeActivity;
    /**
     * Last profile reply, or null until the first reply or after a null reply. refreshViews,
     * onClick, setControlsEnabled and the save path all read its result field to decide whether
     * anything can be edited.
     */
    private MeshHttpConnector.ConnectionConfig profile = null;
    private EditText mUsername;
    /**
     * True while a request started here is pending. fetchProfile, validateTimeInput and
     * submitUsername set it, and every reply callback clears it, so at most one request from this
     * fragment runs at a time.
     */
    private boolean mBusy = false;
    /**
     * Filled from the fragment arguments in onViewCreated, so it is null before then. fetchProfile
     * keeps rescheduling itself while it is null.
     */
    private String address = null;// mac address of the selected device
    /**
     * Points at the newest created instance. onDestroy cancels requests only when this instance is
     * still the one stored here.
     */
    private static ClientBlockRuleFragment inst;

    private ImageButton mEditButton;
    private TextView mSaveButton;
    private SwitchCompat mRulesSwitch;
    private LinearLayout mCustomTime;
    private CheckBox mAllday;
    private LinearLayout mCheckBoxGroup;
    private RadioGroup mtimeGroup;
    private LinearLayout mStartTimeLayout;
    private RelativeLayout mTimeLayout;
    private TextView mWeeklyTitle;
    private RelativeLayout final_from_layout;
    private RelativeLayout final_until_layout;
    private TextView mFromTimehint;
    private TextView mUntilTimehint;
    private ImageView mArrowDownImageView1;
    private ImageView mUsertotal;
    private TextView mUsername_status;
    private ImageView mCustomViewImageView;
    private ImageView mArrowDownImageView2;
    private TextView mCustomText;
    private TextView mStartTimeText;

    /**
     * The MAC address travels in the arguments bundle rather than a constructor, so it can be read
     * back in onViewCreated when the fragment is created again.
     */
    public static ClientBlockRuleFragment newInstance(String strAddress) {
        ClientBlockRuleFragment fragment = new ClientBlockRuleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_MAC_ADDRESS, strAddress);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Drops queued replies and scheduled retries, so no callback reaches views of a destroyed
     * fragment, and passes the handler to MeshHttpConnector.stopRequests.
     */
    private void cancelRequests() {// cancel all messages that remained
        handler.removeMessages(MSG_RETRIEVE_PROFILE);
        handler.removeMessages(MSG_BLOCK_RETURN);
        handler.removeMessages(MSG_RETRY_RETRIEVE);
        handler.removeMessages(MSG_SETUP_NAME_RETURN);
        MeshHttpConnector.stopRequests(handler);
    }

    /**
     * Message codes that tie each asynchronous reply to its callback in handleUpdate. They must
     * stay distinct from each other.
     */
    private final static int MSG_RETRIEVE_PROFILE = 100;
    private final static int MSG_BLOCK_RETURN = 101;
    private final static int MSG_RETRY_RETRIEVE = 102;
    private final static int MSG_SETUP_NAME_RETURN = 103;

    /**
     * Wrong or missing payloads are mapped to a failure value instead of being cast: null for a
     * profile or a name result, false for a block result. A retry message carries no payload and
     * simply fetches again.
     */
    private void handleUpdate(int msg, Object data) {
        switch (msg) {
            case MSG_RETRIEVE_PROFILE:
                if (data != null && data instanceof MeshHttpConnector.ConnectionConfig) {
                    onProfileReceived((MeshHttpConnector.ConnectionConfig) data);
                } else {
                    onProfileReceived((MeshHttpConnector.ConnectionConfig) null);
                }
                break;
            case MSG_BLOCK_RETURN:
                if (data != null && data instanceof Boolean) {
                    onBlockResult((Boolean) data);
                } else {
                    onBlockResult(false);
                }
                break;
            case MSG_RETRY_RETRIEVE:
                fetchProfile();
                break;
            case MSG_SETUP_NAME_RETURN:
                if (data != null && data instanceof Boolean) {
                    onSetupNameResult((Boolean) ((Boolean) data));
                } else {
                    onSetupNameResult(null);
                }
                break;

            default:
                FileLogger.error(TAG, "unknown update message: " + msg + "!");
                break;
        }
    }

    /**
     * Every reply and delayed retry passes through this handler, which forwards msg.what and
     * msg.obj to handleUpdate.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a HomeActivity, otherwise this cast throws a ClassCastException. The
        // reference is kept for busy state, colours, strings and dialogs.
        mHomeActivity = (HomeActivity) getActivity();
        mHomeActivity.setTitleRes(R.string.people_rule_title);
        inst = this;
    }


    @Override
    public void onDestroy() {
        // If a newer instance has already replaced inst, this older instance skips cancelRequests.
        if (inst == this) {
            inst = null;
            cancelRequests();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Listeners are set up before refreshViews runs, so the setChecked calls in refreshViews
        // also reach handleCheckChange.
        View view = inflater.inflate(R.layout.fragment_client_block_rule, container, false);
        // view element
        mRulesSwitch = (SwitchCompat) view.findViewById(R.id.switch_rules);
        mCheckBoxGroup = (LinearLayout) view.findViewById(R.id.checkBox_week_group);
        mFromTimehint = (TextView) view.findViewById(R.id.hint_from);
        mUntilTimehint = (TextView) view.findViewById(R.id.hint_until);
        mCustomTime = (LinearLayout) view.findViewById(R.id.ll_custom_time);
        mCustomText = (TextView) view.findViewById(R.id.text_custom_time);
        mTimeLayout = (RelativeLayout) view.findViewById(R.id.rl_time);
        final_from_layout = (RelativeLayout) view.findViewById(R.id.fl_from);
        final_until_layout = (RelativeLayout) view.findViewById(R.id.fl_until);
        mUsername = (EditText) view.findViewById(R.id.user_name);
        // The name stays read-only until the edit button enables it in onClick.
        mUsername.setEnabled(false);
        mUsername_status = (TextView) view.findViewById(R.id.user_status);
        mUsertotal = (ImageView) view.findViewById(R.id.user_icon);
        mAllday = (CheckBox) view.findViewById(R.id.checkBox_allday);
        mArrowDownImageView1 = (ImageView) view.findViewById(R.id.arrow_from);
        mArrowDownImageView2 = (ImageView) view.findViewById(R.id.arrow_until);
        mCustomViewImageView = (ImageView) view.findViewById(R.id.custom_time_plus);
        mWeeklyTitle = (TextView) view.findViewById(R.id.weekly_title);
        mtimeGroup = (RadioGroup) view.findViewById(R.id.time_select);
        mEditButton = (ImageButton) view.findViewById(R.id.btn_edit);
        mEditButton.setOnClickListener(this);

        mStartTimeLayout = (LinearLayout) view.findViewById(R.id.starttime_layout);
        mStartTimeText = (TextView) view.findViewById(R.id.starttime);
        mSaveButton = (TextView) view.findViewById(R.id.btn_save);
        // static element
        mRulesSwitch.setOnCheckedChangeListener(this);

        mtimeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                handleCheckChange(checkedId, true);
            }
        });
        final_from_layout.setOnClickListener(this);
        final_until_layout.setOnClickListener(this);
        mCustomTime.setOnClickListener(this);

        mAllday.setOnCheckedChangeListener(this);
        mSaveButton.setOnClickListener(this);

        // On a first creation the profile is still null, so this disables every control. If the
        // view is rebuilt while a profile is kept, the view is filled from that profile.
        refreshViews();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Reads the address here rather than in onCreate. The profile is fetched only once, unless
        // it is still null.
        Bundle g = getArguments();
        address = g.getString(ARG_DEVICE_MAC_ADDRESS);
        if (profile == null)
            fetchProfile();// retrieve client profile
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        handleCheckChange(buttonView.getId(), isChecked);
    }

    /**
     * Called both by the compound-button listeners and by the radio group listener.
     * RadioGroup.clearCheck reports an id of -1, which matches no case and changes nothing.
     */
    private void handleCheckChange(int id, boolean isChecked) {
        switch (id) {
            case R.id.switch_rules:
                setControlsEnabled(isChecked);
                break;
            case R.id.checkBox_allday:
                // Checking sets the fixed 0:00 to 23:59 hints. Unchecking blanks both hints,
                // because changeText is true here.
                boolean allDay = isChecked;
                updateTimeFields(allDay, true, true);

                break;
            case R.id.time_select1:
            case R.id.time_select2:
            case R.id.time_select3:
            case R.id.time_select4:
            case R.id.time_select5:
            case R.id.time_select6:
                // a fixed duration hides the weekly schedule
                setTimeVisible(false);
                break;
        }
    }


    /**
     * Fills the screen from profile. Only a non-null profile whose result equals "OK", in any
     * letter case, enables anything. Otherwise every field is cleared and the switch is disabled.
     */
    private void refreshViews() {
        boolean enableCommon = profile != null &&
                profile.result.equalsIgnoreCase("OK");
        if (enableCommon) {
            // The switch is on when either block or scheduleBlock is set.
            mRulesSwitch.setChecked(profile.block || profile.scheduleBlock);
            // A blocked state takes priority over online or offline, and only a blocked device
            // shows the start time row.
            if (profile.blockActivated) {// is blocked
                mUsertotal.setImageResource(R.drawable.device_connected_person_block_icon);
                mUsername_status.setTextColor(ContextCompat.getColor(mHomeActivity, R.color.color_blocked));
                mUsername_status.setText(getString(R.string.devices_blocked));
                mStartTimeLayout.setVisibility(View.VISIBLE);
                mStartTimeText.setText(profile.startTime);
            } else if (profile.status) {
                mUsertotal.setImageResource(R.drawable.device_connected_person_online_icon);
                mUsername_status.setTextColor(ContextCompat.getColor(mHomeActivity, R.color.color_online));
                mUsername_status.setText(getString(R.string.devices_online));
            } else {
                mUsertotal.setImageResource(R.drawable.device_connected_person_offline_icon);
                mUsername_status.setTextColor(ContextCompat.getColor(mHomeActivity, R.color.color_offline));
                mUsername_status.setText(getString(R.string.devices_offline));
            }

            String username = profile.name;
            // An empty or null name shows the no-name placeholder. onBlockResult compares against
            // the same placeholder so that an untouched placeholder is not sent as a name.
            if (username == null || username.isEmpty()) {
                username = mHomeActivity.getString(R.string.people_no_name);
            }
            mUsername.setText(username);


            // The schedule lives in four fields: fromHour, fromMinute, toHour and toMinute. Any
            // null means no usable schedule, and both hints are blanked.
            boolean badprofile = profile.fromHour == null ||
                    profile.fromMinute == null ||
                    profile.toHour == null ||
                    profile.toMinute == null;
            // Set only when the schedule runs from 0:00 to 23:59 exactly, which checks the all-day
            // box below.
            boolean alldayFlag = false;
            // an until time of 0:00 counts as no schedule
            if (!badprofile) {
                try {
                    // Unboxing the Integer fields sits inside try, so any exception marks the
                    // schedule as unusable instead of crashing the view.
                    int minute = profile.toMinute;
                    int hour = profile.toHour;
                    badprofile = minute == 0 && hour == 0;

                    if (!badprofile) {
                        alldayFlag = hour == 23 && minute == 59;
                        // Minutes are zero-padded and hours are not. For example, hour 9 and
                        // minute 5 give "9:05", and 23:59 gives "23:59". validateTimeInput later
                        // splits this text on ":".
                        String timeStr = "" + hour + ":" + (minute < 10 ? "0" + minute : minute);
                        mUntilTimehint.setText(timeStr);
                    }
                } catch (Exception ex) {
                    badprofile = true;
                }
            }
            if (!badprofile) {
                try {
                    int minute = profile.fromMinute;
                    int hour = profile.fromHour;
                    String timeStr = "" + hour + ":" + (minute < 10 ? "0" + minute : minute);
                    mFromTimehint.setText(timeStr);
                    // The flag survives only if until is 23:59 and from is 0:00. For example, 0:00
                    // to 23:59 checks all-day, while 0:01 to 23:59 leaves it unchecked.
                    alldayFlag = alldayFlag && hour == 0 && minute == 0;
                } catch (Exception ex) {
                    badprofile = true;
                }
            }

            if (badprofile) {
                mUntilTimehint.setText("");
                mFromTimehint.setText("");
            }
            // setChecked reaches the listener only when the state changes. A change to unchecked
            // blanks both hints through updateTimeFields, and a change to checked writes 0:00 and
            // 23:59.
            mAllday.setChecked(!badprofile && alldayFlag);

            // Expects the first seven children of the weekday group to be AppCompatCheckBox views
            // and weekDayStatus to hold at least seven entries. Index i here matches
            // MeshHttpConnector.WEEKDAYS[i] in validateTimeInput.
            for (int i = 0; i < 7; i++) {
                final AppCompatCheckBox btn = (AppCompatCheckBox) mCheckBoxGroup.getChildAt(i);
                btn.setChecked(profile.weekDayStatus[i]);
            }

            // When scheduleBlock is set, the weekly schedule is used and any duration is cleared;
            // otherwise blockTime holds the duration string to select.
            setTimeVisible(profile.scheduleBlock);


            // A schedule rule leaves no duration selected. Otherwise selectDuration checks the
            // matching radio button, whose listener hides the schedule again.
            if (profile.scheduleBlock) {
                mtimeGroup.clearCheck();
            } else {
                selectDuration(profile.blockTime);

            }

            mRulesSwitch.setEnabled(true);

            // Called directly because setChecked above fires the switch listener only when the
            // checked state actually changes.
            setControlsEnabled(mRulesSwitch.isChecked());
        } else {
            // A missing or failed profile leaves the switch and every control disabled until a
            // later reply succeeds.
            mAllday.setChecked(false);
            mFromTimehint.setText("");
            mUntilTimehint.setText("");
            mRulesSwitch.setEnabled(false);
            setControlsEnabled(false);
            mUsername.setText("");
            mUsername_status.setText("");
            mUsertotal.setImageResource(R.drawable.device_connected_person_offline_icon);


        }
    }

    /**
     * Starts the profile request only when idle and the address is known. Otherwise it retries
     * through MSG_RETRY_RETRIEVE every 2000 ms until both hold.
     */
    private void fetchProfile() {
        if (!mBusy && address != null) {
            if (!MeshHttpConnector.GetMeshClientProfile(
                    AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                    AppState.getLoginInfo().userName, AppState.getLoginInfo().secret,
                    address, handler, MSG_RETRIEVE_PROFILE)) {
                FileLogger.error(TAG, "retrieve client profile fail!");
                // A request that cannot even be started shows an error dialog with getout set to
                // true and does not retry.
                showError("Cannot retrieve client profile!", true);
            } else {
                mBusy = true;
                mHomeActivity.setBusy(true);
            }
        } else {
            FileLogger.error(TAG, "retrieve client profile busy!");
            handler.sendEmptyMessageDelayed(MSG_RETRY_RETRIEVE, 2000);
        }
    }

    /**
     * A null profile schedules another fetch in 2000 ms. Any pending retry is removed first so
     * that only one retry stays queued. A result other than "OK" is logged, and an error dialog
     * appears only if the result starts with "ERROR".
     */
    private void onProfileReceived(MeshHttpConnector.ConnectionConfig profile) {
        mBusy = false;
        mHomeActivity.setBusy(false);


        if (profile == null) {
            FileLogger.error(TAG, "cannot retrieve client profile!");
            handler.removeMessages(MSG_RETRY_RETRIEVE);
            handler.sendEmptyMessageDelayed(MSG_RETRY_RETRIEVE, 2000);
        } else if (!profile.result.equalsIgnoreCase("OK")) {
            FileLogger.error(TAG, "something wrong with retrieving client profile for " + address + "!");
            if (profile.result.startsWith("ERROR")) {
                showError("You have no permission to access client profile.", true);
            }
        }

        // Stored even when null or failed, so refreshViews disables the controls in that case.
        this.profile = profile;
        refreshViews();
    }

    /**
     * A failed block result only re-enables Save, with no message. On success with the name
     * unchanged, FirmwareUpdateNotifyDialogFragment is shown right away; otherwise the name is sent first and
     * onSetupNameResult shows the dialog.
     */
    private void onBlockResult(boolean result) {
        mBusy = false;
        // Save is enabled again whatever the result, so the user can retry after a failure.
        setSaveEnabled(true);
        mHomeActivity.setBusy(false);

        if (result) {
            String username = mUsername.getText().toString();
            String devName = profile.name;
            if (devName == null || devName.isEmpty()) {
                devName = mHomeActivity.getString(R.string.people_no_name);
            }
            // the name is only sent when it was changed
            if (mUsername.getText().toString().equals(devName)) {
                FirmwareUpdateNotifyDialogFragment dlg = FirmwareUpdateNotifyDialogFragment.newInstance();
                dlg.setTargetFragment(this, 1);
                dlg.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");

                dlg.setup(mHomeActivity, "BlockClient", 60);
            } else
                submitUsername();

        }

    }

    /**
     * Null and false are both treated as failure and only show a toast. The dialog is shown only
     * on a true result.
     */
    private void onSetupNameResult(Boolean result) {
        mBusy = false;
        setSaveEnabled(true);
        mHomeActivity.setBusy(false);

        if (result != null && result) {
            FirmwareUpdateNotifyDialogFragment dlg = FirmwareUpdateNotifyDialogFragment.newInstance();
            dlg.setTargetFragment(this, 1);
            dlg.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");

            dlg.setup(mHomeActivity, "BlockClient", 60);
        } else {
            Toast.makeText(mHomeActivity, "Setup username failed!", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Records which hint the open time picker should fill. The listener reads it when a time is
     * set.
     */
    private boolean bUntil;

    /**
     * The picker starts at the current time of day, not at the hint's value, and uses a 24-hour
     * view. The chosen time is written in the same "H:mm" form that refreshViews uses.
     */
    private void showTimePicker(boolean flag) {// show time dialog when tapping "until" or "from"
        bUntil = flag;
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        timePicker = new TimePickerDialog(mHomeActivity,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        timePicker.dismiss();
                        if (bUntil == true) {
                            mUntilTimehint.setText("" + hour + ":" + (minute < 10 ? "0" + minute : minute));
                        } else {
                            mFromTimehint.setText("" + hour + ":" + (minute < 10 ? "0" + minute : minute));
                        }

                    }
                }, hour, minute, true);
        timePicker.setTitle("Select Time");
        timePicker.show();
    }

    /**
     * Returns the duration for the checked radio button as a string, for example "3600" for
     * time_select3. It returns an empty string when nothing is checked, which validateTimeInput
     * reads as a weekly schedule. These strings must stay in step with selectDuration.
     */
    private String selectedDuration() {// block duration in seconds of the selected option
        int res = mtimeGroup.getCheckedRadioButtonId();
        switch (res) {
            case R.id.time_select1:
                return "600";
            case R.id.time_select2:
                return "1800";
            case R.id.time_select3:
                return "3600";
            case R.id.time_select4:
                return "28800";
            case R.id.time_select5:
                return "86400";
            case R.id.time_select6:
                return "*";
        }
        return "";
    }

    /**
     * Turns the rule editor on or off as a whole: radio buttons, hint colours, the all-day box,
     * the add icon and the weekday boxes. Save stays enabled while the switch is off, so a
     * switched-off rule can still be saved.
     */
    private void setControlsEnabled(boolean isChecked) {
        int color;
        for (int i = 0; i < mtimeGroup.getChildCount(); i++) {
            mtimeGroup.getChildAt(i).setEnabled(isChecked);
        }

        color = ContextCompat.getColor(mHomeActivity, (isChecked) ? R.color.basic_blue : R.color.cool_grey_50);
        mCustomText.setTextColor(color);

        color = ContextCompat.getColor(mHomeActivity, (isChecked) ? R.color.basic_blue : R.color.cool_grey_50);
        mUntilTimehint.setTextColor(color);

        color = ContextCompat.getColor(mHomeActivity, (isChecked) ? R.color.basic_blue : R.color.cool_grey_50);
        mFromTimehint.setTextColor(color);

        mAllday.setEnabled(isChecked);
        mCustomViewImageView.setImageResource(isChecked ? R.drawable.btn_wizard_add : R.drawable.btn_wizard_add_gray);

        for (int i = 0; i < 7; i++) {
            mCheckBoxGroup.getChildAt(i).setEnabled(isChecked);
        }

        // changeText is false so that toggling the switch keeps the typed times. Only an all-day
        // change clears them.
        updateTimeFields(mAllday.isChecked(), isChecked, false);

        // Save depends only on being idle with a good profile, not on the switch state.
        setSaveEnabled(!mBusy && profile != null && profile.result.equalsIgnoreCase("OK"));
    }

    private void updateTimeFields(boolean allDay, boolean toDoEnabled, boolean changeText) {
        if (allDay) {
            mUntilTimehint.setText("23:59");
            mFromTimehint.setText("0:00");
            mUntilTimehint.setEnabled(false);
            mFromTimehint.setEnabled(false);
            mUntilTimehint.setTextColor(ContextCompat.getColor(mHomeActivity, R.color.cool_grey_50));
            mFromTimehint.setTextColor(ContextCompat.getColor(mHomeActivity, R.color.cool_grey_50));

            mArrowDownImageView1.setImageResource(R.drawable.arrow_down_32gray);
            mArrowDownImageView2.setImageResource(R.drawable.arrow_down_32gray);


        } else {

            // Set only when the all-day box is unchecked by the user, so the old all-day times are
            // not kept as a custom range.
            if (changeText) {
                mUntilTimehint.setText("");
                mFromTimehint.setText("");
            }

            boolean blockEnabled = mRulesSwitch.isChecked();

            if (blockEnabled) {
                mUntilTimehint.setEnabled(true);
                mFromTimehint.setEnabled(true);

                int color = ContextCompat.getColor(mHomeActivity, (blockEnabled) ? R.color.basic_blue : R.color.cool_grey_50);
                mUntilTimehint.setTextColor(color);

                color = ContextCompat.getColor(mHomeActivity, (blockEnabled) ? R.color.basic_blue : R.color.cool_grey_50);
                mFromTimehint.setTextColor(color);

            } else if (!changeText) {

                mUntilTimehint.setEnabled(false);
                mFromTimehint.setEnabled(false);
            }
            mArrowDownImageView1.setImageResource(toDoEnabled ? R.drawable.arrow_down_32 : R.drawable.arrow_down_32gray);
            mArrowDownImageView2.setImageResource(toDoEnabled ? R.drawable.arrow_down_32 : R.drawable.arrow_down_32gray);
        }
    }

    /**
     * Collects the rule from the screen and starts BlockMeshClient. It returns false on every
     * error path after showing a toast or a dialog, and returns true once the request is sent.
     */
    private boolean validateTimeInput() {// check the input and send the block rule
        if (mBusy) {
            Toast.makeText(mHomeActivity, "API is busy, wait for it...", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!validateTimeInputFields()) {
            return false;
        }

        // With the switch off the duration stays empty, so both the timer flag and the schedule
        // flag sent below are false. This is how the rule is switched off.
        boolean enableBlockRules = mRulesSwitch.isChecked();

        String timeDuration = ((enableBlockRules) ? selectedDuration() : "");


        final boolean timerEnabled = !timeDuration.isEmpty();
        // The request still needs a duration value, so "0" is sent when no timer is used.
        if (!timerEnabled) timeDuration = "0";

        int startHour = 0, startMinute = 0;
        int endHour = 0, endMinute = 0;

        // The schedule is read from the screen only when the switch is on and no duration is
        // chosen. In every other case the stored profile times are sent back unchanged.
        if (enableBlockRules && !timerEnabled) {// weekly schedule with start and until time
            if (mAllday.isChecked()) {
                startHour = startMinute = 0;
                endHour = 23;
                endMinute = 59;
            } else {
                String time1 = mFromTimehint.getText().toString();
                String time2 = mUntilTimehint.getText().toString();

                String[] segs1 = time1.split(":");
                String[] segs2 = time2.split(":");

                // A text without ":" or with non-numeric parts makes an index or number exception.
                // All four values then drop to 0, and the range check below rejects them.
                try {
                    startHour = Integer.parseInt(segs1[0]);
                    startMinute = Integer.parseInt(segs1[1]);

                    endHour = Integer.parseInt(segs2[0]);
                    endMinute = Integer.parseInt(segs2[1]);
                } catch (Exception ex) {
                    FileLogger.logException(TAG, ex);
                    endMinute = 0;
                    endHour = 0;
                    startMinute = 0;
                    startHour = 0;
                }

                // Requires valid clock values and a start strictly before the end on the same day.
                // For example, 8:30 to 17:00 passes, while 17:00 to 8:30, or 9:00 to 9:00, shows
                // massage_notime.
                if (startHour < 0 || startMinute < 0 ||
                        endHour < 0 || endMinute < 0 ||
                        startHour >= 24 || startMinute >= 60 ||
                        endHour >= 24 || endMinute >= 60 ||
                        (startHour > endHour ||
                                (startHour == endHour && startMinute >= endMinute))) {
                    showError(getResources().getString(R.string.massage_notime), false);
                    return false;
                }
            }

        } else {
            // Missing stored times become 0 so that the request always carries four numbers.
            startHour = profile.fromHour == null ? 0 : profile.fromHour;
            startMinute = profile.fromMinute == null ? 0 : profile.fromMinute;
            endHour = profile.toHour == null ? 0 : profile.toHour;
            endMinute = profile.toMinute == null ? 0 : profile.toMinute;
        }

        StringBuilder weekSelection = new StringBuilder();

        // Builds a comma-separated list of WEEKDAYS entries. For example, boxes 0 and 2 give
        // WEEKDAYS[0] + "," + WEEKDAYS[2]. The stored weekdays are reused when no schedule is
        // being set.
        if (enableBlockRules && !timerEnabled) {
            for (int i = 0; i < 7; i++) {
                AppCompatCheckBox btn = (AppCompatCheckBox) mCheckBoxGroup.getChildAt(i);
                if (btn.isChecked()) {
                    weekSelection.append((weekSelection.length() == 0) ? MeshHttpConnector.WEEKDAYS[i] : "," + MeshHttpConnector.WEEKDAYS[i]);
                }
            }
        } else {
            for (int i = 0; i < 7; i++) {
                if (profile.weekDayStatus[i]) {
                    weekSelection.append((weekSelection.length() == 0) ? MeshHttpConnector.WEEKDAYS[i] : "," + MeshHttpConnector.WEEKDAYS[i]);
                }
            }
        }

        String weekStr = weekSelection.toString();

        // Only a schedule needs at least one weekday. A timer or a switched-off rule may send an
        // empty list.
        if (weekStr.isEmpty() && enableBlockRules && !timerEnabled) {
            showError(getResources().getString(R.string.massage_noweekday), false);
            return false;
        }
        // The reply arrives later as MSG_BLOCK_RETURN and is handled by onBlockResult, which also
        // decides whether the name is sent.
        if (MeshHttpConnector.BlockMeshClient(
                AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().userName, AppState.getLoginInfo().secret,
                address, timerEnabled,
                timeDuration,
                enableBlockRules && !timerEnabled,
                startHour, startMinute, endHour, endMinute, weekStr, handler, MSG_BLOCK_RETURN)) {
            mBusy = true;

            // Save stays disabled until onBlockResult, or onSetupNameResult after a name change,
            // enables it again.
            setSaveEnabled(false);
            mHomeActivity.setBusy(true);
        } else {
            FileLogger.error(TAG, "setup client profile fail");

            showError("Cannot setup client profile!", false);

            return false;
        }

        return true;
    }

    /**
     * Checks only the schedule case: the switch is on and no duration is checked. If the schedule
     * is hidden, nothing was chosen at all. If it is shown, both times are needed unless all-day
     * is checked, and at least one weekday must be ticked.
     */
    private boolean validateTimeInputFields() {
        if (mRulesSwitch.isChecked() && mtimeGroup.getCheckedRadioButtonId() < 0) {
            if (mTimeLayout.getVisibility() != View.VISIBLE) {
                showError(getResources().getString(R.string.massage_notime), false);
                return false;
            } else {
                if (!(mAllday.isChecked()) &&
                        (mFromTimehint.getText().toString().isEmpty() ||
                                mUntilTimehint.getText().toString().isEmpty())) {
                    showError(getResources().getString(R.string.massage_notime), false);
                    return false;
                } else {
                    boolean cnt = false;
                    for (int i = 0; i < 7; i++) {
                        AppCompatCheckBox btn = (AppCompatCheckBox) mCheckBoxGroup.getChildAt(i);
                        if (btn.isChecked()) {
                            cnt = true;
                            break;
                        }
                    }
                    if (!cnt) {
                        showError(getResources().getString(R.string.massage_noweekday), false);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Every click is ignored until a profile with an "OK" result has arrived.
        if (profile != null && profile.result.equalsIgnoreCase("OK")) {

            switch (v.getId()) {
                case R.id.fl_from:// choose start time
                    if (mRulesSwitch.isChecked() && !(mAllday.isChecked()))
                        showTimePicker(false);
                    break;
                case R.id.fl_until:// choose until time
                    if (mRulesSwitch.isChecked() && !(mAllday.isChecked()))
                        showTimePicker(true);
                    break;
                // Acts only while the schedule is hidden. It clears the chosen duration and then
                // shows the schedule. The clear reports id -1, which handleCheckChange ignores, so
                // the schedule stays visible.
                case R.id.ll_custom_time:// switch to the weekly schedule
                    if (mRulesSwitch.isChecked()) {
                        boolean isGone = (mTimeLayout.getVisibility() == View.VISIBLE);
                        if (!isGone) {
                            mtimeGroup.clearCheck();
                            setTimeVisible(!isGone);
                        }
                    }
                    break;
                // Makes the name editable, puts the cursor at the end of the text and asks for the
                // soft keyboard. The new name is sent only after a successful save.
                case R.id.btn_edit:
                    // show the keyboard at the same time
                    mUsername.setEnabled(true);
                    mUsername.requestFocus();
                    mUsername.setBackgroundResource(R.drawable.abc_edit_text_material);
                    mUsername.setSelection(mUsername.getText().length());

                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(mUsername, InputMethodManager.SHOW_IMPLICIT);

                    break;
                case R.id.btn_save:// send the device profile changes
                    // The boolean result is not needed here, because every failure path has
                    // already shown its own message.
                    validateTimeInput();
                    break;
            }
        }
    }

    /**
     * Disabling also dims the button to half opacity, so a pending request is visible to the user.
     */
    public void setSaveEnabled(boolean enabled) {
        if (enabled) {
            mSaveButton.setClickable(true);
            mSaveButton.setEnabled(true);
            mSaveButton.setAlpha(1.0f);
        } else {
            mSaveButton.setClickable(false);
            mSaveButton.setEnabled(false);
            mSaveButton.setAlpha(0.5f);
        }
    }

    // show or hide the weekly schedule
    private void setTimeVisible(boolean status) {
        mTimeLayout.setVisibility(status ? View.VISIBLE : View.GONE);
        mCheckBoxGroup.setVisibility(status ? View.VISIBLE : View.GONE);
        mWeeklyTitle.setVisibility(status ? View.VISIBLE : View.GONE);
    }


    /**
     * getout decides whether the host activity's class is passed to NetworkHelper.showAlertDialog.
     * Profile fetch failures pass it, and save-time errors pass null.
     */
    private void showError(String result, boolean getout) {
        NetworkHelper.showAlertDialog(mHomeActivity, getResources().getString(R.string.error_alert_title), result,
                getout ? mHomeActivity.getClass() : null);
    }

    /**
     * Picks a radio button by child position 0 to 5, in the same value order that selectedDuration
     * uses. An empty string or an unknown value leaves the current selection unchanged.
     */
    private void selectDuration(String data) {// select the radio button of a duration
        if (data.equals("")) return;
        if (data.equals("600") || data.equals(""))
            ((AppCompatRadioButton) mtimeGroup.getChildAt(0)).setChecked(true);
        else if (data.equals("1800"))
            ((AppCompatRadioButton) mtimeGroup.getChildAt(1)).setChecked(true);
        else if (data.equals("3600"))
            ((AppCompatRadioButton) mtimeGroup.getChildAt(2)).setChecked(true);
        else if (data.equals("28800"))
            ((AppCompatRadioButton) mtimeGroup.getChildAt(3)).setChecked(true);
        else if (data.equals("86400"))
            ((AppCompatRadioButton) mtimeGroup.getChildAt(4)).setChecked(true);
        else if (data.equals("*"))
            ((AppCompatRadioButton) mtimeGroup.getChildAt(5)).setChecked(true);
    }

    /**
     * The index and mac come from the stored profile, and the name is trimmed. The result arrives
     * as MSG_SETUP_NAME_RETURN.
     */
    private void submitUsername() {
        // Trimming applies only to the value sent. The untrimmed text was already compared in
        // onBlockResult.
        String username = mUsername.getText().toString().trim();
        ArrayList<Integer> flags = new ArrayList<>();

        // On success the fragment stays busy, with Save disabled, until onSetupNameResult handles
        // MSG_SETUP_NAME_RETURN. A failure to start the request shows an error dialog and leaves
        // the busy state untouched.
        if (MeshHttpConnector.SetMeshClientProfile(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, profile.index,
                username, profile.mac,
                0, true, flags, handler, MSG_SETUP_NAME_RETURN)) {
            mBusy = true;
            setSaveEnabled(false);
            mHomeActivity.setBusy(true);
        } else {
            FileLogger.error(TAG, "setup client name fail");
            showError("Cannot setup username!", false);
        }
    }
}
