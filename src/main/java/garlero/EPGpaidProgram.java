/*
 * Holds the paid data of one program as named field values and copies them into a host program
 * whose title matches. Each setter puts its value into one ordered map under the key later passed
 * to setField. isValid needs a non-blank title, and update uses that title as the match key. On a
 * match, update writes every other non-null field into the program in the order the keys were
 * first set.
 */
package garlero;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import tvdataservice.MutableProgram;

/**
 * The paid data of one program, written into the program of the host with the same title.
 */
public class EPGpaidProgram implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * LinkedHashMap keeps the order in which keys were first put, and calling a setter again
   * replaces the value but keeps its position, so update writes fields in first-set order. The
   * values are only Strings, boxed ints and byte arrays, so the map can be serialized with the
   * class.
   */
  private final LinkedHashMap<String, Object> mFields = new LinkedHashMap<>();

  public void setTitle(String title) {
    mFields.put("title", title);
  }

  public void setTitleOriginal(String titleOriginal) {
    mFields.put("titleOriginal", titleOriginal);
  }

  public void setSeries(String series) {
    mFields.put("series", series);
  }

  public void setTitleEpisode(String titleEpisode) {
    mFields.put("titleEpisode", titleEpisode);
  }

  public void setTitleEpisodeOriginal(String titleEpisodeOriginal) {
    mFields.put("titleEpisodeOriginal", titleEpisodeOriginal);
  }

  /**
   * The int is autoboxed, so this field is never null once set; 0 is stored and written by update
   * like any other value.
   */
  public void setEpisodeNumber(int episodeNumber) {
    mFields.put("episodeNumber", episodeNumber);
  }

  public void setSeasonNumber(int seasonNumber) {
    mFields.put("seasonNumber", seasonNumber);
  }

  public void setLastProductionYear(int lastProductionYear) {
    mFields.put("lastProductionYear", lastProductionYear);
  }

  /**
   * Stored under the key "shortInfo", so the setter name and the field name given to setField
   * differ.
   */
  public void setShortDescription(String shortDescription) {
    mFields.put("shortInfo", shortDescription);
  }

  public void setDescription(String description) {
    mFields.put("description", description);
  }

  public void setAdditional(String additional) {
    mFields.put("additional", additional);
  }

  public void setActors(String actors) {
    mFields.put("actors", actors);
  }

  public void setDirector(String director) {
    mFields.put("director", director);
  }

  public void setMusic(String music) {
    mFields.put("music", music);
  }

  public void setCamera(String camera) {
    mFields.put("camera", camera);
  }

  public void setModeration(String moderation) {
    mFields.put("moderation", moderation);
  }

  public void setScript(String script) {
    mFields.put("script", script);
  }

  public void setCommentator(String commentator) {
    mFields.put("commentator", commentator);
  }

  public void setCutter(String cutter) {
    mFields.put("cutter", cutter);
  }

  public void setPictureCopyright(String pictureCopyright) {
    mFields.put("pictureCopyright", pictureCopyright);
  }

  public void setPictureDescription(String pictureDescription) {
    mFields.put("pictureDescription", pictureDescription);
  }

  /**
   * The array reference is stored as given, so changes the caller makes to it later show in what
   * update writes.
   */
  public void setPicture(byte[] picture) {
    mFields.put("picture", picture);
  }

  /**
   * @return true if there is a title to find the program by.
   */
  public boolean isValid() {
    // A null title or one made only of whitespace, such as "  ", is invalid. toString works
    // because setTitle only stores Strings.
    return mFields.get("title") != null && !mFields.get("title").toString().trim().isEmpty();
  }

  /**
   * Writes the data into the program if it is the program of this data.
   *
   * @return true if the program has the title of this data and was updated.
   */
  public boolean update(MutableProgram prog) {
    // isValid runs first, so the title fetched for the comparison is non-null. Both sides are
    // trimmed and compared ignoring case: data titled " Tatort " matches a program titled
    // "tatort", and a program with a null title never matches.
    if (!isValid() || prog.getTitle() == null || !prog.getTitle().trim().equalsIgnoreCase(mFields.get("title").toString().trim())) {
      return false;
    }

    for (Map.Entry<String, Object> field : mFields.entrySet()) {
      // The title is the match key and is not written back. Null values are skipped, so a setter
      // called with null never clears a field the program already has.
      if (!field.getKey().equals("title") && field.getValue() != null) {
        prog.setField(field.getKey(), field.getValue());
      }
    }

    // True on any title match, even when no field besides the title was set.
    return true;
  }
}
