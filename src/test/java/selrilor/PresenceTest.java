/*
 * Drives one running MIDlet through presence and settings steps, with JUnit running the lettered
 * tests in name order so each test starts from the state the previous one left. The setup points
 * user.home at a fresh temp directory and seeds alice. It puts alice on carol's buddy list and
 * starts the app with the file option for rms. It then logs in as alice and leaves the main screen
 * up. The tests check the server's view of alice (status, away, idle, online) against what the
 * client shows and stores, and the last one exits and starts a second run on the same home
 * directory.
 */
package selrilor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ChatServer;
import unnamed.DataStore;

/** Presence and settings, one after the other on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PresenceTest extends AppHarness {
  /**
   * Temp home directory, handed again to startNextRun in e_ so the second run starts from the same
   * directory.
   */
  private static File home;
  private static ChatServer.Account alice;
  /**
   * Connected peer that watches alice; its await reads the buddy-status frames the server pushes
   * to carol when alice's presence changes.
   */
  private static Peer carol;

  @BeforeClass
  public static void start() throws Exception {
    home = Files.createTempDirectory("home").toFile();
    // Set before startApp so that the app's user.home is this temp directory.
    System.setProperty("user.home", home.getPath());
    startServer();
    alice = seedAccount("alice1", "secret1", 101);
    carol = Peer.account("carol1", "secret3");
    // Alice is a buddy on carol's list, not the other way round, so notifyWatchers sends each
    // change in alice's presence to carol's session.
    seedBuddy(server.accounts.get("carol1"), 301, "alice1", true);
    startApp("--rms", "file");
    awaitScreen(forms.getWelcomeForm());
    DataStore.userName = "alice1";
    DataStore.password = "secret1";
    app.displayMain();
    ctrl.login();
    // Login counts as done only when the controller reports it and the one seeded service has
    // reached the service list.
    await("login", () -> ctrl.loggedIn && app.serviceList.size() == 1);
    app.displayMain(false);
  }

  @Test
  public void a_setStatusSendsStatusAndMessageAndStoresTheMessage() throws Exception {
    // Choice index 2 is shown as "Busy" and reaches the server as status "unavailable", which
    // statusCode turns into 3 for carol; index 1 later gives code 5, the code statusCode gives for
    // away.
    menu(0);
    awaitScreen(forms.getSetStatusForm());
    assertEquals(0, forms.getStatusChoice().getSelectedIndex());
    forms.getStatusChoice().setSelectedIndex(2, true);
    submit(forms.getSetStatusForm(), forms.okCommand, "in a meeting");
    assertEquals("3", carol.await("buddy-status", "message", "in a meeting").get("status"));
    assertEquals("unavailable", alice.status);
    // The status message must also end up in the "mcm" record, and the form reads it back on the
    // next open.
    awaitRecord("mcm", "in a meeting");
    menu(0);
    awaitScreen(forms.getSetStatusForm());
    assertEquals("Busy", forms.getStatusChoice().getString(forms.getStatusChoice().getSelectedIndex()));
    assertEquals("in a meeting", forms.getStatusMessageField().getString());
    forms.getStatusChoice().setSelectedIndex(1, true);
    submit(forms.getSetStatusForm(), forms.okCommand, "back soon");
    assertEquals("5", carol.await("buddy-status", "message", "back soon").get("status"));
  }

  @Test
  public void b_idleAfter75TicksAndBackWithTheNextKey() throws Exception {
    app.displayMain(false);
    // Ticks only count once the canvas is in screen state 2 and the main screen is visible.
    await("the main screen", () -> canvas.screenState == 2 && app.mainVisible());
    // the timer's ticks, faster; showing the canvas may restart the count once
    for (int i = 0; i < 150 && !alice.idle; i++) {
      ctrl.tick();
      Thread.sleep(10);
    }
    // The server's idle flag changes only when an "idle" request arrives, so this wait proves the
    // client sent it.
    await("idle", () -> alice.idle);
    key(DOWN);
    await("back", () -> !alice.idle);
  }

  @Test
  public void c_settingsApplyAtOnceAndAreStored() throws Exception {
    for (int colour = 4; colour >= 0; colour--) {
      buddyMenu(5);
      awaitScreen(forms.getSettingsForm());
      // Parity drives the flags: odd colours tick sort by name and sound, even colours tick sort
      // by rank and animations, and option 0 (show offline) stays ticked.
      forms.getBuddyListOptions().setSelectedFlags(new boolean[] {true, colour % 2 == 0, colour % 2 == 1, false});
      forms.getMiscOptions().setSelectedFlags(new boolean[] {colour % 2 == 1, colour % 2 == 0});
      forms.getColourChoice().setSelectedIndex(colour, true);
      forms.commandAction(forms.okCommand, forms.getSettingsForm());
      // The colour index picks the same slot in all three palettes, so colour 3 expects background
      // 0xF9D7D7, fill 0xEF7373 and border 0xE72C2C.
      int[] background = {0xF4E2BF, 0xDDDDFF, 0xE5EBAE, 0xF9D7D7, 0xECEDEF};
      int[] fill = {0xE3A733, 0x449DC6, 0x9FAB2E, 0xEF7373, 0x8E8E8F};
      int[] border = {0xDB9306, 0x2688B6, 0x859114, 0xE72C2C, 0x6D6D6E};
      assertEquals(background[colour], canvas.colourBackground);
      assertEquals(fill[colour], canvas.fillColor);
      assertEquals(border[colour], canvas.borderColor);
      assertTrue(app.buddyList.showOffline);
      assertEquals(colour % 2 == 0, app.buddyList.sortByRank);
      assertEquals(colour % 2 == 1, app.buddyList.sortByName);
      assertEquals(colour % 2 == 1, ctrl.soundEnabled);
      assertEquals(colour % 2 == 0, ctrl.animationsEnabled);
      // Stored order follows these inputs: for colour 3 the expected array is {1, 0, 1, 1, 0, 3,
      // 0}, with the show-offline flag first, then rank, name, sound, animations, colour, and a
      // last 0 for option 3, which is left unticked.
      assertArrayEquals(new int[] {1, colour % 2 == 0 ? 1 : 0, colour % 2, colour % 2, colour % 2 == 0 ? 1 : 0, colour, 0},
          DataStore.loadIntArray());
    }
  }

  @Test
  public void d_hideOfflineSetsTheUserAwayAndBack() throws Exception {
    // Relies on c_ leaving option 0 ticked; option 3 is the hide-offline option, which the server
    // sees as alice's away flag.
    buddyMenu(5);
    awaitScreen(forms.getSettingsForm());
    ChoiceGroup options = forms.getBuddyListOptions();
    assertTrue(options.isSelected(0));
    options.setSelectedIndex(3, true);
    forms.commandAction(forms.okCommand, forms.getSettingsForm());
    // A tick is driven by hand after saving, and the server's away flag is awaited only after it.
    ctrl.tick();
    await("away", () -> alice.away);
    buddyMenu(5);
    awaitScreen(forms.getSettingsForm());
    assertTrue(options.isSelected(3));
    options.setSelectedIndex(3, false);
    forms.commandAction(forms.okCommand, forms.getSettingsForm());
    ctrl.tick();
    await("back", () -> !alice.away);
  }

  @Test
  public void e_theNextStartAppliesTheStoredOptions() throws Exception {
    buddyMenu(5);
    awaitScreen(forms.getSettingsForm());
    // Ticks hide offline again so the options stored at exit hold it for the next run.
    forms.getBuddyListOptions().setSelectedIndex(3, true);
    forms.commandAction(forms.okCommand, forms.getSettingsForm());
    menu(5);
    awaitDialog("Are you sure you want to exit?");
    key(SOFT_RIGHT);
    awaitExit();
    await("the logout", () -> !alice.online());
    // Clears the server-side flag, so only the second run can set alice away again.
    alice.away = false;
    Process next = startNextRun(home);
    try {
      // the stored hide offline option sets the next start away as soon as it is logged in
      await("the next start away", () -> alice.online() && alice.away);
    } finally {
      // Destroyed in finally so the second run's process does not outlive the test, even when the
      // wait fails.
      next.destroy();
    }
  }
}
