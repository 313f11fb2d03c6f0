/*
 * Stand-in for the phone's SMS sending, which cannot be had here. It takes the place of
 * MicroEmulator's sms:// connection (the served JSR-120 jar's one opens nothing): an address that
 * is not a phone number fails to open, and each message sent to a well-formed number is written to
 * standard output and appended to the outbox file (system property sms.outbox, default
 * target/sms-outbox.txt) as "number<TAB>text".
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
  private String number;

  public javax.microedition.io.Connection open(String name) throws IOException {
    String address = name.startsWith("sms://") ? name.substring(6) : name;
    if (!address.matches("\\+?[0-9]{3,20}")) {
      throw new IOException("Not a phone number: " + address);
    }
    number = address;
    return this;
  }

  public Message newMessage(String type) {
    return newMessage(type, "sms://" + number);
  }

  public Message newMessage(String type, String address) {
    // Binary messages, which JSR-120 also creates, throw here.
    if (!TEXT_MESSAGE.equals(type)) {
      throw new IllegalArgumentException("Only text messages are sent: " + type);
    }
    Text message = new Text();
    message.setAddress(address);
    return message;
  }

  public int numberOfSegments(Message message) {
    String text = ((TextMessage) message).getPayloadText();
    return text == null ? 1 : (text.length() + 159) / 160;
  }

  public Message receive() throws IOException {
    throw new IOException("This phone receives no messages.");
  }

  public void send(Message message) throws IOException {
    // The number given to open is used and the message's own address is ignored. JSR-120 sends to
    // the address set on the message.
    String line = number + "\t" + ((TextMessage) message).getPayloadText();
    System.out.println("SMS to " + line);
    FileWriter out = new FileWriter(System.getProperty("sms.outbox", "target/sms-outbox.txt"), true);
    try {
      out.write(line + "\n");
    } finally {
      out.close();
    }
  }

  public void setMessageListener(MessageListener listener) {
  }

  public void close() {
  }

  static class Text implements TextMessage {
    private String address;
    private String text;
    private Date timestamp = new Date();

    public String getAddress() {
      return address;
    }

    public void setAddress(String address) {
      this.address = address;
    }

    public Date getTimestamp() {
      return timestamp;
    }

    public String getPayloadText() {
      return text;
    }

    public void setPayloadText(String text) {
      this.text = text;
    }
  }
}
