/*
 * Copies persisted settings into a PhoneApi and a PhoneCore, writing fields of both objects and
 * many static PhoneCore fields, and derives dependent values: register state, transport, server
 * address, tunnel routing, video mode, echo cancel, denoise, AGC and the codec set. loadSettings
 * reads most keys. applyServerAddress fixes the server, proxy and user names.
 * applyTunnelingAndVideo may reroute the server through a tunnel and sets video. applyCodecAndAec
 * resolves audio processing and codecs and may start the stack. Later methods read fields that
 * earlier ones write (serverAddress, authUser, cpuSpeed, networkSpeed, a featureLevel raised to
 * 40), and each try block that fails abandons only its own remaining steps.
 */
package com.lanmelio.mizudroid.sipstack;

import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * Loads persisted application settings into the live SIP/configuration objects
 * and applies the tunneling/video/codec sections that live in the init phase.
 */
public final class SettingsLoader {

    /**
     * SIP stack object that receives register state, server address, user names, proxy and tunnel
     * endpoints. Only applyServerAddress checks it for null. applyCodecAndAec dereferences it on
     * its first line, outside any try block, so a null there reaches the caller as an exception.
     */
    PhoneApi sipStack = null;
    /**
     * Configuration object that serves every setting read (gate, egate, gateLong, getStringValue
     * and gb) and holds most of the resulting fields. It is never checked for null before use.
     */
    PhoneCore config = null;

    boolean configLoaded = false;
    boolean configFailed = false;

    /**
     * Creates a new settings loader.
     *
     * @param aSipStack the SIP stack instance
     * @param aConfig the core configuration instance
     */
    public SettingsLoader(PhoneApi aSipStack, PhoneCore aConfig)
    {
        // Both references are stored as given. The load methods change the caller's objects in
        // place, so whoever builds this loader sees every result directly in its own PhoneApi and
        // PhoneCore.
        sipStack = aSipStack;
        config = aConfig;
    }

