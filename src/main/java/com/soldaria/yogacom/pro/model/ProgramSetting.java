/*
 * Carries one user-facing setting: a type from a fixed set, a display name, a string value, a
 * checked flag and the section it is listed under. It can be passed between Android components as
 * a Parcelable. Only the checked flag can change after construction. getCheckedTag derives a key
 * per type and needs no instance.
 */
package com.soldaria.yogacom.pro.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ProgramSetting implements Parcelable {
    /**
     * The constant names matter, because getCheckedTag builds keys from them and parcels carry
     * them.
     */
    public static enum Type {
        CHOOSE_MUSIC,
        TEACHER_VOICE,
        POSE_NAME_VOICING,
        MEDITATION,
        MEDITATION_DETAILS,
        VIDEO_DETAILS_IN_PROGRAM,
        PROGRAM_MUSIC
    }

    private Type type;
    private String name;
    private String value;
    private boolean isChecked;
    private String section;

    public ProgramSetting(String name, String value, Type type, boolean isChecked, String section) {
        super();
        this.type = type;
        this.value = value;
        this.name = name;
        this.isChecked = isChecked;
        this.section = section;
    }

    /**
     * Builds the key from the enum constant name, so MEDITATION gives "MEDITATION.checked".
     * Renaming a constant changes the key it yields.
     */
    public static String getCheckedTag(Type type) {
        return type.name() + ".checked";
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean value) {
        isChecked = value;
    }

    public String getSection() {
        return section;
    }

    public String getValue() {
        return value;
    }

    // PARCELABLE METHODS
    private ProgramSetting(Parcel parcel) {
        // The read order must match the write order in writeToParcel: type, name, value, section,
        // then the flag. The checked flag travels as an int, with 1 meaning checked.
        this.type = (Type) parcel.readSerializable();
        this.name = parcel.readString();
        this.value = parcel.readString();
        this.section = parcel.readString();
        this.isChecked = parcel.readInt() == 1;
    }

    public static final Parcelable.Creator<ProgramSetting> CREATOR =
            new Parcelable.Creator<ProgramSetting>() {
                public ProgramSetting createFromParcel(Parcel in) {
                    return new ProgramSetting(in);
                }

                public ProgramSetting[] newArray(int size) {
                    return new ProgramSetting[size];
                }
            };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum goes through Java serialization, which identifies the constant by its name
        // rather than by its ordinal.
        dest.writeSerializable(this.type);
        dest.writeString(this.name);
        dest.writeString(this.value);
        dest.writeString(this.section);
        dest.writeInt(this.isChecked ? 1 : 0);
    }
}
