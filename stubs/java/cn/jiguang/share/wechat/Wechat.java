/* Stand-in for the JShare SDK (see JShareInterface): WeChat friends. */
package cn.jiguang.share.wechat;

public class Wechat {
	public static final String Name = "Wechat";
}
