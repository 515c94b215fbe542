/*
 * Runs the new-account sign-up screen. onCreate decides which form rows to show: either fixed
 * layout rows picked from tokens in the registration URI template, or rows built at run time from
 * a field list fetched over HTTP. The create button either fills the template's placeholders and
 * sends it on a CreateUserThread, or joins the dynamic field values into
 * PhoneCore.newUserDynamicUri and queues that through CommonGui; queued answers return through
 * handleHttpResponse, keyed by an action string. CreateUserThread posts its body to the static
 * responseHandler, which judges success from configured marker strings, saves extracted
 * credentials and may open SMS verification or finish. The static instance field links that
 * handler to the live screen, so it is set in onCreate and cleared in onDestroy.
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state is public or static so that the nested CreateUserThread, the static responseHandler
 * and the dialog listeners can all reach the same form.
 */
public class NewUserSignup extends MyBaseActivity
{

	/**
	 * Input boxes of the fixed form, found by id in onCreate; the create button reads them only
	 * when no dynamic fields URI is configured.
	 */
	public EditText usernameEdit = null;
	public EditText passwordEdit = null;
	public EditText emailEdit = null;
	public EditText fullNameEdit = null;
	public EditText firstNameEdit = null;
	public EditText lastNameEdit = null;
	public EditText phoneNumberEdit = null;
	public EditText addressEdit = null;
	public EditText countryEdit = null;
	public EditText birthdayEdit = null;
	public EditText genderEdit = null;

	public EditText extraEdit = null;

	public EditText forgotPasswordQuestionEdit = null;
	public EditText forgotPasswordAnswerEdit = null;

	/**
	 * Each fixed field has a label row and an input row that onCreate makes VISIBLE together; the
	 * create handler validates a field only when its input row is visible.
	 */
	public LinearLayout usernameLabelLayout = null;
	public LinearLayout usernameLayout = null;
	public LinearLayout passwordLabelLayout = null;
	public LinearLayout passwordLayout = null;

	public LinearLayout passwordVerifyLabelLayout = null;
	public LinearLayout verifyPasswordLayout = null;

	/**
	 * Filled by the newuserdid answer in handleHttpResponse: a single offered number goes into
	 * customDidEdit, a comma-separated list into customDidSpinner, and whichever is visible
	 * overrides the phone number at create time.
	 */
	public LinearLayout customDidLabelLayout = null;
	public EditText customDidEdit = null;

    public Spinner customDidSpinner = null;


    public LinearLayout reservedLayout = null;

	public LinearLayout emailLabelLayout = null;
	public LinearLayout emailLayout = null;
	public LinearLayout fullNameLabelLayout = null;
	public LinearLayout fullNameLayout = null;
	public LinearLayout firstNameLabelLayout = null;
	public LinearLayout firstNameLayout = null;
	public LinearLayout lastNameLabelLayout = null;
	public LinearLayout lastNameLayout = null;
	public LinearLayout phoneNumberLabelLayout = null;
	public LinearLayout phoneNumberLayout = null;
	public LinearLayout addressLabelLayout = null;
	public LinearLayout addressLayout = null;
	public LinearLayout pictureLabelLayout = null;
	public LinearLayout pictureLayout = null;

	public LinearLayout countryLabelLayout = null;
	public LinearLayout countryLayout = null;

	public LinearLayout birthdayLabelLayout = null;
	public LinearLayout birthdayLayout = null;

	public LinearLayout genderLabelLayout = null;
	public LinearLayout genderLayout = null;

	public LinearLayout extraLabelLayout = null;
	public LinearLayout extraLayout = null;

	public LinearLayout forgotPasswordQuestionLabelLayout = null;
	public LinearLayout forgotPasswordQuestionLayout = null;

	public LinearLayout forgotPasswordAnswerLabelLayout = null;
	public LinearLayout forgotPasswordAnswerLayout = null;

	/**
	 * Shown when a CreateUserThread request starts, hidden again by responseHandler on any answer
	 * and by onDestroy.
	 */
	public RelativeLayout progressLayout = null;


	/**
	 * Made visible only when the privacy policy URI string resource is non-empty; while visible,
	 * create refuses to continue until the checkbox is ticked.
	 */
	public LinearLayout privacyPolicyLayout = null;
	public CheckBox	privacyPolicyCheckBox = null;

    /**
     * Parallel lists filled from the country-list answer. Entry 0 of each is an empty placeholder,
     * and entry k of countryCodes is the code for entry k of countryNames, which the create
     * handler relies on to turn a chosen name into its code.
     */
    List<String> countryNames = null;
    List<String> countryCodes = null;

    /**
     * Loading dialog shown while the country list is fetched; the delayed runnable in onCreate
     * dismisses it and sets the field back to null.
     */
    public ProgressDialog progressDialog = null;

	public LinearLayout formContentLayout = null;

	/**
	 * Gives static code the live screen: responseHandler and the dialogs opened from onResume go
	 * through it. Set in onCreate, cleared in onDestroy.
	 */
	public static NewUserSignup instance;
	public boolean busy = false;

	/**
	 * One inner list per dynamic field, always six entries when built by handleHttpResponse: 0
	 * name, 1 display name, 2 type, 3 default value (replaced by the entered value at create
	 * time), 4 mandatory flag, 5 validation flag. Position i in this list also fixes the view ids
	 * 100 + i and 1000 + i.
	 */
	static List<List<String>> formFields;

	/**
	 * Trimmed values the create handler copies from the fixed form. They are static so
	 * responseHandler can fall back to username and password, and onActivityResult can put
	 * username and phoneNumber into the picture mail.
	 */
	public static String username = "";
	public static String password = "";
	public static String email = "";
	public static String fullName = "";
	public static String firstName = "";
	public static String lastName = "";
	public static String phoneNumber = "";
	public static String address = "";
	public static String country = "";
	public static String birthday = "";
	public static String gender = "";
	public static String forgotPasswordQuestion = "";
	public static String forgotPasswordAnswer = "";

	/**
	 * Registration request the create handler builds from the URI template once every placeholder
	 * is replaced; it is also logged after the request starts.
	 */
	public static String requestUri = "";


	/**
	 * Reads the new_user_reg_uri parameter, URL-decodes it as UTF-8 and trims it, so a stored
	 * %5BUSERNAME%5D becomes [USERNAME]. A missing parameter or any exception gives an empty
	 * string, which callers treat as no template.
	 */
	public static String getNewUserUri()
	{
		try
		{
			String uri = CommonGui.getInstance().getParameter("new_user_reg_uri");

			if (uri == null)
			{
				uri = "";
			}
			return URLDecoder.decode(uri, "UTF-8").trim();
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup GetUriNU", e);
		}
		return "";
	}

	/**
	 * Same decode-and-trim as getNewUserUri, applied to PhoneCore.secondNewUserUri; null or a
	 * failure yields an empty string.
	 */
	public static String getSecondNewUserUri()
	{
		try
		{
			String uri = PhoneCore.secondNewUserUri;

			if (uri == null)
			{
				uri = "";
			}
			return URLDecoder.decode(uri, "UTF-8").trim();
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup GetUriSecondNU", e);
		}
		return "";
	}



	/**
	 * Returns an empty string; the create handler uses this value only when it is longer than one
	 * character.
	 */
	public static String getDefaultPhoneNumber()
	{
		String number = "";
		return number;
	}

	// Installs a TLS socket factory that uses the platform's default trust managers
	private static void initSslContext()
	{
		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, new TrustManager[] { new DefaultServerTrustManager() }, new SecureRandom());

