/*
 * Runs one external command with stderr merged into stdout, adding every output line to an
 * in-memory log and, once a view exists, to its text area too. run blocks until the process ends
 * and leaves the exit code in rc, which stays -1 when starting or waiting fails. run(int, Object)
 * may come from another thread to create the view, clear it or stop the process, so the log and
 * text area are guarded by the log's lock.
 */
package pelnora.christo;

import java.io.*;
import java.util.*;
import javax.swing.*;

/** Runs one external command; its output goes to its log and to its view */
public class ChExec implements ChRunnable, Runnable {
	private final int _flags;
	private final List<String> _cmd=new ArrayList<>();
	private final BA _log=new BA(999);
	private File _dir;
	private int _pckg;
	private JTextArea _ta;
	private JScrollPane _view;
	private volatile Process _p;
	private volatile boolean _stop;
	int rc=-1; // exit code
	public ChExec(int flags) {_flags=flags;}
	public ChExec setDir(File dir) {_dir=dir; return this;}
	public ChExec addCmdV(Object[] cmd) {for (Object o : cmd) _cmd.add(ChUtils.s(o)); return this;}
	public ChExec needPckg(int id) {_pckg=id; return this;}
	private void line(Object s) {synchronized(_log) {_log.aln(s); if (_ta!=null) _ta.append(s+"\n");}}

	@Override public void run() {
		try {
			_p=new ProcessBuilder(_cmd).directory(_dir).redirectErrorStream(true).start();
			// A stop requested before the process existed takes effect as soon as it starts.
			if (_stop) _p.destroy();
			BufferedReader r=new BufferedReader(new InputStreamReader(_p.getInputStream()));
			for (String l; (l=r.readLine())!=null;) line(l);
			rc=_p.waitFor();
		} catch (Exception e) {line(e);}
		if (rc!=0 && _pckg!=0) line(ChUtils.rplcAsterixOrAppend(2, ChUtils.iConst(1950, ChUtils.os()), ChUtils.pckgName(_pckg)));
	}

	@Override public Object run(int todo, Object arg) {
		switch (todo) {
		case 1141: synchronized(_log) {if (_view==null) _view=new JScrollPane(_ta=new JTextArea(_log.toString()));} return _view;
		case 640: synchronized(_log) {ChUtils.clr(_log); _ta=null; _view=null;} // and stops
		case 845: _stop=true; if (_p!=null) _p.destroy();
		}
		return null;
	}
}
