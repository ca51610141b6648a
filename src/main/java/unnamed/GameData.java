/*
 * Lazily created singleton that holds the game's shared data. This covers text read from
 * /text/game.dat, three slots, the game state, two balance tables, seven balls, a sprite, the
 * shooter and one Random. The first getInstance() call builds the object and loads its text, and
 * later calls return the same object. Shooter.randomInt draws its numbers from this Random.
 */
package unnamed;

import java.util.Random;

public final class GameData
{
    public String titleText, speedLabel, accelLabel, leaveGameText, quitGameText, confirmText;
    public String pleaseWaitText, winText, loseText, startText, waitingForPhoneText, roundText;
    public String waitingText, goText, pointWonText, pointLostText, timeUpText, suddenDeathText;
    public String youWinText, youLoseText;
    public String[] menuItems, optionItems;
    /**
     * The array holds three null references until other code stores Slot objects in it.
     */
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
            instance = new GameData();
            // The text is read only once, on the first call.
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
        speedLabel = lines[1];
        accelLabel = lines[2];
        leaveGameText = lines[3];
        quitGameText = lines[4];
        confirmText = lines[5];
        waitingText = lines[6];
        pleaseWaitText = lines[9];
        winText = lines[10];
        loseText = lines[11];
        startText = lines[12];
        roundText = lines[14];
        goText = lines[15];
        pointWonText = lines[16];
        pointLostText = lines[17];
        timeUpText = lines[18];
        suddenDeathText = lines[19];
        youWinText = lines[20];
        youLoseText = lines[21];

        menuItems = new String[10];
        for (int i = 0; i < menuItems.length; i++)
        {
            menuItems[i] = lines[22 + i];
        }

        optionItems = new String[6];
        for (int i = 0; i < optionItems.length; i++)
        {
            optionItems[i] = lines[32 + i];
        }

        // Index 32 + 6 = 38 is the last of the 39 lines, right after the option items.
        waitingForPhoneText = lines[32 + optionItems.length];
    }
}
