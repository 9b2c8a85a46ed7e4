/*
 * Provides the full-screen canvas that draws each frame and passes key and visibility events to
 * GameMidlet. paint has the game draw the frame, then adds the soft-key bar unless the intro is
 * showing, and the quit dialog while quitDialog is set. Key presses go first to the quit dialog;
 * otherwise keys -6 and -7 run the command held in the left or right slot, and other keys reach
 * the game's handlers. setSoftKey and removeSoftKey fill those two slots. setFullScreen sets the
 * ignoreShow and paused flags, which decide whether showNotify and hideNotify resume or pause the
 * game.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas implements GameCanvas{

	public GameMidlet game;
	/**
	 * When true, showNotify clears it and skips resumeGame once.
	 */
	private boolean ignoreShow;
	/**
	 * Set by setFullScreen(false); while true, hideNotify does not call pauseApp.
	 */
	private boolean paused;
	private  Command leftCommand;
	private  Command rightCommand;
	private Image leftIcon;
	private Image rightIcon;
	private Font font;
	public static Image logo;
	/**
	 * Raised by ScriptEngine's quit action. While true, paint draws the dialog over everything and
	 * keyPressed handles only the dialog's keys.
	 */
	public static boolean quitDialog;
	public static Image logoAlt;

	

	
	public MenuCanvas()
	{	
		game = null;
		ignoreShow = false;
		paused = false;
		leftCommand= null;
		rightCommand= null;
		leftIcon= null;
		rightIcon= null;	
		try {
	        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	        // One try covers all three loads, so a failure is printed and leaves the later ones
	        // unset; e.g. a missing logo.png also leaves logoAlt null.
	        logo = Image.createImage("/logo.png");
	        logoAlt = Image.createImage("/logo3.png");
			}  
		catch (Exception ex) {
	    ex.printStackTrace();
	    	}
	 }
	  public void attach(GameMidlet game)
	{
		this.game = game;
	}
	
	/**
	 * The frame is drawn first and the dialog last, so the dialog covers the soft-key bar. Any
	 * Throwable is swallowed, so a drawing error leaves a partly drawn frame.
	 */
	public void paint(Graphics g)
	{

		try {
			game.paintFrame(g);
			if(!GameMidlet.introShown){
				drawSoftKeys(g);
			}
            if (quitDialog) {
                drawQuitDialog(g);
            }
            
        } catch (Throwable e) {}
	}
	
    /**
     * Resets the clip that drawSoftKeys narrows, blanks the screen in black and centres the exit
     * question. Yes is at bottom left and no at bottom right, matching keyPressed, where -6
     * confirms and -7 dismisses.
     */
    public static void drawQuitDialog(Graphics g) {
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("确定退出？", GameMidlet.screenWidth / 2, GameMidlet.screenHeight / 2,
                Graphics.BASELINE | Graphics.HCENTER);
        g.drawString("是", 0, GameMidlet.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("否", GameMidlet.screenWidth, GameMidlet.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

	public static void drawSplash(Graphics g) {
	    int uptime = (int) System.currentTimeMillis();
	    g.setColor(0xFFFFFF);
	    g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
	    
	    // The first image shows while under 2000 ms have passed since GameMidlet.startTime; e.g.
	    // 1999 ms still shows logo, and 2000 switches to logoAlt.
	    if ((uptime - GameMidlet.startTime) < 2000) {
	        g.drawImage(logo, GameMidlet.screenWidth >> 1, GameMidlet.screenHeight >> 1,
	                Graphics.VCENTER | Graphics.HCENTER);
	    } else {
	        g.drawImage(logoAlt, GameMidlet.screenWidth >> 1, GameMidlet.screenHeight >> 1,
	                Graphics.VCENTER | Graphics.HCENTER);
	    }
	}

	
	public void keyPressed(int keyCode)
	{
		
		// Keys -11 and -12 are dropped instead of being passed to onKeyPressed.
		final int ACTION_KEY_9 = -11;
        final int ACTION_KEY_10 = -12;
        try {
            // While the dialog is up, it consumes every key. -6 or 8 confirm by asking
            // ScriptEngine for screen kind 4 on its next processAction, and -7 dismisses.
            if (quitDialog) {
                if (keyCode == -6 || keyCode == 8) {
                    ScriptEngine.screenKind = 4;
                    ScriptEngine.screenKindPending = true;
                } else if (keyCode == -7) {
                    quitDialog = false;
                }
                return;
            }

            // While the intro is shown, no key press reaches the game or the soft-key commands.
            if (!GameMidlet.introShown) {
                if (keyCode == -6) {
                    if (this.leftCommand != null)
                        game.handleCommand(this.leftCommand);
                } else if (keyCode == -7) {
                    if (this.rightCommand != null)
                        game.handleCommand(this.rightCommand);
                } else if (keyCode != ACTION_KEY_9   && keyCode != ACTION_KEY_10) {
                    game.onKeyPressed(keyCode);
                }
            }
        } catch (Throwable t) {}
	}
	
	public void keyRepeated(int keyCode)
	{

		try
		{
			// Repeats go to onKeyRepeated and releases go to onKeyReleased. Soft keys act on press
			// only.
			if (keyCode != -6 && keyCode != -7)
				game.onKeyRepeated(keyCode);
		}catch (Throwable e){}
	}
	
	public void keyReleased(int keyCode) {
        try {
        	if (keyCode != -6 && keyCode != -7)
				game.onKeyReleased(keyCode);
        } catch (Throwable e) {}
	}
	
	public void hideNotify() {
        try {
            // Skipped after setFullScreen(false) has set paused.
            if (!paused) game.pauseApp();
        } catch (Throwable e) {}
	}
	
	public void showNotify()  {
		try {
            if (ignoreShow) ignoreShow = false; else game.resumeGame();
        } catch (Throwable t) {} 
	}
	
	/**
	 * With true, clears paused and makes this canvas current, with ignoreShow raised around the
	 * call. With false, only marks paused; ScriptEngine calls it this way before platformRequest.
	 */
	public void setFullScreen(boolean full) {
		if (full) {
        
            paused = false;
            ignoreShow = true;
            Display.getDisplay(this.game).setCurrent(this);
            ignoreShow = false;
        } else {
            paused = true;
        }
	}
	 /**
	  * Command types SCREEN, ITEM, HELP and OK take the left slot, and BACK, CANCEL, STOP and EXIT
	  * the right. A later command replaces the slot's previous one, and other types are ignored.
	  */
	 public void setSoftKey(Command command, Image icon) {
	       switch (command.getCommandType()) {
	    	 case Command.SCREEN:case Command.ITEM:case Command.HELP:case Command.OK:
	        			this.leftCommand = command;
	        			this.leftIcon = icon;      
	        			break;
	           case Command.BACK:case Command.CANCEL:case Command.STOP:case Command.EXIT: 
	        	   		this.rightCommand = command;
	           			rightIcon = icon;
	           			break;
	      }
	    
 }
    /**
     * Clears the whole slot chosen by the command's type, even when the slot holds a different
     * command of that side.
     */
    public void removeSoftKey(Command command) {
        switch(command.getCommandType()) {
        	case Command.SCREEN:case Command.ITEM:case Command.HELP:case Command.OK: 
        			leftCommand = null;
        			leftIcon = null;
        			break;
        		case Command.BACK:case Command.CANCEL:case Command.STOP:case Command.EXIT:
        			rightCommand = null;
        			rightIcon = null;
        			break;
        	
        	}
    }
    
   private void drawSoftKeys(Graphics g) {
	    int padding = 2;
	    // The bar is the font height plus 2 plus twice the padding; e.g. a 12-pixel font gives 12
	    // + 2 + 4 = 18 rows at the bottom. The clip stays narrowed to the bar afterwards, and
	    // drawQuitDialog resets it.
	    int barHeight = font.getHeight() + 2 + 2 * padding;
	    int y = GameMidlet.screenHeight - padding;
		
		int barTopY = GameMidlet.screenHeight - barHeight;
	    g.setClip(0, barTopY, GameMidlet.screenWidth, barHeight);
	    
	    g.setFont(this.font);
	    
	    if (leftCommand != null) {
	        if (leftIcon != null) {
	            g.drawImage(leftIcon, padding, y, Graphics.BOTTOM | Graphics.LEFT);
	        } else {
	            // A label without an icon is drawn four times in black, one pixel left, up, right
	            // and down, then once in white on top, giving an outlined label.
	            int textX = padding + 1;
	            int textY = y - 1;
	            g.setColor(0x000000);
	            g.drawString(leftCommand.getLabel(), textX - 1, textY, Graphics.BOTTOM | Graphics.LEFT);
	            g.drawString(leftCommand.getLabel(), textX, textY - 1, Graphics.BOTTOM | Graphics.LEFT);
	            g.drawString(leftCommand.getLabel(), textX + 1, textY, Graphics.BOTTOM | Graphics.LEFT);
	            g.drawString(leftCommand.getLabel(), textX, textY + 1, Graphics.BOTTOM | Graphics.LEFT);
	            g.setColor(0xFFFFFF);
	            g.drawString(leftCommand.getLabel(), textX, textY, Graphics.BOTTOM | Graphics.LEFT);
	        }
	    }
	    if (rightCommand != null) {
	        if (rightIcon != null) {
	            g.drawImage(rightIcon, GameMidlet.screenWidth - padding, y, Graphics.BOTTOM | Graphics.RIGHT);
	        } else {
	            int textX = GameMidlet.screenWidth - padding - 1;
	            int textY = y - 1;
	            g.setColor(0x000000);
	            g.drawString(rightCommand.getLabel(), textX - 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
	            g.drawString(rightCommand.getLabel(), textX, textY - 1, Graphics.BOTTOM | Graphics.RIGHT);
	            g.drawString(rightCommand.getLabel(), textX + 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
	            g.drawString(rightCommand.getLabel(), textX, textY + 1, Graphics.BOTTOM | Graphics.RIGHT);
	            g.setColor(0xFFFFFF);
	            g.drawString(rightCommand.getLabel(), textX, textY, Graphics.BOTTOM | Graphics.RIGHT);
	        }
	    }
	}
 
	/**
	 * Stores the new size in the shared fields that paint, the dialog, the splash and the bar
	 * read.
	 */
	public void sizeChanged(int w, int h)
	{
			GameMidlet.screenWidth = w;
			GameMidlet.screenHeight = h;
	}
	

	
	
}
