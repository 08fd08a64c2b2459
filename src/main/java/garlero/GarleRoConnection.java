/*
 * Talks to the EPGpaid server through HttpURLConnection and keeps the server's session id in a
 * field that every later request sends as a cookie. login posts URL-encoded credentials, while
 * isLoggedIn and logout send body-less requests. All three go through request, which parses the
 * answer as properties, passes the from and until dates on to GarleRo and turns the status into a
 * Result. download uses the same session to copy a server file to disk. Every request path resets
 * certificate validation in a finally block, because open may have turned it off.
 */
package garlero;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * The connection to the EPGpaid server: login with a session, the check of the
 * session, logout and the download of data files.
 * <p>
 * The server answers lines of <code>key=value</code>: <code>status</code> (ok, unpaid,
 * expired or wrong), <code>message</code> and the access dates <code>from</code> and
 * <code>until</code> in milliseconds.
 */
public class GarleRoConnection {
  private static final String URL_LOGIN = "https://www.epgpaid.example/index.php?id=login";
  private static final String URL_STATUS = "https://www.epgpaid.example/index.php?id=status";
  private static final String URL_LOGOUT = "https://www.epgpaid.example/index.php?id=logout";
  private static final String URL_DOWNLOAD = "https://www.epgpaid.example/download/";

  private static final String NO_CONNECTION_TO_LOGIN_SITE = "NO_CONNECTION_TO_LOGIN_SITE";
  private static final String NO_CONNECTION_TO_INTERNET = "NO_CONNECTION_TO_INTERNET";

  /**
   * Fifteen seconds in milliseconds, used for both the connect and the read timeout.
   */
  private static final int TIMEOUT = 15000;

  /**
   * Null until an answer sets a session cookie, and null again after logout. Status and download
   * requests carry the session only after a login answer has set it.
   */
  private String mSession;

  public Result login(String userName, String password, StringBuilder log) {
    append(log, "\nLogin of: " + userName);

    // UTF-8 URL encoding keeps '&', '=' and non-ASCII characters in the name or password from
    // breaking the form; for example, "a&b" is sent as "a%26b".
    return request(URL_LOGIN, "user=" + URLEncoder.encode(userName, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8), log);
  }

  /**
   * Reduces the answer to paid access or not; unpaid, expired, wrong and failed connections all
   * give false.
   */
  public boolean loginBool(String userName, String password, StringBuilder log) {
    return login(userName, password, log).isLoggedIn();
  }

  public Result isLoggedIn(StringBuilder log) {
    append(log, "\nCheck login");

    // A null form means no body is sent and the default GET method stays.
    return request(URL_STATUS, null, log);
  }

  public void logout(StringBuilder log) {
    // Nothing is sent without a session. The session is cleared even when the logout request
    // fails, because request catches the failure and returns.
    if (mSession != null) {
      append(log, "\nLogout");
      request(URL_LOGOUT, null, log);
      mSession = null;
    }
  }

