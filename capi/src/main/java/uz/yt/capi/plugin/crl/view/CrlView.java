/*
 * Write-only view of a CRL: issuer, update times, signature algorithm and signature as strings,
 * plus the entry count in size. It has no getters, so the fields are read only when the object is
 * serialized. size stays 0 until setSize is called.
 */
package uz.yt.capi.plugin.crl.view;

public class CrlView {

    private String issuerDN;
    private String thisUpdate;
    private String nextUpdate;
    private String sigAlgName;
    private String sigAlgOID;
    private String signature;
    private int size;

    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    public void setThisUpdate(String thisUpdate) {
        this.thisUpdate = thisUpdate;
    }

    public void setNextUpdate(String nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public void setSigAlgName(String sigAlgName) {
        this.sigAlgName = sigAlgName;
    }

    public void setSigAlgOID(String sigAlgOID) {
        this.sigAlgOID = sigAlgOID;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
