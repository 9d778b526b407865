/*
 * Runs the puzzle part of the game as a state machine: setState enters a state and prepares its
 * data, update advances it once per frame from the polled key bits, and paint draws it. A round
 * passes through instructions (15), staged sprite loading (14) and play (16), with a pause menu
 * (17) and options (18) on top, and ends in the level-complete (19), level-failed (20) or
 * all-solved (21) scene. The static puzzleType picks one of ten puzzles, and the loaders, the play
 * update and paint all switch on it to reach that puzzle's own init, update and draw methods and
 * field group. The puzzles share one timer, one face animation and the solved flag, and each
 * writes solvedFlags at its own puzzleType index before entering the completion scene. Sprite
 * sheets are built per puzzle or scene and set back to null by clearPuzzleImages, which chooses
 * what to free from the current state, so it is called before the state changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds every puzzle's state in public fields, grouped by puzzle. Only the init
 * method of the puzzle being entered resets its group, so the fields of other puzzles keep
 * whatever an earlier round left in them. Sheet fields used here but not declared here
 * (stickSprite, leafSprite, grassSprite, arrowSprite, menuBarSprite, snakeSprite) come from the
 * superclass and are loaded and cleared the same way as the ones below.
 */
public final class PuzzleGame extends BaseCanvas {

    // --- sprite sheets ---
    public SpriteSheet pictureSprite;
    /**
     * Each sheet stays null until a staged loader in update (states 14, 19, 20 or 21) builds it,
     * and clearPuzzleImages sets it back to null. A puzzle's draw method uses the sheets that its
     * loader's stage list creates, so a new draw call needs a matching load line and clear line.
     * pictureSprite is loaded only for puzzle 4, from one of three files chosen at random.
     */
    public SpriteSheet backgroundSprite;
    public SpriteSheet chessBoardSprite;
    public SpriteSheet cursorSprite;
    public SpriteSheet dinoSprite;
    public SpriteSheet dinoTailSprite;
    public SpriteSheet eggSprite;
    public SpriteSheet expressionSprite;
    public SpriteSheet gameCompleteSprite;
    public SpriteSheet handsSprite;
    public SpriteSheet hudSprite;
    public SpriteSheet leafPatchSprite;
    public SpriteSheet leafPatch3Sprite;
    public SpriteSheet levelCompleteSprite;
    public SpriteSheet levelFailSprite;
    public SpriteSheet operatorsSprite;
    public SpriteSheet patchSprite;
    public SpriteSheet patch2Sprite;
    public SpriteSheet shadowSprite;
    public SpriteSheet shapesSprite;
    public SpriteSheet stoneSprite;
    public SpriteSheet tacoShapesSprite;
    public SpriteSheet tickmarksSprite;
    public SpriteSheet timerSprite;
    public SpriteSheet towerSprite;
    public SpriteSheet trexSprite;
    public SpriteSheet twigBoxSprite;
    public SpriteSheet twigBox2Sprite;

    // --- puzzle timer ---
    public int elapsedTicks;
    /**
     * tickFraction is the millisecond part of elapsedTicks divided by 17, so it stays between 0
     * and 58. For example, elapsedTicks 65520 leaves 520, which gives 30.
     */
    public int tickFraction;
    /**
     * secondsPart is the whole seconds modulo 60 and minutesPart is the whole minutes, both worked
     * out from elapsedTicks by tickTimer.
     */
    public int secondsPart;
    public int minutesPart;
    /**
     * startTimer sets this false. Each timed puzzle's update sets it true on its first play frame;
     * the picture puzzle waits for the scramble instead. Update state 16 calls tickTimer only
     * while it is true.
     */
    public boolean timerRunning;
    /**
     * The value comes from integer division, so 90 gives 9 and 120 gives 12. A limit under 10
     * would give 0, and drawTimer divides by this value; the limits passed in are 60, 90, 120 and
     * 180.
     */
    public int timeUnit;         // time limit divided into 10 timer segments
    /**
     * elapsedSeconds is minutesPart * 60 + secondsPart, which is simply elapsedTicks / 1000. Timed
     * puzzles enter the failed state once it reaches their limit, and drawTimer divides it by
     * timeUnit to count the segments that remain.
     */
    public int elapsedSeconds;

    // --- expression animation ---
    public byte animState;              // 0 = idle, 1 = right answer, 2 = wrong answer
    /**
     * animFrame is the step within the current animState, and setAnimState resets it to 0. In
     * state 0 it indexes frameSequence; in states 1 and 2 it runs 0..3 before the face returns to
     * idle.
     */
    public byte animFrame;
    /**
     * These are the idle face frames for steps 0..11. advanceAnimation moves one step every fourth
     * update, so one idle cycle lasts 48 updates before it restarts at step 0.
     */
    public byte[] frameSequence = {0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2};

    // --- level complete / level fail scene animation ---
    public byte animIndex;
    /**
     * animIndex indexes these tables for the level-complete pose. The bounce, blink, kid, sign and
     * pulse tables all have five entries. Update state 19 advances animIndex every third frame and
     * wraps it at bounceFrames.length, so the five-entry tables must keep equal lengths.
     */
    public byte[] bounceFrames = {0, 1, 2, 3, 1};
    public int[] bounceY = {98, 100, 82, 92, 100};
    public byte[] blinkFrames = {0, 0, 1, 0, 0};
    public int[] blinkY = {191, 191, 192, 190, 191};
    public byte[] kidFrames = {0, 1, 2, 0, 1};
    public byte[] kidX = {41, 48, 41, 41, 48};
    public int[] kidY = {120, 135, 95, 114, 135};
    public byte[] signX = {30, 38, 32, 30, 38};
    public int[] signY = {73, 94, 48, 67, 94};
    public byte[] pulseFrames = {0, 1, 2, 0, 1};
    public int[] pulseX = {111, 107, 110, 111, 107};
    public int[] pulseY = {107, 126, 84, 101, 126};
    /**
     * The level-failed tables (wave, guide, hint and tip) all have ten entries. Update state 20
     * advances animIndex every fourth frame and wraps it at waveFrames.length, which is 10.
     */
    public byte[] waveFrames = {0, 0, 1, 2, 3, 2, 3, 2, 3, 2};
    public byte[] waveX = {43, 43, 59, 44, 53, 44, 53, 44, 53, 44};
    public int[] waveY = {98, 98, 92, 105, 107, 105, 107, 105, 107, 105};
    /**
     * A -1 entry marks a step where drawLevelEnd skips that hand piece. The guide and tip pieces
     * are tested through their frame tables, and the hint piece through hintX.
     */
    public byte[] guideFrames = {-1, -1, 0, -1, 0, -1, 0, -1, 0, -1};
    public byte[] guideX = {-1, -1, 40, -1, 40, -1, 40, -1, 40, -1};
    public int[] guideY = {-1, -1, 120, -1, 135, -1, 135, -1, 135, -1};
    public byte[] hintX = {-1, -1, 29, -1, 29, -1, 29, -1, 29, -1};
    public int[] hintY = {-1, -1, 73, -1, 88, -1, 88, -1, 88, -1};
    public byte[] tipFrames = {-1, -1, 0, -1, 0, -1, 0, -1, 0, -1};
    public int[] tipX = {-1, -1, 111, -1, 111, -1, 111, -1, 111, -1};
    public int[] tipY = {-1, -1, 107, -1, 122, -1, 122, -1, 122, -1};

    // =============== Puzzle gameplay state ===============
    public static byte puzzleType;
    /**
     * Each puzzle's update reads this flag to leave for state 19. The picture, towers and queens
     * puzzles compute it and switch in the same call. Most of the others set it while handling
     * input and switch on the following update.
     */
    public boolean solved;

    // ---- Picture scramble: 5x5 tiles of a picture ----
    public Image[] tileImages;
    /**
     * shadeTile is a uniformly translucent image drawn over finished cells. initPicture makes it
     * 30x30 for picture tiles, and initWordConfront makes it 19x18 for used letters, so it always
     * matches the puzzle that built it last.
     */
    public Image shadeTile;            // translucent overlay
    /**
     * Tile n belongs at row n / 5, column n % 5; in other words, cell (row, col) is home when it
     * holds 5 * row + col. Every cell stays -1 until the scramble, and the cell a tile was lifted
     * from is -1 while that tile is held.
     */
    public int[][] tileGrid;           // tile number per cell (-1 = empty)
    /**
     * Until this is set, the picture is drawn whole, no cell can be picked up (all cells are -1),
     * the win test is skipped and the timer does not run.
     */
    public boolean scrambleStarted;
    /**
     * heldTile is the number of the lifted tile, and -1 when no tile has been lifted since init.
     * heldRow and heldCol record the cell it came from, so that a swap can send the displaced tile
     * there.
     */
    public byte heldTile;
    public byte heldRow;
    public byte heldCol;
    /**
     * While this is true, a press of the select mask drops the tile instead of picking one up.
     */
    public boolean tileHeld;
    /**
     * Both coordinates run 0..4 and wrap at each edge.
     */
    public byte[] cursorPos;           // {col, row}

    // ---- Un-Scramble ----
    public String[][] words;
    /**
     * jumbledWord is an uppercase permutation of the current word. Its positions never move as
     * letters are typed; letterFree records which positions are still available.
     */
    public StringBuffer jumbledWord;
    /**
     * typedWord holds the letters taken so far, in order. checkWord lowercases it before
     * comparing.
     */
    public StringBuffer typedWord;
    public boolean[] letterFree;       // true = letter still available
    /**
     * cursorIndex is a position in jumbledWord. Cursor movement only ever lands on a position
     * whose letterFree entry is true.
     */
    public byte cursorIndex;
    /**
     * wordIndex runs 0..9 through words[puzzleIndex]. Reaching the end of the list sets solved.
     */
    public int wordIndex;
    public int puzzleIndex;
    /**
     * wordX is the x of the first letter box, chosen so that the row of boxes is centred on the
     * screen.
     */
    public int wordX;

    // ---- Sudoku ----
    public String[][] sudokuClues;
    /**
     * Clues, board and solution are 9x9 grids of digit strings, loaded row by row. A clue of "0"
     * marks an editable cell, and the board starts as a second copy of the clues.
     */
    public String[][] sudokuSolution;
    public String[][] sudokuBoard;
    /**
     * Both cursor coordinates run 0..8 and wrap at the edges.
     */
    public byte cursorRow;
    public byte cursorCol;
    /**
     * sudokuNo is drawn from randomInt(0, 8) and names both the puzzle file and the solution file.
     * reloadSudokuPuzzle reuses it to reset the board.
     */
    public byte sudokuNo;

    // ---- Word Confront ----
    public String[] wordConfrontWords;
    /**
     * An entry of 3 marks that answer line as already found. Entries start at 0 for each puzzle.
     */
    public byte[] wordFound;
    public byte[][] letterMask;        // 1 = letter cell present
    public StringBuffer scrambledLetters;
    public StringBuffer builtWord;
    /**
     * An entry of 1 marks a grid cell whose letter is already in builtWord, indexed by row * 5 +
     * col. checkConfrontWord clears all entries after every check.
     */
    public byte[] letterPicked;
    /**
     * pickedCol and pickedRow form a stack of picked cells, with pickedCount as its depth. Undo
     * pops the top entry to free the right cell.
     */
    public byte[] pickedCol;
    public byte[] pickedRow;
    public byte pickedCount;
    public byte wordLength;
    /**
     * gridCol and gridRow form the grid cursor. The movement code keeps it on cells whose
     * letterMask entry is 1.
     */
    public byte gridCol;
    public byte gridRow;
    public byte lastResult;            // 1 = found, 2 = wrong, 3 = already found
    /**
     * wordsFound counts newly found answers in the current puzzle. Ten of them advance to the next
     * puzzle.
     */
    public byte wordsFound;
    /**
     * puzzleNo indexes puzzleIds. Going past 1 means both puzzles are done.
     */
    public byte puzzleNo;
    /**
     * Two distinct puzzle file numbers, each from 0..13.
     */
    public byte[] puzzleIds;

    // ---- Tacoyaki ----
    public int[][] tacoGrid;
    /**
     * tacoGrid, just above, holds 0 or 1 per cell, and the puzzle is solved when all 25 cells are
     * 1. tacoPreview marks with 1 the cells of the move being animated and is cleared once the
     * move is applied.
     */
    public int[][] tacoPreview;
    /**
     * tacoStep runs 1..5 while a move animates and selects the in-between frame. It is back at 1
     * when idle.
     */
    public byte tacoStep;
    /**
     * While this is true, updateTacoyaki ignores all keys until the move has been committed.
     */
    public boolean tacoPreviewing;
    /**
     * tacoRow and tacoCol are the cursor. Each runs 0..4 and wraps.
     */
    public byte tacoRow;
    public byte tacoCol;

    // ---- Queens ----
    public byte[][] queenBoard;        // -2 = attacked, -1 = free, 0..7 = queen
    /**
     * queenCursor[0] is the first index into queenBoard and is drawn along x; queenCursor[1] is
     * the second index and is drawn along y. Both run 0..7 and wrap.
     */
    public byte[] queenCursor;
    /**
     * Entry k holds both board indices of the k-th queen placed, or -1 in both slots for a queen
     * not yet placed.
     */
    public byte[][] queenPos;
    /**
     * queenCount and queensPlaced go up together with each placement. Eight queens mark the puzzle
     * solved.
     */
    public byte queenCount;
    public byte queensPlaced;
    /**
     * canPlaceQueen is scratch state for placeQueen: it is set from the target cell and cleared
     * again when the placement runs.
     */
    public boolean canPlaceQueen;

    // ---- Math ----
    public StringBuffer mathAnswer;
    /**
     * mathExpected is the exact result of the current problem, and -1 before the first one is
     * generated.
     */
    public int mathExpected;
    /**
     * mathCorrect counts right answers since initMath. Wrong answers do not reduce it, and ten
     * right answers solve the puzzle.
     */
    public int mathCorrect;
    public int mathLeft;
    public int mathRight;
    public byte mathOp;

    // ---- Towers ----
    public byte[][] towerGrid;         // [row][peg], disk number or -1
    /**
     * heldDisk is the number of the lifted disk, or -1. Disks are numbered 0..3, and a disk may
     * only rest on a higher-numbered one, so 0 sits on top of a finished stack.
     */
    public byte heldDisk;
    /**
     * diskCol and diskRow give each disk's peg and row for drawing. moveDisk updates them on every
     * drop.
     */
    public byte[] diskCol;
    public byte[] diskRow;
    /**
     * towerCursor selects one of the four pegs (0..3) and wraps at both ends.
     */
    public byte towerCursor;
    public boolean diskHeld;
    /**
     * The source and target pegs are drawn separately and redrawn until they differ.
     */
    public byte towerSource;
    public byte towerTarget;

    // ---- Counting shapes ----
    public byte countLevel;
    /**
     * countTarget is how many shapes of the current level's kind are on the grid. It is also the
     * answer checkCount expects.
     */
    public byte countTarget;
    /**
     * countInput holds the typed answer, at most two digits. It is cleared for every new scatter.
     */
    public StringBuffer countInput;
    public byte countCorrect;          // right answers in the current level
    /**
     * countGrid holds a shapes frame per cell, or -1 for an empty cell. It has 4 rows of 7
     * columns, so 28 cells.
     */
    public byte[][] countGrid;
    /**
     * countTiles lists the shape frames used at the current level; entry countLevel is the kind
     * being counted.
     */
    public byte[] countTiles;
    /**
     * Indexed by column, these offsets shift each column of the counting grid down by its own
     * amount.
     */
    public byte[] countRowOffsets = {0, 7, 1, 9, 3, 1, 2};

    // ---- Pattern memory ----
    public byte patternLevel;
    /**
     * These are the pattern lengths for the ten levels. Finishing level index 9 solves the puzzle.
     * A length may not exceed 6, because newPattern draws shapes without repeats from six.
     */
    public byte[] patternLengths = {2, 3, 4, 4, 5, 6, 6, 6, 6, 6};
    /**
     * patternTarget holds shape ids 0..5 with no repeats, shown while showPattern is true.
     */
    public byte[] patternTarget;
    /**
     * patternInput holds the ids entered so far; positions not yet filled are -1 and are not
     * drawn.
     */
    public byte[] patternInput;
    /**
     * patternPos is the next input position. It only advances on a correct shape.
     */
    public byte patternPos;
    /**
     * patternSel selects one of the six choices, 0..5, wrapping at both ends.
     */
    public byte patternSel;
    /**
     * While this is true, the pattern is on screen and only the select mask is read, to hide it.
     */
    public boolean showPattern;

    public PuzzleGame(Device device) {
        super(device);
    }

    /**
     * Enters newState, saves the old state in previousState and restarts subStage at 0; the
     * loaders and the pause menu use subStage as their counter. Entering 16 here runs the puzzle's
     * init, so code that only resumes play assigns state directly.
     */
    public final void setState(byte newState) {
        previousState = state;
        state = newState;
        subStage = 0;

        switch (state) {
            case 14:
                gameState.reset();
                return;

            case 15:
                // The instructions for puzzle n are entry 1 + n of strings[4], wrapped by
                // listRenderer with a width of screenWidth - 30.
                menuList = listRenderer.wrapText(font, strings[4][1 + puzzleType], screenWidth - 30);
                visibleItems = new Vector();
                scrollPos = 0;
                // scrollMax is the last top row. 12 lines with 8 visible give 4, so scrollPos runs
                // 0..4. When everything fits, scrollMax is 0, and the > 0 test in update keeps
                // scrolling off.
                if (menuList.size() > visibleRows) {
                    scrollMax = menuList.size() - visibleRows;
                    // When the text scrolls, visibleItems holds exactly visibleRows lines.
                    // update's setElementAt calls rely on this, since they rewrite slots 0 to
                    // visibleRows - 1.
                    for (int i = 0; i < visibleRows; ++i)
                        visibleItems.addElement(menuList.elementAt(i));
                    return;
                }
                scrollMax = 0;
                for (int i = 0; i < menuList.size(); ++i)
                    visibleItems.addElement(menuList.elementAt(i));
                return;

            case 16:
                // lastPuzzlePlayed records the type being started. Each init below rebuilds that
                // puzzle's fields from scratch, so entering this state always starts a fresh
                // puzzle.
                gameState.play(1, -1);
                System.out.println("bPuzzleType = " + puzzleType);
                lastPuzzlePlayed = puzzleType;
                System.out.println("bLastPuzzlePlayed = " + lastPuzzlePlayed);
                switch (puzzleType) {
                    case 0:
                        initCounting();
                        return;
                    case 1:
                        initSudoku();
                        return;
                    case 2:
                        initPattern();
                        return;
                    case 3:
                        initWordConfront();
                        return;
                    case 4:
                        initPicture();
                        return;
                    case 5:
                        initUnscramble();
                        return;
                    case 6:
                        initTowers();
                        return;
                    case 7:
                        initMath();
                        return;
                    case 8:
                        initTacoyaki();
                        return;
                    case 9:
                        initQueens();
                        return;
                    default:
                        return;
                }

            case 17:
                // menuItems gets its own copy of strings[6]. The pause menu draws one bar per
                // entry and wraps its selection within that length.
                menuItems = new String[strings[6].length];
                System.arraycopy(strings[6], 0, menuItems, 0, menuItems.length);
                selectedIndex = 0;
                return;

            case 18:
                selectedIndex = 0;
                return;

            case 19:
                // Both end scenes restart their pose at animIndex 0 and set pendingStart, which
                // update state 19 uses to call play(2, 1) once after loading has finished.
                animIndex = 0;
                gameState.pendingStart = true;
                gameState.reset();
                return;

            case 20:
                animIndex = 0;
                gameState.pendingStart = true;
                gameState.reset();
                return;

            case 21:
                gameState.pendingStart = true;
                gameState.reset();
                return;
            default:
                return;
        }
    }

