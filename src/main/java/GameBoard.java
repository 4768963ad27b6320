/*
 * Runs a mine-clearing board: it places mines at random, keeps each cell's state as bit fields in
 * one int, opens cells with a flood fill, and draws a scrolling window of 12-pixel tiles, with a
 * minimap and scroll sliders in the screen margin left over. newGame needs allocateBuffers(true)
 * to have run first, because it clears both board buffers; it then fills cells, loads the tile art
 * frames with loadMap and draws the view. Drawing goes into the active one of two off-screen
 * images, and paint copies that image to the screen. Each reveal sets a per-view-cell timer that
 * updateAnimation counts down on every tick. All fields are static, so every instance shares one
 * board.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameBoard
{
    /**
     * Map size in cells; every cells loop and every minimap division uses these.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int mineTotal;
    /**
     * Decremented by revealCell when a move is used; getMoves reports it.
     */
    public static int moveCount;
    public static int initialMoveCount;
    /**
     * Number of cells the last floodReveal opened; updateAnimation redraws one minimap block when
     * this is 1 and the whole minimap otherwise.
     */
    public static int openedCount;

    /**
     * Pixel offsets that centre a map narrower or shorter than the view inside the board area;
     * zero when the map fills the view.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;

    /**
     * Ticks of extra animation after a mine is hit; while it is positive, updateAnimation reports
     * the animation as still running.
     */
    public static int flashTimer = 0;

    // Per cell bits: 1 marked, 2 mine, 4 revealed, 8 queued for reveal,
    // 0xf0 number image, 0xf00 tile state, 0xff000 frame.
    public static int[][] cells;

    /**
     * Set by updateMinimapBlock and cleared by drawMinimap, so callers can tell when the minimap
     * image changed.
     */
    public static boolean minimapDirty = true;

    /**
     * Flags currently counted against mineTotal; toggleFlag refuses a new flag once this reaches
     * mineTotal.
     */
    public static int markedCount;

    /**
     * Filled by updateStats: flagged cells that hold no mine, and revealed cells as a percentage
     * of all non-mine cells.
     */
    public static int wrongMarkCount;

    public static int solvedPercent;

    public static int bonusCount = 0;
    public static int lastAction = 0;
    /**
     * Skin whose images are loaded now; -1 until the first loadSkin, so the first call always
     * loads.
     */
    public static int skinIndex = -1;

    public static int boardPixelWidth;
    public static int boardPixelHeight;
  
    /**
     * How many cells fit on screen, fixed by the constructor; the visible counts below are these
     * clamped to the map size.
     */
    public static int viewColumns;
    public static int viewRows;
  
    public static int visibleColumns;
    public static int visibleRows;
    /**
     * Slider positions drawSliders last used; newGame resets them to -1.
     */
    public static int sliderX;
    public static int sliderY;

    public static int minimapPixelWidth;
    public static int minimapPixelHeight;

    /**
     * Map cell shown at the top-left of the view; view coordinates plus this give map coordinates.
     */
    public static int viewOriginX;
    public static int viewOriginY;

    /**
     * Minimap size in 2x2-pixel blocks, set by rebuildMinimap.
     */
    public static int minimapCols;
    public static int minimapRows;

    /**
     * Cycles 0..9 in drawMinimap; the cursor block is drawn on 7 of every 10 frames.
     */
    public static int cursorBlink = 0;
    
    /**
     * View cell the current flood started from; revealDelay measures distance from it.
     */
    public static int focusX;
    public static int focusY;

    public static boolean animating = false;

    /**
     * Counts down the frames between tickBlink toggles; blinkPhase picks which of the two states
     * comes next.
     */
    public static int blinkCountdown = 5;
    public static boolean blinkPhase = true;

    public static Image overlayImage;
    /**
     * Indexed by a cell's number field for covered cells and by its tile state for revealed ones.
     */
    public static Image[] numberImages;
    /**
     * Each skin has three strip images per kind; a frame number picks the strip and a 12-pixel row
     * inside it.
     */
    public static Image[] revealedFrames = { null, null, null };
    public static Image[] coveredFrames = { null, null, null };

    /**
     * Per view cell countdown: 4 or more means the cell is not drawn yet, 3..0 pick a row of
     * overlayImage, and -1 means done so the number shows.
     */
    public static int[][] animationTimers;

    public static Image minimapImage;
    public static Graphics minimapGraphics;

    /**
     * Map column and row where each minimap block starts, with one extra entry holding the map
     * size as the end of the last block.
     */
    public static int[] minimapColBounds;
    public static int[] minimapRowBounds;

    /**
     * Set by setRevealed whenever a cell with no neighbouring mines is opened; newGame clears it.
     */
    public static boolean floodOpened;


    public static Image[] boardImages = null;
    public static Graphics[] boardGraphics = null;
    
    /**
     * drawCell and paint use activeBuffer; backBuffer only receives the shifted copy before the
     * two swap.
     */
    public static int activeBuffer = 1;
    public static int backBuffer = 0;
    /**
     * Sizes the view from the screen, keeping at least 5 pixels on the right and bottom for the
     * sliders and minimap. For example a 176x208 screen gives (171/12)=14 columns and (203/12)=16
     * rows, so 168x192 board pixels and an 8x16 minimap. The board images are left null here;
     * allocateBuffers creates them.
     */
    public GameBoard()
    {
        viewColumns = (GameScreen2.screenWidth - 5) / 12;
        boardPixelWidth = viewColumns * 12;

        viewRows = (GameScreen2.screenHeight - 5) / 12;
        boardPixelHeight = viewRows * 12;

        minimapPixelWidth = GameScreen2.screenWidth - boardPixelWidth;
        minimapPixelHeight = GameScreen2.screenHeight - boardPixelHeight;

        minimapImage = Image.createImage(minimapPixelWidth, minimapPixelHeight);
        minimapGraphics = minimapImage.getGraphics();
        
        // Each array is one longer than the most blocks the margin can hold, so it has room for
        // the end entry buildMinimapBounds writes.
        minimapColBounds = new int[minimapPixelWidth + 1];
        minimapRowBounds = new int[minimapPixelHeight + 1];
        
        // Fill with red
        minimapGraphics.setColor(0xff1f1f);
        minimapGraphics.fillRect(0, 0, minimapPixelWidth, minimapPixelHeight);

        boardImages = new Image[2];
        boardGraphics = new Graphics[2];
        
        boardImages[0] = null;
        boardImages[1] = null;
        boardGraphics[0] = null;
        boardGraphics[1] = null;

        // Java zero-fills this array, so every timer starts at 0 rather than -1.
        animationTimers = new int[viewColumns][viewRows];
    }
    public boolean hasFloodOpened()
    {
        return floodOpened;
    }
    
    /**
     * Scans every cell once. For example a 10x10 map with 20 mines and 40 revealed cells gives
     * 100*40/80 = 50 percent.
     */
    public void updateStats()
    {
        wrongMarkCount = 0;
        solvedPercent = 0;

        for(int y = 0; y < mapHeight; y++)
        {    
            for(int x = 0; x < mapWidth; x++)
            {
                if(this.isMarked(x, y) && !this.isMine(x, y))
                {
                    wrongMarkCount++;
                }

                if(this.isRevealed(x, y))
                {
                    solvedPercent++;
                }
            }
        }

        int emptyTileCount = mapHeight * mapWidth - mineTotal;
        solvedPercent = 100 * solvedPercent / emptyTileCount;
    }
    /**
     * Call once per frame: the countdown runs 5 down to -1, so the cell flips between states 11
     * and 12 every sixth call and is redrawn in place.
     */
    public void tickBlink(int x, int y)
    {
        blinkCountdown--;
        if(blinkCountdown < 0)
        {
            blinkCountdown = 5;

            if(blinkPhase)
            {
                blinkPhase = false;
                this.setTileState(11, x, y);
            }
            else
            {
                blinkPhase = true;
                this.setTileState(12, x, y);
            }

            this.redrawCell(x - viewOriginX, y - viewOriginY);
        }
    }
    /**
     * Draws straight to the screen graphics, not to the board buffers: the first half of
     * totalFrames grows the grid lines, the second half fills in covered tiles.
     */
    public void drawIntro(Graphics g, int frame, int totalFrames)
    {
        int halfTime = totalFrames / 2;

        if(frame < halfTime)
        {
            int lineDelay = 700;
            
            if(GameScreen.needRedraw)
            {
                g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            }
            else
            {
                g.setClip(0, 0, boardPixelWidth, boardPixelHeight);
                g.setColor(0);
                g.fillRect(0, 0, boardPixelWidth, boardPixelHeight);
            }

            // Green rises from 224 to 255 as frame goes from 0 to halfTime.
            g.setColor(0, 31 * frame / halfTime + 224, 0);

            // Grid lines grow one after another, each line starting a little later.
            int lineCount = visibleColumns + 1;
            int lineShift = 0;

            for(int col = 0; col < lineCount; ++col)
            {
                // Each line's progress is on a 0..1000 scale. Later lines lose up to lineDelay, so
                // the last line starts 700 units behind the first. For example, halfTime 20 and
                // frame 10 give 1700 * 10 / 19 = 894 for the first line and 194 for the last.
                // lineCount is at least 2 whenever a column is visible, so the divisor is never
                // zero.
                int progress = ((1000 + lineDelay) * frame) / (halfTime - 1) - (lineDelay * col) / (lineCount - 1);
                if(progress > 1000)
                {
                    progress = 1000;
                }
                if(progress > 0)
                {
                    int length = ((visibleRows * 12 - 1) * progress) / 1000;
                    g.drawLine(col * 12 + offsetX + lineShift, offsetY, col * 12 + offsetX + lineShift, offsetY + length);
                }
                // Only the first line sits on the cell edge; every later line moves up or left one
                // pixel, onto the last pixel of the cell before it.
                lineShift = -1;
            }
            
            lineShift = 0;
            lineCount = visibleRows + 1;
            
            for(int row = 0; row < lineCount; ++row)
            {
                int progress = ((1000 + lineDelay) * frame) / (halfTime - 1) - (lineDelay * row) / (lineCount - 1);
                if(progress > 1000)
                {
                    progress = 1000;
                }
                if(progress > 0)
                {
                    int length = ((visibleColumns * 12 - 1) * progress) / 1000;
                    g.drawLine(offsetX, offsetY + row * 12 + lineShift, length + offsetX, offsetY + row * 12 + lineShift);
                }
                lineShift = -1;
            }
        }
        else
        {
            // Cells appear along diagonals, one more diagonal band per step.
            int step = frame - halfTime;
            int previousStep = step - 1;
            // Diagonals are counted as col + row. For example 14 columns, 16 rows, halfTime 20 and
            // frame 25 give step 5, lastDiagonal 30*5/20 = 7 and firstDiagonal 30*4/20 = 6, so
            // only cells with col + row == 7 are drawn on this frame.
            int lastDiagonal = ((visibleColumns + visibleRows) * step) / halfTime;
            int firstDiagonal = ((visibleColumns + visibleRows) * previousStep) / halfTime;
            // On the first step after halfTime the band must also take in diagonal 0, so the lower
            // bound drops to -1.
            if(previousStep == 0)
            {
                firstDiagonal = -1;
            }
            for(int row = 0; row < visibleRows; ++row)
            {
                // Clipping to one 12-pixel row keeps each tile strip from painting over other
                // rows.
                g.setClip(0, row * 12 + offsetY, GameScreen2.screenWidth, 12);
                for(int col = 0; col < visibleColumns; ++col)
                {
                    int diagonal = col + row;
                    if(diagonal > firstDiagonal && diagonal <= lastDiagonal)
                    {
                        this.drawCoveredTile(g, col * 12 + offsetX, row * 12 + offsetY, this.getFrame(col, row));
                    }
                }
            }
        }
    }

    /**
     * True creates whichever of the two view-sized buffers is missing and keeps any that exist;
     * false drops the references to both images and their graphics.
     */
    public static void allocateBuffers(boolean flag)
    {
        if(flag)
        {
            if(boardImages[0] == null)
            {
                boardImages[0] = Image.createImage(viewColumns * 12, viewRows * 12);
                boardGraphics[0] = boardImages[0].getGraphics();
            }
            if(boardImages[1] == null)
            {
                boardImages[1] = Image.createImage(viewColumns * 12, viewRows * 12);
                boardGraphics[1] = boardImages[1].getGraphics();
            }
        }
        else
        {
            if(boardImages != null)
            {
                boardImages[0] = null;
                boardImages[1] = null;
            }
            if(boardGraphics != null)
            {
                boardGraphics[0] = null;
                boardGraphics[1] = null;
            }
        }
    }

    /**
     * Resets the game state, then builds a new board. Centering example: a 168-pixel-wide board
     * and a 10-column map (120 pixels) give offsetX = 24.
     */
    public void newGame(int width, int height, int mines, int moves)
    {
        markedCount = 0;
        floodOpened = false;
        mapWidth = width;
        mapHeight = height;
        mineTotal = mines;
        moveCount = moves;
        initialMoveCount = moves;
        animating = false;
        sliderX = -1;
        sliderY = -1;

        if(mapWidth < viewColumns)
        {
            visibleColumns = mapWidth;
        }
        else
        {
            visibleColumns = viewColumns;
        }
        if(mapHeight < viewRows)
        {
            visibleRows = mapHeight;
        }
        else
        {
            visibleRows = viewRows;
        }
        if(boardPixelWidth > mapWidth * 12)
        {
            offsetX = (boardPixelWidth - mapWidth * 12) / 2;
        }
        else
        {
            offsetX = 0;
        }

        if(boardPixelHeight > mapHeight * 12)
        {
            offsetY = (boardPixelHeight - mapHeight * 12) / 2;
        }
        else
        {
            offsetY = 0;
        }

        // The old cells array is released before collectGarbage so its memory can be reclaimed
        // before the new array is allocated.
        cells = null;
        
        int n;
        if(GameScreen.skinChoice != -1)
        {
            n = GameScreen.skinChoice;
        }
        else
        {
            n = GameScreen2.randomInt(3);
        }

        // Don't initialize skin if the game skin hasn't changed.
        loadSkin(n);
        

        // Wipe the board buffers
        boardGraphics[0].setClip(0, 0, boardImages[0].getWidth(), boardImages[0].getHeight());
        boardGraphics[0].setColor(0);
        boardGraphics[0].fillRect(0, 0, boardImages[0].getWidth(), boardImages[0].getHeight());
        
        boardGraphics[1].setClip(0, 0, boardImages[1].getWidth(), boardImages[1].getHeight());
        boardGraphics[1].setColor(0);
        boardGraphics[1].fillRect(0, 0, boardImages[1].getWidth(), boardImages[1].getHeight());

        HostGame.collectGarbage();
        cells = new int[mapWidth][mapHeight];

        int placedMines = 0;
        // Retries random cells until mineTotal distinct cells hold a mine; this needs mineTotal no
        // larger than width*height.
        while(placedMines < mineTotal)
        {
            int randomX = GameScreen2.randomInt(mapWidth);
            int randomY = GameScreen2.randomInt(mapHeight);
            if(!this.isMine(randomX, randomY))
            {
                cells[randomX][randomY] = cells[randomX][randomY] | 2;
                
                placedMines++;
            }
        }


        // Stores the count of mines among the up to eight neighbours in the tile state field of
        // every cell, mines included; edge cells check fewer neighbours.
        for(int x = 0; x < mapWidth; x++)
        {
            for(int y = 0; y < mapHeight; y++)
            {
                int neighbourMines = 0;
                for(int dx = -1; dx < 2; dx++)
                {
                    for(int dy = -1; dy < 2; dy++)
                    {
                        int nx = x + dx;
                        int ny = y + dy;
                        
                        if(nx >= 0 && nx < mapWidth && ny >= 0 && ny < mapHeight && (nx != x || ny != y) && this.isMine(nx, ny))
                        {
                            neighbourMines++;
                        }
                    }
                }

                this.setTileState(neighbourMines, x, y);
            }
        }

        loadMap(mapWidth, mapHeight);
        // setViewOrigin only redraws when the origin changes, so redrawAll follows to draw the new
        // board regardless.
        this.setViewOrigin(0, 0);
        this.redrawAll();
        this.rebuildMinimap();
    }

    /**
     * Clipped to the board area so the margin with the minimap and sliders is left alone; the full
     * clear only happens when a complete redraw is pending.
     */
    public void paint(Graphics g)
    {
        if(GameScreen.needRedraw)
        {
            g.setClip(0, 0, boardPixelWidth, boardPixelHeight);
            g.setColor(0);
            g.fillRect(0, 0, boardPixelWidth, boardPixelHeight);
        }
        g.setClip(0, 0, boardPixelWidth, boardPixelHeight);
        g.drawImage(boardImages[activeBuffer], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public void swapBuffers()
    {
        int temp = activeBuffer;
        activeBuffer = backBuffer;
        backBuffer = temp;
    }

    /**
     * Copies the shown image into the back buffer moved by whole cells. For example xShift 2 draws
     * it 24 pixels to the left, so the two rightmost columns are left stale for shiftView to fill.
     */
    public void shiftBuffer(int xShift, int yShift)
    {
        boardGraphics[backBuffer].setClip(0, 0, boardImages[0].getWidth(), boardImages[0].getHeight());
        boardGraphics[backBuffer].drawImage(boardImages[activeBuffer], -xShift * 12, -yShift * 12, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clips to the cell's 12x12 square because tile and overlay strips are taller than one cell.
     */
    public void redrawCell(int x, int y)
    {
        boardGraphics[activeBuffer].setClip(x * 12, y * 12, 12, 12);
        this.drawCell(x, y);
    }

    /**
     * Takes view coordinates and draws into the active buffer without setting a clip, so callers
     * must clip first. Cells outside the visible counts are skipped.
     */
    public void drawCell(int x, int y)
    {
        int mapX = x + viewOriginX;
        int mapY = y + viewOriginY;
        
        int pixelX = x * 12;
        int pixelY = y * 12;
        
        if(x >= 0 && x < visibleColumns && y >= 0 && y < visibleRows)
        {
            if(this.isRevealed(mapX, mapY))
            {
                // Timers of 4 or more mean the reveal has not reached this cell yet, so nothing
                // new is drawn over it.
                if(animationTimers[x][y] < 4)
                {
                    this.drawRevealedTile(boardGraphics[activeBuffer], pixelX, pixelY, this.getFrame(mapX, mapY));
                    if(animationTimers[x][y] >= 0)
                    {
                        // Timer 3..0 selects a row of the overlay strip by shifting it up timer*12
                        // pixels.
                        boardGraphics[activeBuffer].drawImage(overlayImage, pixelX, pixelY - animationTimers[x][y] * 12, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        // Timer -1 means the animation is over, so the neighbour count image goes
                        // on top; state 0 shows only the base tile.
                        int state = this.getTileState(mapX, mapY);
                        if(state > 0)
                        {
                            boardGraphics[activeBuffer].drawImage(numberImages[state], pixelX, pixelY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            else
            {
                // A covered cell shows its base tile unless its number field is set, as toggleFlag
                // does with 9 for a flag.
                int number = this.getNumber(mapX, mapY);
                
                if(number == 0)
                {
                    this.drawCoveredTile(boardGraphics[activeBuffer], pixelX, pixelY, this.getFrame(mapX, mapY));
                }
                else 
                if(numberImages[number] != null)
                {
                    boardGraphics[activeBuffer].drawImage(numberImages[number], pixelX, pixelY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws columns fromCol..toCol-1 of rows fromRow..toRow-1, clipping each row to a full-width
     * 12-pixel strip; an empty row range draws nothing.
     */
    public void redrawRegion(int fromCol, int toCol, int fromRow, int toRow)
    {
        int row = fromRow;
        if(fromRow < toRow)
        {
            while(true)
            {
                boardGraphics[activeBuffer].setClip(0, 12 * row, boardImages[0].getWidth(), 12);
                for(int col = fromCol; col < toCol; ++col)
                {
                    this.drawCell(col, row);
                }
                ++row;
                if(row >= toRow)
                {

                    break;
                }
            }
        }
    }

    // Redraws the strips left uncovered after the buffer was shifted.
    public void shiftView(int xShift, int yShift)
    {
        int xStart;
        int xEnd;
        int yStart;
        int yEnd;

        // With both shifts the stale area is an L shape: first the stale columns for the rows the
        // row pass will not redraw, then the stale rows at full width, so the corner is drawn
        // once. For example 10 columns, 8 rows and shift (2,1) redraw columns 8..9 of rows 0..6
        // and then all of row 7.
        if(yShift != 0 && xShift != 0)
        {
            if(xShift > 0)
            {
                xStart = viewColumns - xShift;
                xEnd = viewColumns;
            }
            else
            {
                xStart = 0;
                xEnd = -xShift;
            }

            if(yShift > 0)
            {
                yStart = viewRows - yShift;
                yEnd = viewRows;
                this.redrawRegion(xStart, xEnd, 0, viewRows - yShift);
            }
            else
            {
                yStart = 0;
                yEnd = -yShift;
                this.redrawRegion(xStart, xEnd, -yShift, viewRows);
            }

            this.redrawRegion(0, viewColumns, yStart, yEnd);
        }
        else
        {
            if(xShift != 0)
            {
                if(xShift > 0)
                {
                    xStart = viewColumns - xShift;
                    xEnd = viewColumns;
                }
                else
                {
                    xStart = 0;
                    xEnd = -xShift;
                }

                this.redrawRegion(xStart, xEnd, 0, viewRows);
            }

            if(yShift != 0)
            {
                if(yShift > 0)
                {
                    yStart = viewRows - yShift;
                    yEnd = viewRows;
                }
                else
                {
                    yStart = 0;
                    yEnd = -yShift;
                }

                this.redrawRegion(0, viewColumns, yStart, yEnd);
            }
        }
    }

    public void redrawAll()
    {
        for(int row = 0; row < visibleRows; ++row)
        {
            for(int col = 0; col < visibleColumns; ++col)                                                           
            {
                this.redrawCell(col, row);
            }
        }
    }

    /**
     * Scrolls by less than a full view in both axes, done by copying pixels: shift into the back
     * buffer, swap, then redraw only the stale strips in the new active buffer. A bigger jump
     * redraws every visible cell. An unchanged origin draws nothing.
     */
    public void setViewOrigin(int xOrigin, int yOrigin)
    {
        if(xOrigin != viewOriginX || yOrigin != viewOriginY)
        {
            int xShift = xOrigin - viewOriginX;
            int yShift = yOrigin - viewOriginY;
            viewOriginX = xOrigin;
            viewOriginY = yOrigin;
            if(xShift < viewColumns && xShift > -viewColumns && yShift < viewRows && yShift > -viewRows)
            {
                this.shiftBuffer(xShift, yShift);
                this.swapBuffers();
                this.shiftView(xShift, yShift);
            }
            else
            {
                this.redrawAll();
            }
        }
    }

    /**
     * Records where each block's cell range starts, by noting each x at which
     * minimapCols*x/mapWidth first reaches a new block. For example 4 columns over a 30-wide map
     * give starts 0, 8, 15, 23 and the end entry 30.
     */
    public void buildMinimapBounds()
    {
        int lastCol = -1;
        int colIndex = 0;
        for(int x = 0; x < mapWidth; ++x)
        {
            int col = (minimapCols * x) / mapWidth;
            if(col > lastCol)
            {
                lastCol = col;
                minimapColBounds[colIndex] = x;
                ++colIndex;
            }
        }
        minimapColBounds[minimapCols] = mapWidth;

        int lastRow = -1;
        int rowIndex = 0;
        for(int y = 0; y < mapHeight; ++y)
        {
            int row = (minimapRows * y) / mapHeight;
            if(row > lastRow)
            {
                lastRow = row;
                minimapRowBounds[rowIndex] = y;
                ++rowIndex;
            }
        }
        minimapRowBounds[minimapRows] = mapHeight;
    }

    /**
     * Each block is 2x2 pixels, so the block count is half of the smaller of margin pixels and map
     * cells. For example an 8x16 margin and a 30x20 map give 4x8 blocks. Paints the unused margin
     * black and the block area white, then rebuilds the bounds and colours every block.
     */
    public void rebuildMinimap()
    {
        if(minimapPixelWidth < mapWidth)
        {
            minimapCols = minimapPixelWidth;
        }
        else
        {
            minimapCols = mapWidth;
        }
        if(minimapPixelHeight < mapHeight)
        {
            minimapRows = minimapPixelHeight;
        }
        else
        {
            minimapRows = mapHeight;
        }
        minimapCols /= 2;
        minimapRows /= 2;
        minimapGraphics.setClip(0, 0, minimapImage.getWidth(), minimapImage.getHeight());
        minimapGraphics.setColor(0);
        minimapGraphics.fillRect(0, 0, minimapImage.getWidth(), minimapImage.getHeight());
        minimapGraphics.setColor(0xffffff);
        minimapGraphics.fillRect(0, 0, minimapCols * 2, minimapRows * 2);
        this.buildMinimapBounds();
        this.redrawMinimap();
    }

    // Marks the minimap block red if any cell in it is neither revealed nor marked.
    public void drawMinimapBlock(int blockX, int blockY, int fromX, int toX, int fromY, int toY)
    {
        for(int y = fromY; y < toY; ++y)
        {
            for(int x = fromX; x < toX; ++x)
            {
                if((cells[x][y] & 4) == 0 && (cells[x][y] & 1) == 0)
                {
                    minimapGraphics.setColor(0xff1f1f);
                    minimapGraphics.fillRect(blockX * 2, blockY * 2, 2, 2);
                    return;
                }
            }
        }
    }

    /**
     * Paints the block holding map cell (x, y) green, then lets drawMinimapBlock turn it red if
     * needed; the clip keeps the fill inside the block area.
     */
    public void updateMinimapBlock(int x, int y)
    {
        minimapDirty = true;
        int blockX = (minimapCols * x) / mapWidth;
        int blockY = (minimapRows * y) / mapHeight;
        int fromX = minimapColBounds[blockX];
        int toX = minimapColBounds[blockX + 1];
        int fromY = minimapRowBounds[blockY];
        int toY = minimapRowBounds[blockY + 1];
        minimapGraphics.setColor(0x1f8f1f);
        minimapGraphics.setClip(0, 0, minimapCols * 2, minimapRows * 2);
        minimapGraphics.fillRect(blockX * 2, blockY * 2, 2, 2);
        drawMinimapBlock(blockX, blockY, fromX, toX, fromY, toY);
    }

    /**
     * Counts flags still hidden plus revealed cells in state 11, the state revealMines and
     * revealCell give mines.
     */
    public void recountMarks()
    {
        markedCount = 0;
        for(int y = 0; y < mapHeight; ++y)
        {
            for(int x = 0; x < mapWidth; ++x)
            {
                if(!this.isRevealed(x, y))
                {
                    if(this.isMarked(x, y))
                    {
                        ++markedCount;
                    }
                }
                else
                if(this.getTileState(x, y) == 11)
                {
                    ++markedCount;
                }
            }
        }
    }

    /**
     * Paints the whole block area green first, so only blocks with an open cell end up red.
     */
    public void redrawMinimap()
    {
        minimapGraphics.setClip(0, 0, minimapCols * 2, minimapRows * 2);
        minimapGraphics.setColor(0x1f8f1f);
        minimapGraphics.fillRect(0, 0, minimapCols * 2, minimapRows * 2);
        minimapGraphics.setColor(0xff1f1f);
        for(int blockY = 0; blockY < minimapRows; ++blockY)
        {
            int fromY = minimapRowBounds[blockY];
            int toY = minimapRowBounds[blockY + 1];
            for(int blockX = 0; blockX < minimapCols; ++blockX)
            {
                this.drawMinimapBlock(blockX, blockY, minimapColBounds[blockX], minimapColBounds[blockX + 1], fromY, toY);
            }
        }
    }

    /**
     * The image always goes in the bottom-right corner at the board's edge; xPos and yPos are map
     * cells mapped to a block the same way updateMinimapBlock does it.
     */
    public void drawMinimap(Graphics g, int xPos, int yPos)
    {
        g.drawImage(minimapImage, boardPixelWidth, boardPixelHeight, Graphics.TOP | Graphics.LEFT);
        minimapDirty = false;
        cursorBlink = (cursorBlink + 1) % 10;
        if(cursorBlink < 7)
        {
            int blockX = (minimapCols * xPos) / mapWidth;
            int blockY = (minimapRows * yPos) / mapHeight;
            g.setColor(0xaf);
            g.fillRect(blockX * 2 + boardPixelWidth, blockY * 2 + boardPixelHeight, 2, 2);
        }
    }

    /**
     * Draws a vertical slider in the right margin and a horizontal one in the bottom margin, or
     * fills the margin black when the map fits on that axis. Vertical example: board 192 pixels, a
     * 30-row map (360 pixels) and yOrigin 10 give 19200/359 = 53 percent, position 1920/29 = 66
     * and length 53*192/100 - 3 = 98.
     */
    public void drawSliders(Graphics g, int xOrigin, int yOrigin)
    {
        // If the map didn't move, don't redraw the sliders.
        if(GameScreen.lastCursorX != GameScreen.cursorX || GameScreen.lastCursorY != GameScreen.cursorY || GameScreen.needRedraw)
        {
            int mapPixelWidth = mapWidth * 12;
            int mapPixelHeight = mapHeight * 12;
            if(boardPixelHeight < mapPixelHeight)
            {
                int visiblePercent = (boardPixelHeight * 100) / (mapPixelHeight - 1);
                int sliderPos = (boardPixelHeight * yOrigin) / (mapHeight - 1);
                int sliderLength = (visiblePercent * boardPixelHeight) / 100;
                sliderLength -= 2;
                sliderLength--;
                GameScreen.needRedraw = true;

                sliderY = sliderPos;
                // -1 keeps all 24 colour bits set, which is white.
                g.setColor(-1);
                g.fillRect(boardPixelWidth, 0, minimapPixelWidth, boardPixelHeight);
                g.setColor(0);
                g.drawImage(GameScreen.verticalSliderCap, boardPixelWidth + 1, sliderPos, Graphics.TOP | Graphics.LEFT);
                // The end cap's bottom edge sits at sliderPos + sliderLength.
                g.drawImage(GameScreen.verticalSliderCap, boardPixelWidth + 1, sliderPos + sliderLength, Graphics.BOTTOM | Graphics.LEFT);
                int capHeight = GameScreen.verticalSliderCap.getHeight();
                // The bar fills between the two caps, starting half a cap below the top one.
                g.fillRect(boardPixelWidth + 1, sliderPos + capHeight / 2, minimapPixelWidth - 2, sliderLength - capHeight);
            }
            else
            {
                GameScreen.needRedraw = true;
                g.setColor(0);
                g.fillRect(boardPixelWidth, 0, minimapPixelWidth, boardPixelHeight);
            }
            if(boardPixelWidth < mapPixelWidth)
            {
                int visiblePercent = (boardPixelWidth * 100) / (mapPixelWidth - 1);
                int sliderPos = (boardPixelWidth * xOrigin) / (mapWidth - 1);
                int sliderLength = (boardPixelWidth * visiblePercent) / 100;
                sliderLength -= 2;
                sliderLength--;
                GameScreen.needRedraw = true;

                sliderX = sliderPos;
                g.setColor(0xffffff);
                g.fillRect(0, boardPixelHeight, boardPixelWidth, minimapPixelHeight);
                g.setColor(0);
                g.drawImage(GameScreen.horizontalSliderCap, sliderPos, boardPixelHeight + 1, Graphics.TOP | Graphics.LEFT);
                // The end cap's right edge sits at sliderPos + sliderLength.
                g.drawImage(GameScreen.horizontalSliderCap, sliderPos + sliderLength, boardPixelHeight + 1, Graphics.TOP | Graphics.RIGHT);
                int capWidth = GameScreen.horizontalSliderCap.getWidth();
                // Same layout as the vertical slider, turned on its side, with the bar running
                // between the left and right caps.
                g.fillRect(sliderPos + capWidth / 2, boardPixelHeight + 1, sliderLength - capWidth, minimapPixelHeight - 2);
            }
            else
            {
                GameScreen.needRedraw = true;
                g.setColor(0);
                g.fillRect(0, boardPixelHeight, boardPixelWidth, minimapPixelHeight);
            }
        }
    }


    public boolean isMarked(int x, int y)
    {
        if((cells[x][y] & 1) == 0)
        {
            return false;
        }

        return true;
    }

    public boolean isMine(int x, int y)
    {
        if((cells[x][y] & 2) == 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Any exception, such as a null cells array or an index outside the map, is printed and the
     * cell is treated as revealed.
     */
    public boolean isRevealed(int x, int y)
    {
        try
        {
            if((cells[x][y] & 4) != 0)
            {
                return true;
            }

            return false;
        }
        catch(Exception e1)
        {
            System.out.println(e1.toString());
            System.out.println("anMapInfo == null??");
            return true;
        }
    }

    /**
     * Revealing a cell with zero neighbouring mines sets the queued bit on itself and its in-map
     * neighbours; floodReveal picks those up on its next pass.
     */
    public void setRevealed(boolean revealed, int x, int y)
    {
        if(revealed)
        {
            cells[x][y] = cells[x][y] | 4;
        }
        else
        {
            cells[x][y] = cells[x][y] ^ 4;
        }

        // A cell with no neighbouring mines queues its neighbours for revealing.
        if(revealed && this.getTileState(x, y) == 0)
        {
            for(int dy = -1; dy <= 1; dy++)
            {
                int ny = y + dy;

                if(ny >= 0 && ny < mapHeight)
                {
                    for(int dx = -1; dx <= 1; dx++)
                    {
                        int nx = x + dx;

                        if(nx >= 0 && nx < mapWidth)
                        {
                            cells[nx][ny] = cells[nx][ny] | 8;
                        }
                    }
                }
            }

            floodOpened = true;
        }
    }

    public boolean isQueued(int x, int y)
    {
        if((cells[x][y] & 8) == 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Number field: picks the image drawCell puts on a covered cell, with 0 meaning the plain
     * tile.
     */
    public int getNumber(int x, int y)
    {
        return (cells[x][y] & 0xf0) >> 4;
    }

    public void setNumber(int value, int x, int y)
    {
        int shifted = value << 4;
        int cleared = cells[x][y] & ~0xf0;
        cells[x][y] = cleared | shifted;
    }

    /**
     * Tile state: 0..8 is the neighbour mine count from newGame, and revealMines, tickBlink and
     * revealCell store 10, 11 and 12 here.
     */
    public int getTileState(int x, int y)
    {
        return (cells[x][y] & 0xf00) >> 8;
    }

    public void setTileState(int value, int x, int y)
    {
        int shifted = value << 8;
        int cleared = cells[x][y] & ~0xf00;
        cells[x][y] = cleared | shifted;
    }

    public int getFrame(int x, int y)
    {
        // Bits 12 to 19 hold the tile art frame that drawCoveredTile and drawRevealedTile select from.
        return (cells[x][y] & 0xff000) >> 12;
    }

    /**
     * The index is shifted into bits 12..19 and the old frame is cleared first, so other fields
     * keep their bits.
     */
    public void setFrame(int index, int x, int y)
    {
        int shifted = index << 12;
        int cleared = cells[x][y] & ~0xff000;
        cells[x][y] = cleared | shifted;
    }

    /**
     * Expects pak 0 at the start of the data section: byte 0 is the stored map width, byte 1 its
     * height, then rows of width bytes each. A random sizeX by sizeY window of it becomes the
     * cells' frame fields. For example stored width 40 and map width 30 give a start column of
     * 0..10. When the stored map is too small, no frames are written.
     */
    public void loadMap(int sizeX, int sizeY)
    {
        if(GameScreen2.imageTable[1] != 0)
        {
            System.out.println("Map is not at start of data section");
            System.out.println("Unable to generate map");
            return;
        }

        GameScreen.instance.loadPak(0);

        // Map data width
        byte dataWidth = GameScreen2.imageBuffer[0];
    
        // Map data height
        byte dataHeight = GameScreen2.imageBuffer[1];

        if(dataWidth >= sizeX && dataHeight >= sizeY)
        {
            int startX = Math.abs(GameScreen2.random.nextInt()) % (dataWidth - sizeX + 1);
            int startY = Math.abs(GameScreen2.random.nextInt()) % (dataHeight - sizeY + 1);
        
            for(int x = 0; x < sizeX; x++)
            {
                for(int y = 0; y < sizeY; y++)
                {
                    // Copy a randomly placed part of the stored map into the frame bits
                    this.setFrame(GameScreen2.imageBuffer[2 + (x + startX) + (y + startY) * dataWidth], x, y);
                }
            }
            return;
        }



        System.out.println("Map data is too small");
        System.out.println("Map loaded, is " + dataWidth + " by " + dataHeight);
        System.out.println("Needs to be " + sizeX + " by " + sizeY);
    }
    
    
    /**
     * Cells farther from the flood's start wait longer. For example focus (2,3) and cell (5,7)
     * give 4 + 7*3/2 = 14 ticks; the overlay shows once the countdown drops below 4. With
     * animations off the delay is 0.
     */
    public int revealDelay(int x, int y)
    {
        if(!GameScreen.animationsEnabled)
        {
            return 0;
        }
        else
        {
            return 4 + (Math.abs(x - focusX) + Math.abs(y - focusY)) * 3 / 2;
        }
    }

    /**
     * Returns -1 without opening anything when the cell is already open or flagged, or holds a
     * mine, and 6 otherwise. It opens the cell, then repeats full scans of the map, each opening
     * every queued cell still hidden, until a scan finds none.
     */
    public int floodReveal(int x, int y, int moves)
    {
        int done = 0;
        int passes = 0;
        focusX = x - viewOriginX;
        focusY = y - viewOriginY;
        flashTimer = 0;
        openedCount = 0;
        if(this.isRevealed(x, y))
        {
            return -1;
        }

        if(this.isMarked(x, y))
        {
            return -1;
        }

        if(this.isMine(x, y))
        {
            // A mine click only starts the explosion here. revealCell handles mine hits itself.
            GameScreen.instance.explodeAtCursor();
            return -1;
        }

        this.setRevealed(true, x, y);
        animating = true;

        int viewX = x - viewOriginX;
        int viewY = y - viewOriginY;

        animationTimers[viewX][viewY] = this.revealDelay(viewX, viewY);
        openedCount = 1;

        while(done == 0)
        {
            done = 1;

            passes++;
            for(int yPos = 0; yPos < mapHeight; yPos++)
            {
                for(int xPos = 0; xPos < mapWidth; xPos++)
                {
                    // Opening a zero cell queues its neighbours, and those further along in the
                    // scan are opened in the same pass, so one pass can spread several cells.
                    if(!this.isRevealed(xPos, yPos) && this.isQueued(xPos, yPos))
                    {
                        done = 0;
                        viewX = xPos - viewOriginX;
                        viewY = yPos - viewOriginY;

                        // Timers exist only for on-screen cells; cells opened outside the view
                        // just get their revealed bit.
                        if(viewX >= 0 && viewX < viewColumns && viewY >= 0 && viewY < viewRows)
                        {
                            animationTimers[viewX][viewY] = this.revealDelay(viewX, viewY);
                        }

                        this.setRevealed(true, xPos, yPos);
                        openedCount++;
                    }
                }
            }
        }

        return 6;
    }

    /**
     * Does nothing on an open cell. Removing a flag clears bit 1 with XOR, which only works
     * because the bit is known to be set.
     */
    public void toggleFlag(int x, int y)
    {
        if(this.isRevealed(x, y))
        {
            return;
        }

        if(this.isMarked(x, y))
        {
            cells[x][y] = cells[x][y] ^ 1;
            this.setNumber(0, x, y);
            this.redrawCell(x - viewOriginX, y - viewOriginY);
            markedCount--;
            this.updateMinimapBlock(x, y);
            SoundManager.playSound(2);
            return;
        }

        // Flags are capped at mineTotal; at the cap the screen is switched to the message state
        // instead.
        if(mineTotal - markedCount > 0)
        {
            cells[x][y] = cells[x][y] | 1;
            this.setNumber(9, x, y);
            this.redrawCell(x - viewOriginX, y - viewOriginY);
            markedCount++;
            this.updateMinimapBlock(x, y);
            SoundManager.playSound(1);
        }
        else
        {
            GameScreen.messageId = 62;
            GameScreen.instance.setState(21);
        }
    }


    public int getMoves()
    {
        return moveCount;
    }

    /**
     * Shows the result after a loss: the mine under the cursor gets state 12, other unflagged
     * mines 11, and hidden flagged cells without a mine 10. Correctly flagged mines stay as they
     * are.
     */
    public void revealMines()
    {
        for(int yPos = 0; yPos < mapHeight; yPos++)
        {
            for(int xPos = 0; xPos < mapWidth; xPos++)
            {
                if(this.isMine(xPos, yPos))
                {
                    if(xPos == GameScreen.cursorX && yPos == GameScreen.cursorY)
                    {
                        this.markTile(12, xPos, yPos);
                    }
                    else if(!this.isMarked(xPos, yPos))
                    {
                        this.markTile(11, xPos, yPos);
                    }
                }
                else if(!this.isRevealed(xPos, yPos))
                {
                    if(this.isMarked(xPos, yPos))
                    {
                        this.markTile(10, xPos, yPos);
                    }
                }
            }
        }
    }

    /**
     * The state is stored before revealing, so setRevealed sees a nonzero state and queues no
     * neighbours.
     */
    public void markTile(int state, int x, int y)
    {
        this.setTileState(state, x, y);
        this.setRevealed(true, x, y);
        this.redrawCell(x - viewOriginX, y - viewOriginY);
    }

    /**
     * A cell counts when it is still hidden or holds a mine, so the count equals mineTotal only
     * when every non-mine cell is open.
     */
    public boolean isSolved()
    {
        int hiddenCount = 0;
        
        for(int xPos = 0; xPos < mapWidth; xPos++)
        {
            for(int yPos = 0; yPos < mapHeight; yPos++)
            {
                if(!this.isRevealed(xPos, yPos) || this.isMine(xPos, yPos))
                {
                    hiddenCount++;
                }
            }
        }

        if(hiddenCount == mineTotal)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns true when nothing is still running, including when no animation had started, after
     * doing the end work: stopping sound 6, refreshing the minimap and recounting flags. Returns
     * false while a timer or the flash still runs.
     */
    public boolean updateAnimation()
    {
        boolean stillRunning = false;
        if(animating)
        {
            for(int row = 0; row < viewRows; row++)
            {
                boardGraphics[activeBuffer].setClip(0, row * 12, boardImages[0].getWidth(), 12);

                for(int col = 0; col < viewColumns; col++)
                {
                    if(animationTimers[col][row] > -1)
                    {
                        stillRunning = true;
                        // Cells whose timer is 4 or more are counted down but not drawn yet.
                        animationTimers[col][row]--;

                        if(animationTimers[col][row] < 4)
                        {
                            this.drawCell(col, row);
                        }
                    }
                }
            }
        }

        if(flashTimer > 0)
        {
            flashTimer--;
            stillRunning = true;
        }

        animating = stillRunning;
        if(!animating)
        {
            if(SoundManager.currentSound == 6)
            {
                SoundManager.stopSound(-1);
            }

            if(openedCount == 1)
            {
                this.updateMinimapBlock(GameScreen.cursorX, GameScreen.cursorY);
            }
            else
            {
                this.redrawMinimap();
            }

            this.recountMarks();
            return true;
        }

        return false;
    }

    /**
     * Returns whether the cell held a mine. A safe cell is flood-opened, with the looping sound 6
     * for an empty cell; a mine cell is shown in state 11 and the flash keeps the animation
     * running for 15 ticks. A move is spent either way when useMove is set.
     */
    public boolean revealCell(int xPos, int yPos, boolean useMove)
    {
        boolean hitMine = false;
        
        if(!this.isMine(xPos, yPos))
        {
            this.floodReveal(xPos, yPos, 0);
            
            if(this.getTileState(xPos, yPos) > 0)
            {
                SoundManager.playSound(-1);
            }
            else
            {
                SoundManager.playSound(6);
            }
        }
        else
        {
            this.markTile(11, xPos, yPos);
            hitMine = true;
            flashTimer = 15;
            SoundManager.playSound(-1);
            animating = true;
        }
        
        if(useMove)
        {
            moveCount--;
        }
        
        return hitMine;
    }
    
    /**
     * Skin 0 and 1 pick their own images; any other value takes the third set.
     */
    public static void loadSkin(int num)
    {
        // Don't load the same skin.
        if(skinIndex == num)
        {
            return;
        }

        if(num == 0)
        {
            revealedFrames[0] = HostGame.game.loadImage(7);
            revealedFrames[1] = HostGame.game.loadImage(8);
            revealedFrames[2] = HostGame.game.loadImage(9);
            coveredFrames[0] = HostGame.game.loadImage(16);
            coveredFrames[1] = HostGame.game.loadImage(17);
            coveredFrames[2] = HostGame.game.loadImage(18);
            overlayImage = HostGame.game.loadImage(52);
        }
        else if(num == 1)
        {
            revealedFrames[0] = HostGame.game.loadImage(10);
            revealedFrames[1] = HostGame.game.loadImage(11);
            revealedFrames[2] = HostGame.game.loadImage(12);
            coveredFrames[0] = HostGame.game.loadImage(19);
            coveredFrames[1] = HostGame.game.loadImage(20);
            coveredFrames[2] = HostGame.game.loadImage(21);
            overlayImage = HostGame.game.loadImage(53);
        }
        else
        {
            revealedFrames[0] = HostGame.game.loadImage(13);
            revealedFrames[1] = HostGame.game.loadImage(14);
            revealedFrames[2] = HostGame.game.loadImage(15);
            coveredFrames[0] = HostGame.game.loadImage(22);
            coveredFrames[1] = HostGame.game.loadImage(23);
            coveredFrames[2] = HostGame.game.loadImage(24);
            overlayImage = HostGame.game.loadImage(54);
        }

        skinIndex = num;
    }
    
    /**
     * Frames 0..10 use the first strip, 11..21 the second, and 22 and up the third with num % 11.
     * For example frame 15 shifts the second strip up 4*12 = 48 pixels so its fifth tile lands on
     * the cell; the caller's clip hides the rest.
     */
    public void drawCoveredTile(Graphics g, int x, int y, int num)
    {
        if(num < 11)
        {
            g.drawImage(coveredFrames[0], x, y - num * 12, Graphics.TOP | Graphics.LEFT);
        }
        else if(num < 22)
        {
            num -= 11;
            g.drawImage(coveredFrames[1], x, y - num * 12, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            num %= 11;
            g.drawImage(coveredFrames[2], x, y - num * 12, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Same frame-to-strip mapping as drawCoveredTile, using the revealed art.
     */
    public void drawRevealedTile(Graphics g, int x, int y, int num)
    {
        if(num < 11)
        {
            g.drawImage(revealedFrames[0], x, y - num * 12, Graphics.TOP | Graphics.LEFT);
        }
        else if(num < 22)
        {
            num -= 11;
            g.drawImage(revealedFrames[1], x, y - num * 12, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            num %= 11;
            g.drawImage(revealedFrames[2], x, y - num * 12, Graphics.TOP | Graphics.LEFT);
        }

    }
    
}
