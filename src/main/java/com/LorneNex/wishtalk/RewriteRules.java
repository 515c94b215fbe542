/*
 * Lets the user list, add, edit and delete rewrite rules, each held in `rules` as a list of nine
 * strings, and stores them all as one delimited string. onCreate reads the rules through
 * CommonGui.readRewriteRules, and loadRules copies each rule's name into adapterItems, which
 * RuleAdapter draws as rows. Tapping a row, the add button or the add menu item opens
 * showAddEditDialog. Its OK handler checks the fields, maps the spinner labels to stored codes,
 * replaces or appends the rule, then calls saveRules and refreshList. Deleting a row removes it
 * from `rules`, saves and refreshes the same way.
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The static instance is set in onCreate and cleared in onDestroy, and RuleAdapter reads it to
 * style rows. The lifecycle methods set PhoneService.settingsScreenVisible only while
 * PhoneService.fcmActive is true.
 */
public class RewriteRules extends ListActivity
{
    /**
     * RuleAdapter.getView uses this as the Context for row styling; it is null before onCreate and
     * after onDestroy.
     */
    public static RewriteRules instance;

    /**
     * Each inner list holds, in order: name, call type code, apply code, match text, minimum
     * length, action code, rewrite-from, rewrite-to and stop flag. A rule's index here equals its
     * row position in the ListView, which the delete and edit handlers rely on.
     */
    private List<List<String>> rules = new ArrayList<List<String>>();
    /**
     * Row data with one map per rule, holding only the "rule_name" key. loadRules only appends to
     * it, so every rebuild clears it first or the rows would repeat.
     */
    final ArrayList<HashMap<String, Object>> adapterItems = new ArrayList<HashMap<String, Object>>();
    /**
     * Tells the apply spinner listener whether its first callback for the current dialog has
     * already happened. showAddEditDialog resets it each time it builds a dialog, so each new
     * dialog starts unprimed.
     */
    boolean applySpinnerPrimed = false;

    /**
     * SimpleAdapter binds "rule_name" to each row's rule_name view, and this subclass also applies
     * a selector to the row's inner layout.
     */
    public static final class RuleAdapter extends SimpleAdapter
    {
        public RuleAdapter(Context context, List<HashMap<String, Object>> items, String[] from, int[] to)
        {
            // The row layout is fixed here, so every caller gets rewriterules_row rows.
            super(context, items, R.layout.rewriterules_row, from, to);
        }

