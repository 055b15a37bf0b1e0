/*
 * A full-screen Nokia canvas that sends painting either to the splash screen or to the running
 * game loop, and turns key events into two shared static boolean arrays. Each key press and
 * release is matched against seven key lists in FlippysFlyingFrenzy, each list driving one slot of
 * keysHeld. keysPressed receives a copy of keysHeld on each press and is cleared only through
 * clearKeysPressed. A paint draws something only after requestRepaint has set repaintPending. When
 * the canvas is hidden and a game loop exists, GameScreen.startPractice is called.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class InputCanvas extends FullCanvas
{
    public InputCanvas()
    {
    }

    public final void hideNotify()
    {
        if(FlippysFlyingFrenzy.gameLoop != null)
            GameScreen.startPractice();
    }

    public final void updateScreenSize()
    {
        try
        {
            FlippysFlyingFrenzy.screenWidth = getWidth();
            FlippysFlyingFrenzy.screenHeight = getHeight();
        }
        catch(Exception e) { 
            	// If the size query fails, the screen size fields keep their earlier values.
            	return; 
        }
    }

    public final void paint(Graphics g)
    {
        // System-triggered repaints draw nothing unless requestRepaint has armed the flag.
        if(!repaintPending)
            return;
        try
        {
            // The splash screen takes precedence over the game loop. If neither one draws, or
            // drawing throws, the flag stays set and the next paint tries again.
            if(FlippysFlyingFrenzy.splashScreen != null)
            {
                FlippysFlyingFrenzy.splashScreen.paint(g);
                repaintPending = false;
                return;
            }
            if(FlippysFlyingFrenzy.gameLoop != null && FlippysFlyingFrenzy.gameLoop.running)
            {
                FlippysFlyingFrenzy.gameLoop.paint(g);
                repaintPending = false;
                return;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void requestRepaint()
    {
        repaintPending = true;
        repaint();
    }

    public final void keyPressed(int key)
    {
        // A key code that appears in several lists sets several slots. Slots 7 to 9 are never set
        // by any key.
        if(FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.fireKeys))
            keysHeld[0] = true;
        if(FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.softKeyOne))
            keysHeld[1] = true;
        if(FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.softKeyTwo))
            keysHeld[2] = true;
        if(FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.leftKeys))
            keysHeld[3] = true;
        if(FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.rightKeys))
            keysHeld[4] = true;
        if(FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.upKeys))
            keysHeld[5] = true;
        if(FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.downKeys))
            keysHeld[6] = true;
        // The whole held state is copied, so every slot still held from an earlier press also
        // reads as pressed, not just the key that triggered this event.
        for(int i = 0; i < keysHeld.length; i++)
            keysPressed[i] = keysHeld[i];
        if(FlippysFlyingFrenzy.splashScreen != null)
            FlippysFlyingFrenzy.splashScreen.keyPressed(key);
    }

    public final void keyReleased(int key)
    {
        // A release changes only keysHeld. keysPressed keeps its true slots until clearKeysPressed
        // runs.
        if(FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.fireKeys))
            keysHeld[0] = false;
        if(FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.softKeyOne))
            keysHeld[1] = false;
        if(FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.softKeyTwo))
            keysHeld[2] = false;
        if(FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.leftKeys))
            keysHeld[3] = false;
        if(FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.rightKeys))
            keysHeld[4] = false;
        if(FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.upKeys))
            keysHeld[5] = false;
        if(FlippysFlyingFrenzy.contains(key, FlippysFlyingFrenzy.downKeys))
            keysHeld[6] = false;
    }

    public static void clearKeysPressed()
    {
        for(int i = 0; i < keysPressed.length; i++)
            keysPressed[i] = false;

    }

    /**
     * Indexes: 0 fire, 1 first soft key, 2 second soft key, 3 left, 4 right, 5 up, 6 down. The
     * array is static, so it is shared by every instance.
     */
    public static boolean keysHeld[] = {
        false, false, false, false, false, false, 
        false, false, false, false
    };
    public static boolean keysPressed[] = {
        false, false, false, false, false, false, 
        false, false, false, false
    };
    public boolean repaintPending;

}
