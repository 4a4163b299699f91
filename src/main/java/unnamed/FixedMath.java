package unnamed;

/**
* Вещественная арифметика с фиксированной точкой
*/
public abstract class FixedMath
{
	/**
	 * Константы
	 */
	public static final int TWO_PI = multiply(12868, toFixed(2));
	/**
	 * Static fields initialise top to bottom, so TWO_PI must precede ONE_DEGREE and ONE must
	 * precede INV_SQRT3; placed below them, they would read 0. TWO_PI is twice 12868, so 12868 is
	 * PI in this format.
	 */
	public static final int ONE_DEGREE = divide(TWO_PI, toFixed(360));
	public static final int ZERO = parseFixed("0.0");
	public static final int HALF = parseFixed("0.5");
	public static final int ONE = parseFixed("1.0");

	public static final int SNAP_DISTANCE = parseFixed("1.5");

	private static int SQRT3 = sqrt(toFixed(3));
	public static final int SQRT3_HALF = divide(SQRT3, toFixed(2));
	public static final int INV_SQRT3 = divide(ONE, SQRT3);

	private FixedMath(){}

	/**
	 * Numbers are ints with 12 fraction bits, so 1.0 is 4096 and toFixed(3) is 12288. Any |n| of
	 * 524288 (2^19) or more overflows.
	 */
	public static int toFixed( int n ) {
		return n << 12;
	}

	public static int parseFixed( String s ) {
		int i = s.charAt(0) == '-' ? 1 : 0;

		// With no '.', the "-1" becomes (-1 + 1) << 12 = 0, so no fraction is added.
		String dp = "-1";

		int dpi = s.indexOf('.');

		if ( dpi >= 0 ) {
			dp = s.substring( dpi + 1, s.length() );

			while ( dp.length() < 4 ) {
				dp = dp + "0";
			}

			if ( dp.length() > 4 ) {
				dp = dp.substring( 0, 4 );
			}
		} else {
			dpi = s.length();
		}

		// Only four fraction digits are used: "0.5" gives 5001 * 4096 / 10000 = 2048. The sign is
		// split off first and reapplied, so "-0.5" gives -2048.
		int res = ( Integer.parseInt( s.substring(i, dpi )) << 12 )
			+ ( ( Integer.parseInt(dp) + 1 << 12 ) / 10000 );

		if ( i == 1 ) res = -res;

		return res;
	}

	/**
	 * Rounds half away from zero: 6144 (1.5) gives 2, and -6144 gives -2.
	 */
	public static int toInt( int n ) {
		if ( n >= 0 ) { n += 2048; } else { n -= 2048; }

		return n >> 12;
	}

	public static int divide( int a, int b ) {
		boolean sign = false;

		if ( b == 4096 ) return a;

		// A whole-number divisor takes the integer path, so b of 0 throws ArithmeticException
		// here.
		if ( ( b & 0xFFF ) == 0 ) return a / ( b >> 12 );

		if ( a < 0 ) {
			a = -a;
			sign = true;
		}

		if ( b < 0 ) {
			b = -b;
			sign = !sign;
		}

		int shift = 0;

		// Larger dividends are shifted left less, with the divisor shifted right to match, trading
		// low bits for headroom in the int.
		if ( a > 413695 ) shift = 3;

		if ( a > 4100095 ) shift = 4;

		if ( a > 8257535 ) shift = 6;

		if ( a > 32833535 ) shift = 8;

		if ( a > 132120575 ) shift = 10;

		if ( shift > 0 ) {
			int dn = 2 << shift - 1;
			a += dn;
			b += dn;
		}

		a <<= ( 12 - shift );
		b >>= shift;
		// Example: 4096 / 6144 (1 / 1.5) gives 16777216 / 6144 = 2730, about 0.6667.
		a /= b;

		if ( sign ) a = -a;

		return a;
	}

	public static int multiply( int a, int b ) {
		boolean sign = false;

		// A whole-number operand scales the other exactly, with no rounding.
		if ( ( a & 0xFFF ) == 0 ) return ( a >> 12 ) * b;

		if ( ( b & 0xFFF ) == 0 ) return a * ( b >> 12 );

		if ( ( a < 0 && b > 0 ) || ( a > 0 && b < 0 ) ) sign = true;

		if ( a < 0 ) a = -a;

		if ( b < 0 ) b = -b;

		int shift = 0;

		if ( a > 413695 || b > 413695 ) shift = 2;

		if ( a > 4100095 || b > 4100095 ) shift = 4;

		if ( a > 41025535 || b > 41025535 ) shift = 6;

		if ( shift > 0 ) {
			int dn = 2 << shift - 1;
			a += dn;
			b += dn;
		}

		// The product is summed from integer and fraction parts so no partial term needs 64 bits.
		// For example, 1.5 * 1.5 is 4096 + 1024 + 2048 + 2048 = 9216, which is 2.25.
		int x =  ( ( ( a >> 12 ) * ( b >> 12 ) ) << 12 )
					+ ( ( ( a & 0xFFF ) * ( b & 0xFFF ) ) >> 12 )
					+ ( ( ( ( ( a & 0xFFFFF000)>> shift )* (( b & 0xFFF ) >> shift))) >> (12 - (shift << 1)) )
					+ ( ( ( ( ( a & 0xFFF ) >> shift )* (( b & 0xFFFFF000 ) >> shift))) >> (12 - (shift << 1)) );

		// The work is done on magnitudes, so a negative sum can only mean the int wrapped.
		if ( x < 0 ) throw new ArithmeticException( "Overflow" );

		if ( sign ) x = -x;

		return x;
	}

