/* Stand-in for the JShare SDK (see JShareInterface): what is shared. */
package cn.jiguang.share.android.api;

public class ShareParams {
	String title, text, imageUrl, url;
	int shareType;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}
}
