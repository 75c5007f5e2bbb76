/*
 * Declares one method that yields a market Uri for a Context.
 */
package com.dalveria.PureChat.util;

import android.content.Context;
import android.net.Uri;

public interface Market {
	Uri getMarketURI(Context context);
}
