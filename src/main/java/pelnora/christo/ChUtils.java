/*
 * Static helpers for the package: numbered text lookups from a properties table, platform tests,
 * file, download and zip handling, string parsing, per-object properties, job dispatch to
 * ChRunnable objects across threads, and Swing panels and tabs. The table is loaded once when the
 * class initialises. CACHE and PROPS are shared mutable maps, so every method that touches them is
 * synchronized on the class.
 */
package pelnora.christo;

import java.awt.*;
import java.io.*;
import java.lang.ref.*;
import java.lang.reflect.Array;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.*;
import javax.swing.*;

/** Utilities, the tables (ChUtils.properties) and the settings christo.downloadUrl and christo.remoteCode */
public class ChUtils implements ChRunnable {
	private static final ChUtils INSTANCE=new ChUtils();
	private static final CopyOption REPLACE=StandardCopyOption.REPLACE_EXISTING;
	/**
	 * Filled once by the static block below; a read error aborts class initialisation instead of
	 * leaving lookups to return null.
	 */
	private static final Properties TABLE=new Properties();
	static {try (InputStream in=ChUtils.class.getResourceAsStream("ChUtils.properties")) {TABLE.load(in);} catch (IOException e) {throw new IllegalStateException(e);}}
	private static final Map<Object,Object> CACHE=new HashMap<>();
	/**
	 * Per-object properties for gcp and pcp; an entry goes away once its key object is otherwise
	 * unreachable.
	 */
	private static final Map<Object,Map<Integer,Object>> PROPS=new WeakHashMap<>();
	static JTabbedPane tabs;
	public static ChUtils chUtils() {return INSTANCE;}
	private static String p(String key) {return System.getProperty(key);}
	/** 224: logs name and system before an installation */
	@Override public Object run(int todo, Object arg) {
		if (todo==224) baLog(0).a("Installing ").a(arg).a(" on ").a(p("os.name")).a(' ').a(p("os.arch")).a(" Java ").aln(p("java.version"));
		return null;
	}

	/**
	 * The key joins table and index with a dot, so iConst(1932, 5) reads 1932.5; a missing key
	 * gives null.
	 */
	public static String iConst(int table, int i) {return TABLE.getProperty(table+"."+i);}
	public static String[] arry(int id) {return splitTkns(rsc(id));}
	public static String rsc(int id) {return TABLE.getProperty(""+id);}
	public static String pckgName(int id) {return iConst(1932, id);}
	public static String prprty(int id) {return id==271?p("user.name"):null;}
	public static boolean isPrprty(int id) {
		String n=p("os.name"), a=p("os.arch");
		// Any id not tested here gives false; 211 accepts x86, i386 to i686, amd64 and x86_64, and
		// 1 accepts any architecture name containing 64.
		return id==31?n.startsWith("Linux"):id==84?n.startsWith("Windows"):id==47?n.startsWith("Mac"):id==211?a.matches("x86|i[3-6]86|amd64|x86_64")
			:id==1?a.contains("64"):id==63 && Boolean.getBoolean("christo.remoteCode");
	}
	public static int os() {return isPrprty(84)?1:isPrprty(47)?2:0;}
	public static synchronized File iFile(int id) {return (File)CACHE.computeIfAbsent(id, k -> new File(p("user.home"), ".christo/bin"));}
	/**
	 * Integer.MAX_VALUE drops every Integer key; the list keys used by onlyOnce, mkIdObjct and
	 * vNoClr stay.
	 */
	public static synchronized void iFileResetPath(int id) {CACHE.keySet().removeIf(k -> k instanceof Integer && (id==Integer.MAX_VALUE || k.equals(id)));}
	public static BA iPath2(int id, Object s) {
		// The base is tmpdir/christo for id 7 and christo.downloadUrl otherwise. With base
		// file:/srv and s muscle, id 15466699 gives file:/srv/src/muscle.zip.gz and any other id
		// gives file:/srv/muscle.
		BA ba=new BA(99).a(id==7?p("java.io.tmpdir")+"/christo":p("christo.downloadUrl"));
		return id==15466699?ba.a("/src/").a(s).a(".zip.gz"):ba.a('/').a(s);
	}