    /**
     * Loads persisted application settings into the PhoneApi/PhoneCore
     * configuration fields.
     */
    final void loadSettings()
    {
        // Compact mode decides aliveFlag, and aliveFlag becomes the starting autocall state.
        // applyServerAddress later uses autoCallPending as the value passed for the
        // "call"/"autocall" key when callEnabledLevel is 0 or less.
        try {
            // The string passed with the "compact" key follows config.compactMode. Boolean.valueOf
            // is true only for "true" in any letter case, so a stored "yes" or "1" gives false. If
            // anything in the block throws, the empty catch leaves aliveFlag and autoCallPending
            // unchanged.
            if (config != null && config.compactMode) sipStack.aliveFlag = Boolean.valueOf(config.gate("compact", "true"));
            else sipStack.aliveFlag = Boolean.valueOf(config.gate("compact", "false"));
            // Copied here so that autoconfiguration can veto it on the next line without touching
            // aliveFlag itself.
            sipStack.autoCallPending = sipStack.aliveFlag;
            // When autoconfiguration is disabled there is no pending automatic call, whatever the
            // compact setting said.
            if (PhoneCore.autoConfigDisabled) sipStack.autoCallPending = false;
        } catch (Throwable e) {}

        // The server address and key material share one try block. A throw here logs at level 3
        // and skips the remaining display and encryption reads in this block only.
        try {
            // This read passes defaultServerAddress as it stands at this moment. The
            // preconfig_serveraddress key changes defaultServerAddress further down, so the value
            // passed here comes from before that update.
            PhoneCore.serverAddressCfg = config.gate("serveraddress", PhoneCore.defaultServerAddress).trim();

            config.displaySipUsername = config.gb("displaysipusername", config.displaySipUsername);
            config.displayDisplayName = config.gb("displaydisplayname", config.displayDisplayName);

            config.fastEncrypt = config.gb("fastencrypt", config.fastEncrypt);
            PhoneCore.fastEncryptKey = config.gate("fastencryptkey", PhoneCore.fastEncryptKey);
            // The derived key must be computed after fastEncryptKey is reloaded on the line above;
            // swapping the two lines would derive encryptedKey from the previous key.
            config.encryptedKey = PhoneCore.deriveKey(PhoneCore.fastEncryptKey);

        } catch (Throwable e) {config.log(3, "cannot load displayauthname", e);}

        try {
            // Debug and HTTP interaction flags get their own try block, so a failure here cannot
            // stop registration handling below.
            PhoneCore.debugEnabled = config.gb("debug", PhoneCore.debugEnabled);
            config.allowHttpUserInteraction = config.gb("allowhttpuserinteraction", config.allowHttpUserInteraction);
        } catch (Throwable e) {}

        // Registration state is decided in three layers. First a boolean reading of "register",
        // then exact literal overrides, and for any other text an inference from whether
        // credentials are present. registerMode is finally forced to equal registerState.
        try {
            config.startSipStack = config.egate("startsipstack", config.startSipStack);
            // Empty string is passed, so an unset "register" key reaches the literal checks below
            // as "" and falls into the credential-inference branch.
            String reg = config.gate("register", "");
            // Values that PhoneCore.parseBool accepts as true (with true passed as its second
            // argument) raise both fields to at least 1 but keep a higher value such as 2.
            // Anything else zeroes both. The literal checks below can still change the result.
            if (PhoneCore.parseBool(reg, true)) {
                if (sipStack.registerState <= 0) sipStack.registerState = 1;
                if (config.registerMode <= 0) config.registerMode = 1;
            } else {
                sipStack.registerState = 0;
                config.registerMode = 0;
            }

            // Exact literals take precedence. "false" or "0" turn registration off and clear
            // mustConnect. "true" or "2" raise both fields to at least 1, and "2" also sets
            // mustConnect. For example, "2" gives registerState at least 1 and mustConnect true.
            // Any other text, including "", goes to inference.
            if (reg.equals("false") || reg.equals("0")) {
                sipStack.registerState = 0;
                config.registerMode = 0;
                config.mustConnect = false;
            } else if (reg.equals("true") || reg.equals("2")) {
                if (sipStack.registerState <= 0) sipStack.registerState = 1;
                if (config.registerMode <= 0) config.registerMode = 1;
                if (reg.equals("2")) config.mustConnect = true;
            } else {
                // authMode is reset only on the inference path; the literal "true"/"false" paths
                // keep whatever authMode already held.
                config.authMode = 0;

                // The user name is searched in order: session key, outbound proxy, then the keys
                // username, t47r41, sipusername, authusername, sipuser, user, usr and callerid.
                // The first non-empty result wins. Each call passes the current, still empty,
                // value as its second argument.
                String user = sipStack.getSessionKey();
                if (user.length() <= 0) user = sipStack.getOutboundProxy();
                if (user.length() <= 0) user = config.normalizeUsername(config.gate("username", user));

                // Reached only when the session key, outbound proxy and "username" all gave an
                // empty string. The result is trimmed before normalizeUsername, unlike the
                // "username" read above.
                if (user.length() <= 0) user = config.normalizeUsername(config.gate("t47r41", user).trim());
                // The remaining aliases are consulted only while the name is still empty. "user"
                // and "usr" are stored without normalizeUsername, unlike the other keys.
                if (user.length() <= 0) {
                    user = config.normalizeUsername(config.gate("sipusername", user));

                    if (user.length() <= 0) user = config.normalizeUsername(config.gate("authusername", user));
                    if (user.length() <= 0) user = config.normalizeUsername(config.gate("sipuser", user));
                    if (user.length() <= 0) user = config.gate("user", user);
                    if (user.length() <= 0) user = config.gate("usr", user);
                    if (user.length() <= 0) user = config.normalizeUsername(config.gate("callerid", user));
                }

                // The password search mirrors the user search: password (passing defaultPassword),
                // sippassword, pwd, f83bgg63sp, md5. Each later key is read only while the result
                // is still empty.
                String pass = config.normalizeUsername(config.gate("password", config.defaultPassword));
                if (pass.length() <= 0) {
                    pass = config.normalizeUsername(config.gate("sippassword", pass).trim());
                    if (pass.length() <= 0) pass = config.gate("pwd", pass).trim();
                }
                // This check sits outside the preceding if, but it only does anything while pass
                // is still empty, so the order of lookups stays password, sippassword, pwd, then
                // this key.
                if (pass.length() <= 0) pass = config.normalizeUsername(config.gate("f83bgg63sp", pass).trim());

                // md5 is the last alternative and is stored neither trimmed nor normalized.
                if (pass.length() <= 0) pass = config.gate("md5", pass);

                // With autoconfiguration allowed, registration turns on when a real user is paired
                // with an auth method other than MD5AUTH, or when both user and password are
                // non-empty and not the pair USERNAME/PASSWORD. Example: user "USERNAME" with
                // password "secret" still registers; USERNAME with PASSWORD does not.
                if (!PhoneCore.autoConfigDisabled) {
                    // The first test ignores the password: a non-empty authMethodName other than
                    // MD5AUTH (case-insensitive) plus a user that is not literally USERNAME is
                    // enough to raise registration.
                    if (user != null && config.authMethodName != null && user.length() > 0 && config.authMethodName.length() > 0 && !user.equals("USERNAME") && !config.authMethodName.equalsIgnoreCase("MD5AUTH")) {
                        if (sipStack.registerState <= 0) sipStack.registerState = 1;
                        if (config.registerMode <= 0) config.registerMode = 1;
                    } else if (user !=null && pass != null && user.length() > 0 && pass.length() > 0 && !(user.equals("USERNAME") && pass.equals("PASSWORD"))) {
                        // Raising keeps existing values of 2 or more; only 0 or negative values
                        // become 1.
                        if (sipStack.registerState <= 0) sipStack.registerState = 1;
                        if (config.registerMode <= 0) config.registerMode = 1;
                    } else {
                        // Turning off spares a state of 2 or more, so a stronger registration mode
                        // set elsewhere survives missing credentials.
                        if (sipStack.registerState < 2) sipStack.registerState = 0;
                        if (config.registerMode < 2) config.registerMode = 0;
                    }
                } else {
                    if (sipStack.registerState < 2) sipStack.registerState = 0;
                    if (config.registerMode < 2) config.registerMode = 0;
                }

            }
            // Whatever branch ran, registerMode ends equal to registerState, so the registerMode
            // updates above only matter while this block is still running.
            config.registerMode = sipStack.registerState;

            // Both flags use Boolean.valueOf, so only "true" in any case enables them. A throw
            // earlier in this block leaves them unchanged.
            sipStack.capabilityRequested = Boolean.valueOf(config.gate("capabilityrequest", "false"));
            sipStack.keepAliveRequested = Boolean.valueOf(config.gate("natkeepalive", "false"));
        } catch (Throwable e) {}

        // From here to the early-media handling everything shares one try block. The first
        // Throwable stops all later reads, sets initStatus to 3 and logs "init 0". Reordering
        // lines here therefore changes which settings survive a failure.
        try {
            config.wpApiConnectAddress = config.gate("wpapiconnecttoaddress", config.wpApiConnectAddress).trim();

            config.wpApiListenPort = config.egate("wpapilistenport", config.wpApiListenPort);
            config.wpApiListenPortTls = config.egate("wpapilistenporttls", config.wpApiListenPortTls);
            PhoneCore.wpApiForceTls = config.egate("wpapiforcetls", PhoneCore.wpApiForceTls);
            config.wpApiUdpListenPort = config.egate("wpapiudplistenport", config.wpApiUdpListenPort);
            // Read through gateLong into a long field, as are the other interval and size values
            // in this method.
            config.maxLogSize = config.gateLong("maxlogsize", config.maxLogSize);

            config.wpApiConnectPort = config.egate("wpapiconnectport", config.wpApiConnectPort);
            config.canUseUdpNotifications = config.egate("canuseudpnotifications", config.canUseUdpNotifications);

            config.techPrefix = config.gate("techprefix", config.techPrefix).trim();

            // The filter string starts from defaultFilters and then passes through filters,
            // numpxrewrite and numrewriterules. Each call receives the previous result, so
            // whatever the last key returns is kept.
            config.filters = config.defaultFilters();
            config.filters = config.gate("filters", config.filters).trim();
            config.filters = config.gate("numpxrewrite", config.filters).trim();
            config.filters = config.gate("numrewriterules", config.filters).trim();
            config.numRewriteRulesAdv = config.gate("numrewriterulesadv", config.numRewriteRulesAdv).trim();

            // The rewrite rules are logged only at log level 5 or more and only when at least one
            // of the two rule strings is non-empty.
            if (config.logLevel >= 5 && (config.filters.length() > 0 || config.numRewriteRulesAdv.length() > 0))
                sipStack.log(5, "EVENT, number rewrite rules: "+config.filters+" / "+config.numRewriteRulesAdv);

            config.blacklist = config.gate("blacklist", config.blacklist).trim();

            config.mediaEncHeaderExt = config.gate("mediaenchext", config.mediaEncHeaderExt).trim();

            // brandId is a static field, so the value read here is shared by every PhoneCore user,
            // not just this config instance.
            PhoneCore.brandId = config.egate("brandid", PhoneCore.brandId);

            // initPresence runs before the presence keys are read, so anything it sets in
            // enablePresence can still be replaced below unless that value is 3 or more.
            config.initPresence();

            // A presence level of 3 or more is kept as is and the "enablepresence" key is not read
            // at all. The same guard applies to enableBlf below.
            if (PhoneCore.enablePresence < 3) PhoneCore.enablePresence = config.egate("enablepresence", PhoneCore.enablePresence);
            config.enablePresenceSip = config.egate("enablepresencesip", config.enablePresenceSip);
            // Only when presence is exactly 1 is a second, suffixed key consulted. Its result
            // replaces enablePresenceSip, which was just read from the plain key.
            if (PhoneCore.enablePresence == 1) config.enablePresenceSip = config.egate("enablepresencesip_" + PhoneCore.encodeSuffix(config.getEncodedLabel(75149)), config.enablePresenceSip);
            // Like presence, a BLF level of 3 or more cannot be lowered by this setting.
            if (PhoneCore.enableBlf < 3) PhoneCore.enableBlf = config.egate("enableblf", PhoneCore.enableBlf);

            // A non-empty system user name is adopted only if it differs from the current one and
            // is not the literal USERNAME. It is then written back through putSetting, so the
            // store and the static field agree.
            String sysUser = config.gate("systemusername", "").trim();
            if (sysUser.length() > 0 && !PhoneCore.systemUsername.equals(sysUser) && !sysUser.equals("USERNAME")) {
                PhoneCore.systemUsername = sysUser;
                config.putSetting("systemusername", PhoneCore.systemUsername);
            }

            // jHour and jMin are read with -1 passed, while jtime keeps its current value. The
            // wakeup is scheduled only when the minute is 0 or more; the hour is not checked.
            config.jTime = config.gate("jtime", config.jTime);
            config.jHour = config.egate("jhour", -1);
            config.jMin = config.egate("jmin", -1);
            if (config.jMin >= 0) config.scheduleWakeup();

            // Package name, client id and gateway are trimmed strings stored in static fields
            // shared by the whole process.
            PhoneCore.packageName = config.gate("packagename", PhoneCore.packageName).trim();
            PhoneCore.fcmClientId = config.gate("fcmclientid", PhoneCore.fcmClientId).trim();
            PhoneCore.fcmGateway = config.gate("fcmgateway", PhoneCore.fcmGateway).trim();

            // lastHasFcm is read from the store only while it still holds -5. Once another value
            // is in place, later loads leave it alone.
            if (PhoneCore.lastHasFcm == -5) PhoneCore.lastHasFcm = config.egate("lasthasfcm", PhoneCore.lastHasFcm);
            // Push mode is applied during load, with the pushnotifications result (pushDefault
            // passed) and 7, but only when push is active or not disabled. Otherwise setPushMode
            // is not called.
            if (config.pushActive || !config.fcmDisabled) config.setPushMode(config.egate("pushnotifications", PhoneCore.pushDefault), 7);

            // brandnamestr is read first and its result passed to brandname, so the "brandname"
            // key's result is what stays.
            PhoneCore.brandName = config.gate("brandnamestr", PhoneCore.brandName).trim();
            PhoneCore.brandName = config.gate("brandname", PhoneCore.brandName).trim();

            PhoneCore.licenseId = config.gate("licenseid", PhoneCore.licenseId).trim();

            // The tunnel server address read here is used by applyTunnelingAndVideo to decide
            // whether signalling is rerouted through a tunnel.
            PhoneCore.tunnelServerAddress = config.gate("tunnelserveraddress", PhoneCore.tunnelServerAddress).trim();
            // defaultServerAddress changes here, after the serveraddress read at the top of this
            // method used the old value; applyServerAddress uses this newer one.
            PhoneCore.defaultServerAddress = config.gate("preconfig_serveraddress", PhoneCore.defaultServerAddress).trim();
            config.opusExt = config.gate("opusext", config.opusExt).trim();

            // An empty lastpresence leaves both fields untouched. "invisible" in any case stamps
            // presenceSince with the current time; any other non-empty status sets it to 0.
            String lp = config.gate("lastpresence", config.lastPresence);
            if (lp.length() > 0) {
                config.lastPresence = lp;
                if (config.lastPresence.equalsIgnoreCase("invisible"))
                    config.presenceSince = PhoneCore.now();
                else
                    config.presenceSince = 0L;
            }

            // Proxy credentials for the local and the remote proxy are stored trimmed, like most
            // string settings in this method.
            config.proxyUsername = config.gate("proxyusername", config.proxyUsername).trim();
            config.proxyPassword = config.gate("proxypassword", config.proxyPassword).trim();
            config.remoteProxyUsername = config.gate("remoteproxyusername", config.remoteProxyUsername).trim();
            config.remoteProxyPassword = config.gate("remoteproxypassword", config.remoteProxyPassword).trim();

            config.acceptText = config.gate("accepttext", config.acceptText).trim();
            config.rejectText = config.gate("rejecttext", config.rejectText).trim();

            // getsocklocalip feeds sockLocalIpMode.
            config.sockLocalIpMode = config.egate("getsocklocalip", config.sockLocalIpMode);

            // Per-band payload numbers come first; a positive opusallpayload then overrides all
            // four. Example: opusallpayload 100 sets every band to 100, while 0 or a negative
            // value leaves the four separate values.
            config.opusPayload = config.egate("opuspayload", config.opusPayload);
            config.opusWbPayload = config.egate("opuswbpayload", config.opusWbPayload);
            config.opusUwbPayload = config.egate("opusuwbpayload", config.opusUwbPayload);
            config.opusSwbPayload = config.egate("opusswbpayload", config.opusSwbPayload);
            int opusp = config.egate("opusallpayload", 0);
            if (opusp > 0) {
                config.opusPayload = opusp;
                config.opusWbPayload = opusp;
                config.opusUwbPayload = opusp;
                config.opusSwbPayload = opusp;
            }
            // The channel count is read after the payload numbers and is not affected by
            // opusallpayload.
            config.opusChannels = config.egate("opuschannels", config.opusChannels);

            // User agent, device id, support list, device address and e-mail are plain trimmed
            // strings.
            PhoneCore.userAgent = config.gate("useragent", PhoneCore.userAgent).trim();
            config.rDeviceId = config.gate("rdeviceid", config.rDeviceId).trim();
            config.supportList = config.gate("supportlist", config.supportList).trim();
            config.deviceAddress = config.gate("deviceaddress", config.deviceAddress).trim();
            config.email = config.gate("email", config.email).trim();

            // sipproto, the IMS flags and the TLS version are read here, before transport, so they
            // are already set when the transport fields below are derived.
            PhoneCore.sipProto = config.gate("sipproto", PhoneCore.sipProto).trim();
            PhoneCore.ims3gp = config.egate("ims3gp", PhoneCore.ims3gp);
            PhoneCore.ims3gpMinPhoneLen = config.egate("ims3gpminphonelen", PhoneCore.ims3gpMinPhoneLen);
            config.tlsVersion = config.gate("tlsversion", config.tlsVersion).trim();

            // config.transport keeps the raw result, even when negative. The effective iTransport
            // comes from the first value that is not negative among transport, transportAlt and
            // the current iTransport, with 0 if all three are negative. Example: transport -1,
            // transportAlt -1, iTransport 2 keeps 2.
            int transport = config.egate("transport", config.transport);
            config.transport = transport;
            if (transport < 0) transport = config.transportAlt;
            if (transport < 0) transport = config.iTransport;

            // Negative values are clamped to 0 before the "itransport" key is consulted, and that
            // key receives the clamped value.
            config.iTransport = transport < 0 ? 0 : transport;
            config.iTransport = config.egate("itransport", config.iTransport);

            // mediaencryption receives the mediaenc result, and mediaEncActive is set from the
            // final value so that both start equal on every load.
            config.mediaEnc = config.egate("mediaenc", config.mediaEnc);
            config.mediaEnc = config.egate("mediaencryption", config.mediaEnc);
            config.mediaEncActive = config.mediaEnc;
            config.strictSrtp = config.egate("strictsrtp", config.strictSrtp);

            // The automatic transport tuning values read here, together with the gb flags further
            // down, are stored for the transport logic elsewhere; this method only copies them.
            config.canCreateMultiTcp = config.egate("cancreatemultipletcpclients", config.canCreateMultiTcp);
            config.autoTransportLoss1 = config.egate("autotransport_udppacketloss1", config.autoTransportLoss1);
            config.autoTransportLoss2 = config.egate("autotransport_udppacketloss2", config.autoTransportLoss2);
            config.translateMode = config.egate("translatemode", config.translateMode);
            config.udpReadTimeout = config.egate("udpreadtimeout", config.udpReadTimeout);
            // showServerInput is read before autoprovisioning, but both keys are read before the
            // value 1 is resolved below.
            PhoneCore.showServerInput = config.egate("showserverinput", PhoneCore.showServerInput);
            PhoneCore.autoProvisioning = config.egate("autoprovisioning", PhoneCore.autoProvisioning);
            // A value of 1 never survives this block. It becomes 0 when a forced server address
            // exists and 2 otherwise; other values are kept.
            if (PhoneCore.showServerInput == 1) {
                if (PhoneCore.forcedServerAddress.length() > 0) PhoneCore.showServerInput = 0;
                else PhoneCore.showServerInput = 2;
            }
            // Automatic transport detection read here can later be switched on or off again by
            // applyTunnelingAndVideo depending on the tunneling level.
            PhoneCore.autoTransportDetect = config.gb("autotransportdetect", PhoneCore.autoTransportDetect);
            config.canTransportSwitch = config.gb("canstransportswitch", config.canTransportSwitch);
            config.canTryUdpDirectEp = config.gb("cantryudpdirectep", config.canTryUdpDirectEp);
            PhoneCore.allowSimpleUdpEncrypt = config.gb("allowsimpleudpencrypt", PhoneCore.allowSimpleUdpEncrypt);
            // ssidMatched is set to 1 only when PhoneCore.ssidCode is non-empty and the stored
            // ssidcode equals it ignoring case. Nothing here ever sets it back to 0.
            if (PhoneCore.ssidCode.length()>0) {
                String code = config.gate("ssidcode", "").trim();
                if (code.equalsIgnoreCase(PhoneCore.ssidCode)) PhoneCore.ssidMatched = 1;
            }
            // Each automatic transport candidate (UDP, direct TCP, proxies, TLS, tunnel, HTTP) has
            // its own flag; the candidate flags are read one after another here, with HTTP stored
            // statically.
            config.autoTransportUdp = config.gb("autotransport_udp", config.autoTransportUdp);
            config.autoTransportTcpDirect = config.gb("autotransport_tcpdirect", config.autoTransportTcpDirect);
            config.autoTransportTcpDirect2 = config.gb("autotransport_tcpdirect2", config.autoTransportTcpDirect2);
            config.autoTransportTcpProxy = config.gb("autotransport_tcpproxy", config.autoTransportTcpProxy);
            config.autoTransportTcpProxySocks = config.gb("autotransport_tcpproxysocks", config.autoTransportTcpProxySocks);
            config.autoTransportTcpRemoteProxySocks = config.gb("autotransport_tcpremoteproxysocks", config.autoTransportTcpRemoteProxySocks);
            config.autoTransportRemoteProxyConnect = config.gb("autotransport_remoteproxyconnect", config.autoTransportRemoteProxyConnect);

            config.autoTransportTls = config.gb("autotransport_tls", config.autoTransportTls);
            config.autoTransportRemoteTunnel = config.gb("autotransport_remotetunnel", config.autoTransportRemoteTunnel);
            config.autoTransportProxyConnect = config.gb("autotransport_proxyconnect", config.autoTransportProxyConnect);
            PhoneCore.autoTransportHttp = config.gb("autotransport_http", PhoneCore.autoTransportHttp);

            // The direct server, its domain and the backup server come from four keys, each
            // trimmed.
            PhoneCore.directServerAddress = config.gate("directserveraddress", PhoneCore.directServerAddress).trim();
            PhoneCore.directServerDomain = config.gate("directserverdomain", PhoneCore.directServerDomain).trim();
            PhoneCore.backupServer = config.gate("backupserver", PhoneCore.backupServer).trim();
            PhoneCore.backupServerDomain = config.gate("backupserverdomain", PhoneCore.backupServerDomain).trim();
            // serveraddressfirst is used only when directserveraddress gave an empty string; it is
            // read with an empty string rather than the current value.
            if (PhoneCore.directServerAddress.length()<=0) PhoneCore.directServerAddress = config.gate("serveraddressfirst", "").trim();

            // Audio device names for input, output and ringing are stored as trimmed names.
            config.audioDeviceIn = config.gate("audiodevicein", config.audioDeviceIn).trim();
            config.audioDeviceOut = config.gate("audiodeviceout", config.audioDeviceOut).trim();
            config.audioDeviceRing = config.gate("audiodevicering", config.audioDeviceRing).trim();
            config.profileStatusText = config.gate("profilestatustext", config.profileStatusText).trim();

            // The two codec change flags are read with their current values passed.
            config.changeCodecForConf = config.egate("changecodecforconf", config.changeCodecForConf);
            config.allowRuntimeCodecChange = config.egate("allowruntimecodecchange", config.allowRuntimeCodecChange);

            // On network types 3, 4 or 5 without a direct server, tunnel mode 2 is selected and
            // STUN is turned off unless useStun is 5 or more. The usestun keys read just below
            // receive this value as their second argument.
            if ((config.getNetworkType() == 3 || config.getNetworkType() == 4 || config.getNetworkType() == 5) && PhoneCore.directServerAddress.length() <= 0) {
                config.tunnelMode = 2;
                if (PhoneCore.useStun < 5) PhoneCore.useStun = 0;
            }

            // use_rport receives the userport result, so the "use_rport" key's result is what
            // stays.
            config.userPort = config.egate("userport", config.userPort);
            config.userPort = config.egate("use_rport", config.userPort);
            // Three STUN keys run in sequence, each receiving the previous result. The
            // "use_fast_stun" key therefore determines useStun.
            PhoneCore.useStun = config.egate("usestun", PhoneCore.useStun);
            PhoneCore.useStun = config.egate("use_stun", PhoneCore.useStun);
            PhoneCore.useStun = config.egate("use_fast_stun", PhoneCore.useStun);
            // Anything above 5 is clamped to 2. Example: 7 becomes 2, while 5 itself is kept.
            if (PhoneCore.useStun > 5) PhoneCore.useStun = 2;
            // The sipStack option chain mirrors the config chain. If its final use_fast_stun
            // option is 0 or less, rtpStun is cleared before the "rtpstun" key is read, so that
            // key receives 0 as its second argument.
            int stun = sipStack.getIntOption("usestun", 1);
            stun = sipStack.getIntOption("use_stun", stun);
            if (sipStack.getIntOption("use_fast_stun", stun) <= 0) PhoneCore.rtpStun = 0;

            // rtpStun is read after the option check so that the key can still override the
            // cleared value.
            PhoneCore.rtpStun = config.egate("rtpstun", PhoneCore.rtpStun);
            // Without RTP STUN, p2pRtp is zeroed unless it is 2 or more. The p2prtp keys read a
            // few lines below receive the zeroed value.
            if (PhoneCore.rtpStun == 0 && PhoneCore.p2pRtp < 2) PhoneCore.p2pRtp = 0;

            // RTP STUN at exactly 1 is switched to -1 when either host test on the local network
            // succeeds. Both tests take values from config getters that are built from numeric
            // arguments.
            if (PhoneCore.rtpStun == 1 && (config.isLanHost(config.getEncodedKey(45561)) || config.matchesHost(config.getLocalIp(), config.getEncodedLabel(4555)))) {
                PhoneCore.rtpStun = -1;
                config.log(5, "EVENT, turn off rtp stun on lan");
            }

            config.dnsRecordTimeout = config.egate("dnsrecordtimeout", config.dnsRecordTimeout);

            // p2prtp, fast_ice and use_fast_ice run in sequence, so use_fast_ice decides p2pRtp.
            // p2psignaling is read in between and is independent of them.
            PhoneCore.p2pRtp = config.egate("p2prtp", PhoneCore.p2pRtp);
            PhoneCore.p2pSignaling = config.egate("p2psignaling", PhoneCore.p2pSignaling);
            PhoneCore.p2pRtp = config.egate("fast_ice", PhoneCore.p2pRtp);
            PhoneCore.p2pRtp = config.egate("use_fast_ice", PhoneCore.p2pRtp);

            PhoneCore.p2pRtpEncrypt = config.egate("p2prtpencryt", PhoneCore.p2pRtpEncrypt);

            // A disabled peer-to-peer RTP state is only logged here; nothing else reacts to it in
            // this method.
            if (PhoneCore.p2pRtp <= 0) config.log(5, "EVENT, not using p2prtp");

            config.aqTest = config.egate("aqtest", config.aqTest);
            // A positive aqtest switches off peer-to-peer RTP and STUN. It is placed after the
            // last read of those keys in this method, so no later key in loadSettings turns them
            // back on.
            if (config.aqTest > 0) {
                PhoneCore.p2pRtp = 0;
                PhoneCore.useStun = 0;
            }

            // waitforstun and waitformediaench control waiting behaviour and are copied without
            // validation.
            config.waitForStun = config.egate("waitforstun", config.waitForStun);
            config.waitForMediaEnc = config.egate("waitformediaench", config.waitForMediaEnc);
            config.sendRepeatCount = config.egate("doublesendrtp", config.sendRepeatCount);   // Send audio twice: PortMapper sends each RTP packet once more
            config.disableNagle = config.egate("disablenagle", config.disableNagle);
            config.allowShortPackets = config.egate("allowshortpackets", config.allowShortPackets);
            config.allowEcho = config.egate("allowecho", config.allowEcho);
            config.checkSysHttpProxy = config.egate("checksystemhttpproxy", config.checkSysHttpProxy);

            // Call-count and multi-RTP limits are copied without range checks.
            config.pastMaxCallCount = config.egate("pastmaxcallcount", config.pastMaxCallCount);
            config.multiRtp = config.egate("multiplertp", config.multiRtp);

            config.userDirType = config.egate("userdirtype", config.userDirType);

            // Every codec flag is read under two spellings. The underscore key receives the first
            // result, so use_gsm decides useGsm, and likewise for iLBC, Speex and Opus below.
            config.useGsm = config.egate("usegsm", config.useGsm);
            config.useGsm = config.egate("use_gsm", config.useGsm);

            config.useIlbc = config.egate("useilbc", config.useIlbc);
            config.useIlbc = config.egate("use_ilbc", config.useIlbc);

            config.useSpeex = config.egate("usespeex", config.useSpeex);
            config.useSpeex = config.egate("use_speex", config.useSpeex);
            config.useSpeexWb = config.egate("usespeexwb", config.useSpeexWb);
            config.useSpeexWb = config.egate("use_speexwb", config.useSpeexWb);
            config.useSpeexUwb = config.egate("usespeexuwb", config.useSpeexUwb);
            config.useSpeexUwb = config.egate("use_speexuwb", config.useSpeexUwb);

            // The four Opus bands each have their own pair of keys; applyCodecAndAec may later
            // zero or lower them by featureLevel, CPU speed and measured CPU time.
            config.useOpus = config.egate("useopus", config.useOpus);
            config.useOpus = config.egate("use_opus", config.useOpus);
            config.useOpusWb = config.egate("useopuswb", config.useOpusWb);
            config.useOpusWb = config.egate("use_opuswb", config.useOpusWb);
            config.useOpusUwb = config.egate("useopusuwb", config.useOpusUwb);
            config.useOpusUwb = config.egate("use_opusuwb", config.useOpusUwb);
            config.useOpusSwb = config.egate("useopusswb", config.useOpusSwb);
            config.useOpusSwb = config.egate("use_opusswb", config.useOpusSwb);

            // The Opus encoder tuning values (FEC, DTX, VBR, loss, complexity, sample rate,
            // bitrate, bandwidth) are copied as integers without range checks.
            config.opusCfgFec = config.egate("opus_cfg_fec", config.opusCfgFec);
            config.opusAutoBiw = config.egate("opus_autobiw", config.opusAutoBiw);
            config.opusCfgDtx = config.egate("opus_cfg_dtx", config.opusCfgDtx);
            config.opusCfgVbr = config.egate("opus_cfg_vbr", config.opusCfgVbr);
            config.opusCfgLoss = config.egate("opus_cfg_loss", config.opusCfgLoss);
            config.opusCfgComplexity = config.egate("opus_cfg_complexity", config.opusCfgComplexity);
            config.opusCfgSampleRate = config.egate("opus_cfg_samplerate", config.opusCfgSampleRate);
            config.opusCfgBitrate = config.egate("opus_cfg_bitrate", config.opusCfgBitrate);
            config.opusCfgBw = config.egate("opus_cfg_bw", config.opusCfgBw);

            // wrongpubregdetected, strictip and needunregister are stored as read.
            config.wrongPubRegDetected = config.egate("wrongpubregdetected", config.wrongPubRegDetected);
            config.strictIp = config.gb("strictip", config.strictIp);
            config.needUnregister = config.gb("needunregister", config.needUnregister);

            // Toasts, wideband restrictions, LAN peer detection and conference codec tuning are
            // read as independent flags.
            config.showToasts = config.gb("showtoasts", config.showToasts);
            config.disableWbForPstn = config.egate("disablewbforpstn", config.disableWbForPstn);
            config.optimizeCodecConConf = config.egate("optimizecodeconconf", config.optimizeCodecConConf);
            config.detectLanPeers = config.egate("detectlanpeers", config.detectLanPeers);
            config.disableWbOnMac = config.egate("disablewbonmac", config.disableWbOnMac);

            // The wideband check and reopen flags only store values here.
            config.releaseAfterWbCheck = config.gb("releaseafterwidebandcheck", config.releaseAfterWbCheck);
            config.reopenDiffSampleRate = config.egate("reopenwithdifferentsamplerate", config.reopenDiffSampleRate);

            // callretryonreject is copied as read.
            config.callRetryOnReject = config.egate("callretryonreject", config.callRetryOnReject);

            // canloadg729 and canloadgsm are compared with PhoneCore.loadFailCode in
            // applyCodecAndAec to turn those codecs off.
            config.canLoadG729 = config.egate("canloadg729", config.canLoadG729);
            config.canLoadGsm = config.egate("canloadgsm", config.canLoadGsm);
            // alwaysAllowLowCodec decides whether applyCodecAndAec may drop the low-bandwidth
            // codecs on a fast network.
            PhoneCore.alwaysAllowLowCodec = config.egate("alwaysallowlowcodec", PhoneCore.alwaysAllowLowCodec);
            // The value 1 is turned into 0 as soon as any listed codec key has a non-empty stored
            // string. The else-if chain stops at the first hit. Other values of
            // alwaysAllowLowCodec are left untouched.
            if (PhoneCore.alwaysAllowLowCodec == 1) {
                if (config.gate("useg729", "").length() > 0) PhoneCore.alwaysAllowLowCodec = 0;
                else if (config.gate("use_g729", "").length() > 0) PhoneCore.alwaysAllowLowCodec = 0;
                else if (config.gate("use_pcmu", "").length() > 0) PhoneCore.alwaysAllowLowCodec = 0;
                else if (config.gate("usepcmu", "").length() > 0) PhoneCore.alwaysAllowLowCodec = 0;
                else if (config.gate("use_pcma", "").length() > 0) PhoneCore.alwaysAllowLowCodec = 0;
                else if (config.gate("use_opus", "").length() > 0) PhoneCore.alwaysAllowLowCodec = 0;
                else if (config.gate("use_opuswb", "").length() > 0) PhoneCore.alwaysAllowLowCodec = 0;
                else if (config.gate("use_opusuwb", "").length() > 0) PhoneCore.alwaysAllowLowCodec = 0;
                else if (config.gate("use_speexwb", "").length() > 0) PhoneCore.alwaysAllowLowCodec = 0;
                else if (config.gate("usespeex", "").length() > 0) PhoneCore.alwaysAllowLowCodec = 0;
                else if (config.gate("use_speexuwb", "").length() > 0) PhoneCore.alwaysAllowLowCodec = 0;
                else if (config.gate("use_gsm", "").length() > 0) PhoneCore.alwaysAllowLowCodec = 0;
                else if (config.gate("use_ilbc", "").length() > 0) PhoneCore.alwaysAllowLowCodec = 0;
            }

            // G.729 is read after the low codec check, so that check looks only at raw key text
            // and not at the parsed values.
            config.useG729 = config.egate("useg729", config.useG729);
            config.useG729 = config.egate("use_g729", config.useG729);

            config.playRing = config.egate("playring", config.playRing);
            config.playDisc = config.egate("playdisc", config.playDisc);

            // idleseconds is read through gateLong into a long.
            config.idleSeconds = config.gateLong("idleseconds", config.idleSeconds);

            // PCMU and PCMA follow the same two-spelling pattern, with the underscore key read
            // last.
            config.usePcmu = config.egate("usepcmu", config.usePcmu);
            config.usePcmu = config.egate("use_pcmu", config.usePcmu);

            config.usePcma = config.egate("usepcma", config.usePcma);
            config.usePcma = config.egate("use_pcma", config.usePcma);

            // the Video rows store true or false, a provisioned value may be a number
            config.useH264 = config.egate("use_h264", config.gb("use_h264", config.useH264 > 0) ? 1 : 0);
            // H.261, MPEG and Theora are read directly; H.264, H.263 and VP8 go through the
            // boolean-then-number pattern described above.
            config.useH261 = config.egate("use_h261", config.useH261);
            // Same pattern as H.264. Example: a stored "true" gives 1 from the inner call, and a
            // stored "3" replaces it with 3 from egate.
            config.useH263 = config.egate("use_h263", config.gb("use_h263", config.useH263 > 0) ? 1 : 0);
            config.useMpeg4 = config.egate("use_mpeg4", config.useMpeg4);
            config.useMpeg2 = config.egate("use_mpeg2", config.useMpeg2);
            config.useMpeg1 = config.egate("use_mpeg1", config.useMpeg1);
            config.useV8 = config.egate("use_v8", config.useV8);
            // use_v8 is read first and its result feeds use_vp8, so the "use_vp8" key decides
            // useV8.
            config.useV8 = config.egate("use_vp8", config.gb("use_vp8", config.useV8 > 0) ? 1 : 0);
            config.useTheora = config.egate("use_theora", config.useTheora);
            // H.264 levels above 1 are lowered to 1 when PhoneCore.getApiLevel reports less than
            // 11.
            if (config.useH264 > 1 && PhoneCore.getApiLevel() < 11) config.useH264 = 1;

            // maxJitterPackets and codecretry are read without range checks.
            config.maxJitterPackets = config.egate("maxjitterpackets", config.maxJitterPackets);
            config.codecRetry = config.gb("codecretry", config.codecRetry);

            // redialonfail is passed 2, which changes nothing. 0 caps allowRecall at 1, 1 raises
            // it to at least 3, other values leave it. The "allowrecall" key then receives the
            // adjusted value.
            int redial = config.egate("redialonfail", 2);
            if (redial == 0) {
                if (config.allowRecall > 1) config.allowRecall = 1;
            } else if (redial == 1) {
                if (config.allowRecall < 3) config.allowRecall = 3;
            }

            config.allowRecall = config.egate("allowrecall", config.allowRecall);

            // The jitter size accepts 0 to 6. Anything outside, for example 9 or -1, becomes 3.
            config.jitterSize = config.egate("jittersize", config.jitterSize);
            if (config.jitterSize < 0 || config.jitterSize > 6) config.jitterSize = 3;

            // RTP and signalling ports are copied without range checks; incrtpport is stored
            // beside them.
            config.rtpPort = config.egate("rtpport", config.rtpPort);
            config.incRtpPort = config.egate("incrtpport", config.incRtpPort);
            config.signalingPort = config.egate("signalingport", config.signalingPort);
            config.fawLocalIp = config.gate("fawlocalip", config.fawLocalIp).trim();
            config.localIp = config.gate("localip", config.localIp).trim();
            // The trimmed local IP is handed to setLocalIp right after it is read, so later code
            // in this method already sees it applied.
            config.setLocalIp(config.localIp);
            config.bindToLocalIp = config.egate("bindtolocalip", config.bindToLocalIp);
            // bindip is stored untrimmed, unlike localip above.
            config.bindIp = config.gate("bindip", config.bindIp);

            // handlesipalg is copied as read.
            config.handleSipAlg = config.egate("handlesipalg", config.handleSipAlg);

            config.disableWriteToDesktop = config.egate("disablewritetodesktop", config.disableWriteToDesktop);
            config.natOpenPackets = config.egate("natopenpackets", config.natOpenPackets);

            // The sendmedia values and the NAT open packet type are stored as read.
            config.sendMediaType = config.egate("sendmedia_type", config.sendMediaType);
            config.sendMediaLine = config.egate("sendmedia_line", config.sendMediaLine);
            config.sendMediaInTo = config.egate("sendmediain_to", config.sendMediaInTo);
            config.sendMediaOutTo = config.egate("sendmediaout_to", config.sendMediaOutTo);
            config.sendMediaFrom = config.egate("sendmedia_from", config.sendMediaFrom);
            config.sendMediaToIp = config.gate("sendmedia_to_ip", config.sendMediaToIp);
            config.natOpenPacketType = config.egate("natopenpackettype", config.natOpenPacketType);
            config.rejectCallTo = config.egate("rejectcallto", config.rejectCallTo);

            // Rinstance, instance id and route path flags are stored as read.
            config.setRinstance = config.egate("setrinstance", config.setRinstance);
            config.setInstanceId = config.egate("setinstanceid", config.setInstanceId);
            config.setRoutePath = config.egate("setroutepath", config.setRoutePath);

            config.ciscoTest = config.egate("ciscotest", config.ciscoTest);

            // Extra register accounts and old push accounts are read only when featureLevel is
            // above 30; otherwise the current strings stay.
            if (config.featureLevel > 30) {
                config.extraRegisterAccounts = config.gate("extraregisteraccounts", config.extraRegisterAccounts);
                config.oldFcmAccounts = config.gate("oldfcmaccounts", config.oldFcmAccounts);
            }

            // The realm is trimmed; registerinterval goes through gateLong.
            config.acceptSrvExpire = config.egate("acceptsrvexpire", config.acceptSrvExpire);
            config.realm = config.gate("realm", config.realm).trim();
            config.hideMyIdentity = config.gb("hidemyidentity", config.hideMyIdentity);
            // registerInterval is a long.
            config.registerInterval = config.gateLong("registerinterval", config.registerInterval);

            config.allowList = config.gate("allowlist", config.allowList);

            config.blfUserList = config.gate("blfuserlist", config.blfUserList);

            config.presenceUserList = config.gate("presenceuserlist", config.presenceUserList);

            config.exContactList = config.gate("excontactlist", config.exContactList);

            // authtype is stored as read.
            config.authType = config.egate("authtype", config.authType);

            config.newDialogForRefer = config.egate("newdialogforrefer", config.newDialogForRefer);
            config.useServerDomainForRefer = config.egate("useserverdomainforrefer", config.useServerDomainForRefer);

            config.allowRecordRouteComma = config.egate("allowrecordroutecomma", config.allowRecordRouteComma);

            // Line, disconnect, SDP and transfer values are copied without checks.
            config.maxLines = config.egate("maxlines", config.maxLines);
            config.discMode = config.egate("discmode", config.discMode);
            config.checkLastSdpConnect = config.egate("checklastsdpconnect", config.checkLastSdpConnect);
            config.transferType = config.egate("transfertype", config.transferType);
            config.allowReplace = config.egate("allowreplace", config.allowReplace);

            // finetunehistory is kept as a string.
            config.enableDirectCalls = config.egate("enabledirectcalls", config.enableDirectCalls);
            config.fineTuneHistory = config.gate("finetunehistory", config.fineTuneHistory);

            // askforwhitelist and scheduledwakeupstarted are static fields, shared across
            // instances.
            PhoneCore.askForWhitelist = config.egate("askforwhitelist", PhoneCore.askForWhitelist);
            PhoneCore.scheduledWakeupStarted = config.egate("scheduledwakeupstarted", PhoneCore.scheduledWakeupStarted);

            // The service class name, operation mode, service and wakeup flags are static and
            // process-wide.
            PhoneCore.serviceClassName = config.gate("serviceclassname", PhoneCore.serviceClassName);
            PhoneCore.operationMode = config.egate("operation_mode", PhoneCore.operationMode);
            PhoneCore.runService = config.egate("runservice", PhoneCore.runService);
            PhoneCore.scheduledWakeup = config.egate("scheduledwakeup", PhoneCore.scheduledWakeup);

            config.checkViaAddress = config.egate("checkviaaddress", config.checkViaAddress);

            // Audio buffer length and the audio stream level read here feed the syncVoiceRec rule
            // below.
            config.audioBufferLength = config.egate("audiobufferlength", config.audioBufferLength);
            config.enableAudioStreams = config.egate("enableaudiostreams", config.enableAudioStreams);
            config.hideUsernamePwdInput = config.gb("hideusernamepwdinput", config.hideUsernamePwdInput);
            config.transferDelay = config.egate("transferdelay", config.transferDelay);
            config.transfWithReplace = config.egate("transfwithreplace", config.transfWithReplace);
            config.inverseTransfer = config.egate("inversetransfer", config.inverseTransfer);
            config.disconIncomingRefer = config.egate("disconincomingrefer", config.disconIncomingRefer);
            config.subscribeForTransfer = config.egate("subscribefortransfer", config.subscribeForTransfer);

            // The WebRTC server address is stored untrimmed.
            PhoneCore.webRtcServerAddress = config.gate("webrtcserveraddress", PhoneCore.webRtcServerAddress);

            // Video codec name and size limits are read here for every device; the video detail
            // block in applyTunnelingAndVideo covers the rest.
            config.vCodec = config.gate("vcodec", config.vCodec);
            config.videoBandwidth = config.egate("video_bandwidth", config.videoBandwidth);
            config.videoWidth = config.egate("video_width", config.videoWidth);
            config.videoHeight = config.egate("video_height", config.videoHeight);
            config.androidSpeaker = config.egate("androidspeaker", config.androidSpeaker);
            config.videoMinWidth = config.egate("video_min_width", config.videoMinWidth);
            config.videoMinHeight = config.egate("video_min_height", config.videoMinHeight);
            config.videoMaxWidth = config.egate("video_max_width", config.videoMaxWidth);
            config.videoMaxHeight = config.egate("video_max_height", config.videoMaxHeight);
            // Hold and transfer values are copied as read.
            config.holdOnTransfer = config.egate("holdontransfer", config.holdOnTransfer);
            config.waitForTransferNotify = config.egate("waitfortransfernotify", config.waitForTransferNotify);
            // holdtype receives the holdtypeonhold result, so "holdtype" decides holdType.
            config.holdType = config.egate("holdtypeonhold", config.holdType);
            config.holdType = config.egate("holdtype", config.holdType);
            config.muteOnHold = config.egate("muteonhold", config.muteOnHold);
            config.defMute = config.egate("defmute", config.defMute);
            config.defSetMuted = config.egate("defsetmuted", config.defSetMuted);
            config.defSetHeld = config.egate("defsetholded", config.defSetHeld);
            // Redirect, UPnP, volume checks and communication device use are static settings.
            PhoneCore.allowCallRedirect = config.egate("allowcallredirect", PhoneCore.allowCallRedirect);
            PhoneCore.upnpNat = config.egate("upnpnat", PhoneCore.upnpNat);
            PhoneCore.checkVolumeLevel = config.egate("checkvolumelevel", PhoneCore.checkVolumeLevel);
            PhoneCore.useCommDevice = config.egate("usecommdevice", PhoneCore.useCommDevice);
            // The communication device choice seeds focusAudio: 0 gives 1, 1 gives 2, and other
            // values keep it. The "focusaudio" key read later receives this value.
            if (PhoneCore.useCommDevice == 0) config.focusAudio = 1;
            else if (PhoneCore.useCommDevice == 1) config.focusAudio = 2;
            PhoneCore.disableSameCall = config.egate("disablesamecall", PhoneCore.disableSameCall);
            config.forceReregister = config.egate("forcereregister", config.forceReregister);

            // IPv6 and local address search are flags read through gb.
            config.enableIpv6 = config.gb("enableipv6", config.enableIpv6);
            config.searchForLocalAddr = config.gb("searchforlocaladdress", config.searchForLocalAddr);

            // acceptholdchange, addcontacttoroute, httpcontentlength, voicerecording and
            // keeprecfiles are copied as read.
            config.acceptHoldChange = config.egate("acceptholdchange", config.acceptHoldChange);
            config.addContactToRoute = config.egate("addcontacttoroute", config.addContactToRoute);
            config.httpContentLength = config.egate("httpcontentlength", config.httpContentLength);
            config.voiceRecording = config.egate("voicerecording", config.voiceRecording);
            config.keepRecFiles = config.egate("keeprecfiles", config.keepRecFiles);
            // A non-empty androidvoicerecording key overrides voiceRecording with 1 or 0 from gb,
            // with false passed. An empty key leaves the value read just above.
            if (config.gate("androidvoicerecording", "").length() > 0) {
                if (config.gb("androidvoicerecording", false))
                    config.voiceRecording = 1;
                else
                    config.voiceRecording = 0;
            }
            // A non-empty voicerecupload value starts uploadRecordings right away, during load,
            // before the rest of the recording settings are read.
            String voiceRecUp = config.gate("voicerecupload", "").trim();
            if (voiceRecUp.length()>0) config.uploadRecordings(voiceRecUp);
            // Format, sync and maximum difference for recordings are copied as read.
            config.voiceRecFormat = config.egate("voicerecformat", config.voiceRecFormat);
            config.syncVoiceRec = config.egate("syncvoicerec", config.syncVoiceRec);
            config.maxVoiceRecDiff = config.egate("maxvoicerecdiff", config.maxVoiceRecDiff);

            // Synchronised recording needs an audio stream level of 3 or more. The check comes
            // after syncvoicerec is read, so the setting cannot bypass it.
            if (config.enableAudioStreams < 3) config.syncVoiceRec = 0;

            // Buffer, file name and upload interval are copied as read.
            config.voiceRecordingBuff = config.egate("voicerecordingbuff", config.voiceRecordingBuff);
            config.voiceRecFileName = config.egate("voicerecfilename", config.voiceRecFileName);
            config.voiceRecUploadSec = config.egate("voicerecordinguploadsec", config.voiceRecUploadSec);
            // ftpretry is read first and uploadretry last, so the "uploadretry" key decides
            // ftpRetry.
            config.ftpRetry = config.egate("ftpretry", config.ftpRetry);
            config.ftpRetry = config.egate("uploadretry", config.ftpRetry);
            config.httpUploadMode = config.egate("httpuploadmode", config.httpUploadMode);
            config.voiceRecFileNamePrefix = config.gate("voicerecfilenameprefix", config.voiceRecFileNamePrefix);
            config.voiceRecFtpAddr = config.gate("voicerecftp_addr", config.voiceRecFtpAddr).trim();
            config.voiceRecHttpAddr = config.gate("voicerechttp_addr", config.voiceRecHttpAddr).trim();
            config.httpRecStreaming = config.egate("httprecstreaming", config.httpRecStreaming);
            // The unregister wait is a long; the credential clearing and caller id values are
            // integers.
            config.waitForUnregister = config.gateLong("waitforunregister", config.waitForUnregister);
            config.clearCredOnUnreg = config.egate("clearcredentialsonunreg", config.clearCredOnUnreg);
            config.callerIdDisplay = config.egate("calleriddisplay", config.callerIdDisplay);
            // autounregister is a long stored statically.
            PhoneCore.autoUnregister = config.gateLong("autounregister", PhoneCore.autoUnregister);
            config.rejectAction = config.egate("rejectaction", config.rejectAction);
            // use_httpproxy is read after usehttpproxy, so it decides useHttpProxy.
            config.useHttpProxy = config.egate("usehttpproxy", config.useHttpProxy);
            config.useHttpProxy = config.egate("use_httpproxy", config.useHttpProxy);
            // HTTP mode and the contact address options are copied as read.
            config.httpMode = config.egate("httpmode", config.httpMode);
            config.favorContactAddr = config.egate("favorizecontactaddr", config.favorContactAddr);
            config.contactAddress = config.egate("contactaddress", config.contactAddress);
            config.contactAddressTransport = config.egate("contactaddresstransport", config.contactAddressTransport);
            config.contactAddressFailback = config.egate("contactaddressfailback", config.contactAddressFailback);
            config.unbindBeforeReregister = config.egate("unbindbeforereregister", config.unbindBeforeReregister);

            // The audio queue size is copied as read.
            config.maxAudioQueue = config.egate("audioqueuemaxsize", config.maxAudioQueue);

            // Thread choices for recording and the two playback paths, plus asynchronous opening,
            // are stored as read.
            config.audioRecThread = config.egate("audiorecthread", config.audioRecThread);
            config.audioPlayThread = config.egate("audioplaythread", config.audioPlayThread);
            config.audioPlayThread2 = config.egate("audioplaythread2", config.audioPlayThread2);
            config.asyncAudioOpen = config.egate("asyncaudioopen", config.asyncAudioOpen);

            // Transfer disconnect, vendor services, subscription state check and ACK handling are
            // copied as read.
            config.discOnTransfer = config.egate("discontransfer", config.discOnTransfer);
            config.allowVendorServices = config.egate("allowmizuservices", config.allowVendorServices);
            config.checkSubscriptionState = config.egate("checksubscriptionstate", config.checkSubscriptionState);
            config.ackForAuthRequest = config.egate("ackforauthrequest", config.ackForAuthRequest);

            // A timer below 1 becomes 10, so 0 or a negative value never reaches the timer logic.
            config.timer = config.gateLong("timer", config.timer);
            if (config.timer < 1L) config.timer = 10L;

            // timer2 accepts 1 to 1000; anything else becomes 10.
            config.timer2 = config.gateLong("timer2", config.timer2);
            // Values outside 1 to 1000, for example 0 or 5000, become 10 before the scale is
            // computed.
            if (config.timer2 < 1L || config.timer2 > 1000L) config.timer2 = 10L;
            // timerScale is set only when timer2 differs from 10. Example: timer2 5 gives 60000,
            // while 10 leaves timerScale as it was. The largest value, 1000, gives 12000000, which
            // fits in a long.
            if (config.timer2 != 10L) config.timerScale = config.timer2 * 12000L;

            // Recorder, routing API, player and speakerphone choices are stored as read.
            config.audioRecorder = config.egate("audiorecorder", config.audioRecorder);
            config.useRoutingApi = config.egate("useroutingapi", config.useRoutingApi);
            config.audioPlayer = config.egate("audioplayer", config.audioPlayer);
            config.speakerphonePlayer = config.egate("speakerphoneplayer", config.speakerphonePlayer);
            config.speakerphoneOutput = config.egate("speakerphoneoutput", config.speakerphoneOutput);
            config.volumeIn = config.egate("volumein", 50) / 50.0F;   // percent: 50 is the microphone (the speaker) as it comes
            // Same scale as volumein. 50 gives 1.0F, 100 gives 2.0F and 25 gives 0.5F; the
            // division is done in float, so odd values keep their fraction.
            config.volumeOut = config.egate("volumeout", 50) / 50.0F;

            // Alert, Wi-Fi, data saver, DND, airplane, speaker mode and Bluetooth values are
            // copied as read.
            config.incomingCallAlert = config.egate("incomingcallalert", config.incomingCallAlert);
            config.forceWifi = config.egate("forcewifi", config.forceWifi);
            config.honorDataSaver = config.egate("honordatasaver", config.honorDataSaver);
            config.honorDnd = config.egate("honordnd", config.honorDnd);
            config.dndExceptions = config.gate("dndexceptions", config.dndExceptions);
            config.honorAirplane = config.egate("honorairplan", config.honorAirplane);
            config.aSpeakerMode = config.egate("aspeakermode", config.aSpeakerMode);
            config.autoUseBluetooth = config.egate("autousebluetooth", config.autoUseBluetooth);
            config.acceptHeader = config.gate("acceptheader", config.acceptHeader);
            config.allowEventsHeader = config.gate("alloweventsheader", config.allowEventsHeader);

            // charset_sip receives the charset result, so it decides PhoneCore.charset.
            // charset_bytes and charset_media are read separately.
            PhoneCore.charset = config.gate("charset", PhoneCore.charset);
            PhoneCore.charset = config.gate("charset_sip", PhoneCore.charset);
            PhoneCore.charsetBytes = config.gate("charset_bytes", PhoneCore.charsetBytes);
            PhoneCore.charsetMedia = config.gate("charset_media", PhoneCore.charsetMedia);
            // An empty charset skips validation. An unsupported name is replaced: UTF-8 becomes
            // ISO-8859-1 and any other name becomes UTF-8. If the replacement is also unsupported
            // the charset becomes empty. Example: "foo" becomes "UTF-8".
            if (PhoneCore.charset.length() > 0) {
                try {
                    // Validate charset
                    if (!Charset.isSupported(PhoneCore.charset)) {
                        // Charset.isSupported throws for a syntactically illegal name, such as one
                        // containing a space. That lands in the catch, which logs a warning and
                        // keeps the original string.
                        if (PhoneCore.charset.equalsIgnoreCase("UTF-8")) PhoneCore.charset = "ISO-8859-1";
                        else PhoneCore.charset = "UTF-8";
                        // An empty result means the charset was cleared; nothing here picks
                        // another.
                        if (!Charset.isSupported(PhoneCore.charset)) PhoneCore.charset = "";
                    }
                } catch (Throwable e) {
                    // The warning is logged at level 5 and the charset keeps the rejected name.
                    config.logWarn(5, "phone.charset_sip not supported", e);
                }
            }

            // The byte charset gets the same replacement rules as the SIP charset. charsetMedia is
            // not validated here.
            if (PhoneCore.charsetBytes.length() > 0) {
                try {
                    // Validate charset
                    if (!Charset.isSupported(PhoneCore.charsetBytes)) {
                        // Mirrors the SIP charset rule: UTF-8 becomes ISO-8859-1 and any other
                        // unsupported name becomes UTF-8.
                        if (PhoneCore.charsetBytes.equalsIgnoreCase("UTF-8")) PhoneCore.charsetBytes = "ISO-8859-1";
                        else PhoneCore.charsetBytes = "UTF-8";
                        if (!Charset.isSupported(PhoneCore.charsetBytes)) PhoneCore.charsetBytes = "";
                    }
                } catch (Throwable e) {
                    // As above, an illegal name is logged and kept.
                    config.logWarn(5, "phone.charset_bytes not supported", e);
                }
            }

            // focusaudio receives the value derived from usecommdevice above, so the explicit key
            // can still override that derivation.
            config.focusAudio = config.egate("focusaudio", config.focusAudio);
            config.speakerMode = config.egate("speakermode", config.speakerMode);

            // RTCP, PRACK and registration events are flags read through gb.
            config.rtcp = config.gb("rtcp", config.rtcp);
            config.prack = config.gb("prack", config.prack);
            config.sendRegEvent = config.gb("sendregistrationevent", config.sendRegEvent);

            // alternatelocalports is kept as a string.
            PhoneCore.alternateLocalPorts = config.gate("alternatelocalports", PhoneCore.alternateLocalPorts);

            // Connect and GUI flags, the socket local address mode, UDP connect, OPTIONS answer
            // and voicemail values are read here.
            config.hasConnect = config.gb("hasconnect", config.hasConnect);
            PhoneCore.hasGui = config.gb("hasgui", PhoneCore.hasGui);
            config.localAddrFromSock = config.egate("localaddrfromsock", config.localAddrFromSock);
            config.udpConnect = config.egate("udpconnect", config.udpConnect);
            config.optionsAnswer = config.egate("optionsanswer", config.optionsAnswer);
            config.voiceMail = config.egate("voicemail", config.voiceMail);
            config.voiceMailFailed = config.egate("voicemailfailed", config.voiceMailFailed);
            // Only the values 741 and 914 have an effect, each calling a different sipStack
            // method. Any other value, including the 0 passed, does nothing.
            int adbCode = config.egate("adbtlc", 0);
            if (adbCode == 741)
                sipStack.setBChange();
            else if (adbCode == 914)
                sipStack.setAChange();
            // Voicemail is cleared when featureLevel is below 30, after the voicemail key has been
            // read, so the setting cannot keep it on.
            if (config.featureLevel < 30) config.voiceMail = 0;
            PhoneCore.voiceMailNum = config.gate("voicemailnum", PhoneCore.voiceMailNum);
            // mustConnect is read again here and can override the value set by the "register"
            // literals earlier in this method.
            config.mustConnect = config.gb("mustconnect", config.mustConnect);
            config.preferUserSettings = config.gb("preferusersettings", config.preferUserSettings);
            config.hasHold = config.gb("hashold", config.hasHold);

            config.hasMute = config.gb("hasmute", config.hasMute);
            // The SRV and A record checks are read. Failover uses two keys, and the second
            // receives the first result.
            config.checkSrvRecords = config.egate("checksrvrecords", config.checkSrvRecords);
            config.checkMultiARecords = config.egate("checkmultiarecords", config.checkMultiARecords);
            // srvcanfailower is read after dnscanfailower and decides failOver.
            config.failOver = config.egate("dnscanfailower", config.failOver);
            config.failOver = config.egate("srvcanfailower", config.failOver);
            config.srvAllWeight = config.egate("srvallweight", config.srvAllWeight);
            config.hasRedial = config.gb("hasredial", config.hasRedial);
            config.useAudioDevicePlayback = config.gb("useaudiodeviceplayback", config.useAudioDevicePlayback);
            config.useAudioDeviceRecord = config.gb("useaudiodevicerecord", config.useAudioDeviceRecord);
            config.hasConference = config.gb("hasconference", config.hasConference);
            config.hasAudio = config.gb("hasaudio", config.hasAudio);

            // logtoconsole is stored statically.
            PhoneCore.logToConsole = config.egate("logtoconsole", PhoneCore.logToConsole);

            config.changeAudioDevImmediate = config.gb("changeaudiodevimmediate", config.changeAudioDevImmediate);
            config.forceGc = config.egate("forcegc", config.forceGc);
            config.invRecordRoute = config.gb("invrecordroute", config.invRecordRoute);
            config.changeSpToRing = config.egate("changesptoring", config.changeSpToRing);
            // sendsessionprogress is static; the disconnect codes and localhost query flag are
            // instance fields.
            PhoneCore.sendSessionProgress = config.egate("sendsessionprogress", PhoneCore.sendSessionProgress);
            config.discCode = config.egate("disccode", config.discCode);
            config.disableLocalhostQuery = config.egate("disablelocalhostquery", config.disableLocalhostQuery);
            config.userRejectDiscCode = config.egate("userrejectdisccode", config.userRejectDiscCode);
            // The SIP keep-alive interval is read first; a false sipkeepalive result from gb (true
            // passed) then sets it to 0.
            config.keepAliveIval = config.gateLong("keepaliveival", config.keepAliveIval);
            // This follows the interval read, so disabling keep-alive wins over any stored
            // interval.
            if (!config.gb("sipkeepalive", true)) config.keepAliveIval = 0L;
            // The RTP keep-alive interval and type are independent of the SIP keep-alive switch.
            config.rtpKeepAliveIval = config.gateLong("rtpkeepaliveival", config.rtpKeepAliveIval);
            config.keepAliveType = config.egate("keepalivetype", config.keepAliveType);

            // presenceexpire receives the presenceexpiresec result and decides presenceExpireSec.
            config.presenceExpireSec = config.gateLong("presenceexpiresec", config.presenceExpireSec);
            config.presenceExpireSec = config.gateLong("presenceexpire", config.presenceExpireSec);

            // ringtimeot and ringtimeout are read in that order, so ringtimeout decides
            // ringTimeout.
            config.ringTimeout = config.gateLong("ringtimeot", config.ringTimeout);
            config.ringTimeout = config.gateLong("ringtimeout", config.ringTimeout);
            config.callTimeout = config.gateLong("calltimeout", config.callTimeout);
            // A call timeout below 1 sets the effective timeout to the fixed 64800000; otherwise
            // the configured value is used as is.
            if (config.callTimeout < 1L) config.callTimeoutEff = 64800000L;
            else config.callTimeoutEff = config.callTimeout;
            // Three gb keys chain into hasIncomingCall, each receiving the previous result, so
            // hasincomingcallpopup decides it unless the integer key below overrides.
            config.hasIncomingCall = config.gb("hasincomigcall", config.hasIncomingCall);
            config.hasIncomingCall = config.gb("hasincomingcall", config.hasIncomingCall);
            config.hasIncomingCall = config.gb("hasincomingcallpopup", config.hasIncomingCall);
            // incomingcallpopup is passed -1. A positive value forces the popup on, 0 forces it
            // off, and a negative value leaves the result of the gb chain.
            int ic = config.egate("incomingcallpopup", -1);
            if (ic > 0) config.hasIncomingCall = true;
            else if (ic == 0) config.hasIncomingCall = false;
            config.hasLogo = config.gb("haslogo", config.hasLogo);
            config.stereoMode = config.gb("stereomode", config.stereoMode);
            config.startRecordingFirst = config.gb("startrecordingfirst", config.startRecordingFirst);
            config.enableAecOnMac = config.gb("enableaeconmac", config.enableAecOnMac);
            config.opusOnMac32Bit = config.gb("opusonmac32bit", config.opusOnMac32Bit);
            config.sendRtpOnMuted = config.gb("sendrtponmuted", config.sendRtpOnMuted);
            config.checkHeadset = config.gb("checkheadset", config.checkHeadset);

            // fcmsent is static.
            PhoneCore.fcmSent = config.egate("fcmsent", PhoneCore.fcmSent);

            config.sendRtpOnFailed = config.egate("sendrtponfailed", config.sendRtpOnFailed);

            config.gate("messagedlg", "");

            // The MAC, SIP line and ringtone values, and the DTMF, beep, ring, geolocation and IP
            // options, are copied as read.
            config.sendMac = config.gb("sendmac", config.sendMac);
            config.sendSipLine = config.gate("sendsipline", config.sendSipLine);
            config.ringtone = config.gate("ringtone", config.ringtone);
            config.playDtmfSound = config.egate("playdtmfsound", config.playDtmfSound);
            config.beepOnConnect = config.egate("beeponconnect", config.beepOnConnect);
            config.beepOnIncoming = config.egate("beeponincoming", config.beepOnIncoming);
            config.ringInCall = config.egate("ringincall", config.ringInCall);
            // geolocation and the public IP options are copied as read.
            config.geolocation = config.egate("geolocation", config.geolocation);
            config.altExternPublicIp = config.egate("altexternpublicip", config.altExternPublicIp);
            config.extCheckLocalIp = config.egate("extchecklocalip", config.extCheckLocalIp);
            config.beepType = config.egate("beeptype", config.beepType);
            // The VAD statistics interval is a long.
            config.vadStatIval = config.gateLong("vadstat_ival", config.vadStatIval);
            config.enableNoMicWarning = config.egate("enablenomicvoicewarning", config.enableNoMicWarning);
            // vadStat is read before the latency rule and the VAD rules below.
            config.vadStat = config.egate("vadstat", config.vadStat);
            // A vadStat of 1 becomes 2 when latency is above 1500.
            if (config.vadStat == 1 && config.getLatency() > 1500) config.vadStat = 2;
            // With vadStat above 1, a vad below 4 becomes 4 unless it is exactly 1. Example: vad 0
            // with vadStat 2 gives 4, while vad 1 is kept. alwaysvad and vad can still override
            // it.
            if (config.vadStat > 1 && config.vad < 4 && config.vad != 1) config.vad = 4;
            // alwaysvad and then vad are read, each receiving the previous result, so the "vad"
            // key decides.
            config.vad = config.egate("alwaysvad", config.vad);
            config.vad = config.egate("vad", config.vad);
            config.proximitySensor = config.egate("proximitysensor", config.proximitySensor);
            config.plc = config.gb("plc", config.plc);
            // aec is read here; applyCodecAndAec reads it again and resolves the final value.
            config.aec = config.egate("aec", config.aec);

            // aec2 is passed 1. 0 or less clears aecFast. 2 sets aecFast to 2, and 3 or more also
            // sets aecVolume to 2. Exactly 1 sets aecFast to 2 only when aec is above 2; otherwise
            // aecFast is unchanged.
            int aec2 = config.egate("aec2", 1);
            if (aec2 <= 0) config.aecFast = 0;
            else if (aec2 > 1) {
                config.aecFast = 2;
                if (aec2 > 2) config.aecVolume = 2;
            } else if (config.aec > 2) config.aecFast = 2;

            // aec_fast and aec_volume are read after the aec2 rules and can override them.
            config.aecFast = config.egate("aec_fast", config.aecFast);
            config.aecVolume = config.egate("aec_volume", config.aecVolume);

            // A fast AEC value of exactly 1 is cleared when aec itself is off; 2 is kept.
            if (config.aec <= 0 && config.aecFast == 1) config.aecFast = 0;

            // denoise is read here and again further down; applyCodecAndAec later reinterprets the
            // same key.
            config.denoise = config.egate("denoise", config.denoise);
            config.silenceSuppress = config.egate("silencesupress", config.silenceSuppress);
            // -1 asks for an automatic choice. It becomes 1 only when latency is above 1000,
            // packet loss is 0 or less and silenceSuppressForce is not 0. That force value is the
            // one held before its key is read on the next lines.
            if (config.silenceSuppress == -1) {
                config.silenceSuppress = 0;
                if (config.getLatency() > 1000 && config.getPacketLoss() <= 0 && config.silenceSuppressForce != 0) {
                    sipStack.log(5, "EVENT, auto enable silence supress on slow network");
                    config.silenceSuppress = 1;
                }
            }
            // The force value read now overrides the automatic choice: 0 turns suppression off and
            // 1 turns it on; other values keep it.
            config.silenceSuppressForce = config.egate("silencesupressforce", config.silenceSuppressForce);
            if (config.silenceSuppressForce == 0) config.silenceSuppress = 0;
            else if (config.silenceSuppressForce == 1) config.silenceSuppress = 1;
            if (config.honorDataSaver > 0 && config.isDataSaverOn()) config.silenceSuppress = 1;   // honordatasaver: no silence is sent
            // A transmit mode below 3 is raised to 3 when latency is above 2000.
            if (PhoneCore.txMode < 3 && config.getLatency() > 2000) PhoneCore.txMode = 3;
            config.agc = config.egate("agc", config.agc);
            config.denoise = config.egate("denoise", config.denoise);

            // The fast variant receives the final silenceSuppress, after the force and data-saver
            // rules.
            config.silenceSuppressFast = config.egate("silencesupress_fast", config.silenceSuppress);

            config.agc = config.egate("agc", config.agc);

            config.agcFast = config.egate("agc_fast", config.agcFast);

            // Frame counts and ptime are copied as read.
            config.codecFrameCount = config.egate("codecframecount", config.codecFrameCount);
            config.useLastRecvFrameCount = config.egate("uselastrecvframecount", config.useLastRecvFrameCount);
            config.packetTimeMs = config.egate("ptime", config.packetTimeMs);

            // Frame count increments for normal and HTTP transport are copied as read.
            config.incCodecFrameCount = config.egate("inccodecframecount", config.incCodecFrameCount);
            config.incCodecFrameCountHttp = config.egate("inccodecframecounthttp", config.incCodecFrameCountHttp);

            // autoserverselect and hasvolume are read.
            config.autoServerSelect = config.gb("autoserverselect", config.autoServerSelect);
            config.hasVolume = config.egate("hasvolume", config.hasVolume);
            // Both keys are passed -2. A textmessaging value of -1 or more wins outright.
            // Otherwise haschat 0 to 4 maps to 0, 3, 5, 6 and -1, and any other haschat leaves
            // textMessaging as it was. Example: textmessaging absent and haschat 2 gives 5.
            int hchat = config.egate("haschat", -2);
            int txtmsg = config.egate("textmessaging", -2);
            if (txtmsg >= -1) {
                PhoneCore.textMessaging = txtmsg;
            } else if (hchat >= 0) {
                switch (hchat) {
                    case 0: PhoneCore.textMessaging = 0; break;
                    case 1: PhoneCore.textMessaging = 3; break;
                    case 2: PhoneCore.textMessaging = 5; break;
                    case 3: PhoneCore.textMessaging = 6; break;
                    case 4: PhoneCore.textMessaging = -1; break;
                    default: break;
                }
            }
            // hascall and volumeicons are copied as read.
            config.hasCall = config.egate("hascall", config.hasCall);
            config.volumeIcons = config.egate("volumeicons", config.volumeIcons);
            // The password encryption flag and the encryption method and series are read together.
            config.pwdEncrypted = config.egate("pwdencrypted", config.pwdEncrypted);
            PhoneCore.encryptionMethod = config.egate("encryptionmethod", PhoneCore.encryptionMethod);
            PhoneCore.encryptionSeries = config.egate("encryptionseries", PhoneCore.encryptionSeries);
            // Encryption settings are applied during load when the series is above 1.
            if (PhoneCore.encryptionSeries > 1) config.applyEncryption();

            // AEC buffer count, statistics, JS mode, wake-lock and AEC filter length are read
            // here. stats uses two keys and jsscripstats decides.
            config.aecRecBuffCount = config.egate("aecrecbuffcount", config.aecRecBuffCount);
            config.stats = config.egate("stats", config.stats);
            config.stats = config.egate("jsscripstats", config.stats);
            config.rtpStat = config.egate("rtpstat", config.rtpStat);
            config.webphoneToJsMode = config.egate("webphonetojsmode", config.webphoneToJsMode);
            // keepdeviceawakeincall is read into keepDeviceAwake.
            config.keepDeviceAwake = config.egate("keepdeviceawakeincall", config.keepDeviceAwake);
            config.httpSessionTimeout = config.gateLong("httpsessiontimeout", config.httpSessionTimeout);
            config.aecFilterLength = config.egate("aecfilterlength", config.aecFilterLength);

            // The SDP check and unlock flag are read.
            config.checkIfSdpReceived = config.egate("checkifsdpreceived", config.checkIfSdpReceived);
            config.unlockPhone = config.gb("unlockphone", config.unlockPhone);

            config.multiLineGui = config.gb("multilinegui", config.multiLineGui);
            config.handleAppletStop = config.gb("handleappletstop", config.handleAppletStop);

            // The CPU partial lock flags are read through gb.
            config.cpuAlwaysPartialLock = config.gb("cpualwayspartiallock", config.cpuAlwaysPartialLock);
            config.cpuPartialLock = config.gb("cpupartiallock", config.cpuPartialLock);

            // Auto mute, auto accept and auto ignore are read. autoAccept and autoIgnore can be
            // overwritten by autoanswer_forward below.
            config.autoMute = config.egate("automute", config.autoMute);
            config.autoAccept = config.gb("autoaccept", config.autoAccept);
            // The header name is lowercased with the default locale, so later comparisons against
            // it must also use lowercase.
            config.autoAcceptSipHeader = config.gate("autoacceptsipheader", config.autoAcceptSipHeader).toLowerCase();
            config.autoIgnore = config.egate("autoignore", config.autoIgnore);

            // The native call check and integration level are read here.
            config.checkNativeCall = config.egate("checknativecall", config.checkNativeCall);
            PhoneCore.nativeCallIntegration = config.egate("nativecallintegration", PhoneCore.nativeCallIntegration);

            config.hideAutoCalls = config.egate("hideautocalls", config.hideAutoCalls);
            config.useNativeAudio = config.egate("usenativeaudio", config.useNativeAudio);
            PhoneCore.checkVolumeSettings = config.egate("checkvolumesettings", PhoneCore.checkVolumeSettings);

            PhoneCore.separateChatDiag = config.egate("separatechatdiag", PhoneCore.separateChatDiag);

            // rejectOnPhoneBusy is compared with 2 below, when deciding whether the busy
            // forwarding target is kept.
            config.rejectOnPhoneBusy = config.egate("rejectonphonebusy", config.rejectOnPhoneBusy);

            // 3 marks an absent key. The "rejectonvoipbusy" key is consulted only when its stored
            // text is non-empty.
            int rejectOnBusy2 = 3;
            if (config.gate("rejectonvoipbusy", "").length() > 0) {
                // A stored 3 is resolved by latency: below 770 it becomes 0, otherwise 1. Then 0
                // sets rejectOnBusy and any other value clears it.
                rejectOnBusy2 = config.egate("rejectonvoipbusy", 3);
                if (rejectOnBusy2 == 3)
                {
                    if (config.getLatency() < 770) rejectOnBusy2 = 0;
                    else rejectOnBusy2 = 1;
                }
                // Only 0 means reject on busy. A value of 2 keeps rejectOnBusy false but keeps the
                // busy forward target when the target is checked below.
                if (rejectOnBusy2 == 0) config.rejectOnBusy = true;
                else config.rejectOnBusy = false;

            }

            // The forward targets are trimmed. The no-answer timeout is an integer.
            config.callForwardOnBusy = config.gate("callforwardonbusy", config.callForwardOnBusy).trim();
            config.callForwardAlways = config.gate("callforwardalways", config.callForwardAlways).trim();
            config.callForwardOnNoAnswer = config.gate("callforwardonnoanswer", config.callForwardOnNoAnswer).trim();
            config.callForwardOnNoAnswerTimeout = config.egate("callforwardonnoanswertimeout", config.callForwardOnNoAnswerTimeout);

            // rejectonbusy is read after the VoIP busy rule and receives its result, so an
            // explicit key still wins.
            config.allowTransferNotConnected = config.gb("allowtransfernotconnectedcalls", config.allowTransferNotConnected);
            config.rejectOnBusy = config.gb("rejectonbusy", config.rejectOnBusy);

            // maxsimcalls and autohold are copied as read.
            config.maxSimCalls = config.egate("maxsimcalls", config.maxSimCalls);
            config.autoHold = config.egate("autohold", config.autoHold);

            // detectdtmf is copied as read.
            config.detectDtmf = config.egate("detectdtmf", config.detectDtmf);

            // autoanswer_forward defaults to -1, which changes nothing. 0 and 1 clear forwarding
            // and set auto accept off or on. 2 (Forward) turns the first non-empty of the always,
            // busy, backup and no-answer targets into forward-always. 5 (Transfer) moves
            // forward-always, or else busy, into the backup target. 4 (Reject) and 3 (Ignore) set
            // autoIgnore 1 or 2 and keep the no-answer target. Values above 5 are ignored.
            int filterval = config.egate("autoanswer_forward", -1);
            // A negative result skips every forward rewrite, so the targets read above are kept.
            if (filterval >= 0) {
                if (filterval == 0) {
                    config.callForwardAlways = "";
                    config.callForwardBackup = "";
                    config.callForwardOnNoAnswer = "";
                    config.autoIgnore = 0;
                    config.autoAccept = false;
                } else if (filterval == 1) {
                    config.callForwardAlways = "";
                    config.callForwardBackup = "";
                    config.callForwardOnNoAnswer = "";
                    config.autoIgnore = 0;
                    config.autoAccept = true;
                } else if (filterval == 2) {
                    // Example: always "", busy "100", backup "200" gives always "100" and backup
                    // "". The no-answer target stays as read.
                    if (config.callForwardAlways.length() <= 0)
                        config.callForwardAlways = config.callForwardOnBusy;
                    if (config.callForwardAlways.length() <= 0)
                        config.callForwardAlways = config.callForwardBackup;
                    if (config.callForwardAlways.length() <= 0)
                        config.callForwardAlways = config.callForwardOnNoAnswer;
                    config.callForwardBackup = "";
                    config.autoIgnore = 0;
                    config.autoAccept = false;
                } else if (filterval == 5) {
                    // Example: backup "", always "300" gives backup "300" and always "". If both
                    // are empty the busy target is copied instead.
                    if (config.callForwardBackup.length() <= 0)
                        config.callForwardBackup = config.callForwardAlways;
                    if (config.callForwardBackup.length() <= 0)
                        config.callForwardBackup = config.callForwardOnBusy;
                    config.callForwardAlways = "";
                    config.autoIgnore = 0;
                    config.autoAccept = false;
                } else if (filterval == 4) {
                    config.callForwardAlways = "";
                    config.callForwardBackup = "";
                    config.autoIgnore = 1;
                    config.autoAccept = false;
                } else if (filterval == 3) {
                    config.callForwardAlways = "";
                    config.callForwardBackup = "";
                    config.autoIgnore = 2;
                    config.autoAccept = false;
                }
            }

            // The busy target is cleared unless rejectOnPhoneBusy or the VoIP busy value equals 2.
            // This runs after autoanswer_forward 2 may have copied busy into forward-always, so
            // that copy survives.
            if (config.rejectOnPhoneBusy != 2 && rejectOnBusy2 != 2) config.callForwardOnBusy = "";

            // The change counter is read and, while positive, decremented and written back through
            // putSettingInt. A stored 3 is consumed over three loads: 2, 1, then 0.
            PhoneCore.xDidChangeCount = config.egate("xdidchange", PhoneCore.xDidChangeCount);
            if (PhoneCore.xDidChangeCount > 0) {
                PhoneCore.xDidChangeCount--;
                config.putSettingInt("xdidchange", PhoneCore.xDidChangeCount);
            }

            config.recAudioBuffers = config.egate("recaudiobuffers", config.recAudioBuffers);
            config.recAudioMode = config.egate("recaudiomode", config.recAudioMode);

            // polling is read under two keys and jsscriptpoll decides; pollingActive starts equal
            // to it.
            config.polling = config.egate("polling", config.polling);
            config.polling = config.egate("jsscriptpoll", config.polling);
            config.pollingActive = config.polling;

            // Four keys feed jsScriptEvents in turn, each receiving the previous result, so
            // javascriptevents decides.
            config.jsScriptEvents = config.egate("events", config.jsScriptEvents);
            config.jsScriptEvents = config.egate("jsscriptevents", config.jsScriptEvents);
            config.jsScriptEvents = config.egate("jsscriptevent", config.jsScriptEvents);
            config.jsScriptEvents = config.egate("javascriptevents", config.jsScriptEvents);

            // The final codec flag, DTMF mode and DTMF wait are copied as read.
            config.setFinalCodec = config.egate("setfinalcodec", config.setFinalCodec);
            config.dtmfMode = config.egate("dtmfmode", config.dtmfMode);
            config.dtmfWait = config.egate("dtmfwait", config.dtmfWait);

            // callReceiver is read, and backgroundcalls then adjusts it.
            config.callReceiver = config.egate("callreceiver", config.callReceiver);
            // backgroundcalls is passed -2. -1 sets callReceiver to -1, 0 turns any non-zero value
            // into 1, 1 sets 2, and other values leave it.
            int bc = config.egate("backgroundcalls", -2);
            switch (bc) {
                case -1: config.callReceiver = -1; break;
                case 0:
                    if (config.callReceiver != 0) config.callReceiver = 1;
                    break;
                case 1: config.callReceiver = 2; break;
                default: break;
            }

            // The same key is stored twice, as text in sendEarlyDtmf and as a number in
            // sendEarlyDtmfMode.
            config.sendEarlyDtmf = config.gate("sendearlydtmf", config.sendEarlyDtmf);
            config.sendEarlyDtmfMode = config.egate("sendearlydtmf", config.sendEarlyDtmfMode);
            config.pcmaEncMode = config.egate("pcmaencmode", config.pcmaEncMode);
            // mediaTimeout is a long; it decides how the notify value is read.
            config.mediaTimeout = config.gateLong("mediatimeout", config.mediaTimeout);
            // With no media timeout (below 1), the notify value comes from egate with 0 passed;
            // otherwise it comes from gateLong with the current value passed.
            if (config.mediaTimeout < 1L)
                config.mediaTimeoutNotify = config.egate("mediatimeoutnotify", 0);
            else
                config.mediaTimeoutNotify = config.gateLong("mediatimeoutnotify", config.mediaTimeoutNotify);

            // The SIP message size limit is copied without checks.
            config.maxSipMessageSize = config.egate("maxsipmessagesize", config.maxSipMessageSize);

            // normalizenumber is static.
            PhoneCore.normalizeNumber = config.egate("normalizenumber", PhoneCore.normalizeNumber);

            // Audio line, ring and stream handling flags are copied as read.
            config.canCloseAudioLine = config.egate("cancloseaudioline", config.canCloseAudioLine);

            config.noStopRing = config.egate("nostopring", config.noStopRing);
            config.stopRingBeforePlay = config.egate("stopringbeforeplay", config.stopRingBeforePlay);
            config.singleAudioStream = config.egate("singleaudiostream", config.singleAudioStream);
            config.forceSingleAudioStream = config.egate("forcesingleautiostream", config.forceSingleAudioStream);
            config.strictAudioCheck = config.egate("strictaudiocheck", config.strictAudioCheck);

            // jsasyncsend and separateaudioplayerforep are copied as read.
            config.jsAsyncSend = config.egate("jsasyncsend", config.jsAsyncSend);
            config.separateAudioPlayerForEp = config.egate("separateaudioplayerforep", config.separateAudioPlayerForEp);

            // DNS lookup, result saving and close wait are copied as read.
            config.dnsLookup = config.egate("dnslookup", config.dnsLookup);
            config.saveDnsResults = config.egate("savednsresults", config.saveDnsResults);
            config.waitForClose = config.egate("waitforclose", config.waitForClose);

            // tlspolicy is an integer; tlscontext is a string.
            config.tlsPolicy = config.egate("tlspolicy", config.tlsPolicy);
            config.tlsContext = config.gate("tlscontext", config.tlsContext);

            // sipdomain is stored untrimmed.
            config.sipDomain = config.gate("sipdomain", config.sipDomain);

            // ssidval is static.
            PhoneCore.ssidVal = config.gate("ssidval", PhoneCore.ssidVal);

            config.changeSpToRing = config.egate("changesptoring", config.changeSpToRing);

            // increasepriority is read through gb.
            config.increasePriority = config.gb("increasepriority", config.increasePriority);

            // The same key is read as a number into offlineChatMode and as trimmed text into
            // offlineChatText.
            PhoneCore.offlineChatMode = config.egate("offlinechat", PhoneCore.offlineChatMode);
            PhoneCore.offlineChatText = config.gate("offlinechat", PhoneCore.offlineChatText).trim();

            // base64chat is static.
            PhoneCore.base64Chat = config.egate("base64chat", PhoneCore.base64Chat);

            // The literal strings "true" and "false" are handled before the numeric reading.
            // Either one returns from the method at once, so the "earlymedia" key is not read in
            // those two cases.
            String earlyMediaStr = config.gate("sendearlymedia", "");

            // "true" maps to 5 and "false" to 2. The return leaves loadSettings immediately; it is
            // inside the try and skips only the reads that follow.
            if (earlyMediaStr.equals("true")) {
                config.earlyMedia = 5;
                return;
            } else if (earlyMediaStr.equals("false")) {
                config.earlyMedia = 2;
                return;
            }

            // Numeric values: -1 (passed when nothing numeric is stored) or less leaves earlyMedia
            // as it was. 0 is kept as 0, and positive values are shifted.
            int earlyMediaVal = config.egate("sendearlymedia", -1);
            if (earlyMediaVal >= 0) {
                // positive values are shifted by 3
                if (earlyMediaVal > 0) earlyMediaVal = earlyMediaVal + 3;
                // Example: 1 becomes 4 and 2 becomes 5, so a stored 2 ends equal to the "true"
                // literal.
                config.earlyMedia = earlyMediaVal;
            }
            // The "earlymedia" key receives the result above and can override it.
            config.earlyMedia = config.egate("earlymedia", config.earlyMedia);
        } catch (Throwable e) {
            // initStatus 3 records that this block stopped early; every setting after the failing
            // line keeps its previous value.
            config.initStatus = 3;
            config.log(3, "init 0", e);
        }
    }

