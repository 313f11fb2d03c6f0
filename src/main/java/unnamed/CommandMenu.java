/*
 * Keeps the two soft key labels and a pop-up list of commands, paints them over the canvas, and
 * turns command codes from KeyMapper into actions. setLabels picks the menu (1 to 4) and both
 * labels, and builds the item list. open shows the list. onSoftKey then moves the highlight,
 * switches between the main and buddy lists, or closes the list and runs the chosen item through
 * handleCommand. paint reads the same fields: it draws the list with its tabs while open, and
 * otherwise draws the labels in the bottom corners; opening sets canvas mode 4, and every close in
 * onSoftKey is followed by setMode(2).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import selrilor.Forms;
import selrilor.MainCanvas;

/**
 * Pop-up command menu and soft key labels painted over the main canvas.
 */
public final class CommandMenu
{
    /**
     * Supplies fonts, colours, size, dialogs and the buddy screen used by every method here; set
     * by the constructor.
     */
    public MainCanvas canvas;

    /** While true, nothing is painted. */
    public boolean visible = true;

    /**
     * Right soft key text; null means the right box is not painted at all.
     */
    private String rightLabel = "";

    /**
     * Left soft key text; null means the left box is not painted at all.
     */
    private String leftLabel = "";

    /**
     * Items of the current menu; null until buildItems first runs with a menu from 1 to 4, and
     * while null the list can be neither opened nor painted.
     */
    private String[] items;

    /**
     * Index of the highlighted item; open and the menu switch in onSoftKey reset it to 0, and
     * moveUp and moveDown keep it inside items.
     */
    public int selected = 1;

    /** Width of the item list; grows to fit the widest item. */
    private int width = 64;

    /** Current menu: 1 main, 2 intro, 3 buddy, 4 blocked buddy. */
    private int mode;

    /**
     * Pixel width of the left soft key box: label width plus 12, but never less than a third of
     * the canvas width.
     */
    private int leftWidth = 0;

    /**
     * Pixel width of the right soft key box, sized the same way as leftWidth.
     */
    private int rightWidth = 0;

    /**
     * True while the item list is shown; paint then draws the list and a Hide key in place of both
     * labels.
     */
    public boolean open = false;

    /**
     * Greyed backdrop from the canvas, fetched on the first paint of an open list and reused
     * afterwards.
     */
    private Image background;

    public CommandMenu(MainCanvas aCanvas)
    {
        this.canvas = aCanvas;
    }

    /**
     * Null-aware equality: two nulls match, and a null never matches a string.
     */
    private static boolean sameText(String a, String b)
    {
        if (a == null) return b == null;
        if (b == null) return false;
        return a.equals(b);
    }

    /**
     * Fills the item list for the given menu and widens the list to fit.
     */
    private void buildItems(int menu)
    {
        // Menu 0 leaves the previous items and width in place.
        if (menu == 0) return;
        String[] its = null;
        switch (menu)
        {
            case 1:
                its = new String[6];
                its[0] = Localizer.localize("Set Status");
                its[1] = Localizer.localize("Invite Buddy");
                its[2] = Localizer.localize("Services");
                its[3] = Localizer.localize("Logout");
                its[4] = Localizer.localize("Change Password");
                its[5] = Localizer.localize("Exit");
                break;
            case 2:
                its = new String[5];
                its[0] = Localizer.localize("Invite Buddy");
                its[1] = Localizer.localize("Login");
                its[2] = Localizer.localize("Create Account");
                its[3] = Localizer.localize("Settings");
                its[4] = Localizer.localize("Exit");
                break;
            case 3:
                its = new String[6];
                its[0] = Localizer.localize("Info");
                its[1] = Localizer.localize("Rename");
                its[2] = Localizer.localize("Block");
                its[3] = Localizer.localize("Add");
                its[4] = Localizer.localize("Delete");
                its[5] = Localizer.localize("Settings");
                break;
            case 4:
                its = new String[6];
                its[0] = Localizer.localize("Info");
                its[1] = Localizer.localize("Rename");
                its[2] = Localizer.localize("Unblock");
                its[3] = Localizer.localize("Add");
                its[4] = Localizer.localize("Delete");
                its[5] = Localizer.localize("Settings");
                break;
        }
        // Any menu number outside 1 to 4 also leaves the old list untouched.
        if (its != null)
        {
            this.items = its;
            for (int i = 0; i < its.length; ++i)
            {
                int newWidth = canvas.fontSmall.stringWidth(its[i]);
                // width only grows, to the widest item plus 32 pixels: a 90-pixel item lifts 64 to
                // 122, and a later list of narrower items keeps 122.
                if (newWidth + 32 > width)
                {
                    width = newWidth + 32;
                }
            }
        }
    }

