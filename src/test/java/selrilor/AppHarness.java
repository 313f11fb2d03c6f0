package selrilor;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

import stubs.ChatServer;
import unnamed.DataStore;
import unnamed.MessengerController;

/**
 * Starts the chat server stand-in and the real MIDlet in MicroEmulator's Headless launcher, in this
 * JVM, and drives the MIDlet as a user would: keys on the canvas, text and commands on the forms.
 */
public abstract class AppHarness {
  protected static ChatServer server;
  protected static SelriLor app;
  protected static MainCanvas canvas;
  protected static Forms forms;
  protected static MessengerController ctrl;
  /** Everything printed since the start, the emulator's log included. */
  protected static final StringBuffer output = new StringBuffer();

  /** Key codes of MicroEmulator's default device. */
  protected static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  protected static void startServer(String... args) throws Exception {
    server = ChatServer.start(args);
  }

  /** Starts the MIDlet and logs in with an account of the stand-in, as the login form does. */
  protected static void startAppAs(String login, String password) throws Exception {
    startApp();
    awaitScreen(forms.getWelcomeForm());
    // The credentials are set directly instead of being typed into the login form. ctrl.login()
    // then uses them as the form would.
    DataStore.userName = login;
    DataStore.password = password;
    app.displayMain();
    ctrl.login();
    await("login", () -> ctrl.loggedIn);
  }

