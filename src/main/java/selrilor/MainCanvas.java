/*
 * Runs the full-screen interface and the thread that drives it. Each pass of `run` lasts at least
 * 50 ms: it counts down to a pending action, calls `tick` once for every elapsed second, and
 * repaints only when the shared static `flush` flag is set. `paint` draws a splash or progress
 * screen while `screenState` is 0. Otherwise it draws the current panel (2 buddy list, 5 chat
 * view, 8 buddy edit) and then the dialog, popup and menu overlays. Key presses pass through
 * `KeyMapper` and go to the panel, dialog or menu chosen by `screenState`. The class also caches
 * icon images and offers text fitting and wrapping helpers.
 */
package selrilor;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Buddy;
import unnamed.BuddyEditScreen;
import unnamed.BuddyListScreen;
import unnamed.ChatView;
import unnamed.CommandMenu;
import unnamed.ConfirmDialog;
import unnamed.InfoPopup;
import unnamed.KeyMapper;
import unnamed.Localizer;
import unnamed.MessengerController;
import unnamed.StatusBar;
import unnamed.TextWrapper;

public class MainCanvas extends Canvas implements Runnable {

  /**
   * The MIDlet, set by `setApplication`; used to reach `buddyList`, `exitMIDlet` and
   * `mainVisible`.
   */
  public static SelriLor current = null;
  /**
   * Repaint request shared by every thread; the `run` loop clears it and calls `repaint` at most
   * once per frame.
   */
  public static boolean flush = true;

  public CommandMenu commandMenu;
  public ConfirmDialog confirmDialog;
  public InfoPopup infoPopup;
  public StatusBar statusBar;
  /**
   * Frames left before `pendingAction` fires: values above 1 are decremented each frame, 1 fires
   * the action, 0 means nothing is pending.
   */
  public int countdown = 0;

  private Image logo = null;
  private Sprite spinner = null;
  public boolean showSpinner = true;
  private boolean cancel = false;
  private String msg = Localizer.localize("Please Wait ...");

  private boolean showJavaLogo = true;
  public boolean exiting = false;

  public int colourBackground = 0x00F4E2BF;
  public int fillColor = 0x00E3A733;
  public int borderColor = 0x00DB9306;

  public BuddyListScreen buddyScreen;
  public ChatView threadFrm;
  public BuddyEditScreen buddyEditScreen;

  /**
   * 0 switches to the buddy list and leaves the splash, 1 exits the MIDlet.
   */
  public int pendingAction = 0;
  public int height = 320;
  public int width = 240;
  public int lineHeight = 0;

  public Font fontSmall, fontSmallBold ,fontSmallItalic;
  public Font fontMed, fontMedBold;

  /**
   * 0 shows the splash or progress screen; keys go to the current panel in 2, to `confirmDialog`
   * in 3 and to `commandMenu` in 4.
   */
  public int screenState = 0;
  public int currentPanel = 2;

  public TextWrapper textWrapper = TextWrapper.getInstance();

  /**
   * Set by `showPopup`; when true, dismissing the popup exits instead of running the controller's
   * pending action.
   */
  private boolean exitOnDismiss = false;
  /**
   * A popup requested while the canvas was hidden, shown by `resumeDisplay`; only the latest one
   * is kept.
   */
  private String pendingMessage;
  private int pendingDuration = 0;
  private int pendingStyle = 0;
  private boolean pendingPopup = false;

  private long maxFrameTime = 0;
  /**
   * Horizontal offset for the panel; `paint` moves it 50 toward zero each time, so the ±150 set by
   * `switchToPanel` settles after three paints.
   */
  public int slideOffset = 0;
  private long lastTickTime = 0;

  private Image iconsSmiley = null;
  private Image iconsSmall = null;
  private Image iconsTiny = null;
  private Image chatBlink = null;
  private Image greyAlpha = null;
  /**
   * Slots 1-31 hold 32 px icons, 64-94 tiny 16 px icons and 96-126 smileys; all other slots stay
   * null.
   */
  private Image icons [] = new Image[128];
  /**
   * Set only after every image loaded, so a failed load is retried on the next icon request.
   */
  private boolean inited = false;

