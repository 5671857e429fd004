/*
 * Binds programs to a sticky-header list on top of SectionAdapter, with the same upper-cased
 * section headers as the pose list. Each program row shows the name, level, a duration text and a
 * thumbnail, and shows or hides a lock icon over the thumbnail. Child views are found once per row
 * and kept in a holder stored as the view's tag.
 */
package com.soldaria.yogacom.pro.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldaria.yogacom.pro.utils.ViewUtils;
import com.soldaria.yogacom.pro.db.domain.Dictionary;
import com.soldaria.yogacom.pro.db.domain.Program;
import com.yoga.pro.google.paid.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ProgramAdapter extends SectionAdapter<Program> {

    public ProgramAdapter(Context context, Map<? extends Dictionary, List<Program>> items) {
        super(context, items, R.layout.program_row, R.layout.section_view);
    }

    @Override
    protected void bindItem(Program item, View view) {
        ProgramViewHolder.holderFor(view).bind(getContext(), item);
    }

    @Override
    protected void bindSection(Dictionary section, View view) {
        // A null section name gives null text instead of an exception; any other name is
        // upper-cased in the device locale.
        String name = section.name == null ? null : section.name.toUpperCase(Locale.getDefault());
        ((TextView) view).setText(name);
    }

    private static final class ProgramViewHolder {
        private final TextView name;
        private final TextView level;
        private final TextView time;
        private final TextView status;
        private final ImageView thumbnail;
        private final View lockIcon;

        private ProgramViewHolder(View root) {
            name = root.findViewById(R.id.program_name);
            level = root.findViewById(R.id.program_level);
            time = root.findViewById(R.id.program_time);
            status = root.findViewById(R.id.program_status);
            thumbnail = root.findViewById(R.id.program_thumb);
            lockIcon = root.findViewById(R.id.program_thumb_lock);
            root.setTag(this);
        }

        /**
         * Reuses the holder tagged on a recycled row, or builds one on the first bind, which also
         * sets the tag.
         */
        private static ProgramViewHolder holderFor(View root) {
            Object tag = root.getTag();
            return tag == null ? new ProgramViewHolder(root)
                    : (ProgramViewHolder) tag;
        }

        private void bind(Context context, Program p) {
            name.setText(p.name);
            level.setSingleLine(false);
            level.setText(p.levelName);
            // The minute count fills the placeholder of the Min string resource, so that
            // resource's format decides how the duration reads.
            time.setText(context.getString(R.string.Min, p.getDurationInMinutes()));
            thumbnail.setImageResource(ViewUtils.getDrawableId(context, p.getThumbnailName()));
            // every program is unlocked, so the lock icon stays hidden
            boolean paid = true;
            lockIcon.setVisibility(paid ? View.GONE : View.VISIBLE);
        }
    }
}
