package oracle.dbtools.standalone;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Checks whether a port can be listened on.
 */
final class Sockets {
	private Sockets() {
	}

	static boolean isPortInUse(final int port) {
		return isPortInUse(port, null);
	}

	/** Whether binding the port on the address (every address when null) fails. */
	static boolean isPortInUse(final int port, final InetAddress address) {
		try (ServerSocket socket = new ServerSocket()) {
			socket.bind(new InetSocketAddress(address, port));
			return false;
		} catch (IOException e) {
			return true;
		}
	}
}
