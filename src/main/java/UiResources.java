/*
 * Holds shared UI state in static fields: fonts, a UI text table, the canvas and a detected key
 * layout. initialize fills these, and it must run before the key and text lookups, because they
 * read canvas, baseFont and uiText. Key input passes through stages: mapKeyCode folds device codes
 * into common codes for each layout, toGameAction turns codes into Canvas game actions adjusted by
 * swapDirection for the screen rotation, and toKeyCode turns characters and game actions into
 * label ids that getKeyLabel and getKeyGlyph resolve to text. The getLeft/Up/Right/DownAction
 * methods return virtual codes 1000 to 1004, which toGameAction maps back to the same direction
 * under the current rotation. Other helpers rotate or mirror images, draw gradients, turn points
 * by quarter turns and send an SMS.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public abstract class UiResources
{
	public static Plane bounds = new Plane(0f, 0f, 0f, 0f);
	public static BitmapFont baseFont = null;
	 public static BitmapFont font2 = null;
	 public static BitmapFont font3 = null;
	 public static BitmapFont compactFont = null;
	 public static BitmapFont compactLightFont = null;
	 public static BitmapFont compactFont2 = null;	
	 public static BitmapFont compactLightFont2 = null;
	 public static BitmapFont compactGreenFont = null;
	 public static BitmapFont smallFont = null;
	 public static BitmapFont numberFont = null;
	 public static BitmapFont numberFontTinted = null;
	 public static BitmapFont snFont = null;
	 public static BitmapFont symbolSprite = null;
	 /**
	  * Base id of the tour titles in the UI text table; setTourTitle adds the tour number to it.
	  */
	 public static int tourTitleTextId = 244;
	 public static BitmapFont inputFont = null;
	 public static BitmapFont italicFont = null;
	 public static BitmapFont inputFontGreen = null;
	 public static BitmapFont inputFontRed = null;
	 public static BitmapFont lineSprite = null;
	 public static BitmapFont labelFont = null;
	 private static BitmapFont largeFontWide = null;
	 public static BitmapFont largeFontNarrow = null;
	
	 public static BitmapFont blackFont = null;

	static public int maxGlyphCode = 230;
	static public int textTableSize = 255;
	static public int menuInset = 3;

	private static StringTable uiText = null;
	/**
	 * Set by initialize to 0, 1 or 2 when a probe matches, or left at -1 if none does; mapKeyCode,
	 * isDialChar and toGameAction branch on it.
	 */
	private static int keyLayout = 0;
	public final static String[] imagePaths = new String[] {
			"/images/be.png", "/images/bf.png",
	};
	/**
	 * Kept by initialize; getKeyLabel and toGameAction cast it to GameCanvas, so a plain Canvas
	 * there fails with a ClassCastException.
	 */
	private static Canvas canvas = null;

	/**
	 * Indexed by the language index; with a single entry, any index other than 0 throws an
	 * ArrayIndexOutOfBoundsException in initialize.
	 */
	private static String[] uiFilePaths = new String[] {
			"/ui/ui.txt",
	};

	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int textureUnits = 1;
	// glyphs of the keys 0-9, # and *
	private static byte[][] keyGlyphs = new byte[][] { { 0 }, { 0 }, {0 }, {0 },
			{ 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
	
	/**
	 * Each row holds a prompt text, then a destination number and a message text, in the order
	 * sendSms takes its arguments.
	 */
	public static String[][] smsInfo = {
		 {
			 "Pokud chces ziskat plnou verzi hry, posli SMS ve tvaru HRAJ KORA na telefonni cislo 9000001. Sluzbu technicky zajistuje Provider spol. s r.o., cena SMS je 50,- Kc vc. DPH, infolinka info@sms-provider.example."
			 , 
			 "9000002", "HRAJ 92629"
			 }, 
			 {
				 "Ak chces plnu verziu, odosli sms v tvare EPAY KORA na tel. cislo 7000, cena sms je \u00bc1.593 (48 SKK) s DPH. Sluzbu zabezpecuju sms-payments.example. Reklamacie uplatni na e-mailovej adrese SUPPORT@STUDIO.EXAMPLE."
				,
				"7000", "EPAY KORA"
				 }, 
				 {
					 "Jesli chcialbys pelna wersje gry, wyslij SMS o tresci EPAY KORA na numer telefonu 7001. Koszt SMSa wynosi 9 zl (10,98 zl z VAT). Dostawca uslugi SMS jest firma sms-payments.example. Reklamacje: support@studio.example, poniedzialek-piatek, od 9:00-17:00."
					,
					"7001", "EPAY KORA"
					 }
	};

	/**
	 * Loads every font and the text table, detects the key layout and then loads the saved game.
	 * An IOException from any loader is printed and ends initialization at that point, leaving
	 * later fonts, uiText and the loaded game unset.
	 */
	public static void initialize(Canvas canvas)
	{
		try
		{
			UiResources.canvas = canvas;

			// One character table is shared by all the fonts built from it below.
			CharTable charsFont = new CharTable(
					"/fonts/font.tab");
			baseFont = new BitmapFont("/fonts/font", charsFont, 0, 15);
			font2 = new BitmapFont("/fonts/font2", charsFont, -2, 25);
			font3 = new BitmapFont("/fonts/font3", charsFont, -2, 25);

			compactFont = new BitmapFont("/fonts/sm", charsFont, 1, 15);
			compactLightFont = new BitmapFont(
					"/fonts/sml", charsFont, 1, 15);
			compactFont2 = new BitmapFont(
					"/fonts/sm2", charsFont, -2, 15);
			compactLightFont2 = new BitmapFont(
					"/fonts/sml2", charsFont, -2, 15);

			compactGreenFont = new BitmapFont(
					"/fonts/smg", charsFont, -2, 15);

			
			labelFont = new BitmapFont("/fonts/la", charsFont, -1);
			blackFont = new BitmapFont("/fonts/black", charsFont, -2);
			
			
			numberFont = new DigitFont("/fonts/n0", 7, 7, 7);
			
			
			// The tinted number font is made as a copy, so recoloring it leaves numberFont
			// unchanged.
			numberFontTinted = new DigitFont((DigitFont) numberFont);
			numberFontTinted.recolor(0xffffa0a0, true);
			
			new DigitFont("/fonts/n3", 14, 13, 9);	
			
			symbolSprite = new DigitFont("/fonts/n2", 6, 11, 8);
			
			CharTable inChars = new CharTable(
					"/fonts/in.tab");
			inputFont = new BitmapFont("/fonts/in", inChars, 0);
			inputFont.setKerning(2);
			
			// Kerning is set on inputFont before the red and green copies are made from it, and
			// only the copies are recolored.
			inputFontRed = new BitmapFont(inputFont);
			inputFontGreen = new BitmapFont(inputFont);
			inputFontRed.recolor(0xFFFF0000, true);
			inputFontGreen.recolor(0xFF00FF00, true);

			lineSprite = new KeyParser("/fonts/ln", 12, 11, 8);
			CharTable charsSmall = new CharTable(
					"/fonts/s.tab");
			smallFont = new BitmapFont("/fonts/s", charsSmall, 0);
			CharTable charsItalic = new CharTable(
					"/fonts/it.tab");
			italicFont = new BitmapFont("/fonts/it", charsItalic, 0);
			
			snFont = new BitmapFont("/fonts/sn", charsItalic, 0);
			CharTable charsLarge = new CharTable(
					"/fonts/lg.tab");
			if (canvas.getWidth() > 200)
			{
				new BitmapFont("/fonts/lg", charsLarge, -12);
			}
			else
			{
				new BitmapFont("/fonts/lgs", charsLarge, -6);
			}

			charsLarge = new CharTable(
					"/fonts/lr.tab");
			// Screens wider than 200 pixels get separate wide and narrow large fonts; on narrower
			// ones both fields point at the same narrow font.
			if (canvas.getWidth() > 200)
			{
				largeFontWide = new BitmapFont("/fonts/lr", charsLarge, -12);
				largeFontNarrow = new BitmapFont("/fonts/lrs", charsLarge, -6);
			}
			else
			{
				largeFontNarrow = largeFontWide = new BitmapFont("/fonts/lrs", charsLarge, -6);
			}

			// Slot k holds the glyph bytes of the key that getKeyGlyph reaches through code -3000
			// - k, so -3010 gives "#" and -3011 gives "*".
			keyGlyphs[0] = baseFont.stringToBytes("0");
			keyGlyphs[1] = baseFont.stringToBytes("1");
			keyGlyphs[2] = baseFont.stringToBytes("2");
			keyGlyphs[3] = baseFont.stringToBytes("3");
			keyGlyphs[4] = baseFont.stringToBytes("4");
			keyGlyphs[5] = baseFont.stringToBytes("5");
			keyGlyphs[6] = baseFont.stringToBytes("6");
			keyGlyphs[7] = baseFont.stringToBytes("7");
			keyGlyphs[8] = baseFont.stringToBytes("8");
			keyGlyphs[9] = baseFont.stringToBytes("9");
			keyGlyphs[10] = baseFont.stringToBytes("#");
			keyGlyphs[11] = baseFont.stringToBytes("*");

			Canvas current = canvas;

			// detect the device's key layout from its game action mapping
			keyLayout = -1;
			// Each probe runs in its own try because getGameAction throws IllegalArgumentException
			// for a code the device does not know, and a failed probe must not skip the next one.
			// A later match overrides an earlier one.
			try
			{
				if (current.getGameAction(-5) == Canvas.FIRE
						&& current.getGameAction(-1) == Canvas.UP
						&& current.getGameAction(-2) == Canvas.DOWN
						&& current.getGameAction(-3) == Canvas.LEFT
						&& current.getGameAction(-4) == Canvas.RIGHT)
				{
					keyLayout = 0;
				}
			}
			catch (IllegalArgumentException exc)
			{
			}
			try
			{
				if (current.getGameAction(-20) == Canvas.FIRE
						&& current.getGameAction(-1) == Canvas.UP
						&& current.getGameAction(-6) == Canvas.DOWN
						&& current.getGameAction(-2) == Canvas.LEFT
						&& current.getGameAction(-5) == Canvas.RIGHT)
				{
					keyLayout = 2;
				}
			}
			catch (IllegalArgumentException exc)
			{
			}
			try
			{
				if (current.getGameAction(-26) == Canvas.FIRE
						&& current.getGameAction(-59) == Canvas.UP
						&& current.getGameAction(-60) == Canvas.DOWN
						&& current.getGameAction(-61) == Canvas.LEFT
						&& current.getGameAction(-62) == Canvas.RIGHT)
				{
					keyLayout = 1;
				}
			}
			catch (IllegalArgumentException exc)
			{
			}

			// Re-applies the stored language index before the text table is picked from it.
			GameSettings.setLanguageIndex(GameSettings.getLanguageIndex());

			// The first call creates the table; later calls reload the existing one, so other
			// holders of uiText keep a valid reference.
			if (uiText == null)
			{
				String uiFilePath = uiFilePaths[GameSettings.getLanguageIndex()];
				canvas.getWidth();
				uiText = new StringTable(uiFilePath,
						baseFont);
			}
			else
			{
				uiText.load(uiFilePaths[GameSettings.getLanguageIndex()], baseFont);
			}

			GameSettings.loadGame();
		}
		catch (IOException exc)
		{
			exc.printStackTrace();
		}
	}

	public static boolean sendSms(String destAddr, String messageText)
	{
		System.out.println(destAddr + ": " + messageText);

		MessageConnection smsconn = null;
		
		String destAddrString = "sms://" + destAddr;

		try
		{
			smsconn = (MessageConnection) Connector.open(destAddrString);
			TextMessage msg = (TextMessage) smsconn.newMessage("text");
			msg.setPayloadText(messageText);
			smsconn.send(msg);

			smsconn.close();
			return true;
		}
		catch (Exception ex)
		{
			// smsconn is still null if Connector.open itself failed, so there is nothing to close.
			if (smsconn != null)
			{
				try
				{
					smsconn.close();
				}
				catch (Exception e)
				{
				}
			}
			return false;
		}
	}

	// reads a big-endian int from the first four bytes
	public static int bytesToInt(byte[] data, int offset)
	{
		// Each step shifts the value left by a byte and adds the next byte, giving a big-endian
		// result; the bytes 0, 0, 1, 0x80 give 0x180 = 384.
		int value = 0;
		for (int i = 0; i < 4; i++)
		{
			value <<= 8;
			// Turns a signed byte into 0 to 255: a byte of -1 becomes (255) % 256 = 255.
			value += (data[i] + 256) % 256;
		}
		return value;
	}

	/**
	 * Turns a key id from toKeyCode into display text. Ids -3000 to -3011 give the key characters,
	 * 35 to 39 take their text from the UI table, 0 gives an empty string and anything else asks
	 * the device for its key name, upper-cased.
	 */
	public static String getKeyLabel(int keyCode)
	{
		if (keyCode == -3000)//0
		{
			return "0";
		}
		else if (keyCode == -3001)//1
		{
			return "1";
		}
		else if (keyCode == -3002)//2
		{
			return "2";
		}
		else if (keyCode == -3003)//3
		{
			return "3";
		}
		else if (keyCode == -3004)//4
		{
			return "4";
		}
		else if (keyCode == -3005)//5
		{
			return "5";
		}
		else if (keyCode == -3006)//6
		{
			return "6";
		}
		else if (keyCode == -3007)//7
		{
			return "7";
		}
		else if (keyCode == -3008)//8
		{
			return "8";
		}
		else if (keyCode == -3009)//9
		{
			return "9";
		}
		else if (keyCode == -3010)//#
		{
			return "#";
		}
		else if (keyCode == -3011)//*
		{
			return "*";
		}
		else if (keyCode == 35)
		{
			return baseFont.bytesToString(UiResources.getKeyGlyph(35));
		}
		else if (keyCode == 36)
		{
			return baseFont.bytesToString(UiResources.getKeyGlyph(36));
		}
		else if (keyCode == 37)
		{
			return baseFont.bytesToString(UiResources.getKeyGlyph(37));
		}
		else if (keyCode == 38)
		{
			String result = baseFont.bytesToString(UiResources.getKeyGlyph(38));
			// On level index 2 with rotation 1 or 3, the left label gets the suffix "/A" or "/B".
			// The right label below gets the opposite suffix.
			if (GameSettings.getLevelIndex() == 2)
			{
				if (GameSettings.getRotationIndex() == 1)
				{
					result += "/A";
				}
				else if (GameSettings.getRotationIndex() == 3)
				{
					result += "/B";
				}
			}
			return result;
		}
		else if (keyCode == 39)
		{
			String result = baseFont.bytesToString(UiResources.getKeyGlyph(39));
			if (GameSettings.getLevelIndex() == 2)
			{
				if (GameSettings.getRotationIndex() == 1)
				{
					result += "/B";
				}
				else if (GameSettings.getRotationIndex() == 3)
				{
					result += "/A";
				}
			}
			return result;
		}
		else if (keyCode == 0)
		{
			return "";
		}
		else
		{
			// Needs initialize to have stored a GameCanvas.
			return ((GameCanvas) canvas).getKeyName(keyCode).toUpperCase();
		}
	}

	/**
	 * Returns the glyph bytes for a key id. Ids -3000 to -3011 come from keyGlyphs, 10000 builds
	 * an activation-key line from the session token, and every other id is read from the UI text
	 * table, which is how 35 to 39 reach their labels.
	 */
	public static byte[] getKeyGlyph(int keyCode)
	{
		if (keyCode == -3000)
		{
			return keyGlyphs[0];
		}
		else if (keyCode == -3001)
		{
			return keyGlyphs[1];
		}
		else if (keyCode == -3002)
		{
			return keyGlyphs[2];
		}
		else if (keyCode == -3003)
		{
			return keyGlyphs[3];
		}
		else if (keyCode == -3004)
		{
			return keyGlyphs[4];
		}
		else if (keyCode == -3005)
		{
			return keyGlyphs[5];
		}
		else if (keyCode == -3006)
		{
			return keyGlyphs[6];
		}
		else if (keyCode == -3007)
		{
			return keyGlyphs[7];
		}
		else if (keyCode == -3008)
		{
			return keyGlyphs[8];
		}
		else if (keyCode == -3009)
		{
			return keyGlyphs[9];
		}
		else if (keyCode == -3010)
		{
			return keyGlyphs[10];
		}
		else if (keyCode == -3011)
		{
			return keyGlyphs[11];
		}
		else if (keyCode == 10000)
		{
			return baseFont.stringToBytes("ACTIVATION KEY: "
					+ GameSettings.getSessionToken());
		}
		else
		{
			return uiText.getEntry(keyCode);
		}
	}

	// maps device-specific key codes to common codes, depending on the detected key layout
	public static int mapKeyCode(int keyCode)
	{
		// These three codes are mapped before the layout check, so they give -5, -6 and -7
		// whatever layout was detected.
		if (keyCode == -201)
		{
			return -5;
		}
		else if (keyCode == -202)
		{
			return -6;
		}
		else if (keyCode == -203)
		{
			return -7;
		}

		// Backspace (8) maps to -8, and line feed or carriage return (10, 13) map to -4, on every
		// layout.
		switch (keyCode)
		{
			case 8:
				return -8;
			case 10:
			case 13:
				return -4;
		}

		// Layout 0 accepts both its own codes and alternative ones; for example -14 and -5 both
		// give -5.
		if (keyLayout == 0)
		{
			switch (keyCode)
			{
				case -204:
				case -16:
				case -8:
					return -8;
				case -203:
				case -7:
					return -7;
				case -202:
				case -6:
					return -6;
				case -15:
				case -4:
					return -4;
				case -14:
				case -5:
					return -5;
				case -11:
					return -11;
				case -3:
					return -3;
				case -2:
					return -2;
				case -1:
					return -1;
			}
		}
		else if (keyLayout == 1)
		{
			// Layout 1 renames its codes; for example -62, its RIGHT probe code, becomes -4, and
			// -1 becomes -6.
			switch (keyCode)
			{
				case -62:
					return -4;
				case -61:
					return -3;
				case -60:
					return -2;
				case -59:
					return -1;
				case -26:
					return -5;
				case -4:
					return -7;
				case -1:
					return -6;
			}
		}
		else if (keyLayout == 2)
		{
			// Layout 2: -20, its FIRE probe code, becomes -5, and both -21 and 21 become -6.
			switch (keyCode)
			{
				case -22:
				case 22:
					return -7;
				case -21:
				case 21:
					return -6;
				case -20:
					return -5;
				case -6:
					return -2;
				case -5:
					return -4;
				case -2:
					return -3;
				case -1:
					return -1;
			}
		}
		else
		{
			// With no detected layout (-1), only -255 and -254 are recognized.
			if (keyCode == -255)
			{
				return -5;
			}
			if (keyCode == -254)
			{
				return -7;
			}
		}

		// No match returns Integer.MAX_VALUE, which toKeyCode turns into label id 35.
		return Integer.MAX_VALUE;
	}

	/**
	 * Rotates a game action to match the screen rotation. Rotation 1 turns UP into LEFT and RIGHT
	 * into UP, rotation 3 turns them the opposite way, and FIRE or any other value passes through
	 * unchanged.
	 */
	private static int swapDirection(int direction)
	{
		if (GameSettings.getRotationIndex() == 1)
		{
			switch (direction)
			{
				case Canvas.UP:
					return Canvas.LEFT;
				case Canvas.DOWN:
					return Canvas.RIGHT;
				case Canvas.LEFT:
					return Canvas.DOWN;
				case Canvas.RIGHT:
					return Canvas.UP;
			}
		}
		else if (GameSettings.getRotationIndex() == 3)
		{
			switch (direction)
			{
				case Canvas.UP:
					return Canvas.RIGHT;
				case Canvas.DOWN:
					return Canvas.LEFT;
				case Canvas.LEFT:
					return Canvas.UP;
				case Canvas.RIGHT:
					return Canvas.DOWN;
			}
		}
		return direction;
	}

	/**
	 * True for enter codes, virtual codes 1000 to 1002, the characters 0 to 9, "*" and "#", and on
	 * layout 0 also -14 and -15.
	 */
	public static boolean isDialChar(int keyCode)
	{
		switch (keyCode)
		{
			case 10:
			case 13:
			case 1000:
			case 1001:
			case 1002:
				return true;
		}
		// A negative code cast to char becomes a large value, for example -14 becomes 65522, so
		// negative codes never pass the character test.
		final char character = (char) keyCode;
		if (character >= '0' && character <= '9' || character == '*'
				|| character == '#')
		{
			return true;
		}
		else if (keyLayout == 0)
		{
			switch (keyCode)
			{
				case -14:
					return true;
					
				case -15:
					return true;
			}
		}

		return false;
	}

	/**
	 * Turns a key code into a rotated Canvas game action. Virtual codes 1000 to 1004 and enter go
	 * straight to an action, codes below -127 give -127, and a code the canvas rejects gives 127.
	 */
	public static int toGameAction(int keyCode)
	{
		switch (keyCode)
		{
			case 10:
			case 13:
				return swapDirection(Canvas.FIRE);
			case 1000:
				return swapDirection(Canvas.LEFT);
			case 1001:
				return swapDirection(Canvas.FIRE);
			case 1002:
				return swapDirection(Canvas.RIGHT);
			case 1003:
				return swapDirection(Canvas.DOWN);
			case 1004:
				return swapDirection(Canvas.UP);

			// Without a break, -15 falls into the -14 case when the layout isn't 0. That check
			// fails too, so the code continues to the device lookup below.
			case -15:
				if (keyLayout == 0)
				{
					return swapDirection(Canvas.FIRE);
				}
			case -14:
				if (keyLayout == 0)
				{
					return swapDirection(Canvas.RIGHT);
				}
		}

		if (keyCode < -127)
		{
			return -127;
		}
		try
		{
			// Needs initialize to have stored a GameCanvas; any exception here, including a
			// rejected code, leads to the 127 below.
			return swapDirection(((GameCanvas) canvas).getGameAction(keyCode));
		}
		catch (Exception exc)
		{
			return 127;
		}
	}

	/**
	 * Stores the given width and height in offsetX and offsetY.
	 */
	public static void setScreenSize(int width, int height)
	{
		offsetX = width;
		offsetY = height;
	}

	/**
	 * Turns dial characters into label ids -3000 to -3011 and game actions into label ids 35 to
	 * 39. The game actions are Canvas.UP (1) to 36, DOWN (6) to 37, LEFT (2) to 38 and RIGHT (5)
	 * to 39; mapKeyCode's Integer.MAX_VALUE becomes 35. Other codes are returned unchanged.
	 */
	public static int toKeyCode(int keyCode)
	{
		if (keyCode == (int) '0')
		{
			return -3000;
		}
		else if (keyCode == (int) '1')
		{
			return -3001;
		}
		else if (keyCode == (int) '2')
		{
			return -3002;
		}
		else if (keyCode == (int) '3')
		{
			return -3003;
		}
		else if (keyCode == (int) '4')
		{
			return -3004;
		}
		else if (keyCode == (int) '5')
		{
			return -3005;
		}
		else if (keyCode == (int) '6')
		{
			return -3006;
		}
		else if (keyCode == (int) '7')
		{
			return -3007;
		}
		else if (keyCode == (int) '8')
		{
			return -3008;
		}
		else if (keyCode == (int) '9')
		{
			return -3009;
		}
		else if (keyCode == (int) '#')
		{
			return -3010;
		}
		else if (keyCode == (int) '*')
		{
			return -3011;
		}
		else if (keyCode == Integer.MAX_VALUE)
		{
			return 35;
		}
		else if (keyCode == 1)
		{
			return 36;
		}
		else if (keyCode == 6)
		{
			return 37;
		}
		else if (keyCode == 2)
		{
			return 38;
		}
		else if (keyCode == 5)
		{
			return 39;
		}

		return keyCode;
	}

	/**
	 * Returns a new image rotated clockwise by 90, 180 or 270 degrees. Any other angle, 0
	 * included, returns the source itself.
	 */
	public static Image rotateImage(Image source, int deg)
	{
		if (deg == 0)
		{
			return source;
		}
		if (!(deg == 180 || deg == 90 || deg == 270))
		{
			return source;
		}

		final int width = source.getWidth();
		final int height = source.getHeight();

		// One row is read at a time, so only one row of source pixels is buffered.
		int[] oldRGB = new int[width];
		int[] newRGB = new int[width * height];

		for (int y = 0; y < height; ++y)
		{
			source.getRGB(oldRGB, 0, width, 0, y, width, 1);

			for (int x = 0; x < width; ++x)
			{
				int index = 0;

				if (deg == 90)
				{
					// Clockwise turn: for a 3x2 source, pixel (0,0) lands at index 1, which is row
					// 0, column 1 of the 2-wide result, its top-right corner.
					index = height - y - 1 + x * height;
				}
				else if (deg == 270)
				{
					// Counter-clockwise turn: the same pixel (0,0) lands at 0 + 2 * 2 = 4, which
					// is row 2, column 0, the bottom-left corner.
					index = y + height * (width - x - 1);
				}
				else
				{
					// Half turn: the pixel order is simply reversed.
					index = width * height - (y * width + x) - 1;
				}

				newRGB[index] = oldRGB[x];
			}
		}

		if (deg == 90)
		{
			// Quarter turns swap the dimensions, so the new image is height wide and width tall.
			source = Image.createRGBImage(newRGB, height, width, true);
		}
		else if (deg == 270)
		{
			source = Image.createRGBImage(newRGB, height, width, true);
		}
		else
		{
			source = Image.createRGBImage(newRGB, width, height, true);
		}

		// Collection is skipped once the game is over.
		if (GameSettings.gameOver == false)
		{
			System.gc();
		}

		return source;
	}

	/**
	 * Returns a new image flipped left to right. Fully opaque black pixels become fully
	 * transparent in the result.
	 */
	public static Image mirrorImage(Image source)
	{
		final int width = source.getWidth();
		final int height = source.getHeight();

		int[] oldRGB = new int[width];
		int[] newRGB = new int[width * height];

		for (int y = 0; y < height; ++y)
		{
			source.getRGB(oldRGB, 0, width, 0, y, width, 1);

			for (int x = 0; x < width; ++x)
			{
				if (oldRGB[x] != 0xff000000)
				{
					// Column x moves to column width - x - 1; with width 4, column 0 goes to
					// column 3.
					newRGB[y * width + width - x - 1] = oldRGB[x];
				}
				else
				{
					newRGB[y * width + width - x - 1] = 0x00000000;
				}
			}
		}

		source = Image.createRGBImage(newRGB, width, height, true);

		if (GameSettings.gameOver == false)
		{
			System.gc();
		}

		return source;
	}

	/**
	 * Draws one line per pixel across the gradient axis, blending each channel linearly from
	 * startColor toward endColor. With horizontal set, the lines run horizontally and the colour
	 * changes from top to bottom.
	 */
	public static void drawGradient(Graphics g, int x, int y, int width,
			int height, int startColor, int endColor, boolean horizontal)
	{
		// Splits 0xRRGGBB into channels, so 0x336699 gives red 0x33, green 0x66 and blue 0x99.
		final int startRed = startColor / 256 / 256 % 256;
		final int startGreen = startColor / 256 % 256;
		final int startBlue = startColor % 256;

		final int endRed = endColor / 256 / 256 % 256;
		final int endGreen = endColor / 256 % 256;
		final int endBlue = endColor % 256;

		for (int i = 0; i < (horizontal ? height : width); i++)
		{
			// The ratio runs from 0 up to (n - 1) / n, so the last line stops one step short of
			// endColor.
			float ratio = (float) i / (float) (horizontal ? height : width);
			g.setColor(startRed + (int) (ratio * (endRed - startRed)),
					startGreen + (int) (ratio * (endGreen - startGreen)),
					startBlue + (int) (ratio * (endBlue - startBlue)));

			if (horizontal)
			{
				
				g.drawLine(x, y + i, x + width, y + i);
			}
			else
			{
				g.drawLine(x + i, y, x + i, y + height);
			}
		}
	}

	/**
	 * Returns x of the point (x, y) turned by the given number of quarter turns: 1 gives y, 2
	 * gives -x and 3 gives -y.
	 */
	public static float quadrantX(float quadrant, float x, float y)
	{
		// Adding 4 lets -1 act as 3. Values below -4, or ones that are not whole, match no branch,
		// and the point is returned unturned.
		quadrant = (quadrant + 4) % 4;
		if (quadrant == 1)
		{
			x = y;
		}
		else if (quadrant == 2)
		{
			x = -x;
		}
		else if (quadrant == 3)
		{
			x = -y;
		}

		return x;
	}

	/**
	 * Returns the y matching quadrantX: 1 gives -x, 2 gives -y and 3 gives x, so (1, 0) turned
	 * once becomes (0, -1).
	 */
	public static float quadrantY(float quadrant, float x, float y)
	{
		quadrant = (quadrant + 4) % 4;
		if (quadrant == 1)
		{
			y = -x;
		}
		else if (quadrant == 2)
		{
			y = -y;
		}
		else if (quadrant == 3)
		{
			y = x;
		}

		return y;
	}

	/**
	 * Returns the virtual code that toGameAction turns into LEFT. Under rotation 1, for example,
	 * it returns 1004 (UP), which swapDirection turns into LEFT; the other three getters work the
	 * same way.
	 */
	public static int getLeftAction()
	{
		if (GameSettings.getRotationIndex() == 1)
		{
			return 1004;
		}
		else if (GameSettings.getRotationIndex() == 3)
		{
			return 1003;
		}
		else
		{
			return 1000;
		}
	}

	public static int getUpAction()
	{
		if (GameSettings.getRotationIndex() == 1)
		{
			return 1002;
		}
		else if (GameSettings.getRotationIndex() == 3)
		{
			return 1000;
		}
		else
		{
			return 1004;
		}
	}

	public static int getRightAction()
	{
		if (GameSettings.getRotationIndex() == 1)
		{
			return 1003;
		}
		else if (GameSettings.getRotationIndex() == 3)
		{
			return 1004;
		}
		else
		{
			return 1002;
		}
	}

	/**
	 * Tour 0 writes entry 244, tour 1 writes entry 245, and so on; needs uiText loaded by
	 * initialize.
	 */
	public static void setTourTitle(int tour, String title)
	{
		uiText.setEntry(tour
				+ tourTitleTextId, title);
	}

	public static int getDownAction()
	{
		if (GameSettings.getRotationIndex() == 1)
		{
			return 1000;
		}
		else if (GameSettings.getRotationIndex() == 3)
		{
			return 1002;
		}
		else
		{
			return 1003;
		}
	}
}
