/*
 * Shows an info page launched with the intent extras url, title, text and type. It displays either
 * HTML text in a scroll view or a web page loaded by GET or POST, under a single OK button or an
 * accept and decline pair. In product mode 50 a JavaScript bridge is added. After a page from the
 * opening address finishes loading, its HTML is handed to the bridge, which takes login and
 * password fields from it, stores them as SIP credentials and closes the screen. While FCM is
 * active, the lifecycle callbacks keep PhoneService.startPageVisible in step with the screen. The
 * static instance points to the live screen from onCreate until onDestroy.
 */
package com.LorneNex.wishtalk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class StartPage extends MyBaseActivity {
    
    String url = "";
    String title = "";
    String text = "";
    /**
     * Type 1 gives accept and decline buttons; any other value gives one OK button. It stays -1
     * only until onCreate parses the type extra.
     */
    int pageType = -1;
    
    /**
     * When true, the screen hides its title and status bar, has no menu, ignores Back, gets no
     * JavaScript bridge and closes itself after 10 seconds.
     */
    private boolean autoFinish = false;   

    final int defaultMode = 0;  
    
    WebView webView = null;
    LinearLayout webLayout = null;
    LinearLayout titleLayout = null;
    TextView titleView = null;
    ScrollView textScroll = null;
    TextView textView = null;    
    Button acceptButton = null;
    Button declineButton = null;
    
    Handler handler = new Handler();
    /**
     * Written by the WebViewClient on the UI thread and read by the bridge, which the WebView
     * calls on another thread; volatile makes the latest value visible there.
     */
    volatile String currentPageUrl = null;
    public static StartPage instance = null;
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      try { 
        super.onConfigurationChanged(newConfig);
      } catch (Throwable exc) {
        CommonGui.getInstance().logError(2, "startpage onConfigurationChanged", exc);
      }
    }
    
    
    
    @SuppressLint("NewApi")
    @Override
    @android.webkit.JavascriptInterface
    public void onCreate(Bundle savedInstanceState) {
      try { 
                
        super.onCreate(savedInstanceState);
        
        // Set first so that the decline handler and the bridge can reach this screen; onDestroy
        // clears it.
        instance = this;

        Bundle extras = getIntent().getExtras();        

        if (extras != null)
        {  
          url = extras.getString("url");
          if (url == null) url = ""; 
          title = extras.getString("title");
          if (title == null) title= "";
          text = extras.getString("text");
          if (text == null) text= ""; 
          
          String t = extras.getString("type");
          // A missing or non-numeric type is logged and treated as 0, e.g. "abc" gives 0 and "1"
          // gives 1.
          if ((t == null)||(!CommonGui.isNumber(t))) {
            CommonGui.getInstance().log(2, "WARNING, startpage oncreate incorrect type: "+t);    
            pageType = 0;
          } else {        
            pageType = CommonGui.parseIntOrDefault(t, 0);   
          }
          
          if (autoFinish) {
            if (CommonGui.getSdkVersion() > 10) getActionBar().setTitle("");
            if (CommonGui.getSdkVersion() > 10) getActionBar().setIcon(R.drawable.spacer);
            // Window features must be requested before setContentView, so the action bar and title
            // are set up first in this branch.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // On API 16 and later the system UI visibility flags and a hidden action bar are used
            // in place of the window fullscreen flag.
            if (CommonGui.getSdkVersion() < 16)  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   
            else {
              getWindow().getDecorView().setSystemUiVisibility(4);
              getActionBar().hide();
            }
            
            CommonGui.getInstance().setCurrentTheme(this, "");
            setContentView(R.layout.start_page);
            CommonGui.setActivityScreenOrientation(this);
          
            // The screen finishes itself 10000 ms, or 10 seconds, after creation; a failure in
            // that delayed call is only logged.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  try {
                    StartPage.this.finish();
                  } catch (Throwable exc) {
                    CommonGui.getInstance().logError(2, "startpage create inner run", exc);
                  }
                }
              }, 10000);
          } 
          else { 
            // Because && binds tighter than ||, this reads as (SDK above 10 and the resource
            // equals "true") or PhoneCore.actionBarIconHidden. The inner SDK check keeps
            // getActionBar from being called on older versions in the second case.
            if  ((CommonGui.getSdkVersion() > 10) && ((getResources().getString(R.string.actionbar_hide_icon)!=null) && (getResources().getString(R.string.actionbar_hide_icon).equals("true"))) || PhoneCore.actionBarIconHidden) {
              if  (CommonGui.getSdkVersion() > 10) getActionBar().setIcon(R.drawable.spacer);
            }
                        
            getWindow().setFeatureInt(Window.FEATURE_PROGRESS,-1);
            CommonGui.getInstance().setCurrentTheme(this, "");
            setContentView(R.layout.start_page);
            CommonGui.setActivityScreenOrientation(this);
            
            // Color.parseColor throws on a malformed colour string; the outer catch then logs it,
            // and the rest of onCreate does not run.
            int c = Color.parseColor(CommonGui.getInstance().getTitleColorString((Context)this));
            setTitleColor(c);  
            
            if ((CommonGui.getSdkVersion() > 0) && (CommonGui.getSdkVersion() < 11)) {
              getWindow().findViewById(android.R.id.title).getParent();
            }
            
          }
          
          // The flag is tracked only while FCM is active: onPause and onStop clear it, and
          // onRestart and onResume set it again.
          if (PhoneService.fcmActive) PhoneService.startPageVisible = true;     
          
          webView = (WebView)findViewById(R.id.sp_webview);
          webLayout = (LinearLayout)findViewById(R.id.sp_layout_webview);
          titleLayout = (LinearLayout)findViewById(R.id.sp_layout_title);
          titleView = (TextView)findViewById(R.id.sp_title);
          textScroll = (ScrollView)findViewById(R.id.sp_layout_text);
          textView = (TextView)findViewById(R.id.sp_text);
          acceptButton = (Button)findViewById(R.id.btn_sp_accept);
          CommonGui.getInstance().setButtonSelector(this, acceptButton);
          
          declineButton = (Button)findViewById(R.id.btn_sp_decline); 
          CommonGui.getInstance().setButtonSelector(this, declineButton);
          
          // An empty title leaves the title layout at the visibility set in the layout file.
          if (title.length() > 0) {
            titleLayout.setVisibility(View.VISIBLE);
            titleView.setText(title);
          }
          
          if (pageType == 1) {  //yesno launcher
            acceptButton.setText(R.string.btn_accept); 
            declineButton.setText(R.string.btn_decline); 
            declineButton.setVisibility(View.VISIBLE);
          } else { //normal or auto finish launcher
            acceptButton.setText(R.string.btn_ok);
            declineButton.setVisibility(View.GONE);
          }
          
          
          acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Each accept or OK press adds one to the stored startpage_disp_count before
                  // closing. A missing value reads as 0, so the first press stores 1 and a stored
                  // 2 becomes 3.
                  int c = CommonGui.getInstance().getIntParameter("startpage_disp_count", 0);
                  c++;
                  CommonGui.getInstance().saveParameter("startpage_disp_count", Integer.toString(c));
                  if (!isFinishing()) finish();
                }
            });
          
          declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // After finish is requested, exit handling goes to CommonGui with the static
                  // instance, which is still set because onDestroy runs later.
                  if (!isFinishing()) finish();
                  CommonGui.getInstance().handleExit(StartPage.instance, "StartPage", StartPage.instance);
                }
            });
          
          // Text longer than 5 characters takes priority over the url. It is shown as HTML with a
          // trailing line break, and onCreate returns here, so neither the web view nor the
          // JavaScript bridge is set up.
          if (text.length() > 5)
          {            
            webLayout.setVisibility(View.GONE);  
            textScroll.setVisibility(View.VISIBLE);  
            textView.setText(Html.fromHtml(text+"<br>"));            
            return;
          } else {
            // With an empty url the web view is still configured but nothing is loaded, and both
            // layouts keep their layout-file visibility.
            if ((url != null)&&(url.length() > 0)) {
              textScroll.setVisibility(View.GONE);    
              webLayout.setVisibility(View.VISIBLE);    
            }
              
            webView.getSettings().setJavaScriptEnabled(true);           
            
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            
            final Activity activity = this;
            webView.setWebViewClient(new WebViewClient() {  
              @Override
              public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Both the start and the finish callbacks record the URL, so the bridge checks
                // against the page that is in the view now.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
              }

              @Override
              public void onPageFinished(WebView view, String url) {
                currentPageUrl = url;
                // Outside product mode 50 nothing more happens. In that mode only a page whose
                // scheme, host and port match the opening url gets the script that sends its HTML
                // to the bridge.
                if (PhoneCore.productMode != 50) return;
                b_log(url);
                if (!isTrustedPage(url, StartPage.this.url)) return;
                // pass the loaded page content to the HtmlViewer interface
                webView.loadUrl("javascript:window.HtmlViewer.showHTML" +
                                "('&lt;html&gt;'+document.getElementsByTagName('html')[0].innerHTML+'&lt;/html&gt;');");
              }
              
              private void b_log(String url) {
                CommonGui.getInstance().log(3, "EVENT, startpage onPageFinished url: "+url);
              }
              
              @Override
              public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {                
                CommonGui.getInstance().log(3, "ERROR, "+description+"; errorCode = "+errorCode+"; \n\r failingUrl = "+failingUrl);         
                Toast toast = Toast.makeText(activity, description, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
              }
              
            }); 
            
            if ((url != null)&&(url.length() > 0)) {
              if ((url.indexOf("http:") != 0) && (url.indexOf("https:") != 0))
                url = "http://"+url;
                
              int p = url.indexOf("[POST]");
              if (p > 0) {                
            String urlWithPost = url.substring(0, p).trim();
            String dataOnlyP = url.substring(p+6);
            if (dataOnlyP == null) dataOnlyP = "";
            dataOnlyP = dataOnlyP.trim(); 
                CommonGui.getInstance().log(4, "EVENT, startpage load url (POST): "+urlWithPost+"  \r\n(POST DATA): "+dataOnlyP);
                webView.postUrl(urlWithPost, dataOnlyP.getBytes());
              } else {                
                CommonGui.getInstance().log(4, "EVENT, startpage load url (GET): "+url);            
            webView.loadUrl(url);
              } 
            }
          }  
          
        } 
        else { 
          // Without extras there is nothing to show, so the screen closes at once.
          CommonGui.getInstance().log(2, "ERROR, startpage oncreate has no Intent extras");
          if (!isFinishing()) finish();        
          return;
        }
        
        // Screens that finish themselves get no JavaScript bridge.
        if (autoFinish) return;
            
        if (PhoneCore.productMode == 50) {
          CommonGui.getInstance().log(4, "EVENT, startpage Javascript interface added");
          // Exposed to page script as window.HtmlViewer, the name the script injected in
          // onPageFinished calls.
          webView.addJavascriptInterface(new HtmlViewerBridge(this), "HtmlViewer");
        }        

      } catch (Throwable exc) {
        CommonGui.getInstance().logError(2, "startpage oncreate", exc);
      }
    }

    /** Whether pageUrl has the scheme, host and port of url, the address the screen opened. */
    static boolean isTrustedPage(String pageUrl, String url) {
      // A null on either side counts as no match.
      if ((pageUrl == null) || (url == null)) return false;
      Uri page = Uri.parse(pageUrl);
      Uri start = Uri.parse(url);
      return (page.getScheme() != null) && page.getScheme().equalsIgnoreCase(start.getScheme())
          && (page.getHost() != null) && page.getHost().equalsIgnoreCase(start.getHost())
          && (page.getPort() == start.getPort());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      try { 
        // Screens that finish themselves get no menu. Otherwise a single item with id 0 closes the
        // browser, and onMenuItemSelected handles it.
        if (autoFinish) return true;
        
        MenuItem mi1 = menu.add(0, 0, 0, R.string.menu_close_browser);
        mi1.setIcon(null);
      } catch (Throwable exc) {
        CommonGui.getInstance().logError(2, "startpage onCreateOptionsMenu", exc);
        return false;
      } 

      return true;
    }  
    
    @Override
    protected void onDestroy() {
      try { 
          super.onDestroy();
          
          // Clearing instance keeps the bridge and the decline handler from reaching a destroyed
          // screen through it.
          instance = null;
          CommonGui.getInstance().putToDebugLog("EVENT, startpage destroyed", 5);
      
          if (PhoneService.fcmActive) PhoneService.startPageVisible = false;   
          
          if (textView != null) textView.setText("");  
          if (textScroll != null) textScroll.setVisibility(View.GONE);  
          if (webLayout != null) webLayout.setVisibility(View.GONE);  
          
      } catch (Throwable exc) {
        CommonGui.getInstance().logError(2, "startpage destroy", exc);       
      }
    }
    
    @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    try { 
      // Back is swallowed only on screens that finish themselves, since those close on their own
      // timer.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && autoFinish) { 
        return true;
      }
      return super.onKeyDown(keyCode, event);
    } catch (Throwable exc) {
      CommonGui.getInstance().logError(2, "startpage onKeyDown", exc);
    }
    // Reached only when the code above throws; the key is then reported as not handled.
    return false;
  }
    
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item)
  {
    try { 
      switch (item.getItemId()) {
      // Id 0 is the close item added in onCreateOptionsMenu.
      case 0:     
        finish();
        return true;
      default:
        return super.onMenuItemSelected(featureId, item);
      }
    } catch (Throwable exc) {
      CommonGui.getInstance().logError(2, "startpage onMenuItemSelected", exc);
    }
    return false;
  }
  
  @Override
    protected void onPause()  
  {   
    try {
      super.onPause();
        if (PhoneService.fcmActive) PhoneService.startPageVisible = false;   
        CommonGui.getInstance().putToDebugLog("EVENT, startpage paused", 5); 
    } catch (Throwable exc) {      
      CommonGui.getInstance().logError(2, "startpage pause", exc);  
    } 
    
  }  
  
  @Override
    protected void onRestart()  
  {   
    try {
      super.onRestart(); 
        if (PhoneService.fcmActive) PhoneService.startPageVisible = true;   
        CommonGui.getInstance().putToDebugLog("EVENT, startpage restarted", 5); 
    } catch (Throwable exc) {      
      CommonGui.getInstance().logError(2, "startpage restart", exc);  
    } 
    
  }
  
  @Override
    protected void onResume()  
  {   
    try {
      super.onResume();              
        if (PhoneService.fcmActive) PhoneService.startPageVisible = true;     
        CommonGui.getInstance().putToDebugLog("EVENT, startpage resumed", 5); 
    } catch (Throwable exc) {      
      CommonGui.getInstance().logError(2, "startpage resume", exc);  
    } 
    
  }  
  
  @Override
    protected void onStop()  
  {   
    try {
        super.onStop(); 
        if (PhoneService.fcmActive) PhoneService.startPageVisible = false;   
        CommonGui.getInstance().putToDebugLog("EVENT, startpage stopped", 5); 
    } catch (Throwable exc) {      
      CommonGui.getInstance().logError(2, "startpage stop", exc);  
    }
  }  
    
  @Override
    public void onTrimMemory(int level) 
  {
    super.onTrimMemory(level);
      
    // Memory pressure is passed to the running PhoneService, tagged with this screen's name.
    if (PhoneService.instance != null) PhoneService.instance.handleTrimMemory(level, "startpage");
  
  }
  

  @Override
  public void onUserInteraction() {
    try {   
      // Any touch or key event on this screen updates PhoneService's last-interaction uptime.
      PhoneService.lastUserInteraction = PhoneCore.currentUptime();          
    } catch (Throwable exc) {
      CommonGui.getInstance().logError(3, "startpage onUserInteraction", exc);
    }
  }
  
  final class HtmlViewerBridge {
    private Context context;

    HtmlViewerBridge(Context context) {
      this.context = context;
    }

    @android.webkit.JavascriptInterface
    public void showHTML(String html) {
      try {
        CommonGui.getInstance().log(3, "EVENT, startpage showHTML called");
        // Any script on a loaded page can call this method, so the product mode and the current
        // page's origin are checked again here; content shorter than 2 characters is ignored.
        if (PhoneCore.productMode != 50) return;
    
        if ((html == null) || (html.length() < 2)) return;
        if (!isTrustedPage(currentPageUrl, url)) return;
        
        if (PhoneCore.productMode == 50) {
          CommonGui.getInstance().log(3, "EVENT, startpage showHTML content length: "+html.length());
            
            String login = "";
            String password = "";
            
            // Both opening tags must appear after index 0. Each value runs from just after its
            // opening tag to the first matching closing tag, or to the end of the content if that
            // tag is missing. For example "..<login> user1 </login><password>pw12</password>"
            // gives "user1" and "pw12" after trimming.
            if ((html.indexOf("<login>") > 0) && (html.indexOf("<password>") > 0)) {
                int p1;
                
                p1 = html.indexOf("<login>");
                if (p1 > 0) {
                  String ls = html.substring(p1+"<login>".length());
                  int l = ls.indexOf("</login>");
                  if (l>=0) ls = ls.substring(0,l);
                  login = ls;  
                } 
                
                p1 = html.indexOf("<password>");
                if (p1 > 0) {
                  String ps = html.substring(p1+"<password>".length());
                  int l =  ps.indexOf("</password>");
                  if (l>=0) ps = ps.substring(0,l);
                  password = ps; 
                }
                
              if (login == null) login = ""; 
              if (password == null) password = ""; 
              
              login = login.trim();
              password = password.trim();
              
              CommonGui.getInstance().log(3, "EVENT, startpage showHTML username "+login+", password: ***");
              
              // Values of one character or fewer are ignored. Otherwise both are stored as the SIP
              // username and password, and the screen is closed.
              if ((login.length() > 1) && (password.length() > 1)) {
                CommonGui.getInstance().saveParameter("sipusername", login);
                CommonGui.getInstance().saveParameter("password", password);
                if (instance != null) instance.finish();
              }
            } //if include <login>
        }  //if mode user correct        
      } catch (Throwable exc) {
        CommonGui.getInstance().logError(2, "startpage showHTML", exc);
      }
    } 
  }
  
}