			// setDefaultSSLSocketFactory is static, so the factory applies to every
			// HttpsURLConnection opened afterwards in the process, not only to the calling
			// thread's.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newuser TrustEveryone", e);
		}
	}

	/**
	 * Chooses the folder for the sign-up photo: a BAC subfolder of the public Pictures directory
	 * when CommonGui reports SDK 8 or later, otherwise the external storage root, creating missing
	 * folders. Returns null if anything throws.
	 */
	private static File getAlbumDir()
	{
		try
		{
			File storageDir;

			if (CommonGui.getSdkVersion() >= 8)
			{
				storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BAC/");
			}
			else
			{
				storageDir = Environment.getExternalStorageDirectory();
			}
			if (!storageDir.exists())
			{
				storageDir.mkdirs();
			}
			return storageDir;
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup getAlbumDir", e);
		}
		return null;
	}

	/**
	 * Adds one label and one input view per formFields entry to formContentLayout, in list order.
	 * Labels get id 100 + i and inputs 1000 + i; the create handler finds the inputs again by
	 * those ids, so the list must not change between building and reading. Returns at once when no
	 * fields URI is set and only logs when the list is empty.
	 */
	private void populateDynamicFields()
	{
		try
		{
			EditText newEdit = null;
			Spinner newSpinner = null;
			TextView newLabel = null;
			if (PhoneCore.newUserFieldsUri == null || PhoneCore.newUserFieldsUri.length() <= 0) return;

			if (formFields != null && formFields.size() > 0)
			{
				LinearLayout.LayoutParams linearLayoutParam;

				for (int i = 0; i < formFields.size(); i++)
				{
					List<String> fields = formFields.get(i);
					// Entries with fewer than four items are skipped; the ones handleHttpResponse
					// builds always have six.
					if (fields == null || fields.size() < 4) continue;
					final String displayName = fields.get(1);
					final String mandatory = fields.get(4);
					String fieldtype = fields.get(2);

					newLabel = new TextView(instance);
					linearLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					linearLayoutParam.setMargins(5, 0, 0, 0);
					newLabel.setLayoutParams(linearLayoutParam);
					newLabel.setSingleLine();
					newLabel.setGravity(Gravity.LEFT);
					newLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					// For the third field (i = 2) this gives label id 102, and its input below
					// gets 1002.
					newLabel.setId(100 + i);

					String finalDisplayName = displayName;
					// A field counts as mandatory when its lower-cased flag contains yes, true or
					// 1 anywhere, so Yes, TRUE and 1 all add the leading asterisk; the create
					// handler applies the same test.
					if (mandatory != null && mandatory.length() > 0)
					{
						String manda = mandatory.toLowerCase();
						if (manda.indexOf("yes") >= 0 || manda.indexOf("true") >= 0 || manda.indexOf("1") >= 0)
						{
							finalDisplayName = "*" + displayName;
						}
					}
					newLabel.setText(finalDisplayName);
					formContentLayout.addView(newLabel);

					// Text is the default: an empty type, text or email gets an EditText, and
					// email only switches the keyboard to the e-mail variant.
					if (fieldtype == null || fieldtype.trim().length() <= 0 || fieldtype.equalsIgnoreCase("text") || fieldtype.equalsIgnoreCase("email"))
					{
						newEdit = new EditText(instance);
						linearLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						linearLayoutParam.setMargins(0, 3, 0, 10);
						newEdit.setLayoutParams(linearLayoutParam);
						newEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
						newEdit.setId(1000 + i);
						newEdit.setInputType(InputType.TYPE_CLASS_TEXT);
						if (fieldtype.equalsIgnoreCase("email"))
						{
							newEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						}

						// The hint is the display name with every asterisk removed.
						String displayname = displayName;
						displayname = displayname.replace("*","");
						newEdit.setHint(displayname);
						formContentLayout.addView(newEdit);
					}
					else if (fieldtype.equalsIgnoreCase("select"))
					{
						// Every select field is filled from countryNames, so any select field
						// offers the country list starting with its empty entry; an empty adapter
						// is used when the list has not arrived.
						newSpinner = new Spinner(this);
						linearLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						linearLayoutParam.setMargins(0, 3, 0, 10);
						newSpinner.setLayoutParams(linearLayoutParam);
						newSpinner.setId(1000 + i);

						ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryNames != null ? countryNames : new ArrayList<String>());
						dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						newSpinner.setAdapter(dataAdapter);

						formContentLayout.addView(newSpinner);
					}
				}
			}
			else
			{
				CommonGui.getInstance().log(3, "ERROR,newusersignup PopulateDynamicFields list is empty");
			}

		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup PopulateDynamicFields", e);
		}
	}

	File imageFile;


	/**
	 * Accepts every host name without looking at the session.
	 */
	final static HostnameVerifier trustAllHostnames = new HostnameVerifier()
	{
		public boolean verify(final String hostname, final SSLSession session)
		{
			return true;
		}
	};

	/**
	 * Finishes the activity unless it is already finishing, so repeated calls do not call finish
	 * twice.
	 */
	public final void closeNewUser()
	{
		try
		{
				if (! isFinishing()) finish();

		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup CloseNewUser", e);
		}
	}

	/**
	 * Shows a long toast centred vertically; responseHandler, handleHttpResponse and the create
	 * checks report every user-facing error through it.
	 */
	public final void showToast(String error)
	{
		try
		{
			Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup ShowToast", e);
		}
	}

	/**
	 * Returns a File for image.jpg in getAlbumDir's folder; the name is fixed, so each new photo
	 * uses the same path, and the file itself is not created here. If getAlbumDir returns null,
	 * the toString call throws and the catch returns null, which the picture dialog checks for.
	 */
	public static File createImageFile()
	{
		try
		{
			String filePath = getAlbumDir().toString() + "/" + "image" + ".jpg";

			File imageF = new File(filePath);

			return imageF;
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup CreateImageFile", e);
		}
		return null;
	}

	/**
	 * Runs for each message a CreateUserThread sends, after a create or phone-number lock request.
	 * The bundle carries action, result and, in SMS verification mode, start_smsverify. It hides
	 * the progress row, judges failure or success from the body, saves whatever values it can
	 * extract, then opens SMS verification or toasts the server's message, and finishes the screen
	 * for the finishactivity action.
	 */
	public static Handler responseHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				Bundle message = msg.getData();

				// Hidden first so the progress row also disappears on the failure paths, which
				// return early.
				if (instance != null && instance.progressLayout != null)
				{
					instance.progressLayout.setVisibility(View.GONE);
				}

				if (message != null)
				{

					String action = message.getString("action");

					// The response text (or the request's error text) is under "result"; a missing key
					// becomes an empty string, which the failure check below treats as an error.
					String result = message.getString("result"); if (result == null) result = "";
					// With quotes removed a body like {"msg":"done"} reads {msg:done}; that is why
					// the JSON lookups below ask for keys ending in a colon, such as message: and
					// msg:.
					result = result.replace("\"", ""); //remove quotes from result
					String resultComp = result.toLowerCase();
					String uri = getNewUserUri();
					// ERRORSTRING and SUCCESSSTRING are parameters of the registration URI
					// template itself; both are lower-cased so the match against the lower-cased
					// body ignores case.
					String errorstring = CommonGui.getUrlParam(uri, "ERRORSTRING");
					if (errorstring == null)
					{
						errorstring = "";
					}
					errorstring = errorstring.toLowerCase();

					// Toast text: the message: value, else the msg: value, else the whole cleaned
					// body.
					String errorSummary = CommonGui.getJsonParamValue(result, "message:");
					if (errorSummary == null || errorSummary.length() <= 0)
					{
						errorSummary = CommonGui.getJsonParamValue(result, "msg:");
					}
					if (errorSummary == null || errorSummary.trim().length() <= 0)
					{
						errorSummary = result;
					}

					// Failure when the body is empty, contains error in any case, or contains the
					// configured ERRORSTRING. Example: with ERRORSTRING set to taken, the body
					// User Taken becomes user taken and matches, so the toast shows User Taken and
					// nothing is saved.
					if (result.length() <= 0 || resultComp.indexOf("error") >= 0 || (errorstring.length() > 0 && resultComp.indexOf(errorstring) >= 0))
					{
						CommonGui.getInstance().log(2, "ERROR, New user creation failed: " + result);
						CommonGui.getInstance().log(1, "ERROR," + errorSummary);
						instance.showToast(errorSummary);
						return;
					}

					// The phone number lock's answer only tells of a refusal; the sign-up's answer goes on.
					if (action != null && action.equals("lockphonenumber")) return;


					// When SUCCESSSTRING is configured, a body that passed the failure check must
					// also contain it, or the attempt is reported as failed; with none configured
					// any non-failing body counts as success.
					String successstring = CommonGui.getUrlParam(uri, "SUCCESSSTRING");
					if (successstring == null)
					{
						successstring = "";
					}
					successstring = successstring.toLowerCase();
					if (successstring.length() > 0)
					{
						if (resultComp.indexOf(successstring) < 0)
						{
							CommonGui.getInstance().log(1, "ERROR," + errorSummary);
							CommonGui.getInstance().log(2, "ERROR, New user creation failed, does not contain SUCCESSSTRING" + result);
							instance.showToast(errorSummary);
							return;
						}
						else
						{
							CommonGui.getInstance().log(1, "EVENT," + errorSummary);
							CommonGui.getInstance().log(2, "EVENT, New user creation SUCCEDED" + result);
						}
					}


					// Present only when the thread found a second new-user URI longer than 3
					// characters; the text true switches this handler into SMS verification mode.
					String startSmsVerify = message.getString("start_smsverify");

					// A user id from the JSON keys user_id: or userid: is saved as userid; a
					// USERID_BEGIN and USERID_END pair further down can overwrite it.
					String userID = CommonGui.getJsonParamValue(result, "user_id:");
					if (userID == null || userID.length() <= 0)
					{
						userID = CommonGui.getJsonParamValue(result, "userid:");
					}

					if (userID != null && userID.length() > 0)
					{
						CommonGui.getInstance().saveParameter("userid", userID);
					}

					// Each value can also be cut out of the original-case body between a begin and
					// an end marker taken from the registration URI; only the first occurrence of
					// each marker is used.
					String userId_from = CommonGui.getUrlParam(uri, "USERID_BEGIN");
					String userId_to = CommonGui.getUrlParam(uri, "USERID_END");
					String userName_from = CommonGui.getUrlParam(uri, "USERNAME_BEGIN");
					String userName_to = CommonGui.getUrlParam(uri, "USERNAME_END");
					String password_from = CommonGui.getUrlParam(uri, "PASSWORD_BEGIN");
					String password_to = CommonGui.getUrlParam(uri, "PASSWORD_END");
					String callerid_from = CommonGui.getUrlParam(uri, "CALLERID_BEGIN");
					String callerid_to = CommonGui.getUrlParam(uri, "CALLERID_END");
					String name_from = CommonGui.getUrlParam(uri, "NAME_BEGIN");
					String name_to = CommonGui.getUrlParam(uri, "NAME_END");
					String mail_from = CommonGui.getUrlParam(uri, "EMAIL_BEGIN");
					String mail_to = CommonGui.getUrlParam(uri, "EMAIL_END");


					String newMail = "";
					// Example: EMAIL_BEGIN <m> and EMAIL_END </m> with body x<m>abc</m> find <m>
					// at 1 and </m> at 7, so substring(4, 7) gives abc, which is saved as email.
					if (mail_from.length() > 0 && mail_to.length() > 0 && result.indexOf(mail_from) >= 0 && result.indexOf(mail_to) > 0)
					{
						int comparesize = mail_from.length();
						newMail = result.substring(result.indexOf(mail_from) + comparesize, result.indexOf(mail_to));
						CommonGui.getInstance().saveParameter("email", newMail);
						CommonGui.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW email saved: " + newMail);
					}

					String newName = "";
					// Same marker cut, saved as the name parameter.
					if (name_from.length() > 0 && name_to.length() > 0 && result.indexOf(name_from) >= 0 && result.indexOf(name_to) > 0)
					{
						int comparesize = name_from.length();
						newName = result.substring(result.indexOf(name_from) + comparesize, result.indexOf(name_to));
						CommonGui.getInstance().saveParameter("name", newName);
						CommonGui.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW name saved: " + newName);
					}

					String newCallerId = "";
					// The caller id cut is saved under the username parameter, not under
					// sipusername.
					if (callerid_from.length() > 0 && callerid_to.length() > 0 && result.indexOf(callerid_from) >= 0 && result.indexOf(callerid_to) > 0)
					{
						int comparesize = callerid_from.length();
						newCallerId = result.substring(result.indexOf(callerid_from) + comparesize, result.indexOf(callerid_to));
						CommonGui.getInstance().saveParameter("username", newCallerId);
						CommonGui.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW callerid saved: " + newCallerId);
					}

					String newUserId = "";
					if (userId_from.length() > 0 && userId_to.length() > 0 && result.indexOf(userId_from) >= 0 && result.indexOf(userId_to) > 0)
					{
						int comparesize = userId_from.length();
						newUserId = result.substring(result.indexOf(userId_from) + comparesize, result.indexOf(userId_to));
						CommonGui.getInstance().saveParameter("userid", newUserId);
						CommonGui.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW userid saved: " + newUserId);
					}

					// Username and password cuts stay in locals here; whether they are saved
					// depends on SMS verification mode below.
					String newUserName = "";
					if (userName_from.length() > 0 && userName_to.length() > 0 && result.indexOf(userName_from) >= 0 && result.indexOf(userName_to) > 0)
					{
						int comparesize = userName_from.length();
						newUserName = result.substring(result.indexOf(userName_from) + comparesize, result.indexOf(userName_to));
					}

					String newPassword = "";
					if (password_from.length() > 0 && password_to.length() > 0 && result.indexOf(password_from) >= 0 && result.indexOf(password_to) > 0)
					{
						int comparesize = password_from.length();
						newPassword = result.substring(result.indexOf(password_from) + comparesize, result.indexOf(password_to));
					}

					// Without markers the SIP username comes from the first non-empty JSON key of
					// sip_username, sipusername and username, and the password likewise from
					// sip_password, sippassword and password; nothing found leaves an empty
					// string.
					if (newUserName == null || newUserName.length() <= 0)
					{
						newUserName = CommonGui.getJsonParamValue(result, "sip_username");
						if (newUserName == null || newUserName.length() <= 0) newUserName = CommonGui.getJsonParamValue(result, "sipusername");
						if (newUserName == null || newUserName.length() <= 0) newUserName = CommonGui.getJsonParamValue(result, "username");

						if (newUserName == null)
						{
							newUserName = "";
						}
					}

					if (newPassword == null || newPassword.length() <= 0)
					{
						newPassword = CommonGui.getJsonParamValue(result, "sip_password");
						if (newPassword == null || newPassword.length() <= 0) newPassword = CommonGui.getJsonParamValue(result, "sippassword");
						if (newPassword == null || newPassword.length() <= 0) newPassword = CommonGui.getJsonParamValue(result, "password");

						if (newPassword == null)
						{
							newPassword = "";
						}
					}


					// Outside SMS verification mode the extracted username and password are saved
					// here; in that mode they are handed to SmsCodeVerify instead.
					if (startSmsVerify == null || ! startSmsVerify.equals("true"))
					{
						CommonGui.getInstance().saveParameter("sipusername", newUserName);
						CommonGui.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW username saved: " + newUserName);
					}


					if (startSmsVerify == null || ! startSmsVerify.equals("true"))
					{
						CommonGui.getInstance().saveParameter("password", newPassword);
						CommonGui.getInstance().log(2, "EVENT,newusersignup VerifyThreadHandler NEW password saved");
					}

					// Falls back to the values typed in the fixed form. This runs after the saves,
					// so only the SMS verification intent sees these fallbacks.
					if (newUserName == null || newUserName.length() <= 0)
					{
						newUserName = username;
					}

					if (newPassword == null || newPassword.length() <= 0)
					{
						newPassword = password;
					}


					// SmsCodeVerify receives the credentials, the whole cleaned body and the JSON
					// user id, which is null when neither key was present.
					if (startSmsVerify != null && startSmsVerify.equals("true"))
					{
						Intent intent = new Intent(instance, SmsCodeVerify.class);

						intent.putExtra("username", newUserName);
						intent.putExtra("password", newPassword);
						intent.putExtra("smsverify_answer", result);
						intent.putExtra("smsverify_userid", userID);

						instance.startActivity(intent);
					}
					else if (errorSummary != null && errorSummary.length() > 0)
					{
						if (instance != null)
						{
							CommonGui.getInstance().log(2, "EVENT, newusersignup threadHandler display status message: " + errorSummary);
							instance.showToast(errorSummary);
						}
					}

					// The create request is sent with action finishactivity, so a successful
					// answer closes the screen; lockphonenumber answers already returned above.
					if (action != null && action.equals("finishactivity"))
					{
						instance.finish();
					}

				}
				else
				{
					CommonGui.getInstance().log(3, "ERROR, newusersignup threadHandler Bundle is NULL");
				}
			}
			catch (Throwable e)
			{
				CommonGui.getInstance().logError(2, "newusersignup threadHandler", e);
			}
		}
	};

	/**
	 * Handles answers to requests queued through CommonGui.queueHttpRequest, choosing a branch by
	 * action: the dynamic sign-up result, the country list, the dynamic field list and the offered
	 * DID numbers. Any exception, including JSON parse errors outside the inner try, is logged and
	 * the screen is left as it is.
	 */
	public final void handleHttpResponse(String response, String action)
	{
		try
		{
			// Dynamic sign-up answer: an error parameter is toasted and keeps the screen open;
			// otherwise data.Login and data.Password are saved as sipusername and password, and
			// the screen finishes even when parsing failed.
			if (action.equals("newuser_dynamic"))
			{
				String errorString = CommonGui.getJsonParam(response, "error");
				if (errorString.length() > 0)
				{
					showToast(errorString);
					return;
				}
				try
				{
					JSONObject obj = new JSONObject(response);
					JSONObject newObj = obj.getJSONObject("data");
					String username = newObj.getString("Login");
					String password = newObj.getString("Password");

					if (username == null) username = "";
					if (password == null) password = "";

					CommonGui.getInstance().saveParameter("sipusername", username);
					CommonGui.getInstance().saveParameter("password", password);

					if (username.length() > 0 && password.length() > 0)
					{
						Settings.autoSaveOnStart = true;
					}

				}
				catch (Throwable e)
				{
					CommonGui.getInstance().logError(2, "newusersignup HttpResponseHandler newuser_dynamic parse response", e);
				}
				finish();
			}
			else if (action.equals("get_new_user_countrylist"))
			{
				String errorstring = "";
				// A body containing HttpRequest exception is treated as a failed request.
				if (response.indexOf("HttpRequest exception") >= 0)
				{
					showToast("Can't load country list.");
					return;
				}

				// The country list is parsed only when brandId is 50; for other values the answer
				// is ignored.
				if (PhoneCore.brandId == 50)
				{
					JSONObject obj = new JSONObject(response);
					JSONArray countries = obj.getJSONArray("data");
					errorstring = obj.getString("error");

					if (errorstring != null && errorstring.length() > 0)
					{
						CommonGui.getInstance().log(3, "ERROR, newusersignup get countrylist httpresponsehandler rec error: " + errorstring);
						showToast(errorstring);
						return;
					}

					if (countries == null || countries.length() <= 0)
					{
						CommonGui.getInstance().log(3, "ERROR, newusersignup get countrylist httpresponsehandler data is NULL");
						showToast("Can't load country list.");
						return;
					}

					// Both lists begin with an empty entry so index 0 is a blank choice in the
					// spinner and names and codes keep the same index; entries lacking n or c are
					// skipped in both lists together, which keeps the pairing intact.
					countryNames = new ArrayList<String>();
					countryCodes = new ArrayList<String>();
					countryNames.add("");
					countryCodes.add("");
					for (int i = 0; i < countries.length(); i++)
					{
						JSONObject countryItem = countries.getJSONObject(i);

						if (countryItem != null && countryItem.length() > 0
								&& countryItem.has("n")
								&& countryItem.has("c")) {
							String nameString = countryItem.getString("n");
							String codeString = countryItem.getString("c");

							if (nameString == null) nameString = "";

							countryNames.add(nameString);
							countryCodes.add(codeString);
						}
					}
				}

			}
			else if (action.equals("get_new_user_form_fields"))
			{
				String errorstring = "";
				// The field list is replaced before any check, so an error answer leaves no fields
				// from an earlier load.
				formFields = new ArrayList<List<String>>();

				if (response.indexOf("HttpRequest exception") >= 0)
				{
					showToast("Can't load fileds. Please try again later.");
					return;
				}

				// Only brandId 50 fills the list; for other values it stays empty and
				// populateDynamicFields just logs that.
				if (PhoneCore.brandId == 50)
				{
					JSONObject obj = new JSONObject(response);
					JSONObject fieldsJsonObj = obj.getJSONObject("data");
					errorstring = obj.getString("error");
					if (errorstring != null && errorstring.length() > 0)
					{
						CommonGui.getInstance().log(3, "ERROR, newusersignup httpresponsehandler rec error: " + errorstring);
						showToast(errorstring);
						return;
					}
					if (fieldsJsonObj == null)
					{
						CommonGui.getInstance().log(3, "ERROR, newusersignup httpresponsehandler data is NULL");
						showToast("Can't load form.");
						return;
					}

					JSONArray fields = fieldsJsonObj.getJSONArray("fields");
					if (fields == null || fields.length() <= 0)return;

					for (int i = 0; i < fields.length(); i++)
					{
						JSONObject item = fields.getJSONObject(i);
						// A field is kept only when all six keys are present, and its values are
						// stored in the fixed order described on formFields.
						if (item != null && item.length() > 0
								&& item.has("name")
								&& item.has("displayName")
								&& item.has("type")
								&& item.has("value")
								&& item.has("mandatory")
								&& item.has("validation"))
						{

							String name = item.getString("name");
							String displayName = item.getString("displayName");
							String type = item.getString("type");
							String defvalue = item.getString("value");
							String mandatory = item.getString("mandatory");
							String validation = item.getString("validation");

							CommonGui.getInstance().log(2, "name: " + name);
							CommonGui.getInstance().log(2, "displayName: " + displayName);
							CommonGui.getInstance().log(2, "type: " + type);
							CommonGui.getInstance().log(2, "defvalue: " + defvalue);
							CommonGui.getInstance().log(2, "mandatory: " + mandatory);
							CommonGui.getInstance().log(2, "validation: " + validation);
							CommonGui.getInstance().log(2, "----------------------------------");

							if (name == null) name = "";
							if (displayName == null) displayName = "";
							if (type == null) type = "";
							if (defvalue == null) defvalue = "";
							if (mandatory == null) mandatory = "";
							if (validation == null) validation = "";

							List<String> fieldInfo = new ArrayList<String>();
							fieldInfo.add(0, name);
							fieldInfo.add(1, displayName);
							fieldInfo.add(2, type);
							fieldInfo.add(3, defvalue);
							fieldInfo.add(4, mandatory);
							fieldInfo.add(5, validation);

							formFields.add(fieldInfo);
						}
					}
				}

				// Builds the views once the list is set; the create handler later reads them back
				// by the same indexes.
				populateDynamicFields();
			}
			else if (action.equals("newuserdid"))
			{
				// Offered DID numbers: the answer must be non-empty, contain OK and phonenumber,
				// and not contain error in any case; otherwise the raw answer is toasted.
				customDidLabelLayout.setVisibility(View.VISIBLE);
				String result = response.toLowerCase();

				if (response != null && response.length() > 0 && result.indexOf("error") < 0
						&& response.indexOf("OK") >= 0 && response.indexOf("phonenumber") >= 0)
				{
					String onlyNumbers = "";
					// Example: OK phonenumber is 111,222 has phonenumber at 3; cutting after its
					// 11 characters leaves  is 111,222, and removing is and trimming gives
					// 111,222. A comma sends the numbers to the spinner, a single number goes to
					// the text box.
					int index = response.indexOf("phonenumber");
					if (index > 0)
					{
						response = response.substring(index + 11);
					}
					onlyNumbers = response.replace("is", "").trim();

					if (onlyNumbers.indexOf(",") < 0)
					{
						customDidEdit.setVisibility(View.VISIBLE);
						customDidEdit.setText(onlyNumbers);
					}
					else
					{
						customDidSpinner.setVisibility(View.VISIBLE);

						List<String> list = new ArrayList<String>(Arrays.asList(onlyNumbers.split(",")));

						// Blank parts are removed, stepping i back after each removal so the next
						// item is not skipped; 111,,222 ends as two entries.
						if (list.size() > 0)
						{
							for (int i = 0; i < list.size(); i++)
							{
								if (list.get(i) == null || list.get(i).trim().length() <= 0)
								{
									list.remove(i);
									i--;
								}
							}
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							customDidSpinner.setAdapter(adapter);

						}
						else
						{
							CommonGui.getInstance().log(2, "ERROR, Cannot create DID number list");
							showToast("ERROR, Cannot create DID number list");
						}
					}
				}
				else
				{
					CommonGui.getInstance().log(1, "ERROR,newusersignup HttpResponseHandler: " + response);
					showToast(response);
				}
			}
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup HttpResponseHandler", e);
		}
	}

	/**
	 * Answer to the camera intent the picture dialog starts with request code 199. On success it
	 * opens a mail chooser addressed to PhoneCore.newUserPictureEmail with the photo attached,
	 * subject username - phoneNumber and body newUserPictureMailText plus the username, using the
	 * static fields from the last create attempt.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 199 && resultCode == RESULT_OK)
		{
			try
			{
				BitmapFactory.decodeFile(imageFile.getAbsolutePath());

				String bodyString = PhoneCore.newUserPictureMailText + username;
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{PhoneCore.newUserPictureEmail});
				i.putExtra(Intent.EXTRA_SUBJECT, username + " - " + phoneNumber);
				i.putExtra(Intent.EXTRA_TEXT, bodyString);
				i.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(imageFile));


				try
				{
					startActivity(Intent.createChooser(i, "Send mail..."));
				}
				catch (ActivityNotFoundException ex)
				{
					// With no app able to take the chooser, the user gets a toast instead.
					showToast("There are no email clients installed.");
					CommonGui.getInstance().log(2, "ERROR, newusersignup onActivityResult There are no email clients installed.");
				}
			}
			catch (Throwable e)
			{
				CommonGui.getInstance().logError(2, "newusersignup onActivityResult", e);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			super.onConfigurationChanged(newConfig);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup onConfigurationChanged", e);
		}
	}


	/**
	 * Sets up the screen in a fixed order: theme and layout, view lookups, the form rows to show,
	 * labels and prefilled values, then the three button listeners. When
	 * PhoneCore.newUserFieldsUri is set the form comes from the server; otherwise brandId 57 and
	 * the registration URI template choose the fixed rows.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			// Set before any request is queued, because the answers and responseHandler reach the
			// screen through instance.
			instance = this;
			PhoneService.activityVisible = true;

			CommonGui.getInstance().log(5, "EVENT, newusersignup created");

			CommonGui.reset();
			
			CommonGui.getInstance().setWindowFeatures(this);
			CommonGui.getInstance().setCurrentTheme(this, "");

			setContentView(R.layout.new_user_signup);

			CommonGui.setActivityScreenOrientation(this);
			CommonGui.getInstance().getVideoPriority(this);

			if (!AutoprovTask.running) new AutoprovTask(null, true).start();

			TextView usernameTextv = (TextView) findViewById(R.id.username_label);
			TextView passwordTextv = (TextView) findViewById(R.id.password_label);
			TextView verifypasswordTextv = (TextView) findViewById(R.id.password_verify_label);
			TextView customobidLabel = (TextView) findViewById(R.id.customdid_label);
			TextView emailTextv = (TextView) findViewById(R.id.email_label);
			TextView fullnameTextv = (TextView) findViewById(R.id.full_name_label);
			TextView firstnameTextv = (TextView) findViewById(R.id.first_name_label);
			TextView lastnameTextv = (TextView) findViewById(R.id.last_name_label);
			TextView phonenumberTextv = (TextView) findViewById(R.id.phone_number_label);
			TextView addressTextv = (TextView) findViewById(R.id.address_label);
			TextView pictureTextv = (TextView) findViewById(R.id.picture_label);

			TextView countryTextv = (TextView) findViewById(R.id.country_label);
			TextView birthdayTextv = (TextView) findViewById(R.id.birthday_label);
			TextView genderTextv = (TextView) findViewById(R.id.gender_label);

			TextView forgotpasswordquestionTextv = (TextView) findViewById(R.id.forgotpasswordquestion_label);
			TextView forgotpasswordanswerTextv = (TextView) findViewById(R.id.forgotpasswordanswer_label);

			privacyPolicyCheckBox = (CheckBox) findViewById(R.id.privacy_policy);

			usernameLabelLayout = (LinearLayout) findViewById(R.id.layout_username_label);
			usernameLayout = (LinearLayout) findViewById(R.id.layout_username);
			passwordLabelLayout = (LinearLayout) findViewById(R.id.layout_password_label);
			passwordLayout = (LinearLayout) findViewById(R.id.layout_password);

			passwordVerifyLabelLayout = (LinearLayout) findViewById(R.id.layout_password_verify_label);
			verifyPasswordLayout = (LinearLayout) findViewById(R.id.layout_verify_password);

			customDidLabelLayout = (LinearLayout) findViewById(R.id.layout_customdid_label);
			customDidEdit = (EditText) findViewById(R.id.customdid);

			customDidSpinner = (Spinner) findViewById(R.id.customdid_spinner);

			emailLabelLayout = (LinearLayout) findViewById(R.id.layout_email_label);
			emailLayout = (LinearLayout) findViewById(R.id.layout_email);
			fullNameLabelLayout = (LinearLayout) findViewById(R.id.layout_fullname_label);
			fullNameLayout = (LinearLayout) findViewById(R.id.layout_fullname);
			firstNameLabelLayout = (LinearLayout) findViewById(R.id.layout_firstname_label);
			firstNameLayout = (LinearLayout) findViewById(R.id.layout_firstname);
			lastNameLabelLayout = (LinearLayout) findViewById(R.id.layout_lastname_label);
			lastNameLayout = (LinearLayout) findViewById(R.id.layout_lastname);
			phoneNumberLabelLayout = (LinearLayout) findViewById(R.id.layout_phonenr_label);
			phoneNumberLayout = (LinearLayout) findViewById(R.id.layout_phonenr);
			addressLabelLayout = (LinearLayout) findViewById(R.id.layout_address_label);
			addressLayout = (LinearLayout) findViewById(R.id.layout_address);
			pictureLabelLayout = (LinearLayout) findViewById(R.id.layout_picture_label);
			pictureLayout = (LinearLayout) findViewById(R.id.layout_picture);

			countryLabelLayout = (LinearLayout) findViewById(R.id.layout_country_label);
			countryLayout = (LinearLayout) findViewById(R.id.layout_country);

			birthdayLabelLayout = (LinearLayout) findViewById(R.id.layout_birthday_label);
			birthdayLayout = (LinearLayout) findViewById(R.id.layout_birthday);

			genderLabelLayout = (LinearLayout) findViewById(R.id.layout_gender_label);
			genderLayout = (LinearLayout) findViewById(R.id.layout_gender);

			extraLabelLayout = (LinearLayout) findViewById(R.id.layout_extra_label);
			extraLayout = (LinearLayout) findViewById(R.id.layout_extra);

			forgotPasswordQuestionLabelLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordquestion_label);
			forgotPasswordQuestionLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordquestion);

			forgotPasswordAnswerLabelLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordanswer_label);
			forgotPasswordAnswerLayout = (LinearLayout) findViewById(R.id.layout_forgotpasswordanswer);

			privacyPolicyLayout = (LinearLayout) findViewById(R.id.layout_privacy_policy);

			formContentLayout = (LinearLayout) findViewById(R.id.form_content_layout);

			progressLayout = (RelativeLayout) findViewById(R.id.pbar_newuser_layout);
			if (progressLayout != null)
			{
				progressLayout.setVisibility(View.GONE);
			}

			String uri = getNewUserUri();

			// Dynamic form path. With a countries URI longer than 4 characters the country list is
			// requested first and the field list 3.5 s later, so the select spinners
			// populateDynamicFields builds can use countryNames; without one only the field list
			// is requested.
			if (PhoneCore.newUserFieldsUri != null && PhoneCore.newUserFieldsUri.length() > 0)
			{
				if (PhoneCore.newUserCountriesUri != null && PhoneCore.newUserCountriesUri.length() > 4)
				{
					// The dialog is built on NewUserSignup.instance, assigned at the top of
					// onCreate.
					progressDialog = ProgressDialog.show(NewUserSignup.instance, "",
							NewUserSignup.instance.getResources().getString(R.string.loading));

					String geoUrl = PhoneCore.newUserCountriesUri;
					CommonGui.getInstance().queueHttpRequest(geoUrl, "", "", "", "", "get_new_user_countrylist");

					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							try
							{
								// The field list is requested from inside the delayed runnable,
								// which also closes the loading dialog.
								CommonGui.getInstance().queueHttpRequest(PhoneCore.newUserFieldsUri, "", "", "", "", "get_new_user_form_fields");

								if (progressDialog != null)
								{
									progressDialog.dismiss();
									progressDialog = null;
								}
							}
							catch (Throwable e) {
								CommonGui.getInstance().logError(2, "newuser create inner run", e);
							}
						}
					}, 3500);
				}
				else
				{
					CommonGui.getInstance().queueHttpRequest(PhoneCore.newUserFieldsUri, "", "", "", "", "get_new_user_form_fields");
				}
			}
			else
			{
				// Fixed form path: brandId 57 always shows username, password and full name, and
				// the template can add further rows.
				if (PhoneCore.brandId == 57)
				{
					usernameLabelLayout.setVisibility(View.VISIBLE);
					usernameLayout.setVisibility(View.VISIBLE);
					passwordLabelLayout.setVisibility(View.VISIBLE);
					passwordLayout.setVisibility(View.VISIBLE);
					fullNameLabelLayout.setVisibility(View.VISIBLE);
					fullNameLayout.setVisibility(View.VISIBLE);
				}


				if (uri.length() > 0)
				{
					// DISPLAYFIELDS is a comma list matched case-insensitively against whole
					// items: email or mail shows the e-mail row, name the full-name row, phone the
					// phone row. Birthday is not among the items checked in this branch.
					String displayFields = CommonGui.getUrlParam(uri, "DISPLAYFIELDS");
					if (displayFields != null && displayFields.length() > 0)
					{
						String[] parts = displayFields.toLowerCase().split(",");
						if (Arrays.asList(parts).contains("username"))
						{
							usernameLabelLayout.setVisibility(View.VISIBLE);
							usernameLayout.setVisibility(View.VISIBLE);
						}
						if (Arrays.asList(parts).contains("password"))
						{
							passwordLabelLayout.setVisibility(View.VISIBLE);
							passwordLayout.setVisibility(View.VISIBLE);
						}
						if (Arrays.asList(parts).contains("passwordverify"))
						{
							passwordVerifyLabelLayout.setVisibility(View.VISIBLE);
							verifyPasswordLayout.setVisibility(View.VISIBLE);
						}

						if (Arrays.asList(parts).contains("firstname"))
						{
							firstNameLabelLayout.setVisibility(View.VISIBLE);
							firstNameLayout.setVisibility(View.VISIBLE);
						}
						if (Arrays.asList(parts).contains("lastname"))
						{
							lastNameLabelLayout.setVisibility(View.VISIBLE);
							lastNameLayout.setVisibility(View.VISIBLE);
						}
						if (Arrays.asList(parts).contains("name"))
						{
							fullNameLabelLayout.setVisibility(View.VISIBLE);
							fullNameLayout.setVisibility(View.VISIBLE);
						}
						if (Arrays.asList(parts).contains("mail") || Arrays.asList(parts).contains("email"))
						{
							emailLabelLayout.setVisibility(View.VISIBLE);
							emailLayout.setVisibility(View.VISIBLE);
						}
						if (Arrays.asList(parts).contains("phone"))
						{
							phoneNumberLabelLayout.setVisibility(View.VISIBLE);
							phoneNumberLayout.setVisibility(View.VISIBLE);
						}
						if (Arrays.asList(parts).contains("address"))
						{
							addressLabelLayout.setVisibility(View.VISIBLE);
							addressLayout.setVisibility(View.VISIBLE);
						}

						if (Arrays.asList(parts).contains("country"))
						{
							countryLabelLayout.setVisibility(View.VISIBLE);
							countryLayout.setVisibility(View.VISIBLE);
						}

						if (Arrays.asList(parts).contains("gender"))
						{
							genderLabelLayout.setVisibility(View.VISIBLE);
							genderLayout.setVisibility(View.VISIBLE);
						}

						if (Arrays.asList(parts).contains("forgotpasswordquestion"))
						{
							forgotPasswordQuestionLabelLayout.setVisibility(View.VISIBLE);
							forgotPasswordQuestionLayout.setVisibility(View.VISIBLE);
						}
						if (Arrays.asList(parts).contains("forgotpasswordanswer"))
						{
							forgotPasswordAnswerLabelLayout.setVisibility(View.VISIBLE);
							forgotPasswordAnswerLayout.setVisibility(View.VISIBLE);
						}




						// The extra row appears only when both EXTRAFIELDCAPTION and EXTRAFIELDKEY
						// are set; the caption becomes its label and hint, and the key is the text
						// the create handler replaces with the entered value.
						String extraFieldCaption = CommonGui.getUrlParam(uri, "EXTRAFIELDCAPTION");
						String extraFieldKey =  CommonGui.getUrlParam(uri, "EXTRAFIELDKEY");
						if (extraFieldCaption != null && extraFieldCaption.length() > 0
								&& extraFieldKey != null && extraFieldKey.length() > 0)
						{
							extraLabelLayout.setVisibility(View.VISIBLE);
							extraLayout.setVisibility(View.VISIBLE);

							((TextView) findViewById(R.id.extra_label)).setText(extraFieldCaption);
							((EditText) findViewById(R.id.extra)).setHint(extraFieldCaption);
						}

					}
					else
					{
						// Without DISPLAYFIELDS, rows follow the placeholders the template
						// contains, by case-sensitive substring. NAME is matched as =NAME so that
						// a template holding only =USERNAME does not show the full-name row.
						if (uri.indexOf("USERNAME") >= 0)
						{
							usernameLabelLayout.setVisibility(View.VISIBLE);
							usernameLayout.setVisibility(View.VISIBLE);
						}
						if (uri.indexOf("PASSWORD") >= 0)
						{
							passwordLabelLayout.setVisibility(View.VISIBLE);
							passwordLayout.setVisibility(View.VISIBLE);
						}
						if (uri.indexOf("MAIL") >= 0)
						{
							emailLabelLayout.setVisibility(View.VISIBLE);
							emailLayout.setVisibility(View.VISIBLE);
						}
						if (uri.indexOf("=NAME") >= 0)
						{
							fullNameLabelLayout.setVisibility(View.VISIBLE);
							fullNameLayout.setVisibility(View.VISIBLE);
						}
						if (uri.indexOf("PHONE") >= 0)
						{
							phoneNumberLabelLayout.setVisibility(View.VISIBLE);
							phoneNumberLayout.setVisibility(View.VISIBLE);
						}
						if (uri.indexOf("ADDRESS") >= 0)
						{
							addressLabelLayout.setVisibility(View.VISIBLE);
							addressLayout.setVisibility(View.VISIBLE);
						}

						if (uri.indexOf("COUNTRY") >= 0)
						{
							countryLabelLayout.setVisibility(View.VISIBLE);
							countryLayout.setVisibility(View.VISIBLE);
						}
						if (uri.indexOf("BIRTHDAY") >= 0)
						{
							birthdayLabelLayout.setVisibility(View.VISIBLE);
							birthdayLayout.setVisibility(View.VISIBLE);
						}

						if (uri.indexOf("GENDER") >= 0)
						{
							genderLabelLayout.setVisibility(View.VISIBLE);
							genderLayout.setVisibility(View.VISIBLE);
						}

						if (uri.indexOf("FORGOTPASSWORDQUESTION") >= 0)
						{
							forgotPasswordQuestionLabelLayout.setVisibility(View.VISIBLE);
							forgotPasswordQuestionLayout.setVisibility(View.VISIBLE);
						}

						if (uri.indexOf("FORGOTPASSWORDANSWER") >= 0)
						{
							forgotPasswordAnswerLabelLayout.setVisibility(View.VISIBLE);
							forgotPasswordAnswerLayout.setVisibility(View.VISIBLE);
						}


						if (PhoneCore.newUserPicture != null && PhoneCore.newUserPicture.length() > 0)
						{
						}

						if (PhoneCore.newUserPictureEmail != null && PhoneCore.newUserPictureEmail.length() > 2) //there is an email address to send the picture to
						{
							pictureLabelLayout.setVisibility(View.VISIBLE);
							pictureLayout.setVisibility(View.VISIBLE);

						}
					}
				}

			}

			// The privacy policy row shows only for a non-empty URI resource; its label becomes a
			// tappable link through Html.fromHtml and LinkMovementMethod.
			String privacyPolicy = getResources().getString(R.string.privacy_policy_uri).trim();
			if (privacyPolicy != null && privacyPolicy.length() > 0)
			{
				privacyPolicyLayout.setVisibility(View.VISIBLE);

				String terms = "<a href=\""+ privacyPolicy + "\">" +  getResources().getString(R.string.privacy_policy)  + "</a>";
				((TextView) findViewById(R.id.privacy_policy_label)).setMovementMethod(LinkMovementMethod.getInstance());
				((TextView) findViewById(R.id.privacy_policy_label)).setText(Html.fromHtml(terms));
			}


			Button createButton = (Button) findViewById(R.id.create);
			CommonGui.getInstance().setButtonSelector(this, createButton);
			Button cancelButton = (Button) findViewById(R.id.cancel);
			CommonGui.getInstance().setButtonSelector(this, cancelButton);
			Button pictureButton = (Button) findViewById(R.id.picture);
			CommonGui.getInstance().setButtonSelector(this, pictureButton);

			// A leading asterisk marks required fields in the labels, the same marker the dynamic
			// form uses for mandatory fields.
			passwordTextv.setText("*" + getResources().getString(R.string.password));
			verifypasswordTextv.setText("*" + getResources().getString(R.string.password_verify));
			customobidLabel.setText("*" + getResources().getString(R.string.customdid));
			emailTextv.setText(getResources().getString(R.string.email));
			fullnameTextv.setText(getResources().getString(R.string.full_name));
			firstnameTextv.setText(getResources().getString(R.string.first_name));
			lastnameTextv.setText(getResources().getString(R.string.last_name));
			phonenumberTextv.setText(getResources().getString(R.string.phone_number));
			addressTextv.setText(getResources().getString(R.string.address));
			pictureTextv.setText(getResources().getString(R.string.picture));
			countryTextv.setText(getResources().getString(R.string.country));
			birthdayTextv.setText(getResources().getString(R.string.birthday));
			genderTextv.setText(getResources().getString(R.string.gender));
			forgotpasswordquestionTextv.setText(getResources().getString(R.string.forgotpasswordquestion));
			forgotpasswordanswerTextv.setText(getResources().getString(R.string.forgotpasswordanswer));

			usernameEdit = (EditText) findViewById(R.id.username);
			passwordEdit = (EditText) findViewById(R.id.password);

			emailEdit = (EditText) findViewById(R.id.email);
			fullNameEdit = (EditText) findViewById(R.id.full_name);
			firstNameEdit = (EditText) findViewById(R.id.first_name);
			lastNameEdit = (EditText) findViewById(R.id.last_name);
			phoneNumberEdit = (EditText) findViewById(R.id.phone_number);
			addressEdit = (EditText) findViewById(R.id.address);

			countryEdit = (EditText) findViewById(R.id.country);
			birthdayEdit = (EditText) findViewById(R.id.birthday);
			genderEdit = (EditText) findViewById(R.id.gender);
			extraEdit = (EditText) findViewById(R.id.extra);

			forgotPasswordQuestionEdit = (EditText) findViewById(R.id.forgotpasswordquestion);
			forgotPasswordAnswerEdit = (EditText) findViewById(R.id.forgotpasswordanswer);

			// Username label: a custom label longer than one character wins; with a second
			// new-user URI the field asks for a number instead; otherwise the plain username label
			// is used.
			if (PhoneCore.newUserLabel != null && PhoneCore.newUserLabel.length() > 1)
			{
				usernameTextv.setText(PhoneCore.newUserLabel);
			}
			else if (PhoneCore.secondNewUserUri != null && PhoneCore.secondNewUserUri.length() > 0)
			{
				usernameTextv.setText("*" + getResources().getString(R.string.newuser_label_number));
				usernameEdit.setHint(getResources().getString(R.string.newuser_hint_number));
			}
			else
			{
				usernameTextv.setText("*" + getResources().getString(R.string.username));
			}


			// brandId 29 prefills the username with the local country prefix and hides the
			// password label and box with INVISIBLE, which keeps the space they take.
			if (PhoneCore.brandId == 29)
			{
				usernameEdit.setText(CommonGui.getInstance().getCountryPrefixLocal());
				passwordTextv.setVisibility(View.INVISIBLE);
				passwordEdit.setVisibility(View.INVISIBLE);
			}


			// With forceUniqueNewUsername 2 the username is the device id from TelephonyManager,
			// and the box is locked against editing and focus.
			if (PhoneCore.forceUniqueNewUsername == 2)
			{
				String simSerial = "";
				TelephonyManager systemService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				if (systemService != null)
				{
					simSerial = systemService.getDeviceId();
				}

				if (simSerial != null && simSerial.length() > 0)
				{
					usernameEdit.setText(simSerial);
				}
				CommonGui.getInstance().log(3, "EVENT,newusersignup onCreate (forceuniquenewusername = 2) SIM number found and set: " + simSerial);
				usernameEdit.setEnabled(false);
				usernameEdit.setKeyListener(null);
				usernameEdit.setFocusable(false);
				usernameEdit.setFocusableInTouchMode(false);
			}


			// autoGenPassword above 0 prefills a generated password; above 1 the box is also
			// disabled; with a second new-user URI longer than 3 characters the text is masked.
			if (PhoneCore.autoGenPassword > 0)
			{
				String autoGenPass = PhoneService.getSipSettings().generateRandomString(11, 14);
				CommonGui.getInstance().log(4, "EVENT, newusersignup autogenpassword set");
				passwordEdit.setText(autoGenPass);

				if (PhoneCore.autoGenPassword > 1)
				{
					passwordEdit.setEnabled(false);
					passwordEdit.setFocusable(false);
				}

				if (PhoneCore.secondNewUserUri != null && PhoneCore.secondNewUserUri.length() > 3)
				{
					passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}

			// A previously saved e-mail parameter is prefilled.
			if (CommonGui.getInstance().getParameter("email") != null && CommonGui.getInstance().getParameter("email").length() > 0)
			{
				emailEdit.setText(CommonGui.getInstance().getParameter("email"));
			}


			// Two paths. With a fields URI it validates each dynamic field, builds a form-encoded
			// parameter string and queues PhoneCore.newUserDynamicUri with action newuser_dynamic,
			// whose answer arrives in handleHttpResponse. Otherwise it reads and validates the
			// fixed rows, fills the template placeholders, saves some values, and either queues an
			// XML request for brandId 57 or starts CreateUserThread requests.
			createButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					CommonGui.getInstance().log(5, "EVENT, newusersignup onCreate create onclick");

					NewUserSignup currentActivity = NewUserSignup.this;
					try
					{

						if (PhoneCore.newUserFieldsUri != null && PhoneCore.newUserFieldsUri.length() > 0)
						{

							for (int i = 0; i < formFields.size(); i++)
							{
								List<String> fields = formFields.get(i);
								if (fields == null || fields.size() < 4)
									continue;

								String name = fields.get(0);
								final String displayName = fields.get(1);
								final String mandatory = fields.get(4);
								String validation = fields.get(5);
								String fieldtype = fields.get(2);

								EditText newEdit = null;
								Spinner newSpinner = null;

								String value = "";
								// Inputs are found by the ids populateDynamicFields gave them,
								// 1000 + i for field i.
								if (fieldtype == null || fieldtype.trim().length() <= 0 || fieldtype.equalsIgnoreCase("text") || fieldtype.equalsIgnoreCase("email"))
								{
									newEdit = (EditText) findViewById(1000 + i);
									value = newEdit.getText().toString();
								}
								else if (fieldtype.equalsIgnoreCase("select"))
								{
									newSpinner = (Spinner) findViewById(1000 + i);
									value = newSpinner.getSelectedItem().toString();

									// For brandId 50 the chosen country name is swapped for its
									// code at the same index; the empty placeholder is skipped, so
									// a blank choice stays blank.
									if (PhoneCore.brandId == 50)
									{
										// map the selected country name to its code
										for (int j = 0; j < countryNames.size(); j++)
										{
											if (countryNames.get(j) == null || countryNames.get(j).length() <= 0) continue;
											if (countryNames.get(j).equals(value))
											{
												value = countryCodes.get(j);
												break;
											}
										}
									}
								}

								if (value == null)
								{
									value = "";
								}

								value = value.trim();
								// An empty value fails only for a field whose mandatory flag
								// contains yes, true or 1, and the first failing field stops the
								// whole submission.
								if (value.length() <= 0 && mandatory != null && mandatory.length() > 0)
								{
									String manda = mandatory.toLowerCase();
									if (manda.indexOf("yes") >= 0 || manda.indexOf("true") >= 0 || manda.indexOf("1") >= 0)
									{
										showToast(getResources().getString(R.string.newuser_pleaseenter) + " " + displayName);
										return;
									}
								}

								if (validation != null && validation.length() > 0)
								{
									boolean isCorrect = true;
									String valid = validation.toLowerCase();
									// Validation applies when its flag contains yes, true, 1 or
									// mail. The e-mail pattern is used when mail appears in the
									// flag or field name; otherwise user or password in either
									// asks for 2 to 40 letters, digits, _ or -. Any other enabled
									// flag accepts the value.
									if (valid.indexOf("yes") >= 0 || valid.indexOf("true") >= 0 || valid.indexOf("1") >= 0 || valid.indexOf("mail") >= 0)
									{
										if (valid.indexOf("mail") >= 0 || name.indexOf("mail") >= 0)
										{
											// A value without @, or whose last dot-separated part
											// has fewer than two letters, fails this pattern.
											if (!value.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))
											{
												isCorrect = false;
											}
										}
										else if (valid.indexOf("user") >= 0 || name.indexOf("user") >= 0 || valid.indexOf("password") >= 0 || name.indexOf("password") >= 0)
										{
											if (!value.matches("^[A-Za-z0-9_-]{2,40}$"))
											{
												isCorrect = false;
											}
										}

									}

									if (! isCorrect)
									{
										showToast(getResources().getString(R.string.newuser_invalid) + " " + displayName);
										return;
									}


								}

								// The trimmed or mapped value overwrites slot 3, which the loop
								// below sends.
								fields.set(3, value);
								formFields.set(i, fields);
							}



							String postData = "";
							// Only fields with both a non-empty name and a non-empty value are
							// sent, joined by &.
							for (int i = 0; i < formFields.size(); i++)
							{
								List<String> fields = formFields.get(i);
								if (fields == null || fields.size() < 4) continue;

								String name = fields.get(0);
								String value = fields.get(3);

								if (name != null && name.length() > 0 && value != null && value.length() > 0)
								{
									if (postData.length() > 0)
									{
										postData += "&";
									}

									// Values with @ after the first character are sent unencoded;
									// others are form-encoded, so a space becomes +. Example: city
									// with New York is sent as city=New+York.
									if (value.indexOf("@") <= 0)
									{
										value = URLEncoder.encode(value);
									}

									postData += name + "=" + value;
								}
							}

							if (PhoneCore.brandId == 50)
							{
								String deviceParams = "";
								String versionNameValue = CommonGui.getInstance().getVersionName();
								int versionCodeValue = CommonGui.getInstance().getVersionCode();
								int osVersion = CommonGui.getInstance().getSdkVersion();
								String make = Build.MANUFACTURER;
								String model = Build.MODEL;
								// Device info is colon pairs joined by hyphens, such as
								// version_name:2.1-version_code:7-os_version:28-make:…-model:…,
								// and is appended without encoding.
								deviceParams = "version_name" + ":" + versionNameValue + "-" + "version_code" + ":" + versionCodeValue + "-" +
										"os_version" + ":" + osVersion + "-" + "make" + ":" + make + "-" + "model" + ":" + model;

								postData += "&" + "device" + "=" + deviceParams;
								String dialerString = "android";
								postData += "&" + "dialer" + "=" + dialerString;
								String ipAddress = "";
								ipAddress = CommonGui.getInstance().getLocalIpAddress();
								postData += "&" + "client_ip" + "=" + ipAddress;
							}


							String curl = PhoneCore.newUserDynamicUri;
							// The parameters replace [DYNAMIC_PARAMS]; when the URI has no ? after
							// its first character a ? is prefixed. Example:
							// …/signup[DYNAMIC_PARAMS] with a=1&b=2 becomes …/signup?a=1&b=2.
							curl = curl.replace("[DYNAMIC_PARAMS]", curl.indexOf("?") <= 0 ? "?" + postData : postData);

							CommonGui.getInstance().queueHttpRequest(curl, "", "", "", "", "newuser_dynamic");

							// Returns here so the fixed-form checks never run for a dynamic form.
							return;
						}




						username = usernameEdit.getText().toString().trim();
						password = passwordEdit.getText().toString().trim();

						email = emailEdit.getText().toString().trim();
						fullName = fullNameEdit.getText().toString().trim();
						firstName = firstNameEdit.getText().toString().trim();
						lastName = lastNameEdit.getText().toString().trim();
						phoneNumber = phoneNumberEdit.getText().toString().trim();
						address = addressEdit.getText().toString().trim();

						country = countryEdit.getText().toString().trim();
						birthday = birthdayEdit.getText().toString().trim();
						gender = genderEdit.getText().toString().trim();
						String extraValue = extraEdit.getText().toString().trim();

						forgotPasswordQuestion = forgotPasswordQuestionEdit.getText().toString().trim();
						forgotPasswordAnswer = forgotPasswordAnswerEdit.getText().toString().trim();



						// A visible DID box or spinner overrides the typed phone number; the
						// spinner is checked last, so it wins when both are visible.
						if (customDidEdit.getVisibility() == View.VISIBLE) phoneNumber = customDidEdit.getText().toString().trim();
						if (customDidSpinner.getVisibility() == View.VISIBLE) phoneNumber = customDidSpinner.getSelectedItem().toString().trim();

						if (usernameLayout.getVisibility() == View.VISIBLE)
						{
							// Minimum length is 1, or 3 when the server check below is true. The
							// pattern then needs at least 2 characters, so a single letter passes
							// the length test but gets err_msg_10.
							int user_min_length = 1;
							if (CommonGui.getInstance().isMizuServer())
							{
								user_min_length = 3;
							}
							if (username == null || username.length() <= 0)
							{
								showToast(getResources().getString(R.string.err_msg_4));
								return;
							}
							else if (username.length() < user_min_length)
							{
								showToast(getResources().getString(R.string.err_msg_9) + " " + Integer.toString(user_min_length));
								return;
							}
							else if (!username.matches("^[A-Za-z0-9_-]{2,120}$"))
							{
								showToast(getResources().getString(R.string.err_msg_10));
								return;
							}
						}

						if (passwordLayout.getVisibility() == View.VISIBLE)
						{
							// Passwords need at least 4 characters, then only letters, digits, _
							// and -, up to 120.
							int user_min_length = 4;

							if (password == null || password.length() <= 0)
							{
								showToast(getResources().getString(R.string.err_msg_5));
								return;
							}
							else if (password.length() < user_min_length)
							{
								showToast(getResources().getString(R.string.err_msg_11) + " " + Integer.toString(user_min_length));
								return;
							}
							else if (!password.matches("^[A-Za-z0-9_-]{2,120}$"))
							{
								showToast(getResources().getString(R.string.err_msg_12));
								return;
							}
						}


						// A chosen DID must be 3 to 25 digits or plus signs.
						if (customDidEdit.getVisibility() == View.VISIBLE || customDidSpinner.getVisibility() == View.VISIBLE)
						{
							if (phoneNumber == null || phoneNumber.length() <= 0 || !phoneNumber.matches("^[0-9+]{3,25}$"))
							{
								showToast(getResources().getString(R.string.err_msg_15));
								return;
							}
						}


							if (emailLayout.getVisibility() == View.VISIBLE)
						{
							if (email == null || email.length() <= 0)
							{
								showToast(getResources().getString(R.string.err_msg_6));
								return;
							}
							else if (!email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))
							{
								showToast(getResources().getString(R.string.err_msg_8));
								return;
							}
						}

						// Full name, country, birthday, gender, extra value and the recovery
						// question and answer are optional; these null checks only make sure the
						// encoding below gets a string.
						if (fullNameLayout.getVisibility() == View.VISIBLE)
						{
							if (fullName == null)
							{
								fullName = "";
							}
						}

						if (firstNameLayout.getVisibility() == View.VISIBLE)
						{
							if (firstName == null || firstName.length() <= 0)
							{
								showToast(getResources().getString(R.string.err_msg_7_1));
								return;
							}
						}

						if (lastNameLayout.getVisibility() == View.VISIBLE)
						{
							if (lastName == null || lastName.length() <= 0)
							{
								showToast(getResources().getString(R.string.err_msg_7_2));
								return;
							}
						}

						if (phoneNumberLayout.getVisibility() == View.VISIBLE)
						{
							// A visible phone row requires 3 to 25 digits or plus signs; a DID
							// choice copied into phoneNumber above goes through the same check.
							if (phoneNumber == null || phoneNumber.length() <= 0)
							{
								showToast(getResources().getString(R.string.err_msg_150));
								return;
							}
							else if (!phoneNumber.matches("^[0-9+]{3,25}$"))
							{
								showToast(getResources().getString(R.string.err_msg_15));
								return;
							}
						}


						if (getDefaultPhoneNumber().length() > 1)
						{
							if (phoneNumber == null || phoneNumber.length() <= 0)
							{
								requestUri = requestUri.replace("[PHONE]", getDefaultPhoneNumber());
							}
						}

						if (addressLayout.getVisibility() == View.VISIBLE)
						{
							if (address == null || address.length() <= 0)
							{
								address = "";
							}
							else if (address.length() > 240)
							{
								// Addresses longer than 240 characters are refused before the
								// character check.
								showToast(getResources().getString(R.string.err_msg_16));
								return;
							}
							else
							{
								// Allowed address characters are letters, digits, space, period,
								// comma, semicolon and hyphen; anything else, such as #, fails.
								boolean isCorrectVerify = true;
								for (int i = 0; i < address.length(); i++)
								{
									if (Character.isDigit(address.charAt(i)) || Character.isLetter(address.charAt(i)) ||
											(address.charAt(i) == ' ') || (address.charAt(i) == '.') || (address.charAt(i) == ',') ||
											(address.charAt(i) == ';') || (address.charAt(i) == '-') ) continue;

									isCorrectVerify = false;
									break;
								}

								if (isCorrectVerify == false)
								{
									showToast(getResources().getString(R.string.err_msg_16));
									return;
								}

								// Rebuilds the address with a space between the space-separated
								// parts; it is URL-encoded later with the other values. A
								// double space leaves an empty part, so "a  b" stays "a  b".
								String[] parts = address.split(" ");
								for (int i = 0; i < parts.length; i++)
								{
									parts[i] = parts[i].trim();
								}

								address = parts[0];
								for (int i = 1; i < parts.length; i++)
								{
									address += " " + parts[i].trim();
								}
							}
						}

						if (countryLayout.getVisibility() == View.VISIBLE)
						{
							if (country == null)
							{
								country = "";
							}
						}

						if (birthdayLayout.getVisibility() == View.VISIBLE)
						{
							if (birthday == null)
							{
								birthday = "";
							}
						}

						if (genderLayout.getVisibility() == View.VISIBLE)
						{
							if (gender == null)
							{
								gender = "";
							}
						}

						if (extraLayout.getVisibility() == View.VISIBLE)
						{
							if (extraValue == null)
							{
								extraValue = "";
							}
						}

						if (forgotPasswordQuestionLayout.getVisibility() == View.VISIBLE)
						{
							if (forgotPasswordQuestion == null)
							{
								forgotPasswordQuestion = "";
							}
						}

						if (forgotPasswordAnswerLayout.getVisibility() == View.VISIBLE)
						{
							if (forgotPasswordAnswer == null)
							{
								forgotPasswordAnswer = "";
							}
						}

						// The privacy checkbox is checked after all field checks, so field errors
						// are reported first.
						if (privacyPolicyLayout.getVisibility() == View.VISIBLE)
						{
							if (! privacyPolicyCheckBox.isChecked())
							{
								currentActivity.showToast(currentActivity.getResources().getString(R.string.err_msg_privacy_policy));
								return;
							}
						}

						String uri = getNewUserUri();

						// A leading asterisk on the template is dropped before placeholders are
						// filled.
						if (uri.trim().indexOf("*") == 0) uri = uri.substring(1);
						// Full name, phone, address, country, birthday, gender, extra value and
						// the recovery texts are form-encoded before substitution; username,
						// password, e-mail, first and last name are inserted as they are.
						String encodedFullName = URLEncoder.encode(fullName);
						phoneNumber = URLEncoder.encode(phoneNumber);
						address = URLEncoder.encode(address);
						country = URLEncoder.encode(country);
						birthday = URLEncoder.encode(birthday);
						gender = URLEncoder.encode(gender);
						extraValue = URLEncoder.encode(extraValue);
						forgotPasswordQuestion = URLEncoder.encode(forgotPasswordQuestion);
						forgotPasswordAnswer = URLEncoder.encode(forgotPasswordAnswer);
						// Order matters because placeholders overlap: bracketed forms go first so
						// no brackets remain, USERNAME, FIRSTNAME and LASTNAME before NAME, the
						// two FORGOTPASSWORD names before PASSWORD, EMAIL before MAIL. Example:
						// u=[USERNAME]&p=PASSWORD with bob and pw12 becomes u=bob&p=pw12.
						requestUri = uri.replace("[USERNAME]", username);
						requestUri = requestUri.replace("USERNAME", username);

						requestUri = requestUri.replace("FORGOTPASSWORDQUESTION", forgotPasswordQuestion);
						requestUri = requestUri.replace("FORGOTPASSWORDANSWER", forgotPasswordAnswer);

						requestUri = requestUri.replace("[PASSWORD]", password);
						requestUri = requestUri.replace("PASSWORD", password);

						requestUri = requestUri.replace("[EMAIL]", email);
						requestUri = requestUri.replace("[MAIL]", email);
						requestUri = requestUri.replace("EMAIL", email);
						requestUri = requestUri.replace("MAIL", email);

						requestUri = requestUri.replace("FIRSTNAME", firstName);
						requestUri = requestUri.replace("LASTNAME", lastName);

						requestUri = requestUri.replace("[NAME]", encodedFullName);
						requestUri = requestUri.replace("NAME", encodedFullName);

						requestUri = requestUri.replace("[PHONE]", phoneNumber);
						requestUri = requestUri.replace("PHONE", phoneNumber);

						requestUri = requestUri.replace("[ADDRESS]", address);
						requestUri = requestUri.replace("ADDRESS", address);

						requestUri = requestUri.replace("COUNTRY", country);

						requestUri = requestUri.replace("BIRTHDAY", birthday);

						requestUri = requestUri.replace("GENDER", gender);

						// DEVICEID takes the device id from PhoneService's SIP settings.
						requestUri = requestUri.replace("DEVICEID", PhoneService.getSipSettings().getDeviceId());


						// The extra field's key is read from the template and replaced like a
						// placeholder with the encoded extra value.
						String extraFieldKey =  CommonGui.getUrlParam(getNewUserUri(), "EXTRAFIELDKEY");
						if (extraFieldKey != null && extraFieldKey.length() > 0)
						{
							requestUri = requestUri.replace(extraFieldKey, extraValue);
						}


						// E-mail and full name are saved only when non-empty, the full name as
						// displayname.
						if (email != null && email.length() > 0) CommonGui.getInstance().saveParameter("email", email);
						if (fullName != null && fullName.length() > 0) CommonGui.getInstance().saveParameter("displayname", fullName);

						// Without a second new-user URI of at least 3 characters the typed
						// credentials are saved now; with one, the SMS verification step receives
						// them instead.
						if (PhoneCore.secondNewUserUri == null || PhoneCore.secondNewUserUri.length() < 3)
						{
							if (username != null && username.length() > 0) CommonGui.getInstance().saveParameter("sipusername", username);
							if (password != null && password.length() > 0) CommonGui.getInstance().saveParameter("password", password);
						}


						// brandId 57 sends an XML method call instead: the body is appended to
						// PhoneCore.newUserDynamicUri and queued through CommonGui, and the method
						// returns without showing the progress row or starting a thread.
						if (PhoneCore.brandId == 57)
						{

							String uriSippy = PhoneCore.newUserDynamicUri;
							String dataString = "<?xml version=\"1.0\"?>" +
												"<methodCall>" +
												"<methodName>createAccount</methodName>" +
												"<params>" +
												"<param>" +
												"<value>" +
												"<struct>" +
												"<member>" +
												"<name>username</name>" +
												"<value>" +
												"<string>" + "USERNAME" + "</string>" +
												"</value>" +
												"</member>" +

												"<member>" +
												"<name>web_password</name>" +
												"<value>" +
												"<string>" + "PASSWORD" + "</string>" +
												"</value>" +
												"</member>" +

												"<member>" +
												"<name>authname</name>" +
												"<value>" +
												"<string>" + "USERNAME" + "</string>" +
												"</value>" +
												"</member>" +

												"<member>" +
												"<name>voip_password</name>" +
												"<value>" +
												"<string>" + "PASSWORD" + "</string>" +
												"</value>" +
												"</member>" +

												"<member>" +
												"<name>i_tariff</name>" +
												"<value>" +
												"<int>" + "Nill" + "</int>" +
												"</value>" +
												"</member>" +
												"</struct>" +
												"</value>" +
												"</param>" +
												"</params>" +
												"</methodCall>";



							// Both USERNAME entries in the XML take the username and both PASSWORD
							// entries the password.
							dataString = dataString.replace("USERNAME", username);
							dataString = dataString.replace("PASSWORD", password);
							uriSippy += dataString;

							CommonGui.getInstance().log(4, "EVENT, NewUserSignup uri sippy: " + uriSippy);

							CommonGui.getInstance().queueHttpRequest(uriSippy, "", "", "", "", "newuser_sippy");
							return;
						}


						// Shown now and hidden by responseHandler when the answer or the error
						// message arrives.
						if (progressLayout != null)
						{
							progressLayout.setVisibility(View.VISIBLE);
						}

						// The registration request runs on its own thread with action
						// finishactivity, so a successful answer closes the screen.
						CreateUserThread t = currentActivity.new CreateUserThread();
						t.url = requestUri;
						t.action = "finishactivity";
						t.start();


						// A second request is sent when a lock URI longer than 3 characters exists
						// and a phone number was entered. Its answer goes through the same
						// responseHandler, which shows only a refusal.
						if (PhoneCore.lockPhoneNumberUri != null && PhoneCore.lockPhoneNumberUri.length() > 3)
						{
							if (phoneNumber != null && phoneNumber.length() > 0)
							{
								String uriPhonenumber = PhoneCore.lockPhoneNumberUri;
								// The lock URI takes the already encoded phone number through
								// [PHONE] or PHONE.
								uriPhonenumber = uriPhonenumber.replace("[PHONE]", phoneNumber);
								uriPhonenumber = uriPhonenumber.replace("PHONE", phoneNumber);

								t = currentActivity.new CreateUserThread();
								t.url = uriPhonenumber;
								t.action = "lockphonenumber";
								t.start();
							}
						}

						// Settings.startResultTimer is called only while a Settings screen exists.
						if (Settings.instance != null)
						{
							Settings.instance.startResultTimer();
						}


						CommonGui.getInstance().log(4, "EVENT, NewUserSignup uri: " + requestUri);
					}
					catch (Throwable e)
					{
						CommonGui.getInstance().logError(2, "newusersignup create", e);
					}
				}
			});

			// Cancel closes this screen; for brandId 56 it also finishes the Settings screen.
			cancelButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (PhoneCore.brandId == 56 && Settings.instance != null)
					{
						Settings.instance.finish();
					}
					NewUserSignup.this.finish();
					CommonGui.getInstance().log(5, "EVENT, newusersignup onCreate cancel onclick");
				}
			});


			// After the user confirms, it starts the camera with image.jpg as the output file and
			// request code 199, which onActivityResult answers. When no file can be made, nothing
			// happens.
			pictureButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					NewUserSignup currentActivity = NewUserSignup.this;
					try
					{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentActivity);

						alertDialogBuilder.setMessage(getResources().getString(R.string.picture_msg));
						alertDialogBuilder.setCancelable(false);
						alertDialogBuilder.setPositiveButton(NewUserSignup.this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								try
								{
									// Kept in the field so onActivityResult can attach the same
									// file.
									imageFile = createImageFile();
									if (imageFile == null)
									{
										return;
									}

									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									Uri photoURI = Uri.fromFile(imageFile);
									intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
									startActivityForResult(intent, 199);
								}
								catch (Throwable e)
								{
									CommonGui.getInstance().logError(1, "newusersignup takepicture inner", e);
								}
							}
						});

						AlertDialog dialog = alertDialogBuilder.create();
						dialog.setTitle(getResources().getString(R.string.picture));
						dialog.setIcon(com.LorneNex.wishtalk.R.drawable.dropdown);
						dialog.show();
					}
					catch (Throwable e)
					{
						CommonGui.getInstance().logError(2, "newusersignup TakePicture", e);
					}
				}
			});

			CommonGui.reset();
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup create", e);
		}
	}

	/**
	 * Clears instance so static code stops reaching this screen, hides the progress row and marks
	 * the app as not visible.
	 */
	@Override
	protected void onDestroy()
	{
		try
		{
			super.onDestroy();

			instance = null;
			if (progressLayout != null)
			{
				progressLayout.setVisibility(View.GONE);
			}
			PhoneService.activityVisible = false;

			CommonGui.getInstance().putToDebugLog("EVENT, newusersignup destroyed", 5);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup onDestroy", e);
		}
	}

	/**
	 * onPause and onStop clear PhoneService.activityVisible; onCreate, onRestart and onResume set
	 * it.
	 */
	@Override
	protected void onPause()
	{
		try
		{
			super.onPause();

			PhoneService.activityVisible = false;

			CommonGui.getInstance().putToDebugLog("EVENT, newusersignup paused", 5);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup onPause", e);
		}
	}

	@Override
	protected void onRestart()
	{
		try
		{
			super.onRestart();

			PhoneService.activityVisible = true;

			CommonGui.getInstance().putToDebugLog("EVENT, newusersignup restarted", 5);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup onRestart", e);
		}
	}

	/**
	 * For brandId 53 it shows an account type dialog each time the screen resumes. Standard asks
	 * whether to quit and, on OK, finishes this screen, stops the SIP stack and quits the app;
	 * premium is handled by PremiumAccountListener.
	 */
	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();

			PhoneService.activityVisible = true;

			CommonGui.getInstance().putToDebugLog("EVENT, newusersignup resumed", 5);

			if (PhoneCore.brandId == 53)
			{
				try
				{
					String title = this.getResources().getString(R.string.choose_account_type_title);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.adialog_account_type,
									(ViewGroup) findViewById(R.id.root_layout));

					Button btn_standart = (Button) layout.findViewById(R.id.btn_standard);
					CommonGui.getInstance().setButtonSelector(this, btn_standart);

					Button btn_premium = (Button) layout.findViewById(R.id.btn_premium);
					CommonGui.getInstance().setButtonSelector(this, btn_premium);

					btn_standart.setText(R.string.btn_account_type_standard);
					btn_premium.setText(R.string.btn_account_type_premium);

					builder.setView(layout);

					final AlertDialog accountTypeDialog = builder.create();
					accountTypeDialog.setTitle(title);
					accountTypeDialog.setIcon(com.LorneNex.wishtalk.R.drawable.dropdown);
					accountTypeDialog.show();
					// Taps outside do not close the dialog, so the user has to pick a type.
					accountTypeDialog.setCanceledOnTouchOutside(false);

					btn_standart.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							try
							{
								CommonGui.getInstance().log(2, "EVENT, newusersignup choose account type button OnClick standart");
								accountTypeDialog.dismiss();

								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NewUserSignup.instance);

								alertDialogBuilder.setMessage(NewUserSignup.instance.getResources().getString(R.string.quit_question_true_new_users));
								alertDialogBuilder.setCancelable(false);
								alertDialogBuilder.setPositiveButton(NewUserSignup.instance.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										try
										{
											NewUserSignup.instance.finish();
											PhoneService.instance.stopSipStack();
											CommonGui.getInstance().quitApp();
										}
										catch (Throwable e)
										{
											CommonGui.getInstance().logError(1, "newuser onResume NewUserSignup alert dialog inner", e);
										}
									}
								});

								alertDialogBuilder.setNegativeButton(NewUserSignup.instance.getResources().getString(R.string.btn_cancel), null);

								AlertDialog dialog = alertDialogBuilder.create();
								dialog.setTitle(NewUserSignup.instance.getResources().getString(R.string.quit_question_title));
								dialog.setIcon(com.LorneNex.wishtalk.R.drawable.dropdown);
								dialog.show();

								ColorDrawable colorDrawable = new ColorDrawable(Color.DKGRAY);
								dialog.getWindow().setBackgroundDrawable(colorDrawable);


							} catch (Throwable e) {
								CommonGui.getInstance().logError(1, "newusersignup onResume NewUserSignup alert dialog positive", e);
							}

						}
					});

					btn_premium.setOnClickListener(new PremiumAccountListener(this, accountTypeDialog));

				}
				catch (Throwable e)
				{
					CommonGui.getInstance().logError(2, "newusersignup ChooseAccountType", e);
				}
			}

		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup onResume", e);
		}
	}

	@Override
	protected void onStop()
	{
		try
		{
			super.onStop();

			PhoneService.activityVisible = false;

			CommonGui.getInstance().putToDebugLog("EVENT, newusersignup stopped", 5);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusersignup onStop", e);
		}
	}

	/**
	 * Forwards memory trim levels to PhoneService, tagged with this screen's name.
	 */
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);

		if (PhoneService.instance != null) PhoneService.instance.handleTrimMemory(level, "newusersignup");
	}

	/**
	 * Records the time of each touch or key press in PhoneService.lastUserInteraction.
	 */
	@Override
	public void onUserInteraction()
	{
		try
		{
			PhoneService.lastUserInteraction = PhoneCore.now();
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(3, "newusersignup onUserInteraction", e);
		}
	}

	/**
	 * Sends one request off the UI thread and reports back only through responseHandler: one
	 * message with the body, or one with an error text if anything throws. The HTTPS and plain
	 * HTTP branches take the same steps: choose GET or POST from a POSTDATA parameter, read the
	 * body line by line, store it in Settings.pendingMessage and post it.
	 */
	public final class CreateUserThread extends Thread
	{
		/**
		 * Both fields must be set before start(); action travels back in the message so the
		 * handler can tell a sign-up from a phone-number lock.
		 */
		public String url = "";
		public String action = "";

		@Override
		public void run()
		{
			boolean HTTPS = false;
			// connectFlow starts at 5, records the last step reached and appears in the error log:
			// 2 to 46 on the HTTPS branch, 100 to 143 on the HTTP branch. Example: an exception
			// while opening the POST output stream logs 10 or 115.
			int connectFlow = 5;
			BufferedReader reader = null;

			// Any https: in the lower-cased URL picks the HTTPS branch.
			if (url.toLowerCase().indexOf("https:") >= 0)
			{
				HTTPS = true;
			}


			if (HTTPS)
			{
				this.setName("CreateUserHttps");
				CommonGui.getInstance().log(2, "EVENT, newusersignup HttpRequest (action: " + action + ") secure https: " + url);

				// The socket factory is installed before the connection is opened, so this request
				// uses it.
				initSslContext();

				HttpsURLConnection httpsUrlConnection = null;
				try
				{
					// A POSTDATA parameter longer than 2 characters makes the request a POST to
					// the URL cut at its first ?, with that value as the UTF-8 body; otherwise the
					// full URL is fetched with GET. Example: …/reg?POSTDATA=… posts to …/reg.
					String postData = CommonGui.getUrlParam(url, "POSTDATA");
					connectFlow = 2;

					URL urlObj = null;

					if (postData != null && postData.length() > 2)
					{
						String baseUri = url;
						if (baseUri.indexOf("?") > 0) baseUri = baseUri.substring(0, baseUri.indexOf("?"));

						CommonGui.getInstance().log(2, "EVENT, newusersignup HttpRequest secure POST URI: " + baseUri);
						urlObj = new URL(baseUri);
					}
					else
					{
						CommonGui.getInstance().log(2, "EVENT, newusersignup HttpRequest secure GET URI: " + url);
						urlObj = new URL(url);
					}
					connectFlow = 3;

					httpsUrlConnection = (HttpsURLConnection) urlObj.openConnection();
					connectFlow = 4;


					// CONTENTTYPE, when present in the URL, becomes the Content-Type header.
					String contentType = CommonGui.getUrlParam(url, "CONTENTTYPE");
					if (contentType != null && contentType.length() > 0)
					{
						httpsUrlConnection.setRequestProperty("Content-Type",  contentType);
					}

					if (postData != null && postData.length() > 2)
					{
						httpsUrlConnection.setRequestMethod("POST");
						byte[] postBytes = postData.getBytes("UTF-8");
						connectFlow = 10;

						OutputStream outputStream = httpsUrlConnection.getOutputStream();
						connectFlow = 11;

						CommonGui.getInstance().log(2, "EVENT,newusersignup HttpRequest secure set method POST with data: " + postData);

						DataOutputStream dataOutput = null;
						if (outputStream != null)
						{
							connectFlow = 14;
							try
							{
								dataOutput = new DataOutputStream(outputStream);
								connectFlow = 15;
								dataOutput.write(postBytes);
							}
							catch (Throwable e)
							{
								CommonGui.getInstance().logError(2, "newusersignup HttpRequest secure prepare POST data", e);
							}
						}
						else
						{
							connectFlow = 12;
							CommonGui.getInstance().log(2, "ERROR,newusersignup HttpRequest secure add POST data OutputStream is NULL");
						}
						connectFlow = 17;
						if (dataOutput != null)
						{
							dataOutput.flush();
							dataOutput.close();
						}
						if (outputStream != null)
						{
							outputStream.close();
						}
					}
					else
					{
						connectFlow = 21;
						httpsUrlConnection.setRequestMethod("GET");
						CommonGui.getInstance().log(2, "EVENT,newusersignup HttpRequest secure set method GET");
					}


					connectFlow = 22;
					httpsUrlConnection.setConnectTimeout(12000);
					connectFlow = 23;
					httpsUrlConnection.setReadTimeout(25000);


					if (httpsUrlConnection != null)
					{
					    connectFlow = 31;
						httpsUrlConnection.connect();
						connectFlow = 32;

						reader = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream()));
						connectFlow = 33;
						String inputLine;
						StringBuffer buffer = new StringBuffer("");

						String inputeol = System.getProperty("line.separator");

						int linecnt = 0;
						connectFlow = 34;
						// Lines are read until the stream ends or a million lines; empty lines are
						// dropped and each kept line gets the platform line separator, so a
						// one-line answer OK arrives as OK followed by a line end.
						while ((inputLine = reader.readLine()) != null)
						{
							if (++linecnt > 1000000)
							{
								connectFlow = 36;
								CommonGui.getInstance().log(5, "EVENT, newusersignup HttpRequest secure max read exceeded");
								break;
							}

							connectFlow = 35;
							if (inputLine != null && inputLine.length() > 0)
							{
								buffer.append(inputLine + inputeol);
							}
						}
						connectFlow = 40;
						reader.close();
						reader = null;
						if (httpsUrlConnection != null)
						{
							httpsUrlConnection.disconnect();
						}
						connectFlow = 41;


						// The raw body is also left in Settings.pendingMessage for other code to
						// read.
						synchronized (Settings.pendingMessage)
						{
							Settings.pendingMessage = buffer.toString();
						}
						CommonGui.getInstance().log(4, "EVENT, newusersignup HttpRequest secure answer: " + buffer.toString());
						connectFlow = 42;


						Message msg = new Message();
						Bundle message = new Bundle();
						msg.what = 0;
						message.putString("action", action);
						message.putString("result", buffer.toString());

						connectFlow = 43;

						// With a second new-user URI longer than 3 characters, the body also travels
						// under smsverify_answer and the SMS verification step follows.
						if (PhoneCore.secondNewUserUri != null && PhoneCore.secondNewUserUri.length() > 3)
						{
							connectFlow = 44;
							message.putString("smsverify_answer", buffer.toString());
							message.putString("start_smsverify", "true");
						}
						connectFlow = 45;
						msg.setData(message);
						connectFlow = 46;
						// The handler runs handleMessage on its own thread, so all screen updates
						// happen there rather than on this one.
						responseHandler.sendMessage(msg);
						httpsUrlConnection = null;
					}
					else
					{
                        connectFlow = 30;
						CommonGui.getInstance().log(2, "ERROR,newusersignup HttpRequest secure connection is NULL");
					}


				}
				catch (Throwable e)
				{
					// The log line carries the connectFlow step and the URL.
					CommonGui.getInstance().logError(3, "newusersignup HttpRequest secure (" + Integer.toString(connectFlow) + ") " + url, e);
					try
					{
						// The error text is the result, so the handler shows the failure path.
						Message msg = new Message();
						Bundle message = new Bundle();
						msg.what = 0;
						message.putString("result", "ERROR, newuser CreateUserHttps exception");
						message.putString("action", action);
						msg.setData(message);

						responseHandler.sendMessage(msg);
					}
					catch (Throwable ee) {}
				}

				try
				{
					// Disconnects again in case an exception left the connection open.
					if (httpsUrlConnection != null)
					{
						httpsUrlConnection.disconnect();
					}
				}
				catch (Throwable e) {}
			}
			else
			{
				HttpURLConnection httpUrlConnection = null;

	            connectFlow = 100;

				try
				{
					this.setName("CreateUserHttp");

	                connectFlow = 102;
					String postData = CommonGui.getUrlParam(url, "POSTDATA");

					URL urlObj = null;

					if (postData != null && postData.length() > 2)
					{
						String baseUri = url;
						if (baseUri.indexOf("?") > 0) baseUri = baseUri.substring(0, baseUri.indexOf("?"));

						CommonGui.getInstance().log(2, "EVENT, newusersignup HttpRequest (action: " + action + ") POST URI: " + baseUri);
						urlObj = new URL(baseUri);
					}
					else
					{
						CommonGui.getInstance().log(2, "EVENT, newusersignup HttpRequest (action: " + action + ") GET URI: " + url);
						urlObj = new URL(url);
					}

					connectFlow = 103;
					httpUrlConnection = (HttpURLConnection) urlObj.openConnection();
	                connectFlow = 104;

					String contentType = CommonGui.getUrlParam(url, "CONTENTTYPE");
					if (contentType != null && contentType.length() > 0)
					{
	                    connectFlow = 105;
						httpUrlConnection.setRequestProperty("Content-Type",  contentType);
					}
					
	                connectFlow = 106;
					httpUrlConnection.setConnectTimeout(12000);
					httpUrlConnection.setReadTimeout(25000);

	                connectFlow = 107;
					// Caching is off so each attempt reaches the server, and redirects are
					// followed.
					httpUrlConnection.setDefaultUseCaches(false);
					httpUrlConnection.setUseCaches(false);
	                connectFlow = 110;
					httpUrlConnection.setAllowUserInteraction(false);
	                connectFlow = 111;
					httpUrlConnection.setInstanceFollowRedirects(true);
	                connectFlow = 112;
					httpUrlConnection.setDoOutput(false);
					httpUrlConnection.setDoInput(true);


	                connectFlow = 113;
					if (postData != null && postData.length() > 2)
					{
	                    connectFlow = 114;
						httpUrlConnection.setRequestMethod("POST");
						byte[] postBytes = postData.getBytes("UTF-8");

	                    connectFlow = 115;
						OutputStream outputStream = httpUrlConnection.getOutputStream();
	                    connectFlow = 116;

						CommonGui.getInstance().log(2, "EVENT,newusersignup HttpRequest set method POST with data: " + postData);

						DataOutputStream dataOutput = null;
						if (outputStream != null)
						{
	                        connectFlow = 121;
							try
							{
								dataOutput = new DataOutputStream(outputStream);
								dataOutput.write(postBytes);
							}
							catch (Throwable e)
							{
								CommonGui.getInstance().logError(2, "newusersignup HttpPostRequest prepare data", e);
							}
						}
						else
						{
	                        connectFlow = 117;
							CommonGui.getInstance().log(2, "ERROR,newusersignup HttpPostRequest add data OutputStream is NULL");
						}
	                    connectFlow = 122;
						if (dataOutput != null)
						{
							dataOutput.flush();
							dataOutput.close();
						}
						if (outputStream != null)
						{
							outputStream.close();
						}
					}
					else
					{
	                    connectFlow = 124;
						httpUrlConnection.setRequestMethod("GET");
						CommonGui.getInstance().log(2, "EVENT,newusersignup HttpRequest set method GET");
					}
					
					connectFlow = 125;
					// getResponseCode sends the request and waits for the status line; the connect
					// call that follows then has no further effect.
					httpUrlConnection.getResponseCode();
	                connectFlow = 126;


					if (httpUrlConnection != null)
					{
						httpUrlConnection.connect();

						connectFlow = 131;
						reader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));

						connectFlow = 134;
						String inputLine;
						StringBuffer buffer = new StringBuffer("");

						String inputeol = System.getProperty("line.separator");
						connectFlow = 135;

						int linecnt = 0;
						while ((inputLine = reader.readLine()) != null)
						{
							if (++linecnt > 1000000)
							{
			                    connectFlow = 136;
								CommonGui.getInstance().log(5, "EVENT, newusersignup HttpRequest max read exceeded");
								break;
							}

							if (inputLine != null && inputLine.length() > 0)
							{
								buffer.append(inputLine + inputeol);
							}

						}
						
						// Close errors are ignored once the body has been read.
						try
						{
							reader.close();
							reader = null;
						}
						catch (Throwable e) {}
						if (httpUrlConnection != null)
						{
							try
							{
								httpUrlConnection.disconnect();
								httpUrlConnection = null;
							}
							catch (Throwable e) {}
						}


						connectFlow = 138;
						synchronized (Settings.pendingMessage)
						{
							Settings.pendingMessage = buffer.toString();
						}
						connectFlow = 139;
						CommonGui.getInstance().log(4, "EVENT, newusersignup HttpRequest answer: " + buffer.toString());


						connectFlow = 140;
						Message msg = new Message();
						Bundle message = new Bundle();
						msg.what = 0;
						message.putString("action", action);
						message.putString("result", buffer.toString());

						connectFlow = 141;
						// Same SMS verification flags as the HTTPS branch.
						if (PhoneCore.secondNewUserUri != null && PhoneCore.secondNewUserUri.length() > 3)
						{
							connectFlow = 142;
							message.putString("smsverify_answer", buffer.toString());
							message.putString("start_smsverify", "true");
						}
						connectFlow = 143;
						msg.setData(message);
						responseHandler.sendMessage(msg);
					}
					else
					{
                        connectFlow = 130;
						CommonGui.getInstance().log(2, "ERROR,newusersignup HttpRequest connection is NULL");
					}
				}
				catch (Throwable e)
				{
					CommonGui.getInstance().logError(2, "newusersignup CreateUser HTTP request (" + Integer.toString(connectFlow) + ") " + url, e);
					try
					{
						Message msg = new Message();
						Bundle message = new Bundle();
						msg.what = 0;
						message.putString("result", "ERROR, newusersignup CreateUserHttp exception");
						message.putString("action", action);
						msg.setData(message);

						responseHandler.sendMessage(msg);
					}
					catch (Throwable ee) {}
				}

				try
				{
					if (httpUrlConnection != null)
					{
						httpUrlConnection.disconnect();
					}
				}
				catch (Throwable e) {}
				
			}

			// Closes the reader if an exception left it open in either branch.
			if (reader != null)
			{
				try {reader.close();} catch (Throwable e2) { }
			}
            
		}
	}



}
