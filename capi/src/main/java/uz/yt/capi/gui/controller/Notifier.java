/*
 * Callback contract for delivering a titled message tagged with a severity level.
 */
package uz.yt.capi.gui.controller;

public interface Notifier {
	public void send(String title, String text, NotifyType type);
}
