// Stand-in for the hospital SAP system's YScan SOAP service (SAP itself can't be had here).
// Listens on loopback: java stubs/SapYScan.java PORT USER PASSWORD
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SapYScan {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String authorization = "Basic " + Base64.getEncoder()
				.encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					exchange.sendResponseHeaders(401, -1);
					return;
				}
				Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(exchange.getRequestBody());
				String action = text(request, "ImAction");
				String code = text(request, "ImCode");
				String archid = text(request, "Nm").equals("ARCHID") ? text(request, "Val") : "";
				String error = code.isEmpty() ? "001Не указан код карты (ImCode)"
						: action.isEmpty() ? "002Не указано действие (ImAction)"
						: action.equals("PASSIVE") && archid.isEmpty() ? "003Не указан ARCHID для PASSIVE (ImParams)"
						: null;
				String result = "<ExMsgtype>OK</ExMsgtype>";
				if (error == null) {
					System.out.println("scan: action=" + action + " code=" + code + " einri=" + text(request, "ImEinri")
							+ " otype=" + text(request, "ImOtype") + " comment=" + text(request, "ImComment")
							+ " ARCHID=" + archid);
				} else {
					result = "<ExMsgtype>E</ExMsgtype><Type>E</Type><Id>YSCAN</Id><Number>" + error.substring(0, 3)
							+ "</Number><Message>" + error.substring(3) + "</Message>";
				}
				byte[] body = ("<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
						+ "<soap-env:Header/><soap-env:Body>"
						+ "<n0:YScanResponse xmlns:n0=\"urn:sap-com:document:sap:soap:functions:mc-style\">" + result
						+ "</n0:YScanResponse></soap-env:Body></soap-env:Envelope>").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("YScan stand-in on http://localhost:" + port + "/");
	}

	static String text(Document request, String tag) {
		NodeList nodes = request.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}
}
