/*
 * Downloads one remote file over FTP when run is called with 821, with arg holding host, remote
 * path, local path and a log buffer. It ends any earlier session, points the client at the host,
 * connects if needed, logs in anonymously, and switches to passive binary mode before fetching.
 * Each step writes a "... " label to the log, then strips the dots and appends Success or Failed.
 * Login, passive and binary failures are only logged; any other throw is caught by the outer
 * handler, which logs one Failed line naming host and remote file. The download counts as
 * successful only when the local file ends up non-empty.
 */
package pelnora.christo;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.net.InetAddress;

/**
 * FTP client
 */
public class AnonymousFTP extends FTPClient implements ChRunnable {
	/* arg holds: 0 host, 1 remote file, 2 local file, 3 log buffer */
	@Override
	public Object run(final int todo, final Object arg) {
		switch (todo) {
		case 821: {
			try {
				try {
					// Closes any session left from an earlier call before the host may change; the
					// throw when no session exists is ignored.
					quit();
					((BA) ChUtils.xiThEl(3, arg)).aln("quit");
				} catch (final Throwable ex) {
				}
				{
					// The host is only reset when it differs, so repeated downloads from one host
					// skip setRemoteHost.
					if (!ChUtils.xiThEl(0, arg).equals(getRemoteHost())) {
						((BA) ChUtils.xiThEl(3, arg)).a("setRemoteHost ").a(ChUtils.xiThEl(0, arg)).a(" ...");
						setRemoteHost((String) ChUtils.xiThEl(0, arg));
						((BA) ChUtils.xiThEl(3, arg)).delAll('.').aln(" \u001B[42mSuccess\u001B[0m ");
					}
				}
				if (!connected()) {
					((BA) ChUtils.xiThEl(3, arg)).a("connect ...");
					connect();
					((BA) ChUtils.xiThEl(3, arg)).delAll('.').aln(" \u001B[42mSuccess\u001B[0m ");
			}
				/**
				 * Anonymous Login
				 */
				try {
					// Fallback password, kept if property 271 or the local host name lookup
					// throws; otherwise it becomes property 271, "@", then the host name.
					String passwd = "user@host.org";
					try {
						passwd = ChUtils.s(new BA(99).a(ChUtils.prprty(271)).a('@')
								.a(InetAddress.getLocalHost().getHostName()));
					} catch (final Throwable thr) {
					}
					((BA) ChUtils.xiThEl(3, arg)).a("login(anonymous,passwd) ...");
					login("anonymous", passwd);
					((BA) ChUtils.xiThEl(3, arg))
							.delAll('.').aln(" \u001B[42mSuccess\u001B[0m ");
				} catch (final Throwable th2) {
					((BA) ChUtils.xiThEl(3, arg)).a('\n').a(th2).aln(" \u001B[31mFailed\u001B[0m ");
				}
				try {
					((BA) ChUtils.xiThEl(3, arg)).a("Setting up passive ...");
					setConnectMode(FTPConnectMode.PASV);
					((BA) ChUtils.xiThEl(3, arg))
							.delAll('.').aln(" \u001B[42mSuccess\u001B[0m ");
				} catch (final Throwable th2) {
					((BA) ChUtils.xiThEl(3, arg)).a('\n').a(th2).aln(" \u001B[31mFailed\u001B[0m ");
				}
				try {
					((BA) ChUtils.xiThEl(3, arg)).a("setType(binary) ...");
					setType(FTPTransferType.BINARY);
					((BA) ChUtils.xiThEl(3, arg))
							.delAll('.').aln(" \u001B[42mSuccess\u001B[0m ");
				} catch (final Throwable th2) {
					((BA) ChUtils.xiThEl(3, arg)).a('\n').a(th2).aln(" \u001B[31mFailed\u001B[0m ");
				}
				/**
				 * Download
				 */
				((BA) ChUtils.xiThEl(3, arg)).a("EDTFTP ").a("get(f,url) ...");
				get((String) ChUtils.xiThEl(2, arg), (String) ChUtils.xiThEl(1, arg));

				((BA) ChUtils.xiThEl(3, arg))
						.delAll('.').aFile(ChUtils.xiThEl(2, arg)).aln(ChUtils.sze(ChUtils.xiThEl(2, arg)) > 0
								? " \u001B[42mSuccess\u001B[0m " : " \u001B[31mFailed\u001B[0m ");
			} catch (final Throwable th) {
				((BA) ChUtils.xiThEl(3, arg)).a('\n').a(th).a("EDTFTP ").a(ChUtils.xiThEl(0, arg)).a(' ')
						.a(ChUtils.xiThEl(1, arg)).aln(" \u001B[31mFailed\u001B[0m ");
			}
		}
		break;
		}
		// Always null; the result is reported only through the log buffer and the local file.
		return null;
	}

}