	public static File newFile(File dir, String name) {return name==null?dir:new File(dir, name);}
	public static File file(Object o) {return o==null || o instanceof File?(File)o:new File(o.toString());}
	public static boolean mkdrs(File f) {return f!=null && f.mkdirs();}
	public static boolean isDir(File f) {return f!=null && f.isDirectory();}
	public static File dirMkParents(File f) {File p=f.getAbsoluteFile().getParentFile(); return p.isDirectory() || p.mkdirs()?f:null;}
	public static String[] lstDir(File f) {String[] a=f==null?null:f.list(); return a==null?new String[0]:a;}
	public static boolean cpy(File from, File to) {try {Files.copy(from.toPath(), to.toPath(), REPLACE); return true;} catch (IOException e) {baLog(0).aln(e); return false;}}
	public static boolean renamFile(File from, File to) {return from.renameTo(to);}
	/**
	 * Any failure to link, such as an existing target or no link support, falls back to a copy
	 * that replaces the target.
	 */
	public static boolean lnkOrCpy(int opt, File from, File to) {try {Files.createSymbolicLink(to.toPath(), from.toPath()); return true;} catch (Exception e) {return cpy(from, to);}}
	public static boolean mkExctbl(File f) {return f.setExecutable(true, false);}
	/** opt bit 4: at exit, 8: only an empty folder, 16: with its contents */
	public static File fileDel(int opt, Object o) {
		File f=file(o);
		// Bit 4 only schedules deletion. Without bit 16 a non-empty folder stays, as File.delete
		// fails on it without an exception.
		if (f!=null && (opt&4)!=0) f.deleteOnExit();
		else if (f!=null) {if ((opt&16)!=0) for (String n : lstDir(f)) fileDel(16, new File(f, n)); f.delete();}
		return f;
	}
	public static BA readBytes(File f) {try {return new BA(99).a(new String(Files.readAllBytes(f.toPath())));} catch (IOException e) {return null;}}
	public static boolean wrte(File f, Object text) {return wrte(0, f, text);}
	/**
	 * Parent folders are created first; any failure, a null text included, is logged to stderr and
	 * gives false.
	 */
	public static boolean wrte(int opt, File f, Object text) {try {Files.write(dirMkParents(f).toPath(), s(text).getBytes()); return true;} catch (Exception e) {baLog(0).aln(e); return false;}}
	public static void rplcInTextFile(int opt, String[][] pairs, File f) {
		BA ba=readBytes(f);
		// Pairs apply in order to the whole text, so later pairs see earlier replacements; an
		// unreadable file is left alone.
		for (int i=0; ba!=null && i<pairs.length; i++) ba.replace(0, pairs[i][0], pairs[i][1]);
		if (ba!=null) wrte(f, ba);
	}
	public static File findExe(int opt, String name, File[] dirs) {
		// Without dirs, each PATH entry is searched in order and the first executable regular file
		// wins; on Windows .exe is added to the name.
		for (Object d : dirs!=null?dirs:splitTkns(File.pathSeparatorChar, System.getenv("PATH"))) {
			File f=new File(s(d), isPrprty(84)?name+".exe":name);
			if (f.isFile() && f.canExecute()) return f;
		}
		return null;
	}
	public static File fileFindExecutable(String name) {return findExe(0, name, null);}
	public static File[] mingwBinDirs(int env) {
		if (!isPrprty(84)) return null;
		List<File> l=new ArrayList<>();
		for (String b : new String[] {"bin", "msys/1.0/bin", "../usr/bin"}) if (isDir(new File(rsc(env), b))) l.add(new File(rsc(env), b));
		return l.toArray(new File[0]);
	}
	public static File mingwExportPath(int env, BA ba) {
		ba.a("export PATH=");
		// Turns each folder into shell form: C:\MinGW\bin becomes /c/MinGW/bin: by lowercasing the
		// drive letter and dropping its colon.
		for (File d : mingwBinDirs(env)) {String p=d.getPath().replace('\\', '/'); ba.a('/').a(Character.toLowerCase(p.charAt(0))).a(p.substring(2)).a(':');}
		ba.a("$PATH");
		return new File(rsc(env));
	}
	public static URL url(String s) {try {return new URL(s);} catch (Exception e) {return null;}}
	public static void _dlPrepare(String msg, URL[] u, File[] f, Object o) {
		for (int i=0; i<u.length; i++) {
			// Only an absent or empty file is fetched. A failed download deletes the partial file,
			// so a later call retries it.
			if (u[i]!=null && sze(f[i])==0) try (InputStream in=u[i].openStream()) {Files.copy(in, f[i].toPath(), REPLACE);}
			catch (IOException e) {fileDel(0, f[i]); baLog(0).a(e).a(' ').aln(msg);}
		}
	}
	/** Names of the entries that start with prefix; unpacks into dir unless it is null */
	private static List<String> zip(File f, String prefix, File dir) throws IOException {
		List<String> l=new ArrayList<>();
		InputStream in=new FileInputStream(f);
		try (ZipInputStream z=new ZipInputStream(f.getName().endsWith(".gz")?new GZIPInputStream(in):in)) {
			for (ZipEntry e; (e=z.getNextEntry())!=null;) {
				// Names are collected only when they match the prefix, but with a target folder
				// every entry is unpacked.
				if (e.getName().startsWith(prefix)) l.add(e.getName());
				File t=new File(dir, e.getName());
				// Files.copy reads the zip stream only to the end of the current entry, so each
				// file gets only its own bytes.
				if (dir!=null && e.isDirectory()) mkdrs(t);
				else if (dir!=null) Files.copy(z, dirMkParents(t).toPath(), REPLACE);
			}
		}
		return l;
	}
	public static String[] zipEntries(File f, String prefix) {try {return zip(f, prefix, null).toArray(new String[0]);} catch (IOException e) {return new String[0];}}
	public static boolean extractAll(int opt, File f, File dir) {try {zip(f, "", dir); return true;} catch (IOException e) {baLog(0).aln(e); return false;}}

