package com.solsatra.android.GAND.GloftFAIP;

import app.canvas.Graphics;

public class Sprite
{
    /**
     * This clip is shared by every caller, and drawLineARGB reads it on each call.
     */
    public  static int clipX, clipY, clipWidth, clipHeight;

    private static int[] tempIntBuffer;
    private static final boolean debugFlag;
    private static int[] cacheEffectTypes;

    private short[] frameIndices;
    private byte[]  byteData;
    private short[] frameBoxesShort;
    private byte[]  frameFlags;
    private short[] frameIndexShort, frameBoundaries;

    private int[] paletteCounts;
    int[]         paletteSizes;
    private int[] currentPalettes;

    // palette alpha info
    private boolean flipHorizontal;
    boolean         flipVertical;

    private byte[] frameMappingData;
    private byte[] chunkData;

    byte[][] frameByteRowsList;

    int flags;

    private byte[] cacheBytes;
    private int    paletteCount;

 	//frame mapping
    private SpriteFrame altCacheImages2[][];
    private int         bitmapTableIndices[][];

    private byte[][] moduleBytes;
    private byte[]   extraBytes;
    private short[]  frameDataR;
    private short[]  frameDataX;
    private byte[]   frameModuleCounts;

    // number of image sets
    byte defaultLevel = 1;


