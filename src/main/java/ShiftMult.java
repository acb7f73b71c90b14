/**
 * Multiplies by shift-and-add, reading b's bits from the top through its sign bit; the product
 * wraps like ordinary int multiplication.
 */
public class ShiftMult {
	public static int mult(int a, int b) {
		int result = 0;
		
		for (int j = 31; j >= 0; j--) {
			result += result;
			if (b < 0) result += a;
			b += b;
		}
		
		return result;
	}
	
	public static void main(String[] args) {
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				System.out.printf("%1d x %1d = %1d\n", x, y, mult(x,y));
			}
		}
	}
}
