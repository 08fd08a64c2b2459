// Stand-in for the host program's API: a form builder that grows row by row.
package util.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

public class EnhancedPanelBuilder extends PanelBuilder {
  public EnhancedPanelBuilder(String encodedColumnSpecs) {
    super(new FormLayout(encodedColumnSpecs, ""));
  }

  /** Appends a row of the given size, growing if asked. */
  public EnhancedPanelBuilder addRow(String encodedRowSpec, boolean grow) {
    appendRow(grow ? encodedRowSpec + ":grow" : encodedRowSpec);

    return this;
  }
}