    // Draws a primitive module (rect, arc, triangle, line or gradient); bits 1, 2 and 4 of moduleOp flip X, flip Y and rotate.
    private void drawEffect( Graphics g, int module, int w, int h, int x, int y, int moduleOp)
    {
	    int c = getFrameData( module);

		g.setColor( GLLib.toDeviceColor( c));

		switch( getModuleFlags( module))
		{
			case 1:	// rectangle
				GLLib.drawRect( g, x, y, w-1, h-1, true );
				break;

			case 2:	// filled rectangle
				// Only partly transparent colours use the alpha fill. A colour whose top byte is 0
				// is filled opaque, just like 0xFF.
				if( (c & 0xFF000000) != 0xFF000000 && (c & 0xFF000000) != 0 )
				{
					GLLib.setAlphaColor(c);
					GLLib.fillAlphaRect( g, x, y, w, h);
					break;
				}
				GLLib.fillRect( g, x, y, w, h, true );
				break;

			case 3:	// arc
			case 4:	// filled arc
			{
				int idx = findPaletteIndex( module);

				// Modules with no extra data entry draw nothing.
				if( idx == -1)
					break;

				int start = frameDataX[idx+0];
				int extent = frameDataX[idx+1];

	    		if( (moduleOp & 1) != 0 )
	    			start = 90 - start;

			    if( (moduleOp & 2) != 0 ) { start = -start; extent = -extent; }

			    if( (moduleOp & 4) != 0 ) start = start-90;

				if( getModuleFlags( module) == 3)
					GLLib.drawArc(g, x, y, w, h, start, extent, true );
				else
					GLLib.fillArc(g, x, y, w, h, start, extent, true );

				break;
			}

			case 6:	// triangle
			case 7:	// filled triangle
			{
				int idx = findPaletteIndex( module);
				if( idx == -1)
					break;

				// The second and third vertices are offsets from the first vertex at (x, y).
				int x2 = frameDataX[idx+0];
				int y2 = frameDataX[idx+1];
				int x3 = frameDataX[idx+2];
				int y3 = frameDataX[idx+3];

		    	if( GLLib.hasFeature( 18 ) )
	    		{
					int s =  GLLib.getScalePercentX();
					int t =  GLLib.getScalePercentY();

	                // Offsets are scaled by percent, so an offset of 40 at 150 becomes 60.
	                x2 =  (x2*s)/100;
	                y2 =  (y2*t)/100;

	                x3 =  (x3*s)/100;
	                y3 =  (y3*t)/100;
	    		}

				int xOff=x, yOff=y;
				// Negating the offsets mirrors the shape. The origin then shifts by the largest
				// offset so the shape starts at x again: offsets 10 and 30 move it to x+30.
				if( (moduleOp & 1) != 0 )
				{
					x2 = -x2;
					x3 = -x3;
					xOff += Math.abs(x2)>Math.abs(x3) ? Math.abs(x2) : Math.abs(x3);
				}

				if( (moduleOp & 2) != 0 )
				{
					y2 = -y2;
					y3 = -y3;
					yOff += Math.abs(y2)>Math.abs(y3) ? Math.abs(y2) : Math.abs(y3);
				}

				if( (moduleOp & 4) != 0 )
				{
					// Rotation maps each offset (dx, dy) to (-dy, dx) and rebuilds the origin from
					// the shifts the flips already made, so the flips must run first.
					int dim = Math.abs(y2)>Math.abs(y3) ? Math.abs(y2) : Math.abs(y3);
					int xTemp = xOff;
					int xTemp2 = x2;
					int xTemp3 = x3;

					xOff = x - (yOff-y) + dim;
					yOff = y + (xTemp-x);
					x2 = -y2; y2 = xTemp2;
					x3 = -y3; y3 = xTemp3;
				}

				if( getModuleFlags( module) == 6)
				{
    				GLLib.drawLine(g, xOff, yOff, xOff+x2, yOff+y2, true );
					GLLib.drawLine(g, xOff+x2, yOff+y2, xOff+x3, yOff+y3, true );
					GLLib.drawLine(g, xOff, yOff, xOff+x3, yOff+y3, true );
				}
				else	//filled
				{
					GLLib.fillTriangle(g, xOff, yOff, xOff+x2, yOff+y2, xOff+x3, yOff+y3, true );
				}
				break;
			}

			case 8:	// line
			{
				// The line runs along the diagonal of the w by h box.
				int x1=x, y1=y;
				int x2=x+w, y2=y+h;
				int temp;

				if( (moduleOp & 1) != 0 ) { temp = x2; x2 = x1; x1 = temp; }
				if( (moduleOp & 2) != 0 ) { temp = y2; y2 = y1; y1 = temp; }
				// Rotation swaps the X ends again, so flip X combined with rotation leaves X as it
				// was.
				if( (moduleOp & 4) != 0 ) { temp = x1; x1 = x2; x2 = temp; }
				GLLib.drawLine(g, x1, y1, x2, y2, true );
				break;
			}

			case 9: // gradient
			{
				int idx = findPaletteIndex( module);

	    		if( idx == -1)
	    			break;

	    	    // The second colour is built from two 16-bit halves, low half first: 0x00FF and
	    	    // 0xFF00 give 0xFF0000FF.
	    	    int rd = (frameDataX[idx+0] & 0xFFFF) | ((frameDataX[idx+1] << 16) & 0xFFFF0000);
	    		short gradientType = frameDataX[idx+2];

	    		int color1 = c, color2 = rd;

	    		// Types 0 and 1 swap their colours on flip X; all other types swap on flip Y.
	    		if( (moduleOp & 1) != 0 && gradientType<2 ) { color1 = rd; color2 = c; }
	    		if( (moduleOp & 2) != 0 && gradientType>1 ) { color1 = rd; color2 = c; }

	    		int colorChanges = 4;
	    		if( gradientType==0 )
	    			colorChanges = 4;
	    		else if( gradientType==1 )
	    			colorChanges = 8;
	    		else if( gradientType==2 )
	    			colorChanges = 16;
	    		else
	    			colorChanges = 32;

	    		if( (moduleOp & 4) != 0 )
	    		{
	    			// Rotation remaps 4 to 16, 8 to 32, 16 to 8 and 32 to 4.
	    			if( colorChanges==4 ) colorChanges = 16;
	    			else if( colorChanges==8 ) colorChanges = 32;
	    			else if( colorChanges==16 ) colorChanges = 8;
	    			else if( colorChanges==32 ) colorChanges = 4;
	    		}

	    		// The plain gradient is used only when both colours are fully opaque.
	    		if( ((color1>>24)&0xFF)==255 && ((color2>>24)&0xFF)==255 )
	    		{
	    			GLLib.fillGradientRect( g, x, y, w, h, color1, color2, colorChanges);
	    		}
	    		else
	    		{
	    			GLLib.fillGradientRectAlpha( g, x, y, w, h, color1, color2, colorChanges);
	    		}
	    		break;
			}

			default:
				break;
		}
    }

