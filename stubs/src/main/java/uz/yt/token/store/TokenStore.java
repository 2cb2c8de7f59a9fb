/*
 * Stand-in for the maker's token library (uz.yt.token), which drives an FT Javacard USB token
 * and is not served: the one virtual token, in memory while the program runs. It comes with the
 * token package (AID 5954544F4B454E303031) holding the token applet (AID 5954544F4B454E3030310001)
 * that FTJCPlugin selects. Packages can be deleted and CAP files installed; each applet of an
 * installed CAP starts as a fresh token applet (initial PINs, no files, no key).
 * Card UID 46545649525430310001, ATR 3B88800146544A43564952540B.
 */
package uz.yt.token.store;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;
import net.sourceforge.gpj.cardservices.AID;
import net.sourceforge.gpj.cardservices.CapFile;
import net.sourceforge.gpj.cardservices.exceptions.GPInstallForLoadException;

import org.bouncycastle.util.encoders.Hex;

import uz.yt.token.dto.Applet;
import uz.yt.token.dto.ChipId;
import uz.yt.token.dto.Package;
import uz.yt.token.dto.TokenConnectionParams;
import uz.yt.token.params.ParametersProvider;
import uz.yt.token.service.Service;

public class TokenStore {

    private static final byte[] CHIP_ID = Hex.decode("46545649525430310001");
    private static final byte[] ATR = Hex.decode("3B88800146544A43564952540B");
    private static final AID TOKEN_PACKAGE = new AID(Hex.decode("5954544F4B454E303031"));
    private static final AID TOKEN_APPLET = new AID(Hex.decode("5954544F4B454E3030310001"));
    // GlobalPlatform test key 404142...4F, no diversification, C-MAC, 255-byte load blocks
    private static final byte[] GP_TEST_KEY = Hex.decode("404142434445464748494A4B4C4D4E4F");
    private static final TokenConnectionParams DEFAULT_PARAMS
            = new TokenConnectionParams(GP_TEST_KEY, GP_TEST_KEY, GP_TEST_KEY, 0, 1, 255);

    private final ChipId chipId = new ChipId(CHIP_ID);
    private final VirtualCardService cardService = new VirtualCardService();
    private final Map<AID, List<AID>> packages = new LinkedHashMap<>();
    private final Map<AID, Service> applets = new HashMap<>();
    // the virtual card opens no secure channel, so these are kept and not used
    private final TokenConnectionParams connectionParams;

    public TokenStore(ParametersProvider parametersProvider) {
        cardService.open();
        connectionParams = parametersProvider.provide(cardService, DEFAULT_PARAMS);
        List<AID> tokenApplets = new LinkedList<>();
        tokenApplets.add(TOKEN_APPLET);
        install(TOKEN_PACKAGE, tokenApplets);
    }

    public ChipId getChipId() {
        return chipId;
    }

    public CardService getCardService() {
        return cardService;
    }

    public synchronized List<Package> listPackages() throws CardServiceException {
        checkConnected();
        List<Package> list = new LinkedList<>();
        for (List<AID> appletAIDs : packages.values()) {
            List<Applet> pa = new LinkedList<>();
            for (AID aid : appletAIDs) {
                pa.add(new Applet(aid));
            }
            list.add(new Package(pa));
        }
        return list;
    }

    public synchronized Service selectApplet(AID aid) throws CardServiceException {
        checkConnected();
        Service service = applets.get(aid);
        if (service == null) {
            throw new CardServiceException("Applet " + aid + " is not installed", 0x6A82);
        }
        return service;
    }

    public synchronized void deletePackage(AID packageAID) throws CardServiceException {
        checkConnected();
        List<AID> appletAIDs = packages.remove(packageAID);
        if (appletAIDs == null) {
            throw new CardServiceException("Package " + packageAID + " is not loaded", 0x6A88);
        }
        for (AID aid : appletAIDs) {
            applets.remove(aid);
        }
    }

    public synchronized void loadAndInstallCap(InputStream in) throws IOException, CardServiceException, GPInstallForLoadException {
        checkConnected();
        CapFile capFile = new CapFile(in);
        if (packages.containsKey(capFile.getPackageAID())) {
            throw new GPInstallForLoadException("Package " + capFile.getPackageAID() + " is already loaded");
        }
        install(capFile.getPackageAID(), new LinkedList<>(capFile.getAppletAIDs()));
    }

    private void install(AID packageAID, List<AID> appletAIDs) {
        packages.put(packageAID, appletAIDs);
        for (AID aid : appletAIDs) {
            applets.put(aid, new Service());
        }
    }

    private void checkConnected() throws CardServiceException {
        if (!cardService.isOpen()) {
            throw new CardServiceException("Token is not connected");
        }
    }

    // the virtual card's connection: it has an ATR, its applets answer through Service, not APDUs
    private static class VirtualCardService extends CardService {

        private boolean open;

        @Override
        public void open() {
            open = true;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU apdu) throws CardServiceException {
            throw new CardServiceException("The virtual token takes no APDUs");
        }

        @Override
        public byte[] getATR() {
            return ATR.clone();
        }

        @Override
        public void close() {
            open = false;
        }

        @Override
        public boolean isConnectionLost(Exception e) {
            return false;
        }
    }
}
