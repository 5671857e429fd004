/*
 * Gives each program thumbnail drawable a named int constant, so code can refer to a thumbnail
 * through this class rather than through the generated resource class. The number in each name
 * mirrors the drawable with the same number. The sequence has gaps, for example no 7, 8, 11 or 12,
 * so code that picks a thumbnail by number cannot assume a continuous range.
 */
package com.soldaria.yogacom.pro.db.domain.contact;

import com.yoga.pro.google.paid.R;

/**
 * The values are Android resource ids that the build assigns. They suit calls that take a drawable
 * id, but they are not stable keys for storing data across builds.
 */
public class ProgramResourceIds {
    public static final int PROGRAM_THUMB_1 = R.drawable.program_thumb_1;
    public static final int PROGRAM_THUMB_2 = R.drawable.program_thumb_2;
    public static final int PROGRAM_THUMB_3 = R.drawable.program_thumb_3;
    public static final int PROGRAM_THUMB_4 = R.drawable.program_thumb_4;
    public static final int PROGRAM_THUMB_5 = R.drawable.program_thumb_5;
    public static final int PROGRAM_THUMB_6 = R.drawable.program_thumb_6;
    public static final int PROGRAM_THUMB_9 = R.drawable.program_thumb_9;
    public static final int PROGRAM_THUMB_10 = R.drawable.program_thumb_10;
    public static final int PROGRAM_THUMB_13 = R.drawable.program_thumb_13;
    public static final int PROGRAM_THUMB_14 = R.drawable.program_thumb_14;
    public static final int PROGRAM_THUMB_17 = R.drawable.program_thumb_17;
    public static final int PROGRAM_THUMB_18 = R.drawable.program_thumb_18;
    public static final int PROGRAM_THUMB_19 = R.drawable.program_thumb_19;
    public static final int PROGRAM_THUMB_21 = R.drawable.program_thumb_21;
    public static final int PROGRAM_THUMB_23 = R.drawable.program_thumb_23;
    public static final int PROGRAM_THUMB_24 = R.drawable.program_thumb_24;
    public static final int PROGRAM_THUMB_25 = R.drawable.program_thumb_25;
    public static final int PROGRAM_THUMB_26 = R.drawable.program_thumb_26;
    public static final int PROGRAM_THUMB_31 = R.drawable.program_thumb_31;
    public static final int PROGRAM_THUMB_32 = R.drawable.program_thumb_32;
    public static final int PROGRAM_THUMB_33 = R.drawable.program_thumb_33;
    public static final int PROGRAM_THUMB_34 = R.drawable.program_thumb_34;
    public static final int PROGRAM_THUMB_35 = R.drawable.program_thumb_35;
    public static final int PROGRAM_THUMB_36 = R.drawable.program_thumb_36;
    public static final int PROGRAM_THUMB_37 = R.drawable.program_thumb_37;
    public static final int PROGRAM_THUMB_38 = R.drawable.program_thumb_38;
    public static final int PROGRAM_THUMB_39 = R.drawable.program_thumb_39;
    public static final int PROGRAM_THUMB_40 = R.drawable.program_thumb_40;
    public static final int PROGRAM_THUMB_41 = R.drawable.program_thumb_41;
    public static final int PROGRAM_THUMB_42 = R.drawable.program_thumb_42;
    public static final int PROGRAM_THUMB_43 = R.drawable.program_thumb_43;
    public static final int PROGRAM_THUMB_44 = R.drawable.program_thumb_44;
    public static final int PROGRAM_THUMB_46 = R.drawable.program_thumb_46;
    public static final int PROGRAM_THUMB_47 = R.drawable.program_thumb_47;
    public static final int PROGRAM_THUMB_48 = R.drawable.program_thumb_48;
    public static final int PROGRAM_THUMB_49 = R.drawable.program_thumb_49;
    /**
     * Adding a thumbnail means adding both the drawable and a constant here. A constant that names
     * a missing drawable fails the build.
     */
    public static final int PROGRAM_THUMB_50 = R.drawable.program_thumb_50;
}
