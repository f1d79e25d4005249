/*
 * Makes one YScan call through SoapMessage with the seven command-line arguments and, unless
 * SoapMessage reports failure, shows the verdict in a blocking dialog: either OK or the type, id,
 * number and message.
 */
package syrono.medcard;

import javax.swing.JOptionPane;

public class Main {

	public static void main(String[] args) {
		SoapMessage soap = new SoapMessage();
		// Fewer than seven arguments throw ArrayIndexOutOfBoundsException before any call is made.
		soap.toYcan(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
		if (!soap.getfail()) {
			if ("OK".equals(soap.getExMsgtype())) {
				infoBox("OK", "YScan");
			} else {
				// For type E, id YSCAN and number 001 the dialog reads "E YSCAN 001: " followed by
				// the message.
				infoBox(soap.getTypeinExMs() + " " + soap.getIdinExMs() + " " + soap.getNumberinExMs() + ": "
						+ soap.getMessageinExMs(), "YScan");
			}
		}
	}

	public static void infoBox(String message, String title) {
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
	}
}
