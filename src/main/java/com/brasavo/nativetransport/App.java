/*
 * Shows a system tray icon with an Exit menu item when the platform supports a tray, after first
 * choosing a Swing look and feel. The icon is tied to NativeTransport in both directions: choosing
 * Exit calls NativeTransport.close(), and close() in turn runs the registered listener that
 * removes the icon.
 */
package com.brasavo.nativetransport;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class App {
	
	private TrayIcon trayIcon;
	private SystemTray tray;
	
	
	
	public App(){
		init();
	}
	
	
	private void init(){
		
		
		// Without tray support nothing is set up, so no close listener is registered either.
		if(!SystemTray.isSupported()){
			System.err.println("System tray is not supported.");
			return;
		}
		
		setLookAndFeel(null);
		
		tray = SystemTray.getSystemTray();
		
		
		String imgName = "576.png";
		Image image;
		try{
			// getResource resolves the name against this class's package. If the image is absent
			// it returns null and ImageIO.read throws IllegalArgumentException. The catch then
			// retries the same name as a file path relative to the working directory.
			image = ImageIO.read(App.this.getClass().getResource(imgName));
		}catch(IOException | IllegalArgumentException e2){
			image = Toolkit.getDefaultToolkit().getImage(imgName);
		}
		
		// create a popup menu
		PopupMenu popup = new PopupMenu();

		// create the exit menu item
		MenuItem exitItem = new MenuItem("  Exit  ");

		exitItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				NativeTransport.close();
			}
		});

		popup.add(exitItem);

		trayIcon = new TrayIcon(image, "车牌识别视频服务程序", popup);
		trayIcon.setImageAutoSize(true);

		trayIcon.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				trayIcon.displayMessage("车牌识别视频服务程序","点击右键可退出此程序!", TrayIcon.MessageType.INFO);
			}
		});

		try {
			tray.add(trayIcon);
			
			
			TransportUtil.addTransportCloseListener(new TransportCloseListener() {
				public void onClose() throws Exception {
					// invokeAndWait blocks until the icon is gone, so close() cannot reach
					// System.exit first. It must not be called on the event thread itself, which
					// is why that case, such as Exit chosen from the menu, removes the icon
					// directly.
					if(!SwingUtilities.isEventDispatchThread()){
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								tray.remove(trayIcon);
							}
						});
					}else{
						tray.remove(trayIcon);
					}
				}
			});
		} catch (AWTException e1) {
			System.err.println("TrayIcon could not be added");
		}
	}
	
	
	
	
	public void setLookAndFeel(String lookAndFeel) {

		// Null or blank input becomes "Nimbus". An installed look and feel whose name equals the
		// input is applied at once; a failure to set it is ignored and the scan goes on.
		if (lookAndFeel == null || (lookAndFeel = lookAndFeel.trim()).length() == 0) {
			lookAndFeel = "Nimbus";
		}

		String nimbusClass = null;
		String windowsClass = null;
		String windowsClassicClass = null;
		String gtkClass = null;

		UIManager.LookAndFeelInfo[] installedLookAndFeels = UIManager.getInstalledLookAndFeels();
		for (int idx = 0; idx < installedLookAndFeels.length; idx++) {

			String v = installedLookAndFeels[idx].getName();
			if (lookAndFeel.equals(v)) {
				try {
					UIManager.setLookAndFeel(installedLookAndFeels[idx].getClassName());
					return;
				} catch (Exception e) {
				}
			}

			if ("Nimbus".equals(v)) {
				// 最优先选择
				nimbusClass = installedLookAndFeels[idx].getClassName();
			} else if ("Windows".equals(v)) {
				windowsClass = installedLookAndFeels[idx].getClassName();
			} else if ("Windows Classic".equals(v)) {
				windowsClassicClass = installedLookAndFeels[idx].getClassName();
			} else if ("GTK+".equals(v)) {
				gtkClass = installedLookAndFeels[idx].getClassName();
			}

		}

		// The fallback order is Nimbus, Windows, Windows Classic, GTK+. The first one installed is
		// tried, and if it throws, the method returns with the look and feel unchanged.
		if (nimbusClass != null) {
			try {
				UIManager.setLookAndFeel(nimbusClass);
				return;
			} catch (Exception e) {
			}
		} else if (windowsClass != null) {
			try {
				UIManager.setLookAndFeel(windowsClass);
				return;
			} catch (Exception e) {
			}
		} else if (windowsClassicClass != null) {
			try {
				UIManager.setLookAndFeel(windowsClassicClass);
				return;
			} catch (Exception e) {
			}
		} else if (gtkClass != null) {
			try {
				UIManager.setLookAndFeel(gtkClass);
				return;
			} catch (Exception e) {
			}
		}

		return;
	}
}
