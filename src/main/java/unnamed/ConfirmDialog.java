package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import selrilor.Forms;
import selrilor.MainCanvas;

// -----------------------------------------------------
// CUSTOM DIALOG CLASS
// -----------------------------------------------------
public final class ConfirmDialog 
{
    private String text;
    private String[] lines;
    private int width;
    private int lineCount = 0;
    private Image background;
    private Image icon;
    private int textX;

    public MainCanvas canvas;
    public int dialogType = CONFIRM_DIALOG_NONE;
    private String leftLabel;
    private String rightLabel;

    /**
     * True while the dialog is hidden; paint returns early while it is true.
     */
    public boolean hidden = true;
    /**
     * Pixels of the dialog currently above the bottom edge. It grows toward targetOffset while
     * sliding in.
     */
    private int slideOffset = 0;
    /**
     * Full dialog height in pixels. It stays 0 after showDialog until layoutText runs on the next
     * paint.
     */
    private int targetOffset = 0;
    public boolean slidingIn = false;
    public boolean slidingOut = false;

    private static final int CONFIRM_DIALOG_NONE = 0;
    public static final int CONFIRM_DIALOG_EXIT = 1;
    public static final int CONFIRM_DIALOG_DELETE_SERVICE = 2;
    public static final int CONFIRM_DIALOG_DELETE_BUDDY = 3;
    public static final int CONFIRM_DIALOG_CONFIRM_ADD_ALERT = 4;
    public static final int CONFIRM_DIALOG_BILLING_ALERT = 5;
    public static final int CONFIRM_DIALOG_SERVICE_LOGOUT = 6;
    public static final int CONFIRM_DIALOG_EDIT_PASSWORD = 7;
    public static final int CONFIRM_DIALOG_OPEN_URL = 8;
    public static final int CONFIRM_DIALOG_EDIT_REGISTER = 9;

    //
    // Default CTOR
    //
    public ConfirmDialog(MainCanvas canvas)
    {
        // store canvas
        this.canvas = canvas;
    }

    //
    // show without animation
    //
    private void beginSlideIn()
    {
        // make visible at full height
        hidden = false;
        // targetOffset may still be 0 here because layout happens lazily in paint. paint's idle
        // branch then snaps slideOffset to the real height.
        slideOffset = targetOffset;
    }

    //
    // hide without animation
    //
    private void endSlide()
    {
        // hide
        hidden = true;
    }

    //
    // Called by the canvas upon receiving a command event from the active
    // menu; pass to the active ConfirmDialog object
    //
    public final void handleCommand(int command)
    {
        System.out.println("DIALOG COMMAND " + command + " " + dialogType);

        // determine which command was received
        switch (command)
        {
        // Any of these three command codes accepts the dialog. The dialog starts closing before
        // the action runs, and dialogType is not cleared, so the action still sees which dialog
        // was shown.
        case 37:
        case 40:
        case 43:

            canvas.setMode(2);
            dismiss();

            // take action
            switch (dialogType)
            {
            case CONFIRM_DIALOG_EXIT:

                canvas.showSpinner = false;
                canvas.showProgress(1, 15, "");

                // stop messaging
                MessengerController.getInstance().stop();

                // logout
                MessengerController.getInstance().logout();
                break;

            case CONFIRM_DIALOG_DELETE_SERVICE:

                MessengerController.getInstance().deleteService();
                break;

            case CONFIRM_DIALOG_DELETE_BUDDY:

                MessengerController.getInstance().removeSelectedBuddy();
                break;

            case CONFIRM_DIALOG_CONFIRM_ADD_ALERT:

                MessengerController.getInstance().acceptNotification();
                break;

            case CONFIRM_DIALOG_BILLING_ALERT:

                MessengerController.getInstance().showPendingScreen();
                break;

            case CONFIRM_DIALOG_SERVICE_LOGOUT:

                MessengerController.getInstance().logout();
                break;

            case CONFIRM_DIALOG_EDIT_PASSWORD:

                // Reopens the service whose login failed, so reconnectServiceId must still hold
                // its id at this point.
                MessengerController.getInstance().editService(
                    MessengerController.getInstance().getServiceIndex(
                        MessengerController.getInstance().reconnectServiceId));
                break;

            case CONFIRM_DIALOG_OPEN_URL:

                MessengerController.getInstance().openPendingUrl();
                break;

            case CONFIRM_DIALOG_EDIT_REGISTER:

                Forms forms = MainCanvas.current.forms;
                forms.setScreen(forms.getCreateAccountForm());
                break;

            default:

                // unhandled!
                break;
            }

            break;

        // Any of these four command codes declines the dialog. Every type is closed, and
        // only the types listed here do extra work first.
        case 38:
        case 39:
        case 41:
        case 42:

            switch (dialogType)
            {
            case CONFIRM_DIALOG_CONFIRM_ADD_ALERT:

                canvas.setMode(2);
                dismiss();
                // declined once this dialog is closed, so a queued request shows next
                MessengerController.getInstance().declineNotification();
                return;

            case CONFIRM_DIALOG_EDIT_PASSWORD:

                // Declining the password prompt forgets which service was waiting to reconnect.
                MessengerController.getInstance().reconnectServiceId = -1;
                break;

            default:

                // unhandled
                break;
            }

            canvas.setMode(2);
            dismiss();
            break;

        default:

            // unhandled
            break;
        }
    }

