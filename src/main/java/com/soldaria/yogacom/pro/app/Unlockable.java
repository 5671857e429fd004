/*
 * A single query for whether the implementing object is unlocked.
 */
package com.soldaria.yogacom.pro.app;

public interface Unlockable {
    boolean isUnlocked();
}
