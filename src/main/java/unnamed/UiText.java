package unnamed;

/**
 * Static UI strings read from a fixed-order text file. Every file-backed field is null until load
 * runs.
 */
public final class UiText
{
    public static String headerText, footerText, okText, cancelText, yesText, noText;
    public static String backText, nextText, prevText, helpText, startLabel, optionsLabel;
    public static String scoreLabel, levelLabel, livesLabel, pauseLabel, resumeLabel, quitLabel;
    public static String saveLabel, loadLabel, muteLabel, soundLabel, musicLabel, hintLabel;
    public static String[] menuItems, optionItems, aboutItems, helpItems, scoreItems, levelItems;
    public static String[] pauseItems, shopItems, creditItems, endItems;
    public static String[] categories;
    public static String[][] categoryItems;
    public static String[] subcategories;
    public static String[][] subcategoryItems;

    /**
     * These punctuation fields are not read from the file and keep their defaults after load.
     */
    public static char separator = '_';
    public static String space = " ";
    public static String openBracket = "[";
    public static String closeBracket = "]";

    public static final void load()
    {
        // All 209 lines are consumed: 30 single entries (six of them skipped), 66 list items, 43
        // category lines and 70 subcategory lines. Adding or removing a read shifts every later
        // field.
        String[] lines = GameView.readLines("/text/userinterface.dat", 209);
        int lineIndex = 0;

        headerText = lines[lineIndex++];
        // Skipped lines still advance the index. The file holds unused entries at 1, 2, 17, 18, 24
        // and 25.
        lineIndex++;
        lineIndex++;
        okText = lines[lineIndex++];
        cancelText = lines[lineIndex++];
        yesText = lines[lineIndex++];
        noText = lines[lineIndex++];
        backText = lines[lineIndex++];
        // footerText comes after backText in the file, not where the declarations put it.
        footerText = lines[lineIndex++];
        nextText = lines[lineIndex++];
        prevText = lines[lineIndex++];
        helpText = lines[lineIndex++];
        startLabel = lines[lineIndex++];
        optionsLabel = lines[lineIndex++];
        scoreLabel = lines[lineIndex++];
        levelLabel = lines[lineIndex++];
        livesLabel = lines[lineIndex++];
        lineIndex++;
        lineIndex++;
        pauseLabel = lines[lineIndex++];
        resumeLabel = lines[lineIndex++];
        quitLabel = lines[lineIndex++];
        saveLabel = lines[lineIndex++];
        loadLabel = lines[lineIndex++];
        lineIndex++;
        lineIndex++;
        muteLabel = lines[lineIndex++];
        soundLabel = lines[lineIndex++];
        musicLabel = lines[lineIndex++];
        hintLabel = lines[lineIndex++];
        // After the single entries lineIndex is 30, and the lists below take lines 30 to 95.
        menuItems = new String[3];
        for (int i = 0; i < menuItems.length; i++)
        {
            menuItems[i] = lines[lineIndex++];
        }
        optionItems = new String[8];
        for (int i = 0; i < optionItems.length; i++)
        {
            optionItems[i] = lines[lineIndex++];
        }
        aboutItems = new String[2];
        for (int i = 0; i < aboutItems.length; i++)
        {
            aboutItems[i] = lines[lineIndex++];
        }
        helpItems = new String[3];
        for (int i = 0; i < helpItems.length; i++)
        {
            helpItems[i] = lines[lineIndex++];
        }
        scoreItems = new String[3];
        for (int i = 0; i < scoreItems.length; i++)
        {
            scoreItems[i] = lines[lineIndex++];
        }
        levelItems = new String[3];
        for (int i = 0; i < levelItems.length; i++)
        {
            levelItems[i] = lines[lineIndex++];
        }
        pauseItems = new String[5];
        for (int i = 0; i < pauseItems.length; i++)
        {
            pauseItems[i] = lines[lineIndex++];
        }
        shopItems = new String[9];
        for (int i = 0; i < shopItems.length; i++)
        {
            shopItems[i] = lines[lineIndex++];
        }
        creditItems = new String[16];
        for (int i = 0; i < creditItems.length; i++)
        {
            creditItems[i] = lines[lineIndex++];
        }
        endItems = new String[14];
        for (int i = 0; i < endItems.length; i++)
        {
            endItems[i] = lines[lineIndex++];
        }

        categories = new String[8];
        // Category item counts 4, 3, 6, 6, 6, 4, 6, 5 must match the file, starting at line 96.
        categoryItems = new String[8][];
        // Only categories 0, 2 and 6 read a title line. The others reuse the previous title, so
        // grouped categories share one string object.
        categories[0] = lines[lineIndex++];
        categoryItems[0] = new String[4];
        for (int i = 0; i < categoryItems[0].length; i++)
        {
            categoryItems[0][i] = lines[lineIndex++];
        }
        // No line is read here; category 1's items follow category 0's directly.
        categories[1] = categories[0];
        categoryItems[1] = new String[3];
        for (int i = 0; i < categoryItems[1].length; i++)
        {
            categoryItems[1][i] = lines[lineIndex++];
        }
        categories[2] = lines[lineIndex++];
        categoryItems[2] = new String[6];
        for (int i = 0; i < categoryItems[2].length; i++)
        {
            categoryItems[2][i] = lines[lineIndex++];
        }
        categories[3] = categories[2];
        categoryItems[3] = new String[6];
        for (int i = 0; i < categoryItems[3].length; i++)
        {
            categoryItems[3][i] = lines[lineIndex++];
        }
        categories[4] = categories[2];
        categoryItems[4] = new String[6];
        for (int i = 0; i < categoryItems[4].length; i++)
        {
            categoryItems[4][i] = lines[lineIndex++];
        }
        categories[5] = categories[2];
        categoryItems[5] = new String[4];
        for (int i = 0; i < categoryItems[5].length; i++)
        {
            categoryItems[5][i] = lines[lineIndex++];
        }
        categories[6] = lines[lineIndex++];
        categoryItems[6] = new String[6];
        for (int i = 0; i < categoryItems[6].length; i++)
        {
            categoryItems[6][i] = lines[lineIndex++];
        }
        categories[7] = categories[6];
        categoryItems[7] = new String[5];
        for (int i = 0; i < categoryItems[7].length; i++)
        {
            categoryItems[7][i] = lines[lineIndex++];
        }

        // Subcategories start at line 139. Titles are read for 0, 2, 4 and 9 only, and every
        // subcategory has six items, so the section spans 4 + 66 = 70 lines.
        subcategories = new String[11];
        subcategoryItems = new String[11][];
        subcategories[0] = lines[lineIndex++];
        subcategoryItems[0] = new String[6];
        for (int i = 0; i < subcategoryItems[0].length; i++)
        {
            subcategoryItems[0][i] = lines[lineIndex++];
        }
        subcategories[1] = subcategories[0];
        subcategoryItems[1] = new String[6];
        for (int i = 0; i < subcategoryItems[1].length; i++)
        {
            subcategoryItems[1][i] = lines[lineIndex++];
        }
        subcategories[2] = lines[lineIndex++];
        subcategoryItems[2] = new String[6];
        for (int i = 0; i < subcategoryItems[2].length; i++)
        {
            subcategoryItems[2][i] = lines[lineIndex++];
        }
        subcategories[3] = subcategories[2];
        subcategoryItems[3] = new String[6];
        for (int i = 0; i < subcategoryItems[3].length; i++)
        {
            subcategoryItems[3][i] = lines[lineIndex++];
        }
        subcategories[4] = lines[lineIndex++];
        subcategoryItems[4] = new String[6];
        for (int i = 0; i < subcategoryItems[4].length; i++)
        {
            subcategoryItems[4][i] = lines[lineIndex++];
        }
        subcategories[5] = subcategories[4];
        subcategoryItems[5] = new String[6];
        for (int i = 0; i < subcategoryItems[5].length; i++)
        {
            subcategoryItems[5][i] = lines[lineIndex++];
        }
        subcategories[6] = subcategories[4];
        subcategoryItems[6] = new String[6];
        for (int i = 0; i < subcategoryItems[6].length; i++)
        {
            subcategoryItems[6][i] = lines[lineIndex++];
        }
        subcategories[7] = subcategories[4];
        subcategoryItems[7] = new String[6];
        for (int i = 0; i < subcategoryItems[7].length; i++)
        {
            subcategoryItems[7][i] = lines[lineIndex++];
        }
        subcategories[8] = subcategories[4];
        subcategoryItems[8] = new String[6];
        for (int i = 0; i < subcategoryItems[8].length; i++)
        {
            subcategoryItems[8][i] = lines[lineIndex++];
        }
        subcategories[9] = lines[lineIndex++];
        subcategoryItems[9] = new String[6];
        for (int i = 0; i < subcategoryItems[9].length; i++)
        {
            subcategoryItems[9][i] = lines[lineIndex++];
        }
        subcategories[10] = subcategories[9];
        subcategoryItems[10] = new String[6];
        for (int i = 0; i < subcategoryItems[10].length; i++)
        {
            subcategoryItems[10][i] = lines[lineIndex++];
        }
    }
}
