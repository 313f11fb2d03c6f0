package selrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ChatServer;
import unnamed.Buddy;

/** The buddy jobs, one after the other on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuddyTest extends AppHarness {
  private static ChatServer.Account alice;
  private static Peer carol, dave, frank, grace, henry;

  @BeforeClass
  public static void start() throws Exception {
    startServer("--avatar", "src/main/resources/images/chat_blink.png");
    alice = seedAccount("alice1", "secret1", 101);
    // An empty group leaves erin in no group. Erin has no Peer, so she stays offline.
    seedBuddy(alice, 104, "erin1", true).group = "";
    seedBuddy(alice, 102, "carol1", true);
    seedBuddy(alice, 103, "dave1", true);
    carol = Peer.account("carol1", "secret3");
    dave = Peer.account("dave1", "secret4");
    frank = Peer.account("frank1", "secret6");
    startAppAs("alice1", "secret1");
  }

  /**
   * Returns null once the buddy is removed, which g relies on.
   */
  private static Buddy buddy(int id) {
    return app.buddyList.findBuddy(id);
  }

  @Test
  public void a_theListShowsTheOnlineBuddiesSortedAndResortsOnStatusChanges() throws Exception {
    // The peers logged in during start(), but their presence reaches the MIDlet later.
    await("carol and dave online", () -> buddy(102).isOnline() && buddy(103).isOnline() && buddy(102).avatar != null);
    app.displayMain(false);
    // Only carol and dave count here, because erin is offline.
    assertEquals(2, app.buddyList.getOnlineCount());
    assertSame(buddy(102), app.buddyList.getSortedBuddy(0));
    assertSame(buddy(103), app.buddyList.getSortedBuddy(1));
    assertSame(buddy(102), canvas.buddyScreen.selectedBuddy());
    key(DOWN);
    assertSame(buddy(103), canvas.buddyScreen.selectedBuddy());
    // A second DOWN on the last row keeps dave selected, so the selection does not wrap.
    key(DOWN);
    assertSame(buddy(103), canvas.buddyScreen.selectedBuddy());
    key(UP);
    assertSame(buddy(102), canvas.buddyScreen.selectedBuddy());

    carol.send("presence", 0, "status", "away", "message", "at lunch");
    await("carol away", () -> buddy(102).status == 1);
    // Now away, carol sorts below dave, who is online. The selection stays with carol, not with
    // the first row.
    assertSame(buddy(103), app.buddyList.getSortedBuddy(0));
    assertSame(buddy(102), canvas.buddyScreen.selectedBuddy());
    // the avatar the stand-in sent is what the list draws for carol
    assertSame(buddy(102).avatar, buddy(102).getStatusIcon(canvas));
    // Painting onto an off-screen image runs the list's drawing with carol's avatar. Any exception
    // there fails the test.
    Image screen = Image.createImage(canvas.width, canvas.height);
    canvas.buddyScreen.paint(screen.getGraphics(), 0);

    key(SOFT_LEFT);
    assertTrue(canvas.commandMenu.open);
    // RIGHT switches the menu to the mode that buddyMenu reaches with the same key. LEFT switches
    // back, and SOFT_LEFT closes the menu.
    assertEquals(1, field(canvas.commandMenu, "mode"));
    key(RIGHT);
    assertEquals(3, field(canvas.commandMenu, "mode"));
    key(LEFT);
    assertEquals(1, field(canvas.commandMenu, "mode"));
    key(SOFT_LEFT);

    // shown offline, erin, who is in no group, sorts after the grouped buddies
    app.buddyList.setShowOffline(true);
    // Offline erin sorts at index 2, after the two grouped buddies. Show-offline is turned off
    // again so later tests see only online buddies.
    assertSame(buddy(104), app.buddyList.getSortedBuddy(2));
    app.buddyList.setShowOffline(false);
  }

  @Test
  public void b_infoShowsTheBuddy() throws Exception {
    // Row 0 of the buddy menu opens the info form for carol, who stays selected through d.
    selectBuddy(102);
    buddyMenu(0);
    awaitScreen(forms.getBuddyInfoForm());
    String text = forms.getBuddyInfoText().getText();
    assertTrue(text, text.contains("Name: carol1\nID: carol1\nGroup: Buddies\n"));
    // Status and message come from carol's away presence in test a.
    assertTrue(text, text.contains("Service: alice1 (MSN)\nStatus: Away\nStatus message: at lunch\n"));
    forms.commandAction(forms.okCommand, forms.getBuddyInfoForm());
  }

  @Test
  public void c_renameRefusesAnEmptyAlias() throws Exception {
    buddyMenu(1);
    awaitScreen(forms.getRenameBuddyForm());
    // The form starts filled with the buddy's current name.
    assertEquals("carol1", forms.getNewAliasField().getString());
    submit(forms.getRenameBuddyForm(), forms.okCommand, "");
    assertTrue(alertText(forms.getRenameBuddyForm()).contains("cannot be empty"));
    submit(forms.getRenameBuddyForm(), forms.okCommand, "Caro");
    await("the new alias", () -> "Caro".equals(buddy(102).screenName));
    // Index 1 is carol, because erin was seeded first.
    assertEquals("Caro", alice.buddies.get(1).alias);
  }

  @Test
  public void d_blockThenUnblock() throws Exception {
    buddyMenu(2);
    await("blocked", () -> buddy(102).blocked && alice.buddies.get(1).blocked);
    key(SOFT_LEFT);
    key(RIGHT);
    // While carol is blocked, the third buddy menu item reads Unblock. SOFT_LEFT then closes the
    // menu before row 2 toggles the block back.
    assertEquals("Unblock", ((String[]) field(canvas.commandMenu, "items"))[2]);
    key(SOFT_LEFT);
    buddyMenu(2);
    await("allowed again", () -> !buddy(102).blocked && !alice.buddies.get(1).blocked);
  }

  @Test
  public void e_addAsksTheOtherAccount() throws Exception {
    buddyMenu(3);
    awaitScreen(forms.getChooseNetworkList());
    // The list entry is built from the service login and its type.
    assertEquals("alice1 (MSN)", forms.getChooseNetworkList().getString(0));
    forms.commandAction(forms.okCommand, forms.getChooseNetworkList());
    // "f" is refused as a buddy name. With "frank1" the alias "Franky" is kept.
    submit(forms.getAddBuddyForm(), forms.okCommand, "f", "");
    assertTrue(alertText(forms.getAddBuddyForm()).contains("valid buddy name"));
    submit(forms.getAddBuddyForm(), forms.okCommand, "frank1", "Franky");
    assertEquals("alice1", frank.await("auth-request", "name", "alice1").get("name"));
    assertEquals("Franky", alice.buddies.get(alice.buddies.size() - 1).alias);
  }

  @Test
  public void f_authorizationRequestsShowOneAtATime() throws Exception {
    grace = Peer.account("grace1", "secret7");
    henry = Peer.account("henry1", "secret8");
    grace.send("add-buddy", grace.service, "name", "alice1", "alias", "");
    awaitDialog("Allow the user grace1 to add you to their buddy list?");
    henry.send("add-buddy", henry.service, "name", "alice1", "alias", "");
    // The sleep gives henry's request time to arrive. The dialog must still show grace's question,
    // so the second request waits.
    Thread.sleep(500);
    awaitDialog("Allow the user grace1");
    // SOFT_RIGHT accepts and SOFT_LEFT declines. Each answer reaches the asker as a chat message,
    // and henry's question shows only after grace's is answered.
    key(SOFT_RIGHT);
    assertEquals("I have accepted your buddy request.", grace.await("message", "alias", "alice1").get("text"));
    awaitDialog("Allow the user henry1 to add you to their buddy list?");
    key(SOFT_LEFT);
    assertEquals("I have declined your buddy request.", henry.await("message", "alias", "alice1").get("text"));
  }

  @Test
  public void g_deleteDropsTheBuddy() throws Exception {
    // The main screen must be back after f's dialogs before keys move the selection.
    await("the main screen", () -> canvas.screenState == 2);
    selectBuddy(103);
    buddyMenu(4);
    awaitDialog("Do you really want to remove buddy dave1?");
    key(SOFT_RIGHT);
    await("dave gone", () -> buddy(103) == null);
    assertNull(alice.buddies.stream().filter(b -> b.id == 103).findAny().orElse(null));
  }
}
