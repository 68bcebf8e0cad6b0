/*
 * Combines three jobs that share static state. The first plays one sprite animation per instance,
 * tracking the frame, the time spent in it and the loops left. The second mixes sounds on seven
 * channels: callers queue commands per channel, and updateSounds later runs them and steps volume,
 * tempo and rate fades; run() calls updateSounds every 40 ms. The third draws tile-map layers,
 * either straight to the screen or through a cached wrapping bitmap that redraws only newly
 * visible tiles and records dirty rectangles. initChannels must run before the sound methods do
 * anything, and initTileMap before the layer methods, because each sets the ready flag the others
 * check.
 */
package com.solsatra.android.GAND.GloftFAIP;

import app.canvas.Graphics;
import app.canvas.Image;

import java.io.ByteArrayInputStream;

public class SpritePlayer implements Runnable
{
	/**
	 * Marks "no animation" in animIndex. setSprite also passes it as the loop count, and
	 * getFrameCount returns it for a negative animation.
	 */
	protected static final int ANIM_STOP = -1;

	/**
	 * Priority of the sound placed on each channel, set by startChannel. findFreeChannel and
	 * findChannelWith compare against it when every channel is in use.
	 */
	private static byte[] channelPriority;
	private static boolean channelFlag;
	/**
	 * Scratch record filled by dequeueInto: indices 0 to 6 hold one queued command, and index 7
	 * holds the queue length before removal. A 0 at index 7 means nothing was copied, so the other
	 * slots still hold the previous command.
	 */
	private static int[] dequeuedCommand;
	/**
	 * Four ints per channel: fade mode, target level, duration in ms and the level the fade
	 * started from. recordFade writes them and updateChannel advances them. Modes 0 and 1 mean no
	 * fade is running.
	 */
	private static int[] volumeFadeState;
	/**
	 * Four ints per channel: mode, target tempo and a per-second step. updateChannel multiplies
	 * the step by the elapsed ms and divides by 1000. Mode 1 means the target is reached and is
	 * held.
	 */
	private static int[] tempoFadeState;
	/**
	 * Same layout as volumeFadeState, but for playback rate: mode, target, duration in ms and
	 * starting rate, all written by recordRate.
	 */
	private static int[] rateFadeState;
	/**
	 * Set by updateChannel when the channel's media time falls inside the last elapsed window, and
	 * cleared at the end of the same call. While it is set, a held tempo (mode 1) is applied
	 * again.
	 */
	private static boolean[] channelRestarted;
	/**
	 * True while a volume fade recorded by recordFade is running. updateSounds dequeues no command
	 * for the channel until the fade completes and clears it.
	 */
	private static boolean[] pendingChange;
	private static boolean[] rateFading;
	/**
	 * Clock reading when each channel's volume fade began; the linear interpolation in
	 * updateChannel measures from it.
	 */
	private static long[] fadeStartTime;
	private static long[] rateStartTime;
	/**
	 * Last clock reading taken by the fade code, shared by the volume, rate and stream-ramp steps.
	 */
	private static long currentTime;
	private static int[] channelTags;
	/**
	 * Sound index a channel has been reserved for between startChannel and the moment updateSounds
	 * starts the player; -1 when free. isChannelBusy and findChannelFor treat a reserved channel
	 * as taken.
	 */
	private static int[] channelOwner;
	/**
	 * Set when a stop (command 3) or fade-out (command 4) begins. It keeps updateSounds from
	 * dequeuing further commands for the channel until updateChannel finishes the fade, resets the
	 * channel and clears it.
	 */
	private static boolean[] stopped;
	/**
	 * Volume most recently requested for the channel. Command 6 fades back to it after a pause.
	 */
	private static int[] channelTargetVolume;
	private static int tickAccumulator;
	/**
	 * When set, loadSound gives each sound its own streaming player, and startChannel plays that
	 * player instead of picking one of the seven channels.
	 */
	static boolean streamingEnabled;
	/**
	 * Per-sound streaming state: whether the sound streams, its player and the last rate returned
	 * by setRate.
	 */
	private static boolean[] soundStreaming;
	private static a.a.c.Player[] streamPlayers;
	private static int[] streamRate;
	/**
	 * Per-sound rate ramp: updateSounds moves the rate linearly from rampFrom to rampTo over
	 * rampDuration ms, counted from rampStart, while rampActive is set. startChannel jumps
	 * straight to the target and clears the ramp.
	 */
	private static int[] rampFrom;
	private static int[] rampTo;
	private static int[] rampDuration;
	private static long[] rampStart;
	private static boolean[] rampActive;
	/**
	 * Master level in percent. setChannelVolume multiplies it into each level, and
	 * getVolumePercent divides by it.
	 */
	static int masterVolume;
	/**
	 * Number of sound slots, fixed by initChannels. The per-sound arrays and the loops in
	 * stopAllSounds and updateSounds use it.
	 */
	static int soundCount;
	private static boolean initialized;
	/**
	 * Gate set by initChannels; most sound methods return at once while it is false.
	 */
	private static boolean soundReady;
	/**
	 * Raw sound bytes per sound index. loadSound drops them after preloading, and loadChannelSound
	 * builds a player from them when no preloaded player exists.
	 */
	private static byte[][] soundData;
	private static int[] soundType;
	private static int[] soundFlags;
	private static String[] soundNames;
	/**
	 * Player currently attached to each of the seven channels, or null.
	 */
	private static a.a.c.Player[] players;
	/**
	 * Preloaded players per sound index. Channels borrow them, and releaseChannel does not close
	 * them.
	 */
	private static a.a.c.Player[] loadedPlayers;
	private static a.a.c.Player[][] playerGroups;
	/**
	 * When each channel's player was started. getOlderChannel uses it to break priority ties, and
	 * updateSounds dequeues only once the clock has passed it.
	 */
	private static long[] channelStartTime;
	private static int[] channelSound;
	private static int[] channelRequestedPriority;
	/**
	 * Channel life cycle as set by the code: 0 after releaseChannel, 1 once a player is loaded, 2
	 * while playing, 3 while paused.
	 */
	private static int[] channelState;
	private static int[] channelVolume;
	private static int[] channelLoopCount;
	private static Thread updateThread;
	private static SpritePlayer sharedPlayer;
	/**
	 * Flat ring buffers, one per channel: 12 slots of 7 ints each (command, sound, priority,
	 * volume, loop count, rate, fade time). queueIndex locates a slot.
	 */
	private static int[] eventQueue;
	/**
	 * Per channel, the head slot and the number of commands queued; wrapMod12 keeps positions
	 * inside the 12 slots.
	 */
	private static int[] queueHead;
	private static int[] queueCount;
	private static Sprite[][] spriteLayers;
	/**
	 * Per-layer byte arrays stored by storeTileData; clearRowCache discards them when a layer is
	 * reset.
	 */
	private static byte[][][] cacheData;
	static byte[] layerBuffer;
	private static byte[] layerBufferAlt;
	private static byte[][][][] frameData;
	/** IMA ADPCM: the step index change for each 3-bit code, and the 89 step sizes. */
	static short[] adpcmIndexTable = {-1, -1, -1, -1, 2, 4, 6, 8};
	static short[] adpcmStepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
	/**
	 * Shared tile settings: [0] and [1] are the view width and height, and [2] and [5] are the
	 * tile width and height.
	 */
	static int[] tileConfig;
	/**
	 * Twenty ints per layer: [0] and [1] must both be 1 for drawing; [2] and [3] are the map
	 * columns and rows, or the cell size of a plain layer; [4] is the fill colour; [5] and [6] are
	 * the map pixel size, or the area origin of a plain layer; [7] and [8] are the bitmap size;
	 * [9] to [12] are the cached first column, first row, last column and last row; [13] and [14]
	 * are the scroll; [15] holds flags; [16] and [17] are extra scroll; [18] and [19] are the view
	 * size.
	 */
	static int[][] layerInfo;
	private static byte[][][] tileData;
	static Image[][] tileImages;
	static Graphics[][] tileGraphics;
	private static byte[][][] rowBuffers;
	private static byte[][][] rowBuffers2;
	private static byte[][][] compressedRows;
	private static int[][][] rowOffsets;
	private static int[][] rowStartA;
	private static int[][] rowEndA;
	private static int[][] rowStartB;
	private static int[][] rowEndB;
	private static int[][] rowTemp;
	/**
	 * Up to 50 rectangles per layer of x, y, width and height in bitmap coordinates. dirtyCount is
	 * a single counter shared by all layers, and drawTileLayerAt resets it when a layer has flag
	 * 128.
	 */
	private static int[][][] dirtyRects;
	private static int dirtyCount;
	private static Sprite[] layerSprites;
	/**
	 * Milliseconds per animation time unit when playAnim gets -1 as the time.
	 */
	protected static int defaultFrameDuration = 66;
	private static final int channelMax = 7;
	/**
	 * Milliseconds used for the short fade-out queued before a channel is reused.
	 */
	private static final int defaultFadeTime = 50;
	private static boolean soundUpdatesEnabled = true;
	private static boolean debugFlag = false;
	private static boolean tileMapReady = false;
	private static int maxLayers = 3;
	private static int defaultLayerW = -1;
	private static int defaultLayerH = -1;
	private static int zero = 0;
	private static final int layerFieldCount = 20;
	private static final int maxDirtyRects = 50;
	/**
	 * Percent scale for tile and sprite drawing on layers. Below 100 the view in drawTileLayerAt
	 * covers more map pixels.
	 */
	static int tileScalePercent = 100;
	protected int drawFlags;
	protected Sprite sprite;
	/**
	 * Index of the playing animation, or ANIM_STOP.
	 */
	protected int animIndex;
	protected int frameIndex;
	/**
	 * Milliseconds accumulated in the current frame; advance subtracts each frame's duration from
	 * it.
	 */
	protected int frameTick;
	/**
	 * Milliseconds per animation time unit, fixed by playAnim.
	 */
	protected int frameDuration;
	/**
	 * Loops left after the current pass. 0 ends the animation at its last frame, and a negative
	 * value repeats forever.
	 */
	protected int loopsLeft;
	protected boolean animFinished;
	protected int userValue;
	/**
	 * Draw scale in percent; -1 or 100 draws unscaled.
	 */
	protected int scalePercent;
	/**
	 * Palette forced for draw, or -1 for the sprite's own palette.
	 */
	protected int paletteOverride;
	private Sprite[] tmpSprites;
	private byte[] tmpBytes;
	private short[] tmpShorts;
	protected int x;
	protected int y;

	public SpritePlayer()
	{
		initDefaults();
	}

	/**
	 * The position is set before setSprite, which only resets the animation state.
	 */
	public SpritePlayer(Sprite sprite, int x, int y)
	{
		initDefaults();
		this.x = x;
		this.y = y;
		setSprite(sprite);
	}

	/**
	 * Start of a queue slot in eventQueue: each channel owns 84 ints and each slot 7. For example,
	 * channel 2, slot 3 starts at 168 + 21 = 189.
	 */
	private static final int queueIndex(int channel, int slot)
	{
		return (channel * 12 * 7) + (slot * 7);
	}

	/**
	 * Returns whichever of two channels started earlier; a tie goes to channelA. A -1 argument
	 * stands for "no channel", so the other one is returned.
	 */
	private static int getOlderChannel(int channelA, int channelB)
	{
		if (channelA != -1)
		{
			if (channelB == -1 || channelStartTime[channelA] <= channelStartTime[channelB])
			{
				channelB = channelA;
			}
		}
		return channelB;
	}

	/**
	 * A streaming sound stops at once and fadeTime is not used. Otherwise a stop command is queued
	 * on each channel playing the sound. pendingChange is cleared first so that updateSounds can
	 * take the stop even in the middle of a fade.
	 */
	static final void stopChannelsOf(int sound, int fadeTime)
	{
		if (!soundReady)
		{
			return;
		}
		if (soundStreaming[sound])
		{
			try
			{
				streamPlayers[sound].stop();
			}
			catch (Exception ex)
			{
			}
			return;
		}
		// Non-streaming: stop all channels belonging to this sound
		for (int i = 0; i < channelMax; i++)
		{
			if (channelSound[i] == sound)
			{
				pendingChange[i] = false;
				queueSimpleCommand(i, 3, -1, fadeTime);
			}
		}
	}

	/**
	 * Index of the tile in row-major order, using layerInfo[layer][2] as the number of columns.
	 */
	private static int getTileValueAt(int layer, int set, int column, int row, boolean wide)
	{
		return getTileValue(layer, set, layerInfo[layer][2] * row + column, wide);
	}

	/**
	 * Returns the channel chosen for a sampled sound, or -1 when none is free, the system is not
	 * ready, or the sound streams. The start itself is only queued; updateSounds performs it
	 * later. A loop count of 0 plays endlessly.
	 */
	static int startChannel(int sound, int loopCount, int volume, int priority, boolean forceReplace, int fadeTime)
	{
		int channel = -1;
		if (soundReady && soundUpdatesEnabled)
		{
			// The streaming mode must be set before any player is touched, because
			// loadChannelSound and the stream path depend on it.
			a.a.c.Manager.setStreaming(soundStreaming[sound]);

			if (soundStreaming[sound])
			{
				// Streaming sound
				if (loopCount == 0)
				{
					streamPlayers[sound].setLoopCount(-1);
				}
				else
				{
					streamPlayers[sound].setLoopCount(loopCount);
				}

				// 100000 is the default rate also stored by loadSound. A pending ramp is
				// cancelled, and its target becomes the starting rate.
				int rate = 100000;
				if (rampActive[sound])
				{
					rate = rampTo[sound];
					rampFrom[sound] = 0;
					rampTo[sound] = 0;
					rampDuration[sound] = 0;
					rampStart[sound] = 0L;
					rampActive[sound] = false;
				}
				try
				{
					// The priority is passed on inverted, so priority 3 becomes 12.
					streamPlayers[sound].start(volume, 15 - priority, rate);
				}
				catch (Exception ex)
				{
				}
			}
			else
			{
				// Sampled sound
				int freeChannel = findIdleChannel();
				// The search goes in order: an idle channel; then the channel with the highest
				// priority value above the request; then, only when forceReplace is set, the first
				// channel with exactly the same priority.
				if (freeChannel == -1)
				{
					freeChannel = findFreeChannel(priority);
					if (freeChannel == -1)
					{
						if (!forceReplace)
						{
							return channel;
						}
						freeChannel = findChannelWith(priority);
						if (freeChannel == -1)
						{
							return channel;
						}
					}
				}

				// Reserves the channel so that findIdleChannel and findChannelFor see it as taken
				// before the queued start runs.
				channelOwner[freeChannel] = sound;
				if (sound >= 0)
				{
					channelPriority[freeChannel] = (byte) priority;
					pendingChange[freeChannel] = false;
					// A player that is running and not already stopping is faded out over
					// defaultFadeTime first. Its fade-out command is queued ahead of the start
					// command below.
					if (players[freeChannel] != null && players[freeChannel].getState() == 400 && !stopped[freeChannel])
					{
						queueSimpleCommand(freeChannel, 4, -1, defaultFadeTime);
					}
					// A channel already fading out starts the fade again from its current level,
					// with the short default time.
					if (stopped[freeChannel])
					{
						try
						{
							recordFade(4, freeChannel, getVolumePercent(freeChannel), defaultFadeTime);
						}
						catch (Exception ex)
						{
						}
					}
					// The start command carries the volume and fade time; with a nonzero fade
					// time, updateSounds starts at volume 0 and fades up.
					queueCommand(freeChannel, 2, sound, priority, volume, loopCount, -1, fadeTime);
					channelTargetVolume[freeChannel] = volume;
					channel = freeChannel;
				}
			}
		}
		return channel;
	}

