import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle extends Canvas implements Runnable
{
	public static short[][] animFrameSets;
	public static byte[][] textTable;
	public static Image offscreenImage = null;
	public static Graphics graphics = null;
	public static int frameCount = 0;
	public long lastFrameTime = 0L;
	public static long lastTickTime = 0L;
	public static int currentKey = 0;
	public static int keyRepeat = 0;
	public static Object paintLock = null;
	public static AnimatedSprite drawLayer = new AnimatedSprite();
	public static int menuSelection = 0;
	public static int lives = 3;
	public static String[] names = new String[10];
	public static int[] codes = new int[10];
	public static byte[] kinds = new byte[10];
	public static String[] labels = new String[10];
	public static char[] charBuffer = new char[10];
	public static byte[] fontWidths = new byte[10];
	public static int scoreTotal = 0;
	public static int bestCount = 0;
	public static int bestCount2 = 0;
	public static int bestCount3 = 0;
	public static int foundIndex = 0;
	public int loopIndex;
	public int digitIndex;
	public static byte screenMode;
	public static byte[] scoreDigits;

	public final void drawSoftKeys( int leftKey, int rightKey )
	{
		Battle.graphics.setClip( 0, 0, 128, 160 );
		Battle.drawLayer.setAnimation( 1 );
		// -1 means no key on that side.
		if( leftKey != -1 )
		{
			final String s = new String( textTable[leftKey] );
			int n = 3;
			if( leftKey == 85 ) n = 0;
			drawText( s, 1, n, 160 - animFrameSets[1][1], 20 );
		}
		if( rightKey != -1 )
		{
			final String s = new String( textTable[rightKey] );
			// Key 82 is drawn 13 pixels higher except in screen mode 14.
			if( rightKey == 82 && screenMode != 14 )
				drawText( s, 1, 124, 160 - animFrameSets[1][1] - 13, 24 );
			else drawText( s, 1, 124, 160 - animFrameSets[1][1], 24 );
		}
	}

	public final void clearSoftKeys( final boolean flag, final boolean flag2 )
	{
		Battle.graphics.setClip( 0, 0, 128, 160 );
		Battle.graphics.setColor( 0 );
		Battle.graphics.fillRect( 0, 160, 25, 0 );
		Battle.graphics.fillRect( 128 - 25, 160, 25, 0 );
		Battle.drawLayer.setAnimation( 18 );
		Battle.drawLayer.facingRight = true;
		if( flag )
		{
			Battle.graphics.fillRect( 0, 160, 25, 0 );
			Battle.drawLayer.drawFrame( 8, 160 - 9, false );
		}
		if( flag2 )
		{
			Battle.graphics.fillRect( 128 - 25, 160, 25, 0 );
			Battle.drawLayer.jumpToFrame( 1 );
			Battle.drawLayer.drawFrame( 128 - 25 + 9, 160 - 9, false );
		}
	}

	// Left-pads a number with zeros to six digits
	public final String padNumber( int n ) {
		// Values of 100000 and up come back unpadded, e.g. 42 gives "000042".
		if( n < 10 ) return "00000" + n;
		if( n < 100 ) return "0000" + n;
		if( n < 1000 ) return "000" + n;
		if( n < 10000 ) return "00" + n;
		if( n < 100000 ) return "0" + n;
		return n + "";
	}

	// Builds the table entries from the text resources: names, six-digit values and kinds
	public final void loadTables() {
		for( loopIndex = 0; loopIndex < 10; loopIndex++ ) {
			Battle.scoreDigits = textTable[130 + loopIndex];
			Battle.names[loopIndex] = new String( textTable[120 + loopIndex] );
			int pow = 100000;
			for( digitIndex = 0; digitIndex < 6; digitIndex++ ) {
				// The += assumes codes start at zero, so a second call doubles the values. Each
				// byte minus '0' gives one digit, e.g. "012345" gives 12345.
				Battle.codes[loopIndex] += pow * ( Battle.scoreDigits[digitIndex] - 48 );
				pow /= 10;
			}
			Battle.kinds[loopIndex] = (byte)( textTable[140 + loopIndex][0] - 48 );
			Battle.labels[loopIndex] = new String( Battle.names[loopIndex] );
			Battle.fontWidths[loopIndex] = Battle.kinds[loopIndex];
			// Fills 10 down to 1, the values findLetterIndex compares against.
			Battle.charBuffer[loopIndex] = (char)( 10 - loopIndex );
		}
		// Drops the reference to the last digit row before collecting garbage.
		Battle.scoreDigits = null;
		System.gc();
	}

	/**
	 * Splits scoreTotal into units of 3600, then 60, then the remainder, e.g. 3725 gives 1, 2, 5.
	 */
	public final void splitTime() {
		int total = Battle.scoreTotal;
		Battle.bestCount = Battle.scoreTotal / 3600;
		total -= Battle.bestCount * 3600;
		Battle.bestCount2 = total / 60;
		total -= Battle.bestCount2 * 60;
		Battle.bestCount3 = total;
	}

	public final String pad2( int n ) {
		// 7 gives "07", and 12 stays "12".
		return ( n < 10 ? "0" : "" ) + n;
	}

	/**
	 * Zero never matches, and a tie with slot 9 does not count. foundIndex takes loopIndex before
	 * the increment.
	 */
	public final boolean findLetterIndex( int code ) {
		Battle.foundIndex = 0;
		if( code == 0 ) return false;
		for( loopIndex = 0; loopIndex < 10; loopIndex++ ) {
			if( code > Battle.charBuffer[loopIndex] ) { Battle.foundIndex = loopIndex; return true; }
			if( code == Battle.charBuffer[loopIndex] && loopIndex < 9 ) { Battle.foundIndex = loopIndex++; return true; }
		}
		return false;
	}

	/**
	 * Returns the first slot whose code is beaten, or tied with before the last slot, e.g. 500
	 * against 900,600,500 gives slot 2. Zero never ranks, and a tie with slot 9 does not count.
	 */
	public final boolean findScoreIndex( int code ) {
		Battle.foundIndex = 0;
		if( code == 0 ) return false;
		for( loopIndex = 0; loopIndex < 10; loopIndex++ ) {
			if( code > Battle.codes[loopIndex] ) { Battle.foundIndex = loopIndex; return true; }
			if( code == Battle.codes[loopIndex] && loopIndex < 9 ) { Battle.foundIndex = loopIndex++; return true; }
		}
		return false;
	}

}
