/*
 * Drives the clients and parental-control screens of HomeActivity under Robolectric, against the
 * RouterRule's RouterState s. That state holds clients, users (the groups) and rules, and records
 * each command name it receives. Each test logs in, dismisses the firmware prompt, and opens a
 * screen from the drawer. It then acts through views, dialogs, popup menus and option items, and
 * finally hands router.held the condition s must reach. The find, text and row helpers locate
 * views by their text. shown waits for a new fragment in flContent. count, reloaded and answered
 * compare command counts so a step only runs once the screen has its reply. Reads and edits of s
 * lock on s.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Melberel.EnMesh.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Predicate;

import app.common.NetworkHelper;
import connect.MeshHttpConnector;
import stubs.router.RouterRule;
import stubs.router.RouterState;
import stubs.router.RouterState.Client;
import stubs.router.RouterState.User;

/** The clients and parental control screens, run in HomeActivity against the router stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientsScreensTest {
    /**
     * MAC addresses of the three clients, used as keys for s.client.
     */
    static final String PHONE = "f0:f6:1c:54:c0:51", LAPTOP = "b8:70:f4:83:4b:9a", TABLET = "54:a0:50:03:3f:64";

    /**
     * Supplies the router; its state is taken in login before each test.
     */
    @Rule public final RouterRule router = new RouterRule();
    private RouterState s;
    private HomeActivity home;

    @Before
    public void login() {
        // Shared state: tests both seed it before acting and inspect it afterwards.
        s = router.state();
        RuntimeEnvironment.setQualifiers("+h1200dp"); // every row of the lists in view
        // Logs in as admin with the state's password, waiting up to 30 s for the next activity,
        // which must be HomeActivity.
        home = (HomeActivity) ShellTest.awaitNext(ShellTest.login("admin", s.adminPassword, false), 30000);
        // The dashboard's start-up requests end with the firmware check's prompt. The connector hands replies only to
        // the screen that asked last, so a screen opened before that would lose its replies.
        String upgrade = home.getString(R.string.main_fw_upgrade_dialog_title);
        // Waits until the latest dialog is showing and has a TextView with exactly the upgrade
        // title.
        RouterRule.await(() -> dialog() != null && dialog().isShowing() && text(dialog().getWindow().getDecorView(), upgrade) != null, 30000);
        // button2 is the dialog's negative button, so the prompt is dismissed without upgrading.
        press(android.R.id.button2);
    }

    @After
    public void release() {
        // skipChecks is static, so without this reset a parental-control test would change what
        // the next test's drawer entry opens.
        MeshHttpConnector.releaseAll();
        NetworkHelper.skipChecks = false;
    }

    /** Opens the drawer's client entry (the parental control screens when skipChecks is set). */
    private <T extends Fragment> T openUsers(boolean parentalControl, Class<T> type) {
        // Set before navigating, because the same menu entry leads to the parental-control
        // overview when the flag is true.
        NetworkHelper.skipChecks = parentalControl;
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.menu_user));
        // A null old accepts any fragment of the type, including one already shown.
        return shown(type, null);
    }

    /** The fragment of that type on screen once it is another than old, with its view. */
    private <T extends Fragment> T shown(Class<T> type, Fragment old) {
        // Polls because fragment transactions and replies arrive later. The check `f != old` lets
        // a screen replaced by another instance of the same class count only once it is new.
        RouterRule.await(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.flContent);
            return type.isInstance(f) && f != old && f.getView() != null;
        }, 20000);
        // Looked up again after the wait, since the lambda's local is not visible here.
        return type.cast(home.getSupportFragmentManager().findFragmentById(R.id.flContent));
    }

    private int count(String command) {
        // The same lock the tests take around their edits of s, so the command list is not read
        // mid-change.
        synchronized (s) {
            return Collections.frequency(s.commands, command);
        }
    }

    /** Waits until f has shown the reply to one more command than before, its content back in view. */
    private void reloaded(Fragment f, String command, int before) {
        // Requiring layout_main to be visible as well means the reply has been applied, not only
        // received.
        RouterRule.await(() -> count(command) > before && view(f, R.id.layout_main).getVisibility() == View.VISIBLE, 20000);
    }

    /** The first view under root (itself included) that is, or shows, what, else null. */
    static View find(View root, Predicate<View> what) {
        // Depth-first in child order, testing a parent before its children, so the outermost,
        // earliest match wins.
        if (what.test(root))
            return root;
        // For a plain View the instanceof test fails at once and the loop never runs.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), what);
            if (v != null)
                return v;
        }
        return null;
    }

    static View text(View root, String text) {
        // An exact match of the whole text; contentEquals works on any CharSequence the TextView
        // holds.
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The row of list that shows text, once it is there. */
    static View row(ViewGroup list, String text) {
        // The row may be added only after a reply, so this waits up to 20 s for its text to
        // appear.
        RouterRule.await(() -> text(list, text) != null, 20000);
        View v = text(list, text);
        // Climbs from the matching TextView to the list's direct child. For example, a label
        // inside a row layout yields that layout, the view the adapter returned.
        while (v.getParent() != list)
            v = (View) v.getParent();
        return v;
    }

    /** Taps the row of list that shows text. */
    private static void tap(ListView list, String text) {
        View v = row(list, text);
        // The position comes from the row view itself, so the click carries the same position and
        // id a real tap would.
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
    }

    private static <T extends View> T view(Fragment f, int id) {
        // Needs f to have a view; shown ensures that before these lookups.
        return f.getView().findViewById(id);
    }

    /** Picks an entry of the edit popup (edit name, block, delete). */
    private void popup(Fragment f, int title) {
        // btn_edit opens a popup window; its content is searched for the first ListView, and the
        // entry with the title's text is tapped.
        view(f, R.id.btn_edit).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap((ListView) find(menu, v -> v instanceof ListView), home.getString(title));
    }

    private static Dialog dialog() {
        // The most recent dialog Robolectric saw shown; it can be an already dismissed one.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    private static void press(int button) {
        dialog().findViewById(button).performClick();
        // Runs the work the click posted to the main looper, so its effects are visible when press
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // The dialog's standard message view, used to read alert texts.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Types a name into the edit-name dialog and confirms it. */
    private static void typeName(String name) {
        ((EditText) find(dialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText(name);
        // button1 is the positive button, which confirms the name.
        press(android.R.id.button1);
    }

    @Test
    public void clientListUnblocksAllAndDeletesTheCheckedClient() {
        synchronized (s) {
            // The phone starts blocked, so unblocking all has something to change.
            s.client(PHONE).block = true;
        }
        ClientsFragment f = openUsers(false, ClientsFragment.class);
        // Waits for the list to load before the discard button is clicked.
        row(view(f, R.id.list_devices), "phone");
        view(f, R.id.tv_discard).performClick();
        // router.held is given the condition the state must reach: the phone is no longer blocked.
        router.held(() -> !s.client(PHONE).block);

        // The list comes back as a new ClientsFragment, so f is passed as the old one to wait for
        // it.
        f = shown(ClientsFragment.class, f);
        View tablet = row(view(f, R.id.list_devices), "Kid's tablet");
        // The delete menu item puts the list in selection mode, where each row shows a checkbox.
        shadowOf(home).clickMenuItem(R.id.action_delete);
        tablet.findViewById(R.id.checkout).performClick();
        view(f, R.id.tv_discard).performClick();
        view(f, R.id.tv_delete).performClick();
        // The deleted tablet is expected with both its index and owner index at 0.
        router.held(() -> s.client(TABLET).index == 0 && s.client(TABLET).ownerIndex == 0);
    }

    @Test
    public void clientBlockScheduleNeedsADayAndANameThenIsSent() {
        ClientsFragment list = openUsers(false, ClientsFragment.class);
        // ll_clickzone opens the laptop's block-rule screen.
        row(view(list, R.id.list_devices), "laptop").findViewById(R.id.ll_clickzone).performClick();
        ClientBlockRuleFragment f = shown(ClientBlockRuleFragment.class, list);
        // The switch is toggled only once it is enabled.
        RouterRule.await(() -> view(f, R.id.switch_rules).isEnabled(), 20000);
        ((CompoundButton) view(f, R.id.switch_rules)).setChecked(true);
        view(f, R.id.ll_custom_time).performClick();
        ((CompoundButton) view(f, R.id.checkBox_allday)).setChecked(true);
        view(f, R.id.btn_save).performClick();
        // With all day ticked but no weekday, saving shows this message and sends nothing.
        assertEquals(home.getString(R.string.massage_noweekday), message());
        // No BlockMeshClient command may have reached the router.
        assertEquals(0, count("BlockMeshClient"));

        ViewGroup days = view(f, R.id.checkBox_week_group);
        // Children 0 and 2 of the week group are Monday and Wednesday, which is why the state
        // later holds "Mon,Wed".
        days.getChildAt(0).performClick();
        days.getChildAt(2).performClick();
        view(f, R.id.btn_edit).performClick();
        EditText name = view(f, R.id.user_name);
        name.setText(" "); // the schedule is taken, the empty name refused
        view(f, R.id.btn_save).performClick();
        // Polls for the toast because the name is set only after the schedule's reply.
        RouterRule.await(() -> "Setup username failed!".equals(ShadowToast.getTextOfLatestToast()), 20000);
        // The schedule was stored while the refused name left "laptop" unchanged.
        router.held(() -> s.client(LAPTOP).weekDay.equals("Mon,Wed") && s.client(LAPTOP).name.equals("laptop"));

        name.setText("work laptop");
        view(f, R.id.btn_save).performClick();
        router.held(() -> {
            Client c = s.client(LAPTOP);
            // All day gives the range 0:00 to 23:59; a scheduled block sets scheduleBlock but not
            // block.
            return c.scheduleBlock && !c.block && c.weekDay.equals("Mon,Wed") && c.fromHour == 0 && c.toHour == 23
                    && c.toMinute == 59 && "work laptop".equals(c.name);
        });
    }

    @Test
    public void groupsOverviewMovesADraggedClientToAnotherGroup() {
        ParentalControlMainFragment f = openUsers(true, ParentalControlMainFragment.class);
        ExpandableListView groups = view(f, R.id.list_groups);
        // A long press starts dragging the laptop's row.
        row(groups, "laptop").performLongClick();
        View kids = row(groups, "Kids");
        // The list needs DRAG_STARTED before it will accept the drop.
        groups.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        // Drop coordinates are the centre of the Kids row, in the list's own coordinates since the
        // row is its direct child.
        DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(kids.getLeft() + kids.getWidth() / 2f).setY(kids.getTop() + kids.getHeight() / 2f).build();
        groups.dispatchDragEvent(drop);
        // text_ok commits the moves.
        view(f, R.id.text_ok).performClick();
        // The laptop joins group 1 alongside the tablet, the phone stays at 0, and no group is
        // added.
        router.held(() -> s.client(LAPTOP).ownerIndex == 1 && s.client(TABLET).ownerIndex == 1
                && s.client(PHONE).ownerIndex == 0 && s.users.size() == 1);
    }

    @Test
    public void newGroupsGetTheirOwnMembersAndRules() {
        ParentalControlMainFragment main = openUsers(true, ParentalControlMainFragment.class);
        // Creates Teens with the phone as its member and lands on its rules page.
        ParentalControlRulesFragment rules = newGroup(main, "Teens", "phone");
        view(rules, R.id.new_rule_layout).performClick();
        RuleInfoFragment rule = shown(RuleInfoFragment.class, rules);
        // Expands the social-media section and waits until facebook.com is listed.
        view(rule, R.id.arrow_socialmedia).performClick();
        row(view(rule, R.id.recycleview_socialmedia), "facebook.com");
        ((EditText) view(rule, R.id.EditText_rulename)).setText("Games");
        // Saving the new rule returns to a new rules page, where it is ticked and the group saved.
        shadowOf(home).clickMenuItem(R.id.action_save);

        rules = shown(ParentalControlRulesFragment.class, rule);
        row(view(rules, R.id.list_rules), "Games").findViewById(R.id.checkout).performClick();
        shadowOf(home).clickMenuItem(R.id.action_save);
        router.held(() -> {
            // The Games rule is found by name because its index is assigned by the router. Teens
            // must list only that index, own the phone and block facebook.com.
            JsonObject games = s.rules.stream().filter(r -> r.get("Name").getAsString().equals("Games")).findFirst().orElse(null);
            return group("Teens") != null && games != null && group("Teens").rules.equals(Arrays.asList(games.get("Index").getAsInt()))
                    && s.client(PHONE).ownerIndex == group("Teens").index
                    && games.get("BlockSocialMediaList").toString().contains("facebook.com");
        });

        // a second group is sent with its own member and no rule, not with the first group's too
        newGroup(shown(ParentalControlMainFragment.class, main), "Guests", "laptop");
        // Saves Guests without ticking any rule.
        shadowOf(home).clickMenuItem(R.id.action_save);
        // The phone must still belong to Teens, showing the first group's members were not sent
        // again.
        router.held(() -> group("Guests") != null && group("Guests").rules.isEmpty() && s.client(LAPTOP).ownerIndex == group("Guests").index
                && s.client(PHONE).ownerIndex == group("Teens").index);
    }

    /** From the groups overview: add a group with that name and member, on to its rules page. */
    private ParentalControlRulesFragment newGroup(ParentalControlMainFragment main, String name, String member) {
        // Waits for the overview to load before adding.
        row(view(main, R.id.list_groups), "Kids");
        shadowOf(home).clickMenuItem(R.id.action_add);
        ParentalControlFragment members = shown(ParentalControlFragment.class, main);
        ((EditText) view(members, R.id.EditText_DeviceName)).setText(name);
        // Ticks the member's checkbox.
        row(view(members, R.id.list_clients), member).findViewById(R.id.checkout).performClick();
        shadowOf(home).clickMenuItem(R.id.action_next);
        ParentalControlRulesFragment rules = shown(ParentalControlRulesFragment.class, members);
        // Homework appearing shows the rules page has loaded.
        row(view(rules, R.id.list_rules), "Homework");
        return rules;
    }

    private User group(String name) {
        // The first group with that name, or null once none has it.
        return s.users.stream().filter(u -> u.name.equals(name)).findFirst().orElse(null);
    }

    @Test
    public void groupIsBlockedRenamedAndDeleted() {
        ParentalControlMainFragment main = openUsers(true, ParentalControlMainFragment.class);
        // Tapping a group, not a client, opens GroupRulesFragment.
        tap(view(main, R.id.list_groups), "Kids");
        GroupRulesFragment f = shown(GroupRulesFragment.class, main);
        row(view(f, R.id.list_rules), "Homework");
        // Taken before blocking so reloaded can wait for the profile request that follows it.
        int loads = count("GetMeshUserProfile");
        popup(f, R.string.pc_block);
        press(android.R.id.button1); // the first duration, 10 min
        // 600 seconds is the 10-minute choice, on group 1.
        router.held(() -> s.user(1).block && s.user(1).blockTime.equals("600"));

        // The next popup is opened only after the screen has reloaded.
        reloaded(f, "GetMeshUserProfile", loads);
        popup(f, R.string.pc_edit_name);
        typeName("Little ones");
        shadowOf(home).clickMenuItem(R.id.action_save);
        // Renaming keeps the group's single rule, index 1.
        router.held(() -> s.user(1).name.equals("Little ones") && s.user(1).rules.equals(Arrays.asList(1)));

        // Saving returns to a new overview instance.
        main = shown(ParentalControlMainFragment.class, null);
        tap(view(main, R.id.list_groups), "Little ones");
        f = shown(GroupRulesFragment.class, main);
        row(view(f, R.id.list_rules), "Homework");
        popup(f, R.string.menu_delete);
        press(android.R.id.button1);
        // Deleting the group empties users and returns the tablet to owner 0.
        router.held(() -> s.users.isEmpty() && s.client(TABLET).ownerIndex == 0);
    }

    @Test
    public void clientRulesScreenBlocksRenamesSetsQosAndDeletes() {
        ParentalControlMainFragment main = openUsers(true, ParentalControlMainFragment.class);
        tap(view(main, R.id.list_groups), "Kid's tablet");
        ClientRulesFragment f = shown(ClientRulesFragment.class, main);
        // Waits until the client's name has loaded into the label.
        RouterRule.await(() -> "Kid's tablet".contentEquals(((TextView) view(f, R.id.TextView_Clientname)).getText()), 20000);
        int loads = count("GetMeshClientProfile");
        popup(f, R.string.pc_block);
        ((android.support.v7.app.AlertDialog) dialog()).getListView().performItemClick(null, 3, 3); // 8 hrs
        press(android.R.id.button1);
        router.held(() -> s.client(TABLET).block && s.client(TABLET).blockTime.equals("28800"));
        reloaded(f, "GetMeshClientProfile", loads);
        // Recounted before each action, so each wait sees only its own reload.
        loads = count("GetMeshClientProfile");
        popup(f, R.string.parental_control_main_unblock);
        router.held(() -> !s.client(TABLET).block);
        reloaded(f, "GetMeshClientProfile", loads);
        loads = count("GetMeshClientProfile");
        popup(f, R.string.pc_block);
        press(android.R.id.button1); // the first duration, checked when the list opens
        router.held(() -> s.client(TABLET).block && s.client(TABLET).blockTime.equals("600"));

        reloaded(f, "GetMeshClientProfile", loads);
        popup(f, R.string.pc_edit_name);
        typeName("tablet");
        ((Spinner) view(f, R.id.spinner)).setSelection(0); // high priority
        shadowOf(home).clickMenuItem(R.id.action_save);
        // Spinner position 0 yields highQuality true; the tablet stays in group 1.
        router.held(() -> s.client(TABLET).name.equals("tablet") && s.client(TABLET).highQuality && s.client(TABLET).ownerIndex == 1);

        main = shown(ParentalControlMainFragment.class, null);
        tap(view(main, R.id.list_groups), "tablet");
        ClientRulesFragment again = shown(ClientRulesFragment.class, main);
        RouterRule.await(() -> "tablet".contentEquals(((TextView) view(again, R.id.TextView_Clientname)).getText()), 20000);
        popup(again, R.string.menu_delete);
        press(android.R.id.button1);
        // As in the client list, a deleted client ends with index and owner index 0.
        router.held(() -> s.client(TABLET).index == 0 && s.client(TABLET).ownerIndex == 0);
    }

    /** Waits until f has had the reply to one more command than before and its spinner has stopped. */
    private void answered(Fragment f, String command, int before) {
        // The spinner stopping is taken as the sign the reply has been handled.
        RouterRule.await(() -> count(command) > before && !((SwipeRefreshLayout) view(f, R.id.swipelayout)).isRefreshing(), 20000);
    }

    /** Opens the rule picker over f and waits until its load of the profile (command) has come back. */
    private void pickRules(Fragment f, String command) {
        // Counted before the click, so the awaited reply is the picker's own load.
        int before = count(command);
        view(f, R.id.new_rule_layout).performClick();
        answered(shown(ParentalControlEditRulesFragment.class, f), command, before);
    }

    /** Opens the groups overview again from the drawer. */
    private ParentalControlMainFragment reopenUsers(Fragment old) {
        // skipChecks is still true from openUsers, so the overview opens again.
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.menu_user));
        return shown(ParentalControlMainFragment.class, old);
    }

    @Test
    public void clientOrGroupRemovedElsewhereLeavesNothingToEditOrSave() {
        ParentalControlMainFragment first = openUsers(true, ParentalControlMainFragment.class);
        // Waits for the laptop's row before removing it from the state.
        row(view(first, R.id.list_groups), "laptop");
        int asked = count("GetMeshClientProfile");
        synchronized (s) {
            s.clients.remove(s.client(LAPTOP));   // deleted from another phone
        }
        tap(view(first, R.id.list_groups), "laptop");
        ClientRulesFragment gone = shown(ClientRulesFragment.class, first);
        // The profile request for the removed laptop must be answered before moving on.
        answered(gone, "GetMeshClientProfile", asked);

        ParentalControlMainFragment main = reopenUsers(gone);
        tap(view(main, R.id.list_groups), "Kid's tablet");
        ClientRulesFragment client = shown(ClientRulesFragment.class, main);
        RouterRule.await(() -> "Kid's tablet".contentEquals(((TextView) view(client, R.id.TextView_Clientname)).getText()), 20000);
        synchronized (s) {
            // Removed after its profile loaded, so the picker's fresh load finds it gone.
            s.clients.remove(s.client(TABLET));
        }
        pickRules(client, "GetMeshClientProfile");
        shadowOf(home).clickMenuItem(R.id.action_save);
        // Saving must not send a client profile for a client that no longer exists.
        assertEquals(0, count("SetMeshClientProfile"));

        ParentalControlMainFragment again = reopenUsers(main);
        row(view(again, R.id.list_groups), "Kids");
        int loads = count("GetMeshUserProfile");
        synchronized (s) {
            // Every group is removed after the overview listed Kids.
            s.users.clear();
        }
        tap(view(again, R.id.list_groups), "Kids");
        GroupRulesFragment group = shown(GroupRulesFragment.class, again);
        reloaded(group, "GetMeshUserProfile", loads);
        view(group, R.id.btn_edit).performClick();
        // With no group behind it, the edit button opens no popup.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        pickRules(group, "GetMeshUserProfile");
        shadowOf(home).clickMenuItem(R.id.action_save);
        // Nor is a group profile sent.
        assertEquals(0, count("SetMeshUserProfile"));
    }

    @Test
    public void groupRulesAreTickedAndSaved() {
        synchronized (s) {
            // A copy of rule 1 with index 2 named Bedtime gives the picker a second rule.
            JsonObject bedtime = s.rule(1).deepCopy();
            bedtime.addProperty("Index", 2);
            bedtime.addProperty("Name", "Bedtime");
            s.rules.add(bedtime);
        }
        ParentalControlMainFragment main = openUsers(true, ParentalControlMainFragment.class);
        tap(view(main, R.id.list_groups), "Kids");
        GroupRulesFragment group = shown(GroupRulesFragment.class, main);
        row(view(group, R.id.list_rules), "Homework");
        view(group, R.id.new_rule_layout).performClick();
        ParentalControlEditRulesFragment f = shown(ParentalControlEditRulesFragment.class, group);
        ListView list = view(f, R.id.list_rules);
        // Homework starts ticked, being the group's current rule.
        RouterRule.await(() -> ((CompoundButton) row(list, "Homework").findViewById(R.id.checkout)).isChecked(), 20000);
        // Unticking Homework and ticking Bedtime should leave the group with rule 2 only.
        row(list, "Homework").findViewById(R.id.checkout).performClick();
        row(list, "Bedtime").findViewById(R.id.checkout).performClick();
        shadowOf(home).clickMenuItem(R.id.action_save);
        router.held(() -> s.user(1).rules.equals(Arrays.asList(2)));
    }

    @Test
    public void ruleLibraryDeletesARule() {
        ParentalControlMainFragment main = openUsers(true, ParentalControlMainFragment.class);
        row(view(main, R.id.list_groups), "Kids");
        // text_setrule opens the rule library.
        view(main, R.id.text_setrule).performClick();
        RuleListFragment f = shown(RuleListFragment.class, main);
        // A long press asks for confirmation with the rule's name in the message.
        row(view(f, R.id.list_rules), "Homework").performLongClick();
        assertEquals(home.getString(R.string.parental_control_delete_message, "Homework"), message());
        press(android.R.id.button1);
        // Deleting the rule also removes it from group 1.
        router.held(() -> s.rules.isEmpty() && s.user(1).rules.isEmpty());
    }

    @Test
    public void ruleEditRefusesAnUntilBeforeFromAndSavesScheduleAndKeywords() {
        ParentalControlMainFragment main = openUsers(true, ParentalControlMainFragment.class);
        row(view(main, R.id.list_groups), "Kids");
        view(main, R.id.text_setrule).performClick();
        RuleListFragment list = shown(RuleListFragment.class, main);
        tap(view(list, R.id.list_rules), "Homework");
        RuleInfoFragment f = shown(RuleInfoFragment.class, list);
        TextView until = view(f, R.id.hint_until);
        // Waits for the rule's saved end time to be shown.
        RouterRule.await(() -> "21:00".contentEquals(until.getText()), 20000);

        view(f, R.id.fl_until).performClick();
        ((TimePickerDialog) dialog()).updateTime(17, 30); // before from, 18:00
        press(android.R.id.button1);
        // Until before from is refused with this message, and the shown time stays 21:00.
        assertEquals(home.getString(R.string.massage_notime), message());
        assertEquals("21:00", until.getText().toString());
        view(f, R.id.fl_until).performClick();
        ((TimePickerDialog) dialog()).updateTime(22, 30);
        press(android.R.id.button1);

        ((ViewGroup) view(f, R.id.checkBox_week_group)).getChildAt(5).performClick(); // Sat
        ((CompoundButton) view(f, R.id.switch_webfilter)).setChecked(true);
        ((CompoundButton) view(f, R.id.switch_customurl)).setChecked(true);
        ((EditText) view(f, R.id.EditText_customurl)).setText("games.example");
        // Adds the typed text as a custom URL keyword.
        view(f, R.id.btn_add_keyword_customurl).performClick();
        shadowOf(home).clickMenuItem(R.id.action_save);
        router.held(() -> {
            JsonObject r = s.rule(1);
            // Only Saturday was ticked here, so the rule's weekday list must have held Monday to
            // Friday already.
            return r.get("ToHour").getAsInt() == 22 && r.get("ToMinute").getAsInt() == 30 && r.get("FromHour").getAsInt() == 18
                    && r.get("WeekDay").getAsString().equals("Mon,Tue,Wed,Thu,Fri,Sat") && r.get("UrlBlockEnable").getAsBoolean()
                    && r.get("BlockCustomURLEnable").getAsBoolean()
                    && r.get("BlockCustomURLList").toString().equals("[\"games.example\"]");
        });
    }
}