	/**
	 * The wide form reads an unsigned 16-bit value at byte index*2 (index 5 reads bytes 10 and
	 * 11); otherwise it reads one unsigned byte.
	 */
	private static int getTileValue(int layer, int set, int index, boolean wide)
	{
		return wide
			? GLLib.readShort(tileData[layer][set], index << 1) & 0xFFFF
			: tileData[layer][set][index] & 0xFF;
	}

	/**
	 * The outer array is created on first use, and count sizes the layer's array only the first
	 * time that layer stores something.
	 */
	private static void storeTileData(int layer, int index, int count, byte[] data)
	{
		if (cacheData == null)
		{
			cacheData = new byte[maxLayers][][];
		}
		if (cacheData[layer] == null)
		{
			cacheData[layer] = new byte[count][];
		}
		cacheData[layer][index] = data;
	}

	/**
	 * Moves a row's pointer pair (byte position, run counter) one column forward in a run-length
	 * stream. A negative byte starts a run, holds its length in the low 7 bits and is followed by
	 * the value byte; counter 0 means the pointer is on a literal. For bytes 0x83, 7, 9 at
	 * positions 0 to 2: the pointer is at 0 with counter 1; two steps later the counter equals 3,
	 * so it skips to position 2, the literal 9, with counter 0.
	 */
	private static void advanceRowPointer(int layer, int bufferIndex, int sourceRow, byte[] data, int[][] pointers, int[] offsets)
	{
		int pos = pointers[layer][bufferIndex << 1];
		int remaining = pointers[layer][(bufferIndex << 1) + 1];
		int next = pos + 1;

		boolean advance;
		if (remaining == 0)
		{
			advance = true;
		}
		else if (remaining == (data[pos] & 127))
		{
			next++;
			advance = true;
		}
		else
		{
			advance = false;
		}

		if (advance)
		{
			// Landing on a run header means the pointer is on that run's first element, hence
			// counter 1.
			if (data[next] < 0)
			{
				pointers[layer][bufferIndex << 1] = next;
				pointers[layer][(bufferIndex << 1) + 1] = 1;
			}
			else
			{
				pointers[layer][bufferIndex << 1] = next;
				pointers[layer][(bufferIndex << 1) + 1] = 0;
			}
		}
		else
		{
			pointers[layer][(bufferIndex << 1) + 1]++;
		}
	}

	/**
	 * Draws an element into the layer's cached bitmap, where its world position falls in the
	 * wrapping image, limited to this frame's dirty rectangles unless force is set. The element
	 * repeats outerCount times by the outer step; within each outer pass it repeats innerCount
	 * times by the inner step, and the position is reset to the outer sequence afterwards. The
	 * element's box is split into up to four pieces where it crosses the bitmap's wrap seam.
	 * Sprite.screenWidth and Sprite.screenHeight are set to the bitmap size while drawing and
	 * restored at the end.
	 */
	private static void drawTileRegion(int source, int layer, Object element, int reserved, int frame, int posX, int posY, int width, int height, int outerStepX, int outerStepY, int innerStepX, int innerStepY, int outerCount, int innerCount, int transform, boolean force)
	{
		// Returns when the layer has no cached bitmap, or when nothing is dirty this frame and the
		// draw is not forced.
		if (!hasTileFlag(layer, 4) || (dirtyCount == 0 && !force))
		{
			return;
		}

		int[] layerData = layerInfo[layer];
		int offsetX = 0;
		int offsetY = 0;
		int boundsW = 0;
		int boundsH = 0;

		// Source 0 is a sprite frame whose box comes from the sprite. Sources 1 to 5 (outline,
		// fill, alpha fill, image, RGB array) use the width and height passed in.
		if (source == 0)
		{
			offsetX = ((Sprite) element).getFrameBoxX(frame);
			offsetY = ((Sprite) element).getFrameBoxY(frame);
			boundsW = ((Sprite) element).getFrameBoxWidth(frame);
			boundsH = ((Sprite) element).getFrameBoxHeight(frame);

			// With effect option 18 enabled, the box is scaled by its percent; at 50, an offset of
			// -10 becomes -5.
			if (GLLib.isOptionEnabled(18))
			{
				int scale = GLLib.effectOptions[18][1];
				offsetX = offsetX * scale / 100;
				offsetY = offsetY * scale / 100;
				boundsW = boundsW * scale / 100;
				boundsH = boundsH * scale / 100;
			}
		}
		else if (source == 1 || source == 2 || source == 3 || source == 5 || source == 4)
		{
			boundsH = height;
			boundsW = width;
		}

		// A horizontal flip mirrors the box about the origin: an offset of -8 with width 16 stays
		// -8, while an offset of 0 becomes -16.
		if ((transform & 1) != 0)
		{
			offsetX = -offsetX - boundsW;
		}
		if ((transform & 2) != 0)
		{
			offsetY = -offsetY - boundsH;
		}

		// Rotation swaps the axes of the bounding box
		int rotatedOffsetY;
		int rotatedW;
		// Bit 4 swaps the box axes: the old X offset becomes the Y offset, and the width and
		// height trade places.
		if ((transform & 4) != 0)
		{
			rotatedOffsetY = offsetX;
			offsetX = -offsetY - boundsH;
			rotatedW = boundsH;
			boundsH = boundsW;
		}
		else
		{
			rotatedOffsetY = offsetY;
			rotatedW = boundsW;
		}

		int adjustedY = adjustTileY(layer, posY);
		int scrollX = layerData[13];
		int scrollY = layerData[14];
		int cellW;
		int cellH;
		if (hasTileFlag(layer, 256))
		{
			cellW = layerData[2];
			cellH = layerData[3];
		}
		else
		{
			cellW = tileConfig[2];
			cellH = tileConfig[5];
		}

		// Aligns the scroll down to a whole cell, including for negatives. With scroll -5 and cell
		// 16, the remainder is -5, so the aligned value is -5 - 11 = -16.
		int modX = scrollX % cellW;
		int modY = scrollY % cellH;
		int alignedX = scrollX - (modX < 0 ? cellW + modX : modX);
		int alignedY = scrollY - (modY < 0 ? cellH + modY : modY);
		int relX = posX - alignedX;
		int relY = adjustedY - alignedY;
		// The masks 273 and 290 test whether any of the wrap, clamp or plain-layer bits is set for
		// that axis. A negative aligned scroll then maps into the bitmap range before the modulo.
		int wrapX = hasTileFlag(layer, 273) && alignedX < 0 ? layerData[7] + alignedX % layerData[7] : alignedX;
		int wrapY = hasTileFlag(layer, 290) && alignedY < 0 ? layerData[8] + alignedY % layerData[8] : alignedY;
		int originX = wrapX % layerData[7];
		int originY = wrapY % layerData[8];
		// Pixels from the origin to the bitmap's right and bottom edges; parts of the element
		// beyond them wrap to 0.
		int splitX = layerData[7] - originX;
		int splitY = layerData[8] - originY;

		Graphics targetGraphics = tileGraphics[layer][0];
		int clipX = GLLib.getClipX(targetGraphics, true);
		int clipY = GLLib.getClipY(targetGraphics, true);
		int clipW = GLLib.getClipWidth(targetGraphics, true);
		int clipH = GLLib.getClipHeight(targetGraphics, true);

		// A forced draw runs once without a dirty rectangle; otherwise each dirty rectangle is
		// visited in turn.
		int rectCount = 1;
		if (!force)
		{
			rectCount = dirtyCount;
		}

		if (outerCount < 1)
		{
			outerCount = 1;
		}
		if (innerCount < 1)
		{
			innerCount = 1;
		}

		int imageW = layerData[7];
		int imageH = layerData[8];
		int savedScreenW = Sprite.screenWidth;
		int savedScreenH = Sprite.screenHeight;
		Sprite.screenWidth = imageW;
		Sprite.screenHeight = imageH;

		int left = relX + offsetX;
		int top = relY + rotatedOffsetY;
		int right = left + rotatedW;
		int bottom = top + boundsH;

		for (int outer = 0; outer < outerCount; outer++)
		{
			int nextLeft = left + outerStepX;
			int nextTop = top + outerStepY;
			int nextRight = right + outerStepX;
			int nextBottom = bottom + outerStepY;

			for (int inner = 0; inner < innerCount; inner++)
			{
				int innerLeft = left + innerStepX;
				int innerTop = top + innerStepY;
				int innerRight = right + innerStepX;
				int innerBottom = bottom + innerStepY;

				// Skips repetitions lying wholly outside the bitmap.
				if (left <= imageW && bottom >= 0 && right >= 0 && top <= imageH)
				{
					int remaining = rectCount;
					while (--remaining >= 0)
					{
						int[] rect = null;
						if (!force)
						{
							// Dirty rectangles are in bitmap coordinates, so they are moved
							// relative to the origin. A rectangle lying before the origin has
							// wrapped and gets the bitmap size added. Pieces that miss the
							// rectangle are skipped.
							rect = dirtyRects[layer][remaining];
							int rectX = rect[0] - originX;
							if (rect[0] < originX)
							{
								rectX += layerData[7];
							}
							if (left >= rect[2] + rectX)
							{
								continue;
							}
							if (right < rectX)
							{
								continue;
							}
							int rectY = rect[1] - originY;
							if (rect[1] < originY)
							{
								rectY += layerData[8];
							}
							if (top >= rect[3] + rectY)
							{
								continue;
							}
							if (bottom < rectY)
							{
								continue;
							}
						}

						// Draws up to four pieces: before and after the seam in each direction.
						// The pieces past the seam are needed only when the origin is not 0.
						if (left < splitX)
						{
							if (top < splitY)
							{
								drawTileCell(targetGraphics, element, frame, transform, originX, originY, splitX, splitY, originX + left - offsetX, originY + top - rotatedOffsetY, width, height, source, clipX, clipY, clipW, clipH, rect, force);
							}
							if (bottom >= splitY && originY != 0)
							{
								drawTileCell(targetGraphics, element, frame, transform, originX, 0, splitX, originY, originX + left - offsetX, top - rotatedOffsetY - splitY, width, height, source, clipX, clipY, clipW, clipH, rect, force);
							}
						}
						if (right >= splitX && originX != 0)
						{
							if (top < splitY)
							{
								drawTileCell(targetGraphics, element, frame, transform, 0, originY, originX, splitY, left - offsetX - splitX, originY + top - rotatedOffsetY, width, height, source, clipX, clipY, clipW, clipH, rect, force);
							}
							if (bottom >= splitY && originY != 0)
							{
								drawTileCell(targetGraphics, element, frame, transform, 0, 0, originX, originY, left - offsetX - splitX, top - rotatedOffsetY - splitY, width, height, source, clipX, clipY, clipW, clipH, rect, force);
							}
						}
					}
				}

				left = innerLeft;
				top = innerTop;
				right = innerRight;
				bottom = innerBottom;
			}

			left = nextLeft;
			top = nextTop;
			right = nextRight;
			bottom = nextBottom;
		}

		// Restores the clip read at the start and the screen size that was changed above.
		GLLib.setClip(targetGraphics, clipX, clipY, clipW, clipH, true);
		Sprite.screenWidth = savedScreenW;
		Sprite.screenHeight = savedScreenH;
	}

	private static void drawTileAt(int source, int layer, Object element, int reserved, int frame, int x, int y, int w, int h, int transform, boolean force)
	{
		drawTileRegion(source, layer, element, reserved, frame, x, y, w, h, 0, 0, 0, 0, 1, 1, transform, force);
	}

	/**
	 * Draws a sprite frame into the cached bitmap only; nothing is drawn when the layer is not
	 * cached.
	 */
	public static final void drawSpriteTile(int layer, Sprite sprite, int frame, int x, int y, int transform, int w, int h, boolean force)
	{
		if (hasTileFlag(layer, 4))
		{
			drawTileAt(0, layer, sprite, 0, frame, x, y, w, h, transform, force);
		}
	}

	/**
	 * A cached layer gets the sprite drawn into its bitmap. Otherwise the sprite is drawn to the
	 * screen, shifted by the layer scroll and the Y offset from getTileOffsetY. Scaling is
	 * switched on only around the draw.
	 */
	public static final void drawSpriteAt(int layer, Sprite sprite, int frame, int x, int y, int transform, boolean force)
	{
		if (tileScalePercent != 100)
		{
			GLLib.enableEffect(18, false);
			GLLib.effectOptions[18][1] = tileScalePercent;
			GLLib.setPositionScaled(true);
		}
		if (hasTileFlag(layer, 4))
		{
			drawTileAt(0, layer, sprite, 0, frame, x, y, 0, 0, transform, force);
		}
		else
		{
			sprite.drawLayer(GLLib.graphics, frame, x - layerInfo[layer][13], y - getTileOffsetY(layer), transform);
		}
		if (tileScalePercent != 100)
		{
			GLLib.setPositionScaled(false);
			GLLib.disableEffect(18, false);
		}
	}

	public static void setupTileLayer(int layer, byte[] header, byte[] indexData, byte[] mapData, Sprite sprite, int sourceLayer, int origin, int wrapX, int wrapY)
	{
		setupTileLayer(layer, header, indexData, mapData, sprite, sourceLayer, origin, wrapX, wrapY, false);
	}

	public static void setupTileLayer(int layer, byte[] header, byte[] indexData, byte[] mapData, Sprite sprite, int sourceLayer, int origin, int wrapX, int wrapY, boolean reserveBitmap)
	{
		setupTileLayer(layer, header, indexData, mapData, sprite, sourceLayer, origin, wrapX, wrapY, reserveBitmap, 0, 0);
	}

	/**
	 * Does nothing until initTileMap has run. The header's two shorts are the map's columns and
	 * rows; for example, 40 by 30 tiles of 16 pixels give a 640 by 480 map. A sourceLayer of -1
	 * draws the layer directly. When sourceLayer equals layer, the layer gets its own bitmap,
	 * rebuilt only if the size changed. Any other value shares that layer's bitmap and graphics. A
	 * wrap argument of 1 sets the wrap flag, 0 sets the clamp flag, and other values set neither.
	 * An origin of 32 sets flag 8, which makes Y count from the bottom.
	 */
	public static void setupTileLayer(int layer, byte[] header, byte[] indexData, byte[] mapData, Sprite sprite, int sourceLayer, int origin, int wrapX, int wrapY, boolean reserveBitmap, int viewWidth, int viewHeight)
	{
		if (!tileMapReady)
		{
			return;
		}
		resetTileLayer(layer, false);

		int[] data = layerInfo[layer];
		data[18] = viewWidth;
		data[19] = viewHeight;
		if (viewWidth == 0)
		{
			data[18] = tileConfig[0];
		}
		if (viewHeight == 0)
		{
			data[19] = tileConfig[1];
		}

		tileData[layer][0] = indexData;
		tileData[layer][1] = mapData;
		data[2] = GLLib.readShort(header, 0);
		data[3] = GLLib.readShort(header, 2);
		data[5] = data[2] * tileConfig[2];
		data[6] = data[3] * tileConfig[5];
		layerSprites[layer] = sprite;

		if (sourceLayer > -1)
		{
			computeTileSize(layer);
			if (sourceLayer == layer)
			{
				if (tileImages[layer][0] == null || tileImages[layer][0].getWidth() != data[7] || tileImages[layer][0].getHeight() != data[8])
				{
					rebuildTileGraphics(layer);
				}
				setTileFlag(layer, 64, true);
			}
			else
			{
				tileImages[layer][0] = tileImages[sourceLayer][0];
				tileGraphics[layer][0] = tileGraphics[sourceLayer][0];
			}
			setTileFlag(layer, 4, true);
			if (reserveBitmap || hasTileFlag(layer, 64))
			{
				setTileFlag(layer, 128, true);
			}
		}

		// A cached range of -1 makes the next drawTileLayerAt redraw the whole bitmap.
		data[9] = -1;
		data[10] = -1;
		data[11] = -1;
		data[12] = -1;
		data[0] = 1;
		data[1] = 1;
		data[13] = 0;
		data[14] = 0;
		data[16] = 0;
		data[17] = 0;

		setTileFlag(layer, 1, wrapX == 1);
		setTileFlag(layer, 16, wrapX == 0);
		setTileFlag(layer, 2, wrapY == 1);
		setTileFlag(layer, 32, wrapY == 0);
		setTileFlag(layer, 8, origin == 32);
	}

