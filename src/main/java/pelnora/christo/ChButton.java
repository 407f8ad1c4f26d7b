/*
 * Swing button whose doView factory, on each click, passes the object and a scrollable text area
 * of its text to ChUtils.show.
 */
package pelnora.christo;

import javax.swing.*;

/** A button that is a ChRunnable */
public class ChButton extends JButton implements ChRunnable {
	public static ChButton doView(Object txt) {
		ChButton b=new ChButton();
		b.addActionListener(e -> ChUtils.show(System.out, txt, new JScrollPane(new JTextArea(ChUtils.s(txt)))));
		return b;
	}
	public ChButton t(String s) {setText(s); return this;}
	@Override public Object run(int todo, Object arg) {return todo==625 ? this : null;}
}
