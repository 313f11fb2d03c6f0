/*
 * Drives one MIDlet against a stub chat server through the whole account life: register, failed
 * logins, password reset, login, password change, exit and a second start. The tests share the
 * app, the server and a temporary home directory. Name-ascending order makes each test start from
 * the screen and login state the previous one left. Setup points user.home at the temporary
 * directory and starts the app with --rms file. The last test's separate process then runs with
 * that same home and checks its log for the stored login.
 */
package selrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ChatServer;

/** The account jobs, one after the other on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends AppHarness {
  private static File home;

  @BeforeClass
  public static void start() throws Exception {
    // A fresh home for each run of the class, so no login stored by an earlier run is found.
    home = Files.createTempDirectory("home").toFile();
    System.setProperty("user.home", home.getPath());
    startServer();
    // An account that already exists, so registering the login taken1 must fail.
    ChatServer.Account taken = new ChatServer.Account();
    taken.login = "taken1";
    taken.password = "secret1";
    server.accounts.put(taken.login, taken);
    startApp("--rms", "file");
  }

  @Test
  public void a_firstStartRegistersANewAccount() throws Exception {
    // The welcome form shows up on the first start with no stored login, and the socket link is
    // already open.
    awaitScreen(forms.getWelcomeForm());
    assertTrue(output.indexOf("Connected to the socket server.") >= 0);
    submit(forms.getWelcomeForm(), forms.okCommand);
    // Each bad entry is checked by its alert before the next try: first a short address, then one
    // without an at sign, then a valid one moves on to the create account form.
    submit(forms.getEmailAccountForm(), forms.okCommand, "al@x", "+4912345678");
    assertTrue(alertText(forms.getEmailAccountForm()).contains("at least 6 characters"));
    submit(forms.getEmailAccountForm(), forms.okCommand, "alice.mail.example", "+4912345678");
    assertTrue(alertText(forms.getEmailAccountForm()).contains("properly formatted"));
    submit(forms.getEmailAccountForm(), forms.okCommand, "alice@mail.example", "+4912345678");
    submit(forms.getCreateAccountForm(), forms.okCommand, "ali", "secret1", "secret1");
    assertTrue(alertText(forms.getCreateAccountForm()).contains("Login must be at least 5"));
    submit(forms.getCreateAccountForm(), forms.okCommand, "alice1", "sec", "sec");
    assertTrue(alertText(forms.getCreateAccountForm()).contains("password must be at least 5"));
    submit(forms.getCreateAccountForm(), forms.okCommand, "alice1", "secret1", "secret2");
    assertTrue(alertText(forms.getCreateAccountForm()).contains("do not match"));

    submit(forms.getCreateAccountForm(), forms.okCommand, "taken1", "secret1", "secret1");
    awaitDialog("Registration failed. The login taken1 is already taken.");
    // The right soft key closes the failure dialog and returns to the create account form for the
    // next try.
    key(SOFT_RIGHT);
    submit(forms.getCreateAccountForm(), forms.okCommand, "alice1", "secret1", "secret1");
    await("login", () -> ctrl.loggedIn);
    assertEquals("alice@mail.example", server.accounts.get("alice1").email);
    // The record store "mcu" keeps login, password and a third field, here null.
    awaitRecord("mcu", "alice1;secret1;null");
  }

  @Test
  public void b_loginFormChecksAndShowsTheServersError() throws Exception {
    // a new account has no IM service yet
    awaitScreen(forms.getAddImServiceForm());
    // Cancelled so that the logout starts from the main panel.
    forms.commandAction(forms.cancelCommand, forms.getAddImServiceForm());
    logout();
    assertFalse(server.accounts.get("alice1").online());

    menu(1);
    submit(forms.getLoginForm(), forms.getLoginCommand(), "alice1", "abc");
    assertTrue(alertText(forms.getLoginForm()).contains("password must be at least 5"));
    submit(forms.getLoginForm(), forms.getLoginCommand(), "ali", "secret1");
    assertTrue(alertText(forms.getLoginForm()).contains("login must be at least 5"));
    submit(forms.getLoginForm(), forms.getLoginCommand(), "alice1", "wrong99");
    awaitPopup("Invalid login or password.");
    assertFalse(ctrl.loggedIn);
  }

  @Test
  public void c_forgotPasswordSendsTheAddress() throws Exception {
    // The first address fails the form's check and is never sent, so displayMain brings the app
    // back for the next pass; the other two are submitted to the server.
    for (String address : new String[] {"nobody.example", "nobody@mail.example", "alice@mail.example"}) {
      menu(1);
      awaitScreen(forms.getLoginForm());
      forms.commandAction(forms.getForgotPasswordCommand(), forms.getLoginForm());
      submit(forms.getForgotPasswordForm(), forms.okCommand, address);
      if (address.equals("nobody.example")) {
        assertTrue(alertText(forms.getForgotPasswordForm()).contains("properly formatted"));
        app.displayMain(false);
      }
    }
    // Waits until the server holds exactly one reset, and that reset belongs to alice1.
    await("the reset", () -> server.resets.size() == 1);
    assertEquals("alice1", server.resets.get(0));
  }

  @Test
  public void d_loginFormLogsInAndStoresTheLogin() throws Exception {
    menu(1);
    submit(forms.getLoginForm(), forms.getLoginCommand(), "alice1", "secret1");
    await("login", () -> ctrl.loggedIn && server.accounts.get("alice1").online());
    awaitRecord("mcu", "alice1;secret1;null");
  }

  @Test
  public void e_changePasswordChecksItsFieldsAndTheCurrentPassword() throws Exception {
    awaitScreen(forms.getAddImServiceForm());
    forms.commandAction(forms.cancelCommand, forms.getAddImServiceForm());
    menu(4);
    // Each bad entry shows its own alert in turn: an empty current password, a short new one, two
    // that differ, and then a wrong current password the server refuses.
    submit(forms.getChangePasswordForm(), forms.okCommand, "", "newpass1", "newpass1");
    assertTrue(alertText(forms.getChangePasswordForm()).contains("current password"));
    submit(forms.getChangePasswordForm(), forms.okCommand, "secret1", "new", "new");
    assertTrue(alertText(forms.getChangePasswordForm()).contains("at least 5"));
    submit(forms.getChangePasswordForm(), forms.okCommand, "secret1", "newpass1", "newpass2");
    assertTrue(alertText(forms.getChangePasswordForm()).contains("do not match"));
    submit(forms.getChangePasswordForm(), forms.okCommand, "wrong99", "newpass1", "newpass1");
    awaitPopup("The current password is not correct.");
    // The refused change left the server's password unchanged.
    assertEquals("secret1", server.accounts.get("alice1").password);
    menu(4);
    submit(forms.getChangePasswordForm(), forms.okCommand, "secret1", "newpass1", "newpass1");
    await("the new password", () -> server.accounts.get("alice1").password.equals("newpass1"));
  }

  @Test
  public void f_exitLogsOutAndEnds() throws Exception {
    menu(5);
    awaitDialog("Are you sure you want to exit?");
    // The right soft key confirms the exit.
    key(SOFT_RIGHT);
    awaitExit();
    await("the logout", () -> !server.accounts.get("alice1").online());
  }

  @Test
  public void g_nextStartLogsInWithTheStoredLogin() throws Exception {
    // e_ changed the password to newpass1, and the server now takes secret1 again, the password
    // awaitRecord saw stored.
    server.accounts.get("alice1").password = "secret1";
    // A separate process started with the same home, so it reads the record store written by the
    // runs above.
    Process next = startNextRun(home);
    try {
      await("the automatic login", () -> server.accounts.get("alice1").online());
      String log = new String(Files.readAllBytes(new File(home, "next.log").toPath()));
      assertTrue(log.contains("RecordManager says: login=alice1"));
      // The second start logs in with the stored login and does not ask the server for the service
      // list.
      assertFalse(log.contains("Requesting service list from the server."));
    } finally {
      next.destroy();
    }
  }
}
