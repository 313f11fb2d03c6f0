/*
 * Turns a key code plus its game action into one command code, which CommandMenu.onSoftKey and
 * other callers act on. Explicit key codes are tried first, then the UP, DOWN, LEFT and RIGHT game
 * actions, then a fallback by key, so the result is never -1.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Translates device key codes into the application's command codes.
 */
public final class KeyMapper
{
    /**
     * Maps a key code and its game action to a command code.
     */
    public static int mapKey(int key, int gameAction)
    {
        // -1 marks a key not yet mapped through the stages below.
        int code = -1;

        switch (key)
        {
            // The digit keys, codes 48 to 57, map to their digits 0 to 9.
            case 48:
                code = 0;
                break;
            case 49:
                code = 1;
                break;
            case 50:
                code = 2;
                break;
            case 51:
                code = 3;
                break;
            case 52:
                code = 4;
                break;
            case 53:
                code = 5;
                break;
            case 54:
                code = 6;
                break;
            case 55:
                code = 7;
                break;
            case 56:
                code = 8;
                break;
            case 57:
                code = 9;
                break;

            case 35:
                code = 31;
                break; // '#'

            case 42:
                code = 32;
                break; // '*'

            // In an open menu 37 runs the highlighted item and 38 closes the list.
            case -7:
            case -203:
            case 22:
            case -22:
                code = 37;
                break;

            case -6:
            case -202:
            case 21:
            case -21:
                code = 38;
                break;

            // 100 has no case in CommandMenu.onSoftKey.
            case -8:
            case -50:
            case -12:
                code = 100;
                break;

            case 23:
            case -23:
                code = 39;
                break;

            case -5:
            case -26:
            case -20:
                code = 43;
                break;

            case -10:
                code = 40;
                break;

            case -11:
                code = 41;
                break;

            case -16:
            case -204:
                code = 42;
                break;
        }

        // Game actions are used only for keys that matched no explicit code.
        if (code == -1) switch (gameAction)
        {
            case Canvas.UP:
                code = 33;
                break;

            case Canvas.DOWN:
                code = 34;
                break;

            case Canvas.LEFT:
                code = 35;
                break;

            case Canvas.RIGHT:
                code = 36;
                break;
        }

        // these two keys report a game action that takes precedence
        if ((key == -6 && gameAction == Canvas.DOWN)
            || (key == -5 && gameAction == Canvas.RIGHT))
        {
            // Since only DOWN and RIGHT reach here, key -6 yields 34 instead of 38 and key -5
            // yields 36 instead of 43.
            switch (gameAction)
            {
                case Canvas.UP:
                    code = 33;
                    break;

                case Canvas.DOWN:
                    code = 34;
                    break;

                case Canvas.LEFT:
                    code = 35;
                    break;

                case Canvas.RIGHT:
                    code = 36;
                    break;
            }
        }
        else if (code == -1)
        {
            // Every other unmapped key becomes 43, which selects in an open menu; -1 closes with
            // 38 and -4 runs with 37.
            switch (key)
            {
                case -1:
                    code = 38;
                    break;

                case -4:
                    code = 37;
                    break;

                default:
                    code = 43;
            }
        }

        return code;
    }
}
