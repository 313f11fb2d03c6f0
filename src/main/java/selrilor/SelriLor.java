/*
 * Sets up the application in its constructor, since `startApp` and the other lifecycle methods do
 * nothing. It creates the canvas (which also registers this MIDlet as `MainCanvas.current`) and
 * the lists that share it, loads stored settings, shows the canvas and starts its thread. `run` is
 * then queued on the display thread again and again until the controller's `autoStart` flag is set
 * by the splash paint, and then initializes the controller once.
 */
package selrilor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MessengerController;
import unnamed.DataStore;

public class SelriLor extends MIDlet implements Runnable {
  private MainCanvas mainCanvas;
  public BuddyList buddyList;
  public ChatList chatList;
  public ServiceList serviceList;
  public Forms forms;

  // My own buddy ID and my own name
  public int myBuddyId = 0;
  public String myName = "Me";

  public SelriLor() {
    this.initialize();
  }

  private void initialize() {
    // The canvas must exist first, because each list and the forms are given it.
    MainCanvas t_MC = this.get_mainCanvas();
    this.buddyList = new BuddyList(t_MC);
    this.chatList = new ChatList(t_MC);
    this.serviceList = new ServiceList();
    this.forms = new Forms(t_MC);
    MessengerController.getInstance().canvas = t_MC;
    this.loadCredentials();
    this.displayMain();
    t_MC.startThread();
    getDisplay().callSerially(this);
  }

  /**
   * Runs on the display's event thread: it re-queues itself until `autoStart` is true, then
   * initializes the controller and stops.
   */
  public void run() {
    if (MessengerController.getInstance().autoStart) {
      MessengerController.getInstance().initialize();
    }
    else {
      getDisplay().callSerially(this);
    }
  }

  public void startApp() { }
  public void pauseApp() { }
  public void destroyApp(boolean unconditional) { }

  /**
   * Any failure is swallowed and leaves the defaults. Stored options are applied first, and
   * application properties fill in the login only when none is stored.
   */
  private void loadCredentials() {
    try {
      DataStore.getInstance();
      // nothing stored yet is no failure: the options and the application properties still apply
      try {
        DataStore.loadSettings();
      } catch (Exception e) {}
      int[] settings = DataStore.loadIntArray();
      MessengerController.getInstance().applyOptions(settings);

      // Application properties are used only when neither a stored user name nor a stored password
      // exists.
      if (DataStore.userName == null && DataStore.password == null) {
        DataStore.userName = getAppProperty("Mova.login");
        DataStore.password = getAppProperty("Mova.password");
      }
    } catch (Exception e) {}        
  }

  public Display getDisplay() {
    return Display.getDisplay(this);
  }

  public void exitMIDlet() {
    getDisplay().setCurrent(null);
    destroyApp(true);
    notifyDestroyed();
  }

  /**
   * Created lazily on first use; the MIDlet is registered with the canvas right after creation.
   */
  public MainCanvas get_mainCanvas() {
    if (this.mainCanvas == null) {
      {
        this.mainCanvas = new MainCanvas();
        MainCanvas.setApplication(this);
      }
    }
    return mainCanvas;
  }

  public void displayMain() {
    displayMain(true);
  }

  /**
   * With `animated` false, the splash countdown is cut short so that the pending action fires on
   * the next frame.
   */
  public void displayMain(boolean animated) {
    MainCanvas m = get_mainCanvas();
    if (!animated) {
      m.dismissAlert();
    }
    getDisplay().setCurrent(m);
    m.resumeDisplay();
  }

  public boolean mainVisible() {
    if (getDisplay().getCurrent() == get_mainCanvas()) return true;
    return false;
  }

}
