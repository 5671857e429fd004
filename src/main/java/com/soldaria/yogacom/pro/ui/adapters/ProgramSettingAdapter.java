/*
 * Lists program settings as rows with a title and either an arrow icon or a switch, and reports
 * switch flips to the subclass through onSettingChanged. Rows come from the adapter's own settings
 * list, not from ArrayAdapter's storage; getCount and getItem both bypass that storage. Each
 * switch carries two tags: the setting it edits, and, under the name key, the checked tag for that
 * setting's type. onCheckedChanged reads both back to update the setting and to name the change.
 */
package com.soldaria.yogacom.pro.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.soldaria.yogacom.pro.model.ProgramSetting;
import com.yoga.pro.google.paid.R;

import java.util.List;

public abstract class ProgramSettingAdapter extends ArrayAdapter implements CompoundButton.OnCheckedChangeListener {

    private Context context;
    private List<ProgramSetting> settings;
    private boolean showChecks;


    public Object getItem(int position) {
        return getSetting(position);
    }

    public ProgramSettingAdapter(Context context, int textViewResourceId,
            List<ProgramSetting> settings, boolean showChecks) {
        super(context, textViewResourceId);
        this.context = context;
        this.settings = settings;
        this.showChecks = showChecks;
    }

    /**
     * Only swaps the backing list; the list redraws once the caller notifies the adapter of the
     * change.
     */
    public void setSettings(List<ProgramSetting> settings) {
        this.settings = settings;
    }

    public int getCount() {
        return settings.size();
    }

    public ProgramSetting getSetting(int position) {
        return settings.get(position);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.program_setting_row, null);
        }
        ProgramSetting setting = getSetting(position);

        TextView title = view.findViewById(R.id.item_title);
        Switch switchButton = view.findViewById(R.id.switchView);
        ImageView arrow = view.findViewById(R.id.arrow);
        // Resets the icon, the arrow and the switch on every bind, because a recycled row may still
        // show the accept icon, a hidden arrow or a switch from another position.
        arrow.setImageResource(R.drawable.ic_action_next_item);
        arrow.setVisibility(View.VISIBLE);
        switchButton.setVisibility(View.GONE);

        if (setting != null) {
            // This keyed tag and the plain tag set below use separate slots, so both stay on the
            // same switch.
            switchButton.setTag(R.id.name, ProgramSetting.getCheckedTag(setting.getType()));
            switchButton.setOnCheckedChangeListener(this);
            if (showChecks) {
                if (setting.isChecked()) {
                    arrow.setImageResource(R.drawable.ic_action_accept);
                } else {
                    arrow.setVisibility(View.INVISIBLE);
                }
            }

            // Setting the tag before setChecked means any change callback fired by setChecked sees
            // this row's setting, not one left over from a recycled position.
            switchButton.setTag(setting);
            switchButton.setChecked(setting.isChecked());
            title.setText(setting.getName());

            // Only these three types show a switch. Every other type keeps the arrow, or, with
            // showChecks, a tick when checked and a blank space when unchecked.
            if (setting.getType().equals(ProgramSetting.Type.TEACHER_VOICE) ||
                    setting.getType().equals(ProgramSetting.Type.MEDITATION_DETAILS) || 
                    setting.getType().equals(ProgramSetting.Type.VIDEO_DETAILS_IN_PROGRAM)) {
                arrow.setVisibility(View.INVISIBLE);
                switchButton.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    public abstract void onSettingChanged(final boolean isChecked, final String name);

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ProgramSetting setting = (ProgramSetting) buttonView.getTag();
        setting.setIsChecked(isChecked);
        onSettingChanged(isChecked, (String) buttonView.getTag(R.id.name));
    }
}
