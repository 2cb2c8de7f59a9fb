/*
 * Stand-in for GPJ (net.sourceforge.gpj.cardservices), which is not served: reads a CAP file
 * (a zip with <package path>/javacard/*.cap components) for the package AID in its Header
 * component and the applet AIDs in its Applet component.
 */
package net.sourceforge.gpj.cardservices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CapFile {

    private static final int HEADER_TAG = 1;
    private static final int APPLET_TAG = 3;
    private static final int MAGIC = 0xDECAFFED;

    private AID packageAID;
    private final List<AID> appletAIDs = new LinkedList<>();

    public CapFile(InputStream in) throws IOException {
        byte[] header = null;
        byte[] applet = null;
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            String name = entry.getName();
            if (name.endsWith("javacard/Header.cap")) {
                header = readAll(zip);
            } else if (name.endsWith("javacard/Applet.cap")) {
                applet = readAll(zip);
            }
        }
        if (header == null) {
            throw new IOException("CAP file has no Header component");
        }
        readHeader(header);
        if (applet != null) {
            readApplets(applet);
        }
    }

    public AID getPackageAID() {
        return packageAID;
    }

    public List<AID> getAppletAIDs() {
        return appletAIDs;
    }

    // tag 1, u2 size, u4 magic, u1 minor, u1 major, u1 flags, package: u1 minor, u1 major, u1 AID length, AID
    private void readHeader(byte[] c) throws IOException {
        try {
            int magic = ((c[3] & 0xFF) << 24) | ((c[4] & 0xFF) << 16) | ((c[5] & 0xFF) << 8) | (c[6] & 0xFF);
            if (c[0] != HEADER_TAG || magic != MAGIC) {
                throw new IOException("CAP Header component is invalid");
            }
            int aidLength = c[12] & 0xFF;
            packageAID = new AID(c, 13, aidLength);
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            throw new IOException("CAP Header component is invalid", e);
        }
    }

    // tag 3, u2 size, u1 count, then for each applet: u1 AID length, AID, u2 install method offset
    private void readApplets(byte[] c) throws IOException {
        try {
            if (c[0] != APPLET_TAG) {
                throw new IOException("CAP Applet component is invalid");
            }
            int count = c[3] & 0xFF;
            int offset = 4;
            for (int i = 0; i < count; i++) {
                int aidLength = c[offset] & 0xFF;
                appletAIDs.add(new AID(c, offset + 1, aidLength));
                offset += 1 + aidLength + 2;
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            throw new IOException("CAP Applet component is invalid", e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
