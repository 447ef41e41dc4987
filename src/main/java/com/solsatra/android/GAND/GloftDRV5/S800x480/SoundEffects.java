/*
 * Gathers static sound and math helpers. vectorAngle maps a vector to a 256-step circle with
 * fixed-point arithmetic. The byte readers assemble values from GameCanvas.readByte, and thin
 * wrappers start and stop MenuPanel channels. playEffect decides whether a sound id is queued and
 * on which channel: it checks the sound and music switches, then the request throttles, then
 * channel 1 priorities, and finally calls MenuPanel.enqueueSound. It updates cooldown and
 * GameCanvas's skip counters as shared state.
 */
package com.solsatra.android.GAND.GloftDRV5.S800x480;

final class SoundEffects {
	
	
	// Angle of the vector (xDifference, yDifference) on a circle of 256 steps
	static int vectorAngle(int xDifference, int yDifference)
	{
		// Each quadrant is handled apart so slopeToAngle only ever gets a non-negative slope; axis
		// directions return 0, 64, 128 or 192 directly, and the zero vector returns 0.
		if (xDifference > 0) 
		{
			if (yDifference > 0)
			{
				// Slope is y/x in 8.8 fixed point; x = 10, y = 10 gives t = 256 and slopeToAngle(0, 64,
				// 256) = 65536 / 1968 = 33.
				return slopeToAngle(0, 64, (yDifference << 8) / xDifference);
			} 
			else if (yDifference != 0)
				{
				return 256 - slopeToAngle(0, 64, (-yDifference << 8) / xDifference);
				}
			else
					{
					return 0;
					}
		} 
		else if (xDifference == 0)
		{
			if (yDifference > 0)
			{
				return 64;
			} 
			else if (yDifference != 0)
			{
				return 192;
			}
			else
			{
				return 0;
			}
		} 
		else 
		{
			if (yDifference > 0)
			{
				// xDifference is negative here, so the expression yields the positive slope, and
				// subtracting from 128 puts the result between 64 and 128.
				return 128 - slopeToAngle(0, 64, (-yDifference << 8) / xDifference);
			} 
			else if (yDifference == 0)
			{
				return 128;
			} 
			else
			{
				// Both differences are negative, so the slope is positive and the result runs from
				// 128 toward 192.
				return slopeToAngle(128, 192, (yDifference << 8) / xDifference);
			}

			
		}
	}
	
	// Maps a slope t (8.8 fixed point) to an angle between start and end
	private static int slopeToAngle(int start, int end, int t)
	{
		if (t <= 256)
		{
			// Slopes up to 1 take a rational fit that gives start at t = 0.
			return start + (t << 8) / (t * 432 * t / 65536 + 1536);
		}
		// Steeper slopes count back from end with the reciprocal form, and long math keeps 6 * t *
		// t from overflowing int. For t = 512, a slope of 2, 131072 / (432 + 6144) = 19, so 64 -
		// 19 = 45.
		return end - (int) (256L * t / (432 + 6L * t * t / 256));
	}
	static int readUnsignedByte()
	{
		return GameCanvas.readByte() & 255;
	}

	static int readUnsignedShort()
	{
		// Low byte comes first: 0x34 then 0x12 give 0x1234.
		return (GameCanvas.readByte() & 255) | ((GameCanvas.readByte() &255) << 8); 
	}
	
	static void initChannels() 
	{
		try 
		{
			// Any exception from init or checkChannels is dropped here.
			MenuPanel.init();
			MenuPanel.checkChannels();
		} catch (Exception e) 
		{
			
		}

	}
	static void releaseChannels()
	{
		MenuPanel.stopAllChannelsSafely();
	}
	
	static int scaleUp(int value)
	{
		// Multiplies by 16, so 3 becomes 48.
		return (value << 4);
	}
	
	// Frames left before sound id 15 may play again
	static int cooldown;
	