  public MainCanvas() {
    setFullScreenMode(true);

    System.out.println("Starting the Main Canvas");
    // The real screen size replaces the 240x320 defaults, and `run` refreshes it every frame.
    height = getHeight();
    width = getWidth();

    commandMenu = new CommandMenu(this);

    confirmDialog = new ConfirmDialog(this);
    infoPopup = new InfoPopup(this);
    statusBar = new StatusBar(this);

    fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontSmallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    fontSmallItalic = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    fontMed = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    fontMedBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    lineHeight = fontSmall.getHeight();
    fontSmallBold.charWidth('x');
    fontMed.getHeight();
    fontMedBold.charWidth('x');

    msg = Localizer.localize("Connecting");

    buddyScreen = new BuddyListScreen(this);
    buddyEditScreen = new BuddyEditScreen(this);

  }

  public static void setApplication(SelriLor application) {
    MainCanvas.current = application;
  }

  public final void startThread() {
    Thread t_th = new Thread(this);
    t_th.start();
  }

  /**
   * Never returns; each pass is one frame.
   */
  public void run() {

    lastTickTime = System.currentTimeMillis();
    long now = 0;

    while (true) {
      java.util.Date dateNow = new java.util.Date (); 
      long t_timeStart = dateNow.getTime();

      height = getHeight();
      width = getWidth();

      // count down to the pending action
      if (countdown>1)
        countdown--;
      if (countdown == 1) {
        countdown = 0;
        // Drops the splash logo so its memory is released; the splash reloads it if shown again.
        logo = null;
        switch (pendingAction) {
        case 0:
          switchToPanel(2, 0);
          // a dialog opened since the countdown was set keeps its mode, and one still open under
          // the splash gets it back
          synchronized (this) {
            if (screenState <= 0)
              setMode(confirmDialog.hidden || confirmDialog.slidingOut ? 2 : 3);
          }
          break;
        case 1:
          current.exitMIDlet();
          break;
        }
      }

      now = System.currentTimeMillis();
      // Catches up on missed seconds: after a 2.5 s stall `tick` runs twice and 500 ms stay
      // carried over to the next frame.
      while (now - lastTickTime >= 1000) {
        tick();
        lastTickTime += 1000;
        System.gc();
      }

      if (flush) {
        flush = false;
        repaint();
      }

      java.util.Date dateFinish = new java.util.Date ();
      long t_delta = dateFinish.getTime();
      try {
        // The frame's own work time; `maxFrameTime` keeps the longest seen. For example, 20 ms of
        // work leads to a 30 ms sleep.
        t_delta -= t_timeStart;
        if (t_delta>maxFrameTime)
          maxFrameTime = t_delta;
        // keep each frame at least 50 ms long
        if (t_delta<50) {
          Thread.sleep(50-t_delta);
        }        
      } catch(Exception e) { }
    }
  }

  /**
   * Called once per elapsed second from `run`; the chat view ticks only once it has been created
   * by `switchToPanel`.
   */
  public final void tick() {
    MessengerController.getInstance().tick();
    if (threadFrm!=null) {
      threadFrm.tick();
    }
    infoPopup.tick();
  }

  /**
   * Called when the canvas becomes visible: forces a repaint and resumes the controller.
   */
  public void showNotify() {
    MainCanvas.flush = true;
    MessengerController.getInstance().resume();
  }

