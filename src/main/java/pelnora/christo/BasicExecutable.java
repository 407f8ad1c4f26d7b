/*
 * Finds, or else installs, the executable for one binary id whose name and package come from
 * ChUtils constants. The constructor tries each candidate name and, when none is found, installs
 * either right away or through a background thread. installPackage first builds from sources with
 * a generated shell script, trying up to four toolchain settings. If that leaves no executable, it
 * downloads pre-compiled archives through _extract. Everything goes into dirBinaries, and
 * fileExecutable falls back to a path there. run serves the compilation tab, the install report
 * and disposal of the ChExec.
 */
package pelnora.christo;

import java.io.File;
import java.net.URL;

/**
 * Used to generate a panel 
 * and the appropriate object to search and execute
 * an executable file.
 */
public final class BasicExecutable implements ChRunnable {
	/**
	 * Shared by all instances so each dirTemp gets its own numbered subdirectory.
	 */
	private static int  _countInst;
	public  boolean          _disposed;
	private final String     _name;
	private File             _exe, _dirTmp;
	/**
	 * Incremented only in the constructor; the background install starts only when it was still
	 * zero.
	 */
	private int       _installing;
	/**
	 * Built once and shared by all instances: the replacement pair applied to source files listed
	 * in constant 1933.
	 */
	private static String[][] _rplcInclude;
	private final int        _bid;
	/**
	 * Set once the thrdCR1 call for _name returns non-null, so that call is not repeated.
	 */
	private boolean         _version;
	private File          _dirBinaries;
	/** Directory containing pre-compiled files */
	public final File dirBinaries() {if (_name!=null) {
		// Created lazily under iFile(24), named after _name, and made on disk.
		if (_dirBinaries==null) {ChUtils.mkdrs(_dirBinaries=ChUtils.newFile(ChUtils.iFile(24), _name));}
		if (!ChUtils.isDir(_dirBinaries)) {ChUtils.fileDel(0, _dirBinaries);}
	}
		// Stays null when _name is null.
		return _dirBinaries;
	}
			
	/**
	 * Downloads each space-separated URL token into an archive under a subdirectory chosen by
	 * iUrl, then unpacks it into dirBinaries. It stops after the first URL group that leaves
	 * dirBinaries non-empty and returns true.
	 */
	private boolean _extract(final int iUrl, final String[] urls) {
		boolean done=false;
		// onlyOnce(46) makes this cleanup of the listed files run once across all instances.
		if(ChUtils.onlyOnce(46)) {for (final String f:ChUtils.arry(2227 )){ChUtils.fileDel(4, ChUtils.newFile(ChUtils.iFile(24),f));}}
		xtrc: for (int iU=0;iU<ChUtils.sze(urls);iU++) {
			for (String url : ChUtils.splitTkns(urls[iU])) {
				File fExtra=ChUtils.newFile(ChUtils.newFile(ChUtils.iFile(24), ChUtils.iConst(2045,iUrl)), ChUtils.xdelPfx(524544, ChUtils.arry(2148),ChUtils.delIdx(524335, url)));
				if(ChUtils.dirMkParents(fExtra)==null) continue;
				if (iUrl==0){
					// For the source download of bid 1341, a cached archive with entries under
					// "src/" is deleted so it is fetched again.
					if (_bid == 1341 && 0<ChUtils.zipEntries(fExtra,"src/").length)ChUtils.fileDel(0, fExtra);
				}
				URL u = ChUtils.url(ChUtils.delIdx(33554556, url));
				ChUtils._dlPrepare(ChUtils.s(_instMsg), new URL[]{ u }, new File[]{ fExtra }, null);
				// An empty file means nothing arrived; it is logged and the next token is tried.
				if (ChUtils.sze(fExtra) == 0) 
					{ChUtils.baLog(0).a("Not downloaded ").aFile(fExtra).aln();}
				else {
					boolean isOk=ChUtils.extractAll(1, fExtra, dirBinaries());
					// What remains of the token names a file in the unpacked tree; it is copied to
					// fileExecutable when that is still empty.
					url=ChUtils.delIdx(655484, url);
					if (ChUtils.sze(fileExecutable())==0 && ChUtils.sze(url)>0){
						final File f=ChUtils.newFile(dirBinaries(), url);
						if (ChUtils.sze(f)==0) ChUtils.baOut(" BasicExecutable ").aFile(f).aln();
						else ChUtils.cpy(f, fileExecutable());
					}
					// Success only means dirBinaries has some entry, not that the executable
					// exists.
					if (ChUtils.lstDir(dirBinaries()).length>0) {	
						done=true;
					}else {
						if (ChUtils.sze(fExtra) > 0 && isOk)
							new BA(99).a("Unable to extract ").a(fExtra).special(6);
					}
				}
			}
			if(done)break xtrc;
		}
		return done;
	}