	static void stopChannelSound(int channel)
	{
		MenuPanel.enqueueStop(channel);
		// Channel 1 also stops channel 2, because playEffect can move channel 1 requests there.
		if(channel == 1)
		{
			MenuPanel.enqueueStop(2);
		}
	}
	static void playEffect(int id, int channel, int count)
	{
		// Channel 1 needs soundOn and channel 0 needs musicOn, while other channels pass on either
		// setting; negative ids are ignored.
		if (id >= 0 && ((GameCanvas.soundOn) || (channel != 1)) &&(GameCanvas.musicOn || channel != 0))
		{		  
			try 
			{
				if (channel == 1 || channel == 1) 
				{
					// While channel 1 is busy, ids 10 and 12 are dropped instead of queued.
					if (MenuPanel.isPlaying(channel)) 
					{
						if (id == 10 || id == 12)
						{
							return;
						}
					}
				}
			} catch (Exception e) 
			{
				
			}
			// A channel 0 request with count <= 0 only counts musicRequestSkips up until it reaches 6, so one
			// request in seven plays.
			if((channel == 0)&&(count <= 0)&&(GameCanvas.musicRequestSkips < 6))
			{
					GameCanvas.musicRequestSkips++;
			} 
			else
			{
				if (GameCanvas.gameState == 47 || GameCanvas.soundOn || channel != 1)
				{
					
				
				if (id == 15 )
				{
					// Only this line sets cooldown, and nothing in this class lowers it.
					if ((cooldown <= 0)) 
					{
						cooldown = 70;
					} 
					else 
					{
						return;
					}
				}

				
				
				// Repeats of throttledMusicId on channel 0 only count throttledMusicSkips down; a play sets it
				// back to 12.
				if((channel == 0) && (id == GameCanvas.throttledMusicId) && (GameCanvas.throttledMusicSkips > 0) && (GameCanvas.gameState != 47))
				{
					GameCanvas.throttledMusicSkips--;
				} 
				else 
				{
					try 
					{
						// A busy channel 1 sends the effect to channel 2 when channel 2 is idle,
						// or when the new priority lies strictly between the two playing sounds.
						// With id 0 at priority 1 on channel 1, id 19 at 4 on channel 2 and a new
						// id 11 at 3, the effect goes to channel 2.
						if ((channel == 1) && MenuPanel.isPlaying(1)) 
						{
							int channel1Sound = MenuPanel.getChannelSound(1);
							
							new StringBuffer("Channel effect_1 is playing id [").append(channel1Sound).append("], priority is [").append(priorities[channel1Sound]).append("]");
							// A repeat of id 18 on a busy channel 1 is dropped.
							if ((channel1Sound == 18) && (id == 18)) 
							{
								return;
							}
							if (MenuPanel.isPlaying(2)) 
							{
								int channel2Sound = MenuPanel.getChannelSound(2);
								new StringBuffer("Channel effect_2 is playing id [").append(channel2Sound).append( "], priority is [").append(priorities[channel2Sound]).append("]");
								if ((channel1Sound >= 0) && (channel2Sound >= 0)
										&&
										priorities[channel1Sound] < priorities[id] && 
										priorities[channel2Sound] > priorities[id]) {
									channel = 2;
								}
							} else 
							{
								channel = 2;
							}
						}
					} catch (Exception e) 
					{
						
					}
					if (count < 0) 
					{
						count = 0;
					}
					try 
					{
						// An id past the 29 priorities throws inside this try and is dropped with
						// no sound.
						MenuPanel.enqueueSound(channel, id, count, priorities[id]);
						
						new StringBuffer("Channel [").append(channel).append("] play id [").append(id).append("] with priority [").append(priorities[id]).append("]");
						if (channel == 0) {
							if (id == GameCanvas.throttledMusicId) 
							{
								GameCanvas.throttledMusicSkips = 12;
							}
							if(count <= 0)
							{
								GameCanvas.musicRequestSkips = 0;
							}
						}
					} catch (Exception e) 
					{
						
					}
				}
				}
			}
		}
	}
	
	
	// Priority of each sound id
	private static int[] priorities = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 2, 3, 3, 3, 2, 2, 3, 4, 4, 3, 2, 3, 3, 3, 2, 2, 4};
}
