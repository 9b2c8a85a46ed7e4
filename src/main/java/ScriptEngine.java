/*
 * Interprets a compact byte script describing scenes as lists, message screens and tooltips, and
 * drives MessageBox and the host's soft keys from it. The constructor copies the script into
 * memory, reads the scene count and a nine-int header, and loads scene 5. loadScene seeks to a
 * scene's record, reads its mode and two target scenes and chooses a screen kind; readScene then
 * builds rows, texts, links and commands. update consumes queued moves, left and right, fire and
 * back, and uses applyActions to jump to a scene, raise the quit dialog, cycle an option or assign
 * variables. Almost all state is static, shared with GameState and MenuCanvas.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the scene script held in the resource "m". loadScene positions a reader on a scene's
 * record, and readScene finishes parsing it on the next update call. Key and command
 * handlers only set flags that update consumes, except EXIT, which runs the quit action at once.
 */
public   class ScriptEngine implements GameScreen{
	/**
	 * Appended to the more-games URL as clk; set to 0 when scene 5 jumps to scene 11.
	 */
	private int clickSource;

	/**
	 * Nine ints read after the scene table, returned by getHeader; stays null if the constructor
	 * fails.
	 */
	private static int[] header;

    /**
     * Rows of the current list in the layout readScene's comment gives; rowCount counts only the
     * visible ones.
     */
    private static int[][] rows;
    /**
     * Option labels for every sub-option in the scene, each row's options starting at its first
     * text index.
     */
    private static String[] texts;
    /**
     * Link bytes for the scene; for action bit 5 they form variable index and value pairs.
     */
    private static int[] links;
    private static int rowCount;
	private static byte[] scriptData;
    /**
     * Scene numbers read from the scene record. secondTarget serves back, fire in a tooltip and
     * moving down past a tooltip's end.
     */
    private static int firstTarget;
    private static int secondTarget;
    /**
     * Scene type: 0 builds a list, 2 a tooltip and 7 redirects through a variable; 4 to 6 pick
     * other screen kinds, and other values build a message, with body text in mode 1.
     */
    private static int mode;
    private static DataInputStream reader;
    /**
     * Set by loadScene for screen kind 0, so the next update calls readScene.
     */
    private static boolean pendingLoad;
    private static boolean fireRequested;
    public static boolean backRequested;
    /**
     * moveDelta, selectionOffset and fireRequested hold input queued by keys and commands until
     * update consumes and clears them.
     */
    private static int moveDelta;
    private static int selectionOffset;
    private static GameCanvas host;
    private static Command[] commands;


    /**
     * Raised when a scene or MenuCanvas needs a different screen kind; processAction applies it.
     */
    public static  boolean screenKindPending;
    public static  int screenKind;
    private static String[] stringCache;
    private StringBuffer textBuffer = new StringBuffer();
    private int pendingSelection;
    private boolean enabled;
    static
    {
        ScriptEngine.stringCache = new String[10];
    }
    
    public ScriptEngine(final GameCanvas host) {
        
        this.pendingSelection = -1;
        this.enabled = true;
        try {
            ScriptEngine.host = host;          
            ScriptEngine.reader = new DataInputStream(getClass()
            .getResourceAsStream("m"));
          // Reads on until 461 bytes are in or the stream ends, as one read may deliver fewer;
          // a shorter script leaves the rest zero. Any exception in this constructor is
          // swallowed and leaves header null.
          ScriptEngine.scriptData = new byte[461];
            int filled = 0;
            int count;
            while (filled < scriptData.length && (count = ScriptEngine.reader.read(scriptData, filled, scriptData.length - filled)) > 0) {
                filled += count;
            }
            ScriptEngine.reader.close();
            ScriptEngine.reader = new DataInputStream(new ByteArrayInputStream( scriptData));
            ScriptEngine.header = new int[9];
            // The first byte is the scene count; the two-byte table entry per scene is skipped,
            // and the nine header ints follow.
            final int sceneCount = readValue(2);
            readValue(-sceneCount * 2);
            for (int i = 0; i < 9; ++i) {
                header[i] = readValue(4);
            }
            ScriptEngine.reader.close();
            ScriptEngine.reader = null;
            GameState.sceneStates = new int[sceneCount];
            loadScene(5);
        }
        catch (Exception ex) {}
       
    }
    
