/*
 * Data holder for one certificate found on storage, with its location (disk, path, file name) and
 * details such as serial number, subject, issuer, validity dates and public key algorithm. Every
 * field is final and set only through the constructor, and getters read them back.
 */
package uz.yt.capi.plugin.certkey.dto;

import java.util.Date;

public class KeyInfo {

  private final String disk;

  private final String path;

  private final String name;

  private final String serialNumber;

  private final String subjectName;

  private final Date validFrom;

  private final Date validTo;

  private final String issuerName;

  private final String publicKeyAlgName;

  /**
   * Arguments follow the field order, and nothing is checked, so a null argument is stored and
   * later returned as null.
   */
  public KeyInfo(String disk, String path, String name, String serialNumber, String subjectName, Date validFrom, Date validTo, String issuerName, String publicKeyAlgName) {
    this.disk = disk;
    this.path = path;
    this.name = name;
    this.serialNumber = serialNumber;
    this.subjectName = subjectName;
    this.validFrom = validFrom;
    this.validTo = validTo;
    this.issuerName = issuerName;
    this.publicKeyAlgName = publicKeyAlgName;
  }

  public String getDisk() {
    return disk;
  }

  public String getPath() {
    return path;
  }

  public String getName() {
    return name;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public String getSubjectName() {
    return subjectName;
  }

  public Date getValidFrom() {
    return validFrom;
  }

  public Date getValidTo() {
    return validTo;
  }

  public String getIssuerName() {
    return issuerName;
  }

  public String getPublicKeyAlgName() {
    return publicKeyAlgName;
  }
}
