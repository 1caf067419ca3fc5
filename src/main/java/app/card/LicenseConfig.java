/*
 * Picks the library and companion file names, download addresses and device tag for a reader type
 * from the token's second character, and keeps one shared instance. 'C' and 'W' switch to their
 * own set; any other character keeps the defaults. getLibraryPath joins baseName to the library
 * file name, and getPermissions returns the flag array only for region "CA".
 */
package app.card;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

/*
 * Shared instance holding the library file names, download URLs and dates for a reader type.
 * */
public final class LicenseConfig {

  /**
   * Created on the first getInstance call and returned unchanged afterwards, whatever later
   * arguments are passed; the check is not synchronized.
   */
  public static LicenseConfig instance = null;
  public final String region;
  public final Date releaseDate;
  public final Date expiryDate;
  public final boolean[] permissions;
  public final Date cutoffDate;
  public String primaryUrl = "https://docs.google.com/uc?export=download&id=FILE_ID_DLS";
  public String mirrorUrl = "https://www.download.mirror.example/?id=07c16";
  public String fallbackUrl = "https://www.vendor.example/download?id=07c16";
  public String licenseUrl = "https://www.license.example/TDA_DLS/rdnidlib.dls";
  public String libraryFile = "/rdnidlib.dls";
  public String tlsFile = "/rdnidlib.tls";
  public String deviceTag = ",MS";
  /**
   * Never set in this class. Until something sets it, getLibraryPath starts with the text "null".
   */
  public String baseName;
  public boolean useLocalPath = false;

  public LicenseConfig(String serial, String token) {

    this.releaseDate = makeDate(2021, 10, 30);
    this.expiryDate = makeDate(2021, 11, 30);
    this.cutoffDate = makeDate(2022, 5, 1);
    this.permissions = new boolean[]{true, false, false, false};

    // The second character of the token selects the reader type
    char deviceType = token.charAt(1);
    if (deviceType == 'C') {
      libraryFile = "/rdnidlib.dlc";
      tlsFile = "/rdnidlib.tlc";
      deviceTag = ",MC";
      primaryUrl = "https://docs.google.com/uc?export=download&id=FILE_ID_DLC";
      mirrorUrl = "https://www.download.mirror.example/?id=9a5d1";
      fallbackUrl = "https://www.vendor.example/download/?id=9a5d1";
      licenseUrl = "https://www.license.example/DLC/RDNIDLib.DLC";
    } else if (deviceType == 'W') {
      libraryFile = "/rdnidlib.dlw";
      tlsFile = "/rdnidlib.tlw";
      deviceTag = ",MW";
      primaryUrl = "https://docs.google.com/uc?export=download&id=FILE_ID_DLW";
      mirrorUrl = "https://www.download.mirror.example/?id=d62eb";
      fallbackUrl = "https://www.vendor.example/download/?id=d62eb";
      licenseUrl = "https://www.license.example/TDKW_DLW/RDNIDlib.DLW";
    } else {
      // otherwise keep the MS defaults
    }
    // The serial is stored as region, which getPermissions compares with "CA".
    this.region = serial;
  }

  public static LicenseConfig getInstance(String serial, String token) {
    if (instance == null) {
      instance = new LicenseConfig(serial, token);
    }
    return instance;

  }

  /**
   * m is 1-based and converted to Calendar's 0-based month, e.g. m = 1 sets JANUARY (0). The time
   * becomes midnight in the default time zone.
   */
  public static Date makeDate(int y, int m, int d) {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.YEAR, y);
    cal.set(Calendar.MONTH, m-1);
    cal.set(Calendar.DAY_OF_MONTH, d);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  public final String getLibraryPath() { return baseName + libraryFile; }

  /**
   * Where a download of url goes: the licence server that the system property "licence.server"
   * names (default http://127.0.0.1:8089, this machine) with url's path and query, so that no run
   * reaches the addresses above.
   */
  public static String server(String url) throws MalformedURLException {
    return System.getProperty("licence.server", "http://127.0.0.1:8089") + new URL(url).getFile();
  }

  public final boolean[] getPermissions() {
    // The "CA" case returns the stored array itself, so a caller that changes it changes the
    // config. Every other region gets a fresh all-false array.
    if (region.compareTo("CA") == 0) {
      return this.permissions;
    }
    return new boolean[]{false, false, false, false};
  }
}
