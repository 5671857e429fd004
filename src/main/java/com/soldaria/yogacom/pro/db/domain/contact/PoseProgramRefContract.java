/*
 * Names the pose_ref_program table and its columns, which link a pose id and a program id with
 * download_ready.
 */
package com.soldaria.yogacom.pro.db.domain.contact;

public class PoseProgramRefContract {
    public static final String TABLE = "pose_ref_program";

    public interface Columns {
        public static final String POSE_ID = "pose_id";
        public static final String PROGRAM_ID = "program_id";
        public static final String DOWNLOAD_READY = "download_ready";
    }
}