	private static int abs( int n ) {
		return n < 0 ? -n : n;
	}

	/**
	 * Newton's iteration, with more steps for larger inputs. Negative input throws and 0 returns
	 * 0. The starting guess is (a + 1.0) / 2.
	 */
	public static int sqrt( int a ) {
		int iter = 8;
		if ( a > 409600 ) iter = 12;

		if ( a > 4096000 ) iter = 16;

		if ( a < 0 ) throw new ArithmeticException( "Input Error" );
		if ( a == 0 ) return 0;
		int x = a + 4096 >> 1;
		int nx = 0;
		for ( int i = 0; i < iter; i++ ) {
			nx = divide( a, x );
			x = x + nx >> 1;
		}
		if ( x < 0 ) throw new ArithmeticException( "Overflow" );
		return x;
	}

	/**
	 * Look up table for the sinus between 0 and 90 degrees in 1 degree steps
	 */
	private static final int[] SIN_TABLE = {
		0,      71,     142,    214,    285,    357,    428,    499,    570,    641,
		711,    781,    851,    921,    990,    1060,   1128,   1197,   1265,   1333,
		1400,   1468,   1534,   1600,   1665,   1730,   1795,   1859,   1922,   1985,
		2048,   2109,   2170,   2230,   2290,   2349,   2407,   2464,   2521,   2577,
		2632,   2686,   2740,   2793,   2845,   2896,   2946,   2995,   3043,   3091,
		3137,   3183,   3227,   3271,   3313,   3355,   3395,   3434,   3473,   3510,
		3547,   3582,   3616,   3649,   3681,   3712,   3741,   3770,   3797,   3823,
		3849,   3872,   3895,   3917,   3937,   3956,   3974,   3991,   4006,   4020,
		4033,   4045,   4056,   4065,   4073,   4080,   4086,   4090,   4093,   4095,
		4096
	};

    /**
     * Computes sin(x) for any radian angle; the angle is first wrapped into [0; 2*PI].
     *
     * @param a Radian value as fixed point number
     * @return Sinus
     */
	public static int sin( int a ) {
		// After this, a lies in [0, TWO_PI]. An a equal to TWO_PI is kept, maps to index 360 and
		// returns 0.
		while(a < 0) {
			a += TWO_PI;
		}
		if (a > TWO_PI) {
			a %= TWO_PI;
		}

		//index for lookup table in degrees
		int index = a * 10 / 714;
		//fraction of the difference between the lookup value and the next for correction
		int frac = 0;
		//multiples of PI/2 need no correction
		if (a != 0 && a != 6434 && a != 12868
				&& a != 19302 && a != 25736) {
			// One degree is about 71.4 units, so index counts whole degrees and frac the tenths.
			// For example, 6434 (PI/2) gives index 90.
			frac = a * 100 / 714 - index * 10;
		}
		//if first quadrant
		if (index <= 90) {
			return interpolateSin(index, frac);
		}
		//if second quadrant (flipped): the mirrored angle counts down, so its tenths are
		//taken from 180 degrees
		else if (index <= 180) {
			int mirrored = 1800 - index * 10 - frac;
			return interpolateSin(mirrored / 10, mirrored % 10);
		}
		//if third quadrant
		else if (index <= 270) {
			return -interpolateSin(index - 180, frac);
		} else {
			//if fourth quadrant (flipped), mirrored as the second
			int mirrored = 3600 - index * 10 - frac;
			return -interpolateSin(mirrored / 10, mirrored % 10);
		}
	}

	//interpolates the lookup value and a smoothed next value taking frac as a factor
	private static int interpolateSin(int index, int frac) {
		// The table ends at 90 degrees, so interpolation stops below index 90.
		if (frac > 0 && frac < 10 && index < 90) {
			return SIN_TABLE[index] + (SIN_TABLE[index + 1] - SIN_TABLE[index]) / 10 * frac;
		} else {
			return SIN_TABLE[index];
		}
	}

	public static int cos( int angle ) {
	    //shift by a quarter turn
	    return sin( angle + 6435 );
	}

	/**
	 * Computes the arc's cosine value within the range <code>[0; PI]</code>.
	 * If <code>a</code> is outside the range <code>[-1; 1]</code> an <code>ArithmeticException</code> will be thrown.
	 *
	 * @param a Cosine as fixed point number within [-1; 1]
	 * @return Radian angle as fixed point number within 0 and cca 3.1416
	 * @throws ArithmeticException if a is outside [-1; 1]
	 */
	public static int inverseCos(int a) {
		boolean negative = a < 0;

		if (abs(a) > FixedMath.ONE) throw new ArithmeticException("Input error");

		// |a| is treated as a sine, matched to the nearest table degree, and mirrored around PI/2
		// (6434) at 6434 / 90 units per degree. So 0 gives 6434, HALF (2048) gives 6434 - 2144 =
		// 4290, about 1.047, and ONE gives 0. Negative inputs land above PI/2, up to PI (12868).
		int sin = abs(a);
		int index = 0;
		int mindiff = SIN_TABLE.length;
		for (int i = 0; i < SIN_TABLE.length; i++) {
			int abs = abs(sin - SIN_TABLE[i]);
			if (abs < mindiff) {
				mindiff = abs;
				index = i;
			}
		}

		return 6434 - (negative ? -(index * 6434 / 90) : index * 6434 / 90);
	}
}
