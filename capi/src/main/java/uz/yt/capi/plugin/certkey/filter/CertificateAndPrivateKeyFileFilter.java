/*
 * Accepts only certificate files that have a private key file beside them. A file passes when its
 * name ends in .cer and a file exists at the same absolute path with that ending replaced by .prk.
 */
package uz.yt.capi.plugin.certkey.filter;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class CertificateAndPrivateKeyFileFilter implements FileFilter {

  public static final String CERTIFICATE_FILE_NAME_EXT = ".cer";
  public static final String PRIVATEKEY_FILE_NAME_EXT = ".prk";

  // matches only the trailing certificate extension
  private static final String CERTIFICATE_EXT_REGEX = Pattern.quote(CERTIFICATE_FILE_NAME_EXT) + "$";

  /**
   * For example, "user.cer" becomes "user.prk", while "user.cer.bak" is returned unchanged because
   * the pattern is anchored to the end.
   */
  public static String getPrivateKeyFileName(String certificateFileName) {
    return certificateFileName.replaceAll(CERTIFICATE_EXT_REGEX, PRIVATEKEY_FILE_NAME_EXT);
  }

  @Override
  public boolean accept(File file) {
    if (file.getName().endsWith(CERTIFICATE_FILE_NAME_EXT)) {
      File privateKeyFile = new File(file.getAbsolutePath().replaceAll(CERTIFICATE_EXT_REGEX, PRIVATEKEY_FILE_NAME_EXT));
      if (privateKeyFile.exists()) {
        return true;
      }
    }
    return false;
  }
}
