/*
 * Subclasses ArrayAdapter with both of its list constructors and passes the context, the row
 * layout resource and the optional backing list straight to the platform adapter, adding no
 * behaviour of its own.
 */
package com.dalveria.PureChat.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class ArrayAdapterCompat<T> extends ArrayAdapter<T> {

    public ArrayAdapterCompat(Context context, int resource) {
        super(context, resource);
    }

    public ArrayAdapterCompat(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
