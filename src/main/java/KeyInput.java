/*
 * Tracks key presses as bit masks, with one bit per key from keyCodeToMask. Each update() call
 * takes the next state from the six-slot keyBuffer ring, or from rawKeys while bufferIndex is 0.
 * It then sets justPressed to bits not held before, stores the state in heldKeys and marks a quick
 * repeat of the same key in tapKeys; isHeld, hasJustPressed and wasJustPressed read the result. A
 * command from setCommand takes over update(): each group of four values names one expected key,
 * and the script advances only while the next key state matches it.
 */
import java.util.Vector;

public final class KeyInput
{
    /**
     * Bit mask from the latest update().
     */
    private static int heldKeys;
    /**
     * Bits set in this update's state that were not set in the previous one.
     */
    private static int justPressed;
    /**
     * Holds a key pressed a second time within the tap window for exactly one update; the
     * following update clears it in either branch.
     */
    private static int tapKeys;
    /**
     * The first press waiting for a repeat; frameCount counts updates since that press.
     */
    private static int pendingKey;
    private static int frameCount;
    public static int rawKeys;
    /**
     * Six-slot ring read by nextKeyState while bufferIndex is not 0.
     */
    private static int[] keyBuffer;
    private static int bufferCount;
    private static int bufferIndex;
    /**
     * Queued command values as strings, consumed four at a time by update().
     */
    private static Vector commandArgs;
    private static boolean commandPending;
    
    static
    {
        KeyInput.keyBuffer = new int[6];
        KeyInput.commandArgs = new Vector();
    }
    
    public static void reset()
    {
        // Clears the key state and the ring but leaves commandArgs and commandPending, so a queued
        // command survives a reset.
        final int cleared = 0;
        KeyInput.heldKeys = cleared;
        KeyInput.justPressed = cleared;
        KeyInput.tapKeys = cleared;
        KeyInput.pendingKey = cleared;
        KeyInput.frameCount = cleared;
        KeyInput.rawKeys = cleared;
        for (int i = 0; i < 6; ++i)
            KeyInput.keyBuffer[i] = 0;
        final int clearedIndex = 0;
        KeyInput.bufferIndex = clearedIndex;
        KeyInput.bufferCount = clearedIndex;
    }
    
    private static int nextKeyState()
    {
        // With bufferIndex 0 the live rawKeys are returned. Otherwise the slot at bufferIndex is
        // returned and the index advances modulo 6, so after slot 5 the next call goes back to
        // rawKeys.
        if (0 == KeyInput.bufferIndex)
        {
            return KeyInput.rawKeys;
        }
        final int idx = KeyInput.bufferIndex;
        KeyInput.bufferIndex = (KeyInput.bufferIndex + 1) % 6;
        return KeyInput.keyBuffer[idx];
    }
    