    /**
     * Applies the autocall, server address, autoprovisioning, upper-server and username settings.
     */
    final void applyServerAddress()
    {
        // step only marks progress for the error log below; it becomes 2 just before the
        // null-stack return.
        int step = 1;
        try {

            // Without a SIP stack the method logs and returns, so no server, proxy or user setting
            // is applied.
            if (sipStack == null) {
                step = 2;
                config.log(1, "ERROR, wp is null on init", false);
                return;
            }

        } catch (Throwable e) {config.log(3, "init 43434 (" + PhoneCore.intName(step) + ")", e);}

        // The autocall decision has its own try block; a failure keeps autoCallPending from
        // loadSettings.
        try {

            // The key is "call" when that setting has a non-empty string and "autocall" otherwise.
            // The second argument depends on callEnabledLevel: above 1 passes true, exactly 1
            // passes false, and 0 or less passes the autoCallPending set in loadSettings.
            boolean autocall = sipStack.autoCallPending;
            if (config.callEnabledLevel > 0)
                if (config.callEnabledLevel > 1)
                    autocall = config.gb(config.getStringValue("call", "").length() > 0 ? "call" : "autocall", true);
                else
                    autocall = config.gb(config.getStringValue("call", "").length() > 0 ? "call" : "autocall", false);
            else
                autocall = config.gb(config.getStringValue("call", "").length() > 0 ? "call" : "autocall", sipStack.autoCallPending);
            // The result is stored back for whatever starts the automatic call.
            sipStack.autoCallPending = autocall;

        } catch (Throwable e) {}

        // Server and provisioning decisions share one try block with an empty catch. A throw
        // leaves sipStack.serverAddress, the user names and all later fields of this method as
        // they were.
        try {
            // Upper server values are lowercased and trimmed, so the knownHosts checks below
            // compare lowercase text.
            config.upperServer = config.getStringValue("upperserver", config.upperServer).toLowerCase().trim();
            PhoneCore.upperServerDomain = config.getStringValue("upperserverdomain", PhoneCore.upperServerDomain).toLowerCase().trim();
            PhoneCore.upperProxy = config.getStringValue("upperproxy", PhoneCore.upperProxy).toLowerCase().trim();

            // The logged values are the raw upper server settings, before any fallback or
            // provisioning changes them.
            config.log(5, "EVENT, upper server set0 to " + config.upperServer+" / "+PhoneCore.upperServerDomain+" / "+PhoneCore.upperProxy, false);

            // The upper server is appended as ",host," only when knownHosts is non-empty, already
            // contains "uppersrv" and does not contain the host as a substring. Example:
            // "a,uppersrv" with "x.org" gives "a,uppersrv,x.org,".
            if (config.upperServer.length() > 0 && PhoneCore.knownHosts.length() > 0 && PhoneCore.knownHosts.indexOf(config.upperServer) < 0 && PhoneCore.knownHosts.indexOf("uppersrv") >= 0)
                PhoneCore.knownHosts += "," + config.upperServer.toLowerCase() + ",";
            // Same rule for the upper server domain.
            if (PhoneCore.upperServerDomain.length() > 0 && PhoneCore.knownHosts.length() > 0 && PhoneCore.knownHosts.indexOf(PhoneCore.upperServerDomain) < 0 && PhoneCore.knownHosts.indexOf("uppersrv") >= 0)
                PhoneCore.knownHosts += "," + PhoneCore.upperServerDomain.toLowerCase() + ",";

            // sa is the address the user entered; saf is built from serveraddress_orig, then
            // serveraddress, and then sa when both are empty.
            String sa = config.getStringValue("serveraddress_user", "").trim();

            // defaultServerAddress is passed for both serveraddress_orig and serveraddress, so an
            // empty result means even that value is empty.
            String saf = config.getStringValue("serveraddress_orig", PhoneCore.defaultServerAddress).trim();
            if (saf.trim().length() <= 0) {
                saf = config.getStringValue("serveraddress", PhoneCore.defaultServerAddress).trim();
                if (saf.trim().length() <= 0) saf = sa;
            }

            // s63g45 receives the saf built so far and can replace it.
            saf = config.getStringValue("s63g45", saf).trim();

            // The short vendor word, in any case, is expanded to "voip." plus vendorDomain.
            if (saf.length()>0 && saf.equalsIgnoreCase("mizu")) saf = "voip."+config.vendorDomain;

            // The missing flag is reset on every run and set again below only by the placeholder
            // checks or an empty result.
            sipStack.serverAddressMissing = false;
            // Placeholder texts such as YOURSIPDOMAIN.COM, mydomain.com, or values starting with
            // "ENTER " or "SERVERADDRESS", blank saf and set the missing flag and status. sa is
            // not checked until after provisioning.
            if (saf.equalsIgnoreCase("YOURSIPDOMAIN.COM") || saf.equalsIgnoreCase("serveraddress") || saf.equalsIgnoreCase("YOURSIPDOMAIN") || saf.equalsIgnoreCase("mydomain.com") || saf.indexOf("ENTER ") == 0 || saf.indexOf("SERVERADDRESS") == 0) {
                sipStack.serverAddressMissing = true;
                saf = "";
                config.log(1, "ERROR, the serveraddress is not configured", false);
                sipStack.setStatus("Serveraddress is not configured");
            }

            // a host name without a dot is taken as an autoprovisioning code
            boolean legacyServer = true;
            // The first dotless candidate becomes the provisioning code and keeps legacyServer
            // true: user entry, saf, upper server, upper domain, then the raw serveraddress,
            // upperserver and upperserverdomain settings. The upper server candidates count only
            // when upperServerLevel is above 0. Example: sa "acme" gives autoProvisionServer
            // normalizeHost("acme", "acme").
            if (sa.length() > 0 && sa.indexOf(".") < 0) config.autoProvisionServer = PhoneCore.normalizeHost(sa, sa);
            else if (saf.length() > 0 && saf.indexOf(".") < 0) config.autoProvisionServer = PhoneCore.normalizeHost(saf, saf);
            else if (config.upperServer.length() > 0 && config.upperServer.indexOf(".") < 0 && PhoneCore.upperServerLevel > 0) config.autoProvisionServer = PhoneCore.normalizeHost(config.upperServer, config.upperServer);
            else if (PhoneCore.upperServerDomain.length() > 0 && PhoneCore.upperServerDomain.indexOf(".") < 0  && PhoneCore.upperServerLevel > 0) config.autoProvisionServer = PhoneCore.normalizeHost(PhoneCore.upperServerDomain, PhoneCore.upperServerDomain);
            else if ((config.getStringValue("serveraddress", "").length() > 0 && config.getStringValue("serveraddress", "").indexOf(".") < 0)) config.autoProvisionServer = PhoneCore.normalizeHost(config.getStringValue("serveraddress", ""), config.getStringValue("serveraddress", ""));
            else if ((config.getStringValue("upperserver", "").length() > 0 && config.getStringValue("upperserver", "").indexOf(".") < 0  && PhoneCore.upperServerLevel > 0)) config.autoProvisionServer = PhoneCore.normalizeHost(config.getStringValue("upperserver", ""), config.getStringValue("upperserver", ""));
            else if ((config.getStringValue("upperserverdomain", "").length() > 0 && config.getStringValue("upperserverdomain", "").indexOf(".") < 0  && PhoneCore.upperServerLevel > 0)) config.autoProvisionServer = PhoneCore.normalizeHost(config.getStringValue("upperserverdomain", ""), config.getStringValue("upperserverdomain", ""));
            else {
                // When every candidate contains a dot, legacyServer is false and the first
                // non-empty candidate is still normalized. If all are empty, autoProvisionServer
                // keeps its old value.
                legacyServer = false;
                if (sa.length() > 0) config.autoProvisionServer = PhoneCore.normalizeHost(sa, sa);
                else if (saf.length() > 0) config.autoProvisionServer = PhoneCore.normalizeHost(saf, saf);
                else if (config.upperServer.length() > 0) config.autoProvisionServer = PhoneCore.normalizeHost(config.upperServer, config.upperServer);
                else if (PhoneCore.upperServerDomain.length() > 0) config.autoProvisionServer = PhoneCore.normalizeHost(PhoneCore.upperServerDomain, PhoneCore.upperServerDomain);
            }

            // Precedence is (saf non-empty with a dot) or sa empty or sa without a dot after
            // position 0. A dotted saf therefore always replaces the user entry. Example: sa
            // "sip.a.org", saf "b.org" gives "b.org".
            if (saf.length() > 0 && saf.indexOf(".") >= 0 || sa.length() <= 0 || sa.indexOf(".") <= 0) sa = saf;

            // A forced server address is used when lookup is disabled or no address is left.
            if (PhoneCore.forcedServerAddress.length() > 0 && (!config.lookupEnabled || sa.length() <= 0)) sa = PhoneCore.forcedServerAddress;
            // defaultServerAddress is used only when it has a dot after position 0 and sa is empty
            // or dotless.
            if ((sa.length() <= 0 || sa.indexOf(".") < 0) && PhoneCore.defaultServerAddress.length() > 0 && PhoneCore.defaultServerAddress.indexOf(".") > 0) sa = PhoneCore.defaultServerAddress;
            // With a provisioning URL and upperServerLevel above 0: if upperServer is dotted, or
            // the domain is empty or dotless, a dotted fallback may replace a dotless upperServer
            // at level 2 or more. Otherwise upperServer becomes the domain.
            if (config.autoProvisionUrl.length() > 0 && PhoneCore.upperServerLevel > 0)
                if (config.upperServer.length() > 0 && config.upperServer.indexOf(".") > 0 || PhoneCore.upperServerDomain.length() <= 0 || PhoneCore.upperServerDomain.indexOf(".") <= 0) {
                    // The fallback applies only when upperServer is empty or has no dot after
                    // position 0, the fallback itself is dotted and upperServerLevel is above 1.
                    if ((config.upperServer.length() <= 0 || config.upperServer.indexOf(".") <= 0) && PhoneCore.upperServerFallback.length() > 0 && PhoneCore.upperServerFallback.indexOf(".") > 0 && PhoneCore.upperServerLevel > 1) {
                        config.upperServer = PhoneCore.upperServerFallback;
                        config.log(5, "EVENT, upper server set2 to " + config.upperServer, false);
                    }
                } else {
                    // Reached when upperServer is not dotted but the domain is; the dotted domain
                    // takes its place.
                    config.upperServer = PhoneCore.upperServerDomain;
                    config.log(5, "EVENT, upper server set1 to " + config.upperServer, false);
                }

            // provisionAction 0 means no provisioning call, 1 and 2 the second setServerAddressInt
            // form, and 3 and 4 the first. Provisioning needs autoProvisioning above 0 and either
            // a dotless candidate (legacyServer) or autoProvisioning 2 or more.
            config.provisionAction = 0;
            if (PhoneCore.autoProvisioning > 0 && (legacyServer || PhoneCore.autoProvisioning >= 2)) {

                // 1 is the base action once provisioning applies; the checks below raise it or
                // reset it to 0.
                config.provisionAction = 1;

                // Disabled provisioning or provisionState 1 resets the action to 0, so no
                // provisioning call is made.
                if (!PhoneCore.provisionDisabled && config.provisionState != 1) {
                    // With a dotted sa, the result depends on autoProvisioning and the upper
                    // server; a dotless or empty sa gives action 4.
                    if (sa.length() > 0 && sa.indexOf(".") >= 0) {
                        // Below 3, and with no URL, level 1 or less, or a dotted upperServer, only
                        // a changed code escalates: action 3 when the stored lastopcode is
                        // non-empty and differs from autoProvisionServer. Otherwise this path
                        // always gives 3.
                        if (PhoneCore.autoProvisioning < 3 && (config.autoProvisionUrl.length() <= 0 || PhoneCore.upperServerLevel <= 1 || config.upperServer.length() > 0 && config.upperServer.indexOf(".") >= 0)) {
                            if (config.autoProvisionServer.length() > 0) {
                                // lastOpcode is refreshed from the store before the comparison.
                                config.lastOpcode = config.getStringValue("lastopcode", "");
                                if (config.lastOpcode.length() > 0 && !config.autoProvisionServer.equals(config.lastOpcode))
                                    config.provisionAction = 3;
                            }
                        } else {
                            // autoProvisioning 3 or more, or a URL combined with an upper server
                            // level above 1 and no dotted upperServer, always gives action 3.
                            config.provisionAction = 3;
                        }
                    } else {
                        // No usable dotted address at all gives the strongest action.
                        config.provisionAction = 4;
                    }
                } else {
                    config.provisionAction = 0;
                }

                // With a provisioning URL, action 3 is lowered to 2, which moves it to the second
                // setServerAddressInt form; action 4 is not lowered.
                if (config.provisionAction == 3 && config.autoProvisionUrl.length() > 0)
                    config.provisionAction = 2;

                // The log shows the mode, the chosen action, the current address and the upper
                // server before any call is made.
                config.log(5, "EVENT, autoprovisioning check " + PhoneCore.intName(PhoneCore.autoProvisioning) + " " + PhoneCore.intName(config.provisionAction) + " "+sa+" "+config.upperServer, false);

                // Action 3 or 4 uses (true, false, 1), actions 1 and 2 use (false, true, 2), and 0
                // makes no call.
                if (config.provisionAction >= 3) {
                    config.setServerAddressInt(config.autoProvisionServer, true, false, 1);
                    // A non-empty provisionResult after the call replaces sa and lowers the action
                    // to 1; an empty one keeps sa. Only this first form sets the failure status.
                    if (config.provisionResult.length() > 0) {
                        if (config.provisionAction > 1)
                            config.provisionAction = 1;
                        sa = config.provisionResult;
                        config.log(5, "EVENT, upperserver after autoprovisioning a is: " + sa, false);
                    } else {
                        // Failure is logged and shown as status, but sa stays as it was, so
                        // registration can still go to the earlier address.
                        config.log(1, "ERROR, autoprovisioning failed", false);
                        sipStack.setStatus("Autoprovisioning failed");
                        config.log(5, "EVENT, upperserver after autoprovisioning b is: " + sa, false);
                    }
                } else if (config.provisionAction > 0) {
                    // The second form never sets a failure status; an empty result just keeps sa.
                    config.setServerAddressInt(config.autoProvisionServer, false, true, 2);
                    if (config.provisionResult.length() > 0) {
                        if (config.provisionAction > 1)
                            config.provisionAction = 1;
                        sa = config.provisionResult;
                        config.log(5, "EVENT, upperserver after autoprovisioning c is: " + sa, false);
                    } else {
                        config.log(5, "EVENT, upperserver after autoprovisioning d is: " + sa, false);
                    }
                }
            }

            // An empty address after provisioning marks the server as missing; a placeholder is
            // blanked with an error and status.
            if (sa.length() <= 0) {
                // Only the flag is set here; the tunnel fallback below can still fill sa.
                sipStack.serverAddressMissing = true;
            } else if (sa.equalsIgnoreCase("YOURSIPDOMAIN.COM") || sa.equalsIgnoreCase("serveraddress") || sa.equalsIgnoreCase("YOURSIPDOMAIN") || sa.equalsIgnoreCase("mydomain.com") || sa.indexOf("ENTER ") == 0 || sa.indexOf("SERVERADDRESS") == 0) {
                sipStack.serverAddressMissing = true;
                sa = "";
                config.log(1, "ERROR, the serveraddress is not configured correctly", false);
                sipStack.setStatus("Serveraddress is not configured correctly");
            }

            // A tunnel server with a dot after position 0 fills an empty or dotless sa.
            if ((sa.length() <= 0 || sa.indexOf(".") < 0) && config.tunnelServerAddr.length() > 0 && config.tunnelServerAddr.indexOf(".") > 0) {
                sa = config.tunnelServerAddr;
                config.log(5, "EVENT, set serveraddr after tunnel server addr: " + sa, false);
            }

            // An address inside vendorDomain raises wsPtrtMode to 7 when it is below 3, sets the
            // flag to 2 and raises featureLevel to at least 40. Otherwise a mode of 7 returns to a
            // non-negative fallback. applyTunnelingAndVideo repeats this on the final server
            // address.
            if (sa.indexOf(config.vendorDomain) >= 0) {
                if (PhoneCore.wsPtrtMode < 3) PhoneCore.wsPtrtMode = 7;
                PhoneCore.wsPtrtFlag = 2;
                if (config.featureLevel < 40) config.featureLevel = 40;
                config.log(5, "EVENT,set iswsptrt1 to "+PhoneCore.intName(PhoneCore.wsPtrtMode), false);
            } else if (PhoneCore.wsPtrtMode == 7 && PhoneCore.wsPtrtFallback >= 0) {
                // Only mode 7 is reset; other modes remain, and a negative fallback leaves 7.
                PhoneCore.wsPtrtMode = PhoneCore.wsPtrtFallback;
                config.log(5, "EVENT,set iswsptrt2 to "+PhoneCore.intName(PhoneCore.wsPtrtMode), false);
            }

            // The log pairs the chosen address with config.describeServerAddr.
            sipStack.log(5, "EVENT, serveraddress setting is " + sa + " (" + config.describeServerAddr(78498, true, false) + ")");

            // The gateway domain and address are each read under two keys; the trough_ keys are
            // read last and decide.
            PhoneCore.gatewayDomain = config.getStringValue("gateway", PhoneCore.gatewayDomain).trim();
            PhoneCore.gatewayDomain = config.getStringValue("trough_serverdomainandport", PhoneCore.gatewayDomain).trim();
            PhoneCore.gatewayAddr = config.getStringValue("gatewayaddr", PhoneCore.gatewayAddr).trim();
            PhoneCore.gatewayAddr = config.getStringValue("trough_serveraddr", PhoneCore.gatewayAddr).trim();

            // proxyAddress is refreshed first and serves as the last alternative for statusText2.
            PhoneCore.proxyAddress = config.getStringValue("proxyaddress", PhoneCore.proxyAddress).trim();
            // statusText2 takes the first non-empty of proxyaddress, sipproxy and
            // PhoneCore.proxyAddress, each trimmed.
            sipStack.statusText2 = config.getStringValue("proxyaddress", "").trim();
            if (sipStack.statusText2.length()<=0) sipStack.statusText2 = config.getStringValue("sipproxy", "").trim();
            if (sipStack.statusText2.length()<=0) sipStack.statusText2 = PhoneCore.proxyAddress;

            // The call target is passed to setDisplayName only when sipStack.callTo is still
            // empty.
            if (PhoneCore.callToAddress.length() > 0 && sipStack.callTo.length() <= 0) sipStack.setDisplayName(PhoneCore.callToAddress);

            // password2 and contactUri copy statusText2 when it is non-empty, and either no forced
            // server exists or statusText2 equals proxyAddress ignoring case.
            if (sipStack.statusText2.length() > 0 && (PhoneCore.forcedServerAddress.length() <= 0  || sipStack.statusText2.equalsIgnoreCase(PhoneCore.proxyAddress))) {
                sipStack.password2 = sipStack.statusText2;
                sipStack.contactUri = sipStack.password2;
            }

            // For iTransport 2, values without a colon get ":5061". Example: "proxy.a.org" becomes
            // "proxy.a.org:5061". sa is changed only when no proxy is set; a value already
            // containing a colon is left alone.
            if (config.iTransport == 2) {
                // Any colon counts as a port, so an IPv6 literal is left unchanged.
                if (sipStack.statusText2.length() > 0 && sipStack.statusText2.indexOf(':') < 0) sipStack.statusText2 += ":5061";
                if (sipStack.password2.length() > 0 && sipStack.password2.indexOf(':') < 0) sipStack.password2 += ":5061";
                // The server gets the port only without a proxy, since signalling would otherwise
                // go to the proxy.
                if (sa.length() > 0 && sa.indexOf(':') < 0 && sipStack.statusText2.length() <= 0) sa += ":5061";
            }

            // The server address is applied only when sa is non-empty and no forced address
            // exists; a forced address is applied in applyCodecAndAec instead.
            if (sa.length() > 0 && PhoneCore.forcedServerAddress.length() <= 0) {
                sipStack.setServerAddress(sa);
                // The stored serveraddress is rewritten only when it differs from the value
                // setServerAddress left in sipStack.serverAddress, which avoids a write on every
                // load.
                if (!config.getStringValue("serveraddress", "").trim().equals(sipStack.serverAddress))
                    config.persistSetting("serveraddress", sipStack.serverAddress);
            }

            // A non-empty override becomes sipStack.username before the caller id chain below,
            // which uses it as its starting value.
            if (config.usernameOverride.length() > 0) sipStack.username = config.usernameOverride;
            // The stored names are read before the cleanup, so the locals keep the values from
            // before any putSetting below.
            String user = config.normalizeUsername(config.getStringValue("username", ""));
            String sipusername = config.normalizeUsername(config.getStringValue("sipusername", ""));
            String oldusername = config.getStringValue("oldusername", "");
            String oldsipusername = config.getStringValue("oldsipusername", "");
            // The cleanup runs only when username and sipusername are both set and differ, and the
            // two "old" values are both set and equal. Example: username "200", sipusername "100",
            // both old values "100" clears sipusername and oldsipusername.
            if (user.length() > 0 && sipusername.length() > 0 && !user.equals(sipusername) && oldusername.length() > 0 && oldsipusername.length() > 0 && oldusername.equals(oldsipusername)) {
                // When the old value matches the current sipusername, that cached pair is cleared;
                // otherwise a match with username clears the username pair.
                if (oldusername.equals(sipusername)) {
                    sipStack.log(5, "EVENT,clear old cached sipusername " + sipusername);
                    config.putSetting("sipusername", "");
                    config.putSetting("oldsipusername", "");
                } else if (oldusername.equals(user)) {
                    sipStack.log(5, "EVENT,clear old cached username " + user);
                    config.putSetting("username", "");
                    config.putSetting("oldusername", "");
                }
            }
            // The displayed user comes from callerid (passing the current sipStack.username), then
            // username, then t47r41 (trimmed). Each key receives the previous result.
            String callerId = config.normalizeUsername(config.getStringValue("callerid", sipStack.username));
            String username = config.normalizeUsername(config.getStringValue("username", callerId));
            // username2 is trimmed, not normalized like the previous two steps.
            String username2 = config.getStringValue("t47r41", username).trim();
            // The pair USERNAME/PASSWORD with no auth method blanks the name, so the stack never
            // registers with these placeholder values.
            if (username2.equals("USERNAME") && config.getStringValue("password", "").equals("PASSWORD") && config.authMethodName.length() <= 0) username2 = "";
            sipStack.username = username2;

            // The auth user comes from sipusername (passing the current authUser) and then
            // authusername.
            String sipusername2 = config.normalizeUsername(config.getStringValue("sipusername", sipStack.authUser));
            sipusername2 = config.normalizeUsername(config.getStringValue("authusername", sipusername2));
            // With the same placeholder pair, an auth user of USERNAME takes username2 instead; if
            // that is still USERNAME the next line clears it.
            if (sipusername2.equals("USERNAME") && config.getStringValue("password", "").equals("PASSWORD") && config.authMethodName.length() <= 0) sipusername2 = username2;
            if (sipusername2.equals("USERNAME") && config.getStringValue("password", "").equals("PASSWORD") && config.authMethodName.length() <= 0) sipusername2 = "";

            // callerId2 is assigned inside the condition, so it is set whenever that part is
            // evaluated and in the else branch.
            String callerId2;
            // A separate caller id is used when the auth user is empty or equals username2, and
            // the normalized callerid differs. Example: username "100", sipusername "", callerid
            // "Alice" gives username "Alice" and authUser "100". Otherwise authUser takes the sip
            // user name and username stays.
            if ((sipusername2.equals(username2) || sipusername2.length() <= 0) && config.getStringValue("callerid", username2).length() > 0
                    && !(callerId2 = config.normalizeUsername(config.getStringValue("callerid", username2))).equals(username2)) {
                // a different caller id is shown while the login name authenticates
                sipStack.username = callerId2;
            } else {
                // In this branch the displayed name is the login name and the auth user is the
                // separate sip user name.
                callerId2 = username2;
                username2 = sipusername2;
            }
            // authUser receives username2, which holds the login name in the first branch and the
            // sip user name in the second.
            sipStack.authUser = username2;
            sipStack.log(5, "EVENT,sipusername (auth) is " + username2);
            sipStack.log(5, "EVENT,username (callerid) is " + callerId2);

            sipStack.log(5, "EVENT,callto is " + PhoneCore.callToAddress + " " + sipStack.callTo);

            // displayname is passed the current displayName2.
            sipStack.displayName2 = config.getStringValue("displayname", sipStack.displayName2);

        } catch (Throwable e) {}
    }