	public static String s(Object o) {return o==null?null:o.toString();}
	public static int sze(Object o) {
		// Text gives its length, a file its byte count (0 when missing), a collection or array its
		// element count, and anything else 0.
		return o instanceof CharSequence || o instanceof BA?s(o).length():o instanceof File?(int)((File)o).length()
			:o instanceof Collection?((Collection<?>)o).size():o!=null && o.getClass().isArray()?Array.getLength(o):0;
	}
	public static String[] splitTkns(Object o) {String s=o==null?"":o.toString().trim(); return s.isEmpty()?new String[0]:s.split("\\s+");}
	public static String[] splitTkns(int c, String s) {return s==null?new String[0]:s.split(Pattern.quote(""+(char)c));}
	public static String fstTkn(String s) {String[] t=splitTkns(s); return t.length>0?t[0]:null;}
	public static String orS(String a, String b) {return sze(a)>0?a:b;}
	/**
	 * Reads leading digits only: 12ab gives 12, while -5 and null give 0.
	 */
	public static int xatoi(String s) {int i=0, n=0; while (s!=null && i<s.length() && Character.isDigit(s.charAt(i))) n=n*10+s.charAt(i++)-'0'; return n;}
	public static BA toBA(String s) {return s==null?null:new BA(99).a(s);}
	public static String braceExpansion(Object o) {
		BA r=new BA(99);
		for (String w : splitTkns(o)) {
			// Expands the first {..} group of each word and recurses for later groups, so
			// x{a,b}y{1,2} becomes xay1 xay2 xby1 xby2; words without a complete group are copied
			// as they are.
			int i=w.indexOf('{'), j=w.indexOf('}', i);
			if (i<0 || j<0) r.a(w).a(' ');
			else for (String x : splitTkns(',', w.substring(i+1, j))) r.a(braceExpansion(w.substring(0, i)+x+w.substring(j+1))).a(' ');
		}
		return o==null?null:r.toString().trim();
	}
	public static BA clr(BA ba) {ba.b.setLength(0); return ba;}
	public static String addPfx(String p, String s) {return p==null?s:p+s;}
	public static String addSfx(String sfx, Object o) {return o==null?null:s(o)+sfx;}
	public static String nam(Object o) {return o instanceof File?((File)o).getName():o instanceof ChRunnable?s(((ChRunnable)o).run(713, null)):s(o);}
	/** 0x80000: after the last char opt&amp;0xffff (0x20000: "" if none); 0x2000000: before the first */
	public static String delIdx(int opt, String s) {
		char c=(char)opt;
		// The low 16 bits of opt give the character. With 0x80000|'/', a/b/c gives c; with
		// 0x2000000|'.', x.tar.gz gives x. An absent character returns s unchanged unless 0x20000
		// asks for an empty string.
		int i=s==null?-1:(opt&0x80000)!=0?s.lastIndexOf(c):s.indexOf(c);
		return (opt&0x80000)!=0?(i>=0?s.substring(i+1):(opt&0x20000)!=0?"":s):(opt&0x2000000)!=0 && i>=0?s.substring(0, i):s;
	}
	public static String xdelPfx(int opt, String[] p, String s) {for (String x : p) if (s.startsWith(x)) return s.substring(x.length()); return s;}
	public static int idxOfStrg(int opt, String s, String[] a) {return Arrays.asList(a).indexOf(s);}
	/**
	 * A match counts only if it ends by index to: needle ab in xxab with to 3 gives -1, because
	 * the match at 2 ends at 4.
	 */
	public static int strstr(int opt, String needle, String hay, int from, int to) {int i=hay==null?-1:hay.indexOf(needle, from); return i>to-needle.length()?-1:i;}
	public static String strplc(int opt, String from, String to, String text, int start, int end) {return text==null?null:text.replace(from, to);}
	/**
	 * Each * takes the value, so make * with all gives make all; without a * the value follows
	 * after a space.
	 */
	public static String rplcAsterixOrAppend(int opt, String t, String v) {return t==null?v:t.indexOf('*')>=0?t.replace("*", v):t+" "+v;}
	public static BA baOut(String s) {BA ba=new BA(99); ba.out=System.out; return ba.a(s);}
	public static BA baLog(int opt) {BA ba=new BA(99); ba.out=System.err; return ba;}

