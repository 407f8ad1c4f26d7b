/*
 * Collects text in a StringBuilder through chained append calls that all return the same buffer.
 * When out is set, each aln writes the whole buffer to that stream, flushes it and empties the
 * buffer, so text builds up only between lines.
 */
package pelnora.christo;

import java.io.PrintStream;
import javax.swing.JLabel;

/** Text buffer; one from baOut or baLog prints itself at each aln */
public class BA {
	final StringBuilder b;
	PrintStream out;
	public BA(int capacity) {b=new StringBuilder(capacity);}
	@Override public String toString() {return b.toString();}
	public int length() {return b.length();}
	/**
	 * An Object[] is joined with single spaces, and each element goes back through a, so nested
	 * arrays are flattened; null appends nothing.
	 */
	public BA a(Object o) {if (o instanceof Object[]) return join(' ', (Object[])o); if (o!=null) b.append(o); return this;}
	public BA a(char c) {b.append(c); return this;}
	public BA a(int i) {b.append(i); return this;}
	public BA aln() {return aln(null);}
	public BA aln(Object o) {a(o).b.append('\n'); if (out!=null) {out.print(b); out.flush(); b.setLength(0);} return this;}
	public BA aFile(Object o) {return a(ChUtils.file(o));}
	/** opt 6: shows the text (HTML) as an error message */
	public void special(int opt) {ChUtils.show(System.err, b, new JLabel("<html>"+b));}
	public BA insert(int i, String s) {b.insert(i, s); return this;}
	public BA replace(int opt, String from, String to) {String s=toString().replace(from, to); b.setLength(0); b.append(s); return this;}
	/** opt 1: line breaks become &lt;BR&gt; */
	public BA replace(int opt) {return replace(0, "\n", "<BR>");}
	public BA aRplc(int opt, String from, String to, Object text) {String s=ChUtils.s(text); return a(s==null ? null : s.replace(from, to));}
	public BA join(int sep, Object[] a) {for (int i=0; a!=null && i<a.length; i++) {if (i>0) b.append((char)sep); a(a[i]);} return this;}
	/**
	 * Trims only trailing copies of c: "ab;;" with ';' becomes "ab", and inner ones stay.
	 */
	public BA delAll(char c) {int n=b.length(); while (n>0 && b.charAt(n-1)==c) n--; b.setLength(n); return this;}
}
