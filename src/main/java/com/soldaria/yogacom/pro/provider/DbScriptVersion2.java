/*
 * Adds a purchased column to program, set to 0 on every existing row; downgrade leaves the schema
 * unchanged.
 */
package com.soldaria.yogacom.pro.provider;

import com.soldaria.yogacom.pro.provider.migration.Migration;

public class DbScriptVersion2 extends Migration {
    @Override
    public void upgrade() {
        execSql("ALTER TABLE program ADD COLUMN purchased INTEGER DEFAULT 0");
    }

    @Override
    public void downgrade() {
    }
}
