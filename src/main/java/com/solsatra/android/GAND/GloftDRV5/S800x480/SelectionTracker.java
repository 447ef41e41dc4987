/*
 * Keeps a per-screen list of touch regions and turns the cursor position and mode into focus, drag
 * and release callbacks on an InputListener. Drawing code registers regions through drawItem,
 * addBox or addSprite, which all end in addEntry. update is called repeatedly to hit-test the
 * cursor against the regions, newest first, and send events. The entries array, cursor, mode,
 * focused item and hold state are shared by both paths. Regions are recorded only after update has
 * stored the current screen in lastScreen, and a change of screen or button value empties the
 * list.
 */
package com.solsatra.android.GAND.GloftDRV5.S800x480;

import runtime.core.ui.Graphics;

public class SelectionTracker 
{

	// 15 ints per entry: corners at 0-7, type/value/id at 8-10, state at 12,
	// hold time at 13, reset flag at 14
	private int[] entries;
	/**
	 * Number of live entries; 1500 ints at 15 per entry give room for 100.
	 */
	private int entryCount;
	private InputListener callback;
	protected int cursorX, cursorY;
	private int pad, mode, marginLeft,marginRight,marginTop,marginBottom, lastScreen, lastButtonValue;
	protected boolean enabled = false;
	/**
	 * Stored as the reset flag of entries added without autoReset, so those never take the
	 * move-to-end path in addEntry.
	 */
	private int defaultLink = -1;
	
	
	
	//button behaviour
	private int holdCounter = 0;
	/**
	 * Item being held while holdCounter runs: type, value and id at 0-2 and the cursor position at
	 * 3-4.
	 */
	private int[] holdItem = new int[7]; 
	/**
	 * Type, value and id of the entry update last focused; drawItem shows the select frame only
	 * for this item.
	 */
	private int[] focusedItem = new int[3];
	
	public SelectionTracker(InputListener callback)
	{
		this.entries =  new int[1500];
		this.callback = callback;
		this.entryCount = 0;
		this.lastScreen = -1;
		this.lastButtonValue = -1;
		resetMargins();
		clear();
	}
	
	public final void clear()
	{
		for(int i = 0; i < entries.length; i++)
		{
			entries[i] = 0;
		}
		entryCount = 0;
	}
	
