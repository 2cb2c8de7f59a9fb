/*
 * Builds the password (PIN) entry dialog: a bold title and a text line at the top, the password
 * field with the remember checkbox in the middle, and OK and Cancel at the bottom right. The
 * components are public final fields so the controller can fill the texts and attach listeners,
 * and tests can type into them and click them. The dialog adds no listeners of its own.
 */
package uz.yt.capi.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Окно ввода пароля (ПИН кода). Поведение задает PasswordFrameController.
 */
public class PasswordDialog extends JDialog {

    public final JLabel lTitle = new JLabel();
    public final JLabel lText = new JLabel();
    /**
     * The 25 columns set the field's preferred width, and through pack the dialog's width.
     */
    public final JPasswordField fPassword = new JPasswordField(25);
    public final JCheckBox cbRemember = new JCheckBox("Запомнить пароль");
    public final JButton btnOk = new JButton("OK");
    public final JButton btnCancel = new JButton("Отмена");

    public PasswordDialog(Frame parent, boolean modal) {
        super(parent, "Пароль", modal);

        // Only the title is bold; it and lText stay empty until the controller sets their text.
        lTitle.setFont(lTitle.getFont().deriveFont(Font.BOLD));

        JPanel top = new JPanel(new BorderLayout(0, 5));
        top.add(lTitle, BorderLayout.NORTH);
        top.add(lText, BorderLayout.CENTER);

        // Two rows of equal height, 5 pixels apart, so the checkbox sits under the field.
        JPanel center = new JPanel(new GridLayout(2, 1, 0, 5));
        center.add(fPassword);
        center.add(cbRemember);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(top, BorderLayout.NORTH);
        content.add(center, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);

        setContentPane(content);
        setResizable(false);
        pack();
    }

    // the controller sets the texts after construction: fit and center the dialog when it is shown
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The dialog is packed again because the labels were empty at construction; without
            // this it would keep its first, narrower size.
            pack();
            setLocationRelativeTo(getOwner());
        }
        // For a modal dialog this call blocks until the dialog is hidden, so packing and centering
        // must come before it.
        super.setVisible(visible);
    }
}