    /**
     * Resolves tunneling-related settings and triggers initial tunnel/video state.
     */
    final void applyTunnelingAndVideo()
    {
        // The tunneling decision runs in one try block with an empty catch. A throw stops it
        // mid-way and keeps every endpoint field changed so far.
        try {

            // config.triggerTag is part of the log text.
            sipStack.log(5, "EVENT, "+config.triggerTag+" trigger txr");

            // refreshState runs before any tunneling or video value is read.
            config.refreshState();

            // The tunneling level passed to "usetunneling": 0 when more than 102 tunneled calls
            // were made without a license, 2 when tunneling is already 2 or more, else 1.
            // currTunneledCall is read from the store only below, so this uses the value held
            // beforehand.
            int defTunnel;
            if (config.currTunneledCall > 102 && !PhoneCore.isLicensed())
                defTunnel = 0;
            else if (PhoneCore.useTunneling >= 2)
                defTunnel = 2;
            else
                defTunnel = 1;

            // Only tunnel mode 1 reads encryption from keys: the first non-empty of encrypt,
            // encrypted, useencryption and use_encryption, lowercased and trimmed. Mode 0 forces
            // false, mode 2 forces true, and other modes keep the value.
            if (config.tunnelMode == 1) {
                String encr = config.getStringValue("encrypt", "");
                if (encr.length() <= 0) encr = config.getStringValue("encrypted", "");
                if (encr.length() <= 0) encr = config.getStringValue("useencryption", "");
                if (encr.length() <= 0) encr = config.getStringValue("use_encryption", "");
                // The current tunnelEncrypt is passed to parseBool as its second argument.
                PhoneCore.tunnelEncrypt = PhoneCore.parseBool(encr.toLowerCase().trim(), PhoneCore.tunnelEncrypt);
            } else if (config.tunnelMode == 0) {
                PhoneCore.tunnelEncrypt = false;
            } else if (config.tunnelMode == 2) {
                PhoneCore.tunnelEncrypt = true;
            }

            // With tunnel encryption and no direct server, STUN is turned off unless useStun is 5
            // or more.
            if (PhoneCore.tunnelEncrypt && PhoneCore.directServerAddress.length() <= 0 && PhoneCore.useStun < 5) PhoneCore.useStun = 0;

            // The tunneled call count is read after defTunnel was computed, so it affects only the
            // license check below.
            config.currTunneledCall = config.egate("currtunneledcall", config.currTunneledCall);
            // usetunneling receives defTunnel, so the 0, 1 or 2 chosen above applies when the key
            // gives nothing else.
            PhoneCore.useTunneling = config.egate("usetunneling", defTunnel);
            // the HTTP transports (3 tunneling, 4 proxy connect) go through the tunnel server
            if (config.iTransport >= 3 && PhoneCore.tunnelServerAddress.length() > 0) PhoneCore.useTunneling = 2;
            // Level 1 is dropped when there is no direct server and either no server address or
            // neither authUser nor username. An exception is made for encryption method 21 with
            // tunnel encryption and a non-empty tunnel certificate.
            if (PhoneCore.useTunneling == 1 && !(PhoneCore.encryptionMethod == 21 && PhoneCore.tunnelEncrypt && config.tunnelCertificate.length() > 0) && PhoneCore.directServerAddress.length() <= 0 && (sipStack.serverAddress.length() <= 0 || (sipStack.authUser.length() <= 0 && sipStack.username.length() <= 0))) {
                sipStack.log(5, "EVENT,disable tunneling 1");
                PhoneCore.useTunneling = 0;
            }
            // At 100 or more tunneled calls without a license, tunneling is turned off, the user
            // gets a notice and a warning is logged. Example: 101 calls can pass the earlier 102
            // threshold yet is disabled here.
            if (PhoneCore.useTunneling > 0 && config.currTunneledCall >= 100 && !PhoneCore.isLicensed()) {
                sipStack.log(5, "EVENT,disable tunneling 2");
                PhoneCore.useTunneling = 0;
                String str = "You must upgrade to ExamplePhonePro ($39) if you wish to continue using the tunneling service (the Example tunneling service was already used for "+PhoneCore.intName(config.currTunneledCall)+" calls)";
                // The notice goes through config.sendNotice with 0 as its second argument.
                config.sendNotice(str, 0);
                sipStack.log(0, "WARNING,tunneling call limit reached. Upgrade to Pro needed.");
            }
            // Below level 2, transport detection and tunnel encryption are turned off; from 2 up
            // both are turned on. This overwrites the tunnelEncrypt chosen from tunnelMode above,
            // which therefore only reached the STUN and level 1 tests.
            if (PhoneCore.useTunneling < 2) {
                PhoneCore.autoTransportDetect = false;
                PhoneCore.tunnelEncrypt = false;
            } else {
                sipStack.log(4, "EVENT,tunneling set to 1aaa");
                PhoneCore.autoTransportDetect = true;
                PhoneCore.tunnelEncrypt = true;
            }

            // Level 1 turns detection and encryption back on when there is a direct server, no
            // proxy, no tunnel server and iTransport is not 1.
            if (PhoneCore.useTunneling == 1 && PhoneCore.directServerAddress.length() > 0 && sipStack.statusText2.length() <= 0 && PhoneCore.tunnelServerAddress.length() <= 0 && config.iTransport != 1) {
                sipStack.log(4, "EVENT,tunneling set to 1a");
                PhoneCore.autoTransportDetect = true;
                PhoneCore.tunnelEncrypt = true;
            } else if (PhoneCore.useTunneling > 1) {
                // Level 2 or more keeps both on; signalling is rerouted through the tunnel server
                // only when one is set, a server address exists and upperServer is empty.
                sipStack.log(4, "EVENT,tunneling set to 2");
                PhoneCore.autoTransportDetect = true;
                PhoneCore.tunnelEncrypt = true;

                // upperServer must be empty, so a second run after a reroute (which filled
                // upperServer) does not reroute again.
                if (PhoneCore.tunnelServerAddress.length() > 0 && sipStack.serverAddress.length() > 0 && config.upperServer.length() <= 0) {
                    sipStack.log(4, "EVENT,tunneling set to 2b " + PhoneCore.tunnelServerAddress);
                    // Every label, proxy, remote and secondary endpoint is cleared so that nothing
                    // from the direct route survives the switch.
                    sipStack.label = "";
                    sipStack.labelIp = "";
                    sipStack.labelPort = 0;
                    sipStack.password2 = "";
                    sipStack.statusText2 = "";
                    sipStack.proxyIp = "";
                    sipStack.proxyPort = 0;
                    sipStack.remoteServerAddress = "";
                    sipStack.remoteServerIp = "";
                    sipStack.remoteServerPort = 0;
                    sipStack.secondaryAddress = "";
                    sipStack.secondaryIp = "";
                    sipStack.secondaryPort = 0;

                    // The direct server only passes the original address to upperServer and is
                    // cleared again at the end of this branch.
                    PhoneCore.directServerAddress = sipStack.serverAddress;
                    // Example: server "sip.a.org" with tunnel "t.b.org:443" gives upperServer
                    // "sip.a.org" and serverAddress "t.b.org:443".
                    config.upperServer = PhoneCore.directServerAddress;
                    // The tunnel server becomes the address, remote address and label used for
                    // signalling.
                    sipStack.serverAddress = PhoneCore.tunnelServerAddress;
                    sipStack.remoteServerAddress = sipStack.serverAddress;
                    sipStack.label = sipStack.serverAddress;
                    // The tunnel IP and port come from hostOf and portOf on the tunnel address;
                    // resolveHost receives 0 and true as further arguments.
                    sipStack.remoteServerIp = config.resolveHost(PhoneCore.hostOf(PhoneCore.tunnelServerAddress), 0, true);
                    sipStack.remoteServerPort = PhoneCore.portOf(PhoneCore.tunnelServerAddress);

                    // At level 2 directServerAddress ends empty; the loadSettings-style checks
                    // below then see no direct server.
                    PhoneCore.directServerAddress = "";
                }
            } else if (PhoneCore.useTunneling == 1 && sipStack.statusText2.length() <= 0 && PhoneCore.tunnelServerAddress.length() > 0 && config.iTransport != 1 && sipStack.serverAddress.length() > 0 && config.tunnelHost.equals(PhoneCore.hostOf(sipStack.serverAddress)) && config.matchesTunnel(config.resolveHost(PhoneCore.hostOf(sipStack.serverAddress), 0, true))) {
                // Level 1 also reroutes when there is no proxy, a tunnel server exists, iTransport
                // is not 1, and the server's host equals tunnelHost and resolves to an address
                // matchesTunnel accepts. The && chain calls resolveHost only after the cheaper
                // tests pass.
                sipStack.log(4, "EVENT,tunneling set to 1a");
                sipStack.label = "";
                sipStack.labelIp = "";
                sipStack.labelPort = 0;
                sipStack.password2 = "";
                sipStack.statusText2 = "";
                sipStack.proxyIp = "";
                sipStack.proxyPort = 0;
                sipStack.remoteServerAddress = "";
                sipStack.remoteServerIp = "";
                sipStack.remoteServerPort = 0;
                sipStack.secondaryAddress = "";
                sipStack.secondaryIp = "";
                sipStack.secondaryPort = 0;
                PhoneCore.autoTransportDetect = true;
                PhoneCore.tunnelEncrypt = true;

                // Unlike the level 2 path, directServerAddress keeps the original server here.
                PhoneCore.directServerAddress = sipStack.serverAddress;
                sipStack.serverAddress = PhoneCore.tunnelServerAddress;
                sipStack.remoteServerAddress = sipStack.serverAddress;
                config.upperServer = PhoneCore.directServerAddress;
                sipStack.remoteServerIp = config.resolveHost(PhoneCore.hostOf(PhoneCore.tunnelServerAddress), 0, true);
                sipStack.remoteServerPort = PhoneCore.portOf(PhoneCore.tunnelServerAddress);

                // secondaryPort is set to -1 after the clear above set it to 0.
                sipStack.secondaryPort = -1;
                sipStack.secondaryIp = "";
            } else if (PhoneCore.useTunneling == 1) {
                // Level 1 with none of the conditions above only logs; the server and proxy fields
                // remain as applyServerAddress left them.
                sipStack.log(4, "EVENT,tunneling set to 1b");

            }

        } catch (Throwable e) {
        }

        // Network and QoS settings have their own try block and run even when the tunneling block
        // failed.
        try {
            // Repeats the vendor domain rule on sipStack.serverAddress, which may now be the
            // tunnel server, so a reroute can change wsPtrtMode compared with applyServerAddress.
            if (sipStack.serverAddress.indexOf(config.vendorDomain) >= 0) {
                if (PhoneCore.wsPtrtMode < 3) PhoneCore.wsPtrtMode = 7;
                PhoneCore.wsPtrtFlag = 2;
                if (config.featureLevel < 40) config.featureLevel = 40;
                config.log(5, "EVENT,set iswsptrt3 to "+PhoneCore.intName(PhoneCore.wsPtrtMode), false);
            } else if (PhoneCore.wsPtrtMode == 7 && PhoneCore.wsPtrtFallback >= 0) {
                PhoneCore.wsPtrtMode = PhoneCore.wsPtrtFallback;
                config.log(5, "EVENT,set iswsptrt4 to "+PhoneCore.intName(PhoneCore.wsPtrtMode), false);
            }

            // Outside network types 3, 4 and 5, encryption without a direct server clears userPort
            // and STUN. On those three types tunnel mode 2 is set and both are cleared, with no
            // exception for useStun 5 or more as loadSettings had.
            if (config.getNetworkType() != 3 && config.getNetworkType() != 4 && config.getNetworkType() != 5) {
                // The directServerAddress seen here is the one left after the reroute above, which
                // is empty at level 2.
                if (PhoneCore.tunnelEncrypt && PhoneCore.directServerAddress.length() <= 0) {
                    config.userPort = 0;
                    PhoneCore.useStun = 0;
                }
            } else {
                // tunnelMode 2 is set here for these network types whatever the usetunneling
                // result was.
                config.tunnelMode = 2;
                PhoneCore.useStun = 0;
                config.userPort = 0;
            }

            // Network and CPU speed are each read under two keys, and the cfg key decides.
            // applyCodecAndAec uses both to trim the codec list.
            config.networkSpeed = config.egate("networkspeed", config.networkSpeed);
            config.networkSpeed = config.egate("cfgnetworkspeed", config.networkSpeed);
            config.cpuSpeed = config.egate("cpuspeed", config.cpuSpeed);
            config.cpuSpeed = config.egate("cfgcpuspeed", config.cpuSpeed);

            // setqos 2 sets trafficClass 1, and the "udptos" key read further down receives that
            // value.
            config.setQos = config.egate("setqos", config.setQos);
            if (config.setQos == 2) config.trafficClass = 1;   // QoS Yes: PortMapper marks the RTP packets (type of service 16, low delay)

        } catch (Throwable e) {
        }

        try {
            // A non-empty customsipheader is merged into customSipHeader through appendHeader; an
            // empty one leaves it unchanged.
            String sh = config.getStringValue("customsipheader", "").trim();
            if (sh.length() > 0) config.customSipHeader = config.appendHeader(config.customSipHeader, sh);
        } catch (Throwable e) {}

        // Server API, archive, STUN, statistics, exit and video settings share this try block. A
        // throw skips the rest, including the whole video section.
        try {

            config.apiKey = config.getStringValue("apikey", config.apiKey).trim();
            config.serverApiKey = config.getStringValue("serverapikey", config.serverApiKey).trim();
            config.serverApiUrl = config.getStringValue("serverapiurl", config.serverApiUrl).trim();
            config.archive = config.getStringValue("archive", config.archive).trim();

            // An empty second argument is passed here rather than the current value, unlike most
            // neighbouring reads.
            PhoneCore.httpServerAddress = config.getStringValue("httpserveraddress", "").trim();
            config.bargeInHeader = config.getStringValue("bargeinheader", config.bargeInHeader).trim();
            config.wpNotificationPrefix = config.getStringValue("wpnotificationprefix", config.wpNotificationPrefix).trim();
            config.continuousCallTo = config.getStringValue("continouscallto", "").trim();

            // Both STUN servers are read with empty strings passed.
            PhoneCore.stunServer = config.getStringValue("stunserver", "").trim();
            PhoneCore.stunServer2 = config.getStringValue("stunserver2", "").trim();
            PhoneCore.stunServer = config.getStringValue("fstunserver", PhoneCore.stunServer).trim();   // the STUN server row

            // Remote HTTP and tunnel TLS ports are static.
            PhoneCore.remoteHttpPort = config.egate("remotehttpport", PhoneCore.remoteHttpPort);
            PhoneCore.remoteTunnelTlsPort = config.egate("remotetunneltlsport", PhoneCore.remoteTunnelTlsPort);

            // udptos can replace the trafficClass chosen from setqos.
            config.trafficClass = config.egate("udptos", config.trafficClass);

            config.doAecFastManual = config.egate("doaec_fast_manual", config.doAecFastManual);

            config.sendReinviteOnNoAudio = config.egate("sendreinviteonnoaudio", config.sendReinviteOnNoAudio);

            // The three STUN failure counters are copied as read.
            config.stunNotOkCount = config.egate("stunisnotokcount", config.stunNotOkCount);
            config.stunNotOkCount2 = config.egate("stunisnotokcount2", config.stunNotOkCount2);
            config.stunNotOkCount3 = config.egate("stunisnotokcount3", config.stunNotOkCount3);

            config.vibrate = config.egate("vibrate", config.vibrate);

            // The call counters are copied as read.
            config.allCallCount = config.egate("allcallcount", config.allCallCount);
            config.allSuccCallCount = config.egate("allsucccallcount", config.allSuccCallCount);

            // lastcodecused is copied as read.
            config.lastCodecUsed = config.egate("lastcodecused", config.lastCodecUsed);

            config.audioDeviceHash = config.egate("audiodevicehash", config.audioDeviceHash);
            config.audioDeviceHash2 = config.egate("audiodevicehash2", config.audioDeviceHash2);

            config.statJitterStart = config.egate("stat_jitter_start", config.statJitterStart);
            config.statJitterAll = config.egate("stat_jitter_all", config.statJitterAll);

            // The exit method, fast exit and system exit values and the exit URL are read;
            // fastexit and systemexit are static.
            config.exitMethod = config.egate("exitmethod", config.exitMethod);
            PhoneCore.fastExit = config.egate("fastexit", PhoneCore.fastExit);
            PhoneCore.systemExit = config.egate("systemexit", PhoneCore.systemExit);
            config.exitUrl = config.getStringValue("exiturl", config.exitUrl).trim();

            PhoneCore.knownDomain = config.getStringValue("knowndomain", PhoneCore.knownDomain).trim();
            PhoneCore.knownIp = config.getStringValue("knownip", PhoneCore.knownIp).trim();

            // skipaudiodevfail is read through gb.
            config.skipAudioDevFail = config.gb("skipaudiodevfail", config.skipAudioDevFail);

            config.remoteTcpTunnelRport = config.egate("remotetcptunnelingrport", config.remoteTcpTunnelRport);

            // Video settings are applied only when video is allowed and hasVideoNow returns true;
            // otherwise the video fields keep their values until the final checks below.
            if (PhoneCore.videoAllowed && config.hasVideoNow()) {
                // has_video is read through gb, passing the current videoEnabled.
                PhoneCore.videoEnabled = config.gb("has_video", PhoneCore.videoEnabled);
                // video is passed -1 and cfgvideo is passed -1.
                PhoneCore.videoSetting = config.egate("video", -1);
                int cfgvideo = config.egate("cfgvideo", -1);
                // A stored video value maps onto cfgvideo only when cfgvideo itself is absent: 0
                // maps to 2, 1 to 6 and anything above 1 to 8. Example: video 1 gives cfgvideo 6.
                if (cfgvideo < 0 && PhoneCore.videoSetting >= 0) {
                    if (PhoneCore.videoSetting <= 0) cfgvideo = 2;
                    else if (PhoneCore.videoSetting == 1) cfgvideo = 6;
                    else cfgvideo = 8;
                }
                // Any cfgvideo of 0 or more is stored in videoCfg and resets the send, accept and
                // auto-send values to 1, 6, 1 and 5 before the switch.
                if (cfgvideo >= 0) {
                    PhoneCore.videoCfg = cfgvideo;

                    config.videoSendSdp = 1;
                    config.videoAutoAccept = 6;
                    config.videoAutoSend = 1;
                    config.videoAutoSendOnRec = 5;
                    // Only 2, 4, 6, 8 and 10 are listed; any other value, such as 7, disables
                    // video here and the second switch below decides again.
                    switch (cfgvideo) {
                        // 2 also clears videoAllowed, so the final checks keep video off even if a
                        // later step turns it on.
                        case 2:
                            PhoneCore.videoAllowed = false;
                            PhoneCore.videoEnabled = false;
                            break; //Always off
                        case 4:
                            PhoneCore.videoEnabled = false;
                            break; //off
                        case 6:
                            PhoneCore.videoEnabled = true;
                            break; //Always on
                        // 8 and 10 set stronger auto-accept and auto-send values, stamp the video
                        // time with PhoneCore.now() and reset the start time.
                        case 8:
                            PhoneCore.videoEnabled = true;
                            config.videoSendSdp = 1;
                            config.videoAutoAccept = 10;
                            config.videoAutoSend = 2;
                            config.videoAutoSendOnRec = 10;
                            config.videoTestMode = false;
                            config.videoTimeStamp = PhoneCore.now();
                            config.videoStartTime = 0L;
                            config.videoFlag = true;
                            break; //Allow
                        // 10 differs from 8 by sending SDP at level 2 and using 15 for auto-accept
                        // and auto-send on receive.
                        case 10:
                            PhoneCore.videoEnabled = true;
                            config.videoSendSdp = 2;
                            config.videoAutoAccept = 15;
                            config.videoAutoSend = 2;
                            config.videoAutoSendOnRec = 15;
                            config.videoTestMode = false;
                            config.videoTimeStamp = PhoneCore.now();
                            config.videoStartTime = 0L;
                            config.videoFlag = true;
                            break; //Allow
                        // Unlisted values disable video, but the detail block below still runs for
                        // values above 2.
                        default:
                            PhoneCore.videoEnabled = false;
                            break;
                    }
                }
                // Details are read when video is on or cfgvideo is above 2, so 4 and 7 still read
                // them. The keys can override the defaults set by the switch above.
                if (PhoneCore.videoEnabled || cfgvideo > 2) {
                    // Test mode, SDP, accept and send levels read here replace the values the
                    // first switch chose.
                    config.videoTestMode2 = config.egate("video_testmode", config.videoTestMode2);
                    config.videoSendSdp = config.egate("video_sendsdp", config.videoSendSdp);
                    config.videoAutoAccept = config.egate("video_autoaccept", config.videoAutoAccept);
                    config.videoAutoSendOnRec = config.egate("video_autosendonrec", config.videoAutoSendOnRec);
                    config.videoAutoSend = config.egate("video_autosend", config.videoAutoSend);

                    config.videoRecorderLaunchMode = config.egate("video_recorderlaunchmode", config.videoRecorderLaunchMode);
                    config.videoPlayerLaunchMode = config.egate("video_playerlaunchmode", config.videoPlayerLaunchMode);
                    config.videoDownloadMode = config.egate("video_downloadmode", config.videoDownloadMode);

                    // Payload numbers are read and the active numbers are set equal to them on
                    // each load.
                    config.h264Payload = config.egate("video_h264payload", config.h264Payload);
                    config.h263Payload = config.egate("video_h263payload", config.h263Payload);
                    config.mpeg4Payload = config.egate("video_mpeg4payload", config.mpeg4Payload);
                    // The active payload values start equal to the configured ones.
                    config.h264Active = config.h264Payload;
                    config.h263Active = config.h263Payload;
                    config.mpeg4Active = config.mpeg4Payload;

                    // Profile, exit method and URL, muxer, library paths and SDP file values are
                    // read as given.
                    config.videoProfile = config.egate("video_profile", config.videoProfile);
                    config.videoExitMethod = config.egate("video_exitmethod", config.videoExitMethod);
                    config.videoExitUrl = config.getStringValue("video_exiturl", config.videoExitUrl).trim();
                    config.videoMuxer = config.getStringValue("video_muxer", config.videoMuxer);
                    config.mlibDirPlay = config.getStringValue("video_mlibdirplay", config.mlibDirPlay);
                    config.mlibDirRec = config.getStringValue("video_mlibdirrec", config.mlibDirRec);
                    config.sdpFilePath = config.getStringValue("video_sdpfilepath", config.sdpFilePath);
                    config.sdpFileName = config.getStringValue("video_sdpfilename", config.sdpFileName);
                    config.videoEnc = config.getStringValue("video_venc", config.videoEnc);
                    config.videoCaching = config.egate("video_caching", config.videoCaching);
                    config.videoFps = config.egate("video_fps", config.videoFps);
                    config.videoLevel = config.egate("video_level", config.videoLevel);
                    config.videoVWidth = config.egate("video_vwidth", config.videoVWidth);
                    config.videoVHeight = config.egate("video_vheight", config.videoVHeight);
                    config.videoFWidth = config.egate("video_fwidth", config.videoFWidth);
                    config.videoFHeight = config.egate("video_fheight", config.videoFHeight);
                    config.videoBitrate = config.egate("video_bitrate", config.videoBitrate);

                    config.videoPayloadRewrite = config.egate("video_payloadrewrite", config.videoPayloadRewrite);
                    config.videoPayloadRewriteRtp = config.egate("video_payloadrewrite_rtp", config.videoPayloadRewriteRtp);
                    config.videoSeparateJvm = config.egate("video_separatejvm", config.videoSeparateJvm);
                    config.videoLiveCache = config.egate("video_livecache", config.videoLiveCache);
                    config.videoNetworkCache = config.egate("video_networkcache", config.videoNetworkCache);
                    config.videoNeedLocalPlayback = config.egate("video_needlocalplayback", config.videoNeedLocalPlayback);
                    config.videoSepLocalPlayback = config.egate("video_separatelocalplayback", config.videoSepLocalPlayback);
                    config.mvideoLaunchType = config.egate("mvidelaunch_type", config.mvideoLaunchType);
                    config.videoPort = config.egate("video_port", config.videoPort);
                    config.videoPlayerPort = config.egate("video_player_port", config.videoPlayerPort);
                    config.videoRecPort = config.egate("video_rec_port", config.videoRecPort);
                    config.videoScreenPort = config.egate("video_screen_port", config.videoScreenPort);
                    config.videoCodecUse = config.egate("video_codec_use", config.videoCodecUse);

                    // profilelevelid is copied as a string.
                    config.profileLevelId = config.getStringValue("profilelevelid", config.profileLevelId);
                    // Both sprop values come from the same "sprop" key.
                    config.sprop1 = config.getStringValue("sprop", config.sprop1);
                    config.sprop2 = config.getStringValue("sprop", config.sprop2);
                    // A positive frame rate or level replaces both sprop values with "d", whatever
                    // the sprop key said.
                    if (config.videoFps>0) {config.sprop1 = "d";  config.sprop2 = "d";}
                    if (config.videoLevel>0) {config.sprop1 = "d";  config.sprop2 = "d";}
                    config.videoRecordParams = config.getStringValue("video_recordparams", config.videoRecordParams);
                    config.videoCodecParams = config.getStringValue("video_codecparams", config.videoCodecParams);
                    config.videoCodec = config.getStringValue("video_codec", config.videoCodec);
                    config.videoIp = config.getStringValue("video_ip", config.videoIp);
                    config.videoPlayerIp = config.getStringValue("video_player_ip", config.videoPlayerIp);
                    config.videoRecIp = config.getStringValue("video_rec_ip", config.videoRecIp);
                    config.videoScreenIp = config.getStringValue("video_screen_ip", config.videoScreenIp);
                    config.htmlPageName = config.getStringValue("video_htmlpagename", config.htmlPageName);
                    config.htmlPageNameRec = config.getStringValue("video_htmlpagenamerec", config.htmlPageNameRec);
                    config.htmlPageMode = config.getStringValue("video_htmlpagemode", config.htmlPageMode);
                    config.webcamName = config.getStringValue("video_webcamname", config.webcamName);
                    // URLEncoder with UTF-8 turns spaces into '+' and escapes other reserved
                    // characters. Example: "My Cam" becomes "My+Cam". An empty name is left as is.
                    if (config.webcamName.length()>0) config.webcamName = URLEncoder.encode(config.webcamName, "UTF-8");
                    // The MRL and parameter strings for the main, player, recorder and screen
                    // paths are copied without trimming.
                    config.videoMrl = config.getStringValue("video_mrl", config.videoMrl);
                    config.videoParam1 = config.getStringValue("video_param1", config.videoParam1);
                    config.videoParam2 = config.getStringValue("video_param2", config.videoParam2);
                    config.videoParam3 = config.getStringValue("video_param3", config.videoParam3);
                    config.videoParam4 = config.getStringValue("video_param4", config.videoParam4);
                    config.videoParam5 = config.getStringValue("video_param5", config.videoParam5);
                    config.videoParam6 = config.getStringValue("video_param6", config.videoParam6);
                    config.videoParam7 = config.getStringValue("video_param7", config.videoParam7);
                    config.videoParam8 = config.getStringValue("video_param8", config.videoParam8);
                    config.videoParam9 = config.getStringValue("video_param9", config.videoParam9);
                    config.videoAddParam1 = config.getStringValue("video_addparam1", config.videoAddParam1);
                    config.videoAddParam2 = config.getStringValue("video_addparam2", config.videoAddParam2);
                    config.videoAddParam3 = config.getStringValue("video_addparam3", config.videoAddParam3);
                    config.videoPlayerMrl = config.getStringValue("video_player_mrl", config.videoPlayerMrl);
                    config.videoPlayerParam1 = config.getStringValue("video_player_param1", config.videoPlayerParam1);
                    config.videoPlayerParam2 = config.getStringValue("video_player_param2", config.videoPlayerParam2);
                    config.videoPlayerParam3 = config.getStringValue("video_player_param3", config.videoPlayerParam3);
                    config.videoPlayerParam4 = config.getStringValue("video_player_param4", config.videoPlayerParam4);
                    config.videoPlayerParam5 = config.getStringValue("video_player_param5", config.videoPlayerParam5);
                    config.videoPlayerParam6 = config.getStringValue("video_player_param6", config.videoPlayerParam6);
                    config.videoPlayerParam7 = config.getStringValue("video_player_param7", config.videoPlayerParam7);
                    config.videoPlayerParam8 = config.getStringValue("video_player_param8", config.videoPlayerParam8);
                    config.videoPlayerParam9 = config.getStringValue("video_player_param9", config.videoPlayerParam9);
                    config.videoPlayerAddParam1 = config.getStringValue("video_player_addparam1", config.videoPlayerAddParam1);
                    config.videoPlayerAddParam2 = config.getStringValue("video_player_addparam2", config.videoPlayerAddParam2);
                    config.videoPlayerAddParam3 = config.getStringValue("video_player_addparam3", config.videoPlayerAddParam3);
                    config.videoRecMrl = config.getStringValue("video_rec_mrl", config.videoRecMrl);
                    config.videoRecParam1 = config.getStringValue("video_rec_param1", config.videoRecParam1);
                    config.videoRecParam2 = config.getStringValue("video_rec_param2", config.videoRecParam2);
                    config.videoRecParam3 = config.getStringValue("video_rec_param3", config.videoRecParam3);
                    config.videoRecParam4 = config.getStringValue("video_rec_param4", config.videoRecParam4);
                    config.videoRecParam5 = config.getStringValue("video_rec_param5", config.videoRecParam5);
                    config.videoRecParam6 = config.getStringValue("video_rec_param6", config.videoRecParam6);
                    config.videoRecParam7 = config.getStringValue("video_rec_param7", config.videoRecParam7);
                    config.videoRecParam8 = config.getStringValue("video_rec_param8", config.videoRecParam8);
                    config.videoRecParam9 = config.getStringValue("video_rec_param9", config.videoRecParam9);
                    config.videoRecAddParam1 = config.getStringValue("video_rec_addparam1", config.videoRecAddParam1);
                    config.videoRecAddParam2 = config.getStringValue("video_rec_addparam2", config.videoRecAddParam2);
                    config.videoRecAddParam3 = config.getStringValue("video_rec_addparam3", config.videoRecAddParam3);
                    config.videoScreenMrl = config.getStringValue("video_screen_mrl", config.videoScreenMrl);
                    config.videoScreenParam1 = config.getStringValue("video_screen_param1", config.videoScreenParam1);
                    config.videoScreenParam2 = config.getStringValue("video_screen_param2", config.videoScreenParam2);
                    config.videoScreenParam3 = config.getStringValue("video_screen_param3", config.videoScreenParam3);
                    config.videoScreenParam4 = config.getStringValue("video_screen_param4", config.videoScreenParam4);
                    config.videoScreenParam5 = config.getStringValue("video_screen_param5", config.videoScreenParam5);
                    config.videoScreenParam6 = config.getStringValue("video_screen_param6", config.videoScreenParam6);
                    config.videoScreenParam7 = config.getStringValue("video_screen_param7", config.videoScreenParam7);
                    config.videoScreenParam8 = config.getStringValue("video_screen_param8", config.videoScreenParam8);
                    config.videoScreenParam9 = config.getStringValue("video_screen_param9", config.videoScreenParam9);
                    config.videoScreenAddParam1 = config.getStringValue("video_screen_addparam1", config.videoScreenAddParam1);
                    config.videoScreenAddParam2 = config.getStringValue("video_screen_addparam2", config.videoScreenAddParam2);
                    config.videoScreenAddParam3 = config.getStringValue("video_screen_addparam3", config.videoScreenAddParam3);

                    // The second switch reapplies the mode after the keys, so for 10 and 7 the
                    // minimum levels win over smaller stored values. 8 is not listed, so its
                    // stored keys stand.
                    if (cfgvideo >= 0) {
                        // The switch repeats cases 2, 4, 6 and 10 from above and adds 7; 8 keeps
                        // whatever the video keys set.
                        switch (cfgvideo) {
                            case 2:
                                PhoneCore.videoAllowed = false;
                                PhoneCore.videoEnabled = false;
                                break; //Always off
                            case 4: PhoneCore.videoEnabled = false; break; //off
                            case 6: PhoneCore.videoEnabled = true; break; //Always on
                            // For 10, SDP and auto-send are raised to at least 2, while
                            // auto-accept and receive auto-send are forced to 15.
                            case 10:
                                PhoneCore.videoEnabled = true;
                                if (config.videoSendSdp < 2) config.videoSendSdp = 2;
                                config.videoAutoAccept = 15;
                                if (config.videoAutoSend < 2) config.videoAutoSend = 2;
                                config.videoAutoSendOnRec = 15;
                                config.videoTestMode = false;
                                config.videoTimeStamp = PhoneCore.now();
                                config.videoStartTime = 0L;
                                config.videoFlag = true;
                                break; //Allow
                            // 7 only raises values: SDP to at least 1, auto-accept below 3 to 5,
                            // auto-send to at least 2 and receive auto-send to at least 10.
                            case 7:
                                PhoneCore.videoEnabled = true;
                                if (config.videoSendSdp <= 0) config.videoSendSdp = 1;
                                if (config.videoAutoAccept < 3) config.videoAutoAccept = 5;
                                if (config.videoAutoSend < 2) config.videoAutoSend = 2;
                                if (config.videoAutoSendOnRec < 10) config.videoAutoSendOnRec = 10;
                                config.videoTestMode = false;
                                config.videoTimeStamp = PhoneCore.now();
                                config.videoStartTime = 0L;
                                config.videoFlag = true;
                                break; //Allow
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Throwable e) {}

        // The final video gate runs in its own try block, so it applies even when the video
        // section above was skipped or failed.
        try {
            // Video is turned off when it is not allowed, featureLevel is below 40 or
            // PhoneCore.hasFeature returns false; any one of these is enough.
            if (!PhoneCore.videoAllowed) PhoneCore.videoEnabled = false;
            if (config.featureLevel < 40) PhoneCore.videoEnabled = false;
            if (!PhoneCore.hasFeature()) PhoneCore.videoEnabled = false;
            // When video stays on, SDP sending is at least 1, and when both accept and send are 0
            // or less they become 5 and 1.
            if (PhoneCore.videoEnabled) {
                if (config.videoSendSdp <= 0) config.videoSendSdp = 1;
                if (config.videoAutoAccept <= 0 && config.videoAutoSend <= 0) {
                    config.videoAutoAccept = 5;
                    config.videoAutoSend = 1;
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Resolves AEC, denoise, AGC and codec settings.
     */
    final void applyCodecAndAec()
    {
        // setCodecs receives the "codec" string, and its boolean result decides whether the
        // CPU-time downgrades below run. These two calls are outside any try block, so a throw
        // here leaves the method without running the rest.
        boolean codecIsSet = sipStack.setCodecs(config.getStringValue("codec", ""));
        // prefcodec is passed to setPreferredCodec as read.
        sipStack.setPreferredCodec(config.getStringValue("prefcodec", ""));

        // AEC, denoise, AGC and PLC are resolved in one try block with an empty catch. A throw
        // leaves the values computed so far and skips the log line.
        try {
            // plc_orig decides packet loss concealment and replaces the plc flag read in
            // loadSettings.
            config.plcOrig = config.egate("plc_orig", config.plcOrig);
            // PLC is on for plcOrig above 1, or for plcOrig 1 when cpuClass is -9 or less, or
            // below 9 with a CPU load above 700. Example: plcOrig 1, cpuClass 0, load 800 gives
            // true; load 600 gives false.
            if (config.plcOrig > 0 && (config.plcOrig > 1 || config.cpuClass <= -9 || config.cpuClass < 9 && config.getCpuLoad(true) > 700))
                config.plc = true;
            else
                config.plc = false;
            // plcActiveFlag starts equal to the final plc flag.
            config.plcActiveFlag = config.plc;

            // hardwareMedia decides the hardware denoise and AEC mode settings further down.
            config.hardwareMedia = config.egate("hardwaremedia", config.hardwareMedia);

            // The "denoise" key is remapped 1 to 2, 2 to 3 and 3 to 1, and other values are kept.
            // denoise_orig then receives the remapped value. Example: stored 3 becomes 1, which is
            // the automatic choice below.
            config.denoiseOrig = config.egate("denoise", config.denoiseOrig);
            if (config.denoiseOrig == 1) config.denoiseOrig = 2;
            else if (config.denoiseOrig == 2) config.denoiseOrig = 3;
            else if (config.denoiseOrig == 3) config.denoiseOrig = 1;
            config.denoiseOrig = config.egate("denoise_orig", config.denoiseOrig);

            // AGC uses the same remap: 1 to 2, 2 to 3, 3 to 1. agc_orig then receives the remapped
            // value.
            config.agcOrig = config.egate("agc", config.agcOrig);
            if (config.agcOrig == 1) config.agcOrig = 2;
            else if (config.agcOrig == 2) config.agcOrig = 3;
            else if (config.agcOrig == 3) config.agcOrig = 1;
            config.agcOrig = config.egate("agc_orig", config.agcOrig);

            // aecCalc values 1 and 2 steer the automatic AEC decision below.
            config.aecCalc = config.egate("doaeccalculated", config.aecCalc);

            // The raw aec value maps to a type string: 0 to "none", 1 and 2 to "auto", 3 to
            // "software,hardware,fast". Other values keep the existing aecStr. aec_orig and
            // aectype can then replace the string.
            config.aec = config.egate("aec", config.aec);
            int aecOrigVal = config.aec;
            switch (config.aec) {
                case 0: config.aecStr = "none"; break;
                case 1: config.aecStr = "auto"; break;
                case 2: config.aecStr = "auto"; break;
                case 3: config.aecStr = "software,hardware,fast"; break;
                default: break;
            }

            // aectype is read last and decides the string.
            config.aecStr = config.getStringValue("aec_orig", config.aecStr);
            config.aecStr = config.getStringValue("aectype", config.aecStr);

            // Wrapping in commas makes each test match whole items only. Example: "software,fast"
            // becomes ",software,fast,".
            String aecStr = "," + config.aecStr + ",";
            sipStack.log(5, "EVENT, selected aec is (" + PhoneCore.intName(config.aec) + ") " + aecStr);

            // sa: auto, aecOffByOld: none, sp: software, sh: hardware, sf: fast, sv: volume
            boolean aecOffByOld = false, sa = false, sh = false, sp = false, sv = false, sf = false;
            // The else-if chain sets at most one flag, in the order auto, none, software,
            // hardware, fast, volume. Example: "software,hardware,fast" sets only the software
            // flag. A string shorter than three characters after wrapping, meaning an empty
            // aecStr, counts as auto.
            if (aecStr.length() < 3 || aecStr.indexOf(",-1,") >= 0 || aecStr.indexOf(",auto,") >= 0) sa = true;
            else if (aecStr.indexOf(",0,") >= 0 || aecStr.indexOf(",none,") >= 0) aecOffByOld = true;
            else if (aecStr.indexOf(",1,") >= 0 || aecStr.indexOf(",software,") >= 0) sp = true;
            else if (aecStr.indexOf(",2,") >= 0 || aecStr.indexOf(",hardware,") >= 0) sh = true;
            else if (aecStr.indexOf(",3,") >= 0 || aecStr.indexOf(",fast,") >= 0) sf = true;
            else if (aecStr.indexOf(",4,") >= 0 || aecStr.indexOf(",volume,") >= 0) sv = true;

            // A string matching none of the names or digits, such as "bogus", is treated as auto.
            if (!(sa || aecOffByOld || sp || sh || sf || sv)) sa = true;

            if (sa) aecOffByOld = sp = sh = sf = sv = false;
            if (aecOffByOld && (sa || sp || sh || sf || sv)) aecOffByOld = false;

            // Software gives mode 2 and auto gives mode 1. None, hardware, fast and volume leave
            // mode 0, which the decision below turns into aec 0.
            config.aec = 0;
            config.aecMode = 0;
            if (aecOffByOld) { config.aecMode = 0; config.aec = 0; }
            else if (sp) { config.aecMode = 2; config.aec = 2; }
            else if (sa) { config.aecMode = 1; config.aec = 1; }

            // None clears fast, native and volume AEC. Fast sets aecFast 2, hardware sets
            // aecNative 2, and volume sets aecVolume 2.
            if (aecOffByOld) config.aecFast = config.aecNative = config.aecVolume = 0;
            else if (sf) config.aecFast = 2;
            else if (sh) config.aecNative = 2;
            // The volume flag can only be set alone, so this sets aecVolume 2 only when the string
            // named volume or 4.
            if (sv) config.aecVolume = 2;

            // aecVal only records which rule decided, for the log. Mode 0 gives aec 0 and mode 2
            // gives aec 1. In auto mode aecCalc and cpuClass are tested first, then the CPU load
            // depending on agcOrig and denoiseOrig.
            int aecVal;
            // Example: auto mode, cpuClass 3, aecCalc 0, agcOrig 2 and load 900 reach the last
            // rule, giving aecVal 11 and aec 1.
            if (config.aecMode <= 0) {
                config.aec = 0;
                aecVal = 1;
            } else if (config.aecMode > 1) {
                config.aec = 1;
                aecVal = 2;
            } else if (config.cpuClass >= 0 && config.aecCalc == 1) {
                config.aec = 0;
                aecVal = 3;
            } else if (config.cpuClass <= 0 && config.aecCalc == 2) {
                config.aec = 1;
                aecVal = 4;
            } else if (config.cpuClass <= -18) {
                config.aec = 1;
                aecVal = 5;
            } else if (config.cpuClass >= 18) {
                aecVal = 6;
                config.aec = 0;
            } else if (config.aecCalc == 1) {
                aecVal = 7;
                config.aec = 0;
            } else if (config.aecCalc == 2) {
                aecVal = 8;
                config.aec = 1;
            } else if (config.cpuClass <= -9) {
                config.aec = 1;
                aecVal = 9;
            } else if (config.cpuClass >= 9) {
                aecVal = 10;
                config.aec = 0;
            } else if (config.agcOrig <= 1 && config.denoiseOrig <= 1) {
                if (config.getCpuLoad(true) <= 1150) {
                    aecVal = 14;
                    config.aec = 0;
                } else {
                    aecVal = 13;
                    config.aec = 1;
                }
            } else if (config.getCpuLoad(true) <= 850) {
                aecVal = 12;
                config.aec = 0;
            } else {
                aecVal = 11;
                config.aec = 1;
            }

            // Only auto resolves the values left at 1. aecFast 1 becomes 0 when aec is 1 with load
            // below 1000, or when load is 750 or less; otherwise 2. aecNative 1 becomes 2 above
            // load 550, else 0. Volume AEC is always cleared.
            if (sa) {
                // Here aec is 0 or 1. Examples: aec 1 with load 1200 gives 2; aec 0 with load 800
                // gives 2; aec 0 with load 700 gives 0.
                if (config.aecFast == 1) {
                    if ((config.aec == 1 && config.getCpuLoad(true) < 1000) || (config.aec > 1 && config.getCpuLoad(true) < 750) || config.getCpuLoad(true) <= 750)
                        config.aecFast = 0;
                    else
                        config.aecFast = 2;
                }
                if (config.aecNative == 1) {
                    if (config.getCpuLoad(true) > 550)
                        config.aecNative = 2;
                    else
                        config.aecNative = 0;
                }
                config.aecVolume = 0;
            }

            // hardwareMedia 1 and 2 force hardware denoise and hardware AGC off or on. Other
            // values keep the current settings, though the denoise and AGC rules below may still
            // change them.
            if (config.hardwareMedia == 1) config.hwDenoise = 0;
            else if (config.hardwareMedia == 2) config.hwDenoise = 1;

            // The same two hardwareMedia values set hwAecMode to 0 or 1.
            if (config.hardwareMedia == 1) config.hwAecMode = 0;
            else if (config.hardwareMedia == 2) config.hwAecMode = 1;

            // Through the remap, stored denoise 1 and 2 force levels 1 and 2, 0 turns it off, and
            // 3 becomes automatic. Hardware denoise follows the forced levels unless hardwareMedia
            // is 1.
            if (config.denoiseOrig <= 0) {
                config.denoise = 0;
                config.hwDenoise = 0;
            } else if (config.denoiseOrig > 2) {
                config.denoise = 2;
                if (config.hardwareMedia != 1) config.hwDenoise = 2;
            } else if (config.denoiseOrig > 1) {
                config.denoise = 1;
                if (config.hardwareMedia != 1) config.hwDenoise = 1;
            } else if (config.aec <= 0 && config.agcOrig <= 1 && config.aecMode <= 1) {
                // Automatic denoise with aec off, agcOrig 1 or less and mode 1 or less: load above
                // 1600 gives 2, above 1350 gives 1, otherwise 0.
                if (config.getCpuLoad(true) <= 1600) {
                    if (config.getCpuLoad(true) > 1350) {
                        config.denoise = 1;
                    } else config.denoise = 0;
                } else config.denoise = 2;
            } else if (config.getCpuLoad(true) <= 1450) {
                // Otherwise the cut points are 1450 and 1250: load 1300 gives 1 and 1200 gives 0.
                if (config.getCpuLoad(true) > 1250) {
                    config.denoise = 1;
                } else config.denoise = 0;
            } else config.denoise = 2;

            // agcOrig 2 forces AGC level 1 and hardware AGC mode 1, unless hardwareMedia is 1. A
            // value of 3 or more forces level 2 and mode 2, and 0 or less turns both off. Only
            // agcOrig 1 uses load: with aec on, above 1550 gives 2, 1100 or less gives 0, and
            // anything between gives 1. With aec off the lower cut point is 1300.
            if (config.agcOrig > 0) {
                if (config.agcOrig <= 2) {
                    if (config.agcOrig > 1) {
                        if (config.hardwareMedia != 1) config.hwAecMode = 1;
                        config.agc = 1;
                    } else if (config.aec > 0) {
                        if (config.denoise > 1 && config.getCpuLoad(true) > 1400)
                            config.agc = 2;
                        if (config.getCpuLoad(true) > 1550) config.agc = 2;
                        else if (config.getCpuLoad(true) <= 1100) config.agc = 0;
                        else config.agc = 1;
                    } else {
                        if (config.getCpuLoad(true) > 1550) config.agc = 2;
                        else if (config.getCpuLoad(true) <= 1300) config.agc = 0;
                        else config.agc = 1;
                    }
                } else {
                    if (config.hardwareMedia != 1) config.hwAecMode = 2;
                    config.agc = 2;
                }
            } else {
                config.hwAecMode = 0;
                config.agc = 0;
            }

            // The log shows every resolved level together with the inputs: the original aec value,
            // the string, aecCalc, the deciding rule and whether auto was chosen.
            sipStack.log(5, "EVENT, autovalues aec " + PhoneCore.intName(config.aec) + ", aecfast: " + PhoneCore.intName(config.aecFast) + ", aecnative: " + PhoneCore.intName(config.aecNative) + ", agc: " + PhoneCore.intName(config.agc) + ", denoise: " + PhoneCore.intName(config.denoise) + ", plc: " + PhoneCore.intName(config.plc) + " (aecorigval: " + aecOrigVal + ", str: "+config.aecStr+", aeccalc: " + PhoneCore.intName(config.aecCalc) + ", aecdecision: " + PhoneCore.intName(aecVal) + ", " + (sa ? ": auto" : ": notauto") + ") ");

        } catch (Throwable e) {}

        try {
            // Forced values are applied last and override what applyServerAddress set. The forced
            // display name goes into sipStack.callTo.
            if (PhoneCore.forcedServerAddress.length() > 0) sipStack.serverAddress = PhoneCore.forcedServerAddress;
            if (PhoneCore.forcedUsername.length() > 0) sipStack.username = PhoneCore.forcedUsername;
            if (PhoneCore.forcedPassword.length() > 0) sipStack.password = PhoneCore.forcedPassword;
            if (PhoneCore.forcedDisplayName.length() > 0) sipStack.callTo = PhoneCore.forcedDisplayName;
        } catch (Throwable e) {}

        try {
            // Features are gated by featureLevel. Below 40, G729, the wideband Speex and Opus
            // variants, stereo, iLBC and conferencing are removed. At 20 or below, Speex, Opus,
            // GSM and the transfer type are removed as well. The app's settings offer the
            // restricted ones (G.729, tunnelling) with the pro-version prompt.
            PhoneCore.g729Restricted = config.featureLevel < 40;
            // These gates run before the codec copies are taken, so the copies already reflect
            // featureLevel.
            if (config.featureLevel < 40) config.useG729 = 0;
            if (config.featureLevel < 40) config.useSpeexWb = 0;
            if (config.featureLevel < 40) config.useSpeexUwb = 0;
            if (config.featureLevel <= 20) config.useSpeex = 0;
            if (config.featureLevel < 40) config.useOpusWb = 0;
            if (config.featureLevel < 40) config.useOpusUwb = 0;
            if (config.featureLevel < 40) config.useOpusSwb = 0;
            if (config.featureLevel <= 20) config.useOpus = 0;
            if (config.featureLevel <= 20) config.useGsm = 0;
            if (config.featureLevel < 40) config.stereoMode = false;
            if (config.featureLevel < 40) config.useIlbc = 0;
            // Below 50, iLBC is also dropped unless the server type is 3, the app type is 4, the
            // brand is one of two built-in names (ignoring case), or isDomainKnown returns true.
            if (config.featureLevel < 50 && config.useIlbc > 0 && PhoneCore.serverType != 3 && PhoneCore.appType != 4 && !PhoneCore.brandName.equalsIgnoreCase("mizudroid") && !PhoneCore.brandName.equalsIgnoreCase("mizuphone") && !config.isDomainKnown())
                config.useIlbc = 0;
            if (config.featureLevel <= 20) config.transferType = 0;
            if (config.featureLevel < 40) config.hasConference = false;
            // The copy fields save the Speex and Opus values after feature gating. The CPU-time
            // downgrades below change value and copy together; G.729 and iLBC have no copy.
            config.useSpeexCopy = config.useSpeex;
            config.useSpeexWbCopy = config.useSpeexWb;
            config.useSpeexUwbCopy = config.useSpeexUwb;
            config.useOpusCopy = config.useOpus;
            config.useOpusWbCopy = config.useOpusWb;
            config.useOpusUwbCopy = config.useOpusUwb;
            config.useOpusSwbCopy = config.useOpusSwb;

            // A load result equal to PhoneCore.loadFailCode turns the codec off, after the feature
            // gates.
            if (config.canLoadG729 == PhoneCore.loadFailCode) {
                sipStack.log(3, "WARNING,disabling codec because cannot load");
                config.useG729 = 0;
            }
            // GSM is dropped silently; only G.729 logs a warning.
            if (config.canLoadGsm == PhoneCore.loadFailCode) config.useGsm = 0;

            // Runs only when setCodecs returned true. A codec above 1 is lowered to 1 when its
            // stored codecencodecputime value, keyed by intName of a negative number, is exactly
            // 2.
            if (codecIsSet) {

                /* handle codec cpu time problem */
                if (config.useG729 > 1 && config.egate("codecencodecputime" + PhoneCore.intName(-107), 0) == 2) {
                    // Lowered to 1, not to 0, so the codec stays in the list with its preference
                    // lowered.
                    config.useG729 = 1;
                    sipStack.log(3, "WARNING,disabling codecG729 because previous high load on encode");
                }
                if (config.useIlbc > 1 && config.egate("codecencodecputime" + PhoneCore.intName(-108), 0) == 2) {
                    config.useIlbc = 1;
                    sipStack.log(3, "WARNING,disabling codecILBC because previous high load on encode");
                }
                if (config.useSpeex > 1 && config.egate("codecencodecputime" + PhoneCore.intName(-103), 0) == 2) {
                    // Speex and Opus update their copy fields together with the value.
                    config.useSpeex = config.useSpeexCopy = 1;
                    sipStack.log(3, "WARNING,disabling codecSPEEX because previous high load on encode");
                }
                if (config.useSpeexWb > 1 && config.egate("codecencodecputime" + PhoneCore.intName(-104), 0) == 2) {
                    config.useSpeexWb = config.useSpeexWbCopy = 1;
                    sipStack.log(3, "WARNING,disabling codecSPEEXWB because previous high load on encode");
                }
                if (config.useSpeexUwb > 1 && config.egate("codecencodecputime" + PhoneCore.intName(-105), 0) == 2) {
                    config.useSpeexUwb = config.useSpeexUwbCopy = 1;
                    sipStack.log(3, "WARNING,disabling codecSPEEXUWB because previous high load on encode");
                }

                // The Opus bands follow the same rule, each with its own key suffix.
                if (config.useOpus > 1 && config.egate("codecencodecputime" + PhoneCore.intName(-109), 0) == 2) {
                    config.useOpus = config.useOpusCopy = 1;
                    sipStack.log(3, "WARNING,disabling codecOPUS because previous high load on encode");
                }
                if (config.useOpusWb > 1 && config.egate("codecencodecputime" + PhoneCore.intName(-1011), 0) == 2) {
                    config.useOpusWb = config.useOpusWbCopy = 1;
                    sipStack.log(3, "WARNING,disabling codecOPUSWB because previous high load on encode");
                }
                if (config.useOpusUwb > 1 && config.egate("codecencodecputime" + PhoneCore.intName(-1013), 0) == 2) {
                    config.useOpusUwb = config.useOpusUwbCopy = 1;
                    sipStack.log(3, "WARNING,disabling codecOPUSUWB because previous high load on encode");
                }
                if (config.useOpusSwb > 1 && config.egate("codecencodecputime" + PhoneCore.intName(-1012), 0) == 2) {
                    config.useOpusSwb = config.useOpusSwbCopy = 1;
                    sipStack.log(3, "WARNING,disabling codecOPUSSWB because previous high load on encode");
                }
            }

            // The speeds pick the codecs: a slow device (cfgcpuspeed 1, 2) runs no wideband codec;
            // a slow network (cfgnetworkspeed 1) prefers the compressed codecs to G.711, and a fast
            // one (3) drops the low bandwidth ones (GSM, G.729, iLBC, Speex) unless
            // alwaysallowlowcodec allows them.
            if (config.cpuSpeed == 1 || config.cpuSpeed == 2) config.useSpeexWb = config.useSpeexUwb = config.useOpusWb = config.useOpusSwb = config.useOpusUwb = 0;
            // A slow network caps PCMU and PCMA at 1. Example: usePcmu 2 becomes 1. The fallback
            // below can raise it back to 2.
            if (config.networkSpeed == 1) {
                // Math.min keeps 0 and 1 unchanged and lowers anything larger to 1.
                config.usePcmu = Math.min(config.usePcmu, 1);
                config.usePcma = Math.min(config.usePcma, 1);
            }
            // On a fast network the four low-bandwidth codecs are dropped unless
            // alwaysAllowLowCodec is above 0. loadSettings turns its value 1 into 0 when any codec
            // key was stored.
            if (config.networkSpeed == 3 && PhoneCore.alwaysAllowLowCodec <= 0) config.useGsm = config.useG729 = config.useIlbc = config.useSpeex = 0;

            // When no codec is above 1, PCMU becomes 2 and PCMA at least 1. Example: a slow
            // network that capped everything at 1 ends with PCMU 2.
            if (config.useIlbc < 2 && config.usePcma < 2 && config.usePcmu < 2 && config.useG729 < 2 && config.useSpeex < 2 && config.useGsm < 2 && config.useSpeexWb < 2 && config.useSpeexUwb < 2 && config.useOpus < 2 && config.useOpusWb < 2 && config.useOpusUwb < 2 && config.useOpusSwb < 2) {
                // no preferred codec left: fall back to PCMU/PCMA
                config.usePcmu = 2;
                // PCMA keeps a value of 2 or more and is raised to 1 only from 0 or less.
                if (config.usePcma <= 0) config.usePcma = 1;
            }

        } catch (Throwable e) {config.log(3, "init 0002", e);}

        // The stack starts only when user settings are preferred, and only after every setting
        // above is in place. The call is outside any try block, so its exception reaches the
        // caller.
        if (config.preferUserSettings) sipStack.startStack();
    }
}