    /**
     * Runs one frame. frameCounter advances first, because blinking and animation timing test its
     * remainders; pollInput then refreshes keys. Each key test is a bit mask over keys, and in
     * most states the first matching test returns, so one action is handled per frame.
     */
    public final void update() {
        ++frameCounter;
        pollInput();

        switch (state) {
            case 14: // load the sprites of the chosen puzzle, a few per frame
                try {
                    // There are ten stages whatever the puzzle; stages a puzzle does not list load
                    // nothing. The bar in paint (subStage * 16 of 160 px) therefore fills evenly,
                    // and with no failures play starts on the eleventh update.
                    if (subStage >= 10) {
                        setState((byte) 16);
                        return;
                    }
                    switch (puzzleType) {
                        case 0:
                            switch (subStage) {
                                case 0:
                                    backgroundSprite = new SpriteSheet("backgrounds/bg0.sqa");
                                    stickSprite = new SpriteSheet("elements/stick.sqa");
                                    break;
                                case 1:
                                    leafSprite = new SpriteSheet("elements/leaf.sqa");
                                    patchSprite = new SpriteSheet("elements/patch.sqa");
                                    patch2Sprite = new SpriteSheet("elements/patch2.sqa");
                                    break;
                                case 2:
                                    grassSprite = new SpriteSheet("elements/grass.sqa");
                                    hudSprite = new SpriteSheet("elements/hud.sqa");
                                    break;
                                case 3:
                                    timerSprite = new SpriteSheet("elements/timer.sqa");
                                    operatorsSprite = new SpriteSheet("elements/operators.sqa");
                                    break;
                                case 4:
                                    shapesSprite = new SpriteSheet("elements/shapes.sqa");
                                    twigBoxSprite = new SpriteSheet("elements/twigBox.sqa");
                                    break;
                                case 5:
                                    expressionSprite = new SpriteSheet("elements/expression.sqa");
                                    break;
                                case 6:
                                    arrowSprite = new SpriteSheet("menu/arrow.sqa");
                                    menuBarSprite = new SpriteSheet("menu/menuBar.sqa");
                                    tickmarksSprite = new SpriteSheet("elements/tickmarks.sqa");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (subStage) {
                                case 0:
                                    backgroundSprite = new SpriteSheet("backgrounds/bg0.sqa");
                                    shapesSprite = new SpriteSheet("elements/shapes.sqa");
                                    break;
                                case 1:
                                    stickSprite = new SpriteSheet("elements/stick.sqa");
                                    leafSprite = new SpriteSheet("elements/leaf.sqa");
                                    break;
                                case 2:
                                    grassSprite = new SpriteSheet("elements/grass.sqa");
                                    stoneSprite = new SpriteSheet("elements/stone.sqa");
                                    break;
                                case 3:
                                    cursorSprite = new SpriteSheet("elements/cursors.sqa");
                                    hudSprite = new SpriteSheet("elements/hud.sqa");
                                    break;
                                case 4:
                                    eggSprite = new SpriteSheet("elements/egg.sqa");
                                    break;
                                case 5:
                                    arrowSprite = new SpriteSheet("menu/arrow.sqa");
                                    menuBarSprite = new SpriteSheet("menu/menuBar.sqa");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (subStage) {
                                case 0:
                                    backgroundSprite = new SpriteSheet("backgrounds/bg0.sqa");
                                    stickSprite = new SpriteSheet("elements/stick.sqa");
                                    break;
                                case 1:
                                    leafSprite = new SpriteSheet("elements/leaf.sqa");
                                    patchSprite = new SpriteSheet("elements/patch.sqa");
                                    break;
                                case 2:
                                    patch2Sprite = new SpriteSheet("elements/patch2.sqa");
                                    grassSprite = new SpriteSheet("elements/grass.sqa");
                                    break;
                                case 3:
                                    hudSprite = new SpriteSheet("elements/hud.sqa");
                                    timerSprite = new SpriteSheet("elements/timer.sqa");
                                    break;
                                case 4:
                                    shapesSprite = new SpriteSheet("elements/shapes.sqa");
                                    leafPatchSprite = new SpriteSheet("elements/leafPatch.sqa");
                                    break;
                                case 5:
                                    cursorSprite = new SpriteSheet("elements/cursors.sqa");
                                    expressionSprite = new SpriteSheet("elements/expression.sqa");
                                    break;
                                case 6:
                                    arrowSprite = new SpriteSheet("menu/arrow.sqa");
                                    menuBarSprite = new SpriteSheet("menu/menuBar.sqa");
                                    tickmarksSprite = new SpriteSheet("elements/tickmarks.sqa");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (subStage) {
                                case 0:
                                    backgroundSprite = new SpriteSheet("backgrounds/bg0.sqa");
                                    leafPatchSprite = new SpriteSheet("elements/leafPatch.sqa");
                                    break;
                                case 1:
                                    shapesSprite = new SpriteSheet("elements/shapes.sqa");
                                    patchSprite = new SpriteSheet("elements/patch.sqa");
                                    break;
                                case 2:
                                    stickSprite = new SpriteSheet("elements/stick.sqa");
                                    leafSprite = new SpriteSheet("elements/leaf.sqa");
                                    timerSprite = new SpriteSheet("elements/timer.sqa");
                                    break;
                                case 3:
                                    grassSprite = new SpriteSheet("elements/grass.sqa");
                                    twigBoxSprite = new SpriteSheet("elements/twigBox.sqa");
                                    break;
                                case 4:
                                    cursorSprite = new SpriteSheet("elements/cursors.sqa");
                                    hudSprite = new SpriteSheet("elements/hud.sqa");
                                    break;
                                case 5:
                                    expressionSprite = new SpriteSheet("elements/expression.sqa");
                                    tickmarksSprite = new SpriteSheet("elements/tickmarks.sqa");
                                    break;
                                case 6:
                                    arrowSprite = new SpriteSheet("menu/arrow.sqa");
                                    menuBarSprite = new SpriteSheet("menu/menuBar.sqa");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (subStage) {
                                case 0: {
                                    // one of three pictures at random
                                    int variantPic = resources.randomInt(0, 2);
                                    pictureSprite = new SpriteSheet("pictureFix/pic"
                                            + variantPic + ".sqa");
                                    break;
                                }
                                case 1:
                                    backgroundSprite = new SpriteSheet("backgrounds/bg0.sqa");
                                    break;
                                case 2:
                                    stickSprite = new SpriteSheet("elements/stick.sqa");
                                    leafSprite = new SpriteSheet("elements/leaf.sqa");
                                    break;
                                case 3:
                                    grassSprite = new SpriteSheet("elements/grass.sqa");
                                    patchSprite = new SpriteSheet("elements/patch.sqa");
                                    break;
                                case 4:
                                    timerSprite = new SpriteSheet("elements/timer.sqa");
                                    cursorSprite = new SpriteSheet("elements/cursors.sqa");
                                    break;
                                case 5:
                                    expressionSprite = new SpriteSheet("elements/expression.sqa");
                                    hudSprite = new SpriteSheet("elements/hud.sqa");
                                    break;
                                case 6:
                                    arrowSprite = new SpriteSheet("menu/arrow.sqa");
                                    menuBarSprite = new SpriteSheet("menu/menuBar.sqa");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            switch (subStage) {
                                case 0:
                                    backgroundSprite = new SpriteSheet("backgrounds/bg1.sqa");
                                    shapesSprite = new SpriteSheet("elements/shapes.sqa");
                                    break;
                                case 1:
                                    stickSprite = new SpriteSheet("elements/stick.sqa");
                                    leafSprite = new SpriteSheet("elements/leaf.sqa");
                                    break;
                                case 2:
                                    grassSprite = new SpriteSheet("elements/grass.sqa");
                                    patchSprite = new SpriteSheet("elements/patch.sqa");
                                    break;
                                case 3:
                                    timerSprite = new SpriteSheet("elements/timer.sqa");
                                    cursorSprite = new SpriteSheet("elements/cursors.sqa");
                                    break;
                                case 4:
                                    expressionSprite = new SpriteSheet("elements/expression.sqa");
                                    hudSprite = new SpriteSheet("elements/hud.sqa");
                                    dinoSprite = new SpriteSheet("elements/dino.sqa");
                                    break;
                                case 5:
                                    leafPatchSprite = new SpriteSheet("elements/leafPatch.sqa");
                                    twigBoxSprite = new SpriteSheet("elements/twigBox.sqa");
                                    break;
                                case 6:
                                    arrowSprite = new SpriteSheet("menu/arrow.sqa");
                                    menuBarSprite = new SpriteSheet("menu/menuBar.sqa");
                                    tickmarksSprite = new SpriteSheet("elements/tickmarks.sqa");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            switch (subStage) {
                                case 0:
                                    backgroundSprite = new SpriteSheet("backgrounds/bg1.sqa");
                                    stickSprite = new SpriteSheet("elements/stick.sqa");
                                    break;
                                case 1:
                                    leafSprite = new SpriteSheet("elements/leaf.sqa");
                                    patchSprite = new SpriteSheet("elements/patch.sqa");
                                    break;
                                case 2:
                                    grassSprite = new SpriteSheet("elements/grass.sqa");
                                    break;
                                case 3:
                                    dinoTailSprite = new SpriteSheet("elements/dinoTail.sqa");
                                    break;
                                case 4:
                                    towerSprite = new SpriteSheet("elements/tower.sqa");
                                    expressionSprite = new SpriteSheet("elements/expression.sqa");
                                    break;
                                case 5:
                                    timerSprite = new SpriteSheet("elements/timer.sqa");
                                    arrowSprite = new SpriteSheet("menu/arrow.sqa");
                                    menuBarSprite = new SpriteSheet("menu/menuBar.sqa");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 7:
                            switch (subStage) {
                                case 0:
                                    backgroundSprite = new SpriteSheet("backgrounds/bg1.sqa");
                                    stickSprite = new SpriteSheet("elements/stick.sqa");
                                    break;
                                case 1:
                                    leafSprite = new SpriteSheet("elements/leaf.sqa");
                                    chessBoardSprite = new SpriteSheet("elements/chessBoard.sqa");
                                    patchSprite = new SpriteSheet("elements/patch.sqa");
                                    break;
                                case 2:
                                    grassSprite = new SpriteSheet("elements/grass.sqa");
                                    hudSprite = new SpriteSheet("elements/hud.sqa");
                                    break;
                                case 3:
                                    twigBox2Sprite = new SpriteSheet("elements/twigBox2.sqa");
                                    leafPatchSprite = new SpriteSheet("elements/leafPatch.sqa");
                                    break;
                                case 4:
                                    timerSprite = new SpriteSheet("elements/timer.sqa");
                                    operatorsSprite = new SpriteSheet("elements/operators.sqa");
                                    break;
                                case 5:
                                    snakeSprite = new SpriteSheet("elements/snake.sqa");
                                    expressionSprite = new SpriteSheet("elements/expression.sqa");
                                    break;
                                case 6:
                                    arrowSprite = new SpriteSheet("menu/arrow.sqa");
                                    menuBarSprite = new SpriteSheet("menu/menuBar.sqa");
                                    tickmarksSprite = new SpriteSheet("elements/tickmarks.sqa");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            switch (subStage) {
                                case 0:
                                    backgroundSprite = new SpriteSheet("backgrounds/bg1.sqa");
                                    leafPatch3Sprite = new SpriteSheet("elements/leafPatch3.sqa");
                                    break;
                                case 1:
                                    stickSprite = new SpriteSheet("elements/stick.sqa");
                                    break;
                                case 2:
                                    leafSprite = new SpriteSheet("elements/leaf.sqa");
                                    stoneSprite = new SpriteSheet("elements/stone.sqa");
                                    break;
                                case 3:
                                    grassSprite = new SpriteSheet("elements/grass.sqa");
                                    break;
                                case 4:
                                    tacoShapesSprite = new SpriteSheet("elements/tacoShapes.sqa");
                                    hudSprite = new SpriteSheet("elements/hud.sqa");
                                    break;
                                case 5:
                                    arrowSprite = new SpriteSheet("menu/arrow.sqa");
                                    menuBarSprite = new SpriteSheet("menu/menuBar.sqa");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            switch (subStage) {
                                case 0:
                                    backgroundSprite = new SpriteSheet("backgrounds/bg1.sqa");
                                    stickSprite = new SpriteSheet("elements/stick.sqa");
                                    break;
                                case 1:
                                    trexSprite = new SpriteSheet("elements/trex.sqa");
                                    leafSprite = new SpriteSheet("elements/leaf.sqa");
                                    break;
                                case 2:
                                    grassSprite = new SpriteSheet("elements/grass.sqa");
                                    hudSprite = new SpriteSheet("elements/hud.sqa");
                                    break;
                                case 3:
                                    chessBoardSprite = new SpriteSheet("elements/chessBoard.sqa");
                                    stoneSprite = new SpriteSheet("elements/stone.sqa");
                                    twigBox2Sprite = new SpriteSheet("elements/twigBox2.sqa");
                                    break;
                                case 4:
                                    arrowSprite = new SpriteSheet("menu/arrow.sqa");
                                    menuBarSprite = new SpriteSheet("menu/menuBar.sqa");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // This line is reached only when every constructor in the stage returned. If
                    // one throws, the empty catch skips the increment, and the whole stage,
                    // including sheets it already built, runs again next frame.
                    ++subStage;
                } catch (Exception e) {
                }
                return;

            case 15: // puzzle instructions
                // The 0x4020 mask leaves the instructions. The canvas's own images are released
                // before loading starts, which frees memory for the puzzle sheets.
                if ((keys & 0x4020) != 0) {
                    app.gameCanvas.releaseImages();
                    setState((byte) 14);
                    return;
                }
                if ((keys & 0x404) != 0) {
                    // The 0x404 mask scrolls up one line by rewriting every visible slot from
                    // menuList starting at the new scrollPos. scrollPos can only be above 0 if
                    // scrolling was set up, so all slots exist.
                    if (scrollPos > 0) {
                        --scrollPos;
                        for (int i = 0; i < visibleRows; ++i)
                            visibleItems.setElementAt(menuList.elementAt(scrollPos + i), i);
                    }
                    return;
                }
                if ((keys & 0x900) != 0 && scrollMax > 0 && scrollPos < scrollMax) {
                    ++scrollPos;
                    for (int i = 0; i < visibleRows; ++i)
                        visibleItems.setElementAt(menuList.elementAt(scrollPos + i), i);
                }
                return;

            case 16: // puzzle play
                gameState.play(1, 1);
                if ((keys & 0x8000) != 0) {
                    setState((byte) 17);
                }
                // The timer ticks before the puzzle update, so a puzzle's limit test sees the time
                // including this frame.
                if (timerRunning)
                    tickTimer();
                switch (puzzleType) {
                    case 0:
                        updateCounting();
                        return;
                    case 1:
                        updateSudoku();
                        return;
                    case 2:
                        updatePattern();
                        return;
                    case 3:
                        updateWordConfront();
                        return;
                    case 4:
                        if (!solved)
                            updatePicture();
                        return;
                    case 5:
                        updateUnscramble();
                        return;
                    case 6:
                        if (!solved)
                            updateTowers();
                        return;
                    case 7:
                        updateMath();
                        return;
                    case 8:
                        updateTacoyaki();
                        return;
                    case 9:
                        if (!solved)
                            updateQueens();
                        return;
                    default:
                        return;
                }

            case 17: // pause menu
                if ((keys & 0x404) != 0) {
                    // While the confirmation (subStage 1) is shown, up and down are ignored, so
                    // the selection cannot move under the dialog. At either end the selection
                    // wraps, for example from 0 to menuItems.length - 1.
                    if (subStage == 0) {
                        if (selectedIndex > 0)
                            --selectedIndex;
                        else
                            selectedIndex = (byte) (menuItems.length - 1);
                    }
                    return;
                }
                if ((keys & 0x900) != 0) {
                    if (subStage == 0) {
                        if (selectedIndex < menuItems.length - 1)
                            ++selectedIndex;
                        else
                            selectedIndex = 0;
                    }
                    return;
                }
                if ((keys & 0x4020) != 0) {
                    // Item 0 resumes by assigning state directly, because setState(16) would run
                    // the puzzle's init and restart it. Item 1 opens the options, and item 2 only
                    // shows a question and sets subStage 1.
                    if (selectedIndex == 0) {
                        state = 16;
                    } else if (selectedIndex == 1) {
                        setState((byte) 18);
                    } else if (selectedIndex == 2 && subStage == 0) {
                        // ask for confirmation before leaving
                        visibleItems = listRenderer.wrapText(font, strings[0][15], screenWidth - 30);
                        subStage = 1;
                    }
                    return;
                }
                if ((keys & 0x8000) != 0) {
                    // The 0x8000 mask confirms the exit only while the question is shown. The
                    // state is still 17, so clearPuzzleImages frees by puzzleType before
                    // changeScreen takes over.
                    if (subStage == 1) {
                        clearPuzzleImages();
                        app.changeScreen((byte) 0, (byte) 5);
                    }
                    return;
                }
                if ((keys & 0x10000) != 0) {
                    // The 0x10000 mask cancels the question and returns to menu navigation with
                    // the selection unchanged.
                    if (subStage == 1)
                        subStage = 0;
                }
                return;

            case 18: // options: volume and on/off toggle
                // Going back with setState(17) also resets selectedIndex to 0 and rebuilds
                // menuItems.
                if ((keys & 0x10000) != 0) {
                    setState((byte) 17);
                    return;
                }
                if ((keys & 0x404) != 0) {
                    // There are only two rows, so 1 - selectedIndex flips between 0 and 1, and up
                    // and down have the same effect.
                    selectedIndex = (byte) (1 - selectedIndex);
                    return;
                }
                if ((keys & 0x900) != 0) {
                    selectedIndex = (byte) (1 - selectedIndex);
                    return;
                }
                if ((keys & 0x4020) != 0) {
                    // Selecting the volume row steps the volume up; from 90 one press gives 100,
                    // and the next gives 0. Selecting the second row flips vibrationSetting
                    // between 0 and 1.
                    if (selectedIndex == 0) {
                        // step by 10, wrap to 0 after 100
                        if (gameState.getVolume() < 100)
                            gameState.setVolume(gameState.getVolume() + 10);
                        else
                            gameState.setVolume(0);
                    } else if (selectedIndex == 1) {
                        vibrationSetting = (byte) (1 - vibrationSetting);
                    }
                }
                return;

            case 19: // level complete
                // The scene loads in up to ten stages like state 14; stage 8 loads the jingle, and
                // stage 9 only fills the bar. Keys are not read until every stage has passed.
                if (subStage < 10) {
                    try {
                        switch (subStage) {
                            case 0:
                                backgroundSprite = new SpriteSheet("backgrounds/bg0.sqa");
                                break;
                            case 1:
                                stickSprite = new SpriteSheet("elements/stick.sqa");
                                break;
                            case 2:
                                grassSprite = new SpriteSheet("elements/grass.sqa");
                                break;
                            case 3:
                                hudSprite = new SpriteSheet("elements/hud.sqa");
                                break;
                            case 4:
                                stoneSprite = new SpriteSheet("elements/stone.sqa");
                                break;
                            case 5:
                                leafPatchSprite = new SpriteSheet("elements/leafPatch.sqa");
                                break;
                            case 6:
                                levelCompleteSprite = new SpriteSheet("elements/levelComplete.sqa");
                                break;
                            case 7:
                                shadowSprite = new SpriteSheet("elements/shadow.sqa");
                                handsSprite = new SpriteSheet("elements/hands.sqa");
                                break;
                            case 8:
                                loadCompleteJingle();
                                break;
                            default:
                                break;
                        }
                        ++subStage;
                    } catch (Exception e) {
                    }
                    return;
                }
                // pendingStart makes play(2, 1) run once, on the first frame after loading
                // finishes.
                if (gameState.pendingStart) {
                    gameState.play(2, 1);
                    gameState.pendingStart = false;
                }
                // The pose advances every third frame, so the five-step loop takes 15 frames.
                if (frameCounter % 3 == 0) {
                    ++animIndex;
                    if (animIndex >= bounceFrames.length)
                        animIndex = 0;
                }
                // Both exits free the scene sheets (the state is still 19) and then scan
                // solvedFlags. Any 0 entry means an unsolved puzzle remains, and control goes to
                // changeScreen, with a different target for each mask. Only when every entry is 1
                // does the game-complete state follow.
                if ((keys & 0x8000) != 0) {
                    clearPuzzleImages();
                    for (int i = 0; i < solvedFlags.length; ++i)
                        if (solvedFlags[i] == 0) {
                            app.changeScreen((byte) 0, (byte) 11);
                            return;
                        }
                    setState((byte) 21);
                    return;
                }
                if ((keys & 0x10000) != 0) {
                    clearPuzzleImages();
                    for (int i = 0; i < solvedFlags.length; ++i)
                        if (solvedFlags[i] == 0) {
                            app.changeScreen((byte) 0, (byte) 5);
                            return;
                        }
                    setState((byte) 21);
                }
                return;

            case 20: // level failed
                // The failed scene uses stages 0..7; stages 8 and 9 just complete the bar. A
                // failing constructor repeats its stage as in state 14.
                if (subStage < 10) {
                    try {
                        switch (subStage) {
                            case 0:
                                backgroundSprite = new SpriteSheet("backgrounds/bg0.sqa");
                                break;
                            case 1:
                                stickSprite = new SpriteSheet("elements/stick.sqa");
                                break;
                            case 2:
                                grassSprite = new SpriteSheet("elements/grass.sqa");
                                break;
                            case 3:
                                hudSprite = new SpriteSheet("elements/hud.sqa");
                                break;
                            case 4:
                                stoneSprite = new SpriteSheet("elements/stone.sqa");
                                break;
                            case 5:
                                leafPatchSprite = new SpriteSheet("elements/leafPatch.sqa");
                                break;
                            case 6:
                                levelFailSprite = new SpriteSheet("elements/levelFail.sqa");
                                break;
                            case 7:
                                handsSprite = new SpriteSheet("elements/hands.sqa");
                                break;
                            default:
                                break;
                        }
                        ++subStage;
                    } catch (Exception e) {
                    }
                    return;
                }
                // The pose advances every fourth frame through the ten-step tables.
                if (frameCounter % 4 == 0) {
                    ++animIndex;
                    if (animIndex >= waveFrames.length)
                        animIndex = 0;
                }
                // The 0x8000 mask retries. puzzleType is unchanged, so state 14 reloads the same
                // puzzle's sheets and state 16 re-inits it from scratch.
                if ((keys & 0x8000) != 0) {
                    clearPuzzleImages();
                    setState((byte) 14);
                    return;
                }
                if ((keys & 0x10000) != 0) {
                    clearPuzzleImages();
                    app.changeScreen((byte) 0, (byte) 5);
                }
                return;

            case 21: // all puzzles solved
                // Only stage 0 builds a sheet. The nine remaining stages let the shared progress
                // bar fill before the picture is drawn.
                if (subStage < 10) {
                    try {
                        switch (subStage) {
                            case 0:
                                gameCompleteSprite = new SpriteSheet("elements/gameComplete.sqa");
                                break;
                            default:
                                break;
                        }
                        ++subStage;
                    } catch (Exception e) {
                    }
                    return;
                }
                if (gameState.pendingStart) {
                    gameState.play(2, 1);
                    gameState.pendingStart = false;
                }
                // The 0x4020 mask leaves the final screen after freeing the remaining sheets.
                if ((keys & 0x4020) != 0) {
                    clearPuzzleImages();
                    app.changeScreen((byte) 0, (byte) 5);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws the current state over a full-screen clip and a flat fill. While a state is still
     * loading (14, 21, or 19 and 20 through drawLevelEnd), only text and a progress bar are drawn,
     * because the sheets are not built yet.
     */
    public final void paint(Graphics g) {
        g.setFont(resources.font);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x78C0B1);
        g.fillRect(0, 0, screenWidth, screenHeight);

        switch (state) {
            case 14: // loading bar
                // Skipping the text every fourth frame makes it blink. The filled part of the bar
                // is subStage * 16 px, reaching the full 160 px at stage 10.
                if (frameCounter % 4 != 0) {
                    font.drawString(g, strings[0][8], screenWidth >> 1,
                            screenHeight - 20, (byte) 34);
                }
                g.setColor(0x616A6A);
                g.fillRect(8, screenHeight - 15, 160, 3);
                g.setColor(0xFFF7B5);
                g.fillRect(8, screenHeight - 15, subStage * 16, 3);
                return;

            case 15:
                app.gameCanvas.paintBackground(g, true);
                font.drawString(g, strings[3][puzzleType], screenWidth >> 1,
                        4, (byte) 33);
                listRenderer.draw(g, font, visibleItems, visibleRows, 20,
                        screenWidth >> 1, 40, (byte) 33, 0);
                // The arrows appear only when the text is longer than the visible rows.
                if (scrollMax > 0) {
                    arrowSprite.draw(g, 3, screenWidth, screenHeight - 30, 40);
                    arrowSprite.draw(g, 2, screenWidth, 30, 24);
                }
                font.drawString(g, strings[0][20], screenWidth >> 1,
                        screenHeight - 5, (byte) 34);
                return;

            case 16:
                switch (puzzleType) {
                    case 0:
                        drawCounting(g);
                        return;
                    case 1:
                        drawSudoku(g);
                        return;
                    case 2:
                        drawPattern(g);
                        return;
                    case 3:
                        drawWordConfront(g);
                        return;
                    case 4:
                        drawPicture(g);
                        return;
                    case 5:
                        drawUnscramble(g);
                        return;
                    case 6:
                        drawTowers(g);
                        return;
                    case 7:
                        drawMath(g);
                        return;
                    case 8:
                        drawTacoyaki(g);
                        return;
                    case 9:
                        drawQueens(g);
                        return;
                    default:
                        return;
                }

            case 17:
                backgroundSprite.draw(g, 0, 0, 0, 20);
                drawOptions(g, menuItems, screenWidth >> 1, 60);
                // The question box is sized from its line count: with 2 lines and rowHeight 12,
                // its top is at screenHeight - 59 and its height is 34, so its bottom edge sits at
                // screenHeight - 25, where the text block ends.
                if (subStage == 1) {
                    // confirmation dialog box
                    g.setColor(0x78C0B1);
                    g.fillRect(10, screenHeight - 20 - visibleItems.size()
                            * rowHeight - 15, screenWidth - 20,
                            visibleItems.size() * rowHeight + 10);
                    g.setColor(0x616A6A);
                    g.drawRect(10, screenHeight - 20 - visibleItems.size()
                            * rowHeight - 15, screenWidth - 20,
                            visibleItems.size() * rowHeight + 10);
                    listRenderer.draw(g, font, visibleItems, 10, rowHeight,
                            screenWidth >> 1, screenHeight - 25
                                    - visibleItems.size() * rowHeight, (byte) 33, 0);
                    drawSoftKeys(g, strings[0][2], strings[0][3], true);
                }
                return;

            case 18: {
                backgroundSprite.draw(g, 0, 0, 0, 20);
                font.drawString(g, strings[1][2], screenWidth >> 1, 4, (byte) 33);
                g.setColor(0xFF000000);
                int boxY = 0;
                // The outline box follows the selection: y 80 is the volume row and y 120 the
                // on/off row, and the box starts 5 px above each.
                if (selectedIndex == 0)
                    boxY = 80;
                else
                    boxY = 120;
                g.drawRect(10, boxY - 5, screenWidth - 20, 25);
                font.drawString(g, strings[0][11], 40, 80, (byte) 9);
                font.drawString(g, ":", screenWidth >> 1, 80, (byte) 9);
                font.drawString(g, "" + gameState.getVolume(), (screenWidth >> 1) + 20, 80, (byte) 9);
                font.drawString(g, strings[0][12], 40, 120, (byte) 9);
                font.drawString(g, ":", screenWidth >> 1, 120, (byte) 9);
                // vibrationSetting, which is 0 or 1, selects between entries 17 and 18 of
                // strings[0].
                font.drawString(g, strings[0][17 + vibrationSetting], (screenWidth >> 1) + 20, 120, (byte) 9);
                drawSoftKeys(g, null, strings[0][5], true);
                return;
            }

            case 19:
                drawLevelEnd(g);
                return;

            case 20:
                drawLevelEnd(g);
                return;

            case 21:
                // Until the game-complete sheet exists, this state shows the same blinking text
                // and bar as state 14.
                if (subStage < 10) {
                    if (frameCounter % 4 != 0) {
                        font.drawString(g, strings[0][8], screenWidth >> 1,
                                screenHeight - 20, (byte) 34);
                    }
                    g.setColor(0x616A6A);
                    g.fillRect(8, screenHeight - 15, 160, 3);
                    g.setColor(0xFFF7B5);
                    g.fillRect(8, screenHeight - 15, subStage * 16, 3);
                    return;
                }
                gameCompleteSprite.draw(g, 0, 0, 0, 20);
                return;

            default:
                return;
        }
    }

    // vertical list of menu bars with the selected entry marked by arrows
    private void drawOptions(Graphics g, String[] list, int x, int startY) {
        // The bars overlap by one pixel: row i starts at startY + i * (barHeight - 1), and its
        // label sits barHeight / 2 + 1 below that. Only the selected row uses font and gets arrows
        // at both bar ends; the other rows use altFont. optionFrames and optionXs need at least
        // list.length entries.
        for (int i = 0; i < list.length; ++i) {
            menuBarSprite.draw(g, optionFrames[i], optionXs[i], startY + i
                    * (menuBarSprite.getFrameHeight(0) - 1), 20);
            if (i == selectedIndex) {
                font.drawString(g, list[i], x, startY + i
                                * (menuBarSprite.getFrameHeight(0) - 1)
                                + (menuBarSprite.getFrameHeight(0) / 2 + 1), (byte) 36);
                arrowSprite.draw(g, 0, optionXs[i], startY + i
                        * (menuBarSprite.getFrameHeight(0) - 1)
                        + (menuBarSprite.getFrameHeight(0) / 2 + 1), 10);
                arrowSprite.draw(g, 1, optionXs[i]
                        + menuBarSprite.getFrameWidth(optionFrames[i]), startY
                        + i * (menuBarSprite.getFrameHeight(0) - 1)
                        + (menuBarSprite.getFrameHeight(0) / 2 + 1), 6);
            } else {
                altFont.drawString(g, list[i], x, startY + i
                                * (menuBarSprite.getFrameHeight(0) - 1)
                                + (menuBarSprite.getFrameHeight(0) / 2 + 1), (byte) 36);
            }
        }
    }

    // draws hudSprite frame 0 or frame 1 at (0,0)
    private void drawBanner(Graphics g, byte whichFrame) {
        // Values other than 0 and 1 draw nothing.
        if (whichFrame == 0) {
            hudSprite.draw(g, 0, 0, 0, 20);
            return;
        }
        if (whichFrame == 1) {
            hudSprite.draw(g, 1, 0, 0, 20);
        }
    }

    // resets the timer; limit is in seconds
    private void startTimer(int limit) {
        // Clears every counter and stops the clock. The calling puzzle's update turns timerRunning
        // on, so counting begins on its first play frame rather than during loading.
        timerRunning = false;
        timeUnit = limit / 10;
        elapsedTicks = 0;
        tickFraction = 0;
        secondsPart = 0;
        minutesPart = 0;
        elapsedSeconds = 0;
    }

    // advances the timer by 60 ms per frame
    private void tickTimer() {
        // elapsedTicks grows by 60 per play update and is read as milliseconds. After 1092 updates
        // it is 65520, so sec is 65, secondsPart is 5, minutesPart is 1 and elapsedSeconds is 65.
        elapsedTicks += 60;
        tickFraction = elapsedTicks % 1000;
        tickFraction /= 17;
        int sec = elapsedTicks / 1000;
        secondsPart = sec % 60;
        minutesPart = sec / 60;
        elapsedSeconds = minutesPart * 60 + secondsPart;
    }

    // draws one timer segment for each remaining tenth of the time limit
    private void drawTimer(Graphics g) {
        // The segment count is 10 - elapsedSeconds / timeUnit. With a 90 s limit (timeUnit 9) at
        // 40 s, 40 / 9 = 4, so six segments remain, drawn leftward from x 137 one frame width
        // apart. At or past the limit the count is 0 or negative, and none are drawn.
        timerSprite.draw(g, 1, 146, 162, 20);
        for (int i = 0; i < 10 - elapsedSeconds / timeUnit; ++i)
            timerSprite.draw(g, 0, 137 - i
                    * timerSprite.getFrameWidth(0), 169, 24);
    }

    /**
     * Restarting at frame 0 means a new right or wrong reaction replaces one still playing, from
     * its beginning.
     */
    private void setAnimState(byte animState) {
        this.animState = animState;
        animFrame = 0;
    }

    /**
     * In the idle state the face follows frameSequence, and from step 5 it adds an overlay that
     * alternates between frames 3 and 4 by parity, plus frame 5 on even steps from 8. A right (1)
     * or wrong (2) reaction shows frame 6 on step 0 and then frame 7 or 8, with tickmark frame 0
     * or 1 blinking at the screen centre. The null test lets puzzles that load no tickmarks sheet,
     * such as type 6, still show the face.
     */
    private void drawAnimFrame(Graphics g, int x, int y) {
        if (animState == 0) {
            expressionSprite.draw(g, frameSequence[animFrame], x, y, 20);
            if (animFrame >= 5) {
                if (animFrame % 2 != 0)
                    expressionSprite.draw(g, 3, x + 6, y + 27, 20);
                else
                    expressionSprite.draw(g, 4, x + 3, y + 29, 20);
            }
            if (animFrame >= 8 && animFrame % 2 == 0) {
                expressionSprite.draw(g, 5, x + 31, y - 1, 20);
            }
        } else if (animState == 1) {
            if (frameCounter % 4 != 0 && tickmarksSprite != null)
                tickmarksSprite.draw(g, 0, screenWidth >> 1, 159, 33);
            if (animFrame == 0) {
                expressionSprite.draw(g, 6, x, y, 20);
                return;
            }
            expressionSprite.draw(g, 7, x, y, 20);
        } else if (animState == 2) {
            if (frameCounter % 4 != 0 && tickmarksSprite != null)
                tickmarksSprite.draw(g, 1, screenWidth >> 1, 159, 33);
            if (animFrame == 0) {
                expressionSprite.draw(g, 6, x, y, 20);
                return;
            }
            expressionSprite.draw(g, 8, x, y, 20);
        }
    }

    /**
     * All three states step every fourth frame. The idle cycle restarts after frameSequence.length
     * steps, and a reaction falls back to idle after 4 steps, which is 16 frames.
     */
    private void advanceAnimation() {
        if (animState == 0) {
            if (frameCounter % 4 == 0) {
                ++animFrame;
                if (animFrame >= frameSequence.length)
                    setAnimState((byte) 0);
            }
        } else if (animState == 1) {
            if (frameCounter % 4 == 0) {
                ++animFrame;
                if (animFrame >= 4)
                    setAnimState((byte) 0);
            }
        } else if (animState == 2 && frameCounter % 4 == 0) {
            ++animFrame;
            if (animFrame >= 4)
                setAnimState((byte) 0);
        }
    }

    // level complete / level failed scene
    private void drawLevelEnd(Graphics g) {
        // Shared by states 19 and 20. While the scene's sheets are still loading it draws only the
        // progress bar, because the sheet fields are null until then. After that it draws the
        // common backdrop and then the pose for animIndex.
        if (subStage < 10) {
            if (frameCounter % 4 != 0) {
                font.drawString(g, strings[0][8], screenWidth >> 1,
                        screenHeight - 20, (byte) 34);
            }
            g.setColor(0x616A6A);
            g.fillRect(8, screenHeight - 15, 160, 3);
            g.setColor(0xFFF7B5);
            g.fillRect(8, screenHeight - 15, subStage * 16, 3);
            return;
        }
        backgroundSprite.draw(g, 0, 0, 0, 20);
        leafPatchSprite.draw(g, 0, screenWidth >> 1, -16, 17);
        stickSprite.draw(g, 2, 3, 1, 20);
        drawBanner(g, (byte) 0);
        stoneSprite.draw(g, 0, 0, 165, 20);
        stickSprite.draw(g, 0, 162, 0, 20);
        stickSprite.draw(g, 0, 163, 147, 20);
        stickSprite.draw(g, 1, -6, 1, 20);
        stickSprite.draw(g, 1, -6, 149, 20);
        // The complete pose draws title frame 4, then the shadow, the bouncing figure and three
        // hand pieces, each taken from its five-entry table at animIndex.
        if (state == 19) {
            levelCompleteSprite.draw(g, 4, screenWidth >> 1, 36, 17);
            shadowSprite.draw(g, blinkFrames[animIndex], screenWidth >> 1, blinkY[animIndex],
                    17);
            levelCompleteSprite
                    .draw(g, bounceFrames[animIndex], screenWidth >> 1, bounceY[animIndex], 17);
            handsSprite.draw(g, 1 + kidFrames[animIndex], kidX[animIndex], kidY[animIndex],
                    20);
            handsSprite.draw(g, 0, signX[animIndex], signY[animIndex], 20);
            handsSprite.draw(g, 4 + pulseFrames[animIndex], pulseX[animIndex], pulseY[animIndex],
                    20);
        } else if (state == 20) {
            levelFailSprite.draw(g, 3, screenWidth >> 1, 36, 17);
            // From step 4 on, two extra pieces switch between two positions on even and odd steps.
            // Step 1 alone adds frame 0 at (73, 112).
            if (animIndex >= 4) {
                if (animIndex % 2 == 0) {
                    levelFailSprite.draw(g, 1, 49, 99, 20);
                    levelFailSprite.draw(g, 2, 99, 97, 20);
                } else {
                    levelFailSprite.draw(g, 1, 34, 101, 20);
                    levelFailSprite.draw(g, 2, 112, 106, 20);
                }
            }
            levelFailSprite.draw(g, 4 + waveFrames[animIndex], waveX[animIndex],
                    waveY[animIndex], 20);
            if (animIndex == 1)
                levelFailSprite.draw(g, 0, 73, 112, 20);
            if (guideFrames[animIndex] != -1)
                handsSprite.draw(g, 1 + guideFrames[animIndex], guideX[animIndex],
                        guideY[animIndex], 20);
            if (hintX[animIndex] != -1)
                handsSprite.draw(g, 0, hintX[animIndex], hintY[animIndex], 20);
            if (tipFrames[animIndex] != -1)
                handsSprite.draw(g, 4 + tipFrames[animIndex], tipX[animIndex], tipY[animIndex],
                        20);
        }
        grassSprite.draw(g, 0, 3, screenHeight, 36);
        // Both scenes label the soft keys "Yes" and "No". update maps the 0x8000 and 0x10000 masks
        // to its two exits.
        drawSoftKeys(g, "Yes", "No", true);
    }

    // ---- Picture scramble ----

    private void initPicture() {
        // tileImages are cut from pictureSprite, so that sheet must already be loaded, which stage
        // 0 of state 14 does for this puzzle. The grid stays all -1 and the clock stopped until
        // the scramble, and startTimer(90) sets the limit that updatePicture checks.
        solved = false;
        tileImages = new Image[25];
        buildTileImages();
        tileGrid = new int[5][5];
        for (int i = 0; i < tileGrid.length; ++i)
            for (int j = 0; j < tileGrid[i].length; ++j)
                tileGrid[i][j] = -1;
        scrambleStarted = false;
        heldTile = -1;
        tileHeld = false;
        cursorPos = new byte[2];
        for (int i = 0; i < cursorPos.length; ++i)
            cursorPos[i] = 0;
        heldRow = 0;
        heldCol = 0;
        startTimer(90);
        setAnimState((byte) 0);
    }

    /**
     * The win test runs only after the scramble, because before it every cell is -1 and would fail
     * anyway. solved is set true and cleared by the first cell whose value differs from 5 * row +
     * col; the break leaves only the inner loop, which is enough since nothing sets it true again.
     */
    private void updatePicture() {
        if (scrambleStarted) {
            // solved when every tile is back at its home cell
            solved = true;
            for (int i = 0; i < tileGrid.length; ++i) {
                for (int j = 0; j < tileGrid[i].length; ++j) {
                    if (tileGrid[i][j] != 5 * i + j) {
                        solved = false;
                        break;
                    }
                }
            }
        }
        if (solved) {
            solvedFlags[4] = 1;
            clearPuzzleImages();
            setState((byte) 19);
            return;
        }
        if (scrambleStarted)
            advanceAnimation();
        // At 90 counted seconds the puzzle frees its sheets and enters the failed scene.
        if (elapsedSeconds >= 90) {
            clearPuzzleImages();
            setState((byte) 20);
        }
        // pick up a tile, or drop / swap the held one
        if ((keys & 0x4020) != 0) {
            if (!tileHeld) {
                // Tiles already home and empty cells (all of them before the scramble) can't be
                // picked up. Lifting empties the cell to -1 and remembers where the tile came
                // from, for a possible swap.
                if (tileGrid[cursorPos[1]][cursorPos[0]] != 5 * cursorPos[1] + cursorPos[0]
                        && tileGrid[cursorPos[1]][cursorPos[0]] != -1) {
                    tileHeld = true;
                    heldTile = (byte) tileGrid[cursorPos[1]][cursorPos[0]];
                    heldRow = cursorPos[1];
                    heldCol = cursorPos[0];
                    tileGrid[cursorPos[1]][cursorPos[0]] = -1;
                }
            } else if (tileGrid[cursorPos[1]][cursorPos[0]] != 5 * cursorPos[1]
                    + cursorPos[0]) {
                tileHeld = false;
                if (tileGrid[cursorPos[1]][cursorPos[0]] == -1) {
                    tileGrid[cursorPos[1]][cursorPos[0]] = heldTile;
                } else {
                    tileGrid[heldRow][heldCol] = tileGrid[cursorPos[1]][cursorPos[0]];
                    tileGrid[cursorPos[1]][cursorPos[0]] = heldTile;
                }
                // The face reacts right when the dropped tile reached its home, and wrong
                // otherwise.
                if (tileGrid[cursorPos[1]][cursorPos[0]] != 5 * cursorPos[1] + cursorPos[0]) {
                    setAnimState((byte) 2);
                    return;
                }
                setAnimState((byte) 1);
            }
            return;
        }
        if ((keys & 0x10000) != 0) {
            // The 0x10000 mask scrambles only once. It fills the grid and starts the clock in the
            // same step, so time counts only while tiles can move.
            if (!scrambleStarted) {
                scrambleStarted = true;
                shuffleTiles();
                timerRunning = true;
            }
            return;
        }
        if ((keys & 0x2040) != 0) {
            // Left and right change cursorPos[0], and up and down change cursorPos[1], each
            // wrapping between 0 and 4.
            cursorPos[0] = (byte) (cursorPos[0] >= 4 ? 0 : cursorPos[0] + 1);
            return;
        }
        if ((keys & 0x1010) != 0) {
            cursorPos[0] = (byte) (cursorPos[0] <= 0 ? 4 : cursorPos[0] - 1);
            return;
        }
        if ((keys & 0x900) != 0) {
            cursorPos[1] = (byte) (cursorPos[1] >= 4 ? 0 : cursorPos[1] + 1);
            return;
        }
        if ((keys & 0x404) != 0) {
            cursorPos[1] = (byte) (cursorPos[1] <= 0 ? 4 : cursorPos[1] - 1);
        }
    }

    /**
     * Deals the numbers 0..24 without repeats: each cell takes a random remaining entry of the
     * deck, which is then removed, so the grid ends as a permutation. Tiles that happen to land on
     * their home cell are shaded at once and cannot be picked up.
     */
    private void shuffleTiles() {
        Vector deck = new Vector(25);
        for (int i = 0; i < deck.capacity(); ++i)
            deck.addElement(new Integer(i));
        for (int i = 0; i < tileGrid.length; ++i) {
            for (int j = 0; j < tileGrid[i].length; ++j) {
                int pick = resources.randomInt(0, deck.size() - 1);
                Integer tileNo = (Integer) deck.elementAt(pick);
                tileGrid[i][j] = tileNo.intValue();
                deck.removeElementAt(pick);
                System.out.println("tile no " + tileGrid[i][j]);
            }
        }
    }

    // cuts the picture into 25 tiles of 30x30
    private void buildTileImages() {
        // Each mutable 30x30 image gets the whole picture drawn shifted by (-c * 30, -r * 30), so
        // only that tile's area falls inside it. Index r * 5 + c matches the home rule used by
        // tileGrid. tileImages must already have 25 slots.
        for (int i = 0; i < tileImages.length; ++i)
            tileImages[i] = Image.createImage(30, 30);
        // There are 900 = 30 * 30 ARGB pixels. createRGBImage with processAlpha true keeps their
        // alpha, so drawing shadeTile darkens a tile instead of covering it.
        int[] pixels = new int[900];
        for (int i = 0; i < pixels.length; ++i)
            pixels[i] = 0xAF000000;
        shadeTile = Image.createRGBImage(pixels, 30, 30, true);
        int idx = 0;
        for (int r = 0; r < 5; ++r) {
            for (int c = 0; c < 5; ++c) {
                Graphics tileGraphics = tileImages[idx].getGraphics();
                pictureSprite.draw(tileGraphics, 0, -(c * 30), -(r * 30), 20);
                ++idx;
            }
        }
        System.gc();
    }

    /**
     * The board's top-left corner is at (13, 9) with a 30 px pitch. Six lines each way, from x 13
     * to 163 and y 9 to 159, frame the 5x5 cells. Before the scramble and after a win, the whole
     * picture is drawn instead of tiles.
     */
    private void drawPicture(Graphics g) {
        backgroundSprite.draw(g, 0, 0, 0, 20);
        stickSprite.draw(g, 0, 153, 0, 20);
        stickSprite.draw(g, 1, 2, -1, 20);
        stickSprite.draw(g, 2, 2, -2, 20);
        stickSprite.draw(g, 2, 3, 150, 20);
        if (solved) {
            pictureSprite.draw(g, 0, 13, 9, 20);
        } else if (!scrambleStarted) {
            pictureSprite.draw(g, 0, 13, 9, 20);
        } else {
            // The board area is filled first, so the empty cell left by a held tile shows as a
            // blank square.
            g.setColor(0xFF000000);
            g.fillRect(13, 9, pictureSprite.getFrameWidth(0), pictureSprite.getFrameHeight(0));
            for (int r = 0; r < tileGrid.length; ++r)
                for (int c = 0; c < tileGrid[r].length; ++c)
                    if (tileGrid[r][c] != -1)
                        g.drawImage(tileImages[tileGrid[r][c]], 13 + c * 30, 9 + r * 30, 20);
            // shade tiles already in place
            for (int r = 0; r < tileGrid.length; ++r)
                for (int c = 0; c < tileGrid[r].length; ++c)
                    if (tileGrid[r][c] == 5 * r + c)
                        g.drawImage(shadeTile, 13 + c * 30, 9 + r * 30, 20);
            g.setColor(0);
            for (int k = 0; k < 6; ++k) {
                g.drawLine(13, 9 + k * 30, 163, 9 + k * 30);
                g.drawLine(13 + k * 30, 9, 13 + k * 30, 159);
            }
            // The cursor blinks, hidden on every fourth frame, and is offset 6 px up and left so
            // that it surrounds the cell.
            if (frameCounter % 4 != 0) {
                cursorSprite.draw(g, 3, 13 + cursorPos[0] * 30 - 6,
                        9 + cursorPos[1] * 30 - 6, 20);
            }
        }
        patchSprite.draw(g, 0, 0, 159, 20);
        grassSprite.draw(g, 0, 3, screenHeight, 36);
        drawAnimFrame(g, 9, 165);
        drawTimer(g);
        leafSprite.draw(g, 0, -8, 11, 20);
        leafSprite.draw(g, 0, 0, 31, 20);
        leafSprite.draw(g, 2, 164, 116, 20);
        leafSprite.draw(g, 3, 167, 133, 20);
        if (!scrambleStarted) {
            drawSoftKeys(g, null, "Scramble", true);
        }
    }

    // ---- Un-Scramble ----

    // picks 10 random words from the word list
    private void initUnscramble() {
        // Only pool[0] and words[0] are used, since puzzleIndex is set to 0. Ten distinct line
        // indices are drawn from the file, so it needs at least ten lines. The first word is then
        // scrambled and a 180-second limit set.
        solved = false;
        puzzleIndex = 0;
        wordIndex = 0;
        words = new String[1][10];
        String[][] pool = new String[1][];
        for (int i = 0; i < 1; ++i)
            pool[0] = resources.loadLines(0, "/puzzles/unScramble/puzzle0.txt");
        Vector sel = new Vector(pool[puzzleIndex].length);
        for (int i = 0; i < sel.capacity(); ++i)
            sel.addElement(new Integer(i));
        for (int i = 0; i < 10; ++i) {
            int pick = resources.randomInt(0, sel.size() - 1);
            Integer widx = (Integer) sel.elementAt(pick);
            words[puzzleIndex][i] = pool[puzzleIndex][widx.intValue()];
            sel.removeElementAt(pick);
        }
        for (int i = 0; i < words[puzzleIndex].length; ++i)
            System.out.println("words " + words[puzzleIndex][i]);
        cursorIndex = 0;
        scrambleWord();
        startTimer(180);
        setAnimState((byte) 0);
    }

    // shuffles the letters of the current word
    private void scrambleWord() {
        // Builds an uppercase permutation: jumbledWord starts as one space per letter, and each
        // position i is replaced by a random character taken out of src. Every letter, including
        // repeated ones, is used exactly once, so "dog" may become "GDO".
        StringBuffer src = new StringBuffer(words[puzzleIndex][wordIndex].toUpperCase());
        jumbledWord = new StringBuffer();
        typedWord = new StringBuffer();
        for (int i = 0; i < src.length(); ++i)
            jumbledWord.append(" ");
        for (int i = 0; i < jumbledWord.length(); ++i) {
            int pick = resources.randomInt(0, src.length() - 1);
            jumbledWord.deleteCharAt(i);
            jumbledWord.insert(i, src.charAt(pick));
            src.deleteCharAt(pick);
        }
        System.out.println("stb jumbled " + jumbledWord.toString());
        letterFree = new boolean[jumbledWord.length()];
        for (int i = 0; i < jumbledWord.length(); ++i)
            letterFree[i] = true;
        // With the pitch being frame 8's width + 1, wordX = (screenWidth - length * pitch) / 2.
        // Five letters at a 21 px pitch span 105 px, with half of the remaining width on each
        // side.
        wordX = jumbledWord.length() * (shapesSprite.getFrameWidth(8) + 1);
        wordX = (screenWidth - wordX) / 2;
        cursorIndex = 0;
    }

    /**
     * Compares the stored word with typedWord lowercased, so list entries can only match if they
     * are lowercase. A match plays the right reaction and scrambles the next word, or sets solved
     * after the tenth. A mismatch vibrates and keeps typedWord, so letters can be undone.
     */
    private void checkWord() {
        if (words[puzzleIndex][wordIndex]
                .equals(typedWord.toString().toLowerCase())) {
            setAnimState((byte) 1);
            if (wordIndex < words[puzzleIndex].length - 1) {
                ++wordIndex;
                scrambleWord();
                return;
            }
            solved = true;
            return;
        }
        device.vibrate(50);
        setAnimState((byte) 2);
    }

    private void updateUnscramble() {
        if (solved) {
            solvedFlags[5] = 1;
            clearPuzzleImages();
            setState((byte) 19);
            return;
        }
        if (!timerRunning)
            timerRunning = true;
        if (elapsedSeconds >= 180) {
            clearPuzzleImages();
            setState((byte) 20);
        }
        advanceAnimation();
        // take the letter under the cursor and move to the next free one
        if ((keys & 0x4020) != 0) {
            // The cursor always rests on a free letter, which is taken here. The forward search
            // then wraps around the word and ends, because a free letter remains whenever
            // typedWord is still shorter than the word.
            letterFree[cursorIndex] = false;
            if (typedWord.length() < jumbledWord.length()) {
                typedWord.append(jumbledWord.charAt(cursorIndex));
                System.out.println("sub word " + typedWord.length());
                // Once every letter is taken, the cursor stays where it is. paint hides it, and
                // left and right are ignored until an undo.
                if (typedWord.length() >= jumbledWord.length())
                    return;
                byte next;
                if (cursorIndex + 1 >= jumbledWord.length())
                    next = 0;
                else
                    next = (byte) (cursorIndex + 1);
                while (!letterFree[next]) {
                    if (++next > jumbledWord.length() - 1)
                        next = 0;
                }
                cursorIndex = next;
            }
            return;
        }
        // The 0x1010 mask moves the cursor left to the previous free letter, wrapping from 0 to
        // the last position. The 0x2040 branch below does the same rightward.
        if ((keys & 0x1010) != 0) {
            if (typedWord.length() < jumbledWord.length()) {
                byte next;
                if (cursorIndex - 1 < 0)
                    next = (byte) (jumbledWord.length() - 1);
                else
                    next = (byte) (cursorIndex - 1);
                while (!letterFree[next]) {
                    if (--next < 0)
                        next = (byte) (jumbledWord.length() - 1);
                }
                cursorIndex = next;
            }
            return;
        }
        if ((keys & 0x2040) != 0) {
            if (typedWord.length() < jumbledWord.length()) {
                byte next;
                if (cursorIndex + 1 >= jumbledWord.length())
                    next = 0;
                else
                    next = (byte) (cursorIndex + 1);
                while (!letterFree[next]) {
                    if (++next > jumbledWord.length() - 1)
                        next = 0;
                }
                cursorIndex = next;
            }
            return;
        }
        // Checking does not need a full word. A partial word simply fails to match and counts as
        // wrong.
        if ((keys & 0x10000) != 0) {
            checkWord();
            return;
        }
        // undo the last typed letter
        if ((keys & 0x40000) != 0 && typedWord.length() > 0) {
            // The undo frees the first used position holding the same letter, which for a repeated
            // letter may be a different copy than the one typed but looks the same. The cursor
            // jumps to that position.
            char last = typedWord.charAt(typedWord.length() - 1);
            for (int i = 0; i < jumbledWord.length(); ++i) {
                if (last == jumbledWord.charAt(i) && !letterFree[i]) {
                    letterFree[i] = true;
                    cursorIndex = (byte) i;
                    break;
                }
            }
            typedWord.deleteCharAt(typedWord.length() - 1);
        }
    }

    /**
     * Only free letters get a box and a glyph, so taken letters leave gaps. The typed word is
     * centred at y 110; because >> binds more loosely than -, the x is (screenWidth - width) / 2.
     */
    private void drawUnscramble(Graphics g) {
        if (!solved) {
            backgroundSprite.draw(g, 0, 0, 0, 20);
            leafPatchSprite.draw(g, 0, 0, 65, 20);
            leafPatchSprite.draw(g, 0, 0, 35, 20);
            stickSprite.draw(g, 1, -6, 4, 20);
            stickSprite.draw(g, 0, 162, 3, 20);
            stickSprite.draw(g, 2, 2, 25, 20);
            stickSprite.draw(g, 2, 3, 94, 20);
            dinoSprite.draw(g, 0, 135, 0, 20);
            for (int i = 0; i < jumbledWord.length(); ++i) {
                if (letterFree[i]) {
                    shapesSprite.draw(g, 4, wordX
                            + i * (shapesSprite.getFrameWidth(8) + 1), 63, 20);
                    font.drawString(g, "" + jumbledWord.charAt(i), wordX + i
                                    * (shapesSprite.getFrameWidth(8) + 1)
                                    + shapesSprite.getFrameWidth(8) / 2, 63
                                    + shapesSprite.getFrameHeight(8) / 2, (byte) 36);
                }
            }
            // The cursor blinks and is hidden once every letter is typed, which matches the input
            // code ignoring movement then.
            if (frameCounter % 4 != 0 && typedWord.length() < jumbledWord.length()) {
                cursorSprite.draw(g, 0, wordX + cursorIndex
                                * (shapesSprite.getFrameWidth(8) + 1) - 5, 58,
                        20);
            }
            twigBoxSprite.draw(g, 0, 33, 103, 20);
            twigBoxSprite.draw(g, 2, 66, 93, 20);
            twigBoxSprite.draw(g, 1, 121, 100, 20);
            font.drawString(g, typedWord.toString(), screenWidth
                            - font.stringWidth(typedWord.toString()) >> 1, 110,
                    (byte) 9);
            patchSprite.draw(g, 0, 0, 159, 20);
            grassSprite.draw(g, 0, 3, screenHeight, 36);
            drawAnimFrame(g, 9, 165);
            drawTimer(g);
            leafSprite.draw(g, 0, 0, 24, 20);
            leafSprite.draw(g, 0, 0, 125, 20);
            leafSprite.draw(g, 0, -5, 134, 20);
            leafSprite.draw(g, 1, 0, 36, 20);
            leafSprite.draw(g, 4, -2, 220, 20);
            leafSprite.draw(g, 3, 167, 140, 20);
            leafSprite.draw(g, 2, 160, 123, 20);
            drawSoftKeys(g, null, "Check", true);
        }
    }

    // ---- Sudoku ----

    private void initSudoku() {
        // Clues and board are read from the same puzzle file, so the board starts equal to the
        // clues. Each row comes from a separate loadLines call with that row's index.
        solved = false;
        sudokuClues = new String[9][];
        sudokuBoard = new String[9][];
        sudokuSolution = new String[9][];
        sudokuNo = (byte) resources.randomInt(0, 8);
        System.out.println("puzzle no " + sudokuNo);
        for (int i = 0; i < 9; ++i)
            sudokuClues[i] = resources.loadLines(i,
                    "/puzzles/sudoku/puzzle" + sudokuNo + ".txt");
        for (int i = 0; i < 9; ++i)
            sudokuBoard[i] = resources.loadLines(i,
                    "/puzzles/sudoku/puzzle" + sudokuNo + ".txt");
        for (int i = 0; i < 9; ++i)
            sudokuSolution[i] = resources.loadLines(i,
                    "/puzzles/sudoku/solution" + sudokuNo + ".txt");
        cursorRow = 0;
        cursorCol = 0;
    }

    /**
     * Discards all player entries by reloading the board from the puzzle file. The clues and the
     * solution are left unchanged.
     */
    private void reloadSudokuPuzzle() {
        sudokuBoard = new String[9][];
        for (int i = 0; i < 9; ++i)
            sudokuBoard[i] = resources.loadLines(i,
                    "/puzzles/sudoku/puzzle" + sudokuNo + ".txt");
        cursorRow = 0;
        cursorCol = 0;
    }

    /**
     * Compares board and solution cell by cell as strings, and any difference clears solved.
     * Leaving only the inner loop is enough, because nothing sets solved back to true during the
     * scan.
     */
    private void checkSudokuSolved() {
        solved = true;
        for (int i = 0; i < sudokuSolution.length; ++i) {
            for (int j = 0; j < sudokuSolution[i].length; ++j) {
                if (!sudokuSolution[i][j].equals(sudokuBoard[i][j])) {
                    solved = false;
                    break;
                }
            }
        }
    }

    /**
     * solved is evaluated each frame before input, so a completing entry is recognised on the next
     * update and the scene starts on the update after that. This puzzle sets no time limit. The
     * cursor uses single bits (0x400 up, 0x800 down, 0x1000 left, 0x2000 right), each wrapping
     * between 0 and 8.
     */
    private void updateSudoku() {
        if (solved) {
            solvedFlags[1] = 1;
            clearPuzzleImages();
            setState((byte) 19);
            return;
        }
        checkSudokuSolved();
        if ((keys & 0x400) != 0) {
            if (cursorRow <= 0) {
                cursorRow = 8;
                return;
            }
            --cursorRow;
            return;
        }
        if ((keys & 0x800) != 0) {
            if (cursorRow >= 8) {
                cursorRow = 0;
                return;
            }
            ++cursorRow;
            return;
        }
        if ((keys & 0x1000) != 0) {
            if (cursorCol <= 0) {
                cursorCol = 8;
                return;
            }
            --cursorCol;
            return;
        }
        if ((keys & 0x2000) != 0) {
            if (cursorCol >= 8) {
                cursorCol = 0;
                return;
            }
            ++cursorCol;
            return;
        }
        // The 0x10000 mask is consumed here without effect, so it can never reach the editing
        // branches below.
        if ((keys & 0x10000) != 0) {
            return;
        }
        // clue cells cannot be edited
        if (Integer.parseInt(sudokuClues[cursorRow][cursorCol]) != 0) {
            return;
        }
        // Bits 0x1 through 0x200 write "0" through "9". "0" clears the cell, since drawSudoku
        // draws no digit for 0.
        if ((keys & 0x1) != 0) {
            sudokuBoard[cursorRow][cursorCol] = "0";
            return;
        }
        if ((keys & 0x2) != 0) {
            sudokuBoard[cursorRow][cursorCol] = "1";
            return;
        }
        if ((keys & 0x4) != 0) {
            sudokuBoard[cursorRow][cursorCol] = "2";
            return;
        }
        if ((keys & 0x8) != 0) {
            sudokuBoard[cursorRow][cursorCol] = "3";
            return;
        }
        if ((keys & 0x10) != 0) {
            sudokuBoard[cursorRow][cursorCol] = "4";
            return;
        }
        if ((keys & 0x20) != 0) {
            sudokuBoard[cursorRow][cursorCol] = "5";
            return;
        }
        if ((keys & 0x40) != 0) {
            sudokuBoard[cursorRow][cursorCol] = "6";
            return;
        }
        if ((keys & 0x80) != 0) {
            sudokuBoard[cursorRow][cursorCol] = "7";
            return;
        }
        if ((keys & 0x100) != 0) {
            sudokuBoard[cursorRow][cursorCol] = "8";
            return;
        }
        if ((keys & 0x200) != 0) {
            sudokuBoard[cursorRow][cursorCol] = "9";
            return;
        }
        if ((keys & 0x40000) != 0) {
            reloadSudokuPuzzle();
        }
    }

    /**
     * Cells sit at a pitch of the frame width + 1 from (11, 13). Editable cells use shapes frame 3
     * and clue cells frame 4, and any nonzero board value is drawn centred in its cell, so clue
     * digits appear too.
     */
    private void drawSudoku(Graphics g) {
        backgroundSprite.draw(g, 0, 0, 0, 20);
        stickSprite.draw(g, 0, 162, 3, 20);
        stickSprite.draw(g, 1, -6, 4, 20);
        stickSprite.draw(g, 2, 2, 55, 20);
        stickSprite.draw(g, 3, 3, 108, 20);
        stickSprite.draw(g, 4, 57, 2, 20);
        stickSprite.draw(g, 4, 109, 2, 20);
        for (int r = 0; r < sudokuClues.length; ++r) {
            for (int c = 0; c < sudokuClues[r].length; ++c) {
                if (Integer.parseInt(sudokuClues[r][c]) == 0) {
                    shapesSprite.draw(g, 3, 11 + c
                            * (shapesSprite.getFrameWidth(3) + 1), 13 + r
                            * (shapesSprite.getFrameWidth(3) + 1), 20);
                } else {
                    shapesSprite.draw(g, 4, 11 + c
                            * (shapesSprite.getFrameWidth(4) + 1), 13 + r
                            * (shapesSprite.getFrameWidth(4) + 1), 20);
                }
                if (Integer.parseInt(sudokuBoard[r][c]) != 0) {
                    font.drawString(g, sudokuBoard[r][c], 11 + c
                                    * (shapesSprite.getFrameWidth(4) + 1)
                                    + (shapesSprite.getFrameWidth(4) + 1) / 2, 13
                                    + r * (shapesSprite.getFrameWidth(4) + 1)
                                    + (shapesSprite.getFrameWidth(4) + 1) / 2,
                            (byte) 36);
                }
            }
        }
        g.setColor(0xFF00FF00);
        if (frameCounter % 4 != 0)
            cursorSprite.draw(g, 0, 11 + cursorCol
                    * (shapesSprite.getFrameWidth(4) + 1) - 5, 13 + cursorRow
                    * (shapesSprite.getFrameWidth(4) + 1) - 5, 20);
        leafSprite.draw(g, 1, -2, 38, 20);
        leafSprite.draw(g, 0, -6, 22, 20);
        leafSprite.draw(g, 2, 159, 173, 20);
        leafSprite.draw(g, 2, 173, 166, 20);
        leafSprite.draw(g, 3, 166, 157, 20);
        grassSprite.draw(g, 0, 3, screenHeight, 36);
        stoneSprite.draw(g, 0, 0, 165, 20);
        eggSprite.draw(g, 0, 56, 191, 20);
        grassSprite.draw(g, 0, 3, screenHeight, 36);
    }

    // ---- Word Confront ----

    // picks two different puzzles out of 14
    private void initWordConfront() {
        // Draws two distinct puzzle numbers from 0..13, redrawing the second until it differs. The
        // 342 pixels make the 19x18 shadeTile that covers used letters.
        solved = false;
        puzzleNo = 0;
        puzzleIds = new byte[2];
        puzzleIds[0] = (byte) resources.randomInt(0, 13);
        puzzleIds[1] = (byte) resources.randomInt(0, 13);
        while (puzzleIds[1] == puzzleIds[0]) {
            puzzleIds[1] = (byte) resources.randomInt(0, 13);
        }
        System.out.println("word 1" + puzzleIds[0]);
        System.out.println("word 2" + puzzleIds[1]);
        loadWordConfrontPuzzle();
        int[] pixels = new int[342];
        for (int i = 0; i < pixels.length; ++i)
            pixels[i] = 0xAF000000;
        shadeTile = Image.createRGBImage(pixels, 19, 18, true);
        setAnimState((byte) 0);
    }

    // the first word of the puzzle file gives the letters, all lines are the answers
    private void loadWordConfrontPuzzle() {
        // Resets the found count, the picks and the timer for each puzzle, so each of the two
        // puzzles gets its own 120 seconds. The grid has ceil(length / 5) rows: a 7-letter line
        // gives 2 rows, with row 0 full and row 1 holding columns 0 and 1.
        wordsFound = 0;
        wordConfrontWords = resources.loadLines(
                0,
                "/puzzles/wordConfront/puzzle" + puzzleIds[puzzleNo]
                        + ".txt");
        wordFound = new byte[wordConfrontWords.length];
        wordLength = (byte) wordConfrontWords[0].length();
        letterPicked = new byte[wordConfrontWords.length];
        byte rows = (byte) (wordLength / 5);
        if (wordLength % 5 != 0)
            ++rows;
        letterMask = new byte[rows][5];
        for (byte i = 0; i < rows; ++i)
            for (byte j = 0; j < 5; ++j)
                letterMask[i][j] = 0;
        for (byte i = 0; i < rows; ++i) {
            for (byte j = 0; j < 5; ++j) {
                if (i * 5 + j < wordConfrontWords[0].length())
                    letterMask[i][j] = 1;
            }
        }
        gridCol = 0;
        gridRow = 0;
        pickedCol = new byte[wordLength];
        pickedRow = new byte[wordLength];
        pickedCount = 0;
        StringBuffer src = new StringBuffer(wordConfrontWords[0].toUpperCase());
        scrambledLetters = new StringBuffer();
        for (int i = 0; i < wordConfrontWords[0].length(); ++i) {
            int pick = resources.randomInt(0, src.length() - 1);
            scrambledLetters.append(src.charAt(pick));
            src.deleteCharAt(pick);
        }
        builtWord = new StringBuffer();
        lastResult = 0;
        startTimer(120);
    }

    /**
     * The clock is turned on here on the first frame of each puzzle, because
     * loadWordConfrontPuzzle stops it again through startTimer.
     */
    private void updateWordConfront() {
        if (solved) {
            solvedFlags[3] = 1;
            clearPuzzleImages();
            setState((byte) 19);
            return;
        }
        if (!timerRunning)
            timerRunning = true;
        if (elapsedSeconds >= 120) {
            clearPuzzleImages();
            setState((byte) 20);
        }
        advanceAnimation();
        // Up from row 0 wraps to the last row and then climbs while that column is empty there.
        // With 7 letters and the cursor in column 3, the last row has no column 3, so the cursor
        // lands back on row 0.
        if ((keys & 0x404) != 0) {
            if (gridRow > 0) {
                --gridRow;
            } else {
                gridRow = (byte) (letterMask.length - 1);
                while (letterMask[gridRow][gridCol] == 0)
                    --gridRow;
            }
            return;
        }
        // Down from the last row wraps to row 0. Otherwise it steps only if the cell below holds a
        // letter, so on a short last row the cursor stays put.
        if ((keys & 0x900) != 0) {
            if (gridRow >= letterMask.length - 1) {
                gridRow = 0;
            } else if (gridRow < letterMask.length) {
                if (letterMask[gridRow + 1][gridCol] != 0)
                    ++gridRow;
            }
            return;
        }
        // Left from column 0 wraps to column 4 and then moves back to the last lettered column of
        // the row.
        if ((keys & 0x1010) != 0) {
            if (gridCol > 0) {
                --gridCol;
            } else {
                gridCol = 4;
                while (letterMask[gridRow][gridCol] == 0)
                    --gridCol;
            }
            return;
        }
        // Right wraps to column 0 at the end of the row, or where the next cell has no letter.
        if ((keys & 0x2040) != 0) {
            if (gridCol >= 4 || letterMask[gridRow][gridCol + 1] == 0) {
                gridCol = 0;
            } else if (gridCol < 4) {
                ++gridCol;
            }
            return;
        }
        if ((keys & 0x10000) != 0) {
            checkConfrontWord();
            return;
        }
        // A cell already used is ignored; otherwise its letter is appended and its position pushed
        // for undo.
        if ((keys & 0x4020) != 0) {
            if (letterPicked[gridRow * 5 + gridCol] != 1) {
                builtWord.append(scrambledLetters.charAt(gridRow * 5 + gridCol));
                letterPicked[gridRow * 5 + gridCol] = 1;
                pickedCol[pickedCount] = gridCol;
                pickedRow[pickedCount] = gridRow;
                ++pickedCount;
            }
        }
        // undo the last picked letter
        else if ((keys & 0x40000) != 0 && builtWord.length() > 0) {
            // The undo pops the most recent pick and frees that exact cell, keeping letterPicked,
            // the stack and builtWord in step.
            --pickedCount;
            letterPicked[pickedRow[pickedCount] * 5 + pickedCol[pickedCount]] = 0;
            builtWord.deleteCharAt(builtWord.length() - 1);
        }
    }

    private void checkConfrontWord() {
        String built = new String(builtWord).toLowerCase();
        for (int i = 0; i < wordConfrontWords.length; ++i) {
            if (!built.equals(wordConfrontWords[i])) {
                lastResult = 2;
                setAnimState((byte) 2);
                continue;
            }
            if (wordFound[i] != 3) {
                lastResult = 1;
                wordFound[i] = 3;
                setAnimState((byte) 1);
                ++wordsFound;
                // Ten new answers finish a puzzle. The first puzzle is then replaced by the
                // second, and finishing the second sets solved.
                if (wordsFound >= 10) {
                    ++puzzleNo;
                    if (puzzleNo >= 2) {
                        solved = true;
                    } else {
                        loadWordConfrontPuzzle();
                    }
                }
            } else {
                device.vibrate(50);
                lastResult = 3;
                setAnimState((byte) 2);
            }
            break;
        }
        if (lastResult == 2)
            device.vibrate(50);
        // The selection is cleared after every check, right or wrong, so each attempt starts from
        // an empty word.
        builtWord.delete(0, builtWord.length());
        for (int i = 0; i < letterPicked.length; ++i)
            letterPicked[i] = 0;
        pickedCount = 0;
    }

    /**
     * Letter cells are laid out five per row from (25, 48) at a pitch of shapes frame 0's width +
     * 8, cell i being column i % 5 and row i / 5. Used cells get shadeTile on top.
     */
    private void drawWordConfront(Graphics g) {
        backgroundSprite.draw(g, 0, 0, 0, 20);
        drawBanner(g, (byte) 0);
        leafPatchSprite.draw(g, 0, 0, 65, 20);
        leafPatchSprite.draw(g, 0, 0, 35, 20);
        stickSprite.draw(g, 2, 2, 21, 20);
        stickSprite.draw(g, 2, 3, 94, 20);
        stickSprite.draw(g, 1, -6, 4, 20);
        stickSprite.draw(g, 0, 162, 3, 20);
        for (byte i = 0; i < wordLength; ++i) {
            shapesSprite.draw(g, 0, 25 + i % 5
                            * (shapesSprite.getFrameWidth(0) + 8), 48 + i / 5
                            * (shapesSprite.getFrameWidth(0) + 8), 20);
            font.drawString(g, "" + scrambledLetters.charAt(i), 25 + i % 5
                            * (shapesSprite.getFrameWidth(0) + 8)
                            + (shapesSprite.getFrameWidth(0) >> 1), 48 + i / 5
                            * (shapesSprite.getFrameWidth(0) + 8)
                            + (shapesSprite.getFrameWidth(0) >> 1), (byte) 36);
            if (letterPicked[i] == 1)
                g.drawImage(shadeTile, 25 + i % 5
                        * (shapesSprite.getFrameWidth(0) + 8), 48 + i / 5
                        * (shapesSprite.getFrameWidth(0) + 8), 20);
        }
        cursorSprite.draw(g, 2, 25 + gridCol
                        * (shapesSprite.getFrameWidth(0) + 8) - 10, 48 + gridRow
                        * (shapesSprite.getFrameWidth(0) + 8) - 5, 20);
        twigBoxSprite.draw(g, 0, 33, 103, 20);
        twigBoxSprite.draw(g, 2, 66, 93, 20);
        twigBoxSprite.draw(g, 1, 121, 100, 20);
        font.drawString(g, "" + builtWord,
                screenWidth - font.stringWidth(builtWord.toString()) >> 1, 110, (byte) 9);
        patchSprite.draw(g, 0, 0, 159, 20);
        grassSprite.draw(g, 0, 3, screenHeight, 36);
        drawTimer(g);
        drawAnimFrame(g, 9, 165);
        leafSprite.draw(g, 0, 0, 24, 20);
        leafSprite.draw(g, 0, 0, 125, 20);
        leafSprite.draw(g, 0, -5, 134, 20);
        leafSprite.draw(g, 1, 0, 36, 20);
        leafSprite.draw(g, 3, 167, 140, 20);
        leafSprite.draw(g, 2, 160, 123, 20);
        if (solved)
            return;
        drawSoftKeys(g, null, "Check", true);
    }

    // ---- Tacoyaki ----

    private void initTacoyaki() {
        // Loads the layout numbered by randomInt(0, 5) row by row and parses each cell to 0 or 1.
        // The reset key calls this again, which can pick a different layout. This puzzle has no
        // time limit.
        solved = false;
        tacoGrid = new int[5][5];
        String[][] pool = new String[5][5];
        int variant = resources.randomInt(0, 5);
        for (int i = 0; i < 5; ++i)
            pool[i] = resources.loadLines(i,
                    "/puzzles/tacoyaki/puzzle" + variant + ".txt");
        for (int r = 0; r < 5; ++r)
            for (int c = 0; c < 5; ++c)
                tacoGrid[r][c] = Integer.parseInt(pool[r][c]);
        tacoPreview = new int[5][5];
        tacoStep = 1;
        tacoRow = 0;
        tacoCol = 0;
        tacoPreviewing = false;
    }

    /**
     * solved is computed before input, so a winning move is seen on the next update and the scene
     * starts one update later. A move animates first: the select press sets tacoStep 1, each later
     * update adds one, and when it passes 5 the preview is cleared and the flips are applied. All
     * keys wait until then.
     */
    private void updateTacoyaki() {
        if (solved) {
            solvedFlags[8] = 1;
            clearPuzzleImages();
            setState((byte) 19);
            return;
        }
        solved = true;
        for (int r = 0; r < 5; ++r)
            for (int c = 0; c < 5; ++c)
                if (tacoGrid[r][c] != 1) {
                    solved = false;
                    break;
                }
        if (tacoPreviewing) {
            // play the flip animation, then apply the move
            ++tacoStep;
            if (tacoStep > 5) {
                tacoPreviewing = false;
                tacoStep = 1;
                for (int r = 0; r < 5; ++r)
                    for (int c = 0; c < 5; ++c)
                        tacoPreview[r][c] = 0;
                applyTacoMove(true);
            }
            return;
        }
        // The cursor moves on the 0x404, 0x900, 0x1010 and 0x2040 masks, wrapping between 0 and 4
        // in both directions.
        if ((keys & 0x404) != 0) {
            if (tacoRow <= 0) {
                tacoRow = 4;
                return;
            }
            --tacoRow;
            return;
        }
        if ((keys & 0x900) != 0) {
            if (tacoRow >= 4) {
                tacoRow = 0;
                return;
            }
            ++tacoRow;
            return;
        }
        if ((keys & 0x1010) != 0) {
            if (tacoCol <= 0) {
                tacoCol = 4;
                return;
            }
            --tacoCol;
            return;
        }
        if ((keys & 0x2040) != 0) {
            if (tacoCol >= 4) {
                tacoCol = 0;
                return;
            }
            ++tacoCol;
            return;
        }
        // The 0x10000 mask resets by re-running initTacoyaki, which loads a fresh random layout
        // instead of undoing moves.
        if ((keys & 0x10000) != 0) {
            initTacoyaki();
            return;
        }
        if ((keys & 0x4020) != 0) {
            tacoPreviewing = true;
            applyTacoMove(false);
        }
    }

    // flips the cursor cell and its four neighbours, or only marks them for the animation
    private void applyTacoMove(boolean commit) {
        // The move covers the cursor cell and its four neighbours, clipped at the edges, so a
        // corner move touches 3 cells and an edge move 4. With commit true, each covered cell
        // flips between 0 and 1; otherwise the cells are only marked in tacoPreview for the
        // animation.
        if (commit) {
            tacoGrid[tacoRow][tacoCol] = 1 - tacoGrid[tacoRow][tacoCol];
            if (tacoCol - 1 >= 0)
                tacoGrid[tacoRow][tacoCol - 1] = 1 - tacoGrid[tacoRow][tacoCol - 1];
            if (tacoCol + 1 < 5)
                tacoGrid[tacoRow][tacoCol + 1] = 1 - tacoGrid[tacoRow][tacoCol + 1];
            if (tacoRow - 1 >= 0)
                tacoGrid[tacoRow - 1][tacoCol] = 1 - tacoGrid[tacoRow - 1][tacoCol];
            if (tacoRow + 1 < 5)
                tacoGrid[tacoRow + 1][tacoCol] = 1 - tacoGrid[tacoRow + 1][tacoCol];
        } else {
            tacoPreview[tacoRow][tacoCol] = 1;
            if (tacoCol - 1 >= 0)
                tacoPreview[tacoRow][tacoCol - 1] = 1;
            if (tacoCol + 1 < 5)
                tacoPreview[tacoRow][tacoCol + 1] = 1;
            if (tacoRow - 1 >= 0)
                tacoPreview[tacoRow - 1][tacoCol] = 1;
            if (tacoRow + 1 < 5)
                tacoPreview[tacoRow + 1][tacoCol] = 1;
        }
    }

    /**
     * Idle cells draw frame 1 for 0 and frame 7 for 1, and the cursor cell uses frames 0 and 8
     * instead. During a move, a marked 0 cell shows frames 2 to 6 as tacoStep goes from 1 to 5,
     * and a marked 1 cell shows 6 down to 2. After the flip each then settles on its opposite idle
     * frame.
     */
    private void drawTacoyaki(Graphics g) {
        backgroundSprite.draw(g, 0, 0, 0, 20);
        drawBanner(g, (byte) 1);
        leafPatch3Sprite.draw(g, 0, 19, 26, 20);
        stickSprite.draw(g, 1, 10, 13, 20);
        stickSprite.draw(g, 0, 148, 14, 20);
        stickSprite.draw(g, 2, 2, 15, 20);
        stickSprite.draw(g, 3, 3, 155, 20);
        leafSprite.draw(g, 0, -3, 38, 20);
        leafSprite.draw(g, 0, 0, 125, 20);
        leafSprite.draw(g, 0, -2, 136, 20);
        leafSprite.draw(g, 1, -3, 50, 20);
        leafSprite.draw(g, 2, 163, 28, 20);
        leafSprite.draw(g, 2, 167, 38, 20);
        stoneSprite.draw(g, 0, 0, screenHeight, 36);
        for (int r = 0; r < 5; ++r) {
            for (int c = 0; c < 5; ++c) {
                if (!tacoPreviewing) {
                    if (r == tacoRow && c == tacoCol) {
                        if (tacoGrid[r][c] == 0)
                            tacoShapesSprite.draw(g, 0, 26 + tacoCol
                                            * (tacoShapesSprite.getFrameWidth(1) + 4), 32 + tacoRow
                                            * (tacoShapesSprite.getFrameWidth(1) + 4),
                                    20);
                        else if (tacoGrid[r][c] == 1)
                            tacoShapesSprite.draw(g, 8, 26 + tacoCol
                                            * (tacoShapesSprite.getFrameWidth(1) + 4), 32 + tacoRow
                                            * (tacoShapesSprite.getFrameWidth(1) + 4),
                                    20);
                    } else if (tacoGrid[r][c] == 0) {
                        tacoShapesSprite.draw(g, 1, 26 + c
                                        * (tacoShapesSprite.getFrameWidth(1) + 4), 32 + r
                                        * (tacoShapesSprite.getFrameWidth(1) + 4),
                                20);
                    } else if (tacoGrid[r][c] == 1) {
                        tacoShapesSprite.draw(g, 7, 26 + c
                                        * (tacoShapesSprite.getFrameWidth(1) + 4), 32 + r
                                        * (tacoShapesSprite.getFrameWidth(1) + 4),
                                20);
                    }
                } else {
                    if (tacoPreview[r][c] == 1) {
                        // cells being flipped show the in-between frames
                        if (tacoGrid[r][c] == 0)
                            tacoShapesSprite.draw(g, 1 + tacoStep, 26 + c
                                            * (tacoShapesSprite.getFrameWidth(1) + 4)
                                            + (tacoShapesSprite.getFrameWidth(1) >> 1), 32 + r
                                            * (tacoShapesSprite.getFrameWidth(1) + 4),
                                    17);
                        else if (tacoGrid[r][c] == 1)
                            tacoShapesSprite.draw(g, 7 - tacoStep, 26 + c
                                            * (tacoShapesSprite.getFrameWidth(1) + 4)
                                            + (tacoShapesSprite.getFrameWidth(1) >> 1), 32 + r
                                            * (tacoShapesSprite.getFrameWidth(1) + 4),
                                    17);
                    } else if (tacoPreview[r][c] == 0) {
                        if (tacoGrid[r][c] == 0)
                            tacoShapesSprite.draw(g, 1, 26 + c
                                            * (tacoShapesSprite.getFrameWidth(1) + 4), 32 + r
                                            * (tacoShapesSprite.getFrameWidth(1) + 4),
                                    20);
                        else if (tacoGrid[r][c] == 1)
                            tacoShapesSprite.draw(g, 7, 26 + c
                                            * (tacoShapesSprite.getFrameWidth(1) + 4), 32 + r
                                            * (tacoShapesSprite.getFrameWidth(1) + 4),
                                    20);
                    }
                }
            }
        }
        if (solved)
            return;
        drawSoftKeys(g, null, "Reset", true);
    }

    // ---- Queens ----

    private void initQueens() {
        // Every cell starts free (-1) and every queen slot empty. The reset key calls this again,
        // clearing all placements; there is no undo of a single queen.
        solved = false;
        queenBoard = new byte[8][8];
        for (int i = 0; i < queenBoard.length; ++i)
            for (int j = 0; j < queenBoard[i].length; ++j)
                queenBoard[i][j] = -1;
        queenCursor = new byte[2];
        for (int i = 0; i < queenCursor.length; ++i)
            queenCursor[i] = 0;
        queenPos = new byte[8][2];
        for (int i = 0; i < queenPos.length; ++i)
            for (int j = 0; j < queenPos[i].length; ++j)
                queenPos[i][j] = -1;
        queensPlaced = 0;
        queenCount = 0;
        canPlaceQueen = false;
    }

    /**
     * Placing the eighth queen solves the puzzle; the scene starts on the next update, which runs
     * this test first.
     */
    private void updateQueens() {
        if (queenCount >= 8)
            solved = true;
        else
            solved = false;
        if (solved) {
            solvedFlags[9] = 1;
            clearPuzzleImages();
            setState((byte) 19);
            return;
        }
        if ((keys & 0x4020) != 0) {
            placeQueen();
            return;
        }
        if ((keys & 0x2040) != 0) {
            queenCursor[0] = (byte) (queenCursor[0] >= 7 ? 0 : queenCursor[0] + 1);
            return;
        }
        if ((keys & 0x1010) != 0) {
            queenCursor[0] = (byte) (queenCursor[0] <= 0 ? 7 : queenCursor[0] - 1);
            return;
        }
        if ((keys & 0x900) != 0) {
            queenCursor[1] = (byte) (queenCursor[1] >= 7 ? 0 : queenCursor[1] + 1);
            return;
        }
        if ((keys & 0x404) != 0) {
            queenCursor[1] = (byte) (queenCursor[1] <= 0 ? 7 : queenCursor[1] - 1);
            return;
        }
        // The 0x10000 mask resets the whole board.
        if ((keys & 0x10000) != 0) {
            initQueens();
        }
    }

    // places a queen on a free cell and marks its row, column and diagonals as attacked
    private void placeQueen() {
        // Only a free cell (-1) accepts a queen. Attacked cells (-2) and cells holding a queen are
        // refused without any feedback.
        if (queenBoard[queenCursor[0]][queenCursor[1]] != -1)
            canPlaceQueen = false;
        else if (queenBoard[queenCursor[0]][queenCursor[1]] == -1)
            canPlaceQueen = true;
        if (canPlaceQueen) {
            canPlaceQueen = false;
            // The queen's whole line along each board index is marked attacked, while cells
            // already holding a value keep it.
            for (int i = 0; i < 8; ++i) {
                if (queenBoard[queenCursor[0]][i] == -1)
                    queenBoard[queenCursor[0]][i] = -2;
                if (queenBoard[i][queenCursor[1]] == -1)
                    queenBoard[i][queenCursor[1]] = -2;
            }
            byte r = queenCursor[0];
            byte c = queenCursor[1];
            // The four diagonal walks start on the queen's own cell and overwrite without testing.
            // They cannot hit another queen, because that queen would already have marked this
            // cell -2; the queen's own cell gets its number right after.
            while (r >= 0 && c >= 0) {
                queenBoard[r][c] = -2;
                --r;
                --c;
            }
            r = queenCursor[0];
            c = queenCursor[1];
            while (r <= 7 && c <= 7) {
                queenBoard[r][c] = -2;
                ++r;
                ++c;
            }
            r = queenCursor[0];
            c = queenCursor[1];
            while (r >= 0 && c <= 7) {
                queenBoard[r][c] = -2;
                --r;
                ++c;
            }
            r = queenCursor[0];
            c = queenCursor[1];
            while (r <= 7 && c >= 0) {
                queenBoard[r][c] = -2;
                ++r;
                --c;
            }
            // The queen is recorded in queenPos for drawing, and its board cell gets its number
            // 0..7.
            queenPos[queensPlaced][0] = queenCursor[0];
            queenPos[queensPlaced][1] = queenCursor[1];
            queenBoard[queenCursor[0]][queenCursor[1]] = queensPlaced;
            ++queensPlaced;
            ++queenCount;
        }
    }

    /**
     * Squares alternate between frames 1 and 0 by the parity of r + c. Any non-free cell, whether
     * attacked or holding a queen, gets frame 2 on top, and queens and the blinking cursor are
     * drawn 4 px left and 6 px above their square.
     */
    private void drawQueens(Graphics g) {
        backgroundSprite.draw(g, 0, 0, 0, 20);
        stickSprite.draw(g, 0, 162, 14, 20);
        stickSprite.draw(g, 1, -6, 13, 20);
        drawBanner(g, (byte) 1);
        for (int r = 0; r < 8; ++r) {
            for (int c = 0; c < 8; ++c) {
                if (r % 2 == 0) {
                    if (c % 2 == 0) {
                        chessBoardSprite.draw(g, 1, 20 + r
                                        * (chessBoardSprite.getFrameWidth(0) + 1), 16 + c
                                        * (chessBoardSprite.getFrameWidth(0) + 1),
                                20);
                    } else {
                        chessBoardSprite.draw(g, 0, 20 + r
                                        * (chessBoardSprite.getFrameWidth(0) + 1), 16 + c
                                        * (chessBoardSprite.getFrameWidth(0) + 1),
                                20);
                    }
                } else if (c % 2 != 0) {
                    chessBoardSprite.draw(g, 1, 20 + r
                                    * (chessBoardSprite.getFrameWidth(0) + 1), 16 + c
                                    * (chessBoardSprite.getFrameWidth(0) + 1),
                            20);
                } else {
                    chessBoardSprite.draw(g, 0, 20 + r
                                    * (chessBoardSprite.getFrameWidth(0) + 1), 16 + c
                                    * (chessBoardSprite.getFrameWidth(0) + 1),
                            20);
                }
            }
        }
        for (int r = 0; r < 8; ++r)
            for (int c = 0; c < 8; ++c)
                if (queenBoard[r][c] != -1)
                    chessBoardSprite.draw(g, 2, 20 + r
                                    * (chessBoardSprite.getFrameWidth(0) + 1), 16 + c
                                    * (chessBoardSprite.getFrameWidth(0) + 1),
                            20);
        for (int r = 0; r < 8; ++r)
            if (queenPos[r][0] != -1)
                trexSprite.draw(g, 0, 20 + queenPos[r][0]
                                * (chessBoardSprite.getFrameWidth(0) + 1) - 4, 16 + queenPos[r][1]
                                * (chessBoardSprite.getFrameWidth(0) + 1) - 6, 20);
        if (frameCounter % 4 != 0) {
            trexSprite.draw(g, 1, 20 + queenCursor[0]
                            * (chessBoardSprite.getFrameWidth(0) + 1) - 4, 16 + queenCursor[1]
                            * (chessBoardSprite.getFrameWidth(0) + 1) - 6, 20);
        }
        leafSprite.draw(g, 0, 0, 28, 20);
        leafSprite.draw(g, 0, -6, 39, 20);
        leafSprite.draw(g, 2, 159, 90, 20);
        leafSprite.draw(g, 3, 167, 104, 20);
        stoneSprite.draw(g, 0, 0, screenHeight, 36);
        grassSprite.draw(g, 0, 3, screenHeight, 36);
        twigBox2Sprite.draw(g, 0, 29, 151, 20);
        if (!solved) {
            // The label counts the queen about to be placed, which is queensPlaced + 1.
            font.drawString(g, "Queen " + (queensPlaced + 1),
                    screenWidth >> 1, 168, (byte) 33);
            drawSoftKeys(g, null, "Reset", true);
        }
    }

    // ---- Math ----

    private void initMath() {
        // Math sets a 180-second limit and needs ten right answers; mathExpected is filled by
        // generateMathProblem before the first check.
        solved = false;
        mathAnswer = new StringBuffer();
        mathExpected = -1;
        mathCorrect = 0;
        mathLeft = 0;
        mathRight = 0;
        mathOp = 0;
        generateMathProblem();
        startTimer(180);
        setAnimState((byte) 0);
    }

    /**
     * A submission is accepted only if something has been typed. Right or wrong, a new problem
     * follows at once, so a wrong problem cannot be retried.
     */
    private void updateMath() {
        if (solved) {
            solvedFlags[7] = 1;
            clearPuzzleImages();
            setState((byte) 19);
            return;
        }
        if (!timerRunning)
            timerRunning = true;
        if (elapsedSeconds >= 180) {
            clearPuzzleImages();
            setState((byte) 20);
        }
        advanceAnimation();
        if ((keys & 0x10000) != 0) {
            if (mathAnswer.length() > 0) {
                checkMathAnswer();
                generateMathProblem();
            }
        } else if ((keys & 0x40000) != 0 && mathAnswer.length() > 0) {
            mathAnswer.deleteCharAt(mathAnswer.length() - 1);
        }
        // Answers hold at most four digits. The largest result is 20 * 20 = 400, so
        // Integer.parseInt in checkMathAnswer always gets a short digit string.
        if (mathAnswer.length() < 4) {
            if ((keys & 0x1) != 0) {
                mathAnswer.append(0);
                return;
            }
            if ((keys & 0x2) != 0) {
                mathAnswer.append(1);
                return;
            }
            if ((keys & 0x4) != 0) {
                mathAnswer.append(2);
                return;
            }
            if ((keys & 0x8) != 0) {
                mathAnswer.append(3);
                return;
            }
            if ((keys & 0x10) != 0) {
                mathAnswer.append(4);
                return;
            }
            if ((keys & 0x20) != 0) {
                mathAnswer.append(5);
                return;
            }
            if ((keys & 0x40) != 0) {
                mathAnswer.append(6);
                return;
            }
            if ((keys & 0x80) != 0) {
                mathAnswer.append(7);
                return;
            }
            if ((keys & 0x100) != 0) {
                mathAnswer.append(8);
                return;
            }
            if ((keys & 0x200) != 0) {
                mathAnswer.append(9);
            }
        }
    }

    // op 0 = add, 1 = subtract, 2 = multiply, 3 = divide
    private void generateMathProblem() {
        // Clears the typed answer, then picks an operator and operands from 0..20.
        mathAnswer.delete(0, mathAnswer.length());
        mathOp = (byte) resources.randomInt(0, 3);
        if (mathOp == 3) {
            // division always comes out even
            mathRight = resources.randomInt(1, 10);
            mathLeft = mathRight * resources.randomInt(1, 10);
            while (mathLeft > 20) {
                mathLeft = mathRight * resources.randomInt(1, 10);
            }
        } else if (mathOp == 1) {
            mathLeft = resources.randomInt(0, 20);
            mathRight = resources.randomInt(0, 20);
            // keep the difference non-negative
            if (mathRight > mathLeft) {
                int temp = mathLeft;
                mathLeft = mathRight;
                mathRight = temp;
            }
        } else {
            mathLeft = resources.randomInt(0, 20);
            mathRight = resources.randomInt(0, 20);
        }
        switch (mathOp) {
            case 0:
                mathExpected = mathLeft + mathRight;
                break;
            case 1:
                mathExpected = mathLeft - mathRight;
                break;
            case 2:
                mathExpected = mathLeft * mathRight;
                break;
            case 3:
                mathExpected = mathLeft / mathRight;
                break;
            default:
                break;
        }
        System.out.println("right answer " + mathExpected);
    }

    /**
     * A right answer counts toward the ten needed and does not reset on a wrong one. A wrong
     * answer vibrates and plays the wrong reaction.
     */
    private void checkMathAnswer() {
        if (Integer.parseInt(mathAnswer.toString()) == mathExpected) {
            setAnimState((byte) 1);
            ++mathCorrect;
            if (mathCorrect >= 10) {
                solved = true;
            }
        } else {
            device.vibrate(50);
            setAnimState((byte) 2);
        }
    }

    /**
     * Each operand gets two digit boxes. A value of 10 or more puts its tens digit in the left box
     * and its units in the right box, while a single digit uses only the right box, so 20 shows as
     * "2" "0" and 7 as a lone "7".
     */
    private void drawMath(Graphics g) {
        backgroundSprite.draw(g, 0, 0, 0, 20);
        drawBanner(g, (byte) 1);
        stickSprite.draw(g, 0, -6, 4, 20);
        stickSprite.draw(g, 0, 160, 3, 20);
        leafPatchSprite.draw(g, 0, 0, 62, 20);
        leafPatchSprite.draw(g, 0, 0, 43, 20);
        stickSprite.draw(g, 2, 2, 34, 20);
        stickSprite.draw(g, 2, 3, 90, 20);
        stickSprite.draw(g, 1, -6, 4, 20);
        stickSprite.draw(g, 0, 160, 3, 20);
        twigBox2Sprite.draw(g, 0, 29, 92, 20);
        font.drawString(g, "" + mathAnswer,
                screenWidth - font.stringWidth(mathAnswer.toString()) >> 1, 108, (byte) 9);
        leafSprite.draw(g, 0, 0, 24, 20);
        leafSprite.draw(g, 0, 0, 125, 20);
        leafSprite.draw(g, 0, -5, 134, 20);
        leafSprite.draw(g, 1, 0, 36, 20);
        leafSprite.draw(g, 4, -2, 136, 20);
        leafSprite.draw(g, 3, 167, 140, 20);
        leafSprite.draw(g, 2, 160, 123, 20);
        snakeSprite.draw(g, 0, 7, 85, 20);
        patchSprite.draw(g, 0, 0, 159, 20);
        grassSprite.draw(g, 0, 3, screenHeight, 36);
        drawTimer(g);
        drawAnimFrame(g, 9, 165);
        chessBoardSprite.draw(g, 0, 33, 61, 20);
        chessBoardSprite.draw(g, 0, 53, 61, 20);
        chessBoardSprite.draw(g, 0, 92, 61, 20);
        chessBoardSprite.draw(g, 0, 112, 61, 20);
        // Operators map to frames 0 for add, 3 for subtract, 2 for multiply and 1 for divide.
        // Frame 3 is drawn twice more, stacked, to form the equals sign.
        switch (mathOp) {
            case 0:
                operatorsSprite.draw(g, 0, 76, 64, 20);
                break;
            case 1:
                operatorsSprite.draw(g, 3, 76, 64, 20);
                break;
            case 2:
                operatorsSprite.draw(g, 2, 76, 64, 20);
                break;
            case 3:
                operatorsSprite.draw(g, 1, 76, 64, 20);
                break;
            default:
                break;
        }
        // two dashes form the equals sign
        operatorsSprite.draw(g, 3, 135, 64, 20);
        operatorsSprite.draw(g, 3, 135, 70, 20);
        if (mathLeft >= 10) {
            font.drawString(g, "" + mathLeft / 10, 33 + (chessBoardSprite.getFrameWidth(0) >> 1),
                    61 + (chessBoardSprite.getFrameHeight(0) >> 1), (byte) 36);
            font.drawString(g, "" + mathLeft % 10, 53 + (chessBoardSprite.getFrameWidth(0) >> 1),
                    61 + (chessBoardSprite.getFrameHeight(0) >> 1), (byte) 36);
        } else {
            font.drawString(g, "" + mathLeft, 53 + (chessBoardSprite.getFrameWidth(0) >> 1),
                    61 + (chessBoardSprite.getFrameHeight(0) >> 1), (byte) 36);
        }
        if (mathRight >= 10) {
            font.drawString(g, "" + mathRight / 10, 92 + (chessBoardSprite.getFrameWidth(0) >> 1),
                    61 + (chessBoardSprite.getFrameHeight(0) >> 1), (byte) 36);
            font.drawString(g, "" + mathRight % 10, 112 + (chessBoardSprite.getFrameWidth(0) >> 1),
                    61 + (chessBoardSprite.getFrameHeight(0) >> 1), (byte) 36);
        } else {
            font.drawString(g, "" + mathRight, 112 + (chessBoardSprite.getFrameWidth(0) >> 1),
                    61 + (chessBoardSprite.getFrameHeight(0) >> 1), (byte) 36);
        }
        drawSoftKeys(g, null, "Check", true);
    }

    // ---- Towers: move the 4-disk stack from the source peg to the target peg ----

    private void initTowers() {
        // All four disks start on the source peg with disk r in row r, row 0 being the top. The
        // cursor starts on the source peg, and the limit is 60 seconds.
        solved = false;
        diskHeld = false;
        towerSource = (byte) resources.randomInt(0, 3);
        towerTarget = (byte) resources.randomInt(0, 3);
        while (towerTarget == towerSource) {
            towerTarget = (byte) resources.randomInt(0, 3);
        }
        towerCursor = towerSource;
        System.out.println("source " + towerSource);
        System.out.println("target " + towerTarget);
        towerGrid = new byte[4][4];
        for (byte r = 0; r < towerGrid.length; ++r)
            for (byte c = 0; c < towerGrid[r].length; ++c)
                towerGrid[r][c] = -1;
        for (byte r = 0; r < towerGrid.length; ++r)
            towerGrid[r][towerSource] = r;
        heldDisk = -1;
        diskCol = new byte[]{towerSource, towerSource, towerSource, towerSource};
        diskRow = new byte[]{0, 1, 2, 3};
        startTimer(60);
        setAnimState((byte) 0);
    }

    /**
     * The puzzle is solved when disk 0 sits in row 0 of the target peg. Drops only land on the
     * bottom row or on a larger disk, so that can only happen with disks 0 to 3 stacked there from
     * top to bottom.
     */
    private void updateTowers() {
        if (towerGrid[0][towerTarget] == 0)
            solved = true;
        else
            solved = false;
        if (solved) {
            solvedFlags[6] = 1;
            clearPuzzleImages();
            setState((byte) 19);
            return;
        }
        if (!timerRunning)
            timerRunning = true;
        // At 60 counted seconds the puzzle frees its sheets and enters the failed scene.
        if (elapsedSeconds >= 60) {
            clearPuzzleImages();
            setState((byte) 20);
        }
        advanceAnimation();
        // The 0x4020 mask lifts or drops a disk on the cursor peg, and the left and right masks
        // move between the four pegs with wrapping.
        if ((keys & 0x4020) != 0) {
            moveDisk();
            return;
        }
        if ((keys & 0x2040) != 0) {
            towerCursor = (byte) (towerCursor >= 3 ? 0 : towerCursor + 1);
            return;
        }
        if ((keys & 0x1010) != 0) {
            towerCursor = (byte) (towerCursor <= 0 ? 3 : towerCursor - 1);
        }
    }

    // lifts the top disk of the cursor peg, or drops the held disk onto it
    private void moveDisk() {
        // Lifting scans rows from the top and takes the first disk it finds, which is the topmost;
        // an empty peg does nothing.
        if (!diskHeld) {
            for (byte r = 0; r < towerGrid.length; ++r) {
                if (towerGrid[r][towerCursor] != -1) {
                    heldDisk = towerGrid[r][towerCursor];
                    towerGrid[r][towerCursor] = -1;
                    diskHeld = true;
                    return;
                }
            }
            return;
        }
        // Dropping scans from the bottom. An empty bottom row takes the disk. Otherwise it lands
        // in the empty row directly above a larger disk: with disk 2 at the bottom, disk 1 lands
        // in row 2. If the top disk is smaller, no condition holds, and the disk stays held.
        for (byte r = (byte) towerGrid.length; r > 0; --r) {
            if (towerGrid[r - 1][towerCursor] == -1 && r - 1 == towerGrid.length - 1) {
                towerGrid[r - 1][towerCursor] = heldDisk;
                diskCol[heldDisk] = towerCursor;
                diskRow[heldDisk] = (byte) (r - 1);
                heldDisk = -1;
                diskHeld = false;
                return;
            }
            if (towerGrid[r - 1][towerCursor] == -1 && heldDisk < towerGrid[r][towerCursor]) {
                towerGrid[r - 1][towerCursor] = heldDisk;
                diskCol[heldDisk] = towerCursor;
                diskRow[heldDisk] = (byte) (r - 1);
                heldDisk = -1;
                diskHeld = false;
                return;
            }
        }
    }

    /**
     * Pegs are 38 px apart from x 32. Disks are drawn from 3 down to 0 so that smaller disks are
     * painted last. The held disk floats above the cursor peg with frame 9 - i, resting disks use
     * frame 5 - i, and the target peg's marker blinks.
     */
    private void drawTowers(Graphics g) {
        backgroundSprite.draw(g, 0, 0, 0, 20);
        dinoTailSprite.draw(g, 0, screenWidth, 46, 24);
        dinoTailSprite.draw(g, 1, screenWidth - dinoTailSprite.getFrameWidth(0), 134, 24);
        stickSprite.draw(g, 1, -6, 4, 20);
        stickSprite.draw(g, 0, 162, 3, 20);
        stickSprite.draw(g, 4, 27, 43, 20);
        stickSprite.draw(g, 4, 65, 43, 20);
        stickSprite.draw(g, 4, 103, 43, 20);
        stickSprite.draw(g, 4, 141, 43, 20);
        stickSprite.draw(g, 3, 4, 128, 20);
        stickSprite.draw(g, 2, 2, 120, 20);
        stickSprite.draw(g, 3, 2, 117, 20);
        stickSprite.draw(g, 2, 3, 111, 20);
        leafSprite.draw(g, 1, 0, 36, 20);
        leafSprite.draw(g, 0, 0, 24, 20);
        leafSprite.draw(g, 0, -8, 134, 20);
        leafSprite.draw(g, 0, -2, 125, 20);
        leafSprite.draw(g, 3, 169, 140, 20);
        leafSprite.draw(g, 2, 162, 123, 20);
        patchSprite.draw(g, 0, 0, 159, 20);
        grassSprite.draw(g, 0, 3, screenHeight, 36);
        drawTimer(g);
        drawAnimFrame(g, 9, 165);
        if (heldDisk == -1) {
            towerSprite.draw(g, 1, 32 + towerCursor * 38, 38, 33);
        }
        for (int i = 3; i >= 0; --i) {
            if (i == heldDisk) {
                towerSprite.draw(g, 9 - i, 32 + towerCursor * 38, 38, 33);
            } else {
                towerSprite.draw(g, 5 - i, 32 + diskCol[i] * 38,
                        70 + diskRow[i] * (towerSprite.getFrameHeight(2) - 8), 17);
            }
        }
        if (frameCounter % 4 != 0) {
            towerSprite.draw(g, 0, 32 + towerTarget * 38, 141, 17);
        }
    }

    // ---- Counting shapes ----

    private void initCounting() {
        // Counting starts at level 0 with nothing typed. setupCountingRound(true) builds the
        // level's shape list and starts its 60-second clock.
        solved = false;
        countInput = new StringBuffer();
        countLevel = 0;
        countTarget = 0;
        countCorrect = 0;
        setupCountingRound(true);
        setAnimState((byte) 0);
    }

    // scatters shapes over the 4x7 grid; the player counts the shapes of the current level's kind
    private void setupCountingRound(boolean newLevel) {
        // Every shape is placed on a distinct cell, drawn out of all 28 cells. The counted kind is
        // countTiles[countLevel], and the extras use the earlier kinds. Level 1 places target +
        // extra1 shapes, at most 20. At level 2 the total is exactly 20: target 10 gives extra1
        // from 4..8 and extra2 = 10 - extra1, which is 2..6.
        countGrid = new byte[4][7];
        for (int i = 0; i < countGrid.length; ++i)
            for (int j = 0; j < countGrid[i].length; ++j)
                countGrid[i][j] = -1;
        countInput.delete(0, countInput.length());
        // The shape list and the 60-second clock are set only on a new level, so each level gets
        // 60 seconds for its ten right answers, while each new scatter inside a level keeps
        // counting.
        if (newLevel) {
            if (countLevel == 0) {
                countTiles = new byte[1];
                countTiles[0] = 0;
            } else if (countLevel == 1) {
                countTiles = new byte[2];
                countTiles[0] = 0;
                countTiles[1] = 1;
            } else if (countLevel == 2) {
                countTiles = new byte[3];
                countTiles[0] = 0;
                countTiles[1] = 1;
                countTiles[2] = 2;
            }
            startTimer(60);
        }
        int target = 0;
        int extra1 = 0;
        int extra2 = 0;
        if (countLevel == 0) {
            target = resources.randomInt(4, 10);
            System.out.println("target " + target);
        } else if (countLevel == 1) {
            target = resources.randomInt(4, 10);
            extra1 = resources.randomInt(4, 20 - target);
            System.out.println("target " + target);
            System.out.println("extra1 " + extra1);
        } else if (countLevel == 2) {
            target = resources.randomInt(4, 10);
            extra1 = resources.randomInt(4, 20 - target - 2);
            extra2 = 20 - target - extra1;
            System.out.println("target " + target);
            System.out.println("extra1 " + extra1);
            System.out.println("extra2 " + extra2);
        }
        countTarget = (byte) target;
        Vector cells = new Vector(28);
        for (int i = 0; i < cells.capacity(); ++i)
            cells.addElement(new Integer(i));
        for (int i = 0; i < target; ++i) {
            int pick = resources.randomInt(0, cells.size() - 1);
            Integer cell = (Integer) cells.elementAt(pick);
            countGrid[cell.intValue() / 7][cell.intValue() % 7] = countTiles[countLevel];
            cells.removeElementAt(pick);
        }
        for (int i = 0; i < extra1; ++i) {
            int pick = resources.randomInt(0, cells.size() - 1);
            Integer cell = (Integer) cells.elementAt(pick);
            countGrid[cell.intValue() / 7][cell.intValue() % 7] = countTiles[0];
            cells.removeElementAt(pick);
        }
        for (int i = 0; i < extra2; ++i) {
            int pick = resources.randomInt(0, cells.size() - 1);
            Integer cell = (Integer) cells.elementAt(pick);
            countGrid[cell.intValue() / 7][cell.intValue() % 7] = countTiles[1];
            cells.removeElementAt(pick);
        }
    }

    /**
     * Every answer, right or wrong, leads to a new scatter. Ten right answers move to the next
     * level with the count reset, and after level 2 the puzzle is solved. Wrong answers vibrate
     * but do not reduce countCorrect.
     */
    private void checkCount() {
        if (Integer.parseInt(countInput.toString()) == countTarget) {
            setAnimState((byte) 1);
            ++countCorrect;
            if (countCorrect >= 10) {
                if (countLevel < 2) {
                    ++countLevel;
                    countCorrect = 0;
                    setupCountingRound(true);
                    return;
                }
                solved = true;
                return;
            }
            setupCountingRound(false);
            return;
        }
        device.vibrate(50);
        setAnimState((byte) 2);
        setupCountingRound(false);
    }

    /**
     * Checking needs at least one digit, and input holds at most two, which fits targets of 4..10.
     */
    private void updateCounting() {
        if (solved) {
            solvedFlags[0] = 1;
            clearPuzzleImages();
            setState((byte) 19);
            return;
        }
        if (!timerRunning)
            timerRunning = true;
        if (elapsedSeconds >= 60) {
            clearPuzzleImages();
            setState((byte) 20);
        }
        advanceAnimation();
        if ((keys & 0x10000) != 0) {
            if (countInput.length() > 0) {
                checkCount();
            }
        } else if ((keys & 0x40000) != 0 && countInput.length() > 0) {
            countInput.deleteCharAt(countInput.length() - 1);
        }
        if (countInput.length() < 2) {
            if ((keys & 0x1) != 0) {
                countInput.append(0);
                return;
            }
            if ((keys & 0x2) != 0) {
                countInput.append(1);
                return;
            }
            if ((keys & 0x4) != 0) {
                countInput.append(2);
                return;
            }
            if ((keys & 0x8) != 0) {
                countInput.append(3);
                return;
            }
            if ((keys & 0x10) != 0) {
                countInput.append(4);
                return;
            }
            if ((keys & 0x20) != 0) {
                countInput.append(5);
                return;
            }
            if ((keys & 0x40) != 0) {
                countInput.append(6);
                return;
            }
            if ((keys & 0x80) != 0) {
                countInput.append(7);
                return;
            }
            if ((keys & 0x100) != 0) {
                countInput.append(8);
                return;
            }
            if ((keys & 0x200) != 0) {
                countInput.append(9);
            }
        }
    }

    /**
     * Shapes sit in 7 columns at a pitch of frame 1's width + 2 and 29 px rows, each column
     * shifted by countRowOffsets. The blinking prompt shape is frame countLevel, the same kind
     * being counted, and the typed answer is centred across the two twig boxes.
     */
    private void drawCounting(Graphics g) {
        backgroundSprite.draw(g, 0, 0, 0, 20);
        stickSprite.draw(g, 1, -6, 4, 20);
        stickSprite.draw(g, 0, 162, 3, 20);
        drawBanner(g, (byte) 0);
        for (int r = 0; r < countGrid.length; ++r) {
            for (int c = 0; c < countGrid[r].length; ++c) {
                if (countGrid[r][c] != -1) {
                    shapesSprite.draw(g, countGrid[r][c], 8 + c * (shapesSprite.getFrameWidth(1) + 2),
                            10 + r * 29 + countRowOffsets[c], 20);
                }
            }
        }
        patch2Sprite.draw(g, 0, screenWidth >> 1, 138, 17);
        if (frameCounter % 4 != 0) {
            shapesSprite.draw(g, countLevel, 42, 152, 6);
        }
        operatorsSprite.draw(g, 3, 65, 148, 20);
        operatorsSprite.draw(g, 3, 65, 154, 20);
        twigBoxSprite.draw(g, 0, 79, 137, 20);
        twigBoxSprite.draw(g, 1, 112, 136, 20);
        font.drawString(g, "" + countInput,
                (twigBoxSprite.getFrameWidth(0) + twigBoxSprite.getFrameWidth(1)
                        - font.stringWidth(countInput.toString())) / 2 + 79, 145, (byte) 9);
        leafSprite.draw(g, 4, -2, 136, 20);
        patchSprite.draw(g, 0, 0, 159, 20);
        grassSprite.draw(g, 0, 3, screenHeight, 36);
        drawAnimFrame(g, 9, 165);
        drawTimer(g);
        drawSoftKeys(g, null, "Check", true);
    }

    // ---- Pattern memory: repeat the shown sequence of shapes ----

    private void initPattern() {
        // The pattern puzzle starts at level 0 with the first pattern shown and a 180-second limit
        // for all ten levels.
        solved = false;
        patternLevel = 0;
        patternSel = 0;
        showPattern = true;
        newPattern();
        startTimer(180);
        setAnimState((byte) 0);
    }

    /**
     * Shows the pattern again and clears the input. The pattern takes patternLengths[patternLevel]
     * shapes drawn without repeats from ids 0..5, so a level of length 6 uses every shape once.
     */
    private void newPattern() {
        showPattern = true;
        patternTarget = new byte[patternLengths[patternLevel]];
        patternInput = new byte[patternLengths[patternLevel]];
        for (int i = 0; i < patternInput.length; ++i)
            patternInput[i] = -1;
        patternPos = 0;
        Vector shapes = new Vector(6);
        for (int i = 0; i < shapes.capacity(); ++i)
            shapes.addElement(new Integer(i));
        for (int i = 0; i < patternTarget.length; ++i) {
            int pick = resources.randomInt(0, shapes.size() - 1);
            Integer shape = (Integer) shapes.elementAt(pick);
            patternTarget[i] = (byte) shape.intValue();
            shapes.removeElementAt(pick);
        }
    }

    /**
     * While the pattern is on screen, the clock keeps running and only the 0x4020 mask is read, to
     * hide it. After that, left and right pick among six choices with wrapping, and the same mask
     * enters the selection at patternPos.
     */
    private void updatePattern() {
        if (solved) {
            solvedFlags[2] = 1;
            clearPuzzleImages();
            setState((byte) 19);
            return;
        }
        if (!timerRunning)
            timerRunning = true;
        if (elapsedSeconds >= 180) {
            clearPuzzleImages();
            setState((byte) 20);
        }
        advanceAnimation();
        if (showPattern) {
            if ((keys & 0x4020) != 0) {
                showPattern = false;
            }
            return;
        }
        if ((keys & 0x1010) != 0) {
            if (patternSel > 0) {
                --patternSel;
                return;
            }
            patternSel = 5;
            return;
        }
        if ((keys & 0x2040) != 0) {
            if (patternSel < 5) {
                ++patternSel;
                return;
            }
            patternSel = 0;
            return;
        }
        if ((keys & 0x4020) != 0) {
            patternInput[patternPos] = patternSel;
            // A correct shape advances patternPos. Filling the pattern plays the right reaction
            // and moves to the next level, or solves the puzzle after the tenth.
            if (patternInput[patternPos] == patternTarget[patternPos]) {
                ++patternPos;
                if (patternPos == patternTarget.length) {
                    setAnimState((byte) 1);
                    ++patternLevel;
                    if (patternLevel >= patternLengths.length) {
                        solved = true;
                        return;
                    }
                    newPattern();
                }
            } else {
                // one wrong shape fails the level
                setAnimState((byte) 2);
                clearPuzzleImages();
                setState((byte) 20);
            }
        }
    }

    /**
     * Ids 0..5 map to shapes frames 0, 1, 2, 5, 6 and 7. The shown pattern is centred, with
     * (screenWidth - width) >> 1 parsing as (screenWidth - width) / 2, while entered shapes and
     * the choice row start at x 6 with the same pitch.
     */
    private void drawPattern(Graphics g) {
        backgroundSprite.draw(g, 0, 0, 0, 20);
        drawBanner(g, (byte) 0);
        stickSprite.draw(g, 1, -6, 4, 20);
        stickSprite.draw(g, 0, 162, 3, 20);
        patch2Sprite.draw(g, 0, 0, 92, 20);
        hudSprite.draw(g, 0, 0, 88, 20);
        leafPatchSprite.draw(g, 0, 0, 50, 20);
        stickSprite.draw(g, 2, 2, 39, 20);
        stickSprite.draw(g, 2, 3, 121, 20);
        if (showPattern) {
            int width = patternTarget.length * (shapesSprite.getFrameWidth(0) + 8);
            for (int i = 0; i < patternTarget.length; ++i) {
                if (patternTarget[i] == 0) {
                    shapesSprite.draw(g, 0, (screenWidth - width >> 1) + i * (shapesSprite.getFrameWidth(0) + 8), 72, 6);
                } else if (patternTarget[i] == 1) {
                    shapesSprite.draw(g, 1, (screenWidth - width >> 1) + i * (shapesSprite.getFrameWidth(0) + 8), 72, 6);
                } else if (patternTarget[i] == 2) {
                    shapesSprite.draw(g, 2, (screenWidth - width >> 1) + i * (shapesSprite.getFrameWidth(0) + 8), 72, 6);
                } else if (patternTarget[i] == 3) {
                    shapesSprite.draw(g, 5, (screenWidth - width >> 1) + i * (shapesSprite.getFrameWidth(0) + 8), 72, 6);
                } else if (patternTarget[i] == 4) {
                    shapesSprite.draw(g, 6, (screenWidth - width >> 1) + i * (shapesSprite.getFrameWidth(0) + 8), 72, 6);
                } else if (patternTarget[i] == 5) {
                    shapesSprite.draw(g, 7, (screenWidth - width >> 1) + i * (shapesSprite.getFrameWidth(0) + 8), 72, 6);
                }
            }
        } else {
            // the six choices: frames 0..2 and 5..7
            for (int i = 0; i < 3; ++i) {
                shapesSprite.draw(g, i, 6 + i * (shapesSprite.getFrameWidth(0) + 8), 112, 6);
            }
            for (int i = 0; i < 3; ++i) {
                shapesSprite.draw(g, 5 + i, 6 + 3 * (shapesSprite.getFrameWidth(0) + 8)
                        + i * (shapesSprite.getFrameWidth(0) + 8), 112, 6);
            }
            // The cursor's x uses patternSel as a slot index over all six choices, which lines up
            // because choices 3..5 are drawn in slots 3..5.
            cursorSprite.draw(g, 1, 6 + patternSel * (shapesSprite.getFrameWidth(0) + 8) - 7, 112, 6);
            for (int i = 0; i < patternInput.length; ++i) {
                if (patternInput[i] == 0) {
                    shapesSprite.draw(g, 0, 6 + i * (shapesSprite.getFrameWidth(0) + 8), 72, 6);
                } else if (patternInput[i] == 1) {
                    shapesSprite.draw(g, 1, 6 + i * (shapesSprite.getFrameWidth(0) + 8), 72, 6);
                } else if (patternInput[i] == 2) {
                    shapesSprite.draw(g, 2, 6 + i * (shapesSprite.getFrameWidth(0) + 8), 72, 6);
                } else if (patternInput[i] == 3) {
                    shapesSprite.draw(g, 5, 6 + i * (shapesSprite.getFrameWidth(0) + 8), 72, 6);
                } else if (patternInput[i] == 4) {
                    shapesSprite.draw(g, 6, 6 + i * (shapesSprite.getFrameWidth(0) + 8), 72, 6);
                } else if (patternInput[i] == 5) {
                    shapesSprite.draw(g, 7, 6 + i * (shapesSprite.getFrameWidth(0) + 8), 72, 6);
                }
            }
        }
        leafSprite.draw(g, 0, 0, 24, 20);
        leafSprite.draw(g, 0, 0, 125, 20);
        leafSprite.draw(g, 0, -5, 134, 20);
        leafSprite.draw(g, 1, 0, 36, 20);
        leafSprite.draw(g, 4, -2, 136, 20);
        leafSprite.draw(g, 3, 160, 123, 20);
        leafSprite.draw(g, 2, 167, 140, 20);
        patchSprite.draw(g, 0, 0, 159, 20);
        grassSprite.draw(g, 0, 3, screenHeight, 36);
        drawAnimFrame(g, 9, 165);
        drawTimer(g);
    }

    // releases the sprites of the current screen
    private void clearPuzzleImages() {
        // In states 19 and 20 the end scene's sheets are freed; in any other state, the current
        // puzzleType's sheets. Arrow and menu bar sheets are always dropped. Each puzzle case
        // returns before System.gc, so the collector is requested only after the scene branches or
        // for a type outside 0..9.
        arrowSprite = null;
        menuBarSprite = null;
        if (state == 19) {
            backgroundSprite = null;
            stickSprite = null;
            grassSprite = null;
            hudSprite = null;
            stoneSprite = null;
            leafPatchSprite = null;
            levelCompleteSprite = null;
            shadowSprite = null;
            handsSprite = null;
        } else if (state == 20) {
            backgroundSprite = null;
            stickSprite = null;
            grassSprite = null;
            hudSprite = null;
            stoneSprite = null;
            leafPatchSprite = null;
            levelFailSprite = null;
            handsSprite = null;
        } else {
            switch (puzzleType) {
                case 0:
                    backgroundSprite = null;
                    stickSprite = null;
                    leafSprite = null;
                    patchSprite = null;
                    patch2Sprite = null;
                    grassSprite = null;
                    hudSprite = null;
                    timerSprite = null;
                    operatorsSprite = null;
                    shapesSprite = null;
                    twigBoxSprite = null;
                    expressionSprite = null;
                    tickmarksSprite = null;
                    return;
                case 1:
                    backgroundSprite = null;
                    shapesSprite = null;
                    stickSprite = null;
                    leafSprite = null;
                    grassSprite = null;
                    stoneSprite = null;
                    cursorSprite = null;
                    hudSprite = null;
                    eggSprite = null;
                    return;
                case 2:
                    backgroundSprite = null;
                    stickSprite = null;
                    leafSprite = null;
                    patchSprite = null;
                    patch2Sprite = null;
                    grassSprite = null;
                    hudSprite = null;
                    timerSprite = null;
                    shapesSprite = null;
                    leafPatchSprite = null;
                    cursorSprite = null;
                    expressionSprite = null;
                    tickmarksSprite = null;
                    return;
                case 3:
                    backgroundSprite = null;
                    leafPatchSprite = null;
                    shapesSprite = null;
                    patchSprite = null;
                    stickSprite = null;
                    leafSprite = null;
                    timerSprite = null;
                    grassSprite = null;
                    twigBoxSprite = null;
                    cursorSprite = null;
                    hudSprite = null;
                    expressionSprite = null;
                    tickmarksSprite = null;
                    return;
                case 4:
                    pictureSprite = null;
                    backgroundSprite = null;
                    stickSprite = null;
                    leafSprite = null;
                    grassSprite = null;
                    patchSprite = null;
                    timerSprite = null;
                    cursorSprite = null;
                    expressionSprite = null;
                    hudSprite = null;
                    return;
                case 5:
                    backgroundSprite = null;
                    shapesSprite = null;
                    stickSprite = null;
                    leafSprite = null;
                    grassSprite = null;
                    patchSprite = null;
                    timerSprite = null;
                    cursorSprite = null;
                    expressionSprite = null;
                    hudSprite = null;
                    dinoSprite = null;
                    leafPatchSprite = null;
                    twigBoxSprite = null;
                    tickmarksSprite = null;
                    return;
                case 6:
                    backgroundSprite = null;
                    stickSprite = null;
                    leafSprite = null;
                    patchSprite = null;
                    grassSprite = null;
                    dinoTailSprite = null;
                    towerSprite = null;
                    expressionSprite = null;
                    return;
                case 7:
                    backgroundSprite = null;
                    stickSprite = null;
                    leafSprite = null;
                    chessBoardSprite = null;
                    patchSprite = null;
                    grassSprite = null;
                    hudSprite = null;
                    twigBox2Sprite = null;
                    leafPatchSprite = null;
                    timerSprite = null;
                    operatorsSprite = null;
                    snakeSprite = null;
                    expressionSprite = null;
                    tickmarksSprite = null;
                    return;
                case 8:
                    backgroundSprite = null;
                    leafPatch3Sprite = null;
                    stickSprite = null;
                    leafSprite = null;
                    stoneSprite = null;
                    grassSprite = null;
                    tacoShapesSprite = null;
                    hudSprite = null;
                    return;
                case 9:
                    backgroundSprite = null;
                    stickSprite = null;
                    trexSprite = null;
                    leafSprite = null;
                    grassSprite = null;
                    hudSprite = null;
                    chessBoardSprite = null;
                    stoneSprite = null;
                    twigBox2Sprite = null;
                    return;
                default:
                    break;
            }
        }
        System.gc();
    }
}