    public  int[] getHeader() {
        return ScriptEngine.header;
    }
    
    public void enterScreen(final int mode, final int rowCount, final Command[] commands) {
        ScriptEngine.mode = mode;
        ScriptEngine.rowCount = rowCount;
        GameState.cursor = 0;
        ScriptEngine.commands = commands;
        if (commands != null) {
            this.bindCommands();
        }
    }
    
    /**
     * Scene 6 is not read from the script: it runs applyActions(2), which raises the quit dialog,
     * and returns before any soft key is removed.
     */
    public  void loadScene(final int n) {
        if (n == 6) {
            applyActions(2);
            return;
        }
        ScriptEngine.reader = new DataInputStream(new ByteArrayInputStream( scriptData));
        // Lands on scene n's two-byte table entry, whose value is the distance from the end of
        // that entry to the record. For n = 5 it skips 9 bytes, reads the short at bytes 9 and 10,
        // then skips that many bytes from byte 11.
        readValue(-(2 * n - 1));
        readValue(-readValue(3));
        ScriptEngine.mode = readValue(2);
        // Mode 7 skips one byte, then skips as many one-byte entries as the variable named by the
        // next byte holds, and loads the scene in the entry it lands on; e.g. a variable holding 2
        // picks the third entry.
        if (ScriptEngine.mode == 7) {
            readValue(2);
            readValue(-GameState.getVariable(readValue(2)));
            loadScene(readValue(2));
        }
        else {
            ScriptEngine.firstTarget = readValue(2);
            ScriptEngine.secondTarget = readValue(2);
            // Modes 4, 5 and 6 select screen kinds 1 to 3 and queue no readScene; every other mode
            // uses kind 0 and sets pendingLoad.
            switch (ScriptEngine.mode) {
                default: {
                    ScriptEngine.screenKind = 0;
                    ScriptEngine.pendingLoad = true;
                    break;
                }
                case 4: {
                    ScriptEngine.screenKind = 1;
                    break;
                }
                case 5: {
                    ScriptEngine.screenKind = 2;
                    break;
                }
                case 6: {
                    ScriptEngine.screenKind = 3;
                    break;
                }
            }
            // Only a change is queued, so moving between two kind-0 scenes keeps the current
            // screen and MessageBox is not hidden.
            if (GameState.getScreenKind() != screenKind) {
                screenKindPending = true;
            }
            GameState.setCurrentScene(n);
        }
        // The old scene's soft keys are removed here, and commands stays null until readScene or
        // enterScreen binds new ones.
        if (commands != null) {
            for (int i = 0; i < commands.length; ++i) {
                if (commands[i] != null) {
                    host.removeSoftKey(commands[i]);
                }
            }
        }
        commands = null;
    }
    

