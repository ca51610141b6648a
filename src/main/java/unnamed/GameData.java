package unnamed;

import java.util.Random;

public final class GameData
{
    public String titleText, subtitleText, aboutText, scoreText, pauseText, gameOverText;
    public String levelText, winText, loseText, startText, endText, hintText, waitingText;
    public String creditsText, soundText, errorText, promptText, quitText, resumeText, finalText;
    public String[] menuItems, optionItems;
    public Slot[] slots = new Slot[3];
    public GameState state = new GameState();
    public BalanceTable pool = new BalanceTable(), spare = new BalanceTable();
    public Ball[] balls = {new Ball(), new Ball(), new Ball(), new Ball(), new Ball(), new Ball(),
                           new Ball()};
    public GameSprite item = new GameSprite();
    public Shooter shooter = new Shooter();
    public Random random = new Random();

    private static GameData instance;

    private GameData() {}

    public static final GameData getInstance()
    {
        if (instance == null)
        {
            // Created and loaded once, on first use. There is no locking.
            instance = new GameData();
            instance.load();
        }
        return instance;
    }

    private void load()
    {
        // Reads 39 lines. Indices 0 to 38 are used and 7, 8 and 13 are skipped, so these indices
        // fix the file's line order.
        String[] lines = GameView.readLines("/text/game.dat", 39);

        titleText = lines[0];
        subtitleText = lines[1];
        aboutText = lines[2];
        scoreText = lines[3];
        pauseText = lines[4];
        gameOverText = lines[5];
        waitingText = lines[6];
        levelText = lines[9];
        winText = lines[10];
        loseText = lines[11];
        startText = lines[12];
        hintText = lines[14];
        creditsText = lines[15];
        soundText = lines[16];
        errorText = lines[17];
        promptText = lines[18];
        quitText = lines[19];
        resumeText = lines[20];
        finalText = lines[21];

        menuItems = new String[10];
        for (int i = 0; i < menuItems.length; i++)
        {
            // Menu items take lines 22 to 31 and option items take lines 32 to 37.
            menuItems[i] = lines[22 + i];
        }

        optionItems = new String[6];
        for (int i = 0; i < optionItems.length; i++)
        {
            optionItems[i] = lines[32 + i];
        }

        // 32 + 6 = 38, the line right after the option items. Resizing optionItems moves this
        // index.
        endText = lines[32 + optionItems.length];
    }
}
