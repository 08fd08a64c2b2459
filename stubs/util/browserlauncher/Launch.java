// Stand-in for the host program's API: opens a web page; here it prints the address.
package util.browserlauncher;

public class Launch {
  public static void openURL(String url) {
    System.out.println("Open web page: " + url);
  }
}
