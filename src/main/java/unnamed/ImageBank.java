/*
 * Holds the program's Images in one instance created on first use. The load methods fill the
 * fields in groups, and the unload methods release them by setting them to null so the platform
 * can reclaim them. Each loader reads PNG resources with Image.createImage, and several cut
 * sub-images out of a sheet by region or rotation. Callers must run the matching loader before
 * drawing with a field; for example, GameSprite.draw reads blocks, multiball2 and item. An
 * exception in a loader stops the rest of that group, so fields after the failing resource keep
 * their earlier value or stay null.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageBank
{
	/**
	 * Slot numbers into subButtons, which loadSubButtons allocates with 10 entries for indices 0
	 * to 9. NO_INDEX is not a slot. These fields are static but not final.
	 */
	public static int NO_INDEX = -1;
	public static int INDEX_OK = 0;
	public static int INDEX_BACK = 1;
	public static int INDEX_BACK_ALT = 2;
	public static int INDEX_YES = 3;
	public static int INDEX_NO = 4;
	public static int INDEX_PAUSE = 5;
	public static int INDEX_OPTIONS = 6;
	public static int INDEX_RESUME = 7;
	public static int INDEX_RESTART = 8;
	public static int INDEX_MENU = 9;

	public Image[] subButtons;
	public Image logo;
	public Image beginBg;
	public Image splashBg;
	public Image title;
	public Image splash;
	public Image copyright;
	
	private static ImageBank instance;
	public Image arrow;
	public Image arrowUp;
	public Image arrowDown;
	public Image endBg;
	public Image selectBar;
	public Image slot;
	public Image cannonBotLower;
	public Image cannonBotUpper;
	public Image blocks;
	public Image ball;
	public Image specialType1;
	public Image specialType2;
	public Image blockEffect;
	public Image multiball2;
	public Image multiball3;
	public Image coinGold;
	public Image coinSilver;
	public Image size;
	public Image item;
	public Image score;
	public Image roundWin;
	public Image planet;
	public Image firecracker;
	public Image planetLine;
	public Image time;
	public Image unlimit;
	public Image trophy;
	public Image stadiumTop;
	public Image stadiumBottom;
	public Image stadiumLeft;
	public Image stadiumRight;
	public Image[] backgrounds;
	
	private ImageBank()
	{
	}

	/**
	 * The instance is created on the first call and kept, so every caller shares the same fields.
	 */
	public static final ImageBank getInstance()
	{
		if (instance == null)
		{
			instance = new ImageBank();
		}
		
		return instance;
	}
	
	public final void loadLogo()
	{
		try
		{
			logo = Image.createImage("/images/01_logo.png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void loadBeginEnd()
	{
		try
		{
			Image begin = Image.createImage("/images/02_begin_end.png");
			// Both backgrounds are 176x108 regions of one sheet, at y 0 and at y 104. Sheet rows
			// 104 to 107 therefore appear at the bottom of beginBg and again at the top of endBg.
			beginBg = Image.createImage(begin, 0, 0, 176, 108, Sprite.TRANS_NONE);
			endBg = Image.createImage(begin, 0, 104, 176, 108, Sprite.TRANS_NONE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void loadTitle()
	{
		try
		{
			copyright = Image.createImage("/images/01_copyright.png");
			title = Image.createImage("/images/02_title.png");
			splash = Image.createImage("/images/01_splash.png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void loadSubButtons()
	{
		try
		{
			// A fresh array is allocated on each call, which drops earlier button images.
			// INDEX_BACK and INDEX_BACK_ALT get separate Images decoded from the same file.
			subButtons = new Image[10];
			subButtons[ImageBank.INDEX_OK] = Image.createImage("/images/01_sub_ok.png");
			subButtons[ImageBank.INDEX_BACK] = Image.createImage("/images/01_sub_back.png");
			subButtons[ImageBank.INDEX_BACK_ALT] = Image.createImage("/images/01_sub_back.png");
			subButtons[ImageBank.INDEX_YES] = Image.createImage("/images/01_sub_yes.png");
			subButtons[ImageBank.INDEX_NO] = Image.createImage("/images/01_sub_no.png");
			subButtons[ImageBank.INDEX_PAUSE] = Image.createImage("/images/01_sub_pause.png");
			subButtons[ImageBank.INDEX_OPTIONS] = Image.createImage("/images/01_sub_options.png");
			subButtons[ImageBank.INDEX_RESUME] = Image.createImage("/images/01_sub_resume.png");
			subButtons[ImageBank.INDEX_RESTART] = Image.createImage("/images/01_sub_restart.png");
			subButtons[ImageBank.INDEX_MENU] = Image.createImage("/images/01_sub_menu.png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void unloadTitle()
	{
		logo = null;
		splash = null;
		copyright = null;
	}
	
	/**
	 * Unlike the other loaders, a failure here is ignored without printing, and splashBg keeps its
	 * previous value.
	 */
	public final void loadSplashBg()
	{
		try
		{
			splashBg = Image.createImage("/images/02_splash_bg.png");
		}
		catch (Exception e)
		{
		}
	}
	
	public final void loadBoard()
	{
		try
		{
			slot = Image.createImage("/images/02_slot.png");
			arrow = Image.createImage("/images/02_arrow.png");
			// Rotated copies of arrow, 270 degrees for up and 90 for down, so drawing needs no
			// transform.
			arrowUp = Image.createImage(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), Sprite.TRANS_ROT270);
			arrowDown = Image.createImage(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), Sprite.TRANS_ROT90);
			selectBar = Image.createImage("/images/02_selectbar.png");
			// This decodes the whole cannonbot sheet to keep its lower 400x96 band at y 96.
			// loadCannonBot decodes the sheet again to keep the upper band at y 0.
			cannonBotLower = Image.createImage(Image.createImage("/images/03_cannonbot.png"), 0, 96, 400, 96, Sprite.TRANS_NONE);
			planet = Image.createImage("/images/03_planet.png");
			planetLine = Image.createImage("/images/03_planet_line.png");
			trophy = Image.createImage("/images/03_trophy.png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void loadCannonBot()
	{
		try
		{
			cannonBotUpper = Image.createImage(Image.createImage("/images/03_cannonbot.png"), 0, 0, 400, 96, Sprite.TRANS_NONE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void loadBallAssets()
	{
		try
		{
			ball = Image.createImage("/images/03_ball.png");
			blocks = Image.createImage("/images/03_blocks.png");
			specialType1 = Image.createImage("/images/03_special_type1.png");
			specialType2 = Image.createImage("/images/03_special_type2.png");
			blockEffect = Image.createImage("/images/03_blockeffect.png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void loadItems()
	{
		try
		{
			coinGold = Image.createImage("/images/03_coin_gold.png");
			coinSilver = Image.createImage("/images/03_coin_silver.png");
			multiball2 = Image.createImage("/images/03_multiball2.png");
			multiball3 = Image.createImage("/images/03_multiball3.png");
			size = Image.createImage("/images/03_size.png");
			item = Image.createImage("/images/03_item.png");
			score = Image.createImage("/images/03_score.png");
			roundWin = Image.createImage("/images/03_roundwin.png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void loadStadium()
	{
		try
		{
			firecracker = Image.createImage("/images/03_firecracker.png");
			time = Image.createImage("/images/03_time.png");
			stadiumTop = Image.createImage("/images/03_stadium_top.png");
			stadiumBottom = Image.createImage("/images/03_stadium_bottom.png");
			stadiumLeft = Image.createImage("/images/03_stadium_left.png");
			stadiumRight = Image.createImage("/images/03_stadium_right.png");
			unlimit = Image.createImage("/images/03_unlimit.png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void loadBackground(int id)
	{
		try
		{
			// A new 10-slot array replaces the old one on every call, so only the slot for the
			// latest id holds an image. The sheet is cut in 162-pixel columns; for example, id 3
			// takes x 486 to 647, 175 rows high. An id outside 0 to 9 throws, and the catch prints
			// it after the array has already been replaced.
			backgrounds = new Image[10];
			Image background = Image.createImage("/images/03_background.png");
			backgrounds[id] = Image.createImage(background, (162 * id), 0, 162, 175, Sprite.TRANS_NONE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the board images and splashBg; cannonBotLower, selectBar and the sub-buttons stay
	 * loaded.
	 */
	public final void unloadBoard()
	{
		slot = null;
		arrow = null;
		arrowUp = null;
		arrowDown = null;
		planet = null;
		planetLine = null;
		trophy = null;
		splashBg = null;
	}
	
	/**
	 * Frees what loadBallAssets, loadItems, loadStadium and loadBackground set, while the cannon
	 * images stay. The loop covers the 10 slots that loadBackground allocates.
	 */
	public final void unloadGame()
	{
		if (backgrounds != null)
		{
			for (int i = 0; i < 10; i++)
			{
				if (backgrounds[i] != null)
				{
					backgrounds[i] = null;
				}
			}
			backgrounds = null;
		}
		ball = null;
		blocks = null;
		specialType1 = null;
		specialType2 = null;
		blockEffect = null;
		coinGold = null;
		coinSilver = null;
		multiball2 = null;
		multiball3 = null;
		size = null;
		item = null;
		score = null;
		roundWin = null;
		firecracker = null;
		time = null;
		stadiumTop = null;
		stadiumBottom = null;
		stadiumLeft = null;
		stadiumRight = null;
		unlimit = null;
	}
}
