// Stand-in for the host program's API: a program whose fields a plug-in may change.
package tvdataservice;

import java.util.LinkedHashMap;
import java.util.Map;

import devplugin.Program;

public class MutableProgram implements Program {
  private final int mStartTime;
  private final Map<String, Object> mFields = new LinkedHashMap<>();

  public MutableProgram(int startTime, String title) {
    mStartTime = startTime;
    setField("title", title);
  }

  @Override
  public int getStartTime() {
    return mStartTime;
  }

  /** Sets a field by its name; a null value removes it. */
  public void setField(String name, Object value) {
    if (value == null) {
      mFields.remove(name);
    }
    else {
      mFields.put(name, value);
    }
  }

  public Object getField(String name) {
    return mFields.get(name);
  }

  @Override
  public String getTitle() {
    return (String)mFields.get("title");
  }

  public String getShortInfo() {
    return (String)mFields.get("shortInfo");
  }

  public String getDescription() {
    return (String)mFields.get("description");
  }

  public void setDescription(String description) {
    setField("description", description);
  }

  /** All fields, a picture as its size. */
  public String toFieldString() {
    StringBuilder b = new StringBuilder(String.format("%02d:%02d", mStartTime / 60, mStartTime % 60));

    for (Map.Entry<String, Object> field : mFields.entrySet()) {
      Object value = field.getValue() instanceof byte[] ? ((byte[])field.getValue()).length + " bytes" : field.getValue();
      b.append("\n    ").append(field.getKey()).append(": ").append(String.valueOf(value).replace("\n", "\n      "));
    }

    return b.toString();
  }

  @Override
  public String toString() {
    return String.format("%02d:%02d %s", mStartTime / 60, mStartTime % 60, getTitle());
  }
}
