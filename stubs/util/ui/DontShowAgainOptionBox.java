// Stand-in for the host program's API: an option dialog with a "Don't show again" box.
package util.ui;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import devplugin.Plugin;

public class DontShowAgainOptionBox {
  /** @return The index of the chosen option, as JOptionPane gives it. */
  public static int dontShowAgainMessageBox(Plugin plugin, String id, Component parent, String message, String title,
      int messageType, int optionType, Object[] options, Object initialValue, String dontShowAgainText) {
    JCheckBox dontShowAgain = new JCheckBox(dontShowAgainText != null ? dontShowAgainText : "Don't show again");

    int result = JOptionPane.showOptionDialog(parent, new Object[] {message, dontShowAgain}, title, optionType, messageType, null, options, initialValue);

    if (dontShowAgain.isSelected()) {
      DontShowAgainMessageBox.setMessageBoxId(plugin, id);
    }

    return result;
  }
}
