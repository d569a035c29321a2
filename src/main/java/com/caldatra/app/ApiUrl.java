/*
 * Builds every backend address from one host. Service addresses are the host plus a query that
 * names the service; page addresses are paths under the host.
 */
package com.caldatra.app;

/**
 * Addresses of the backend API; each screen appends its token with "&".
 */
public class ApiUrl {
	/**
	 * Changing this value moves every service address, both page addresses, and the base URL that
	 * NewsDetailsActivity renders article content against.
	 */
	public static final String host = "http://api.app.example";
	/**
	 * Each service constant below is this prefix plus a service name, so the result already holds
	 * a query and callers add parameters with "&" rather than "?".
	 */
	public static final String api = host + "?service=";

	public static final String sendMsg = api + "Sms.Send";
	public static final String memberLogin = api + "Member.Login";
	public static final String registe = api + "Member.Register";
	public static final String forgetPassword = api + "Member.ForgetPassword";
	public static final String memberInfo = api + "Member.Info";
	public static final String modifyNickName = api + "Member.ModifyNickName";
	public static final String modifyHead = api + "Member.ModifyHead";
	public static final String bangdingAlipay = api + "Member.BindAlipay";
	public static final String bangdingMaster = api + "Member.BindMaster";
	public static final String rankList = api + "Member.Rank";
	public static final String recordList = api + "Member.Record";
	public static final String withdraw = api + "Member.Withdraw";
	public static final String newsList = api + "News.List";
	public static final String newsDetails = api + "News.Details";

	/** 用户协议页面 */
	public static final String xieyiUrl = host + "/xieyi.html";
	/** 邀请链接，后面直接跟会员编号 */
	public static final String shareUrl = host + "/invite.html?number=";
}
