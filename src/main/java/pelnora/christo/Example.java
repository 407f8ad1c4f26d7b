/*
 * Command-line demo. With ftp as the first argument it fetches one file by anonymous FTP and
 * prints the log. Otherwise the first argument is a numeric id whose executable is run in its
 * temporary folder, printed and shown in a tab.
 */
package pelnora.christo;

import java.io.File;
import javax.swing.*;

/** Example. Arguments: bid [args], or: ftp host port remote-file local-file */
public final class Example {
	public static void main(String[] a) throws Exception {
		if ("ftp".equals(a[0])) {
			AnonymousFTP ftp=new AnonymousFTP();
			ftp.setRemotePort(Integer.parseInt(a[2]));
			BA log=new BA(999);
			ftp.run(821, new Object[] {a[1], a[3], a[4], log});
			System.out.print(log);
			return;
		}
		BasicExecutable be=new BasicExecutable(Integer.parseInt(a[0]));
		File x=be.fileExecutable();
		System.out.println(x);
		if (ChUtils.sze(x)==0) return;
		// The executable replaces the id, so the remaining arguments pass through unchanged.
		Object[] cmd=java.util.Arrays.copyOf(a, a.length, Object[].class);
		cmd[0]=x;
		be.exec(0).setDir(be.dirTemp()).addCmdV(cmd).run();
		JScrollPane view=(JScrollPane)be.run(1141, null);
		System.out.print(((JTextArea)view.getViewport().getView()).getText());
		ChUtils.idlAddTab(0, ChUtils.nam(be), view, 0);
	}
}
