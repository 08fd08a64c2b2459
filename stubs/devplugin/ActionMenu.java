// Stand-in for the host program's API: the action a plug-in offers for its button.
package devplugin;

import javax.swing.Action;

public class ActionMenu {
  private final Action mAction;

  public ActionMenu(Action action) {
    mAction = action;
  }

  public Action getAction() {
    return mAction;
  }
}
