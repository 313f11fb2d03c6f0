package unnamed;

import javax.microedition.lcdui.Graphics;

import selrilor.Forms;
import selrilor.MainCanvas;

/**
 * Panel 8: sends an SMS to the selected buddy's phone or to a typed number. Select types a number,
 * the right soft key writes the text, and left goes back to the buddy list.
 */
final public class BuddyEditScreen {
  public MainCanvas canvas;
  private ChatSelection recipient = new ChatSelection();

  public BuddyEditScreen(MainCanvas canvas) {
    this.canvas = canvas;
  }

  /** Takes the number typed in the input box. */
  public final void submit(String text) {
    recipient.setText(text);
    MainCanvas.flush = true;
  }

  /**
   * A typed number wins over the buddy's phone. With neither, this gives "", which handleKey takes
   * as no number.
   */
  private String getNumber() {
    if (recipient.isText) {
      return recipient.text;
    }
    return (recipient.buddy == null || recipient.buddy.phone == null) ? "" : recipient.buddy.phone;
  }

  public final void updateCommands() {
    // a typed number is kept; otherwise the buddy selected on the list is the recipient
    Buddy buddy = canvas.buddyScreen.selectedBuddy();
    // The list selection replaces the recipient only while no number has been typed, so a typed
    // number survives coming back to this panel.
    if (!recipient.isText && buddy != null) {
      recipient.setBuddy(buddy);
    }
    canvas.commandMenu.setLabels(Localizer.localize("Back"), Localizer.localize("Write"), 0);
  }

  public final void handleKey(int key) {
    Forms forms = MainCanvas.current.forms;
    switch (key) {
      // All four of these keys go back to the buddy list, panel 2.
      case 35:
      case 38:
      case 41:
      case 42:
        canvas.switchToPanel(2, -1);
        break;

      case 43:
        forms.setScreen(forms.getInputBox(true, true));
        break;

      case 37:
      case 39:
        String number = getNumber();
        // An empty number shows an error and stays here; pendingSmsNumber is left as it was.
        if (number.length() == 0) {
          forms.showError(Localizer.localize("Please provide a phone number."));
          break;
        }
        MessengerController.getInstance().pendingSmsNumber = number;
        forms.setScreen(forms.getSmsMessageBox(true));
        break;
    }
  }

  public final void paint(Graphics g, int offsetX) {
    g.setColor(canvas.borderColor);
    g.fillRoundRect(offsetX + 4, 24, canvas.width - 8, canvas.lineHeight + 8, 8, 8);
    canvas.useBoldFont(g, 0xffffff);
    g.drawString(Localizer.localize("Send SMS"), offsetX + canvas.width / 2, 28, Graphics.HCENTER | Graphics.TOP);
    int y = 36 + canvas.lineHeight;
    canvas.setFontColor(g, 0);
    // The selection's text is put before the number only while a buddy is held.
    String to = recipient.buddy != null ? recipient.text + " " : "";
    g.drawString(Localizer.localize("To:") + " " + to + getNumber(), offsetX + 8, y, Graphics.LEFT | Graphics.TOP);
    y += 2 * canvas.lineHeight;
    canvas.setFontColor(g, 0x666666);
    g.drawString(Localizer.localize("Select: type a number"), offsetX + 8, y, Graphics.LEFT | Graphics.TOP);
    g.drawString(Localizer.localize("Write: the message"), offsetX + 8, y + canvas.lineHeight, Graphics.LEFT | Graphics.TOP);
  }
}