    private void reportUnknownEffect( int buffer[], int offset, int stride, int bufferW, int bufferH)
    {
    	GLLib.log( "Unknown Cache Effect is set: " + cacheEffectTypes[ 0]);
    }

	//---------------------------------------------------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------------------------------------

	//DRAW RECT ARGB
	public static void drawRectOutlineARGB(int destBuffer[], int buffer_w, int buffer_h, int blendMode, int x, int y, int w, int h, int color)
	{
		// Line endpoints are inclusive, so the outline covers x to x+w and y to y+h, which is w+1
		// by h+1 pixels.
		drawLineARGB( destBuffer, buffer_w, buffer_h, blendMode, x, y, x + w, y	, 	color );
		drawLineARGB( destBuffer, buffer_w, buffer_h, blendMode, x, y, x, 	 y + h	, 	color );
		drawLineARGB( destBuffer, buffer_w, buffer_h, blendMode, x + w, y, 	x + w, y + h , 	color );
		drawLineARGB( destBuffer, buffer_w, buffer_h, blendMode, x, y + h, 	x + w, y + h , 	color );
	}

	// blendMode 0 treats the destination as opaque, any other value blends with the destination alpha
	public static void drawLineARGB(int destBuffer[], int destBuffer_w, int destBuffer_h, int blendMode, int x1, int y1, int x2, int y2, int color)
	{
		if( destBuffer == null )
			GLLib.assertTrue( false, "DrawLineARGB: Target is null!" );

		if( destBuffer.length < destBuffer_w * destBuffer_h )
			GLLib.assertTrue( false, "DrawLineARGB: Target array is smaller than the dimensions indicate!" );

		int aTemp = (color >> 24) & 0xFF;

		// Do not draw fully transparent color
		if (aTemp==0)
			return;

		//clipping, do not draw outside of the own source buffer
		final int clipX    = Sprite.clipX > 0 ? Sprite.clipX : 0;
		// The clip used here is the Sprite clip intersected with the buffer bounds, so pixels are
		// never written outside destBuffer_w by destBuffer_h.
		final int clipX2   = Sprite.clipX + Sprite.clipWidth < destBuffer_w ? Sprite.clipX + Sprite.clipWidth : destBuffer_w;
		final int clipY    = Sprite.clipY > 0 ? Sprite.clipY : 0;
		final int clipY2   = Sprite.clipY + Sprite.clipHeight < destBuffer_h ? Sprite.clipY + Sprite.clipHeight : destBuffer_h;
		final int clipMaxX = clipX2 - 1;
		final int clipMaxY = clipY2 - 1;

		// A line whose bounding box misses the clip is rejected before any stepping.
		if( ((x1>x2)?x1:x2) < clipX || ((x1<x2)?x1:x2) > clipMaxX ||
			((y1>y2)?y1:y2) < clipY || ((y1<y2)?y1:y2) > clipMaxY  )
			return;

		//---

		// walk along the longer ("major") axis and step the other ("minor") one
		int dif1 = x2-x1;
		int dif2 = y2-y1;
		// The major axis is the one with the larger extent, and ties go to X.
		final boolean swapCoords = (dif2<0?-dif2:dif2) > (dif1<0?-dif1:dif1);

		final int major1    = ( swapCoords ? y1       : x1       );
		final int major2    = ( swapCoords ? y2       : x2       );
		final int minor1    = ( swapCoords ? x1       : y1       );
		final int minor2    = ( swapCoords ? x2       : y2       );
		final int clpMajor  = ( swapCoords ? clipY    : clipX    );
		final int clpMajor2 = ( swapCoords ? clipMaxY : clipMaxX );
		final int clpMinor  = ( swapCoords ? clipX    : clipY    );
		final int clpMinor2 = ( swapCoords ? clipMaxX : clipMaxY );

		// always draw in increasing major direction
		int majorStart, majorEnd, minor, minorEnd;
	    if (major1 > major2)
	    {
	        majorStart = major2;
	        majorEnd   = major1;
	        minor      = minor2;
	        minorEnd   = minor1;
	    }
	    else
	    {
	        majorStart = major1;
	        majorEnd   = major2;
	        minor      = minor1;
	        minorEnd   = minor2;
	    }

	    int difMajor = majorEnd - majorStart;
	    int dif = minorEnd - minor;
	    int difMinor = (dif<0?-dif:dif);
	    // The error term starts at half the major length. Each major step subtracts difMinor, and
	    // when the term goes negative, minor moves one step and difMajor is added back.
	    int f = difMajor / 2;
	    int inc = minor < minorEnd ? 1 : -1;

	    // skip the part before the clip area along the major axis
	    int major;
	    if( majorStart < clpMajor )
	    {
	    	// Stepping one pixel at a time keeps the error term the same as in an unclipped draw,
	    	// so the visible part lands on the same pixels.
	    	for( ; majorStart < clpMajor; majorStart++ )
	    	{
	    		f -= difMinor;
	    		if( f < 0 ) { minor += inc; f += difMajor; }
	    	}
	    	major = clpMajor;
	    }
	    else
	    	major = majorStart;

	    // skip the part outside the clip area along the minor axis
	    while( minor < clpMinor || minor > clpMinor2 )
	    {
	    	major++;
	    	f -= difMinor;
	    	if( f < 0 ) { minor += inc; f += difMajor; }
	    }

	    // Both endpoints are drawn. Going from major 2 to end 10 draws 9 pixels, and a count of
	    // zero or less draws nothing.
	    int cnt = (majorEnd < clpMajor2 ? majorEnd : clpMajor2) - (major - 1);

	    int x, majorInc, minorInc;
	    if( swapCoords )
	    {
	    	// When Y is the major axis, a major step moves one row and a minor step moves one
	    	// column; otherwise it is the reverse.
	    	x = major * destBuffer_w + minor;
	    	majorInc = destBuffer_w;
	    	minorInc = inc;
	    }
	    else
	    {
	    	x = minor * destBuffer_w + major;
	    	minorInc = inc > 0 ? destBuffer_w : -destBuffer_w;
	    	majorInc = 1;
	    }

	    if ( aTemp==255 )
	    {
	    	while( --cnt >= 0 )
	    	{
	    		destBuffer[x] = color;
	    		x += majorInc;
	    		f -= difMinor;
	    		if( f < 0 )
	    		{
	    			minor += inc;
	    			x += minorInc;
	    			f += difMajor;
	    			// Minor only moves one way, so once it leaves the clip no later pixel can be
	    			// visible.
	    			if( minor < clpMinor || minor > clpMinor2 )
	    				return;
	    		}
	    	}
	    	return;
	    }

	    if( blendMode == 0 )
	    {
	    	while( --cnt >= 0 )
	    	{
	    		// Red and blue are blended together in one int under the 0xff00ff mask, and green
	    		// on its own. The result is always written opaque. Red 255 at alpha 128 over black
	    		// gives (255*128) >> 8 = 127.
	    		int aa = destBuffer[x] & 0xff00ff;
	    		int gg = destBuffer[x] & 0xff00;
	    		destBuffer[x] = 0xff000000
	    				| ((aa + ((((color & 0xff00ff) - aa) * aTemp) >> 8)) & 0xff00ff)
	    				| ((gg + ((((color & 0xff00) - gg) * aTemp) >> 8)) & 0xff00);
	    		x += majorInc;
	    		f -= difMinor;
	    		if( f < 0 )
	    		{
	    			minor += inc;
	    			x += minorInc;
	    			f += difMajor;
	    			if( minor < clpMinor || minor > clpMinor2 )
	    				return;
	    		}
	    	}
	    	return;
	    }

	    while( --cnt >= 0 )
	    {
	    	// A transparent destination takes the source as it is, and an opaque one is blended
	    	// exactly as in blend mode 0.
	    	int alpha = (destBuffer[x] >> 24) & 0xff;

	    	if (alpha == 0) {
	    		destBuffer[x] = color;
	    	} else if (alpha == 255) {
	    		int aa = destBuffer[x] & 0xff00ff;
	    		int gg = destBuffer[x] & 0xff00;
	    		destBuffer[x] = 0xff000000
	    				| ((aa + ((((color & 0xff00ff) - aa) * aTemp) >> 8)) & 0xff00ff)
	    				| ((gg + ((((color & 0xff00) - gg) * aTemp) >> 8)) & 0xff00);
	    	} else {
	    		// Combined alpha follows the "over" rule, with >>8 standing in for /255. For
	    		// example, destination 128 and source 128 give (65025 - 127*127) >> 8 = 191.
	    		int alphaDest = ((255*255) - ((255-alpha)*(255-aTemp))) >> 8;
	    		if (alphaDest == 0) {
	    			destBuffer[x] = 0;
	    		} else {
	    			// The destination colour is weighted by its alpha times the share the source
	    			// leaves uncovered. The sums are divided by alphaDest, and because the shifts
	    			// round, the results are clamped to 255.
	    			int alphaInv = alpha*(255-aTemp);
	    			int redDest   = (((((destBuffer[x] >> 16) & 0xff)*alphaInv) >> 8) + ((color>>16)&0xff)*aTemp) / alphaDest;
	    			int greenDest = (((((destBuffer[x] >> 8) & 0xff)*alphaInv) >> 8) + ((color>>8)&0xff)*aTemp) / alphaDest;
	    			int blueDest  = (((alphaInv*(destBuffer[x] & 0xff)) >> 8) + (color&0xff)*aTemp) / alphaDest;
	    			if (redDest>255) redDest = 255;
	    			if (greenDest>255) greenDest = 255;
	    			if (blueDest>255) blueDest = 255;

	    			destBuffer[x] = blueDest | (greenDest<<8) | (redDest<<16) | (alphaDest<<24);
	    		}
	    	}

	    	x += majorInc;
	    	f -= difMinor;
	    	if( f < 0 )
	    	{
	    		minor += inc;
	    		x += minorInc;
	    		f += difMajor;
	    		if( minor < clpMinor || minor > clpMinor2 )
	    			return;
	    	}
	    }
  	}