  public void paint(Graphics g) {
    // Every frame starts from a white full-screen fill, so each layer is redrawn from scratch.
    textWrapper.setClipArea(g, getWidth(), getHeight());

    g.setClip(0,0, getWidth(), getHeight());
    g.setColor(0x00FFFFFF);
    g.fillRect(0,0, getWidth(), getHeight());

    if (screenState==0) {
      setFontColor(g, 0);
      int fontHeight = g.getFont().getHeight();
      int barH = 32;
      // The free vertical space below the content. For example, a 320 px screen with a 16 px font
      // gives 320 - 32 - 16 = 272. Each image's height is then subtracted, and the image is drawn
      // a quarter of the way down.
      int guttH = height-barH-fontHeight;
      if (showJavaLogo) {
        Image jv = null;
        try {
          jv = Image.createImage("/images/java_verified.png");

          guttH -= jv.getHeight();
          g.drawImage(jv, width/2,guttH/4, Graphics.HCENTER | Graphics.TOP);
        } catch (Exception e) {}
        // SelriLor.run keeps polling this flag, so the controller starts only after this splash
        // has been painted once.
        MessengerController.getInstance().autoStart = true;
      } 
      else {

        if (logo==null) {
          try { logo = Image.createImage("/images/selrilor-logo.png"); } catch (Exception e) {}
        }

        // draw logo
        guttH -= logo.getHeight();
        g.drawImage(logo, width/2,guttH/4, Graphics.HCENTER | Graphics.TOP);

        // draw animation
        if (spinner==null) {
          Image i_anim = null;
          try { i_anim = Image.createImage("/images/spinner-large.png"); } catch (Exception e) {}
          System.out.println("loading spinner sprite");
          spinner = new Sprite(i_anim, 32, 32);
        }

        if (showSpinner) {
          spinner.setRefPixelPosition((width-32)/2, height-guttH/4-32);
          spinner.paint(g);
          spinner.nextFrame();
          // Requesting another repaint keeps the spinner animating one frame per paint.
          MainCanvas.flush = true;
        } 
        else {
          // With the spinner off, the message shows the controller's received and sent traffic
          // counts.
          int kbSent = MessengerController.getInstance().getKbSent();
          int kbReceived = MessengerController.getInstance().getKbReceived();
          msg = Localizer.localize("In")+" "+kbReceived+"   ";
          msg += Localizer.localize("Out")+" "+kbSent;
        }

        //draw string
        g.setColor(0xFFFFFF);
        // Clears a font-high strip behind the message so that any earlier text does not show
        // through.
        g.fillRect(0,height-guttH/2-32-fontHeight, getWidth(), fontHeight);

        g.setColor(0x00000000);
        g.drawString(msg, width/2, height-guttH/2-32 , Graphics.BOTTOM | Graphics.HCENTER);

        // Until a key is pressed, the splash shows no soft key labels; the first key press sets
        // `cancel` and brings up the Cancel label.
        if (!cancel) {
          commandMenu.setLabels(null,null,0);
          return;
        }

        commandMenu.setLabels(null,Localizer.localize("Cancel"),0);
        commandMenu.paint(g);

      }
    } 
    else {

      switch (currentPanel) {
      case 2:
        buddyScreen.paint(g, slideOffset);
        statusBar.paint(g);
        break;
      case 5:
        threadFrm.paint(g, slideOffset);
        statusBar.paint(g);
        break;
      case 8:
        buddyEditScreen.paint(g, slideOffset);
        statusBar.paint(g);
        break;
      }

      // Overlays are painted after the panel, in this order, so the command menu ends up on top.
      confirmDialog.paint(g);
      infoPopup.paint(g);
      commandMenu.paint(g);

      // draw our own box border...
      g.setColor(borderColor);
      g.drawRect(0, 0, width-1, height-1); 

      // slide the panel back into place
      if (slideOffset!=0)
        MainCanvas.flush = true;
      if (slideOffset>0)
        slideOffset-=50;      
      if (slideOffset<0)
        slideOffset+=50;

    }
  }

  /**
   * Looks the buddy up by contact ID in the MIDlet's buddy list and draws it.
   */
  public final void drawBuddyAt(Graphics g, int contactID, int x, int y) {
    drawBuddy(g, current.buddyList.findBuddy(contactID), x, y);
  }  

  /**
   * Draws the status icon with its top-right corner at (x, y) and overlays a state icon on its
   * bottom 16 px. For example, a 32 px icon at y=10 puts the overlay at y=26. States 1 and 2 use
   * icon 72, 3 uses 74, 4 uses 73, and any other state has no overlay.
   */
  public final void drawBuddy(Graphics g, Buddy c, int x, int y) {
    int socialHeight = 0;
    Image statusIcon = null;
    Image stateIcon = null;

    statusIcon = c.getStatusIcon(this);  
    g.drawImage(statusIcon, x,y, Graphics.RIGHT | Graphics.TOP);

    socialHeight = y + statusIcon.getHeight() - 16;
    if (c.state==1||c.state==2) stateIcon = getIcon(72);
    if (c.state==3) stateIcon = getIcon(74);
    if (c.state==4) stateIcon = getIcon(73);
    if (stateIcon!=null) g.drawImage(stateIcon, x,socialHeight, Graphics.RIGHT | Graphics.TOP);
  }

