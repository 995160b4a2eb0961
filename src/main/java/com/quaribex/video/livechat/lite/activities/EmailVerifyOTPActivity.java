/*
 * Verifies a user's email with a one-time code and then logs the user in. On creation it gathers
 * the device id, the model and the SDK codename, then asks the server to send a code to the email
 * passed in the intent. The id in that reply is kept in otpId, and both the resend call and the
 * login call send it back. The submit button is enabled only while the pin field holds six
 * characters, and submitting posts every login parameter through Volley. A background task maps
 * the JSON reply to a LoginBean and saves it, and the reply's redirect value picks the next
 * screen.
 */
package com.quaribex.video.livechat.lite.activities;

import static app.ui.CallNavigator.encodeQueryValue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import config.AppConstants;

import app.network.ApiClientFactory;
import app.ui.CallNavigator;
import app.ui.Logger;
import app.ui.UserUtils;

import discover.OtpEncoder;
import com.alimuzaffar.lib.pin.PinEntryEditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.model.loginData.LoginBean;
import com.quaribex.video.livechat.lite.model.resentOtp.ResendOtpValue;
import com.quaribex.video.livechat.lite.model.verifyOtp.VerifyOtpValue;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailVerifyOTPActivity extends BaseActivity {

	private TextView emailText;
	private PinEntryEditText otpEditText;
	private TextView resendButton;
	private TextView submitButton;
	private ProgressBar progressBar;
	private String email;
	/**
	 * Id of the code the server last sent, set by fetchOtp. It stays null until a fetch reply
	 * carries an id, and login and resend send it back unchanged.
	 */
	private String otpId;
	private RequestQueue requestQueue;

	private static Activity activeInstance;
	public String deviceId;
	/**
	 * Codename followed by the release of the running SDK, e.g. "TIRAMISU13" on level 33. It is
	 * sent as the os parameter.
	 */
	private StringBuilder versionInfo;
	private String deviceModel;
	private ProgressDialog loginDialog;
	private ProgressDialog fetchDialog;
	private String guestToken;
	private LoginBean loginBean;
	private String userToken;
	private String otpMessage;
	public OtpEncoder otpEncoder = new OtpEncoder();
	private String otpText;
	private String otpHash;

	private final String logTag = "COMET_LOGIN";
	private String loginJson;


	/**
	 * Shows the reply's message as a toast, then hands the same JSON text to LoginTask. A reply
	 * without a message only skips the toast; the login still goes ahead.
	 */
	private void handleLoginResponse(JSONObject response) {
		try {
			JSONObject jsonObj = new JSONObject(String.valueOf(response));
			Toast.makeText(this, jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
	}

	private void showNetworkError(VolleyError error) {
		try {
			if (loginDialog != null) {
				loginDialog.dismiss();
			}
			// A Volley error without a message prints as its class name, so these string tests
			// send timeouts and server errors to the server text and lost connections to the
			// internet text. Any other error only closes the dialog.
			if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
				Toast.makeText(this, getString(R.string.server), Toast.LENGTH_LONG).show();
			} else if (error.toString().contains("com.android.volley.NoConnectionError")) {
				Toast.makeText(this, getString(R.string.internet), Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {

		}

	}

	private void onSubmitClicked(View v) {
		// When offline, only a toast is shown, so no dialog is ever opened for a request that
		// cannot be sent.
		if (!isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
		} else {
			sendLoginRequest(AppConstants.LOGIN_URL);
		}
	}

	private void onResendClicked(View v) {
		if (!isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
		} else {
			// Each resendOtp callback hides the spinner again, whether the call succeeds or fails.
			progressBar.setVisibility(View.VISIBLE);
			resendOtp();
		}
	}

	/**
	 * Posts the login with the entered code. The body is null, so every login parameter travels in
	 * the query string.
	 */
	private void sendLoginRequest(String loginUrl) {
		try {
			loginDialog = new ProgressDialog(EmailVerifyOTPActivity.this);
			loginDialog.setCanceledOnTouchOutside(false);
			loginDialog.setMessage("Logging...");
			loginDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

		String gaid = CHPreferenceManager.getSharedInstance().getString("gaid");
		// Every variable value goes through encodeQueryValue. platform, user_type, is_guest and
		// source are fixed, and uid is always sent empty.
		String url = loginUrl + "?device_id=" + encodeQueryValue(this.deviceId) + "&os=" + encodeQueryValue(this.versionInfo) + "&model=" + encodeQueryValue(this.deviceModel) + "&platform=8&" + "inp_otp=" + encodeQueryValue(otpEditText.getText().toString().trim()) + "&otp_id=" + encodeQueryValue(this.otpId) + "&user_type=0&email=" + encodeQueryValue(this.email) + "&guest_token=" + encodeQueryValue(this.guestToken) + "&gaid=" + encodeQueryValue(gaid) + "&ip=" + encodeQueryValue(CallNavigator.getIpAddress(this)) + "&is_guest=0&source=email&uid=";
		// Removes any space still left in the assembled URL.
		url = url.replaceAll(" ", "");
		com.android.volley.toolbox.JsonObjectRequest loginRequest = new com.android.volley.toolbox.JsonObjectRequest(
				Request.Method.POST,
				url,
				null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						handleLoginResponse(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showNetworkError(error);
					}
				}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json; charset=utf-8");
				headers.put("appversion", "5");
				headers.put("platform", "8");
				return headers;
			}
		};
		// The timeout comes from AppConstants. With a retry count of -1, Volley makes no further
		// attempt after the first failure, so the backoff multiplier never comes into play.
		loginRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
				AppConstants.DEFAULT_RETRY_TIMEOUT,
				-1,
				1));
		// The tag lets onDestroy cancel this request with cancelAll(this), so its listeners are
		// not called once the screen is gone.
		loginRequest.setTag(EmailVerifyOTPActivity.this);
		requestQueue.add(loginRequest);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_verify_otp);

		// Each instance of this screen has its own queue, and onDestroy stops it.
		requestQueue = Volley.newRequestQueue(this);
		activeInstance = EmailVerifyOTPActivity.this;
		bindViews();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// email stays null when the intent has no extras; the email field is then hidden
			// further down.
			email = extras.getString("email");
		}

		try {
			guestToken = CHPreferenceManager.getInstance().getGuestToken();
		} catch (Exception e) {
			e.printStackTrace();

		}

		try
		{
			deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		try {

			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			this.deviceModel = manufacturer + model;
			// Capitalises the first letter of the joined name, e.g. "samsung" + "SM-G991B" gives
			// "SamsungSM-G991B".
			this.deviceModel = deviceModel.substring(0, 1).toUpperCase() + this.deviceModel.substring(1);
			this.versionInfo = new StringBuilder();
			// Looks up the VERSION_CODES name of the running SDK level
			Field[] fields = Build.VERSION_CODES.class.getFields();
			for (Field field : fields) {
				String fieldName = field.getName();
				int fieldValue = -1;
				try {
					// VERSION_CODES fields are static, so the object argument is ignored. A field
					// that cannot be read as an int leaves -1, which never matches an SDK level.
					fieldValue = field.getInt(new Object());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Only the codename whose value equals the running level is appended. For example,
				// on level 33 this appends "TIRAMISU" and then "13".
				if (fieldValue == Build.VERSION.SDK_INT) {
					this.versionInfo.append(fieldName);
					this.versionInfo.append(Build.VERSION.RELEASE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		try {
			// The spinner stays hidden because fetchDialog shows the progress while the code is
			// requested.
			progressBar.setVisibility(View.GONE);
			fetchOtp();
		} catch (Exception e) {
			e.printStackTrace();

		}

		try {
			// Only a non-empty email is shown, and it is also stored under "email" in preferences.
			if (email == null || email.equals("")) {
				emailText.setVisibility(View.GONE);
			} else {
				emailText.setText(email);
				CHPreferenceManager.getInstance().putString("email",email);

			}
		} catch (Exception e) {
			e.printStackTrace();

		}


		// All three callbacks refresh otpText and otpHash from the field, so both always match the
		// current entry after each edit.
		otpEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				otpText = otpEditText.getText().toString();
				otpHash = otpEncoder.encode(otpText);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				otpText = otpEditText.getText().toString();
				otpHash = otpEncoder.encode(otpText);
			}

			@Override
			public void afterTextChanged(Editable s) {
				otpText = otpEditText.getText().toString();
				otpHash = otpEncoder.encode(otpText);
				try {
					// Six characters enable and highlight submit. Any other length disables it and
					// greys it out, e.g. five digits after a delete.
					if (s.length() == 6) {
						submitButton.setEnabled(true);
						submitButton.setClickable(true);
						submitButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
						submitButton.setBackground(getResources().getDrawable(R.drawable.btn_border_round_box));

					} else {
						submitButton.setEnabled(false);
						submitButton.setClickable(false);
						submitButton.setTextColor(getResources().getColor(R.color.stmt_grey));

						submitButton.setBackground(getResources().getDrawable(R.drawable.outline_roundcorner_box));

					}
				} catch (Exception e) {
					// If styling throws, submit is left enabled so the user can still send the
					// code.
					submitButton.setEnabled(true);
					submitButton.setClickable(true);
					submitButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
					submitButton.setBackground(getResources().getDrawable(R.drawable.btn_border_round_box));

					e.printStackTrace();
				}
			}
		});

		bindClickListeners();
	}

	/**
	 * Shows a blocking dialog and asks the API to send a code to email. The callback closes the
	 * dialog, and it fills otpId when the reply carries an id.
	 */
	public void fetchOtp() {
		try {
			fetchDialog = new ProgressDialog(EmailVerifyOTPActivity.this);
			fetchDialog.setCanceledOnTouchOutside(false);
			fetchDialog.setMessage("Fetching OTP...");
			fetchDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Call<VerifyOtpValue> call = ApiClientFactory.buildApiService().verifyOtp(email);
		call.enqueue(new Callback<VerifyOtpValue>() {
			@Override
			public void onResponse(Call<VerifyOtpValue> call, retrofit2.Response<VerifyOtpValue> response) {

				// A missing body counts as an error unless the code is 400, whose text comes in
				// the error body. So in the else branch, a code other than 400 means a body is
				// present.
				if (response.body() == null && response.code() != 400) {
					Logger.log("Error!");
					fetchDialog.dismiss();

				} else {
					otpMessage = response.body() != null ? response.body().getMessage() : null;
					if (response.code() == 400) {
						try {
							progressBar.setVisibility(View.GONE);
							fetchDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Shows the raw text of the 400 error body, or an empty toast when there
						// is none.
						Toast.makeText(EmailVerifyOTPActivity.this, errorText(response), Toast.LENGTH_SHORT).show();
						response.errorBody().toString();
					} else {
						try {
							progressBar.setVisibility(View.GONE);
							fetchDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}

						VerifyOtpValue otpValue = response.body();
						// Only a non-empty id is kept. Otherwise otpId keeps its old value and the
						// failure is only logged.
						if (otpValue.getId() != null && !TextUtils.isEmpty(otpValue.getId().toString())) {
							otpId = String.valueOf(otpValue.getId());
							Toast.makeText(EmailVerifyOTPActivity.this, otpValue.getMessage(), Toast.LENGTH_SHORT).show();
						} else {
							Logger.log("ERR_OTP_ID: Please try again!");
						}

						try {
							progressBar.setVisibility(View.GONE);
							fetchDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
			@Override
			public void onFailure(Call<VerifyOtpValue> call, Throwable t) {
				// A transport failure, such as no response at all, closes the dialog and shows the
				// server text.
				fetchDialog.dismiss();
				Toast.makeText(EmailVerifyOTPActivity.this, getString(R.string.server), Toast.LENGTH_LONG).show();

			}
		});
	}

	private void bindViews() {
		emailText = findViewById(R.id.email_id_reg);
		otpEditText = findViewById(R.id.otp_edit);
		resendButton = findViewById(R.id.btn_resend);
		submitButton = findViewById(R.id.btn_submit);
		progressBar = findViewById(R.id.progress);
	}

	private void resendOtp() {
		// Sends back the otpId from the last fetch. The reply is only logged, and otpId is left
		// unchanged.
		Call<ResendOtpValue> call = ApiClientFactory.buildApiService().resendOtp(otpId);
		call.enqueue(new Callback<ResendOtpValue>() {
			@Override
			public void onResponse(Call<ResendOtpValue> call, retrofit2.Response<ResendOtpValue> res) {
				if (res.code() == 400) {
					progressBar.setVisibility(View.GONE);
					res.errorBody().toString();
				} else {
					progressBar.setVisibility(View.GONE);
					if (res.body() != null && res.body().getMessage() != null) {
						Logger.log(res.body().getMessage());
					}
				}
			}
			@Override
			public void onFailure(Call<ResendOtpValue> call, Throwable t) {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	private void bindClickListeners() {
		submitButton.setOnClickListener(this::onSubmitClicked);
		resendButton.setOnClickListener(this::onResendClicked);
	}

	/**
	 * Maps the login reply off the main thread, then saves the login and opens the next screen on
	 * the main thread. It writes the outer activity's loginJson and loginBean fields.
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoginTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			loginJson = args[0];
			ObjectMapper mapper = new ObjectMapper();
			JsonFactory jsonFactory = new JsonFactory();
			try {
				mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
				JsonParser jsonParser = jsonFactory.createJsonParser(loginJson);
				// Unknown properties are ignored, so extra fields in the reply do not stop the
				// mapping. On any parse error, loginBean keeps its previous value.
				mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				loginBean = mapper.readValue(jsonParser, LoginBean.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The raw JSON is passed on to onPostExecute unchanged.
			return loginJson;
		}

		@Override
		protected void onPostExecute(String s) {
			if (loginDialog != null) {
				loginDialog.dismiss();
			}
			if (loginBean != null) {
				userToken = loginBean.getToken();
				// An empty token ends the flow here: nothing is saved and the user stays on this
				// screen.
				if (TextUtils.isEmpty(userToken)) {
					Logger.log("ERR_TOKEN: Please try again!");
					return;
				} else {
					UserUtils.INSTANCE.saveLoginData(loginBean);
				}
			}

			routeByRedirect();

			super.onPostExecute(s);
		}

		private void openHomeScreen() {
			Intent intent = new Intent(EmailVerifyOTPActivity.this, MainActivityTabs.class);
			intent.putExtra("redirect", loginBean.getRedirect());
			startActivity(intent);
			finish();
		}

		private void openEditPersonalInfo() {
			Intent intent = new Intent(EmailVerifyOTPActivity.this, EditPersonalInfo.class);
			intent.putExtra("user_token", userToken);
			startActivity(intent);
			finish();
		}

		/**
		 * "Host" and "Home" in any case open the tabs screen, and "Info" opens the personal-info
		 * editor with the token. Any other value, or null, leaves this screen open. Both targets
		 * finish this activity, so Back does not return to it.
		 */
		private void routeByRedirect() {
			try {
				if (loginBean.getRedirect() != null) {
					if (loginBean.getRedirect().equalsIgnoreCase("Host") || loginBean.getRedirect().equalsIgnoreCase("Home")) {
						openHomeScreen();
					} else if (loginBean.getRedirect().equalsIgnoreCase("Info")) {
						openEditPersonalInfo();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels every request tagged with this activity before stopping the queue.
		requestQueue.cancelAll(this);
		requestQueue.stop();
	}

	/** The text of an error reply's body ("" when there is none). */
	private static String errorText(retrofit2.Response<?> response) {
		try {
			// string() reads the body to its end, and a read failure gives "".
			return response.errorBody() == null ? "" : response.errorBody().string();
		} catch (java.io.IOException e) {
			return "";
		}
	}
}
