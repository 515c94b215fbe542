package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Loading.class)
public class StartPageTest {

    @Before
    public void notYetShown() {
        CommonGui.saveParameter("startpage_disp_count", "0");
    }

    @After
    public void noAnnouncement() {
        CommonGui.saveParameter("messagepopup", "");
    }

    /** The main screen as it starts; returns the start page it opens, or null. */
    static Intent mainScreenStarts() {
        TabAct tabs = Robolectric.buildActivity(TabAct.class).setup().get();
        for (Intent i; (i = shadowOf(tabs).getNextStartedActivity()) != null; )
            if (StartPage.class.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    @Test
    public void announcementTextShowsUntilAccepted() {
        CommonGui.saveParameter("messagepopup", "<b>New prices</b> from May");
        StartPage page = Robolectric.buildActivity(StartPage.class, mainScreenStarts()).setup().get();
        assertEquals("New prices from May", ((TextView) page.findViewById(R.id.sp_text)).getText().toString().trim());
        assertEquals(View.GONE, page.findViewById(R.id.btn_sp_decline).getVisibility());

        page.findViewById(R.id.btn_sp_accept).performClick();
        assertTrue(page.isFinishing());
        assertEquals(1, CommonGui.getIntParameter("startpage_disp_count", 0));
        assertNull("shown once", mainScreenStarts());
    }

    @Test
    public void announcementPageLoadsFromItsAddress() throws Exception {
        try (WebPages web = new WebPages()) {
            web.pages.put("/news", "<html><body>Maintenance on Sunday</body></html>");
            CommonGui.saveParameter("messagepopup", web.address() + "/news");
            StartPage page = Robolectric.buildActivity(StartPage.class, mainScreenStarts()).setup().get();
            assertEquals("http://" + web.address() + "/news", shadowOf((WebView) page.findViewById(R.id.sp_webview)).getLastLoadedUrl());
            assertEquals("GET /news", web.requests.get(0));
            assertEquals(View.VISIBLE, page.findViewById(R.id.sp_layout_webview).getVisibility());
        }
    }

    @Test
    public void declinedTermsQuitTheApp() {
        Intent terms = new Intent(RuntimeEnvironment.getApplication(), StartPage.class)
                .putExtra("text", "You agree to the terms").putExtra("type", "1");
        StartPage page = Robolectric.buildActivity(StartPage.class, terms).setup().get();
        page.findViewById(R.id.btn_sp_decline).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Exiter.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, CommonGui.getIntParameter("startpage_disp_count", 0));
    }
}
