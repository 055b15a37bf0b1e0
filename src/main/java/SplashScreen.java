/*
 * Runs the startup screens: a sound on/off prompt, then three splash images in turn while the
 * static shownOnce is 0, then a menu screen with a logo and a progress bar. playSplash blocks its
 * caller, sleeping 40 to 50 ms between repaint requests while it polls flags. keyPressed ends the
 * prompt, and paint ends each splash wait by counting frames. The two volatile flags carry these
 * hand-offs between the polling loop and the paint and key callbacks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{
    private int flipIndex = -1;
    /**
     * Static, so once the first splash sequence sets it to 1, later instances skip the splash.
     */
    private static int shownOnce = 0;          
    public static Image logoImage;
    public static Image splashLogo;
	private Image splashOne;
	private Image splashTwo;
	private Image splashThree;
	private Image currentSplash;    
    /**
     * Cleared by keyPressed; volatile so the polling loop in playSplash sees the change.
     */
    private volatile boolean waitingForInput;
    private boolean playingSplash;
	public boolean menuVisible;
    /**
     * Set by playSplash before each wait and cleared by paint after 14 counted frames; volatile
     * for the same reason.
     */
    private volatile boolean waiting;
	private int frameTimer;        
	public int selectedOption;
	private int optionCount;

    static
    {
        int[] dirs = { -3, -1, 0, 1, 3, 1, 0, -1 };
    }

    public SplashScreen()
    {                              
	    selectedOption = 0;
		optionCount = 0;
		waitingForInput = true;
		playingSplash = false;
		menuVisible = false;
		waiting = false;
		frameTimer = 0;

        int[] xoff = { 2, 2, 3, 3, 1, 1, 0, 0 };
        int[] yoff = { 3, 3, 1, 1, 1, 1, 0, 0 };
        int[] tiles =  new int[] { -2, -2, -5, -5, 2, 2 };       
                
        // Load failures are swallowed, leaving the affected images null.
        try
        {            
			logoImage = Image.createImage( "/res/htflogo.png" );
			splashLogo = Image.createImage( "/res/logo.png" );
            splashOne = Image.createImage( "/res/splash1.png" );
            splashTwo = Image.createImage( "/res/splash2.png" );
            splashThree = Image.createImage( "/res/splash3.png" );                                     
			currentSplash = splashOne;
        }
        catch ( Exception ex ) {}                                                
                                       
		// The progress bar's total comes from the length of the first group of resource names.
		optionCount = ResourceLoader.resourceNames[0].length;
    }


    public final void playSplash()
    {        
        // Blocks until a key ends the sound prompt, requesting a repaint every 50 ms so the prompt
        // keeps being drawn.
        while ( waitingForInput )
        {
            try
            {
                Thread.sleep( 50 );
                FlippysFlyingFrenzy.menuScreen.requestRepaint();
            }
            catch ( Exception ex ) {}
        }

        if ( !playingSplash && shownOnce == 0 )
        {
            playingSplash = true;
        }

        // Holds each of the three images for two waits with a 50 ms pause between them; paint ends
        // each wait, so its length depends on how often paint runs, not on the sleeps.
        if ( playingSplash )
        {   
            FlippysFlyingFrenzy.menuScreen.requestRepaint();

            try
            {
                waiting = true;

                while ( waiting )
                {
                    Thread.sleep( 40 );
                    FlippysFlyingFrenzy.menuScreen.requestRepaint();
                }

                Thread.sleep( 50 );
                waiting = true;

                while ( waiting )
                {
                    Thread.sleep( 40 );
                    FlippysFlyingFrenzy.menuScreen.requestRepaint();
                }
            }
            catch ( Exception ex ) {}

            currentSplash = splashTwo;
            FlippysFlyingFrenzy.menuScreen.requestRepaint();

            try
            {
                waiting = true;

                while ( waiting )
                {
                    Thread.sleep( 40 );
                    FlippysFlyingFrenzy.menuScreen.requestRepaint();
                }

                Thread.sleep( 50 );
                waiting = true;

                while ( waiting )
                {
                    Thread.sleep( 40 );
                    FlippysFlyingFrenzy.menuScreen.requestRepaint();
                }
            }
            catch ( Exception ex ) {}

            currentSplash = splashThree;
            FlippysFlyingFrenzy.menuScreen.requestRepaint();

            try
            {
                waiting = true;

                while ( waiting )
                {
                    Thread.sleep( 40 );
                    FlippysFlyingFrenzy.menuScreen.requestRepaint();
                }

                Thread.sleep( 50 );
                // Marked as shown before the last wait finishes.
                shownOnce = 1;
                waiting = true;

                while ( waiting )
                {
                    Thread.sleep( 40 );
                    FlippysFlyingFrenzy.menuScreen.requestRepaint();
                }
            }
            catch ( Exception ex ) {}

            // The splash images are dropped and a collection is requested, since playSplash never
            // shows them again.
            playingSplash = false;
            splashOne = null;
            splashTwo = null;
            splashThree = null;
            System.gc();
        }
    }


    public final void paint( Graphics g )
    {                                   
        try
        {
            if ( waitingForInput )
            {
                g.setColor( 0xFFFFFF );
                g.fillRect( 0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight );
                g.setFont( FlippysFlyingFrenzy.boldFont );
                g.setColor( 0xDCDCDC );
                // A light grey copy is drawn one pixel down and right, behind the dark text.
                g.drawString( Strings.get( "Sound" ) + "?", 1 + FlippysFlyingFrenzy.screenWidth / 2 - FlippysFlyingFrenzy.boldFont.stringWidth( Strings.get( "Sound" ) + "?" ) / 2, 1 + FlippysFlyingFrenzy.screenHeight / 2 - FlippysFlyingFrenzy.boldFont.getHeight() / 2, 0 );
                g.setColor( 0x213A39 );
                g.drawString( Strings.get( "Sound" ) + "?", FlippysFlyingFrenzy.screenWidth / 2 - FlippysFlyingFrenzy.boldFont.stringWidth( Strings.get( "Sound" ) + "?" ) / 2, FlippysFlyingFrenzy.screenHeight / 2 - FlippysFlyingFrenzy.boldFont.getHeight() / 2, 0 );                                                                                                                           
                GameScreen.drawFooterText( g, Strings.get( "On" ), GameScreen.alignLeft );
                GameScreen.drawFooterText( g, Strings.get( "Off" ), GameScreen.alignRight );
            }

            if ( playingSplash )
            {
                int flagsIndex = 0;
                g.setColor( 0xFFFFFF );
                g.fillRect( 0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight );                
                g.drawImage( currentSplash, ( FlippysFlyingFrenzy.screenWidth - currentSplash.getWidth() ) / 2, ( FlippysFlyingFrenzy.screenHeight - currentSplash.getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );
				

				// frameTimer counts paints during a wait: the 14th pushes it past 13, which resets
				// it and ends the wait.
				if ( waiting )
				{
					++frameTimer;

					if ( frameTimer > 13 )
					{
						frameTimer = 0;
						waiting = false;
						flipIndex *= -1;
					}
				}           
            }
			else if ( menuVisible )
			{
				g.setColor( 0xFFFFFF );
				g.fillRect( 0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight ); 
				g.drawImage( logoImage, FlippysFlyingFrenzy.screenWidth / 2 - logoImage.getWidth() / 2 , 30, 0 );                
				// The bar is screenWidth - 70 wide, centred, 30 pixels above the bottom and 8
				// high, filled to selectedOption out of optionCount.
				GameScreen.drawProgressBar( g, FlippysFlyingFrenzy.screenWidth / 2 - ( FlippysFlyingFrenzy.screenWidth - 70 ) / 2, FlippysFlyingFrenzy.screenHeight - 30, FlippysFlyingFrenzy.screenWidth - 70, 8, selectedOption, optionCount, 0xDDDDDD, 0x213A39 );
			}
        }
        catch ( Exception ex ) 
        {
            ex.printStackTrace();
        }        
    }


    public final void keyPressed( int keyCode )
    {
        // Any key ends the prompt, because the flag is cleared after the checks whatever the key;
        // only the first soft key also loads and starts the title music.
        if ( waitingForInput )
        {         
            if ( FlippysFlyingFrenzy.contains( keyCode , FlippysFlyingFrenzy.softKeyOne ) )
            {
				ResourceLoader.loadTitleMusic();
				ResourceLoader.playMusic();
                waitingForInput = false;
            } 
            
            if ( FlippysFlyingFrenzy.contains( keyCode , FlippysFlyingFrenzy.softKeyTwo ) )
            {
                waitingForInput = false;
            }
            
            waitingForInput = false;
        }
    }


    public final void releaseImages()
    {     
		// logoImage is static, so this clears it for every instance.
		currentSplash = null;
		logoImage = null;
        System.gc();
    }
}