    public synchronized void setLabels(String left, String right, int menu)
    {
        // Cleared on every call, even when nothing changed, so the next paint draws.
        visible = false;

        // Rebuilding is skipped when the menu and both labels match the previous call.
        boolean changed = (mode != menu)
                          || !sameText(leftLabel, left)
                          || !sameText(rightLabel, right);
        if (!changed) return;

        mode = menu;
        leftLabel = left;
        rightLabel = right;
        buildItems(menu);

        // A null label keeps the previous width; a non-null one is measured with 12 pixels of
        // padding.
        if (left != null)
        {
            leftWidth = canvas.fontSmall.stringWidth(leftLabel) + 12;
        }
        // Clamp to a third of the screen: a canvas 176 wide gives 58, so a 30-pixel label (42 with
        // padding) ends at 58.
        if (leftWidth < (canvas.width / 3))
        {
            leftWidth = canvas.width / 3;
        }
        if (right != null)
        {
            rightWidth = canvas.fontSmall.stringWidth(rightLabel) + 12;
        }
        if (rightWidth < (canvas.width / 3))
        {
            rightWidth = canvas.width / 3;
        }
    }

    /**
     * Runs the item chosen in the given menu.
     */
    private void handleCommand(int menu, int item)
    {
        // Forms is taken from the static current canvas, not from the canvas field.
        Forms forms = MainCanvas.current.forms;

        // Item indexes follow the order of the arrays buildItems fills for the same menu.
        switch (menu)
        {
            case 1:
                switch (item)
                {
                    case 0: // Set Status
                        // The controller prepares the form's data before the form becomes the
                        // screen; Services, Settings and the buddy items follow the same order.
                        MessengerController.getInstance().showStatusForm();
                        forms.setScreen(forms.getSetStatusForm());
                        break;

                    case 1: // Invite Buddy
                        forms.setScreen(forms.getInviteBuddyForm());
                        break;

                     case 2: // Services
                    	    MessengerController.getInstance().showServiceList();
                            forms.setScreen(forms.getServiceList());
                            break;
                    case 3: // Logout
                        // Logout and Exit only open confirmation dialogs; nothing else happens
                        // here.
                        canvas.confirmDialog.showDialog(ConfirmDialog.CONFIRM_DIALOG_SERVICE_LOGOUT);
                        break;

                    case 4: // Change Password
                        forms.setScreen(forms.getChangePasswordForm());
                        break;
                    case 5: // Exit
                        canvas.confirmDialog.showDialog(ConfirmDialog.CONFIRM_DIALOG_EXIT);
                }
                break;

            case 2:
                switch (item)
                {
                    case 0: // Invite Buddy
                        forms.setScreen(forms.getInviteBuddyForm());
                        break;
                    case 1: // Login
                        forms.setScreen(forms.getLoginForm());
                        break;
                    case 2: // Create Account
                        forms.setScreen(forms.getEmailAccountForm());
                        break;
                    case 3: // Settings
                        MessengerController.getInstance().loadOptionsForm();
                        forms.setScreen(forms.getSettingsForm());
                        break;
                    case 4: // Exit
                        canvas.confirmDialog.showDialog(ConfirmDialog.CONFIRM_DIALOG_EXIT);
                }
                break;
            // Menus 3 and 4 share one branch; whether Block or Unblock happens is decided by the
            // buddy's flag, not by the menu number.
            case 4:
            case 3:
                Buddy buddy;
                switch (item)
                {
                    case 0: // Info
                        // Items that act on one buddy do nothing when no buddy is selected; Add
                        // and Settings work without one.
                        if ((buddy = canvas.buddyScreen.selectedBuddy()) != null)
                        {
                            MessengerController.getInstance().showBuddyDetails();
                            forms.setScreen(forms.getBuddyInfoForm());
                        }
                        break;
                    case 1: // Rename
                        if ((buddy = canvas.buddyScreen.selectedBuddy()) != null)
                        {
                            MessengerController.getInstance().showRenameBuddy();
                            forms.setScreen(forms.getRenameBuddyForm());
                        }
                        break;
                    case 2: // Block/Unblock
                        if ((buddy = canvas.buddyScreen.selectedBuddy()) != null)
                        {
                            // A blocked buddy shows Unblock and is allowed again; any other
                            // buddy shows Block and is blocked.
                            if (buddy.blocked)
                            {
                                MessengerController.getInstance().allowBuddy(buddy.buddyId);
                            }
                            else
                            {
                                MessengerController.getInstance().blockBuddy(buddy.buddyId);
                            }
                        }
                        break;
                    case 3: // Add
                        MessengerController.getInstance().showAddBuddy();
                        MessengerController.getInstance().clearBuddyFields();
                        forms.setScreen(forms.getChooseNetworkList());
                        break;
                    case 4: // Delete
                        if ((buddy = canvas.buddyScreen.selectedBuddy()) != null)
                        {
                            // Only the confirmation dialog is shown here.
                            canvas.confirmDialog.showDialog(ConfirmDialog.CONFIRM_DIALOG_DELETE_BUDDY);
                        }
                        break;
                    case 5: // Settings
                        MessengerController.getInstance().loadOptionsForm();
                        forms.setScreen(forms.getSettingsForm());
                        break;
                }
                break;
        }
    }

