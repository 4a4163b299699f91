package unnamed;

import com.peldetra.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

/**
 * Global instances. The static block creates appScreen, gamePlay and profile the first time the
 * class is used.
 */
public final class Globals {

	public static Application 	app;
	public static GameCanvas 		gameCanvas;
	public static AssetPaths 		assets;
	public static GameConstants 			constants;
	public static AppScreen 		appScreen;
	public static GamePlay 		gamePlay;
	public static ProfileScreen			profile;
	public static Sprite 			guiSprite;
	
	static {
		Engine.random = new Random(System.currentTimeMillis());
		appScreen = new AppScreen();
		gamePlay = new GamePlay();
		profile = new ProfileScreen();
	}
	
	// -----------------------------------------------------------------------
	
	/**
	 * Writes a string to the data output stream. The layout of the data written is
	 * stringLength 1|2|3|4
	 * characters 1...n
	 */
	public static void writeString(DataOutputStream output, String string) {
		// Layout: an int length (-1 for null), then each char as 2 bytes. Example: "ab" takes 4 +
		// 4 = 8 bytes. Lengths over 1,000,000 are refused.
		try {
			if (string == null) {
				output.writeInt(-1);
				return;
			} else if (string.length() <= 1000000) {
				output.writeInt(string.length());
				for (int i = 0; i < string.length(); i++) {
					output.writeChar(string.charAt(i));
				}
			} else {
				throw new Exception("String length too long (" + string.length() + ").");
			}
		} catch (Throwable e) {
			// Checked exceptions such as IOException leave as they are, without being declared.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Reads a string from the data input stream. The layout of the data in the stream
	 * must match that written by the writeString method.
	 */
	public static String readString(DataInputStream input) {
		try {
			StringBuffer string = new StringBuffer();
			int length = input.readInt();
			// -1 gives null. Any other negative length reads nothing and gives an empty string.
			// End of stream propagates as thrown.
			if (length <= 1000000) {
				if (length == -1) {
					return null;
				}
				for (int i = 0; i < length; i++) {
					string.append(input.readChar());
				}
				return string.toString();
			} else {
				throw new Exception("String length too long (" + length + ").");
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	// -----------------------------------------------------------------------
	
	public static void log(String message) {
		System.out.println(message);
	}
	
	public static TextBlock createText(int textId) {
		return new TextBlock(textId);
	}
	
	public static TextBlock createGameText(int index) {
		return new TextBlock(Resources.baseId + index);
	}
	
	/**
	 * Rethrows any throwable without declaring it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the throwable passes through unchanged. The return type only lets
		// callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
