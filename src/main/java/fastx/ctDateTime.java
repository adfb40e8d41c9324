package fastx;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date and time (to the second), changeable in place: addDays, addMonths, addTime and clearTime
 * change this value and return it. Made from the texts the database gives ('yyyy-mm-dd',
 * 'yyyy-mm-dd hh:mm:ss') and the Czech texts users type ('d.m.yyyy' or 'd-m-yyyy', 'd.m.yy', 'd.m.' = this year,
 * each optionally followed by 'hh:mm[:ss]'); a text that holds no date gives the current time.
 */
public class ctDateTime {
  static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.\\d*)?)?)?");
  static final Pattern CZ = Pattern.compile("(\\d{1,2})[.-]\\s*(\\d{1,2})[.-]\\s*(\\d{4}|\\d{2})?(?!\\d)(?:\\s+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?");
  static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy"),
      DATETIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
  LocalDateTime t;

  /** The current time. */
  public ctDateTime() {
    t = LocalDateTime.now().withNano(0);
  }

  /** A copy of D (the current time when D is null). */
  public ctDateTime(ctDateTime d) {
    t = d == null ? LocalDateTime.now().withNano(0) : d.t;
  }

  /** The date and time in S (see the class comment); the current time when S holds none. */
  public ctDateTime(String s) {
    t = parse(s, false);
    if (t == null)
      t = LocalDateTime.now().withNano(0);
  }

  /** Sets the date and time in S (see the class comment); unchanged when S holds none. */
  public ctDateTime setString(String s) {
    LocalDateTime p = parse(s, false);
    if (p != null)
      t = p;
    return this;
  }

  /** The date in S; null when there is none (STRICT: also when S holds more or an invalid date). */
  static LocalDateTime parse(String s, boolean strict) {
    if (s == null)
      return null;
    s = s.trim();
    boolean iso = true;
    Matcher m = ISO.matcher(s);
    if (!m.lookingAt()) {
      iso = false;
      m = CZ.matcher(s);
      if (!m.lookingAt())
        return null;
    }
    if (strict && m.end() != s.length())
      return null;
    int y = m.group(iso ? 1 : 3) == null ? LocalDate.now().getYear() : Integer.parseInt(m.group(iso ? 1 : 3));
    int mo = Integer.parseInt(m.group(2)), d = Integer.parseInt(m.group(iso ? 3 : 1));
    int h = num(m.group(4)), mi = num(m.group(5)), sec = num(m.group(6));
    if (y < 100)
      y += 2000;
    try {
      if (strict)
        return LocalDateTime.of(y, mo, d, h, mi, sec);
      return LocalDate.of(y, 1, 1).plusMonths(mo - 1).plusDays(d - 1).atStartOfDay().plusHours(h).plusMinutes(mi)
          .plusSeconds(sec);
    }
    catch (RuntimeException e) {
      return null;
    }
  }

  static int num(String s) {
    return s == null ? 0 : Integer.parseInt(s);
  }

  /** Whether S is a valid date (and time) in one of the accepted forms. */
  public static boolean isValidDate(String s) {
    return parse(s, true) != null;
  }

  public static ctDateTime now() {
    return new ctDateTime();
  }

  /** Today at 0:00. */
  public static ctDateTime today() {
    return new ctDateTime().clearTime();
  }

  /** Today as 'dd.mm.yyyy'. */
  public static String todayStr() {
    return today().getDateString();
  }

  /** Now as 'dd.mm.yyyy hh:mm:ss'. */
  public static String nowStr() {
    return now().getDateTimeString();
  }

  /** D as an SQL literal, the JDBC escape {d 'yyyy-mm-dd'} at 0:00, else {ts 'yyyy-mm-dd hh:mm:ss'}; NULL when D is null. */
  public static String date2SQL(ctDateTime d) {
    return d == null ? "NULL" : d.t.toLocalTime().equals(LocalTime.MIDNIGHT) ? "{d '" + d.t.toLocalDate() + "'}"
        : "{ts '" + d.t.toLocalDate() + " " + d.t.toLocalTime().withNano(0) + (d.t.getSecond() == 0 ? ":00" : "") + "'}";
  }

  /** The date in S as an SQL date literal (see date2SQL); NULL when S holds no date. */
  public static String sDate2SQL(String s) {
    LocalDateTime p = parse(s, false);
    return p == null ? "NULL" : "{d '" + p.toLocalDate() + "'}";
  }

  /** 'dd.mm.yyyy'. */
  public String getDateString() {
    return t.format(DATE);
  }

  /** 'dd.mm.yyyy hh:mm:ss'. */
  public String getDateTimeString() {
    return t.format(DATETIME);
  }

  /** The date alone at 0:00, else the date and time. */
  public String getString() {
    return t.toLocalTime().equals(LocalTime.MIDNIGHT) ? getDateString() : getDateTimeString();
  }

  public String toString() {
    return getString();
  }

  public ctDateTime addDays(int n) {
    t = t.plusDays(n);
    return this;
  }

  /** N months later; the day is cut to the month's last one when needed. */
  public ctDateTime addMonths(int n) {
    t = t.plusMonths(n);
    return this;
  }

  public ctDateTime addTime(int hours, int minutes, int seconds) {
    t = t.plusHours(hours).plusMinutes(minutes).plusSeconds(seconds);
    return this;
  }

  /** Sets the time to 0:00. */
  public ctDateTime clearTime() {
    t = t.toLocalDate().atStartOfDay();
    return this;
  }

  /** Calendar days from this date to the date of D (negative when D is earlier); times are ignored. */
  public long daysBefore(ctDateTime d) {
    return ChronoUnit.DAYS.between(t.toLocalDate(), d.t.toLocalDate());
  }

  /** Seconds from this time to D. */
  public long secondsBefore(ctDateTime d) {
    return ChronoUnit.SECONDS.between(t, d.t);
  }

  public int year() {
    return t.getYear();
  }

  /** 1 = January. */
  public int month() {
    return t.getMonthValue();
  }

  public int day() {
    return t.getDayOfMonth();
  }

  public int hour() {
    return t.getHour();
  }

  public int minute() {
    return t.getMinute();
  }

  /** The day of the week: 1 = Sunday, 2 = Monday, ... 7 = Saturday. */
  public int weekDay() {
    DayOfWeek w = t.getDayOfWeek();
    return w == DayOfWeek.SUNDAY ? 1 : w.getValue() + 1;
  }
}