  public void keyPressed(final int keyCode) {
    int gameAction = 0;
    try   {
      // Some key codes have no game action and may throw; the mapping then uses 0.
      gameAction = getGameAction(keyCode);
    }
    catch (Exception e) { }

    MessengerController.getInstance().resetIdle();  

    // Every press also resets the controller's idle timer before the mapped key is handled.
    int key = KeyMapper.mapKey(keyCode, gameAction);
    keyCommand(key, false);

    MainCanvas.flush = true;
    return;
  }

  public void keyRepeated(final int keyCode) {
    int gameAction = 0;
    try {
      gameAction = getGameAction(keyCode);
    }
    catch (Exception e) { }

    int key = KeyMapper.mapKey(keyCode, gameAction);
    // Only mapped keys 33 to 36 repeat while held; all others are ignored on repeat.
    switch (key) {
    case 33:      
    case 34:      
    case 35:      
    case 36:
      keyCommand(key, true);
      break;
    }
    MainCanvas.flush = true;
    return;
  }

  public void keyReleased(final int keyCode) { }

  /**
   * Sends one mapped key to the handler chosen by `screenState`; afterwards any key dismisses a
   * visible info popup.
   */
  public final void keyCommand(int key, boolean isRepeated) {

    switch (screenState) {
    case 0:
      // On the splash, the first key only reveals the Cancel label; later presses of keys 39, 37,
      // 40 or 43 skip to the buddy list.
      if (!cancel) {
        cancel = true;
        MainCanvas.flush = true;
        break;
      } 
      else {
        if (key == 39 || 
            key == 37 ||
            key == 40 ||
            key == 43) 
        {
          // skip
          switchToPanel(2, 0);
          setMode(2);
        }  
      }
      break;

    case 2:
      switch (currentPanel) {
      case 2:
        buddyScreen.handleKey(key, isRepeated);
        break;
      case 5:
        threadFrm.handleKey(key, isRepeated);
        break;
      case 8:
        buddyEditScreen.handleKey(key);
        break;
      }
      break;
    case 3:
      confirmDialog.handleCommand(key);
      break;
    case 4:
      commandMenu.onSoftKey(key);
      break;
    }

    if (!infoPopup.hidden) infoPopup.dismiss();
    System.gc();
  }

  /**
   * Synchronized with the block in `run` so that a mode set by another thread is not overwritten
   * when the countdown fires.
   */
  public final synchronized void setMode(int screenState) {
    this.screenState = screenState;
    MainCanvas.flush = true;
    if (screenState!=0) {
      // Leaving the splash clears `cancel`, so the next progress screen starts again without the
      // Cancel label.
      cancel = false; 
    } 
  }

  public final void switchToPanel(int panel, int dir) {

    currentPanel = panel;
    // A direction of 1 slides in from +150, -1 from -150; any other value keeps the current
    // offset.
    if (dir == 1) {
      slideOffset = 150;
    } else if (dir == -1) {
      slideOffset = -150;
    }

    // Sliding is turned off whenever animationsEnabled is false.
    if (!MessengerController.getInstance().animationsEnabled) slideOffset = 0;

    // Creates the target panel on first use, so `paint`, `keyCommand` and `updateCommands` can
    // rely on it existing.
    switch (currentPanel) {
    case 2:
      if (buddyScreen==null) buddyScreen = new BuddyListScreen(this);
      break;
    case 5:
      if (threadFrm==null) threadFrm = new ChatView(this);
      break;
    case 8:
      if (buddyEditScreen==null) buddyEditScreen = new BuddyEditScreen(this);
      break;
    }
    updateCommands();     

    MainCanvas.flush = true;
  }

  /**
   * Lets the current panel set up its soft key commands.
   */
  public final void updateCommands() {
    switch (currentPanel) {
    case 2:
      buddyScreen.updateCommands();
      break;
    case 5:
      threadFrm.updateCommands();
      break;
    case 8:
      buddyEditScreen.updateCommands();
      break;
    }  
    MainCanvas.flush = true;
  }