        @SuppressWarnings("unchecked")
        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                // The selector is applied again on each bind, including rows SimpleAdapter builds
                // from a reused convertView.
                View view = super.getView(position, convertView, parent);
                if (view != null)
                {
                    LinearLayout ll = (LinearLayout) view.findViewById(R.id.rewriterules_row_layout);
                    // The selector goes on the inner layout found by id, not on the row view
                    // itself, and uses the activity's static instance as its Context.
                    CommonGui.getInstance().setLinearLayoutSelector(RewriteRules.instance, ll, 3);
                }
                return view;
            }
            catch (Throwable e)
            {
                // Any failure while building a row is logged, and null is then returned to the
                // ListView.
                CommonGui.getInstance().logError(2, "rewriterules SpecialAdapter getView", e);
            }
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void loadRules()
    {
        try
        {
            if (rules != null && rules.size() >= 0)
            {
                for (int i = 0; i < rules.size(); i++)
                {
                    HashMap<String, Object> item = new HashMap<String, Object>();

                    // If a stored rule is empty, get(0) throws and the catch below ends the loop,
                    // so only the rows built before it appear.
                    item.put("rule_name", rules.get(i).get(0));

                    adapterItems.add(item);
                }
            }
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "populate rewriterules page", e);
        }
    }

    /**
     * Joins each rule's nine fields with "_P_" and joins rules with "_L_". For two rules A and B
     * the result is "A_P_0_P_1_P_..._P_0_L_B_P_...". Rules that are null or do not have exactly
     * nine fields are logged and left out of the string.
     */
    private void saveRules()
    {
        try
        {
            // With no rules the string stays empty, and that empty value is still written and
            // replaces the earlier one.
            String v = "";
            if (rules != null && rules.size() > 0)
            {
                for (int i = 0; i < rules.size(); i++)
                {
                    List<String> rule = rules.get(i);
                    if (rule != null && rule.size() == 9)
                    {
                        // The separator goes only before the second and later rules, so the string
                        // never starts or ends with "_L_".
                        if (v.length() > 0)
                            v += "_L_";

                        //name_P_obtype_P_apply_P_additional_P_minlen_P_action_P_rw_from_P_rw_to_P_stop
                        v += rule.get(0) + "_P_" + rule.get(1) + "_P_" + rule.get(2) + "_P_" + rule.get(3) + "_P_" + rule.get(4) + "_P_" + rule.get(5) + "_P_" + rule.get(6) + "_P_" + rule.get(7) + "_P_" + rule.get(8);
                    }
                    else
                        CommonGui.getInstance().log(2, "ERROR, rewriterules SaveRules invalid rule at index: " + Integer.toString(i) + "; value: " + rule.toString());

                }
            }
            
            // Updates an open Settings screen, if there is one, and also stores the value through
            // CommonGui, so both hold the same string.
            if (Settings.instance != null) Settings.instance.setParameter("numrewriterulesadv", v);
            CommonGui.getInstance().saveParameter("numrewriterulesadv", v);
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "rewriterules SaveRules", e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            CommonGui.getInstance().setWindowFeatures(this);
            CommonGui.getInstance().setCurrentTheme(this, "");
            setContentView(R.layout.rewriterules_list);
            CommonGui.setActivityScreenOrientation(this);
            CommonGui.getInstance().getVideoPriority(this);
            CommonGui.getInstance().putToDebugLog("EVENT, rewriterules created", 5);

            // Must be set before setListAdapter, because RuleAdapter.getView reads it when the
            // rows are drawn.
            instance = this;

            ImageButton add_filter_button = (ImageButton) findViewById(R.id.add_filter);

            add_filter_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CommonGui.getInstance().log(5, "EVENT, rewriterules onCreate addfilter onclick");
                    // An index of -1 means nothing is pre-filled. On OK the rule is appended
                    // because the type is "add", and refreshList(-1) leaves the scroll position
                    // alone.
                    showAddEditDialog("add", -1);
                }
            });

            // rules is set to null whatever the if finds, because only the clear call belongs to
            // the if. The list is then replaced just below.
            if (rules != null) rules.clear(); rules = null;
            
            rules = CommonGui.getInstance().readRewriteRules();
            
            // The adapter keeps adapterItems as its data, so the rows loadRules adds next are
            // shown once setListAdapter runs.
            RuleAdapter adapter = new RuleAdapter(this, adapterItems, new String[] { "rule_name" }, new int[] { R.id.rule_name });

            // load saved rules
            loadRules();

            ListView lv = getListView();

            setListAdapter(adapter);
            registerForContextMenu(getListView());
            lv.setTextFilterEnabled(false);

            // Visibility is tracked only when fcmActive is set. onCreate, onRestart and onResume
            // set it true, and onPause, onStop and onDestroy set it false.
            if (PhoneService.fcmActive == true)
                PhoneService.settingsScreenVisible = true;
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "create rewriterules", e);
        }
    }

    @Override
    protected void onRestart()
    {
        try
        {
            super.onRestart();

            if (PhoneService.fcmActive == true)
                PhoneService.settingsScreenVisible = true;
            CommonGui.getInstance().putToDebugLog("EVENT, rewriterules restarted", 5);
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "rewriterules restart", e);
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();

            if (PhoneService.fcmActive == true)
                PhoneService.settingsScreenVisible = true;
            CommonGui.getInstance().putToDebugLog("EVENT, rewriterules resumed", 5);
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "rewriterules resume", e);
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();

            if (PhoneService.fcmActive == true)
                PhoneService.settingsScreenVisible = false;
            CommonGui.getInstance().putToDebugLog("EVENT, rewriterules paused", 5);
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "rewriterules pause", e);
        }
    }

    @Override
    protected void onStop()
    {
        try
        {
            super.onStop();

            if (PhoneService.fcmActive == true)
                PhoneService.settingsScreenVisible = false;
            CommonGui.getInstance().putToDebugLog("EVENT, rewriterules stopped", 5);
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "rewriterules stop", e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onDestroy()
    {
        try
        {
            super.onDestroy();

            // Clears the static instance and empties the rows, then persists the remaining rules.
            // Adds and edits made in the dialog are also written when the dialog saves them.
            instance = null;
            CommonGui.getInstance().putToDebugLog("EVENT, rewriterules destroyed", 5);
            if (PhoneService.fcmActive == true)
                PhoneService.settingsScreenVisible = false;

            // saveRules reads `rules`, not adapterItems, so emptying the rows first does not
            // change what is written.
            RuleAdapter adapter = new RuleAdapter(this, adapterItems, new String[] { "rule_name" }, new int[] { R.id.rule_name });
            adapterItems.clear();
            setListAdapter(adapter);
            saveRules();
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "rewriterules destroy", e);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        try
        {
            switch (item.getItemId()) {
                case R.id.add_rules: {
                    showAddEditDialog("add", -1);
                }
                    return true;
                default: {
                    return super.onMenuItemSelected(featureId, item);
                }
            }
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "rewriterules onMenuItemSelected", e);
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_rewriterules, menu);
            super.onCreateOptionsMenu(menu);
            return true;
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "rewriterules onCreateOptionsMenu", e);
        }
        return false;
    }

    @Override
    public void onUserInteraction()
    {
        try
        {
            PhoneService.lastUserInteraction = PhoneCore.getScreenLockTime();
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(3, "rewriterules onUserInteraction", e);
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        if (PhoneService.instance != null)
            PhoneService.instance.handleTrimMemory(level, "rewriterules");
    }

    public final void showToast(String msg)
    {
        try
        {
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "rewriterules ShowToast", e);
        }
    }

    @SuppressWarnings("unchecked")
    public void DeleteRuleClickHandle(View v)
    {
        try
        {
            ListView parentList = getListView();
            View vwParentRow = (View) v.getParent();

            int position = parentList.getPositionForView(vwParentRow);

            // A position at or past the end of `rules` is logged and nothing is removed.
            if (rules == null) return;
            if (position >= rules.size())
            {
                CommonGui.getInstance().log(2,"ERROR, rewriterules DeleteRuleClickHandle invalid position index: " + Integer.toString(position) + "; rules length: " + Integer.toString(rules.size()));
                return;
            }

            rules.remove(position);

            // Saving before the refresh means the stored string already matches the shortened
            // list. refreshList(0) does not scroll, because 0 is not greater than 3.
            saveRules();

            // refresh list
            refreshList(0);

        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "rewriterules DeleteRuleClickHandle", e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        try
        {
            super.onListItemClick(l, v, position, id);

            // edit filter
            showAddEditDialog("edit", position);
            
            CommonGui.getInstance().log(5, "EVENT, rewriterules onListItemClick");
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "rewriterules list onclick", e);
        }
    }

    @SuppressWarnings("unchecked")
    public final void refreshList(int position)
    {
        try
        {
            RuleAdapter adapter = new RuleAdapter(this, adapterItems, new String[] { "rule_name" }, new int[] { R.id.rule_name });

            // remove previous settings from list
            adapterItems.clear();
            // Attaching the adapter to the emptied list first drops the old rows from the view
            // before loadRules appends the new ones.
            setListAdapter(adapter);

            // populate rule list
            loadRules();
            // Setting the adapter again after loadRules shows the rebuilt rows.
            setListAdapter(adapter);
            registerForContextMenu(getListView());
            ListView lv = getListView();
            if (position > 3)
                lv.setSelection(position - 1);
            lv.setTextFilterEnabled(false);
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "rewriterules list refresh", e);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try
        {
            super.onConfigurationChanged(newConfig);
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "rewriterules onConfigurationChanged", e);
        }
    }

    @SuppressWarnings("unchecked")
    public final void showAddEditDialog(String type, int index) {
        try
        {
            AlertDialog dialog;
            // Stays empty if type is neither "edit" nor "add", so the dialog then has no title.
            String title = "";

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);

            if (type.equals("edit"))
                title = getResources().getString(R.string.dialog_title_edit_filter);
            else if (type.equals("add"))
                title = getResources().getString(R.string.dialog_title_add_filter);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adialog_rewriterules, (ViewGroup) findViewById(R.id.root_layout));

            final EditText name_input = (EditText) layout.findViewById(R.id.rwr_input_name);
            final EditText apply_additional_input = (EditText) layout.findViewById(R.id.apply_additional_input);
            final EditText minlen_input = (EditText) layout.findViewById(R.id.minlen_input);
            final EditText action_rewrite_from_input = (EditText) layout.findViewById(R.id.action_rewrite_from_input);
            final EditText action_rewrite_to_input = (EditText) layout.findViewById(R.id.action_rewrite_to_input);

            final CheckBox stop_checkbox =  (CheckBox) layout.findViewById(R.id.checkbox_stop);
            final Spinner calltype_spinner = (Spinner) layout.findViewById(R.id.calltype_spinner);
            final Spinner apply_spinner = (Spinner) layout.findViewById(R.id.apply_spinner);
            final Spinner action_spinner = (Spinner) layout.findViewById(R.id.action_spinner);

            final LinearLayout apply_additional_layout = (LinearLayout) layout.findViewById(R.id.layout_apply_additional);
            final LinearLayout minlen_layout  = (LinearLayout) layout.findViewById(R.id.layout_minlen);
            final LinearLayout action_rewrite_from_layout = (LinearLayout) layout.findViewById(R.id.layout_action_rewrite_from);
            final LinearLayout action_rewrite_to_layout = (LinearLayout) layout.findViewById(R.id.layout_action_rewrite_to);

            // populate spinners
            ArrayAdapter calltype_adapter = new ArrayAdapter(this, R.layout.spinner_rules);
            calltype_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            calltype_spinner.setAdapter(calltype_adapter);
            ArrayAdapter apply_adapter = new ArrayAdapter(this, R.layout.spinner_rules);
            apply_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            apply_spinner.setAdapter(apply_adapter);
            ArrayAdapter action_adapter = new ArrayAdapter(this, R.layout.spinner_rules);
            action_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            action_spinner.setAdapter(action_adapter);

            // default values
            int calltype_i = 0;
            int apply_i = 1;
            int action_i = 3;

            // Resetting the flag here makes the apply spinner's first callback for this dialog
            // count as the initial selection.
            applySpinnerPrimed = false;

            if (type.equals("add"))
            {
                // New rules start with a minimum length of 7; edit mode shows the stored value.
                minlen_input.setText(Integer.toString(7));
            }
            else if (rules != null && rules.size() > 0 && index >= 0 && index < rules.size())
            {
                List<String> rule = rules.get(index);
                if (rule != null && rule.size() > 0)
                {
                    name_input.setText(rule.get(0));
                    // stored call types 0, 1, 2, 10, 11 and 12 are spinner positions 0..5
                    calltype_i = CommonGui.parseIntOrDefault(rule.get(1),0);
                    // For example, a stored 11 becomes 11 - 7 = 4, which is the all-incoming
                    // label; values 0 to 2 are used as they are.
                    if (calltype_i >= 10) calltype_i -= 7;
                    // Apply codes 0 to 6 match spinner positions one to one; text that cannot be
                    // parsed gives 1.
                    apply_i = CommonGui.parseIntOrDefault(rule.get(2),1);
                    // The match text row is made visible here only when the stored text is
                    // non-empty. Otherwise its visibility comes from the layout and from the apply
                    // spinner's first callback.
                    if (rule.get(3).length() > 0)
                    {
                        apply_additional_layout.setVisibility(View.VISIBLE);
                        apply_additional_input.setText(rule.get(3));
                    }
                    // The stored minimum length is shown as it is, and may be empty.
                    minlen_input.setText(rule.get(4));
                    // Text that cannot be parsed gives 3, add prefix. For example, a stored 12
                    // becomes 12 - 5 = 7, the forward label.
                    action_i = CommonGui.parseIntOrDefault(rule.get(5),3);
                    if (action_i >= 10) action_i -= 5;   // actions 10..13 are spinner positions 5..8
                    // Rewrite-from and rewrite-to rows are shown only when stored text exists; the
                    // action spinner's first callback can then hide them and clear them.
                    if (rule.get(6).length() > 0)
                    {
                        action_rewrite_from_layout.setVisibility(View.VISIBLE);
                        action_rewrite_from_input.setText(rule.get(6));
                    }
                    if (rule.get(7).length() > 0)
                    {
                        action_rewrite_to_layout.setVisibility(View.VISIBLE);
                        action_rewrite_to_input.setText(rule.get(7));
                    }
                    
                    // Only the exact string "1" ticks the stop box; any other value leaves it
                    // unticked.
                    if (rule.get(8).length() > 0 && rule.get(8).equals("1"))
                    {
                        stop_checkbox.setChecked(true);
                    }
                    else
                        stop_checkbox.setChecked(false);
                }
            }
            
            // calltypes
            calltype_adapter.clear();
            String outgoing = getResources().getString(R.string.rwr_calltype_out); calltype_adapter.add(outgoing);
            String incoming = getResources().getString(R.string.rwr_calltype_in); calltype_adapter.add(incoming);
            String both_calls = getResources().getString(R.string.rwr_calltype_all_calls); calltype_adapter.add(both_calls);
            String all_outgoing = getResources().getString(R.string.rwr_calltype_outgoing_all); calltype_adapter.add(all_outgoing);
            String all_incoming = getResources().getString(R.string.rwr_calltype_incoming_all); calltype_adapter.add(all_incoming);
            String all_messages = getResources().getString(R.string.rwr_calltype_all); calltype_adapter.add(all_messages);
            // The selection is set before the listeners are attached, but the spinners still send
            // their first callback after layout.
            calltype_spinner.setSelection(calltype_i);
            
            // apply
            apply_adapter.clear();
            String all = getResources().getString(R.string.rwr_apply_all); apply_adapter.add(all);
            String start = getResources().getString(R.string.rwr_apply_startwith); apply_adapter.add(start);
            String end = getResources().getString(R.string.rwr_apply_ends_with); apply_adapter.add(end);
            String contains = getResources().getString(R.string.rwr_apply_containes); apply_adapter.add(contains);
            String matches = getResources().getString(R.string.rwr_apply_matches); apply_adapter.add(matches);
            String not_contains = getResources().getString(R.string.rwr_apply_not_containes); apply_adapter.add(not_contains);
            String not_begins = getResources().getString(R.string.rwr_apply_not_begins); apply_adapter.add(not_begins);
            // Apply positions 0 to 6 are stored as the same numbers, so this order must match the
            // OK handler's mapping.
            apply_spinner.setSelection(apply_i);
            
            // actions
            action_adapter.clear();
            String rewrite = getResources().getString(R.string.rwr_action_rewrite); action_adapter.add(rewrite);
            String rewriteall = getResources().getString(R.string.rwr_action_rewrite_all); action_adapter.add(rewriteall);
            String remove = getResources().getString(R.string.rwr_action_remove); action_adapter.add(remove);
            String addprefix = getResources().getString(R.string.rwr_action_add_prefix); action_adapter.add(addprefix);
            String addsufix = getResources().getString(R.string.rwr_action_add_suffix); action_adapter.add(addsufix);
            String autoanswer = getResources().getString(R.string.rwr_action_auto_answer); action_adapter.add(autoanswer);
            String autoignore = getResources().getString(R.string.rwr_action_auto_ignore); action_adapter.add(autoignore);
            String forward = getResources().getString(R.string.rwr_action_forward); action_adapter.add(forward);
            String reject = getResources().getString(R.string.rwr_action_reject); action_adapter.add(reject);
            // Action positions 0 to 4 store codes 0 to 4, and positions 5 to 8 store codes 10 to
            // 13.
            action_spinner.setSelection(action_i);

            // Copies the match text into rewrite-from while rewrite-from is empty or the match
            // text begins with it. For example, if rewrite-from is "+4" and the user types "+44",
            // rewrite-from becomes "+44"; if it is "00", it is left alone.
            apply_additional_input.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    try
                    {
                        String additional = s != null ? s.toString() : "";
                        String rtext = action_rewrite_from_input.getText().toString().trim();
                        
                        // rtext is trimmed but s is not, so the prefix test compares the raw match
                        // text with the trimmed rewrite-from.
                        if (additional.length() > 0 && (rtext.length() <= 0 || s.toString().indexOf(rtext) == 0))
                            action_rewrite_from_input.setText(s);
                    }
                    catch (Throwable e)
                    {
                        CommonGui.getInstance().logError(2, "rewriterules onTextChanged", e);
                    }
                }
            });

            // apply spinner events
            apply_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
                {
                    // Spinner reports its initial selection once after layout. That first callback
                    // only sets the match text row's visibility and primes the flag. This way,
                    // opening a rule for edit keeps its match text
                    // and rewrite-to value and does not reset the action to the first entry. Later
                    // user picks do both.
                    if (applySpinnerPrimed)
                    {
                        String item = apply_spinner.getSelectedItem().toString();

                        CommonGui.getInstance().log(5, "EVENT, RewriteRules Apply spinner onItemSelected exec");

                        if (item == null || item.length() <= 0)
                        {
                            CommonGui.getInstance().log(3, "ERROR, RewriteRules Apply spinner onItemSelected: item is NULL");
                            return;
                        }

                        // Choosing "all" hides the match text row and clears both the match text
                        // and rewrite-to. Any other choice shows the match text row, and both
                        // branches show the minimum length row.
                        if (item.equals(all))
                        {
                            minlen_layout.setVisibility(View.VISIBLE);
                            apply_additional_layout.setVisibility(View.GONE);
                            apply_additional_input.setText("");
                            action_rewrite_to_input.setText("");
                        }
                        else
                        {
                            minlen_layout.setVisibility(View.VISIBLE);
                            apply_additional_layout.setVisibility(View.VISIBLE);
                        }
                        // Resets the action to position 0, rewrite. The action listener then shows
                        // both rewrite rows for that choice.
                        action_spinner.setSelection(0);
                    }
                    else
                        apply_additional_layout.setVisibility(apply_spinner.getSelectedItem().toString().equals(all) ? View.GONE : View.VISIBLE);
                    applySpinnerPrimed = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0)
                {

                }
            });

            // action spinner events
            action_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
                {
                    String item = action_spinner.getSelectedItem().toString();

                    CommonGui.getInstance().log(5, "EVENT, RewriteRules Action spinner onItemSelected exec");

                    if (item == null || item.length() <= 0)
                    {
                        CommonGui.getInstance().log(3, "ERROR, RewriteRules Action spinner onItemSelected: item is NULL");
                        return;
                    }

                    if (item.equals(rewrite))
                    {
                        action_rewrite_from_layout.setVisibility(View.VISIBLE);
                        action_rewrite_to_layout.setVisibility(View.VISIBLE);
                    }
                    else if (item.equals(rewriteall) || item.equals(remove) || item.equals(addprefix) || item.equals(addsufix))
                    {
                        action_rewrite_from_layout.setVisibility(View.GONE);
                        action_rewrite_from_input.setText("");
                        action_rewrite_to_layout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        action_rewrite_from_layout.setVisibility(View.GONE);
                        action_rewrite_to_layout.setVisibility(View.GONE);
                        action_rewrite_from_input.setText("");
                        action_rewrite_to_input.setText("");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0)
                {

                }
            });

            // Final copies let the OK handler, which runs later, tell add from edit and know which
            // rule to replace.
            final int itemIndex = index;
            final String itemType = type;
            builder.setView(layout);
            // No listener is set here. The real handler is attached in onShow, so a failed check
            // can return and keep the dialog open instead of letting the default button dismiss
            // it.
            builder.setPositiveButton("Ok", null);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @SuppressWarnings("unchecked")
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    CommonGui.getInstance().log(5, "EVENT, rewriterules AddEditRule cancel onclick");
                }
            });

            dialog = builder.create();
            
            dialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @SuppressWarnings("unchecked")
                @Override
                public void onShow(final DialogInterface dialog)
                {
                    // getButton returns the button only once the dialog is shown, which is why
                    // this is done in onShow.
                    Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try
                            {
                                CommonGui.getInstance().log(5, "EVENT, rewriterules AddEditRule ok onclick");
                        
                                // A blank name stops the save with a toast, and the name is passed
                                // through CommonGui.normalizeInput before it is stored.
                                String value = name_input.getText().toString();
                                if (value == null || value.trim().length() <= 0)
                                {
                                    showToast(getResources().getString(R.string.rwr_err_invalid_name));
                                    return;
                                }
                                String name = CommonGui.normalizeInput(value);
                                
                                // calltype
                                String calltype = Integer.toString(0);
                                // A label that matches none of these keeps the call type code at
                                // 0.
                                String tmp = calltype_spinner.getSelectedItem().toString();
                                if (tmp.equals(outgoing))
                                    calltype = Integer.toString(0);
                                else if (tmp.equals(incoming))
                                    calltype = Integer.toString(1);
                                else if (tmp.equals(both_calls))
                                    calltype = Integer.toString(2);
                                else if (tmp.equals(all_outgoing))
                                    calltype = Integer.toString(10);
                                else if (tmp.equals(all_incoming))
                                    calltype = Integer.toString(11);
                                else if (tmp.equals(all_messages))
                                    calltype = Integer.toString(12);

                                // apply
                                String apply = Integer.toString(0);
                                // An apply label that matches none of these is logged and the save
                                // stops without a toast; the dialog stays open.
                                tmp = apply_spinner.getSelectedItem().toString();
                                if (tmp.equals(all))
                                    apply = Integer.toString(0);
                                else if (tmp.equals(start))
                                    apply = Integer.toString(1);
                                else if (tmp.equals(end))
                                    apply = Integer.toString(2);
                                else if (tmp.equals(contains))
                                    apply = Integer.toString(3);
                                else if (tmp.equals(matches))
                                    apply = Integer.toString(4);
                                else if (tmp.equals(not_contains))
                                    apply = Integer.toString(5);
                                else if (tmp.equals(not_begins))
                                    apply = Integer.toString(6);
                                else
                                {
                                    CommonGui.getInstance().log(5, "ERROR, rewriterules AddEditRule Apply invalid value: " + String.valueOf(tmp));
                                    return;
                                }
                                
                                String additional_value = "";
                                // Match text is required only while its row is visible, which is
                                // when apply is not "all". When the row is hidden, an empty string
                                // is stored.
                                if (apply_additional_layout.getVisibility() == View.VISIBLE)
                                {
                                    value = apply_additional_input.getText().toString();
                                    if (value == null || value.trim().length() <= 0)
                                    {
                                        showToast(getResources().getString(R.string.rwr_err_apply_input) + " " + apply_spinner.getSelectedItem().toString());
                                        return;
                                    }
                                    additional_value = value;
                                }
                                additional_value = additional_value.trim();

                                value = "";
                                // Minimum length is checked only while its row is visible; if it
                                // is hidden, value stays "" and an empty length is stored.
                                if (minlen_layout.getVisibility() == View.VISIBLE)
                                {
                                    value = minlen_input.getText().toString();
                                    if (value == null || value.trim().length() <= 0 || !CommonGui.isNumber(value))
                                    {
                                        showToast(getResources().getString(R.string.rwr_err_minlen_input));
                                        return;
                                    }
                                    // Text that cannot be parsed gives -100, which fails the range
                                    // test. For example, "45" is above 30 and shows the 0-to-30
                                    // range toast.
                                    int n = CommonGui.parseIntOrDefault(value, -100); 
                                    if (n < 0 || n > 30)
                                    {
                                        showToast(getResources().getString(R.string.rwr_err_minlen_input2) + " 0 " + getResources().getString(R.string.and) + " 30");
                                        return;
                                    }
                                }
                                String minlen = value.trim();

                                // action
                                String action;
                                // An action label that matches none of these is logged and the
                                // save stops; the dialog stays open.
                                tmp = action_spinner.getSelectedItem().toString();
                                if (tmp.equals(rewrite))
                                    action = Integer.toString(0);
                                else if (tmp.equals(rewriteall))
                                    action = Integer.toString(1);
                                else if (tmp.equals(remove))
                                    action = Integer.toString(2);
                                else if (tmp.equals(addprefix))
                                    action = Integer.toString(3);
                                else if (tmp.equals(addsufix))
                                    action = Integer.toString(4);
                                else if (tmp.equals(autoanswer))
                                    action = Integer.toString(10);
                                else if (tmp.equals(autoignore))
                                    action = Integer.toString(11);
                                else if (tmp.equals(forward))
                                    action = Integer.toString(12);
                                else if (tmp.equals(reject))
                                    action = Integer.toString(13);
                                else
                                {
                                    CommonGui.getInstance().log(5, "ERROR, rewriterules AddEditRule Action invalid value: " + String.valueOf(tmp));
                                    return;
                                }

                                String rw_from = "";
                                // Rewrite-from is required only when its row is visible, which the
                                // action listener allows for the rewrite action alone.
                                if (action_rewrite_from_layout.getVisibility() == View.VISIBLE)
                                {
                                    rw_from = action_rewrite_from_input.getText().toString();
                                    if (rw_from == null || rw_from.trim().length() <= 0)
                                    {
                                        showToast(getResources().getString(R.string.rwr_action_rewrite_from) + " " + getResources().getString(R.string.rwr_err_action));
                                        return;
                                    }
                                }
                                else rw_from = "";

                                rw_from = rw_from.trim();

                                String rw_to = "";
                                // Rewrite-to is required whenever its row is visible, which covers
                                // rewrite, rewrite all, remove, add prefix and add suffix.
                                if (action_rewrite_to_layout.getVisibility() == View.VISIBLE)
                                {
                                    rw_to = action_rewrite_to_input.getText().toString();
                                    if (rw_to == null || rw_to.trim().length() <= 0)
                                    {
                                        showToast(getResources().getString(R.string.rwr_action_string) + " " + getResources().getString(R.string.rwr_err_action));
                                        return;
                                    }
                                }
                                rw_to = rw_to.trim();
                                
                                String stop = "0";
                                // The stop flag is stored as "1" or "0", and pre-fill reads it
                                // back by checking for "1".
                                if (stop_checkbox.isChecked())
                                {
                                    stop = "1";
                                }

                                // save rule
                                List<String> contact = new ArrayList<String>();
                                contact.add(0, name); // UI name
                                contact.add(1, calltype);
                                contact.add(2, apply);
                                contact.add(3, additional_value);
                                contact.add(4, minlen);
                                contact.add(5, action);
                                contact.add(6, rw_from);
                                contact.add(7, rw_to);
                                contact.add(8, stop);

                                // Edit replaces the rule in place, while add, or edit without a
                                // valid index, appends. Either way the change is written to
                                // settings at once.
                                if (itemType.equals("edit") && itemIndex >= 0)
                                    rules.set(itemIndex, contact);
                                else
                                    rules.add(contact);
                                saveRules();

                                // For an edit, the list scrolls only if the edited index is
                                // greater than 3; an add passes -1 and does not scroll.
                                refreshList(itemIndex);
                            }
                            catch (Throwable e)
                            {
                                CommonGui.getInstance().logError(2, "rewriterules AddEditRule OK click", e);
                            }
                            // Reached after a saved rule or after an exception, but not after a
                            // check's return, which leaves the dialog open for correction.
                            dialog.cancel();
                        }
                    });
                }
            });

            // The title and icon are set on the built dialog just before it is shown.
            dialog.setTitle(title);
            dialog.setIcon(R.drawable.dropdown);

            dialog.show();
        }
        catch (Throwable e)
        {
            CommonGui.getInstance().logError(2, "rewriterules AddEditRule", e);
        }
    }
}
