/*
 * Binds poses to a sticky-header list. SectionAdapter flattens the section-to-poses map into rows,
 * and this subclass fills each pose row and each upper-cased section header. Each row view caches
 * its child lookups in a holder stored as the view's tag, so a recycled row skips findViewById.
 */
package com.soldaria.yogacom.pro.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldaria.yogacom.pro.utils.ViewUtils;
import com.soldaria.yogacom.pro.db.domain.Dictionary;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.yoga.pro.google.paid.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PoseAdapter extends SectionAdapter<Pose> {

    public PoseAdapter(Context context, Map<? extends Dictionary, List<Pose>> items) {
        super(context, items, R.layout.pose_row, R.layout.section_view);
    }

    @Override
    protected void bindItem(Pose item, View view) {
        PoseViewHolder.holderFor(view).bind(getContext(), item);
    }

    @Override
    protected void bindSection(Dictionary section, View view) {
        // Upper-cases the name with the device locale. A section with no name gets null text
        // instead of failing on toUpperCase.
        String name = section.name == null ? null : section.name.toUpperCase(Locale.getDefault());
        ((TextView) view).setText(name);
    }

    private static final class PoseViewHolder {
        private final TextView title;
        private final TextView description;
        private final ImageView thumbnail;

        private PoseViewHolder(View root) {
            title = root.findViewById(R.id.pose_title);
            description = root.findViewById(R.id.pose_desc);
            thumbnail = root.findViewById(R.id.pose_thumb);
            root.setTag(this);
        }

        /**
         * The first bind of a row finds no tag and builds a holder, and that holder tags the view
         * itself. Later binds of the recycled row cast the tag back.
         */
        private static PoseViewHolder holderFor(View root) {
            Object tag = root.getTag();
            return tag == null ? new PoseViewHolder(root)
                : (PoseViewHolder) tag;
        }

        private void bind(Context context, Pose pose) {
            title.setText(pose.name);
            description.setSingleLine(false);
            description.setText(pose.sanskritName);
            thumbnail.setImageResource(ViewUtils.getDrawableId(context, pose.getThumbnailName()));
        }
    }
}
