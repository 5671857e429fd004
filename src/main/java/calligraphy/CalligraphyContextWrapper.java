/*
 * Context wrapper that answers the layout inflater service with one lazily built
 * CalligraphyLayoutInflater, made from the base context's inflater, this context and attrId; every
 * other service passes through to the base context.
 */
package calligraphy;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;

public class CalligraphyContextWrapper extends ContextWrapper {

    private LayoutInflater inflater;
    private final int attrId;

    public CalligraphyContextWrapper(final Context base, final int attrId) {
        super(base);
        this.attrId = attrId;
    }

    @Override
    public Object getSystemService(final String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                // The base context is used because LayoutInflater.from(this) would call this
                // method again while inflater is still null.
                inflater = new CalligraphyLayoutInflater(LayoutInflater.from(getBaseContext()), this, attrId);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }
}
