/*
 * Shows and edits one parental-control firewall rule: a daily schedule (from and until times plus
 * seven weekday checkboxes) and a web filter with four keyword categories, each with its own list.
 * newInstance stores the rule index in the arguments. onCreateView builds the widgets and requests
 * the default keyword lists, and onViewCreated loads the stored rule when the index is not 0.
 * Every server reply comes back through the Handler as message 100 (rule), 101 (default lists) or
 * 102 (save result), and handleUpdate dispatches it. Once a rule is loaded, later default-list
 * replies are ignored. Saving builds a FirewallRule from the widgets, and a successful save pops
 * the back stack.
 */
package com.MelbeRel.EnMesh;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.MelbeRel.EnMesh.adapter.BlockListAdapter;
import com.Melberel.EnMesh.R;
import com.lorsara.log.FileLogger;

import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;

import connect.MeshHttpConnector;
import connect.MeshHttpConnector.FirewallRule;
import connect.MeshHttpConnector.KeywordLists;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the click, checked-change and editor-action listener interfaces itself, so views in
 * onCreateView register the fragment directly and onClick and onCheckedChanged dispatch on the
 * view id.
 */
public class RuleInfoFragment extends Fragment implements
        View.OnClickListener,
        android.widget.CompoundButton.OnCheckedChangeListener, EditText.OnEditorActionListener {
    /**
     * Bundle key for the rule index; newInstance writes it and onViewCreated reads it, so both
     * must use this constant.
     */
    private static final String ARG_RULE_INDEX = "ARG_RULE_INDEX";

    /**
     * Each flag means the section will be shown by the next arrow click, not that it is shown now.
     * onClick shows the area when the flag is true and then inverts it, and setWebFilterEnabled
     * sets it before simulating a click.
     */
    private boolean socialMediaExpanded;
    private boolean searchEngineExpanded;
    private boolean videoMediaExpanded;
    private boolean customUrlExpanded;

    private LinearLayout socialMediaArea;
    private LinearLayout searchEngineArea;
    private LinearLayout videoMediaArea;
    private LinearLayout customUrlArea;

    private Button addSocialMediaButton;
    private Button addSearchEngineButton;
    private Button addVideoMediaButton;
    private Button addCustomUrlButton;

    private RecyclerView socialMediaList;
    private RecyclerView searchEngineList;
    private RecyclerView videoMediaList;
    private RecyclerView customUrlList;

    private BlockListAdapter socialMediaAdapter;
    private BlockListAdapter searchEngineAdapter;
    private BlockListAdapter videoMediaAdapter;
    private BlockListAdapter customUrlAdapter;

    private LinearLayout statusLayout;
    private LinearLayout filterLayout;

    /**
     * Null until a rule reply arrives. While non-null, default-list replies are dropped and
     * saveRule reuses its relatedUsers.
     */
    private FirewallRule currentRule;
    /**
     * Read from the arguments in onViewCreated. 0 takes the default-list path instead of loading a
     * rule, and the value is sent back unchanged as the saved rule's index.
     */
    private int ruleIndex;

    private SwitchCompat switchRule, switchWebFilter;
    private RelativeLayout timeRL;
    private TextView fromText;
    private TextView untilText;
    private LinearLayout checkboxGroup;

    private RelativeLayout fromLayout, untilLayout;
    private static RuleInfoFragment instance;
    private TimePickerDialog timePickerDialog;
    private ImageView arrowFrom, arrowUntil;
    private android.support.v7.widget.AppCompatCheckBox switchSocialmedia, switchSearchengine, switchVideomedia, switchCustomurl;
    private android.widget.ImageButton arrowSocialmedia, arrowSearchengine, arrowVideomedia, arrowCustomurl;
    private EditText editText_rulename, editText_socialmedia, editText_searchengine, editText_videomedia, editText_customurl;
    private HomeActivity activity;
    private boolean loaded = false;
    /**
     * Created without a Looper, so messages are handled on the thread that constructed the
     * fragment. The connector delivers replies here with the what code passed to each request.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RuleInfoFragment.this.handleUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * A reply whose payload is missing or has the wrong type is passed on as null, so every on...
     * handler has to accept null.
     */
    private void handleUpdate(int what, Object obj) {

        switch (what) {
            // 100 is the code passed by loadRule, 101 by fetchDefaultCategories and 102 by
            // saveRule; these numbers must stay in step with those calls and with cancelRequests.
            case 100:
                if (obj == null || !(obj instanceof FirewallRule)) {
                    this.onRuleLoaded(null);
                } else {
                    this.onRuleLoaded((FirewallRule) obj);
                }
                break;
            case 101:
                if (obj == null || !(obj instanceof MeshHttpConnector.KeywordLists)) {
                    this.onKeywordsLoaded(null);
                } else {
                    this.onKeywordsLoaded((MeshHttpConnector.KeywordLists) obj);
                }
                break;
            case 102:
                if (obj == null || !(obj instanceof Boolean)) {
                    this.onSaveResult(null);
                } else {
                    this.onSaveResult((Boolean) obj);
                }
                break;

            default:
                FileLogger.error("Parental_Control_Fragment_Rule_info_Settings", "unknown update message: " + what + "!");
        }
    }

    /**
     * The index goes into the arguments Bundle and not into a field, so the framework restores it
     * with the fragment.
     */
    public static RuleInfoFragment newInstance(int index) {
        RuleInfoFragment fragment = new RuleInfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RULE_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Drops replies that are already queued on the handler and asks the connector to stop its
     * requests for this handler, so no reply reaches the fragment after onDestroy.
     */
    private void cancelRequests() {
        handler.removeMessages(100);
        handler.removeMessages(101);
        handler.removeMessages(102);
        MeshHttpConnector.stopRequests(handler);
    }

    /**
     * Returns a listener that resumes the fragment found in flContent the next time the back stack
     * changes, and then removes itself.
     */
    private FragmentManager.OnBackStackChangedListener createBackStackListener() {
        // The manager is captured now because getFragmentManager() may return null by the time the
        // back stack has changed.
        final FragmentManager owner = getFragmentManager();
        return new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Removing itself first makes the listener fire only once, for the pop started in
                // onSaveResult.
                owner.removeOnBackStackChangedListener(this);
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    Fragment fragment = fm.findFragmentById(R.id.flContent);
                    // onResume is called by hand on the fragment that now occupies flContent, so
                    // that screen can refresh after this one is popped.
                    fragment.onResume();
                }
            }
        };
    }

    /**
     * Clears the busy state in every case, including a null or wrong-typed reply, because loadRule
     * set it before the request.
     */
    private void onRuleLoaded(FirewallRule rule) {
        this.activity.setBusy(false);

        if (rule == null) {
            return;
        }

        this.currentRule = rule;
        this.showRule(rule);
    }

    /**
     * Skipped once currentRule is set, so a late default-list reply cannot overwrite the keywords
     * of a rule that is already shown.
     */
    private void onKeywordsLoaded(KeywordLists lists) {
        if (lists == null || this.currentRule != null) {
            return;
        }

        this.setKeywordLists(lists.socialMedia, lists.searchEngine, lists.videoMedia, lists.customUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, and its fields such as currentRule, across configuration
        // changes instead of recreating it.
        setRetainInstance(true);

        // The host must be HomeActivity, or this cast throws. setBusy and setTitleRes are used
        // through this reference.
        activity = (HomeActivity) this.getActivity();
        activity.setTitleRes(R.string.people_rule_title);

        instance = this;
    }

    @Override
    public void onDestroy() {
        // Only the most recently created instance clears the static reference. Every instance
        // cancels its own requests.
        if (instance == this) {
            instance = null;
        }
        this.cancelRequests();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requested again on each resume, together with onCreateView, so the save menu is set up
        // whenever the fragment comes back to the front.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        activity = (HomeActivity) this.getActivity();
        View view = inflater.inflate(R.layout.fragment_parentalcontrol_rule_info, container,
                false);

        switchRule = (SwitchCompat) view.findViewById(R.id.switch_rules);
        // Both switches report to onCheckedChanged, which tells them apart by view id.
        switchRule.setOnCheckedChangeListener(this);
        switchWebFilter = (SwitchCompat) view.findViewById(R.id.switch_webfilter);
        switchWebFilter.setOnCheckedChangeListener(this);

        fromText = (TextView) view.findViewById(R.id.hint_from);
        untilText = (TextView) view.findViewById(R.id.hint_until);
        timeRL = (RelativeLayout) view.findViewById(R.id.rl_time);
        checkboxGroup = (LinearLayout) view.findViewById(R.id.checkBox_week_group);

        fromLayout = (RelativeLayout) view.findViewById(R.id.fl_from);
        untilLayout = (RelativeLayout) view.findViewById(R.id.fl_until);


        arrowFrom = (ImageView) view.findViewById(R.id.arrow_from);
        arrowUntil = (ImageView) view.findViewById(R.id.arrow_until);
        fromLayout.setOnClickListener(this);
        untilLayout.setOnClickListener(this);


        switchSocialmedia = (android.support.v7.widget.AppCompatCheckBox) view.findViewById(R.id.switch_socialmedia);
        switchSearchengine = (android.support.v7.widget.AppCompatCheckBox) view.findViewById(R.id.switch_searchengine);
        switchVideomedia = (android.support.v7.widget.AppCompatCheckBox) view.findViewById(R.id.switch_videomedia);
        switchCustomurl = (android.support.v7.widget.AppCompatCheckBox) view.findViewById(R.id.switch_customurl);

        arrowSocialmedia = (ImageButton) view.findViewById(R.id.arrow_socialmedia);
        arrowSocialmedia.setOnClickListener(this);
        arrowSearchengine = (ImageButton) view.findViewById(R.id.arrow_searchengine);
        arrowSearchengine.setOnClickListener(this);
        arrowVideomedia = (ImageButton) view.findViewById(R.id.arrow_videomedia);
        arrowVideomedia.setOnClickListener(this);
        arrowCustomurl = (ImageButton) view.findViewById(R.id.arrow_customurl);
        arrowCustomurl.setOnClickListener(this);

        editText_rulename = (EditText) view.findViewById(R.id.EditText_rulename);

        socialMediaArea = (LinearLayout) view.findViewById(R.id.area_socialmedia);
        editText_socialmedia = (EditText) view.findViewById(R.id.EditText_socialmedia);
        // Pressing the keyboard's Done key behaves like the Add button. Returning false leaves the
        // editor's default handling of the action in place. The other three sections repeat this
        // pattern.
        editText_socialmedia.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addSocialMediaButton.performClick();
                }
                return false;
            }
        });
        addSocialMediaButton = (Button) view.findViewById(R.id.btn_add_keyword_socialmedia);
        addSocialMediaButton.setOnClickListener(this);

        socialMediaList = (RecyclerView) view.findViewById(R.id.recycleview_socialmedia);
        socialMediaAdapter = new BlockListAdapter(getActivity(), null);
        // Each adapter starts with no items; setKeywordLists fills it later from whichever reply
        // arrives.
        socialMediaAdapter.setRemovalListener(new BlockListAdapter.OnRemoveListener() {
            @Override
            public void onRemoveRequested(int index) {
                // An entry is removed only while the web filter switch is on, so lists are
                // read-only while filtering is off. The other three lists use the same check.
                if (switchWebFilter.isChecked()) {
                    socialMediaAdapter.removeItem(index);
                }
            }
        });
        socialMediaList.setAdapter(socialMediaAdapter);
        socialMediaList.setLayoutManager(new LinearLayoutManager(getActivity()));

        searchEngineArea = (LinearLayout) view.findViewById(R.id.area_searchengine);
        editText_searchengine = (EditText) view.findViewById(R.id.EditText_searchengine);
        editText_searchengine.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addSearchEngineButton.performClick();
                }
                return false;
            }
        });
        addSearchEngineButton = (Button) view.findViewById(R.id.btn_add_keyword_searchengine);
        addSearchEngineButton.setOnClickListener(this);

        searchEngineList = (RecyclerView) view.findViewById(R.id.recycleview_searchengine);
        searchEngineAdapter = new BlockListAdapter(getActivity(), null);
        searchEngineAdapter.setRemovalListener(new BlockListAdapter.OnRemoveListener() {
            @Override
            public void onRemoveRequested(int index) {

                if (switchWebFilter.isChecked()) {
                    searchEngineAdapter.removeItem(index);
                }
            }
        });
        searchEngineList.setAdapter(searchEngineAdapter);
        searchEngineList.setLayoutManager(new LinearLayoutManager(getActivity()));

        videoMediaArea = (LinearLayout) view.findViewById(R.id.area_videomedia);
        editText_videomedia = (EditText) view.findViewById(R.id.EditText_videomedia);
        editText_videomedia.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addVideoMediaButton.performClick();
                }
                return false;
            }
        });
        addVideoMediaButton = (Button) view.findViewById(R.id.btn_add_keyword_videomedia);
        addVideoMediaButton.setOnClickListener(this);

        videoMediaList = (RecyclerView) view.findViewById(R.id.recycleview_videomedia);
        videoMediaAdapter = new BlockListAdapter(getActivity(), null);
        videoMediaAdapter.setRemovalListener(new BlockListAdapter.OnRemoveListener() {
            @Override
            public void onRemoveRequested(int index) {
                if (switchWebFilter.isChecked()) {
                    videoMediaAdapter.removeItem(index);
                }
            }
        });
        videoMediaList.setAdapter(videoMediaAdapter);
        videoMediaList.setLayoutManager(new LinearLayoutManager(getActivity()));

        customUrlArea = (LinearLayout) view.findViewById(R.id.area_customurl);
        editText_customurl = (EditText) view.findViewById(R.id.EditText_customurl);
        editText_customurl.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addCustomUrlButton.performClick();
                }
                return false;
            }
        });
        addCustomUrlButton = (Button) view.findViewById(R.id.btn_add_keyword_customurl);
        addCustomUrlButton.setOnClickListener(this);
        customUrlList = (RecyclerView) view.findViewById(R.id.recycleview_customurl);
        customUrlAdapter = new BlockListAdapter(getActivity(), null);
        customUrlAdapter.setRemovalListener(new BlockListAdapter.OnRemoveListener() {
            @Override
            public void onRemoveRequested(int index) {

                if (switchWebFilter.isChecked()) {
                    customUrlAdapter.removeItem(index);
                }
            }
        });
        customUrlList.setAdapter(customUrlAdapter);
        customUrlList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // All four flags start true, so the first arrow click, or the first
        // setWebFilterEnabled(true), shows the area.
        socialMediaExpanded = true;
        searchEngineExpanded = true;
        videoMediaExpanded = true;
        customUrlExpanded = true;

        statusLayout = (LinearLayout) view.findViewById(R.id.status_layout);
        filterLayout = (LinearLayout) view.findViewById(R.id.filter_layout);

        // Made for every rule index. For an existing rule, its reply is ignored once loadRule's
        // reply has set currentRule.
        fetchDefaultCategories();

        return view;
    }

    /**
     * Logs the IME action name, the key event and the view's IME id and options, then returns
     * true, which marks the action as handled for any editor this listener is attached to.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
        switch(actionId){
            case EditorInfo.IME_ACTION_UNSPECIFIED:
                Log.e("ZORVAN", "IME_ACTION_UNSPECIFIED");
                break;
            case EditorInfo.IME_ACTION_NONE:
                Log.e("ZORVAN", "IME_ACTION_NONE");
                break;
            case EditorInfo.IME_ACTION_GO:
                Log.e("ZORVAN", "IME_ACTION_GO");
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                Log.e("ZORVAN", "IME_ACTION_SEARCH");
                break;
            case EditorInfo.IME_ACTION_SEND:
                Log.e("ZORVAN", "IME_ACTION_SEND");
                break;
            case EditorInfo.IME_ACTION_NEXT:
                Log.e("ZORVAN", "IME_ACTION_NEXT");
                break;
            case EditorInfo.IME_ACTION_DONE:
                Log.e("ZORVAN", "IME_ACTION_DONE");
                break;
            case EditorInfo.IME_ACTION_PREVIOUS:
                Log.e("ZORVAN", "IME_ACTION_PREVIOUS");
                break;
            default:
                break;
        }
        Log.e("ZORVAN", "event: " + event);
        Log.e("ZORVAN", "v.getImeActionId(): " + v.getImeActionId());
        Log.e("ZORVAN", "v.getImeOptions(): " + v.getImeOptions());
        Log.e("ZORVAN", "----------------------------------------------");
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's save menu, without items added by the
        // activity or by earlier screens.
        menu.clear();
        inflater.inflate(R.menu.menu_save_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int ruleId = item.getItemId();
        // Any other item goes to the superclass, so only the save item is handled here.
        if (ruleId == R.id.action_save) {
            Log.d("save", "save");


            // Rejects a name that is empty after trimming, for example "   ". The name is saved
            // untrimmed.
            if (this.editText_rulename.getText().toString().trim().isEmpty()) {
                this.showMessageDialog(this.getResources().
                                getString(R.string.error_alert_title),
                        this.getResources().
                                getString(R.string.parental_control_rule_name_invalid));
                return true;
            }

            // Closes the keyboard of whichever view has focus, so a field being edited does not
            // stay on top of the screen during the save.
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // saveRule sets the busy state, and onSaveResult clears it when message 102 arrives.
            this.saveRule();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showMessageDialog(String title, String message) {
        // The OK button has an empty listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
        return;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switch ids not listed here are ignored.
        switch (buttonView.getId()) {
            case R.id.switch_rules:
                this.setRulesEnabled(isChecked);
                break;
            case R.id.switch_webfilter:
                this.setWebFilterEnabled(isChecked);
                break;
        }
    }

    /**
     * Both labels get the same color: basic_blue when enabled, cool_grey_50 when disabled. The two
     * ternaries are written in opposite order but give the same result.
     */
    private void setRulesEnabled(boolean enabled) {
        untilText.setTextColor(ContextCompat.getColor(activity, enabled ? R.color.basic_blue : R.color.cool_grey_50));
        fromText.setTextColor(ContextCompat.getColor(activity, !enabled ? R.color.cool_grey_50 : R.color.basic_blue));

        // Assumes checkboxGroup has at least seven children, the weekday boxes.
        for (int i = 0; i < 7; i++) {
            View child = checkboxGroup.getChildAt(i);
            child.setEnabled(enabled);
        }

        // The 0.5 alpha dims the status area, and only its direct children are enabled or
        // disabled.
        statusLayout.setAlpha(enabled ? 1f : 0.5f);
        for (int i = 0; i < statusLayout.getChildCount(); ++i) {
            View child = statusLayout.getChildAt(i);
            child.setEnabled(enabled);
        }
    }

    /**
     * The same steps run for all four categories. Each flag is set before the simulated arrow
     * click, so enabling shows every area and disabling hides it. This also means calling the
     * method twice in a row leaves the same state.
     */
    private void setWebFilterEnabled(boolean enabled) {
        filterLayout.setAlpha(enabled ? 1f : 0.5f);

        this.switchSocialmedia.setEnabled(enabled);
        this.arrowSocialmedia.setEnabled(enabled);
        this.socialMediaExpanded = enabled;
        // performClick calls the click listener even on a disabled view, which is how the area is
        // collapsed after the arrow is disabled.
        this.arrowSocialmedia.performClick();
        this.addSocialMediaButton.setEnabled(enabled);
        this.socialMediaList.setEnabled(enabled);
        this.editText_socialmedia.setEnabled(enabled);

        this.switchSearchengine.setEnabled(enabled);
        this.arrowSearchengine.setEnabled(enabled);
        this.searchEngineExpanded = enabled;
        this.arrowSearchengine.performClick();
        this.addSearchEngineButton.setEnabled(enabled);
        this.searchEngineList.setEnabled(enabled);
        this.editText_searchengine.setEnabled(enabled);

        this.switchVideomedia.setEnabled(enabled);
        this.arrowVideomedia.setEnabled(enabled);
        this.videoMediaExpanded = enabled;
        this.arrowVideomedia.performClick();
        this.addVideoMediaButton.setEnabled(enabled);
        this.videoMediaList.setEnabled(enabled);
        this.editText_videomedia.setEnabled(enabled);

        this.switchCustomurl.setEnabled(enabled);
        this.arrowCustomurl.setEnabled(enabled);
        this.customUrlExpanded = enabled;
        this.arrowCustomurl.performClick();
        this.addCustomUrlButton.setEnabled(enabled);
        this.customUrlList.setEnabled(enabled);
        this.editText_customurl.setEnabled(enabled);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Runs after onCreateView, so all widgets and adapters exist before any reply can be
        // shown.
        this.ruleIndex = this.getArguments().getInt(ARG_RULE_INDEX);

        // For index 0 this is a second default-list request, as onCreateView already made one.
        // Either reply fills the lists while no rule is loaded.
        if (ruleIndex == 0) {
            this.fetchDefaultCategories();
        } else {
            this.loadRule(ruleIndex);
        }

    }

    private void fetchDefaultCategories() {
        // No busy state is set for this request. If it cannot be started, the failure is only
        // logged and the lists stay empty.
        boolean result = MeshHttpConnector.GetMeshFirewallDefaultURLCategory(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().meshId, AppState.getLoginInfo().meshKey, handler, 101);
        if (!result) {
            FileLogger.error("Parental_Control_Fragment_Rule_info_Settings", "retrieve client profile fail!");
            return;
        }
    }

    private void loadRule(int ruleIndex) {
        // The busy state is set before the request, so it is on while waiting. If the request
        // cannot be started, it is cleared right away. Otherwise onRuleLoaded clears it.
        this.activity.setBusy(true);

        // Requests the rule with what code 100, so handleUpdate sends the reply to onRuleLoaded.
        if (!MeshHttpConnector.GetMeshFirewallRule(AppState.getLoginInfo().meshId, AppState.getLoginInfo().meshKey, ruleIndex, handler, 100)) {
            this.activity.setBusy(false);
        }
    }

    private void showRule(FirewallRule rule) {
        String name = rule.name;

        // A rule without a name shows a placeholder name. Unless the user edits it, that
        // placeholder is saved as the rule's name.
        if (name == null || name.isEmpty()) {
            name = this.activity.getString(R.string.people_no_name);
        }

        this.editText_rulename.setText(name);

        // display time
        boolean unknown = true;
        try {
            int untilMins = rule.toMinute;
            int untilHours = rule.toHour;

            // An until time of 0:00 counts as no schedule. In that case the from time is not shown
            // either: from 8:30 with until 0:00 leaves both labels blank.
            unknown = untilMins == 0 && untilHours == 0;

            if (!unknown) {
                String untilDateStr;
                // Hours are not padded and minutes are padded to two digits. For example, toHour 9
                // and toMinute 5 display as "9:05".
                untilDateStr = untilHours + ":" +
                        (untilMins < 10 ? "0" + (untilMins) :
                                (untilMins));

                this.untilText.setText(untilDateStr);
            }

        } catch (Exception e) {
            unknown = true;
        }
        // The from label is filled only when the until time is set, so the two labels are either
        // both filled or both blank.
        if (!unknown) {
            try {
                int fromMins = rule.fromMinute;
                int fromHours = rule.fromHour;
                String fromDateStr;
                fromDateStr = fromHours + ":" +
                        (fromMins < 10 ? "0" + (fromMins) :
                                (fromMins));

                this.fromText.setText(fromDateStr);

            } catch (Exception e) {
                unknown = true;
            }
        }

        // Clears leftovers from an earlier display, so a rule without times never shows stale
        // labels.
        if (unknown) {
            this.untilText.setText("");
            this.fromText.setText("");
        }

        // The first seven children of checkboxGroup are taken as the weekday checkboxes. Index i
        // matches rule.weekDayStatus[i] here and MeshHttpConnector.WEEKDAYS[i] in saveRule.
        for (int i = 0; i < 7; ++i) {
            AppCompatCheckBox child = (AppCompatCheckBox) checkboxGroup.getChildAt(i);
            child.setChecked(rule.weekDayStatus[i]);
        }

        // setChecked fires onCheckedChanged only when the state changes, so the explicit call
        // applies the enabled state even when the switch already had this value.
        this.switchRule.setChecked(rule.scheduleBlockEnabled);
        this.setRulesEnabled(rule.scheduleBlockEnabled);

        // When the state does change, setWebFilterEnabled runs twice, once through the listener
        // and once here. This is harmless because the expanded flags are reset before each
        // simulated click.
        this.switchWebFilter.setChecked(rule.urlBlockEnabled);
        this.setWebFilterEnabled(rule.urlBlockEnabled);

        this.switchSocialmedia.setChecked(rule.blockSocialMedia);

        this.switchSearchengine.setChecked(rule.blockSearchEngine);

        this.switchVideomedia.setChecked(rule.blockVideoMedia);

        this.switchCustomurl.setChecked(rule.blockCustomUrl);

        // Both this call and the reply to message 101 go through setKeywordLists, and both
        // requests can be in flight for an existing rule. Once a rule is loaded, a later reply to
        // message 101 is ignored, so the rule's own lists are kept.
        this.setKeywordLists(rule.socialMediaList, rule.searchEngineList, rule.videoMediaList, rule.customUrlList);
    }

    private void onSaveResult(Boolean result) {
        this.activity.setBusy(false);

        // A null or false result keeps the screen open without a message, so the user can try
        // saving again.
        if (result == null || !result) {
            return;
        }

        // The listener must be registered before popBackStack so that it sees the change it
        // triggers.
        FragmentManager fm = this.getFragmentManager();
        fm.addOnBackStackChangedListener(this.createBackStackListener());

        fm.popBackStack();
    }

    // true while the until time is being picked, false for the from time
    private boolean pickingStart = false;

    /**
     * The dialog starts at the current wall-clock time, not at the time already in the label.
     */
    private void showTimePicker(final boolean isfrom) {
        pickingStart = isfrom;
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);

        // The time-set callback reads pickingStart when it fires, so it picks the label from the
        // latest showTimePicker call.
        timePickerDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Both labels are parsed back from the h:mm text written by showRule and by this
                // callback. For example, "9:05" splits into 9 and 5.
                timePickerDialog.dismiss();

                // Both labels are parsed as hour:minute. An empty label has no time yet, so it is
                // not compared.
                String from = fromText.getText().toString();
                String[] strings = from.split(":");

                String until = untilText.getText().toString();
                String[] stringttt = until.split(":");

                // Picking the until time: a time earlier than from is rejected and leaves the
                // label as it was. With from 9:30, choosing 9:15 fails the minute check (30 > 15).
                // Choosing 9:30 is accepted, so equal times pass.
                if (pickingStart) {
                    if (!from.isEmpty() && Integer.valueOf(strings[0]) > selectedHour) {
                        showMessageDialog(getResources().getString(R.string.error_alert_title), getResources().getString(R.string.massage_notime));
                        return;
                    } else if (!from.isEmpty() && Integer.valueOf(strings[0]) == selectedHour) {
                        if (Integer.valueOf(strings[1]) > selectedMinute) {
                            showMessageDialog(getResources().getString(R.string.error_alert_title), getResources().getString(R.string.massage_notime));
                            return;
                        }
                    }

                    untilText.setText(selectedHour + ":" +
                            (selectedMinute < 10 ? "0" + (selectedMinute) :
                                    (selectedMinute)));
                } else {
                    // Picking the from time: a time later than until is rejected. With until
                    // 17:00, choosing 18:10 fails the hour check (17 < 18).
                    if (!until.isEmpty() && Integer.valueOf(stringttt[0]) < selectedHour) {
                        showMessageDialog(getResources().getString(R.string.error_alert_title), getResources().getString(R.string.massage_notime));
                        return;
                    } else if (!until.isEmpty() && Integer.valueOf(stringttt[0]) == selectedHour) {
                        if (Integer.valueOf(stringttt[1]) < selectedMinute) {
                            showMessageDialog(getResources().getString(R.string.error_alert_title), getResources().getString(R.string.massage_notime));
                            return;
                        }
                    }
                    fromText.setText(selectedHour + ":" +
                            (selectedMinute < 10 ? "0" + (selectedMinute) :
                                    (selectedMinute)));
                }
            }
        }, hour, minute, true);//Yes 24 hour time
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
    }

    private boolean saveRule() {
        this.activity.setBusy(true);

        // The name is sent exactly as typed. Only the blank check in onOptionsItemSelected trims
        // it.
        String name = this.editText_rulename.getText().toString();
        boolean enable = this.switchRule.isChecked();
        boolean webfilter = this.switchWebFilter.isChecked();
        ArrayList<String> list = new ArrayList<String>();

        boolean blockSocial = this.switchSocialmedia.isChecked();
        boolean blockSearchEngine = this.switchSearchengine.isChecked();
        boolean blockVideoMedia = this.switchVideomedia.isChecked();
        boolean blockUrl = this.switchCustomurl.isChecked();

        String fromTimes = this.fromText.getText().toString();
        String[] fromStrs = fromTimes.split(":");

        String untilTimes = this.untilText.getText().toString();
        String[] untilStrs = untilTimes.split(":");

        // An empty label is sent as 0:00. Otherwise it is parsed from h:mm, so "7:05" becomes {7,
        // 5}. The names time and date hold the from and the until values.
        int[] time = fromTimes.isEmpty() ? new int[]{0, 0} : new int[]{Integer.parseInt(fromStrs[0]), Integer.parseInt(fromStrs[1])};
        int[] date = untilTimes.isEmpty() ? new int[]{0, 0} : new int[]{Integer.parseInt(untilStrs[0]),Integer.parseInt(untilStrs[1])};

        // Joins the names of the checked weekdays with commas, in checkbox order. With only boxes
        // 0 and 2 checked, days is WEEKDAYS[0] + "," + WEEKDAYS[2]. With none checked, it is
        // empty.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; ++i) {
            AppCompatCheckBox child = (AppCompatCheckBox) checkboxGroup.getChildAt(i);
            if (!child.isChecked()) {
                continue;
            }
            String name2 = MeshHttpConnector.WEEKDAYS[i];
            if (sb.length() == 0) {
                sb.append(name2);
            } else {
                sb.append(",").append(name2);
            }
        }

        String days = sb.toString();
        boolean[] overrideTimes = new boolean[0];

        ArrayList<Integer> entries = new ArrayList<Integer>();

        // An existing rule keeps its relatedUsers list. A new rule is sent with an empty one.
        if (this.currentRule != null) {
            entries = this.currentRule.relatedUsers;
        }

        // The index from the arguments identifies the rule on save. The keyword lists are taken
        // straight from the four adapters, so their current contents are what gets saved.
        FirewallRule rule = new FirewallRule(this.ruleIndex, name,
                false, list, webfilter,
                blockSocial, blockSearchEngine,
                blockVideoMedia, blockUrl,
                this.socialMediaAdapter.getItems(), this.searchEngineAdapter.getItems(),
                this.videoMediaAdapter.getItems(), this.customUrlAdapter.getItems(),
                enable, false,
                time[0],time[1],date[0],date[1],
                days, overrideTimes, "", entries);

        String session = AppState.getLoginInfo().meshId;
        String agentID = AppState.getLoginInfo().meshKey;

        // The reply arrives as message 102 and goes to onSaveResult. session and agentID are the
        // meshId and meshKey from the login info.
        boolean result = MeshHttpConnector.SetMeshFirewallRule(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, session, agentID, rule, handler, 102);
        // If the request could not be started, no reply will clear the busy state, so it is
        // cleared here.
        if (!result) {
            FileLogger.error("Parental_Control_Fragment_Rule_info_Settings", "retrieve client profile fail!");
            this.activity.setBusy(false);
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.arrow_socialmedia:
                // The area is shown when the flag is true and hidden otherwise. The arrow image
                // follows the same state, and then the flag flips so the next click does the
                // opposite.
                socialMediaArea.setVisibility(this.socialMediaExpanded ? View.VISIBLE : View.GONE);
                arrowSocialmedia.setImageResource(this.socialMediaExpanded ? R.drawable.btn_drop_up_arrow : R.drawable.btn_drop_down_arrow);
                this.socialMediaExpanded = !this.socialMediaExpanded;
                break;
            case R.id.arrow_searchengine:
                searchEngineArea.setVisibility(this.searchEngineExpanded ? View.VISIBLE : View.GONE);
                arrowSearchengine.setImageResource(this.searchEngineExpanded ? R.drawable.btn_drop_up_arrow : R.drawable.btn_drop_down_arrow);
                this.searchEngineExpanded = !this.searchEngineExpanded;
                break;
            case R.id.arrow_videomedia:
                videoMediaArea.setVisibility(this.videoMediaExpanded ? View.VISIBLE : View.GONE);
                arrowVideomedia.setImageResource(this.videoMediaExpanded ? R.drawable.btn_drop_up_arrow : R.drawable.btn_drop_down_arrow);
                this.videoMediaExpanded = !this.videoMediaExpanded;
                break;
            case R.id.arrow_customurl:
                customUrlArea.setVisibility(this.customUrlExpanded ? View.VISIBLE : View.GONE);
                arrowCustomurl.setImageResource(this.customUrlExpanded ? R.drawable.btn_drop_up_arrow : R.drawable.btn_drop_down_arrow);
                this.customUrlExpanded = !this.customUrlExpanded;
                break;
            case R.id.btn_add_keyword_socialmedia:
                addKeyword(socialMediaList, editText_socialmedia, socialMediaAdapter);
                break;
            case R.id.btn_add_keyword_searchengine:
                addKeyword(searchEngineList, editText_searchengine, searchEngineAdapter);
                break;
            case R.id.btn_add_keyword_videomedia:
                addKeyword(videoMediaList, editText_videomedia, videoMediaAdapter);
                break;
            case R.id.btn_add_keyword_customurl:
                addKeyword(customUrlList, editText_customurl, customUrlAdapter);
                break;
            // The from and until pickers open only while the schedule switch is on. fl_from passes
            // false, so the from label is set, and fl_until passes true, so the until label is
            // set.
            case R.id.fl_from:
                if(this.switchRule.isChecked()) {
                    this.showTimePicker(false);
                }
                break;
            case R.id.fl_until:
                if(this.switchRule.isChecked()) {
                    this.showTimePicker(true);
                }
                break;
            default:
                break;
        }
    }

    private void addKeyword(RecyclerView list, EditText editText, BlockListAdapter adapter) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only if it is taking input, using the token of the field that
        // holds the keyword.
        if (inputMethodManager.isAcceptingText()) {
            inputMethodManager.hideSoftInputFromWindow(
                    editText.getWindowToken(),
                    0
            );
        }

        // A keyword is added only if it is non-empty and passes NetworkHelper.isHostname. The
        // input is cleared only on success, so rejected text stays in the field and can be
        // corrected.
        if (!editText.getText().toString().isEmpty() && NetworkHelper.isHostname(editText.getText().toString())) {
            adapter.addItem(editText.getText().toString());
            // Scrolls to the position itemCount - 1, so after adding to a list of three the view
            // moves to position 3.
            list.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
            editText.getText().clear();
        } else {
            this.showMessageDialog(this.getResources().
                            getString(R.string.error_alert_title),
                    this.getResources().
                            getString(R.string.parental_control_rule_keyword_invalid));
            FileLogger.error("Parental_Control_Fragment_Rule_info_Settings", "empty");
        }
    }

    /**
     * Replaces the items of all four adapters in a fixed order. It is called both for the default
     * lists and for a loaded rule's own lists.
     */
    private void setKeywordLists(ArrayList<String> socialMedia, ArrayList<String> searchEngine, ArrayList<String> videoMedia, ArrayList<String> customUrl) {
        this.socialMediaAdapter.setItems(socialMedia);
        this.searchEngineAdapter.setItems(searchEngine);
        this.videoMediaAdapter.setItems(videoMedia);
        this.customUrlAdapter.setItems(customUrl);
    }
}
