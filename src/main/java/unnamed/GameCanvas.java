/*
 * Runs the front-end screens of the game as a byte-coded state machine: advert fetch, sound
 * prompt, logo, resource loading, splash, main menu and its sub-screens, and puzzle selection.
 * setState records the previous state, zeroes subStage and prepares each screen's data. update
 * polls keys once per tick and either advances subStage or moves to another state. paint redraws
 * the current state from the same shared fields (selectedIndex, subStage, menuList, visibleItems,
 * scrollPos, scrollMax). Menu graphics are loaded one step per tick behind a progress bar and can
 * be dropped with releaseImages; puzzle play begins through app.changeScreen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields used here but not declared in this class, such as state, keys, strings, subStage and the
 * menu sprites, come from BaseCanvas.
 */
public final class GameCanvas extends BaseCanvas {

	public Image splashImage;
	public SpriteSheet logoSprite, puzzleSprite;
	/**
	 * logoStep trails subStage on the logo screen and gates when logoFrame and logoCycle advance.
	 */
	public byte logoStep;
	/**
	 * logoFrame cycles 0..2 and picks a row of logoPositions and bubblePositions; logoCycle cycles
	 * 0..5, and the bubble is drawn only while it is below 3, so it shows for half of each cycle.
	 */
	public byte logoFrame, logoCycle;
	/**
	 * x,y pairs indexed by logoFrame for logo frames 3..5.
	 */
	public static int[][] logoPositions={{58,56},{59,64},{58,59}};
	/**
	 * x,y pairs indexed by logoFrame for bubble frames 0..2.
	 */
	public static int[][] bubblePositions={{0,74},{29,0},{70,0}};
	/**
	 * 0 while the player browses puzzles and 1 while the selection animation plays; change it
	 * through setPuzzleState so that animStep is reset too.
	 */
	public byte puzzleState;
	/**
	 * Runs 0..2 during the selection animation, picking frame 0+animStep and the matching entry of
	 * menuXOffsets and menuYOffsets.
	 */
	public byte animStep;
	/**
	 * One entry per puzzle, indexed by selectedIndex, so strings[3] may hold at most ten names.
	 */
	public int[] menuX={107 ,64, 18 , 20  , 77  , 135 , 126 , 76  , 29  , 41};
	/**
	 * Like menuX, every coordinate array below has ten entries indexed by selectedIndex.
	 */
	public int[] menuY={4   ,15 , 27 , 58  , 57  , 76  , 126 , 166 , 152 , 119};
	/**
	 * Position of puzzleSprite frame 3 for each puzzle.
	 */
	public int[] selectX={109 ,66, 20 , 22  , 79  , 137 , 128 , 78  , 31  , 43};
	public int[] selectY={33   ,44 , 56 , 87  , 86  , 105  , 155  , 195  , 181  , 148};
	/**
	 * Position of puzzleSprite frame 5 for each puzzle; the name label starts at the icon's
	 * horizontal middle.
	 */
	public int[] iconX={46 ,14, 0 , 0  , 28  , 47 , 46 , 0  , 0  , 0};
	public int[] iconY={47   ,57 , 70 , 101  , 100  , 118  , 169  , 192  , 192  , 161};

	/**
	 * Offsets added to menuX and menuY for animStep 0..2; for example, animStep 2 draws frame 2 at
	 * menuX-5, menuY-4.
	 */
	public byte[] menuXOffsets={0, -1, -5};
	public byte[] menuYOffsets={0, 1, -4};

	/**
	 * The advert fields are filled by loadAdContent from the parsed server response; until adReady
	 * is set, state 0 shows a wait message and ignores the skip key.
	 */
	public Image adImage = null;
	public String adText = "";
	public AdOverlay adOverlay = null;
	public boolean adReady = false;
	

	/**
	 * All setup is done in BaseCanvas; screens are prepared later through setState.
	 */
	public GameCanvas(Device device) {
		super(device);
	}

