/*
 * A LayoutInflater that routes inflation through a CalligraphyFactory built from attrId, and keeps
 * that routing in every clone made for another context.
 */
package calligraphy;

import android.content.Context;
import android.view.LayoutInflater;

class CalligraphyLayoutInflater extends LayoutInflater {

    /**
     * Passed into each clone, so every CalligraphyFactory in the chain uses the same attribute id.
     */
    private final int attrId;

    CalligraphyLayoutInflater(final LayoutInflater original, final Context newContext, final int attrId) {
        super(original, newContext);
        this.attrId = attrId;
        // A clone inherits its original's factory, which already routes through CalligraphyFactory.
        if (!(getFactory() instanceof CalligraphyFactory)) {
            setFactory(new CalligraphyFactory(getFactory(), attrId));
        }
    }

    @Override
    public LayoutInflater cloneInContext(final Context newContext) {
        // This inflater becomes the clone's original.
        return new CalligraphyLayoutInflater(this, newContext, attrId);
    }
}
