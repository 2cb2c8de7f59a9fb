/*
 * Asks the user, through a modal dialog, whether the named domain is permitted, and keeps the
 * answer as a three-state Boolean. getPermission blocks until the dialog is hidden. Afterwards
 * isAllowed returns true for Allow, false for Deny, and null if the window was closed without
 * pressing either button.
 */
package uz.yt.capi.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

import uz.yt.capi.gui.PermissionDialog;

public class PermissionFrameController {

	private Boolean allowed;

	public void getPermission(final String domainName) {
		allowed = null;
		final PermissionDialog dialog = new PermissionDialog(null, true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.lDomain.setText(domainName);

		dialog.btnAllow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				allowed = true;
				dialog.setVisible(false);
			}
		});

		dialog.btnDeny.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				allowed = false;
				dialog.setVisible(false);
			}
		});
        dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	public Boolean isAllowed() {
		return allowed;
	}
}
