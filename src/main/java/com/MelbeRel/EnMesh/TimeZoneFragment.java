/*
 * Loads and edits the time zone and daylight-saving settings through a chain of requests whose
 * replies all arrive on one handler. onViewCreated starts loadSysTime (code 101). Its result
 * triggers loadTimeZone (100), whose result refreshes the views and triggers loadDaylightSaving
 * (104). Save sends the daylight rules first (105) and then the time setting (102) when the rules
 * were loaded, otherwise only the time setting. A successful save returns to SettingsFragment.
 * timeSetting, timeZoneInfo and daylightInfo hold the loaded state that the pickers edit and the
 * saves send.
 */
package com.MelbeRel.EnMesh;

import app.common.NetworkHelper;
import app.common.AppState;
import app.common.AppConfig;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnMesh.R;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;
import connect.MeshHttpConnector.DaylightSavingInfo;
import connect.MeshHttpConnector.TimeSettingInfo;
import connect.MeshHttpConnector.TimeZoneInfo;

public class TimeZoneFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, TimeZonePickerDialog.OnTimeZoneSelectListener {
    /**
     * Static pointer to the live fragment, set in onCreate. onDestroy clears it only if it still
     * points to this instance. The handler routes replies through it and drops them while it is
     * null, so replies that arrive after destruction are ignored.
     */
    private static TimeZoneFragment instance;
    private static final boolean debug = AppConfig.isDebug;
    private static final String TAG = "TimeZoneFragment";

    private HomeActivity activity;

    private TextView currentTimeView;
    private TextView timeZoneView;
    private SwitchCompat daylightSwitch;
    private LinearLayout daylightLayout;

    private TextView startTimeView;
    private TextView endTimeView;

    private TimeZonePickerDialog timeZonePicker;

    /**
     * Null until the daylight rules load with supported set. Whether it is present decides if Save
     * sends the rules first and if the start and end pickers open.
     */
    private DaylightSavingInfo daylightInfo;
    /**
     * These start as empty objects so the switch listener and the time zone selection have
     * something to write into before any load. The load callbacks replace them with the loaded
     * results.
     */
    private TimeSettingInfo timeSetting = new TimeSettingInfo();
    private TimeZoneInfo timeZoneInfo = new TimeZoneInfo();

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (instance == null) {
                return;
            }
            instance.handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Maps each request code to its callback. A payload of the wrong type becomes null, except for
     * code 105, where it becomes false. Codes: 100 time zone list, 101 time setting, 102 and 103
     * save results, 104 daylight rules, 105 daylight save result.
     */
    private void handleUpdateMessage(int what, Object obj) {
        switch (what) {
            case 100:
                if (obj != null && (obj instanceof TimeZoneInfo)) {
                    onTimeZoneInfoLoaded((TimeZoneInfo) obj);
                    break;
                } else {
                    onTimeZoneInfoLoaded(null);
                    break;
                }
            case 101:
                if (obj != null && (obj instanceof TimeSettingInfo)) {
                    onTimeSettingLoaded((TimeSettingInfo) obj);
                    break;
                } else {
                    onTimeSettingLoaded(null);
                    break;
                }
            case 102:
                if (obj != null && (obj instanceof Boolean)) {
                    onSaveResult((Boolean) obj, false);
                    break;
                } else {
                    onSaveResult(null, false);
                    break;
                }

            case 103:
                if (obj != null && (obj instanceof Boolean)) {
                    onSaveResult((Boolean) obj, true);
                    break;
                } else {
                    onSaveResult(null, true);
                    break;
                }
            case 104:
                if (obj != null && (obj instanceof DaylightSavingInfo)) {
                    onDaylightSavingLoaded((DaylightSavingInfo) obj);
                    break;
                } else {
                    onDaylightSavingLoaded(null);
                    break;
                }
            case 105:
                if (obj != null && (obj instanceof Boolean)) {
                    onSetTimeResult((Boolean) obj);
                    break;
                } else {
                    onSetTimeResult(false);
                    break;
                }
            default:
                FileLogger.debug("TimeZoneFragment", "unknown update message: " + what + "!");
                break;

        }
    }

