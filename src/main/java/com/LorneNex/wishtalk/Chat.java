/*
 * Shows one chat or SMS conversation, keeps its history in a text file per account and contact,
 * and sends new messages through the SIP stack or an SMS route chosen by the "action" extra.
 * onCreate and onNewIntent read the intent extras and call createChatList. That method loads the
 * history into the static messages list, binds the listeners and fills rowData for ChatRowAdapter.
 * sendMessage and showIncomingChat append rows and redraw through refreshList. onPause writes
 * changed messages back to the file and drops the list, so onResume rebuilds it from disk.
 * Pictures are picked or shot, scaled, saved, handed to AutoprovTask for FTP upload and then sent
 * as a link after a delay.
 */
package com.LorneNex.wishtalk;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Chat  extends ListActivity 
{
  /**
   * The live chat screen, set in onCreate and cleared in onDestroy. Static helpers and listeners
   * created elsewhere reach the views and resources through it, so it is null whenever no chat
   * screen exists.
   */
  public static Chat instance = null;

  /** True while a chat screen is being built (its views not bound yet): an incoming chat waits for it. */
  static boolean shouldDelay(String text)
  {
    // onCreate sets instance before it binds statusView, so this is true only in the gap between
    // those two steps.
    return instance != null && instance.statusView == null;
  }
  /**
   * The view fields are bound by findViewById in onCreate and stay null until then.
   */
  public TextView statusView = null;
  public TextView titleView = null;
  public EditText messageInput = null;
  public TableRow pickContactRow = null;
  public EditText toNumberInput = null;
  public ImageButton pickContactButton = null;
  public ScrollView messageScroll = null;
  public ImageButton sendButton = null;
  public TextView charCountView = null;
  private ImageButton cameraShotButton = null;
  /**
   * Background color of the header row, read in onCreate only when the background is a
   * ColorDrawable, else 0. displayStatus uses grey status text when it equals white.
   */
  int headerColor = 0;
  /**
   * "chat" when the action extra is "chat" or "voipchat", else "sms". It picks the history file
   * prefix, the send path in sendAction and whether the character counter shows.
   */
  private String actionType = "";
  /**
   * The raw action extra. sendSms routes on its value ("apisms", "nativesms" or "voipsms").
   */
  private String action = "";
  public String messageTypeLabel = "";
  /**
   * Set after each send. sendMessage adds the row in both of its branches, so the row does not
   * depend on this flag.
   */
  public boolean sent = false;
  /**
   * History of the open conversation. Each row is [number, name, text, date, status]: status "0"
   * means waiting, and "2" or "4" draw the green or black icon. It is static so addMessage and
   * setSmsStatus can reach it, and onPause sets it to null after saving.
   */
  public static List<List<String>> messages = null;
  private String contactId = "";
  private String contactDisplayName = "";
  /**
   * Peer of the open conversation. It is static because the static addMessage writes it into slot
   * 0 of every row. It stays empty while the user types a recipient into the To field.
   */
  public static String contactNumber = "";
  public static String contactName = "";
  /**
   * The contactNumber that was open before the latest onCreate or onNewIntent replaced it.
   */
  public static String previousContactNumber = "";
  /**
   * Message extra of the opening intent, with tags stripped. onResume passes contactName and
   * messageDate again but a null message, so this first message is not added a second time.
   */
  public static String initialMessage = "";
  public static String messageDate = "";
  /**
   * Status text and kind last shown, shared across screens. A status of "Initialized" never
   * replaces lastStatus.
   */
  private static String lastStatus = "";
  private static String lastStatusKind = "";
  /**
   * Set by every addMessage call and by each camera click. onPause writes the history file only
   * while this is true and the list is not empty.
   */
  public static boolean messagesChanged = false;
  private ChatRowAdapter chatAdapter = null;
  /**
   * True from createChatList until onPause. onResume rebuilds from the file when it is false and
   * only redraws when it is true.
   */
  private boolean listCreated = false;
  /**
   * Keeps createChatList from stacking a second pair of text watchers on the same fields when it
   * runs again.
   */
  private boolean textWatchersAdded = false;
  /**
   * Once true, sendAction stops sending the per-recipient group notice. The first send or an
   * incoming message sets it, and onDestroy clears it.
   */
  private boolean groupChatStarted = false;
  /**
   * Comma list of participant names, passed as the second argument of every sipStack.dial call on
   * this screen.
   */
  private String groupName = "";
  /**
   * Comma list of numbers added through addToGroupChat, shown in the title after contactNumber.
   */
  private String extraNames = "";
  /**
   * Backing rows of chatAdapter, one map per messages entry in the same order. A list position is
   * therefore also an index into messages, which the image click handler relies on.
   */
  final ArrayList<HashMap<String, Object>> rowData = new ArrayList<HashMap<String, Object>>();
  
  /**
   * Cached by getPicName so the camera file and the saved PNG share one base name. It is cleared
   * when the picture dialog closes with OK or Cancel.
   */
  String pictureName = "";
 
  /**
   * Target file handed to the camera app. onActivityResult decodes it for request 3244.
   */
  private File cameraFile;

  /**
   * Last Message and Kind passed to displayStatus, kept only to skip an identical repeat call.
   */
  private String lastStatusText = "";
  private String lastStatusKindText = "";
  
// menu item ids
  final int menuClose = 0;
  /**
   * These fields are final with constant initializers, which makes them constant variables, so
   * onMenuItemSelected can use them as switch case labels.
   */
  final int menuClearHistory = 1;
  final int menuFileTransfer = 2;
  final int menuCall = 3;
  final int menuPickContact = 4;
  final int menuContactDetails = 5;
  final int menuGroupChat = 6;
  final int menuSendImage = 7;
  final int menuSendContact = 8;
  
  
  /**
   * Resolves a gallery Uri to a file path through the MediaStore DATA column, decodes it at a
   * quarter of each dimension, then scales so the longer side is 1024 with the aspect kept. It
   * returns null on any failure. Example: a 3000x2000 photo decodes to 750x500, the ratio is
   * 750/1024 = 0.732, and the result is 1024x682.
   */
  private static Bitmap getPictureFromUri(Uri selectedImage) 
  {
    Cursor cursor = null;
    try
    {
      String[] filePathColumn = new String[]{ MediaStore.Images.Media.DATA };
      // Uses the live screen's content resolver, so this only works while instance is set.
      cursor = instance.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
      cursor.moveToFirst();
      String filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
      cursor.close();
      
      BitmapFactory.Options options = new BitmapFactory.Options();
      float MAX_HEIGHT = 1024.0f;
      float MAX_WIDTH = 1024.0f;
      // A sample size of 4 keeps a quarter of each dimension, a sixteenth of the pixels, which
      // limits memory before the exact resize below.
      int inSampleSize = 4;
      options.inSampleSize = inSampleSize;

      Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
      if (bmp == null)
      {
        CommonGui.getInstance().log(2, "ERROR, chat GetpictureFromUri bitmap is NULL");
        return null;
      }

      int bmpWidth = bmp.getWidth();
      int bmpHeight = bmp.getHeight();

      Log.v("Pictures", "Width and height are " + bmpWidth + "--" + bmpHeight);
      
      // The longer side is set to 1024 and the other is divided by the same ratio. A small source
      // is enlarged as well as a large one shrunk.
      if (bmpWidth > bmpHeight)
      {
        float ratio = bmpWidth / MAX_HEIGHT;
        bmpWidth = (int) MAX_HEIGHT;
        bmpHeight = (int)(bmpHeight / ratio);
      }
      else if (bmpHeight > bmpWidth) 
      {
        float ratio = bmpHeight / MAX_WIDTH;
        bmpHeight = (int) MAX_WIDTH;
        bmpWidth = (int)(bmpWidth / ratio);
      }
      else
      {
        // A square source always becomes 1024x1024.
        bmpHeight = (int)MAX_HEIGHT;
        bmpWidth = (int)MAX_WIDTH;
      }
      
      // Filtering is off, so the resize uses nearest-neighbour sampling.
      bmp = Bitmap.createScaledBitmap(bmp, bmpWidth, bmpHeight, false);
      return bmp;
    }
    catch (Throwable ex) { CommonGui.getInstance().logError(2, "chat GetPictureFromUri", ex); }
    
    // Reached only after a failure. The success path closes the cursor before decoding.
    try {if (cursor!=null) cursor.close();} catch (Throwable e1) {}
    return null;
  }
  
  /**
   * Rebuilds the screen for contactNumber and actionType. It clears the unread counter, caches the
   * contact name, loads the history file into messages and appends the given message if any. It
   * then sets the title and focus, binds the listeners and creates a fresh adapter over rowData.
   * onCreate, onNewIntent and onResume (after a pause) call it, and every step sits in one try, so
   * a failure skips the rest.
   */
  private void createChatList(String name, String date, String message)
  {
    try
    {
      // Set first so that a later onResume only redraws instead of rebuilding, even if a step
      // below throws.
      listCreated = true;
      if (contactNumber!=null && contactNumber.length()>0)
      {
        // Opening a conversation counts its messages as read, so the unread counter of this number
        // for the current type is dropped.
        if (actionType.equals("sms"))
        {
          if (PhoneService.unreadSmsCounts.get(contactNumber)!=null) PhoneService.unreadSmsCounts.remove(contactNumber);
        }
        else if (actionType.equals("chat"))
        {
          if (PhoneService.unreadChatCounts.get(contactNumber)!=null) PhoneService.unreadChatCounts.remove(contactNumber);
        }
       }

      if (actionType.equals("chat"))
      {
        charCountView.setVisibility(View.GONE);
      }
      else
      {
        charCountView.setVisibility(View.VISIBLE);
      }
      
      
      // A missing name, or one that just repeats the number, is replaced by the contact lookup.
      if (contactNumber!=null && contactNumber.length()>0 && (name==null || contactNumber.equals(name)))
        {
          name = Call.getContactNameFromNumber(contactNumber, true);
        }
        
      // Caches number to "name_*_id" in the settings cache, using id "-1" when the contact id is
      // missing or not numeric. Example: name "Ann" with id "42" stores "Ann_*_42".
      if (contactNumber!=null && contactNumber.length()>0 && name!=null && name.length()>0)
      {
        if (CommonGui.settingsCache == null) CommonGui.getInstance().loadSettingsCache();
        String sip = Call.getContactIdFromNumber(contactNumber);
        if (sip==null || sip.length()<=0 || !CommonGui.isNumber(sip))
          sip = "-1";
        CommonGui.settingsCache.put(contactNumber, name+"_*_"+sip);
        CommonGui.getInstance().saveSettingsCache();
      }
          
      if (contactNumber!=null && contactNumber.length()>0)
      {
        contactId = Call.getContactIdFromNumber(contactNumber);
        contactDisplayName = Call.getContactNameFromNumber(contactNumber, false);  
      }
      
      // Starts empty and is replaced by the file rows when a history file exists. With no file the
      // contact picker row is shown instead.
      messages = new ArrayList<List<String>>();
      if (actionType.equals("sms"))
      {
        messageTypeLabel = getResources().getString(R.string.msg_type_sms);
        // The file name is the type prefix, the account name and the sanitized number, separated
        // by "___". onPause, saveMissedIncomingChat and the clear-history menu build the same
        // name.
        if (!CommonGui.fileExists("smsa___"+PhoneService.accountName2+"___"+fileNamePart(contactNumber)+".txt")) pickContactRow.setVisibility(View.VISIBLE);
        else messages = CommonGui.readListFromFile("smsa___"+PhoneService.accountName2+"___"+fileNamePart(contactNumber)+".txt");
      }
      else
      {
        messageTypeLabel = getResources().getString(R.string.msg_type_chat);
        if (!CommonGui.fileExists("chata___"+PhoneService.accountName2+"___"+fileNamePart(contactNumber)+".txt")) pickContactRow.setVisibility(View.VISIBLE);
        else messages = CommonGui.readListFromFile("chata___"+PhoneService.accountName2+"___"+fileNamePart(contactNumber)+".txt");
      }

      // A comma in the To field means several recipients, so the picker row stays visible for
      // adding more.
      if (toNumberInput!=null && toNumberInput.getText().toString()!=null && toNumberInput.getText().toString().indexOf(",")>0) pickContactRow.setVisibility(View.VISIBLE);

      // The incoming message is appended after the history is loaded, so it lands last. addMessage
      // sets messagesChanged, so onPause saves it.
      if (message!=null && message.length()>0) addMessage(contactNumber, name, date, message);

      if (contactNumber!=null && contactNumber.length()>0)
      {
        // Fills the To field only when it is blank, so a recipient list the user already typed is
        // kept.
        String curtext = toNumberInput.getText().toString();
        if ( curtext==null || curtext.trim().length()<=0) 
        {
          toNumberInput.setText(contactNumber);
        }
        messageInput.setFocusable(true); 
        messageInput.requestFocus();
        
        // Title is "<type> - <number>", plus any group members. Example: "Chat - 100,200" after
        // 200 was added.
        String titletext = messageTypeLabel+" - "+contactNumber;
        if (extraNames!=null && extraNames.length()>0) titletext+=","+extraNames;
        titleView.setText(titletext);
        populatePresence(contactNumber);
      }
      else
      {
        // With no contact, input starts in the To field and the title shows only the type label.
        toNumberInput.setFocusable(true);
        toNumberInput.requestFocus();
        titleView.setText(messageTypeLabel);
      }
      
      // Hides the keyboard for both fields now, and once more 150 ms later on the main thread,
      // after the focus requests above have been processed.
      CommonGui.getInstance().hideKeyboard(this, toNumberInput, "ChatStart 1");
      CommonGui.getInstance().hideKeyboard(this, messageInput, "ChatStart 2");
      
      new Handler().postDelayed(new Runnable() 
      {
        public void run() 
        {
          try
          {
            CommonGui.getInstance().hideKeyboard(Chat.instance, toNumberInput, "ChatStart from timer 1");
            CommonGui.getInstance().hideKeyboard(Chat.instance, messageInput, "ChatStart from timer 2");
          }
          catch (Throwable ex) {CommonGui.getInstance().logError(2, "phone StartDialpadPage inner run", ex);}
        }
      }, 150); 

      
      CommonGui.getInstance().putToDebugLog("EVENT, chat created", 5);
        
      // The text watchers are registered once; the other listeners are set again on every run.
      if (!textWatchersAdded) toNumberInput.addTextChangedListener(new TextWatcher() 
      {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) 
        {
          // Keeps the title and presence icon in step with the To field as the user types a
          // recipient.
          if (s==null) s="";
          if (s.length()<=0) 
          {
            titleView.setText(messageTypeLabel);
          }
          else 
          {
            String titletext = messageTypeLabel+" - "+s;
            titleView.setText(titletext);
          }
          populatePresence(s.toString());
        }
      });
      
      
      // The send button sends immediately (delay 0). Only the picture flow passes a delay.
      sendButton.setOnClickListener(new View.OnClickListener() 
      {
        public void onClick(View v) 
        {
          CommonGui.getInstance().log(5, "EVENT, chat CreateChatList send onclick");
          sendMessage(0);
        }
      });
      
      
      // A camera click opens the picture dialog when all three permissions are granted. Otherwise
      // it asks for them with request code 590, after a toast and a 3000 ms wait when the platform
      // says a rationale should be shown. onRequestPermissionsResult reopens the dialog on a
      // grant.
      cameraShotButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          CommonGui.getInstance().log(5, "EVENT, chat CreateChatList camera shot onclick");
          // Marks the history as changed before any picture exists, so onPause will save the list.
          messagesChanged = true;
          final Chat chatact = Chat.this;

          try
          {
            if (ContextCompat.checkSelfPermission(chatact, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(chatact, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(chatact, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
              chatact.showCameraShotPopup(null); // take new picture
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(chatact,  Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(chatact,  Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(chatact,  Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
              // show an explanation to the user, then ask again
              Toast toast = Toast.makeText(chatact, SettingsCache.appName+" needs permission to take your picture", Toast.LENGTH_LONG);
              toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
              toast.show();

              new Handler().postDelayed(new Runnable()
              {
                public void run()
                {
                  try
                  {
                    ActivityCompat.requestPermissions(chatact, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 590);
                  }
                  catch (Throwable ex) { CommonGui.getInstance().logError(2, "cgat request permission inner run: " + Integer.toString(590), ex); }
                }
              }, 3000);
            }
            else
            {
              // WAITING FOR USER RESPONSE
              ActivityCompat.requestPermissions(chatact, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 590);
            }
          }
          catch (Throwable ex){CommonGui.getInstance().logError(2, "chat CameraShot", ex);}
        }
      });
      
      
      // Closes this screen, and the inbox list when it is shown, then opens the contacts tab in
      // pick mode with contactPickTarget set to the action type. An action type shorter than two
      // characters falls back to "chat".
      pickContactButton.setOnClickListener(new View.OnClickListener() 
      {
        public void onClick(View v) 
        {
          CommonGui.getInstance().log(5, "EVENT, chat CreateChatList pick onclick");
          if (PhoneService.chatInboxListVisible && ChatInboxList.instance!=null)
          {
            try
            {
              ChatInboxList.instance.finish();
            }
            catch (Throwable ex) {CommonGui.getInstance().logError(3, "smsinboxlist CloseChatInboxList", ex);}
          }
          finish();
          
          String acttype = actionType;
          if (acttype==null || acttype.length()<2) acttype = "chat";
          PhoneService.contactPickMode = true;
          PhoneService.contactPickTarget = acttype;
          Intent intent = new Intent(instance, TabAct.class);
          intent.putExtra("tab", "contacts");
          startActivity(intent);
        }
      });
      
      if (!textWatchersAdded) messageInput.addTextChangedListener(new TextWatcher() 
      {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        // Per-watcher timestamp. A new watcher (a new screen) starts at 0, so its first keystroke
        // sends a composing notice at once.
        long last_check_time = 0; 
        public void onTextChanged(CharSequence s, int start, int before, int count) 
        {
          if (s==null) return;
          // Counts the trimmed text, so leading and trailing spaces are not counted and do not
          // trigger a composing notice.
          int charscount = s.toString().trim().length();
          if (charscount<0) return;
          charCountView.setText(Integer.toString(charscount));
          
          // The composing notice goes to contactNumber, or to the To field text when no contact is
          // set.
          String curtext = contactNumber;
          if (curtext==null || curtext.length()<=0) curtext = toNumberInput.getText().toString();
          if (charscount>0 && curtext!=null && curtext.length()>0)
          {
            if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null)
            {
              // send the composing notification at most once every 10 seconds
              if (last_check_time==0 || ( PhoneCore.now()-last_check_time > 10000))
              {
                last_check_time = PhoneCore.now();
                if (PhoneService.instance.sipStack.getAdapter()!=null) PhoneService.instance.sipStack.getAdapter().checkIsComposing(-1, curtext.trim());
              }
            }
          }
        }
      });
      textWatchersAdded = true;
  
      
      // Send on Enter is opt-in through the "sendchatonenter" parameter. The listener returns
      // false, so the editor's default handling still runs after sending.
      if (CommonGui.getInstance().getParameterBool("sendchatonenter", false)) 
      {
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
       
              if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) 
              {
                CommonGui.getInstance().log(5, "EVENT, chat send onclick from softkeyboard enter");
                sendMessage(0);
              }
              return false;
            }
        });
      }
      
      // The five keys map, in order, to the five view ids of the chat_row layout. populateList
      // fills name, text, date and sent_status; chat_picture is set by ChatRowAdapter.
      chatAdapter = new ChatRowAdapter(this,
          rowData, //data
          new String[] {"name", "text", "date", "sent_status", "chat_picture"},
          new int[] {R.id.name, R.id.one_meg_text, R.id.date, R.id.sent_status, R.id.chat_picture});
  
      populateList();
      ListView listview = getListView();
      listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) ; //keeps the last entries in view
      this.setListAdapter(chatAdapter); 
      registerForContextMenu(this.getListView());
      // Scrolls to the last row. With an empty history the index is -1.
      listview.setSelection(messages.size() - 1);
      listview.setTextFilterEnabled(false);     
        
    }
    catch (Throwable ex){CommonGui.getInstance().logError(2, "chat CreateChatList", ex);}
  }
  
  
  /**
   * Appends one row to the static messages list, creating the list if it is null. An empty date
   * becomes the current time, and a missing name (or one equal to the number) is looked up from
   * the number. Slot 0 always takes the static contactNumber; the number argument only feeds the
   * name lookup. The status starts at "0", and pos records the step reached for the error log.
   */
  private static void addMessage(String number, String name, String date, String message)
  {
    int pos = 0;
    try
    {
      messagesChanged = true;
      
      if (message==null) 
      {
        CommonGui.getInstance().putToDebugLog("ERROR, Chat AddMessage message is empty (null)", 3);
        return;
      }

      pos = 1;
      // Both null and whitespace-only dates are replaced, so every stored row carries a date.
      if (date==null || date.trim().length()<=0)
      {
        date = CommonGui.timestampToDate(CommonGui.getCurrentTimeMillis());
      }
      
      pos = 2;
      if ((name==null || name.trim().length()<=0 || number.equals(name)) && number!=null && number.length()>0)
      {
        name = Call.getContactNameFromNumber(number, true);
      }
      
      pos = 4;
      if (name==null) name = "";
      // A null contactNumber becomes "", so slot 0 never holds null.
      if (contactNumber==null) contactNumber="";
      
      pos = 5;
      List<String> part = new ArrayList<String>();
      pos = 8;
      part.add(0, contactNumber);
      pos = 9;
      part.add(1, name);
      pos = 10;
      part.add(2, message);
      pos = 11;
      part.add(3, date);
      pos = 12;
      part.add(4, "0");
      
      pos = 13;
      if (messages==null) messages = new ArrayList<List<String>>();
      messages.add(part);
    }
    catch (Throwable ex){CommonGui.getInstance().logError(2, "chat AddMessage ("+Integer.toString(pos)+")", ex);}
  }
  
  /**
   * Replaces both slash kinds with '_' so a number or SIP address forms a single file name
   * segment. Example: "sip:a/b" becomes "sip:a_b". A null input returns null, which string
   * concatenation turns into the text "null".
   */
  private static String fileNamePart(String value)
  {
    if (value==null) return null;
    return value.replace('/', '_').replace('\\', '_');
  }
  
  /**
   * Records a message for a sender whose conversation is not open. It appends a six-slot row (the
   * sixth holds chatalias) to the sender's history file and raises the unread counter. The whole
   * file is rewritten after the old one is deleted. Actions other than "sms" and "chat" build the
   * row but write and count nothing.
   */
  public static void saveMissedIncomingChat(String action, String from, String fromName, String message, String chatalias)
  {
    try
    {
      // The non-greedy pattern removes each tag separately. Example: "<b>hi</b> there" becomes "hi
      // there".
      String msgclean = message.replaceAll("\\<.*?>", "").trim();
      String smsFile = "smsa___"+PhoneService.accountName2+"___"+fileNamePart(from)+".txt";
      String chatFile = "chata___"+PhoneService.accountName2+"___"+fileNamePart(from)+".txt";
      
      List<List<String>> stored_messages = new ArrayList<List<String>>();
      // A missing history file leaves the list empty, so the new row starts the file.
      if (action.equals("sms") && CommonGui.fileExists(smsFile))
      {
        stored_messages = CommonGui.readListFromFile(smsFile);
      }
      else if (action.equals("chat") && CommonGui.fileExists(chatFile))
      {
        stored_messages = CommonGui.readListFromFile(chatFile);
      }
      
      String date = CommonGui.timestampToDate(CommonGui.getCurrentTimeMillis());
      
      if ((fromName==null || fromName.trim().length()<=0 || from.equals(fromName)))
      {
        fromName = Call.getContactNameFromNumber(from, true);
      }
      
      
      List<String> part = new ArrayList<String>();
      part.add(0, from);
      part.add(1, fromName);
      part.add(2, msgclean);
      part.add(3, date);
      part.add(4, "0");
      part.add(5, chatalias);
      
      stored_messages.add(part);
      
      
      // The old file is deleted before the full list is written back, so the result holds the old
      // rows plus the new one.
      if (action.equals("sms"))
      {
        if (CommonGui.fileExists(smsFile))
        {
          CommonGui.deleteTextFile(smsFile);
        }
        
        CommonGui.writeListToFile(stored_messages, smsFile);
      }
      else if (action.equals("chat"))
      {
        if (CommonGui.fileExists(chatFile))
        {
          CommonGui.deleteTextFile(chatFile);
        }
        
        CommonGui.writeListToFile(stored_messages, chatFile);
      }
      
      
      // An absent or non-positive counter restarts at 1; otherwise it goes up by one. Example: 2
      // unread becomes 3.
      if (action.equals("sms"))
      {
        if (PhoneService.unreadSmsCounts.get(from)!=null && PhoneService.unreadSmsCounts.get(from)>0)
        {
          PhoneService.unreadSmsCounts.put(from, PhoneService.unreadSmsCounts.get(from)+1);
        }
        else
        {
          PhoneService.unreadSmsCounts.put(from, 1);
        }  
      }
      else if (action.equals("chat"))
      {
        if (PhoneService.unreadChatCounts.get(from)!=null && PhoneService.unreadChatCounts.get(from)>0)
        {
          PhoneService.unreadChatCounts.put(from, PhoneService.unreadChatCounts.get(from)+1);
        }
        else
        {
          PhoneService.unreadChatCounts.put(from, 1);
        }  
      }
      
    }
    catch (Throwable ex) {CommonGui.getInstance().logError(2, "chat SaveMissedIncomingChat", ex);}
  }
  
  public static boolean isImageTransfer(String message)
  {
    boolean result = false;
        
    try
    {
      if (message!=null && message.indexOf("http")>=0 && (message.indexOf("mvweb")>0 || message.indexOf("filetransfer")>0) && (message.indexOf("filestorage")>0 || message.indexOf("filetransfer")>0)) 
      {
        result = true;
      }
    }
    catch (Throwable ex) {CommonGui.getInstance().logError(2, "chat IsImageTransfer", ex);}
    
    return result;
  }

  /**
   * Appends one map to rowData for each messages entry, in order. Callers clear rowData first
   * (refreshList does), or rows would repeat.
   */
  private void populateList()
  {
    int pos = 0;
    try
    {
      if (messages==null) return;
      
      pos = 1;
      for (int i = 0; i < messages.size(); i++) 
      {
        HashMap<String, Object> map = new HashMap<String, Object>();
        pos = 2;
        String message = messages.get(i).get(2);
        
        // Only the first "<a" ... "/a>" span is converted, to its plain link text through
        // Html.fromHtml, with the text before and after kept. Example: "see <a href='u'>doc</a>
        // now" becomes "see doc now".
        if (message.indexOf("<a")>=0)
        {
          int start = message.indexOf("<a");
          if (start>=0)
          {
            pos = 3;
            String after = message.substring(0, start);
            if (after==null) after = "";
            int end = message.indexOf("/a>");
            if (end > 0)
            {
              end +=3;
              pos = 4;
              String befor = message.substring(end);
              
              if (befor==null) 
              befor = "";
              
              String mid = message.substring(start, end);
              
              if (mid!=null && mid.length()>3)
              {
                // Single quotes become double quotes before the span is parsed as HTML.
                mid = mid.replace("'", "\"");
                Spanned blinktext = Html.fromHtml(mid);
                // Concatenating the Spanned keeps only its text, so the markup is dropped.
                // ChatRowAdapter turns URLs into links again through Linkify.
                message = after+blinktext+befor;
              }
            }
          }
        }

        pos = 6;
        // The name column shows the sender followed by ": ".
        map.put("name", messages.get(i).get(1)+": ");
        pos = 7;
        map.put("text", message+"");
        pos = 8;
        map.put("date", ""+messages.get(i).get(3));
        pos = 9;
        // Status "2" shows the green icon, "4" the black one, and anything else (including the
        // waiting "0") a blank spacer.
        if (messages.get(i).get(4).equals("2")) map.put("sent_status", R.drawable.icon_chat_status_green);
        else if (messages.get(i).get(4).equals("4")) map.put("sent_status", R.drawable.icon_chat_status_black);
        else map.put("sent_status", R.drawable.spacer);
        pos = 15;
        rowData.add(map);
      
      }
    }
    catch (Throwable ex) { CommonGui.getInstance().logError(2, "chat populateList ("+Integer.toString(pos)+")", ex); }
  }
  
  
  /**
   * Routes an outgoing SMS by the raw action. "apisms" queues an HTTP request to smsUri when one
   * longer than 3 characters is set, and otherwise opens the SMS app. "nativesms" and "voipsms"
   * open the SMS app. Any other action sends nothing.
   */
  private void sendSms(String to, String message)
  {
    try
    {
      if (action.equals("apisms"))
      {
        if (SettingsCache.smsUri!=null && SettingsCache.smsUri.length()>3)  
        {   
          CommonGui.getInstance().queueHttpRequest(SettingsCache.smsUri, "", PhoneService.accountName2, to, message, "Chat");
        }
        else
        {
          sendVoipSms(to);
        }
      }
      else if (action.equals("nativesms"))
      {
        // Opens the platform SMS app addressed to the number through an sms: Uri. The message text
        // is not passed along.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", to, null)));
      }
      else
      {
        if (action.equals("voipsms")) sendVoipSms(to);
      }
    }
    catch (Throwable ex){CommonGui.getInstance().logError(2, "chat SendSMS", ex);}
  }
  
  /**
   * The provider's answer to an SMS of text to "to": the oldest row of that text still without a
   * status (slot 4 "0") shows it sent ("2") or failed ("4"), in the open chat or its history file.
   */
  public static void setSmsStatus(String to, String text, String status)
  {
    try
    {
      String fileName = "smsa___"+PhoneService.accountName2+"___"+fileNamePart(to)+".txt";
      // The open conversation matches when contactNumber, with spaces removed, contains the
      // number. Example: "12 345" matches "345".
      boolean open = messages!=null && contactNumber!=null && contactNumber.replace(" ", "").indexOf(to)>=0;
      // For the open chat the row is changed in memory and redrawn. Otherwise the history file is
      // read, changed and written back.
      List<List<String>> list = open ? messages : CommonGui.fileExists(fileName) ? CommonGui.readListFromFile(fileName) : new ArrayList<List<String>>();
      for (int i = 0; i < list.size(); i++)   // the answers come in the order sent: the oldest waiting row takes each
      {
        if (list.get(i).get(2).equals(text) && list.get(i).get(4).equals("0"))
        {
          list.get(i).set(4, status);
          if (!open) CommonGui.writeListToFile(list, fileName);
          else if (instance!=null) instance.refreshList();
          break;
        }
      }
    }
    catch (Throwable ex){CommonGui.getInstance().logError(2, "chat setSmsStatus", ex);}
  }

  /**
   * Returns the picture folder, creating it if missing: the "BAC" subfolder of the public Pictures
   * directory on SDK 8 and later, else the external storage root. It returns null on failure.
   */
  private static File getAlbumDir() 
  {
    try
    {
      File storageDir = null;
      if (CommonGui.getSdkVersion()>=8) 
      {
        storageDir = new File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "BAC/");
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
    catch (Throwable ex){CommonGui.getInstance().logError(2, "chat getAlbumDir", ex);}

    return null;
  }
  
  /**
   * Opens the platform SMS app addressed to "to". The message itself must be entered there.
   */
  private void sendVoipSms(String to)
  {
    try
    {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", to, null));
      startActivity(intent);
    }
    catch (Throwable ex){CommonGui.getInstance().logError(2, "chat SendVoIPSMS", ex);}
  }
  
  /**
   * Asks before clearing a history. OK deletes the file, empties messages and closes the screen.
   * Because the list is then empty, onPause skips its save, so the file stays deleted.
   */
  private void showClearHistoryAlert(final String filename)
  {
    try
    {
      final String title = getResources().getString(R.string.menu_chat_clear_history);
      final String message = getResources().getString(R.string.delete_chat_alert);
  
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(message);
      builder.setCancelable(false);
      builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
      {
        public void onClick(DialogInterface dialog, int id) 
        {
          CommonGui.getInstance().log(5, "EVENT, chat ClearHistoryAlert ok onclick");
          CommonGui.deleteTextFile(filename);
          messages.clear();
          finish();
        }
      });
      builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() 
      {
        public void onClick(DialogInterface dialog, int id) 
        {
          dialog.cancel();
          CommonGui.getInstance().log(5, "EVENT, chat ClearHistoryAlert cancel onclick");
        }
      });
  
      AlertDialog alert1 = builder.create();
      alert1.setTitle(title);
      alert1.setIcon(R.drawable.icon_warning);
      alert1.show(); 
    }
    catch (Throwable ex) {CommonGui.getInstance().logError(3, "chat ClearHistoryAlert", ex);}
  }
  

 
  /**
   * Builds "<sipusername>_<current millis>", normalized, on the first call and returns the cached
   * name until the picture dialog clears it. Returns "unnamed" on failure.
   */
  public final String getPicName()
  {
    try
    {
      if (pictureName!=null && pictureName.length()>0) return pictureName;    
      pictureName = CommonGui.normalizeFilename(CommonGui.getInstance().getParameter("sipusername")+"_"+PhoneCore.now());
      return pictureName;
    }
    catch (Throwable ex) {CommonGui.getInstance().logError(2, "chat GetPicName", ex);}
    
    return "unnamed";
  }

  
  /**
   * Sends the message box text to the To field recipients. An empty To field shows an error toast,
   * and empty text sends nothing. SMS goes out at once; chat goes out now or after millis through
   * sendAction, only when the SIP stack exists. Each non-empty send adds a row from "me" and
   * redraws.
   */
  public final void sendMessage(final long millis)
  {
    try
    {
      final String message = messageInput.getText().toString();
      String msg = message;
      // The recipient comes from the To field, not from contactNumber, so a typed comma list
      // reaches sendAction as is.
      final String number = toNumberInput.getText().toString().trim();
      if (number!=null && number.length()>0)
      {
        // A notification-stream beep plays for 150 ms whenever a recipient is set, even with empty
        // text. The generator is released after 300 ms, once the tone has ended.
        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100); 
        toneG.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        new Handler().postDelayed(new Runnable()
        {
          public void run()
          {
            toneG.release(); 
          }
        }, 300);
        
        if (message!=null && message.length()>0) 
        {          
          if (actionType.equals("sms")) 
          {
            messageInput.setText("");
            sendAction(number, message);
            sent = true;
            PhoneService.callTimeout = 11950;
          }
          else 
          {
            // Image links are prefixed with the sender's username and a localized label. The
            // history entry below keeps the text as sent, so the delivery report matches it; the
            // row adapter finds the local image by the link's last part.
            if (Chat.isImageTransfer(msg))
              msg = CommonGui.getInstance().getParameter("sipusername")+" "+getResources().getString(R.string.fitransfer_chat)+": "+msg;
              
            // A delay below 1 ms sends now. Otherwise a final copy of the text is sent from a
            // Handler after millis, while the row below appears at once.
            if (millis<1)
            {
              if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) sendAction(number, msg);
            }
            else
            {
              final String finmsg = msg;
              new Handler().postDelayed(new Runnable()
              {
                public void run()
                {
                  try
                  {
                    if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) sendAction(number, finmsg);
                  }
                  catch (Throwable ex){CommonGui.getInstance().logError(2, "chat SendMessage inner run delayed", ex);}
                }
              }, millis); 
              
            }
            messageInput.setText("");
            sent = true;
          }
          if (sent) 
          {
            // The name "me" is non-empty and differs from the number, so no lookup runs. Slot 0 of
            // the row still takes contactNumber.
            addMessage(PhoneService.accountName2, getResources().getString(R.string.me), "", msg);
            refreshList();
          }
          else 
          {
            addMessage(PhoneService.accountName2, getResources().getString(R.string.me), "", msg);
            refreshList();   
          }
        }  
      }
      else 
      {
        // The error toast text depends on whether this is an SMS or a chat screen.
        if (actionType.equals("sms")) showToast(getResources().getString(R.string.err_msg_15));
        else showToast(getResources().getString(R.string.err_msg_16));
      }           
    }
    catch (Throwable ex) {CommonGui.getInstance().logError(2, "chat SendMessage", ex);}

  }
  
  
  /**
   * Shows the picture dialog. With a bitmap it previews it, and OK saves it as a PNG, starts its
   * FTP upload through AutoprovTask and sends the download link after 9000 ms. Without a bitmap OK
   * only resets the name, and the two buttons start the gallery (request 3299) or the camera
   * (request 3244). Those results come back through onActivityResult, which calls this method
   * again with the scaled picture.
   */
  public final void showCameraShotPopup(final Bitmap bmpfile)
  {
    try
    {

      CommonGui.getInstance().log(5, "EVENT, CameraShotPopup on click");
      final String title = getResources().getString(R.string.chat_sendimg_title);
  
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(true);
      final LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
      // Inflated with a parent looked up from this screen's layout.
      final View layout = inflater.inflate(R.layout.adialog_chat_picture,
          (ViewGroup) findViewById(R.id.root_layout));
      final Button loadPictureBtn = (Button) layout.findViewById(R.id.btn_load_pic_chat);
      final Button takePictureBtn = (Button) layout.findViewById(R.id.btn_take_pic_chat);
      final ImageView img = (ImageView) layout.findViewById(R.id.img_chat_my_picture);
  
      if (bmpfile!=null) img.setImageBitmap(bmpfile);
      builder.setView(layout);
      
      builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
      {
        public void onClick(DialogInterface dialog, int id) 
        {
          try
          {
            CommonGui.getInstance().log(5, "EVENT, CameraShotPopup ok onclick");
            if (bmpfile!=null)
            {    
              // Stores the bitmap as "<picname>.png" in internal storage and returns its path, or
              // an empty or null value on failure.
              String filepath = CommonGui.saveImageToInternalStorage(bmpfile, getPicName()+".png");
              if (filepath!=null && filepath.length()>0)
              {
                CommonGui.getInstance().log(3, "EVENT, CameraShotPopup filename: "+filepath);
                String username = CommonGui.getInstance().getParameter("sipusername");
                String password = CommonGui.getInstance().getParameter("password");
                String server = CommonGui.getInstance().getParameter("serveraddress_user");
                if (username==null) username = "";
                if (password==null) password = "";
                if (server==null) server = "";
                // The upload directory is an MD5 hash of the account username and server, the
                // contact number, a fixed suffix and a random value, so each upload gets its own
                // directory. Null parameters count as empty strings, so the hash never sees
                // the text "null".
                String unique = username+server+contactNumber+"539249178376"+UUID.randomUUID().toString();
                String md5unique = CommonGui.md5Hash(unique);
                
                // The normalized hash names the remote directory, so each upload goes to a folder
                // of its own.
                String md5dir = CommonGui.normalizeFilename(md5unique);
                // ftpAccount is split at its first ':', its '@' and its last ':'. Example:
                // "a:b@c:21" gives "a", "b", "c" and "21". These go to ftpUser, ftpPassword,
                // ftpHost and, when numeric, ftpPort, which otherwise stays 21.
                String ftroot = PhoneCore.ftpAccount;
                String fthostname = ftroot.substring(0, ftroot.indexOf(":"));
                String ftusername = ftroot.substring(ftroot.indexOf(":")+1, ftroot.indexOf("@"));
                String ftdomain = ftroot.substring(ftroot.indexOf("@")+1, ftroot.lastIndexOf(":"));
                String ftserver = ftroot.substring(ftroot.lastIndexOf(":")+1);
                
                
                AutoprovTask.ftpHost = ftdomain;
                AutoprovTask.ftpPort = 21;
                if (ftserver!=null && ftserver.length()>0 && CommonGui.isNumber(ftserver)) AutoprovTask.ftpPort = CommonGui.parseIntOrDefault(ftserver, AutoprovTask.ftpPort);
                AutoprovTask.ftpUser = fthostname;
                AutoprovTask.ftpPassword = ftusername;
                AutoprovTask.ftpRemotePath = md5dir+"/"+filepath;
                AutoprovTask.ftpOptions = "";
                AutoprovTask.ftpPurpose = "chat_send_image";
                AutoprovTask.ftpLocalFile = filepath;
                // ftpStart is set only after every other upload field has been filled.
                AutoprovTask.ftpStart = true;
                
                // The download link is the storage base URL plus the same directory and path that
                // the upload writes to.
                final String fileurl = PhoneCore.fileStorageUrl+md5dir+"/"+filepath;
  
                CommonGui.getInstance().log(4, "EVENT, chat SendImage dest: "+contactNumber+"; filepath: "+filepath);
                CommonGui.getInstance().log(4, "EVENT, chat SendImage location: "+fileurl);
                //some delay to allow autoprov task upload the file
                
                messageInput.setText(fileurl);
                // sendMessage reads the message box, which now holds the link. The 9000 ms delay
                // applies to the chat send; the row appears at once.
                sendMessage(9000);             

              }
              else
              {
                CommonGui.getInstance().log(2, "ERROR, CameraShotPopup send picture invalid filename, probabaly could not be saved to local filesystem");
                return;
              }
            }
          }
          catch (Throwable ex) {CommonGui.getInstance().logError(2, "CameraShotPopup OK click", ex);}
          
          // Cleared on every OK path except the save failure, so the next picture gets a fresh
          // name.
          pictureName = "";
        }  
      });
      
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
      {
        public void onClick(DialogInterface dialog, int id) 
        {
          dialog.cancel();
          CommonGui.getInstance().log(5, "EVENT, CameraShotPopup cancel onclick");
          pictureName = "";
        }
      });
  
      final AlertDialog alert1 = builder.create();
      alert1.setTitle(title);
      alert1.setIcon(R.drawable.dropdown);
      alert1.show();

      // Opens the gallery picker. The chosen Uri returns as request 3299 and this dialog is
      // dismissed.
      loadPictureBtn.setOnClickListener(new View.OnClickListener() 
      {
        public void onClick(View v) 
        {
          CommonGui.getInstance().log(5, "EVENT, CameraShotPopup button load picture click");
          
          Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
          photoPickerIntent.setType("image/*");
          startActivityForResult(photoPickerIntent, 3299);
          alert1.cancel();
        }  
      });  
      
      // Fixes the camera target file, passes it as EXTRA_OUTPUT and waits for request 3244.
      // onActivityResult decodes the file from cameraFile.
      takePictureBtn.setOnClickListener(new View.OnClickListener() 
      {
          public void onClick(View v) 
          { 
            CommonGui.getInstance().log(5, "EVENT, CameraShotPopup button take picture click");
            cameraFile = createImageFile();
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build()); 
           
            Intent cIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cIntent.putExtra(MediaStore.EXTRA_OUTPUT, 
                Uri.fromFile(cameraFile));
            startActivityForResult(cIntent, 3244); 
            alert1.cancel();
          }  
      });
    
    }
    catch (Throwable ex) {CommonGui.getInstance().logError(2, "chat CameraShotPopup", ex);}         
  }

  
  /**
   * Sets the presence icon for a number when presence is enabled. The part of the stored status
   * before "_#_" selects an icon: codes "0" to "5" map to grey, white, yellow, orange, red and
   * green, and anything else shows a blank spacer. Example: "5_#_away" shows green.
   */
  public final void populatePresence(String number)
  {
    try
    {
      // With presence off, the icon is left as it is.
      if (CommonGui.getInstance().usePresence())
      {
        ImageView presence = (ImageView) findViewById(R.id.presence_chatlist);
        if (presence==null) return;      
        
        String pres = PhoneService.presenceStatuses.get(number);
        // Only the code before the first "_#_" is compared. Example: "2_#_x" reduces to "2".
        if (pres!=null && pres.indexOf("_#_")>=0) pres = pres.substring(0, pres.indexOf("_#_"));
        if (pres!=null && pres.length()>0)
        {
          if (pres.equals("0")) {presence.setImageResource(R.drawable.presence_grey); return;}
          else if (pres.equals("1")) {presence.setImageResource(R.drawable.presence_white); return;}
          else if (pres.equals("2")) {presence.setImageResource(R.drawable.presence_yellow); return;}
          else if (pres.equals("3")) {presence.setImageResource(R.drawable.presence_orange); return;}
          else if (pres.equals("4")) {presence.setImageResource(R.drawable.presence_red); return;}
          else if (pres.equals("5")) {presence.setImageResource(R.drawable.presence_green); return;}
          else {presence.setImageResource(R.drawable.spacer); return;}
        }
        else presence.setImageResource(R.drawable.spacer);
      }
    }
    catch (Throwable ex) {CommonGui.getInstance().logError(2, "chat PopulatePresence", ex);}  
  }
  

  /**
   * Sends one message to one or several recipients. With a comma list and no group started yet,
   * each recipient first gets a bracketed notice naming the others, then the message. SMS goes to
   * each number through sendSms. Chat sends the notices one by one but the message in a single
   * dial to the whole list. Afterwards the group counts as started.
   */
  public final void sendAction(String number, String message)
  {
    try
    {
      if (actionType.equals("sms"))
      {
        CommonGui.getInstance().log(5, "EVENT, SMS SendMessage to: "+number+"; message: "+message);
        
        // Spaces are removed and doubled commas collapsed. Example: "100, ,200" becomes "100,200".
        String cleanNumber = number.trim().replace(" ", "");
        cleanNumber = cleanNumber.replace(",,", ",");
        if (number.indexOf(",")>0) 
        {
          String numbers_array[] = number.split(",");
          for (int i=0; i<numbers_array.length; i++)
          {
            if (numbers_array[i]!=null && numbers_array[i].trim().length()>0)
            {
              // groupChatStarted is set only after the loop, so on the first send every recipient
              // gets the notice. Example: for "100,200,300", recipient 100 gets "[<gc_message>:
              // 200,300]" and then the text.
              if (!groupChatStarted)
              {
                String displayName = "";
                for (int i2=0; i2<numbers_array.length; i2++)
                {
                  if (numbers_array[i2]!=null && numbers_array[i2].trim().length()>0 && !numbers_array[i2].equalsIgnoreCase(numbers_array[i])) 
                  {
                    if (displayName.length()>0) displayName+=",";
                    displayName+=numbers_array[i2];
                  }
                }
                displayName = "["+getResources().getString(R.string.gc_message)+": "+displayName+"]";
                sendSms(numbers_array[i].trim(), displayName);
              }
              sendSms(numbers_array[i].trim(), message);
            }
          }
          
        }
        else sendSms(cleanNumber, message);
      
        
      }
      else
      {
        CommonGui.getInstance().log(5, "EVENT, chat SendMessage to: "+number+"; groupname: "+groupName+"; message: "+message);
        // The same cleanup as the SMS branch. A leading comma (index 0) does not count as a list.
        number = number.replace(" ", "");
        number = number.replace(",,", ",");
        if (number.indexOf(",")>0) 
        {
          if (!groupChatStarted)
          {
            String numbers_array[] = number.split(",");
            for (int i=0; i<numbers_array.length; i++)
            {
              if (numbers_array[i]!=null && numbers_array[i].trim().length()>0)
              {
                if (!groupChatStarted)
                {
                  String displayName = "";
                  for (int i2=0; i2<numbers_array.length; i2++)
                  {
                    if (numbers_array[i2]!=null && numbers_array[i2].trim().length()>0 && !numbers_array[i2].equalsIgnoreCase(numbers_array[i])) 
                    {
                      if (displayName.length()>0) displayName+=",";
                      displayName+=numbers_array[i2];
                    }
                  }
                  displayName = "["+getResources().getString(R.string.gc_message)+": "+displayName+"]";
                  
                  if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null)
                  {
                    CommonGui.getInstance().log(5, "EVENT, SendMessage API_SendChat to: "+number+"; message: "+message);
                    // Each notice is dialed to one recipient with groupName as the second
                    // argument.
                    PhoneService.instance.sipStack.dial(numbers_array[i].trim(), groupName, displayName);
                  }
                }
              }
            }
          }
        }
        // The message goes in one dial with the whole cleaned number, commas included when it is a
        // list.
        if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.dial(number.trim(), groupName, message);
      }
      
      // Both flags are set even when no SIP stack was present.
      sent = true;
      groupChatStarted = true;
    }
    catch (Throwable ex) {CommonGui.getInstance().logError(2, "chat SendAction", ex);}
  }
  
  
  /**
   * The camera file is the album folder plus the cached picture name, with no extension. It
   * returns null when the folder is null, because the call then throws.
   */
  public final File createImageFile() 
  {
    try
    {
      String imageFileName = getAlbumDir().toString()+"/"+getPicName();
      File imgfile = new File(imageFileName);
      return imgfile;
    }
    catch (Throwable ex){CommonGui.getInstance().logError(2, "chat CreateImageFile", ex);}

    return null;
  }
 
  
  /**
   * Shows a status line unless the same text and kind were just shown. "Initialized" keeps the
   * previous text. Call-duration and credit texts translate only their fixed prefix, and other
   * texts are translated whole. The color then depends on the text and the kind.
   */
  public final void displayStatus(String Message, String Kind)
  {
    try
    {
      // Does nothing before onCreate has bound statusView.
      if (statusView==null || Message==null || Kind==null) return;
      if (lastStatusText!=null && lastStatusText.equals(Message) && lastStatusKindText!=null && lastStatusKindText.equals(Kind)) return;
      lastStatusText = Message;
      lastStatusKindText = Kind;
      
      lastStatusKind = Kind;
      // lastStatus and lastStatusKind are static, so the next screen can open with the current
      // status.
      if (!Message.equals("Initialized")) lastStatus = Message;
      
      String status = "";
      // Only the prefix is translated, so the trailing value stays. Example: "Call duration:
      // 00:12" keeps "00:12".
      if (lastStatus.toLowerCase().indexOf("call duration:")>=0)
       status = lastStatus.replace("Call duration: ", PhoneService.translateGui("Call duration: "));
      else
      {
        if (lastStatus.toLowerCase().indexOf("registered. credit:")>=0 || lastStatus.toLowerCase().indexOf("registered credit:")>=0)
        {
          status = lastStatus.replace("Registered. Credit: ", PhoneService.translateGui("Registered. Credit: "));
        }
          else status = PhoneService.translateGui(lastStatus);
      }
      // Checks run in order and the first match wins. Registered and call states use the theme
      // text color; "success" is green unless brandId is 58; STATUS and EVENT are grey on a white
      // header, else white; WARNING is amber; errors and failed registration are red. Anything
      // else keeps its color.
      statusView.setText(status);
      
      // Registered
      if (lastStatus.equals("Registered") || lastStatus.equals("Registered.") || lastStatus.equals("InProgress") || lastStatus.equals("Ringing") ||lastStatus.equals("InCall") || lastStatus.equals("Speaking") || lastStatus.equals("MidCall") ||  lastStatus.indexOf("Speaking")>=0 || lastStatus.equals("Chat") || lastStatus.indexOf("Registered")>=0)
      { 
        statusView.setTextColor(Color.parseColor(CommonGui.getInstance().getThemeTextColor(this))); return; 
      }    
      
      // Success
      else if (PhoneCore.brandId!=58 && lastStatus.toLowerCase().indexOf("success")>=0) { statusView.setTextColor(Color.parseColor("#4EC200")); return; }        

      else if (lastStatusKind.equals("STATUS") || lastStatusKind.equals("EVENT")) 
      { 
        // With brandId 58 the theme text color replaces the grey or white just set.
        if (headerColor == Color.WHITE ) statusView.setTextColor(Color.parseColor("#888888")); 
        else statusView.setTextColor(Color.parseColor("#FFFFFF")); 
        if (PhoneCore.brandId==58) statusView.setTextColor(Color.parseColor(CommonGui.getInstance().getThemeTextColor((Context)this))); 
        return; 
      }
      
      else if (lastStatusKind.equals("WARNING")) { statusView.setTextColor(Color.parseColor("#D28F00")); return; }
   
      else if (lastStatusKind.equals("ERROR") || lastStatus.indexOf("Register Failed")>=0 || lastStatus.indexOf("Not registered")>=0 ) { statusView.setTextColor(Color.parseColor("#FF0000")); return; }

    }    
    catch (Throwable ex){CommonGui.getInstance().logError(2, "chat DisplayStatus", ex);}
  }
  
  
  /**
   * Rebuilds rowData from messages, reattaches the adapter and scrolls to the last row. pos
   * records the step reached for the error log.
   */
  public final void refreshList()
  {
    int pos = 1;
    try
    {
      // Cleared first because populateList only appends.
      rowData.clear();
      
      pos = 2;
      // The adapter is set before and after refilling, so the list reads rowData again.
      setListAdapter(chatAdapter);
      pos = 3;
      populateList();
      pos = 4;
      setListAdapter(chatAdapter);
      pos = 5;
      registerForContextMenu(this.getListView());
      pos = 6;
      ListView listview = getListView();
      pos = 7;
      // Throws when messages is null, for example after onPause; the catch logs step 7.
      listview.setSelection(messages.size() - 1);
      pos = 8;
      listview.setTextFilterEnabled(false);

      
    }
    catch (Throwable ex){CommonGui.getInstance().logError(2, "chat RefreshList ("+Integer.toString(pos)+")", ex);}
  }

  
  /**
   * SimpleAdapter over rowData that adds link handling and inline pictures to each chat row.
   */
  public static final class ChatRowAdapter extends SimpleAdapter
  {
    public ChatRowAdapter(Context context, List<HashMap<String, Object>> data, String[] from, int[] to)
    {
      // Every row uses the chat_row layout.
      super(context, data, R.layout.chat_row, from, to);
    }
    
    /**
     * Binds one row through SimpleAdapter, then makes its text linkable and attaches an image
     * click handler. For an image-transfer link whose last path part is a stored .png, it shows
     * that picture and replaces the text with the file name. Returns null if anything throws.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
      View result = null;
      try
      {
        result = (View) super.getView(position, convertView, parent);
        if (result!=null) 
        {
          LinearLayout rowll = (LinearLayout) result.findViewById(R.id.chat_row_layout);
          // Applies the row selector before the null check on the layout.
          CommonGui.getInstance().setLinearLayoutSelector( instance, rowll, 3);
          if (rowll!=null)
          {
            TextView msgtxt = (TextView) result.findViewById(R.id.one_meg_text);
            ImageView msgimg = (ImageView) result.findViewById(R.id.chat_picture);
            if (msgtxt != null)
            { 
              
              // Linkify runs on every bind because populateList stores plain text without link
              // spans.
              Linkify.addLinks(msgtxt, Linkify.ALL);
              
              if (msgimg != null)
              {
                // A new listener is created on each bind, so its last_click starts at 0 and the
                // one-second guard applies per bound row view.
                msgimg.setOnClickListener(new View.OnClickListener()
                {   
                  long last_click=0;
                  public void onClick(View v) 
                  {
                    try 
                    {
                      // check with timestamp for avoiding multiple clicks handling
                      if ( (CommonGui.getCurrentTimeMillis() - last_click) < 1000) return;
                      last_click = CommonGui.getCurrentTimeMillis();
                      
                      CommonGui.getInstance().log(5, "EVENT, chat ChatImageClickHandle onclick");
                      ListView list = instance.getListView();
                      // The image's parent view gives the list position, which also indexes
                      // messages because rowData mirrors it in order.
                      int position = list.getPositionForView((View)v.getParent());
                      if (position>=0 && position<messages.size())
                      {   
                        String t = messages.get(position).get(2);
                        if (t!=null && (t.toLowerCase().indexOf("http:")>=0 || t.toLowerCase().indexOf("https:")>=0))
                        {
                          int start = t.toLowerCase().indexOf("http:");
                          if (start<0) start = t.toLowerCase().indexOf("https:");
                          String url = t.substring(start);
                          
                          if (url==null) url = "";
                          int pos = url.indexOf(" ");
                          if (pos>0) url = url.substring(0, pos);
                          
                          if (url!=null && url.trim().length()>=5) 
                          {
                            CommonGui.getInstance().log(5, "EVENT, chat ChatImageClickHandle onclick, open url: "+url);
                            CommonGui.getInstance().openWebUrl(instance, url);
                          }
                        }
                      }
                    }
                    catch (Throwable ex){CommonGui.getInstance().logError(2, "chat SpecialAdapter ChatImageClickHandle", ex);}
                  }
                });
                
                // Uses the displayed text, so it works on the text after populateList's anchor
                // conversion.
                String filename = msgtxt.getText().toString(); 
                if (filename!=null && Chat.isImageTransfer(filename) && filename.indexOf("/")>0)
                {
                  // The last path part is the local file name. Example: ".../dir/u_1.png" gives
                  // "u_1.png", which is shown only if it exists in storage.
                  filename = filename.substring(filename.lastIndexOf("/")+1);
                  if (filename!=null && filename.indexOf(".png")>0) 
                  {
                    filename = filename.trim();
                    if (CommonGui.fileExists(filename)) 
                    {
                      Bitmap mybitmap = CommonGui.loadImageFromStorage(filename, true);
                      if (mybitmap!=null)
                      {
                        msgimg.setVisibility(View.VISIBLE);
                        msgimg.setImageBitmap(mybitmap);
                        // The text is replaced by the file name only when the picture loads.
                        msgtxt.setText(filename);
                      }
                    }
                  }
                }  
              }
  
            }
          }

        }
      }
      catch (Throwable ex)
      {
        CommonGui.getInstance().logError(2, "chat SpecialAdapter getView", ex);
        // On failure the row view is null instead of a partly bound view.
        return null;
      }
      
      return result;
    }
  }
  
  
  /**
   * Shows a message from the peer. It strips tags, refreshes the title (or takes the To field as
   * the contact), appends the row and redraws. It then relays the message to every other recipient
   * listed in the To field. Example: with To "100,200,300" and peer "100", the text is passed on
   * to 200 and 300.
   */
  public final void showIncomingChat(String text)
  {
    try
    {
      // Unlike saveMissedIncomingChat, the text is not trimmed.
      String message = text.replaceAll("\\<.*?>", "");

      if (contactNumber!=null && contactNumber.length()>0)
      {
        String titletext = messageTypeLabel+" - "+contactNumber;
        if (extraNames!=null && extraNames.length()>0) titletext+=","+extraNames;
        titleView.setText(titletext);
        populatePresence(contactNumber);        
      }
      else 
      {
        try
        {
          if (toNumberInput!=null)
          {
            String number = toNumberInput.getText().toString();
            if (number!=null) number = number.trim();
            // With no contact yet, the trimmed To field text becomes contactNumber, so the row and
            // later saves use it.
            if (number!=null && number.length()>0) contactNumber = number;
          }
        }
        catch (Throwable ex){CommonGui.getInstance().logError(2, "chat ShowIncommingChat inner", ex);}
      }
      // An incoming message marks the group as started, so later sends skip the group notice.
      groupChatStarted = true;
      // The empty name makes addMessage look the name up from contactNumber.
      addMessage(contactNumber, "", "", message);
      refreshList();
      
      
      String number = toNumberInput.getText().toString();
      if (number!=null && number.indexOf(",")>0) 
      {
        String numbers_array[] = number.split(",");
        for (int i=0; i<numbers_array.length; i++)
        {
          // The sender itself is skipped, compared exactly against the untrimmed list entry.
          if (numbers_array[i]!=null && numbers_array[i].trim().length()>0 && !numbers_array[i].equals(contactNumber))
          {
            if (actionType.equals("sms")) sendSms(numbers_array[i].trim(), message);
            else if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.dial(numbers_array[i].trim(), groupName, message);
          }
        }
      }      
    }
    catch (Throwable ex){CommonGui.getInstance().logError(2, "chat ShowIncommingChat", ex);}  
  }
  
  
  /**
   * Adds a recipient to the conversation. The number joins extraNames and the title, its name
   * joins groupName, and it is appended to the To field. In a started chat the existing members
   * are told and the new member gets the member list. An empty number is only logged.
   */
  public final void addToGroupChat(String number, String name)
  {
    try
    {
      if (number!=null && number.trim().length()>0)
      {
        // A blank name is looked up from the number.
        if (name==null || name.trim().length()<=0) name = Call.getContactNameFromNumber(number, true);
  
        if (extraNames==null) extraNames = "";
        if (extraNames.length()>0) extraNames+=",";
        extraNames+=number;
  
        String titletext = messageTypeLabel+" - "+contactNumber;
        if (extraNames!=null && extraNames.length()>0) titletext+=","+extraNames;
        titleView.setText(titletext);
  
        String curtext = toNumberInput.getText().toString();
        if (curtext==null) curtext="";
        curtext = curtext.trim();
        // The first addition seeds groupName with contactName. Example: contact "Bob" plus a new
        // "Ann" gives "Bob,Ann", and a later "Cy" gives "Bob,Ann,Cy".
        if (groupName == null) groupName="";
        if (groupName.length()>0) { groupName+=","; }
        else { if (contactName != null && contactName.length()>0) { groupName=contactName+","; } }
        groupName+=name;
      
        // Members are told only after the group has started and only for chat. For SMS the number
        // is just added to the To field.
        if (groupChatStarted && actionType.equals("chat"))
        {
          curtext = curtext.replace(" ", "").replace(",,", ",");
          String numbers_array[] = curtext.split(",");
          for (int i=0; i<numbers_array.length; i++)
          {
            if (numbers_array[i]!=null && numbers_array[i].trim().length()>0)
            {
              // Each current member gets "<number> <gc_message2>" about the newcomer.
              String msg = number+" "+getResources().getString(R.string.gc_message2);
              if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.dial(numbers_array[i].trim(), groupName, msg);
            }
          }  
          
          // The newcomer gets "[<gc_message>: <current list>]" before being added to it.
          String msg = "["+getResources().getString(R.string.gc_message)+": "+curtext+"]";
          if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.dial(number, groupName, msg);
        }
        
        // A comma goes in only when the field is not empty. Example: "100" becomes "100,200", and
        // "" becomes "200".
        curtext = curtext+(curtext.length()>0?",":"");
        toNumberInput.setText(curtext+number);
        
        // Keeps the picker row visible so more members can be added.
        if (pickContactRow.getVisibility() == View.GONE)
          pickContactRow.setVisibility(View.VISIBLE);
  
        CommonGui.getInstance().log(2, "EVENT, chat: AddToGroupChat: "+number);
      }
      else CommonGui.getInstance().log(2, "ERROR, chat: AddToGroupChat invalid destination: "+number);
    }
    catch (Throwable ex) {CommonGui.getInstance().logError(3, "chat AddToGroupChat", ex);}  
  }
  
  
  /**
   * Long toast centered vertically; any failure is only logged.
   */
  public final void showToast(String message)
  {
    try
    {
      int duration = Toast.LENGTH_LONG;
  
      Toast toast = Toast.makeText(this, message, duration);
      toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
      toast.show(); 
    }
    catch (Throwable ex){CommonGui.getInstance().logError(2, "chat ShowToast", ex);}
  }
 
  /**
   * Handles the results of the activities started here: 28339 (contact to send), 58645 (group
   * member), 3299 (gallery picture) and 3244 (camera picture).
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    try
    {
      // The picked contact is appended to the message box as "name: number" for the user to send.
      if (requestCode == 28339)
      {
        if (resultCode == RESULT_OK && data!=null)
        {
          String number = data.getStringExtra("ct_number");
          String name = data.getStringExtra("ct_name");
          CommonGui.getInstance().putToDebugLog("EVENT, chat onActivityResult send contact = "+name+"; "+number, 5);
          if (name==null) name = "";
          if (name.length()>0) name+=": ";
          if (number==null) number = "";
          // Plus signs, spaces, parentheses and hyphens are removed only for the check; the
          // inserted number keeps its form.
          String numberclean = number.replace("+","").replace(" ","").replace("(","").replace(")","").replace("-","");
          // A value that is not numeric, or that has at most 7 digits, is treated as a SIP user.
          // It gets "@<default server>" unless it already has an '@', and "sip:" unless present.
          // Example: "12 34" cleans to "1234" (4 digits) and becomes "sip:12 34@S" for server S.
          if (!CommonGui.isNumber(numberclean) || numberclean.length()<=7)
          {
            String defserver = CommonGui.getInstance().getParameter("serveraddress_user");  
            if (defserver==null || defserver.length()<=0) defserver = CommonGui.getInstance().getParameter("serveraddress");
            if (defserver==null || defserver.length()<=0) defserver = PhoneCore.getInstance().getServerAddress(123321, true, false);
          
            // A number that already contains '@' is inserted as it is.
            if (number.indexOf("@")<0 && defserver!=null && defserver.length()>0) 
            {
              number += "@"+defserver;
              if (number.indexOf("sip:")<0) number = "sip:"+number;
            }
            name += number;
          }
          else
          {
            name += number;
          }
          // The contact is appended to the text already typed, not sent.
          messageInput.append(name);
        }
        if (resultCode == RESULT_CANCELED) 
        {
          CommonGui.getInstance().putToDebugLog("EVENT, Call onActivityResult send contact canceled", 5);
        }
        // Pick mode is reset on every result for this request, whether OK or canceled.
        PhoneService.contactPickMode = false;
        PhoneService.contactPickTarget = ""; 
      }
      
      
      // The group member comes back as extras and is added through addToGroupChat.
      if (requestCode == 58645)
      {
        if (resultCode == RESULT_OK && data!=null)
        {
          String number = data.getStringExtra("groupchat_number");
          String name = data.getStringExtra("groupchat_name");
          CommonGui.getInstance().putToDebugLog("EVENT, chat onActivityResult groupchat_number = "+number, 5);
          if (number!=null && number.length()>0)
          {
            addToGroupChat(number, name);
          }
        }
        if (resultCode == RESULT_CANCELED) 
        {
          CommonGui.getInstance().putToDebugLog("EVENT, Call onActivityResult groupchat_number canceled", 5);
        }
        PhoneService.contactPickMode = false;
        PhoneService.contactPickTarget = ""; 
      }
      
  
      // Gallery result: the Uri is decoded and scaled by getPictureFromUri and then shown for
      // confirmation. A null bitmap opens the dialog without a preview.
      if (requestCode == 3299 && resultCode == RESULT_OK) 
      {
        if (data==null)
        { 
          CommonGui.getInstance().log(2, "ERROR, chat onActivityResult LOAD_PICTURE data is NULL");
          showToast(getResources().getString(R.string.err_msg_no_img)); 
          return; 
        }
  
        if (data.getData()==null)
        { 
          CommonGui.getInstance().log(2, "ERROR, chat onActivityResult LOAD_PICTURE data.getData() is NULL");
          showToast(getResources().getString(R.string.err_msg_no_img)); 
          return; 
        }
  
        // getPictureFromUri needs instance, which is this screen.
        Bitmap bmap = Chat.getPictureFromUri(data.getData());
        showCameraShotPopup(bmap);   
        return;
      }
      
  
  
      // Camera result: the full-size file is decoded and scaled so the longer side is 1024, then
      // shown for confirmation. Example: 4000x3000 becomes 1024x768.
      if (requestCode == 3244  && resultCode == RESULT_OK) 
      {
        // A failed decode only logs and shows nothing.
        Bitmap bmap = BitmapFactory.decodeFile(cameraFile.getAbsolutePath());
        if (bmap==null)
        {
          CommonGui.getInstance().log(2, "ERROR, chat GetpictureFromUri bitmap is NULL");
          return;
        }
  
        float MAX_HEIGHT = 1024.0f;
        float MAX_WIDTH = 1024.0f;
  
        int bmpWidth = bmap.getWidth();
        int bmpHeight = bmap.getHeight();
        Log.v("Pictures", "chat onActivityResult: picture width and height are " + bmpWidth + "--" + bmpHeight);
  
        // Resize the final image if needed
        if (bmpWidth > bmpHeight)
        {
          // The height is computed from the original width before the width is overwritten, so the
          // ratio stays correct.
          bmpHeight = (int)(bmpHeight / (bmpWidth / MAX_HEIGHT));
          bmpWidth = (int) MAX_HEIGHT;
        }
        else if (bmpHeight > bmpWidth)
        {
          // Portrait: the width is computed from the original height before the height is
          // overwritten.
          bmpWidth = (int)(bmpWidth / (bmpHeight / MAX_WIDTH));
          bmpHeight = (int) MAX_WIDTH;
        }
        else
        {
          bmpHeight = (int)MAX_HEIGHT;
          bmpWidth = (int)MAX_WIDTH;
        }
  
        Bitmap myscaledbmap = Bitmap.createScaledBitmap(bmap, bmpWidth, bmpHeight, false);
        showCameraShotPopup(myscaledbmap);
      }
    }
    catch (Throwable ex){CommonGui.getInstance().logError(2, "chat onActivityResult", ex);}
    
  }
  
  /**
   * Passes the change to the superclass and logs any failure.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) 
  {
    try
    {
      super.onConfigurationChanged(newConfig);
    }
    catch (Throwable ex){CommonGui.getInstance().logError(3, "chat onConfigurationChanged", ex);}
  }
  
  
  /**
   * Builds the screen. It sets instance, applies the theme and layout, reads the header color,
   * marks the chat visible, binds the views and applies brand and theme colors. It then reads the
   * extras into the static contact fields and calls createChatList between two status updates.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    try
    {
      super.onCreate(savedInstanceState);
      // Set first, so shouldDelay sees the screen from this point until statusView is bound.
      instance = this;
  
      CommonGui.getInstance().isWifiConnected(this);
    }
    catch (Throwable ex) {CommonGui.getInstance().logError(2, "chat create config window", ex);}

    // A separate try, so a failure above still lets the layout load.
    try
    {
      CommonGui.getInstance().setCurrentTheme(this, "");
      setContentView(R.layout.chat_list); 
      TableRow table = (TableRow) findViewById(R.id.chat_row_header);
      try
      {
        // The header color is read only on SDK 11 and later and only from a ColorDrawable;
        // otherwise headerColor stays 0.
        if (CommonGui.getSdkVersion() >= 11)
        {
          Drawable background = table.getBackground();
          if (background instanceof ColorDrawable)
          headerColor = ((ColorDrawable) background).getColor();  
        }
      }
      catch (Throwable ex){CommonGui.getInstance().logError(2, "chat create set header background color", ex);}
      
      CommonGui.setActivityScreenOrientation(this);
      CommonGui.getInstance().getVideoPriority(this);  
      PhoneService.chatVisible = true; 
      // Wakes the phone service when a chat is waiting, as this screen is now visible to receive
      // it.
      if (PendingChat.waiting && PhoneService.instance!=null) PhoneService.instance.wakeup();
      
      
      statusView = (TextView) findViewById(R.id.status);
      titleView = (TextView) findViewById(R.id.title);
      messageInput = (EditText) findViewById(R.id.message);
      pickContactRow = (TableRow) findViewById(R.id.layout_pick_ct);
      toNumberInput = (EditText) findViewById(R.id.to_number); 
      pickContactButton = (ImageButton) findViewById(R.id.pick_contact);
      CommonGui.getInstance().setImageButtonSelector(this, pickContactButton, 0);
      messageScroll = (ScrollView) findViewById(R.id.msg_scroll);
      sendButton = (ImageButton) findViewById(R.id.send); 
      
      charCountView = (TextView) findViewById(R.id.char_count);
      cameraShotButton = (ImageButton) findViewById(R.id.chat_camera_shot); 

      // Theme 22 uses a white text color from resources and a grey hint and picker icon.
      if (CommonGui.getInstance().getIntParameter("theme",0)==22)  
      {
        toNumberInput.setTextColor( Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(this, R.color.text_color_white_22))));
        toNumberInput.setHintTextColor(Color.parseColor("#cccccc"));
        pickContactButton.setImageResource(R.drawable.btn_add_contact_txt_grey); 
      }
      
      if (PhoneCore.brandId == 49)
      {
        toNumberInput.setTextColor(this.getResources().getColor(R.color.text_color_theme_13));
      }
      
      if(PhoneCore.brandId==26)
      {
        messageInput.setBackgroundColor(Color.parseColor("#FFFFFF"));
      }
      messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      messageInput.setHintTextColor(Color.parseColor("#FF565656"));
  
      // Records the contact open before these extras replace it.
      previousContactNumber = contactNumber;
  
      Bundle extras = getIntent().getExtras();
      if (extras != null)
      {
        action = extras.getString("action");
        // Only "chat" and "voipchat" give a chat; every other action, including the SMS routes,
        // gives "sms".
        actionType = (action.equals("chat") || action.equals("voipchat") ? "chat" : "sms");
        contactNumber = extras.getString("tofrom");
        contactName = extras.getString("tofromname");
        messageDate = extras.getString("date");
        initialMessage = extras.getString("message");
        // Throws if the intent has no message extra. The outer catch then skips createChatList.
        initialMessage = initialMessage.replaceAll("\\<.*?>", "").trim();
      }
      
      // Starts from the status shown on the main tabs.
      lastStatus = TabAct.currentStatus;
      lastStatusKind = TabAct.currentStatusType;
      // Shows the loading text while the list is built.
      displayStatus(getResources().getString(R.string.loading), "EVENT");
      
      createChatList(contactName, messageDate, initialMessage);
      displayStatus(lastStatus, lastStatusKind);

    }
    catch (Throwable ex) {CommonGui.getInstance().logError(2, "chat create initialize", ex);}
  }
  
  @Override
  protected void onDestroy()
  {
    try
    {
      super.onDestroy();
      // Clearing instance turns off the static hooks (shouldDelay, setSmsStatus redraws and image
      // clicks) for this screen.
      instance = null;
      
      contactId = "";
      contactDisplayName = "";
      groupChatStarted = false;
      groupName = "";
      extraNames = "";
      // The To field is cleared and the group state reset; messages and contactNumber stay, being
      // static.
      if (toNumberInput!=null) toNumberInput.setText("");
      PhoneService.chatVisible = false;
      
      CommonGui.getInstance().putToDebugLog("EVENT, chat destroyed", 5);
    }
    catch (Throwable ex) {CommonGui.getInstance().logError(3, "chat onDestroy", ex);}
  }
  

  /**
   * Handles the options menu. Every case returns true, and unknown ids go to the superclass. The
   * items shown are chosen in onPrepareOptionsMenu.
   */
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item)
  {
    try
    {
      switch (item.getItemId()) 
      {
         case menuClose: 
         {
           finish();
           return true;
         } 
         
         case menuClearHistory: 
         {
           try
           {
             // The file to clear is the one onPause writes: contactNumber, else the To field.
             String numberorname = contactNumber;
             if (numberorname==null || numberorname.length()<=0) numberorname = toNumberInput.getText().toString();
             numberorname = numberorname.trim();
           
             // Asks for confirmation only when a number is known. The file name matches the one
             // onPause writes.
             if (numberorname!=null && numberorname.length()>0)
             {
               String filepath = "";
               if (actionType.equals("sms")) filepath = "smsa___"+PhoneService.accountName2+"___"+fileNamePart(numberorname)+".txt";
               else filepath = "chata___"+PhoneService.accountName2+"___"+fileNamePart(numberorname)+".txt";
               showClearHistoryAlert(filepath);
             }
           }
           catch (Throwable ex) {CommonGui.getInstance().logError(3, "chat ClearHistory", ex);}
           
           return true;
         } 
         
         // Opens the file transfer screen, passing the trimmed To field as destination when it is
         // not empty.
         case menuFileTransfer: 
         {
            try
            {
              String destination = toNumberInput.getText().toString();
              if (destination==null) destination="";
              destination = destination.trim();
              
              Intent intent = new Intent(this, FileTransfer.class);
              if (destination.length()>0) intent.putExtra("destination", destination);
              startActivity(intent);
            }
            catch (Throwable ex){CommonGui.getInstance().logError(2, "chat FileTransfer", ex);}
            
            return true;
         } 
         
         case menuCall: 
         {
           // Call from chat page
           if (PhoneFragment.instance!=null && PhoneFragment.instance.numberInput!=null)
           {
             String curtext = toNumberInput.getText().toString();
             if (curtext!=null) curtext.length();
             CommonGui.getInstance().log(2, "EVENT, Call from chat page menu: "+contactNumber);
             // Dials contactNumber through the phone tab's number field and starts the call.
             // Nothing happens when the phone tab is absent.
             PhoneFragment.instance.numberInput.setText(contactNumber);
             String titletext = messageTypeLabel+" - "+contactNumber;
             if (extraNames!=null && extraNames.length()>0) titletext+=","+extraNames;
             titleView.setText(titletext);
             populatePresence(contactNumber);
             PhoneFragment.instance.startCall();
           }
           
           return true;
         } 
         
         case menuPickContact: 
         {
           // Reuses the picker button's click handler, which also closes this screen.
           if (pickContactButton!=null) pickContactButton.performClick();
           
           return true;
         } 

         case menuContactDetails: 
         {
           CommonGui.getInstance().log(4, "EVENT, chat start activity ContactDetails");
           
           Intent i = new Intent(this, ContactDetails.class);
           i.putExtra("contact_id", contactId);
           i.putExtra("is_contact", "true");
           i.putExtra("name", contactDisplayName);
           i.putExtra("number", contactNumber);
           startActivity(i);

           return true;
         } 

         // Shows a dialog to add one group member, typed in or picked from contacts. OK passes a
         // non-empty number to addToGroupChat.
         case menuGroupChat: 
         {
          try
          {
            CommonGui.getInstance().log(2, "EVENT, ContactGroupChatPopup onclick");          
            final String title = getResources().getString(R.string.menu_groupchat);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            final LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.adialog_groupchat,
                (ViewGroup) this.findViewById(R.id.root_layout));
            final EditText numberEdit = (EditText) layout.findViewById(R.id.number_grchat);
            final ImageButton pickContactBtn = (ImageButton) layout.findViewById(R.id.grchat_pick_contact);
  
            builder.setView(layout);
            
            // An empty number shows the same error toast as an empty SMS recipient.
            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
            {
              public void onClick(DialogInterface dialog, int id) 
              {
                String number = numberEdit.getText().toString().trim();
                if (number==null) number="";
                CommonGui.getInstance().log(5, "EVENT, ContactGroupChatPopup ok onclick, number: "+number);
                if (number.trim().length()>0) addToGroupChat(number.trim(), "");
                else showToast(getResources().getString(R.string.err_msg_15));
              }  
            });
            
            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() 
            {
              public void onClick(DialogInterface dialog, int id) 
              {
                dialog.cancel();
                CommonGui.getInstance().log(5, "EVENT, ContactGroupChatPopup cancel onclick");
              }
            });
  
            final AlertDialog alert1 = builder.create();
            alert1.setTitle(title);
            alert1.setIcon(R.drawable.btn_add_contact_txt);
            alert1.show();
            
            // When the empty number field gains focus, the dialog window asks for the soft
            // keyboard to stay visible.
            numberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() 
            {
              public void onFocusChange(View v, boolean hasFocus) 
              {
                if (hasFocus) 
                {
                  if (numberEdit.getText()==null || numberEdit.getText().toString().trim().length()<=0)
                  alert1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                } 
              }
            });
            
            
            // Picks a member from the contacts tab in group pick mode. The result returns as
            // request 58645 and the dialog is dismissed.
            pickContactBtn.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                  try
                  {
                    CommonGui.getInstance().log(5, "EVENT, chat PickCtGroupChat onclick");
                    PhoneService.contactPickMode = true;
                    PhoneService.contactPickTarget = "group_chatsms"; 
                    Intent intent = new Intent(instance, TabAct.class);
                    intent.putExtra("tab", "contacts");
                    startActivityForResult(intent, 58645);
                  }
                  catch (Throwable ex) {CommonGui.getInstance().logError(3, "chat PickCtGroupChat", ex);}
                  
                  alert1.cancel();  
                }
            });  
    
          }
          catch (Throwable ex) {CommonGui.getInstance().logError(3, "chat ContactGroupChatPopup", ex);}
          
          return true;
         }
         
         // Reuses the camera button's permission check and dialog.
         case menuSendImage: 
         {
           if (cameraShotButton!=null) cameraShotButton.performClick();
           
           return true;
         } 
         
         // Picks a contact to insert into the message. The result returns as request 28339.
         case menuSendContact: 
         {
           try
           { 
             CommonGui.getInstance().log(5, "EVENT, chat PickCtSendCt onclick");
             PhoneService.contactPickMode = true;
             PhoneService.contactPickTarget = "chatsms_sendcontact";
             Intent intent = new Intent(instance, TabAct.class);
             intent.putExtra("tab", "contacts");
             startActivityForResult(intent, 28339);
           }
           catch (Throwable ex){CommonGui.getInstance().logError(3, "chat PickCtSendCt", ex);}
           
           return true;
         } 
      }
      
      return super.onMenuItemSelected(featureId, item);
    }
    catch (Throwable ex) {CommonGui.getInstance().logError(3, "chat onMenuItemSelected", ex);}
    
    return false;
  }
  
  /**
   * Reuses this screen for a new intent. It rereads the action and contact, clears the unread
   * count, looks up a missing name and rebuilds the list through createChatList.
   */
  @Override
  public void onNewIntent(Intent intent) 
  {
    try
    {
      super.onNewIntent(intent);
      // Records the contact that was open before the new extras replace it.
      previousContactNumber = contactNumber;
      Bundle extras = intent.getExtras();
      if (extras != null)
      {
        // The action is mapped to chat or sms as in onCreate.
        action = extras.getString("action");
        actionType = (action.equals("chat") || action.equals("voipchat") ? "chat" : "sms");
        contactNumber = extras.getString("tofrom");
        String name = extras.getString("tofromname");
        String date = extras.getString("date");
        String message = extras.getString("message");
  
        // The same unread-counter reset as in createChatList, done here before the list is
        // rebuilt.
        if (contactNumber!=null && contactNumber.length()>0)
        {
          if (actionType.equals("sms"))
          {
            if (PhoneService.unreadSmsCounts.get(contactNumber)!=null) PhoneService.unreadSmsCounts.remove(contactNumber);
          }
          else if (actionType.equals("chat"))
          {
            if (PhoneService.unreadChatCounts.get(contactNumber)!=null) PhoneService.unreadChatCounts.remove(contactNumber);
          }
         }
        
        if (contactNumber!=null && contactNumber.length()>0 && (name==null || contactNumber.equals(name)))
        {
          name = Call.getContactNameFromNumber(contactNumber, true);
        }
        
        // Both branches rebuild the list the same way, whether or not the contact changed.
        if (previousContactNumber.equals(contactNumber))
        {
          createChatList(name, date, message);
        }
        else createChatList(name, date, message);
      }
    }
    catch (Throwable ex){CommonGui.getInstance().logError(2, "chat onNewIntent", ex);}
  }
  
  /**
   * Saves and drops the history. It marks the list as not created, empties the visible rows and
   * writes messages to the contact's file when they changed, then sets messages to null. onResume
   * then reloads the list from that file.
   */
  @Override
  protected void onPause() 
  {
    try
    {   
      super.onPause();
      
      // Forces onResume to rebuild from the file instead of redrawing.
      listCreated = false;
      
      PhoneService.chatVisible = false;
      
      // clear the list view
      rowData.clear();
      // Reattaching the adapter shows the emptied rows.
      setListAdapter(chatAdapter);
      
      String number = contactNumber;
      try
      {
        // With no contact set, the typed To field text names the file, matching the clear-history
        // menu.
        if ((number==null || number.length()<=0) && toNumberInput!=null) number = toNumberInput.getText().toString();
      }
      catch (Throwable ex){CommonGui.getInstance().logError(3, "chat onpause inner", ex);}
      if (number==null) number = "";
      number = number.trim();
   
      String fileName;
      // Example file name: "chata___<account>___100.txt" for chat with 100, or the "smsa" prefix
      // for SMS.
      if (actionType.equals("sms")) fileName = "smsa___"+PhoneService.accountName2+"___"+fileNamePart(number)+".txt";
      else fileName = "chata___"+PhoneService.accountName2+"___"+fileNamePart(number)+".txt";

      
      // Writes only when something changed, a number is known and the list is not empty, so a
      // cleared history is not written back.
      if (messagesChanged && number.length()>0 && messages!=null && messages.size()>0)
      {
        // save messages to file
        if (CommonGui.fileExists(fileName)) CommonGui.deleteTextFile(fileName);
        // The whole list is rewritten after the old file is deleted.
        CommonGui.writeListToFile(messages, fileName);
        
        if (messages!=null) messages.clear();
        // Null makes setSmsStatus use the file for this number until the list is reloaded.
        messages = null;
      }
      
      CommonGui.getInstance().putToDebugLog("EVENT, chat paused", 5);
    }
    catch (Throwable ex){CommonGui.getInstance().logError(3, "chat onPause", ex);}
  }
  
  /**
   * Rebuilds the menu each time it opens, so items follow the current state. The order values 10
   * to 80 fix their positions.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) 
  {
    try
    {
      super.onPrepareOptionsMenu(menu);
      // Cleared first, so items are not duplicated on each open.
      menu.clear();
  
      CommonGui.getInstance().log(3, "EVENT, chat onPrepareOptionsMenu called");
      
      // Pick contact is offered only while the picker row is visible.
      if (pickContactRow!=null && pickContactRow.getVisibility() == View.VISIBLE) 
        menu.add(0, menuPickContact, 10, R.string.menu_pick_ct).setIcon(null);
  
  
      // Call appears when a contact or a typed recipient exists.
      if ((contactNumber!=null && contactNumber.length()>0) || (toNumberInput!=null && toNumberInput.getText().toString()!=null && toNumberInput.getText().toString().length()>0))
        menu.add(0, menuCall, 20, R.string.menu_call).setIcon(null);
      
      // File transfer and send image appear only when file transfer is enabled.
      if (PhoneCore.fileTransferEnabled)
      {
        menu.add(0, menuFileTransfer, 30, R.string.menu_filetransfer).setIcon(null);
        menu.add(0, menuSendImage, 35, R.string.menu_sendimage).setIcon(null);
      }
      if (messages!=null && messages.size()>0 )
      {
        menu.add(0, menuClearHistory, 40, R.string.menu_chat_clear_history).setIcon(null);
      }
      // Contact details need both the contact id and a display name found by createChatList.
      if (contactId!=null && contactId.length()>0 && contactDisplayName!=null && contactDisplayName.length()>0)
      {
        menu.add(0, menuContactDetails, 50, R.string.menu_contact_details).setIcon(null);
      } 
      // Group chat and send contact are always offered.
      menu.add(0, menuGroupChat, 60, R.string.menu_groupchat).setIcon(null);
      
      menu.add(0, menuSendContact, 80, R.string.menu_sendcontact).setIcon(null);
      return true;
    }
    catch (Throwable ex){CommonGui.getInstance().logError(3, "chat onPrepareOptionsMenu", ex);}

    return false;
  }
  
  
  /**
   * Handles only request 590 from the camera button; other codes are ignored.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
  {
    switch (requestCode)
    {
      case 590: // camera
        {
          try
          {
            // Opens the picture dialog when the first result, the CAMERA permission, is granted. A
            // denial is only logged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
              showCameraShotPopup(null); // take new picture
            }
            else
            {
              CommonGui.getInstance().log(2, "WARNING, Chat camera shot: User denied permission for camera");
            }
          }
          catch (Throwable ex) { CommonGui.getInstance().logError(2, "settings onRequestPermissionsResult camera", ex); }
          break;
        }
    }
  }
  
  
  /**
   * Marks the chat as visible again when the screen returns from the stopped state.
   */
  @Override
  protected void onRestart() 
  {
    try
    {
      super.onRestart();
      PhoneService.chatVisible = true;
    
      CommonGui.getInstance().putToDebugLog("EVENT, chat restarted", 5);
    }
    catch (Throwable ex){CommonGui.getInstance().logError(3, "chat onRestart", ex);}
  }
  
  /**
   * Marks the chat visible and either rebuilds the list from the saved history or redraws the rows
   * already held.
   */
  @Override
  protected void onResume()
  {
    try
    {
      super.onResume();
      
      // chatVisible is set in onCreate, onRestart and onResume and cleared in onPause, onStop and
      // onDestroy.
      PhoneService.chatVisible = true;
      
      CommonGui.getInstance().putToDebugLog("EVENT, chat resumed", 5);
      
      // After a pause the list is rebuilt from the saved history. Otherwise the current rows
      // are only redrawn.
      if (!listCreated) createChatList(contactName, messageDate, null);
      else refreshList();
    }
    catch (Throwable ex){CommonGui.getInstance().logError(3, "chat onResume", ex);}
  }
    
  /**
   * Marks the chat as no longer visible.
   */
  @Override
  protected void onStop()
  {
    try
    {
      super.onStop();
      PhoneService.chatVisible = false;
     
      CommonGui.getInstance().putToDebugLog("EVENT, chat stopped", 5);       
    }
    catch (Throwable ex){CommonGui.getInstance().logError(3, "chat onStop", ex);}
  }
  
  /**
   * Passes memory trim requests to the phone service, tagged "chat", when the service exists.
   */
  @Override
  public void onTrimMemory (int trimLevel) 
  {
    super.onTrimMemory(trimLevel);
    if (PhoneService.instance!=null) 
    {
      PhoneService.instance.handleTrimMemory(trimLevel, "chat");
    }
  }
    
  /**
   * Records the time of every touch or key press in lastUserInteraction, in PhoneCore.now() units.
   */
  @Override
  public void onUserInteraction() 
  {
    try
    {
      PhoneService.lastUserInteraction = PhoneCore.now();
    }
    catch (Throwable ex){CommonGui.getInstance().logError(3, "chat onUserInteraction", ex);}
  }

}