	/**
	 * True only for the first call with a given id.
	 */
	public static synchronized boolean onlyOnce(int id) {return CACHE.put(Arrays.asList("once", id), "")==null;}
	public static synchronized Object mkIdObjct(int kind, Object key) {return CACHE.computeIfAbsent(Arrays.asList("lock", kind, key), k -> new Object());}
	public static synchronized List<Object> vNoClr(int id) {return (List<Object>)CACHE.computeIfAbsent(Arrays.asList("list", id), k -> new Vector<>());}
	public static <T> WeakReference<T> wref(T o) {return new WeakReference<>(o);}
	public static <T> T derefZ(Object o, Class<T> c) {Object x=o instanceof Reference?((Reference<?>)o).get():o; return c.isInstance(x)?c.cast(x):null;}
	public static Object[] oo(Object... a) {return a;}
	public static Object fstNotNull(Object[] a) {for (int i=0; a!=null && i<a.length; i++) if (a[i]!=null) return a[i]; return null;}
	public static Object xiThEl(int i, Object a) {
		Object[] v=a instanceof List?((List<?>)a).toArray():(Object[])a;
		return v!=null && i>=0 && i<v.length?v[i]:null;
	}
	public static Object thrdCR(int flags, Object r) {return thrdCR1(flags, r, null);}
	/** r.run(flags&amp;0xffff, arg); 0x10000000: in a new thread; 0x20000000: on the event-dispatch thread */
	public static Object thrdCR1(int flags, Object r, Object arg) {
		Object[] res={null};
		// The one-element array carries the result out of the lambda, which cannot assign a local
		// variable.
		Runnable job=() -> res[0]=runCR1(flags&0xffff, r, arg);
		// In its own thread the job's result is lost, and the started Thread is returned instead.
		if ((flags&0x10000000)!=0) {Thread t=new Thread(job); t.start(); return t;}
		// Runs inline on the dispatch thread, because invokeAndWait must not be called from it.
		if ((flags&0x20000000)==0 || EventQueue.isDispatchThread()) job.run();
		else try {EventQueue.invokeAndWait(job);} catch (Exception e) {baLog(0).aln(e);}
		return res[0];
	}
	public static Object runCR(int todo, Object r) {return runCR1(todo, r, null);}
	public static Object runCR1(int todo, Object r, Object arg) {return r instanceof ChRunnable?((ChRunnable)r).run(todo, arg):null;}
	public static synchronized Object gcp(int key, Object o) {Map<Integer,Object> m=PROPS.get(o); return m==null?null:m.get(key);}
	public static synchronized void pcp(int key, Object o, Object value) {PROPS.computeIfAbsent(o, k -> new HashMap<>()).put(key, value);}
	/**
	 * Runs synchronously on the calling thread; output stays in the ChExec log, and -1 means an
	 * exception stopped it before an exit code.
	 */
	public static int rtExecV(int opt, Object[] cmd) {ChExec e=new ChExec(0).addCmdV(cmd); e.run(); return e.rc;}
	public static Object returnPrgParas(int todo, Object arg, Object[] shared, Object prg) {return null;}

