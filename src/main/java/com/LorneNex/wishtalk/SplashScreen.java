/*
 * Shows a full-screen splash activity that closes itself displayTime milliseconds after onCreate.
 * onCreate reads an optional "displaytime" extra, sets up the window and layout, and posts two
 * tasks on the main thread: the finish timer, and startSplashRunnable 110 ms later, which chooses
 * the content. If a drawable named "splashscreen" exists, it is decoded, downsampled to about the
 * screen size, and shown in the ImageView. Otherwise the WebView loads the splash_screen_uri
 * string resource. While PhoneService.fcmActive is set, the lifecycle callbacks copy the
 * activity's visibility into PhoneService.activityVisible, and onDestroy clears the static
 * instance and detaches the image.
 */
package com.LorneNex.wishtalk;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

/**
 * Splash screen activity.
 * It displays either the "splashscreen" drawable from the resources, or a web page loaded from the splash_screen_uri resource,
 * and closes itself after the display time.
 */
public class SplashScreen extends MyBaseActivity
{
    /**
     * Set in onCreate and reset to null in onDestroy, so it is non-null only while a splash
     * activity exists.
     */
    public static SplashScreen instance = null;
    /**
     * Delay in milliseconds before finish() runs; it may be replaced by the intent extra before
     * the timer is posted, so later changes have no effect.
     */
    long displayTime = 2000;
    /**
     * Filled from the splash_screen_uri resource in onCreate; the runnable may prepend a scheme
     * before loading it.
     */
    String splashUri = "";
    /**
     * Cached decoded image; it is decoded only while null, so a later run of the runnable reuses
     * it instead of decoding again.
     */
    public Bitmap splashBitmap = null;
    /**
     * Kept as a field so onDestroy can detach the bitmap from the view.
     */
    ImageView splashImage = null;

