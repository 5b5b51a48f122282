// Stand-in for the jespa NTLM provider library, which no registry serves.
package jespa.util;

import java.io.PrintStream;

public final class LogStream {

	private static PrintStream s_instance = System.err;
	private static int s_level;

	private LogStream() {
	}

	public static synchronized void setInstance(PrintStream ps) {
		s_instance = ps;
	}

	public static synchronized void setLevel(int level) {
		s_level = level;
	}
}
