// Stand-in for Splunk Mint, the crash-reporting service, which no registry serves: it reports nothing.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i("Mint", "crash reporting stand-in: no session started");
	}
}
