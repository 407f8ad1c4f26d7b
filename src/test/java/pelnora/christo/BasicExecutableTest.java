/*
 * Integration tests that drive BasicExecutable end to end against a fake download server.
 * Gzip-wrapped zips written under target/server are reached through a file: URL, and results land
 * in .christo/bin in the user's home. Each test starts from empty folders, with remote code
 * allowed and an amd64 architecture; some need a Unix shell or a C++ compiler.
 */
package pelnora.christo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.io.*;
import java.util.zip.*;
import javax.swing.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;

class BasicExecutableTest {
	static File BIN=new File(System.getProperty("user.home"), ".christo/bin"), SERVER=new File("target/server"), TMALIGN=new File(BIN, "TMalign/TMalign.exe"), MUSCLE=new File(BIN, "muscle/muscle.exe");

	@BeforeEach void clean() {
		ChUtils.fileDel(16, BIN);
		ChUtils.fileDel(16, SERVER);
		System.setProperty("christo.downloadUrl", "file:"+SERVER.getAbsolutePath());
		System.setProperty("christo.remoteCode", "true");
		System.setProperty("os.arch", "amd64");
	}

	/** Puts a gzip-compressed zip holding one file on the server */
	static void archive(String path, String name, String text) throws IOException {
		try (ZipOutputStream z=new ZipOutputStream(new GZIPOutputStream(new FileOutputStream(ChUtils.dirMkParents(new File(SERVER, path)))))) {z.putNextEntry(new ZipEntry(name)); z.write(text.getBytes());}
	}

	static String firstLine(File exe) throws IOException {return new BufferedReader(new InputStreamReader(new ProcessBuilder(exe.getPath()).start().getInputStream())).readLine();}

	/**
	 * Sends both stdout and stderr to one buffer while r runs, and restores the real streams even
	 * if it throws.
	 */
	static String output(Executable r) throws Throwable {
		ByteArrayOutputStream b=new ByteArrayOutputStream();
		PrintStream out=System.out, err=System.err, to=new PrintStream(b, true);
		System.setOut(to);
		System.setErr(to);
		try {r.execute();} finally {System.setOut(out); System.setErr(err);}
		return b.toString();
	}

	/**
	 * Gathers the getText result of c and, recursively, of every child; components without getText
	 * add an empty string.
	 */
	static String text(Component c) {
		String s="";
		try {s=""+c.getClass().getMethod("getText").invoke(c);} catch (Exception e) {}
		for (Component k : ((Container)c).getComponents()) s+=" "+text(k);
		return s;
	}

	@Test void findsInstalledProgramAndRefusesRemoteCode() throws Exception {
		File script=new File("target/path/tmalign");
		ChUtils.wrte(script, "#!/bin/sh\n");
		ChUtils.mkExctbl(script);
		// A ready executable named tmalign is expected to be chosen over any download, leaving no
		// install folder.
		try {assertEquals(script.getAbsolutePath(), new BasicExecutable(1356).fileExecutable().getAbsolutePath());} finally {script.delete();}
		assertFalse(BIN.exists());
		System.setProperty("christo.remoteCode", "false");
		archive("src/muscle.zip.gz", "m.cpp", "int main(){}");
		// With remote code refused, the path is still returned, but neither the binary nor the
		// downloaded source appears.
		assertEquals(MUSCLE, new BasicExecutable(1341).fileExecutable());
		assertFalse(MUSCLE.exists() || new File(BIN, "src").exists());
	}

	@Test void compilesFromSource() throws Exception {
		archive("src/muscle.zip.gz", "m.cpp", "#include <cstdio>\nint main(){puts(\"muscled\");}");
		new BasicExecutable(1341);
		assertEquals("muscled", firstLine(MUSCLE));
		assertTrue(new File(BIN, "src/muscle.zip.gz").exists() && new File(MUSCLE+".compiled").exists());
		File sh=new File(BIN, "muscle/BuildInStrap.sh");
		assertEquals("c++ -O2 -o muscle.exe *.cpp", ChUtils.s(ChUtils.readBytes(sh)));
		// Waiting for an empty task makes sure earlier tab changes posted with invokeLater have
		// run; after a successful build no compilation tab remains.
		EventQueue.invokeAndWait(() -> {});
		assertEquals(-1, ChUtils.tabs.indexOfTab("Compilation muscle"));
		sh.delete();
		// Once built, deleting the build script does not trigger another build.
		new BasicExecutable(1341);
		assertFalse(sh.exists());
	}