	/**
	 * Parses the rest of the scene body from where loadScene left the reader. Each entry of rows
	 * holds: 0 variable or flag index, 1 target scene, 2 action bits, 3 sub-option count, 4 first
	 * text index, 5 link count, 6 first link index, 7 state.
	 */
	private  void readScene() {

		// After the two targets come an alignment byte and a caption string index. In mode 2 the
		// caption becomes the text of a tooltip inset 20 pixels from each edge, and nothing more
		// is read.
		final int alignMode = readValue(2);
        final int captionIndex = readValue(3);
        rows = new int[1][8];
        if (ScriptEngine.mode == 2) {
            MessageBox.showTooltip(20, 20, GameMidlet.screenWidth - 40, GameMidlet.screenHeight - 40, 255, alignMode, new int[] { -1, -1, -1});
            MessageBox.showText(ResourceManager.getString(captionIndex));
            
        }
		 else {
            final Image logo = ResourceManager.getImage(readValue(4));
            String caption = ResourceManager.getString(captionIndex);
            // A nonzero byte hides the caption.
            if (readValue(1) != 0) {
                caption = null;
            }
            final int buttonCount = readValue(2);
            commands = new Command[buttonCount];
            for (int i = 0; i < buttonCount; ++i) {
                // Each button is a label string index and a command type byte, created with
                // priority 1.
                commands[i] = new Command(ResourceManager.getString(readValue(3)), readValue(2), 1);
            }


            if (ScriptEngine.mode == 0) {
                rowCount = 0;
                // Scene 23 reads no rows and shows no list, leaving rowCount at 0.
                if (GameState.getCurrentScene() != 23) {
                    final int rowTotal = readValue(2);
                    MessageBox.showList(rowTotal, logo, caption, alignMode, 0, 0, -1, -1, null);
                    rows = new int[rowTotal][8];
                    // The text and link counts for the whole scene come first, so both arrays are
                    // sized once and filled through the shared textIndex and linkIndex counters.
                    texts = new String[readValue(2)];
                    links = new int[readValue(2)];
                    int textIndex = 0;
                    int linkIndex = 0;
                    for (int row = 0; row < rowTotal; ++row) {
                        final int flagIndex = readValue(2);
                        int flagValue = readValue(2);
                        // A row's state is 0 unless its second byte is nonzero, in which case flag
                        // flagIndex supplies it. State 1 hides the row; its slot 7 is written at
                        // rowCount, but the next row overwrites it because rowCount does not
                        // advance.
                        if (flagValue != 0) {
                            flagValue = GameState.getFlag(flagIndex);
                        }
                        rows[ScriptEngine.rowCount][7] = flagValue;
                        if (flagValue != 1) {
                            rows[ScriptEngine.rowCount][0] = flagIndex;
                            final String itemName = ResourceManager.getString(readValue(3));
                            final Image itemIcon = ResourceManager.getImage(readValue(4));
                            rows[ScriptEngine.rowCount][1] = readValue(2);
                            rows[ScriptEngine.rowCount][2] = readValue(2);
                            final int subCount = readValue(2);
                            rows[ScriptEngine.rowCount][3] = subCount;
                            rows[ScriptEngine.rowCount][4] = textIndex;
                            String label = itemName;
                            // With options, slot 0 becomes the index of the variable that holds
                            // the selected option, and the row's label is that option's text; e.g.
                            // textIndex 3 and a variable value of 1 show texts[4]. Each option
                            // text reads as the item name followed by the option in brackets.
                            if (subCount > 0) {
                                rows[ScriptEngine.rowCount][0] = readValue(2);
                                final int subStart = textIndex + GameState.getVariable(rows[ScriptEngine.rowCount][0]);
                                for (int sub = 0; sub < subCount; ++sub) {
                                    ScriptEngine.texts[textIndex] = new StringBuffer().append(itemName).append(" [")
                                    		.append(ResourceManager.getString(readValue(3)))
                                    		.append("]").toString();
                                    // When variable 4 is 1, each option text is passed through
                                    // ResourceManager.swapBrackets.
                                    if (GameState.getVariable(4) == 1) {
                                        ScriptEngine.texts[textIndex] = ResourceManager.swapBrackets(ScriptEngine.texts[textIndex]);
                                    }
                                    ++textIndex;
                                }
                                label = ScriptEngine.texts[subStart];
                            }
                            final int linkCount = readValue(2);
                            rows[ScriptEngine.rowCount][5] = linkCount;
                            rows[ScriptEngine.rowCount][6] = linkIndex;
                            if (linkCount > 0) {
                                for (int slot = 0; slot < linkCount; ++slot) {
                                    ScriptEngine.links[linkIndex] = readValue(2);
                                    ++linkIndex;
                                }
                            }
                            MessageBox.addListItem(ScriptEngine.rowCount, itemIcon, label, flagValue);
                            ++ScriptEngine.rowCount;
                        }
                        else {
                            // Skips a hidden row by the same layout: 8 bytes for name short, icon
                            // int, target and action, then two bytes per option plus the variable
                            // byte when any option exists, then the link bytes after their count.
                            // E.g. 3 options skip 3 * 2 + 1 = 7 bytes.
                            readValue(-8);
                            final int subCount = readValue(2);
                            readValue(-(subCount * 2 + Math.min(1, subCount)));
                            readValue(-readValue(2));
                        }
                    }
                }
            }
            else {
                String bodyText = null;
                if (ScriptEngine.mode == 1) {
                    bodyText = ResourceManager.getString(readValue(3));
                }
                // Non-list modes keep a single row that targets firstTarget, with its action bits
                // and link bytes read from the script.
                rows[0][7] = 0;
                rows[0][1] = ScriptEngine.firstTarget;
                rows[0][2] = readValue(2);
                final int linkCount = readValue(2);
                rows[0][5] = linkCount;
                links = new int[linkCount * 2];
                for (int i = 0; i < linkCount; ++i) {
                    ScriptEngine.links[i] = readValue(2);
                }
                MessageBox.showMessage(logo, caption, alignMode, 0, 0, -1, -1, null);
                MessageBox.showText(bodyText);
            }
            try {
                ScriptEngine.reader.close();
            }
            catch (Exception ex) {}
            ScriptEngine.reader = null;
            // Restores the cursor saved for this scene, which update changes on every
            // list move.
            GameState.cursor = GameState.sceneStates[GameState.getCurrentScene() - 1];
            this.bindCommands();
            MessageBox.scroll(0);
        }
       
     }
    


