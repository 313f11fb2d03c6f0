/*
 * Sets sms.outbox to a temp file before the app starts, so every SMS sent is appended there as
 * "number<TAB>text" and lastSms reads the newest line. Carol is seeded as online buddy 102 with a
 * phone number. The tests send an invite through menu 1, then send through panel 8, first to
 * carol's number and then to a typed one.
 */
package selrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ChatServer;

/** The SMS jobs through the phone's SMS stand-in, one after the other on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest extends AppHarness {
  private static File outbox;

  @BeforeClass
  public static void start() throws Exception {
    outbox = File.createTempFile("outbox", ".txt");
    System.setProperty("sms.outbox", outbox.getPath());
    startServer();
    ChatServer.Account alice = seedAccount("alice1", "secret1", 101);
    // The phone detail travels in the buddy frame, since buddyMessage copies every detail, and it
    // gives panel 8 its number.
    seedBuddy(alice, 102, "carol1", true).details.put("phone", "+4917000001");
    Peer.account("carol1", "secret3");
    startAppAs("alice1", "secret1");
    await("carol online", () -> app.buddyList.findBuddy(102).isOnline());
    app.displayMain(false);
  }

  private static String lastSms() throws Exception {
    // split drops the trailing empty string after the last "\n", so the last element is the newest
    // line.
    String[] lines = new String(Files.readAllBytes(outbox.toPath())).split("\n");
    return lines[lines.length - 1];
  }

  @Test
  public void a_inviteBuddySendsTheDownloadLink() throws Exception {
    menu(1);
    submit(forms.getInviteBuddyForm(), forms.okCommand, "");
    assertTrue(alertText(forms.getInviteBuddyForm()).contains("Please provide a phone number."));
    submit(forms.getInviteBuddyForm(), forms.okCommand, "+4915112345");
    awaitPopup("The SMS message has been successfully sent.");
    assertTrue(lastSms().startsWith("+4915112345\tHi, I'm using a mobile IM client to chat."));
    assertTrue(lastSms().endsWith(" http://messenger-download.example/jad/2"));
    canvas.infoPopup.dismiss();
    menu(1);
    // "*31#" does not match the phone-number pattern the sms connection checks, so opening it
    // throws and the send fails.
    submit(forms.getInviteBuddyForm(), forms.okCommand, "*31#");
    awaitPopup("Failed to send the SMS message.");
  }

  @Test
  public void b_panel8SendsToTheBuddysPhoneOrATypedNumber() throws Exception {
    app.displayMain(false);
    await("the main screen", () -> canvas.screenState == 2 && app.mainVisible());
    key(RIGHT);
    assertEquals(8, canvas.currentPanel);
    key(SOFT_RIGHT);
    awaitScreen(forms.getSmsMessageBox(false));
    forms.commandAction(forms.getSendCommand(), forms.getSmsMessageBox(false));
    submit(forms.getSmsMessageBox(false), forms.getSendCommand(), "see you at eight");
    awaitPopup("The SMS message has been successfully sent.");
    assertEquals("+4917000001\tsee you at eight", lastSms());

    await("the panel", () -> app.mainVisible() && canvas.currentPanel == 8);
    // SELECT on panel 8 opens a number box; the typed number replaces carol's phone for the next
    // SMS.
    key(SELECT);
    await("the number box", () -> current() instanceof TextBox);
    submit(current(), forms.okCommand, "+4917000002");
    await("the panel", () -> app.mainVisible());
    key(SOFT_RIGHT);
    submit(forms.getSmsMessageBox(false), forms.getSendCommand(), "typed");
    // Polled, because the second send is only visible through the outbox file.
    await("the second SMS", () -> lastSms().equals("+4917000002\ttyped"));
    app.displayMain(false);
    key(LEFT);
    assertEquals(2, canvas.currentPanel);
  }
}
