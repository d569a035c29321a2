/* Stand-in for the JShare SDK (see JShareInterface): a platform shared to. */
package cn.jiguang.share.android.api;

public class Platform {
	public static final int ACTION_SHARE = 9;
	public static final int SHARE_WEBPAGE = 3;
}