    /**
     * Each command is removed before it is set, so rebinding never adds one twice. In mode 3 a
     * BACK command stays off while textBuffer holds text.
     */
    private void bindCommands() {
        for (int i = 0; i < commands.length; ++i) {
            host.removeSoftKey(commands[i]);
            if (ScriptEngine.mode != 3 || this.textBuffer.length() == 0 || commands[i].getCommandType() != Command.BACK) {
                host.setSoftKey(commands[i], null);
            }
        }
    }
    
    // Each set bit of n selects one action, handled from the highest bit down.
    private void applyActions(int n) {
        // op equals 1 shifted left by bit. For n = 5 the loop runs bit 2 (op 4) and then bit 0 (op
        // 1); bits 3, 4, 6 and 7 are subtracted without any action.
        for (int bit = 7; bit >= 0; --bit) {
            int op = 1;
            for (int s = 0; s < bit; ++s) {
                op <<= 1;
            }
            if (n >= op) {
                // Every action reads the row under the cursor, so GameState.cursor must index
                // rows.
                final int target = rows[GameState.cursor][1];
                switch (bit) {
                    case 0: {
                       // Jump: the target's saved cursor is reset to 0 before loading, so
                       // readScene opens the new scene at its first row.
                       if (GameState.getCurrentScene() == 5 && target == 11) {
                           clickSource = 0;
                       }
                        GameState.sceneStates[target - 1] = 0;
                        loadScene(target);
                        break;
                    }
                    case 1: {
                        // Quit action. From scene 11 it first leaves full screen and requests a
                        // URL built from an application property, with clk, with car when the
                        // carrier property exists, and with lng from the language code chosen by
                        // variable 2. Request failures are ignored, and the quit dialog is raised
                        // in every case.
                        if (GameState.getCurrentScene() == 11) {
                            final GameMidlet midlet = GameMidlet.getInstance();
                            final String baseUrl = midlet.getAppProperty("DChoc-MoreGames-URL");
                            if (baseUrl != null) {
                                String url = new StringBuffer().append(baseUrl).append("&clk=").append(clickSource).toString();
                                final String carrierId = midlet.getAppProperty("DChoc-Carrier-ID");
                                if (carrierId != null) {
                                    url = new StringBuffer().append(url).append("&car=").append(carrierId).toString();
                                }
                                final String langCode = ResourceManager.getLanguageCodes()[GameState.getVariable(2)];
                                url = new StringBuffer().append(url).append("&lng=").append(langCode).toString();
                                midlet.canvas.setFullScreen(false);
                                try {
                                    midlet.platformRequest(url);
                                }
                                catch (Exception ex2) {}
                            }
                        }
                        MenuCanvas.quitDialog = true;
                        break;
                    }
                    case 2: {
                        // Cycles the row's option by selectionOffset modulo its option count.
                        // Java's remainder keeps the sign, so 0 - 1 gives -1, which wraps to the
                        // last option; with 3 options, 0 - 1 becomes 2 and 2 + 1 becomes 0. The
                        // list item is then relabelled.
                        int slot = (GameState.getVariable(rows[GameState.cursor][0]) + selectionOffset) % rows[GameState.cursor][3];
                        if (slot < 0) {
                            slot = rows[GameState.cursor][3] - 1;
                        }
                        GameState.setVariable(rows[GameState.cursor][0], slot);
                        MessageBox.addListItem(GameState.cursor, null, texts[rows[GameState.cursor][4] + slot], 0);
                        MessageBox.scroll(0);
                        break;
                    }
                    case 5: {
                        // count is the row's number of link bytes, read as index then value pairs,
                        // so 4 link bytes set two variables.
                        final int count = rows[GameState.cursor][5];
                        final int start = rows[GameState.cursor][6];
                        for (int pair = 0; pair < count; pair += 2) {
                            GameState.setVariable(links[start + pair], links[start + pair + 1]);
                        }
                        break;
                    }
                }
                n -= op;
            }
        }
    }
 