  /**
   * Shows the progress screen and fires `actionToComplete` after about `ticks` frames, each at
   * least 50 ms long. An exit request (action 1) sets `exiting`, and every later call is ignored.
   */
  public final void showProgress(int actionToComplete, int ticks, String msg) {
    if (exiting) return;
    pendingAction = actionToComplete;
    countdown = ticks;
    if (pendingAction==1)
      exiting = true;
    setMode(0);
    this.msg = msg;
    MainCanvas.flush = true;
  }

  public final void hideJavaLogo() {
    showJavaLogo = false;
    MainCanvas.flush = true;
  }

  public final void dismissAlert() {
    if (screenState<=0) {
      // Makes the pending action fire on the next frame instead of waiting out the countdown; it
      // also ends the start state -1, whose pending action is still 0 (the buddy list).
      countdown = 1;
      MainCanvas.flush = true;
    }
  }

  public final void updateMainDisplay() {
    // Progress and splash screens drive their own repaints, so requests made during them are
    // ignored.
    if (screenState != 0)
      MainCanvas.flush = true;
  }

  /**
   * Called by `SelriLor.displayMain` after the canvas is made current: first shows any queued
   * popup, then lets the controller show its next notification.
   */
  public final void resumeDisplay() {
    MainCanvas.flush = true;
    if (pendingPopup) {
      showPopup(pendingMessage,pendingDuration,pendingStyle,false);
      pendingPopup = false;
    }
    MessengerController.getInstance().showNextNotification();
  }

  public final void showPopup(String msg, int milliSeconds, int style, boolean isLogin) {
    // Ends any splash or progress screen on the next frame so that the popup is seen over a panel.
    dismissAlert();
    // With isLogin true, dismissing this popup exits the MIDlet (see onPopupDismissed).
    exitOnDismiss = isLogin;
    infoPopup.show(msg, milliSeconds, style);
  }

  /* Shows the popup now, or keeps it until the main canvas is visible again. */
  public final void queuePopup(String msg, int milliSeconds, int style) {
    if (current.mainVisible()){
      pendingPopup = false;
      showPopup(msg, milliSeconds, style, false);
    } 
    else {
      // The canvas is not visible, so the popup is stored; a later call overwrites it.
      pendingPopup = true;
      pendingMessage = msg;
      pendingDuration = milliSeconds;
      pendingStyle = style;
    }

  }

  /**
   * Called when the info popup closes: it exits for a login popup and otherwise runs the
   * controller's pending action.
   */
  public final void onPopupDismissed() {
    if (exitOnDismiss) {
      current.exitMIDlet();
      return;
    }
    MessengerController.getInstance().runPendingAction();
  }

  /**
   * This helper and the two below set the font and colour for any text drawn afterwards.
   */
  public final void useItalicFont(Graphics g, int color) {
    g.setFont(fontSmallItalic);
    g.setColor(color);
  }

  public final void useBoldFont(Graphics g, int color) {
    g.setFont(fontSmallBold);
    g.setColor(color);
  }

  public final void setFontColor(Graphics g, int color){
    g.setFont(fontSmall);
    g.setColor(color);
  }

  /* Cached icons. */
  private void loadIcons() {

    if (inited) return;

    try {

      iconsSmall = Image.createImage("/images/small_icons.png");
      iconsTiny = Image.createImage("/images/tiny_icons.png");
      iconsSmiley = Image.createImage("/images/smiley_icons.png");
      chatBlink = Image.createImage("/images/chat_blink.png");
      greyAlpha = Image.createImage("/images/grey-alpha.png");

      // Cuts the 32 px strip from left to right, so icon n starts at x = 32(n-1) (icon 3 at x=64),
      // and stops where the strip ends.
      for (int n = 1; n < 32; n++) {
        if (32*(n-1)<iconsSmall.getWidth())
          icons[n] = Image.createImage(iconsSmall, 32*(n-1), 0, 32, 32, Sprite.TRANS_NONE);
      }

      // Icon n starts at x = 16(n-64); icon 72, for example, is at x=128.
      for (int n = 64; n < 95; n++) {
        if (16*(n-64)<iconsTiny.getWidth())
          icons[n] = Image.createImage(iconsTiny, 16*(n-64), 0, 16, 16, Sprite.TRANS_NONE);
      }

      for (int n = 96; n < 127; n++) {
        if (16*(n-96)<iconsSmiley.getWidth())
          icons[n] = Image.createImage(iconsSmiley, 16*(n-96), 0, 16, 16, Sprite.TRANS_NONE);
      }

      inited = true;
    } 
    catch (Exception e) {
      System.out.println("Exception preparing icons: " + e);
    }
  }

