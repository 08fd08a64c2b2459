// Stand-in for the host program's API: Swing helpers.
package util.ui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import util.browserlauncher.Launch;

public class UiUtilities {
  private static final int HELP_TEXT_WIDTH = 600;

  /** A read-only HTML text, wrapped to a fixed width, whose links open in the browser. */
  public static JEditorPane createHtmlHelpTextArea(String html) {
    return createHtmlHelpTextArea(html, new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
          Launch.openURL(e.getURL().toString());
        }
      }
    });
  }

  public static JEditorPane createHtmlHelpTextArea(String html, HyperlinkListener listener) {
    JEditorPane pane = new JEditorPane("text/html", html);
    pane.setEditable(false);
    pane.setOpaque(false);
    pane.addHyperlinkListener(listener);
    pane.setSize(HELP_TEXT_WIDTH, Short.MAX_VALUE);
    pane.setPreferredSize(new Dimension(HELP_TEXT_WIDTH, pane.getPreferredSize().height));

    return pane;
  }

  /** The last modal dialog that is showing, else the given window. */
  public static Window getLastModalChildOf(Window parent) {
    Window result = parent;

    for (Window w : Window.getWindows()) {
      if (w instanceof Dialog && ((Dialog)w).isModal() && w.isShowing()) {
        result = w;
      }
    }

    return result;
  }
}