	public static Color C(int rgb) {return new Color(rgb);}
	private static Component cmp(Object o) {return o instanceof Component?(Component)o:new JLabel(s(o).indexOf('<')>=0?"<html>"+o:s(o));}
	/** A layout word (CNSEW, H.. or V.. box) or a Color, then components and texts */
	public static JPanel pnl(Object... a) {
		JPanel p=new JPanel();
		String w=(""+a[0]).toUpperCase();
		boolean border=w.equals("CNSEW");
		// A Color only sets the background; its text matches no layout word, so the default layout
		// stays.
		if (a[0] instanceof Color) p.setBackground((Color)a[0]);
		if (border) p.setLayout(new BorderLayout());
		else if (w.matches("[HV].*")) p.setLayout(new BoxLayout(p, w.startsWith("H")?BoxLayout.X_AXIS:BoxLayout.Y_AXIS));
		// With CNSEW, position picks the region, from a[1] Center to a[5] West; a null is skipped
		// but still uses up its region.
		for (int i=1; i<a.length; i++) if (a[i]!=null) p.add(cmp(a[i]), border?"Center North South East West".split(" ")[i-1]:null);
		return p;
	}
	public static void toContainrC(int opt, Object c, Object container) {if (c!=null && container instanceof Container) ((Container)container).add(cmp(c));}
	public static void awtc(int opt, Object c) {if (c instanceof Component) {((Component)c).revalidate(); ((Component)c).repaint();}}
	public static ChButton buttn(int id) {return ChButton.doView(rsc(id)).t("How to install compilers");}
	public static void idlAddTab(int opt, String title, Object c, int mode) {
		// Changes run later on the dispatch thread; the first call creates the tabs in their own
		// frame.
		EventQueue.invokeLater(() -> {
			if (tabs==null) frame(tabs=new JTabbedPane());
			int i=tabs.indexOfTab(title);
			// Mode 0 replaces any tab with that title, a positive mode only removes it, and a
			// negative mode selects an existing one.
			if (i>=0 && mode>=0) tabs.removeTabAt(i);
			if (mode==0) tabs.addTab(title, cmp(c));
			else if (i>=0 && mode<0) tabs.setSelectedIndex(i);
		});
	}
	static void show(PrintStream ps, Object txt, Component c) {ps.println(txt); EventQueue.invokeLater(() -> frame(c));}
	private static void frame(Component c) {
		if (GraphicsEnvironment.isHeadless()) return;
		JFrame f=new JFrame("christo");
		f.add(c);
		f.setSize(800, 600);
		f.setVisible(true);
	}
}
