package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import selrilor.MainCanvas;

// -----------------------------------------------------
// POPUP CLASS
// -----------------------------------------------------
public final class InfoPopup
{
    private String text;
    private String[] lines;
    private int width;
    private int lineCount = 0;
    private Image icon;
    private int textX;

    public MainCanvas canvas;

    public boolean hidden = true;
    private int slideOffset = 0;
    private int targetOffset = 0;
    public boolean slidingIn = false;
    public boolean slidingOut = false;
    /**
     * Ticks remaining before the popup starts hiding itself.
     */
    private int ticksLeft;

    //
    // Default CTOR
    //
    public InfoPopup(MainCanvas canvas)
    {
        // store canvas
        this.canvas = canvas;
    }

    //
    // show without animation
    //
    private void beginSlideIn()
    {
        // reset and make visible
        hidden = false;
        // targetOffset may still be 0 here, and paint's idle branch corrects it after layout.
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
    // perform tick processing
    //
    public final void tick()
    {
        // check if hidden
        if (hidden)
        {
            // popup not visible
            return;
        }

        // check if we should be hiding instead
        ticksLeft--;
        // Counts down once per tick while visible. With ticks 3, hiding starts on the third tick;
        // with 0 or 1, on the first.
        if (ticksLeft <= 0)
        {
            // slide out
            animateOut();
        }
    }

    //
    // show popup with the specified text
    //
    public final void show(String dialogText, int iconId, int ticks)
    {
        // reset
        lineCount = 0;
        hidden = true;
        ticksLeft = ticks;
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
            textX = 8;
            icon = null;
        }
        else
        {
            // set offset and cleared image
            width = canvas.width - 50;
            textX = 42;
            icon = canvas.getIcon(iconId);
        }

        // set text
        text = Localizer.localize(dialogText);

        // slide in
        animateIn();

        // repaint
        MainCanvas.flush = true;
    }

    //
    // layout dialog text
    //
    private void layoutText()
    {
        // Height is the text lines plus 8, and at least 36. For example, lineHeight 12 and 2 lines
        // give 32, raised to 36.
        Vector wrappedLines = new Vector(3);
        lineCount = canvas.textWrapper.wrapText(text, width, wrappedLines);
        lines = new String[lineCount];
        for (int i = 0; i < lineCount; i++)
        {
            lines[i] = (String)wrappedLines.elementAt(i);
        }

        // setup dimensions
        targetOffset = (canvas.lineHeight * lineCount) + 8;

        // check for small screen
        if (targetOffset < 36)
        {
            targetOffset = 36;
        }
    }

    //
    // animate
    //
    private void animateIn()
    {
        // Animation follows animationsEnabled. Otherwise the popup shows at once.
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
            beginSlideIn();
        }

        // repaint
        MainCanvas.flush = true;
    }

    //
    // animate
    //
    private void animateOut()
    {
        if (MessengerController.getInstance().animationsEnabled)
        {
            // slide up
            slidingIn = false;
            slidingOut = true;
        }
        else
        {
            endSlide();
        }

        // repaint
        MainCanvas.flush = true;
    }

    //
    // hide
    //
    public final void dismiss()
    {
        // animate out
        animateOut();
    }

    //
    // handle painting
    //
    public final void paint(final Graphics g)
    {
        // don't paint if hidden
        if (hidden)
        {
            return;
        }

        // check if wrapped text has been generated
        if (lineCount == 0)
        {
            layoutText();
        }

        // check if animating in
        if (slidingIn)
        {
            // update offset
            slideOffset += 16;
            if (slideOffset > targetOffset)
            {
                // stop sliding
                slidingIn = false;
                slideOffset = targetOffset;
            }

            // repaint
            MainCanvas.flush = true;
        }
        else if (slidingOut)
        {
            // update offset
            slideOffset -= 24;
            if (slideOffset < 0)
            {
                // clip; sliding has ended; shift state
                slidingOut = false;
                slideOffset = 0;
                // onPopupDismissed runs only when an animated slide-out ends. The non-animated
                // endSlide path hides without calling it.
                hidden = true;

                // take action
                canvas.onPopupDismissed();
            }

            // repaint
            MainCanvas.flush = true;
        }
        else
        {
            slideOffset = targetOffset;
        }

        // fill popup bg
        g.setColor(0xffffff);
        // The popup hangs from the top edge, its top at slideOffset - targetOffset - 8. At
        // slideOffset 0 it is fully above the screen; at targetOffset only the top 8 pixels are
        // off-screen.
        g.fillRoundRect(3,
                        slideOffset - targetOffset - 7,
                        canvas.width - 6,
                        targetOffset + 8,
                        9,
                        9);
        // Drawn one pixel inside the white rectangle, leaving a white edge on the sides and
        // bottom.
        g.setColor(canvas.fillColor);
        g.fillRoundRect(4,
                        slideOffset - targetOffset - 8,
                        canvas.width - 8,
                        targetOffset + 8,
                        8,
                        8);

        // draw border
        g.setColor(canvas.borderColor);
        g.fillRoundRect(6,
                        slideOffset - targetOffset - 8,
                        canvas.width - 12,
                        targetOffset + 6,
                        6,
                        6);

        // draw icon
        if (icon != null)
        {
            // draw
            g.drawImage(icon, 8, slideOffset - targetOffset + 4, 4 | 16);
        }

        // use small font
        canvas.setFontColor(g, 0xffffff);

        // draw wrapped lines
        for (int i = 0; i < lineCount; i++)
        {
            // draw
            g.drawString(lines[i],
                         textX,
                         4 +
                             (i * canvas.lineHeight) +
                             slideOffset -
                             targetOffset,
                         4 | 16);
        }
    }
}
