/*
 * Runs a bubble-shooting game on an MIDP Canvas. A background thread ticks about every 50 ms and
 * advances one of four modes: 0 intro demo, 1 play, 2 game over and 3 name entry. Each tick
 * composes the frame into the background image, which paint copies to the display. The board lives
 * in map and is drawn into the upper image, which slides down by uPos; the lower image holds the
 * bottom strip with the level digit and the next-bubble preview. A flying shot is snapped into a
 * cell by checkCollision, checkMatch marks matching groups in map2 for the removal animation, and
 * afterwards the tick loop drops bubbles no longer hanging from row 1; key callbacks only set
 * fields the loop reads on its next tick, and high scores persist as one 40-byte record.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

//Coordinate system:
//upper left is (0,0)
class sCanvas extends Canvas implements Runnable
{
  /**
   * Sizing has to come first, because mapW, the map arrays and all offscreen images depend on w
   * and h, and prepareScreen and prepareIntro draw with the sliced sprites; the thread starts
   * last, once every field it reads exists.
   */
  public sCanvas()
  {
    int i;

    w = getWidth();
    // Capping the width at 176 keeps mapW at most 11, which matters because stack entries pack the
    // column into 4 bits, so columns must stay below 16.
    if( w > 176 )
      w = 176;

    // Columns 1..mapW-2 hold bubbles and the two outer columns are left empty as guards for
    // neighbour lookups; for w=176 this gives (176-32)/16+2 = 11 columns, nine of them playable.
    mapW   = (w-2*0x10)/0x10+2;
    map    = new int[20][mapW];
    map2   = new int[20][mapW];

    h     = getHeight();
    background = Image.createImage(w,h);
    bg         = background.getGraphics();
    lower = Image.createImage(w,0x20);
    lg    = lower.getGraphics();
    corner = Graphics.TOP | Graphics.LEFT;

    // The board image is 22 pixels narrower than the screen and is pasted at x=18, between the two
    // walls.
    upper = Image.createImage(w-22,h);
    ug    = upper.getGraphics();

    // bubble movement per tick along each aim direction
    bdY = new int[ldY.length];
    bdX = new int[ldX.length];
    for( i=0; i<ldY.length; i++ )
    {
      // Integer division truncates toward zero, so straight up (ldY -22) moves -7 pixels a tick
      // and the shallowest left shot moves (-7, -2).
      bdX[i] = ldX[i]/3;
      bdY[i] = ldY[i]/3;
    }

    // faces, numbers and props
    try
    {
      // Sprites are cut from one sheet by drawing it at a negative offset into small images: faces
      // from the top 12-pixel band, digits 9 pixels tall below it, props from the prX/prY/prW/prH
      // tables; if loading fails the arrays keep null entries.
      Image temp = Image.createImage("/smileys.png");

      for( i=0; i<8; i++ )
      {
        faces[i] = Image.createImage(12,12);
        faces[i].getGraphics().drawImage(temp,-12*i,0,corner);
      }
      for( i=0; i<10; i++ )
      {
        numbers[i] = Image.createImage(12,9);
        numbers[i].getGraphics().drawImage(temp,-12*i,-12,corner);
      }
      for( i=0; i<7; i++ )
      {
        props[i] = Image.createImage(prW[i],prH[i]);
        props[i].getGraphics().drawImage(temp,-prX[i],-prY[i],corner);
      }
    }
    catch(IOException e)
    {
    }

    // fonts
    f  = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    bf = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD ,Font.SIZE_LARGE);

    // highscores
    try
    {
      // Only the first record is read. It holds five 8-char entries, each five score digits
      // followed by three name chars, and each score is rebuilt digit by digit, so "00120ABC"
      // gives 120.
      rs = RecordStore.openRecordStore("smileysHigh",true);
      RecordEnumeration re = rs.enumerateRecords(null,null,false);
      if( re.hasNextElement() )
      {
        byte[] temp = re.nextRecord();
        for( i=0; i<0x28; i++ )
          highscoreChars[i] = (char)temp[i];
        for( i=0; i<5; i++ )
        {
          highscores[i] = 0;
          for( int j=0; j<5; j++ )
            highscores[i] = highscores[i]*10+(highscoreChars[8*i+j]-'0');
        }
      }
      else
      {
        // With no record yet, every entry becomes five '0' digits and the name "...", and
        // highscores keeps its zero defaults.
        for( i=0; i<5; i++ )
        {
          int j;

          for( j=0; j<5; j++ )
            highscoreChars[i*8+j] = '0';
          for( j=5; j<8; j++ )
            highscoreChars[i*8+j] = '.';
        }
      }
      rs.closeRecordStore();
    }
    catch(Exception e)
    {
    }

    // further setup
    prepareScreen();
    prepareIntro();

    //set game loop running
    runner = new Thread(this);
    runner.start();
  }

  /**
   * Paints the static frame into the back buffer: the purple bottom strip, the black play area,
   * wall tiles every 12 pixels on both sides, and zeroed score and level digits at x=1. It then
   * copies the bottom 32 rows into lower so the strip can be pasted over the moving board each
   * tick.
   */
  public void prepareScreen()
  {
    int i;

    bg.setColor(0x99,0x33,0x66);
    bg.fillRect(0,h-0x20,w,0x20);
    bg.setColor(0,0,0);
    bg.fillRect(0,0,w,h-0x20);
    bg.fillRect(0,0,0x10,h-0x14);
    for( i=h-0x1e; i>-11; i-=0xc )
      bg.drawImage(props[4],0xe,i,corner);
    for( i=h-0xc; i>-11; i-=0xc )
      bg.drawImage(props[4],w-4,i,corner);
    bg.drawImage(props[1],0,h-0x16,corner);
    bg.drawImage(props[3],0x6,h-0x16,corner);
    bg.drawImage(props[5],w-4,h-0xc,corner);

    ug.setColor(0,0,0);
    ug.fillRect(0,0,w-22,h);
    // The board's top edge gets a 4-pixel ceiling border built from props 0, 1 and 2.
    for( i=0xc; i<w-0x22; i+=0xc )
      ug.drawImage(props[1],i,1,corner);
    ug.drawImage(props[0],0,1,corner);
    ug.drawImage(props[2],w-22-12,1,corner);

    for( i=0; i<5; i++ )
      bg.drawImage(numbers[0],1,1+i*10,corner);

    //level
    bg.drawImage(numbers[0],1,h-0x20,corner);

    // 10th level
    bg.drawImage(numbers[0],1,h-0x2a,corner);

    // Drawing background at y=32-h lands its last 32 rows at the top of lower.
    lg.drawImage(background,0,0x20-h,corner);
  }

  /**
   * Puts the game into intro mode 0: shows the title prop and a sample bubble, and resets counter
   * so the text alternation starts over. It also loads the preview slot at (0,15) of lower and
   * parks the cannon centred at the bottom, with the aim starting straight up (dir 5).
   */
  public void prepareIntro()
  {
    ug.setColor(0,0,0);
    ug.fillRect(0,5,w-22,48);
    ug.drawImage(props[6],(w-22)/2-70,24,corner);
    drawBubble(ug,3,(w-22)/2-20,7);
    drawCopyrightInfo();
    counter = 0;
    bCol    = 1;
    nextCol = 2;
    drawBubble(lg,2,0,15);

    bState  = 0;
    uPos    = -5;
    // cX is the left edge of the 20-pixel cannon circle; a ready bubble sits 2 pixels inside it at
    // (cX+2, cY+2).
    cX      = (w-22)/2+8;
    cY      = h-19;
    bX      = cX+2;
    bY      = cY+2;
    dir     = 5;
    autoMove= 1;
    keyMove = 0;
    mode    = 0;
  }

  public void drawCopyrightInfo()
  {
    int i;

    ug.setColor(0,0,0);
    ug.fillRect(0,53,w-22,h-53);
    ug.setColor(255,255,255);
    ug.setFont(f);
    for( i=0; i<3; i++ )
      ug.drawString(texts[i],(w-22-f.stringWidth(texts[i]))/2,55+i*11,corner);
  }

  /**
   * Centres two columns on the board: the five score chars at x1 and the three name chars placed
   * against a width of three 'N's. Both come straight from highscoreChars at offsets 8*i and
   * 8*i+5.
   */
  public void drawHighscores()
  {
    ug.setColor(0,0,0);
    ug.fillRect(0,53,w-22,h-53);
    ug.setColor(255,255,255);
    ug.setFont(f);
    int tw = f.charWidth('N')*3;
    int x1 = (w-22-tw-f.charWidth('0')*5)/3;
    for( int i=0; i<5; i++ )
    {
      ug.drawChars(highscoreChars,8*i  ,5,x1,55+i*11,corner);
      ug.drawChars(highscoreChars,8*i+5,3,w-22-tw-x1,55+i*11,corner);
    }
  }

  /**
   * Clears the board and rebuilds it from levels[level]. Entry 0 is the cannon's horizontal speed;
   * then each row lists colours (0 leaves a gap) ended by -1, and a second -1 ends the pattern.
   * For level 0, row 1 gets 5,6,5,7, bCol is 5, nextCol is 6, and colCount ends at 9.
   */
  public void drawLevel()
  {
    int row, col, i, x, y;

    //clear area
    ug.setColor(0,0,0);
    ug.fillRect(0,5,w-22,h-5);
    uPos = -5;
    for( i=1; i<9; i++ )
      bubbCount[i] = 0;
    for( row=1; row<20; row++ )
      for( col=1; col<mapW-1; col++ )
        map[row][col] = 0;

    //packman direction
    cDir = levels[level][0];

    //draw pattern
    i   = 1;
    row = 1;
    col = 1;
    numBubbles = 0;
    while( levels[level][i] >= 0 )
    {
      if( col < mapW-1 && levels[level][i] > 0 )
      {
        map[row][col] = levels[level][i];
        // Odd rows shift 8 pixels left so the rows interlock, and rows sit 14 pixels apart, so row
        // 1 lands at y=6; bottom records the lower edge of the lowest filled row.
        x = (col<<4)-((row&1)<<3)-7;
        y = row*14-8;
        drawBubble(ug,levels[level][i],x,y);
        numBubbles++;
        bubbCount[levels[level][i]]++;
        bottom = 14*row+8;
      }
      i++;
      col++;
      // Because this looks one entry ahead, the -1 that ends a row is skipped, and the while test
      // then meets the pattern's final -1 directly.
      if( levels[level][i] < 0 )
      {
        col = 1;
        row++;
        i++;
      }
    }
    // colCount steps past that final -1 to the colour list, which getNextColor keeps consuming.
    colCount = i+1;

    // first and second color
    bCol    = levels[level][colCount++];
    nextCol = levels[level][colCount++];

    // set level
    lg.drawImage(numbers[(level+1)%10],1,0,corner);
    // Shows level+1, with the ones digit in the lower strip and the tens digit in the background
    // just above it; bState 2 then slides the first bubble in from x=0.
    bg.drawImage(numbers[(level+1)/10],1,h-0x2a,corner);
    lg.setColor(0x99,0x33,0x66);
    lg.fillRect(0,15,16,16);
    bState = 2;
    cX     = (w-22)/2+8;
    cY     = h-19;
    bX     = 0;
    bY     = cY+2;
  }

  /**
   * bCols stores red, green and blue in three blocks of eight, so colour which reads indices
   * which, which+8 and which+16; which must be 1..8 because faces is indexed with which-1.
   */
  public void drawBubble(Graphics g, int which, int x, int y)
  {
    g.setColor(bCols[which],bCols[which+8],bCols[which+16]);
    g.fillRoundRect(x,y,0x10,0x10,14,14);
    g.drawImage(faces[which-1],x+2,y+2,corner);
  }

  /**
   * The run loop calls this when it sees shouldStart, so the reset happens on the game thread
   * between ticks. The seed comes from the intro tick count, and the +1 keeps it off 0, which
   * randi would never leave.
   */
  public void startGame()
  {
    shouldStart = false;
    level = 0;
    score = 0;
    lastScore = 0;
    for( int i=0; i<5; i++ )
      bg.drawImage(numbers[0],1,1+i*10,corner);
    drawLevel();
    seed = counter+1;
    mode = 1;
  }

  /**
   * Draws five digits from the bottom up, so 230 shows 0,0,2,3,0 from the top and any digits
   * beyond five are dropped; lastScore lets the tick loop redraw only after a change.
   */
  public void updateScore()
  {
    int i, s;

    s = score;
    for( i=4; i>=0; i-- )
    {
      bg.drawImage(numbers[s%10],1,1+i*10,corner);
      s /= 10;
    }
    lastScore = score;
  }

  /**
   * One game tick per pass: wait for the frame time, step the current mode, then compose upper,
   * lower, the cannon, the aim line and the current bubble into background and request a repaint.
   */
  public void run()
  {
    int i, j, x1, y1;

    while(true)
    {
      // sync time
      now = System.currentTimeMillis();
      // The loop sleeps until nextTime but always at least 15 ms, even after an overrun; nextTime
      // is then set 50 ms after waking, giving roughly 20 ticks a second.
      if( nextTime < now+15 )
        nextTime = now+15;
      try
      {
        Thread.sleep(nextTime-now);
      }
      catch(Exception e)
      {
      }
      nextTime = System.currentTimeMillis()+50;

      // try to start game
      if( shouldStart )
        startGame();

      switch( mode )
      {
      case 0: // intro page
        // change text periodically in intro
        if( (counter&0x7f) == 0x7f )
        {
          if( (counter&0x80) > 0 )
            drawCopyrightInfo();
          else
            drawHighscores();
        }

        // move bubble
        if( bState == 1 )
        {
          bX += bdX[fDir];
          bY += bdY[fDir];

          // check boundaries
          if( bX < 0x12 )
          {
            // The bubble is clamped to the wall and its direction mirrored. ldX and ldY are
            // symmetric, so index 10-d has the opposite horizontal step and the same vertical one;
            // for example, 2 becomes 8.
            bX += 0x12-bX;
            fDir = 10-fDir;
          }
          else if( bX > w-0x14 )
          {
            bX += w-0x14-bX;
            fDir = 10-fDir;
          }

          // check for missing the target
          if( bY < -16 )
          {
            // The intro runs no collision test, so a shot simply leaves the top, and colours then
            // cycle through 1..7 via bCol%7+1.
            bCol = nextCol;
            nextCol = bCol%7+1;
            bX = 0;
            bY = cY+2;
            lg.setColor(0x99,0x33,0x66);
            lg.fillRect(0,15,16,16);
            bState = 2;
          }
        }
        else if( bState == 2 )
        {
          // The next bubble slides in from the left edge 8 pixels a tick; once past the cannon it
          // docks and the new preview is drawn.
          bX += 8;
          if( bX > cX )
          {
            bX = cX+2;
            bState = 0;
            drawBubble(lg,nextCol,0,15);
          }
        }
        else
        {
          // sweep the aim every other tick
          if( (counter&1) > 0 )
          {
            // dir bounces between 0 and 10 because autoMove reverses at either end.
            dir += autoMove;
            if( (dir == 0) || (dir == 10) )
              autoMove = -autoMove;
          }

          // try to aim
          if( (counter&0x3f) == 0 )
          {
            // Every 64 ticks the demo fires along the current aim.
            bState = 1;
            fDir   = dir;
          }
        }
        break;

      case 1:
        // move packman
        cX += cDir;
        // The cannon drifts by cDir (0 keeps it still) and bounces between x=18 and w-24, stepping
        // back inside after reversing. The aim then turns by keyMove, which stays set until
        // release, so a held key turns one step per tick within 0..10.
        if( (cX < 0x12) || (cX > w-0x18) )
        {
          cDir = -cDir;
          cX  +=  cDir;
        }

        // change direction of aim
        if( (dir+keyMove >= 0) && (dir+keyMove < 11) )
          dir += keyMove;

        switch( bState )
        {
        default:
          // While ready, the bubble follows the moving cannon.
          bX = cX+2;
          break;

        case 1: // moving bubble
          bX += bdX[fDir];
          bY += bdY[fDir];

          // check boundaries
          if( bX < 0x12 )
          {
            bX += 0x12-bX;
            fDir = 10-fDir;
          }
          else if( bX > w-0x14 )
          {
            bX += w-0x14-bX;
            fDir = 10-fDir;
          }

          // When the bubble lands, checkCollision calls checkMatch, which leaves bState at 2 or 3.
          checkCollision();
          break;

        case 2: // adding new bubble
          bX += 8;
          if( bX > cX )
          {
            bX = cX+2;
            bState = 0;
            drawBubble(lg,nextCol,0,15);
          }
          break;

        // Each removal tick draws a smaller blob through eraseOffset and eraseSize and subtracts 16.
        // The stage runs 4..0, and a cell is cleared when the value goes negative, so the animation
        // takes five ticks.
        case 3: // removing bubbles
          for( i=1; i<20; i++ )
            for( j=1; j<mapW-1; j++ )
              if( map2[i][j] >= 0 )
              {
                x1 = (j<<4)-((i&1)<<3)-7;
                y1 = 14*i-8;
                ug.setColor(0,0,0);
                ug.fillRoundRect(x1,y1,16,16,14,14);
                ug.setColor(bCols[map2[i][j]&0xf],
                            bCols[(map2[i][j]&0xf)+8],
                            bCols[(map2[i][j]&0xf)+16]);
                ug.fillRoundRect(x1+eraseOffset[map2[i][j]>>4],y1+eraseOffset[map2[i][j]>>4],eraseSize[map2[i][j]>>4],eraseSize[map2[i][j]>>4],eraseSize[map2[i][j]>>4],eraseSize[map2[i][j]>>4]);

                // check if we're finished
                if( (map2[i][j] -= 16) < 0 )
                {
                  map[i][j] = 0;
                  numBubbles--;
                  bState = 2;
                  if( numBubbles == 0 )
                  {
                    score += 10*(level+1);
                    level = (level+1)%levels.length;
                    drawLevel();
                  }
                }
              }

          // update score info
          if( score != lastScore )
            updateScore();

          // check for falling bubbles
          if( bState == 2 )
          {
            // find the lowest occupied row
            for( i=19; i>=1; i-- )
              for( j=1; j<mapW-1; j++ )
                if( map[i][j] > 0 )
                {
                  // Setting i=0 and j=mapW ends both loops at the first hit searching from the
                  // bottom. This block runs once per removal, because bState became 2 only when
                  // the marked cells ran out in this tick.
                  bottom = i*14+8;
                  i = 0;
                  j = mapW;
                }

            // setup temp matrix for matching
            for( i=2; i<20; i++ )
              for( j=1; j<mapW-1; j++ )
                map2[i][j] = map[i][j];

            // setup stack
            j = 0;
            // Row 1 was not copied, so its map2 cells are still negative after the animation and
            // are never counted as orphans; its occupied cells instead seed the search, packed as
            // row*16+col, so 0x10+i is row 1, column i.
            for( i=1; i<mapW-1; i++ )
              if( map[1][i] > 0 )
                stack[j++] = 0x10+i;

            // clear bubbles still hanging from the top row
            for( i=0; i<j; i++ )
            {
              // The search only walks downward: each reached cell clears the three cells below it
              // in map2 (left, straight and right) and queues them, with j growing as the end of
              // the list.
              int x = stack[i]>>4;
              int y = stack[i]&0xf;
              if( map2[x+1][y-1] > 0 )
              {
                map2[x+1][y-1] = 0;
                stack[j++] = (x+1)*16+(y-1);
              }
              if( map2[x+1][y] > 0 )
              {
                map2[x+1][y] = 0;
                stack[j++] = (x+1)*16+y;
              }
              if( map2[x+1][y+1] > 0 )
              {
                map2[x+1][y+1] = 0;
                stack[j++] = (x+1)*16+(y+1);
              }
            }

            // mark orphaned bubbles for removal
            for( i=1; i<20; i++ )
              for( j=1; j<mapW-1; j++ )
                if( map2[i][j] > 0 )
                {
                  // Anything still positive was not reached from row 1, so it gets stage 4 (+64)
                  // for the removal animation and earns 10*(level+1) points; every other cell
                  // becomes -1 so the animation skips it.
                  map2[i][j] += 64;
                  bubbCount[map[i][j]]--;
                  bState = 3;
                  score += 10*(level+1);
                }
                else
                  map2[i][j] = -1;
          }
          break;
        }

        // lower the ceiling periodically
        if( (counter&0x3f) == 0 )
          uPos++;

        // check for game over condition
        if( (bState < 2) && (uPos+bottom >= h-0x20) )
        {
          // Game over triggers when the lowest bubble's edge plus the ceiling shift reaches the
          // bottom strip at h-32, but only while a bubble is ready or flying; uPos grows by one
          // every 64 ticks, about 3.2 seconds.
          bg.setFont(bf);
          bg.setColor(255,255,255);
          bg.setClip(0x12,0,w-22,h);
          bg.drawString(texts[3],(w-22-bf.stringWidth(texts[3]))/2+0x12,40,corner);
          bg.setClip(0,0,w,h);
          ug.setColor(255,255,255);
          ug.setFont(bf);
          ug.drawString(texts[3],(w-22-bf.stringWidth(texts[3]))/2,40-uPos,corner);
          // counter restarts so that mode 2 can wait out its 150 ticks.
          counter = 0;
          mode = 2;
        }
        break;

      case 2: // game over
        // After 150 ticks, about 7.5 seconds, a score must beat the fifth entry to earn name
        // entry.
        if( counter > 150 )
        {
          // check for highscore
          if( score <= highscores[4] )
            prepareIntro();
          else
          {
            uPos = -6;
            bX   = -20;
            ug.setColor(0,0,0);
            ug.fillRect(0,6,h-22,h);
            ug.setColor(255,255,255);
            ug.setFont(bf);
            ug.drawString(texts[4],(w-22-bf.stringWidth(texts[4]))/2,25,corner);
            cursor = 0;
            for( i=0; i<3; i++ )
              nameInput[i] = '.';
            mode   = 3;
          }
        }
        break;

      case 3: // highscore page
        ug.setColor(0,0,0);
        // Held left and right keys move the cursor every second tick, while up and down change the
        // letter every tick.
        ug.fillRect(w/2-36,42,50,20);

        // implement auto-repeating
        if( (keyMove == -1) && (cursor > 0) && ((counter&1)==0) )
          cursor--;
        else if( (keyMove == 1) && ((counter&1)==0) )
          cursor++;
        else if( keyMove == -2 )
        {
          // Letters cycle through '.' and A..Z. Stepping down from A gives '@', which wraps to
          // '.', and down from '.' gives '-', which wraps to Z; stepping up from '.' gives '/',
          // which jumps to A, and going past Z wraps to '.'.
          if( (--nameInput[cursor]) == '@' )
            nameInput[cursor] = '.';
          else if( nameInput[cursor] < '.' )
            nameInput[cursor] = 'Z';
        }
        else if( keyMove == 2 )
        {
          if( (++nameInput[cursor]) < 'A' )
            nameInput[cursor] = 'A';
          else if( nameInput[cursor] > 'Z' )
            nameInput[cursor] = '.';
        }
        
        // Moving the cursor past the third letter commits the name.
        if( cursor < 3 )
        {
          ug.setColor(255,255,255);
          for( i=0; i<3; i++ )
            ug.drawChar(nameInput[i],w/2-32+i*16,43,corner);

          ug.drawRect(w/2-36+16*cursor,42,16,17);
        }
        else
        {
          updateHighscores(score,nameInput);
          prepareIntro();
        }
        break;
      }
      // The clip keeps the sliding board out of the bottom strip, which is then pasted from lower;
      // the cannon, aim line and bubble are drawn on top last.
      bg.setClip(0,0,w,h-0x20);
      bg.drawImage(upper,0x12,uPos,corner);
      bg.setClip(0,0,w,h);
      bg.drawImage(lower,0,h-0x20,corner);

      bg.setColor(255,255,255);
      bg.drawArc(cX,cY,20,20,0,360);
      bg.drawLine(cX+10,cY+10,cX+10+ldX[dir],cY+10+ldY[dir]);
      drawBubble(bg,bCol,bX,bY);

      // update screen
      counter++;
      repaint(0,0,w,h);
      serviceRepaints();
    }
  }

  /**
   * Inserts into the sorted table. It walks up from the last slot, moving each entry (number and 8
   * chars) down while newScore beats it, and stores at the slot where it stops, so ties stay below
   * older entries. For {500,300,200,100,50} and 250 the loop stops at i=2, giving
   * {500,300,250,200,100}.
   */
  public void updateHighscores(int newScore, char[] name)
  {
    int i, j;

    for( i=4; i>0; i-- )
      if( newScore > highscores[i-1] )
      {
        highscores[i] = highscores[i-1];
        for( j=0; j<8; j++ )
          highscoreChars[8*i+j] = highscoreChars[8*i-8+j];
      }
      else
        break;

    // store new value
    j = newScore;
    highscores[i] = newScore;
    for( int k=0; k<5; k++ )
    {
      // Writes five digits from the right, so 250 becomes 00250.
      highscoreChars[8*i+4-k] = (char)('0'+j%10);
      j /= 10;
    }
    for( j=0; j<3; j++ )
      highscoreChars[8*i+5+j] = name[j];

    // update highscore file
    try
    {
      byte[] temp = new byte[0x28];
      for( int k=0; k<0x28; k++ )
        temp[k] = (byte)highscoreChars[k];
      rs = RecordStore.openRecordStore("smileysHigh",true);
      // The most recently assigned record id is deleted before the new 40 bytes are added, so the
      // constructor's first-record read finds the current table.
      if( rs.getNumRecords() > 0 )
        rs.deleteRecord(rs.getNextRecordID()-1);
      rs.addRecord(temp,0,0x28);
      rs.closeRecordStore();
    }
    catch(Exception e)
    {
    }
  }

  /**
   * Returns the level's listed colours in order until it reaches a non-positive entry; colCount
   * then stays there and colours become random. A draw with bits 4..6 all zero gives 8, whose
   * colCode matches every colour. Otherwise (rand&7)+1 is kept only if bubbCount shows that colour
   * still on the board, and the loop retries until one qualifies.
   */
  public int getNextColor()
  {
    int i;

    // take from the level's color list
    if( levels[level][colCount] > 0 )
      return levels[level][colCount++];
    else
    {
      i = 0;
      while( i == 0 )
      {
        int rand = randi();
        if( (rand&0x70) == 0 )
          i = 8;
        else
        {
          // check if there are still bubbles left
          if( bubbCount[(rand&7)+1] > 0 )
            i = (rand&7)+1;
        }
      }
    }
    return i;
  }

  /**
   * Multiplies by 171 using shifts (128+32+8+2+1) and reduces modulo 30269; seed 1 gives 171, then
   * 171*171 = 29241.
   */
  public int randi()
  {
    // 171*seed % 30269;
    seed = ((seed<<7)+(seed<<5)+(seed<<3)+(seed<<1)+seed)%30269;
    return seed;
  }

  /**
   * Works in background coordinates: a cell's top-left is at 11+col*16 (minus 8 on odd rows) and
   * uPos-8+14*row, which is drawLevel's position plus the 18-pixel paste offset and uPos. Only
   * cells in a window of about 30 to 40 pixels around the bubble are visited. The bubble lands if
   * an occupied cell lies within sqrt(220), about 14.8 pixels, or if it has risen above row 1, and
   * it takes the nearest empty cell found.
   */
  public void checkCollision()
  {
    int row     = 1;
    int col     = 1;
    int x       = 0;
    int y       = 6+uPos;
    int cellX, cellY;
    int dist, minDist = 1000;
    int minRow  = 0;
    int minCol  = 0;
    int hit     = 0;

    // Rows ending above the window are skipped, with y tracking row tops from row 1 at 6+uPos.
    while( y < bY-30 )
    {
      y += 14;
      row++;
    }
    while( y < bY+40 )
    {
      // x=18 approximates column 1's left edge and ignores the odd-row shift.
      x = 18;
      col = 1;
      while( (x < bX-40) )
      {
        x += 16;
        col++;
      }
      while( (x < bX+40) && (col < mapW-1) )
      {
        cellX = 0x0b+(col<<4)-((row&1)<<3);
        cellY = uPos-8+14*row;
        dist = (cellX-bX)*(cellX-bX)+(cellY-bY)*(cellY-bY);
        // Distances stay squared and compare top-left corners, so no square root is needed.
        if( map[row][col] == 0 )
        {
          if( dist < minDist )
          {
            minDist = dist;
            minRow = row;
            minCol = col;
          }
        }
        else if( map[row][col] > 0 )
        {
          if( dist < 220 )
            hit = 1;
        }
        x += 16;
        col++;
      }
      y += 14;
      row++;
    }

    if( (hit != 0) || (bY < 6+uPos) )
    {
      // The bubble snaps into the chosen cell and is drawn into upper, undoing the 18-pixel and
      // uPos offsets.
      bX = 0x0b+(minCol<<4)-((minRow&1)<<3);
      bY = uPos-8+14*minRow;
      map[minRow][minCol] = bCol;
      numBubbles++;
      bubbCount[bCol]++;
      drawBubble(ug,bCol,bX-18,bY-uPos);
      if( bY-uPos+16 > bottom )
        bottom = bY-uPos+16;
      // The current bubble takes the preview colour and a new one is drawn, then the bubble
      // restarts at x=0 for the slide-in.
      bCol    = nextCol;
      nextCol = getNextColor();
      bX      = 0;
      bY      = cY+2;
      lg.setColor(0x99,0x33,0x66);
      lg.fillRect(0,15,16,16);
      checkMatch(minCol,minRow);
    }
  }

  /**
   * map2 first gets each cell's colour bit. For every bit the landed bubble carries (all seven for
   * colour 8), a breadth-first flood uses stack as its queue, with counter2 reading, counter1
   * appending and flag 1024 marking visited cells. Groups of three or more get flag 512, which
   * survives the cleanup that strips 1024, so one wildcard can clear several groups.
   */
  public void checkMatch(int col, int row)
  {
    int color, x, y, mask;
    int counter1 = 0;
    int counter2 = 0;
    boolean match = false;

    for( x=1; x<20; x++ )
      for( y=1; y<mapW-1; y++ )
        map2[x][y] = colCodes[map[x][y]];

    for( color=1; color<8; color++ )
    {
      if( (map2[row][col]&colCodes[color]) > 0 )
      {
        //setup stack
        counter1 = 0;
        counter2 = 0;
        mask = colCodes[color];
        // The landed cell starts every search, so counter1 counts the group including it.
        map2[row][col] |= 1024;
        stack[counter1++] = (row<<4)+col;

        while( counter1 != counter2 )
        {
          x = stack[counter2]>>4;
          y = stack[counter2]&0xf;

          // Each cell has six neighbours: left and right, the cells straight above and below, and
          // one diagonal pair whose side depends on row parity, since odd rows sit 8 pixels left.
          // A packed offset such as -17 means one row up and one column left.
          if( ((map2[x][y-1]&mask) > 0) && (map2[x][y-1] < 1024) )
          {
            stack[counter1++] = (x<<4)+y-1;
            map2[x][y-1] |= 1024;
          }

          if( ((map2[x][y+1]&mask) > 0) && (map2[x][y+1] < 1024) )
          {
            stack[counter1++] = (x<<4)+y+1;
            map2[x][y+1] |= 1024;
          }

          if( ((map2[x-1][y]&mask) > 0) && (map2[x-1][y] < 1024) )
          {
            stack[counter1++] = (x<<4)+y-16;
            map2[x-1][y] |= 1024;
          }

          if( ((map2[x+1][y]&mask) > 0) && (map2[x+1][y] < 1024) )
          {
            stack[counter1++] = (x<<4)+y+16;
            map2[x+1][y] |= 1024;
          }

          if( (x&1) > 0 )
          {
            if( ((map2[x-1][y-1]&mask) > 0) && (map2[x-1][y-1] < 1024) )
            {
              stack[counter1++] = (x<<4)+y-17;
              map2[x-1][y-1] |= 1024;
            }
            if( ((map2[x+1][y-1]&mask) > 0) && (map2[x+1][y-1] < 1024) )
            {
              stack[counter1++] = (x<<4)+y+15;
              map2[x+1][y-1] |= 1024;
            }
          }
          else
          {
            if( ((map2[x-1][y+1]&mask) > 0) && (map2[x-1][y+1] < 1024) )
            {
              stack[counter1++] = (x<<4)+y-15;
              map2[x-1][y+1] |= 1024;
            }
            if( ((map2[x+1][y+1]&mask) > 0) && (map2[x+1][y+1] < 1024) )
            {
              stack[counter1++] = (x<<4)+y+17;
              map2[x+1][y+1] |= 1024;
            }
          }
          
          counter2++;
        }

        // counter1 > 2 means at least three connected cells.
        if( counter1 > 2 )
        {
          match = true;
          int groupSize = counter1;

          // mark the group for removal
          for( counter1 = 0; counter1 < groupSize; counter1++ )
          {
            x  = stack[counter1]>>4;
            y  = stack[counter1]&0xf;
            map2[x][y] |= 512;
          }
        }

        // clean up the matrix
        for( counter1 = 0; counter1 < counter2; counter1++ )
        {
          x  = stack[counter1]>>4;
          y  = stack[counter1]&0xf;
          // Masking with 0x3ff keeps the colour code and 512 but drops the visited flag, so the
          // next colour's search can reach these cells again.
          map2[x][y] &= 0x3ff;
        }
      }
    }

    if( match )
    {
      counter1 = 0;
      for( x=1; x<20; x++ )
        for( y=1; y<mapW-1; y++ )
        {
          if( map2[x][y] > 511 )
          {
            // Marked cells become colour plus 64, which is stage 4 of the removal animation; all
            // others become -1 so the animation ignores them.
            map2[x][y] = map[x][y]+64;
            bubbCount[map[x][y]]--;
            counter1++;
          }
          else
            map2[x][y] = -1;
        }
      // Three bubbles score 3*(level+1), and five at level 0 score 3+20 = 23; with no match,
      // bState 2 reloads right away.
      score += (level+1)*(3+(counter1-3)*10);
      bState = 3;
    }
    else
      bState = 2;
  }

  /**
   * Any key release stops the movement, which also ends auto-repeat during name entry.
   */
  protected void keyReleased(int keyCode)
  {
    keyMove = 0;
  }

  /**
   * Runs on the UI thread and only sets fields the game loop reads on its next tick. UP fires only
   * when a bubble is ready during play, and in name entry UP and DOWN become keyMove 2 and -2.
   */
  protected void keyPressed(int keyCode)
  {
    switch( getGameAction(keyCode) )
    {
    case Canvas.LEFT:
      keyMove = -1;
      break;
    case Canvas.RIGHT:
      keyMove = 1;
      break;
    case Canvas.UP:
      if( bState == 0 && mode == 1 )
      {
        bState = 1;
        fDir   = dir;
      }
      else if( mode == 3 )
        keyMove = 2;
      break;
    case Canvas.DOWN:
      if( mode == 3 )
        keyMove = -2;
      break;
    default:
      break;
    }
  }

  /**
   * All drawing happens in run, so paint only copies the finished back buffer.
   */
  public void paint(Graphics g)
  {
    g.drawImage(background,0,0,corner);
  }

  /**
   * counter counts ticks and drives all timing; corner is the TOP|LEFT anchor shared by every
   * draw.
   */
  int w, h, counter, corner;
  /**
   * bX,bY is the active bubble, cX,cY the cannon, and uPos the board's downward shift in pixels.
   */
  int bX, bY, cX, cY, cDir, uPos, upHeight;
  int mapW, level, score, mode;
  /**
   * bState is 0 ready, 1 flying, 2 sliding in or 3 removing; mode is 0 intro, 1 play, 2 game over
   * or 3 name entry.
   */
  int dir=5, fDir, keyMove=0, bState=0, bCol=5,nextCol;
  int autoMove, colCount, seed, cursor;
  int numBubbles, lastScore, bottom;

  // Bubblecolors
  int[] bCols =
  {0,255,255,255,0,0,51,255,204,0,102,255,255,255,102,0,204,0,0,0,0,255,255,255,204};

  // Images and graphics
  Image background, lower, upper, imdata;
  Image[] faces   = new Image[8];
  Image[] numbers = new Image[10];
  Image[] props   = new Image[7];

  // Numerical constants
  int[] prX   = {  96, 96, 96, 108, 120, 124,   0,  0, 95, 0 };
  /**
   * These tables hold the props' source rectangles in the sprite sheet; the constructor cuts only
   * the first seven.
   */
  int[] prY   = {   0,  4,  8,   0,   0,   0,  21, 50, 50, 62 };
  int[] prW   = {  12, 12, 12,  12,   4,   4, 140, 95, 45,108};
  int[] prH   = {   4,  4,  4,   4,  12,  12,  29, 12,  9, 9};
  /**
   * Aim-line end offsets for 11 directions: 0 points far left, 5 straight up and 10 far right, and
   * mirrored pairs of indices sum to 10.
   */
  int[] ldY   = {  -6,-11,-16, -19, -21, -22, -21,-19,-16,-11,-6 };
  int[] ldX   = { -21,-19,-16, -11,  -6,   0,   6, 11, 16, 19,21 };
  int[] bdY, bdX;
  /**
   * map holds colours 0..8 per cell. map2 is scratch space shared by checkMatch, the removal
   * animation (colour in the low 4 bits, stage above) and the falling-bubble search.
   */
  int[][] map, map2;
  // room for every cell of the map, each pushed at most once by a search
  int[] stack = new int[20*16];
  /**
   * bubbCount[c] counts board bubbles of colour c, so random colours are limited to those still
   * present.
   */
  int[] bubbCount=new int[9];
  //level data: packman direction, bubble rows, then bubble colors
  final int[][] levels =
  {
    {0,5,6,5,7,-1,-1,5,6,7,6,7,-1},
    {1,3,1,2,5,-1,0,1,-1,-1,3,1,2,5,3,1,2,-1}
  };
  /**
   * One bit per colour: 8 has all bits set so it joins any group, and 0 has none.
   */
  final int[] colCodes = {0,1,2,4,8,16,32,128,255};
  /**
   * Indexed by removal stage 0..4: stage 4 draws a 12-pixel blob 2 pixels in, and stage 0 draws
   * nothing.
   */
  final int[] eraseOffset = {8,7,5,4,2};
  final int[] eraseSize   = {0,2,4,8,12};

  /**
   * Public flag that the game loop polls to begin a new game.
   */
  public boolean shouldStart = false;
  boolean[] colChoice = new boolean[8];
  char[] nameInput = new char[3];

  // text constants
  final String[] texts =
  {
    "\251 2002 Sample Maker","Example Works Inc.","All rights reserved",
    "GAME OVER","Your name?"
  };

  // Fonts
  Font f, bf;

  // thread stuff
  long nextTime, now;
  /**
   * bg draws into background, lg into lower and ug into upper.
   */
  Graphics bg,lg,ug;
  Thread runner;

  // highscores

  char[] highscoreChars = new char[40];
  /**
   * Kept sorted high to low by updateHighscores, so index 4 is the score to beat; highscoreChars
   * mirrors it as five 8-char entries, byte for byte as stored.
   */
  int[] highscores = new int[5];
  RecordStore rs;
}
