/*
 * Adds download-tracking flags to pose, pose_ref_program and program, then installs two chained
 * triggers that keep each program's readiness in step with its poses. Setting pose.download_ready
 * copies the value to that pose's link rows, and each changed link row then recomputes the flags
 * of its program.
 */
package com.soldaria.yogacom.pro.provider;

import com.soldaria.yogacom.pro.provider.migration.Migration;

public class DbScriptVersion4 extends Migration {
    @Override
    public void upgrade() {
        // The new INTEGER flags default to 0, so existing rows start as not pending, not
        // processing and not ready; resource_files has no default and stays NULL.
        execSql("ALTER TABLE pose ADD COLUMN download_pending INTEGER DEFAULT 0");
        execSql("ALTER TABLE pose ADD COLUMN download_processing INTEGER DEFAULT 0");
        execSql("ALTER TABLE pose ADD COLUMN download_ready INTEGER DEFAULT 0");
        execSql("ALTER TABLE pose ADD COLUMN scan_ready INTEGER DEFAULT 0");
        execSql("ALTER TABLE pose ADD COLUMN resource_files TEXT");

        execSql("ALTER TABLE pose_ref_program ADD COLUMN download_ready INTEGER DEFAULT 0");

        execSql("ALTER TABLE program ADD COLUMN download_pending INTEGER DEFAULT 0");
        execSql("ALTER TABLE program ADD COLUMN download_processing INTEGER DEFAULT 0");
        execSql("ALTER TABLE program ADD COLUMN download_ready INTEGER DEFAULT 0");
        execSql("ALTER TABLE program ADD COLUMN scan_ready INTEGER DEFAULT 0");

        // Dropping first lets the CREATE succeed even when a trigger of that name already exists.
        execSql("DROP TRIGGER IF EXISTS pose_update_download_ready");
        execSql("CREATE TRIGGER pose_update_download_ready " +
                "AFTER UPDATE OF download_ready ON pose FOR EACH ROW " +
                "BEGIN " +
                "   UPDATE pose_ref_program " +
                "   SET download_ready = NEW.download_ready " +
                "   WHERE pose_id = NEW._id; " +
                "END");

        execSql("DROP TRIGGER IF EXISTS pose_ref_program_update_download_ready");
        // The trigger runs AFTER the update, so the count already sees the new value. Example: a
        // program has three linked poses and two are ready; marking the third ready gives a count
        // of 0, so the program gets download_ready 1 and download_processing 0. Any count above 0
        // sets download_ready to 0 and keeps download_processing as it was.
        execSql("CREATE TRIGGER pose_ref_program_update_download_ready " +
                "AFTER UPDATE OF download_ready ON pose_ref_program FOR EACH ROW " +
                "BEGIN " +
                "   UPDATE program " +
                "   SET download_processing = " +
                "       CASE (SELECT COUNT(*) FROM pose_ref_program WHERE program_id=NEW.program_id AND download_ready=0) " +
                "           WHEN 0 THEN 0 " +
                "           ELSE download_processing " +
                "       END , " +
                "       download_ready = " +
                "       CASE (SELECT COUNT(*) FROM pose_ref_program WHERE program_id=NEW.program_id AND download_ready=0) " +
                "           WHEN 0 THEN 1 " +
                "           ELSE 0 " +
                "       END " +
                "WHERE _id = NEW.program_id; " +
                "END");
    }

    @Override
    public void downgrade() {
    }
}
