// Stand-in for the paid data server of the plug-in: a small HTTPS server on port 443 of the loopback
// address with the self-signed certificate stubs/server.p12 (password changeit) for www.epgpaid.example;
// stubs/hosts maps that name to 127.0.0.1 (java -Djdk.net.hosts.file=stubs/hosts).
// It serves the files of a folder at /download/: channels.gz to anybody, the others to a session with
// access. It checks the accounts of the folder's accounts.properties (user=password). Every account is
// "valid, not paid" unless grantAccess is called in the same process; no argument, setting or file grants it.
package dataserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class DataServer {
  private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

  private final File mFolder;
  private final HttpsServer mServer;
  private final Map<String, long[]> mAccess = new ConcurrentHashMap<>();
  private final Map<String, String> mSessions = new ConcurrentHashMap<>();

  public DataServer(File folder, File keyStore) throws Exception {
    mFolder = folder;

    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStore)) {
      keys.load(in, KEYSTORE_PASSWORD);
    }

    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, KEYSTORE_PASSWORD);

    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);

    mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    mServer.setHttpsConfigurator(new HttpsConfigurator(context));
    mServer.createContext("/index.php", this::handlePage);
    mServer.createContext("/download/", this::handleDownload);
    mServer.start();
  }

  public void stop() {
    mServer.stop(0);
  }

  /** Grants the account access from one time to another (milliseconds). */
  public void grantAccess(String user, long from, long until) {
    mAccess.put(user, new long[] {from, until});
  }

  private String accessAnswer(String user) {
    long[] access = mAccess.get(user);

    if (access == null) {
      return "status=unpaid\nmessage=The payment of this account is still open.\n";
    }

    String dates = "from=" + access[0] + "\nuntil=" + access[1] + "\n";

    if (access[1] < System.currentTimeMillis()) {
      return "status=expired\nmessage=The access of this account has expired.\n" + dates;
    }
    else if (access[0] > System.currentTimeMillis()) {
      return "status=unpaid\nmessage=The access of this account starts later.\n" + dates;
    }

    return "status=ok\n" + dates;
  }

  private String sessionUser(HttpExchange exchange) {
    String cookie = exchange.getRequestHeaders().getFirst("Cookie");

    return cookie != null && cookie.startsWith("session=") ? mSessions.get(cookie.substring(8)) : null;
  }

  private void handlePage(HttpExchange exchange) throws IOException {
    String query = String.valueOf(exchange.getRequestURI().getQuery());
    String user = sessionUser(exchange);
    String answer = "status=wrong\nmessage=Not logged in.\n";

    if (query.equals("id=login")) {
      Properties form = new Properties();

      for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
        String[] parts = pair.split("=", 2);
        form.setProperty(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
      }

      Properties accounts = new Properties();
      File accountFile = new File(mFolder, "accounts.properties");

      if (accountFile.isFile()) {
        try (InputStream in = new FileInputStream(accountFile)) {
          accounts.load(in);
        }
      }

      user = form.getProperty("user", "");

      if (!user.isEmpty() && form.getProperty("password", "").equals(accounts.getProperty(user))) {
        String session = UUID.randomUUID().toString();
        mSessions.put(session, user);

        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Secure; HttpOnly");
        answer = accessAnswer(user);
      }
      else {
        answer = "status=wrong\nmessage=Unknown user name or wrong password.\n";
      }
    }
    else if (query.equals("id=status") && user != null) {
      answer = accessAnswer(user);
    }
    else if (query.equals("id=logout") && user != null) {
      mSessions.remove(exchange.getRequestHeaders().getFirst("Cookie").substring(8));
      answer = "status=wrong\nmessage=Logged out.\n";
    }

    send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
  }

  private void handleDownload(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring("/download/".length());
    File file = new File(mFolder, name);
    String user = sessionUser(exchange);

    if (name.contains("/") || name.contains("\\") || !file.isFile() || name.equals("accounts.properties")) {
      send(exchange, 404, new byte[0]);
    }
    else if (!name.equals("channels.gz") && (user == null || !accessAnswer(user).startsWith("status=ok"))) {
      send(exchange, 403, new byte[0]);
    }
    else {
      send(exchange, 200, Files.readAllBytes(file.toPath()));
    }
  }

  private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);

    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** Serves the folder of the first argument until the process ends. */
  public static void main(String[] args) throws Exception {
    new DataServer(new File(args[0]), new File("stubs", "server.p12"));

    System.out.println("Serving " + args[0] + " at https://www.epgpaid.example/");
  }
}