 	/**
 	 * Resets GameState's screen kind to 0, then loads firstTarget for link 1 or secondTarget for
 	 * link 2; any other value only resets the kind.
 	 */
 	public void selectLink(int link) {
 		GameState.setScreenKind(0);
 		switch (link) {
 			case 1:
 				this.loadScene(firstTarget);
 				break;
 			case 2:
 			    this.loadScene(secondTarget);
 				break;
 		 }
 	}
 	
 	/**
 	 * Applies a queued screen-kind change once, hiding MessageBox first. MenuCanvas queues kind 4
 	 * this way when quit is confirmed.
 	 */
 	public void processAction() {
 		if (screenKindPending) {
 			 MessageBox.hide();
 			GameState.setScreenKind(screenKind);
 			screenKindPending = false;
 		}
 	}

 	public void activate() {}
 	/**
 	 * Runs in a fixed order: parse a pending scene, then move, then left and right, then fire,
 	 * then back. After a parse all queued input except back is cleared, so presses made during a
 	 * scene change do not act on the new scene.
 	 */
 	public void update(int dt, int time) {
 		
 		   if (pendingLoad) {
	            this.readScene();
	            pendingLoad = false;
	            moveDelta = 0;
	            selectionOffset = 0;
	            fireRequested = false;
		   }
           
	        if (moveDelta != 0) {
                if (ScriptEngine.mode == 0) {
                    // In a list the cursor stays within 0 to rowCount - 1, and each move is saved
                    // for the scene. In a tooltip, moving down at the end leaves for secondTarget;
                    // other cases only scroll.
                    if ((GameState.cursor + ScriptEngine.moveDelta) >= 0 && (GameState.cursor + ScriptEngine.moveDelta) < ScriptEngine.rowCount) {
                        GameState.cursor += moveDelta;
                        MessageBox.scroll(ScriptEngine.moveDelta);
                        GameState.sceneStates[GameState.getCurrentScene() - 1] = GameState.cursor;
                    }
                }
                else if (ScriptEngine.mode == 2 && ScriptEngine.moveDelta == 1 && MessageBox.isAtEnd()) {
                    MessageBox.hide();
                    this.loadScene(secondTarget);
                }
                else {
                    MessageBox.scroll(ScriptEngine.moveDelta);
                }
                moveDelta = 0;
            }
            if (selectionOffset != 0) {
                // Left and right act only on a visible option row (action 4, state 0), through the
                // cycle action with the queued offset.
                if (ScriptEngine.mode == 0 && GameState.cursor < ScriptEngine.rows.length && ScriptEngine.rows[GameState.cursor][2] == 4 && ScriptEngine.rows[GameState.cursor][7] == 0) {
                    applyActions(4);
                }
                selectionOffset = 0;
            }
            if (fireRequested) {
                fireRequested = false;
                if (ScriptEngine.mode == 2) {
                    MessageBox.hide();
                    this.loadScene(secondTarget);
                }
                else if (rows[GameState.cursor][7] == 0) {
                    // Fire on an option row steps it forward by one, as right would; other rows
                    // run their own action bits.
                    if (rows[GameState.cursor][2] == 4) {
                        selectionOffset = 1;
                        applyActions(rows[GameState.cursor][2]);
                        selectionOffset = 0;
                    }
                    else {
                        applyActions(rows[GameState.cursor][2]);
                    }
                }
            }
            if (backRequested) {
                this.loadScene(secondTarget);
                backRequested = false;
            }
	}
 	public void paint(Graphics g, boolean entering){
 		MessageBox.paint(g);
 	}
 	
