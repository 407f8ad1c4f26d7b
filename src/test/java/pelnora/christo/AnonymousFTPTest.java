/*
 * Checks AnonymousFTP against an embedded Apache FtpServer on the loopback address, whose
 * anonymous user has the temporary folder as home. One client makes three downloads in a row: the
 * first is logged step by step, the log of the second must start with quit and connect, and the
 * third asks for a missing file that must be logged as failed.
 */
package pelnora.christo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnonymousFTPTest {
	@Test void downloadsByAnonymousFtp(@TempDir File dir) throws Exception {
		ChUtils.wrte(new File(dir, "pub/a.txt"), "alpha");
		FtpServerFactory factory=new FtpServerFactory();
		ListenerFactory listener=new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port, which is read back after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user=new BaseUser();
		user.setName("anonymous");
		user.setHomeDirectory(dir.getPath());
		factory.getUserManager().save(user);
		DefaultFtpServer server=(DefaultFtpServer)factory.createServer();
		server.start();
		try {
			AnonymousFTP ftp=new AnonymousFTP();
			ftp.setRemotePort(server.getListener("default").getPort());
			BA log=new BA(999);
			File a=new File(dir, "a"), b=new File(dir, "b");
			ftp.run(821, new Object[] {"127.0.0.1", "/pub/a.txt", a.getPath(), log});
			assertEquals("alpha", ChUtils.s(ChUtils.readBytes(a)));
			// Each step's log ends with a colored Success marker, replaced by | so the whole
			// sequence fits in one string.
			assertEquals("setRemoteHost 127.0.0.1 |connect |login(anonymous,passwd) |Setting up passive |setType(binary) |EDTFTP get(f,url) "+a+"|", log.toString().replace(" \u001B[42mSuccess\u001B[0m \n", "|"));
			ftp.run(821, new Object[] {"127.0.0.1", "/pub/a.txt", b.getPath(), ChUtils.clr(log)});
			assertEquals("alpha", ChUtils.s(ChUtils.readBytes(b)));
			assertTrue(log.toString().startsWith("quit\nconnect "), log.toString());
			ftp.run(821, new Object[] {"127.0.0.1", "/pub/none.txt", new File(dir, "c").getPath(), ChUtils.clr(log)});
			assertTrue(log.toString().endsWith("EDTFTP 127.0.0.1 /pub/none.txt \u001B[31mFailed\u001B[0m \n"), log.toString());
		} finally {server.stop();}
	}
}