  /**
   * Downloads a file of the server into the target file.
   *
   * @param log The log to append to, may be null.
   * @return true if the file was downloaded.
   */
  public boolean download(String fileName, File targetFile, StringBuilder log) {
    try {
      // The file name is appended to the download URL without encoding.
      HttpURLConnection connection = open(URL_DOWNLOAD + fileName);

      int code = connection.getResponseCode();
      append(log, "\nDownload of " + fileName + ": HTTP " + code);

      // Any code other than 200 leaves the target file untouched and gives false; the error body
      // is not read.
      if (code == HttpURLConnection.HTTP_OK) {
        try (InputStream in = connection.getInputStream()) {
          // REPLACE_EXISTING overwrites an earlier copy. An IOException during the copy is caught
          // below and gives false.
          Files.copy(in, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        return true;
      }
    } catch (IOException e) {
      append(log, "\nDownload of " + fileName + " failed: " + e);
    } finally {
      // open may have replaced the JVM-wide SSL defaults, so they are restored whether the
      // download succeeded, failed or threw.
      SSLTool.resetCertificateValidation();
    }

    return false;
  }

  private HttpURLConnection open(String url) throws IOException {
    // The flag is read on every open, so a changed setting applies to the next request. This must
    // run before openConnection, because a new HttpsURLConnection takes the default socket factory
    // and hostname verifier when it is created.
    if (GarleRo.DISABLE_SSL_CERTIFICATE_VALIDATION) {
      SSLTool.disableCertificateValidation();
    }

    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
    connection.setConnectTimeout(TIMEOUT);
    connection.setReadTimeout(TIMEOUT);

    if (mSession != null) {
      connection.setRequestProperty("Cookie", "session=" + mSession);
    }

    return connection;
  }

  private Result request(String url, String form, StringBuilder log) {
    try {
      HttpURLConnection connection = open(url);

      if (form != null) {
        // setDoOutput must come before getOutputStream; otherwise getOutputStream throws.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        try (OutputStream out = connection.getOutputStream()) {
          out.write(form.getBytes(StandardCharsets.UTF_8));
        }
      }

      // getResponseCode sends the request if it has not been sent yet and reads the status line,
      // so connection failures surface here or at getOutputStream.
      int code = connection.getResponseCode();

      String cookie = connection.getHeaderField("Set-Cookie");

      // Only a header beginning with exactly "session=" is taken, up to the first ';'. For
      // example, "session=abc123; Path=/" gives "abc123". An answer without such a header keeps
      // the old session.
      if (cookie != null && cookie.startsWith("session=")) {
        mSession = cookie.substring(8).split(";")[0];
      }

      String answer = "";

      // Codes below 400 read the normal stream and higher codes read the error stream. The error
      // stream may be null, and then the answer stays empty.
      try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
        if (in != null) {
          answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      }

      Properties values = new Properties();
      // Parses key=value lines. An empty answer yields no properties, so the status is "" and the
      // Result is neither logged in nor valid.
      values.load(new StringReader(answer));

      // The dates are stored only when both are present. A value that is not a decimal long throws
      // NumberFormatException, which is caught below as a failure to reach the login site.
      if (values.getProperty("from") != null && values.getProperty("until") != null) {
        GarleRo.setDateValue(GarleRo.TYPE_DATE_FROM, Long.parseLong(values.getProperty("from")));
        GarleRo.setDateValue(GarleRo.TYPE_DATE_UNTIL, Long.parseLong(values.getProperty("until")));
      }

      String status = values.getProperty("status", "");

      append(log, "\nHTTP " + code + " status: " + status);

      // "ok" sets logged in, and "unpaid" or "expired" sets valid. "wrong" and any other status
      // set neither. The details keep the HTTP code and the raw body, e.g. "HTTP 200\nstatus=ok".
      return new Result(status.equals("ok"), status.equals("unpaid") || status.equals("expired"), values.getProperty("message", ""), "HTTP " + code + "\n" + answer);
    } catch (UnknownHostException e) {
      append(log, "\nNo connection: " + e);

      return new Result(false, false, NO_CONNECTION_TO_INTERNET, e.toString());
    } catch (IOException | NumberFormatException e) {
      append(log, "\nNo connection: " + e);

      return new Result(false, false, NO_CONNECTION_TO_LOGIN_SITE, e.toString());
    } finally {
      SSLTool.resetCertificateValidation();
    }
  }

  private static void append(StringBuilder log, String text) {
    if (log != null) {
      log.append(text);
    }
  }

  /**
   * The answer of the server.
   */
  public static final class Result {
    private final boolean mLoggedIn;
    /**
     * Set only for unpaid or expired answers, so it is never true together with mLoggedIn.
     */
    private final boolean mValid;
    private final String mMessage;
    private final String mDetails;

    private Result(boolean loggedIn, boolean valid, String message, String details) {
      mLoggedIn = loggedIn;
      mValid = valid;
      mMessage = message;
      mDetails = details;
    }

    /**
     * @return true if the credentials are right and the access is paid.
     */
    public boolean isLoggedIn() {
      return mLoggedIn;
    }

    /**
     * @return true if the credentials are right but there is no paid access.
     */
    public boolean isValid() {
      return mValid;
    }

    /**
     * @return The message of the server or one of the codes NO_CONNECTION_TO_LOGIN_SITE
     * and NO_CONNECTION_TO_INTERNET.
     */
    public String getMessage() {
      return mMessage;
    }

    @Override
    public String toString() {
      // The message, a blank line, then the HTTP code and raw answer, e.g. "msg\n\nHTTP
      // 200\nstatus=ok".
      return mMessage + "\n\n" + mDetails;
    }
  }
}