	/**
	 * Returns URL lists indexed 0 to 2, or null when os is -1 or the bid is unsupported. Slot 2
	 * needs property 31 and bid 1356. Slots 1 and 2 are skipped when property 84 is set or
	 * property 1 is not, so then only r[0] exists.
	 */
	private String[][] _binaryURLs() {
		String[][] r = null;
		final int os = ChUtils.isPrprty(31) && ChUtils.isPrprty(211)  ? 0 
			: ChUtils.isPrprty(84)  ? 1 : ChUtils.isPrprty(47) && ChUtils.isPrprty(211) ? 2 : -1;
		if(os>=0 && (_bid==1464
				|| _bid==1341
				|| _bid==1356
				|| _bid==1465   			&& ChUtils.isPrprty(84)
				|| _bid==1486         	&& ChUtils.isPrprty(84)
				|| _bid==1487 		
				|| _bid==1488)) {
			for (int j = 3; --j >= 0;) {
					if (j==2 && (!ChUtils.isPrprty(31) || _bid != 1356)
							|| (j != 0 && (ChUtils.isPrprty(84) || !ChUtils.isPrprty(1)))
						) {
						continue;
					}
					// Allocated only when some slot passes, so null means no binaries are offered.
					if (r == null) r = new String[3][];
					// Each URL is iPath2(213, constant for slot and os) + "/" + name + ".zip.gz".
					r[j] = new String[] { ChUtils.s(ChUtils.iPath2(213, (j==0? ChUtils.iConst(2228,os): j==1 ? ChUtils.iConst(2229,os)  : ChUtils.iConst(2230,os))).a('/').a(_name).a(".zip.gz")) };
				}
		}
		return r;
	}

	/**
	 * If the first token of the compile command is not found on envPaths, the alternatives chosen
	 * by its index in arry(1959) are tried. The first one found is substituted, with backslashes
	 * turned to slashes; otherwise the command is returned unchanged.
	 */
	private static Object f95_or_gfortran(final String fcmpl, final File[] envPaths) {
		final String fc0 = ChUtils.fstTkn(fcmpl);
		final String[] comps = ChUtils.splitTkns(ChUtils.iConst(1958,ChUtils.idxOfStrg(0,fc0, ChUtils.arry(1959))));
		if (comps != null && null==ChUtils.findExe(0,fc0, envPaths)
				) {
			for (final String fcn : comps) {
				final File fExe=ChUtils.findExe(0,fcn, envPaths);
				if (fExe != null) {
					return ChUtils.strplc(12288, fc0, ChUtils.s(fExe).replace('\\', '/'), fcmpl, 0, Integer.MAX_VALUE);
				}
			}
		}
		return fcmpl;
	}

