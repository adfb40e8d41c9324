/*
 * Holds app-wide static services and formatting helpers. A static initializer creates a task
 * runner with argument 8 and a map loader, opens the maps and creates an image cache directory;
 * any exception is only printed. Degree values are formatted as degrees, minutes and seconds or
 * parsed back, and millisecond durations as hh:mm:ss. A byte reader walks tab-separated rows
 * through the shared static cursors nbb, nbi and nblength, so byteReaderReset must run first and
 * only one buffer can be read at a time.
 */
package juno.geo;

import freelance.cApplet;

import java.io.File;

public class App
{
    // basic run-time objects
    static TaskThread basicRunner = null;
    public static MapManager imageLoader = null;

    // state of the tab separated byte reader
    public static int nbb;
    public static int nbi;
    public static int nblength;

    static
    {
	try {
	    basicRunner = TaskThread.createTaskThread(8);
	    imageLoader = MapManager.createImageLoader();
	    imageLoader.openMaps();
	    new File("imageCache").mkdir();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public static void perform(TaskThread.Task task, Object arg)
    {
	basicRunner.perform(task, arg);
    }

    /**
     * Appends the sign, whole degrees, two-digit minutes and truncated two-digit seconds, e.g.
     * -1.5 gives -1°30'00''.
     */
    public static StringBuffer getFmtDegreeStr(StringBuffer sb, double value)
    {
	if (value < 0.0) {
	    value *= -1.0;
	    sb.append("-");
	}
	int degrees = (int) value;
	sb.append(degrees).append("\u00b0");
	double minutesExact = (value - degrees) * 60.0;
	int minutes = (int) minutesExact;
	double seconds = (minutesExact - minutes) * 60.0;
	if (minutes < 10) sb.append("0");
	sb.append(minutes).append("'");
	if (seconds < 10.0) sb.append("0");
	sb.append(Integer.toString((int) seconds));
	Object unused = null;
	sb.append("''");
	return sb;
    }

    /** Parses degrees given as D°M'S'' or D,M'S''; plain numbers are returned as they are. */
    public static double degree2double(String s)
    {
	if (s == null) return 0.0;
	int degEnd = s.indexOf('\u00b0');
	if (degEnd == -1) degEnd = s.indexOf(',');
	if (degEnd == -1) return cApplet.string2double(s);
	int minEnd = s.indexOf('\'', degEnd + 1);
	int secEnd;
	if (minEnd == -1) {
	    minEnd = s.length();
	    secEnd = -1;
	} else {
	    secEnd = s.indexOf('\'', minEnd + 1);
	    if (secEnd == -1) secEnd = s.length();
	}
	// Example: "12,30'15''" gives degEnd 2, minEnd 5 and secEnd 8, so the result is 12 + 30/60 +
	// 15/3600 = 12.5041...
	double frac = cApplet.string2double(s.substring(degEnd + 1, minEnd)) / 60.0
	    + (secEnd != -1 ? cApplet.string2double(s.substring(minEnd + 1, secEnd)) : 0.0) / 3600.0;
	// The fraction takes the sign of the string because the degree part parses as negative and the
	// fraction is added to it.
	if (s.trim().startsWith("-")) frac = -frac;
	return cApplet.string2double(s.substring(0, degEnd)) + frac;
    }

    /**
     * Uses a comma separator and keeps the seconds as decimal text cut to five characters, e.g.
     * 10.25 gives 10,15'00.0''.
     */
    public static String getFmtDegreeStr(double value)
    {
	String sign;
	if (value < 0.0) {
	    sign = "-";
	    value *= -1.0;
	} else {
	    sign = "";
	}
	int degrees = (int) value;
	double minutesExact = (value - degrees) * 60.0;
	int minutes = (int) minutesExact;
	double seconds = (minutesExact - minutes) * 60.0;
	String minStr;
	if (minutes < 10) minStr = "0" + minutes;
	else minStr = "" + minutes;
	String secStr;
	if (seconds < 10.0) secStr = "0" + seconds;
	else secStr = "" + seconds;
	if (secStr.length() > 5) secStr = secStr.substring(0, 5);
	return sign + degrees + "," + minStr + "'" + secStr + "''";
    }

    public static StringBuffer getFmtTime(StringBuffer sb, long millis)
    {
	// Hours are not wrapped at 24, e.g. 3725000 ms gives 3725 s and 01:02:05.
	long totalSec = millis / 1000L;
	long hours = totalSec / 3600L;
	long rest = totalSec - hours * 3600L;
	long minutes = rest / 60L;
	long seconds = rest - minutes * 60L;
	if (hours < 10L) sb.append(0);
	sb.append(hours).append(":");
	if (minutes < 10L) sb.append(0);
	sb.append(minutes).append(":");
	if (seconds < 10L) sb.append(0);
	sb.append(seconds);
	return sb;
    }

    public String describeTask()
    {
	return "Initializing application";
    }

    public static boolean byteReaderReset(byte[] data)
    {
	nbi = 0;
	nbb = 0;
	nblength = data.length;
	return nblength > 0;
    }

    public static void byteNextRow(byte[] data)
    {
	while (nbb < nblength && data[nbb] != '\n') nbb++;
	// Steps past the newline so nbi points at the row's first field.
	nbb++;
	nbi = nbb;
    }

    public static String byteNextToken(byte[] data)
    {
	nbb = nbi;
	while (nbi < nblength && data[nbi] != '\t') nbi++;
	// An empty field between two tabs yields null, not an empty string.
	String token = nbi > nbb ? new String(data, nbb, nbi - nbb) : null;
	nbi++;
	return token;
    }

    public static void byteSkipTabs(byte[] data, int count)
    {
	// Each pass skips one field together with its trailing tab.
	for (; count > 0 && nbi < nblength; count--) {
	    while (nbi < nblength && data[nbi] != '\t') nbi++;
	    nbi++;
	}
    }
}
