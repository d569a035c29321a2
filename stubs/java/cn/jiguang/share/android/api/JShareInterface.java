/*
 * Stand-in for the JShare SDK, which no registry serves and which shares through WeChat: share
 * logs the platform and the link and reports completion to the listener.
 */
package cn.jiguang.share.android.api;

import android.util.Log;

import java.util.HashMap;

public class JShareInterface {

	public static void share(String name, ShareParams params, PlatActionListener listener) {
		Log.i("JShare", "share to " + name + ": " + params.url);
		listener.onComplete(new Platform(), Platform.ACTION_SHARE, new HashMap<String, Object>());
	}
}
