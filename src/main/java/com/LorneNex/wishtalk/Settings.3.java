package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import com.lanmelio.mizudroid.sipstack.u;
import java.io.File;
import java.util.HashMap;
import java.util.List;

public class Settings extends ListActivity {
    private File pictureFile;

    public Button actionButton = null;
    public Button cancelButton = null;
    public EditText serverAddressField = null;

    public EditText hostEdit = null;
    public EditText passwordEdit = null;
    public EditText phoneNumberEdit = null;

    public TextView statusText = null;
    public TextView advancedSettingsView = null;
    public Button cancelButton2 = null;

    public String emptyText = "";

    public View footerView = null;

    public final int initialMode;
    int currentMode;

    public static final class SettingsRowAdapter extends SimpleAdapter
    {
        public SettingsRowAdapter(Context context, List<HashMap<String,Object>> data,
                String[] valueNameTags, int[] textViewIds)
        {
            super(context, data, R.layout.settings_row, valueNameTags, textViewIds);
        }

        // This function is called by the ListView
        // in order to initialize the row's views
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View returnedView = null;

            try {
                // Call super's getView to initialize the row
                returnedView = super.getView(position, convertView, parent);

                if (returnedView != null) {
                    LinearLayout row = (LinearLayout)returnedView.findViewById(R.id.settings_row_layout);
                    CommonGui.getInstance().setLinearLayoutSelector(instance,row,3);
                } else if (convertView != null) {
                    returnedView = convertView;
                }
            } catch (Throwable thr) {
                CommonGui.getInstance().logError(2, "settings SpecialAdapter getView", thr);
            }

