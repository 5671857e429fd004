/*
 * Passes the program ids from the free_programs integer array resource, with true, to
 * DbProviderHelper.updatePurchased; downgrade does nothing.
 */
package com.soldaria.yogacom.pro.provider;

import com.soldaria.yogacom.pro.provider.migration.Migration;
import com.yoga.pro.google.paid.R;

public class DbScriptVersion3 extends Migration {
    @Override
    public void upgrade() {


        int[] programIds = context.getResources().getIntArray(R.array.free_programs);
        DbProviderHelper.updatePurchased(database, true, programIds);
    }

    @Override
    public void downgrade() {
    }
}