	@Test void failedCompilationKeepsTheTabWithTheLog() throws Throwable {
		assertTrue(output(() -> new BasicExecutable(1341)).contains("Not downloaded "+new File(BIN, "src/muscle.zip.gz")));
		assertFalse(MUSCLE.exists() || new File(MUSCLE+".compiled").exists());
		EventQueue.invokeAndWait(() -> {});
		int i=ChUtils.tabs.indexOfTab("Compilation muscle");
		assertEquals(i, ChUtils.tabs.getSelectedIndex());
		String tab=text(ChUtils.tabs.getComponentAt(i));
		for (String s : new String[] {"*.cpp", "Compilation failed", "Workaround", "Installing compilers see", "How to install compilers"}) assertTrue(tab.contains(s), s);
	}

	@Test void installsPrecompiledBinary() throws Exception {
		archive("linux64/TMalign.zip.gz", "TMalign.exe", "#!/bin/sh\necho aligned\n");
		assertEquals(TMALIGN, new BasicExecutable(1356).fileExecutable());
		assertTrue(new File(BIN, "dl2/TMalign.zip.gz").exists() && TMALIGN.canExecute());
		assertEquals("aligned", firstLine(TMALIGN));
	}

	@Test void testRunFallsBackTo32BitThenMarksFailed() throws Throwable {
		archive("linux64/TMalign.zip.gz", "TMalign.exe", "#!/bin/sh\nexit 1\n");
		archive("linux32/TMalign.zip.gz", "TMalign.exe", "#!/bin/sh\necho 32\n");
		new BasicExecutable(1356);
		// The 64-bit binary fails its trial run, so the 32-bit one is installed instead.
		assertEquals("32", firstLine(TMALIGN));
		// The second round removes the install and offers only a failing 32-bit build, which must
		// be renamed aside and reported in HTML.
		ChUtils.fileDel(16, BIN);
		archive("linux32/TMalign.zip.gz", "TMalign.exe", "#!/bin/sh\nexit 2\n");
		String log=output(() -> new BasicExecutable(1356));
		assertFalse(TMALIGN.exists());
		assertTrue(new File(TMALIGN+".failed.exe").exists());
		assertTrue(log.contains(TMALIGN+" <FONT color=\"#FF0000\">Failed</FONT> <BR>URL file:"+SERVER.getAbsolutePath()+"/linux32/TMalign.zip.gz<BR>"+ChUtils.rsc(2355)), log);
	}

	@Test void execRunsInItsOwnFolderAndShowsTheOutput() throws Exception {
		System.setProperty("christo.remoteCode", "false");
		BasicExecutable be=new BasicExecutable(1465);
		// Each instance hands out one ChExec, is listed in vNoClr(131426) and gets its own
		// temporary folder.
		assertSame(be.exec(0), be.exec(0));
		assertTrue(ChUtils.vNoClr(131426).stream().anyMatch(r -> ChUtils.derefZ(r, BasicExecutable.class)==be));
		assertNotEquals(be.dirTemp(), new BasicExecutable(1465).dirTemp());
		be.exec(0).setDir(be.dirTemp()).addCmdV(ChUtils.oo("sh", "-c", "pwd; echo oops >&2")).run();
		// pwd shows the working folder and the stderr line appears as well, because ChExec merges
		// the streams.
		assertEquals(be.dirTemp().getCanonicalPath()+"\noops\n", ((JTextArea)((JScrollPane)be.run(1141, null)).getViewport().getView()).getText());
		assertEquals("", be.run(1141, ""));
	}

	@Test void stopsAndDisposes() throws Throwable {
		System.setProperty("christo.remoteCode", "false");
		BasicExecutable be=new BasicExecutable(1465);
		Thread t=new Thread(be.exec(0).addCmdV(ChUtils.oo("sleep", "60")));
		t.start();
		Thread.sleep(500);
		be.run(845, null);
		t.join(5000);
		assertFalse(t.isAlive());
		be.run(640, null);
		assertNull(be.run(1141, ""));
		ChUtils.pcp(60, be, "cached text");
		ChButton b=(ChButton)be.run(1141, null);
		assertEquals("Text in cache", b.getText());
		assertEquals("cached text\n", output(b::doClick));
	}
}
