/*
 * Shows a modal password dialog and records the outcome in one shared PasswordInfo, which callers
 * read after getPassword returns. getPassword builds the dialog, wires Cancel, OK and the Enter
 * key, then starts a background thread running CloseByTimeout, which counts down in the dialog
 * title and fires the cancel listener when time runs out. All of these paths share the
 * AtomicBoolean owned by CloseByTimeout, and clearing it stops the countdown. Because the dialog
 * is modal, setVisible(true) blocks until a button, Enter or the timeout hides it, and after that
 * the result fields are set.
 */
package uz.yt.capi.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;

import uz.yt.capi.gui.PasswordDialog;

public class PasswordFrameController {
	/**
	 * Milliseconds; the countdown divides by 1000, so 60000 starts at 60, and any value below 1000
	 * starts at 0 and cancels after one sleep.
	 */
	public static int TIMEOUT = 60000;
	private boolean checkBoxVisible;

	public class CloseByTimeout implements Runnable {

		private final AtomicBoolean running = new AtomicBoolean(false);
		final PasswordDialog passwordDialog;
		private final ActionListener actionListener;

		public CloseByTimeout(PasswordDialog passwordDialog, ActionListener actionListener) {
			this.passwordDialog = passwordDialog;
			this.actionListener = actionListener;
		}

		/**
		 * With time 60 the title shows 60, 59 and so on down to 0, one second apart, and cancels
		 * after the sleep that follows 0, about 61 seconds in all. The loop checks the flag before
		 * each tick, so clearing it ends the thread within a second without firing cancel.
		 */
		public void run() {
			running.set(true);
			int time = TIMEOUT / 1000;
			while (running.get()) {
				passwordDialog.setTitle("Отмена через " + time + " секунд");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {}
				if (time <= 0) {
					// Passes a null event; the cancel listener never reads its argument.
					actionListener.actionPerformed(null);
					running.set(false);
					return ;
				}
				--time;
			}
		}

		private void stop() {
			running.set(false);
		}

		public AtomicBoolean getRunning() {
			return running;
		}
	}

	public class PasswordInfo {
		private boolean ok;
		private char[] password;
		private boolean saveTemporary;

		public boolean isOk() {
			return ok;
		}

		public char[] getPassword() {
			return password;
		}

		public boolean isSaveTemporary() {
			return saveTemporary;
		}
	}

	/**
	 * One instance reused across calls, and getPassword resets only ok, so read password and
	 * saveTemporary only when isOk is true.
	 */
	final PasswordInfo passwordInfo = new PasswordInfo();

	/**
	 * Lets the cancel listener receive the countdown flag after it is built, because the listener
	 * must exist before the CloseByTimeout that owns the flag.
	 */
	public abstract class CustomActionListener implements ActionListener {
		private AtomicBoolean running;
		public void setRunning(AtomicBoolean running) {
			this.running = running;
		}
	}

	public void getPassword(final String title, final String text) {
		passwordInfo.ok = false;
		final PasswordDialog passwordDialog = new PasswordDialog(null, true);
		passwordDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		passwordDialog.setAlwaysOnTop(true);
		passwordDialog.setAutoRequestFocus(true);
		passwordDialog.cbRemember.setVisible(checkBoxVisible);
		passwordDialog.cbRemember.setSelected(false);

		passwordDialog.lTitle.setText(title);
		passwordDialog.lText.setText(text);

		// Clears the flag to stop the countdown, marks the result as not ok, and hides the dialog
		// so the blocking setVisible call returns.
		final CustomActionListener cancelActionListener = new CustomActionListener() {

			AtomicBoolean running;

			public void actionPerformed(ActionEvent e) {
				running.set(false);
				passwordInfo.ok = false;
				passwordDialog.setVisible(false);
			}

			@Override
			public void setRunning(AtomicBoolean running) {
				this.running = running;
			}
		};

		final CloseByTimeout closeByTimeout = new CloseByTimeout(passwordDialog, cancelActionListener);
		final AtomicBoolean running = closeByTimeout.getRunning();
		// Must run before the dialog is shown; until then the listener's flag is null, and a
		// cancel would throw.
		cancelActionListener.setRunning(running);

		passwordDialog.fPassword.addKeyListener(new KeyAdapter() {
            @Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					okPressed(passwordDialog, running);
				}
			}
		});
		passwordDialog.btnCancel.addActionListener(cancelActionListener);
		passwordDialog.btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okPressed(passwordDialog, running);
			}
		});
		passwordDialog.setLocationRelativeTo(null);
		Thread t = new Thread(closeByTimeout);
		t.start();
		// Blocks here because the dialog is modal; the next line also stops the countdown when the
		// window is closed by its frame, which goes through neither listener.
		passwordDialog.setVisible(true);
		running.set(false);
	}

	private void okPressed(PasswordDialog passwordDialog, AtomicBoolean running) {
		char[] password = passwordDialog.fPassword.getPassword();
		// An empty entry is ignored, so the dialog stays open and the countdown keeps running.
		if (password == null || password.length == 0) {
			return;
		}
		running.set(false);
		passwordInfo.ok = true;
		passwordInfo.password = password;
		// The checkbox is unselected when shown and cannot be ticked when hidden, so this is false
		// whenever checkBoxVisible is false.
		passwordInfo.saveTemporary = passwordDialog.cbRemember.isSelected();
		passwordDialog.setVisible(false);
	}

	public PasswordInfo getPasswordInfo() {
		return passwordInfo;
	}

	public boolean isCheckBoxVisible() {
		return checkBoxVisible;
	}

	public void setCheckBoxVisible(boolean checkBoxVisible) {
		this.checkBoxVisible = checkBoxVisible;
	}
}