    // a pending command replays key presses, four values per press
    public static void update()
    {
        if (KeyInput.commandPending)
        {
            // Fewer than four values left ends the command; if World.state is 8 at that moment,
            // setGameState is called with 8 again.
            if (KeyInput.commandArgs.size() < 4)
            {
                KeyInput.commandPending = false;
                
                if (World.state == 8)
                {
                    World.setGameState(World.state);
                }
                return;
            }
            
            // A value that is not an integer throws NumberFormatException out of update().
            Integer.parseInt((String)KeyInput.commandArgs.elementAt(2));
            Integer.parseInt((String)KeyInput.commandArgs.elementAt(1));
            Integer.parseInt((String)KeyInput.commandArgs.elementAt(3));
            
            final int command;
            
            int mask;
            
            // Command n from 0 to 9 gives the mask keyCodeToMask gives KEY_NUMn (key code 48 + n),
            // and 10 and 11 match KEY_STAR and KEY_POUND. Any other command gives -1, which only a
            // state with every bit set can match.
            switch (command = Integer.parseInt((String)KeyInput.commandArgs.elementAt(0)))
            {
                case 2:
                    mask = 1;
                    break;
                case 8:
                    mask = 2;
                    break;
                case 5:
                    mask = 262144;
                    break;
                case 0:
                    mask = 16;
                    break;
                case 1:
                    mask = 32;
                    break;
                case 3:
                    mask = 128;
                    break;
                case 7:
                    mask = 2048;
                    break;
                case 9:
                    mask = 8192;
                    break;
                case 6:
                    mask = 8;
                    break;
                case 4:
                    mask = 4;
                    break;
                case 10:
                    mask = 16384;
                    break;
                case 11:
                    mask = 32768;
                    break;
                default:
                    mask = -1;
            }
            
            final int keyMask = mask;
            // The next key state must equal the expected mask exactly; on any difference reset()
            // clears the key state but keeps the command, so the same step is retried on the next
            // update.
            if (keyMask != nextKeyState())
            {
                reset();
                return;
            }
            
            // Removing from index 3 down to 0 keeps the lower indices valid during deletion.
            KeyInput.commandArgs.removeElementAt(3);
            KeyInput.commandArgs.removeElementAt(2);
            KeyInput.commandArgs.removeElementAt(1);
            KeyInput.commandArgs.removeElementAt(0);
            
            final int keyState = keyMask;
            // With 1 held and 3 expected, justPressed becomes 2.
            KeyInput.justPressed = (keyState & ~KeyInput.heldKeys);
            KeyInput.heldKeys = keyState;
        }
        else
        {
            final int keyState = nextKeyState();
            KeyInput.justPressed = (keyState & ~KeyInput.heldKeys);
            KeyInput.heldKeys = keyState;
        }
        // A first press zeroes frameCount. Because the key must be released between presses, the
        // earliest repeat comes on the second update after it, when the count is 2, and a repeat
        // at count 4 or more starts over.
        ++KeyInput.frameCount;
        if (KeyInput.justPressed != 0)
        {
            // the same key pressed again within four frames counts as a tap
            if ((KeyInput.pendingKey != 0) & (4 > KeyInput.frameCount) & (KeyInput.pendingKey == KeyInput.justPressed))
            {
                KeyInput.tapKeys = KeyInput.justPressed;
                KeyInput.pendingKey = 0;
            }
            else
            {
                KeyInput.frameCount=(KeyInput.tapKeys=0);
                KeyInput.pendingKey = KeyInput.justPressed;
            }
            
        }
        else if (KeyInput.tapKeys != 0)
        {
            KeyInput.tapKeys = 0;
        }
    }
    
    public static boolean isHeld(final int mask)
    {
        return (KeyInput.heldKeys & mask) != 0x0;
    }
    
    public static boolean hasJustPressed()
    {
        return KeyInput.justPressed != 0;
    }
    
    public static boolean wasJustPressed(int mask)
    {
        // Passing 0 asks whether nothing at all was newly pressed; any other mask is true when any
        // of its bits was newly pressed.
        if (0 == mask && 0 == KeyInput.justPressed)
        {
            return true;
        }
        mask &= KeyInput.justPressed;
        return mask != 0;
    }
    
    /**
     * Numeric keys 48 to 57, 42 and 35 each get one bit. Codes 1 to 5 share the masks of keys 2,
     * 8, 4, 6 and 5, codes 6, 7 and -1 get their own bits, and any other code maps to 0.
     */
    public static int keyCodeToMask(final int keyCode)
    {
        int mask = 0;
        
        switch (keyCode)
        {
            case 1:
            case 50:
                mask = 1;
                break;
            case 2:
            case 56:
                mask = 2;
                break;
            case 3:
            case 52:
                mask = 4;
                break;
            case 4:
            case 54:
                mask = 8;
                break;
            case 5:
            case 53:
                mask = 262144;
                break;
            case 6:
                mask = 65536;
                break;
            case 7:
                mask = 131072;
                break;
                
            case 48:
                mask = 16;
                break;
            case 49:
                mask = 32;
                break;
            case 51:
                mask = 128;
                break;
            case 55:
                mask = 2048;
                break;
            case 57:
                mask = 8192;
                break;
            case 42:
                mask = 16384;
                break;
            case 35:
                mask = 32768;
                break;
            case -1:
                mask = 524288;
                break;
                
            default:
                break;
        }
        
        return mask;
    }
    
    /**
     * Replaces any queued values, stores each one as a decimal string for update() to parse back,
     * and marks a command as pending; values left over after the last full group of four are
     * dropped when the command ends.
     */
    public static void setCommand(final int[] args)
    {
        KeyInput.commandPending = true;
        KeyInput.commandArgs.removeAllElements();
        
        for (int i = 0; i < args.length; ++i)
        {
            KeyInput.commandArgs.addElement(String.valueOf(args[i]));
        }
    }
}