    //---------------------------------------------------------------------------------------------------------------------------------------

    //frame mapping

    private final boolean checkFrameMappingEnabled( int moduleId)
    {
    	GLLib.assertTrue( false, "ASprite.IsFrameMappingEnabled: you should enable sprite_useFrameMapping for using this functionality.");
    	// Always returns false after the assertion.
    	return false;
    }

    private boolean matchesFrameMapping( int frameId, int imageIds[], int imageId)
    {
        // True only when a mapped entry exists for the first current palette and imageId's
        // position in imageIds equals the stored index.
        return altCacheImages2 != null && altCacheImages2[currentPalettes[0]][frameId] != null && indexOf( imageIds, imageId) == bitmapTableIndices[currentPalettes[0]][frameId];
    }

    private boolean clipFrameElement( Graphics g, int imageId, int frameElementId, int x, int y)
    {
        return false;
    }

    private boolean drawFrameMapped( Graphics g, int imageId, int frameId, int x, int sizes[], int anchor)
    {
        return false;
    }

    private final int getFrameMappingConfigId( int id)
    {
        GLLib.assertTrue( false, "ASprite.GetFrameMappingConfigId: you should enable sprite_useFrameMapping for using this functionality.");

		if( chunkData==null)
			GLLib.assertTrue( false, "ASprite.GetFrameMappingConfigId: frame mapping is not enabled for this sprite.");
        // Always returns -1.
        return -1;
    }