    /**
     * Handles a command code from the key mapper while the menu is shown.
     */
    public void onSoftKey(int at)
    {
        System.out.println("SOFT COMMAND");
        // Buddy menu to switch to from the main list: 4 when the selected buddy is blocked,
        // otherwise 3.
        int m = 3;
        Buddy buddy = canvas.buddyScreen.selectedBuddy();
        if (buddy != null && buddy.blocked)
        {
            m = 4;
        }

        switch (at)
        {
            // 37, 40 and 43 close the list and run the highlighted item; mode and selected are
            // left unchanged by close, so handleCommand still sees them.
            case 37:
                close();
                canvas.setMode(2);
                handleCommand(mode, selected);
                break;
            // 38, 39, 41 and 42 only close the list and return the canvas to mode 2.
            case 38:
                close();
                canvas.setMode(2);
                break;
            // Left and right toggle between the main list and the buddy list; in menu 2 neither
            // branch applies and the same list is just rebuilt.
            case 35:
            case 36:
                // switch between the main menu and the buddy menu
                if (mode == 1)
                {
                    mode = m;
                    selected = 0;
                }
                else if (mode == 3 || mode == 4)
                {
                    mode = 1;
                    selected = 0;
                }
                // Rebuilding can widen the list but never narrows it.
                buildItems(mode);
                break;
            case 40:
            case 43:
                close();
                canvas.setMode(2);
                handleCommand(mode, selected);
                break;
            case 39:
            case 41:
            case 42:
                close();
                canvas.setMode(2);
                break;
            // 33 and 34 move the highlight and wrap at both ends.
            case 33:
                moveUp();
                break;
            case 34:
                moveDown();
        }
    }

    private void moveDown()
    {
        if (items == null) return;
        // Past the last item wraps to 0: with 6 items, 5 becomes 0.
        selected++;
        if (selected > items.length - 1) selected = 0;
    }

    private void moveUp()
    {
        if (items == null) return;
        selected--;
        // Below 0 wraps to the last index: 5 with 6 items.
        if (selected < 0) selected = items.length - 1;
    }

    public void open()
    {
        // Without items there is nothing to show, so the canvas mode is not changed.
        if (items == null) return;
        canvas.setMode(4);
        open = true;
        selected = 0;
    }

    private void close()
    {
        open = false;
    }

