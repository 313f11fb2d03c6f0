package unnamed;

import javax.microedition.lcdui.Graphics;

import selrilor.MainCanvas;

/**
 * The strip above the panels: the login state on the left, the traffic lamp and the kilobytes sent
 * and received on the right. The panels draw from y 24 down.
 */
final public class StatusBar {
  public MainCanvas canvas;
  /** Lit once traffic is seen, until reset. */
  private boolean lamp = false;

  public StatusBar(MainCanvas canvas) {
    this.canvas = canvas;
  }

  /** Puts the traffic lamp out. */
  public final void reset() {
    lamp = false;
    MainCanvas.flush = true;
  }

  public final void paint(Graphics g) {
    MessengerController ctrl = MessengerController.getInstance();
    g.setColor(canvas.fillColor);
    // The bar is 22 px high with its line at y 22; the panels start at 24.
    g.fillRect(0, 0, canvas.width, 22);
    g.setColor(canvas.borderColor);
    g.drawLine(0, 22, canvas.width, 22);
    canvas.useBoldFont(g, 0xffffff);
    g.drawString(Localizer.localize(ctrl.loggedIn ? "Online" : "Offline"), 4, 3, Graphics.LEFT | Graphics.TOP);
    canvas.setFontColor(g, 0xffffff);
    // Right-aligned at width - 16 to clear the 8 px lamp drawn at width - 12.
    g.drawString(Localizer.localize("In") + " " + ctrl.getKbReceived() + "K  " + Localizer.localize("Out") + " "
        + ctrl.getKbSent() + "K", canvas.width - 16, 3, Graphics.RIGHT | Graphics.TOP);
    // The lamp stays lit on later paints even without new traffic; only reset() puts it out.
    if (ctrl.consumeTrafficFlag()) {
      lamp = true;
    }
    g.setColor(lamp ? 0x00ff00 : canvas.borderColor);
    g.fillRect(canvas.width - 12, 7, 8, 8);
  }
}
