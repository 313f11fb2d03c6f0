/*
 * Tests chats on one MIDlet logged in as alice1, with carol1 and dave1 as Peer clients. Their
 * accounts list alice1 as buddy 301 and 401, the ids they name when they message her. Each chat
 * keeps its newest line at index 0, so the indexes shift as lines arrive. The tests run in name
 * order and fill carol's chat step by step: b adds alice's line, and c adds carol's line, the line
 * after the empty frame and the status line. That is why d finds alice's line at index 3, and e
 * then goes past the size limit.
 */
package selrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ChatServer;
import unnamed.Buddy;
import unnamed.ChatMessage;
import unnamed.ChatSegment;
import unnamed.Message;
import unnamed.MessageLog;
import unnamed.XmlCodec;

/** The chat jobs, one after the other on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest extends AppHarness {
  private static Peer carol, dave;

  @BeforeClass
  public static void start() throws Exception {
    startServer();
    ChatServer.Account alice = seedAccount("alice1", "secret1", 101);
    seedBuddy(alice, 102, "carol1", true);
    seedBuddy(alice, 103, "dave1", true);
    carol = Peer.account("carol1", "secret3");
    // Buddy 301 on carol's side is alice. Carol's messages name it, and the MIDlet files them
    // under carol's id, 102.
    seedBuddy(server.accounts.get("carol1"), 301, "alice1", true);
    dave = Peer.account("dave1", "secret4");
    seedBuddy(server.accounts.get("dave1"), 401, "alice1", true);
    startAppAs("alice1", "secret1");
    // The peers logged in before the MIDlet, but their presence reaches it later.
    await("both online", () -> buddy(102).isOnline() && buddy(103).isOnline());
    app.displayMain(false);
    await("the main screen", () -> canvas.screenState == 2);
  }

  private static Buddy buddy(int id) {
    return app.buddyList.findBuddy(id);
  }

  /**
   * Chats are looked up by the buddy's id on alice's side.
   */
  private static MessageLog chat(int id) {
    return app.chatList.getChat(id);
  }

  /** Paints the chat panel as the canvas does. */
  private static void paintChat() {
    // In c, dave stops counting as unread once his chat is opened and painted.
    canvas.threadFrm.paint(Image.createImage(canvas.width, canvas.height).getGraphics(), 0);
  }

  @Test
  public void a_aChatOpensFromTheListAndGoesBack() throws Exception {
    // The first online buddy, carol, is selected when the list comes up.
    assertSame(buddy(102), canvas.buddyScreen.selectedBuddy());
    key(SELECT);
    // SELECT opens carol's chat. LEFT and SOFT_LEFT both go back to the list, and SOFT_RIGHT
    // reopens the chat.
    assertEquals(5, canvas.currentPanel);
    assertEquals("carol1", field(canvas.threadFrm, "title"));
    key(LEFT);
    assertEquals(2, canvas.currentPanel);
    key(SOFT_RIGHT);
    assertEquals(5, canvas.currentPanel);
    key(SOFT_LEFT);
    assertEquals(2, canvas.currentPanel);
  }

  @Test
  public void b_writeSendsTheMessage() throws Exception {
    // SELECT opens the chat, and SOFT_RIGHT there opens the message box.
    key(SELECT);
    key(SOFT_RIGHT);
    await("the message box", () -> current() instanceof TextBox);
    TextBox box = (TextBox) current();
    assertEquals("Send Message", box.getTitle());
    forms.commandAction(forms.getSendCommand(), box);
    // Sending empty text leaves the box on screen.
    assertSame(box, current());
    // The smiley and the two links are the segments that d checks.
    box.setString("hello carol :) see www.example.com and http://other.example/x");
    forms.commandAction(forms.getSendCommand(), box);
    assertEquals("hello carol :) see www.example.com and http://other.example/x",
        carol.await("message", "alias", "alice1").get("text"));
    ChatMessage mine = chat(102).get(0);
    // Alice's own lines carry myBuddyId, while received lines carry the buddy's id, as checked
    // below.
    assertEquals(app.myBuddyId, mine.id);
    assertTrue(mine.text.startsWith("hello carol"));
  }

  @Test
  public void c_receivedLinesLandInTheirChatAndMarkTheBuddyUnread() throws Exception {
    app.displayMain(false);
    carol.send("message", carol.service, "buddy", "301", "text", "hi alice:)");
    await("carol's line", () -> chat(102).size() == 2 && chat(102).get(0).text.equals("hi alice:)"));
    assertEquals(102, chat(102).get(0).id);
    // a smiley at the end of a word follows the word
    assertEquals("alice", ((ChatSegment) chat(102).get(0).segments.elementAt(1)).text);
    assertEquals(1, ((ChatSegment) chat(102).get(0).segments.elementAt(2)).type);
    // a frame with no payload is done at its second colon and the next frame is read whole
    Message line = new Message();
    line.type = "message";
    line.putInt("buddy", 102);
    line.put("text", "after an empty frame");
    String xml = XmlCodec.toXml(line);
    sendRaw("alice1", "res:0::" + xml.length() + ":" + xml);
    await("the line after it", () -> chat(102).get(0).text.equals("after an empty frame"));
    dave.send("message", dave.service, "buddy", "401", "text", "psst");
    // Dave's chat is not open, so his line shows as a popup and marks him unread.
    awaitPopup("dave1: psst");
    assertTrue(buddy(103).hasUnread);
    carol.send("presence", 0, "status", "away", "message", "brb");
    // A presence change is also written into the chat as a line.
    await("the status line", () -> chat(102).get(0).text.equals("Buddy is away (brb)"));

    key(LEFT);
    selectBuddy(103);
    key(SELECT);
    paintChat();
    assertFalse(buddy(103).hasUnread);
    key(LEFT);
  }

  @Test
  public void d_smileysAreImagesAndLinksAskBeforeTheyOpen() throws Exception {
    selectBuddy(102);
    key(SELECT);
    paintChat();
    // Carol's chat now holds the status line, the line after the empty frame, "hi alice:)" and
    // then alice's line, so alice's line is at index 3.
    ChatMessage mine = chat(102).get(3);
    ChatSegment smiley = (ChatSegment) mine.segments.elementAt(2);
    assertEquals(1, smiley.type);
    assertEquals(0, smiley.smileyIndex);
    // Segment 4 is the www link and 6 is the second link. The plain segment 5 between them is
    // skipped by UP, so the selection moves only between links.
    assertEquals(2, ((ChatSegment) mine.segments.elementAt(4)).type);
    assertEquals(0, ((ChatSegment) mine.segments.elementAt(5)).type);
    ChatSegment last = (ChatSegment) mine.segments.elementAt(6);
    assertSame(last, field(canvas.threadFrm, "selected"));
    key(UP);
    assertSame(mine.segments.elementAt(4), field(canvas.threadFrm, "selected"));
    key(DOWN);
    assertSame(last, field(canvas.threadFrm, "selected"));
    key(UP);
    key(SELECT);
    awaitDialog("Do you want to follow the link to http://www.example.com?");
    key(SOFT_RIGHT);
    // Confirming hands the URL to the emulator, whose log line is matched in the output.
    await("the browser", () -> output.indexOf("handle the following URL: http://www.example.com") >= 0);
  }

  @Test
  public void e_aChatKeepsItsLatest30Lines() throws Exception {
    for (int i = 1; i <= 35; i++) {
      carol.send("message", carol.service, "buddy", "301", "text", "line " + i);
    }
    await("the last line", () -> chat(102).get(0).text.equals("line 35"));
    assertEquals(30, chat(102).size());
    assertEquals("line 6", chat(102).get(29).text);
  }
}
