/*
 * Starts NativeTransport with the given arguments, waits for a system tray icon, prints its
 * tooltip, then calls every listener of the icon's first popup menu item on the Swing event
 * thread, as a click would.
 */
package com.brasavo.nativetransport;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * 以 startApp 启动 NativeTransport, 等托盘图标出现后按下其 Exit 菜单项
 */
public class TrayExitMain {

	public static void main(String[] args) throws Exception {
		NativeTransport.main(args);
		// Polls at most 50 times, 100 ms apart, so it waits about 5 seconds.
		for (int i = 0; i < 50 && SystemTray.getSystemTray().getTrayIcons().length == 0; i++) {
			Thread.sleep(100);
		}
		// If no icon appeared in time, the array is empty and this index throws.
		final TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
		System.out.println("托盘图标: " + icon.getToolTip());
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (ActionListener l : icon.getPopupMenu().getItem(0).getActionListeners()) {
					l.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, "Exit"));
				}
			}
		});
	}
}
