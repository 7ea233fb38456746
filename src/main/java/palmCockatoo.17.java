/*
 * Draws each game frame on a 176x208 canvas, and records and replays recent frames as stored
 * segments. paintFrame lays down the background, renderFrame output, sprites, HUD and text in a
 * fixed order, then adjusts a counter that drives a blackout. startSegment takes the newest frames
 * from the moveBuffer ring into cache and indexes them in bonusTable; compactSegments makes room
 * when cache fills. drawPlayback briefly applies one recorded frame to units and ballState,
 * renders it, then restores them. handleKeys moves the playback cursor that drawPlayback reads and
 * advances.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

// Members of this class used here and declared elsewhere in it:
//   private static float[][] angles
//   private static void restoreUnits()
//   private static void executeCommand(int, int)
//   public static void changeState(int)
//   private static void drawHud(Graphics)
//   private static void drawMessage(Graphics)
//   private static void drawTimer(Graphics)
//   private static void drawStatus(Graphics)
//   private static void renderFrame(Graphics)
//   public static int randomInRange(int, int, int)
//   private static void drawBackgroundScroll(Graphics)
//   private static int angleLookup(int, int)
//   private static void pushSnapshot()
//   private static void drawLabels(Graphics)
//   private static void drawTextLine(Graphics, char[], int, int, boolean, int)
public class palmCockatoo extends Canvas implements Runnable
{
	/**
	 * Bit flags tested as 0x1, 0x2, 0x8, 0x10, 0x40 and 0x50 during playback; a handler clears the
	 * whole word once it has acted on a key.
	 */
	public static  int keyState;
	public static  int 				gameMode;

	public static  int 					screenId;

	/**
	 * Rows are addressed as index/11 and index%11 for recorded indices 0..21; playback overwrites
	 * and restores only fields 0, 1, 2, 17, 22 and 23.
	 */
	private static  int[][][] 				units;


	private static  int 					phase = 0;
	public static  int[][] 					birdConfig;


	private static  int[] 					ballState;
	private static  int ballIndex=0;


	private static  int 			activeSide = 0;
	private static  int hitMode;

	private static  int[] 					cursorPos;

	private static  boolean toggled;

	private static  boolean paused=false;

	private static  int 					inputFlags = 0;
	/**
	 * Indexed by hoverIndex, then by currentStage*3, when the playback overlay draws a label.
	 */
	public static  char[][][] glyphTable = null;

	private static  char[] nameBuffer;

	private static  char[] charBuffer;

	/**
	 * Sprite records at byte offsets: +0 and +1 clip size, +2 and +3 source position in
	 * pointersImage, +4 and +5 anchor offset subtracted from the slot position.
	 */
	private static  byte[] 				frameData = null;

	private static boolean overlayShown=false;

	/**
	 * Set to -50 on reset and advanced only in gameMode 2; while it is below -46, paintFrame
	 * finishes by blacking the screen.
	 */
	private static int targetTimer=0;
	public static int bestMinutes=0;
	private static int levelType=2;

	private static int scrollX=0;

	private static int scrollY=0;

	private static Image[] 					images;

	private static boolean[][] clipEnabled = new boolean[3][2];

	/**
	 * Per slot: x, y, and the frameData offset of the sprite to draw, stored as a float.
	 */
	private static float[][] flipperPos = new float[3][3];


	private static Mesh mesh;

	private static boolean drawWorld = false;


	private static Material material2;
	private static Appearance appearance2;
	private static Transform transform;
	private static Mesh[] meshes;

	/**
	 * Ring of 6500 ints; every index into it wraps modulo 6500.
	 */
	private static int[] 				moveBuffer;

	private static int bufferPos;

	/**
	 * Oldest frame marker kept by startSegment, where ring playback begins and loops back to.
	 */
	private static int loopStart;

	/**
	 * Ring offset of the newest frame marker, which is the live end that ring playback may not
	 * step onto.
	 */
	private static int frameCount;

	private static byte bufferMode;

	private static byte forMode;




	private static Image background2;

	private static int bufOffset=0;

	private static Image pointersImage;



	/**
	 * Groups of four bytes per icon: clip width, clip height, then the source x and y inside
	 * background2.
	 */
	private static byte[] ifBuffer;
	public static byte animTick;



	/**
	 * Size and source offsets of the playback button sprites; entry 5 also sets the height of the
	 * bottom bar.
	 */
	private static byte[] layoutBytes;

	/**
	 * When true, ring playback holds the current frame instead of advancing after drawing it.
	 */
	private static boolean ready=false;


	private static int hoverIndex=-1;

	private static int currentStage=-1;

	private static boolean[] slotFilled=new boolean[22];

	private static boolean snapshotPending = false;

	/**
	 * Draws at most three sprites by clipping to the sprite's rectangle and shifting pointersImage
	 * so that only the wanted cell shows. For example, flipperPos[0] = {50, 60, 8} with
	 * frameData[12] = 3 and frameData[13] = 4 gives a clip origin of (47, 56).
	 */
	private static void drawSlots(Graphics graphics)
	{
		int frame;
		final int maxSlots = 3;
		int s = 0;
		for (; s < maxSlots; s++)
		{
			// Slot 0 is always considered, but slots 1 and 2 are skipped whenever activeSide is 1.
			if (clipEnabled[s][0] && (s == 0 || activeSide != 1))
			{
				frame = (int) flipperPos[s][2];
				int drawX = (int) flipperPos[s][0] - (frameData[frame + 4] & 0xff);
				int drawY = (int) flipperPos[s][1] - (frameData[frame + 5] & 0xff);

				graphics.setClip(drawX, drawY, frameData[frame + 0], frameData[frame + 1]);
				graphics.drawImage(pointersImage,
						drawX - (frameData[frame + 2] & 0xff),
						drawY - (frameData[frame + 3] & 0xff),
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}



	private static int[][] slotTable2=new int[32][3];



	/**
	 * Sets angles[0][8] to 90 when right is true and to 270 when it is false, but only when
	 * bestMinutes is 0 or 2; any other bestMinutes gives 0.
	 */
	private static void updateRotation(boolean right)
	{
		if (right)
		{
			if (bestMinutes == 0 || bestMinutes == 2)
			{
				angles[0][8] = 90;
			}
			else
			{
				angles[0][8] = 0;
			}
		}
		else
		{
			if (bestMinutes == 0 || bestMinutes == 2)
			{
				angles[0][8] = 180 + 90;
			}
			else
			{
				angles[0][8] = 0;
			}
		}
	}

	/**
	 * Writes into out the point at distance radius from (tx, ty), in the direction angleLookup
	 * reports for the vector from (x, y) to (tx, ty).
	 */
	private static void projectPoint(int x,int y,int tx,int ty,int radius,int[] out)
	{
		// angleLookup uses 1024 steps per turn; the integer scaling truncates, so 256 becomes
		// 92160/1024 = 90 degrees.
		int angle = angleLookup(tx - x, ty - y)*360/1024;

		float[] offset=new float[2];
		// The constant converts degrees to radians. At 90 degrees sin is 1 and cos is about 0, so
		// out becomes (tx + radius, ty).
		offset[0] = (float) Math.sin(angle*0.0174532800F) * radius;
		offset[1] = (float) Math.cos(angle*0.0174532800F) * radius;
		out[0] = (int) (tx + offset[0]);
		out[1] = (int) (ty + offset[1]);

	}

	/**
	 * Paints one frame. The outer try discards any failure, so a bad frame is skipped rather than
	 * stopping the canvas thread.
	 */
	private static void paintFrame(Graphics graphics)
	{
		int slot=0;
		try
		{
			// While bit 0 is set, every frame clears all 22 slot flags except slot 10, recentres
			// the scroll to 90,90 and restarts the blackout counter.
			if ((inputFlags & 0x1) != 0)
			{
				for (slot = 0; slot < 22; slot++)
				{
					slotFilled[slot] = false;
				}
				ballIndex = 10;
				slotFilled[10] = true;
				scrollX = 90;
				scrollY = 90;
				targetTimer = -50;
				restoreUnits();
			}

			// Flags exactly 8 or 16 hide the sprites and the HUD.
			if (inputFlags == 8 || inputFlags == 16)
			{
				drawWorld = false;
			}
			else
			{
				drawWorld = true;
			}

			// Flag value 64 replaces the scrolling background with a flat fill, except in gameMode
			// 2.
			if ((inputFlags == 64) && gameMode != 2)
			{
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(64, 35, 33);
				graphics.fillRect(0, 0, 176, 208);
			}
			else
			{
				drawBackgroundScroll(graphics);
			}

			// A renderFrame failure is caught here so the overlays below still draw.
			try
			{
				renderFrame(graphics);
			}
			catch (Exception ignored)
			{

			}
			if (!paused && drawWorld)
			{
				drawSlots(graphics);
			}
			if (drawWorld)
			{
				drawHud(graphics);
			}

			if (snapshotPending && screenId != 7)
			{
				pushSnapshot();
			}

			// Every comparison on inputFlags tests equality, so a combined value such as 3 matches
			// neither 1 nor 2 and falls through to the later branches.
			if (gameMode != 5)
			{
				int textId = -1;
				if (inputFlags != 2048 && inputFlags != 1024)
				{
					if (inputFlags == 65536 || inputFlags == 131072 || gameMode == 4)
					{
						if (cursorPos[2] > 0)
						{
							textId = 6;
						}
						else
						{
							textId = 8;
						}
					}
					else if (inputFlags == 8192)
					{
						textId = 1;
					}
					else if (inputFlags == 524288)
					{
						textId = 1;
					}
					else if (inputFlags == 256)
					{
						textId = 0;
					}
					else if (inputFlags == 1 || inputFlags == 2)
					{
						textId = 3;
					}
					else if (inputFlags != 8 && inputFlags != 16)
					{
						if (gameMode == 2)
						{
							textId = 5;
						}
						else if (inputFlags == 134217728)
						{
							textId = 7;
						}
					}
					else
					{
						textId = 4;
					}
				}
				else
				{
					textId = 2;
				}

				// Any selected text is suppressed while the active side's first config entry is
				// zero.
				if (birdConfig[activeSide][0] == 0)
				{
					textId = -1;
				}

				if (textId != -1)
				{
					char[] text = dalmatian.textBuffer;
					dalmatian.loadText(text, 0, 10, textId);
					drawTextLine(graphics, text, 198, 44, true, 0);
				}
			}

			if ((levelType == 10 || levelType == 18) || gameMode == 4)
			{

			}
			else
			{
				drawStatus(graphics);
			}

			if (screenId != 7 && gameMode == 5)
			{
				drawMessage(graphics);
			}

			if (screenId != 7 && screenId != 13)
			{
				drawTimer(graphics);
			}

			if (phase == 0 && inputFlags != 64 && (levelType == 10 || levelType == 18))
			{
				drawLabels(graphics);
			}

			// Wraps back to 0 past 9999. After a reset the counter reads -49, -48 and -47 on the
			// next three gameMode 2 frames, so those three are blacked out.
			if (gameMode == 2)
			{
				++targetTimer;

				if (targetTimer > 9999)
				{
					targetTimer = 0;
				}
			}

			if (targetTimer < -46)
			{
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 208);
			}

		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Copies the newest run of up to 120 recorded frames from the ring into cache as a new
	 * segment. It then points both ring and cache playback at that segment's start.
	 */
	private static void startSegment()
	{
		hoverIndex=-1;
		currentStage=-1;

		int i=palmCockatoo.bufferPos;
		int[] moves=palmCockatoo.moveBuffer;

		// Steps back one group, wrapping below zero. A bufferPos of 2 becomes -2 and then 6498.
		i-=4;

		if(i<0)
		{
			i+=6500;
		}

		// -0x8000 separates the recorded frames in the ring buffer
		while(moves[i+0]!=-0x8000)
		{
			i-=4;
			if(i<0)
			{
				i+=6500;
			}
		}

		// The first marker found walking back is the newest frame boundary, which becomes the live
		// end.
		frameCount=i;

		i-=4;
		if(i<0)
		{
			i+=6500;
		}

		int count=0;

		int timerCount=0;
		// Keeps walking back until 120 more markers are counted or the scan wraps round to
		// frameCount; loopStart ends at the oldest marker seen.
		while(timerCount<120 && i!=frameCount)
		{
			if(moves[i+0]==-0x8000)
			{
				loopStart=i;
				timerCount++;
			}
			count+=4;
			i-=4;
			if(i<0)
			{
				i+=6500;
			}
		}


		bufferPos=loopStart;
		bufferMode=2;

		keyState=0;

		i=bufferPos;

		// A new segment starts where the previous one ended. If a full ring's 6500 ints could push
		// it to 30000, older segments are thinned first.
		if(credits>0)
		{
			counter=bonusTable[(credits-1)*3+1];
			if((counter+6500)>=30000)
			{
				compactSegments();
			}
		}
		else
			counter=0;

		// bonusTable holds three ints per segment (cache start, cache end, forMode), so its 120
		// entries hold 40 segments; headerBytes counts segments per forMode.
		bonusTable[credits*3+0]=counter;
		while(i!=frameCount && counter<30000)
		{
			cache[counter++]=moveBuffer[i+0];
			cache[counter++]=moveBuffer[i+1];
			cache[counter++]=moveBuffer[i+2];
			cache[counter++]=moveBuffer[i+3];

			i=(i+4)%6500;
		}
		bonusTable[credits*3+1]=counter;
		bonusTable[credits*3+2]=forMode;
		headerBytes[forMode]++;
		credits++;
		// The sentinel after the last segment stops replay; eventEnd marks the point where
		// handleKeys wraps counter back to 0.
		cache[counter]=-0x8000;
		eventEnd=counter;
		counter=0;
	}

	private static byte jState;

	/**
	 * Picks one forMode category and drops every second segment of it, then packs the survivors to
	 * the front of cache. Mode 2 is tried first, then mode 3, then modes 0 and 1.
	 */
	private static void compactSegments()
	{
		int[] toRemove;
		int[] newBonusTable=new int[120];

		int newIndex=0;
		int toggle2=0;
		int toggle=0;

		toRemove=new int[credits];

		int count2=0;

		if(headerBytes[2]<=0)
		{
			if(headerBytes[3]<=0)
			{
				// If mode 0 has at most half as many segments as mode 1, only mode 1 is thinned.
				// For counts {4, 9}, 8 <= 9, so the 2nd, 4th, 6th and 8th mode-1 segments go and
				// headerBytes[1] becomes 5.
				if((headerBytes[0]*2)<=headerBytes[1])
				{
					for(int i=0;i<credits;i++)
					{
						if(bonusTable[i*3+2]==1)
						{
							if(toggle==1)
							{
								toRemove[count2++]=i;
							}
							toggle=toggle==0?1:0;
						}
					}
					headerBytes[1]-=count2;
				}
				else if((headerBytes[1]*2)<=headerBytes[0])
				{
					for(int i=0;i<credits;i++)
					{
						if(bonusTable[i*3+2]==0)
						{
							if(toggle==1)
							{
								toRemove[count2++]=i;
							}
							toggle=toggle==0?1:0;
						}
					}
					headerBytes[0]-=count2;
				}
				else
				{
					// When modes 0 and 1 are roughly balanced, both are thinned, each with its own
					// alternation toggle.
					for(int i=0;i<credits;i++)
					{
						if(bonusTable[i*3+2]==0)
						{
							if(toggle==1)
							{
								toRemove[count2++]=i;
								headerBytes[0]--;
							}
							toggle=toggle==0?1:0;
						}
						if(bonusTable[i*3+2]==1)
						{
							if(toggle2==1)
							{
								toRemove[count2++]=i;
								headerBytes[1]--;
							}
							toggle2=toggle2==0?1:0;
						}
					}
				}
			}
			else
			{
				for(int i=0;i<credits;i++)
				{
					if(bonusTable[i*3+2]==3)
					{
						// With three or fewer mode-3 segments, all of them are removed rather than
						// every second one.
						if(toggle==1 || headerBytes[3]<=3)
						{
							toRemove[count2++]=i;
						}
						toggle=toggle==0?1:0;
					}
				}
				headerBytes[3]-=count2;
			}
		}
		else
		{
			for(int i=0;i<credits;i++)
			{
				if(bonusTable[i*3+2]==2)
				{
					if(toggle==1 || headerBytes[2]<=3)
					{
						toRemove[count2++]=i;
					}
					toggle=toggle==0?1:0;
				}
			}
			headerBytes[2]-=count2;
		}

		int count3=0;
		int kept=0;

		// toRemove is filled in ascending order, so one cursor walks it in step with i.
		for(int i=0;i<credits;i++)
		{
			if(i==toRemove[count3])
			{
				if(count3<(toRemove.length-1))
				{
					count3++;
				}

				continue;
			}
			else
			{
				// The destination never lies after its source, and arraycopy handles overlapping
				// ranges as if through a temporary copy, so packing in place keeps the data
				// intact.
				System.arraycopy(cache,bonusTable[i*3+0],cache,newIndex,bonusTable[i*3+1]-bonusTable[i*3+0]);
				newBonusTable[kept*3+0]=newIndex;
				newIndex+=bonusTable[i*3+1]-bonusTable[i*3];
				newBonusTable[kept*3+1]=newIndex;

				newBonusTable[kept*3+2]=bonusTable[i*3+2];

				kept++;
			}
		}

		bonusTable=null;

		System.gc();

		bonusTable=new int[120];

		for(int i=0;i<kept;i++)
		{
			bonusTable[i*3+0]=newBonusTable[i*3+0];
			bonusTable[i*3+1]=newBonusTable[i*3+1];
			bonusTable[i*3+2]=newBonusTable[i*3+2];
		}

		// cache is now filled only up to newIndex, so the next segment is appended there.
		counter=newIndex;

		credits-=count2;
	}

	/**
	 * With maxX 0 it replays from the ring at bufferPos; with any other value it replays from
	 * cache at counter without wrapping. Afterwards it advances whichever cursor it used.
	 */
	private static void drawPlayback(Graphics graphics,int maxX)
	{
		int cur=0;
		int[] moves = null;

		if(maxX==0)
		{
			cur=bufferPos;
			moves=moveBuffer;
		}
		else
		{
			if (credits > 0)
			{
				cur=counter;
				moves=cache;

				int entry = 0;
				// Whenever counter equals a value in bonusTable, such as a segment boundary,
				// selectedIndex is set to a random element of choiceValues.
				for ( ; entry < bonusTable.length; entry++)
				{
					if (counter == bonusTable[entry])
					{
						bufOffset= randomInRange(0, choiceValues.length - 1, choiceValues.length);
						selectedIndex = choiceValues[bufOffset];
					}
				}
			}
		}

		int i=0;
		int ms=-1;
		int s=-1;

		if (moves!=null)
		{
			i=cur;

			if(moves[i+0]!=-0x8000)
			{

			}

			// The header's fourth int packs two clock parts: 0x0507 gives s = 5 and ms = 7, which
			// format as "05:07".
			ms=moves[i+3]&0xff;
			s=(moves[i+3]>>8);
		}

		if(maxX==0)
			i=(cur+5)%6500;
		else
			i=(cur+5);

		// Saves the live fields that the recorded entries overwrite, so rendering a past frame
		// leaves the game state unchanged.
		int back[][][] = new int[2][11][6];

		for (int doy = 0; doy < 2; doy++)
		{
			for (int kak = 0; kak < 11; kak++)
			{
				back[doy][kak][0] = units[doy][kak][0];
				back[doy][kak][1] = units[doy][kak][1];
				back[doy][kak][2] = units[doy][kak][2];
				back[doy][kak][3] = units[doy][kak][17];
				back[doy][kak][4] = units[doy][kak][23];
				back[doy][kak][5] = units[doy][kak][22];
			}
		}

		int back2[] = new int[3];

		back2[0] = ballState[0];
		back2[1] = ballState[1];
		back2[2] = ballState[2];


		// Each entry is five ints: the target index, three values, and a packed int. For index 13
		// with 0x030201, units[1][2] gets 3 in field 17, 2 in field 23 and 1 in field 22.
		while(moves[i+0]!=-0x8000)
		{
			int index=moves[i+0];

			if(index<=21)
			{
				units[index/11][index%11][0] = moves[i+1];
				units[index/11][index%11][1] = moves[i+2];
				units[index/11][index%11][2] = moves[i+3];
				units[index/11][index%11][17] = moves[i+4] >> 16 & 0xFF;
				units[index/11][index%11][23] = moves[i+4] >> 8 & 0xFF;
				units[index/11][index%11][22] = moves[i+4] >> 0 & 0xFF;
			}
			else if(index==22)
			{
				ballState[0] = moves[i+1];
				ballState[1] = moves[i+2];
				ballState[2] = moves[i+3];
			}

			if(maxX==0)
				i=(i+5)%6500;
			else
				i+=5;

		}

		drawBackgroundScroll(graphics);
		renderFrame(graphics);

		for (int doy2 = 0; doy2 < 2; doy2++)
		{
			for (int kak2 = 0; kak2 < 11; kak2++)
			{
				units[doy2][kak2][0] = back[doy2][kak2][0];
				units[doy2][kak2][1] = back[doy2][kak2][1];
				units[doy2][kak2][2] = back[doy2][kak2][2];
				units[doy2][kak2][17] = back[doy2][kak2][3];
				units[doy2][kak2][23] = back[doy2][kak2][4];
				units[doy2][kak2][22] = back[doy2][kak2][5];
			}
		}


		ballState[0] = back2[0];
		ballState[1] = back2[1];
		ballState[2] = back2[2];


		// Black bars across the top 12 pixels and along the bottom strip frame the replay.
		graphics.setClip(0, 0,176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0,176, 12);

		graphics.fillRect(0, 208-(layoutBytes[5]*2+5),176, layoutBytes[5]*2+5);


		if(maxX==0)
		{
			if(hoverIndex!=-1)
			{
				graphics.setClip(0, 0,176, 208);
				Object var = null;
				char[] chars = palmCockatoo.glyphTable[hoverIndex][(currentStage * 3) + 0];
				dalmatian.drawChars(graphics, 3, 0, 1, chars, 0, chars.length, 0x0, 0xff, 4);
			}

			graphics.setClip(0, 0,176, 208);


			Object var = null;
			String longStr = "" + (s>9?s:("0"+s)) + ":" + (ms>9?ms:("0"+ms));
			char[] chars = longStr.toCharArray();

		}
		else
		{
			drawTextLine(graphics,charBuffer, 0, 44, true, 1);
		}

		if(moves!=null)
		{
			// The icon shows on 8 of every 16 frames, making it blink.
			if (((animTick++) & 0xf) > 7)
			{
				int index = 0;

				if (maxX == 0)
				{
					index = 1;
				}
				else
				{
					index = 0;
				}

				int x = 5;
				int y = 21;

				graphics.setClip(x, y, ifBuffer[index * 4 + 0], ifBuffer[index * 4 + 1]);
				graphics.drawImage(background2, x - ifBuffer[index * 4 + 2], y - ifBuffer[index * 4 + 3], 0);

			}
		}





		// The ring-mode button strip appears only for segments of forMode 0 or 1. Each button uses
		// image 1 while its key bit (0x1, 0x10 or 0x2) is held.
		if(maxX==0 && (forMode==0 || forMode==1))
		{
			int x=88-(layoutBytes[0]*2);

			int y=208-(layoutBytes[5]*2+5);

			Object var = null;

			graphics.setClip(x, y,layoutBytes[0], layoutBytes[1]);

			int index=0;

			if((keyState&0x1)!=0)
			{
				index=1;
			}

			graphics.drawImage(images[index],x-layoutBytes[2],y-layoutBytes[3],0);

			var = null;
			char[] chars = new char[1];
			chars[0] = '4';
			graphics.setClip(0, 0,176, 208);
			dalmatian.drawChars(graphics, x+(layoutBytes[0]/2), y+layoutBytes[5], 1, chars, 0, chars.length, 0x0, 0xff, 1);


			index=0;

			if((keyState&0x10)!=0)
			{
				index=1;
			}

			// The middle button uses layout entries 4..7 when ready is true and 8..11 otherwise.
			if(ready)
			{
				x=88-layoutBytes[4]/2;

				graphics.setClip(x, y,layoutBytes[4], layoutBytes[5]);
				graphics.drawImage(images[index],x-layoutBytes[6],y-layoutBytes[7],0);

			}
			else
			{
				x=88-layoutBytes[8]/2;


				graphics.setClip(x, y,layoutBytes[8], layoutBytes[9]);
				graphics.drawImage(images[index],x-layoutBytes[10],y-layoutBytes[11],0);
			}


			var = null;
			chars = new char[1];
			chars[0] = '5';
			graphics.setClip(0, 0,176, 208);
			dalmatian.drawChars(graphics, 88, y+layoutBytes[5], 1, chars, 0, chars.length, 0x0, 0xff, 1);

			x=88+layoutBytes[12];

			graphics.setClip(x, y,layoutBytes[12], layoutBytes[13]);

			index=0;

			if((keyState&0x2)!=0)
			{
				index=1;
			}

			graphics.drawImage(images[index],x-layoutBytes[14],y-layoutBytes[15],0);


			var = null;
			chars = new char[1];
			chars[0] = '6';
			graphics.setClip(0, 0,176, 208);
			dalmatian.drawChars(graphics, x+(layoutBytes[12]/2), y+layoutBytes[5], 1, chars, 0, chars.length, 0x0, 0xff, 1);


			chars=dalmatian.textBuffer;
			int len=dalmatian.loadText(chars, 0, 11, 0);

			graphics.setClip(0,0,176, 208);

			dalmatian.drawChars(graphics,0, 208, 1, chars, 0, len, 0x0, 0xff, 36);

			var = null;
			chars = new char[1];
			chars[0] = '8';
			index=0;

			x=88+layoutBytes[12]*3;


			graphics.setClip(x, y-layoutBytes[15], ifBuffer[index * 4 + 0], ifBuffer[index * 4 + 1]);
			graphics.drawImage(background2, x - ifBuffer[index * 4 + 2], (y-layoutBytes[15]) - ifBuffer[index * 4 + 3], 0);

			graphics.setClip(0, 0,176, 208);
			dalmatian.drawChars(graphics, x+(layoutBytes[12]/2), y+layoutBytes[5], 1, chars, 0, 1, 0x0, 0xff, 20);
		}
		else if(maxX==1)
		{
			drawTextLine(graphics,nameBuffer, 208-(layoutBytes[5]*2+5), 44, false,0);
		}

		// When ready is true the ring cursor stays on the frame just drawn, which pauses playback.
		if(maxX==0)
		{
			if(ready)
				i=cur;
			bufferPos=i;
		}
		else
		{
			counter=i;
		}
	}

	/**
	 * magnitude 0x200000 controls ring playback; any other value controls cache playback, which
	 * loops and leaves on key 0x50.
	 */
	private static void handleKeys(int magnitude)
	{
		int back=0;
		int newPos=0;

		if(magnitude==0x200000)
		{
			back=bufferPos;

			if(forMode!=0 && forMode!=1)
			{
				if(bufferPos==frameCount || (keyState&0x50)!=0)
				{
					bufferPos=frameCount;
					keyState=0;

					executeCommand(hitMode, 0);

					return;
				}
			}
			else
			{
				if( (keyState&0x40)!=0)
				{
					bufferPos=frameCount;
					keyState=0;

					jState=1;
					counter=0;
					ready=false;

					executeCommand(hitMode, 0);

					return;
				}

				// Key 0x1 steps back two frame markers and key 0x2 steps forward two. Landing on
				// frameCount, the live end, undoes the step.
				if( (keyState&0x1)!=0)
				{
					ready=true;

					for(int j=0;j<2;j++)
					{
						bufferPos=(bufferPos+6500-4)%6500;
						while(moveBuffer[bufferPos]!=-0x8000)
						{
							bufferPos=(bufferPos+6500-4)%6500;
						}

						if(bufferPos==frameCount)
						{
							bufferPos=back;
						}
					}
				}
				else if( (keyState&0x2)!=0)
				{
					ready=true;

					for(int j=0;j<2;j++)
					{
						bufferPos=(bufferPos+4)%6500;
						while(moveBuffer[bufferPos]!=-0x8000)
						{
							bufferPos=(bufferPos+4)%6500;
						}

						if(bufferPos==frameCount)
						{
							bufferPos=back;
						}
					}
				}
				else if((keyState&0x10)!=0)
				{
					ready=!ready;
					keyState=0;
				}



				// Reaching the live end while running restarts from loopStart; either way playback
				// then holds.
				if(bufferPos==frameCount)
				{
					if(!ready)
						bufferPos=loopStart;
					ready=true;
					keyState=0;
				}
			}

			// Key 0x8 cycles selectedIndex through the six columns of frameTable2, so 5 wraps to
			// 0.
			if((keyState&0x8)!=0)
			{
				selectedIndex++;

				if(selectedIndex>=frameTable2[0].length)
				{
					selectedIndex=0;
				}
				keyState=0;
			}
		}
		else
		{
			if((keyState&0x50)!=0)
			{
				keyState=0;
				if(screenId!=13)
					changeState(14);
			}

			if(counter>=eventEnd)
			{
				counter=0;
			}
		}
	}

	private static int selectedIndex=0;
	private static int[] choiceValues={1,4,5};
	private static byte[] headerBytes;

	/**
	 * Cache cursor: the playback position during replay, and the fill end while startSegment and
	 * compactSegments run.
	 */
	private static int counter;
	private static int eventEnd;
	private static byte credits;

	private static int[] cache;
	private static int[] bonusTable;
	private static int[][] frameTable2 = {{0, 18, 19, 23, 24, 25}, {0, 22, 23, 19, 20, 21}};


}
