/*
 * Runs the new-account sign-up screen. onCreate decides which form to show, the create button
 * validates the input and sends it to a server, and results come back through a shared static
 * handler. There are two paths. When PhoneCore.newUserFormFieldsUri is set, field definitions are
 * requested and kept in formFields, and create builds a query from views numbered 1000+i.
 * Otherwise fixed rows are shown according to tokens in the new_user_reg_uri parameter, and create
 * fills those tokens in that template and sends it on a RequestThread, whose reply reaches
 * responseHandler. The static field values and activeInstance tie these steps together, so
 * onCreate must run before any response is handled.
 */
package com.LorneNex.wishtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class NewUserReg extends MyBaseActivity 
{
	/**
	 * userName, password and email stay as typed. The values from fullName onward are replaced by
	 * their URL-encoded form before the template is filled, so after a create click they hold the
	 * encoded text.
	 */
	public static String userName = "";
	public static String password = "";
	public static String email = "";
	public static String fullName = "";
	public static String phoneNumber = "";
	public static String address = "";
	public static String country = "";
	public static String birthday = "";
	public static String gender = "";
	public static String forgotPasswordQuestion = "";
	public static String forgotPasswordAnswer = "";
	/**
	 * Template with every token replaced; it is handed to the RequestThread and logged through
	 * maskPassword.
	 */
	public static String createUri = "";
	/**
	 * Set in onCreate and cleared in onDestroy. The static responseHandler uses it to start
	 * activities and to finish the screen, so a response arriving after onDestroy finds null, and
	 * the exception is caught and logged.
	 */
	public static NewUserReg activeInstance = null;
	/**
	 * Target file of the camera capture. It is set when the picture dialog's OK button is pressed
	 * and read again in onActivityResult.
	 */
	File imageFile;
	
	/**
	 * Inputs of the fixed form, bound in onCreate; the create click reads them only on the
	 * template path.
	 */
	public EditText usernameField = null;
	public EditText passwordField = null;
	public EditText emailField = null;
	public EditText fullNameField = null;
	public EditText phoneField = null;
	public EditText addressField = null;
	public EditText countryField = null; 
	public EditText birthdayField = null;
	public EditText genderField = null;
	public EditText forgotQuestionField = null;
	public EditText forgotAnswerField = null;
	
	/**
	 * Each fixed field has a label row and an input row. onCreate makes both visible together, and
	 * the create click validates a field only while its input row is VISIBLE.
	 */
	public LinearLayout usernameLabelLayout = null;
	public LinearLayout usernameLayout = null;
	public LinearLayout passwordLabelLayout = null;
	public LinearLayout passwordLayout = null;
	public LinearLayout customDidLabelLayout = null;
	public EditText customDidField = null;
	public Spinner customDidSpinner = null;
	public LinearLayout reserveLayout = null;
	public LinearLayout emailLabelLayout = null;
	public LinearLayout emailLayout = null;
	public LinearLayout fullNameLabelLayout = null;
	public LinearLayout fullNameLayout = null;
	public LinearLayout phoneLabelLayout = null;
	public LinearLayout phoneLayout = null;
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
	public LinearLayout forgotQuestionLabelLayout = null;
	public LinearLayout forgotQuestionLayout = null;
	public LinearLayout forgotAnswerLabelLayout = null;
	public LinearLayout forgotAnswerLayout = null;
	public LinearLayout privacyPolicyLayout = null;
	public CheckBox privacyPolicyCheckBox = null;
	
	/**
	 * One row per dynamic field: index 0 is the name, 1 the label, 2 the type, 3 the value, 4 the
	 * required flag and 5 the validation rule. The create click writes the entered value into
	 * index 3, and the view for row i has id 1000+i.
	 */
	static List<List<String>> formFields = null;
	 
	/**
	 * Parallel lists used for brand 50: a spinner choice equal to displayNames.get(j) is sent as
	 * formValues.get(j).
	 */
	List<String> displayNames = null; 
	List<String> formValues = null;
	/**
	 * Loading dialog shown while the country list is fetched; the delayed runnable dismisses it
	 * and sets it back to null.
	 */
	public ProgressDialog progressDialog = null;
    public LinearLayout formContentLayout = null;
	
	/**
	 * Set true when the premium button in the account type dialog is pressed.
	 */
	public boolean premiumSelected = false;
	
	/**
	 * Builds the form: binds views, picks the dynamic or the template layout, sets labels and
	 * prefilled values, and wires the create, cancel and picture buttons. The whole body is one
	 * try block, so an exception partway through leaves later buttons without listeners and is
	 * only logged.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
	    	try
	    	{
			super.onCreate(savedInstanceState); 
			// Published before anything else so that responses handled by responseHandler can
			// reach this screen.
			activeInstance = this;
			PhoneService.guiVisible = true;
			CommonGui.getInstance();
			CommonGui.getInstance(this);
                    	CommonGui.getInstance().setCurrentTheme(NewUserReg.this, "");
			setContentView(R.layout.new_user_reg);
			CommonGui.setActivityScreenOrientation(this);
			CommonGui.getInstance().getVideoPriority(this);
			CommonGui.getInstance().log(5,"EVENT, newusereg created"); 
			// Starts the auto-provisioning task unless one is already running, so opening the
			// screen again does not start a second one.
			if (!AutoprovTask.running) new AutoprovTask(null,true).start();

			TextView usernameLabel = (TextView)findViewById(R.id.username_label);
			TextView passwordLabel = (TextView)findViewById(R.id.password_label);
			TextView customDidLabel = (TextView)findViewById(R.id.customdid_label);
			TextView emailLabel = (TextView)findViewById(R.id.email_label);
			TextView fullNameLabel = (TextView)findViewById(R.id.full_name_label);
			TextView phoneLabel = (TextView)findViewById(R.id.phone_number_label);
			TextView addressLabel = (TextView)findViewById(R.id.address_label);
			TextView pictureLabel = (TextView)findViewById(R.id.picture_label);
			TextView countryLabel = (TextView)findViewById(R.id.country_label);
			TextView birthdayLabel = (TextView)findViewById(R.id.birthday_label);
			TextView genderLabel = (TextView)findViewById(R.id.gender_label);
			TextView forgotQuestionLabel = (TextView)findViewById(R.id.forgotpasswordquestion_label);
			TextView forgotAnswerLabel = (TextView)findViewById(R.id.forgotpasswordanswer_label);
			
			privacyPolicyCheckBox = (CheckBox)findViewById(R.id.privacy_policy);
			
			usernameLabelLayout = (LinearLayout)findViewById(R.id.layout_username_label);
			usernameLayout = (LinearLayout)findViewById(R.id.layout_username);
			passwordLabelLayout = (LinearLayout)findViewById(R.id.layout_password_label);
			passwordLayout = (LinearLayout)findViewById(R.id.layout_password);
			customDidLabelLayout = (LinearLayout)findViewById(R.id.layout_customdid_label);
			customDidField = (EditText)findViewById(R.id.customdid);
			customDidSpinner = (Spinner)findViewById(R.id.customdid_spinner);
			emailLabelLayout = (LinearLayout)findViewById(R.id.layout_email_label);
			emailLayout = (LinearLayout)findViewById(R.id.layout_email);
			fullNameLabelLayout = (LinearLayout)findViewById(R.id.layout_fullname_label);
			fullNameLayout = (LinearLayout)findViewById(R.id.layout_fullname);
			phoneLabelLayout = (LinearLayout)findViewById(R.id.layout_phonenr_label);
			phoneLayout = (LinearLayout)findViewById(R.id.layout_phonenr);
			addressLabelLayout = (LinearLayout)findViewById(R.id.layout_address_label);
			addressLayout = (LinearLayout)findViewById(R.id.layout_address);
			pictureLabelLayout = (LinearLayout)findViewById(R.id.layout_picture_label);
			pictureLayout = (LinearLayout)findViewById(R.id.layout_picture);
			countryLabelLayout = (LinearLayout)findViewById(R.id.layout_country_label);	
			countryLayout = (LinearLayout)findViewById(R.id.layout_country);
			birthdayLabelLayout = (LinearLayout)findViewById(R.id.layout_birthday_label);
			birthdayLayout = (LinearLayout)findViewById(R.id.layout_birthday);
			genderLabelLayout = (LinearLayout)findViewById(R.id.layout_gender_label);
			genderLayout = (LinearLayout)findViewById(R.id.layout_gender);
			forgotQuestionLabelLayout = (LinearLayout)findViewById(R.id.layout_forgotpasswordquestion_label);
			forgotQuestionLayout = (LinearLayout)findViewById(R.id.layout_forgotpasswordquestion);
			forgotAnswerLabelLayout = (LinearLayout)findViewById(R.id.layout_forgotpasswordanswer_label);
			forgotAnswerLayout = (LinearLayout)findViewById(R.id.layout_forgotpasswordanswer);
			privacyPolicyLayout = (LinearLayout)findViewById(R.id.layout_privacy_policy); 
			formContentLayout = (LinearLayout)findViewById(R.id.form_content_layout); 
			 
			// Template containing tokens such as USERNAME or PHONE; used here to choose the
			// visible rows and again by the create click to build the request.
			String uri = CommonGui.getInstance().getParameter("new_user_reg_uri");
			
			// Dynamic path: the rows come from a server definition, so none of the fixed rows are
			// made visible here.
			if (PhoneCore.newUserFormFieldsUri!=null && PhoneCore.newUserFormFieldsUri.length()>0)
            	        {
				// The country list URI must be longer than four characters to count as set. The
				// country list request is queued now, and the form-fields request follows 3.5 s
				// later, with the loading dialog covering the gap.
				if (PhoneCore.newUserCountryListUri!=null && PhoneCore.newUserCountryListUri.length()>4)
				{ 
	                	    	progressDialog = ProgressDialog.show(activeInstance, "", activeInstance.getResources().getString(R.string.loading)); 
					CommonGui.getInstance().queueHttpRequest(PhoneCore.newUserCountryListUri, "", "", "", "", "get_new_user_countrylist");
					
					Handler h = new Handler();
					Runnable r = new Runnable()
					{
			 		    @Override
			 		    public void run() 
					    {		
			 		    	try
			 		    	{
			 		    		CommonGui.getInstance().queueHttpRequest(PhoneCore.newUserFormFieldsUri, "", "", "", "", "get_new_user_form_fields");
						    		
					    		if (progressDialog!=null)
					    		{	
					    			progressDialog.dismiss();
					    			progressDialog = null;
					    		}   		
			 		    	}	
			 		    	catch (Throwable e)
			                {
			                	CommonGui.getInstance().logError(2,"newuser create inner run", e);
			                }
			 		    }	
					};
					// Waits 3500 ms before queueing the form-fields request and dismissing the
					// dialog.
					h.postDelayed(r, 3500); 
				}
				else
				{
					// With no country list, the form fields are requested at once and no loading
					// dialog is shown.
					CommonGui.getInstance().queueHttpRequest(PhoneCore.newUserFormFieldsUri, "", "", "", "", "get_new_user_form_fields");
				}
                    	}
			else
			{
				// Brand 57 always shows username, password and full name; template tokens below
				// can add more rows.
				if (PhoneCore.brandId==57) 
				{
					usernameLabelLayout.setVisibility(View.VISIBLE);
                                	usernameLayout.setVisibility(View.VISIBLE);
					passwordLabelLayout.setVisibility(View.VISIBLE);
					passwordLayout.setVisibility(View.VISIBLE);
					fullNameLabelLayout.setVisibility(View.VISIBLE);
					fullNameLayout.setVisibility(View.VISIBLE);
				}		
					
				// Each token found anywhere in the template shows its pair of rows. An empty or
				// missing template leaves the rows as the layout declares them.
				if (uri!=null && uri.length()>0)
				{	
					if (uri.indexOf("USERNAME")>=0)
					{	
						usernameLabelLayout.setVisibility(View.VISIBLE);
						usernameLayout.setVisibility(View.VISIBLE);
					} 
					if (uri.indexOf("PASSWORD")>=0)
					{	
						passwordLabelLayout.setVisibility(View.VISIBLE);
						passwordLayout.setVisibility(View.VISIBLE);
					} 		
					if (uri.indexOf("MAIL")>=0)
					{	
						emailLabelLayout.setVisibility(View.VISIBLE);
						emailLayout.setVisibility(View.VISIBLE);
					}		
					// Tested as =NAME so that USERNAME in the template does not also show the full
					// name row.
					if (uri.indexOf("=NAME")>=0)
					{	
						fullNameLabelLayout.setVisibility(View.VISIBLE);
						fullNameLayout.setVisibility(View.VISIBLE);
					}
					if (uri.indexOf("PHONE")>=0)
					{	
						phoneLabelLayout.setVisibility(View.VISIBLE);
						phoneLayout.setVisibility(View.VISIBLE);
					}
					// A SIM line number longer than one character hides the phone row again, even
					// if PHONE is in the template; create then uses the SIM number when the phone
					// value is blank.
					if (getSimNumber().length()>1)	
					{
						phoneLabelLayout.setVisibility(View.GONE);
						phoneLayout.setVisibility(View.GONE);
					}	
					if (uri.indexOf("ADDRESS")>=0)
					{	
						addressLabelLayout.setVisibility(View.VISIBLE);
						addressLayout.setVisibility(View.VISIBLE);
					}
					if (uri.indexOf("COUNTRY")>=0)
					{	
						 countryLabelLayout.setVisibility(View.VISIBLE);
						 countryLayout.setVisibility(View.VISIBLE);
					}
					if (uri.indexOf("BIRTHDAY")>=0)
					{	
						 birthdayLabelLayout.setVisibility(View.VISIBLE);
						 birthdayLayout.setVisibility(View.VISIBLE);
					}
					if (uri.indexOf("GENDER")>=0)
					{	
						 genderLabelLayout.setVisibility(View.VISIBLE);
						 genderLayout.setVisibility(View.VISIBLE);
					}	
					if (uri.indexOf("FORGOTPASSWORDQUESTION")>=0)
					{	
						 forgotQuestionLabelLayout.setVisibility(View.VISIBLE);
						 forgotQuestionLayout.setVisibility(View.VISIBLE);
					}
					if (uri.indexOf("FORGOTPASSWORDANSWER")>=0)
					{	
						 forgotAnswerLabelLayout.setVisibility(View.VISIBLE);
						 forgotAnswerLayout.setVisibility(View.VISIBLE);
					}	 
					if (PhoneCore.newUserDidUri!=null) 
						PhoneCore.newUserDidUri.length(); 	 
					
					// The picture rows are shown only when the recipient address is longer than
					// two characters.
					if (PhoneCore.pictureEmailAddress!=null && PhoneCore.pictureEmailAddress.length()>2)
					{	
						pictureLabelLayout.setVisibility(View.VISIBLE);
					 	pictureLayout.setVisibility(View.VISIBLE);  
					}	
			    	} 
			} 
			
			// A non-blank privacy policy URI shows a checkbox whose label links to that URI.
			// Create then refuses to send until the box is ticked.
			String privacyPolicy = getResources().getString(R.string.privacy_policy_uri);
			privacyPolicy = privacyPolicy.trim();
			
			if (privacyPolicy!=null && privacyPolicy.length()>0)
			{	
				privacyPolicyLayout.setVisibility(View.VISIBLE);
				// LinkMovementMethod lets a tap on the anchor in the HTML label open the link.
				String link = "<a href=\"" + privacyPolicy + "\">"+ getResources().getString(R.string.privacy_policy) + "</a>";
				((TextView)findViewById(R.id.privacy_policy_label)).setMovementMethod(LinkMovementMethod.getInstance());
				((TextView)findViewById(R.id.privacy_policy_label)).setText(Html.fromHtml(link));
			}

			Button create = (Button)findViewById(R.id.create);
			CommonGui.getInstance().setButtonSelector(NewUserReg.this, create);

			Button cancel = (Button)findViewById(R.id.cancel);
			CommonGui.getInstance().setButtonSelector(NewUserReg.this, cancel);

			Button picture = (Button)findViewById(R.id.picture);
			CommonGui.getInstance().setButtonSelector(NewUserReg.this, picture);

			// The leading asterisk marks the field as required in its label.
			passwordLabel.setText("*"+getResources().getString(R.string.password));
			customDidLabel.setText("*"+getResources().getString(R.string.customdid));
			emailLabel.setText(getResources().getString(R.string.email));
			fullNameLabel.setText(getResources().getString(R.string.full_name));
			phoneLabel.setText(getResources().getString(R.string.phone_number));
			addressLabel.setText(getResources().getString(R.string.address));
			pictureLabel.setText(getResources().getString(R.string.picture));
			countryLabel.setText(getResources().getString(R.string.country));
			birthdayLabel.setText(getResources().getString(R.string.birthday));
			genderLabel.setText(getResources().getString(R.string.gender));
			forgotQuestionLabel.setText(getResources().getString(R.string.forgotpasswordquestion));
			forgotAnswerLabel.setText(getResources().getString(R.string.forgotpasswordanswer));

    		    	usernameField = (EditText)findViewById(R.id.username);
    		    	passwordField = (EditText)findViewById(R.id.password);
    		    	emailField = (EditText)findViewById(R.id.email);
    		    	fullNameField = (EditText)findViewById(R.id.full_name);
    		    	phoneField = (EditText)findViewById(R.id.phone_number);
    		    	addressField = (EditText)findViewById(R.id.address);
    		    	countryField = (EditText)findViewById(R.id.country);
    		    	birthdayField = (EditText)findViewById(R.id.birthday);
    		    	genderField = (EditText)findViewById(R.id.gender);
    		    	forgotQuestionField = (EditText)findViewById(R.id.forgotpasswordquestion);
    		    	forgotAnswerField = (EditText)findViewById(R.id.forgotpasswordanswer);

			// With SMS verification configured, the username is a phone number, so the label and
			// hint change to match.
			if (PhoneCore.smsVerification!=null && PhoneCore.smsVerification.length()>0)
			{
				usernameLabel.setText("*"+getResources().getString(R.string.newuser_label_number));
				usernameField.setHint(getResources().getString(R.string.newuser_hint_number));
			}
			else
			{		
    		    		usernameLabel.setText("*"+getResources().getString(R.string.username));  
			}  
			
			// Line number with '-' and '+' removed, or empty; used to prefill the username.
			String simNumber = getSimNumber();
				
			if (simNumber.length()>1)	
			{	
				usernameField.setText(simNumber);  
			}
			
			// Brand 29 prefills the local country prefix instead, overwriting any SIM number. It
			// hides the password row with INVISIBLE, so the row keeps its space in the layout.
			if (PhoneCore.brandId==29)
			{	
				usernameField.setText(CommonGui.getInstance().getCountryPrefixLocal());
				
				passwordLabel.setVisibility(View.INVISIBLE);
				passwordField.setVisibility(View.INVISIBLE);
			}	
			// Mode 1 locks the username to the SIM number, but only when one was found; otherwise
			// the field stays editable.
			if (PhoneCore.forceUniqueNewUsername == 1) 
			{	
				if (simNumber.length()>0) 
				{
					CommonGui.getInstance().log(3,"EVENT,newusereg onCreate (forceuniquenewusername = 1) SIM number found and set: "+simNumber);
						
					usernameField.setText(simNumber);
					usernameField.setEnabled(false);
					usernameField.setKeyListener(null); 
					usernameField.setFocusable(false);
            			usernameField.setFocusableInTouchMode(false); 
        			}
			} 
			else if (PhoneCore.forceUniqueNewUsername == 2) 
			{ 
				// Mode 2 always locks the field. With no SIM number it falls back to the telephony
				// device id, and if that is also empty the field is locked with whatever text it
				// already had.
				if (simNumber.length()<=0)
				{ 
					TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					if (tm!=null) 
						simNumber = tm.getDeviceId();
					if (simNumber!=null && simNumber.length()>0)
					{
					    usernameField.setText(simNumber); 
					}	
				}	
			    
					
				CommonGui.getInstance().log(3,"EVENT,newusereg onCreate (forceuniquenewusername = 2) SIM number found and set: "+simNumber);
							
				usernameField.setEnabled(false);
				usernameField.setKeyListener(null); 
				usernameField.setFocusable(false);
            			usernameField.setFocusableInTouchMode(false); 
			}
			
			// The password comes from generateRandomString(11,14). A value above 1 also makes the
			// field read-only, and an SMS verification setting longer than three characters hides
			// its text.
			if (PhoneCore.autoGeneratePassword > 0)
			{
            			String pwd;
				pwd = PhoneService.getSipSettings().generateRandomString(11,14);
					
				CommonGui.getInstance().log(4,"EVENT, newusereg autogenpassword generated");
					
            			passwordField.setText(pwd);
					
				if (PhoneCore.autoGeneratePassword > 1)
				{ 
					passwordField.setEnabled(false);
					passwordField.setFocusable(false);	
				}	
				if (PhoneCore.smsVerification!=null && PhoneCore.smsVerification.length()>3)
				{ 
					passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());	
				}
			}  
			  
    		    	// Prefills the email with the value saved by an earlier create click.
    		    	if (CommonGui.getInstance().getParameter("email")!=null && CommonGui.getInstance().getParameter("email").length()>0)
    		    	    	emailField.setText(CommonGui.getInstance().getParameter("email")); 

    		    	// Create click. On the dynamic path it builds a query from formFields and
    		    	// sends it; otherwise it validates the fixed rows, fills the template and
    		    	// sends it on a RequestThread. Each failed check shows a toast and returns
    		    	// without sending anything.
    		    	create.setOnClickListener(new View.OnClickListener() 
    		    	{  
    		            public void onClick(View viewParam) 
    		            {
    		            	CommonGui.getInstance().log(5,"EVENT, newusereg onCreate create onclick"); 
    		            	try
    		            	{		
	    		            	String name;
	    		            	String value;
	    		            	
	    		            	String query = "";
	    		            	
					// Dynamic path, checked again at click time. It ends in its own return, so
					// none of the template handling below runs.
					if (PhoneCore.newUserFormFieldsUri!=null && PhoneCore.newUserFormFieldsUri.length()>0)
					{				
						String pattern = null;
						
						// First pass: reads and validates each field, stopping at the first
						// failure so that nothing is sent.
						for(int i=0;i<formFields.size();i++)
   		            		    	{  
							List<String> l = formFields.get(i);
							
							if (l!=null && l.size()>=4)
	            		    		    	{ 
								name = l.get(0); 
								String label = l.get(1); 
								String required = l.get(4); 
								String validation = l.get(5);
								value = ""; 
								
			    		    		    	// Blank, text or email types are read from an EditText
			    		    		    	// and select from a Spinner; any other type keeps the
			    		    		    	// value empty.
			    		    		    	if (l.get(2)==null || l.get(2).trim().length()<=0 || l.get(2).equalsIgnoreCase("text") || l.get(2).equalsIgnoreCase("email"))
								{
									EditText et = (EditText)findViewById(1000+i);
			    		    		   	    	value = et.getText().toString();
			    		    		    	}
									else if (l.get(2).equalsIgnoreCase("select"))
			    		    		    	{
									Spinner spinner = (Spinner) findViewById(1000+i);
									value = spinner.getSelectedItem().toString();
									
									// Brand 50 translates the shown spinner text into its
									// submitted value; when nothing matches, the shown text is
									// sent.
									if (PhoneCore.brandId==50)
				    		    	    	    	{
					    		    		    	for(int j=0;j<displayNames.size();j++)
							            		{ 
				            		    		    		if (displayNames.get(j)!=null && displayNames.get(j).length()>0 && 
										    	    displayNames.get(j).equals(value) 
								    	    	    	   )
				    		    		    		{ 
								    	    	    		value = formValues.get(j);
								    	    	    		break;
					    		    		    		}	
									}
				    		    		    	}		
									
				    		    		    }	
									    	
								// Values are trimmed, so a field holding only spaces counts as
								// empty.
								if (value==null) value = "";
				    		    	value = value.trim(); 
								
								if (value.length()<=0)
							    	{ 
									if (required!=null && required.length()>0)
			            		    		    	{ 
										required = required.toLowerCase();
										
										// A field is required when the lowercased flag contains
										// yes, true or 1; for example "Yes" becomes "yes" and
										// matches.
										if (required.indexOf("yes")>=0 || required.indexOf("true")>=0 || required.indexOf("1")>=0)
			            		    		    		{
											showToast(getResources().getString(R.string.newuser_pleaseenter)+" "+label);
										    	return; 
			            		    		    		}
			            		    		    	} 
	            		    		    		}	
	            	   		    		    	
								if (validation!=null && validation.length()>0)
								{ 
									validation = validation.toLowerCase();
			            		    		    	
			            		    		    	boolean result = true;
																		    	
			            		    		    	// A rule containing yes, true, 1 or mail turns
			            		    		    	// checking on. mail in the rule or the field name
			            		    		    	// selects the email pattern; otherwise user or
			            		    		    	// password in either selects 2 to 40 letters,
			            		    		    	// digits, underscores or hyphens, and any other
			            		    		    	// field passes. An empty value also goes through the
			            		    		    	// chosen pattern.
			            		    		    	if (validation.indexOf("yes")>=0 || validation.indexOf("true")>=0 || validation.indexOf("1")>=0 || validation.indexOf("mail")>=0)
			            		    		    	{
			            		    		    		if (validation.indexOf("mail")>=0 || name.indexOf("mail")>=0)
							    	    	    		{
												pattern = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
												result = value.matches(pattern);
			            		    		    		}
			            		    		    		else if (validation.indexOf("user")>=0 || name.indexOf("user")>=0 || validation.indexOf("password")>=0 || name.indexOf("password")>=0)
			            		    		    		{
			            		    		    			pattern = "^[A-Za-z0-9_-]{2,40}$";
			            		    		    			result = value.matches(pattern);
			            		    		    		}	
			            		    		    	}				
			            		    		    	if (!result)
			            		    		    	{
			            		    		    		showToast(getResources().getString(R.string.newuser_invalid)+" "+label); 
								    	return;
			            		    		    	}
									
								}
							
								// Stores the entered value in column 3 for the second pass.
								l.set(3,value);
								formFields.set(i,l);
							}
		            		}
						
					query = "";
						
		            	// Second pass: joins name=value pairs with &, skipping rows whose name or
		            	// value is empty; for example, two rows give user=anna&pass=x1.
		            	for(int i=0;i<formFields.size();i++)
		            	{  
		            		List<String> l = formFields.get(i);
						
					if (l!=null && l.size()>=4)
		            			{ 
						name = l.get(0); 
						value = l.get(3);   
						
						if (name!=null && name.length()>0 && value!=null && value.length()>0)
						{ 
							if (query.length()>0) 
							{
								query += "&";
							}		
							// A value with an '@' after its first character, such as an email
							// address, goes in as typed; every other value is URL-encoded.
							if (value.indexOf("@")<=0)
							{	
		                            			value = URLEncoder.encode(value);
							}		
			                    		
						    query += name+"="+value;  
						}  			  
		            			}			
			    		    }
					
					// Brand 50 adds device, dialer and client_ip parameters carrying the app
					// version name and code, the SDK level, the maker and the model.
					if (PhoneCore.brandId==50)
					{	 
						String _version = CommonGui.getInstance().getVersionName();
						int _version_code = CommonGui.getInstance().getVersionCode();
						int sdkVersion = CommonGui.getSdkVersion();
						String appName = "android";
						
						query += "&device=version_name:"+_version+"-version_code:"+_version_code+"-os_version:"+sdkVersion+"-make:"+Build.MANUFACTURER+"-model:"+Build.MODEL;
					
			            		query += "&dialer="+appName;
						query += "&client_ip="+CommonGui.getLocalIpAddress();
		            		}
					
					String uri = PhoneCore.newUserServerUri;  
			            	// [DYNAMIC_PARAMS] becomes ?query when the server URI has no '?' after
			            	// its first character, and the bare query otherwise. For example,
			            	// reg[DYNAMIC_PARAMS] with user=a gives reg?user=a.
			            	uri = uri.replace("[DYNAMIC_PARAMS]", uri.indexOf("?")<=0 ?("?"+query):query); 
			        	
			        	// Sent through the shared request queue under the tag newuser_dynamic
			        	// rather than on a RequestThread.
			        	CommonGui.getInstance().queueHttpRequest(uri, "", "", "", "", "newuser_dynamic");
					return;
					 
      		            	} 
      		            	
      		            	// Template path: every fixed input is read and trimmed, whether or not
      		            	// its row is visible.
      		            	userName = usernameField.getText().toString();
		    		    	password = passwordField.getText().toString();
		    		    	email = emailField.getText().toString();
		    		    	fullName = fullNameField.getText().toString();
		    		    	phoneNumber = phoneField.getText().toString();
		    		    	address = addressField.getText().toString();
		    		    	country = countryField.getText().toString();
		    		    	birthday = birthdayField.getText().toString();
		    		    	gender = genderField.getText().toString();
		    		    	forgotPasswordQuestion = forgotQuestionField.getText().toString();
		    		    	forgotPasswordAnswer = forgotAnswerField.getText().toString();
		    		    	
		    		    	userName = userName.trim(); 
		    		    	password = password.trim();
		    		    	email = email.trim();
		    		    	fullName = fullName.trim();
		    		    	phoneNumber = phoneNumber.trim();
		    		    	address = address.trim();
		    		    	country = country.trim();
		    		    	birthday = birthday.trim();
		    		    	gender = gender.trim();
		    		    	forgotPasswordQuestion = forgotPasswordQuestion.trim();
		    		    	forgotPasswordAnswer = forgotPasswordAnswer.trim();
		    		    	
		    		    	// A visible custom number entry replaces the phone value. The spinner
		    		    	// is checked second, so it wins when both are visible.
		    		    	if (customDidField.getVisibility() == View.VISIBLE)
		    		    	{	
		    		    		phoneNumber = customDidField.getText().toString();
	    		    			phoneNumber = phoneNumber.trim();	 
		    		    	}	
		    		    	
		    		    	if (customDidSpinner.getVisibility() == View.VISIBLE)
		    		    	{	
		    		    		phoneNumber = customDidSpinner.getSelectedItem().toString();
	    		    			phoneNumber = phoneNumber.trim();	 
		    		    	}	
		    		    	
		    		    	// Username rules apply only while its row is visible: the name must be
		    		    	// non-empty, at least usernameMinLen long (3 when a longer name is
		    		    	// needed, else 1) and 2 to 120 letters, digits, underscores or
		    		    	// hyphens. A one-character name such as "a" passes the length check
		    		    	// and is stopped by the pattern.
		    		    	if (usernameLayout.getVisibility() == View.VISIBLE)
		    		    	{	
		    		    		int usernameMinLen = 1;
								    
						if (CommonGui.getInstance().needsLongerUsername()) usernameMinLen = 3;
						    
						if (userName==null || userName.length()<=0) 
						{	
							showToast(getResources().getString(R.string.err_msg_4)); 
							return;
						}
						else if (userName.length()<usernameMinLen)
						{	
							showToast(getResources().getString(R.string.err_msg_9)+" "+Integer.toString(4));
							return;
						}
						else if (!userName.matches("^[A-Za-z0-9_-]{2,120}$"))   //standard extension username
						{	
							showToast(getResources().getString(R.string.err_msg_10));
							return;
						}
		    		    	}		
		    		    	
		    		    	// The password must be at least 4 characters and match the same 2 to
		    		    	// 120 character pattern, so "ab1" is rejected by length and "pass
		    		    	// word" by the pattern.
		    		    	if (passwordLayout.getVisibility() == View.VISIBLE)
		    		    	{	
		    		    		if (password==null || password.length()<=0) 
						{	
							showToast(getResources().getString(R.string.err_msg_5)); 
							return;
						}
						else if (password.length()<4)
						{	 
						    showToast(getResources().getString(R.string.err_msg_11)+" "+Integer.toString(4));
							return;
						}
						else if (!password.matches("^[A-Za-z0-9_-]{2,120}$"))
						{	
							showToast(getResources().getString(R.string.err_msg_12));
							return;
						}
		    		    	}	
		    		    	
						// A custom number must be 3 to 25 characters, each a digit or '+'.
						if (customDidField.getVisibility() == View.VISIBLE || customDidSpinner.getVisibility() == View.VISIBLE)
		    		    	{	
		    		    		if (phoneNumber==null || phoneNumber.length()<=0 || !phoneNumber.matches("^[0-9+]{3,25}$"))
							{    		
								showToast(getResources().getString(R.string.err_msg_15));
								return;  
							}
							
		    		    	}	
	
		    		    	if (emailLayout.getVisibility() == View.VISIBLE)
		    		    	{	
		    		    		// Email is optional; only a non-empty value is checked against the
		    		    		// pattern.
		    		    		if (email!=null && email.length()>0 && !email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) 
							{	
		    		    		showToast(getResources().getString(R.string.err_msg_8));
							return;
						}
		    		    	}
			    
		    		    	if (fullNameLayout.getVisibility() == View.VISIBLE)
		    		    	{	
		    		    		if (fullName==null) fullName = "";  //name can be blank
		    		    	}   
		    		    	
		    		    	// An invalid phone value is blanked rather than rejected; for example
		    		    	// "12" is too short and becomes empty.
		    		    	if (phoneLayout.getVisibility() == View.VISIBLE)
						{    		
		    		    		if (phoneNumber==null || phoneNumber.length()<=0 || !phoneNumber.matches("^[0-9+]{3,25}$"))
							{    		
								phoneNumber = "";   
							}
						}
					
					// An empty phone value falls back to the SIM line number when one longer than
					// one character exists.
					if (getSimNumber().length()>1 && (phoneNumber==null || phoneNumber.length()<=0))
					{	
						phoneNumber = getSimNumber();
					}
		    		    	
		    		    	if (addressLayout.getVisibility() == View.VISIBLE)
		    		    	{	
		    		    		if (address==null || address.length()<=0) 
						{	
							address = "";
						}
						else 
						{	
							// The address may be at most 240 characters, using only letters,
							// digits, space, '.', ',', ';' and '-'. Anything else, such as '#', is
							// refused with the same message.
							if (address.length()>240)
					    		{
					    			showToast(getResources().getString(R.string.err_msg_16));
					    			return; 
						    	}
						
							boolean goodchars = true;
									
				    		    	for(int i=0;i<address.length();i++) 
				    		    	{    		    		
				                		if (!Character.isDigit(address.charAt(i)) && !Character.isLetter(address.charAt(i)) && !(address.charAt(i)==' ') && !(address.charAt(i)=='.') && !(address.charAt(i)==',') && !(address.charAt(i)==';') && !(address.charAt(i)=='-'))
				                		{    		    		
				                    			goodchars = false; 
				                    			break;      
				                		} 
				    		    	} 
									
							if (!goodchars)
				    		    	{	
				    		    		showToast(getResources().getString(R.string.err_msg_16));
								return;
						    	}
							
			    		    	// Splits on single spaces and rejoins the trimmed pieces with one
			    		    	// space between each.
			    		    	String[] addressAr = address.split(" ");
			    		    	
			    		    	for(int i=0;i<addressAr.length;i++) 
			    		    		addressAr[i] = addressAr[i].trim();
			    		    	
			    		    	address = addressAr[0];
			    		    	
			    		    	for(int i=1;i<addressAr.length;i++) 
			    		    		address += (" "+addressAr[i].trim());
		    		    	}	
		    		    } 	 
		    		    	
		    		    	if (countryLayout.getVisibility() == View.VISIBLE)
		    		    	{	
		    		    		if (country==null) country = ""; 
		    		    	}
		    		    	
		    		    	if (birthdayLayout.getVisibility() == View.VISIBLE)
		    		    	{	
		    		    		if (birthday==null) birthday = ""; 
		    		    	}
		    		    	
		    		    	if (genderLayout.getVisibility() == View.VISIBLE)
		    		    	{	
		    		    		if (gender==null) gender = ""; 
		    		    	}
		    		    	
		    		    	if (forgotQuestionLayout.getVisibility() == View.VISIBLE)
		    		    	{	
		    		    		if (forgotPasswordQuestion==null) forgotPasswordQuestion = ""; 
		    		    	} 
		    		    	
		    		    	if (forgotAnswerLayout.getVisibility() == View.VISIBLE)
		    		    	{	
		    		    		if (forgotPasswordAnswer==null) forgotPasswordAnswer = ""; 
		    		    	} 
		    		    	
		    		    	// While the privacy policy row is shown, sending is blocked until its
		    		    	// box is ticked.
		    		    	if (privacyPolicyLayout.getVisibility() == View.VISIBLE)
		    		    	{	
		    		    		if (!privacyPolicyCheckBox.isChecked()) 
						{	
							showToast(getResources().getString(R.string.err_msg_privacy_policy));
							return;
						}
		    		    	}
		    		    	
		    		    	String uri = CommonGui.getInstance().getParameter("new_user_reg_uri");  
			        	
			        	// A leading '*' is removed from the template before tokens are replaced.
			        	if (uri.trim().indexOf("*")==0) uri = uri.substring(1);

                    			// Keeps the name as typed, so it can be saved as displayname
                    			// before it is URL-encoded.
                    			String displayName = fullName;
                    			fullName = URLEncoder.encode(fullName);
                    			phoneNumber = URLEncoder.encode(phoneNumber);
                    			address = URLEncoder.encode(address);
                    			country = URLEncoder.encode(country);
                    			birthday = URLEncoder.encode(birthday);
                    			gender = URLEncoder.encode(gender);
                    			forgotPasswordQuestion = URLEncoder.encode(forgotPasswordQuestion);
                    			forgotPasswordAnswer = URLEncoder.encode(forgotPasswordAnswer);
                    	
			        	// Order matters. Bracketed forms go first, so [USERNAME] does not end up
			        	// as [value]. USERNAME is replaced before NAME, and the two FORGOTPASSWORD
			        	// tokens before PASSWORD, because NAME and PASSWORD are parts of those
			        	// longer tokens.
			        	createUri = uri.replace("[USERNAME]", userName);
			        	createUri = createUri.replace("USERNAME", userName);
			        	createUri = createUri.replace("FORGOTPASSWORDQUESTION", forgotPasswordQuestion);
			        	createUri = createUri.replace("FORGOTPASSWORDANSWER", forgotPasswordAnswer);
			        	createUri = createUri.replace("[PASSWORD]", password);
			        	createUri = createUri.replace("PASSWORD", password);
			        	createUri = createUri.replace("[MAIL]", email);
			        	createUri = createUri.replace("MAIL", email);
			        	createUri = createUri.replace("[NAME]", fullName);
			        	createUri = createUri.replace("NAME", fullName);
			        	createUri = createUri.replace("[PHONE]", phoneNumber);
			        	createUri = createUri.replace("PHONE", phoneNumber);
			        	createUri = createUri.replace("[ADDRESS]", address);
			        	createUri = createUri.replace("ADDRESS", address);
			        	createUri = createUri.replace("COUNTRY", country);
			        	createUri = createUri.replace("BIRTHDAY", birthday);
			        	createUri = createUri.replace("GENDER", gender);
					// DEVICEID comes from the SIP settings rather than from the form.
					createUri = createUri.replace("DEVICEID", PhoneService.getSipSettings().getDeviceId());
					
			        	
			        	// Saved so a later visit can prefill them. sipusername and password are
			        	// saved only when SMS verification is not configured (null or under 3
			        	// characters).
			        	if (email!=null && email.length()>0) CommonGui.getInstance().saveParameter("email", email);
			        	if (displayName!=null && displayName.length()>0) CommonGui.getInstance().saveParameter("displayname", displayName);
			        	
			        	if (PhoneCore.smsVerification==null || PhoneCore.smsVerification.length()<3)
			        	{	
			        		if (userName!=null && userName.length()>0) CommonGui.getInstance().saveParameter("sipusername", userName);
			        		if (password!=null && password.length()>0) CommonGui.getInstance().saveParameter("password", password);
			        	}	
			        	
			        	// Brand 57 appends an XML-RPC createAccount call to newUserServerUri and
			        	// sends that instead of the template, returning before the template
			        	// request is made.
			        	if (PhoneCore.brandId==57) 
					{	
						String uri2 = PhoneCore.newUserServerUri; 
      		            			
			            		uri2 += "<?xml version=\"1.0\"?>";
                        			uri2 += "<methodCall>";
                        			uri2 += "<methodName>createAccount</methodName>";
                        			uri2 += "<params>";
                        			uri2 += "<param>";
                        			uri2 += "<value>";
                        			uri2 += "<struct>";
                        			uri2 += "<member><name>username</name><value><string>USERNAME</string></value></member>";
                        			uri2 += "<member><name>web_password</name><value><string>PASSWORD</string></value></member>";
                        			uri2 += "<member><name>authname</name><value><string>USERNAME</string></value></member>";
                        			uri2 += "<member><name>voip_password</name><value><string>PASSWORD</string></value></member>";
                        			uri2 += "<member><name>i_tariff</name><value><int>Nill</int></value></member>";
                        			uri2 += "</struct>";
                        			uri2 += "</value>";
                        			uri2 += "</param>";
                        			uri2 += "</params>";
                        			uri2 += "</methodCall>";

                        			// The placeholders are replaced after the XML is appended, so
                        			// any USERNAME or PASSWORD text in the server URI itself is
                        			// replaced as well.
                        			uri2 = uri2.replace("USERNAME", userName);
                        			uri2 = uri2.replace("PASSWORD", password);

                        			CommonGui.getInstance().log(4,"EVENT, NewUserReg uri sippy: "+PhoneCore.newUserServerUri);

			        	   	CommonGui.getInstance().queueHttpRequest(uri2, "", "", "", "", "newuser_sippy");
					    	return;
					}
				    	
				    	// Sends the filled template on a background thread; the action
				    	// finishactivity makes responseHandler close this screen when the reply is
				    	// posted.
				    	RequestThread rt = new RequestThread();
				    	rt.url = createUri;
					rt.action = "finishactivity";
        				rt.start();
		    		    	
		    		        // When a lock URI is configured, the phone number, already
		    		        // URL-encoded, is sent to it on a second thread. Its reply is tagged
		    		        // lockphonenumber, so it never starts SMS verification.
		    		        if (PhoneCore.lockPhoneNumberUri!=null && PhoneCore.lockPhoneNumberUri.length()>3 && phoneNumber!=null && phoneNumber.length()>0)
		    		        {  
						String uriLock = PhoneCore.lockPhoneNumberUri.replace("[PHONE]", phoneNumber);
					uriLock = uriLock.replace("PHONE", phoneNumber);
							
					RequestThread rt2 = new RequestThread();
					rt2.url = uriLock;
					rt2.action = "lockphonenumber";
					rt2.start();
							
		    		        }	
			        	
		    		        // Tells an open Settings screen to start its result timer.
		    		        if (Settings.instance!=null) 
				    	{  
			    			Settings.instance.startResultTimer();   
		    		        }	
		    		    	
					// Logged with the password masked.
					CommonGui.getInstance().log(4,"EVENT, NewUserReg uri: "+maskPassword(createUri));
		    		    	
    		            	}	
    		            	catch (Throwable e)
    		            	{
    		            		CommonGui.getInstance().logError(2,"newusereg create" ,e);
    		            	}	  
    		            } 
    		        });
							

    		    	cancel.setOnClickListener(new View.OnClickListener() 
    		    	{ 
    		            public void onClick(View viewParam) 
    		            {
					// Brand 56 also closes the Settings screen behind this one.
					if (PhoneCore.brandId==56)
    		            	{
						if (Settings.instance!=null) Settings.instance.finish();
					}	
					finish();
					
					CommonGui.getInstance().log(5,"EVENT, newusereg onCreate cancel onclick");
				}  		            
    		        });
							
		    	picture.setOnClickListener(new View.OnClickListener() 
    		    	{
    		            public void onClick(View viewParam) 
    		            {
					try
					{	
						// Explains the picture step in a dialog. OK opens the camera with its
						// output written to imageFile, using request code 199, which
						// onActivityResult matches.
						final NewUserReg __this = NewUserReg.this;
    		            		
    		            		AlertDialog.Builder builder = new AlertDialog.Builder(__this);
                    				builder.setMessage(getResources().getString(R.string.picture_msg));
                    				builder.setCancelable(false);
                    				builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
                    				{
                        				public void onClick(DialogInterface dialog, int id) 
                        				{
                        					dialog.cancel();
                        					imageFile = createImageFile();
                        					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        					i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                        					startActivityForResult(i, 199);
                        				} 
                    				});
                    				AlertDialog alert = builder.create();
                    				alert.setTitle(getResources().getString(R.string.picture));
                    				alert.setIcon(R.drawable.dropdown);
                    				alert.show();
					}
					catch (Throwable e)
    		            	{
    		            		CommonGui.getInstance().logError(2,"newusereg TakePicture" ,e);
    		            	}
    		            }  		            
    		        });	   
    		    		
			}	
        		catch (Throwable e)
        		{
            			CommonGui.getInstance().logError(2,"newusereg create" ,e);
        		}	
     	  } 
	
	/**
	 * Reads the device line number and strips '-' and '+'; for example "+1-555-0100" becomes
	 * "15550100". A null result becomes "", and an exception is logged instead of thrown.
	 */
	public final String getSimNumber()
	{
		String number = ""; 
		
		try
		{	
			TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			number = tMgr.getLine1Number();
			
			if (number==null) number = ""; 
			
			if (number.length()>0) number = number.trim().replace("-", "").replace("+", ""); 
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2,"newusereg GetSimNumber", e);
		}
		
		return number;
	}
	
	/**
	 * Shows a long toast centered vertically; failures are logged, not thrown.
	 */
	public final void showToast(String title) 
	{
		try
		{
			Toast toast = Toast.makeText(NewUserReg.this, title, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2,"newusereg ShowToast", e);
		} 
    	}  

	/**
	 * Replaces every occurrence of the current static password with ****; when no password is set,
	 * the text is returned unchanged.
	 */
	private static String maskPassword(String text)
	{
		if (text == null || password == null || password.length() <= 0) return text;
		return text.replace(password, "****");
	}

	/**
	 * Picture directory: a BAC subfolder of the public Pictures directory on SDK 8 and later, else
	 * the external storage root. It is created if missing, and null is returned on any error.
	 */
	private static File getAlbumDir() {
        	try {
            		File storageDir = null;

            		if (CommonGui.getSdkVersion() >= 8) {
                		storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BAC/");
            		} else {
                		storageDir = Environment.getExternalStorageDirectory();
            		}
            		if (!storageDir.exists()) {
                		storageDir.mkdirs();
            		}
            		return storageDir;
        	} catch (Throwable e) {
            		CommonGui.getInstance().logError(2, "newusereg getAlbumDir", e);
            		return null;
        	}
	}

	/**
	 * Always uses the same name, image.jpg, in that directory, so each capture replaces the last.
	 * A null directory throws inside the try, and null is returned.
	 */
	public static File createImageFile() {
        	try {
            		String filePath = getAlbumDir().toString() + "/image" + ".jpg";
            		File image = new File(filePath);
            		return image;
        	} catch (Throwable e) {
            		CommonGui.getInstance().logError(2, "newusereg CreateImageFile", e);
            		return null;
        	}
	}

	/**
	 * Runs when the camera returns. Only request 199 with RESULT_OK continues, handing the photo
	 * to an email app addressed to pictureEmailAddress.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 199 && resultCode == Activity.RESULT_OK) {
        	try {
			BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			// userName and phoneNumber are the static values from the last create click, and
			// phoneNumber is URL-encoded by then.
			final String message = PhoneCore.pictureEmailText + userName;
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{PhoneCore.pictureEmailAddress});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, userName + " - " + phoneNumber);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
            // When no app can send the mail, the user gets a toast instead of a crash.
            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                showToast("There are no email clients installed.");
                CommonGui.getInstance().log(2, "ERROR, newusereg onActivityResult There are no email clients installed.");
            }

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "newusereg onActivityResult", e);
        }
    }
	}
	
	/**
	 * Passes memory-trim levels on to the phone service when it is running.
	 */
	@Override
	public void onTrimMemory( int level ) 
	{
		super.onTrimMemory(level);
		if (PhoneService.instance!=null) PhoneService.instance.handleTrimMemory(level,"newusereg");
	}
	
	/**
	 * Records the time of each touch or key event for the phone service.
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
			CommonGui.getInstance().logError(3,"newusereg onUserInteraction",e);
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
 			CommonGui.getInstance().logError(2,"newusereg onConfigurationChanged", e);
    		}
	}
    	
	/**
	 * Marks the GUI hidden; onResume and onRestart set it visible again.
	 */
	@Override
	protected void onStop() 
	{
		try
		{
			super.onStop();
			PhoneService.guiVisible = false;
			CommonGui.getInstance().putToDebugLog("EVENT, newusereg stopped",5);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2,"newusereg onStop", e);
		}
	}
	
	/**
	 * Clears the same visibility flag when the screen is paused.
	 */
	@Override
	protected void onPause() 
	{
		try
		{
			super.onPause();
			PhoneService.guiVisible = false;
			CommonGui.getInstance().putToDebugLog("EVENT, newusereg paused",5);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2,"newusereg onPause", e);
		}
	} 
	
	/**
	 * For brand 53, also shows the account type dialog every time the screen resumes. The chosen
	 * button replaces COUNT in newUserDidUri with 1 for standard or 3 for premium and queues the
	 * request.
	 */
	@Override
	protected void onResume() 
	{
		try
		{
			super.onResume();   
			PhoneService.guiVisible = true;
			CommonGui.getInstance().putToDebugLog("EVENT, newusereg resumed",5);
			
			if (PhoneCore.brandId==53)
		    {	  
    		    	try
    		    	{	
    		    		final String title = getResources().getString(R.string.choose_account_type_title);
    		    		
    		    		AlertDialog.Builder builder = new AlertDialog.Builder(this);

    		    		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    		    		
    		    		ViewGroup root = (ViewGroup) findViewById(R.id.root_layout);
    		    		
    		    		View layout2 = inflater.inflate(R.layout.adialog_account_type, root);
    		    	
    		    		final Button buttonStandard = (Button) layout2.findViewById(R.id.btn_standard);
    		    		CommonGui.getInstance().setButtonSelector(this, buttonStandard);
    		    		
    		    		final Button buttonPremium = (Button) layout2.findViewById(R.id.btn_premium);
    		    		CommonGui.getInstance().setButtonSelector(this, buttonPremium);
    		    		
    		    		buttonStandard.setText(R.string.btn_account_type_standard);
    		    		buttonPremium.setText(R.string.btn_account_type_premium);
    		    		    		
    		    		builder.setView(layout2);
    		    		
    		    		final AlertDialog dialog = builder.create();
    				
    		    		dialog.setTitle(title);
    		    		dialog.setIcon(R.drawable.dropdown);
    				 
    		    		dialog.show();
    				
    		    		// Touches outside the dialog do not close it, so it stays until one of its
    		    		// buttons or another cancel path closes it.
    		    		dialog.setCanceledOnTouchOutside(false);
    				
    		    		buttonStandard.setOnClickListener(new View.OnClickListener() 
    		    		{
    		    			public void onClick(View viewParam) 
    		    			{   
    		    				dialog.cancel();
						CommonGui.getInstance().log(5,"EVENT, newusereg ChooseAccountType standard onclick");	
						
						// newUserDidUri is used as is apart from COUNT, and is queued under the
						// tag newuserdid.
						String uri = PhoneCore.newUserDidUri;  
		                    			uri = uri.replace("COUNT", "1"); 
		                    						
				        			CommonGui.getInstance().queueHttpRequest(uri, "", "", "", "", "newuserdid");  	 
				    							    						
    		    			}
    		    		});
    				
    		    		buttonPremium.setOnClickListener(new View.OnClickListener() 
    		    		{  
    		    			public void onClick(View viewParam) 
    		    			{
						premiumSelected = true;
    		    				dialog.cancel();
						CommonGui.getInstance().log(5,"EVENT, newusereg ChooseAccountType premium onclick");	
						
						String uri = PhoneCore.newUserDidUri;  
		                    			uri = uri.replace("COUNT", "3");
		                    						
				        			CommonGui.getInstance().queueHttpRequest(uri, "", "", "", "", "newuserdid");  	 
				    					    						
    		    			}
    		    		});	
    		    		  
    		    	} 
    				catch( Throwable e )
    				{
    					CommonGui.getInstance().logError(2,"newusereg ChooseAccountType" ,e);
    				}		
			}
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2,"newusereg onResume", e);
		}
	} 
	

	@Override
	protected void onRestart() 
	{
		try
		{
			super.onRestart();
			PhoneService.guiVisible = true;
			CommonGui.getInstance().putToDebugLog("EVENT, newusereg restarted",5);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2,"newusereg onRestart", e);
		}
	}

	/**
	 * Clears activeInstance so the static handler stops referring to the destroyed screen.
	 */
	@Override
	protected void onDestroy() 
	{
		try
		{
			super.onDestroy();
			activeInstance = null;
			PhoneService.guiVisible = false;
			CommonGui.getInstance().putToDebugLog("EVENT, newusereg destroyed", 5);
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "newusereg onDestroy", e);
		}
	}
	
	static final HostnameVerifier trustAllHostnames = new HostnameVerifier () 
    {  
        public boolean verify(String x, SSLSession sslSession) 
        {  
        	return true; 
        }  
    }; 
    
    /**
     * Static handler receiving RequestThread results. A start_smsverify of "true" opens
     * SmsCodeVerify with the stored username, password and server reply, except for a
     * lockphonenumber reply. The action finishactivity then closes the screen.
     */
    public static Handler responseHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
            	Bundle b = msg.getData();
            	
            	if (b==null) 
            	{	
            		CommonGui.getInstance().log(3,"ERROR, newusereg threadHandler Bundle is NULL");   
                    return;
                }	
            	
            	String action = b.getString("action");
            	String smsverify_answer = b.getString("smsverify_answer");
            	String start_smsverify = b.getString("start_smsverify");
            	
            	if (start_smsverify!=null && start_smsverify.equals("true") && !"lockphonenumber".equals(action)) 
            	{
                	// Uses activeInstance as the context, so the screen must still exist when the
                	// reply arrives.
                	Intent startscreenactivity = new Intent(activeInstance, SmsCodeVerify.class);
    	        	startscreenactivity.putExtra("username", userName);
    	        	startscreenactivity.putExtra("password", password);
    	        	startscreenactivity.putExtra("smsverify_answer", smsverify_answer);
			        activeInstance.startActivity(startscreenactivity);
            	}	        	
            	
            	if (action!=null && action.equals("finishactivity")) 
            	{	
           			activeInstance.finish(); 
            	}   
            }
            catch (Throwable e)
            {
            	CommonGui.getInstance().logError(2, "newusereg threadHandler", e);
            }    
        }
    };
	
	/**
	 * Runs one request for url on its own thread and posts the body, together with action, to
	 * responseHandler. HTTPS and plain URLs take separate branches; step records how far the
	 * request got and appears in error logs.
	 */
	public final class RequestThread extends Thread 
    	{
    		public String url = "";
        	public String action = "";
		
		@Override
        	public void run() 
		{
			BufferedReader in = null;
	    	HttpURLConnection urlConnection = null;
			
			// Any URL containing https:, compared case-insensitively, takes the secure branch.
			if (url.toLowerCase().indexOf("https:")>=0)
			{	
				setName("CreateUserHttps");
				
				int what = 2;

				CommonGui.getInstance().log(what,"EVENT, newuser HttpRequest secure https: "+maskPassword(url)); 
  		 
				int step=2;
				HttpsURLConnection urlHttpsConnection = null;
		 
				try 
				{
					URL url2 = new URL(url);
							  
					step=3;
					urlHttpsConnection = (HttpsURLConnection)url2.openConnection();  
			
					step=4;
					// Allows 12 s to connect and 25 s to read.
					urlHttpsConnection.setConnectTimeout(12000); 
			
					for(int j=0;j<1;j++)
					{	
						step=5;
						urlHttpsConnection.setReadTimeout(25000); 	
						
						if (urlHttpsConnection != null) 
						{
							step=7;
							urlHttpsConnection.connect();
					   
							step=8;
				   
							BufferedReader br = new BufferedReader(new InputStreamReader(urlHttpsConnection.getInputStream()));
							in = br;
					 		
							step=9;
      								StringBuffer sb = new StringBuffer("");
        							String line = "";
        							String NL = System.getProperty("line.separator");
        							step=10;
									
        							int count = 0;
        							final int maxRead = 1000000;
        							
        							// Reads at most 1,000,000 lines, dropping empty lines and
        							// ending each kept line with the platform line separator.
        							while ((line = br.readLine()) != null) 
        							{	
        								count++;
    	    							    
        								if (count>maxRead)
        								{
        									step=23;
        									CommonGui.getInstance().log(5,"EVENT, newuser CreateUserHttp max read exceeded");	
    	    							    break;
        								}
	    							    
        								if (line!=null && line.length()>0)
        								{		
        									sb.append(line + NL);
        								}       
        							}
					     
        							step=11;
        							br.close();
					if (urlHttpsConnection != null) urlHttpsConnection.disconnect();
					urlHttpsConnection = null;
					     
        							step=13;
        							if (true)
        							{				
        								Message message = new Message(); 
						
        								Bundle b = new Bundle();
						
        								message.what = 0;
						
			    								b.putString("action",action);   
        								b.putString("result",sb.toString());   
        								step=17;
						
			    								// With SMS verification configured, the body doubles
			    								// as the verification answer and requests the SMS
			    								// screen.
			    								if (PhoneCore.smsVerification!=null && PhoneCore.smsVerification.length()>3)
										{	
											b.putString("smsverify_answer",sb.toString()); 
											b.putString("start_smsverify", "true");
										}	
										
        								message.setData(b);
                        		
        								responseHandler.sendMessage(message);
        							}        								
        							break;
						}
					}
	    		} 
				catch (Throwable e2) 
				{
					// On failure the error is logged with the password masked, and a message with
					// the same action is still posted, so a finishactivity request closes the
					// screen even though the request failed.
					CommonGui.getInstance().logError(3,"newuser CreateUserHttp ("+Integer.toString(step)+") "+maskPassword(url), e2);
					try
					{
						Message message = new Message(); 
						Bundle b = new Bundle();
			    			message.what = 0;
						b.putString("result","ERROR, newuser CreateUserHttp exception");
						b.putString("action",action);  
						message.setData(b);
				     	responseHandler.sendMessage(message);
					}
					catch (Throwable e)
					{
					}	
				}
				try
				{
					if (urlHttpsConnection != null) urlHttpsConnection.disconnect();
				}
				catch (Throwable e)
				{
				}
			  
			}	
	   		else 
			{
				// Plain HTTP branch: caching is off, redirects are followed and the method is GET.
				int what = 2; 
				int step = 0;
				
				try
				{
					setName("CreateUserHttp");
						  
					CommonGui.getInstance().log(3,"EVENT, userRegRequesUri = "+maskPassword(url));
			    
					step = 3;	
					URL uri = new URL(url); 
					 
					step = 4;
					urlConnection = (HttpURLConnection)uri.openConnection();
					
					step = 5;  
					urlConnection.setConnectTimeout(12000); 	
			 
					for(int j=0;j<1;j++)
					{    	           
						urlConnection.setReadTimeout(25000); //25 seconds read timeout
									    	
						step = 6;
					    					    		 		
				    		urlConnection.setDefaultUseCaches(false);
				    				
				    		urlConnection.setUseCaches(false);
				    		step = 8;
						    				
				    		urlConnection.setAllowUserInteraction(false);
				    		step = 9;
						
			    			urlConnection.setInstanceFollowRedirects(true);
						step = 10;
												
						urlConnection.setDoOutput(false);
				    		urlConnection.setDoInput(true);
				    		step = 12;
			    				
				    		urlConnection.setRequestMethod("GET");			
				    		step = 13;
			    	
						// getResponseCode performs the request; the later connect call has no
						// further effect on an already connected connection.
						urlConnection.getResponseCode();
						step = 15; 
			
						urlConnection.connect(); 
						step = 16; 
							    
				    		in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));      
				    		step = 16;
				    			    
							StringBuffer sb = new StringBuffer("");
				    		String line = "";
							String NL = System.getProperty("line.separator");
						
				    		int count = 0;
				    		final int maxRead = 1000000;
				    		
				    		while ((line = in.readLine()) != null)
							{
								count++;

						    	if (count>maxRead)
					    		{
									step=23;
								CommonGui.getInstance().log(5,"EVENT,userRegRequesUri max read exceeded");	
								    
								break;
					    		}  
			
								if (line!=null && line.length()>0)
								{
				    		    			sb.append(line + NL);
								}
		    		    	}
						if (true)
					    {
			    				try
							{
									in.close();
									in = null; 
							}
			    				catch (Throwable e)
							{
							} 	
			    				
			    				try
							{
			    					if (urlConnection != null) urlConnection.disconnect();

								urlConnection = null;
							}
			    				catch (Throwable e)
							{
							}
						
			    				// Stores the body in Settings.cachedNumber while holding the lock
			    				// of its current object; only this branch does so.
			    				synchronized(Settings.cachedNumber)
						    	{
			    					Settings.cachedNumber = sb.toString(); 
					    		}	
									
					       		CommonGui.getInstance().log(4,"EVENT, NewUserReg request result: "+sb.toString());
					       		
							Message message = new Message(); 
							Bundle b = new Bundle();  	    
							
				    			message.what = 0;
							
				    		b.putString("action",action);   
							
							// The SMS verification flags are added under the same three-character
							// rule as in the HTTPS branch. Unlike that branch, no result text is
							// put in the bundle.
							if (PhoneCore.smsVerification!=null && PhoneCore.smsVerification.length()>3)
							{	
								b.putString("smsverify_answer",sb.toString()); 
								b.putString("start_smsverify", "true");
							}	
							
							message.setData(b);
				         	responseHandler.sendMessage(message);
					    }
					    break;
			    		}
				} 
				catch (Throwable e)
				{
					// Here a failure is only logged and no message is posted, so the screen stays
					// open.
					CommonGui.getInstance().logError(what,"newusereg CreateUser HTTP request ("+Integer.toString(step)+")" ,e);
				}

				try
				{
					if (urlConnection != null) urlConnection.disconnect(); 
				}
				catch (Throwable e)
				{
				}
			}

			// Closes the reader if a branch left it open.
			try
			{
				if (in!=null) in.close();
				in = null;  
			}
			catch (Throwable e)
			{				
			}
		}       	
	}		   	
}