	/**
	 * Draws the whole bitmap shifted so that (srcX, srcY) lands on (x, y), with the clip narrowed
	 * to the piece. The clip is only narrowed here, so the caller resets it before each piece.
	 */
	private static void drawLayerImagePart(Graphics g, int layer, int srcX, int srcY, int w, int h, int x, int y, int clipX, int clipY, int clipW, int clipH)
	{
		if (x <= clipX + clipW && y <= clipY + clipH && x + w >= clipX && y + h >= clipY)
		{
			GLLib.clipRect(g, x, y, w, h, true);
			GLLib.drawImage(g, tileImages[layer][0], x - srcX, y - srcY, 20, true);
		}
	}

	/**
	 * The saved clip is restored first, so each piece starts from the full region before being
	 * narrowed to its own area and to the dirty rectangle.
	 */
	private static void drawTileCell(Graphics g, Object element, int frame, int transform, int clipX, int clipY, int clipW, int clipH, int x, int y, int width, int height, int source, int restoreX, int restoreY, int restoreW, int restoreH, int[] dirtyRect, boolean force)
	{
		GLLib.setClip(g, restoreX, restoreY, restoreW, restoreH, true);
		GLLib.clipRect(g, clipX, clipY, clipW, clipH, true);

		if (!force)
		{
			GLLib.clipRect(g, dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3], true);
		}

