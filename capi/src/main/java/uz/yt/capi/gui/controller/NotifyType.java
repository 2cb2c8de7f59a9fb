/*
 * Severity levels a notification can carry, with NONE for untagged messages.
 */
package uz.yt.capi.gui.controller;

public enum NotifyType {
	ERROR, WARNING, INFO, NONE
}