    /**
     * Calculate the size of inSampleSize value based on a specified image size and a target image size.
     * I.e. Calculates the powers of two from the image's original dimensions to the target dimensions.
     *
     * @param options Options containing the original image size
     * @param reqWidth Target width
     * @param reqHeight Target height
     * @return The sample size, 1 on error
     */
    private static int CalculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // A sample size of 1 means a full-size decode; it is returned unchanged when the image
        // already fits on both sides.
        int inSampleSize = 1;
        try
        {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;

            // Downsampling is considered only when at least one side is larger than its target.
            if(height > reqHeight || width > reqWidth)
            {
                // Calculate ratios (forced to powers of two) of height and width to requested height and width
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                // Doubles while both halves, divided by the sample, still exceed their targets, so
                // both decoded sides stay at or above the target. Example: a 4000x4000 image with
                // a 1000x1000 target gives halves of 2000. At 1, 2000>1000 on both sides, so the
                // sample becomes 2. At 2, 1000>1000 fails, so the result is 2 and the image
                // decodes at 2000x2000.
                while(halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth)
                {
                    inSampleSize *= 2;
                }
            }
            return inSampleSize;
        }
        catch(Throwable t)
        {
            CommonGui.getInstance().logError(2, "splashscreen CalculateInSampleSize", t);
            // Falls back to a full-size decode.
            return 1;
        }
    }

    /**
     * Decodes a resource into a Bitmap and rescales it according to a requested size.
     * 
     * @param res Application resources
     * @param resId Resource identifier (image)
     * @param reqWidth Target width
     * @param reqHeight Target height
     * @return The decoded bitmap, or null on error
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
    {
        Bitmap bitmap = null;
        try
        {
            // First decode with inJustDecodeBounds=true to read in the size, without actually loading in the full image and return null
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixel memory;
            // CalculateInSampleSize depends on those fields.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);

            // Calculate inSampleSize to rescale the image
            options.inSampleSize = CalculateInSampleSize(options, reqWidth, reqHeight);

            // Decode the image now with inJustDecodeBounds=false and return bitmap
            options.inJustDecodeBounds = false;
            // The second pass decodes the pixels at the computed sample size; a null result makes
            // the runnable close the activity.
            bitmap = BitmapFactory.decodeResource(res, resId, options);
        }
        catch(Throwable t)
        { CommonGui.getInstance().logError(2, "splashscreen CecodeSampledBitmapFromResource", t); }
        // Stays null if any step threw.
        return bitmap;
    }

    /**
     * Returns the width of the usable area on the screen.
     * @return The width of the usable area on the screen.
     */
    public final int GetDeviceScreenWidthPixels()
    {
        int screenWidth = 0;
        try
        {
            DisplayMetrics metrics = new DisplayMetrics();
            // Reads the default display's current metrics into the new DisplayMetrics object.
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            
            screenWidth = (int)(double)metrics.widthPixels;
        }
        catch(Throwable t)
        {
            CommonGui.getInstance().logError(2, "splashscreen GetDeviceScreenWidthPixels", t);
            // A result of 0 falls below the caller's 100-pixel lower bound, so the failure is
            // caught there.
            screenWidth = 0;
        }

        return screenWidth;
    }

    /**
     * Returns the height of the usable area on the screen.
     * @return The height of the usable area on the screen.
     */
    public final int GetDeviceScreenHeightPixels()
    {
        int screenHeight = 0;
        try
        {
            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            screenHeight = (int)(double)metrics.heightPixels;
        }
        catch(Throwable t)
        {
            CommonGui.getInstance().logError(2, "splashscreen GetDeviceScreenHeightPixels", t);
            screenHeight = 0;
        }
        
        return screenHeight;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Only delegates to the base class; any exception is logged instead of propagated.
        try
        { super.onConfigurationChanged(newConfig); }
        catch(Throwable t)
        { CommonGui.getInstance().logError(2, "splashscreen onConfigurationChanged", t); }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            // Published before setup, so other code can see the splash while it is being built.
            instance = this;
            
            // Window features must be requested before setContentView, otherwise Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            splashUri = getResources().getString(R.string.splash_screen_uri);
            if(splashUri == null || splashUri.length() < 0)
            {
                CommonGui.getInstance().putToDebugLog("WARNING, splash_screen_uri not specified", 4);
                return;
            }

            Intent i = getIntent();
            if(i != null)
            {
                Bundle extra = i.getExtras();
                if(extra != null)
                {
                    // The current displayTime is passed as the fallback; this must run before the
                    // finish timer is posted, because that timer reads displayTime.
                    displayTime = CommonGui.parseLongOrDefault(extra.getString("displaytime"), displayTime);
                }
            }
            
            // getActionBar exists only from API 11 on, hence the >10 gate; it blanks the title and
            // swaps in the spacer icon.
            if(CommonGui.getSdkVersion() > 10)
            {
                ActionBar actionBar = getActionBar();
                if(actionBar != null)
                {
                    actionBar.setTitle("");
                    actionBar.setIcon(R.drawable.spacer);
                }
            }

            View decorView = null;
            Window w = getWindow();
            // Below API 16 the window fullscreen flag is used; from API 16 the status bar is
            // hidden through the decor view's system UI flag, and the action bar is hidden too.
            if(CommonGui.getSdkVersion() < 16)
            {
                if(w != null) w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else
            {
                if(w != null) decorView = w.getDecorView();
                if(decorView != null) decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                ActionBar actionBar = getActionBar();
                if(actionBar != null) actionBar.hide();
            }

            // The theme is applied before the layout is inflated on the next line.
            CommonGui.getInstance().setCurrentTheme(this, "");

            setContentView(R.layout.splash_screen);

            CommonGui.setActivityScreenOrientation(this);
            
            // The Handler is bound to the main thread's looper. finish() fires displayTime ms
            // after onCreate, whether or not the image or page has finished loading.
            new Handler().postDelayed(new Runnable()
            { 
                @Override
                public void run()
                { 
                    try
                    { finish(); }
                    catch(Throwable t)
                    { CommonGui.getInstance().logError(2, "splashscreen on timer run", t); }
                }
            }, displayTime);

            // activityVisible is only maintained while FCM mode is active.
            if(PhoneService.fcmActive)
            {
                PhoneService.activityVisible = true;
            }

            try
            {
                // The handler is created lazily. Any pending copy of the runnable is removed
                // first, so only one is queued. The 110 ms delay lets content selection run after
                // the layout has been set.
                if(delayHandler == null) delayHandler = new Handler();
                delayHandler.removeCallbacks(startSplashRunnable);
                delayHandler.postDelayed(startSplashRunnable,110);
            }
            catch(Throwable t)
            { CommonGui.getInstance().logError(3, "splashscreen StartSettingTimer", t); }
        }
        catch(Throwable t)
        {
            CommonGui.getInstance().logError(2, "splashscreen oncreate", t);
            // Any failure during setup closes the splash at once.
            finish();
        }
    }

    private Handler delayHandler = null;
    /**
     * Runs on the main thread and picks image or web content based on whether the drawable exists.
     */
    private Runnable startSplashRunnable = new Runnable() //started shortly after onCreate
    { 
        @Override
        public void run()
        { 
            try
            {
                try
                {
                    LinearLayout l = (LinearLayout)findViewById(R.id.main_layout_splashscreen);
                    // The layout background turns black only for this brandId value.
                    if(PhoneCore.brandId==50) l.setBackgroundColor(Color.BLACK);
                    
                    WebView splashWeb = (WebView)findViewById(R.id.splash_webview);
                    splashImage = (ImageView)findViewById(R.id.splash_image);
                    boolean imageFound = false;
                    // getIdentifier returns 0 when no drawable named "splashscreen" exists, which
                    // selects the WebView branch.
                    int imageId = SplashScreen.this.getResources().getIdentifier("splashscreen", "drawable", SplashScreen.this.getPackageName());
                    imageFound = (imageId != 0);
                    if(imageFound)
                    {
                        splashWeb.setVisibility(View.GONE);
                        splashImage.setVisibility(View.VISIBLE);

                        int screenWidth = 0;
                        int screenHeight = 0;

                        if(splashBitmap == null)
                        {
                            screenWidth = GetDeviceScreenWidthPixels();
                            screenHeight = GetDeviceScreenHeightPixels();

                            // Only dimensions from 100 to 6000 pixels inclusive are accepted;
                            // other values are logged and the activity is told to finish.
                            if(screenWidth < 100 || screenHeight < 100 || screenWidth > 6000 || screenHeight > 6000)
                            {
                                CommonGui.getInstance().log(2, "ERROR, splashcreen StartSplashScreen invalid device width ("+screenWidth+") or height ("+screenHeight+")");
                                finish();
                            }
                    
                            splashBitmap = decodeSampledBitmapFromResource(getResources(), imageId, screenWidth, screenHeight); //Decode image to a bitmap object, scaled to the required width and height
                        }

                        if(splashBitmap != null)
                        {
                            splashImage.setImageBitmap(splashBitmap);
                            // FIT_XY stretches the bitmap to the view's bounds without keeping its
                            // aspect ratio.
                            splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                        else
                        {
                            // Without a bitmap there is nothing to show, so the splash closes
                            // immediately instead of waiting for the timer.
                            finish();
                        }
                    }
                    else 
                    {
                        splashWeb.getSettings().setJavaScriptEnabled(true);
                        splashWeb.getSettings().setSupportZoom(true);
                        splashWeb.getSettings().setBuiltInZoomControls(true);
                        // The app cache settings are applied only above API 6, with the cache
                        // stored in the app's cache directory.
                        if(CommonGui.getSdkVersion() > 6)
                        {
                            splashWeb.getSettings().setAppCacheEnabled(true);
                            splashWeb.getSettings().setAppCachePath(SplashScreen.this.getCacheDir().getAbsolutePath());
                        }

                        CommonGui.getInstance().putToDebugLog("EVENT, SplashScreen loading URL: "+splashUri, 5);
                        // An empty URI leaves the WebView blank until the finish timer fires.
                        if(splashUri != null && splashUri.length() > 0)
                        {
                            if(splashUri.indexOf("http:")!=0 && splashUri.indexOf("https:")!=0) splashUri = "http://" + splashUri;
                            splashWeb.loadUrl(splashUri);
                        }

                        // Load errors are logged and shown as a short, vertically centered toast;
                        // the activity stays open until the timer closes it.
                        splashWeb.setWebViewClient(new WebViewClient()
                        {
                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                            {
                                CommonGui.getInstance().log(3, "ERROR, "+description+"; errorCode = "+errorCode+"; \n\r failingUrl = "+failingUrl);
                                Toast toast = Toast.makeText(SplashScreen.this, description, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                            }
                        });
                    }
                }
                catch(Throwable t)
                {
                    // The inner catch closes the activity on failure, while the outer catch only
                    // logs.
                    CommonGui.getInstance().logError(2, "splashscreen StartSplashScreen", t);
                    finish();
                }
            }
            catch(Throwable t)
            { CommonGui.getInstance().logError(2, "splashscreen delay run", t); }

        }
    };
    
    @Override
    protected void onDestroy()
    {
        try
        {
            // The static instance is cleared and the bitmap is detached from the ImageView; the
            // splashBitmap field itself still holds the bitmap.
            super.onDestroy();
            instance = null;
            CommonGui.getInstance().putToDebugLog("EVENT, splashscreen destroyed", 5);
            if(splashImage!=null) splashImage.setImageDrawable(null);
            if(PhoneService.fcmActive)
            {
                PhoneService.activityVisible = false;
            }
        }
        catch(Throwable t)
        { CommonGui.getInstance().logError(2, "splashscreen destroy", t); }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        try
        {
            //the BACK key is ignored
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                CommonGui.getInstance().putToDebugLog("EVENT, splashscreen KEYCODE_BACK dismissed", 5);
                // Returning true consumes the key, so the user cannot dismiss the splash before
                // the timer; all other keys go to the base class.
                return true;
            }
        
            return super.onKeyDown(keyCode, event);
        }
        catch(Throwable t)
        {
            CommonGui.getInstance().logError(2, "splashscreen onKeyDown", t);
            // On error the key is reported as not handled.
            return false;
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();
            if(PhoneService.fcmActive)
            {
                // Paired with onResume and onRestart, which set the flag back to true.
                PhoneService.activityVisible = false;
            }
            CommonGui.getInstance().putToDebugLog("EVENT, splashscreen paused", 5);
        }
        catch(Throwable t)
        { CommonGui.getInstance().logError(2, "splashscreen pause", t); }
    }

    @Override
    protected void onRestart()
    {
        try
        {
            super.onRestart();
            if(PhoneService.fcmActive)
            {
                PhoneService.activityVisible = true;
            }
            CommonGui.getInstance().putToDebugLog("EVENT, splashscreen restarted", 5);
        }
        catch(Throwable t)
        { CommonGui.getInstance().logError(2, "splashscreen restart", t); }
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
            if(PhoneService.fcmActive)
            {
                PhoneService.activityVisible = true;
            }
            CommonGui.getInstance().putToDebugLog("EVENT, splashscreen resumed", 5);
        }
        catch(Throwable t)
        { CommonGui.getInstance().logError(2, "splashscreen resume", t); }
    }

    @Override
    protected void onStop()
    {
        try
        {
            super.onStop();
            if(PhoneService.fcmActive)
            {
                PhoneService.activityVisible = false;
            }
            CommonGui.getInstance().putToDebugLog("EVENT, splashscreen stopped", 5);
        }
        catch(Throwable t)
        { CommonGui.getInstance().logError(2, "splashscreen stop", t); }
    }

    @Override
    public void onTrimMemory(int level)
    {
        // Forwards the trim level to PhoneService, tagged with this activity's name, but only when
        // the service instance exists.
        super.onTrimMemory(level);
        if(PhoneService.instance != null) PhoneService.instance.handleTrimMemory(level,"splashscreen");
    }

    @Override
    public void onUserInteraction()
    {
        // Records the time of every touch or key event as the last user interaction.
        try
        { PhoneService.lastUserInteraction = PhoneCore.now(); }
        catch(Throwable t)
        { CommonGui.getInstance().logError(3, "splashscreen onUserInteraction", t);  }
    }
}
