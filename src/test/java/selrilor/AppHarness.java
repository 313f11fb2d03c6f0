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

  protected static void startApp(String... extraArgs) throws Exception {
    final PrintStream out = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        out.write(b);
        output.append((char) b);
      }
    }, true));
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(java.security.Permission p) {
      }

      public void checkExit(int status) {
        // the emulator's exit after the MIDlet is destroyed is only recorded; the test runner's goes on
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
          if (e.getClassName().startsWith("org.microemu")) {
            throw new SecurityException("exit " + status);
          }
        }
      }
    });
    File jad = File.createTempFile("selrilor", ".jad");
    FileWriter w = new FileWriter(jad);
    w.write("MIDlet-1: SelriLor,,selrilor.SelriLor\nMIDlet-Name: SelriLor\nMIDlet-Vendor: SelriLor\n"
        + "MIDlet-Version: " + System.getProperty("midlet.version", "1.0.0") + "\n"
        + "MIDlet-Info-URL: http://messenger-download.example/jad/2\n");
    w.close();
    String[] args = new String[extraArgs.length + 4];
    System.arraycopy(extraArgs, 0, args, 0, extraArgs.length);
    args[extraArgs.length] = "--usesystemclassloader";
    args[extraArgs.length + 1] = "--propertiesjad";
    args[extraArgs.length + 2] = jad.getPath();
    args[extraArgs.length + 3] = "selrilor.SelriLor";
    Headless.main(args);
    await("the MIDlet", () -> MainCanvas.current != null);
    app = MainCanvas.current;
    canvas = app.get_mainCanvas();
    forms = app.forms;
    ctrl = MessengerController.getInstance();
  }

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
    fail("timed out waiting for " + what);
  }

  /** Waits until the MIDlet has told the emulator it is destroyed. */
  protected static void awaitExit() throws Exception {
    await("the MIDlet to exit", () -> output.indexOf("notifyDestroyed") >= 0);
  }

  protected static Displayable current() {
    return app.getDisplay().getCurrent();
  }

  protected static void awaitScreen(final Displayable screen) throws Exception {
    await(screen.getTitle(), () -> current() == screen);
  }

  /** Fills the text fields of the current form in order, then gives the command. */
  protected static void submit(Displayable form, Command command, String... texts) throws Exception {
    awaitScreen(form);
    int t = 0;
    if (form instanceof TextBox) {
      ((TextBox) form).setString(texts[0]);
    } else {
      javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) form;
      for (int i = 0; i < f.size() && t < texts.length; i++) {
        if (f.get(i) instanceof TextField) {
          ((TextField) f.get(i)).setString(texts[t++]);
        }
      }
    }
    forms.commandAction(command, form);
  }

  /** The text of the error alert now shown, or fails. */
  protected static String alertText() throws Exception {
    await("an alert", () -> current() instanceof Alert);
    String text = ((Alert) current()).getString();
    app.getDisplay().setCurrent(forms.getWelcomeForm());
    return text;
  }

  protected static void key(int keyCode) throws Exception {
    canvas.keyPressed(keyCode);
  }

  protected static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  /** Waits until the info popup shows a text containing the given one. */
  protected static void awaitPopup(final String text) throws Exception {
    await("popup '" + text + "'",
        () -> !canvas.infoPopup.shown && String.valueOf(field(canvas.infoPopup, "text")).contains(text));
  }

  /** Waits until the confirm dialog shows a text containing the given one. */
  protected static void awaitDialog(final String text) throws Exception {
    await("dialog '" + text + "'",
        () -> !canvas.confirmDialog.shown && String.valueOf(field(canvas.confirmDialog, "text")).contains(text));
  }

  /** Registers a new account through the welcome, email and create account forms. */
  protected static void createAccount(String login, String password, String email) throws Exception {
    submit(forms.getWelcomeForm(), forms.okCommand);
    submit(forms.getEmailAccountForm(), forms.okCommand, email, "+4912345678");
    submit(forms.getCreateAccountForm(), forms.okCommand, login, password, password);
  }
}