    public void paint(Graphics g)
    {
        // Nothing is painted until setLabels has cleared visible.
        if (visible) return;
        if (open && items != null)
        {
            if (background == null)
            {
                background = canvas.getGreyAlphaImage();
            }

            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            // On a canvas wider than 176 or taller than 220 the backdrop is also drawn at offsets
            // 176 and 220.
            if (canvas.height > 220 || canvas.width > 176)
            {
                g.drawImage(background, 176, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(background, 0, 220, Graphics.LEFT | Graphics.TOP);
                g.drawImage(background, 176, 220, Graphics.LEFT | Graphics.TOP);
            }

            // Centres the list box, which is width plus 8 wide: canvas 176 and width 120 give (176
            // - 128) / 2 = 24; the box starts a quarter of the way down.
            int startX = (canvas.width - width - 8) / 2;
            int startY = canvas.height / 4;

            canvas.setFontColor(g, 0xffffff);
            int halfWidth = width / 2;
            g.setColor(canvas.borderColor);

            // The Client tab sits over the left half; it takes the border colour in the buddy
            // menus and the fill colour otherwise, and the Buddy tab takes the opposite.
            g.setColor((mode == 3
                              || mode == 4) ? canvas.borderColor
                : canvas.fillColor);
            g.fillRoundRect(startX, startY - canvas.lineHeight - 4, halfWidth, canvas.lineHeight
                                                                                     + 12, 8, 8);
            g.setColor(0xffffff);
            g.drawString(Localizer.localize("Client"), startX + 8, startY
                                                                           - canvas.lineHeight, Graphics.LEFT
                                                                                                | Graphics.TOP);

            // The intro menu shows no Buddy tab.
            if (mode != 2)
            {
                g.setColor((mode == 3
                                  || mode == 4) ? canvas.fillColor
                    : canvas.borderColor);
                g.fillRoundRect(startX + halfWidth + 8, startY - canvas.lineHeight - 4, halfWidth, canvas.lineHeight
                                                                                                         + 12, 8, 8);
                g.setColor(0xffffff);
                // Right-aligned at startX + width, which for an even width is 8 pixels inside the
                // tab's right edge.
                g.drawString(Localizer.localize("Buddy"), startX + width, startY
                                                                                - canvas.lineHeight, Graphics.RIGHT
                                                                                                     | Graphics.TOP);
            }
            g.setColor(canvas.borderColor);
            // The box height is one row of lineHeight + 4 per item plus 8: lineHeight 12 and 6
            // items give 104; the fill inside is inset by 2.
            g.fillRoundRect(startX, startY, width + 8, (canvas.lineHeight + 4)
                                                             * items.length + 8, 8, 8);
            g.setColor(canvas.fillColor);
            g.fillRoundRect(startX + 2, startY + 2, width + 4, (canvas.lineHeight + 4)
                                                                     * items.length + 4, 6, 6);
            g.setColor(0xffffff);
            for (int i = 0; i < items.length; ++i)
                g.drawString(items[i], startX + 6, startY + 4 + i
                                                              * (canvas.lineHeight + 4), Graphics.LEFT | Graphics.TOP);
            g.setColor(0xffffff);
            // A white bar marks the selected row, and its text is drawn again in black on top.
            g.fillRect(startX + 2, startY + 2 + selected
                                         * (canvas.lineHeight + 4), width + 4, canvas.lineHeight + 4);
            canvas.setFontColor(g, 0x000000);
            g.drawString(items[selected], startX + 6, startY + 4 + selected
                                                                 * (canvas.lineHeight + 4), Graphics.LEFT
                                                                                            | Graphics.TOP);
        }

        // While open, the left key reads Hide and the method returns, so neither leftLabel nor
        // rightLabel is drawn.
        if (open && items != null)
        {
            g.setColor(0xffffff);
            // The boxes start left of the screen so only their right corners show rounded; the
            // border-colour rect then covers the lower half.
            g.fillRoundRect(-5, canvas.height - canvas.lineHeight - 5, leftWidth + 2, canvas.lineHeight + 10, 9, 9);
            g.setColor(canvas.fillColor);
            g.fillRoundRect(-4, canvas.height - canvas.lineHeight - 4, leftWidth, canvas.lineHeight
                                                                                        + 8, 8, 8);
            g.setColor(canvas.borderColor);
            g.fillRect(-4, canvas.height - canvas.lineHeight / 2 - 2, leftWidth - 2, canvas.lineHeight
                                                                                           + 8);
            canvas.setFontColor(g, 0xffffff);
            g.drawString(Localizer.localize("Hide"), 4, canvas.height - 2, Graphics.LEFT
                                                                                 | Graphics.BOTTOM);
            return;
        }

        if (leftLabel != null)
        {
            g.setColor(0xffffff);
            g.fillRoundRect(-5, canvas.height - canvas.lineHeight - 5, leftWidth + 2, canvas.lineHeight + 10, 9, 9);
            g.setColor(canvas.fillColor);
            g.fillRoundRect(-4, canvas.height - canvas.lineHeight - 4, leftWidth, canvas.lineHeight
                                                                                        + 8, 8, 8);
            g.setColor(canvas.borderColor);
            g.fillRect(-4, canvas.height - canvas.lineHeight / 2 - 2, leftWidth - 2, canvas.lineHeight
                                                                                           + 8);
            canvas.setFontColor(g, 0xffffff);
            g.drawString(leftLabel, 4, canvas.height - 2, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (rightLabel != null)
        {
            g.setColor(0xffffff);
            // Mirrors the left key, reaching past the right edge so its right corners are hidden.
            g.fillRoundRect(canvas.width - rightWidth + 3, canvas.height - canvas.lineHeight
                                                                 - 5, rightWidth + 2, canvas.lineHeight + 10, 9, 9);
            g.setColor(canvas.fillColor);
            g.fillRoundRect(canvas.width - rightWidth + 4, canvas.height - canvas.lineHeight
                                                                 - 4, rightWidth, canvas.lineHeight + 8, 8, 8);
            g.setColor(canvas.borderColor);
            g.fillRect(canvas.width - rightWidth + 6, canvas.height - canvas.lineHeight / 2
                                                            - 2, rightWidth, canvas.lineHeight + 8);
            canvas.setFontColor(g, 0xffffff);
            g.drawString(rightLabel, canvas.width - 4, canvas.height - 2, Graphics.RIGHT
                                                                                | Graphics.BOTTOM);
        }
    }
}