	private void installPackage() {
		ChUtils.iFileResetPath(Integer.MAX_VALUE);
		final String stubCompile =ChUtils.iConst(1935, _bid);
		final String[][] urls_binary = _binaryURLs();
		final File x = fileExecutable();
		// Nothing to do when there is neither a compile stub nor binary URLs.
		if(urls_binary==null && stubCompile==null) return;
		// Property 63 gates all downloading and compiling; without it only a one-time warning is
		// printed.
		if (!ChUtils.isPrprty(63)) {
			if(ChUtils.onlyOnce(16)) ChUtils.baOut("\u001B[45m\u001B[41mWarning\u001B[0m ").a(_name).a(" BasicExecutable ").aln("Remote code not allowed");
		} else {
			// Locks on a per-name object so instances sharing _name never install into the same
			// dirBinaries at once.
			synchronized (ChUtils.mkIdObjct(326, _name)) {
				ChUtils.fileDel(12, dirBinaries());
				// Installs only when the executable is missing or empty.
				if (ChUtils.sze(x) == 0) {
					if (!_version)
						_version = null != ChUtils.thrdCR1(268435680,ChUtils.chUtils(), _name);
					if (stubCompile != null) {
						// Fetches the sources (iUrl 0) before the listed files are patched.
						_extract(0, new String[] { ChUtils.s(ChUtils.iPath2( 15466699, _name)) });
						for (final String f : ChUtils.splitTkns(ChUtils.braceExpansion(ChUtils.toBA(ChUtils.iConst(1933, _bid))))) {
							if (_rplcInclude == null)
								_rplcInclude = new String[][] { ChUtils.splitTkns(124, "#include <string>|#include <string.h>") };
							ChUtils.rplcInTextFile(16777216, _rplcInclude, ChUtils.newFile(dirBinaries(), f));
						}
						for (final String f : ChUtils.splitTkns(ChUtils.braceExpansion(ChUtils.toBA(ChUtils.iConst(1934, _bid))))) {
							final File fHeader = ChUtils.newFile(dirBinaries(), f);
							final BA ba = ChUtils.readBytes(fHeader);
							if (ChUtils.sze(ba) > 0)
								ChUtils.wrte(fHeader,
										ba.insert(0, "#include \"limits.h\"\n#include <limits>\n"));
						}
						if (ChUtils.isPrprty(63)) {
							// Tries four env values in order. The loop ends after the first build
							// when property 84 is unset, or once x is non-empty. Under property
							// 84, an env with no MinGW bin dirs or no sh is skipped.
							for (int env : new int[] { 69, 75, 72, 78 }){
									final BA ba = new BA(333);
									File mingwRoot = null;
									if (ChUtils.isPrprty(84)) {
										if (ChUtils.sze(ChUtils.mingwBinDirs(env)) == 0)
											continue;
										mingwRoot = ChUtils.mingwExportPath(env, ba);
										ba.aln();
									}
									if (ChUtils.isPrprty(47)) {
										// When the stub mentions "c++ " or "cc ", resource 2314 is
										// added to the script.
										if (ChUtils.strstr(4096, "c++ ", stubCompile,0,Integer.MAX_VALUE)>=0
												|| ChUtils.strstr(4096, "cc ", stubCompile,0,Integer.MAX_VALUE)>=0) {
											ba.aln(ChUtils.rsc(2314));
										}
									}
									// The script name carries the MinGW root name, so each
									// toolchain gets its own script.
									final File fCompileSh= ChUtils.newFile(dirBinaries(), ChUtils.addPfx(ChUtils.nam(mingwRoot), "BuildInStrap.sh"));
									final File sh = ChUtils.isPrprty(84) ? ChUtils.findExe(0, "sh",
											ChUtils.mingwBinDirs(env))
											: null;
									if (ChUtils.isPrprty(84) && sh == null) {
										ChUtils.baOut("\u001B[45m\u001B[41mWarning\u001B[0m ").a("Not found sh.exe in ")
												.aln(ChUtils.mingwBinDirs(env));
										continue;
									}
									ChUtils.wrte(32, fCompileSh,
											ba
													.aRplc(0, "?", _name,
															f95_or_gfortran(stubCompile, ChUtils.mingwBinDirs(env)))
													.replace(8192, ".EXE",
															ChUtils.isPrprty(84) ? ".exe" : ""));
									final ChExec exec = new ChExec(262464)
													.setDir(dirBinaries())
													.addCmdV(new Object[] { ChUtils.isPrprty(84) ? sh : "bash", fCompileSh });
									if (_bid == 1487)
										exec.needPckg(28);
									// exec.run is bracketed by thrdCR1 calls 536871105 and
									// 536871104 on this instance.
									ChUtils.thrdCR1(536871105, this, exec);
									exec.run();
									ChUtils.thrdCR1(536871104, this, exec);
									if (!ChUtils.isPrprty(84))
										break;
									// Writes a batch file that puts this toolchain's bin dirs on
									// PATH, next to x and in dirBinaries. x is then linked or
									// copied under a name prefixed with the root name.
									ChUtils.clr(ba).a("@set PATH=").join(59, ChUtils.mingwBinDirs(env)).aln(";%PATH%");
									ChUtils.wrte(ChUtils.fileDel(0, ChUtils.addSfx(".path.bat", x)), ba);
									ChUtils.wrte(ChUtils.fileDel(0, ChUtils.newFile(dirBinaries(), ChUtils.addSfx(".path.bat", ChUtils.nam(mingwRoot)))), ba);
									ChUtils.lnkOrCpy(0, x, ChUtils.fileDel(0, ChUtils.clr(ba).a(dirBinaries()).a('/').a(ChUtils.nam(mingwRoot)).a('_').a(ChUtils.nam(x))));
									if (ChUtils.sze(x) > 0) 
										break;
							}
						}
					}
					// Binary fallback: the ".compiled" marker is removed, then slot 1 (iUrl 2) and
					// slot 0 (iUrl 1) are tried. A marker is written instead when x already
					// exists.
					if (ChUtils.sze(x) <= 0) {
						ChUtils.fileDel(0, ChUtils.addSfx(".compiled", x));
						for(int i=2; --i>=0;) {
							if (urls_binary==null || urls_binary[i]==null) continue;
							_extract(i+1, urls_binary[i]);
							// For bids 1356 and 1341 the binary is run as a test; exit code 0 ends
							// the loop. A failure on slot 0 is reported and the file renamed to
							// ".failed.exe".
							if ((_bid==1356 || _bid==1341) && ChUtils.sze(x)>0) {
								ChUtils.mkExctbl(x);
								if (0==ChUtils.rtExecV(16, ChUtils.oo(x)))break;
								if (i==0) {
									ChUtils.baOut("\u001B[44mDebug> \u001B[0m").a(" BasicExecutable ").a(i*32+32).a(' ').aFile(x).aln(" \u001B[42mSuccess\u001B[0m ");
									new BA(99).aFile(x).a(" <FONT color=\"#FF0000\">Failed</FONT> <BR>URL ").a(urls_binary[i]).a("<BR>").a(ChUtils.rsc(2355)).special(6);
									ChUtils.renamFile(x,ChUtils.file(ChUtils.addSfx(".failed.exe", x)));
								} 
							}
						}
					} else
						ChUtils.wrte(ChUtils.file(ChUtils.addSfx(".compiled", x)), " ");
				}
				// Runs whether or not anything was installed.
				for (String f : ChUtils.lstDir(dirBinaries()))
					if (f.endsWith(".exe")) {
						ChUtils.mkExctbl(ChUtils.newFile(dirBinaries(), f));
					}
			}
		}
	}

