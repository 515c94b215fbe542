package com.LorneNex.wishtalk;

import android.Manifest;
import android.app.ListActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.lanmelio.mizudroid.sipstack.u;
import java.io.File;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Settings extends ListActivity 
{
	public static String loginSettingKeys = "serveraddress_user,sipusername,password,username,displayname,email,hidemyidentity,textmessaging,voicemailnum,callback_accessnumber,loglevel";

	public static Settings instance = null;

	public Button actionButton = null;
	public Button cancelButton = null;
	public EditText serverAddressField = null;
	public EditText phoneNumberEdit = null;
	public TextView statusText = null;	
	public TextView advancedSettingsView = null;
	public Button cancelButton2 = null;
	public String emptyText = "";	
	public TextView titleView = null;
    public Spinner countrySpinner = null;

    public int settingsLevel = 20;

    int currentState;

    boolean countrySelectionReady;
	
	private String[] countryCodes = null;
	
    public static final class SettingsRowAdapter  extends SimpleAdapter
    {
    	public SettingsRowAdapter(Context context, List<HashMap<String, Object>> data, String[] from, int[] to) 
    	{
    		super(context, data, R.layout.settings_row, from, to);
    	}

   		@Override
   		public final View getView(int position, View convertView, ViewGroup parent)
   		{      	
   				View returnedView = null;
   				try
   				{
   					returnedView = super.getView(position, convertView, parent);
   					if (returnedView != null)
   					{
    					LinearLayout layout = returnedView.findViewById(R.id.settings_row_layout);
   						CommonGui.getInstance().setLinearLayoutSelector(instance, layout, 3);      	   		  				
   					}
   					else if (convertView != null)
   					{
   						returnedView = convertView;
   					}
   				}
   				catch (Throwable ex)
   				{
   					CommonGui.getInstance().logError(2, "settings SpecialAdapter getView", ex);
   				}
   	      	return returnedView; 
   		}
    }
    
	private String formatSettingValue(String paramname)
	{
		String ret = "";
		
		try
		{
			if (paramname != null && paramname.length() > 0)
			{
				String value = null;
				String type = null;
				String optionnames = null;
				String optionvalues = null;
				
				synchronized(CommonGui.contactsByName)
				{	
					if (!CommonGui.contactsByName.containsKey(paramname)) return ret;
					value = CommonGui.contactsByName.get(paramname).get(0);
					if (paramname.equals("password") && value.indexOf("encrypted__") >= 0)
					{
						value = CommonGui.getInstance().decryptStringPrivate(value,"34");
					}		   	
			   	
					type = CommonGui.contactsByName.get(paramname).get(1);
					optionnames = CommonGui.contactsByName.get(paramname).get(3);
					optionvalues = CommonGui.contactsByName.get(paramname).get(4);
				}
			   	
		   		if (value!=null)
		   		{	   			
				   	if (paramname.equals("password") && value.length() > 0)
				   	{
				   		ret = "*****";
				   	}
					else if (paramname.equals("loglevel"))
		   			{
		   				if (!value.equals("1"))
		   					ret = getResources().getString(R.string.sett_enabled);
		   				else
		   					ret = getResources().getString(R.string.sett_disabled);
		   			}
					else if (paramname.equals("dialerintegration"))
		   			{
		   				if (value.equals("-1") || value.equals("0"))
		   					ret = getResources().getString(R.string.sett_disabled);
		   				else
		   					ret = getResources().getString(R.string.sett_enabled);
		   			}
				   	else if (type.equals("0"))
				   	{
				   		if (value.equals("true") || value.equals("2"))
				   			ret = getResources().getString(R.string.sett_enabled);
				   		else
				   			ret = getResources().getString(R.string.sett_disabled);
				   	}
				   	else if (type.equals("1"))
				   	{
				   		if (paramname.equals("ringtimeout") || paramname.equals("calltimeout"))
				   		{
				   			ret = value.substring(0, (value.length()-3));
				   		}
				   		else
				   			ret = value;
				   	}
				   	else if (type.equals("2"))
				   	{
						if (optionnames != null && optionnames.length() > 0 && optionvalues != null && optionvalues.length() > 0)
						{
						    String[] optionnames_ar = optionnames.split(",");
								    	
						    String[] optionvalues_ar = optionvalues.split(",");    												   

							if (optionnames_ar != null && optionnames_ar.length > 0 && optionvalues_ar != null && optionvalues_ar.length > 0)
							{
						    	for (int i=0;i<optionvalues_ar.length;i++)
						    	{
						    		if (optionvalues_ar[i].equals(value))
						    		{
						        		ret = optionnames_ar[i];
						        		break;
						    		}
						    	}
							}	
						}					   		
				   	}				    				    				    	
				   	else if (type.equals("3"))
				   	{
						if (optionnames != null && optionnames.length() > 0 && optionvalues != null && optionvalues.length() > 0)
						{
						    String[] optionnames_ar = optionnames.split(",");
								    	
						    String[] optionvalues_ar = optionvalues.split(",");    												   

							if (optionnames_ar != null && optionnames_ar.length > 0 && optionvalues_ar != null && optionvalues_ar.length > 0)
							{
								String[] values_ar = null;
								if (value.indexOf(",") > 0)
								{
							    	values_ar = value.split(",");
								}
								else
								{
									values_ar = new String[] { value };
								}
								
						    	if (values_ar != null && values_ar.length > 0)
						    	{
						    		ret = "";
						    		for (int i=0;i<values_ar.length;i++)
						    		{
	      								for (int j=0;j<optionvalues_ar.length;j++)
	      								{
	       	      							if (optionvalues_ar[j].equals(values_ar[i]))
	       	      							{
	       	      								if (ret.length() > 0) 
	       	      									ret += ", ";	       	      									
	       	      								
	       	      								ret += optionnames_ar[j];
	       	      							}
	      								}
						    		}
								
						    	}
							}
						}
				   	}				    				    				    	
					else if (type.equals("4"))
					{
						ret = value + "%";
					}										
				   	else if (type.equals("5") || type.equals("6") || type.equals("7"))
				   	{
				   		ret = "";
				   	}				    				    				    	
				   	else if (type.equals("8"))
				   	{	
				   		if (paramname.equals("aec_orig"))
				   		{
							if (optionnames != null && optionnames.length() > 0 && optionvalues != null && optionvalues.length() > 0)
							{
							    String[] optionnames_ar = optionnames.split(",");
									    	
							    String[] optionvalues_ar = optionvalues.split(",");    												   

								if (optionnames_ar != null && optionnames_ar.length > 0 && optionvalues_ar != null && optionvalues_ar.length > 0)
								{
									String[] values_ar = null;
									if (value.indexOf(",") > 0)
									{
								    	values_ar = value.split(",");
									}
									else
									{
										values_ar = new String[] { value };
									}
									
							    	if (values_ar != null && values_ar.length > 0)
							    	{
							    		ret = "";
							    		for (int i=0;i<values_ar.length;i++)
							    		{
		      								for (int j=0;j<optionvalues_ar.length;j++)
		      								{
		       	      							if (optionvalues_ar[j].equals(values_ar[i]))
		       	      							{
		       	      								if (ret.length() > 0) 
		       	      									ret += ", ";	       	      									
		       	      								
		       	      								ret += optionnames_ar[j];
		       	      							}
		      								}
							    		}
									
							    	}
								}
							}	
				   		}
				   		else if (paramname.equals("serveraddress_user"))
					   	{
					   		if (!u.ow || u.zN != 0)
					   			ret = value;
					   		else
					   			ret = getParameter("upperserver");
					   	}
				   	}				    				    				     				    	
		   		}
				
		   		if (ret != null && ret.length() > 0)
		   		{
		   		   	if (!paramname.equals("callreceiver") && ret.indexOf("(") > 0)
		   		   		ret = ret.substring(0,ret.indexOf("("));
		   		   		
                   	ret = ret.trim();
                   	
                   	ret = " [" + ret + "]";
		   		}				   
			}
			else
			{
				CommonGui.getInstance().log(2, "WARNING, _settings: GetSettFormattedValue settname is NULL");
			}				
		}
		catch (Throwable ex)
		{
			ret = "";
			CommonGui.getInstance().logError(2, "settings GetSettFormattedValue", ex);
		}	      	
		
		return ret; 
	}
	
	// License check: known server, sipstack state, then the stored answer
	public static boolean IsPaid()
	{
		int priority = 0;
		
		try
		{				
			if (u.Cp)
			{
				return true;
			}

			String server_user = "";
			if (instance != null) server_user = getParameter("serveraddress_user");
			if (server_user == null || server_user.trim().length()<=0) server_user = CommonGui.getInstance().getParameter("serveraddress_user");
			if (server_user.toLowerCase().indexOf("mizu-voip.com")>=0 ||
				server_user.toLowerCase().equals("mizu"))
			{
				return true;
			}

			if (u.AQ<3)
			{
				CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret false");
				return false;
			}
			if (u.AQ>3)
			{
				CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret true");
				return true;
			}

			String answer = "";
			if (instance != null) answer = getParameter("auliansw2");
			if (answer == null || answer.trim().length()<=0) answer = CommonGui.getInstance().getParameter("auliansw2");

			priority = 1;
			if (answer != null && answer.equals("1"))
			{
				priority = 3;
				CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret true 2");
				return true;
			}

			priority = 4;
			CommonGui.getInstance().log(5, "EVENT, lccccc aaaa ret false 2");
			return false;
		}
		catch (Throwable ex)
		{
			CommonGui.getInstance().logError(3, "settings IsPaid ("+Integer.toString(priority)+")", ex);
		}			
		
		return false;
	}	
	
	private void ParseQRcode(String qrstring)
	{
		try
		{
			if (qrstring != null && qrstring.trim().length()>0 && qrstring.indexOf(":") > 0)
			{
				qrstring = qrstring.replace("{","");
				qrstring = qrstring.replace("}","");
				qrstring = qrstring.replace("\"","");
				
				String[] tokens = qrstring.split(",");
				
				for (int i=0;i<tokens.length;i++)
				{
					if (tokens[i] != null)
					{
						int pos = tokens[i].indexOf(":");
						if (pos > 0)
						{
							String name = tokens[i].substring(0, pos);
							String value = tokens[i].substring(pos+1);
							
							if (name != null && name.trim().length()>0 && value != null)
							{
								name = name.trim();
								value = value.trim();
																
								setParameter("QRCODE_" + name, value);
								CommonGui.getInstance().saveParameter("QRCODE_" + name, value);
								
								// map the QR code keys to setting names
								switch (name)
								{
									case "user":
										name = "sipusername";
										break;
									case "server":
										name = "serveraddress_user";
										break;			
									case "proxy":
										name = "proxyaddress";
										break;
								}
								
								if (name != null && name.length()>0)
								{
									CommonGui.getInstance().log(5, "ParseQRcode SaveParameter: "+name+"="+value);
									setParameter(name,value);
        							CommonGui.getInstance().saveParameter(name,value);
								}
							}									
						}
					}
				}
				
				showToast(getResources().getString(R.string.barcode_success));				

				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run() 
					{
						try
						{	
							if (getParameter("sipusername").length() > 0 && getParameter("password").length() > 0)
							{
								CommonGui.getInstance().log(5, "ParseQRcode autologin because we have received login details");
								if (cancelButton!= null) cancelButton.performClick();									
							}
						}
						catch (Throwable ex)
						{
							CommonGui.getInstance().logError(2, "ParseQRcode timer inner run", ex);
						}						      
					}
				}, 3000);	
			}
			else
			{
				CommonGui.getInstance().log(2, "ERROR, ParseQRcode invalid QRcode: "+qrstring);
			}	
		}
		catch (Throwable ex)
		{
			CommonGui.getInstance().logError(2, "settings ParseQRcode", ex);
		}
	}	
	
	private static int getResStringId(String sname)
	{
		int ret = 0;
		int priority = 1;
		
		try
		{
			Field field = AppResources.StringResIds.class.getField(sname);
			priority = 2;
			ret = field.getInt(null);
		}
		catch (Throwable ex)
		{
			CommonGui.getInstance().logError(3, "settings getResStrId ("+Integer.toString(priority)+")", ex);
		}
		return ret;
	}        
	private static int getResArrayId(String sname)
	{
		int ret = 0;
		int priority = 1;
		
		try
		{
			Field field = AppResources.ArrayIds.class.getField(sname);
			priority = 2;
			ret = field.getInt(null);
		}
		catch (Throwable ex)
		{
			CommonGui.getInstance().logError(3, "settings getResArrayId ("+Integer.toString(priority)+")", ex);
		}
		return ret;
	}            
	
    static String cachedUsername = "";
	public static String getAutoCuUsername()
    {
		try
		{
			if (cachedUsername.length() > 3)
			{
				return cachedUsername;
			}
			else
			{
				cachedUsername = u.a().f();					
				if (cachedUsername==null) cachedUsername="";
			}			
		}
		catch (Throwable ex)
		{
			CommonGui.getInstance().logError(3, "settings GetAutoCUUsername", ex);
		}
		return cachedUsername;			
    }

    public static String getAutoCuPassword()
    {
		String password = "";		
		try
		{
			String rndseed = Integer.toString(CommonGui.getInstance().randomInRange(999999));				
			String md5 = CommonGui.md5Hash(getAutoCuUsername());
			int len = 12;
			if (len > md5.length()) len = md5.length();
			password = md5.substring(0, len);
		}
		catch (Throwable ex)
		{
			CommonGui.getInstance().logError(3, "settings GetAutoCUPassword", ex);
		}
		return password;			
    }

    // Sets the default HTTPS socket factory to a TLS context with the platform's certificate checks
    static void initSslContext()
    {
    	try
    	{
    		SSLContext sslContext = SSLContext.getInstance("TLS");
    		sslContext.init(null, null, new SecureRandom());
    		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    	}
    	catch (Throwable ex)
    	{
    		CommonGui.getInstance().logError(2, "settings TrustEveryone", ex);
    	}
    }

    private void PopulateCountrylist()
    {
    	try
    	{
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_center);
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		countrySpinner.setAdapter(adapter);			    		

    	    countryCodes = MyApplication.getContext().getResources().getStringArray(R.array.countrycode_array);    			
    			
    		if (countryCodes != null && countryCodes.length > 0)
    		{
    			String deviceLang = MyApplication.getContext().getResources().getConfiguration().locale.getCountry();
    			if (deviceLang != null && deviceLang.length()==2)
    			{
    				int preselPos = 0;
    				for (int i=0;i<countryCodes.length;i++)
    				{
    					final String name = countryCodes[i].substring(countryCodes[i].indexOf(",")+1,countryCodes[i].lastIndexOf(","));    				
    					String country = countryCodes[i].substring(0,countryCodes[i].indexOf(","));
    					
    					if (country != null && country.equalsIgnoreCase(deviceLang)) preselPos = i;							
    						
    					adapter.add(name);		    						    			
    				}
    						    			
    				if (preselPos >= 0 && preselPos < countryCodes.length)
    				{
    					countrySpinner.setSelection(preselPos);
    					String code = countryCodes[preselPos].substring(countryCodes[preselPos].lastIndexOf(",")+1).trim();
    					if (code != null)
    					{
    						String input = phoneNumberEdit.getText().toString();
    						if (input != null && input.length()>0) 
    						{
    							input=input.trim();
    							if (input.indexOf(code)!=0 &&
    									input.indexOf("+"+code)!=0) 
    							{
    								code += input;    							
    							}
    						}				
    						phoneNumberEdit.setText("+"+code);			    							    							
    					}				
    				}

    				for (int i=0;i<CommonGui.accountsSaved.size();i++)
    				{
    					String uname = CommonGui.accountsSaved.get(i).get(4);
    					adapter.add(uname);
    				}    					

    				countrySelectionReady = false;
    				countrySpinner.setOnItemSelectedListener(
    		    		new AdapterView.OnItemSelectedListener() 
    		    		{
    		    			@Override
    		    			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    		    			{	    		    				
    		    				if (countrySelectionReady && pos>=0 && pos<countryCodes.length)
    		    				{
    		    					String code = countryCodes[pos].substring(countryCodes[pos].lastIndexOf(",")+1).trim();

    		    					if (code != null && code.length() > 0)
    		    					{
    		    						String input = phoneNumberEdit.getText().toString();    		    						
    		    						if (input != null && input.length()>4) 
    		    						{
    		    							input=input.trim();
    		    							if (input.indexOf("+")==0) 
    		    							{
    		    								int len = 3;    //+34  2 digit							
    		    								input=input.substring(len);     		    							    
    		    							}
    		    							else if (input.length()>9)
    		    							{
    		    								int len = 2;    //34    2 digit							
    		    								input=input.substring(len);     		    							    				    								    								    								
    		    							}
    		    						}
    		    						else input="";

    		    						phoneNumberEdit.setText("+"+code+input);	    								
    		    					}
    		    				}
    			    			countrySelectionReady = true;
    		    			}

    			    		@Override
    			    		public void onNothingSelected(AdapterView<?> parent) 
    			    		{
    			    		}	    		    	 
    		    		});    					    				
    			}
    			else
    			{
    				CommonGui.getInstance().log(2, "ERROR, settings PopulateCountrylist locale is NULL");
    			}	    			
    		}
    		else
    		{
    			countrySpinner.setVisibility(View.GONE);
    			CommonGui.getInstance().log(2, "ERROR, settings PopulateCountrylist no available countries");
    		}
    	}
    	catch (Throwable ex)
    	{
    		CommonGui.getInstance().logError(2, "settings PopulateCountrylist", ex);
    	}
    }    

	private static final int MY_PERMISSIONS_SETTCAMERA = 190;
	
    private void PPrequestCameraPermission()
    {
    	try
    	{
			if (ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED || 
					ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED || 
					ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED
				)
			{
				if (ActivityCompat.shouldShowRequestPermissionRationale(Settings.this, Manifest.permission.CAMERA)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Settings.this, Manifest.permission.READ_EXTERNAL_STORAGE)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
	    			showToast(SettingsCache.appName + " needs permission to take your picture");

  				    Handler handler = new Handler();
   				    handler.postDelayed(new Runnable() 
				    {
				       @Override
				       public void run() 
				       {
				    	   try
				    	   {
				    		   ActivityCompat.requestPermissions(Settings.instance, new String[]{Manifest.permission.CAMERA, 
				    				    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Settings.MY_PERMISSIONS_SETTCAMERA);
				    	   }
				    	   catch (Throwable ex)
				    	   {
				    		   CommonGui.getInstance().logError(2, "request permission inner run: "+Integer.toString(Settings.MY_PERMISSIONS_SETTCAMERA), ex);    				
				    	   }
				       }
   				    }, 3000);					
				}
				else
				{
					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(Settings.this, new String[]{Manifest.permission.CAMERA, 
			    			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
							Settings.MY_PERMISSIONS_SETTCAMERA);
				}
				
			}
			else
			{
				showProfilePicturePopup((Bitmap) null);
			}
    	}
    	catch (Throwable ex)
    	{
    		CommonGui.getInstance().logError(2, "settings PPrequestCameraPermission", ex);
    	}		    	
    }
    
	private static File getAlbumDir() 
    {
        File dir = null;
        
    	try
    	{    	
            if(CommonGui.getSdkVersion() >= 8)
            {
                dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BAC/");
            }
            else
            {
                dir = Environment.getExternalStorageDirectory();
            }

            if(!dir.exists())
            {
                dir.mkdirs();
            }   			    		
    	}
    	catch (Throwable ex)
    	{
    		dir = null;
    		CommonGui.getInstance().logError(2, "settings getAlbumDir", ex);
    	}
        
        return dir;
    }
    
    private void showSettings()
    {    	
    	try
    	{
		    settingsLevel = CommonGui.StringToInt("0",0);		    					    
    		
		    refreshList(0, "");

		    String title = getResources().getString(R.string.settings_title);
		    titleView.setText(title);
    	}
      	catch (Throwable ex)
      	{
      		CommonGui.getInstance().logError(2, "settings ShowSettings", ex);    	
      	}  		
    } 	    
}