    private int loadFrameTables( int offset, byte data[])
    {
        int idx = 0;

  		if( (flags & (1<<15)) != 0)
		{
  			// Counts are 16-bit little-endian, and each one stands for four entries.
  			int count = (data[offset++]&0xFF) | ((data[offset++]&0xFF) << 8);

  			if( (flags & (1<<10)) == 0)
			{
				frameFlags = new byte[4*count];
		        System.arraycopy( data, offset, frameFlags, 0, 4*count );
		        offset += (4*count);
		    }
			else
			{
				frameIndexShort = new short[4*count];
				offset = readPaletteEntries( data, offset, frameIndexShort, 0, 4*count, false, false);
			}
 		}

		int total = (data[offset++]&0xFF) | ((data[offset++]&0xFF) << 8);

		if( total > 0)
		{
			frameModuleCounts = new byte[total];
			frameIndices = new short[total];

		    if( (flags & (1<<15)) != 0)
		    	frameBoundaries = new short[total+1];

			short z = 0;

			for( int i = 0; i < total; i++)
			{
				frameModuleCounts[i] = data[offset++];
				frameIndices[i] = (short)( (data[offset++]&0xFF) | ((data[offset++]&0xFF) << 8));

		    	if( (flags & (1<<15)) != 0 && (flags & (1<<15)) != 0)
		    	{
					// This builds prefix sums: counts 2 and 3 give 0, 2, 5, and the extra last
					// slot holds the total. Each count is read as a signed byte into a short.
					frameBoundaries[ i] = z;
					z += data[offset++];
				}
			}

		    if( (flags & (1<<15)) != 0)
				frameBoundaries[ frameBoundaries.length-1] = z;

		    if( (flags & (1<<12)) == 0)
			{
				// Four values per frame; bit 10 stores them as 16-bit little-endian instead of
				// bytes.
				int size = 4 * total;
				if( (flags & (1<<10)) == 0)
				{
					byteData = new byte[size];
					while( idx < size)
					{
						byteData[idx++] = data[offset++];
					}
				}
				else
				{
					frameBoxesShort = new short[size];
					while( idx < size)
					{
						frameBoxesShort[idx++] = (short)( (data[offset++]&0xFF) | ((data[offset++]&0xFF) << 8));
					}
				}
			}
		}

		return offset;
    }