 	/**
 	 * Digit keys 2, 8, 5, 4 and 6 act directly. Other digits, '#' and '*' are ignored, and only
 	 * non-digit keys fall back to game actions.
 	 */
 	public void onKeyPressed(int keyCode, int action) {
 		if (keyCode == Canvas.KEY_NUM2) {
 			 moveDelta = -1;
 		} else if (keyCode == Canvas.KEY_NUM8) {
 			moveDelta = 1;
 		} else if (keyCode == Canvas.KEY_NUM5) { // fire
 			fireRequested = true;
 		} else if (keyCode == Canvas.KEY_NUM4) { // left
 			selectionOffset = -1;
 		} else if (keyCode == Canvas.KEY_NUM6) { // right
 			selectionOffset = 1;
 		} else if ((keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_STAR) {
 			if (action == Canvas.UP) {
 				moveDelta = -1;
 			} else if (action == Canvas.DOWN) {
 				moveDelta  = 1;
 			} else if (action == Canvas.FIRE) {
 				fireRequested = true;
 			} else if (action == Canvas.LEFT) {
 				selectionOffset = -1;
 			} else if (action == Canvas.RIGHT) {
 				selectionOffset  = 1;
 			}
 		}
 	}
 	
 	public void onKeyRepeated(int keyCode, int action) {}
 	public void onKeyReleased(int keyCode, int action) {
 		
 	}
 	/**
 	 * BACK queues the back jump, OK queues fire, and EXIT runs the quit action.
 	 */
 	public void onCommand(Command command){
 		switch(command.getCommandType()) {
 	        case Command.BACK:
 	        	// Back is queued only in modes 0, 1 and 3.
 	        	if (ScriptEngine.mode == 0 || ScriptEngine.mode == 1 || ScriptEngine.mode == 3) {
 	                backRequested = true;
 	            }
 	            break;
 	        case Command.OK:
 	        	fireRequested = true;
 	        	break;
 			case Command.EXIT:
 	            applyActions(2);
 	            break;
 		}
 	}
    // A positive type reads a value of that width; a negative one skips that many bytes.
    private static int readValue(final int type) {
        int value = 0;
        try {
            switch (type) {
                case 1: {
                    value = ScriptEngine.reader.readByte();
                    break;
                }
                case 2: {
                    value = ScriptEngine.reader.readUnsignedByte();
                    break;
                }
                case 3: {
                    value = ScriptEngine.reader.readShort();
                    break;
                }
                case 4: {
                    value = ScriptEngine.reader.readInt();
                    break;
                }
                default: {
                    ScriptEngine.reader.skipBytes(-type);
                    break;
                }
            }
        }
        catch (Exception ex) { }
        return value;
    }

	 /**
	  * Set 1 replaces firstTarget; any other value replaces secondTarget.
	  */
	 public void setTarget(int set, int value) {
	    	switch (set) {
	    	    case 1:
	    	    	firstTarget = value; 
	                break;
	    	    default:
	    	    	secondTarget = value;    
	                break;
	    	}
	  }

	public void setClickSource(int clickSource) {
		this.clickSource = clickSource;
	}
	

}