		if (source == 0)
		{
			((Sprite) element).drawModuleAt(g, frame, x, y, transform);
		}
		else if (source == 5)
		{
			GLLib.drawRGB(g, (int[]) element, 0, width, x, y, width, height, true, false, transform, -1, true);
		}
		else if (source == 4)
		{
			GLLib.drawImage(g, (Image) element, x, y, 20, true);
		}
		else if (source == 1)
		{
			GLLib.drawRect(g, x, y, width, height, true);
		}
		else if (source == 2)
		{
			GLLib.fillRect(g, x, y, width, height, true);
		}
		else if (source == 3)
		{
			GLLib.fillAlphaRect(g, x, y, width, height);
		}
	}

	/**
	 * Opens the named pack and loads entry index into the sound slot with the same index.
	 */
	static void loadNamedSound(String name, int index, boolean preload, int volume)
	{
		if (soundReady && index >= 0)
		{
			GLLib.openPack(name);
			loadSound(GLLib.loadPackData(index), GLLib.lastEntryType, index, preload, volume);
		}
	}

	/**
	 * Keeps the bytes and type. With streaming, each sound gets its own streaming player. With
	 * preload, a realized and prefetched player replaces the bytes, and isSoundLoaded still
	 * reports it. Otherwise the bytes stay, and loadChannelSound builds a player from them on
	 * every play.
	 */
	static void loadSound(byte[] data, int type, int index, boolean preload, int volume)
	{
		if (!soundReady || data == null || data.length <= 0)
		{
			return;
		}
		soundData[index] = data;
		soundType[index] = type;

		if (streamingEnabled)
		{
			a.a.c.Manager.setStreaming(streamingEnabled);
			soundStreaming[index] = streamingEnabled;
			streamPlayers[index] = a.a.c.Manager.createPlayer(new ByteArrayInputStream(soundData[index]), GLLib.getPackMimeType(soundType[index]));
			streamRate[index] = 100000;
		}
		else if (preload)
		{
			loadedPlayers[index] = a.a.c.Manager.createPlayer(new ByteArrayInputStream(soundData[index]), GLLib.getPackMimeType(soundType[index]));
			loadedPlayers[index].realize();
			loadedPlayers[index].prefetch();
			soundData[index] = null;
		}
	}

	// Decodes one IMA ADPCM block into 8-bit (mode 1) or 16-bit (mode 2) PCM
	static void decodeAdpcmBlock(byte[] src, byte[] dst, int srcOffset, int dstOffset, int mode)
	{
		// The block header holds a 16-bit starting sample and a step index at byte 2. The codes
		// start at byte 4, so one block yields 505 samples: the header sample and 504 decoded
		// ones.
		short predictor = GLLib.readShort(src, srcOffset);
		int stepIndex = src[srcOffset + 2];

		if (mode == 1)
		{
			dst[dstOffset] = (byte) (predictor >> 8);
			// Keeps the high byte of the sample and flips its top bit to give unsigned 8-bit
			// output; 0x1234 gives 0x12, then 0x92.
			dst[dstOffset] = (byte) ((dst[dstOffset] & 127) | (~dst[dstOffset] & 128));
			dstOffset++;
		}

		if (mode == 2)
		{
			dst[dstOffset++] = (byte) (predictor & 0xFF);
			dst[dstOffset++] = (byte) (predictor >> 8);
		}

		int highNibble = 0;
		byte buffer = 0;
		int srcIdx = srcOffset + 4;
		int dstIdx = dstOffset;
		int sample = predictor;

		// Two codes per byte, low nibble first, so the 504 codes fill 252 bytes.
		for (int counter = 504; counter > 0; counter--)
		{
			int nibble;
			if (highNibble == 0)
			{
				buffer = src[srcIdx++];
				nibble = buffer & 15;
			}
			else
			{
				nibble = buffer >> 4 & 15;
			}
			highNibble = highNibble + 1 & 1;

			int sign = nibble & 8;
			int code = nibble & 7;

			int step = adpcmStepTable[stepIndex];
			int diff = step >> 3;

			// The difference is step/8 plus a share of the step for each magnitude bit. With step
			// 16 and code 5, it is 2 + 16 + 4 = 22.
			if ((code & 4) != 0) diff += step;
			if ((code & 2) != 0) diff += step >> 1;
			if ((code & 1) != 0) diff += step >> 2;

			if (sign != 0)
			{
				sample -= diff;
			}
			else
			{
				sample = diff + sample;
			}

			if (sample > 32767)
			{
				sample = 32767;
			}
			else if (sample < -32768)
			{
				sample = -32768;
			}

			// The step index moves by the table entry for the 3 magnitude bits and is clamped to
			// the 89 entries of the step table.
			stepIndex += adpcmIndexTable[code];
			stepIndex = stepIndex < 0 ? 0 : stepIndex > 88 ? 88 : stepIndex;

			if (mode == 1)
			{
				dst[dstIdx] = (byte) (sample >> 8);
				dst[dstIdx] = (byte) (dst[dstIdx] & 127 | ~dst[dstIdx] & 128);
				dstIdx++;
			}
			else
			{
				// 16-bit output is little-endian.
				dst[dstIdx++] = (byte) (sample & 255);
				dst[dstIdx++] = (byte) (sample >> 8);
			}
		}
	}

	/**
	 * The level sent is the channel volume times the master volume over 100; 80 at master 50 gives
	 * 40. Any failure, such as a missing control, is ignored.
	 */
	private static void setChannelVolume(int ch, int vol)
	{
		if (!soundReady || players[ch] == null)
		{
			return;
		}
		try
		{
			// The level is the channel's volume scaled by the master volume.
			((a.a.c.a.VolumeControl) players[ch].getControl("VolumeControl")).setLevel(vol * masterVolume / 100);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Takes a sound index and finds the channel playing it. Returns false when no channel or no
	 * tempo control is found.
	 */
	static boolean setChannelTempo(int sound, int tempo)
	{
		if (!soundReady)
		{
			return false;
		}
		int ch = findChannelFor(sound);
		if (ch == -1)
		{
			return false;
		}

		a.a.c.a.TempoControl control = (a.a.c.a.TempoControl) players[ch].getControl("TempoControl");
		if (control != null)
		{
			control.setTempo(tempo);
			return true;
		}
		return false;
	}

	private static void setChannelRate(int ch, int rate)
	{
		a.a.c.a.RateControl control = null;
		if (players[ch] != null)
		{
			control = (a.a.c.a.RateControl) players[ch].getControl("RateControl");
		}
		if (control != null)
		{
			control.setRate(rate);
		}
	}

	/**
	 * True when any bit of the mask is set, so a mask such as 273 passes if just one of its bits
	 * is present.
	 */
	private static boolean hasTileFlag(int layer, int flag)
	{
		return (layerInfo[layer][15] & flag) != 0;
	}

	/**
	 * With flag 8, Y is measured from the bottom of the map. For a map 480 high and a view of 320,
	 * a value of 0 becomes 160.
	 */
	private static final int adjustTileY(int layer, int value)
	{
		return hasTileFlag(layer, 8) ? layerInfo[layer][6] - tileConfig[1] - value : value;
	}

	/**
	 * Passes no tile size, so tileData and layerSprites stay unallocated and only tile sizes set
	 * later by callers apply.
	 */
	public static void initLayerAt(int viewWidth, int viewHeight)
	{
		initTileMap(viewWidth, viewHeight, 0, 0);
	}

	/**
	 * Loads the sound onto the channel; if the load left it in state 1 with a player, the player
	 * is rewound, set up and started. The channel's sound, volume, loops, priority and start time
	 * are recorded, and the reservation is cleared. A loop count of 0 becomes -1, the same as in
	 * startChannel.
	 */
	private static void startChannelPlayer(int channel, int sound, int priority, int loopCount, int volume)
	{
		if (GLLib.soundLoadCancelled)
		{
			channelOwner[channel] = -1;
			return;
		}

		loadChannelSound(channel, sound, priority);

		// A cancellation during the load returns before the player is touched.
		if (GLLib.soundLoadCancelled)
		{
			return;
		}

		if (channelState[channel] == 1 && players[channel] != null)
		{
			if (loopCount == 0)
			{
				players[channel].setLoopCount(-1);
			}
			else
			{
				players[channel].setLoopCount(loopCount);
			}
			players[channel].setMediaTime(0L);
			setChannelVolume(channel, volume);
			players[channel].start();
			channelOwner[channel] = -1;
			channelState[channel] = 2;
			channelVolume[channel] = volume;
			channelLoopCount[channel] = loopCount;
			channelRequestedPriority[channel] = priority;
			channelSound[channel] = sound;
			channelStartTime[channel] = GLLib.getCurrentTime();
		}
		else
		{
			channelOwner[channel] = -1;
		}
	}

	/**
	 * Sets up a plain-colour layer whose bitmap is the view plus one cell, or minWidth × minHeight
	 * if either is larger.
	 */
	public static void setTileSize(int layer, int cellW, int cellH, int minWidth, int minHeight, int color)
	{
		if (!tileMapReady)
		{
			return;
		}
		// The view plus one cell gives spare room on each axis, so a cell can scroll in before the
		// bitmap wraps.
		resetTileLayer(layer, false);
		layerInfo[layer][2] = cellW;
		layerInfo[layer][3] = cellH;
		layerInfo[layer][4] = color;
		layerInfo[layer][7] = tileConfig[0] + cellW;
		layerInfo[layer][8] = tileConfig[1] + cellH;
		int imgW = layerInfo[layer][7];
		if (imgW < minWidth)
		{
			imgW = minWidth;
		}
		int imgH = layerInfo[layer][8];
		if (imgH < minHeight)
		{
			imgH = minHeight;
		}
		tileImages[layer][0] = Image.createBlank(imgW, imgH);
		tileGraphics[layer][0] = tileImages[layer][0].getGraphics();

		// Flag 256 marks a plain-colour layer: refreshBitmapLayer fills it, and markDirtyRegion
		// and drawTileRegion use the layer's own cell size.
		setTileFlag(layer, 64, true);
		setTileFlag(layer, 128, true);
		setTileFlag(layer, 4, true);
		setTileFlag(layer, 256, true);
		// [9] = 1 asks refreshBitmapLayer for a full fill on the next draw; [5] and [6] are where
		// the bitmap area starts in the world.
		layerInfo[layer][9] = 1;
		layerInfo[layer][10] = 0;
		layerInfo[layer][5] = 0;
		layerInfo[layer][6] = 0;
		layerInfo[layer][0] = 1;
		layerInfo[layer][1] = 1;
		layerInfo[layer][13] = 0;
		layerInfo[layer][14] = 0;
	}

	/**
	 * Appends a command to the channel's ring at head + count. For head 10 and count 3, the tail
	 * is slot 1. If a command with the same code is already waiting, the new one is dropped
	 * whatever its other fields are.
	 */
	private static void enqueueEvent(int channel, int command, int sound, int priority, int volume, int loopCount, int rate, int fadeTime)
	{
		if (!soundReady)
		{
			return;
		}

		int head = queueHead[channel];
		int count = queueCount[channel];
		int tail = wrapMod12(head + count);

		// A command of the same type already queued is not added again
		for (int i = 0; i < count; i++)
		{
			int checkIdx = wrapMod12(tail - i - 1);
			int queueBase = queueIndex(channel, checkIdx);
			if (eventQueue[queueBase + 0] == command)
			{
				return;
			}
		}

		int tailBase = queueIndex(channel, tail);
		eventQueue[tailBase + 0] = command;
		eventQueue[tailBase + 1] = sound;
		eventQueue[tailBase + 2] = priority;
		eventQueue[tailBase + 3] = volume;
		eventQueue[tailBase + 4] = loopCount;
		eventQueue[tailBase + 5] = rate;
		eventQueue[tailBase + 6] = fadeTime;
		queueCount[channel] += 1;
	}

	/**
	 * Moves a row's pointer pair one column back in the run-length stream, the reverse of
	 * advanceRowPointer. Run value bytes may have their top bit set, so when the previous byte is
	 * non-negative, the code counts the unbroken stretch of top-bit bytes before it. An even
	 * total, counting the starting 1, means the byte before prev is a run header, and the pointer
	 * goes to the end of that run. Example: a header 0x82 at 3 and the value 5 at 4, with the
	 * pointer at 5: the scan counts 2, so the pointer moves to position 3 with counter 2.
	 */
	private static void retreatRowPointer(int layer, int bufferIndex, int sourceRow, byte[] data, int[][] pointers, int[] offsets)
	{
		int runCount = 1;
		int pos = pointers[layer][bufferIndex << 1];
		int remaining = pointers[layer][(bufferIndex << 1) + 1];

		if (remaining != 1 && remaining != 0)
		{
			remaining--;
			pointers[layer][(bufferIndex << 1) + 1] = remaining;
		}
		else
		{
			int prev = pos - 1;
			// A negative previous byte is taken as a run value whose header sits just before it,
			// so the pointer lands on that run's last element.
			if (data[prev] < 0)
			{
				int length = data[prev - 1] & 127;
				prev--;
				pointers[layer][bufferIndex << 1] = prev;
				pointers[layer][(bufferIndex << 1) + 1] = length;
			}
			else
			{
				int rowStart = offsets[sourceRow];
				if (prev != rowStart && (data[prev - 1] & 128) != 0)
				{
					for (int scan = prev - 1; scan >= rowStart && (data[scan] & 128) != 0; scan--)
					{
						runCount++;
					}

					if ((runCount & 1) == 0)
					{
						int length = data[prev - 1] & 127;
						prev--;
						pointers[layer][bufferIndex << 1] = prev;
						pointers[layer][(bufferIndex << 1) + 1] = length;
					}
					else
					{
						pointers[layer][bufferIndex << 1] = prev;
						pointers[layer][(bufferIndex << 1) + 1] = 0;
					}
				}
				else
				{
					pointers[layer][bufferIndex << 1] = prev;
					pointers[layer][(bufferIndex << 1) + 1] = 0;
				}
			}
		}
	}

	/**
	 * Copies the head command and advances the head. out[7] gets the count from before removal,
	 * which lets the caller tell an empty queue apart.
	 */
	private static void dequeueEvent(int channel, int[] out)
	{
		out[7] = queueCount[channel];
		if (queueCount[channel] > 0)
		{
			int base = queueIndex(channel, queueHead[channel]);
			System.arraycopy(eventQueue, base, out, 0, 7);
			queueHead[channel] = wrapMod12(queueHead[channel] + 1);
			queueCount[channel] -= 1;
		}
	}

	/**
	 * A layer of -1 draws every layer. An uncached layer draws its visible tiles straight to g. A
	 * cached layer first updates its bitmap with the tiles that came into view, then blits the
	 * bitmap to g in up to four pieces where the view crosses the wrap seam.
	 */
	public static void drawTileLayerAt(Graphics g, int posX, int posY, int layer)
	{
		if (!tileMapReady)
		{
			return;
		}

		if (layer == -1)
		{
			for (int i = 0; i < maxLayers; i++)
			{
				drawTileLayerAt(g, posX, posY, i);
			}
			return;
		}

		// The view grows as tileScalePercent drops. At tileScalePercent 50, a 240-pixel view covers
		// 480 map pixels.
		int viewW = layerInfo[layer][18] * 100 / tileScalePercent;
		int viewH = layerInfo[layer][19] * 100 / tileScalePercent;

		// A zero view size falls back to the screen size and is stored for later calls.
		if (viewW == 0)
		{
			layerInfo[layer][18] = tileConfig[0];
			viewW = layerInfo[layer][18];
		}
		if (viewH == 0)
		{
			layerInfo[layer][19] = tileConfig[1];
			viewH = layerInfo[layer][19];
		}

		int[] layerData = layerInfo[layer];
		// The layer is skipped unless both enable fields are 1.
		if (layerData[0] != 1 || layerData[1] != 1)
		{
			return;
		}

		int scrollX = layerData[13] + layerData[16];
		int scrollY = layerData[14] + layerData[17];
		if (!hasTileFlag(layer, 4))
		{
			if (g == null)
			{
				return;
			}
			// Negative scrolls are shifted down by one tile so that the division floors: scroll -5
			// with 16-pixel tiles gives -21 / 16 = -1.
			int tileXRaw = scrollX < 0 ? scrollX - tileConfig[2] : scrollX;
			int tileYRaw = scrollY < 0 ? scrollY - tileConfig[5] : scrollY;
			int tileX = tileXRaw / tileConfig[2];
			int tileY = tileYRaw / tileConfig[5];

			int tileXCount = viewW / tileConfig[2];
			// The counts are inclusive for drawTileRange, which draws count + 1 tiles per axis. A
			// 240-pixel view with 16-pixel tiles passes 15 and gets 16 columns.
			int columns = tileConfig[2] * tileXCount < viewW ? tileXCount + 1 : tileXCount;
			int tileYCount = viewH / tileConfig[5];

			drawTileRange(g, layer, tileX, tileY, columns, tileConfig[5] * tileYCount < viewH ? tileYCount + 1 : tileYCount, tileConfig[2] * tileX - scrollX + posX, tileConfig[5] * tileY - scrollY + posY);
			return;
		}

		// Layer cached in its own bitmap
		int clipX = 0;
		int clipY = 0;
		int clipW = 0;
		int clipH = 0;

		if (GLLib.hasClip(g))
		{
			clipX = GLLib.getClipX(g, true);
			clipY = GLLib.getClipY(g, true);
			clipW = GLLib.getClipWidth(g, true);
			clipH = GLLib.getClipHeight(g, true);
		}

		// Dirty rectangles are counted from zero on each cached draw; the counter is shared, so
		// drawing one layer discards those of another.
		if (hasTileFlag(layer, 128))
		{
			dirtyCount = 0;
		}

		if (hasTileFlag(layer, 256))
		{
			refreshBitmapLayer(layer);
		}
		else
		{
			int tileXRaw = scrollX < 0 ? scrollX - tileConfig[2] : scrollX;
			int tileYRaw = scrollY < 0 ? scrollY - tileConfig[5] : scrollY;
			int tileX = tileXRaw / tileConfig[2];
			int tileY = tileYRaw / tileConfig[5];
			// The last column and row that fit in the bitmap: 256 pixels at 16 per tile with a
			// first column of 3 gives 18.
			int tileEndX = layerData[7] / tileConfig[2] + tileX - 1;
			int tileEndY = layerData[8] / tileConfig[5] + tileY - 1;

			// Rows that became visible since the last draw
			int tileYEnd;
			// Picks the rows to redraw: none if the range is unchanged; the new top rows down to
			// the old top when scrolling up; every row when the old and new ranges don't overlap;
			// the old last row + 1 to the new end when scrolling down.
			int tileYStart;
			if (layerData[10] == tileY && layerData[12] == tileEndY)
			{
				tileYEnd = 0;
				tileYStart = 0;
			}
			else if (layerData[10] >= tileY && layerData[12] >= tileEndY)
			{
				if (layerData[10] > tileEndY)
				{
					tileYEnd = tileEndY;
					tileYStart = tileY;
				}
				else
				{
					tileYEnd = layerData[10] - 1;
					tileYStart = tileY;
				}
			}
			else if (layerData[12] < tileY)
			{
				tileYEnd = tileEndY;
				tileYStart = tileY;
			}
			else
			{
				tileYStart = layerData[12] + 1;
				tileYEnd = tileEndY;
			}

			if (layerData[9] != tileX || layerData[11] != tileEndX)
			{
				// Columns that became visible since the last draw
				int tileXEnd;
				// New columns are drawn only for rows already in the bitmap. New rows are left to
				// the full-width row draw below, so no tile is drawn twice.
				int tileXStart;
				if (layerData[9] >= tileX && layerData[11] >= tileEndX)
				{
					if (layerData[9] > tileEndX)
					{
						tileXEnd = tileEndX;
						tileXStart = tileX;
					}
					else
					{
						tileXEnd = layerData[9] - 1;
						tileXStart = tileX;
					}
				}
				else if (layerData[11] < tileX)
				{
					tileXEnd = tileEndX;
					tileXStart = tileX;
				}
				else
				{
					tileXStart = layerData[11] + 1;
					tileXEnd = tileEndX;
				}

				int yCount = tileEndY - tileY;
				int yStart;
				if (layerData[10] == tileY && layerData[12] == tileEndY)
				{
					yStart = tileY;
				}
				else if (layerData[10] >= tileY && layerData[12] >= tileEndY)
				{
					// When no rows overlap, yCount becomes -1 and the column draw is skipped,
					// because the row draw covers everything.
					yCount -= tileYEnd - tileYStart + 1;
					yStart = tileY + (tileYEnd - tileYStart + 1);
				}
				else
				{
					yCount -= tileYEnd - tileYStart + 1;
					yStart = tileY;
				}
				if (yCount >= 0)
				{
					drawTileRange(tileGraphics[layer][0], layer, tileXStart, yStart, tileXEnd - tileXStart, yCount, 0, 0);
				}
				layerData[9] = tileX;
				layerData[11] = tileEndX;
			}

			if (layerData[10] != tileY || layerData[12] != tileEndY)
			{
				drawTileRange(tileGraphics[layer][0], layer, tileX, tileYStart, tileEndX - tileX, tileYEnd - tileYStart, 0, 0);
				layerData[10] = tileY;
				layerData[12] = tileEndY;
			}
		}

		if (g == null)
		{
			return;
		}

		// Without wrapping, the scroll is clamped to the map and the difference moves the draw
		// position, so the map edge stays fixed on screen. A scroll of -20 becomes 0 with posX
		// increased by 20.
		if (!hasTileFlag(layer, 273))
		{
			if (scrollX < 0)
			{
				posX -= scrollX;
				scrollX = 0;
			}
			else if (scrollX > layerData[5] - viewW)
			{
				posX -= scrollX - (layerData[5] - viewW);
				scrollX = layerData[5] - viewW;
			}
		}
		else
		{
			// A wrapping layer only needs a non-negative scroll, because the modulo below folds it
			// into the bitmap.
			while (scrollX < 0)
			{
				scrollX += layerData[7];
			}
		}

		if (!hasTileFlag(layer, 290))
		{
			if (scrollY < 0)
			{
				posY -= scrollY;
				scrollY = 0;
			}
			else if (scrollY > layerData[6] - viewH)
			{
				posY -= scrollY - (layerData[6] - viewH);
				scrollY = layerData[6] - viewH;
			}
		}
		else
		{
			while (scrollY < 0)
			{
				scrollY += layerData[8];
			}
		}

		// Positions of the view's start and end inside the bitmap. An end greater than the start
		// means the view does not cross the seam on that axis; otherwise it is drawn as two pieces
		// on that axis, or four when both axes cross.
		int xInnerOffset = scrollX % layerData[7];
		int yInnerOffset = scrollY % layerData[8];
		int xEnd = (scrollX + viewW) % layerData[7];
		int yEnd = (scrollY + viewH) % layerData[8];

		GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
		if (xEnd > xInnerOffset)
		{
			if (yEnd > yInnerOffset)
			{
				drawLayerImagePart(g, layer, xInnerOffset, yInnerOffset, viewW, viewH, posX, posY, clipX, clipY, clipW, clipH);
			}
			else
			{
				drawLayerImagePart(g, layer, xInnerOffset, yInnerOffset, viewW, viewH - yEnd, posX, posY, clipX, clipY, clipW, clipH);
				GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
				drawLayerImagePart(g, layer, xInnerOffset, 0, viewW, yEnd, posX, viewH - yEnd + posY, clipX, clipY, clipW, clipH);
			}
		}
		else
		{
			if (yEnd > yInnerOffset)
			{
				drawLayerImagePart(g, layer, xInnerOffset, yInnerOffset, viewW - xEnd, viewH, posX, posY, clipX, clipY, clipW, clipH);
				GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
				drawLayerImagePart(g, layer, 0, yInnerOffset, xEnd, viewH, viewW - xEnd + posX, posY, clipX, clipY, clipW, clipH);
			}
			else
			{
				drawLayerImagePart(g, layer, xInnerOffset, yInnerOffset, viewW - xEnd, viewH - yEnd, posX, posY, clipX, clipY, clipW, clipH);
				GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
				drawLayerImagePart(g, layer, xInnerOffset, 0, viewW - xEnd, yEnd, posX, viewH - yEnd + posY, clipX, clipY, clipW, clipH);
				GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
				drawLayerImagePart(g, layer, 0, yInnerOffset, xEnd, viewH - yEnd, viewW - xEnd + posX, posY, clipX, clipY, clipW, clipH);
				GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
				drawLayerImagePart(g, layer, 0, 0, xEnd, yEnd, viewW - xEnd + posX, viewH - yEnd + posY, clipX, clipY, clipW, clipH);
			}
		}
		GLLib.setClip(g, clipX, clipY, clipW, clipH, true);
	}

	// Decompresses one run-length encoded row into a ring buffer
	private static void decodeRow(int layer, int sourceRow, int bufferIndex, int startColumn, int which)
	{
		// Selects the first or second set of row buffers and their pointer arrays; a missing
		// second set makes the call return.
		byte[] compressed = compressedRows[layer][which];
		int[] offsets = rowOffsets[layer][which];
		byte[] out;
		int[][] startPtr;
		int[][] endPtr;
		if (which == 0)
		{
			out = rowBuffers[layer][bufferIndex];
			startPtr = rowStartA;
			endPtr = rowEndA;
		}
		else
		{
			if (rowBuffers2[layer] == null)
			{
				return;
			}
			out = rowBuffers2[layer][bufferIndex];
			startPtr = rowStartB;
			endPtr = rowEndB;
		}
		// Column bytes before startColumn are skipped. From there, length bytes go into the ring
		// buffer starting at the layer's write position, wrapping to 0. The start and end pointer
		// pairs are left in the same format advanceRowPointer reads.
		int length = layerInfo[layer][25];
		int pos = offsets[sourceRow];
		int end = sourceRow == offsets.length - 1 ? compressed.length : offsets[sourceRow + 1];
		int column = 0;
		boolean started = false;
		int written = 0;
		int outPos = layerInfo[layer][27];
		while (pos < end && written < length)
		{
			int next = pos + 1;
			byte value = compressed[pos];
			if (value < 0)
			{
				int runLength = value & 0x7f;
				pos = next + 1;
				byte runValue = compressed[next];
				int k = 0;
				do
				{
					if (!started && column == startColumn)
					{
						started = true;
						// pos - 2 is the run header, and the counter k + 1 is the element's place
						// within the run.
						startPtr[layer][bufferIndex << 1] = pos - 2;
						startPtr[layer][(bufferIndex << 1) + 1] = k + 1;
					}
					if (started)
					{
						out[outPos] = runValue;
						if (++outPos >= length)
						{
							outPos = 0;
						}
						if (++written == length)
						{
							endPtr[layer][bufferIndex << 1] = pos - 2;
							k++;
							endPtr[layer][(bufferIndex << 1) + 1] = k;
							break;
						}
					}
					column++;
				}
				while (++k < runLength);
			}
			else
			{
				if (!started && column == startColumn)
				{
					started = true;
					startPtr[layer][bufferIndex << 1] = next - 1;
					startPtr[layer][(bufferIndex << 1) + 1] = 0;
				}
				if (started)
				{
					out[outPos] = value;
					if (++outPos >= length)
					{
						outPos = 0;
					}
					if (++written == length)
					{
						endPtr[layer][bufferIndex << 1] = next - 1;
						endPtr[layer][(bufferIndex << 1) + 1] = 0;
						break;
					}
				}
				column++;
				pos = next;
			}
		}
	}

	/**
	 * Same as enqueueEvent and dequeueEvent, but serialized on the class lock.
	 */
	private static synchronized void enqueueEventSync(int channel, int command, int sound, int priority, int volume, int loopCount, int rate, int fadeTime)
	{
		enqueueEvent(channel, command, sound, priority, volume, loopCount, rate, fadeTime);
	}

	private static synchronized void dequeueEventSync(int channel, int[] out)
	{
		dequeueEvent(channel, out);
	}

	/**
	 * True while either raw bytes or a preloaded player exist for the index.
	 */
	static boolean isSoundLoaded(int index)
	{
		return soundData != null && index < soundData.length && soundData[index] != null || loadedPlayers != null && index < loadedPlayers.length && loadedPlayers[index] != null;
	}

	/**
	 * Picks the channel whose priority value is highest and above the request; among equal values,
	 * the one that started earliest wins. For a request of 2 and priorities 1, 5, 5, 3, channels 1
	 * and 2 tie at 5 and getOlderChannel decides. Returns -1 when no channel exceeds the request.
	 */
	private static final int findFreeChannel(int requestedPriority)
	{
		int freeChannel = -1;
		int priority = requestedPriority;
		for (int i = 0; i < channelMax; i++)
		{
			byte candidate = channelPriority[i];
			if (priority < candidate)
			{
				priority = candidate;
				freeChannel = i;
			}
			else if (priority == candidate && priority > requestedPriority)
			{
				freeChannel = getOlderChannel(freeChannel, i);
			}
		}
		return freeChannel;
	}

	/**
	 * First channel whose priority equals the value exactly; used only when startChannel forces a
	 * replacement.
	 */
	private static final int findChannelWith(int priority)
	{
		for (int i = 0; i < channelMax; i++)
		{
			if (channelPriority[i] == priority)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Applies the new master level to every channel's stored volume at once.
	 */
	static void setMasterVolume(int volume)
	{
		if (soundReady)
		{
			masterVolume = volume;
			int i = 0;
			try
			{
				for (; i < channelMax; i++)
				{
					setChannelVolume(i, channelVolume[i]);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Reverses setChannelVolume: a level of 40 at master 50 gives 40 * 10000 / 5000 = 80. A
	 * missing player or control, or a master of 0, ends in a caught exception and returns 0.
	 */
	private static int getVolumePercent(int channel)
	{
		int level;
		if (!soundReady)
		{
			level = 0;
		}
		else
		{
			level = 0;
			try
			{
				level = ((a.a.c.a.VolumeControl) players[channel].getControl("VolumeControl")).getLevel() * 100 * 100 / (masterVolume * 100);
			}
			catch (Exception e)
			{
			}
		}
		return level;
	}

	/**
	 * A reservation is checked first, then a player holding the sound that is still busy, counting
	 * channels that are stopping. Errors on one channel skip to the next.
	 */
	static final int findChannelFor(int sound)
	{
		for (int i = 0; i < channelMax; i++)
		{
			try
			{
				if (channelOwner[i] == sound)
				{
					return i;
				}
				if (channelSound[i] == sound && isChannelBusy(i, true))
				{
					return i;
				}
			}
			catch (Exception e)
			{
			}
		}
		return -1;
	}

	/**
	 * After release, the channel is put in state 1 with the loop count and start time reset, as if
	 * freshly loaded.
	 */
	private static void resetChannel(int channel)
	{
		if (players[channel] != null)
		{
			releaseChannel(channel);
			channelLoopCount[channel] = 1;
			channelState[channel] = 1;
			channelStartTime[channel] = 0L;
		}
	}

	/**
	 * State 3 is what resumeChannel and updateChannel's mode 7 look for to restart playback.
	 */
	private static void pauseChannel(int channel)
	{
		if (players[channel] != null)
		{
			players[channel].stop();
			channelState[channel] = 3;
		}
	}

	private static void resumeChannel(int channel)
	{
		if (channelState[channel] == 3 && players[channel] != null)
		{
			players[channel].start();
			channelState[channel] = 2;
		}
	}

	protected static boolean isSoundPlaying(int sound)
	{
		return soundReady && findChannelFor(sound) != -1;
	}

	/**
	 * Stops the player and closes it unless it is a shared preloaded player, then detaches it and
	 * marks the channel released.
	 */
	private static void releaseChannel(int channel)
	{
		if (soundReady)
		{
			if (players[channel] != null)
			{
				players[channel].stop();
				int sound = channelSound[channel];
				// Preloaded players are shared and stay open
				if (sound < 0 || loadedPlayers[sound] == null)
				{
					players[channel].close();
				}
				players[channel] = null;
			}
			channelState[channel] = 0;
			channelSound[channel] = -1;
		}
	}

	static void stopAllSounds(int fadeTime)
	{
		if (soundReady)
		{
			// The loop runs over sound indices, not channels.
			for (int i = 0; i < soundCount; i++)
			{
				// Queues stop commands, then runs updateSoundsIfEnabled once so they are taken
				// without waiting for the next update.
				stopChannelsOf(i, fadeTime);
			}
			updateSoundsIfEnabled();
		}
	}

	static int getChannelSound(int channel)
	{
		return soundReady && channelSound != null ? channelSound[channel] : -1;
	}

	/**
	 * Returns -1 when the sound is not on a channel or the query fails.
	 */
	static long getMediaTime(int sound)
	{
		long time = -1L;
		if (soundReady)
		{
			int channel = findChannelFor(sound);
			if (channel != -1)
			{
				try
				{
					time = players[channel].getMediaTime();
				}
				catch (Exception e)
				{
				}
			}
		}
		return time;
	}

	static int getChannelTempo(int sound)
	{
		int tempo;
		if (!soundReady)
		{
			tempo = -1;
		}
		else
		{
			int channel = findChannelFor(sound);
			if (channel == -1)
			{
				tempo = -1;
			}
			else
			{
				try
				{
					a.a.c.a.TempoControl control = (a.a.c.a.TempoControl) players[channel].getControl("TempoControl");
					if (control != null)
					{
						return control.getTempo();
					}
				}
				catch (Exception e)
				{
				}
				tempo = -1;
			}
		}
		return tempo;
	}

	/**
	 * Takes a channel index; returns -1 when there is no player or control.
	 */
	private static int getChannelRate(int channel)
	{
		int rate = -1;
		if (soundReady && channel != -1)
		{
			try
			{
				a.a.c.a.RateControl control = (a.a.c.a.RateControl) players[channel].getControl("RateControl");
				rate = control != null ? control.getRate() : -1;
			}
			catch (Exception e)
			{
			}
		}
		return rate;
	}

	/**
	 * Returns false, so applyFrameMapping skips setFrameMapping.
	 */
	private final boolean hasFrameMapping()
	{
		return false;
	}

	private final void applyFrameMapping()
	{
		if (hasFrameMapping())
		{
			this.sprite.setFrameMapping(this.tmpSprites, this.tmpBytes, this.tmpShorts);
		}
	}

	// Advances the volume, tempo and rate fades of one channel
	private static void updateChannel(int channel)
	{
		// The time accumulated through GLLib.frameTime is consumed by whichever channel is updated next.
		// A negative total skips all fade work for this call.
		tickAccumulator += GLLib.frameTime;
		if (tickAccumulator < 0)
		{
			return;
		}
		int elapsed = tickAccumulator;
		tickAccumulator = 0;
		long mediaTime = getMediaTime(channel);
		// Media time is compared with elapsed * 1000. A player whose position is still inside the
		// last update window has just started or looped.
		if (mediaTime >= 0L && mediaTime <= elapsed * 1000)
		{
			channelRestarted[channel] = true;
		}
		int base = channel * 4;
		int volumeMode = volumeFadeState[base + 0];
		try
		{
			// Called only to catch an error from the channel; if one occurs, the rest of the
			// update is skipped.
			isChannelBusy(channel, true);
		}
		catch (Exception e)
		{
			return;
		}
		if (volumeMode != 0 && volumeMode != 1)
		{
			boolean falling = volumeFadeState[base + 3] >= volumeFadeState[base + 1];
			int target = volumeFadeState[base + 1];
			int from = volumeFadeState[base + 3];
			int level;
			try
			{
				int current = getVolumePercent(channel);
				currentTime = GLLib.getCurrentTime();
				int duration = volumeFadeState[base + 2];
				if (duration == 0)
				{
					level = target;
				}
				else
				{
					// A mode 3 fade on a WAV sound steps down by 2 each update instead of
					// following the clock.
					if (volumeMode == 3 && GLLib.getPackMimeType(soundType[channelSound[channel]]).compareTo("audio/x-wav") == 0)
					{
						level = current - 2;
					}
					else
					{
						// Linear over the duration: from 100 toward 0 over 500 ms, 250 ms in,
						// gives 50. A value past the target is clamped to it.
						level = (int) ((target - from) * (currentTime - fadeStartTime[channel]) / duration + from);
					}
					if (falling && level < target || !falling && level > target)
					{
						channelVolume[channel] = target;
						level = target;
					}
				}
			}
			catch (Exception e)
			{
				channelVolume[channel] = target;
				level = target;
			}
			setChannelVolume(channel, level);
			// Mode 7 resumes a paused channel, then records a mode 2 fade to the same target, so
			// it lasts a single update.
			if (volumeMode == 7)
			{
				if (channelState[channel] == 3)
				{
					try
					{
						resumeChannel(channel);
					}
					catch (Exception e)
					{
					}
				}
				fadeChannelVolume(channel, volumeFadeState[base + 1], volumeFadeState[base + 2]);
			}
			// When the target is reached: mode 2 marks the channel playing; modes 3 and 4 reset
			// the channel and clear stopped; mode 5 pauses it. The fade is then cleared, and
			// pendingChange is cleared so the queue runs again.
			if (falling && level <= target || !falling && level >= target)
			{
				switch (volumeMode)
				{
					case 2:
						channelState[channel] = 2;
						break;
					case 3:
					case 4:
						try
						{
							resetChannel(channel);
							stopped[channel] = false;
						}
						catch (Exception e)
						{
						}
						break;
					case 5:
						try
						{
							pauseChannel(channel);
						}
						catch (Exception e)
						{
						}
						break;
					default:
						break;
				}
				recordFade(0, channel, 0, 0);
				pendingChange[channel] = false;
			}
		}

		int tempoMode = tempoFadeState[base + 0];
		if (tempoMode != 0 && tempoMode != 1)
		{
			int target = tempoFadeState[base + 1];
			int tempo = -1;
			try
			{
				tempo = getChannelTempo(channel);
				int step;
				// The tempo step is the per-second rate scaled by the elapsed time, at least 1; a
				// rate of 2000 over 40 ms moves by 80.
				if (1 > tempoFadeState[base + 2] * elapsed / 1000)
				{
					step = 1;
				}
				else
				{
					step = tempoFadeState[base + 2] * elapsed / 1000;
				}
				if (tempo < target)
				{
					if (target < tempo + step)
					{
						tempo = target;
					}
					else
					{
						tempo += step;
					}
				}
				else if (target > tempo - step)
				{
					tempo = target;
				}
				else
				{
					tempo -= step;
				}
				setChannelTempo(channel, tempo);
			}
			catch (Exception e)
			{
				recordTempoFade(0, channel, 0, 0);
			}
			// Within 500 of the target, or after a failure, the fade switches to mode 1 and keeps
			// the target for reapplying after restarts.
			if (tempo < 0 || (tempo - target < 0 ? -(tempo - target) : tempo - target) < 500)
			{
				recordTempoFade(1, channel, 0, 0);
			}
		}
		else if (channelRestarted[channel] && tempoMode == 1)
		{
			try
			{
				int target = tempoFadeState[base + 1];
				int tempo = getChannelTempo(channel);
				if ((tempo - target < 0 ? -(tempo - target) : tempo - target) >= 500)
				{
					setChannelTempo(channel, target);
				}
			}
			catch (Exception e)
			{
			}
		}

		int rateMode = rateFadeState[base + 0];
		if (rateMode != 0 && rateMode != 1)
		{
			boolean falling = rateFadeState[base + 3] >= rateFadeState[base + 1];
			int target = rateFadeState[base + 1];
			int from = rateFadeState[base + 3];
			int rate;
			try
			{
				getChannelRate(channel);
				currentTime = GLLib.getCurrentTime();
				int duration = rateFadeState[base + 2];
				int value;
				if (duration == 0)
				{
					value = target;
				}
				else
				{
					// Same linear interpolation as the volume fade, from rateStartTime over the
					// duration, clamped at the target.
					value = (int) (from + (target - from) * (currentTime - rateStartTime[channel]) / duration);
				}
				rate = falling && value < target || !falling && value > target ? target : value;
			}
			catch (Exception e)
			{
				rate = target;
			}
			if (players[channel] != null)
			{
				a.a.c.a.RateControl control = (a.a.c.a.RateControl) players[channel].getControl("RateControl");
				if (control != null)
				{
					control.setRate(rate);
				}
			}
			if (falling && rate <= target || !falling && rate >= target)
			{
				recordRate(0, channel, 0, 0);
				rateFading[channel] = false;
			}
		}
		channelRestarted[channel] = false;
	}

	/**
	 * A channel counts as idle with an empty queue and no busy player. A stopping channel is not
	 * counted busy here, so it can be taken over once its queue is empty.
	 */
	private static final int findIdleChannel()
	{
		for (int i = 0; i < channelMax; i++)
		{
			try
			{
				if (queueCount[i] == 0 && !isChannelBusy(i, false))
				{
					return i;
				}
			}
			catch (Exception e)
			{
			}
		}
		return -1;
	}

	// Rounds the layer's view size up to whole tiles plus one extra tile
	private static void computeTileSize(int layer)
	{
		// A view of 240 with 16-pixel tiles has no remainder and gets one extra tile: 256. A view
		// of 250 has a remainder of 10 and gets two: 240 + 32 = 272.
		int extraRow = 1;
		int width = tileConfig[0];
		int height = tileConfig[1];
		if (layer >= 0)
		{
			width = layerInfo[layer][18];
			height = layerInfo[layer][19];
		}
		int restX = width % tileConfig[2];
		int extraColumn;
		if (restX != 0)
		{
			extraColumn = 1;
		}
		else
		{
			extraColumn = 0;
		}
		extraColumn++;
		layerInfo[layer][7] = extraColumn * tileConfig[2] + (width - restX);
		int restY = height % tileConfig[5];
		if (restY == 0)
		{
			extraRow = 0;
		}
		extraRow++;
		layerInfo[layer][8] = height - restY + extraRow * tileConfig[5];
	}

	static void updateSoundsIfEnabled()
	{
		if (soundReady && soundUpdatesEnabled)
		{
			updateSounds();
		}
	}

	/**
	 * If allocation fails, the layer keeps its previous image and graphics.
	 */
	private static void rebuildTileGraphics(int layer)
	{
		try
		{
			tileImages[layer][0] = Image.createBlank(layerInfo[layer][7], layerInfo[layer][8]);
			tileGraphics[layer][0] = tileImages[layer][0].getGraphics();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * First steps each active streaming rate ramp. Then, for each channel: releases a player that
	 * is no longer busy, runs one queued command if no fade is pending and the channel isn't
	 * stopping, and advances its fades.
	 */
	private static void updateSounds()
	{
		if (!soundReady)
		{
			return;
		}
		for (int i = 0; i < soundCount; i++)
		{
			if (rampActive[i])
			{
				boolean falling = rampFrom[i] >= rampTo[i];
				int target = rampTo[i];
				int from = rampFrom[i];
				currentTime = GLLib.getCurrentTime();
				int duration = rampDuration[i];
				int value;
				if (duration == 0)
				{
					value = rampTo[i];
				}
				else
				{
					value = (int) (from + (target - from) * (currentTime - rampStart[i]) / duration);
				}
				if (falling && value < target || !falling && value > target)
				{
					value = target;
				}
				a.a.c.a.RateControl control = (a.a.c.a.RateControl) streamPlayers[i].getControl("RateControl");
				streamRate[i] = control.setRate(value);
				if (falling && value <= target || !falling && value >= target)
				{
					rampFrom[i] = 0;
					rampTo[i] = 0;
					rampDuration[i] = 0;
					rampStart[i] = 0L;
					rampActive[i] = false;
				}
			}
		}
		for (int i = 0; i < channelMax; i++)
		{
			try
			{
				if (players[i] != null && !isChannelBusy(i, true))
				{
					releaseChannel(i);
				}
			}
			catch (Exception e)
			{
			}
			// Dequeues only after the clock has moved past the channel's start time, so at most
			// one command runs per channel per pass.
			if (!pendingChange[i] && !stopped[i] && GLLib.getCurrentTime() - channelStartTime[i] > 0)
			{
				dequeueInto(i, dequeuedCommand);
				if (dequeuedCommand[7] > 0)
				{
					try
					{
						switch (dequeuedCommand[0])
						{
							case 0:
								loadChannelSound(i, dequeuedCommand[1], dequeuedCommand[2]);
								break;
							case 1:
								releaseChannel(i);
								break;
							case 2:
							{
								releaseChannel(i);
								int volume;
								// With a fade time, the sound starts silent and a mode 2 fade
								// brings it up to the queued volume.
								if (dequeuedCommand[6] == 0)
								{
									volume = dequeuedCommand[3];
								}
								else
								{
									volume = 0;
								}
								startChannelPlayer(i, dequeuedCommand[1], dequeuedCommand[2], dequeuedCommand[4], volume);
								if (volume == 0 && dequeuedCommand[6] != 0)
								{
									recordFade(2, i, dequeuedCommand[3], dequeuedCommand[6]);
								}
								break;
							}
							// Commands 3 and 4 fade to 0 with stopped set; the fade's completion
							// in updateChannel resets the channel.
							case 3:
								recordFade(3, i, 0, dequeuedCommand[6]);
								stopped[i] = true;
								break;
							case 4:
								recordFade(4, i, 0, dequeuedCommand[6]);
								stopped[i] = true;
								break;
							// Command 5 fades to 0 and pauses; command 6 fades back up to the
							// stored target, resuming a paused player; command 7 sets the rate
							// directly. None of them acts on a stopping channel.
							case 5:
								if (!stopped[i])
								{
									recordFade(5, i, 0, dequeuedCommand[6]);
								}
								break;
							case 6:
								if (!stopped[i])
								{
									recordFade(7, i, channelTargetVolume[i], dequeuedCommand[6]);
								}
								break;
							case 7:
								if (!stopped[i])
								{
									setChannelRate(i, dequeuedCommand[5]);
								}
								break;
							default:
								break;
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			// Fades advance on every pass, whether or not a command was taken.
			updateChannel(i);
		}
	}

	public static void clearTileLayer(int layer)
	{
		resetTileLayer(layer, true);
	}

	/**
	 * Reverses adjustTileY for the stored scroll, giving the Y offset in the caller's direction.
	 */
	public static final int getTileOffsetY(int layer)
	{
		return hasTileFlag(layer, 8) ? layerInfo[layer][6] - tileConfig[1] - layerInfo[layer][14] : layerInfo[layer][14];
	}

	static void fadeOutAllSounds()
	{
		stopAllSounds(500);
	}

	static void stopAllSoundsNow()
	{
		if (soundReady)
		{
			try
			{
				stopAllSounds(0);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * A plain layer gets a full refill on its next draw; a tile layer forgets its cached range, so
	 * every visible tile is redrawn.
	 */
	public static void invalidateTileLayer(int layer)
	{
		if (tileMapReady)
		{
			if (hasTileFlag(layer, 256))
			{
				layerInfo[layer][9] = 1;
			}
			else
			{
				layerInfo[layer][9] = -1;
				layerInfo[layer][10] = -1;
				layerInfo[layer][11] = -1;
				layerInfo[layer][12] = -1;
			}
		}
	}

	// Clears the parts of a plain-colour layer bitmap that scrolled into view
	private static void refreshBitmapLayer(int layer)
	{
		// [5] and [6] are the world position of the area the bitmap currently holds. While the
		// view still overlaps that area, only the strips that scrolled in on the left or right and
		// the top or bottom are filled, and the area moves with them. Otherwise the whole bitmap
		// is filled at the cell-aligned scroll.
		int[] layerData = layerInfo[layer];
		int scrollX = layerData[13];
		int scrollY = layerData[14];
		int viewW = tileConfig[0];
		int viewH = tileConfig[1];
		int areaX = layerData[5];
		int areaY = layerData[6];
		int areaRight = areaX + layerData[7];
		int areaBottom = areaY + layerData[8];
		int cellW = layerData[2];
		int cellH = layerData[3];
		boolean forceFull = layerData[9] > 0;
		int floorX;
		// Rounds a negative scroll down to a cell: -5 with cell 16 gives -20 / 16 = -1, so -16.
		if (scrollX < 0)
		{
			floorX = scrollX - (cellW - 1);
		}
		else
		{
			floorX = scrollX;
		}
		int floorY;
		if (scrollY < 0)
		{
			floorY = scrollY - (cellH - 1);
		}
		else
		{
			floorY = scrollY;
		}
		if (!forceFull && GLLib.boxesOverlap(areaX, areaY, areaRight - 1, areaBottom - 1, scrollX, scrollY, scrollX + viewW - 1, scrollY + viewH - 1))
		{
			int clearedW;
			int shiftX;
			if (scrollX < areaX)
			{
				int newX = floorX / cellW * cellW;
				int newY = floorY / cellH * cellH;
				clearedW = areaX - newX;
				int clearedH = layerData[8];
				layerData[5] = newX;
				fillTileRect(layer, newX, newY, clearedW, clearedH);
				shiftX = clearedW;
			}
			else if (scrollX + viewW >= areaRight)
			{
				int newY = floorY / cellH * cellH;
				clearedW = ((scrollX + viewW - areaRight) / cellW + 1) * cellW;
				int clearedH = layerData[8];
				layerData[5] = floorX / cellW * cellW;
				fillTileRect(layer, areaRight, newY, clearedW, clearedH);
				shiftX = 0;
			}
			else
			{
				clearedW = 0;
				shiftX = 0;
			}
			if (scrollY < areaY)
			{
				int fromX = shiftX + floorX / cellW * cellW;
				int newY = floorY / cellH * cellH;
				int width = layerData[7] - clearedW;
				layerData[6] = newY;
				fillTileRect(layer, fromX, newY, width, areaY - newY);
			}
			else if (scrollY + viewH >= areaBottom)
			{
				int fromX = floorX / cellW * cellW + shiftX;
				int width = layerData[7] - clearedW;
				int height = ((scrollY + viewH - areaBottom) / cellH + 1) * cellH;
				layerData[6] = floorY / cellH * cellH;
				fillTileRect(layer, fromX, areaBottom, width, height);
			}
			// [10] records whether the last refresh filled the whole bitmap (1) or only strips
			// (0).
			layerData[10] = 0;
		}
		else
		{
			int newX = floorX / cellW * cellW;
			int newY = floorY / cellH * cellH;
			fillTileRect(layer, newX, newY, layerData[7], layerData[8]);
			layerData[5] = newX;
			layerData[6] = newY;
			if (forceFull)
			{
				layerData[9] = 0;
			}
			layerData[10] = 1;
		}
	}

	private static final void clearRowCache(int layer)
	{
		if (cacheData != null && cacheData[layer] != null)
		{
			int total = cacheData[layer].length;
			for (int i = 0; i < total; i++)
			{
				cacheData[layer][i] = null;
			}
			cacheData[layer] = null;
		}
	}

	private static final a.a.c.Player getSoundPlayer(int sound)
	{
		return loadedPlayers[sound];
	}

	/**
	 * Folds a value into the 12 queue slots: -1 gives 11 and 13 gives 1.
	 */
	private static final int wrapMod12(int value)
	{
		while (value >= 12)
		{
			value -= 12;
		}
		while (value < 0)
		{
			value += 12;
		}
		return value;
	}

	/**
	 * Runs once; later calls return at once. size is the number of sound slots for all per-sound
	 * arrays. The channel count is fixed at channelMax. The player limit of 10 is passed on to the
	 * player manager.
	 */
	static void initChannels(int size)
	{
		if (initialized)
		{
			return;
		}

		players = new a.a.c.Player[channelMax];
		loadedPlayers = new a.a.c.Player[size];
		channelTargetVolume = new int[channelMax];
		channelSound = new int[channelMax];
		channelRequestedPriority = new int[channelMax];
		channelState = new int[channelMax];
		channelVolume = new int[channelMax];
		channelLoopCount = new int[channelMax];
		GLLib.fillArray(channelLoopCount, 1);
		eventQueue = new int[channelMax * 12 * 7];
		queueHead = new int[channelMax];
		queueCount = new int[channelMax];
		channelPriority = new byte[channelMax];
		dequeuedCommand = new int[8];
		volumeFadeState = new int[channelMax * 4];
		tempoFadeState = new int[channelMax * 4];
		rateFadeState = new int[channelMax * 4];
		channelRestarted = new boolean[channelMax];
		pendingChange = new boolean[channelMax];
		rateFading = new boolean[channelMax];
		fadeStartTime = new long[channelMax];
		rateStartTime = new long[channelMax];
		stopped = new boolean[channelMax];
		channelOwner = new int[channelMax];
		soundStreaming = new boolean[size];
		streamRate = new int[size];
		rampFrom = new int[size];
		rampTo = new int[size];
		rampDuration = new int[size];
		rampStart = new long[size];
		rampActive = new boolean[size];
		streamPlayers = new a.a.c.Player[size];
		a.a.c.Manager.setPlayerLimit(10);
		GLLib.fillArray(channelOwner, -1);

		for (int i = 0; i < channelMax; i++)
		{
			volumeFadeState[i * 4 + 0] = 0;
			tempoFadeState[i * 4 + 0] = 0;
			channelRestarted[i] = false;
		}
		tickAccumulator = 0;
		for (int i = 0; i < channelMax; i++)
		{
			channelSound[i] = -1;
			queueHead[i] = 0;
			queueCount[i] = 0;
		}
		soundCount = size;
		soundData = new byte[soundCount][];
		soundType = new int[soundCount];
		channelStartTime = new long[channelMax];
		masterVolume = 100;
		soundReady = true;
		initialized = true;
	}

	private static final void queueSimpleCommand(int channel, int command, int rate, int fadeTime)
	{
		queueCommand(channel, command, -1, -1, -1, -1, rate, fadeTime);
	}

	/**
	 * Records a rectangle at the shared counter's position in this layer's list.
	 */
	private static final void addDirtyRect(int layer, int x, int y, int w, int h)
	{
		int[] dirtyRect = dirtyRects[layer][dirtyCount];
		dirtyRect[0] = x;
		dirtyRect[1] = y;
		dirtyRect[2] = w;
		dirtyRect[3] = h;
		dirtyCount += 1;
	}

	private static void queueCommand(int channel, int command, int sound, int priority, int volume, int loopCount, int rate, int fadeTime)
	{
		enqueueEvent(channel, command, sound, priority, volume, loopCount, rate, fadeTime);
	}

	private static void setTileFlag(int layer, int flag, boolean enabled)
	{
		if (enabled)
		{
			layerInfo[layer][15] = layerInfo[layer][15] | flag;
		}
		else
		{
			layerInfo[layer][15] = layerInfo[layer][15] & ~flag;
		}
	}

	private static void dequeueInto(int channel, int[] out)
	{
		dequeueEvent(channel, out);
	}

	/**
	 * width and height are inclusive, so count + 1 tiles are drawn per axis, starting at pixel
	 * (offsetX, offsetY). For a cached layer, the pixel position wraps inside the bitmap. A
	 * wrapping axis folds the start into the map. An axis with neither the wrap nor the clamp flag
	 * trims the range to the map. Tile value 65535 draws nothing.
	 */
	private static void drawTileRange(Graphics g, int layer, int startX, int startY, int width, int height, int offsetX, int offsetY)
	{
		boolean mapTiled = hasTileFlag(layer, 4);
		boolean xWrap = hasTileFlag(layer, 1);
		boolean yWrap = hasTileFlag(layer, 2);
		int mapW = layerInfo[layer][2];
		int mapH = layerInfo[layer][3];
		int tileW = tileConfig[2];
		int tileH = tileConfig[5];
		int mapSize = mapW * mapH;

		if (mapTiled)
		{
			offsetX = tileConfig[2] * startX % layerInfo[layer][7] + offsetX;
			offsetY = tileConfig[5] * startY % layerInfo[layer][8] + offsetY;
			if (offsetX < 0)
			{
				offsetX += layerInfo[layer][7];
			}
			if (offsetY < 0)
			{
				offsetY += layerInfo[layer][8];
			}
		}

		if (xWrap)
		{
			while (startX < 0)
			{
				startX += mapW;
			}
			while (startX >= mapW)
			{
				startX -= mapW;
			}
		}
		else if (!hasTileFlag(layer, 16))
		{
			// Tiles left of column 0 are dropped and the pixel start moves right to match; the end
			// is trimmed at the last column.
			if (startX < 0)
			{
				offsetX -= startX * tileW;
				width += startX;
				startX = 0;
				if (mapTiled && offsetX >= layerInfo[layer][7])
				{
					offsetX = 0;
				}
			}
			if (startX + width >= mapW)
			{
				width = mapW - startX - 1;
			}
			if (width < 0)
			{
				return;
			}
		}

		if (yWrap)
		{
			while (startY < 0)
			{
				startY += mapH;
			}
			while (startY >= mapH)
			{
				startY -= mapH;
			}
		}
		else if (!hasTileFlag(layer, 32))
		{
			if (startY < 0)
			{
				offsetY -= startY * tileH;
				height += startY;
				startY = 0;
				if (mapTiled && offsetY >= layerInfo[layer][8])
				{
					offsetY = 0;
				}
			}
			if (startY + height >= mapH)
			{
				height = mapH - startY - 1;
			}
			if (height < 0)
			{
				return;
			}
		}

		int currentOffsetY = offsetY;
		int currentOffsetX = offsetX;
		int tileY = startY;

		while (height-- >= 0)
		{
			int tileX = startX;
			int remaining = width;
			currentOffsetX = offsetX;
			while (remaining-- >= 0)
			{
				int index = tileY * mapW + tileX;
				if (index < mapSize)
				{
					int frameIdx = getTileValue(layer, 0, index, true);
					if (frameIdx != 65535)
					{
						int drawFlags;
						if (getTileData(layer, 1, index) == null)
						{
							drawFlags = 0;
						}
						else
						{
							drawFlags = getTileValueOf(layer, 1, index);
						}
						// The second tile set holds per-tile transform bits, and 0 is used when
						// that set is absent.
						if (tileScalePercent != 100)
						{
							GLLib.enableEffect(18, false);
							GLLib.effectOptions[18][1] = tileScalePercent;
							GLLib.setPositionScaled(true);
						}
						if (layerSprites[layer].getFrameCount() == 0)
						{
							layerSprites[layer].drawFrameWithPalette(g, frameIdx, currentOffsetX, currentOffsetY, drawFlags, tileConfig[2], tileConfig[5]);
						}
						else
						{
							int drawY;
							int drawX;
							// With frames defined, each flip or rotate bit shifts the draw point
							// by one tile width or height; a rotated tile uses the swapped
							// dimensions.
							if ((drawFlags & 4) != 0)
							{
								if ((drawFlags & 1) != 0 && (drawFlags & 2) != 0)
								{
									drawY = currentOffsetY + tileW;
									drawX = currentOffsetX;
								}
								else if ((drawFlags & 1) != 0)
								{
									drawX = currentOffsetX + tileH;
									drawY = currentOffsetY + tileW;
								}
								else if ((drawFlags & 2) == 0)
								{
									drawX = currentOffsetX + tileH;
									drawY = currentOffsetY;
								}
								else
								{
									drawY = currentOffsetY;
									drawX = currentOffsetX;
								}
							}
							else
							{
								drawX = (drawFlags & 1) != 0 ? currentOffsetX + tileW : currentOffsetX;
								drawY = (drawFlags & 2) != 0 ? currentOffsetY + tileH : currentOffsetY;
							}
							layerSprites[layer].drawLayer(g, frameIdx, drawX, drawY, drawFlags);
						}
						if (tileScalePercent != 100)
						{
							GLLib.setPositionScaled(false);
							GLLib.disableEffect(18, false);
						}
					}
				}
				currentOffsetX += tileW;
				tileX++;
				// Without wrapping, the row stops at the map edge; on a cached layer, the pixel
				// position wraps to 0 at the bitmap edge.
				if (tileX >= mapW)
				{
					if (!xWrap)
					{
						break;
					}
					tileX = 0;
				}
				if (mapTiled && currentOffsetX >= layerInfo[layer][7])
				{
					currentOffsetX = 0;
				}
			}
			currentOffsetY += tileH;
			tileY++;
			if (tileY >= mapH)
			{
				if (!yWrap)
				{
					break;
				}
				tileY = 0;
			}
			if (mapTiled && currentOffsetY >= layerInfo[layer][8])
			{
				currentOffsetY = 0;
			}
		}

		if (hasTileFlag(layer, 128))
		{
			// Record the drawn area, split where it wraps around the bitmap
			int wrappedW;
			// A final position at or before the start means the drawing wrapped past the bitmap
			// edge. Up to four rectangles are then recorded: the main part, the wrapped left
			// strip, the wrapped top strip and the corner.
			if (currentOffsetX > offsetX)
			{
				wrappedW = 0;
			}
			else
			{
				wrappedW = currentOffsetX;
				currentOffsetX = layerInfo[layer][7];
			}
			int wrappedH;
			if (currentOffsetY > offsetY)
			{
				wrappedH = 0;
			}
			else
			{
				wrappedH = currentOffsetY;
				currentOffsetY = layerInfo[layer][8];
			}

			for (int side = 0; side < 4; side++)
			{
				if ((side != 1 && side != 3 || wrappedW != 0) && (side != 2 && side != 3 || wrappedH != 0))
				{
					addDirtyRect(layer, side != 0 && side != 2 ? 0 : offsetX, side != 0 && side != 1 ? 0 : offsetY, side != 0 && side != 2 ? wrappedW : currentOffsetX - offsetX, side != 0 && side != 1 ? wrappedH : currentOffsetY - offsetY);
				}
			}
		}
	}

	/**
	 * Busy means the channel has a player or a reservation, and either lacks a player, has one in
	 * state 400, is reserved, or has a loop count other than 1. A stopping channel counts only
	 * when includeStopped is set. updateSounds releases players that fail this test.
	 */
	private static boolean isChannelBusy(int ch, boolean includeStopped)
	{
		return soundReady && ch < channelMax && (players[ch] != null || channelOwner[ch] != -1) && (players[ch] == null || players[ch].getState() == 400 || channelOwner[ch] != -1 || channelLoopCount[ch] != 1) && (!stopped[ch] || includeStopped);
	}

	/**
	 * Starts without forcing a replacement and without a fade.
	 */
	static int playChannel(int sound, int loopCount, int volume, int priority)
	{
		return startChannel(sound, loopCount, volume, priority, false, 0);
	}

	/**
	 * Takes a world rectangle. A plain layer has the area filled with its colour. A tile layer has
	 * the tiles under the rectangle redrawn into the bitmap, clipped to the cached tile range.
	 * Rectangles outside the cached area are ignored.
	 */
	public static void markDirtyRegion(int layer, int srcX, int srcY, int w, int h)
	{
		if (!hasTileFlag(layer, 4))
		{
			return;
		}
		if (hasTileFlag(layer, 256))
		{
			clipDirtyRect(layer, srcX, srcY, w, h);
			return;
		}
		int[] layerData = layerInfo[layer];
		int firstColumn = layerData[9];
		int baseX = tileConfig[2] * firstColumn;
		int baseY = layerData[10] * tileConfig[5];
		int limitX = layerData[7] + baseX;
		int limitY = layerData[8] + baseY;
		if (srcY + h <= baseY || limitY <= srcY || srcX + w <= baseX || limitX <= srcX)
		{
			return;
		}
		// Moves negative coordinates down one tile so the divisions below floor.
		if (srcX < 0)
		{
			srcX -= tileConfig[2];
		}
		if (srcY < 0)
		{
			srcY -= tileConfig[5];
		}
		int tileX = srcX / tileConfig[2];
		int tileY = srcY / tileConfig[5];
		int tileEndX = (srcX + w - 1) / tileConfig[2];
		int tileEndY = (srcY + h - 1) / tileConfig[5];
		if (tileX < layerData[9])
		{
			tileX = layerData[9];
		}
		if (tileY < layerData[10])
		{
			tileY = layerData[10];
		}
		if (tileEndX > layerData[11])
		{
			tileEndX = layerData[11];
		}
		if (tileEndY > layerData[12])
		{
			tileEndY = layerData[12];
		}
		w = tileEndX - tileX;
		h = tileEndY - tileY;
		drawTileRange(tileGraphics[layer][0], layer, tileX, tileY, w, h, 0, 0);
	}

	/**
	 * Replaces the layer's fields with zeros, clearing its flags and ranges. The existing bitmap
	 * is kept unless allocateBitmap is set, so setupTileLayer can reuse it when the size still
	 * matches.
	 */
	public static void resetTileLayer(int layer, boolean allocateBitmap)
	{
		if (!tileMapReady)
		{
			return;
		}
		layerInfo[layer] = new int[layerFieldCount];
		if (allocateBitmap)
		{
			tileImages[layer] = new Image[1];
			tileGraphics[layer] = new Graphics[1];
		}
		if (tileData != null)
		{
			tileData[layer] = new byte[2][];
			layerSprites[layer] = null;
		}
		clearRowCache(layer);
	}

	// Union of this frame's dirty rectangles in layer coordinates
	public static void getDirtyBounds(int layer, int[] bounds)
	{
		// Each rectangle is moved back from bitmap to world coordinates by undoing the origin; one
		// lying before the origin has wrapped and gets the bitmap size added. bounds holds left,
		// top, right and bottom, starting from the first rectangle.
		int count = dirtyCount;
		if (count <= 0)
		{
			return;
		}
		int imageWidth = layerInfo[layer][7];
		int imageHeight = layerInfo[layer][8];
		int[] layerData = layerInfo[layer];
		int offsetX = layerData[13];
		int offsetY = layerData[14];
		int cellW;
		int cellH;
		if (hasTileFlag(layer, 256))
		{
			cellW = layerData[2];
			cellH = layerData[3];
		}
		else
		{
			cellW = tileConfig[2];
			cellH = tileConfig[5];
		}
		int modX = offsetX % cellW;
		int modY = offsetY % cellH;
		int alignedX = offsetX - (modX < 0 ? cellW + modX : modX);
		int alignedY = offsetY - (modY < 0 ? cellH + modY : modY);
		int originX;
		if (hasTileFlag(layer, 273) && alignedX < 0)
		{
			originX = layerData[7] + alignedX % layerData[7];
		}
		else
		{
			originX = alignedX % layerData[7];
		}
		int originY;
		if (hasTileFlag(layer, 290) && alignedY < 0)
		{
			originY = layerData[8] + alignedY % layerData[8];
		}
		else
		{
			originY = alignedY % layerData[8];
		}
		int[][] dirtyLayer = dirtyRects[layer];
		int[] first = dirtyLayer[0];
		bounds[0] = first[0] + alignedX - originX;
		if (first[0] < originX)
		{
			bounds[0] += imageWidth;
		}
		bounds[1] = first[1] + alignedY - originY;
		if (first[1] < originY)
		{
			bounds[1] += imageHeight;
		}
		bounds[2] = bounds[0] + first[2];
		bounds[3] = first[3] + bounds[1];
		for (int i = 1; i < count; i++)
		{
			int[] rect = dirtyLayer[i];
			int rectX = rect[0] + alignedX - originX;
			if (rect[0] < originX)
			{
				rectX += imageWidth;
			}
			int rectY = rect[1] + alignedY - originY;
			if (rect[1] < originY)
			{
				rectY += imageHeight;
			}
			GLLib.setRect(bounds, rectX, rectY, rect[2] + rectX, rect[3] + rectY);
		}
	}

	/**
	 * Has an empty body; setTileOffset calls it after each change.
	 */
	public static void touchLayer(int layer, boolean enabled)
	{
	}

	/**
	 * Starts a volume fade from the current level; pendingChange holds the channel's queue until
	 * it ends.
	 */
	private static void recordFade(int state, int ch, int target, int time)
	{
		int idx = ch * 4;
		volumeFadeState[idx + 0] = state;
		volumeFadeState[idx + 1] = target;
		volumeFadeState[idx + 2] = time;
		volumeFadeState[idx + 3] = getVolumePercent(ch);
		fadeStartTime[ch] = GLLib.getCurrentTime();
		pendingChange[ch] = true;
	}

	/**
	 * Fills a world rectangle with the layer colour, folded into the bitmap and split at the right
	 * and bottom edges, with each piece recorded as dirty. On a 272-wide bitmap, x 260 and width
	 * 32 gives 20 pixels at x 0 and 12 at x 260.
	 */
	private static void fillTileRect(int layer, int srcX, int srcY, int width, int height)
	{
		Graphics g = tileGraphics[layer][0];
		g.setColor(layerInfo[layer][4]);
		int imageW = layerInfo[layer][7];
		int imageH = layerInfo[layer][8];
		int relativeX = srcX % imageW;
		if (relativeX < 0)
		{
			relativeX += imageW;
		}
		int relativeY = srcY % imageH;
		if (relativeY < 0)
		{
			relativeY += imageH;
		}
		if (relativeX + width > imageW)
		{
			int stripHeight = height;
			if (relativeY + height > imageH)
			{
				GLLib.fillRect(g, 0, 0, relativeX + width - imageW, relativeY + height - imageH, true);
				addDirtyRect(layer, 0, 0, relativeX + width - imageW, relativeY + height - imageH);
				stripHeight = imageH - relativeY;
			}
			GLLib.fillRect(g, 0, relativeY, relativeX + width - imageW, stripHeight, true);
			addDirtyRect(layer, 0, relativeY, relativeX + width - imageW, stripHeight);
			width = imageW - relativeX;
		}
		if (relativeY + height > imageH)
		{
			GLLib.fillRect(g, relativeX, 0, width, relativeY + height - imageH, true);
			addDirtyRect(layer, relativeX, 0, width, relativeY + height - imageH);
			height = imageH - relativeY;
		}
		GLLib.fillRect(g, relativeX, relativeY, width, height, true);
		addDirtyRect(layer, relativeX, relativeY, width, height);
	}

	/**
	 * Mode 1 leaves the target and step unchanged so the held tempo can be applied again.
	 */
	private static void recordTempoFade(int state, int ch, int target, int time)
	{
		int idx = ch * 4;
		tempoFadeState[idx + 0] = state;
		if (state != 1)
		{
			tempoFadeState[idx + 1] = target;
			tempoFadeState[idx + 2] = time;
		}
	}

	/**
	 * Trims the rectangle to the area the bitmap holds, then fills it with the layer colour
	 * through fillTileRect.
	 */
	private static void clipDirtyRect(int layer, int srcX, int srcY, int width, int height)
	{
		int[] layerData = layerInfo[layer];
		int baseX = layerData[5];
		int baseY = layerData[6];
		int limitX = baseX + layerData[7];
		int limitY = baseY + layerData[8];
		if (srcX + width <= baseX || srcY + height <= baseY || srcX >= limitX || srcY >= limitY)
		{
			return;
		}
		if (srcX < baseX)
		{
			width -= baseX - srcX;
			srcX = baseX;
		}
		if (srcY < baseY)
		{
			height -= baseY - srcY;
			srcY = baseY;
		}
		if (srcX + width > limitX)
		{
			width = limitX - srcX;
		}
		if (srcY + height > limitY)
		{
			height = limitY - srcY;
		}
		fillTileRect(layer, srcX, srcY, width, height);
	}

	public static final void setTileData(int layer, byte[] background)
	{
		storeTileData(layer, 0, 1, background);
	}

	/**
	 * The fade starts from the current rate, or 100000 when none can be read.
	 */
	private static void recordRate(int state, int ch, int target, int time)
	{
		int idx = ch * 4;
		rateFadeState[idx + 0] = state;
		rateFadeState[idx + 1] = target;
		rateFadeState[idx + 2] = time;
		rateFadeState[idx + 3] = getChannelRate(ch) != -1 ? getChannelRate(ch) : 100000;
		rateStartTime[ch] = GLLib.getCurrentTime();
		rateFading[ch] = true;
	}

	/**
	 * Decodes to 8-bit samples.
	 */
	static byte[] convertToWav(byte[] bytes)
	{
		return toWav(bytes, 1);
	}

	/**
	 * Allocates per-layer state for maxLayers layers. Tile data and layer sprites exist only when
	 * both tile sizes are positive.
	 */
	public static void initTileMap(int viewWidth, int viewHeight, int tileWidth, int tileHeight)
	{
		tileConfig = new int[8];
		layerInfo = new int[maxLayers][layerFieldCount];
		tileImages = new Image[maxLayers][1];
		tileGraphics = new Graphics[maxLayers][1];
		if (tileWidth > 0 && tileHeight > 0)
		{
			tileData = new byte[maxLayers][2][];
			layerSprites = new Sprite[maxLayers];
			tileConfig[2] = tileWidth;
			tileConfig[4] = 0;
			tileConfig[5] = tileHeight;
			tileConfig[7] = 0;
		}
		dirtyRects = new int[maxLayers][maxDirtyRects][4];
		tileConfig[0] = viewWidth;
		tileConfig[1] = viewHeight;
		tileMapReady = true;
	}

	/**
	 * Compares the 16-bit field at offset 20, the same field toWav sets to 1.
	 */
	static boolean isNotPcm(byte[] data)
	{
		return GLLib.readShort(data, 20) != 1;
	}

	/**
	 * Returns the whole set; x and y do not select anything.
	 */
	private static byte[] getTileBytes(int layer, int set, int x, int y)
	{
		return tileData[layer][set];
	}

	private static final int getWideTileValueAt(int layer, int set, int column, int row)
	{
		return getTileValueAt(layer, set, column, row, true);
	}

	// Builds a mono 8 kHz PCM WAV file (8-bit for format 1, 16-bit otherwise) from ADPCM data
	static byte[] toWav(byte[] data, int format)
	{
		// Reads the fmt chunk's length to find the chunk after it. That chunk is skipped too, so
		// dataStart is the payload of the third chunk, with exactly one chunk assumed between fmt
		// and data.
		int fmtStart = GLLib.readInt(data, 16) + 8 + 16;
		int dataStart = GLLib.readInt(data, fmtStart) + 12 + fmtStart;
		// One ADPCM block per 256 payload bytes, with any remainder dropped. Each block decodes to
		// 505 samples, so 2048 bytes give 8 blocks and 4040 bytes of 8-bit output.
		int blockCount = GLLib.readInt(data, dataStart - 4) >> 8;
		int wavLength;
		if (format == 1)
		{
			wavLength = blockCount * 505;
		}
		else
		{
			wavLength = blockCount * 1010;
		}
		byte[] wav = new byte[wavLength + 44];
		// Writes the 44-byte header: tags, the file length minus 8, format 1, one channel at 8000
		// Hz, the byte rate and alignment for the sample width, and the data length.
		GLLib.writeInt(wav, 0, 1179011410);
		GLLib.writeInt(wav, 4, wavLength + 44 - 8);
		GLLib.writeInt(wav, 8, 1163280727);
		GLLib.writeInt(wav, 12, 544501094);
		GLLib.writeInt(wav, 16, 16);
		GLLib.writeShort(wav, 20, (short) 1);
		GLLib.writeShort(wav, 22, (short) 1);
		GLLib.writeInt(wav, 24, 8000);
		if (format == 1)
		{
			GLLib.writeInt(wav, 28, 8000);
			GLLib.writeShort(wav, 32, (short) 1);
			GLLib.writeShort(wav, 34, (short) 8);
		}
		else if (format == 2)
		{
			GLLib.writeInt(wav, 28, 16000);
			GLLib.writeShort(wav, 32, (short) 2);
			GLLib.writeShort(wav, 34, (short) 16);
		}
		GLLib.writeInt(wav, 36, 1635017060);
		GLLib.writeInt(wav, 40, wavLength);
		int outPos = 44;
		for (int i = 0; i < blockCount; i++)
		{
			decodeAdpcmBlock(data, wav, dataStart, outPos, format);
			dataStart += 256;
			if (format == 1)
			{
				outPos += 505;
			}
			if (format == 2)
			{
				outPos += 1010;
			}
		}
		return wav;
	}

	/**
	 * Uses the sound's preloaded player when there is one, otherwise builds a player from the raw
	 * bytes. With neither, the channel stays released.
	 */
	private static void loadChannelSound(int channel, int sound, int priority)
	{
		releaseChannel(channel);
		players[channel] = getSoundPlayer(sound);
		if (players[channel] == null)
		{
			if (soundData[sound] == null)
			{
				return;
			}
			a.a.c.Manager.setStreaming(soundStreaming[sound]);
			players[channel] = a.a.c.Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), GLLib.getPackMimeType(soundType[sound]));
		}
		if (players[channel] != null)
		{
			channelState[channel] = 1;
			channelSound[channel] = sound;
		}
	}

	/**
	 * Records a mode 2 fade and stores the target for later fade-backs.
	 */
	private static void fadeChannelVolume(int channel, int volume, int time)
	{
		if (!soundReady)
		{
			return;
		}
		recordFade(2, channel, volume, time);
		channelTargetVolume[channel] = volume;
	}

	/**
	 * Decodes each row twice: into the first buffer set, then the second.
	 */
	private static void decodeAllRows(int layer, int startColumn, int firstRow)
	{
		int currentRow = 0;
		int rowCount = layerInfo[layer][26];
		for (int i = 0; i < rowCount; i++)
		{
			decodeRow(layer, firstRow + i, i, startColumn, 0);
		}
		while (currentRow < rowCount)
		{
			decodeRow(layer, firstRow + currentRow, currentRow, startColumn, 1);
			currentRow++;
		}
	}

	/**
	 * Steps every row one column forward: both pointers advance, and the byte under the end
	 * pointer, either a literal or a run's value byte, is written at the shared ring position. The
	 * buffer index wraps at the row count.
	 */
	private static void decodeRowsA(int layer, int firstRow, int which)
	{
		byte[] out;
		int[][] startPtr;
		int[][] endPtr;
		int bufferIndex;
		int outPos;
		byte[] compressed = compressedRows[layer][which];
		int[] offsets = rowOffsets[layer][which];
		int rowCount = layerInfo[layer][26];
		bufferIndex = layerInfo[layer][28];
		outPos = layerInfo[layer][27];
		if (which == 0)
		{
			startPtr = rowStartA;
			endPtr = rowEndA;
		}
		else
		{
			if (rowBuffers2[layer] == null)
			{
				return;
			}
			startPtr = rowStartB;
			endPtr = rowEndB;
		}
		for (int i = firstRow; i < firstRow + rowCount; i++)
		{
			if (which == 0)
			{
				out = rowBuffers[layer][bufferIndex];
			}
			else
			{
				out = rowBuffers2[layer][bufferIndex];
			}
			advanceRowPointer(layer, bufferIndex, i, compressed, startPtr, offsets);
			advanceRowPointer(layer, bufferIndex, i, compressed, endPtr, offsets);
			if (endPtr[layer][(bufferIndex << 1) + 1] == 0)
			{
				out[outPos] = compressed[endPtr[layer][bufferIndex << 1]];
			}
			else
			{
				out[outPos] = compressed[endPtr[layer][bufferIndex << 1] + 1];
			}
			bufferIndex++;
			if (bufferIndex == rowCount)
			{
				bufferIndex = 0;
			}
		}
	}

	/**
	 * The reverse of decodeRowsA: both pointers step back, and the byte under the start pointer is
	 * written.
	 */
	private static void decodeRowsB(int layer, int firstRow, int which)
	{
		byte[] out;
		int[][] startPtr;
		int[][] endPtr;
		int bufferIndex;
		int outPos;
		byte[] compressed = compressedRows[layer][which];
		int[] offsets = rowOffsets[layer][which];
		int rowCount = layerInfo[layer][26];
		bufferIndex = layerInfo[layer][28];
		outPos = layerInfo[layer][27];
		if (which == 0)
		{
			startPtr = rowStartA;
			endPtr = rowEndA;
		}
		else
		{
			if (rowBuffers2[layer] == null)
			{
				return;
			}
			startPtr = rowStartB;
			endPtr = rowEndB;
		}
		for (int i = firstRow; i < firstRow + rowCount; i++)
		{
			if (which == 0)
			{
				out = rowBuffers[layer][bufferIndex];
			}
			else
			{
				out = rowBuffers2[layer][bufferIndex];
			}
			retreatRowPointer(layer, bufferIndex, i, compressed, startPtr, offsets);
			retreatRowPointer(layer, bufferIndex, i, compressed, endPtr, offsets);
			if (startPtr[layer][(bufferIndex << 1) + 1] == 0)
			{
				out[outPos] = compressed[startPtr[layer][bufferIndex << 1]];
			}
			else
			{
				out[outPos] = compressed[startPtr[layer][bufferIndex << 1] + 1];
			}
			bufferIndex++;
			if (bufferIndex == rowCount)
			{
				bufferIndex = 0;
			}
		}
	}

	/**
	 * The Y offset goes through adjustTileY before storage. Clamped axes keep the view inside the
	 * map: with a 240 view on a 640 map, an X of 500 becomes 399.
	 */
	public static final void setTileOffset(int layer, int x, int y)
	{
		layerInfo[layer][13] = x;
		layerInfo[layer][14] = adjustTileY(layer, y);
		if (hasTileFlag(layer, 16))
		{
			if (layerInfo[layer][13] < 0)
			{
				layerInfo[layer][13] = 0;
			}
			else if (layerInfo[layer][13] + tileConfig[0] >= layerInfo[layer][5])
			{
				layerInfo[layer][13] = layerInfo[layer][5] - tileConfig[0] - 1;
			}
		}
		if (hasTileFlag(layer, 32))
		{
			if (layerInfo[layer][14] < 0)
			{
				layerInfo[layer][14] = 0;
			}
			else if (layerInfo[layer][14] + tileConfig[1] >= layerInfo[layer][6])
			{
				layerInfo[layer][14] = layerInfo[layer][6] - tileConfig[1] - 1;
			}
		}
		touchLayer(layer, false);
	}

	/**
	 * Splits the index into a column and a row using the layer's column count.
	 */
	private static final byte[] getTileData(int layer, int set, int index)
	{
		int arrayWidth = layerInfo[layer][2];
		return getTileBytes(layer, set, index % arrayWidth, index / arrayWidth);
	}

	private static final int getTileValueOf(int layer, int set, int index)
	{
		return getTileValue(layer, set, index, false);
	}

	public void initDefaults()
	{
		this.x = 0;
		this.y = 0;
		this.animIndex = ANIM_STOP;
		this.frameIndex = 0;
		this.sprite = null;
		this.drawFlags = 0;
		this.frameTick = 0;
		this.loopsLeft = 1;
		this.paletteOverride = -1;
		this.animFinished = true;
		this.scalePercent = -1;
	}

	/**
	 * Uses the default frame duration.
	 */
	public void playAnimFrom(int anim, int loops)
	{
		playAnim(anim, loops, -1);
	}

	/**
	 * A non-null sprite goes through playAnim with ANIM_STOP, which leaves the player stopped with
	 * an endless loop count.
	 */
	public void setSprite(Sprite sprite)
	{
		this.sprite = sprite;
		if (sprite != null)
		{
			playAnimFrom(ANIM_STOP, ANIM_STOP);
		}
		else
		{
			this.animIndex = ANIM_STOP;
		}
	}

	/**
	 * Counts frames, or, with framesOnly false, sums the frames' time units; a negative animation
	 * gives ANIM_STOP.
	 */
	public int getFrameCount(int anim, boolean framesOnly)
	{
		int result = 0;
		GLLib.assertCondition(this.sprite != null, "GLLibPlayer.GetNbFrame().sprite is not set");
		if (anim >= 0)
		{
			if (framesOnly)
			{
				result = this.sprite.getAnimFrameCount(anim);
			}
			else
			{
				for (int i = 0; i < this.sprite.getAnimFrameCount(anim); ++i)
				{
					result += this.sprite.getAnimFrameTime(anim, i);
				}
			}
		}
		else
		{
			result = ANIM_STOP;
		}
		return result;
	}

	/**
	 * Playing ANIM_STOP first makes the next call see a different animation, so it restarts even
	 * if the same one is running.
	 */
	public final void setAnimAndRestart(int anim, int loops, boolean forceRestart)
	{
		if (forceRestart)
		{
			playAnimFrom(ANIM_STOP, 1);
		}
		playAnimFrom(anim, loops);
	}

	public final int getFrameId()
	{
		if (this.sprite != null && this.animIndex != ANIM_STOP)
		{
			return this.sprite.getAnimFrame(this.animIndex, this.frameIndex);
		}
		return -1;
	}

	public int getFrameCountNow()
	{
		return getAnimFrameCount(true);
	}

	/**
	 * Frame time units times ms per unit: 3 units at 66 ms gives 198.
	 */
	public final int getFrameDuration()
	{
		if (this.animIndex >= 0)
		{
			return this.sprite.getAnimFrameTime(this.animIndex, this.frameIndex) * this.frameDuration;
		}
		return 0;
	}

	/**
	 * A negative loop count reports false even after the last frame.
	 */
	public boolean isFinished()
	{
		if (this.animIndex < 0)
		{
			return true;
		}
		if (this.loopsLeft < 0)
		{
			return false;
		}
		return this.animFinished;
	}

	/**
	 * Scaling is enabled only if scalePercent asks for it and option 18 is not already on. The
	 * same effect bits are cleared afterwards only when this call set them.
	 */
	public void draw()
	{
		if (this.animIndex >= 0)
		{
			boolean changed = false;

			if (this.scalePercent != -1 && this.scalePercent != 100 && !GLLib.isOptionEnabled(18))
			{
				GLLib.enableEffect(18, false);
				GLLib.setScale(this.scalePercent);
				changed = true;
			}

			// The palette override is applied only for this draw, and the previous palette is put
			// back afterwards.
			if (this.paletteOverride != -1)
			{
				int previous = this.sprite.getCurrentPalette(0);
				this.sprite.setCurrentPalette(0, this.paletteOverride);
				this.sprite.drawTransformed(GLLib.graphics, this.animIndex, this.frameIndex, this.x, this.y, this.drawFlags);
				this.sprite.setCurrentPalette(0, previous);
			}
			else
			{
				this.sprite.drawTransformed(GLLib.graphics, this.animIndex, this.frameIndex, this.x, this.y, this.drawFlags);
			}

			if (changed)
			{
				GLLib.effectFlags &= ~0xcd7e0;
			}
		}
	}

	/**
	 * Wraps the index by the frame count and starts the frame from zero time.
	 */
	public int seekFrame(int index)
	{
		if (this.animIndex < 0)
		{
			return -1;
		}
		this.frameIndex = index % getFrameCountNow();
		this.frameTick = 0;
		return this.frameIndex;
	}

	/**
	 * Consumes whole frames from frameTick, looping or finishing at the last frame; dt is added
	 * only after that. A frame of 66 ms with 70 accumulated moves on one frame, leaving 4 plus the
	 * new dt.
	 */
	public void advance(int dt)
	{
		if (this.animFinished || this.animIndex < 0)
		{
			return;
		}
		int dur = getFrameDuration();
		if (dur == 0)
		{
			return;
		}
		do
		{
			if (this.frameTick < dur)
			{
				break;
			}
			this.frameTick -= dur;
			if (this.frameIndex < this.sprite.getAnimFrameCount(this.animIndex) - 1)
			{
				this.frameIndex++;
			}
			else
			{
				if (this.loopsLeft == 0)
				{
					this.animFinished = true;
					break;
				}
				if (this.loopsLeft > 0)
				{
					this.loopsLeft--;
				}
				this.frameIndex = 0;
			}
			dur = getFrameDuration();
		}
		while (dur != 0);
		this.frameTick += dt;
	}

	public int getAnimFrameCount(boolean framesOnly)
	{
		return getFrameCount(this.animIndex, framesOnly);
	}

	/**
	 * Restarts only when the animation finished or changed. A time of -1 uses the default;
	 * otherwise the time is split across the animation's time units, so 660 ms over 10 units gives
	 * 66. Loops of -1 give a loop count of -2, which repeats forever.
	 */
	public void playAnim(int anim, int loops, int time)
	{
		if (this.sprite == null)
		{
			GLLib.assertCondition(false, "GLLibPlayer.SetAnim().sprite is not set");
		}
		if (anim >= this.sprite.getAnimCount())
		{
			GLLib.assertCondition(false, "GLLibPlayer.SetAnim().anim out of range");
		}
		if (loops == 0)
		{
			GLLib.assertCondition(false, "GLLibPlayer.SetAnim().nbLoop is invalid");
		}
		if (this.animFinished || anim != this.animIndex)
		{
			this.animIndex = anim;
			this.frameDuration = time == -1 ? defaultFrameDuration : time / getAnimFrameCount(false);
			seekFrame(0);
			this.loopsLeft = loops - 1;
			this.animFinished = false;
		}
	}

	/**
	 * Runs updateSounds about every 40 ms for as long as updateThread is non-null.
	 */
	@Override
	public void run()
	{
		while (updateThread != null)
		{
			updateSounds();
			try
			{
				Thread.sleep(40);
			}
			catch (Exception e)
			{
			}
		}
	}
}
