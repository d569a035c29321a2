/* Stand-in for the JShare SDK (see JShareInterface): WeChat Moments. */
package cn.jiguang.share.wechat;

public class WechatMoments {
	public static final String Name = "WechatMoments";
}
