// Stand-in for the host program's API: an action of a plug-in's menu or button.
package devplugin;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class ContextMenuAction extends AbstractAction {
  public ContextMenuAction(String name, Icon icon) {
    super(name, icon);
  }
}