  /**
   * Returns null for negative indexes, for slots that were never filled and, through the caught
   * exception, for indexes of 128 or more.
   */
  public final Image getIcon(int n) {
    if (!inited) loadIcons();
    if (n<0) return null;
    try {
      return icons[n];
    } catch (Exception e) {
      System.out.println("Exception loading icon: " + e);
      return null;
    }
  }
  
  public final Image getChatBlinkImage(){
    if (!inited) loadIcons();    
    return chatBlink;
  }
  
  public final Image getGreyAlphaImage(){
    if (!inited) loadIcons();    
    return greyAlpha;    
  }

  /**
   * Returns the text unchanged if it fits. Otherwise it drops characters from the end and appends
   * "..." until the result fits. If nothing fits, it returns "..." alone, and empty text is
   * returned as is.
   */
  public static String fitString(String text, Font font, int maxWidth){

    int width = font.stringWidth(text);

    if (width<=maxWidth) return text;

    int end = text.length()-1;
    String result = text;
    for( ; end >= 0; end--){
      result = text.substring(0, end) + "...";
      width = font.stringWidth(result);
      if (width <= maxWidth) return result;
    }
    return result;
  }

  /**
   * Splits text into lines at the last space before the width runs out, or mid-word if there is
   * none; '\n' and '\r' also end a line. It adds each line (with newlines made spaces) and its
   * start offset to any non-null vector and returns the row count. For example, "ab cd" with 5 px
   * characters and width 12 gives "ab " at 0 and "cd" at 3, and returns 2.
   */
  public static int wrapText(String aText, int inWidth, Vector inStringsVector,
      Vector inStartPositions, Font inFont)
  {
    int lineStart = 0;
    int stringLength = 0;
    int curWidth = 0;
    int lineEnd = 0;
    int lineEndLast = -1;
    int lineUss = 0;
    int rows = 0;

    char curCh = 0;

    stringLength = aText.length();
    while(lineEnd<stringLength)
    {
      curWidth = 0;
      lineUss = 0;
      // The width is checked before each character is added, so the last character read may
      // overshoot; the character that stops the scan, including a newline, is consumed.
      while(
          (curWidth<inWidth)&&
          (lineEnd<stringLength)&&
          !((curCh=aText.charAt(lineEnd++))=='\n')&&
          (curCh!='\r')
      )
      {
        curWidth += inFont.charWidth(curCh);
        lineUss++;
      }
      curCh = 0;
      int lineChars = lineUss;
      if(lineEnd<stringLength)
      {
        // Steps back over the consumed characters to find a space or newline to break at.
        do
        {
          lineEnd--;
          curCh = aText.charAt(lineEnd);
        }
        while(
            (--lineUss>0)&&
            (curCh!=' ')&&
            (curCh!='\n')&&
            (curCh!='\r')&&
            (lineEnd>0)
        );
        // No break point was found, so the line ends after every character scanned.
        if(lineUss == 0)  // wrapped, no space found
        {
          lineEndLast = lineStart + lineChars;
          lineEnd = lineEndLast;
        }
        else
        {
          lineEndLast = lineEnd;
          if((curCh != '\n')&&(curCh != '\r'))
            lineEnd++;
        }
      }
      if(lineEnd>0)
      {
        if(inStringsVector != null)
        {
          inStringsVector.addElement(aText.substring(lineStart, lineEnd).replace('\n', ' '));
        }

        if(inStartPositions != null)
          inStartPositions.addElement(new Integer(lineStart));
      }
      // Skips a newline so that it does not start the next line.
      if((curCh == '\n')||(curCh=='\r'))
        lineStart = ++lineEnd;
      else lineStart = lineEnd;
      rows++;
    }
    return rows;
  }
}
