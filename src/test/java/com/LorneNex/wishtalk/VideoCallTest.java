package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.SipStackManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Loading.class)
public class VideoCallTest {

    @After
    public void unlicensed() throws Exception {
        Rig.licensed(false);
    }

    static boolean menuOffersVideo(TabAct tabs) {
        RoboMenu menu = new RoboMenu(tabs);
        tabs.onPrepareOptionsMenu(menu);
        return menu.findItem(TabAct.MENU_VIDEOCALL) != null;
    }

    @Test
    public void withoutLicenceVideoStaysOff() throws Exception {
        try (WebPages web = new WebPages()) {
            PhoneCore.webRtcServerAddress = web.address() + "/webphone/";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
            Rig.start("cfgvideo", "10", "serveraddress_user", "127.0.0.1", "sipusername", "1001", "password", "secret1001");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            TabAct tabs = Rig.open(TabAct.class, new Intent(RuntimeEnvironment.getApplication(), TabAct.class));
            TextView status = tabs.findViewById(R.id.tab_status);
            assertTrue(Rig.run(() -> status.getText().toString().startsWith("Registering")));   // the engine runs with the settings
            assertFalse(menuOffersVideo(tabs));

            Call call = Rig.open(Call.class, new Intent(tabs, Call.class).putExtra("number", "1002").putExtra("type", "outgoing").putExtra("isvideocall", "true"));
            assertEquals(View.GONE, call.findViewById(R.id.video_layout).getVisibility());
            assertTrue(web.requests.isEmpty());
        } finally {
            PhoneCore.webRtcServerAddress = "";
        }
    }

    @Test
    public void videoCallByNumberRunsOnTheWebrtcPage() throws Exception {
        try (WebPages web = new WebPages()) {
            web.pages.put("/webphone/", "<html><script src='webphone_api.js'></script><div id='video'></div></html>");
            Rig.licensed(true);   // video is a licensed feature
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
            Rig.start("cfgvideo", "8");
            CommonGui.saveParameter("serveraddress_user", "127.0.0.1");
            CommonGui.saveParameter("sipusername", "1001");
            CommonGui.saveParameter("password", "secret1001");
            PhoneCore.webRtcServerAddress = web.address() + "/webphone/";
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

            TabAct tabs = Rig.open(TabAct.class, new Intent(RuntimeEnvironment.getApplication(), TabAct.class));
            while (shadowOf(tabs).getNextStartedActivity() != null) ;
            assertTrue(Rig.run(() -> menuOffersVideo(tabs)));
            shadowOf(tabs).clickMenuItem(TabAct.MENU_VIDEOCALL);
            Rig.enter(Rig.dialog(), "1002");
            Intent start = shadowOf(tabs).getNextStartedActivity();
            assertEquals(Call.class.getName(), start.getComponent().getClassName());
            assertEquals("true", start.getStringExtra("isvideocall"));

            Call call = Rig.open(Call.class, start);
            ViewGroup area = call.findViewById(R.id.video_layout);
            assertEquals(View.VISIBLE, area.getVisibility());
            WebView page = (WebView) area.getChildAt(0);
            assertEquals("GET /webphone/", web.requests.get(0));
            String js = shadowOf(page).getLastEvaluatedJavascript();
            assertTrue(js, js.contains("webphone_api.setparameter(\"username\",\"1001\");"));
            assertTrue(js, js.endsWith("webphone_api.call(\"1002\");"));

            SipStackManager stack = PhoneService.instance.sipStack;
            stack.sendDtmf("*5");
            assertEquals("webphone_api.dtmf(\"*5\")", shadowOf(page).getLastEvaluatedJavascript());

            call.findViewById(R.id.hangup).performClick();
            Rig.idle();
            assertEquals("webphone_api.stop()", shadowOf(page).getLastEvaluatedJavascript());
            assertEquals(View.GONE, area.getVisibility());
            assertNull(stack.videoCall);
        } finally {
            PhoneCore.webRtcServerAddress = "";
        }
    }
}
