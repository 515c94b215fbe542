package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Loading.class)
public class InternalBrowserTest {
    WebPages web;

    @Before
    public void setUp() throws Exception {
        web = new WebPages();
    }

    @After
    public void tearDown() {
        web.close();
        PhoneCore.customMode = 0;
        PhoneCore.newUserRegUri = "";
        PhoneCore.showLoginPage = false;
    }

    static InternalBrowser open(Intent started) {
        assertEquals(InternalBrowser.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(InternalBrowser.class, started).setup().get();
    }

    @Test
    public void helpPageOpensFromTheMenuAndCloses() {
        web.pages.put("/help", "<html><body>How to call</body></html>");
        CommonGui.saveParameter("helpurl", web.address() + "/help");
        TabAct tabs = Robolectric.buildActivity(TabAct.class).setup().get();
        shadowOf(tabs).clickMenuItem(TabAct.MENU_HELP);
        InternalBrowser browser = open(shadowOf(tabs).getNextStartedActivity());
        assertEquals("http://" + web.address() + "/help", shadowOf((WebView) browser.findViewById(R.id.browser_webview)).getLastLoadedUrl());
        assertEquals("GET /help", web.requests.get(0));
        assertTrue(WebPages.Loading.page.contains("How to call"));

        shadowOf(browser).clickMenuItem(browser.menuCloseId);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void webSignupPostsAndTakesTheAccountFromThePage() throws Exception {
        PhoneCore.customMode = 50;
        web.pages.put("/signup", "<html><body>\n<p>Account created <login>joe</login> <password>secret1</password></p>\n"
                + "<input type='hidden' id='wp_displayname' value='Joe Smith'>\nwp_signup_display=Welcome Joe\n</body></html>");
        PhoneCore.newUserRegUri = web.address() + "/signup[POST]name=joe&plan=basic";
        PhoneCore.showLoginPage = true;
        CommonGui.settingsMap.clear();
        CommonGui.contactsByName.clear();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.new_user_registration).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals("action_newuser", started.getStringExtra("action"));
        InternalBrowser browser = open(started);
        assertEquals("POST /signup name=joe&plan=basic", web.requests.get(0));

        // the finished page is handed to the bridge by a script the host cannot run: run its call
        WebView view = browser.findViewById(R.id.browser_webview);
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:window.HtmlViewer.showHTML("));
        Object bridge = shadowOf(view).getJavascriptInterface("HtmlViewer");
        Thread js = new Thread(() -> ((InternalBrowser.HtmlViewerBridge) bridge).showHTML("&lt;html&gt;" + WebPages.Loading.page + "&lt;/html&gt;"));
        js.start();   // as the page's script calls it: on the web view's own thread
        js.join();
        Rig.idle();
        assertEquals("joe", CommonGui.getParameter("sipusername"));
        assertEquals("secret1", CommonGui.getParameter("password"));
        assertEquals("joe smith", CommonGui.getParameter("displayname"));
        assertEquals("Welcome Joe", ShadowToast.getTextOfLatestToast());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aPageOfAnotherSiteCannotSetTheAccount() throws Exception {
        PhoneCore.customMode = 50;
        web.pages.put("/help", "<html><body>How to call</body></html>");
        CommonGui.openWebUrlInternalBrowser(RuntimeEnvironment.getApplication(), web.address() + "/help", "Help");
        InternalBrowser browser = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        WebView view = browser.findViewById(R.id.browser_webview);
        try (WebPages other = new WebPages()) {
            other.pages.put("/", "<html><body><p><login>eve</login> <password>other1</password></p></body></html>");
            view.loadUrl("http://" + other.address() + "/");   // a link on the help page
            ((InternalBrowser.HtmlViewerBridge) shadowOf(view).getJavascriptInterface("HtmlViewer")).showHTML("&lt;html&gt;" + WebPages.Loading.page + "&lt;/html&gt;");
        }
        assertNotEquals("eve", CommonGui.getParameter("sipusername"));
        assertFalse(browser.isFinishing());
    }

    @Test
    public void unreachablePageShowsTheError() {
        web.close();
        CommonGui.openWebUrlInternalBrowser(RuntimeEnvironment.getApplication(), web.address() + "/gone", "Help");
        open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
    }
}
