/*
 * Animated sprite drawn from one PNG strip: the constructor loads the image and per-frame tables
 * from a binary stream, and paint or paintClipped draws the current frame by clipping to that
 * frame's rectangle and shifting the image so the frame's column lands inside it. Callers set
 * frame (0 to frameCount-1), posX/posY and visible between draws. Any load error is swallowed,
 * leaving later fields unset.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite {
    private Image    image;
    private short    []anchorX;
    private byte     []offsetX;
    private byte     []offsetY;
    private short    []clipWidth;
    private short    []clipHeight;
    
    public int frame;  
    
    public int frameCount;
    
    public int posX;    
    public int posY;
    
    public boolean visible = true; 
    int bottom;
    
    
    public FrameSprite(String res, InputStream is) {                
        int i;
        
        try {
            image = Image.createImage(res.concat(".png"));
            
            //  read binary data    
            frameCount = is.read();
            
            // Stream layout after the count byte: frameCount 16-bit anchors, then frameCount
            // signed X offsets, frameCount signed Y offsets, frameCount widths and frameCount
            // heights, each one unsigned byte.
            anchorX     = new short [frameCount];
            clipWidth   = new short [frameCount];
            clipHeight  = new short [frameCount];
            offsetX     = new byte  [frameCount];
            offsetY     = new byte  [frameCount];
            
            i = 0;
            do {
                // Low byte first, then high byte; the short cast makes values above 32767
                // negative.
                anchorX[i] = (short)(is.read() + (is.read() << 8));
                
                i++;
            } 
            while(i < frameCount);
            
            new DataInputStream(is).readFully(offsetX);
            
            new DataInputStream(is).readFully(offsetY);							
            
            i = 0;
            do {
                clipWidth[i] = (short)(is.read());
                
                i++;
            }
            while(i < frameCount);
            
            i = 0;
            do {
                clipHeight[i] = (short)(is.read());
                
                i++;
            }
            while(i < frameCount);

            posY = 0;
            posX = 0;
            frame = 0;        
                
           } catch (Exception e) {
            }
    }
    
    // set position (absolute values)
    public void setPosition(int x, int y) {
            posX = x;
            posY = y;
    }
    
    // draw function
    public void paint(Graphics g) {
        int drawX;
        int drawY;
        
        if(!visible) return;
        
        // set calculated clip
        drawX = posX + offsetX[frame];
        drawY = posY + offsetY[frame];
        
        // Example: posX 10, offsetX 2 and anchorX 40 give a clip starting at x 12 and the image
        // drawn at x -28, so image column 40 is the first one shown.
        g.setClip(
                drawX, 
                drawY, 
                clipWidth[frame],
                clipHeight[frame]
        );
        
        // draw to picture
        g.drawImage(image, drawX - anchorX[frame], 
                drawY, Graphics.TOP | Graphics.LEFT);
    }
    // draw function with clipping on bottom 
    public void paintClipped(Graphics g) {
        int drawX;
        int drawY;
        
        if(!visible) return;
        
        // set calculated clip
        bottom = posY + offsetY[frame] + clipHeight[frame];
        // Skips frames whose bottom edge is above y 0 or whose posY is past 159.
        if(bottom < 0 || posY > 159) return;
        
        drawX = posX + offsetX[frame];
        drawY = posY + offsetY[frame];
        
        // Example: posY 150, offsetY 0 and height 20 give bottom 170 and a clip height of 10, so
        // only rows up to 159 are drawn.
        if (bottom > 159) {
            g.setClip(
                drawX, 
                drawY, 
                clipWidth[frame],
                clipHeight[frame] - (bottom - 160)
            );
        } else {
            g.setClip(
                drawX, 
                drawY, 
                clipWidth[frame],
                clipHeight[frame]
            );
        }
        
        
        // draw to picture
        g.drawImage(image, drawX - anchorX[frame], 
                drawY, 0);
    }
}
