/*
 * Static holder for interface text read from /text/userinterface.dat. load() walks the lines with
 * one running index, so the order of statements here fixes each field's position in the file. It
 * reads single strings with some lines skipped, then fixed-size arrays, then two two-level menus
 * in which several categories share one heading line. Other code reads the public fields once
 * load() has run.
 */
package unnamed;

public final class UiText
{
    public static String hostTitle, secondPage2, overwritePrompt1, overwritePrompt2, newGamePrompt1;
    public static String newGamePrompt2, secondPage1, secondPage3, secondPage4, loadingText;
    public static String startPrompt, hostInfo1, emptySlot, classTitle, hostInfo2, waitText;
    public static String continuePrompt, connectionError, newGameTitle, loadGameTitle, searchTitle;
    public static String searchingDevices, searchingServices, noDevices;
    public static String[] multiplayerItems, menuItems, clientItems, settingLabels, keyboardOptions;
    public static String[] classNames, keyboardRows, infoLines, introLines, endingLines;
    public static String[] categories;
    public static String[][] categoryItems;
    public static String[] subcategories;
    public static String[][] subcategoryItems;

    public static char separator = '_';
    public static String space = " ";
    public static String openBracket = "[";
    public static String closeBracket = "]";

    public static final void load()
    {
        // The statements below consume exactly 209 lines, indices 0 to 208.
        String[] lines = GameView.readLines("/text/userinterface.dat", 209);
        int lineIndex = 0;

        hostTitle = lines[lineIndex++];
        // Indices 1 and 2 are skipped; overwritePrompt1 is index 3.
        lineIndex++;
        lineIndex++;
        overwritePrompt1 = lines[lineIndex++];
        overwritePrompt2 = lines[lineIndex++];
        newGamePrompt1 = lines[lineIndex++];
        newGamePrompt2 = lines[lineIndex++];
        secondPage1 = lines[lineIndex++];
        // secondPage2 comes after secondPage1 in the file, not where the declarations put it.
        secondPage2 = lines[lineIndex++];
        secondPage3 = lines[lineIndex++];
        secondPage4 = lines[lineIndex++];
        loadingText = lines[lineIndex++];
        startPrompt = lines[lineIndex++];
        hostInfo1 = lines[lineIndex++];
        emptySlot = lines[lineIndex++];
        classTitle = lines[lineIndex++];
        hostInfo2 = lines[lineIndex++];
        // Indices 17 and 18 are skipped, so waitText is index 19.
        lineIndex++;
        lineIndex++;
        waitText = lines[lineIndex++];
        continuePrompt = lines[lineIndex++];
        connectionError = lines[lineIndex++];
        newGameTitle = lines[lineIndex++];
        loadGameTitle = lines[lineIndex++];
        // Indices 24 and 25 are skipped; searchTitle is index 26.
        lineIndex++;
        lineIndex++;
        searchTitle = lines[lineIndex++];
        searchingDevices = lines[lineIndex++];
        searchingServices = lines[lineIndex++];
        noDevices = lines[lineIndex++];
        // Arrays begin at index 30: multiplayer items 30 to 32, menu items 33 to 40, client items
        // 41 and 42.
        multiplayerItems = new String[3];
        for (int i = 0; i < multiplayerItems.length; i++)
        {
            multiplayerItems[i] = lines[lineIndex++];
        }
        menuItems = new String[8];
        for (int i = 0; i < menuItems.length; i++)
        {
            menuItems[i] = lines[lineIndex++];
        }
        clientItems = new String[2];
        for (int i = 0; i < clientItems.length; i++)
        {
            clientItems[i] = lines[lineIndex++];
        }
        settingLabels = new String[3];
        for (int i = 0; i < settingLabels.length; i++)
        {
            settingLabels[i] = lines[lineIndex++];
        }
        keyboardOptions = new String[3];
        for (int i = 0; i < keyboardOptions.length; i++)
        {
            keyboardOptions[i] = lines[lineIndex++];
        }
        classNames = new String[3];
        for (int i = 0; i < classNames.length; i++)
        {
            classNames[i] = lines[lineIndex++];
        }
        keyboardRows = new String[5];
        for (int i = 0; i < keyboardRows.length; i++)
        {
            keyboardRows[i] = lines[lineIndex++];
        }
        infoLines = new String[9];
        for (int i = 0; i < infoLines.length; i++)
        {
            infoLines[i] = lines[lineIndex++];
        }
        introLines = new String[16];
        for (int i = 0; i < introLines.length; i++)
        {
            introLines[i] = lines[lineIndex++];
        }
        endingLines = new String[14];
        for (int i = 0; i < endingLines.length; i++)
        {
            endingLines[i] = lines[lineIndex++];
        }

        // Eight categories share three heading lines at indices 96, 104 and 127. Categories 1, 3
        // to 5 and 7 reuse the previous heading string but still read their own items.
        categories = new String[8];
        categoryItems = new String[8][];
        categories[0] = lines[lineIndex++];
        categoryItems[0] = new String[4];
        for (int i = 0; i < categoryItems[0].length; i++)
        {
            categoryItems[0][i] = lines[lineIndex++];
        }
        // No heading line is read here, so category 1's items follow category 0's directly at 101
        // to 103.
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
        // Index 127 follows the 6 + 6 + 6 + 4 = 22 items that start at 105.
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

        // Eleven subcategories share four heading lines at 139, 152, 165 and 196, and each reads
        // six items.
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
        // Index 152 = 139 + 1 heading + 12 items.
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
        // Index 165 = 152 + 1 + 12; subcategories 4 to 8 then read 30 items under this one
        // heading.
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
        // Index 196 = 165 + 1 + 30.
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
            // The last read, subcategory 10 item 5, is index 208.
            subcategoryItems[10][i] = lines[lineIndex++];
        }
    }
}
