/*
 * Sends one SMS on its own thread: run opens an sms connection to phoneNumber, sends messageText
 * and reports success or any failure to the controller. Both fields must be set before start.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final public class SmsSender extends Thread {
  public String phoneNumber;
  public String messageText;

  public final void run() {
    MessageConnection con = null;
    try {
      con = (MessageConnection) Connector.open("sms://" + phoneNumber);
      TextMessage msg = (TextMessage) con.newMessage(MessageConnection.TEXT_MESSAGE);
      msg.setPayloadText(messageText);
      con.send(msg);
      MessengerController.getInstance().onRequestOk("sms", -1, "sms");
    } catch (Exception e) {
      MessengerController.getInstance().onServerError("sms", Localizer.localize("Failed to send the SMS message."), null);
    } finally {
      try {
        // The connection is closed on every path, and a failure while closing is ignored.
        if (con != null) con.close();
      } catch (Exception e) {
      }
    }
  }
}
