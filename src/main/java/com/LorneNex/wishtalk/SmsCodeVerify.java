package com.LorneNex.wishtalk;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import java.net.URLEncoder;

/**
 * The SMS code step of sign-up. NewUserSignup and NewUserReg start it with the new account
 * ("username", "password", "smsverify_userid") and the provider's sign-up answer
 * ("smsverify_answer"); the code typed here, or filled in by MySMSBroadcastReceiver, goes to the
 * second new-user URI ([USERNAME], [PASSWORD], [USERID], [CODE]). A successful answer saves the
 * account, which may carry its own sip_username/sip_password, and hands the answer to
 * Settings.pendingMessage, as sign-up does without this step.
 * With "scv_action" = "ipkom_getpin" (Settings, IPKOM builds, while ipkom_authstate is below 0) it
 * takes the phone number and the PIN that reached it by SMS into ipkom_phone and ipkom_pin, and
 * ipkom_authstate turns 1.
 */
public class SmsCodeVerify extends MyBaseActivity
{
	public static SmsCodeVerify current = null;
	public EditText smsCodeField = null;
	private EditText phoneField = null;
	private TextView infoView = null;
	private String action = "";
	private String username = "";
	private String password = "";
	private String userId = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			CommonGui.getInstance().setCurrentTheme(this, "");
			setContentView(R.layout.sms_code_verify);
			CommonGui.setActivityScreenOrientation(this);
			current = this;
			smsCodeField = (EditText) findViewById(R.id.smsverify_code);
			phoneField = (EditText) findViewById(R.id.smsverify_phone);
			infoView = (TextView) findViewById(R.id.smsverify_info);
			Bundle extras = getIntent().getExtras();
			String answer = "";
			if (extras != null)
			{
				action = notNull(extras.getString("scv_action"));
				username = notNull(extras.getString("username"));
				password = notNull(extras.getString("password"));
				userId = notNull(extras.getString("smsverify_userid"));
				answer = notNull(extras.getString("smsverify_answer"));
			}
			if (action.equals("ipkom_getpin"))
			{
				findViewById(R.id.smsverify_phone_layout).setVisibility(View.VISIBLE);
				phoneField.setText(CommonGui.getInstance().getParameter("ipkom_phone"));
				infoView.setText(R.string.smsverify_phone_info);
			}
			else
			{
				String msg = answerMessage(answer);
				if (msg.length() > 0) infoView.setText(msg);
			}
			// MySMSBroadcastReceiver fills smsCodeField while this is set
			PhoneService.smsListening = true;
			((Button) findViewById(R.id.smsverify_ok)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					CommonGui.getInstance().log(5, "EVENT, smscodeverify ok onclick");
					verify();
				}
			});
			((Button) findViewById(R.id.smsverify_cancel)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					finish();
				}
			});
			// Play services' SMS Retriever hands the provider's code SMS to MySMSBroadcastReceiver
			SmsRetriever.getClient(this).startSmsRetriever();
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "smscodeverify onCreate", e);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (current == this) current = null;
		PhoneService.smsListening = false;
	}

	private static String notNull(String s)
	{
		return s == null ? "" : s;
	}

	// the text after message: or msg: in the answer, "" when it has none
	private static String answerMessage(String answer)
	{
		String msg = CommonGui.getJsonParamValue(answer, "message:");
		if (msg.length() <= 0) msg = CommonGui.getJsonParamValue(answer, "msg:");
		return msg;
	}

	private void verify()
	{
		try
		{
			final String code = smsCodeField.getText().toString().trim();
			final String phone = phoneField.getText().toString().trim();
			if (code.length() <= 0 || (action.equals("ipkom_getpin") && phone.length() <= 0))
			{
				showToast(getResources().getString(R.string.smsverify_enter_code));
				return;
			}
			if (action.equals("ipkom_getpin"))
			{
				save("ipkom_phone", phone);
				save("ipkom_pin", code);
				save("ipkom_authstate", "1");
				finish();
				return;
			}
			String url = NewUserSignup.getSecondNewUserUri();
			if (url.indexOf("*") == 0) url = url.substring(1);
			final String request = url.replace("[USERNAME]", URLEncoder.encode(username, "UTF-8")).replace("[PASSWORD]", URLEncoder.encode(password, "UTF-8"))
					.replace("[USERID]", URLEncoder.encode(userId, "UTF-8")).replace("[CODE]", URLEncoder.encode(code, "UTF-8"));
			new Thread("SmsCodeVerify")
			{
				@Override
				public void run()
				{
					final String answer = CommonGui.httpRequest(new String[] {request, "", "", "", "smscodeverify"});
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							onAnswer(answer);
						}
					});
				}
			}.start();
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "smscodeverify Verify", e);
		}
	}

	private void onAnswer(String answer)
	{
		try
		{
			CommonGui.getInstance().log(3, "EVENT, smscodeverify answer received, length: " + answer.length());
			String msg = answerMessage(answer);
			boolean failed = answer.trim().length() <= 0 || answer.indexOf("HttpRequest exception") >= 0 || answer.toLowerCase().indexOf("error") >= 0 || answer.toLowerCase().indexOf("failed") >= 0;
			if (failed)
			{
				showToast(msg.length() > 0 ? msg : getResources().getString(R.string.smsverify_failed));
				return;
			}
			String user = CommonGui.getJsonParamValue(answer, "sip_username");
			String pass = CommonGui.getJsonParamValue(answer, "sip_password");
			save("sipusername", user.length() > 0 ? user : username);
			save("password", pass.length() > 0 ? pass : password);
			if (userId.length() > 0) save("userid", userId);
			synchronized (Settings.pendingMessage)
			{
				Settings.pendingMessage = answer;
			}
			if (msg.length() > 0) showToast(msg);
			finish();
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "smscodeverify onAnswer", e);
		}
	}

	// into the settings and into the working copy of an open Settings screen
	private static void save(String name, String value)
	{
		CommonGui.saveParameter(name, value);
		if (Settings.instance != null) Settings.setParameter(name, value);
	}

	private void showToast(String text)
	{
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
