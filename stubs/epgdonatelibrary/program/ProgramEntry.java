// Stand-in for the data library: one field of a program. Type 26 is a picture in Base64;
// types 1 (start in minutes after the day start), 29, 31 and 39 are whole numbers; the others are text.
package epgdonatelibrary.program;

import java.util.Base64;

public class ProgramEntry {
  private static final int TYPE_PICTURE = 26;
  private static final int[] TYPES_INT = {1, 29, 31, 39};

  private final Type mType;
  private final String mValue;

  ProgramEntry(int type, String value) {
    mType = new Type(type);
    mValue = value;
    getData();
  }

  public Type getType() {
    return mType;
  }

  public String getDataAsString() {
    return mValue;
  }

  public int getDataAsInt() {
    return Integer.parseInt(mValue.trim());
  }

  /** The picture as bytes, a whole number as Integer, else the text. */
  public Object getData() {
    if (mType.getType() == TYPE_PICTURE) {
      return Base64.getDecoder().decode(mValue.trim());
    }

    for (int type : TYPES_INT) {
      if (mType.getType() == type) {
        return getDataAsInt();
      }
    }

    return mValue;
  }

  public static final class Type {
    private final int mId;

    Type(int id) {
      mId = id;
    }

    public int getType() {
      return mId;
    }
  }
}