	/** @param bid Binary ID */
	public BasicExecutable(final int bid) {
		_bid = bid;
		_name = ChUtils.iConst(1930, bid);
		// A numeric package value is turned into a name through pckgName.
		String pckg=ChUtils.iConst(1932,bid);
		if(ChUtils.xatoi(pckg)>0){
			pckg=ChUtils.pckgName(ChUtils.xatoi(pckg));
		}
		// The install hint is only built when a package is known and property 84 is unset or the
		// package contains '/'.
		if(pckg!=null && (!ChUtils.isPrprty(84) || pckg.indexOf('/')>=0))
		_instMsg= new BA(99).aln().a(ChUtils.isPrprty(84) ? null:"Maybe ").a(ChUtils.iConst(1930, bid))
		.a(" could be installed by the following root shell command:<PRE>  ").a(ChUtils.rplcAsterixOrAppend(2,ChUtils.iConst(1950,ChUtils.os()),pckg)).a("</PRE>").replace(1);
		// Names from constant 1931, else 1930, are tried in order; the first executable found
		// wins, then _name itself.
		String name=(ChUtils.orS(ChUtils.iConst(1931,bid),ChUtils.iConst(1930, bid)));
		for (final String n : ChUtils.splitTkns(name)) {
			name = n;
			if ((_exe = ChUtils.derefZ(ChUtils.fileFindExecutable(name),File.class)) != null)
				break;
		}
		if (_exe == null) {
			_exe = ChUtils.derefZ(ChUtils.fileFindExecutable(_name),File.class);
		}
		if (_exe == null) {
			// These bids install through thrdCR; all others install synchronously inside the
			// constructor.
			if (bid == 1487 || bid == 1488 || bid == 1464) {
				if (_installing++ == 0)
					ChUtils.thrdCR(268435706,this);
			} else
				installPackage();
		}
	}

