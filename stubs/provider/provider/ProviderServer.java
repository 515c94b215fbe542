package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the VoIP provider's web API and file storage, on 127.0.0.1: a small working
 * replacement for the servers the app talks to over HTTP and FTP (the real ones cannot be had).
 * It keeps its accounts, numbers, balances, SMS and PBX data in memory and the uploaded files in
 * one folder, which the FTP server writes and /filetransfer/ serves. Paths (the app's URL
 * templates in settings point at them; fields come as query or form parameters, or JSON bodies):
 * <pre>
 * /signup            static sign-up form: username, password, email, name, phone; a phone gets an SMS code
 * /signup/verify     the SMS code step: userid, code
 * /signup/lock       lock a phone number for the sign-ups from this address: phone
 * /signup/countries  country list, /signup/fields the dynamic form, /signup/dynamic its submit
 * /signup/did        offer count free DID numbers
 * /signup/auto       auto-created account (plain text answers)
 * /login             HTTP basic auth: the account's SIP credentials
 * /xautoprovget      provisioning for the device at the address of the last web login
 * /balance, /rate    balance of username/password, price per minute of number
 * /sms/send, /sms/receive, /sms/incoming   SMS out, waiting SMS, an SMS arriving from the network
 * /callback, /p2p    call the account's phone back / connect it with number: username, password, number
 * /contacts          which of contacts have an account
 * /api/user_api_login, get_call_log, get_phone_book, set_call_transfer   the IPKOM PBX API
 * /upload            multipart file upload (X-filename, X-user headers)
 * /filetransfer/...  the stored files
 * </pre>
 * Start: {@code java provider.ProviderServer [httpPort [ftpPort [folder [sipDomain]]]]}; the FTP
 * account is upload/upload.
 */
public final class ProviderServer
{
	public static final String FTP_USER = "upload", FTP_PASSWORD = "upload";

	/** An account; balance in cents. */
	public static final class User
	{
		public String name, password, email = "", fullName = "", phone = "", country = "", id, code = "", exten;
		public boolean verified;
		public long balance = 500;
		/** The PBX API's calls: time, type, from, to. */
		public final List<String[]> callLog = new ArrayList<String[]>();
		public final List<String[]> sms = new ArrayList<String[]>();
		public String transferTarget = "", apiToken = "";
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** Text messages the provider sent out to phone numbers outside its accounts, by number. */
	public final Map<String, List<String>> sentSms = new HashMap<String, List<String>>();
	/** Phone numbers taken for sign-up, each with the address that took it (the lock and the sign-up name no user). */
	public final Map<String, String> lockedPhones = new HashMap<String, String>();
	/** Accepted callback and p2p requests: kind, the account's phone, the number it is connected with. */
	public final List<String[]> callRequests = new ArrayList<String[]>();
	public final List<String> freeNumbers = new ArrayList<String>();
	private final Map<String, String> webLogins = new HashMap<String, String>();
	private final Random random = new Random();
	/** Told of each account that becomes active, e.g. to add it to the SIP server. */
	public java.util.function.Consumer<User> onNewAccount = u -> {};
	public final File folder;
	public final String sipDomain;
	private HttpServer http;
	private FtpServer ftp;
	private int ftpPort;

	public ProviderServer(File folder, String sipDomain)
	{
		this.folder = folder;
		this.sipDomain = sipDomain;
		for (int i = 0; i < 20; i++) freeNumbers.add(Integer.toString(4930100 + i));
	}

	public static void main(String[] args) throws Exception
	{
		File dir = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("provider").toFile();
		ProviderServer s = new ProviderServer(dir, args.length > 3 ? args[3] : "127.0.0.1");
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? Integer.parseInt(args[1]) : 2121);
		System.out.println("provider stand-in: http://127.0.0.1:" + s.httpPort() + "/ ftp://" + FTP_USER + ":" + FTP_PASSWORD + "@127.0.0.1:" + s.ftpPort() + "/ files in " + dir);
	}