            return returnedView;
        }
    }


    Bitmap avatarBitmap;

    private void showProfilePicturePopup(Bitmap profile_picture) {
        try {
            CommonGui.getInstance().log(5, "EVENT, ProfilePicturePopup on click");

            avatarBitmap = profile_picture;
            Button btn_load;
            Button btn_take;

            String title = getResources().getString(R.string.sett_display_name_profilepicture);

            AlertDialog.Builder dialog = new AlertDialog.Builder(Settings.this);
            dialog.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.adialog_profile_picture, (ViewGroup) findViewById(R.id.root_layout));
            btn_load = (Button) view.findViewById(R.id.btn_pic_load);
            btn_take = (Button) view.findViewById(R.id.btn_pic_take);

            ImageView img = (ImageView) view.findViewById(R.id.img_my_picture);

            if(avatarBitmap != null) {
                img.setImageBitmap(avatarBitmap);
            } else {
                String profile_pic = CommonGui.getInstance().getProfilePicName(getParameter("sipusername"));
                avatarBitmap = CommonGui.loadImageFromStorage(profile_pic,false);
                if(avatarBitmap != null) {
                    img.setImageBitmap(avatarBitmap);
                }
            }

            dialog.setView(view);

            dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        CommonGui.getInstance().log(5, "EVENT, ProfilePicturePopup ok onclick");

                        if(avatarBitmap != null) {
                            String profile_pic = CommonGui.getInstance().getProfilePicName(getParameter("sipusername"));
                            CommonGui.saveImageToInternalStorage(avatarBitmap,profile_pic);
                            CommonGui.getInstance().saveParameter("profilepicture",profile_pic);
                            Settings.setParameter("profilepicture",profile_pic);

                            String sipusername = u.Bu.substring(0, u.Bu.indexOf(":"));
                            String sipuser = u.Bu.substring(u.Bu.indexOf(":")+1, u.Bu.indexOf("@"));
                            String sipserver = u.Bu.substring(u.Bu.indexOf("@")+1, u.Bu.lastIndexOf(":"));
                            String sipport = u.Bu.substring(u.Bu.lastIndexOf(":")+1);

                            AutoprovTask.ftpHost = sipserver;
                            AutoprovTask.ftpPort = 21;
                            if(sipport != null && sipport.length()>0 && CommonGui.isNumber(sipport)) {
                                AutoprovTask.ftpPort=CommonGui.parseIntOrDefault(sipport,AutoprovTask.ftpPort);
                            }

                            AutoprovTask.ftpUser = sipusername;
                            AutoprovTask.ftpPassword = sipuser;
                            AutoprovTask.localFileName = profile_pic;
                            AutoprovTask.remoteDirectory = "";
                            AutoprovTask.taskType = "myprofilepic_upload";
                            AutoprovTask.remoteFileName = profile_pic;
                            AutoprovTask.startRequested = true;
                        }
                    }
                    catch (Throwable thr) {
                        CommonGui.getInstance().logError(2, "ProfilePicturePopup OK click", thr);
                    }
                    avatarBitmap = null;
                }
            });

            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    CommonGui.getInstance().log(5, "EVENT, ProfilePicturePopup cancel onclick");
                    avatarBitmap = null;
                }
            });

            final AlertDialog myDialog = dialog.create();
            myDialog.setTitle(title);
            myDialog.setIcon(R.drawable.dropdown);
            myDialog.show();

            btn_load.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonGui.getInstance().log(5, "EVENT, ProfilePicturePopup button load picture click");

                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, 456);

                    myDialog.cancel();
                }
            });

            btn_take.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonGui.getInstance().log(5, "EVENT, ProfilePicturePopup button take picture click");

                    pictureFile=createImageFile();

                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));

                    startActivityForResult(cameraIntent, 299);

                    myDialog.cancel();
                }
            });
        } catch (Throwable ex) {
            CommonGui.getInstance().logError(2, "settings ProfilePicturePopup", ex);
        }
    }


    public static boolean setParameter(String parname, String parvalue)
    {
        boolean result = false;
        List<String> parset;

        try {
            if(parname != null && parname.length()>0) {
                if(CommonGui.contactsByName == null) {
                    CommonGui.getInstance().putToDebugLog("WARNING, Settings SaveParameter no settings",2);
                    return false;                    
                }
                
                synchronized(CommonGui.contactsByName)
                {
                    if (CommonGui.contactsByName.containsKey(parname)) {
                        if (parname.equals("password")) {
                            parset = CommonGui.contactsByName.get(parname);
                            parvalue = CommonGui.getInstance().encryptStringPrivate(parvalue, "34");
                        } else {
                            parset = CommonGui.contactsByName.get(parname);
                        }

                        parset.set(0, parvalue);
                    } else {
                        parset = buildValueList(parvalue, "-1", "-1", "", "");
                        CommonGui.contactsByName.put(parname, parset);
                    }
                    result = true;
                }                
            } else {
                // input parameters are wrong
                CommonGui.getInstance().putToDebugLog("WARNING, Settings SaveParameter no input param",3);
            }            
        } catch (Throwable thr) {
            CommonGui.getInstance().logError(3, "Settings SaveParameter", thr);
        }

        return result;
    }
    
    public static String getParameter(String parname)
    {
        int errorstage = 1;
        
        try {
            if(parname != null && parname.length()>0) {
                errorstage = 30;
                String returnstring = "";
                if(CommonGui.contactsByName != null) {
                    
                    synchronized(CommonGui.contactsByName)
                    {

                        if (CommonGui.contactsByName.containsKey(parname)) {
                            if (parname.equals("password")) {
                                return CommonGui.getInstance().decryptStringPrivate(CommonGui.contactsByName.get(parname).get(0), "34");
                            } else {
                                returnstring = CommonGui.contactsByName.get(parname).get(0);
                            }
                        } else {
                            return "";
                        }
                    }                  
                }
                return (returnstring!=null)?(returnstring):"";
            } else {
                // input parameters are wrong
                errorstage = 2;
                CommonGui.getInstance().putToDebugLog("WARNING, Settings GetParameter no input param",3);
                return "";
            }
        } catch (Throwable thr) {
            CommonGui.getInstance().logError(3,"Settings GetParameter (" + Integer.toString(errorstage) + "), parameter: " + parname, thr);
        }
        
        return "";
    }

    public static void resetSettingsMap() {
        try {
            if(CommonGui.contactsByName != null) {
                CommonGui.contactsByName.clear();
            }
            CommonGui.contactsByName = null;
            CommonGui.contactsByName = new HashMap<String, List<String>>();

            if(CommonGui.settingsMap != null && CommonGui.settingsMap.size() > 0) {
                synchronized(CommonGui.settingsMap)
                {
                    CommonGui.contactsByName.putAll(CommonGui.settingsMap);
                }
            }
        } catch (Throwable thr) {
            CommonGui.getInstance().logError(2, "settings CreateSettMapTemp", thr);
        }
    }

    public static void commitSettingsMap() {
        try {
            if(CommonGui.contactsByName != null && CommonGui.contactsByName.size()>=0) {
                if(CommonGui.settingsMap == null || CommonGui.settingsMap.size() <= 0) {
                    CommonGui.getInstance().log(2, "WARNING, SaveSettMapFromTemp real settings is NULL");
                    CommonGui.settingsMap = new HashMap<String, List<String>>();
                }

                synchronized(CommonGui.settingsMap)
                {
                    CommonGui.settingsMap.putAll(CommonGui.contactsByName);
                }
            } else {
                CommonGui.getInstance().log(2, "ERROR, SaveSettMapFromTemp temporary settings is NULL");
            }
        } catch (Throwable thr) {
            CommonGui.getInstance().logError(2, "settings UpdateTempSettMap", thr);
        }
    }

    public static void parseExtraOptions(String extraoptions_str) {
        try {
            if(extraoptions_str != null && extraoptions_str.trim().length()>=2) {
                String[] options = extraoptions_str.trim().split(";");
                if(options != null && options.length > 0) {
                    for(int i=0; i < options.length; i++) {
                        if (options[i]!= null && options[i].length()>0 && options[i].indexOf("=")>0) {
                            String param = options[i].substring(0,options[i].indexOf("=")).trim();
                            String value = options[i].substring(options[i].indexOf("=")+1).trim();
                            if(param!= null && param.length()>0 && value != null) {
                                setParameter(param, value);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "settings ParseExtraoption", e);
        }
    }
}
