/*
 * Full-screen canvas that shows a vertical menu of images above a bottom bar with two soft-key
 * images, lets the user move a highlight through the menu, and launches the chosen entry.
 * initSelectionMenu must run before the first paint, because it loads the bar images and computes
 * the layout from scrWidth and scrHeight; call the size setters before it. The selected index
 * lives in Selector.selectedMIDlet, shared with other code. keyPressed changes that index and
 * repaints. Selecting an entry switches to a wait screen, drops the image references and starts a
 * thread on Selector.midlet.
 */
package com.cyreria;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SelectorCanvas extends FullCanvas {

    /* SOFT KEYS ASSIGMENT PARAMETERS */
    // Left soft key value
    private final int LEFT_SK = -6;
    // Right soft key value
    private final int RIGHT_SK = -7;

    /* NAVIGATION KEYS */
    private final int KEY_RIGHT = -4;
    private final int KEY_LEFT = -3;
    private final int KEY_UP = -1;
    private final int KEY_DOWN = -2;
    private final int KEY_SELECT = -5;

    /**
     * These starting values are replaced by initSelectionMenu.
     */
    private int IMAGE_Y_POS = 10;
    private int IMAGE_Y_GAP = 5;


    private int BOTTOM_BAR_HEIGHT = 28;
    /**
     * Default size, used until setScrWidth and setScrHeight are called.
     */
    public int scrWidth = 176;
    public int scrHeight = 208;
    private int exitLeftPos;
    private int exitUpperPos;
    private int okLeftPos;
    private int okUpperPos;
    private int menuLength;
    private boolean waitScreen = false;

    // Array of images for text items
    private Image[] menuImages;
    // Exit button
    private Image exitImage;
    // Fon
    private Image fonImage;
    private Image okImage;

    public SelectorCanvas() {
        super();
    }

    public void setScrWidth(int screenWidth){
        scrWidth = screenWidth;
    }

    public void setScrHeight(int screenHeight) {
        scrHeight = screenHeight;
    }

    public void setWaitScreen(boolean wait) {
        waitScreen = wait;
    }

    /**
     * Expects at least one image, since the soft-key positions read menuImages[0].
     */
    public void initSelectionMenu(Image[] images) {
        menuImages = images;
        menuLength = menuImages.length;
        try {
            exitImage = Image.createImage("/exit.png");
            fonImage = Image.createImage("/fon.png");
            okImage = Image.createImage("/ok.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Spread the free vertical space evenly between the menu items
        int gap = scrHeight - fonImage.getHeight();
        for(int i = 0;i < menuLength;i++) {
            gap -= menuImages[i].getHeight();
        }
        // For a 208-pixel screen, a 28-pixel bar and three 40-pixel items: 208-28-120 = 60, and
        // 60/4 = 15. The first item then sits at y=15, with 15 pixels after each item. Integer
        // division drops the remainder, and the gap goes negative if the images are taller than
        // the free space.
        IMAGE_Y_GAP = gap/(menuLength + 1);
        IMAGE_Y_POS = IMAGE_Y_GAP;

        BOTTOM_BAR_HEIGHT = fonImage.getHeight();

        // Display position for left soft key
        okLeftPos = (scrWidth - menuImages[0].getWidth())/2;
        // Centres the image vertically inside the bar. With a 28-pixel bar and a 20-pixel image:
        // 208-28+4 = 184.
        okUpperPos = scrHeight - BOTTOM_BAR_HEIGHT + (BOTTOM_BAR_HEIGHT - exitImage.getHeight())/2;

        // Display position for right soft key
        exitLeftPos = (scrWidth - menuImages[0].getWidth())/2 + menuImages[0].getWidth();
        exitUpperPos = scrHeight - BOTTOM_BAR_HEIGHT + (BOTTOM_BAR_HEIGHT - exitImage.getHeight())/2;

    }

    private void drawSelectionMenu(Graphics g, int yPosition) {
        // Counter of menu items
        int i = 0;

        // Draw menu images over background
        // Start from initial Y position
        for (int iPos = yPosition; i < menuLength; iPos += menuImages[i].getHeight() + IMAGE_Y_GAP, i++) {
            int imageHeight = menuImages[i].getHeight();
            int imageWidth = menuImages[i].getWidth();
            int xPos = (scrWidth - imageWidth)/2;

            // Draw item menu
            g.drawImage(menuImages[i], xPos, iPos, Graphics.TOP|Graphics.LEFT);
            // If midlet selected draw rectangle around this item
            if (Selector.selectedMIDlet == i) {
                g.setColor(255,255,255);
                // drawRect covers width+1 pixels, so these three outlines form a 3-pixel white
                // ring just outside the image, from xPos-3 to xPos+imageWidth+2.
                g.drawRect(xPos-3, iPos-3, imageWidth + 5, imageHeight + 5);
                g.drawRect(xPos-2, iPos-2, imageWidth + 3, imageHeight + 3);
                g.drawRect(xPos-1, iPos-1, imageWidth + 1, imageHeight + 1);
            }
        }
    }



    /*Return total width of array of images*/
    public static int getImagesTotalWidth(Image[] arr) {
        // A null array counts as zero width.
        if(arr == null)
            return 0;
        int result = 0;
        for(int i = 0; i < arr.length ; i++){
            result += arr[i].getWidth();
        }
        return result;
    }

    /* DRAW INTERFACE */
    public void paint(Graphics g){
        /*Needed for cleaning screen*/
        g.setClip(0,0,scrWidth,scrHeight);
        // The black copy, offset by 2 pixels, gives the white text a shadow. The early return
        // keeps paint away from the images that runGame has set to null.
        if(waitScreen) {
            g.setColor(16,16,16);
            g.fillRect(0, 0, scrWidth, scrHeight);
            g.setColor(0);
            g.drawString("Please wait...", scrWidth/2+2,scrHeight/2+2,Graphics.HCENTER|Graphics.BASELINE);
            g.setColor(255, 255, 255);
            g.drawString("Please wait...", scrWidth/2,scrHeight/2,Graphics.HCENTER|Graphics.BASELINE);
            return;
        }
        //Background color
        g.setColor(107,172,192);
        g.fillRect(0, 0, scrWidth, scrHeight);



        // Anchored bottom-left at scrHeight, so the bar sits flush with the bottom of the screen.
        g.drawImage(fonImage,0,scrHeight,Graphics.BOTTOM|Graphics.LEFT);
        g.drawImage(exitImage,exitLeftPos,exitUpperPos,Graphics.RIGHT|Graphics.TOP);
        g.drawImage(okImage,okLeftPos,okUpperPos,Graphics.TOP|Graphics.LEFT);

        drawSelectionMenu(g, IMAGE_Y_POS);
    }


    protected void keyPressed(int keyCode) {
        /*Negative key codes belong to functional buttons (see constants above),
        * positive ones are number keys.*/
        if(waitScreen) return;
        switch (keyCode) {
            case RIGHT_SK:
                ((MIDlet)Selector.midlet).notifyDestroyed();
                break;
            // 50, 56 and 53 are the codes of the number keys 2, 8 and 5.
            case KEY_UP: case 50:
                Selector.selectedMIDlet--;
                if (Selector.selectedMIDlet < 0) Selector.selectedMIDlet = menuLength - 1;
                break;
            case KEY_DOWN: case 56:
                Selector.selectedMIDlet++;
                if (Selector.selectedMIDlet > menuLength - 1) Selector.selectedMIDlet = 0;
                break;
            case LEFT_SK: case KEY_SELECT: case 53:
                runGame();

        }

        // serviceRepaints blocks until the pending paint has finished.
        repaint();
        serviceRepaints();
    }

    private void runGame() {
        // Guards against an index outside the menu.
        if (Selector.selectedMIDlet < menuLength) {
            for (int i = 0; i < menuLength; i++) {
                // Releases every image this canvas holds before asking for garbage collection, so
                // the memory can be reclaimed before the game starts.
                menuImages[i] = null;
            }
            exitImage = null;
            okImage = null;
            fonImage = null;
            System.gc();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The wait screen is painted at once, before the game thread starts.
            waitScreen = true;
            repaint();
            serviceRepaints();
            // Selector.midlet must be a Runnable. The thread is started only while
            // Selector.gameStarted is false.
            if(!Selector.gameStarted)
                (new Thread(Selector.midlet)).start();
        }
    }
}
