// Stand-in for the host program's API: a day of the program guide.
package devplugin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

public class Date {
  private final LocalDate mDate;

  public Date() {
    this(LocalDate.now());
  }

  public Date(LocalDate date) {
    mDate = date;
  }

  public static Date getCurrentDate() {
    return new Date();
  }

  public Date addDays(int days) {
    return new Date(mDate.plusDays(days));
  }

  /** The start of the day in the local time zone. */
  public Calendar getCalendar() {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(mDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
    return cal;
  }

  public String getFormattedString(String pattern) {
    return mDate.format(DateTimeFormatter.ofPattern(pattern));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Date && ((Date)o).mDate.equals(mDate);
  }

  @Override
  public int hashCode() {
    return mDate.hashCode();
  }

  @Override
  public String toString() {
    return mDate.toString();
  }
}