    private int loadPalettes( int offset, byte data[], int unused1, int unused2)
    {
	    // load images and palettes
	    if( (flags & (1<<29)) != 0)
		{
	        if( (flags & (1<<30)) != 0)
	        {
	        	defaultLevel = data[offset];
	        	moduleBytes = new byte[defaultLevel][];
	         	offset++;
	        }
	        else
	        	defaultLevel = 1;

			paletteCounts = new int[defaultLevel];
        	paletteSizes = new int[defaultLevel];
        	frameByteRowsList = new byte[defaultLevel][];

	        for (int g1 = 0; g1 < defaultLevel; g1++)
	        {
				if( (flags & (1<<30)) != 0)
				{
					// These are read only to move the offset past four bytes.
					short pal_midPitch = (short)((data[offset++]&0xff) | ((data[offset++]&0xff) << 8));
					short pal_endPitch = (short)((data[offset++]&0xff) | ((data[offset++]&0xff) << 8));
				}

				int img_data_size;

				if( (flags & (1<<7)) != 0)
				{
					img_data_size = data[offset++]&0xFF;
		            img_data_size |= (data[offset++]&0xFF) << 8;
		            img_data_size |= (data[offset++]&0xFF) << 16;
		            img_data_size |= (data[offset++]&0xFF) << 24;
				}
				else
				{
					img_data_size = data[offset++]&0xFF;
					img_data_size |= (data[offset++]&0xFF) << 8;

					if( img_data_size < 0)
						GLLib.assertTrue( false, "LoadingSingleImage: size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
				}

				frameByteRowsList[g1] = new byte[img_data_size];

				System.arraycopy( data, offset, frameByteRowsList[g1], 0, img_data_size );
				offset += img_data_size;

				int pal_count = data[offset++] & 0xFF;
				paletteCounts[g1] = pal_count;
				// paletteCount keeps the largest count across all images, and anything above 20
				// asserts.
				if( paletteCount < pal_count)
					paletteCount = pal_count;
				if( paletteCount > 20)
					GLLib.assertTrue( false, "Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");

				int pal_len;
				if( (flags & (1<<30)) != 0)	// one palette set per image
				{
					pal_len = data[offset++]&0xFF;
		            // A length byte of 0 stands for 256 entries.
		            if (pal_len==0)
		            	pal_len = 256;
					// A row is 4*pal_len + 8 bytes, so 16 entries give 72.
					int initialMapPos = pal_len * 3 + 4, finalMapPos = pal_len + 4, rowLength = initialMapPos + finalMapPos;
					moduleBytes[g1] = new byte[pal_count*rowLength];

					// first palette comes from the image data
					System.arraycopy( frameByteRowsList[g1], 41, moduleBytes[g1], 0, initialMapPos );
					System.arraycopy( frameByteRowsList[g1], initialMapPos + 41 + 8, moduleBytes[g1], initialMapPos, finalMapPos );

					// pal_count must be at least 1. A zero count gives System.arraycopy a negative
					// length, which throws.
					System.arraycopy( data, offset, moduleBytes[g1], rowLength, rowLength * ( pal_count-1) );
					offset += ( pal_count-1) * rowLength;
				}
				else
				{
					pal_len = data[offset++]&0xFF;
		            if (pal_len==0)
		            	pal_len = 256;
					int initialMapPos = pal_len * 3 + 4, finalMapPos = pal_len + 4, rowLength = initialMapPos + finalMapPos;
					cacheBytes = new byte[pal_count*rowLength];

					// first palette comes from the image data
					System.arraycopy( frameByteRowsList[0], 41, cacheBytes, 0, initialMapPos );
					System.arraycopy( frameByteRowsList[0], initialMapPos + 41 + 8, cacheBytes, initialMapPos, finalMapPos );

					System.arraycopy( data, offset, cacheBytes, rowLength, rowLength * ( pal_count-1) );
					offset += ( pal_count-1) * rowLength;

			        int i=initialMapPos, x, y, pix;
					// After a full row, i sits just past that row's pal_len alpha bytes. Adding
					// initialMapPos + 4 moves it one rowLength on, to the next row's alpha bytes.
					for( y = 0; y < pal_count; y++)
					{
		            	for( x = 0; x < pal_len; x++)
						{
		            		pix = cacheBytes[i]&0xff;
		            		// palette has transparent entries
		            		if( pix != 0xff)
		            		{
		            			flipHorizontal = true;
		            			// palette has semi-transparent entries
		            			if( pix != 0)
		            			{
		            				flipVertical = true;
		            				break;
		            			}
		            		}
		            		i++;
						}
		            	// advance to next palette data
						i += initialMapPos + 4;
					}
		        }
				paletteSizes[g1] = pal_len;
			}
		}
		return offset;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------

	public static final int getFrameWord( short arr[] ,int idx)
	{
		// Returns element 3 of record idx, where records are getFrameStride() shorts long.
		return arr[(Sprite.getFrameStride()*idx)+3];
	}
}