    //
    // show dialog of the specified type
    //
    public final void showDialog(int dialogType)
    {
        // store
        this.dialogType = dialogType;

        // set labels
        leftLabel = Localizer.localize("Cancel");
        // These defaults apply to dialog types that do not override them.
        rightLabel = Localizer.localize("OK");

        int iconId = 6;

        // load appropriate text and buttons
        String dialogText = "";

        // An unknown dialogType leaves the text empty, with the default labels and icon.
        switch (dialogType)
        {
        case CONFIRM_DIALOG_EXIT:

            rightLabel = Localizer.localize("Exit");
            dialogText = Localizer.localize("Are you sure you want to exit?");
            break;

        case CONFIRM_DIALOG_SERVICE_LOGOUT:

            rightLabel = Localizer.localize("Logout");
            dialogText = Localizer.localize(
                "Are you sure you want to log out?");
            break;

        case CONFIRM_DIALOG_DELETE_SERVICE:

            rightLabel = Localizer.localize("Remove");
            dialogText =
                Localizer.localize(
                    "Do you really want to remove service") + " " +
                MessengerController.getInstance().getServiceLabel() +
                Localizer.localize("?");
            iconId = 5;
            break;

        case CONFIRM_DIALOG_EDIT_PASSWORD:

            leftLabel = Localizer.localize("No");
            rightLabel = Localizer.localize("Yes");

            dialogText =
                Localizer.localize("Authentication failed for " +
                MessengerController.getInstance().describeService(
                    MessengerController.getInstance().reconnectServiceId,
                    true) + ", would you like to change the password?");

            iconId = 5;
            break;

        case CONFIRM_DIALOG_OPEN_URL:

            dialogText =
                Localizer.localize("Do you want to follow the link to ") +
                MessengerController.getInstance().pendingUrl +
                Localizer.localize("?");
            break;

        case CONFIRM_DIALOG_EDIT_REGISTER:

            leftLabel = Localizer.localize("No");
            rightLabel = Localizer.localize("Yes");

            dialogText =
                Localizer.localize("Registration failed. ") +
                MessengerController.getInstance().disconnectReason + " " +
                Localizer.localize("Do you want to try again?");
            break;

        case CONFIRM_DIALOG_DELETE_BUDDY:

            rightLabel = Localizer.localize("Remove");

            // Requires a selected buddy, since its screenName is read directly.
            Buddy selectedBuddy =
                canvas.buddyScreen.selectedBuddy();

            dialogText =
                "Do you really want to remove buddy " +
                selectedBuddy.screenName + Localizer.localize("?");

            iconId = 4;
            break;

        case CONFIRM_DIALOG_CONFIRM_ADD_ALERT:

            leftLabel = Localizer.localize("No");
            rightLabel = Localizer.localize("Yes");

            dialogText =
                Localizer.localize("Allow the user") + " " +
                MessengerController.getInstance().getNotifyLabel() + " " +
                Localizer.localize("to add you to their buddy list?");

            iconId = 4;
            break;

        case CONFIRM_DIALOG_BILLING_ALERT:

            leftLabel = Localizer.localize("No");
            rightLabel = Localizer.localize("Yes");

            dialogText =
                Localizer.localize(
                    "You will need to provide billing information to continue to " +
                    "use the service uninterrupted.  Would you like to provide this " +
                    "information now?");

            break;
        }

        // Play warning sound
        if (MessengerController.getInstance().soundEnabled)
        {
            AlertType.WARNING.playSound(MainCanvas.current.getDisplay());
        }

        // set new softkeys
        canvas.setMode(3);
        canvas.commandMenu.setLabels(leftLabel, rightLabel, 0);

        // reset
        lineCount = 0;
        hidden = true;
        targetOffset = 0;

        // check for small screen
        if (canvas.width < 176)
        {
            // override
            iconId = 0;
        }

        // check if we're using an icon
        if (iconId == 0)
        {
            // set offset and cleared image
            width = canvas.width - 20;
            // Example at 176 wide: the text is 156 pixels wide, starting at x 8.
            textX = 8;
            icon = null;
        }
        else
        {
            // set offset and cleared image
            width = canvas.width - 50;
            // Example at 176 wide: the text is 126 pixels wide, starting at x 42 to the right of
            // the icon.
            textX = 42;
            icon = canvas.getIcon(iconId);
        }

        // set text
        text = Localizer.localize(dialogText);

        // drop in
        animateIn();
    }