	/** Starts HTTP and FTP on 127.0.0.1; port 0 picks a free one. */
	public ProviderServer start(int httpPort, int ftpPort) throws Exception
	{
		folder.mkdirs();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "provider http"); t.setDaemon(true); return t; }));
		http.start();
		if (ftpPort == 0) try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { ftpPort = s.getLocalPort(); }
		FtpServerFactory f = new FtpServerFactory();
		ListenerFactory l = new ListenerFactory();
		l.setServerAddress("127.0.0.1");
		l.setPort(ftpPort);
		f.addListener("default", l.createListener());
		BaseUser u = new BaseUser();
		u.setName(FTP_USER);
		u.setPassword(FTP_PASSWORD);
		u.setHomeDirectory(folder.getAbsolutePath());
		u.setAuthorities(Collections.singletonList(new WritePermission()));
		f.getUserManager().save(u);
		// uploads name their folder in the path; a CWD into a missing one makes it
		f.getFtplets().put("mkdirs", new DefaultFtplet()
		{
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, java.io.IOException
			{
				if (request.getCommand().equalsIgnoreCase("CWD") && request.hasArgument())
				{
					FtpFile dir = session.getFileSystemView().getFile(request.getArgument());
					if (!dir.doesExist()) dir.mkdir();
				}
				return super.beforeCommand(session, request);
			}
		});
		ftp = f.createServer();
		ftp.start();
		this.ftpPort = ftpPort;
		return this;
	}

	public void stop()
	{
		if (http != null) http.stop(0);
		if (ftp != null) ftp.stop();
	}

	public int httpPort() { return http.getAddress().getPort(); }
	public int ftpPort() { return ftpPort; }
	public String url() { return "http://127.0.0.1:" + httpPort(); }

	/** The last text the provider sent to a phone number, "" when none. */
	public synchronized String lastSmsTo(String number)
	{
		List<String> l = sentSms.get(number);
		return l == null || l.isEmpty() ? "" : l.get(l.size() - 1);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws java.io.IOException
	{
		int status = 200;
		byte[] body;
		String type = "text/plain; charset=UTF-8";
		try
		{
			String path = ex.getRequestURI().getPath();
			byte[] in = read(ex.getRequestBody());
			if (path.startsWith("/filetransfer/"))
			{
				File f = new File(folder, path.substring(14)).getCanonicalFile();
				if (!f.getPath().startsWith(folder.getCanonicalPath()) || !f.isFile()) { status = 404; body = "not found".getBytes("UTF-8"); }
				else
				{
					body = Files.readAllBytes(f.toPath());
					String t = java.net.URLConnection.guessContentTypeFromName(f.getName());
					if (t != null) type = t;
				}
			}
			else if (path.equals("/upload")) body = upload(ex, in).getBytes("UTF-8");
			else
			{
				Map<String, String> p = params(ex.getRequestURI().getRawQuery(), new String(in, "UTF-8"));
				String answer;
				synchronized (this) { answer = answer(path, p, ex); }
				if (answer == null) { status = 404; answer = "error: no such request " + path; }
				else if (answer.startsWith("401 ")) { status = 401; answer = answer.substring(4); }
				body = answer.getBytes("UTF-8");
			}
		}
		catch (Throwable e)
		{
			status = 500;
			body = ("error: " + e).getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] read(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		return b.toByteArray();
	}

	private static final Pattern JSON_PAIR = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"?([^\",}]*)\"?");

	/** Query and form parameters, or the pairs of a JSON body (read leniently: the app sends ",}"). */
	static Map<String, String> params(String query, String body) throws Exception
	{
		Map<String, String> p = new HashMap<String, String>();
		for (String src : new String[]{query, body.trim().startsWith("{") ? null : body})
		{
			if (src == null || src.length() == 0) continue;
			for (String part : src.split("&"))
			{
				int eq = part.indexOf('=');
				if (eq > 0) p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8").toLowerCase(), URLDecoder.decode(part.substring(eq + 1), "UTF-8").trim());
			}
		}
		Matcher m = JSON_PAIR.matcher(body);
		while (body.trim().startsWith("{") && m.find()) p.put(m.group(1).toLowerCase(), m.group(2).trim());
		return p;
	}

	private static String get(Map<String, String> p, String... names)
	{
		for (String n : names) if (p.get(n) != null && p.get(n).length() > 0) return p.get(n);
		return "";
	}

	private User account(Map<String, String> p)
	{
		User u = users.get(get(p, "username", "user", "login"));
		return u != null && u.verified && u.password.equals(get(p, "password", "pass", "pwd")) ? u : null;
	}

	/** The account a number reaches: its name, its phone or its DID number. */
	private User byNumber(String number)
	{
		for (User u : users.values()) if (u.name.equals(number) || u.phone.equals(number) || number.equals(u.exten)) return u;
		return null;
	}

	/** Whether an existing account verified this phone number: no other sign-up takes it. */
	private boolean phoneVerified(String phone)
	{
		for (User u : users.values()) if (u.verified && u.phone.equals(phone)) return true;
		return false;
	}

	private static String money(long cents)
	{
		return String.format(java.util.Locale.ROOT, "%d.%02d", cents / 100, Math.abs(cents % 100));
	}

	private String answer(String path, Map<String, String> p, HttpExchange ex) throws Exception
	{
		if (path.equals("/signup") || path.equals("/signup/auto") || path.equals("/signup/dynamic"))
		{
			String name = get(p, "username", "login"), pass = get(p, "password"), phone = get(p, "phone");
			String client = ex.getRemoteAddress().getAddress().getHostAddress();
			String error = "";
			if (!name.matches("[A-Za-z0-9_-]{2,40}") || pass.length() < 4) error = "Invalid username or password";
			else if (users.containsKey(name)) error = "Username already exists";
			else if (phone.length() > 0 && (phoneVerified(phone) || lockedPhones.containsKey(phone) && !lockedPhones.get(phone).equals(client))) error = "Phone number already in use";
			boolean auto = path.endsWith("auto"), dynamic = path.endsWith("dynamic");
			if (error.length() > 0)
			{
				if (auto) return "error: " + error.toLowerCase();
				return dynamic ? "{\"error\":\"" + error + "\"}" : "{\"status\":\"error\",\"message\":\"" + error + "\"}";
			}
			User u = new User();
			u.name = name;
			u.password = pass;
			u.email = get(p, "email", "mail");
			u.fullName = get(p, "name");
			u.country = get(p, "country");
			u.id = Integer.toString(users.size() + 1);
			u.exten = Integer.toString(100 + users.size() + 1);
			// one of the offered DID numbers becomes the account's number; another number is the user's phone
			if (freeNumbers.remove(phone)) u.exten = phone;
			else u.phone = phone;
			if (u.phone.length() > 0) lockedPhones.put(u.phone, client);
			users.put(name, u);
			if (u.phone.length() > 0 && !auto && !dynamic)
			{
				u.code = Integer.toString(1000 + random.nextInt(9000));
				sendSms(phone, "Your verification code: " + u.code);
				return "{\"message\":\"Account created. Enter the code sent to " + phone + "\",\"user_id\":\"" + u.id + "\",\"username\":\"" + name + "\",\"password\":\"" + pass + "\"}";
			}
			u.verified = true;
			onNewAccount.accept(u);
			if (auto) return "user " + name + ": exec completed";
			if (dynamic) return "{\"error\":\"\",\"data\":{\"Login\":\"" + name + "\",\"Password\":\"" + pass + "\"}}";
			return "{\"message\":\"Account created\",\"user_id\":\"" + u.id + "\",\"username\":\"" + name + "\",\"password\":\"" + pass + "\"}";
		}
		if (path.equals("/signup/verify"))
		{
			for (User u : users.values())
			{
				if (!u.id.equals(get(p, "userid")) && !u.name.equals(get(p, "username"))) continue;
				if (u.code.length() == 0 || !u.code.equals(get(p, "code"))) return "{\"status\":\"error\",\"message\":\"Wrong code\"}";
				u.verified = true;
				u.code = "";
				onNewAccount.accept(u);
				return "{\"message\":\"Phone number verified\",\"sip_username\":\"" + u.name + "\",\"sip_password\":\"" + u.password + "\"}";
			}
			return "{\"status\":\"error\",\"message\":\"No such account\"}";
		}
		if (path.equals("/signup/lock"))
		{
			String phone = get(p, "phone");
			if (!phone.matches("[0-9+]{3,25}")) return "error: invalid phone number";
			String client = ex.getRemoteAddress().getAddress().getHostAddress();
			if (phoneVerified(phone) || (lockedPhones.containsKey(phone) ? !lockedPhones.get(phone).equals(client) : byNumber(phone) != null)) return "error: phone number already in use";
			lockedPhones.put(phone, client);
			return "OK, locked " + phone;
		}
		if (path.equals("/signup/countries"))
			return "{\"error\":\"\",\"data\":[{\"n\":\"Germany\",\"c\":\"DE\"},{\"n\":\"Hungary\",\"c\":\"HU\"},{\"n\":\"United Kingdom\",\"c\":\"GB\"}]}";
		if (path.equals("/signup/fields"))
			return "{\"error\":\"\",\"data\":{\"fields\":["
					+ "{\"name\":\"username\",\"displayName\":\"Username\",\"type\":\"text\",\"value\":\"\",\"mandatory\":\"yes\",\"validation\":\"user\"},"
					+ "{\"name\":\"password\",\"displayName\":\"Password\",\"type\":\"text\",\"value\":\"\",\"mandatory\":\"yes\",\"validation\":\"password\"},"
					+ "{\"name\":\"email\",\"displayName\":\"E-mail\",\"type\":\"email\",\"value\":\"\",\"mandatory\":\"yes\",\"validation\":\"mail\"},"
					+ "{\"name\":\"country\",\"displayName\":\"Country\",\"type\":\"select\",\"value\":\"\",\"mandatory\":\"no\",\"validation\":\"no\"}]}}";
		if (path.equals("/signup/did"))
		{
			int count = Math.max(1, Math.min(freeNumbers.size(), Integer.parseInt("0" + get(p, "count").replaceAll("[^0-9]", ""))));
			if (freeNumbers.isEmpty()) return "error: no free numbers";
			return "OK phonenumber " + String.join(",", freeNumbers.subList(0, count));
		}
		if (path.equals("/login"))
		{
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			auth = auth == null ? "" : auth.trim();
			if (!auth.startsWith("Basic ")) return "401 {\"error\":\"authorization required\"}";
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
			Map<String, String> q = new HashMap<String, String>();
			q.put("username", pair.substring(0, Math.max(0, pair.indexOf(':'))));
			q.put("password", pair.substring(pair.indexOf(':') + 1));
			User u = account(q);
			if (u == null) return "401 {\"error\":\"wrong username or password\"}";
			webLogins.put(ex.getRemoteAddress().getAddress().getHostAddress(), u.name);
			return "{\"phones\":[{\"name\":\"" + u.name + "\",\"secret\":\"" + u.password + "\",\"type\":\"sip\"}]}";
		}
		if (path.equals("/xautoprovget"))
		{
			User u = users.get(webLogins.get(ex.getRemoteAddress().getAddress().getHostAddress()));
			if (u == null) return "ERROR: no web login from this address";
			return "sipusername=" + u.name + "\npassword=" + u.password + "\nserveraddress_user=" + sipDomain + "\n";
		}
		if (path.equals("/balance"))
		{
			User u = account(p);
			return u == null ? "ERROR: wrong username or password" : money(u.balance) + " EUR";
		}
		if (path.equals("/rate"))
		{
			String n = get(p, "number").replaceAll("[^0-9+]", "");
			if (n.length() < 3) return "ERROR: invalid number";
			if (byNumber(n) != null) return "0.00";
			return n.startsWith("+") || n.startsWith("00") ? "0.09" : "0.02";
		}
		if (path.equals("/sms/send"))
		{
			User u = account(p);
			String to = get(p, "to"), text = get(p, "text", "message");
			if (u == null) return "ERROR: wrong username or password";
			if (to.length() == 0 || text.length() == 0) return "ERROR: no recipient or text";
			if (u.balance < 10) return "ERROR: not enough credit";
			u.balance -= 10;
			User r = byNumber(to);
			if (r != null) r.sms.add(new String[]{u.phone.length() > 0 ? u.phone : u.name, text});
			else sendSms(to, text);
			return "OK, message sent to " + to;
		}
		if (path.equals("/callback") || path.equals("/p2p"))
		{
			User u = account(p);
			String n = get(p, "number").replaceAll("[^0-9+]", "");
			if (u == null) return "ERROR: wrong username or password";
			if (n.length() < 3) return "ERROR: invalid number";
			if (u.balance <= 0) return "ERROR: not enough credit";
			String own = u.phone.length() > 0 ? u.phone : u.exten;
			callRequests.add(new String[]{path.substring(1), own, n});
			return path.equals("/callback") ? "OK, calling you back at " + own + " to connect " + n : "OK, connecting " + own + " with " + n;
		}
		if (path.equals("/sms/incoming"))
		{
			User r = byNumber(get(p, "to"));
			if (r == null) return "ERROR: unknown number";
			r.sms.add(new String[]{get(p, "from"), get(p, "text", "message")});
			return "OK";
		}
		if (path.equals("/sms/receive"))
		{
			User u = account(p);
			if (u == null) return "ERROR: wrong username or password";
			StringBuilder sb = new StringBuilder();
			for (String[] m : u.sms) sb.append(m[0]).append(',').append(m[1].replace('\n', ' ')).append('\n');
			u.sms.clear();
			return sb.toString();
		}
		if (path.equals("/contacts"))
		{
			StringBuilder sb = new StringBuilder(",");
			for (String c : get(p, "contacts").split(","))
				if (byNumber(c.trim()) != null) sb.append(c.trim()).append(":1,");
			return sb.toString();
		}
		if (path.startsWith("/api/")) return pbx(path.substring(5), p);
		return null;
	}

	private void sendSms(String number, String text)
	{
		List<String> l = sentSms.get(number);
		if (l == null) sentSms.put(number, l = new ArrayList<String>());
		l.add(text);
	}

	/** The IPKOM PBX API: JSON in and out, "error" empty on success; every call carries the account's credentials. */
	private String pbx(String call, Map<String, String> p)
	{
		User u = account(p);
		if (u == null || !u.apiToken.equals(get(p, "token"))) return "{\"error\":\"wrong username, password or token\"}";
		if (call.equals("user_api_login")) return "{\"error\":\"\",\"exten\":\"" + u.exten + "\"}";
		if (call.equals("get_phone_book"))
		{
			StringBuilder sb = new StringBuilder();
			for (User c : users.values())
				if (c != u) sb.append(sb.length() > 0 ? "," : "").append("{\"name\":\"").append(c.fullName.length() > 0 ? c.fullName : c.name).append("\",\"number\":\"").append(c.exten).append("\"}");
			return "{\"error\":\"\",\"data\":[" + sb + "]}";
		}
		if (call.equals("get_call_log"))
		{
			long since = Long.parseLong("0" + get(p, "time").replaceAll("[^0-9]", ""));
			StringBuilder sb = new StringBuilder();
			for (String[] c : u.callLog)
				if (Long.parseLong(c[0]) >= since) sb.append(sb.length() > 0 ? "," : "").append("{\"time\":\"" + c[0] + "\",\"type\":\"" + c[1] + "\",\"src\":\"" + c[2] + "\",\"dst\":\"" + c[3] + "\"}");
			return "{\"error\":\"\",\"data\":[" + sb + "]}";
		}
		if (call.equals("set_call_transfer"))
		{
			String target = get(p, "transfer_target");
			if (target.length() == 0) return "{\"error\":\"no transfer target\"}";
			u.transferTarget = target;
			u.callLog.add(new String[]{Long.toString(System.currentTimeMillis() / 1000), "transfer", get(p, "exten"), target});
			return "{\"error\":\"\",\"message\":\"call transferred to " + target + "\"}";
		}
		return "{\"error\":\"unknown api call " + call + "\"}";
	}

	/** multipart/form-data: the "file" part is stored as X-filename (or its own file name) under the X-user folder. */
	private String upload(HttpExchange ex, byte[] in) throws Exception
	{
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct == null || ct.indexOf("boundary=") < 0) throw new IllegalArgumentException("not multipart");
		byte[] boundary = ("--" + ct.substring(ct.indexOf("boundary=") + 9).trim()).getBytes("ISO-8859-1");
		String raw = new String(in, "ISO-8859-1");
		String b = new String(boundary, "ISO-8859-1");
		for (String part : raw.split(Pattern.quote(b)))
		{
			int head = part.indexOf("\r\n\r\n");
			if (head < 0 || part.substring(0, head).indexOf("name=\"file\"") < 0) continue;
			Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
			String name = ex.getRequestHeaders().getFirst("X-filename");
			if ((name == null || name.length() == 0) && m.find()) name = m.group(1);
			String user = ex.getRequestHeaders().getFirst("X-user");
			File dir = new File(folder, user == null || user.length() == 0 ? "uploads" : "uploads/" + user.replaceAll("[^A-Za-z0-9_.-]", "_"));
			dir.mkdirs();
			File f = new File(dir, new File(name).getName());
			String data = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			Files.write(f.toPath(), data.getBytes("ISO-8859-1"));
			return "OK " + folder.toPath().relativize(f.toPath()).toString().replace('\\', '/');
		}
		throw new IllegalArgumentException("no file part");
	}
}
