/*
 * Runs Application.main on a daemon thread in this JVM, waits for the TLS port and one tray icon,
 * checks the tray menu labels and then drives its developer-mode checkbox. With the mode off, a
 * plugin call from an origin without a key is refused; with it on, the first call from each origin
 * opens a PermissionDialog, answered by a helper thread, and that answer holds for later calls
 * from the same origin. Turning the mode off refuses again, even the origin allowed before.
 */
package uz.yt.capi.ws;

import static org.junit.Assert.*;
import static uz.yt.capi.ws.ApplicationIT.*;

import java.awt.CheckboxMenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;
import org.junit.Test;
import uz.yt.capi.gui.PermissionDialog;

/** The program run in-process (Application.main): developer mode from its tray menu and the permission dialog. */
public class DeveloperModeTest {
    static final String LIST = "{\"plugin\":\"certkey\",\"name\":\"list_disks\"}", REFUSED = "API-key для домена недействителен.";
    static final String A = "http://a.test:8080", B = "http://b.test";

    @Test
    public void developerModeAsksTheUserPerOrigin() throws Exception {
        assertFalse("port 64646 already taken", open(64646));
        // A daemon thread cannot keep the test JVM alive if main never returns.
        Thread main = new Thread(() -> Application.main(new String[0]));
        main.setDaemon(true);
        main.start();
        waitFor(() -> open(64443) && SystemTray.getSystemTray().getTrayIcons().length == 1);
        PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            labels.add(menu.getItem(i).getLabel());
        }
        assertEquals(List.of("Установить сертификат E-IMZO", "Открыть https://127.0.0.1:64443/", "-",
                "Режим разработчика", "-", "E-IMZO-v3.37"), labels);
        // Index 3 is the developer-mode checkbox, by the labels just checked.
        CheckboxMenuItem mode = (CheckboxMenuItem) menu.getItem(3);

        fails(REFUSED, ws(WS, A, LIST));
        // setState fires no listeners, so click also calls each ItemListener with a matching
        // event, as a user's click would.
        click(mode, true);
        String[] asked = new String[1];
        // The helper starts before the call, which blocks until the dialog is answered.
        Thread user = answer(true, asked);
        assertTrue(ws(WS, A, LIST).getAsJsonObject().get("success").getAsBoolean());
        user.join();
        assertEquals(A, asked[0]);
        // No dialog comes for the same origin; the helper has already finished and would not
        // answer one.
        assertTrue("allowed once, not asked again", ws(WS, A, LIST).getAsJsonObject().get("success").getAsBoolean());
        user = answer(false, asked);
        fails(REFUSED, ws(WS, B, LIST));
        user.join();
        assertEquals(B, asked[0]);
        // B was denied once and stays refused without a new dialog.
        fails(REFUSED, ws(WS, B, LIST));
        click(mode, false);
        fails(REFUSED, ws(WS, A, LIST));
    }

    static void click(CheckboxMenuItem item, boolean on) {
        item.setState(on);
        for (ItemListener l : item.getItemListeners()) {
            l.itemStateChanged(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(),
                    on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        }
    }

    /** Answers the next permission dialog from a background thread; puts the domain it asked about in asked[0]. */
    static Thread answer(boolean allow, String[] asked) {
        // Cleared first so a domain left by an earlier answer cannot pass the later check.
        asked[0] = null;
        Thread t = new Thread(() -> {
            try {
                waitFor(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof PermissionDialog && w.isShowing()) {
                            PermissionDialog d = (PermissionDialog) w;
                            // Reads the label and clicks on the event dispatch thread, as Swing
                            // requires, and waits until that is done.
                            SwingUtilities.invokeAndWait(() -> {
                                asked[0] = d.lDomain.getText();
                                (allow ? d.btnAllow : d.btnDeny).doClick();
                            });
                            return true;
                        }
                    }
                    return false;
                });
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions; a timeout ends only this thread, and
                // the test then fails on asked[0].
                throw new IllegalStateException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }
}
