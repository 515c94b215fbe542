/*
 * Shows a WebView page inside the app, either as a timed splash screen or as a normal browser
 * window with a close menu item, using the url, title, action and splash flag from the launching
 * intent's extras. onCreate loads the url with GET or, when it holds a [POST] or POSTDATA marker,
 * with POST. When PhoneCore.customMode is 50 and the page is not a splash, a JavaScript bridge is
 * registered, and each finished trusted page sends its markup back to showHTML. showHTML saves
 * login and password values found there and, for the action_newuser action, handleNewUserResult
 * scans the same HTML for wp_ settings and stores them through CommonGui.saveParameter. Lifecycle
 * callbacks keep PhoneService.activityVisible and the static instance in step with the activity's
 * state.
 */
package com.LorneNex.wishtalk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class InternalBrowser extends MyBaseActivity { //Activity
  /**
   * Item id of the only menu entry; onMenuItemSelected finishes the activity when this id is
   * picked.
   */
  final int menuCloseId = 0;

  /**
   * Set in onCreate and cleared in onDestroy; showHTML uses it to close the browser after saving
   * credentials.
   */
  public static InternalBrowser instance = null;
  WebView webView = null;
  Handler handler = new Handler();
  String url = "";
  /**
   * Selects follow-up processing; showHTML calls handleNewUserResult only when this equals
   * action_newuser.
   */
  String action = "";
  String title = "";
  /**
   * True only when the issplashscreen extra is the string true; it removes the menu, the back key
   * and the JavaScript bridge, and closes the activity after ten seconds.
   */
  private boolean splashMode = false; 
  /**
   * Written by the WebViewClient on the UI thread and read by showHTML on the WebView's JavaScript
   * bridge thread, hence volatile.
   */
  volatile String currentPageUrl = null;

  /**
   * Exposed to page JavaScript as HtmlViewer; onPageFinished injects a script that passes the
   * page's markup to showHTML.
   */
  final class HtmlViewerBridge {
      private Context context;
      HtmlViewerBridge(Context context) {
          this.context = context;
      }

      /**
       * Called from page JavaScript rather than from Java, so it repeats the custom mode and trust
       * checks of onPageFinished against the page currently loaded.
       */
      @JavascriptInterface
      public void showHTML(String html) {
        try
        {
          CommonGui.getInstance().log(3, "EVENT, internalbrowser showHTML called");

          // Does nothing unless the build runs in custom mode 50.
          if (PhoneCore.customMode !=50) return;              
          // Only a page that StartPage.isTrustedPage accepts for the start url may hand over
          // credentials.
          if (!StartPage.isTrustedPage(currentPageUrl, url)) return;
                    
          if (html!=null && html.length()>=2 && PhoneCore.customMode ==50)
          {
            CommonGui.getInstance().log(3, "EVENT, internalbrowser showHTML content length: "+html.length());
            // Both opening tags must sit at a position above 0; a tag at the very start of the
            // string is not accepted.
            if (html.indexOf("<login>")>0 && html.indexOf("<password>")>0)
            {
              String username = ""; String password = "";

              //<login>xxxxxx</login>
              int argPos = html.indexOf("<login>");
              if (argPos>0)
              {
                // 7 is the length of <login>, so the value starts right after the tag; without a
                // closing tag the rest of the html is kept. Example: "<p><login> bob </login>"
                // becomes " bob " here and "bob" after trimming.
                username = html.substring(argPos+7);
                if (username!=null)
                {
                  int endPos = username.indexOf("</login>");
                  if (endPos>=0) username = username.substring(0, endPos);
                }
              }
              //<password>xxxxxx</password>
              argPos = html.indexOf("<password>");
              if (argPos>0)
              {
                // 10 is the length of <password>; the closing tag is cut off in the same way as
                // for the login.
                password = html.substring(argPos+10);
                if (password!=null)
                {
                  int endPos = password.indexOf("</password>");
                  if (endPos>=0) password = password.substring(0, endPos);
                }
              }

              if (username==null) username = "";
              if (password==null) password = "";
              username = username.trim();
              password = password.trim();

              CommonGui.getInstance().log(3, "EVENT, internalbrowser showHTML username "+username+", password: ***");
              // Each value needs at least two characters; otherwise nothing is saved and the
              // browser stays open.
              if (username.length()>1 && password.length()>1)
              {
                CommonGui.getInstance().saveParameter("sipusername", username);
                CommonGui.getInstance().saveParameter("password", password);
                // Closes the browser once the SIP username and password are stored; execution
                // continues, so handleNewUserResult below still runs on the same html.
                if (instance!=null) instance.finish(); 
              }

              // Runs for action_newuser even when the credentials were too short to save.
              if (action.equals("action_newuser")) InternalBrowser.this.handleNewUserResult(html);
            }
          }
        }
        catch (Throwable t) {
          CommonGui.getInstance().logError(2, "internalbrowser showHTML", t);
        }
      }
  }

  /**
   * Reads settings from a sign-up result page in two passes: first from hidden input tags whose id
   * starts with wp_, then from wp_name=value or wp_name:value text anywhere on a line. Returns at
   * once unless wp_ first occurs at index 2 or later. Each name and value found is stored with
   * CommonGui.saveParameter, and names beginning with serveraddress are skipped in both passes.
   * Errors are logged, not thrown.
   */
  public final void handleNewUserResult(String html) {
    try
    {
      if (html==null || html.indexOf("wp_")<2) return;
      
      // First pass; each line is lowercased, so names and values taken from input tags are stored
      // in lower case.
      String[] arrIN = html.split("\n"); 
      if (arrIN != null && arrIN.length>0)
      {
        for (int j = 0; j < arrIN.length; j++)
        {
          if (arrIN[j]==null) continue;
          arrIN[j] = arrIN[j].toLowerCase();
          
          // Walks every <input tag on the line; ct caps the work at 100 tags per line.
          int pos = arrIN[j].indexOf("<input"); int ct = 0;
          while (pos>=0)
          {
            if (++ct>100) break;
            // Drops the text before the tag so that positions found below are relative to the
            // tag's start.
            arrIN[j] = arrIN[j].substring(pos);
            
            // Text up to the first > is the tag; the rest, starting at >, is kept for the next
            // search.
            int tagEndPos = arrIN[j].indexOf(">");
            String tag = "";
            if (tagEndPos>0)
            {
              tag = arrIN[j].substring(0,tagEndPos);
              arrIN[j] = arrIN[j].substring(tagEndPos);
            }
            else
            {
              // With no closing >, 15 characters are dropped, or all but the last two when the
              // line is shorter than 15, so the same <input is not found again.
              arrIN[j] = arrIN[j].substring((arrIN[j].length()<15)?(arrIN[j].length()-2):15);
            }
            
            if (tag!=null)
            {
              // Double quotes become single quotes so both quoting styles match the searches
              // below.
              tag = tag.replace("\"", "'");
              pos = tag.indexOf("id='wp_");
              
              // Accepts only hidden inputs that have a wp_ id and a value attribute, each found
              // after position 0.
              if (tag.indexOf("type='hidden'")>0 && pos>0 && tag.indexOf("value='")>0)
              {
                // 7 skips id='wp_, so the name is the id without its prefix, ending at the next
                // quote. Example: <input type='hidden' id='wp_port' value='5060' stores port =
                // 5060.
                String setting = tag.substring(pos+7); setting = setting.substring(0,setting.indexOf("'"));
                String value = tag.substring(tag.indexOf("value='")+7); value = value.substring(0,value.indexOf("'"));
                // Names beginning with serveraddress are not stored from input tags.
                if (setting!=null && setting.length()>0 && setting.trim().indexOf("serveraddress")!=0 && value!=null)
                {
                  setting=setting.trim(); value=value.trim();
                  CommonGui.getInstance().log(2, "_settings: Newuser found input setting parameter: "+setting + " = " +value);
                  CommonGui.getInstance().saveParameter(setting, value);
                }
              }
              
            }
            
            pos = arrIN[j].indexOf("<input");
          }
          
        }  

      }            
      
      
      //parse and assign protocol parameters
      arrIN = html.split("\n");
      // Second pass works on the original html, not the lowercased lines, and only on lines that
      // contain wp_.
      if (arrIN != null && arrIN.length>0)
      {
        for (int j = 0; j < arrIN.length; j++)
        {
          if (arrIN[j]==null) continue;

          if (arrIN[j].indexOf("wp_")<0) continue;				            

          int pos=0;

          while (pos>=0)
          {
            // Takes the last wp_ on the line and then cuts the line before it, so entries are read
            // right to left and each wp_ is handled once.
            pos=arrIN[j].lastIndexOf("wp_"); 
            if (pos<0) break;

            // The setting runs from after wp_ to the end of what is left of the line; its value is
            // trimmed at delimiters below.
            String setting = arrIN[j].substring(pos+3);
            arrIN[j] = arrIN[j].substring(0,pos);                  

            // A bare wp_ at the end of the remaining line ends processing of that whole line.
            if (setting==null || setting.length()<=0) break;

            // An error in one entry is logged and the scan goes on with the next wp_.
            try
            {
              String name = "";  String value = "";

              // Entries shorter than three characters are skipped.
              if (setting!=null && setting.length()>=3)
              {
                // A colon splits name from value; if the part before the colon also holds =, the =
                // split wins. Example: port=5060:x gives name port and value 5060. Without a
                // colon, = alone splits.
                int colonPos = setting.indexOf(":");

                if (colonPos>0) 
                {
                  name = setting.substring(0, colonPos); 
                  value = setting.substring(colonPos+1);
                  colonPos = name.indexOf("=");
                  if (colonPos>0)
                  {
                    value = name.substring(colonPos+1);
                    name = name.substring(0, colonPos);
                  }
                }
                else
                {
                  int equalsPos = setting.indexOf("=");
                  if (equalsPos>0)
                  {
                    name = setting.substring(0, equalsPos);
                    value = setting.substring(equalsPos+1);
                  }
                }

                if (name==null) name="";                    
                if (value==null) value="";

                name = name.toLowerCase().trim();
                value = value.trim();
                // continue moves on to the previous wp_ on the same line, since the line was
                // already cut before this entry.
                if (name.trim().indexOf("serveraddress")==0) continue; //do not allow server address override!

                // The value ends at the first }, ], ; or , after its first character, then quotes
                // are removed. Example: wp_codec: 'g711', gives " 'g711', " trimmed to "'g711',",
                // cut at the comma to "'g711'" and stored as g711.
                int crlPos = value.indexOf("}"); if (crlPos>0) value = value.substring(0, crlPos);
                int sPos = value.indexOf("]"); if (sPos>0) value = value.substring(0, sPos);
                int ssPos = value.indexOf(";"); if (ssPos>0) value = value.substring(0, ssPos);
                int cPos = value.indexOf(","); if (cPos>0) value = value.substring(0, cPos);
                value = value.replace("'", ""); value = value.replace("\"", "");               

                if (name.length()>0)
                {
                  // Names containing password are masked in the log.
                  CommonGui.getInstance().log(2, "_settings: Newuser found setting parameter: "+name + " = " +(name.indexOf("password")>=0 ? "***" : value));
                  // username is stored under the same key that showHTML uses for the SIP username.
                  if (name.equals("username")) name="sipusername";
                  CommonGui.getInstance().saveParameter(name, value);
                  
                  // signup_display is both saved and shown to the user as a long toast.
                  if (name.equals("signup_display") && value.length()>0)
                  {
                    CommonGui.getInstance().log(2, "EVENT, NewUserSignup display message: "+value);
                    final String displayMessage = value;
                    // Posted to the handler made on the main thread, since this may run on the
                    // JavaScript bridge thread and a toast must be shown from the UI thread.
                    handler.post(new Runnable() {
                      public void run() {
                        try
                        {
                          Toast toast =   Toast.makeText(InternalBrowser.this, displayMessage, Toast.LENGTH_LONG);
                          toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                          toast.show(); 
                        }
                        catch (Throwable t) {
                          CommonGui.getInstance().logError(2, "internalbrowser ShowToast", t);
                        }
                      }
                    });
                  }


                } 

              }
            }
            catch (Throwable t) {
              CommonGui.getInstance().logError(2, "internalbrowser NUFindSingleParam", t);
            }
          }   

        }
      }

    }
    catch (Throwable t) {
      CommonGui.getInstance().logError(2, "internalbrowser HandleNewUserResult", t);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    try
    {
      super.onConfigurationChanged(configuration);
    }
    catch (Throwable t) {
      CommonGui.getInstance().logError(2, "internalbrowser onConfigurationChanged", t);
    }
  }

  /**
   * Reads the intent extras, sets up the window for splash or normal mode, configures the WebView
   * and starts loading the url. The bridge is added afterwards, only outside splash mode and only
   * when customMode is 50. Any error is logged and leaves the activity as far as setup got.
   */
  @JavascriptInterface
  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    try
    {
      super.onCreate(savedInstanceState);

      // Set first so that showHTML can finish this activity.
      instance = this;

      Bundle bndl = getIntent().getExtras();
      if (bndl!=null) {
        this.url = bndl.getString("url");
        this.title = bndl.getString("title");
        this.action = bndl.getString("action");

        String isSplashScreen = bndl.getString("issplashscreen");
        if (isSplashScreen!=null && isSplashScreen.equals("true")) splashMode = true;
      }

      if (splashMode)
      {
        if (CommonGui.getSdkVersion()>10)
        {
          getActionBar().setTitle("");
          getActionBar().setIcon(R.drawable.spacer);
        }

        // Window features must be requested before setContentView, so these calls come before it.
        if (CommonGui.getSdkVersion()<=10) requestWindowFeature(Window.FEATURE_NO_TITLE); //remove title
        // Below API 16 fullscreen is set with a window flag; from 16 on the decor view's system UI
        // flag is used and the action bar is hidden.
        if (CommonGui.getSdkVersion()<16) this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
        {
          this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
          getActionBar().hide();
        }

        CommonGui.getInstance().setCurrentTheme(this, "");
        setContentView(R.layout.internal_browser);
        CommonGui.setActivityScreenOrientation(this);

        // The splash screen closes itself 10000 ms after creation.
        new Handler().postDelayed(new Runnable() {
          public void run() {
            try {
              finish();
            }
            catch (Throwable t) {
              CommonGui.getInstance().logError(2, "internalbrowser create inner run", t);
            }
          }
        }, 10000);  //10 secs

      }
      else
      {
        if (CommonGui.getSdkVersion()>10 && ( (getResources().getString(R.string.actionbar_hide_icon)!=null && getResources().getString(R.string.actionbar_hide_icon).equals("true")) || PhoneCore.hideActionBarIcon ))
          if (CommonGui.getSdkVersion()>10) getActionBar().setIcon(R.drawable.spacer);
          // Progress bar feature for the normal browser window.
          this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
          CommonGui.getInstance().setCurrentTheme(this, "");
          setContentView(R.layout.internal_browser);
          CommonGui.setActivityScreenOrientation(this);
          // Color.parseColor throws on a malformed theme color, which ends onCreate through the
          // catch below.
          int color = Color.parseColor(CommonGui.getInstance().getTitleColorFromTheme(this));
          this.setTitleColor(color);

          if (CommonGui.getSdkVersion()>0 && CommonGui.getSdkVersion()<11)
          {
            this.getWindow().findViewById(android.R.id.title).getParent();
          }

      }

      // activityVisible is tracked only when fcmActive is set; every lifecycle callback below uses
      // the same check.
      if (PhoneService.fcmActive) PhoneService.activityVisible = true; 

      webView = (WebView) findViewById(R.id.browser_webview);
      // JavaScript must be on for the script that onPageFinished injects.
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setSupportZoom(true);
      webView.getSettings().setBuiltInZoomControls(true);
      final Activity activity = this;
      
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
          // Records the page being loaded so showHTML checks trust against the page actually
          // shown.
          currentPageUrl = url;
          super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
          currentPageUrl = url;
          if (PhoneCore.customMode !=50) return;              
          CommonGui.getInstance().log(3, "EVENT, internalbrowser onPageFinished url: "+url);        
          if (!StartPage.isTrustedPage(url, InternalBrowser.this.url)) return;

          // Passes the page's html element content to the HtmlViewer bridge; reached only for
          // trusted pages in custom mode 50.
          InternalBrowser.this.webView.loadUrl("javascript:window.HtmlViewer.showHTML('&lt;html&gt;'+document.getElementsByTagName('html')[0].innerHTML+'&lt;/html&gt;');");
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
          // Load errors are logged and shown as a short toast; nothing is retried.
          CommonGui.getInstance().log(3, "ERROR, "+description + "; errorCode = "+errorCode+"; \n\r failingUrl = "+failingUrl);

          Toast toast =   Toast.makeText(activity, description, Toast.LENGTH_SHORT);  
          toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
          toast.show(); 
            
        }
      });

      if (url!=null && url.length()>0)
      {
        if (url.indexOf("http:")!=0 && url.indexOf("https:")!=0) url = "http://" + url;

        // A [POST] or POSTDATA marker after position 0 switches to POST, and [POST] wins when both
        // occur; the text before the marker is the address and the text after it is the body.
        // Example: for u[POST]x=1 the body x=1 is posted to u.
        int postParameterStartPosition = url.indexOf("[POST]"); int postDataStartPosition = url.indexOf("POSTDATA");

        String postAddress = ""; String postData = "";
        if (postParameterStartPosition>0 || postDataStartPosition>0)
        {
          if (postParameterStartPosition>0)
          {
            postAddress = url.substring(0,postParameterStartPosition).trim();
            postData = url.substring(postParameterStartPosition+6);
          }
          else
          { 
            postAddress = url.substring(0,postDataStartPosition).trim();
            postData = url.substring(postDataStartPosition+8);
          }

          if (postData==null) postData=""; else postData = postData.trim();

          CommonGui.getInstance().log(4, "EVENT, internalbrowser load url (POST): "+postAddress + "  \r\n(POST DATA): " + postData);
          // getBytes encodes the body with the platform default charset.
          webView.postUrl(postAddress, postData.getBytes());
        }
        else
        {
          CommonGui.getInstance().log(4, "EVENT, internalbrowser load url (GET): "+url);
          webView.loadUrl(url);
        }


      }

      // Splash mode never gets the JavaScript bridge.
      if (splashMode) return;

      if (PhoneCore.customMode ==50) {
        CommonGui.getInstance().log(4, "EVENT, internalbrowser Javascript interface added");
        webView.addJavascriptInterface(new HtmlViewerBridge(this), "HtmlViewer");
      }

    }
    catch (Throwable t) {
      CommonGui.getInstance().logError(2, "internalbrowser oncreate", t);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    try
    {
      // No menu items are added in splash mode.
      if (splashMode) return true;      

      //add the menus items
      menu.add(Menu.NONE, menuCloseId, Menu.NONE, R.string.menu_close_browser).setIcon(null);

      return true;
    }
    catch (Throwable t) {
      CommonGui.getInstance().logError(2, "internalbrowser onCreateOptionsMenu", t);
    }
    return false;
  }

  @Override
  protected void onDestroy() {
    try
    {
      super.onDestroy();
      // Cleared so showHTML has no activity to finish once this one is destroyed.
      instance = null;
      CommonGui.getInstance().putToDebugLog("EVENT, internalbrowser destroyed", 5);
      if (PhoneService.fcmActive) PhoneService.activityVisible = false;
    }
    catch (Throwable t) {
      CommonGui.getInstance().logError(2, "internalbrowser destroy", t);
    }
  }

 @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    try {
      // In splash mode the back key is swallowed, so the splash stays until its timer closes it.
      if (keyCode == KeyEvent.KEYCODE_BACK && splashMode == true) return true;
      return super.onKeyDown(keyCode, event);
    }
    catch (Throwable t) {
      CommonGui.getInstance().logError(2, "internalbrowser onKeyDown", t);
    }
    return false;
  } 

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    try
    {
      switch (item.getItemId()) {
        // menuCloseId is final with a constant value, which lets it serve as a case label.
        case menuCloseId:
          finish();
          return true;          
      }
      return super.onMenuItemSelected(featureId, item);
    }
    catch (Throwable t) {
      CommonGui.getInstance().logError(2, "internalbrowser onMenuItemSelected", t);
    }
    return false;
  }

  @Override
  protected void onPause() {
    try
    {
      super.onPause();
      if (PhoneService.fcmActive) PhoneService.activityVisible = false;
      CommonGui.getInstance().putToDebugLog("EVENT, internalbrowser paused", 5);
    }
    catch (Throwable t) {
      CommonGui.getInstance().logError(2, "internalbrowser pause", t);
    }
  }

  @Override
  protected void onRestart() {
    try
    {
      super.onRestart();
      if (PhoneService.fcmActive) PhoneService.activityVisible = true; 
      CommonGui.getInstance().putToDebugLog("EVENT, internalbrowser restarted", 5);
    }
    catch (Throwable t) {
      CommonGui.getInstance().logError(2, "internalbrowser restart", t);
    }
  }

  @Override
  protected void onResume() {
    try
    {
      super.onResume();
      if (PhoneService.fcmActive) PhoneService.activityVisible = true;
      CommonGui.getInstance().putToDebugLog("EVENT, internalbrowser resumed", 5);
    }
    catch (Throwable t) {
      CommonGui.getInstance().logError(2, "internalbrowser resume", t);
    }
  }

  @Override
  protected void onStop() {
    try
    {
      super.onStop();
      if (PhoneService.fcmActive) PhoneService.activityVisible = false;
      CommonGui.getInstance().putToDebugLog("EVENT, internalbrowser stopped", 5);
    }
    catch (Throwable t) {
      CommonGui.getInstance().logError(2, "internalbrowser stop", t);
    }
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Memory trimming is handed to the running PhoneService, tagged with this activity's name.
    if (PhoneService.instance!=null) PhoneService.instance.handleTrimMemory(level, "internalbrowser");
  }

  @Override
  public void onUserInteraction() {
    try
    {
      // Records the time of the latest touch or key press for PhoneService.
      PhoneService.lastUserInteraction = PhoneCore.now();
    }
    catch (Throwable t) { CommonGui.getInstance().logError(3, "internalbrowser onUserInteraction", t);  }
  }
}
