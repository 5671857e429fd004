/*
 * Names the program table, its content URI and its columns, so that queries and change
 * notifications agree on them. DbProviderHelper builds its program updates from these constants
 * and notifies CONTENT_URI after program writes.
 */
package com.soldaria.yogacom.pro.db.domain.contact;

import android.net.Uri;
import android.provider.BaseColumns;

public class ProgramContract {

    public static final String URI_PATH = "program";

    public static final Uri CONTENT_URI =
            Uri.parse("content://com.yoga.pro.google.paid/program");

    public static final String TABLE = "program";

    /**
     * Extending BaseColumns adds _ID, which updateProgram matches rows on. Purchase updates match
     * on RESOURCE_ID instead.
     */
    public interface Columns extends BaseColumns {
        String RESOURCE_ID = "identifier";

        String NAME = "name";

        String TARGET_NAME = "program_target_title";

        String LEVEL_NAME = "program_level_title";

        String DESCRIPTION = "information";

        String DURATION = "duration";

        String IS_FAVORITE = "favourite";

        String IS_PURCHASED = "purchased";

        String SCAN_READY = "scan_ready";

        String DOWNLOAD_READY = "download_ready";

        String DOWNLOAD_PROCESSING = "download_processing";

        String DOWNLOAD_PENDING = "download_pending";
    }
}