	public final void addEntry(int x1, int y1, int x2, int y2, int x3, int y3,  int x4, int y4, int type, int value, int id, boolean autoReset)
	{
	int offset = 0;
	boolean duplicateFound = false;	
	
	//whenever a new screen is drawn, the button stack will be refreshed with new entries
	//first check if the current screen is identical to the last
	if(lastScreen == callback.getScreen())
	{
		//loop through all buttons and check if the new one is a duplicate
	for(offset = 0; offset < entryCount; offset++)
	{
		// An entry is matched by type, value and id together; its position plays no part.
		if((entries[8 + offset*15] == type) && 
   		   (entries[9 + offset*15] == value) &&
		   (entries[10 + offset*15] == id))
		{
			//if a duplicate is found, update position of existing
			//buttons
			entries[0 + offset*15] = x1;
			entries[1 + offset*15] = y1;
			entries[2 + offset*15] = x2;
			entries[3 + offset*15] = y2;
			entries[4 + offset*15] = x3;
			entries[5 + offset*15] = y3;
			entries[6 + offset*15] = x4;
			entries[7 + offset*15] = y4;
			duplicateFound = true;
		}
		  //check if the button is a resetable type
		   if(duplicateFound && entries[14 + offset*15]== 1)
		   {
			   // An autoReset duplicate moves to the end: it is copied into the free slot at
			   // entryCount, then every later entry shifts down one, so the copy lands at
			   // entryCount - 1 and update tests it first. With A, B, C and a redraw of A, the
			   // copy gives A, B, C, A and the shift gives B, C, A.
			   entries[entryCount*15] = entries[0 + offset*15];
			   entries[1 + entryCount*15] = entries[1 + offset*15];
			   entries[2 + entryCount*15] = entries[2 + offset*15];
			   entries[3 + entryCount*15] = entries[3 + offset*15];
			   entries[4 + entryCount*15] = entries[4 + offset*15];
			   entries[5 + entryCount*15] = entries[5 + offset*15];
			   entries[6 + entryCount*15] = entries[6 + offset*15];
			   entries[7 + entryCount*15] = entries[7 + offset*15];
			   entries[8 + entryCount*15] = entries[8 + offset*15];
			   entries[9 + entryCount*15] = entries[9 + offset*15];
			   entries[10 + entryCount*15] = entries[10 + offset*15];
			   entries[12 + entryCount*15] = entries[12 + offset*15];
			   entries[13 + entryCount*15] = entries[13 + offset*15];
			   entries[14 + entryCount*15] = entries[14 + offset*15];
			   for(int i = offset; i < entryCount;i++)
			   {
				   entries[0 + i*15] = entries[0 + (i+1)*15];
				   entries[1 + i*15] = entries[1 + (i+1)*15];
				   entries[2 + i*15] = entries[2 + (i+1)*15];
				   entries[3 + i*15] = entries[3 + (i+1)*15];
				   entries[4 + i*15] = entries[4 + (i+1)*15];
				   entries[5 + i*15] = entries[5 + (i+1)*15];
				   entries[6 + i*15] = entries[6 + (i+1)*15];
				   entries[7 + i*15] = entries[7 + (i+1)*15];
				   entries[8 + i*15] = entries[8 + (i+1)*15];
				   entries[9 + i*15] = entries[9 + (i+1)*15];
				   entries[10 + i*15] = entries[10 + (i+1)*15];
				   entries[12 + i*15] = entries[12 + (i+1)*15];
				   entries[13 + i*15] = entries[13 + (i+1)*15];
				   entries[14 + i*15] = entries[14 + (i+1)*15];
			   }
		   } 
		
		// Stopping at the first match keeps offset on that slot and skips the append below.
		if(duplicateFound) break;
		}
	  
		// With no match the loop ends with offset equal to entryCount, so the new entry is
		// appended there.
		if(!duplicateFound)
		{
		   entries[0 + offset*15] = x1;
		   entries[1 + offset*15] = y1;
		   entries[2 + offset*15] = x2;
		   entries[3 + offset*15] = y2;
		   entries[4 + offset*15] = x3;
		   entries[5 + offset*15] = y3;
		   entries[6 + offset*15] = x4;
		   entries[7 + offset*15] = y4;
		   entries[8 + offset*15] = type;
		   entries[9 + offset*15] = value;
		   entries[10 + offset*15] = id;
		   // A new entry has no hold time, so update's mode 2 branch releases it at once while
		   // index 13 stays 0.
		   entries[13 + offset*15] = 0;
		   if(autoReset)
		   {
			   entries[14 + offset*15] = 1;
		   } else
		   {
			   entries[14 + offset*15] = defaultLink;
		   }
		   entryCount = offset + 1;
		}
	  
	}
	   
	}
	
	public final void addSprite(int x, int y, int width, int height, int type, int value,int id, boolean autoReset)
	{
		addBox(x, y, width, height, type, value, id, autoReset);
	}