	/**
	 * Records the old state and resets subStage, then prepares data for the new state.
	 */
	public final void setState(byte nextState) {
		// previousState lets the main menu tell that it was entered from states 17, 19, 20 or 21
		// and must reload its graphics.
		previousState = state;
		state = nextState;
		subStage = 0;

		switch (state) {
			// The request carries the game id and the screen size, and it runs while update case 0
			// polls adRequest.response on each tick.
			case 0 : {
				// fetch the advertisement from the server
				String url = Config.getServerUrl();
				String gameId = Config.getGameId();
				url = url + "adWrapServlet?gid=" + gameId + "&wd=" + screenWidth + "&ht=" + screenHeight + "&msisdn=5550000000&reqID=101";
				adRequest = new AdRequest(url);
				adRequest.start();
				break;
			}

			case 1 : {
				
				break;
			}

			case 2 : {
				try{
					// A load failure is swallowed here, and the state still becomes 2.
					logoSprite = new SpriteSheet("logo/synLogo.sqa");
				}catch(Exception e){

				}
				break;
			}

			case 3 : {
				// The logo sheet is needed only on the logo screen, so it is dropped once loading
				// begins.
				logoSprite = null;
				break;
			}

			case 4 :{
				gameState.play(0, -1);
				break;
			}

			case 5 : {
				// A copy of strings[1] becomes the main menu; its index maps to states 6 and up in
				// update case 5.
				menuItems = new String[strings[1].length];
				System.arraycopy(strings[1], 0, menuItems, 0, menuItems.length);
				selectedIndex = 0;
				break;
			}

			case 6 : {
				// Entry 0 of strings[2] leads to the puzzle list (state 11) and entry 1 to the
				// new-game prompt (state 12).
				menuItems = new String[strings[2].length];
				System.arraycopy(strings[2], 0, menuItems, 0, menuItems.length);
				selectedIndex = 0;
				break;
			}

			case 7 : {
				selectedIndex = 0;
				// Help page 0 is strings[4][1], wrapped to the screen width less 30 pixels.
				menuList = listRenderer.wrapText(font, strings[4][1 + (selectedIndex  )], screenWidth - 30);
				visibleItems = new Vector();
				scrollPos = 0;
				if (menuList.size() > visibleRows) {
					scrollMax = menuList.size() - visibleRows;
					for (int j = 0; j < visibleRows; j++) {
						visibleItems.addElement(menuList.elementAt(j));
					}

				} else {
					scrollMax = 0;
					for (int j = 0; j < menuList.size(); j++) {
						visibleItems.addElement(menuList.elementAt(j));
					}
				}
				break;
			}

			case 8 : {
				selectedIndex = 0;
				break;
			}

			case 9 : {
				selectedIndex = 0;		
				// The credits join the app name, its version and strings[4][11], and the ^
				// sequences are passed to wrapText unchanged.
				String credits = Config.getAppName() + " ^v " + Config.getAppVersion() + " ^^" + strings[4][11];
				menuList = listRenderer.wrapText(font, credits, screenWidth - 30);
				visibleItems = new Vector();
				scrollPos = 0;
				if (menuList.size() > visibleRows) {
					scrollMax = menuList.size() - visibleRows;
					for (int j = 0; j < visibleRows; j++) {
						visibleItems.addElement(menuList.elementAt(j));
					}

				} else {
					scrollMax = 0;
					for (int j = 0; j < menuList.size(); j++) {
						visibleItems.addElement(menuList.elementAt(j));
					}
				}
				break;
			}

			case 10 : {				
				selectedIndex = 0;
				break;
			}

			case 11 : {	
				// The puzzle names come from strings[3], and the cursor resumes at
				// lastPuzzlePlayed so that returning players land on their last puzzle.
				menuItems = new String[strings[3].length];
				System.arraycopy(strings[3], 0, menuItems, 0,menuItems.length);
	
				System.out.println("menu bLastPuzzlePlayed = " + lastPuzzlePlayed);
				selectedIndex = lastPuzzlePlayed;
				setPuzzleState((byte)0);
				break;
			}

			case 12 : {
				// strings[4][0] is wrapped for the new-game prompt drawn by paint case 12.
				menuList = listRenderer.wrapText(font, strings[4][0], screenWidth - 30);
				break;
			}

			case 13 : {
				// state is replaced by 5 before changeScreen, so this canvas holds the main menu
				// when it is shown again; previousState keeps the state from before 13.
				state = 5;
				app.changeScreen((byte)2, (byte)0);				
				break;
			}

			case 14 :{
				selectedIndex = 0;
				break;
			}
			// State 127 needs no setup; paint hands it to ExitScreen.
			case 127 : {
				break;
			}
		}
	}

