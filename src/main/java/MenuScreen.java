/*
 * Runs the menu system one screen at a time. showScreen fills labels, itemCount, layoutMode and
 * fontIndex, either from a record in /Menu.bin whose strings come from BombCanvas.texts, or, for
 * the play screen, from canvas.levelStates. update is polled with canvas.keyHeld and
 * canvas.lastKey, moves selectedIndex and targetScrollY, and returns a code the caller acts on: 0
 * nothing, 1, 10, 100 or 999. paint eases scrollY toward targetScrollY and draws the title, items,
 * softkey labels and scroll arrows. The rendering flag is shared by paint and showScreen so labels
 * are not swapped mid-draw.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen {
        
    private final int highlightColor                        = 0xffff20;
    private final int textColor                             = 0x70ff40;
    private final int grayColor                             = 0x808080;
    
    private final int lineHeightSmall                        = 11;
    private final int lineHeightLarge                       = 16;
    
    private final int panelHeight                           = 136;
    
    /**
     * Both arrays are indexed by fontIndex, matching fonts: row height and row pitch for the title
     * font (0) and the text font (1).
     */
    private final int []lineHeights                         = {lineHeightLarge, lineHeightSmall};
    private final int []rowSpacings                         = {15, 10};
        
    Font fonts[]                                            = new Font[2];      // 0 title, 1 text
    
    /**
     * Calls left before up/down may step again while a key is held; reset to initialCooldown (4)
     * on each step.
     */
    int navCooldown;
    private final int initialCooldown                       = 4;
    /**
     * Calls left before select or back may act again; reset to repeatDelay (10) on each action and
     * on every Menu.bin screen load.
     */
    int actionCooldown;
    private final int repeatDelay                           = 10;
    
    BombCanvas canvas                                       = null;
    int fontIndex;
    int selectedIndex;
    int itemCount;
    /**
     * Digit read from Menu.bin: back works only when it is nonzero, the right softkey label shows
     * only when it is above 0, mode 2 is scrolled text with no highlight and no select, and mode 4
     * wraps its text and then becomes mode 2.
     */
    int layoutMode;
    
    /**
     * Slot 0 holds the title and slots 1..itemCount the rows paint draws; 60 bounds both the item
     * count and the wrapped line count.
     */
    String labels[]                                         = new String[60];    
    /**
     * Pixel offset added to every row; negative values move rows up. paint moves it 6 pixels per
     * frame toward targetScrollY.
     */
    int scrollY;
    int targetScrollY;
    
    /**
     * Starts at 10 so that the first showScreen of any other id records 10 as previousScreenId.
     */
    int screenId = 10;
    
    /**
     * Only one level of history: each screen change overwrites it with the screen being left.
     */
    int previousScreenId;
    
    final int mainScreenId = 0;
    final int soundScreenId = 1;
    final int helpScreenId = 2;
    final int optionsScreenId = 3;
    final int levelScreenId = 4;    
    final int playScreenId = 5;
    
    /**
     * Set for the whole of paint; a second paint returns at once while it is set, and showScreen
     * spins until it clears.
     */
    boolean rendering = false;
    
    static Font defaultFont                                 = null;
    static Font titleFont                                   = null;
    
    byte []oneByteBuffer;
    byte []twoByteBuffer;
    char []charBuffer;
    int bufferLength;
    
    public MenuScreen(BombCanvas par) {
        canvas = par;
    
        oneByteBuffer = new byte[1];
        twoByteBuffer = new byte[2];
        // Holds one '/'-terminated string from BombCanvas.texts, so no single string may exceed
        // 700 chars.
        charBuffer    = new char[700];
        
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        
        // set fonts
        fonts[0] = titleFont;
        fonts[1] = defaultFont;    
    }
    
    
    // show a screen (call from main class)
    public synchronized void showScreen(int id) {
        
        while (rendering == true) { }
        
         // save current
        if(id != this.screenId) {
            // Only a real change of screen resets scroll, selection and labels; showing the same
            // id again, as the sound toggles do, rebuilds the labels but keeps the cursor on the
            // same item.
            previousScreenId = this.screenId;
            this.screenId = id;
            scrollY = 0;
            targetScrollY = 0;
            selectedIndex = 0;

            // prepare for next data
            for(int i = 0; i < 60; i++)
                labels[i] = null;

            System.gc();
        }
        
        // The level list is built from levelStates instead of Menu.bin.
        if(id == playScreenId) {
            // Refreshes levelStates before they are read; labels stay empty because paint builds
            // each level row from texts[3] and the row number.
            canvas.markFreeLevels();
            
            itemCount = BombCanvas.MAX_LEVELS;
            layoutMode = 1;
            fontIndex = 0;
            
            // Moves the cursor past each consecutive level from index 4 whose levelStates entry is
            // nonzero, scrolling one row per step. For example, levels 4..6 nonzero and 7 zero
            // give selectedIndex 3 and targetScrollY -45.
            for(int i = 0; i < (BombCanvas.MAX_LEVELS - 4); i++) {
                if(canvas.levelStates[i + 4] != 0)    selectedIndex++;
                else                                break;
                
                targetScrollY -= rowSpacings[fontIndex];
            }
            
            // Copying the target means the list opens already scrolled, with no animated slide.
            scrollY = targetScrollY;
            
            return;
        }
        
        
        try {
            // Menu.bin opens with a table of 2-byte offsets, one per screen id, so skip(id * 2)
            // lands on this screen's entry. The offset read there is skipped from the position
            // just after the entry, not from the start of the file.
            InputStream is = getClass().getResourceAsStream("/Menu.bin");

            // jump to the screen's entry in the offset table
            is.skip(id * 2);
            
            // read position of screen in file
            new DataInputStream(is).readFully(twoByteBuffer);
            
            // Offset is little-endian: byte 1 is the high byte and byte 0 the low byte; the branch
            // rebuilds a low byte above 127, which Java stores as negative. Example: bytes -112
            // (0x90) and 1 give 256 | 16 = 272, plus 128 = 400, which is 0x190.
            int toSkip = (twoByteBuffer[1] << 8) ;
            
            if(twoByteBuffer[0] < 0) {
                toSkip |= (twoByteBuffer[0] & 0x7f);
                toSkip += 128;
            }
            else toSkip |= twoByteBuffer[0];
            // jump to chosen screen
            is.skip(toSkip);

            // read layout
            is.read(oneByteBuffer);
            // Header is ASCII: layout digit, '\', one- or two-digit item count, '\', font digit,
            // '\', one- or two-digit text index, '\'. Example: 2\12\1\7\ gives layout 2, 12 items,
            // font 1 and texts[7]. A missing separator returns early, leaving the labels cleared.
            layoutMode = oneByteBuffer[0] - '0';            
            // expect separator
            is.read(oneByteBuffer);
            if(oneByteBuffer[0] != '\\')   return;
            // read number of items (00..99)
            is.read(oneByteBuffer);
            // This count includes the title; the decrement after the loop removes it.
            itemCount = oneByteBuffer[0] - '0';
            is.read(oneByteBuffer);
            if(oneByteBuffer[0] != '\\') {
                itemCount *= 10;
                itemCount += (oneByteBuffer[0] - '0');
                is.read(oneByteBuffer);
            }            
            // read font index (0..1)
            is.read(oneByteBuffer);
            fontIndex = oneByteBuffer[0] - '0';
            
            // read text index
            is.read(oneByteBuffer);
            if(oneByteBuffer[0] != '\\')    return;
            int textNo = is.read() - '0';
            is.read(oneByteBuffer);
            if(oneByteBuffer[0] != '\\') {
                textNo *= 10;
                textNo += (oneByteBuffer[0] - '0');
                is.read(oneByteBuffer);
            }
            
            // read strings
            int textPos = 0;
            int i, j;
            
            // label 0 is the title, 1..n are menu items
            for(i = 0; i < itemCount;  i++) {
                // read char by char (up to division sign (047)); 
                char c;
                // Strings follow each other in texts[textNo], each ended by '/'; textPos carries
                // on from the previous string and j ends as the length copied into charBuffer.
                for(j = 0, c = BombCanvas.texts[textNo].charAt(textPos++); 
                        c != '/'; 
                        c = BombCanvas.texts[textNo].charAt(textPos++)) {
                    charBuffer[j] = c;
                    j++;
                }                
                // layout 4: wrap the second string into lines
                if((layoutMode == 4) && (i == 1)) {
                   // Wraps the string into lines no wider than 176 pixels: start marks the line
                   // start, end scans to the next ' ' or '&', and last keeps the longest prefix
                   // that fit. A line is emitted when the next word overflows or an '&' is
                   // reached, and '&' forces a break.
                   int start = 0, end = 1, last = 0;
                   int n = 1;
                   boolean proceed = true;
                   boolean longLine = false;
                   
                    while(proceed)  {
                        // find separator
                        for(; 
                                charBuffer[start + end] != ' ' && 
                                charBuffer[start + end] != '&'; 
                                end++);
                        // look if longer than screen width
                        if(fonts[fontIndex].charsWidth(charBuffer, start, end) > 176)  
                                longLine = true;

                        // Word fits and is followed by a space: extend the candidate line and keep
                        // scanning past the space.
                        if((longLine == false) && 
                                (charBuffer[start + end] != '&')) {
                            // word fits - remember the break position
                            last = end;
                            end++;
                        } else {
                            // '&' forces a line break
                            if((longLine == false) && 
                                    (charBuffer[start + end] == '&')) {
                                last = end;
                            }
                            // A leading '&' left over from the previous break is dropped; last is
                            // reduced so the line still ends at the same character.
                            if(charBuffer[start] == '&') {
                                start++;
                                last--;
                            }
                            
                            // The third argument is a count, so this takes last characters from
                            // start.
                            labels[n] = new String(charBuffer, 
                                    start, 
                                    last);
                            end = 1;
                            // The next line starts at the separator that ended this one.
                            start += last;
                            last = 1;
                            n++;
                            // reset values
                            longLine = false;
                        }
                        // whole string has been processed
                        if((start + end) >= j) {
                            // Last piece of the text: it is stored, and setting itemCount to n
                            // lets the decrement below leave itemCount equal to the number of
                            // lines in labels[1..itemCount].
                            if(charBuffer[start] == '&') {
                                start++;
                            }
                            labels[n] = new String(charBuffer, 
                                    start, 
                                    end - 1);
                            n++;
                            proceed = false;
                            itemCount = n;
                            i = (itemCount + 2);     // ends the outer loop
                            layoutMode = 2;
                        }
                    }
                } else {
                    // Every string except a wrapped one is stored whole, so string 0 becomes the
                    // title in labels[0].
                    labels[i] = new String(charBuffer, 0, j);
                }
                
                System.gc();
            }
            
            is.close();
            is = null;
            
            System.gc();
            // Example: a header count of 5 means a title plus 4 items, so itemCount becomes 4 and
            // paint draws labels[1] to labels[4].
            itemCount--;

            // append on/off state to sound settings items
            if(this.screenId == soundScreenId) {
                // screenId already equals id here. Items 1 to 3 get texts[4] when soundFlags 0 to
                // 2 is set and texts[5] when it is not, so the labels show each setting's current
                // state.
                if(BombCanvas.soundFlags[0] == true) {
                    labels[1] = labels[1] + BombCanvas.texts[4];
                } else {
                    labels[1] = labels[1] + BombCanvas.texts[5];
                }
                
                if(BombCanvas.soundFlags[1] == true) {
                    labels[2] = labels[2] + BombCanvas.texts[4];
                } else {
                    labels[2] = labels[2] + BombCanvas.texts[5];
                }
                
                if(BombCanvas.soundFlags[2] == true) {
                    labels[3] = labels[3] + BombCanvas.texts[4];
                } else {
                    labels[3] = labels[3] + BombCanvas.texts[5];
                }
            }
            
            System.gc();
        } catch (Exception e) { }
        
        // add version name to last element of options menu
        if(id == optionsScreenId) {
            // After the decrement itemCount indexes the last item, which gets the version string
            // appended.
            labels[itemCount] = labels[itemCount].concat(Fleep.version);
        }
        
        // set action cooldown to key blocking when returning to menu
        actionCooldown = repeatDelay;
        // Resetting both cooldowns keeps a key still held from the previous screen from acting on
        // this one at once.
        navCooldown = initialCooldown;
    }
    
    // main update function
    public int update() {
        // update cooldown (custom method of repeating a key)
        if(navCooldown > 0) navCooldown--;
        // Cooldowns count calls, not time, so repeat rates follow how often update is polled.
        if(actionCooldown > 0) actionCooldown--;
        
        // All key handling runs only while a key is held; lastKey is read every call, so holding a
        // key repeats its action whenever the matching cooldown reaches 0.
        if(canvas.keyHeld == true) {
            // back (soft key -7)
            if((canvas.lastKey == -7) && 
                    (layoutMode != 0) &&
                    (actionCooldown == 0)) {
                
                // Back and select share actionCooldown, so a back press also delays the next
                // select.
                actionCooldown = repeatDelay;
                
                // The level screen, and every id of 6 or more except 14, leave the menu through
                // return code 100 instead of local navigation.
                if(((screenId == levelScreenId) || 
                   (screenId >= 6)) && 
                   (screenId != 14)) {
                    return 100;
                }
                // showScreen stores the screen being left in previousScreenId, so pressing back
                // twice toggles between two screens. Example: main (0) to sound (1), then back
                // shows 0 and sets previous to 1.
                showScreen(previousScreenId);
                // previousScreenId now holds the screen just left, so this returns 1 when backing
                // out of the sound screen.
                if(previousScreenId == soundScreenId) {
                    return 1;
                }
            }
            
            // menu screens
            if(((canvas.lastKey == -6) ||
                    (canvas.lastKey == Canvas.KEY_NUM5) ||
                    (canvas.lastKey == -5)) &&
                    (layoutMode != 2) &&
                    (actionCooldown == 0)
               ) {                   
                    // Select keys are -6, 5 and -5; the layoutMode check in the condition ignores
                    // them on scrolled-text screens.
                    actionCooldown = repeatDelay;
                    
                    // sound & vibrations screen
                    if(screenId == soundScreenId) {
                        // Items 0 to 2 toggle soundFlags 0 to 2 and item 3 resets progress through
                        // canvas.initProgress.
                        if(selectedIndex < 3) {
                            // switch settings value
                            BombCanvas.soundFlags[selectedIndex] = !BombCanvas.soundFlags[selectedIndex];
                            // sound switched - stop playback or request the title song
                            if(selectedIndex == 0) {
                                // Turning sound off stops playback at once; turning it on asks for
                                // sound 0 only when the sound screen was reached from the main
                                // screen.
                                if(BombCanvas.soundFlags[0] == false) 
                                    BombCanvas.sound.stopPlayback();
                                else if(previousScreenId == mainScreenId)
                                    BombCanvas.sound.request(0);
                            }
                                
                            // redraw screen to show changes
                            showScreen(screenId);
                        } 
                        // reset progress
                        else if (selectedIndex == 3) {
                            // The labels are not rebuilt here, so this item's text does not change
                            // after a reset.
                            canvas.initProgress();
                        }
                    }

                    // screens with options selection
                    if( ((screenId == playScreenId) && 
                            (canvas.levelStates[selectedIndex] != 0)) ||
                       (screenId == levelScreenId) 
                            || (screenId == mainScreenId)
                       ) {
                        
                        
                        // level screen - if level is open - start game
                        if((screenId == playScreenId) && 
                            (canvas.levelStates[selectedIndex] != 0)
                        ) {
                            // Only a row with a nonzero levelStates entry gets here; its index
                            // becomes levelNo and 10 tells the caller to start the game.
                            canvas.levelNo = selectedIndex;
                            return 10;
                        }
                        
                        // if any option was chosen
                        // adjust index so first option (play) will be index 0
                        int si = selectedIndex;
                        
                        // On the level screen item 0 returns 10 and the rest are shifted down by
                        // one so they map like the main menu. Example: selectedIndex 2 gives si 1
                        // and shows screen 1.
                        if(screenId == levelScreenId) {
                            // return to game
                            if(si == 0) {
                                return 10;
                            } else {
                                si--;
                            }
                        }
                        
                        // Main-menu mapping: 0 opens the level list, 1 to 3 are used directly as
                        // screen ids, and 4 returns 999.
                        if(si == 0) {          // play
                            showScreen(playScreenId);
                        } else if((si == 1) || 
                                    (si == 2) || 
                                    (si == 3)) {          // other screens
                            showScreen(si);
                        } else if(si == 4) {   // exit
                            return 999;
                        }
                    } 
            }
            // down
            if(((canvas.lastKey == Canvas.KEY_NUM8) ||
                    (canvas.lastKey == -2)) && (navCooldown == 0)) {
                // Down keys are 8 and -2.
                navCooldown = initialCooldown;
                // check if screen is scrolled
                if(layoutMode != 2) {
                    // limit selection to item count
                    if(selectedIndex < (itemCount - 1)) {
                        selectedIndex++;

                        // y is computed for the row after the selection plus half a row pitch;
                        // when it passes 192 the list scrolls one row. Example with font 1 (height
                        // 11, pitch 10) and targetScrollY 0: selectedIndex 12 gives 56 + 11 + 130
                        // + 5 = 202, so targetScrollY becomes -10.
                        int y = 56 + lineHeights[fontIndex];
                        y += ((selectedIndex + 1) * rowSpacings[fontIndex]);
                        y += targetScrollY;
                        y += rowSpacings[fontIndex] >> 1;
                        
                        if(y > 192) targetScrollY -= rowSpacings[fontIndex];
                    }
                } else {
                    
                    // scroll screen instead
                    int i = 1;
                    // In scroll mode selectedIndex is a hidden line counter: it is advanced until
                    // one scroll step happens or the last line is reached. With font 1 the first
                    // press jumps it from 0 to 12, and each later press scrolls one row.
                    while(i != 0) {
                        if(selectedIndex < (itemCount-1)) {
                            selectedIndex++;

                            int y = 56 + lineHeights[fontIndex];
                            y += ((selectedIndex + 1) * rowSpacings[fontIndex]);
                            y += targetScrollY;
                            y += rowSpacings[fontIndex] >> 1;

                            if(y > 192) {
                                targetScrollY -= rowSpacings[fontIndex];
                                i = 0;
                            }
                            
                        } else {
                            i = 0;
                        }
                    }
                }
            }
            // up
            if(((canvas.lastKey == Canvas.KEY_NUM2) ||
                (canvas.lastKey == -1)) && (navCooldown == 0)) {
                // Up keys are 2 and -1; this mirrors the down case using the row before the
                // selection and a top limit of 56.
                navCooldown = initialCooldown;
                // check if screen is scrolled
                if(layoutMode != 2) {
                    // limit selection to item count
                    if(selectedIndex > 0) {
                        selectedIndex--;

                        int y = 56 + lineHeights[fontIndex];
                        y += ((selectedIndex - 1) * rowSpacings[fontIndex]);
                        y += targetScrollY;
                        y += rowSpacings[fontIndex] >> 1;
                        
                        // Example with font 1 and targetScrollY -20: selectedIndex falling to 2
                        // gives 56 + 11 + 10 - 20 + 5 = 62, no scroll; falling to 1 gives 52, so
                        // targetScrollY becomes -10.
                        if(y < 56) targetScrollY += rowSpacings[fontIndex];
                    }
                } else {
                    // scroll screen instead
                    int i = 1;
                    while(i != 0) {
                        if(selectedIndex > 0) {
                            selectedIndex--;

                            int y = 56 + lineHeights[fontIndex];
                            y += ((selectedIndex - 1) * rowSpacings[fontIndex]);
                            y += targetScrollY;
                            y += rowSpacings[fontIndex] >> 1;

                            if(y < 56) {
                                targetScrollY += rowSpacings[fontIndex];
                                i = 0;
                            }
                            
                        } else {
                            i = 0;
                        }
                    }
                    
                }
            }
        }
        
        return 0;
    }
    
    public synchronized void paint(Graphics g) {
        
        // A call that finds another paint still running draws nothing this frame.
        if(rendering == true) return;

        int i;
        
        rendering = true;
        
        
        
        // Moves at most 6 pixels per frame and clamps so scrollY lands exactly on the target.
        // Example: 0 toward -10 gives -6, then -10.
        if(targetScrollY > scrollY) {
            scrollY += 6;
            if(targetScrollY < scrollY) scrollY = targetScrollY;
        } else if(targetScrollY < scrollY) {
            scrollY -= 6;
            if(targetScrollY > scrollY) scrollY = targetScrollY;
        }
        
        // Texts here are drawn first in 0x0298e6 one pixel right and down, then in the main
        // colour, giving a drop shadow; the item rows use the same trick.
        g.setClip(0, 0, 176, 208);
        g.setColor(highlightColor);        
        g.setFont(defaultFont);
             
        // left softkey label
        if(layoutMode != 2) {
            g.setColor(0x0298e6);
            g.drawString(BombCanvas.texts[0], 3, 196, 0);
            g.setColor(highlightColor);
            g.drawString(BombCanvas.texts[0], 2, 195, 0);
        }
        
        // right softkey label
        if(layoutMode > 0) {
            g.setColor(0x0298e6);
            g.drawString(BombCanvas.texts[1], 152, 196, 0);
            g.setColor(highlightColor);
            g.drawString(BombCanvas.texts[1], 151, 195, 0);
        }
                
        g.setColor(textColor);
        g.setFont(titleFont);
        
        // title
        if(screenId == levelScreenId) {
            // The level screen title is texts[3] with the 1-based level number.
            g.drawString(BombCanvas.texts[3] + (canvas.levelNo + 1), 88, 56-lineHeights[0] - 2, Graphics.TOP | Graphics.HCENTER);
                        
        } else if((screenId >= playScreenId) && 
                (screenId != 14)) {
            // The play screen uses texts[2] as its title; other ids of 6 or more except 14 draw
            // labels[0] left-aligned at x 22.
            if(screenId == playScreenId) {
                g.drawString(BombCanvas.texts[2], 88, 56-lineHeights[0] - 2, Graphics.TOP | Graphics.HCENTER);
            } else {
                // other screens draw the title left justified
                g.drawString(labels[0], 22, 56-lineHeights[0] - 2, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.drawString(labels[0], 88, 56-lineHeights[0] - 2, Graphics.TOP | Graphics.HCENTER);
        }

        // Items
        g.setClip(0, 54, 176, panelHeight);
        // Items are drawn inside a clip from y 54 to 189 (54 plus panelHeight) using the screen's
        // font.
        g.setFont(fonts[fontIndex]);

        // Row i sits at 56 + lineHeight + scrollY + i * pitch. Rows are drawn while y is at most
        // 192 and only when y is past endY, so rows scrolled off the top are skipped but still
        // advance y.
        int y = 56 + lineHeights[fontIndex];
        y += scrollY;
        
        int endY = 56 - lineHeights[fontIndex];
                
        if(screenId != playScreenId){
            for(i = 0; (i < itemCount) && (y <= 192); i++) {
                if(y > endY) {
                    // draw highlight
                    if(i == selectedIndex && (layoutMode != 2)) {
                        // The selected row gets a grey rounded box 10 pixels wider on each side
                        // than its text, centred on x 88, with white text; other rows get the
                        // shadow and main colour.
                        g.setColor(grayColor);
                        int width = fonts[fontIndex].stringWidth(labels[i + 1]);
                        g.fillRoundRect(88 - (width >> 1) - 10, y - 2, width + 20, lineHeights[fontIndex], 8, 8);
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0x0298e6);
                        g.drawString(labels[i + 1], 89, y - 1, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(highlightColor);
                    }                    

                    // draw text
                    g.drawString(labels[i + 1], 88, y - 2, Graphics.TOP | Graphics.HCENTER);
                }

                y += rowSpacings[fontIndex];
            }
        } else {
            // Level rows are texts[3] plus the level number. The colour depends on whether
            // levelStates is 0, 1 or higher; only nonzero rows can be started.
            for(i = 0; (i < itemCount) && (y <= 192); i++) {
                if(y > endY) {
                    int width;
                    // Level rows are coloured by levelStates: 0 red (pale red when selected), 1
                    // yellow, any other value green, and a selected nonzero row white on grey.
                    if(canvas.levelStates[i] == 0) {
                        // draw highlight
                        if(i == selectedIndex) {
                           g.setColor(grayColor);
                           width = fonts[fontIndex].stringWidth(
                                   BombCanvas.texts[3] + (i + 1)
                               );
                           g.fillRoundRect(88 - (width >> 1) - 10, y - 2, width + 20, lineHeights[fontIndex], 8, 8);
                           g.setColor(0xFFB0B0);
                        } else {     
                            g.setColor(0x0298e6);
                            g.drawString(BombCanvas.texts[3] + (i + 1), 89, y - 1, Graphics.TOP | Graphics.HCENTER);
                            g.setColor(0xFF0000);
                        }
                    } else if(i == selectedIndex) {
                        // draw highlight
                        g.setColor(grayColor);
                        width = fonts[fontIndex].stringWidth(BombCanvas.texts[3] + (i + 1));
                        g.fillRoundRect(88 - (width >> 1) - 10, y - 2, width + 20, lineHeights[fontIndex], 8, 8);

                        g.setColor(0xffffff);
                    } else {
                         if(canvas.levelStates[i] == 1) {
                            g.setColor(0x0298e6);
                            g.drawString(BombCanvas.texts[3] + (i + 1), 89, y - 1, Graphics.TOP | Graphics.HCENTER);
                                    g.setColor(0xffff00);
                         } else {   
                                    g.setColor(0x0298e6);
                                    g.drawString(BombCanvas.texts[3] + (i + 1), 89, y - 1, Graphics.TOP | Graphics.HCENTER);

                                    g.setColor(0x00ff00);
                         }
                    }                    

                    // draw text
                    g.drawString(BombCanvas.texts[3] + (i + 1), 88, y - 2, Graphics.TOP | Graphics.HCENTER);
                }
                y += rowSpacings[fontIndex];                    
            }
        }                
        
        // scroll arrows
        if(layoutMode == 2) {
            // The clip is widened back to the whole screen so the arrows beside the item panel can
            // be drawn.
            g.setClip(0, 0, 176, 208);
            g.setColor(highlightColor);
            // A down arrow shows while the line counter is below the last line, and an up arrow
            // while it is above 0.
            if(selectedIndex < (itemCount-1)) {
                g.drawLine(3, 190, 13, 190);
                g.drawLine(3, 190, 8, 194);
                g.drawLine(13, 190, 8, 194);
            }

            if(selectedIndex > 0) {
                g.drawLine(3, 54, 13, 54);
                g.drawLine(3, 54, 8, 50);
                g.drawLine(13, 54, 8, 50);
            }
        }
        
        // Clearing the flag lets showScreen and the next paint proceed.
        rendering = false;
        
    }
}
