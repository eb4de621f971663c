/*
 * Stand-in for the update server that KiddEd asks for new versions. It answers the update check as the
 * program reads it: 410 when the version in the request differs from the newest version given here (an
 * update exists), 200 when it is the same. It serves no download.
 *
 * Run:  java stubs/UpdateServer.java [port, default 80] [newest version, default 0.4]
 * and start KiddEd with the update host name pointing at this machine, e.g.
 *   java -Djdk.net.hosts.file=stubs/hosts -jar target/KiddEd.jar
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		final String newest = args.length > 1 ? args[1] : "0.4";
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/update-kidded.php", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String version = query != null && query.startsWith("version=") ? query.substring(8) : "";
			int status = version.equals(newest) ? 200 : 410;
			System.out.println("Update check for version " + version + ": " + status);
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Update server stand-in on port " + port + ", newest version " + newest);
	}
}