    /**
     * Missing or unsupported rules hide both the switch and the rule rows, and only a missing
     * result also shows the network error. Supported rules are kept and formatted into the start
     * and end rows. The switch is then shown even if refreshViews hid it, and the rule rows keep
     * the visibility the switch state gave them.
     */
    private void onDaylightSavingLoaded(DaylightSavingInfo result) {
        setLoading(false);
        if (result == null || !result.supported) {
            daylightSwitch.setVisibility(View.GONE);
            daylightLayout.setVisibility(View.GONE);
            if (result == null)
                NetworkHelper.showNetworkErrorDialog(activity);
        } else {
            daylightInfo = result;
            startTimeView.setText(formatDateTime(daylightInfo.startMonth, daylightInfo.startWeek, daylightInfo.startWeekday, daylightInfo.startHour));
            endTimeView.setText(formatDateTime(daylightInfo.endMonth, daylightInfo.endWeek, daylightInfo.endWeekday, daylightInfo.endHour));
            daylightSwitch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On success the zone list is stored, the views refresh using it together with timeSetting,
     * and the daylight request follows. On failure the load chain stops here.
     */
    private void onTimeZoneInfoLoaded(TimeZoneInfo info) {
        setLoading(false);
        if (info == null) {
            NetworkHelper.showNetworkErrorDialog(activity);
        } else {
            timeZoneInfo = info;
            refreshViews();
            loadDaylightSaving();
        }
    }

    /**
     * This step must come before loadTimeZone, because refreshViews reads timeSetting.timeZone and
     * timeSetting.daylightSaving.
     */
    private void onTimeSettingLoaded(TimeSettingInfo info) {
        setLoading(false);
        if (info == null) {
            NetworkHelper.showNetworkErrorDialog(activity);
        } else {
            timeSetting = info;
            loadTimeZone();
        }
    }

    /**
     * This is the second step of saving. The time setting is sent only after the daylight rules
     * were accepted; a failure shows the error and skips it.
     */
    private void onSetTimeResult(Boolean success) {
        setLoading(false);
        if (success == null || !success.booleanValue()) {
            NetworkHelper.showNetworkErrorDialog(activity);
        } else {
            saveSysTime(timeSetting);
        }
    }

    /**
     * On success the content is replaced with a new SettingsFragment, and the back stack is popped
     * down to and including the entry named SettingsFragment.
     */
    private void onSaveResult(Boolean success, boolean daylightSaving) {
        setLoading(false);
        if (success == null || !success.booleanValue()) {
            NetworkHelper.showNetworkErrorDialog(activity);
        } else {
                getFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).
                replace(R.id.flContent, SettingsFragment.newInstance()).
                commit();
                getFragmentManager().popBackStack("SettingsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes this instance the handler's target; see the instance field.
        instance = this;
        activity = (HomeActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitleRes(R.string.settings_timezone);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings_timezone, container, false);
        currentTimeView = (TextView) view.findViewById(R.id.text_current_time);
        timeZoneView = (TextView) view.findViewById(R.id.text_timezone);
        ImageView btn_time_zone = (ImageView) view.findViewById(R.id.iv_time_zone);
        // The label and its icon both open the same time zone picker.
        timeZoneView.setOnClickListener(this::onTimeZoneClicked);
        btn_time_zone.setOnClickListener(this::onTimeZoneClicked);

        daylightSwitch = (SwitchCompat) view.findViewById(R.id.switch_day_light_saving);
        daylightLayout = (LinearLayout) view.findViewById(R.id.ll_day_light_saving);

        startTimeView = (TextView) view.findViewById(R.id.tv_start);
        endTimeView = (TextView) view.findViewById(R.id.tv_end);

        startTimeView.setOnClickListener(this::onStartDateClicked);

        endTimeView.setOnClickListener(this::onEndDateClicked);

        RelativeLayout save_layout = (RelativeLayout) view.findViewById(R.id.save_layout);
        save_layout.setOnClickListener(this::onSaveClicked);
        // The picker is created empty here and gets its list only in refreshViews, after the time
        // zone capability loads.
        timeZonePicker = new TimeZonePickerDialog(getContext(), this);

        return view;
    }

    private void onTimeZoneClicked(View v) {
        showTimeZonePicker();
    }

    private void onStartDateClicked(View v) {
        showDateTimePicker(true);
    }

    private void onEndDateClicked(View v) {
        showDateTimePicker(false);
    }

    private void onSaveClicked(View v) {
        // With daylight rules loaded, saving runs SetDaylightSaving and then SetSysTimeSetting
        // through onSetTimeResult. Without them, only the time setting is sent.
        if ((daylightInfo != null)) {
            saveDaylightSaving();
        } else {
            saveSysTime(timeSetting);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The load chain starts here rather than in onCreate because every callback writes into
        // the views.
        loadSysTime();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A toggle sets both timeSetting.daylightSaving and daylightInfo.enabled to 1 or 0, so
        // whichever object is saved carries the choice. It also shows or hides the rule rows.
        int itemId = buttonView.getId();
        switch (itemId) {
            case R.id.switch_day_light_saving:
                if (isChecked) {
                    if (null != timeSetting) {
                        timeSetting.daylightSaving = 1;
                    }
                    if (null != daylightInfo) {
                        daylightInfo.enabled = 1;
                    }
                    daylightLayout.setVisibility(View.VISIBLE);
                } else {
                    if (null != timeSetting) {
                        timeSetting.daylightSaving = 0;
                    }

                    if (null != daylightInfo) {
                        daylightInfo.enabled = 0;
                    }
                    daylightLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void refreshViews() {
        // Gives the picker the loaded zone list and the currently set zone.
        timeZonePicker.setTimeZones(timeZoneInfo.timeZones, timeSetting.timeZone);
        currentTimeView.setText(timeZoneInfo.currentTime);
        timeZoneView.setText(findTimeZoneName(timeSetting.timeZone));
        // The listener is attached before setChecked, so the calls below also run onCheckedChanged
        // and sync the flags and the rule rows.
        daylightSwitch.setOnCheckedChangeListener(this);
        // A daylightSaving value of 1 shows the switch checked and the rule rows. Any other value
        // hides both, though onDaylightSavingLoaded may show the switch again later.
        if (timeSetting.daylightSaving == 1) {
            daylightSwitch.setChecked(true);
            daylightSwitch.setVisibility(View.VISIBLE);
            daylightLayout.setVisibility(View.VISIBLE);
        } else {
            daylightSwitch.setChecked(false);
            daylightSwitch.setVisibility(View.GONE);
            daylightLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Every request method follows the same pattern. It sets the busy state and calls the static
     * connector with the session's server URL, control port, mesh id and key. The reply is tagged
     * with a code, and a false return is only logged when debug is set.
     */
    private void loadDaylightSaving() {
        setLoading(true);
        boolean r = MeshHttpConnector.GetDaylightSaving(
                AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().meshId, AppState.getLoginInfo().meshKey,
                handler, 104);

        if (!r && debug) {
            Log.d(TAG, "Login fail");
        }
    }

    private void saveDaylightSaving() {
        setLoading(true);
        boolean r = MeshHttpConnector.SetDaylightSaving(
                AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().meshId, AppState.getLoginInfo().meshKey,
                daylightInfo, handler, 105);

        if (!r && debug) {
            Log.d(TAG, "Login fail");
        }
    }

    private void loadTimeZone() {
        setLoading(true);
        boolean r = MeshHttpConnector.GetTimeZoneCapability(
                AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().meshId, AppState.getLoginInfo().meshKey,
                handler, 100);

        if (!r && debug) {
            Log.d(TAG, "Login fail");
        }
    }

    private void loadSysTime() {
        setLoading(true);
        boolean r = MeshHttpConnector.GetSysTimeSetting(
                AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().meshId, AppState.getLoginInfo().meshKey,
                handler, 101);

        if (!r && debug) {
            Log.d(TAG, "Login fail");
        }
    }

    private void saveSysTime(TimeSettingInfo settingInfo) {
        setLoading(true);
        // Clears the displayed current time while the save request is pending.
        currentTimeView.setText("");
        boolean r = MeshHttpConnector.SetSysTimeSetting(
                AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().meshId, AppState.getLoginInfo().meshKey,
                settingInfo, handler, 102);

        if (!r && debug) {
            Log.d(TAG, "Login fail");
        }
    }

    private void setLoading(boolean loading) {
        activity.setBusy(loading);
        // The daylight switch is disabled while a request is pending, so it cannot be toggled
        // mid-load.
        daylightSwitch.setEnabled(!loading);
    }

    private void showTimeZonePicker() {
        timeZonePicker.showPicker();
    }

    /**
     * Does nothing until daylightInfo is loaded. The start and end rows are shown as soon as the
     * time setting has daylight saving on, before the daylight rules arrive.
     */
    private void showDateTimePicker(boolean isStart) {
        // Existing Javadoc covers this.
        if (daylightInfo == null)
            return;
        DaylightSavingDialog.SaveListener listener = (month, week, weekDay, hour) -> updateDateTime(isStart, month, week, weekDay, hour);
        if (isStart) {
            new DaylightSavingDialog(getContext(), listener).show(daylightInfo.startMonth, daylightInfo.startWeek, daylightInfo.startWeekday, daylightInfo.startHour);
        } else {
            new DaylightSavingDialog(getContext(), listener).show(daylightInfo.endMonth, daylightInfo.endWeek, daylightInfo.endWeekday, daylightInfo.endHour);
        }
    }

    /**
     * Writes the picked values into daylightInfo, which saveDaylightSaving sends as is, and
     * refreshes the matching row.
     */
    private void updateDateTime(boolean isStart, int month, int week, int weekDay, int hour) {
        if (isStart) {
            daylightInfo.startMonth = month;
            daylightInfo.startWeek = week;
            daylightInfo.startWeekday = weekDay;
            daylightInfo.startHour = hour;
            startTimeView.setText(formatDateTime(month, week, weekDay, hour));
        } else {
            daylightInfo.endMonth = month;
            daylightInfo.endWeek = week;
            daylightInfo.endWeekday = weekDay;
            daylightInfo.endHour = hour;
            endTimeView.setText(formatDateTime(month, week, weekDay, hour));
        }
    }

    /**
     * Month and week are 1-based indexes into their arrays, while weekday and hour are 0-based.
     * Example: month 3, week 2, weekday 0, hour 2 gives months[2] / weeks[1] / days[0] / 02:00.
     * Values outside the array ranges throw ArrayIndexOutOfBoundsException.
     */
    private String formatDateTime(int month, int week, int weekDay, int hour) {
        String[] months = getContext().getResources().getStringArray(R.array.month);
        String[] weeks = getContext().getResources().getStringArray(R.array.week);
        String[] days = getActivity().getResources().getStringArray(R.array.weekday);
        String[] hours = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11",
                "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
        return months[month - 1] + " / " + weeks[week - 1] + " / "
                + days[weekDay] + " / " + hours[hour] + ":00";
    }

    /**
     * Searches the loaded list linearly by id and returns an empty string when no entry matches.
     * The first space in the matching label becomes a line break, so "UTC+1 Central" shows as
     * "UTC+1" above "Central".
     */
    private String findTimeZoneName(int timeZone) {
        String name = "";
        int k = 0;
        while (k < timeZoneInfo.timeZones.size()) {
            TimeZoneInfo.TimeZoneEntry entry = timeZoneInfo.timeZones.get(k);
            if (entry.id == timeZone) {
                name = entry.label.replaceFirst(" ", "\n");
                break;
            }
            k++;
        }
        return name;
    }

    @Override
    public void onTimeZoneSelected(int timeZone) {
        timeSetting.timeZone = timeZone;
        timeZoneView.setText(findTimeZoneName(timeZone));
    }
}
