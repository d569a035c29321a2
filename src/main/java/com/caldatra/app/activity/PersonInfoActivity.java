/*
 * Shows the signed-in member's profile and lets the user change the nickname, Alipay account,
 * master number and head image. On creation it posts a member-info request and fills the text
 * views from the reply's "data" object when "ret" is 200. Text edits open ModifyInfoActivity with
 * request code 0 and a "type" extra, and the result code that comes back picks which view
 * onActivityResult updates. A new head image comes from the camera (1001) or the gallery (1002)
 * and goes through the system crop screen (1003). The cropped bitmap is then shown and uploaded as
 * Base64 JPEG text, with tempUri carrying the image location between these steps.
 */
package com.caldatra.app.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.caldatra.app.ApiUrl;
import com.caldatra.app.AppManager;
import com.caldatra.app.Auth;
import com.caldatra.app.R;
import com.caldatra.app.SingleVolleyRequestQueue;
import com.caldatra.app.util.CustomRequest;
import com.caldatra.app.widget.SelectPicPopupWindow;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoActivity extends BaseActivity implements
		OnClickListener {
	private View backView;
	private View headView;
	private View nickView;
	private View alipayView;
	private View masterView;
	private View modifyView;
	private ImageView headImg;
	private TextView phoneTextView;
	private TextView nickTextView;
	private TextView numberTextView;
	private TextView masterNumberTextView;
	private TextView alipayAccountTextView;
	/**
	 * Holds the camera output file set before capture, and later the URI handed to cutImage. It is
	 * static, so every instance of this activity shares it.
	 */
	private static Uri tempUri;
	private SelectPicPopupWindow picWindow;
	/**
	 * Last cropped head image, set in setImageToView just before it is uploaded.
	 */
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_info);
		AppManager.getAppManager().addActivity(this);
		// Views must be bound before getMemberInfo, because its reply handler writes straight into
		// these fields.
		initView();
		getMemberInfo();
	}

	public void initView() {
		backView = findViewById(R.id.back_view);
		headView = findViewById(R.id.head_view);
		nickView = findViewById(R.id.nick_view);
		alipayView = findViewById(R.id.alipay_view);
		masterView = findViewById(R.id.maseter_view);
		modifyView = findViewById(R.id.modifypwd_view);
		headImg = (ImageView) findViewById(R.id.head);
		phoneTextView = (TextView) findViewById(R.id.phone);
		nickTextView = (TextView) findViewById(R.id.nickname);
		numberTextView = (TextView) findViewById(R.id.number);
		masterNumberTextView = (TextView) findViewById(R.id.master_number);
		alipayAccountTextView = (TextView) findViewById(R.id.alipay_account);
		headView.setOnClickListener(this);
		backView.setOnClickListener(this);
		nickView.setOnClickListener(this);
		alipayView.setOnClickListener(this);
		masterView.setOnClickListener(this);
		modifyView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			finish();
			break;
		// Request code 0 is shared by all three edit screens; onActivityResult tells them apart
		// only by result code.
		case R.id.alipay_view:
			Intent intent = new Intent(PersonInfoActivity.this,
					ModifyInfoActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("flag", "2");
			intent.putExtra("phone", phoneTextView.getText().toString());
			// The Alipay user kept in the view's tag is sent only when an account is shown.
			// getMemberInfo and onActivityResult set that tag together with the text.
			if (!TextUtils.isEmpty(alipayAccountTextView.getText())) {
				intent.putExtra("alipayuser", alipayAccountTextView.getTag().toString());
				intent.putExtra("alipayaccount", alipayAccountTextView.getText()
										.toString());
			}
			startActivityForResult(intent, 0);
			break;
		case R.id.maseter_view:
			Intent intent1 = new Intent(PersonInfoActivity.this,
					ModifyInfoActivity.class);
			intent1.putExtra("type", 3);
			if (!TextUtils.isEmpty(masterNumberTextView.getText())) {
				intent1.putExtra("masterid", masterNumberTextView.getText()
						.toString());
			}
			startActivityForResult(intent1, 0);
			break;
		case R.id.head_view:
			picWindow = new SelectPicPopupWindow(PersonInfoActivity.this,
					itemsOnClick);
			// The password row serves only as the anchor view whose window showAtLocation needs;
			// the popup itself sits at the bottom centre of the screen.
			picWindow.showAtLocation(
					findViewById(R.id.modifypwd_view),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.nick_view:
			Intent intent2 = new Intent(PersonInfoActivity.this,
					ModifyInfoActivity.class);
			intent2.putExtra("type", 1);
			intent2.putExtra("nickname", nickTextView.getText().toString());
			startActivityForResult(intent2, 0);
			break;
		case R.id.modifypwd_view:
			Intent intent3 = new Intent(PersonInfoActivity.this,
					ForgetPasswordActivity.class);
			// Password change is started without a request code, so no result comes back here.
			startActivity(intent3);
			break;
		}
	}

	/**
	 * Handles the picture popup's buttons: the popup is dismissed on any click, then camera
	 * capture or gallery pick starts.
	 */
	private OnClickListener itemsOnClick = new OnClickListener() {

		public void onClick(View v) {
			picWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the photo to head1.jpg in external storage. tempUri remembers
				// that file because the 1001 branch of onActivityResult crops tempUri and never
				// reads the result intent.
				tempUri = Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), "head1.jpg"));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
				startActivityForResult(intent, 1001);
				break;
			case R.id.btn_pick_photo:
				Intent intent1 = new Intent(
						Intent.ACTION_PICK, null);
				intent1.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent1, 1002);
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// With request 0, result codes 1, 2 and 3 update the nickname, the Alipay account with its
		// user tag, and the master number. Any other result code changes nothing.
		if (requestCode == 0 && resultCode == 1) {
			Bundle m = data.getExtras();
			nickTextView.setText(m.getString("result"));
		}

		if (requestCode == 0 && resultCode == 2) {
			Bundle m = data.getExtras();
			alipayAccountTextView.setText(m.getString("result"));
			alipayAccountTextView.setTag(m.getString("alipayuser"));
		}

		if (requestCode == 0 && resultCode == 3) {
			Bundle m = data.getExtras();
			masterNumberTextView.setText(m.getString("result"));
		}
		// A camera result is cropped only on RESULT_OK, so a cancelled capture leaves the image
		// alone. A gallery result returns early on null data, and a crop result is used only with
		// non-null data.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			cutImage(tempUri);
		}
		if (requestCode == 1002) {
			if (data == null) {
				return;
			}
			cutImage(data.getData());
		}

		if (requestCode == 1003) {
			if (data != null) {
				setImageToView(data);
			}
		}
	}

	/**
	 * Starts the system crop action for a square 1:1 crop scaled to 150 by 150 pixels.
	 * "return-data" asks for the bitmap inside the result extras, which setImageToView reads from
	 * "data". A null uri is logged and ignored, and a device with no crop handler gets a short
	 * toast instead of an exception.
	 */
	protected void cutImage(Uri uri) {
		if (uri == null) {
			Log.i("imgcrop", "The uri is not exist.");
			return;
		}
		// Replaces any earlier camera URI with the one now being cropped.
		tempUri = uri;
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// 裁剪宽高比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		try {
			startActivityForResult(intent, 1003);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), "无法裁剪图片", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only a non-null "data" parcelable is shown and uploaded; a missing bundle or bitmap leaves
	 * the current image untouched.
	 */
	protected void setImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			if (extras.getParcelable("data") != null) {
				mBitmap = extras.getParcelable("data");
				headImg.setImageBitmap(mBitmap);
				String bitMapStr = Bitmap2StrByBase64(mBitmap);
				modifyHead(bitMapStr);
			}
		}
	}

	/**
	 * Compresses at JPEG quality 40 to keep the upload small, then encodes with Base64.DEFAULT,
	 * which breaks the text into lines.
	 */
	public String Bitmap2StrByBase64(Bitmap bit) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bit.compress(Bitmap.CompressFormat.JPEG, 40, bos);
		byte[] bytes = bos.toByteArray();
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	/**
	 * Posts the Base64 image as the "img" field, with the user token appended to the URL after
	 * "&". A ret of 200 shows a success toast and any other ret shows the server's "msg". A
	 * malformed reply only prints a stack trace, and a network error is only logged.
	 */
	public void modifyHead(String headBitMap) {
		String token = Auth.getUToken(getApplicationContext());
		String url = ApiUrl.modifyHead + "&utoken=" + token;
		Map<String, String> map = new HashMap<String, String>();
		map.put("img", headBitMap);
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST, url,
				map, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 200) {
								Toast.makeText(getApplicationContext(),
										"修改头像成功", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(),
										(response.getString("msg")),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("JsonObjectRequest", String.valueOf(error.getMessage()));
					}
				});

		SingleVolleyRequestQueue.getInstance(getApplicationContext())
				.addToRequestQueue(jsonObjectRequest);
	}

	/**
	 * Fetches the profile with no POST body. getString throws JSONException when a key is missing,
	 * so the fields after that key stay unfilled. "alipayuser" is read with optString, which gives
	 * an empty string when the key is absent.
	 */
	public void getMemberInfo() {
		String utoken = Auth.getUToken(getApplicationContext()
				.getApplicationContext());
		String url = ApiUrl.memberInfo + "&utoken=" + utoken;
		CustomRequest jsonObjectRequest = new CustomRequest(Method.POST, url,
				null, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ret") == 200) {
								JSONObject obj = response
										.getJSONObject("data");
								nickTextView
										.setText(obj.getString("nickname"));
								numberTextView
										.setText(obj.getString("number"));
								phoneTextView.setText(obj.getString("phone"));
								masterNumberTextView.setText(obj
										.getString("masterid"));
								alipayAccountTextView.setText(obj
										.getString("alipayaccount"));
								alipayAccountTextView.setTag(obj.optString("alipayuser"));
								// The head image is loaded only for a non-empty URL; otherwise the
								// image from the layout stays.
								if (obj.getString("headimg") != null
										&& !obj.getString("headimg").equals("")) {
									ImageLoader.getInstance().displayImage(
											obj.getString("headimg"), headImg);
								}
							} else {
								Toast.makeText(getApplicationContext(),
										(response.getString("msg")),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("JsonObjectRequest", String.valueOf(error.getMessage()));
					}
				});

		SingleVolleyRequestQueue.getInstance(getApplicationContext())
				.addToRequestQueue(jsonObjectRequest);
	}

}
