/*
 * Swing and AWT helpers. They find a component's owning window, pick a look and feel with
 * fallbacks, and choose a font family from a priority list. They also build image buttons, convert
 * and scale images, run code on the event dispatch thread, measure text and set up an integer
 * spinner. The methods are independent static calls. The only shared state is the set of installed
 * font family names, filled on the first getFontFamily call and read by every later one.
 */
package com.brasavo.carpark.upgrade.tool;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class SwingUtil {

    /** 系统字库 */
    private static final Set<String> fontFamilyNames = new HashSet<String>();

    /** 微软雅黑字体 */
    public static final String MIC_YAHEI_BOLD = "微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体";

    /** 缺省字体 */
    public static final String DEFAULT_FONT_NAME = MIC_YAHEI_BOLD;

    /**
     * 获取父容器，一般是frame或者dialog
     * If <code>parentComponent</code> has no <code>Frame</code> or <code>Dialog</code>
     * ancestor, then a shared invisible frame is used as the parent <code>Frame</code>.
     *
     * @param parentComponent the <code>Component</code> to check for a
     *          <code>Frame</code> or <code>Dialog</code>
     * @return the <code>Frame</code> or <code>Dialog</code> that
     *          <code>parentComponent</code> is a descendent of or
     *          <code>JOptionPane.getRootFrame</code>
     * @exception HeadlessException if
     *    <code>GraphicsEnvironment.isHeadless()</code> returns true
     */
    public static Window getWindowForComponent(Component parentComponent)
            throws HeadlessException {
        // Climbs getParent one level per call until it meets a Frame or Dialog. Any other
        // component is skipped in favour of its parent, and reaching the top yields the shared
        // root frame.
        if (parentComponent == null) {
            return JOptionPane.getRootFrame();
        }
        if (parentComponent instanceof Frame || parentComponent instanceof Dialog) {
            return (Window) parentComponent;
        }
        return getWindowForComponent(parentComponent.getParent());
    }

    /**
     * 设置look & feel
     * @param LookAndFeel
     */
    public static void setLookAndFeel(String LookAndFeel) {
        // A null or blank name becomes Nimbus. The first installed look and feel whose display
        // name equals the request exactly is applied and ends the call. If applying it throws, the
        // scan continues. With no match, the fallback order is Nimbus, Windows, Windows Classic,
        // then GTK+. Only the first of these that is installed is tried, and if it fails the
        // current look and feel stays without any error.
        if (LookAndFeel == null || (LookAndFeel = LookAndFeel.trim()).length() == 0) {
            LookAndFeel = "Nimbus";
        }

        // 自动查找一个缺省的look & feel
        String Nimbus = null;
        String Windows = null;
        String WindowsClassic = null;
        String gtk = null;

        UIManager.LookAndFeelInfo[] installedLookAndFeels = UIManager.getInstalledLookAndFeels();
        for (int idx=0; idx < installedLookAndFeels.length; idx++) {
            String v = installedLookAndFeels[idx].getName();

            if (LookAndFeel.equals(v)) {
                try {
                    UIManager.setLookAndFeel(installedLookAndFeels[idx].getClassName());
                    return;
                } catch (Exception ex) {}
            }

            if ("Nimbus".equals(v))
                Nimbus = installedLookAndFeels[idx].getClassName();
            else if ("Windows".equals(v))
                Windows = installedLookAndFeels[idx].getClassName();
            else if ("Windows Classic".equals(v))
                WindowsClassic = installedLookAndFeels[idx].getClassName();
            else if ("GTK+".equals(v))
                gtk = installedLookAndFeels[idx].getClassName();
        }

        if (Nimbus != null) {
            try {
                UIManager.setLookAndFeel(Nimbus);
            } catch (Exception ex) {}
        } else if (Windows != null) {
            try {
                UIManager.setLookAndFeel(Windows);
            } catch (Exception ex) {}
        } else if (WindowsClassic != null) {
            try {
                UIManager.setLookAndFeel(WindowsClassic);
            } catch (Exception ex) {}
        } else if (gtk != null) {
            try {
                UIManager.setLookAndFeel(gtk);
            } catch (Exception ex) {}
        }
    }

    /**
     * 获取字体
     *
     * @param familyNames 列表用,号隔开,按优先级高到低排列,如:微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体
     * @return 返回可能适合的字体,如果系统不支持,则返回缺省的Dialog字体
     */
    public static String getFontFamily(String familyNames) {
        // The emptiness check is repeated inside the lock before filling. Adding Font.DIALOG keeps
        // the set non-empty even when the system reports no families, so the fill never repeats.
        if (SwingUtil.fontFamilyNames.isEmpty()) {
            synchronized (SwingUtil.fontFamilyNames) {
                if (SwingUtil.fontFamilyNames.isEmpty()) {
                    String[] vs = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
                    for (String v: vs) {
                        SwingUtil.fontFamilyNames.add(v);
                    }

                    if (!SwingUtil.fontFamilyNames.contains(Font.DIALOG)) {
                        SwingUtil.fontFamilyNames.add(Font.DIALOG);
                    }
                }
            }
        }

        // Tokens are trimmed and tried in order. For "Foo, Arial" the result is Arial when Foo is
        // missing and Arial is installed. Matching is exact and case-sensitive, and a null list or
        // no match gives Font.DIALOG.
        if (familyNames != null) {
            StringTokenizer token = new StringTokenizer(familyNames, ",");
            String v;
            while (token.hasMoreTokens()) {
                v = token.nextToken().trim();
                if (SwingUtil.fontFamilyNames.contains(v)) {
                    return v;
                }
            }
        }
        return Font.DIALOG;
    }

    /**
     * 创建图片按钮
     * @param icon
     * @param rolloverIcon
     * @return
     */
    public static JButton createImageButton(Icon icon, Icon rolloverIcon){
        // The button paints only its icon, with no fill and no border, and shows a hand cursor.
        // Text set later is centred horizontally over the icon.
        JButton b = new JButton();
        b.setCursor(new Cursor(Cursor.HAND_CURSOR));
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setIcon(icon);
        if (rolloverIcon != null)
            b.setRolloverIcon(rolloverIcon);
        b.setHorizontalTextPosition(SwingConstants.CENTER);
        return b;
    }

    /**
     * 转换ImageIcon->BufferedImage
     * @param image
     * @return
     */
    public static BufferedImage convertToBufferedImage(ImageIcon image) {
        // The ARGB target keeps any transparency the icon has, at the icon's own width and height.
        BufferedImage newImage = new BufferedImage(image.getIconWidth(), image.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = newImage.createGraphics();
        g.drawImage(image.getImage(), 0, 0, null);
        g.dispose();
        return newImage;
    }

    /**
     * 调整图片大小
     * @param originalImage
     * @return
     */
    public static Image resizeImage(Image originalImage, int width, int height) {
        // Smooth scaling to the requested size. A negative width or height keeps the aspect ratio
        // from the other dimension.
        return originalImage.getScaledInstance(width, height, BufferedImage.SCALE_SMOOTH);
    }

    /**
     * 调整图片大小
     * @param originalImage
     * @return
     */
    public static BufferedImage resizeImage(BufferedImage originalImage, int width, int height) {
        // A null image gives null. Asking for the current size returns the same object rather than
        // a copy, so callers must not assume the result is a fresh image.
        if(originalImage==null) return null;
        if(originalImage.getWidth()==width && originalImage.getHeight()==height) return originalImage;

        // TYPE_CUSTOM(0)不能用于构造, 改用TYPE_INT_ARGB
        int type = originalImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : originalImage.getType();
        BufferedImage newImage = new BufferedImage(width, height, type);
        Graphics g = newImage.getGraphics();
        try {
            Image image = originalImage.getScaledInstance(width, height, BufferedImage.SCALE_SMOOTH);
            g.drawImage(image, 0, 0, null);
        } finally {
            g.dispose();
        }
        return newImage;
    }

    /**
     * 获取屏幕尺寸
     * @return
     */
    public static Dimension getScreenSize(){
        return Toolkit.getDefaultToolkit().getScreenSize();
    }

    /**
     * 用线程包装
     * @param runnable
     */
    public static void invokeLater(final Runnable runnable) {
        // Null is ignored. On the event dispatch thread the runnable runs at once, before this
        // method returns. From any other thread it is queued. In both cases anything it throws is
        // swallowed.
        if (runnable == null) return;
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                runnable.run();
            } catch (Throwable ex) {
            }
        } else { // 加入事件线程
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable ex) {
                    }
                }
            });
        }
    }

    public static Dimension getStringFontSize(String str, Font font) {
        if (str == null || str.length() == 0) return new Dimension(0, 0);
        // Measures with an identity transform and with anti-aliasing and fractional metrics on.
        // The bounds are truncated, so a 42.7 by 16.9 box becomes 42 by 16. A null or empty string
        // gives 0 by 0 without touching the font.
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);

        Rectangle2D r = font.getStringBounds(str, frc);
        return new Dimension((int)r.getWidth(), (int)r.getHeight());
    }

    /**
     * 初始化JSpinner控件
     * @param spinner
     */
    public static void setSpin(JSpinner spinner) {

        // Pattern "0" shows whole numbers without grouping, and this editor replaces the spinner's
        // current one. setAllowsInvalid(false) rejects any edit that would leave unparsable text.
        // The casts rely on the text field using a DefaultFormatterFactory whose default formatter
        // is a NumberFormatter.
        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner,
                "0");
        spinner.setEditor(editor);
        JFormattedTextField textField = ((JSpinner.NumberEditor) spinner
                .getEditor()).getTextField();
        textField.setEditable(true);
        DefaultFormatterFactory factory = (DefaultFormatterFactory) textField
                .getFormatterFactory();
        NumberFormatter formatter = (NumberFormatter) factory
                .getDefaultFormatter();
        formatter.setAllowsInvalid(false);

    }
}
