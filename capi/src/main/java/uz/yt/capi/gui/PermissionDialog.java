/*
 * Builds the developer-mode dialog that asks whether a domain may access E-IMZO: a fixed prompt,
 * the domain in bold below it, and Allow and Deny buttons at the bottom right. Only lDomain and
 * the two buttons are exposed, for the controller to fill and wire and for tests to click.
 */
package uz.yt.capi.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Окно разрешения доступа домену (режим разработчика). Поведение задает PermissionFrameController.
 */
public class PermissionDialog extends JDialog {

    public final JLabel lDomain = new JLabel();
    public final JButton btnAllow = new JButton("Разрешить");
    public final JButton btnDeny = new JButton("Запретить");

    public PermissionDialog(Frame parent, boolean modal) {
        super(parent, "Режим разработчика", modal);

        lDomain.setFont(lDomain.getFont().deriveFont(Font.BOLD));

        JPanel top = new JPanel(new BorderLayout(0, 5));
        top.add(new JLabel("Разрешить доступ к E-IMZO для домена:"), BorderLayout.NORTH);
        top.add(lDomain, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnAllow);
        buttons.add(btnDeny);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(top, BorderLayout.NORTH);
        content.add(buttons, BorderLayout.SOUTH);

        setContentPane(content);
        // Keeps this dialog above all other windows, which PasswordDialog does not do.
        setAlwaysOnTop(true);
        setResizable(false);
        pack();
    }

    // the controller sets the texts after construction: fit and center the dialog when it is shown
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            pack();
            setLocationRelativeTo(getOwner());
        }
        // When the dialog is modal this blocks until it is hidden.
        super.setVisible(visible);
    }
}