  protected static void startApp(String... extraArgs) throws Exception {
    // The original stream is kept so output still reaches the console while every byte is also
    // collected for searching.
    final PrintStream out = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        out.write(b);
        // Each byte becomes one char, so non-ASCII text is split into several chars. The checks
        // search only for ASCII markers.
        output.append((char) b);
      }
    }, true));
    File jad = File.createTempFile("selrilor", ".jad");
    FileWriter w = new FileWriter(jad);
    // The version comes from the midlet.version system property, or 1.0.0 if it is unset.
    w.write("MIDlet-1: SelriLor,,selrilor.SelriLor\nMIDlet-Name: SelriLor\nMIDlet-Vendor: SelriLor\n"
        + "MIDlet-Version: " + System.getProperty("midlet.version", "1.0.0") + "\n"
        + "MIDlet-Info-URL: http://messenger-download.example/jad/2\n");
    w.close();
    // The caller's arguments come first and the four fixed ones follow. The MIDlet class must be
    // the last argument.
    String[] args = new String[extraArgs.length + 4];
    System.arraycopy(extraArgs, 0, args, 0, extraArgs.length);
    args[extraArgs.length] = "--usesystemclassloader";
    args[extraArgs.length + 1] = "--propertiesjad";
    args[extraArgs.length + 2] = jad.getPath();
    args[extraArgs.length + 3] = "selrilor.SelriLor";
    Headless.main(args);
    // MainCanvas.current is the sign that the MIDlet has started. app and the fields below are
    // read only after it is set.
    await("the MIDlet", () -> MainCanvas.current != null);
    app = MainCanvas.current;
    canvas = app.get_mainCanvas();
    forms = app.forms;
    ctrl = MessengerController.getInstance();
  }

  /**
   * Polls every 50 ms for at most 20 s. A NullPointerException counts as "not yet" because the
   * app's objects may still be null. Any other exception ends the wait.
   */
  protected static void await(String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      try {
        if (condition.call()) {
          return;
        }
      } catch (NullPointerException e) {
        // not there yet
      }
      Thread.sleep(50);
    }
    // fail throws an AssertionError, so the test stops here on a timeout.
    fail("timed out waiting for " + what);
  }

  /** Waits until the MIDlet has told the emulator it is destroyed. */
  protected static void awaitExit() throws Exception {
    // Relies on the emulator writing "notifyDestroyed" to the captured output.
    await("the MIDlet to exit", () -> output.indexOf("notifyDestroyed") >= 0);
  }

  protected static Displayable current() {
    return app.getDisplay().getCurrent();
  }

  protected static void awaitScreen(final Displayable screen) throws Exception {
    // Compares by identity. The title is used only to name the wait in the failure message.
    await(screen.getTitle(), () -> current() == screen);
  }

  /** Fills the text fields of the current form in order, then gives the command. */
  protected static void submit(Displayable form, Command command, String... texts) throws Exception {
    awaitScreen(form);
    int t = 0;
    // A TextBox takes only texts[0], so at least one text must be given.
    if (form instanceof TextBox) {
      ((TextBox) form).setString(texts[0]);
    } else {
      javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) form;
      // Extra texts are ignored, and fields with no text left keep their current value.
      for (int i = 0; i < f.size() && t < texts.length; i++) {
        if (f.get(i) instanceof TextField) {
          ((TextField) f.get(i)).setString(texts[t++]);
        }
      }
    }
    // The command goes straight to the forms' listener, not through a key press.
    forms.commandAction(command, form);
  }

  /** The text of the error alert now shown over the given screen, which is shown again. */
  protected static String alertText(Displayable back) throws Exception {
    await("an alert", () -> current() instanceof Alert);
    String text = ((Alert) current()).getString();
    // Sets the screen back directly instead of waiting for the alert to time out.
    app.getDisplay().setCurrent(back);
    awaitScreen(back);
    return text;
  }

  /** Opens the command menu with the left soft key and picks the item at the given row. */
  protected static void menu(int row) throws Exception {
    // Keys are pressed only once the canvas is in state 2 with a zero countdown and the main
    // screen is visible.
    await("the main screen", () -> canvas.screenState == 2 && canvas.countdown == 0 && app.mainVisible());
    key(SOFT_LEFT);
    await("the command menu", () -> canvas.commandMenu.open);
    // Rows count from 0: row n is reached with n DOWN presses.
    for (int i = 0; i < row; i++) {
      key(DOWN);
    }
    key(SELECT);
  }

  /** Logs out through the logged-in menu and its question. */
  protected static void logout() throws Exception {
    // Row 3 of the logged-in menu is logout. SOFT_RIGHT answers the question with yes.
    menu(3);
    awaitDialog("Are you sure you want to log out?");
    key(SOFT_RIGHT);
    awaitPopup("You are now logged out.");
  }

  /** Opens the command menu, switches to the buddy menu and picks the row. */
  protected static void buddyMenu(int row) throws Exception {
    await("the main screen", () -> canvas.screenState == 2 && canvas.countdown == 0 && app.mainVisible());
    key(SOFT_LEFT);
    // Unlike menu(), there is no wait for the menu to open. RIGHT switches from the command menu
    // to the buddy menu.
    key(RIGHT);
    for (int i = 0; i < row; i++) {
      key(DOWN);
    }
    key(SELECT);
  }

  /** Reads record 1 of the given record store of the MIDlet. */
  protected static String record(String store) throws Exception {
    // With false, a store that does not exist raises RecordStoreNotFoundException. Record ids
    // start at 1.
    javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
    try {
      return new String(rs.getRecord(1));
    } finally {
      rs.closeRecordStore();
    }
  }

  /** Waits until record 1 of the given record store holds the text. */
  protected static void awaitRecord(String store, String text) throws Exception {
    await(store + " " + text, () -> {
      try {
        return record(store).equals(text);
      } catch (javax.microedition.rms.RecordStoreException e) {
        return false;
      }
    });
  }

  /** Moves the buddy list's selection to the buddy with the given id. */
  protected static void selectBuddy(int id) throws Exception {
    // Twenty UP presses move the selection to the top of any list up to 21 rows long.
    for (int i = 0; i < 20; i++) {
      key(UP);
    }
    // If the id is not found within 20 rows, the selection stays where it ended and the test does
    // not fail here.
    for (int i = 0; i < 20 && canvas.buddyScreen.selectedBuddy().buddyId != id; i++) {
      key(DOWN);
    }
  }

  protected static void key(int keyCode) throws Exception {
    canvas.keyPressed(keyCode);
  }

  protected static Object field(Object owner, String name) throws Exception {
    // Only fields declared on the runtime class itself are found, not inherited ones.
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  /** Writes the bytes to the MIDlet's socket from the stand-in's session of the account. */
  protected static void sendRaw(String login, String bytes) throws Exception {
    Object session = field(server.accounts.get(login), "session");
    // Holds the session's monitor while writing, so other writers that lock the session cannot
    // split these bytes.
    synchronized (session) {
      OutputStream out = (OutputStream) field(session, "out");
      out.write(bytes.getBytes());
      out.flush();
    }
  }

  /** Waits until the info popup shows a text containing the given one. */
  protected static void awaitPopup(final String text) throws Exception {
    await("popup '" + text + "'",
        () -> !canvas.infoPopup.hidden && String.valueOf(field(canvas.infoPopup, "text")).contains(text));
  }

  /** Waits until the confirm dialog shows a text containing the given one. */
  protected static void awaitDialog(final String text) throws Exception {
    // A dialog also needs canvas state 3 and a finished countdown before its keys are pressed.
    await("dialog '" + text + "'",
        () -> !canvas.confirmDialog.hidden && String.valueOf(field(canvas.confirmDialog, "text")).contains(text)
            && canvas.screenState == 3 && canvas.countdown == 0);
  }

  /** Puts an account on the stand-in whose own IM service (id serviceId) logs in as itself. */
  protected static ChatServer.Account seedAccount(String login, String password, int serviceId) {
    ChatServer.Account a = new ChatServer.Account();
    a.login = login;
    a.password = password;
    a.email = login + "@mail.example";
    ChatServer.Service s = new ChatServer.Service();
    s.id = serviceId;
    s.type = "MSN";
    s.login = login;
    s.password = password;
    s.server = "";
    a.services.add(s);
    server.accounts.put(login, a);
    return a;
  }

  /** Gives the account a buddy on its first service. */
  protected static ChatServer.Buddy seedBuddy(ChatServer.Account a, int id, String name, boolean authorized) {
    ChatServer.Buddy b = new ChatServer.Buddy();
    b.id = id;
    // The account must already have a service, or get(0) throws.
    b.serviceId = a.services.get(0).id;
    b.name = name;
    b.authorized = authorized;
    a.buddies.add(b);
    return b;
  }

  /**
   * Starts the MIDlet once more in another JVM on the same file record stores, as the phone's next
   * start; its output goes to next.log in home.
   */
  protected static Process startNextRun(File home) throws Exception {
    // Takes the jad path from the emulator's logged argument list. The marker is 20 chars long, so
    // the path starts right after it. startApp must have run first.
    String jad = output.substring(output.indexOf("[--propertiesjad], [") + 20);
    jad = jad.substring(0, jad.indexOf(']'));
    // user.home points the file record stores at the given directory. stderr is merged into
    // next.log.
    return new ProcessBuilder("java", "-Duser.home=" + home, "-Djava.awt.headless=true",
        "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "-cp",
        System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
        "org.microemu.app.Headless", "--rms", "file", "--usesystemclassloader", "--propertiesjad", jad,
        "selrilor.SelriLor").redirectErrorStream(true).redirectOutput(new File(home, "next.log")).start();
  }

  /** Registers a new account through the welcome, email and create account forms. */
  protected static void createAccount(String login, String password, String email) throws Exception {
    submit(forms.getWelcomeForm(), forms.okCommand);
    // The email form takes an email and a phone number. The create-account form takes the login
    // and the password twice.
    submit(forms.getEmailAccountForm(), forms.okCommand, email, "+4912345678");
    submit(forms.getCreateAccountForm(), forms.okCommand, login, password, password);
  }
}