	/**
	 * pollInput refreshes the keys bitmask before the state logic reads it. Across the screens,
	 * 0x404 moves the selection back, 0x900 moves it forward, 0x4020 confirms, and 0x8000 and
	 * 0x10000 act as the two soft keys.
	 */
	public final void update() {
		pollInput();
		switch (state) {
			case 0 : {
				// A non-null response means the download has finished; clearing adRequest
				// afterwards makes the parse happen once.
				if (adRequest != null && adRequest.response != null) {
					AdParser parser = new AdParser();
					adItems = parser.parse(new ByteArrayInputStream(adRequest.response));
					loadAdContent(adItems);
					adRequest = null;
				}
				
				// Skipping is allowed only once loadAdContent has run.
				if ((keys & 0x8000) != 0 && adReady) {
					if(adOverlay != null){
						// The overlay is stopped before the state changes so that it is not left
						// running behind the next screen.
						adOverlay.stop();
						adOverlay = null;
					}
					setState((byte)1);
				}

				break;
			}

			case 1 : {
				if ((keys & 0x8000) != 0) {
					setState((byte)2);
					// Both choices load the same four tracks and differ only in the final
					// argument, 100 or 0.
					gameState.loadSounds(new String[]{"/sounds/menu.mid", "/sounds/game.mid", "/sounds/complete.mid", "/sounds/fail.mid"}, 100);
				} else if ((keys & 0x10000) != 0) {
					setState((byte)2);
					gameState.loadSounds(new String[]{"/sounds/menu.mid", "/sounds/game.mid", "/sounds/complete.mid", "/sounds/fail.mid"}, 0);
				}
				break;
			}
			case 2 : {
				// The logo screen lasts 41 ticks: 40 that raise subStage, then one that moves on.
				if(subStage < 40 ){
					subStage++;
				}else{
					setState((byte)3);
				}
				break;
			}

			case 3 : {

				// load the menu resources one step per tick
				if( subStage < 10){
					try {
						switch(subStage){
							case 0 : {
								// The shade is half the screen tall and filled with black at alpha
								// 0xae, so paintBackground tiles it; for a 220-pixel screen,
								// shadeHeight is 110 and two copies cover it.
								shadeHeight = screenHeight >> 1;
								int[] buffer = new int[screenWidth * shadeHeight];
								for (int i = 0; i < buffer.length; i++) {
									buffer[i] = 0xae000000;
								}
								shadeImage = Image.createRGBImage(buffer, screenWidth, shadeHeight, true);		
								
								
								break;
							}
							case 1 : {
								arrowSprite = new SpriteSheet("menu/arrow.sqa");
								cavemenSprite = new SpriteSheet("menu/cavemen.sqa");	
								
								break;
							}
							case 2 : {
								menuBarSprite = new SpriteSheet("menu/menuBar.sqa");
								backgroundSprite = new SpriteSheet("backgrounds/bg0.sqa");
								
								break;
							}
							case 3 : {
								snakeSprite = new SpriteSheet("elements/snake.sqa");
								stickSprite = new SpriteSheet("elements/stick.sqa");
								
								break;
							}
							case 4 : {
								leafSprite = new SpriteSheet("elements/leaf.sqa");
								grassSprite = new SpriteSheet("elements/grass.sqa");		
								break;
							}

							case 5 : {
								splashImage = resources.loadImage("/menu/splash.png");
								
								break;		
							}
							default :{
								break;
							}
						}			
						// subStage advances only when the loads above succeed, so a failing step is
						// retried on the next tick. Steps 6 to 9 load nothing and just fill the
						// progress bar.
						subStage++;
					} catch (Exception e) {
					}
				}else{
					// initMenu runs once, after all ten loading steps, and then the splash is
					// shown.
					initMenu();
					setState((byte)4);
				}
				
				break;	
			}

			case 4 :{
				// Any key bit inside the mask 0xdffff leaves the splash; bit 0x20000 is the only
				// bit in the low 20 that does not.
				if((keys & 0xdffff) != 0){
					setState((byte)5);
				}
				break;
			}

			case 5 : {   
				// This reloader does not check for nulls, always reloads the same five steps and
				// has no splash step; steps 5..9 only fill the bar.
				if(subStage < 10 && (previousState == 17 || previousState == 21 || previousState == 19 || previousState == 20)){
					try{
						switch(subStage){
							case 0:{
								shadeHeight = screenHeight >> 1;						
								int[] buffer = new int[screenWidth * shadeHeight];
								for (int i = 0; i < buffer.length; i++) {
									buffer[i] = 0xae000000;
								}
								shadeImage = Image.createRGBImage(buffer, screenWidth, shadeHeight, true);		
								
								break;
							}
							case 1:{
								arrowSprite = new SpriteSheet("menu/arrow.sqa");
								cavemenSprite = new SpriteSheet("menu/cavemen.sqa");	
								
								break;
							}
							case 2:{
								menuBarSprite = new SpriteSheet("menu/menuBar.sqa");
								backgroundSprite = new SpriteSheet("backgrounds/bg0.sqa");
								break;
							}
							case 3:{
								snakeSprite = new SpriteSheet("elements/snake.sqa");
								stickSprite = new SpriteSheet("elements/stick.sqa");
								break;
							}
							case 4:{
								leafSprite = new SpriteSheet("elements/leaf.sqa");
								grassSprite = new SpriteSheet("elements/grass.sqa");										
								break;
							}
						}
						subStage++;	
						System.out.println("iCounter "+subStage);			
					}catch(Exception e){ }
				}else{
					// Once loading ends, subStage returns to 0 and previousState becomes 5, so the
					// reload test above fails on later ticks and menu navigation, which needs subStage
					// 0, can run.
					if(subStage == 10){	
						System.out.println("in here main menu setting");
						subStage = 0;
						previousState = 5;
						
					}
				
					// The back soft key has nothing to go back to on the main menu, so it only
					// resets subStage.
					if ((keys & 0x10000) != 0){						
						subStage = 0;
						
					} else if ((keys & 0x404) != 0) {
						if (subStage == 0) {
							if (selectedIndex > 0) {
								selectedIndex--;
							} else {
								// The selection wraps, so moving back from entry 0 goes to the
								// last entry.
								selectedIndex = (byte)(menuItems.length - 1);
							}
						}
					} else if ((keys & 0x900) != 0) {
						if (subStage == 0) {
							if (selectedIndex < menuItems.length - 1) {
								selectedIndex++;
							} else {
								selectedIndex = 0;
							}
						}
					} else if ((keys & 0x4020) != 0) {
						// Entry i opens state 6+i; for example, selectedIndex 2 gives 5+2+1 = 8,
						// the settings screen.
						setState((byte)(5 + selectedIndex + 1));
					}
				}
				// play(0, -1) is repeated on every main-menu tick, not only when the screen is
				// entered.
				gameState.play(0, -1);
				break;
			}

			case 6 : {
				if ((keys & 0x10000) != 0){
					// While the no-save message is up (subStage 1), the back key only dismisses it and
					// the screen stays.
					if(subStage == 0){
						setState((byte)5);
						break;
					}

					subStage = 0;
				} else if ((keys & 0x404) != 0) {
					if (subStage == 0) {
						if (selectedIndex > 0) {
							selectedIndex--;
						} else {
							selectedIndex = (byte)(menuItems.length - 1);
						}
					}
				} else if ((keys & 0x900) != 0) {
					if (subStage == 0) {
						if (selectedIndex < menuItems.length - 1) {
							selectedIndex++ ;
						} else {
							selectedIndex = 0;
						}
					}
				} else if ((keys & 0x4020) != 0) {
					// Choosing continue with no save shows strings[0][16] in a box, and subStage 1
					// blocks navigation until the back key clears it.
					if(selectedIndex == 0 && hasSave == 0){
						subStage = 1;
						menuList = listRenderer.wrapText(font, strings[0][16], screenWidth - 30);
						break;
					}

					if(selectedIndex == 0){
						setState((byte)11);
					}else if(selectedIndex == 1){
						// Starting afresh resets lastPuzzlePlayed so the puzzle list opens on the first
						// puzzle.
						lastPuzzlePlayed = 0;
						setState((byte)12);
					}
						

						
				}
				break;
			}

			case 7 : {
				if ((keys & 0x10000) != 0) {
					setState((byte)5);					
				} else if ((keys & 0x1010) != 0) {
					if (selectedIndex > 0) {
						selectedIndex--;
					} else {
						// The help pages wrap through selectedIndex 0..9, that is strings[4][1] to
						// strings[4][10].
						selectedIndex = 9;
					}
					menuList = listRenderer.wrapText(font, strings[4][1 + (selectedIndex)], screenWidth - 30);
					visibleItems = new Vector();
					scrollPos = 0;
					if (menuList.size() > visibleRows) {
						scrollMax = menuList.size() - visibleRows;
						for (int j = 0; j < visibleRows; j++) {
							visibleItems.addElement(menuList.elementAt(j));
						}
					} else {
						scrollMax = 0;
						for (int j = 0; j < menuList.size(); j++) {
							visibleItems.addElement(menuList.elementAt(j));
						}
					}
				} else if ((keys & 0x2040) != 0) {
					
					if (selectedIndex < (9) ) {
						selectedIndex++;
					} else {
						selectedIndex = 0;
					}

					menuList = listRenderer.wrapText(font, strings[4][1 + (selectedIndex)], screenWidth - 30);
					visibleItems = new Vector();
					scrollPos = 0;
					if (menuList.size() > visibleRows) {
						scrollMax = menuList.size() - visibleRows;
						for (int j = 0; j < visibleRows; j++) {
							visibleItems.addElement(menuList.elementAt(j));
						}

					} else {
						scrollMax = 0;
						for (int j = 0; j < menuList.size(); j++) {
							visibleItems.addElement(menuList.elementAt(j));
						}
					}
				} else if ((keys & 0x404) != 0) {
					// Moving up is limited by scrollPos > 0, so text that fits never scrolls.
					if (scrollPos > 0) {
						scrollPos--;
						for (int j = 0; j < visibleRows; j++) {
							visibleItems.setElementAt(menuList.elementAt(scrollPos + j), j);
						}
					}
				} else if ((keys & 0x900) != 0) {
					// A scrollMax of 0 marks text that fits, so only larger values allow scrolling
					// down.
					if(scrollMax > 0){
						if(scrollPos < scrollMax){
							scrollPos++;
							for (int j = 0; j < visibleRows; j++) {
								visibleItems.setElementAt(menuList.elementAt(scrollPos + j), j);
							}
						}
					}
				}
				break;
			}

			case 8 : {
				if ((keys & 0x10000) != 0) {
					setState((byte)5);
				} else if ((keys & 0x404) != 0) {
					// selectedIndex only ever holds 0 or 1 on this screen, so both directions flip it.
					selectedIndex = (byte)(1 - selectedIndex);
										
				} else if ((keys & 0x900) != 0) {	
					selectedIndex = (byte)(1 - selectedIndex);					
				} else if ((keys & 0x4020) != 0) {
					if(selectedIndex == 0){						
						// The volume steps by 10 and wraps: 90 becomes 100, and 100 becomes 0.
						if(gameState.getVolume() < 100 ){
							gameState.setVolume(gameState.getVolume() + 10);
						}else{
							gameState.setVolume(0);
						}
						break;
					}else if(selectedIndex == 1){
						// vibrationSetting picks strings[0][17] or strings[0][18] in paint.
						vibrationSetting = (byte)(1 - vibrationSetting);						
					}
				}
				break;
			}

			case 9 : {
				if ((keys & 0x10000) != 0) {
					setState((byte)5);
				} else {
					if ((keys & 0x404) != 0) {
						if (scrollPos > 0) {
							scrollPos--;
							for (int j = 0; j < visibleRows; j++) {
								visibleItems.setElementAt(menuList.elementAt(scrollPos + j), j);
							}
						}
					} else if ((keys & 0x900) != 0) {
						if (scrollMax > 0 && scrollPos < scrollMax ) {
							scrollPos++;
							for (int j = 0; j < visibleRows; j++) {
								visibleItems.setElementAt(menuList.elementAt(scrollPos + j), j);
							}
						}
					}
				}
				break;
			}

			case 10 : {
				if ((keys & 0x8000) != 0) {
					// Progress is saved before the MIDlet exits, so confirming quit keeps the
					// puzzle state.
					saveProgress();
					device.midlet.exitMidlet(true);				
				} else if ((keys & 0x10000) != 0) {
					setState((byte)5);
				}
				break;
			}

			case 11 : {

				// Unlike the main-menu loaders, each step here loads only what is null, so sprites
				// still held from the menu are reused; steps 6..9 only fill the bar.
				if( subStage < 10){
					try{
						switch(subStage){
							case 0:{
								puzzleSprite = new SpriteSheet("menu/puzzleSelect.sqa");
								
								break;
							}
							case 1: {
								if(shadeImage == null){
									shadeHeight = screenHeight >> 1;						
									int[] buffer = new int[screenWidth * shadeHeight];
									for (int i = 0; i < buffer.length; i++) {
										buffer[i] = 0xae000000;
									}
									shadeImage = Image.createRGBImage(buffer, screenWidth, shadeHeight, true);
								}
								
								
								break;
							}
							
							case 2:{
								if(arrowSprite == null){
									arrowSprite = new SpriteSheet("menu/arrow.sqa");
								}
								if(cavemenSprite == null){
									cavemenSprite = new SpriteSheet("menu/cavemen.sqa");	
								}
								
								
								break;
							}
							case 3:{
								if(menuBarSprite == null){
									menuBarSprite = new SpriteSheet("menu/menuBar.sqa");
								}
								if(backgroundSprite == null){
									backgroundSprite = new SpriteSheet("backgrounds/bg0.sqa");
								}
								
								break;
							}
							case 4:{
								if(snakeSprite == null){
									snakeSprite = new SpriteSheet("elements/snake.sqa");
								}
								if(stickSprite == null){
									stickSprite = new SpriteSheet("elements/stick.sqa");
								}
								
								break;
							}
							case 5:{
								if(leafSprite == null){
									leafSprite = new SpriteSheet("elements/leaf.sqa");
								}
								if(grassSprite == null){
									grassSprite = new SpriteSheet("elements/grass.sqa");		
								}
								
								break;
							}
						}

						subStage++;					

					}catch(Exception e){
					}

				}else{						
					if(puzzleState == 0){
						if ((keys & 0x10000) != 0) {		
							// Only the puzzle sheet is dropped on the way back, because state 6
							// still needs the shared menu sprites.
							puzzleSprite = null;
							System.gc();
							setState((byte)6);
							
						} else if ((keys & 0x404) != 0){
							// Unlike the menus, the puzzle cursor clamps at both ends instead of
							// wrapping.
							if (selectedIndex > 0) {
								selectedIndex--;
							} else {
								selectedIndex = 0;
							}
						}
						else if ((keys & 0x900) != 0) {
							if (selectedIndex < menuItems.length - 1) {
								selectedIndex++;
							} else {
								selectedIndex = (byte)(menuItems.length - 1);
							}
						}else if ((keys & 0x4020) != 0) {
							setPuzzleState((byte)1);
						}
					}else{
						// play the selection animation, then start the chosen puzzle
						if(frameCounter%3 == 0){
							animStep++;
							if(animStep > 2){
								animStep = 0;
								subStage++;
								// Each pass of animStep through 0..2 adds one to subStage, which is 10
								// after loading, so three passes (subStage 11, 12, 13) play before the
								// chosen puzzle opens.
								if(subStage > 12){
									// The chosen index is stored in PuzzleGame.puzzleType before
									// the screen switch.
									PuzzleGame.puzzleType = selectedIndex;
									app.changeScreen((byte)1, (byte)(15));
								}
							}
						}
						
					}
				}
				
				gameState.play(0, -1);
				
				break;
			}

			case 12 :{
				if ((keys & 0x10000) != 0){			
					setState((byte)6);
				} else if ((keys & 0x8000) != 0) {					
					// Marks a save as present and writes a fresh 10-byte solvedFlags before going to
					// the puzzle list.
					hasSave = 1;
					// The new solvedFlags has ten entries, matching the ten puzzle positions in
					// menuX.
					solvedFlags = new byte[10];
					saveProgress();
					setState((byte)11);
				} 
				break;
			}

			case 13 : {
				// States 13 and 14 react only to the back soft key, which returns to the main
				// menu.
				if ((keys & 0x10000) != 0){			
					setState((byte)5);
				}
				break;
			}

			case 14 : {
				if ((keys & 0x10000) != 0){
					setState((byte)5);
				}
				
				break;
			}

			case 127 : {
				break;
			}
		}

	}

	
	public final void paint(Graphics g) {
		// frameCounter drives the one-frame-in-four blink of the loading text and the puzzle selection
		// animation.
		frameCounter++;
		// frameCounter is incremented before anything is drawn; each frame then resets the clip
		// and clears to 0x78C0B1, so states that draw little show that flat colour.
		g.setFont(resources.font);
		
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x78C0B1);
		g.fillRect(0, 0, screenWidth, screenHeight);
		switch (state) {
			case 0 : {
				g.setColor(0);
				// The advert screen uses the system font via g.drawString, unlike the bitmap font
				// used on most other screens.
				g.drawString("Advertisement", screenWidth >> 1, 4, Graphics.HCENTER | Graphics.TOP);
				if(adReady){
					if (adImage != null) {
						g.drawImage(adImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					}
					if (adText != null && !adText.equals("")) {
						g.drawString(adText, screenWidth >> 1, screenHeight - 40, Graphics.HCENTER | Graphics.BOTTOM);
					}
					// adUpdate is not needed here; the overlay's only driver is this call.
					if(adOverlay != null){
						// The overlay is advanced from paint, once per drawn frame.
						adOverlay.update();
					}
					drawSoftKeys(g, strings[0][4], null,false);
				}else{
					g.drawString( "please wait ..." , screenWidth >> 1 , screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
				}
				
				
				break;
			}

			case 1 : {
				font.drawString(g, strings[0][6], screenWidth >> 1, screenHeight >> 1, (byte)(Graphics.HCENTER | Graphics.BOTTOM)
				);			
				drawSoftKeys(g, strings[0][2], strings[0][3],true);
				
				break;
			}

			case 2 : {
				// MIDP setColor uses only the low 24 bits, so this fills with 0xEAEAFF.
				g.setColor(0xEAEAEAFF);
				g.fillRect(0,0,screenWidth,screenHeight);
				
				// logoStep follows subStage at most one per paint, and the frames change only when it
				// is even.
				if(logoStep < subStage){
					logoStep++;
				}
				// Once logoStep reaches 40 it stays even, so from then on the frames change on
				// every paint.
				if(logoStep%2 == 0){
					if(logoFrame < 2){
						logoFrame ++;
					}else{
						logoFrame = 0;
					}
					if(logoCycle < 5){
						logoCycle++;
					}else{
						logoCycle = 0;
					}					
				}
				// logoCycle values 0, 1 and 2 show the bubble, and 3, 4 and 5 hide it.
				if(	logoCycle < 3 ){
					logoSprite.draw(g, logoFrame, bubblePositions[logoFrame][0], bubblePositions[logoFrame][1], Graphics.LEFT | Graphics.TOP);
				}
				// Frame 6 is then drawn at the fixed point 12,148 on every logo frame.
				logoSprite.draw(g, 3+logoFrame, logoPositions[logoFrame][0], logoPositions[logoFrame][1], Graphics.LEFT | Graphics.TOP);

				logoSprite.draw(g, 6, 12, 148, Graphics.LEFT | Graphics.TOP);
				
				
				
				break;
			}

			case 3 : {
				
				
				if( frameCounter % 4 != 0){
					
					font.drawString(g, strings[0][8], (screenWidth >> 1), screenHeight - 20, (byte)34);
				}
				g.setColor(0x616A6A);
				g.fillRect(8,screenHeight-15,160,3);

				g.setColor(0xFFF7B5);
				// The bar grows 16 pixels per step, so subStage 10 gives 160 pixels and exactly fills
				// the 160-wide track.
				g.fillRect(8,screenHeight-15,subStage*16,3);
								
				break;
			}

			case 4 :{
				// The splash image loaded in step 5 of state 3 is centred on screen.
				g.drawImage(splashImage,screenWidth >> 1, screenHeight >> 1,Graphics.HCENTER | Graphics.VCENTER);
				break;
			}

			case 5 : {				
				// Same reload test as in update: the progress bar stands in for the menu while its
				// graphics load.
				if(subStage < 10 && (previousState == 17 || previousState == 21 || previousState == 19 || previousState == 20)){
					if( frameCounter % 4 != 0){
						
						font.drawString(g, strings[0][8], (screenWidth >> 1), screenHeight - 20, (byte)34);
					}
					g.setColor(0x616A6A);
					g.fillRect(8,screenHeight-15,160,3);

					g.setColor(0xFFF7B5);
					g.fillRect(8,screenHeight-15,subStage*16,3);
				}else{
					paintBackground(g, false);
					drawMenuItems(g, menuItems, (screenWidth >> 1), 42);
				}
				
				break;
			}

			case 6 : {
				paintBackground(g, false);
				
				
				drawMenuItems(g, menuItems, (screenWidth >> 1), 42);

				if(subStage == 1){
					g.setColor(0x78C0B1);
					// The box height is rows*rowHeight + 10 above a 20-pixel margin; for 2 rows
					// with rowHeight 15 on a 220-pixel screen, it spans y 155 to 195.
					g.fillRect(0, screenHeight - 20 - menuList.size() * rowHeight - 15,screenWidth, (menuList.size() * rowHeight) + 10);
					g.setColor(0x616A6A);
					g.drawRect(0, screenHeight - 20 - menuList.size() * rowHeight - 15,screenWidth, (menuList.size() * rowHeight) + 10);
		
					listRenderer.draw(g, font, menuList, 10, rowHeight, (screenWidth >> 1), screenHeight - 25 - menuList.size() * rowHeight, (byte)(Graphics.HCENTER
					 | Graphics.BOTTOM), 0);
					drawSoftKeys(g,null,strings[0][0],true);
				}else{
					drawSoftKeys(g,null,strings[0][5],true);
				}

				break;
			}

			case 7 : {
				paintBackground(g, true);
				// The page title reuses strings[3][selectedIndex], and the two top arrows mark the
				// left and right page turns.
				font.drawString(g, strings[3][selectedIndex], screenWidth >> 1, 4, (byte)(Graphics.BOTTOM | Graphics.HCENTER));
				arrowSprite.draw(g, 1, 0,4, Graphics.TOP | Graphics.LEFT);
				arrowSprite.draw(g, 0, screenWidth,4, Graphics.TOP | Graphics.RIGHT);
				listRenderer.draw(g, font, visibleItems, visibleRows, 20, (screenWidth >> 1), 40, (byte)(Graphics.HCENTER
				 | Graphics.BOTTOM), 0);

				// The scroll arrows appear only when the text is longer than visibleRows.
				if(scrollMax > 0){
					arrowSprite.draw(g, 3, ((screenWidth >> 1) + 2), screenHeight - 20, Graphics.BOTTOM | Graphics.RIGHT);
					arrowSprite.draw(g, 2, ((screenWidth >> 1) - 2), screenHeight - 20, Graphics.BOTTOM | Graphics.LEFT);
				}
				drawSoftKeys(g,null,strings[0][5],true);
				
				break;
			}

			case 8 : {
				paintBackground(g, true);
				font.drawString(g, strings[1][2], screenWidth >> 1, 4, (byte)(Graphics.BOTTOM | Graphics.HCENTER));
				// setColor drops the top byte, so the highlight is white.
				g.setColor(0xFFFFFFFF);
				int y= 0;
				// The highlight frame spans from 5 pixels above the selected row, at 80 or 120,
				// with a height of 25.
				if(selectedIndex == 0){
					y = 80;
				}else{
					y = 80 + 40;
				}
				g.drawRect(10, y-5,(screenWidth - 20) , 25);
				font.drawString(g, strings[0][11], 40, 80, (byte)9);	
				font.drawString(g, ":", screenWidth >> 1, 80, (byte)9);
				font.drawString(g, "" + gameState.getVolume(), (screenWidth >> 1) + 20, 80, (byte)9);

				font.drawString(g,strings[0][12],40, 120, (byte)9);
				font.drawString(g, ":", screenWidth >> 1, 120, (byte)9);
				// vibrationSetting is 0 or 1, so it picks strings[0][17] or strings[0][18].
				font.drawString(g,strings[0][17 +(vibrationSetting)],(screenWidth >> 1) + 20, 120, (byte)9);
								
				drawSoftKeys(g,null,strings[0][5],true);

				break;
			}

			case 9 : {
				paintBackground(g, true);
								
				font.drawString(g, strings[1][3], screenWidth >> 1,4, (byte)(Graphics.BOTTOM | Graphics.HCENTER));				
				listRenderer.draw(g, font, visibleItems, visibleRows, 18, screenWidth >> 1, 30, (byte)(Graphics.HCENTER
				 | Graphics.BOTTOM), 0);
				if(scrollMax > 0){
					arrowSprite.draw(g, 3, ((screenWidth >> 1) + 2), screenHeight - 20, Graphics.BOTTOM | Graphics.RIGHT);
					arrowSprite.draw(g, 2, ((screenWidth >> 1) - 2), screenHeight - 20, Graphics.BOTTOM | Graphics.LEFT);
				}
				
				drawSoftKeys(g,null,strings[0][5],true);
				break;
			}

			case 10 : {
				paintBackground(g, true);
								
				font.drawString(g, strings[0][7], (screenWidth >> 1),(screenHeight >> 1) - 10, (byte)(Graphics.HCENTER | Graphics.BOTTOM));
				drawSoftKeys(g, strings[0][2], strings[0][3],true);
				
				break;
			}
			
			case 11 : {	
				if(subStage < 10){
					if( frameCounter % 4 != 0){					
					font.drawString(g, strings[0][8], (screenWidth >> 1), screenHeight - 20, (byte)34);
					}
					g.setColor(0x616A6A);
					g.fillRect(8,screenHeight-15,160,3);

					g.setColor(0xFFF7B5);
					g.fillRect(8,screenHeight-15,subStage*16,3);
				}else{
					// Frame 4 of the puzzle sheet is the full backdrop, anchored at 0,0 beneath
					// the selection sprites.
					puzzleSprite.draw(g, 4, 0, 0, Graphics.LEFT | Graphics.TOP);
					drawPuzzleSelect(g);
				}
				
				break;
			}

			case 12 :{
				paintBackground(g, true);
				
				listRenderer.draw(g, font, menuList, 11, 18, (screenWidth >> 1), 10, (byte)(Graphics.HCENTER
				 | Graphics.BOTTOM), 0);

				drawSoftKeys(g,strings[0][0],strings[0][5],true);
				
				break;
			}

			case 13 : {
				drawSoftKeys(g,null,strings[0][5],false);
				
				break;
			}

			case 14 : {
				
				// This title also uses the system font rather than the bitmap font.
				g.drawString(strings[1][5],screenWidth >> 1, 4, Graphics.HCENTER | Graphics.TOP);

				drawSoftKeys(g,strings[0][19],strings[0][5],false);
								
				break;
			}

			case 127 : {
				ExitScreen.paint(g);
				break;
			}
		}

	}
	
	/**
	 * Bars are spaced one pixel less than their height so neighbours overlap by one row; with
	 * 20-pixel bars rows start at y, y+19, y+38. options must not be longer than optionFrames and
	 * optionXs.
	 */
	private void drawMenuItems(Graphics g, String[] options, int x, int y) {
		for (int j = 0; j < options.length; j++) {
			// Each row draws bar frame optionFrames[j] at optionXs[j]; the text centre is y +
			// j*(h-1) + h/2 + 1, so with h 20 and y 42, row 1 centres at 72.
			menuBarSprite.draw(g, optionFrames[j], optionXs[j], y + j * (menuBarSprite.getFrameHeight(0) - 1), Graphics.TOP | Graphics.LEFT);
			if (j == selectedIndex) {
				font.drawString(g, options[j], x, y + j * (menuBarSprite.getFrameHeight(0) - 1) + (menuBarSprite.getFrameHeight(0) / 2 + 1), (byte)(4 | 32));
				// The arrows sit left of the bar's left edge and right of its right edge, both
				// vertically centred on the text line.
				arrowSprite.draw(g, 0, optionXs[j],
				 y + j * (menuBarSprite.getFrameHeight(0) - 1) + (menuBarSprite.getFrameHeight(0) / 2 + 1), Graphics.RIGHT | Graphics.VCENTER);
				arrowSprite.draw(g, 1, optionXs[j] + menuBarSprite.getFrameWidth(optionFrames[j]),
				 y + j * (menuBarSprite.getFrameHeight(0) - 1) + (menuBarSprite.getFrameHeight(0) / 2 + 1), Graphics.LEFT | Graphics.VCENTER);
			} else {
				// Rows that are not selected use altFont and get no arrows.
				altFont.drawString(g, options[j], x, y + j * (menuBarSprite.getFrameHeight(0) - 1) + (menuBarSprite.getFrameHeight(0) / 2 + 1), (byte)(4 | 32));
			}
		}
	}
	
	private void loadAdContent(Vector adItems) {
		// When several items share a type, the last one wins, because each match overwrites the
		// field.
		for (int i = 0; i < adItems.size(); i++) {
			Object o;
			if ((o = adItems.elementAt(i)) instanceof Image) {
				adImage = (Image) o;
			}else if (o instanceof String) {
				adText = (String) o;
			}else if (o instanceof AdOverlay) {
				adOverlay = (AdOverlay) o;
			}
			
		}
		// adReady is set even when the list is empty, so an empty response still lets the player
		// skip.
		adReady = true;
	}

	
	private void setPuzzleState(byte puzzleState){
		this.puzzleState = puzzleState;
		// animStep is reset so that the animation starts at frame 0 with zero offset.
		animStep = 0;
	}
	private void drawPuzzleSelect(Graphics g){
		if(puzzleState == 0){
			// In browse mode the puzzle marker is frame 0 at menuX, menuY, drawn between the
			// select frame 3 and the icon frame 5.
			puzzleSprite.draw(g, 3, selectX[selectedIndex],selectY[selectedIndex], Graphics.TOP | Graphics.LEFT);
			puzzleSprite.draw(g, 0, menuX[selectedIndex],menuY[selectedIndex], Graphics.TOP | Graphics.LEFT);
			puzzleSprite.draw(g, 5, iconX[selectedIndex],iconY[selectedIndex], Graphics.TOP | Graphics.LEFT);
			font.drawString(g, strings[3][selectedIndex], iconX[selectedIndex] + (puzzleSprite.getFrameWidth(5) >> 1), iconY[selectedIndex]+ (puzzleSprite.getFrameHeight(5) >> 1), (byte)(Graphics.LEFT | Graphics.BOTTOM));			
		}else if(puzzleState == 1){
			puzzleSprite.draw(g, 3, selectX[selectedIndex],selectY[selectedIndex], Graphics.TOP | Graphics.LEFT);
			// In animation mode frame 0+animStep replaces frame 0 and is nudged by the offset
			// tables.
			puzzleSprite.draw(g, 0+animStep, menuX[selectedIndex]+menuXOffsets[animStep],menuY[selectedIndex]+menuYOffsets[animStep], Graphics.TOP | Graphics.LEFT);
			puzzleSprite.draw(g, 5, iconX[selectedIndex],iconY[selectedIndex], Graphics.TOP | Graphics.LEFT);
			font.drawString(g, strings[3][selectedIndex], iconX[selectedIndex] +( puzzleSprite.getFrameWidth(5) >> 1), iconY[selectedIndex] + (puzzleSprite.getFrameHeight(5) >> 1), (byte)(Graphics.LEFT | Graphics.BOTTOM));
		}
	}
	
	public final void paintBackground(Graphics g, boolean shaded) {		

		// Draw order sets layering: the background first, then sticks, leaves, cavemen and grass,
		// with the snake last before the shade; the positions are fixed pixel coordinates.
		backgroundSprite.draw(g, 0, 0,0, Graphics.TOP | Graphics.LEFT);
		stickSprite.draw(g, 1, -6,-1, Graphics.TOP | Graphics.LEFT);
		stickSprite.draw(g, 4, -2,148, Graphics.TOP | Graphics.LEFT);
		stickSprite.draw(g, 2, 3,-7, Graphics.TOP | Graphics.LEFT);
		leafSprite.draw(g, 2, 159,23, Graphics.TOP | Graphics.LEFT);
		leafSprite.draw(g, 2, 159,107, Graphics.TOP | Graphics.LEFT);
		stickSprite.draw(g, 0, 162,-1, Graphics.TOP | Graphics.LEFT);

		cavemenSprite.draw(g, 0, 9,150, Graphics.TOP | Graphics.LEFT);
		cavemenSprite.draw(g, 1, 112,128, Graphics.TOP | Graphics.LEFT);
		grassSprite.draw(g, 0, 3,screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				
		leafSprite.draw(g, 0, -5,4, Graphics.TOP | Graphics.LEFT);
		leafSprite.draw(g, 0, -2,16, Graphics.TOP | Graphics.LEFT);
		leafSprite.draw(g, 1, 0,33, Graphics.TOP | Graphics.LEFT);
		leafSprite.draw(g, 1, 0,168, Graphics.TOP | Graphics.LEFT);
		leafSprite.draw(g, 4, -2,120, Graphics.TOP | Graphics.LEFT);
		leafSprite.draw(g, 2, 148,-8, Graphics.TOP | Graphics.LEFT);
		leafSprite.draw(g, 3, 166,36, Graphics.TOP | Graphics.LEFT);
		leafSprite.draw(g, 3, 167,121, Graphics.TOP | Graphics.LEFT);
		
		snakeSprite.draw(g, 0, 13,-15, Graphics.TOP | Graphics.LEFT);

		// darken the screen with the translucent overlay image
		if(shaded){
			// shadeHeight must be set and shadeImage built before shaded is true, or the
			// division and draw cannot work.
			for(int i = 0; i < screenHeight / shadeHeight; i++){
				g.drawImage(shadeImage, 0, i * shadeHeight,  Graphics.TOP | Graphics.LEFT);
			}
		}	
	}
	

	/**
	 * After this every menu screen needs the loaders in update cases 5 or 11 to run again before
	 * paintBackground or drawMenuItems is used.
	 */
	public final void releaseImages() {
		shadeImage = null;
		arrowSprite = null;
		cavemenSprite = null;
		menuBarSprite = null;
		backgroundSprite = null;
		snakeSprite = null;
		stickSprite = null;
		leafSprite = null;
		grassSprite = null;
		puzzleSprite = null;
		// Nulling removes this canvas's references, and System.gc only asks the VM to collect
		// them.
		System.gc();
	}

	

}