	public final File dirTemp() {
		if (_dirTmp==null){
			ChUtils.mkdrs(ChUtils.fileDel(16, _dirTmp=ChUtils.fileDel(4, ChUtils.iPath2(7, _name).a('/').a(_countInst++))));
		}
		return _dirTmp;
	}
	
	/**
	 * Once set, _exe is kept, so this default path built from _name and ".exe" sticks even before
	 * it exists.
	 */
	public File fileExecutable() {
		if (_exe == null) {
			_exe = ChUtils.newFile(dirBinaries(), ChUtils.addPfx(_name, ".exe"));
		}
		return _exe;
	}

	private ChExec _myExec;

	/**
	 * Created only on the first call, so later flags are ignored; the instance is registered by
	 * weak reference in list 131426.
	 */
	public ChExec exec(int flags) {
		if (_myExec == null) {
			_myExec = new ChExec(flags);
			ChUtils.vNoClr(131426).add(ChUtils.wref(this));
		}
		return _myExec;
	}

	private Object _pnlInstallResult, _pnlInstall, _ctrl, _instMsg;
	private final Object[] _shared = new Object[3];

	@Override
	public Object run(final int todo, final Object arg) {
		switch (todo) {
		// An arg identical to "" is a probe. Without an exec it yields "" when cached text exists
		// and null when not; otherwise the cached-text button is built once.
		case 1141: {
			final ChExec exec = _myExec;
			if (exec != null) {
				return arg == "" ? "" : ChUtils.runCR1(1141, exec, null);
			}
			final Object txt = ChUtils.gcp(60, this);
			if ((arg == ""))
				return txt != null ? "" : null;
			if (_ctrl == null && txt != null)
				_ctrl = ChButton.doView(txt).t("Text in cache");
			return _ctrl;
		}
		case 640: {
			ChUtils.runCR(640, _myExec);
			_myExec = null;
			_disposed=true;
			return "";
		}
		// Falls out of the switch to returnPrgParas after forwarding.
		case 845: {
			ChUtils.runCR(845, _myExec);
		}
		break;
		// Needs case 193 first, which creates _pnlInstall and _pnlInstallResult.
		case 192:
			if (ChUtils.sze(fileExecutable()) == 0) {
				ChUtils.toContainrC(0, ChUtils.pnl(ChUtils.C(0x00ff0000),"Compilation failed"),_pnlInstallResult);
				if (ChUtils.fstNotNull(_binaryURLs())!=null){
				ChUtils.toContainrC(0, ChUtils.pnl("HBL","Workaround: The pre-compiled binary package will be installed now."),_pnlInstallResult);
				}
				ChUtils.toContainrC(0, ChUtils.pnl("HBL","Installing compilers see ", ChUtils.runCR(625, ChUtils.buttn(1408))), _pnlInstallResult);
				ChUtils.idlAddTab(1, ChUtils.addPfx("Compilation ", _name), _pnlInstall, -1);
				ChUtils.awtc(12288, _pnlInstallResult);
			} else {
				ChUtils.idlAddTab(1, ChUtils.addPfx("Compilation ", _name), _pnlInstall, 1);
			}
			break;
		case 193:
			ChUtils.idlAddTab(1, ChUtils.addPfx("Compilation ", _name),
					_pnlInstall = ChUtils.pnl("CNSEW", ChUtils.runCR1(1141, arg, null), ChUtils.pnl("vBhB", ChUtils.addPfx("<H1>", ChUtils.addPfx(ChUtils.nam(this), "</H1>")), _instMsg), _pnlInstallResult = ChUtils.pnl("VBPNL")), 0);
			break;
		case 250:
			installPackage();
			break;
		case 713:
			return _name;
		case 714: {
			return this;
		}
		}
		return ChUtils.returnPrgParas(todo, arg, _shared, this);
	}
}