	public final void drawItem(Graphics g, Sprite spr, int frame, int selectFrame, int x, int y, int type, int value,int id, boolean autoReset) 
	{
		int[] bounds = new int[4];
		spr.getFrameRect(bounds, frame,x,y, 0);
		
		int px = cursorX;
		int py = cursorY;
		
		int x1 = bounds[0];
		int y1 = bounds[1];
		// Width and height treat bounds as left, top, right, bottom.
		int width = bounds[2] - bounds[0];
		int height = bounds[3] - bounds[1];
		
		boolean cursorHovering = (px >= x1 - marginLeft) && (px <= x1 + width + marginRight) && (py >= y1 - marginTop) && (py <= y1 + height + marginBottom); 
		
		// Hover also requires the item to be the one update last focused, so at most one item at a
		// time shows its select frame.
		cursorHovering = cursorHovering && (focusedItem[0] == type) && (focusedItem[1] == value)&&(focusedItem[2] == id);
		
		if(holdCounter > 0)
		{
			// During a hold the held item blinks: odd counter values draw selectFrame and even
			// values draw the plain frame. Nothing is registered while the hold runs, so the hit
			// list keeps its earlier entries.
			if(!((holdItem[0] == type) && (holdItem[1] == value)&&(holdItem[2] == id)) || (holdCounter % 2 == 0))
			{
				 spr.paintFrame(g, frame, x, y, 0);
			}
			else
			{
				spr.paintFrame(g, selectFrame, x, y, 0);
			}
		}
		else
		{
			if (cursorHovering && (mode != 0))
			{ 
				spr.paintFrame(g, selectFrame, x, y, 0);
			}  
			else
			{
				spr.paintFrame(g, frame, x, y, 0);
			}
			// Raw frame bounds go in here; addBox adds the margins.
			addSprite(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], type, value, id, autoReset);
			
		}
		
	}
	  
	public final void addBox(int x1, int y1, int width, int height, int type, int value, int id, boolean autoReset)
	{ 
		// Corners go in as (left, top), (left, bottom), (right, bottom), (right, top) of the box
		// grown by the margins, and update's three triangle tests rely on that order.
		addEntry(x1 - marginLeft, y1 - marginTop, 
					  x1 - marginLeft, y1 + height +  marginBottom, 
					  x1 + width +  marginRight, y1 + height +  marginBottom, 
					  x1 + width +  marginRight, y1 - marginTop, 
					  type, value, id, autoReset);
	}
	  
	/**
	 * A point is inside, or on an edge, when the three sub-triangle areas sum to the whole. For
	 * (0,0), (0,10), (10,10) with area 50, point (2,5) gives 10 + 25 + 15 = 50. Areas are halved
	 * integers, so the sums compare without rounding.
	 */
	private static boolean pointInTriangle(int pX, int pY, int zX1, int zY1, int zX2, int zY2, int zX3, int zY3) 
	{
		  double ABC = Math.abs(triangleArea(zX1, zY1, zX2, zY2, zX3, zY3));
		  double PAB = Math.abs(triangleArea(zX1, zY1, zX2, zY2, pX, pY));
		  double PBC = Math.abs(triangleArea(zX2, zY2, zX3, zY3, pX, pY));
		  double PCA = Math.abs(triangleArea(zX3, zY3, zX1, zY1, pX, pY));
		  return (ABC == PAB + PBC + PCA);
	}
	  
	private static double triangleArea(int x1, int y1, int x2, int y2, int x3, int y3) 
	{
	// This is the signed cross product halved; its sign depends on vertex order, which is why
	// callers take the absolute value.
	return ((x3 - x1) * (y2 - y1) - (x2 - x1) * (y3 - y1)) / 2.0;
	}
	  
	public final void setMargins(int left,int up,int right,int down)
	{
		pad = 0;
		marginLeft = left  ;
		marginTop = up   ;
		marginRight = right ;
		marginBottom = down ;
	}
		  
	public final void setCursor(int x, int y, int mode) 
	{
		new StringBuffer("x ").append(x).append(", y ").append(y);
		cursorX = x;
		cursorY = y;
		// update and drawItem read mode: 1 focuses and becomes 3, 3 keeps focus or reports a drag,
		// 2 releases or starts a hold, and 0 does nothing.
		this.mode = mode;
	}

	public final void resetMargins() { 
	   pad = 0;
	   marginLeft = 0;
	   marginTop = 0;
	   marginRight = 0;
	   marginBottom = 0;;
	}
  
	public final void update() 
	{
	   boolean affected = false;
	   
		//Should the counter be lowered?
		if(holdCounter > 0)
		{
			// While a hold runs, hit-testing is skipped; the release for holdItem fires on the
			// update where the counter reaches zero.
			holdCounter--;
			if(holdCounter <= 0)
			{
				callback.onButtonReleased(holdItem[0], holdItem[1], holdItem[2]);
			}
			mode = 0;
		}
		else
		{
			// Testing runs from the newest entry down, and affected stops it after the first hit,
			// so the later-added region wins where regions overlap.
			for (int i = entryCount - 1; i >= 0; i--) 
			{ 
				if(!affected)
				{
				int px = cursorX;
				int py = cursorY;		   
				int x1 = entries[0 + i*15];
				int y1 = entries[1 + i*15];
				int x2 = entries[2 + i*15];
				int y2 = entries[3 + i*15];
				int x3 = entries[4 + i*15];
				int y3 = entries[5 + i*15];
				int x4 = entries[6 + i*15];
				int y4 = entries[7 + i*15];
				
				// The first two triangles split the quad along the corner 1 to 3 diagonal; the
				// third overlaps them for a box.
				boolean tri1 = pointInTriangle(px, py, x1, y1, x2, y2, x3, y3);
				boolean tri2 = pointInTriangle(px, py, x1, y1, x3, y3, x4, y4);
				boolean tri3 = pointInTriangle(px, py, x1, y1, x4, y4, x2, y2);

				  if(tri1 || tri2 || tri3)
				  {
					  for(int k = 0; k < entryCount; k ++)
					  {
						  if((i != k)&&(entries[12 + k*15] != (0)))
						  {
							  callback.onButtonLostFocus(entries[8 + k*15] ,entries[9 + k*15] , entries[10 + k*15]);
							  entries[12 + k*15] = 0;
						  }
					  }
					 
					if(mode == 1)
					{
						
							callback.onButtonFocus(entries[8 + i*15],entries[9 + i*15],entries[10 + i*15]);
							focusedItem[0] =  (entries[8 + i*15]);
							focusedItem[1] =  (entries[9 + i*15]);
							focusedItem[2] =  (entries[10 + i*15]);
							mode = 3;
							
					}
					else if(mode == 3)
					{
						// State 3 means this entry was focused at the last update, so staying on
						// it reports a drag, while arriving from another entry reports focus
						// again.
						if(entries[12+ i*15] != 3)
						{
							callback.onButtonFocus(entries[8 + i*15],entries[9 + i*15],entries[10 + i*15]);
						}
						else
						{
							callback.onButtonDragged(entries[8 + i*15],entries[9 + i*15],entries[10 + i*15]);
						}
						focusedItem[0] =  (entries[8 + i*15]);
						focusedItem[1] =  (entries[9 + i*15]);
						focusedItem[2] =  (entries[10 + i*15]);
					}
					  
					  
					else if(mode == 2)
					{				   
						// A positive hold time delays the release by that many updates while
						// drawItem blinks the item.
						holdCounter = entries[13 + i*15];
						if(holdCounter > 0)
						{
							holdItem[0] = (entries[8 + i*15]);
							holdItem[1] = (entries[9 + i*15]);
							holdItem[2] = (entries[10 + i*15]);
							holdItem[3] = (cursorX);
							holdItem[4] = (cursorY);
							
						} 
						else 
						{
	                      callback.onButtonReleased(entries[8 + i*15] , entries[9 + i*15], entries[10 + i*15] );
						}
						
						mode = 0;
						 
					}
               
					// The state keeps the resulting mode: 3 after mode 1 or 3, and 0 after mode 2
					// or 0.
					entries[12+ i*15] = mode;
					affected = true;
					continue;
				  }
				}
				// Entries that were not hit, including all those after the first hit, lose focus
				// if they held a state.
				if(entries[12 + i*15] != (0))
			    {
					callback.onButtonLostFocus(entries[8 + i*15] ,entries[9 + i*15] , entries[10 + i*15]);
					entries[12 + i*15] = 0; 
				}
			}
	     
			// A mode 2 that hit nothing is still cleared, so it does not carry into the next
			// update.
			if (mode == 2) 
			{
				this.mode = 0;
			}
			// The new screen's draws refill the list, since addEntry now finds a matching
			// lastScreen.
			if(lastScreen != callback.getScreen())
			{
				lastScreen = callback.getScreen();
				clear();
			}
			if(lastButtonValue != callback.getButtonValue())
			{
				lastButtonValue = callback.getButtonValue();
				clear();
			}
			
		}
	}
}
