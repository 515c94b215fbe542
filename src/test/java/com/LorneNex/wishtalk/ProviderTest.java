package com.LorneNex.wishtalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.lanmelio.mizudroid.sipstack.KamailioServer;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import provider.ProviderServer;

/** The provider's jobs against its stand-in (stubs/provider), as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ProviderServer provider;
    private KamailioServer kamailio;
    private ServiceController<PhoneService> service;

    @Before
    public void startProvider() throws Exception {
        provider = new ProviderServer(new File(app.getFilesDir(), "provider"), "127.0.0.1").start(0, 0);
        CommonGui.settingsMap.clear();
        CommonGui.accounts.clear();
    }

    @After
    public void stop() throws Exception {
        if (service != null) service.destroy();
        if (kamailio != null) kamailio.close();
        provider.stop();
        PhoneCore.showLoginPage = PhoneCore.enabledFeatures = false;
        PhoneCore.newUserRegUri = PhoneCore.secondNewUserUri = "";
        PhoneCore.lockPhoneNumberUri = "";
        PhoneService.callStatusText = "";
        CommonGui.logLevel2 = 1;
        CommonGui.getInstance().closeLogTextFile();
        PhoneCore.serverAddressPreset = false;
        PhoneCore.loginMode = PhoneCore.loginType = PhoneCore.authMethod = PhoneCore.ipkomMode = PhoneCore.brandId = PhoneCore.ratingOnInput = 0;
        PhoneCore.httpBasicAuth = PhoneCore.newUserDidUri = PhoneCore.newUserFieldsUri = PhoneCore.newUserCountriesUri = PhoneCore.newUserDynamicUri = "";
    }

    /** Runs the main looper (its clock too) until done, 10 minutes of app time at most. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private String get(String path) throws Exception {
        try (InputStream in = new URL(provider.url() + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The SIP server, which takes the provider's new accounts. */
    private void startSipServer() throws Exception {
        kamailio = KamailioServer.start();
        provider.onNewAccount = u -> {
            try { kamailio.rpc("htable.sets", "users", "s:" + u.name, "s:" + u.password); } catch (Exception e) { throw new RuntimeException(e); }
        };
    }

    /** The app started with a saved account: launcher, its service, the main screen. */
    private TabAct startApp(String... settings) throws Exception {
        SavedAccount.save(settings);
        PhoneService.callTimeout = 0; // a new process
        PhoneService.creditUpdated = false;
        Robolectric.buildActivity(Settings.class).setup();
        service = Robolectric.buildService(PhoneService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return Robolectric.buildActivity(TabAct.class, new Intent(app, TabAct.class).putExtra("tab", "phone")).setup().get();
    }

    private NewUserSignup signUp(String user, String password, String phone, String... fullName) throws Exception {
        Settings.instance.findViewById(R.id.new_user_registration).performClick();
        NewUserSignup signup = Robolectric.buildActivity(NewUserSignup.class, shadowOf(app).getNextStartedActivity()).setup().get();
        if (fullName.length > 0) ((EditText) signup.findViewById(R.id.full_name)).setText(fullName[0]);
        ((EditText) signup.findViewById(R.id.username)).setText(user);
        ((EditText) signup.findViewById(R.id.password)).setText(password);
        ((EditText) signup.findViewById(R.id.phone_number)).setText(phone);
        signup.findViewById(R.id.create).performClick();
        waitFor(() -> signup.progressLayout.getVisibility() != android.view.View.VISIBLE); // the answer is in
        return signup;
    }

    @Test
    public void signUpWithSmsCodeThenLogIn() throws Exception {
        startSipServer();
        PhoneCore.showLoginPage = true;
        PhoneCore.newUserRegUri = "*" + provider.url() + "/signup?username=USERNAME&password=PASSWORD&phone=PHONE";
        PhoneCore.secondNewUserUri = provider.url() + "/signup/verify?userid=[USERID]&code=[CODE]";
        ActivityController<Settings> launcher = Robolectric.buildActivity(Settings.class).setup();
        assertTrue(signUp("alice", "secret1", "0301234").isFinishing());
        assertFalse("not active before the code", provider.users.get("alice").verified);

        // the provider's SMS reaches the phone; Play services' SMS Retriever hands it to the app
        SmsCodeVerify verify = Robolectric.buildActivity(SmsCodeVerify.class, shadowOf(app).getNextStartedActivity()).setup().get();
        app.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(0))
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", provider.lastSmsTo("0301234")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(provider.users.get("alice").code, verify.smsCodeField.getText().toString());
        verify.findViewById(R.id.smsverify_ok).performClick();
        waitFor(verify::isFinishing);
        assertEquals("Phone number verified", ShadowToast.getTextOfLatestToast());
        assertTrue(provider.users.get("alice").verified);

        // back on the login form with the new account
        Settings settings = launcher.pause().resume().get();
        assertEquals("alice", settings.hostEdit.getText().toString());
        settings.serverAddressField.setText(kamailio.address());
        settings.findViewById(R.id.login_save_settings).performClick();
        waitFor(settings::isFinishing);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(TabAct.class.getName(), main.getComponent().getClassName());
        service = Robolectric.buildService(PhoneService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TabAct tabs = Robolectric.buildActivity(TabAct.class, main).setup().get();
        // the SIP server takes only the new account's password
        waitFor(() -> tabs.statusView.getText().toString().equals("Registered."));
        assertTrue(kamailio.contacts("alice").contains("sip:alice@127.0.0.1"));
    }

    @Test
    public void takenUserNameShowsTheProvidersError() throws Exception {
        PhoneCore.showLoginPage = true;
        PhoneCore.newUserRegUri = "*" + provider.url() + "/signup?username=USERNAME&password=PASSWORD&name=NAME&DISPLAYFIELDS=username,password,name";
        Robolectric.buildActivity(Settings.class).setup();
        assertTrue(signUp("bob", "secret2", "", "Bob Smith").isFinishing());
        assertEquals("Account created", ShadowToast.getTextOfLatestToast());
        assertEquals("bob", CommonGui.getParameter("sipusername"));
        assertEquals("Bob Smith", provider.users.get("bob").fullName);
        assertEquals("Bob Smith", CommonGui.getParameter("displayname"));

        NewUserSignup again = signUp("bob", "other", "");
        assertEquals("Username already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        assertEquals("secret2", provider.users.get("bob").password);
    }

    @Test
    public void balanceShows() throws Exception {
        startSipServer();
        assertEquals("user 1004: exec completed", get("/signup/auto?username=1004&password=secret1004"));
        TabAct tabs = startApp("sipusername", "1004", "password", "secret1004", "serveraddress_user", kamailio.address(),
                "balance_uri", provider.url() + "/balance?username=[USERNAME]&password=[PASSWORD]");
        waitFor(() -> tabs.statusView.getText().toString().equals("Registered. Credit: 5.00 EUR"));
    }

    @Test
    public void smsSentFromChatAndOneWaiting() throws Exception {
        get("/signup/auto?username=carol&password=secret3");
        PhoneCore.enabledFeatures = true;
        startApp("sipusername", "carol", "password", "secret3", "serveraddress_user", "127.0.0.1",
                "sms_uri", provider.url() + "/sms/send?username=[USERNAME]&password=[PASSWORD]&from=[FROM]&to=[TO]&text=[MESSAGE]",
                "sms_uri_recieve", provider.url() + "/sms/receive?username=[USERNAME]&password=[PASSWORD]");
        Chat chat = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class)
                .putExtra("action", "apisms").putExtra("tofrom", "+3612345").putExtra("message", "")).setup().get();
        chat.messageInput.setText("hello by SMS");
        chat.findViewById(R.id.send).performClick();
        waitFor(() -> provider.lastSmsTo("+3612345").equals("hello by SMS"));
        assertEquals("4.90", get("/balance?username=carol&password=secret3").split(" ")[0]);

        assertEquals("OK", get("/sms/incoming?from=%2B3612345&to=carol&text=hi+carol"));
        waitFor(() -> CommonGui.fileExists("smsa___carol___+3612345.txt"));
        chat = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class)
                .putExtra("action", "sms").putExtra("tofrom", "+3612345").putExtra("message", "")).setup().get();
        ListView list = chat.getListView();
        assertTrue(String.valueOf(list.getAdapter().getItem(list.getCount() - 1)).contains("hi carol"));
    }

    @Test
    public void chatPictureUploadsAndItsLinkOpensIt() throws Exception {
        startApp("sipusername", "dave", "password", "secret4", "serveraddress_user", "127.0.0.1",
                "ftpaccount", ProviderServer.FTP_USER + ":" + ProviderServer.FTP_PASSWORD + "@127.0.0.1:" + provider.ftpPort(),
                "filestorageurl", provider.url() + "/filetransfer/");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Chat chat = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class)
                .putExtra("action", "chat").putExtra("tofrom", "1002").putExtra("message", "")).setup().get();
        chat.findViewById(R.id.chat_camera_shot).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_take_pic_chat).performClick();

        // the camera app writes its picture where it was asked to
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        try (FileOutputStream out = new FileOutputStream(capture.<android.net.Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = chat.getListView();
        String row = String.valueOf(list.getAdapter().getItem(list.getCount() - 1));
        String link = row.substring(row.indexOf(PhoneCore.fileStorageUrl), row.indexOf(".png") + 4);
        byte[] picture = Files.readAllBytes(app.getFileStreamPath(link.substring(link.lastIndexOf('/') + 1)).toPath());
        File uploaded = new File(provider.folder, link.substring(PhoneCore.fileStorageUrl.length()));
        waitFor(() -> uploaded.length() == picture.length);
        try (InputStream in = new URL(link).openStream()) {
            assertArrayEquals(picture, in.readAllBytes());
        }
    }

    @Test
    public void dynamicSignUpForm() throws Exception {
        PhoneCore.brandId = 50;
        PhoneCore.newUserCountriesUri = provider.url() + "/signup/countries";
        PhoneCore.newUserFieldsUri = provider.url() + "/signup/fields";
        PhoneCore.newUserDynamicUri = provider.url() + "/signup/dynamic[DYNAMIC_PARAMS]";
        NewUserSignup signup = Robolectric.buildActivity(NewUserSignup.class).setup().get();
        waitFor(() -> signup.findViewById(1003) != null); // the country list, then the form's four fields
        ((EditText) signup.findViewById(1000)).setText("frank");
        ((EditText) signup.findViewById(1001)).setText("secret6");
        ((EditText) signup.findViewById(1002)).setText("frank@example.com");
        ((android.widget.Spinner) signup.findViewById(1003)).setSelection(2);
        signup.findViewById(R.id.create).performClick();
        waitFor(signup::isFinishing);
        assertEquals("frank", CommonGui.getParameter("sipusername"));
        assertEquals("secret6", CommonGui.getParameter("password"));
        assertEquals("frank@example.com", provider.users.get("frank").email);
        assertEquals("HU", provider.users.get("frank").country);
    }

    @Test
    public void webLoginProvisionsTheApp() throws Exception {
        kamailio = KamailioServer.start();
        provider.stop();
        provider = new ProviderServer(new File(app.getFilesDir(), "provider"), kamailio.address()).start(0, 0);
        get("/signup/auto?username=1003&password=secret1003");
        java.net.HttpURLConnection web = (java.net.HttpURLConnection) new URL(provider.url() + "/login").openConnection();
        web.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("1003:secret1003".getBytes()));
        assertEquals(200, web.getResponseCode());
        CommonGui.counter2 = 0; // a new process: not launched by a push
        Settings.initializeSettings(app);
        CommonGui.saveParameter("webphoneautoprov_uri", provider.url() + "/xautoprovget");
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        service = Robolectric.buildService(PhoneService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> settings.hostEdit.getText().toString().equals("1003"));   // the login form shows the provisioned account
        assertEquals("secret1003", settings.passwordEdit.getText().toString());
        settings.findViewById(R.id.login_save_settings).performClick();
        waitFor(() -> kamailio.contacts("1003").length() > 0);
    }

    @Test
    public void httpBasicAuthLogin() throws Exception {
        get("/signup/auto?username=gina&password=secret7");
        PhoneCore.httpBasicAuth = provider.url() + "/login";
        PhoneCore.authMethod = 54;
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Settings.setParameter("httpbasicauth_usr", "gina");
        Settings.setParameter("httpbasicauth_pwd", "secret7");
        settings.serverAddressField.setText("127.0.0.1");
        settings.findViewById(R.id.login_save_settings).performClick();
        waitFor(settings::isFinishing);
        assertEquals("gina", CommonGui.getParameter("sipusername"));
        assertEquals("secret7", CommonGui.getParameter("password"));
    }

    @Test
    public void ratingWhileDialling() throws Exception {
        PhoneCore.ratingOnInput = 1;
        PhoneCore.ratingMinDigits = 3;
        PhoneCore.ratingMaxDigits = 20;
        startApp("sipusername", "1001", "password", "x", "serveraddress_user", "127.0.0.1", "rating_uri", provider.url() + "/rate?number=[NUMBER]");
        PhoneFragment.instance.numberInput.setText("+3612345");
        waitFor(() -> PhoneFragment.instance.rateText.getText().toString().equals(" (0.09)"));
    }

    @Test
    public void ipkomPbxApi() throws Exception {
        get("/signup/auto?username=hank&password=secret8");
        PhoneCore.ipkomMode = 80;
        startApp("sipusername", "hank", "password", "secret8", "serveraddress_user", "127.0.0.1", "ipkom_ipbxurl", provider.url(),
                "ipkom_apiusername", "hank", "ipkom_apipassword", "secret8", "ipkom_extension", "102");
        CommonGui.ipkomAuthPending = true;
        waitFor(() -> !CommonGui.ipkomAuthPending && !CommonGui.getParameter("ipkom_lastcallhistory_get").equals("0"));
    }

    @Test
    public void logUploadOverHttp() throws Exception {
        TabAct tabs = startApp("sipusername", "ivan", "password", "secret9", "serveraddress_user", "127.0.0.1", "log", "true",
                "uploadurl", provider.url() + "/upload");
        waitFor(() -> PhoneService.instance.sendLogWorker != null); // the service's worker is up
        shadowOf(tabs).clickMenuItem(TabAct.MENU_SENDLOG);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = LogViewerTest.fields(report.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText("ivan@example.org");
        fields.get(1).setText("no audio");
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File dir = new File(provider.folder, "uploads"); // multipart with X-filename, log_ivan_<time>.txt
        waitFor(() -> dir.list() != null && dir.list().length > 0 && dir.list()[0].startsWith("log_ivan_") && dir.listFiles()[0].length() > 0);   // written, not just made
        assertTrue(new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8").contains("Problem report: no audio"));
        // and the user is told ("FTP Upload Successful" shows the sent message)
        waitFor(() -> app.getString(R.string.send_logs_msg).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    @Test
    public void didNumberOffer() throws Exception {
        PhoneCore.brandId = 53;
        PhoneCore.newUserDidUri = provider.url() + "/signup/did?count=COUNT";
        Settings.initializeSettings(app);
        CommonGui.saveParameter("new_user_reg_uri", "*" + provider.url() + "/signup?username=USERNAME&password=PASSWORD&phone=PHONE");
        NewUserSignup signup = Robolectric.buildActivity(NewUserSignup.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_premium).performClick();
        waitFor(() -> signup.customDidSpinner.getCount() == 3);
        signup.customDidSpinner.setSelection(1);
        ((EditText) signup.findViewById(R.id.username)).setText("judy");
        ((EditText) signup.findViewById(R.id.password)).setText("secret10");
        signup.findViewById(R.id.create).performClick();
        waitFor(signup::isFinishing);
        assertEquals("4930101", provider.users.get("judy").exten);
        assertFalse(provider.freeNumbers.contains("4930101"));
    }

    @Test
    public void autoCreatedAccount() throws Exception {
        PhoneCore.serverAddressPreset = true;
        PhoneCore.loginMode = 51;
        PhoneCore.loginType = 2;
        PhoneCore.newUserRegUri = provider.url() + "/signup/auto?username=USERNAME&password=PASSWORD&phone=PHONE";
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.phoneNumberEdit.setText("+36301234567");
        settings.findViewById(R.id.login_save_settings).performClick();
        waitFor(() -> provider.users.size() == 1 && "OK".equals(ShadowToast.getTextOfLatestToast()));
        ProviderServer.User u = provider.users.values().iterator().next();
        assertEquals("+36301234567", u.phone);
        assertEquals(u.name, CommonGui.getParameter("sipusername"));
        assertEquals(u.password, CommonGui.getParameter("password"));
    }

    @Test
    public void signUpWithItsPhoneNumberLocked() throws Exception {
        PhoneCore.showLoginPage = true;
        PhoneCore.newUserRegUri = "*" + provider.url() + "/signup?username=USERNAME&password=PASSWORD&phone=PHONE";
        PhoneCore.lockPhoneNumberUri = provider.url() + "/signup/lock?phone=PHONE";
        PhoneCore.secondNewUserUri = provider.url() + "/signup/verify?userid=[USERID]&username=[USERNAME]&code=[CODE]";
        Robolectric.buildActivity(Settings.class).setup();
        signUp("nora", "secret13", "0307654");
        // the sign-up's answer opens the SMS code step; the lock's tells only of a refusal
        List<Intent> steps = new ArrayList<>();
        Callable<Boolean> started = () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) if (i.getComponent().getClassName().equals(SmsCodeVerify.class.getName())) steps.add(i);
            return steps.size() > 0;
        };
        waitFor(started);
        SmsCodeVerify verify = Robolectric.buildActivity(SmsCodeVerify.class, steps.get(0)).setup().get();
        verify.smsCodeField.setText(provider.users.get("nora").code);
        verify.findViewById(R.id.smsverify_ok).performClick();
        waitFor(verify::isFinishing);
        assertTrue(provider.users.get("nora").verified);
        assertEquals("nora", CommonGui.getParameter("sipusername"));
        started.call();
        assertEquals(1, steps.size());
    }

    @Test
    public void signUpWithAPhoneNumberAnotherAccountVerifiedIsRefused() throws Exception {
        get("/signup/auto?username=nora&password=secret13&phone=0307654"); // verified 0307654
        PhoneCore.showLoginPage = true;
        PhoneCore.newUserRegUri = "*" + provider.url() + "/signup?username=USERNAME&password=PASSWORD&phone=PHONE";
        PhoneCore.lockPhoneNumberUri = provider.url() + "/signup/lock?phone=PHONE";
        Robolectric.buildActivity(Settings.class).setup();
        NewUserSignup signup = signUp("otto", "secret16", "0307654");
        waitFor(() -> ShadowToast.showedToast("error: phone number already in use\n")); // the lock's answer, as read
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) assertFalse(i.getComponent().getClassName().equals(SmsCodeVerify.class.getName()));
        assertFalse(signup.isFinishing());
    }

    @Test
    public void callbackShowsTheProvidersAnswer() throws Exception {
        get("/signup/auto?username=lena&password=secret11"); // extension 101
        TabAct tabs = startApp("sipusername", "lena", "password", "secret11", "serveraddress_user", "127.0.0.1:9", "usevoip", "5",
                "callback_accessnumber", "+3619999", "callback_uri", provider.url() + "/callback?username=[USERNAME]&password=[PASSWORD]&number=[NUMBER]");
        PhoneFragment.instance.numberInput.setText("+3612345");
        tabs.findViewById(R.id.dialpad_call).performClick();
        waitFor(() -> "OK, calling you back at 101 to connect +3612345".equals(ShadowToast.getTextOfLatestToast()));
        provider.users.get("lena").balance = 0; // the account runs out of credit
        PhoneFragment.instance.numberInput.setText("+3612345");
        tabs.findViewById(R.id.dialpad_call).performClick();
        waitFor(() -> "ERROR: not enough credit".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, provider.callRequests.size());
    }

    @Test
    public void balanceReadAgainAfterAnSmsAndAnSmsWithoutCreditFails() throws Exception {
        startSipServer();
        get("/signup/auto?username=1004&password=secret1004");
        provider.users.get("1004").balance = 15; // enough for one SMS
        PhoneCore.enabledFeatures = true;
        TabAct tabs = startApp("sipusername", "1004", "password", "secret1004", "serveraddress_user", kamailio.address(),
                "balance_uri", provider.url() + "/balance?username=[USERNAME]&password=[PASSWORD]",
                "sms_uri", provider.url() + "/sms/send?username=[USERNAME]&password=[PASSWORD]&from=[FROM]&to=[TO]&text=[MESSAGE]");
        waitFor(() -> tabs.statusView.getText().toString().equals("Registered. Credit: 0.15 EUR"));
        Chat chat = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class)
                .putExtra("action", "apisms").putExtra("tofrom", "+3612345").putExtra("message", "")).setup().get();
        chat.messageInput.setText("first");
        chat.findViewById(R.id.send).performClick();
        waitFor(() -> chat.statusView.getText().toString().equals("Registered. Credit: 0.05 EUR"));
        chat.messageInput.setText("second");
        chat.findViewById(R.id.send).performClick();
        waitFor(() -> chat.statusView.getText().toString().equals("SMS sending failed: ERROR: not enough credit"));
        assertEquals("first", provider.lastSmsTo("+3612345"));
    }

    @Test
    public void smsRowShowsSentOrFailed() throws Exception {
        get("/signup/auto?username=carol&password=secret3");
        provider.users.get("carol").balance = 10; // enough for one SMS
        PhoneCore.enabledFeatures = true;
        startApp("sipusername", "carol", "password", "secret3", "serveraddress_user", "127.0.0.1",
                "sms_uri", provider.url() + "/sms/send?username=[USERNAME]&password=[PASSWORD]&from=[FROM]&to=[TO]&text=[MESSAGE]");
        Chat chat = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class)
                .putExtra("action", "apisms").putExtra("tofrom", "+3612345").putExtra("message", "")).setup().get();
        for (int i = 0; i < 2; i++) {   // one text twice, the second before the first answer is in
            chat.messageInput.setText("Jovok mar");
            chat.findViewById(R.id.send).performClick();
        }
        waitFor(() -> chat.rowData.get(1).get("sent_status").equals(R.drawable.icon_chat_status_black)); // failed: no credit
        assertEquals(R.drawable.icon_chat_status_green, chat.rowData.get(0).get("sent_status")); // sent
    }

    /** The first row of a main screen tab, opened anew (the lists are built when it shows). */
    private String firstRow(String tab) {
        TabAct tabs = Robolectric.buildActivity(TabAct.class, new Intent(app, TabAct.class).putExtra("tab", tab)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ListView list = ((androidx.fragment.app.ListFragment) tabs.getSupportFragmentManager().findFragmentByTag(tabs.selectedTabName)).getListView();
        return list.getAdapter().getCount() == 0 ? "" : ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void ipkomCallLogAndPhoneBookJoinTheApp() throws Exception {
        get("/signup/auto?username=olga&password=secret14"); // extension 101
        get("/signup/auto?username=pete&password=secret15"); // 102, in the PBX's phone book
        provider.users.get("olga").callLog.add(new String[]{Long.toString(System.currentTimeMillis() / 1000), "missed", "0301111", "101"});
        PhoneCore.ipkomMode = 80;
        CommonGui.ipkomAuthPending = true; // a new process
        startApp("sipusername", "olga", "password", "secret14", "serveraddress_user", "127.0.0.1:9", "ipkom_ipbxurl", provider.url(),
                "ipkom_apiusername", "olga", "ipkom_apipassword", "secret14", "ipkom_extension", "101", "local_contact_list", "1");
        waitFor(() -> firstRow("callhistory").equals("0301111"));
        waitFor(() -> firstRow("contacts").equals("pete"));
    }

    @Test
    public void smsCodeScreenStartsTheSmsRetriever() throws Exception {
        PhoneCore.showLoginPage = true;
        PhoneCore.newUserRegUri = "*" + provider.url() + "/signup?username=USERNAME&password=PASSWORD&phone=PHONE";
        Robolectric.buildActivity(Settings.class).setup();
        signUp("carol", "secret3", "0307654");
        Robolectric.buildActivity(SmsCodeVerify.class, shadowOf(app).getNextStartedActivity()).setup();
        // the SMS Retriever's client goes to Play services, which this host lacks: it says so on the screen
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("without Google Play services"));
    }

    @Test
    public void profilePictureUploadsForTheContacts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Rig.start("serveraddress_user", "127.0.0.1", "sipusername", "kim", "password", "x",
                "ftpaccount", ProviderServer.FTP_USER + ":" + ProviderServer.FTP_PASSWORD + "@127.0.0.1:" + provider.ftpPort(),
                "filestorageurl", provider.url() + "/filetransfer/");
        Settings s = Rig.advanced(Rig.settingsFromMenu());
        Rig.tap(s, "submenu_profile");
        Rig.tap(s, "profilepicture");
        Rig.dialog().findViewById(R.id.btn_pic_take).performClick();
        Intent capture = shadowOf(s).getNextStartedActivityForResult().intent;
        try (FileOutputStream out = new FileOutputStream(capture.<android.net.Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath())) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(s).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        Rig.ok(Rig.dialog());
        byte[] saved = Files.readAllBytes(app.getFileStreamPath("profilepicture_kim.png").toPath());
        File uploaded = new File(provider.folder, "profilepicture_kim.png");
        waitFor(() -> uploaded.length() == saved.length);
        // where the contacts' apps fetch it (CommonGui.downloadContactPhoto)
        try (InputStream in = new URL(PhoneCore.fileStorageUrl + CommonGui.getProfilePicName("kim")).openStream()) {
            assertArrayEquals(saved, in.readAllBytes());
        }
    }
}