    //
    // layout dialog text
    //
    private void layoutText()
    {
        // Height is 16 plus one line more than the text needs, and at least 42 plus one line. For
        // example, lineHeight 12 and 2 lines give 52, raised to 54.
        Vector wrappedLines = new Vector(3);
        // wrapText fills wrappedLines and returns the count, and lines is rebuilt to exactly that
        // size.
        lineCount = canvas.textWrapper.wrapText(text, width, wrappedLines);
        lines = new String[lineCount];
        for (int i = 0; i < lineCount; i++)
        {
            lines[i] = (String)wrappedLines.elementAt(i);
        }

        // setup dimensions
        targetOffset = 16 + (canvas.lineHeight * (lineCount + 1));
    
        // check for small screen
        if (targetOffset < (42 + canvas.lineHeight))
        {
            // clip
            targetOffset = 42 + canvas.lineHeight;
        }
    }

    //
    // animate
    //
    private void animateIn()
    {
        // Slide animation is tied to the animationsEnabled setting. Without it the dialog appears
        // at full height at once.
        if (MessengerController.getInstance().animationsEnabled)
        {
            // drop in
            slidingIn = true;
            slidingOut = false;
            slideOffset = 0;
            hidden = false;
        }
        else
        {
            // show immediately
            beginSlideIn();
        }
    }

    //
    // dismiss
    //
    private void dismiss()
    {
        // dismiss instantly or animate?
        if (!hidden)
        {
            // Reached only while the dialog is visible. Closing follows animationsEnabled the same
            // way opening does.
            if (MessengerController.getInstance().animationsEnabled)
            {
                // slide out
                slidingIn = false;
                slidingOut = true;
            }
            else
            {
                // dismiss straight away
                endSlide();
            }

            // Redraw so the close, or the first slide-out step, shows right away.
            canvas.updateMainDisplay();
        }
    }

    //
    // handle painting
    //
    public final void paint(final Graphics g)
    {
        // Mode 3 is the dialog's: labels that another thread set after showDialog give way here.
        if (canvas.screenState == 3)
        {
            canvas.commandMenu.setLabels(leftLabel, rightLabel, 0);
        }

        // don't paint if hidden
        if (hidden)
        {
            return;
        }

        // check if wrapped text has been generated
        if (lineCount == 0)
        {
            // The first paint after showDialog sets lines and targetOffset.
            layoutText();
        }

        // check if animating in
        if (slidingIn)
        {
            // update offset
            MainCanvas.flush = true;
            // Rises 16 pixels per paint and then clamps. For a 54 pixel dialog: 16, 32, 48, then
            // 54.
            slideOffset += 16;
            if (slideOffset > targetOffset)
            {
                // stop sliding
                slidingIn = false;
                slideOffset = targetOffset;
            }
        }
        else if (slidingOut)
        {
            // update offset
            MainCanvas.flush = true;
            // Falls 24 pixels per paint and clamps at 0. From 54: 30, 6, then 0.
            slideOffset -= 24;
            if (slideOffset < 0)
            {
                // clip; sliding has ended; shift state
                slidingOut = false;
                slideOffset = 0;
                hidden = true;
            }
        }
        else
        {
            // When idle, the dialog is held at full height, which also corrects an offset set
            // before layout.
            slideOffset = targetOffset;
        }

        // draw grey overlay
        if (background == null)
        {
            // The grey image is fetched once and reused on later paints.
            background = canvas.getGreyAlphaImage();
        }

        // 4 | 16 is Graphics.LEFT | Graphics.TOP, anchoring images and text by their top-left
        // corner.
        g.drawImage(background, 0, 0, 4 | 16);

        // On canvases wider than 176 or taller than 220, the overlay is drawn in a 2x2 grid at
        // those offsets.
        if (canvas.height > 220 || canvas.width > 176)
        {
            g.drawImage(background, 176, 0, 4 | 16);
            g.drawImage(background, 0, 220, 4 | 16);
            g.drawImage(background, 176, 220, 4 | 16);
        }

        // fill popup bg
        g.setColor(canvas.fillColor);
        // The panel top sits slideOffset pixels above the bottom edge, so the dialog rises from
        // the bottom as slideOffset grows.
        g.fillRoundRect(2,
                        canvas.height - slideOffset - 2,
                        canvas.width - 4,
                        targetOffset + 4,
                        8,
                        8);

        // draw border
        g.setColor(canvas.borderColor);
        // The border box is inset 4 pixels from the panel on each side and starts 4 pixels lower.
        g.fillRoundRect(6,
                        canvas.height - slideOffset + 2,
                        canvas.width - 12,
                        targetOffset + 4,
                        6,
                        6);

        // draw icon
        if (icon != null)
        {
            // draw
            g.drawImage(icon, 8, canvas.height - slideOffset + 4, 4 | 16);
        }

        // use small font
        canvas.setFontColor(g, 0xffffff);

        // draw wrapped lines
        for (int i = 0; i < lineCount; i++)
        {
            // draw
            g.drawString(lines[i],
                         textX,
                         4 + (canvas.height - slideOffset) + (i * canvas.lineHeight),
                         4 | 16);
        }
    }
}
