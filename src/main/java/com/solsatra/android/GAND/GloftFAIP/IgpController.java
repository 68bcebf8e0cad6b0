/*
 * Shows a full-screen menu of promoted items over a host game and opens the chosen item's URL
 * through the platform. startIgp reads the /dataIGP index and the application properties to decide
 * which items are enabled and what each one opens. enterPromo resets input and starts loading, and
 * the host then calls processAction once per tick, paintScreen each frame and the pointer methods
 * for touches. All state is static, and the state field selects both what paintScreen draws and
 * how processAction reacts: 0 loads one resource step per tick, 1 shows the item carousel, 6
 * builds the URL that handleUrlRequest sends, and 4 frees resources. Items are indexed sections
 * first, then promos, then one GMCL and one CCTL item, and left or right steps stay within
 * sections and promos or within the GMCL and CCTL pair.
 */
package com.solsatra.android.GAND.GloftFAIP;

import app.base.RecordStore;
import app.canvas.GameFont;
import app.canvas.Graphics;
import app.canvas.Image;
import app.canvas.ItemListener;
import app.canvas.MenuItem;
import app.canvas.Screen;
import app.game.GameActivity;
import com.solsatra.android.wrapper.AppUtils;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Implements ItemListener so the host's soft commands can be routed here while the screen is open,
 * and Runnable for the thread started by startPlatformThread; everything else is static.
 */
public class IgpController
        implements ItemListener, Runnable {
    /**
     * A pending request: while non-null, paintScreen passes it to handleUrlRequest instead of
     * drawing. processAction fills it in states 3 and 6, and enableForcedExit and enterPromo fill
     * it directly.
     */
    public static String platformRequestUrl;
    /**
     * Created in setupLanguage and used only for the loading title drawn in state 0.
     */
    private static GameFont loadingFont;
    /**
     * This and the other slot fields below are indices into labels, computed by assignSlots so
     * that they follow the entries used for each item's own name.
     */
    private static int slotMenuTitle;
    private static int slotMenuItem;
    private static int slotLeftTabLabel;
    private static int slotRightTabLabel;
    private static int slotHintText;
    private static int slotOkLabel;
    private static int slotFreemiumFooter;
    private static int slotLoadingText;
    /**
     * Taken from idCounter after the feature ids, so it is one above the last id handed out;
     * runLoadStep compares steps with it.
     */
    private static int defaultCommandId;
    /**
     * Number of section items; they occupy indices 0 to sectionCount - 1, and promo pictures are
     * found by subtracting it from the item index.
     */
    private static int sectionCount;
    /**
     * Index of the GMCL item and the first index of the second arrow group; everything below it
     * forms the first group.
     */
    private static int gmclIndex;
    /**
     * Always gmclIndex + 1 and the last item index; the hint panel position and the forced URL
     * choice treat it specially.
     */
    private static int cctlIndex;
    private static int slotIconA;
    private static int slotIconB;
    private static int slotIconC;
    private static int slotIconD;
    private static int slotCaptionText;
    private static int slotCaptionAlt;
    private static int slotFocusNormal;
    private static int slotFocusAlt;
    private static int slotOverlay;
    private static int slotOverlayAlt;
    private static int slotConfirmText;
    private static int slotCctlSubtitle;
    private static int slotCountLimit;
    private static int slotPromoTitle;
    private static int slotGmclSubtitle;
    private static int slotCctlTitle;
    /**
     * Entry count read from the /dataIGP header. Page n spans pageOffsets[n] to pageOffsets[n +
     * 1], so only pages 0 to pageCount - 2 can be read.
     */
    private static int pageCount;
    private static int[] pageOffsets;
    /**
     * When non-null, readPageBytes returns pages from here instead of reading the file;
     * resetDataBuffers sets it back to null.
     */
    private static byte[][] pageCache;
    /**
     * Shared read cursor for readUnsignedShort, readStringArray and the page parsers. runLoadStep
     * sets it to 0 before each step, and each parser advances it as it consumes bytes.
     */
    private static int readOffset;
    private static byte[] dataBuffer;
    /**
     * Scaled height of largeFont, measured when fonts load; the layout and the state 2 strip size
     * their lines from it.
     */
    private static int largeFontHeight;
    private static Image[] imageCache;
    /**
     * Palette index applied to the chosen font before each draw; callers set it, and several
     * restore the previous value afterwards.
     */
    private static int activeFontSlot;
    /**
     * 0 draws with largeFont, any other value with smallFont.
     */
    private static int activeFontIndex;
    private static int[] history;
    /**
     * Scratch results of the latest text measurement, shared by computeLayout, drawMainPanel and
     * drawHintPanel.
     */
    private static int measuredHeight;
    private static int measuredWidth;
    private static String[] extraLabels;
    /**
     * Counts paints while an arrow is shown pressed; drawMainPanel clears the step flags once it
     * passes 4.
     */
    private static int pressedFrames;
    /**
     * Set by a left or right step in processAction so drawMainPanel shows that arrow pressed for a
     * few frames; a pending left step also blocks right steps.
     */
    private static boolean leftStepPending;
    private static boolean rightStepPending;
    /**
     * One {x, y} pair per rect index constant below, built by computeLayout when loading ends and
     * read by drawing and hit testing.
     */
    private static int[][] layoutRects;
    static GameActivity midlet;
    private static Screen canvas;
    private static String pendingUrl;
    /**
     * Screen mode driving paintScreen and processAction: 0 loading, 1 carousel, 2 loading strip, 3
     * panel with slotConfirmText, 4 closing, 5 suspended, 6 opening the selected URL, 7 set by
     * enableForcedExit.
     */
    private static int state;
    /**
     * Action code handled by the state 1 and state 3 switches: 23 and 24 step left and right, 25
     * and 27 open, 26 goes back, 28 and 29 jump to a group.
     */
    private static int lastAction;
    /**
     * Index into the item arrays of the item on screen; after any move it rests on an enabled
     * item.
     */
    private static int selectedIndex;
    /**
     * State saved by setSuspended when pausing and restored on resume.
     */
    private static int previousState;
    private static String gameTemplate;
    /**
     * Set together with usesTemplate when the URL-TEMPLATE-GAME property exists; it makes item
     * URLs carry ctg and lg parameters.
     */
    private static boolean useGameCode;
    /**
     * When true, item URLs come from the template with values from the category lists instead of
     * from per-item URL properties.
     */
    private static boolean usesTemplate;
    private static String operatorName;
    public static String packageTag;
    /**
     * Sections plus promos plus the GMCL and CCTL items, so it is at least 2; it sizes every
     * per-item array.
     */
    private static int totalItems;
    /**
     * Label strings of the chosen language, parsed in load step 1; entries whose slice has zero
     * length stay null.
     */
    private static String[] labels;
    private static short[] labelOffsets;
    private static String[] sectionNames;
    private static String[] promoNames;
    private static String glclubTitle;
    private static String title;
    private static String vipUrl;
    private static String oviUrl;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    /**
     * Soft commands created in load step 1 only when a host listener was given; their captions
     * come from labels.
     */
    private static MenuItem leftCommand;
    private static MenuItem rightCommand;
    /**
     * Next load step; starts at -1 and counts up past loadStepCount while in state 0.
     */
    private static int loadStep;
    private static int loadStepCount;
    /**
     * Sprites indexed by pack id, allocated in load step -1 and filled in step 3; font ids stay
     * empty here because fonts live in largeFont and smallFont.
     */
    private static Sprite[] widgets;
    private static Sprite largeFont;
    private static Sprite smallFont;
    private static Image backgroundA;
    private static Image backgroundB;
    /**
     * Per-item arrays indexed like selectedIndex: the URL to open, the item type (6 section, 4
     * promo, 7 GMCL, 8 CCTL, as loadDataFile passes to parseItem) and whether the item can be
     * shown.
     */
    private static String[] itemUrls;
    private static int[] itemTypes;
    private static boolean[] itemEnabled;
    /**
     * Copy of selectedIndex made by updateFocusSlot and used as the label index for the item's
     * subtitle.
     */
    private static int lastSelected;
    private static boolean showHint;
    private static byte fillColorA;
    private static byte fillColorB;
    /**
     * Label index of the hint text; updateFocusSlot picks slotFocusAlt for types 4, 6, 7 and 8 and
     * slotFocusNormal otherwise.
     */
    private static int focusSlot;
    /**
     * Size of the hint panel's text area, rounded to whole tiles and padded by drawHintPanel.
     */
    private static int textAreaWidth;
    private static int textAreaHeight;
    /**
     * Anchor of the hint panel, set each paint by updateBannerPosition; drawHintPanel may pull
     * panelCenterY up to keep the panel on screen.
     */
    private static int panelCenterX;
    private static int panelCenterY;
    /**
     * Index into languageCodes and into the per-language label blocks of page 1.
     */
    private static int languageIndex;
    /**
     * TITLE-FREEMIUM property after normalizeText; the string 0 means section items show no title
     * line.
     */
    private static String freemiumText;
    public static String versionString = "2.4";
    /**
     * Built once from versionString at class load.
     */
    public static String versionSignature = new StringBuffer().append("IGP-Signature=").append(IgpController.versionString).toString();
    /**
     * Version string read from page 0; versionString followed by z switches the page kind numbers.
     */
    private static String dataVersion = "";
    private static int logLevel = 0;
    private static String urlKey = "URL";
    private static String igpKey = "IGP";
    private static int marginX = 2;
    /**
     * Used as the back button's x offset from the left edge, the right command's inset from the
     * right edge, and in the footer width.
     */
    private static int marginY = 2;
    private static int marginExtra = 0;
    private static boolean[] featureFlags = new boolean[1];
    /**
     * Each flag read from page 0 gets an id here: enabled ones count up from idCounter, disabled
     * ones count down from noneValue.
     */
    private static int[] featureIds = new int[1];
    public static int noneValue = -1;
    public static int idCounter = 8;
    private static String zvipTag = "ZVIP";
    private static String scfr = "SCFR";
    private static String gmcl = "GMCL";
    private static String cctl = "CCTL";
    /**
     * These keys, like several tags around them, are set to null at the end of startIgp once
     * loading has used them.
     */
    private static String titleFreemiumKey = "TITLE-FREEMIUM";
    private static String titleGlclubKey = "TITLE-GLCLUB";
    private static String urlOperatorKey = "URL-OPERATOR";
    /**
     * Pack ids in pack /1: 0 main widgets, 1 first promo picture, 4 first section icon, 8 drawn
     * for the GMCL item, 9 drawn for the CCTL item, 10 to 17 fonts and their sequences.
     */
    private static int mainSpriteId = 0;
    private static int promoPictureId = 1;
    private static int sectionIcon = 4;
    private static int gmclIcon = 8;
    private static int glclubIcon = 9;
    private static int largeFontId = 10;
    private static int smallFontId = 11;
    private static int largeFontArId = 14;
    private static int smallFontArId = 15;
    private static int largeFontSequencesId = 12;
    private static int smallFontSequencesId = 13;
    private static int largeFontArSequencesId = 16;
    private static int smallFontArSequencesId = 17;
    /**
     * Size of widgets; load step 3 loads every id below it except the font ids.
     */
    private static int widgetCountValue = 18;
    /**
     * Indices into layoutRects; rectCount is the number of entries computeLayout allocates.
     */
    private static int rectTitle = 0;
    private static int rectSubtitle = 1;
    private static int rectTabLeft = 2;
    private static int rectTabRight = 3;
    private static int rectTabLabelLeft = 4;
    private static int rectTabLabelRight = 5;
    private static int rectBanner = 6;
    private static int rectPreview = 7;
    private static int rectCenter = 8;
    private static int rectArrowLeft = 9;
    private static int rectArrowRight = 10;
    private static int rectBackButton = 11;
    private static int rectBadge = 12;
    private static int rectLeftMark = 13;
    private static int rectRightMark = 14;
    private static int rectSlotRight = 15;
    private static int rectSlotLeft = 16;
    private static int rectOkButton = 17;
    private static int rectSlotLeftLabel = 18;
    private static int rectSlotRightLabel = 19;
    private static int rectOkLabel = 20;
    private static int rectFooterLabel = 21;
    private static int rectTabIcon = 22;
    private static int rectReserved = 23;
    private static int rectCommandRight = 24;
    private static int rectCount = 25;
    /**
     * Page kind numbers; loadDataFile renumbers the last three when dataVersionCode becomes 2.
     */
    private static int pageKindA = 0;
    private static int pageKindB = 1;
    private static int pageKindC = 2;
    private static int pageKindD = 3;
    /**
     * Application property names read through lookupAttribute.
     */
    private static String categories = "IGP-CATEGORIES";
    private static String promos = "IGP-PROMOS";
    private static String freemiumKey = "IGP-FREEMIUM";
    private static String templateKey = "URL-TEMPLATE-GAME";
    private static String moreGamesUrlKey = "more_games_url";
    private static String moreGamesStatusKey = "more_games_status";
    /**
     * Filled from the more_games properties; a URL together with status on makes loadDataFile use
     * oviMode instead of the item menu.
     */
    private static String moreGamesUrl = null;
    private static String moreGamesStatus = null;
    private static String enabledValue = "on";
    private static String gameCodePlaceholder = "XXXX";
    private static String gameCodeKey = "XXXX_GAME_IGP_CODE";
    /**
     * Built at class load, so it holds &ctg= followed by the placeholder before startIgp clears
     * these fields; checkSpecialTitle replaces the placeholder with ZVIP.
     */
    private static String gameCodeSuffix = new StringBuffer().append("&ctg=").append(IgpController.gameCodePlaceholder).toString();
    private static String ctgParam = "&ctg=";
    private static String lgParam = "&lg=";
    private static String scTag = "SC";
    private static String frTag = "FR";
    private static String cctlTagTwo = "CCTL";
    private static String separator = ";";
    /**
     * Three flags read from page 0 as 16-bit values equal to 1; flagA makes a 320-tall layout use
     * scaledDepth 0 for largeFont.
     */
    private static boolean flagA = false;
    private static boolean flagB = false;
    private static boolean flagC = true;
    /**
     * Language codes as stored in page 0, and the same list with SP_LATAM mapped to SP.
     */
    public static String[] languageCodesRaw = new String[0];
    private static String[] languageCodes = new String[0];
    /**
     * Set by notifyLaunch when the screen is entered.
     */
    private static boolean igpEntered = false;
    private static boolean oviUrlStoreFlag = false;
    private static boolean drawBorderFlag = true;
    private static long lastTimestamp = 0L;
    private static boolean firstRun = true;
    /**
     * When set, state 6 opens the CCTL item's URL instead of the selected one; handleUrlRequest
     * clears it.
     */
    private static boolean forceUrlFlag = false;
    private static boolean requestLocked = false;
    /**
     * A listener given to startIgp is kept here and put back on the canvas when the screen closes
     * in state 4.
     */
    private static boolean hasCommandListener = false;
    private static ItemListener commandListener = null;
    /**
     * Single instance used as canvas listener while the screen is open and as the Runnable for
     * startPlatformThread.
     */
    public static IgpController instance = null;
    /**
     * True from setupLanguage until state 4 closes the screen; hitTestButton answers only while it
     * is set.
     */
    private static boolean screenOpen = false;
    private static String lastUrl = null;
    /**
     * True once loadDataFile finds at least one enabled item or takes oviMode; paintScreen and
     * processAction do nothing while it is false unless a forced exit runs.
     */
    private static boolean available = false;
    /**
     * Result of checkSpecialTitle, forced to false in oviMode; enableForcedExit and processAction
     * read it.
     */
    private static boolean oviAvailable = false;
    /**
     * Enabled item count from loadDataFile; -1 until then.
     */
    private static int enabledItemCount = -1;
    /**
     * Enabled items below gmclIndex and from gmclIndex on; arrows show and work only when the
     * current group has more than one.
     */
    private static int[] groupCounts = new int[2];
    /**
     * Running numbers for the ctg suffixes of enabled promos and sections, in parse order.
     */
    private static int promoCounter = 0;
    private static int scfrCounter = 0;
    /**
     * True for screens at least 160 pixels tall.
     */
    private static boolean tallScreen = true;
    /**
     * URL-OPERATOR property after filtering; the CCTL item opens it when no template is used, and
     * checkSpecialTitle builds vipUrl from it.
     */
    private static String operatorUrl = "";
    /**
     * When set, entering sends oviUrl at once, and paintScreen and processAction do nothing.
     */
    private static boolean oviMode = false;
    /**
     * Button under the pointer while pressed, as hitTestButton reports; drawMainPanel shows a held
     * arrow pressed from it.
     */
    private static int pointerAction = 0;
    private static int pointerCounter = 0;
    /**
     * When set, the next processAction keeps lastAction as a pointer release or resetSelection
     * left it instead of taking its argument, then clears the flag.
     */
    private static boolean waitingInput = false;
    /**
     * Pointer held on the OK or back button; each selects that button's pressed frame.
     */
    private static boolean pointerOnOk = false;
    private static boolean dragging = false;
    private static boolean swiped = false;
    private static boolean pointerOnBack = false;
    /**
     * Where the current press started, -1 when no press is tracked; onPointerReleased measures
     * swipes from it.
     */
    private static int pointerDownX = -1;
    private static int pointerDownY = -1;
    private static int hitX = -1;
    private static int hitY = -1;
    private static int lastHit = -1;
    private static int lastHitAlt = -1;
    static int pageIndexA = -1;
    static int pageIndexB = -1;
    private static Hashtable placeholderMap = new Hashtable<>();
    /**
     * Set by enableForcedExit and cleared by enterPromo; it makes handleUrlRequest end in state 4
     * and changes processAction's early return.
     */
    private static boolean forcedExit = false;
    private static int dataVersionCode = 0;
    /**
     * When set, the next state 2 tick only clears it.
     */
    private static boolean skipNextTick = false;
    /**
     * Icon size recorded once by load step 6; -1 until then. drawHintPanel uses the width to cap
     * Arabic text.
     */
    private static int widthLimit = -1;
    private static int heightLimit = -1;
    /**
     * Read by paintScreen: the state 2 strip shows only above 1. enterPromo sets it to 0.
     */
    private static int loadDepth = 0;
    /**
     * The first enabled item at entry; load step 6 measures that item's icon.
     */
    private static int initialSelection = 0;
    /**
     * Subtracted from the screen width to place the right tab on screens 481 to 719 wide and 801
     * to 1279 tall.
     */
    private static int maxWidth = 630;

    // Rotation: 1 = 90 degrees, 2 = 180 degrees, 3 = 270 degrees.
    private static Image rotateImage(Image image, int rotation) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] source = new int[width * height];
        int[] rotated = new int[width * height];
        // Pixels are read row-major with scanlength width, so source[row * width + col] is the
        // pixel at column col of row row.
        image.readPixels(source, 0, width, 0, 0, width, height);
        switch (rotation) {
            case 1:
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        // Clockwise quarter turn into a height-wide image: column col, row row
                        // lands at row col, column height - 1 - row. With width 3 and height 2,
                        // the top-left pixel goes to index 1, the top-right corner of the new
                        // image.
                        rotated[(height - 1 - row + col * height)] = source[(row * width + col)];
                    }
                }
                image = Image.createFromPixels(rotated, height, width, true);
                break;
            case 3:
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        // Counter-clockwise quarter turn: column col, row row lands at row width -
                        // 1 - col, column row, so the top-left pixel ends bottom-left.
                        rotated[((width - 1 - col) * height + row)] = source[(row * width + col)];
                    }
                }
                image = Image.createFromPixels(rotated, height, width, true);
                break;
            case 2:
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        // Half turn keeps the size: column col, row row moves to column width - 1
                        // - col, row height - 1 - row.
                        rotated[(width - 1 - col + (height - 1 - row) * width)] = source[(row * width + col)];
                    }
                }
                image = Image.createFromPixels(rotated, width, height, true);
                break;
            // Any other rotation value returns the original image unchanged.
            default:
                break;
        }
        return image;
    }

    private static Sprite createSprite(int packIndex, int paletteMask, int paletteMode, int paletteValue, boolean buildImages, boolean cacheRgb, boolean manualCache) {
        // Loads the sprite from the pack the caller has opened. Each set bit of paletteMask then
        // gets palette work chosen by paletteMode (1 sets both palettes to paletteValue, 2
        // allocates an extra palette, others nothing) and, with buildImages, its module images.
        Sprite sprite = new Sprite();
        sprite.loadSprite(GLLib.loadPackData(packIndex), 0);
        if (manualCache) {
            sprite.setUseManualCacheRGB(true);
        }

        // Runs while any set bit remains at or above i: mask 3 handles palettes 0 and 1, mask 0
        // none. Callers here pass 1 or 3.
        for (int i = 0; paletteMask >> i != 0; i++) {
            if ((paletteMask >> i & 0x1) != 0) {
                switch (paletteMode) {
                    case 1:
                        sprite.setPaletteBoth(i, paletteValue);
                        break;
                    case 2:
                        sprite.allocateExtraPalette(i);
                        break;
                    default:
                        break;
                }

                if (buildImages) {
                    sprite.buildModuleImages(i, 0, -1, -1);
                }
            }
        }

        // Manual RGB caching is switched on after the images are built when both flags ask for it;
        // manualCache switches it on before building.
        if ((buildImages) && (cacheRgb)) {
            sprite.setUseManualCacheRGB(true);
        }

        return sprite;
    }

    /**
     * Wrapper with no palette change, leaving manual caching to cacheRgb; fonts pass false, other
     * widgets true.
     */
    private static Sprite createDefaultSprite(int packIndex, int paletteMask, boolean buildImages, boolean cacheRgb) {
        return createSprite(packIndex, paletteMask, 0, 0, buildImages, cacheRgb, false);
    }

    /**
     * The owner class is ignored; the resource is looked up by name alone.
     */
    public static final InputStream readResource(Class owner, String name) {
        return AppUtils.getResourceAsStream(name);
    }

    /**
     * Draws a label unwrapped, with the screen width as the width limit and the current font and
     * palette.
     */
    private static void drawLabel(int textId, Graphics g, int x, int y, int anchor) {
        drawTextFlag(getString(textId), g, screenWidth, x, y, anchor, false);
    }

    private static void drawLabelFlag(int textId, Graphics g, int x, int y, int anchor, boolean wrap) {
        drawTextFlag(getString(textId), g, screenWidth, x, y, anchor, wrap);
    }

    private static void parseItem(int index, String category, int filterFlags, String listKey, String template, int type) {
        // Decides whether item index is enabled and what URL it opens. With a template, the URL is
        // the category's value from the listKey property put into the template; otherwise CCTL
        // uses operatorUrl and other categories read URL-<category>. Any exception ends the method
        // silently, leaving the item disabled.
        try {
            String freemiumUrl = "";
            String url;
            if (usesTemplate) {
                url = extractValue(lookupAttribute(listKey), category, template);
                if (category.equals(scfr)) {
                    // Sections also need a value under their own name in the IGP-FREEMIUM list; it
                    // is only checked by the filter below.
                    freemiumUrl = extractValue(lookupAttribute(freemiumKey), sectionNames[index], template);
                }
            } else if (category.equals(cctl)) {
                url = operatorUrl;
            } else {
                url = lookupAttribute(urlKey + "-" + category);
            }
            if (category.equals(scfr)) {
                if (usesTemplate) {
                    int pos = url.indexOf(scfr);
                    // Example: a templated URL a/SCFR/b for a section named S1 becomes a/S1/b; a
                    // URL without SCFR is kept. Without a template, URL-SCFR-<name> is read
                    // instead.
                    url = pos >= 0
                            ? url.substring(0, pos) + sectionNames[index] + url.substring(pos + scfr.length())
                            : url;
                } else {
                    url = lookupAttribute(urlKey + "-" + scfr + "-" + sectionNames[index]);
                    freemiumUrl = lookupAttribute(urlKey + "-" + scfr + "-" + sectionNames[index]);
                }
            }
            // Every caller passes flags 7, so null, blank, DEL, NO and 0 values are rejected; for
            // sections the freemium value must pass as well.
            boolean isValid = passesFilter(url, filterFlags);
            boolean isParamValid = category.equals(scfr) ? passesFilter(freemiumUrl, filterFlags) : true;
            if (isValid && isParamValid && ((url.toUpperCase().compareTo("NO") != 0) || (url.toUpperCase().compareTo("0") != 0))) {
                itemEnabled[index] = true;
                IgpController.itemUrls[index] = url;
                if (itemEnabled[index]) {
                    itemTypes[index] = type;
                    switch (type) {
                        case 4:
                            promoCounter += 1;
                            if (useGameCode) {
                                // Numbers count enabled promos in parse order with two digits: the
                                // third gives &ctg=SC03, the twelfth &ctg=SC12.
                                IgpController.itemUrls[index] = (IgpController.itemUrls[index] + ctgParam + scTag + (promoCounter < 10 ? "0" : "") + promoCounter);
                            }
                            break;
                        case 6:
                            scfrCounter += 1;
                            if (useGameCode) {
                                // Sections are numbered the same way with the SCFR tag, for
                                // example &ctg=SCFR01.
                                IgpController.itemUrls[index] = (IgpController.itemUrls[index] + ctgParam + scfr + (scfrCounter < 10 ? "0" : "") + scfrCounter);
                            }
                            break;
                        case 7:
                            if (useGameCode) {
                                // GMCL and CCTL items get a fixed ctg value with no number.
                                IgpController.itemUrls[index] = (IgpController.itemUrls[index] + ctgParam + gmcl);
                            }
                            break;
                        case 8:
                            if (useGameCode) {
                                IgpController.itemUrls[index] = (IgpController.itemUrls[index] + ctgParam + cctl);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static void paintScreen(Graphics g) {
        // Nothing is drawn in oviMode, nor while unavailable unless a forced exit is running.
        if ((oviMode) || ((!available) && (!forcedExit))) return;
        // A pending request is handled instead of drawing on this frame; the next paint draws
        // whatever state handleUrlRequest left.
        if (platformRequestUrl != null) {
            handleUrlRequest();
        } else if (!forcedExit) {
            setClipRect(g, 0, 0, screenWidth, screenHeight);
            // State 0 draws the loading title and progress bar, 1 the carousel with a blinking
            // hint, 2 a loading strip, 3 the carousel under a band with slotConfirmText; other
            // states draw nothing.
            switch (state) {
                case 0:
                    setDrawColor(g, 0);
                    fillRect(g, 0, 0, screenWidth, screenHeight);
                    if ((title != null) && (!title.trim().equals(""))) {
                        setDrawColor(g, 16777215);
                        GLLib.graphics.setStyle(loadingFont);
                        GLLib.drawString(title, centerX, centerY - 10, 33);
                    }
                    drawProgressBar(g, centerY, screenWidth * 3 / 4, loadStep, loadStepCount);
                    break;
                case 1:
                    drawMainPanel(g);
                    // The hint shows during the second half of every second, so it blinks, and
                    // stays while pointerAction is 27 with the pointer off the OK button.
                    if ((System.currentTimeMillis() % 1000L > 500L) || ((pointerAction == 27) && (!pointerOnOk))) {
                        if (selectedIndex != cctlIndex) {
                            drawHintPanel(g, true);
                        } else {
                            drawHintPanel(g, false);
                        }
                    }
                    break;
                case 2:
                    // Example: with largeFontHeight 16 and centerY 160 the strip spans y 134 to
                    // 166 and the label sits at y 142.
                    if (loadDepth > 1) {
                        int h = largeFontHeight;
                        int startY = centerY - h - 10;
                        setDrawColor(g, 6324884);
                        fillRect(g, 0, startY, screenWidth, h * 2);
                        // The palette slot is switched to 0 for this label only and restored
                        // afterwards.
                        int savedSlot = activeFontSlot;
                        activeFontSlot = 0;
                        drawLabel(slotLoadingText, g, centerX, (h >> 1) + startY, 65);
                        activeFontSlot = savedSlot;
                    }
                    break;
                case 3: {
                    drawMainPanel(g);
                    int h = screenHeight;
                    int w = screenWidth;
                    // Band at 40 percent of the height: with h 320, y is 128, the outer fill
                    // covers 127 to 193 and the inner one 128 to 192.
                    int y = h * 40 / 100;
                    // The bottom strip's height follows the back button frame's width minus 5.
                    int margin = getSpriteWidth(mainSpriteId, 0) - 5;
                    fillRectColor(g, 0, y - 1, w, h - (y - 1) * 2, -1);
                    fillRectColor(g, 0, y, w, h - y * 2, -220209185);
                    drawBorderFlag = false;
                    setDrawColor(g, 16777215);
                    fillRect(g, 0, h - (margin + 1), w, margin + 1);
                    setDrawColor(g, -220209185);
                    fillRect(g, 0, h - margin, w, margin);
                    activeFontSlot = 1;
                    drawLabelFlag(slotConfirmText, g, w >> 1, h >> 1, 3, true);
                    drawBackButton(g);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Colours are given as RGB ints and converted with GLLib.toDeviceColor before use.
     */
    private static void setDrawColor(Graphics g, int color) {
        g.setColor(GLLib.toDeviceColor(color));
    }

    /**
     * Same as the five-argument form with no host listener, so no soft commands are created.
     */
    public static void startIgp(GameActivity midlet, Screen canvas, int screenWidth, int screenHeight) {
        startIgp(midlet, canvas, screenWidth, screenHeight, null);
    }

    public static void startIgp(GameActivity midlet, Screen canvas, int screenWidth, int screenHeight, ItemListener itemListener) {
        logDebug(new StringBuffer().append("initialize(midlet = ").append(midlet).append(", game = ").append(canvas).append(", screenWidth = ").append(screenWidth).append(", screenHeight = ").append(screenHeight).append(", cmdListener = ").append(itemListener).append(")").toString());
        // The screen size is stored on every call, even a repeated one that returns early below.
        IgpController.screenWidth = screenWidth;
        IgpController.screenHeight = screenHeight;
        centerX = (IgpController.screenWidth >> 1);
        centerY = (IgpController.screenHeight >> 1);
        tallScreen = (IgpController.screenHeight >= 160);
        if (2 > IgpController.screenWidth) {
            marginX = 2;
        }
        if (2 > IgpController.screenWidth) {
            marginY = 2;
        }
        // After a call has stored the midlet, later calls only refresh the size fields above.
        if (IgpController.midlet != null) {
            logDebug("MIDlet instance was already initialized");
            return;
        }
        if (midlet == null) {
            logDebug("MIDlet instance can't be null");
        }
        if (canvas == null) {
            logDebug("Canvas instance can't be null");
            return;
        }
        // With a listener, the shared instance is created so the canvas can be pointed at it while
        // the screen is open.
        if (itemListener != null) {
            hasCommandListener = true;
            if (instance == null) {
                instance = new IgpController();
            }
            commandListener = itemListener;
        }
        IgpController.midlet = midlet;
        IgpController.canvas = canvas;
        // Order matters: loadDataFile sets operatorUrl and useGameCode, which checkSpecialTitle
        // reads to build vipUrl.
        loadDataFile();
        new StringBuffer().append(versionSignature).append("").toString();
        oviAvailable = checkSpecialTitle();
        if ((oviAvailable) && (oviMode)) {
            oviAvailable = false;
        }
        // These keys and tags are needed only by the two calls above; after them the fields are
        // null, so any lookup that uses them must happen before this point.
        gameTemplate = null;
        templateKey = null;
        categories = null;
        titleFreemiumKey = null;
        titleGlclubKey = null;
        urlOperatorKey = null;
        urlKey = null;
        igpKey = null;
        gameCodePlaceholder = null;
        gameCodeSuffix = null;
        scTag = null;
        ctgParam = null;
        cctlTagTwo = null;
        separator = null;
        promos = null;
        packageTag = null;
    }

    private static void logMessage(String message, int level) {
    }

    /**
     * Unwrapped text with the default limit of 10 lines.
     */
    private static void drawTextAt(String text, Graphics g, int width, int x, int y, int anchor) {
        drawTextFull(text, g, width, x, y, anchor, 10, false);
    }

    private static void drawTextFull(String text, Graphics g, int width, int x, int y, int anchor, int lineCount, boolean wrap) {
        // Wrapped text is split to the given width and drawn up to lineCount lines; unwrapped text
        // is drawn on one line. In both cases the font chosen by activeFontIndex first gets
        // palette activeFontSlot.
        if (wrap) {
            if (activeFontIndex == 0) {
                largeFont.setPaletteForAllImages(activeFontSlot);
                short[] wrapArray = largeFont.wrapText(text, width, 0, Sprite.debugMode);
                largeFont.drawWrappedText(g, text, wrapArray, x, y, 0, lineCount, anchor, -1);
            } else {
                smallFont.setPaletteForAllImages(activeFontSlot);
                short[] wrapArray = smallFont.wrapText(text, width, 0, Sprite.debugMode);
                smallFont.drawWrappedText(g, text, wrapArray, x, y, 0, lineCount, anchor, -1);
            }
        } else if (activeFontIndex == 0) {
            largeFont.setPaletteForAllImages(activeFontSlot);
            largeFont.drawString(g, text, x, y, anchor);
        } else {
            smallFont.setPaletteForAllImages(activeFontSlot);
            smallFont.drawString(g, text, x, y, anchor);
        }
    }

    private static void drawTextFlag(String text, Graphics g, int width, int x, int y, int anchor, boolean wrap) {
        drawTextFull(text, g, width, x, y, anchor, 10, wrap);
    }

    private static void updateCommands(boolean showLeft, boolean showRight) {
        // Both commands are removed first, so calling this again never adds a command twice; then
        // only the requested ones are added back, right before left.
        if (rightCommand != null) {
            canvas.removeItem(rightCommand);
        }
        if (leftCommand != null) {
            canvas.removeItem(leftCommand);
        }
        if (showRight) {
            canvas.addItem(rightCommand);
        }
        if (showLeft) {
            canvas.addItem(leftCommand);
        }
    }

    /**
     * Lays out the string-table indices that follow the per-item labels. An empty name array
     * counts as length 1. With 3 sections and 2 promos, slotCctlSubtitle is 5, and each later
     * slot is one more, up to slotLoadingText at 27.
     */
    private static void assignSlots(String[] promoNames, String[] sectionNames) {
        int max = 0;
        if (sectionNames.length - 1 > 0) {
            max = sectionNames.length - 1;
        }
        // Equals the section count, with an empty list counting as 1.
        slotCountLimit = (max + 1);
        int max2 = 0;
        if (promoNames.length - 1 > 0) {
            max2 = promoNames.length - 1;
        }
        slotCctlSubtitle = (max + max2 + 1 + 1);
        slotIconA = (slotCctlSubtitle + 1);
        slotIconB = (slotIconA + 1);
        slotIconC = (slotIconB + 1);
        slotIconD = (slotIconC + 1);
        slotCaptionText = (slotIconD + 1);
        slotCaptionAlt = (slotCaptionText + 1);
        slotFocusNormal = (slotCaptionAlt + 1);
        slotFocusAlt = (slotFocusNormal + 1);
        slotOverlay = (slotFocusAlt + 1);
        slotOverlayAlt = (slotOverlay + 1);
        slotPromoTitle = (slotOverlayAlt + 1);
        slotGmclSubtitle = (slotPromoTitle + 1);
        slotCctlTitle = (slotGmclSubtitle + 1);
        slotMenuTitle = (slotCctlTitle + 1);
        slotMenuItem = (slotMenuTitle + 1);
        slotLeftTabLabel = (slotMenuItem + 1);
        slotRightTabLabel = (slotLeftTabLabel + 1);
        slotHintText = (slotRightTabLabel + 1);
        slotOkLabel = (slotHintText + 1);
        slotFreemiumFooter = (slotOkLabel + 1);
        slotConfirmText = (slotFreemiumFooter + 1);
        slotLoadingText = (slotConfirmText + 1);
    }

    private static void handleUrlRequest() {
        // An empty or null request does nothing. The field is cleared before the platform call so
        // a repaint cannot issue it again; failures are ignored and the code waits 200 ms before
        // moving on.
        if ((platformRequestUrl != null) && (platformRequestUrl.length() > 0)) {
            forceUrlFlag = false;
            String url = platformRequestUrl;
            platformRequestUrl = null;
            logDebug(new StringBuffer().append("urlPlatformRequest = ").append(url).toString());
            try {
                midlet.platformRequest(url);
                Thread.sleep(200L);
            } catch (Exception e) {
            }
            // Afterwards the carousel comes back, or, during a forced exit, state 4 closes the
            // screen on the next tick.
            if (!forcedExit) {
                state = 1;
            } else {
                state = 4;
            }
        }
    }

    public static String transformChars(String text) {
        // Reorders a copy of the characters with GLLib.reorderChars; getString applies it to every
        // label in AR.
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        GLLib.reorderChars(chars, chars.length);
        return String.valueOf(chars);
    }

    public static String normalizeText(String text) {
        // A missing property becomes the string 0, which drawMainPanel treats as no title.
        if (text == null) {
            return "0";
        }
        text = text.toUpperCase();
        // The variable is reused: first as a landscape flag, then as the loop index.
        int i = screenWidth >= screenHeight ? 1 : 0;
        boolean dropLineBreaks = false;
        if ((i != 0) && (screenWidth == 320)) {
            dropLineBreaks = true;
        }
        char[] chars = text.toCharArray();
        text = "";
        for (i = 0; i < chars.length; i++) {
            char c = chars[i];
            // On 320-wide landscape screens line breaks are dropped.
            if ((!dropLineBreaks) || (c != '\n')) {
                // A line break between two non-space characters gets a space before it, so A
                // newline B becomes A, space, newline, B; on 320-wide landscape screens it becomes
                // AB.
                if ((c == '\n') && (i > 0) && (i < chars.length - 1) && (chars[(i - 1)] != ' ') && (chars[(i + 1)] != ' ')) {
                    text = new StringBuffer().append(text).append(' ').toString();
                }
                text = new StringBuffer().append(text).append(c).toString();
            }
        }
        return text;
    }

    private static final String lookupAttribute(String key) {
        // Returns the raw property. For URL-TEMPLATE-GAME and URL-OPERATOR the first
        // XXXX_GAME_IGP_CODE is replaced by the trimmed GAME-IGP-CODE property, so
        // a-XXXX_GAME_IGP_CODE-b with code G1 becomes a-G1-b. If GAME-IGP-CODE is missing, trim
        // throws and the caller's catch handles it.
        String value = midlet.getAppProperty(key);
        if ((value != null) && (value != "")) {
            if ((key.compareTo(templateKey) == 0) || (key.compareTo(urlOperatorKey) == 0)) {
                String gameCode = midlet.getAppProperty("GAME-IGP-CODE").trim();
                int pos = value.indexOf(gameCodeKey);
                if (pos >= 0) {
                    value = value.substring(0, pos) + gameCode + value.substring(pos + gameCodeKey.length());
                }
            }
        }
        return value;
    }

    private static void logDebug(String message) {
        logMessage(message, logLevel);
    }

    private static int getSpriteWidth(int id, int frame) {
        // Zero when sprites are not loaded or that id is empty, so layout and hit tests work out
        // to zero sizes instead of failing.
        return (widgets != null) && (widgets[id] != null) ? widgets[id].getFrameBoxWidth(frame) : 0;
    }

    private static int getSpriteHeight(int id, int frame) {
        return (widgets != null) && (widgets[id] != null) ? widgets[id].getFrameBoxHeight(frame) : 0;
    }

    public static void onPointerReleased(int x, int y) {
        // Releases are ignored while loading. The button under the release point is the default
        // result.
        if (state == 0) return;
        int buttonId = hitTestButton(x, y);
        int screenW = screenWidth;
        int screenH = screenHeight;
        int okH = getSpriteHeight(mainSpriteId, 10);
        int tabH = getSpriteHeight(mainSpriteId, 15);
        int arrowW = getSpriteWidth(mainSpriteId, 6);
        int arrowH = getSpriteHeight(mainSpriteId, 6);
        // Example: on a 480-wide screen the threshold is 48, so a press at x 300 released at x 240
        // counts as a swipe.
        int swipeThresh = screenW * 10 / 100;
        // A horizontal swipe outside the arrows switches the page.
        if ((Math.abs(pointerDownX - x) > swipeThresh)
                && (y < screenH - okH) && (y > tabH) && ((pointerDownX >= arrowW) || (pointerDownY <= layoutRects[rectArrowLeft][1]) || (pointerDownY >= layoutRects[rectArrowLeft][1] + arrowH)) && ((pointerDownX <= screenW - arrowW) || (pointerDownY <= layoutRects[rectArrowRight][1]) || (pointerDownY >= layoutRects[rectArrowRight][1] + arrowH)) && (pointerDownY >= tabH) && (pointerDownY <= screenH - okH)) {
            // Dragging rightward gives 23 and leftward 24, the same codes as the left and right
            // arrows; swiped keeps the arrow from showing pressed.
            if (pointerDownX - x < 0) {
                buttonId = 23;
                swiped = true;
            } else {
                buttonId = 24;
                swiped = true;
            }
        }
        // A recognised action is stored with waitingInput set, so the next processAction uses it
        // instead of its own argument.
        if (buttonId != 0) {
            lastAction = buttonId;
            dragging = false;
            waitingInput = true;
        }
        // Pointer state is always reset so the next press records a new origin.
        pointerAction = 0;
        pointerCounter = 0;
        pointerOnOk = false;
        pointerOnBack = false;
        pointerDownX = -1;
        pointerDownY = -1;
    }

    public static void onPointerPressed(int x, int y) {
        // The first call of a press stores the origin; later calls while it is set only update
        // pointerAction, which drawMainPanel uses to show a held arrow.
        if (state == 0) return;
        int buttonId = hitTestButton(x, y);
        if (buttonId != 0) {
            pointerAction = buttonId;
        }
        if ((pointerDownX == -1) || (pointerDownY == -1)) {
            pointerDownX = x;
            pointerDownY = y;
        }
    }

    public static void onPointerDown(int x, int y) {
        if (state == 0) return;
        // Starts a new press by clearing the previous action and button flags, then records it
        // like any pressed position.
        lastAction = 0;
        pointerAction = 0;
        pointerOnOk = false;
        pointerOnBack = false;
        onPointerPressed(x, y);
    }

    private static int hitTestButton(int x, int y) {
        // Returns 0 for negative coordinates, while loading, or when the screen is closed. Checks
        // run in order: tab row, left arrow, right arrow, OK, back, then the preview picture,
        // which also counts as OK.
        if ((x < 0) || (y < 0)) return 0;
        int result = 0;
        int screenW = screenWidth;
        int screenH = screenHeight;
        if ((state != 0) && (screenOpen)) {
            if ((y > layoutRects[rectTabLeft][1]) && (y < layoutRects[rectTabLeft][1] + getSpriteHeight(mainSpriteId, 15) + 0)) {
                // Tapping the tab of the group already shown returns nothing here. For widths
                // between 481 and 719 with heights between 801 and 1279, the tab zones shrink. At
                // 600 wide the left zone is x < 240 and the right zone is x > 360.
                if ((screenW <= 480) || (screenW >= 720) || (screenH <= 800) || (screenH >= 1280)) {
                    if (x < screenW >> 1) {
                        if (selectedIndex > sectionNames.length + promoNames.length - 1) {
                            return 28;
                        }
                    } else if (selectedIndex < sectionNames.length + promoNames.length) {
                        return 29;
                    }
                } else if (x < (screenW >> 1) - (screenW - 480 >> 1)) {
                    if (selectedIndex > sectionNames.length + promoNames.length - 1) {
                        return 28;
                    }
                } else if (x > (screenW >> 1) + (screenW - 480 >> 1)) {
                    if (selectedIndex < sectionNames.length + promoNames.length) {
                        return 29;
                    }
                }
            }

            // Same animated offset as drawMainPanel, 1 to 5 pixels (phase 0 gives 5, phase 4 gives
            // 1), so the hit zone moves with the drawn arrow.
            int arrowOffset = Math.abs((int) (System.currentTimeMillis() / 80L % 8L) - 4) + 1;
            if ((x > layoutRects[rectArrowLeft][0] + arrowOffset) && (x < layoutRects[rectArrowLeft][0] + getSpriteWidth(mainSpriteId, 6) + arrowOffset) && (y > layoutRects[rectArrowLeft][1]) && (y < layoutRects[rectArrowLeft][1] + getSpriteHeight(mainSpriteId, 6))) {
                result = 23;
            } else if ((x > layoutRects[rectArrowRight][0] - arrowOffset) && (x < layoutRects[rectArrowRight][0] + getSpriteWidth(mainSpriteId, 4) - arrowOffset) && (y > layoutRects[rectArrowRight][1]) && (y < layoutRects[rectArrowRight][1] + getSpriteHeight(mainSpriteId, 4))) {
                result = 24;
            } else if (((itemTypes[selectedIndex] == 7) || (itemTypes[selectedIndex] == 8)) && (x > layoutRects[rectOkButton][0]) && (x < layoutRects[rectOkButton][0] + getSpriteWidth(mainSpriteId, 10)) && (y > layoutRects[rectOkButton][1]) && (y < layoutRects[rectOkButton][1] + getSpriteHeight(mainSpriteId, 10))) {
                pointerOnOk = true;
                result = 25;
            } else if ((x > layoutRects[rectOkButton][0]) && (x < layoutRects[rectOkButton][0] + getSpriteWidth(mainSpriteId, 10)) && (y > layoutRects[rectOkButton][1]) && (y < layoutRects[rectOkButton][1] + getSpriteHeight(mainSpriteId, 10))) {
                pointerOnOk = true;
                result = 25;
            } else if ((x > layoutRects[rectBackButton][0] + 0) && (x < layoutRects[rectBackButton][0] + getSpriteWidth(mainSpriteId, 0) + 0) && (y > layoutRects[rectBackButton][1] + 0) && (y < layoutRects[rectBackButton][1] + getSpriteHeight(mainSpriteId, 0) + 0)) {
                pointerOnBack = true;
                result = 26;
            } else {
                // Tapping the preview picture also opens the item.
                int w = getSpriteWidth(promoPictureId, 0);
                int h = getSpriteHeight(promoPictureId, 0);
                if ((x > layoutRects[rectPreview][0]) && (x < w + layoutRects[rectPreview][0]) && (y > layoutRects[rectPreview][1]) && (y < h + layoutRects[rectPreview][1])) {
                    result = 25;
                }
            }
        }

        return result;
    }

    private static InputStream openDataStream(String name) {
        // The class argument is ignored by readResource.
        return readResource("a".getClass(), name);
    }

    /**
     * Finds "key=value" in a ';'-separated list and puts the value in place of the XXXX
     * placeholder in template. For example, list "SCFR=abc;GMCL=0", key "SCFR" and template
     * "pre-XXXX-post" give "pre-abc-post". Returns "" when an argument is null, the key is absent,
     * or template is blank.
     */
    private static String extractValue(String list, String key, String template) {
        try {
            if ((template == null) || (list == null) || (key == null)) {
                return "";
            }

            int startIndex = list.indexOf(key + "=");
            String result = template.trim();
            if ((startIndex < 0) || (result.length() <= 0)) {
                return "";
            }

            String value = "";

            startIndex += key.length() + 1;

            // The value runs to the next ';' after it or to the end of the list; the first
            // occurrence of key= is used.
            int separatorIndex = list.indexOf(separator, startIndex);

            value = list.substring(startIndex, separatorIndex < 0 ? list.length() : separatorIndex).trim();
            if ((value.length() == 0) || (value.compareTo("0") == 0) || (value.toUpperCase().compareTo("NO") == 0)) {
                return "";
            }

            // DEL, and any value for key OP, come back raw without the template.
            if ((value.toUpperCase().compareTo("DEL") == 0) || (key.compareTo("OP") == 0)) {
                return value;
            }

            // Only the first XXXX in the template is replaced.
            int pos = result.indexOf(gameCodePlaceholder);
            if (pos >= 0) {
                result = result.substring(0, pos) + value + result.substring(pos + gameCodePlaceholder.length());
            }

            return result;
        } catch (Exception e) {
        }
        return "";
    }

    private static byte[] readPageBytes(int page) {
        // Returns null for a page outside 0 to pageCount - 2, an empty page or a failed read.
        // Example: with 4 entries, page 1 starts 18 + pageOffsets[1] bytes into the file.
        byte[] result = null;
        if ((page >= 0) && (page < pageCount - 1)) {
            int size = pageOffsets[(page + 1)] - pageOffsets[page];
            if (size != 0) {
                if (pageCache != null) {
                    result = pageCache[page];
                } else {
                    try {
                        InputStream stream = openDataStream("/dataIGP");

                        // Skip the header: entry count (2 bytes) and one 4-byte offset per entry.
                        stream.skip(pageCount * 4 + 2 + pageOffsets[page]);

                        result = new byte[size];
                        int remaining = result.length;
                        // A read may return fewer bytes than asked, so this loops; at end of
                        // stream it stops and the rest of the array stays zero.
                        while (remaining > 0) {
                            int count = stream.read(result, result.length - remaining, remaining);
                            if (count < 0) {
                                break;
                            }
                            remaining -= count;
                        }

                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

    private static int pageTypeFor(int index) {
        // Types 4, 6, 7 and 8 are returned as they are, anything else as -1; state 2 uses the
        // result as the load step to run.
        int type = 4;
        if (itemTypes[index] == 6) {
            type = itemTypes[index];
        } else if (itemTypes[index] == 4) {
            type = itemTypes[index];
        } else if (itemTypes[index] == 7) {
            type = 7;
        } else if (itemTypes[index] == 8) {
            type = 8;
        } else {
            type = -1;
        }
        return type;
    }

    private static void runLoadStep(int step) {
        // Performs one loading step per call: -1 allocates the sprite array, 1 reads labels and
        // makes commands, 2 loads fonts, 3 loads the other sprites, 6 records an icon size; other
        // steps do nothing. Any exception is swallowed, so a failed step leaves its fields as they
        // were.
        try {
            readOffset = 0;
            switch (step) {
                case -1:
                    widgets = new Sprite[widgetCountValue];
                    break;
                case 0:
                case 4:
                case 5:
                case 7:
                case 8:
                    break;
                case 1: {
                    // The header is read again here because loadDataFile dropped it after reading
                    // page 0.
                    readDataHeader();
                    byte[] buffer = readPageBytes(step);
                    // Each language block is a 16-bit length followed by that many bytes; the loop
                    // skips languageIndex blocks, so language 2 skips two.
                    for (int i = 0; i < languageIndex; i++) {
                        readOffset = readUnsignedShort(buffer) + readOffset;
                    }
                    // Skips the chosen block's own length, then reads the text length and copies
                    // that many UTF-8 bytes.
                    readUnsignedShort(buffer);
                    int textLength = readUnsignedShort(buffer);
                    labels = new String[textLength];
                    byte[] textBytes = new byte[textLength];
                    System.arraycopy(buffer, readOffset, textBytes, 0, textLength);
                    readOffset += textLength;
                    readUnsignedShort(buffer);

                    // The label count is a little-endian 16-bit value.
                    int low = buffer[(readOffset++)] & 0xFF;
                    int count = (buffer[(readOffset++)] & 0xFF) << 8 | low;

                    labelOffsets = new short[count];
                    // The table stores count-1 little-endian end offsets, and the last end is the
                    // text length. For example, ends 3 and 7 with textLength = 10 give the slices
                    // [0,3), [3,7) and [7,10).
                    for (int k = 0; k < count - 1; k++) {
                        labelOffsets[k] = ((short) ((buffer[(readOffset++)] & 0xFF) + ((buffer[(readOffset++)] & 0xFF) << 8)));
                    }
                    labelOffsets[(count - 1)] = ((short) textLength);
                    for (int k = 0; k < count; k++) {
                        int offset = k == 0 ? 0 : labelOffsets[(k - 1)] & 0xFFFF;
                        int len = (labelOffsets[k] & 0xFFFF) - offset;
                        // A zero-length slice leaves its label null.
                        if (len != 0) {
                            try {
                                labels[k] = new String(textBytes, offset, len, "UTF-8");
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Commands are created here because their captions come from the labels just
                    // read.
                    if (hasCommandListener) {
                        leftCommand = new MenuItem(getString(slotCaptionText), 4, 1);
                        rightCommand = new MenuItem(getString(slotCaptionAlt), 2, 1);
                        updateCommands(true, true);
                    }
                    break;
                }
                case 2: {
                    GLLib.openPack("/1");

                    // Arabic uses its own font and sequence ids and turns frame mapping on; other
                    // languages turn it off. The pack is opened and closed within this step.
                    int fontId = largeFontId;
                    int sequencesId = largeFontSequencesId;
                    if (languageCodes[languageIndex].equals("AR")) {
                        fontId = largeFontArId;
                        sequencesId = largeFontArSequencesId;
                        Sprite.setFrameMappingEnabled(true);
                    } else {
                        Sprite.setFrameMappingEnabled(false);
                    }
                    largeFont = createDefaultSprite(fontId, 3, true, false);

                    short[] seq1 = (short[]) GLLib.loadPackArray(sequencesId);
                    largeFont.loadSequences(seq1);
                    largeFontHeight = largeFont.getScaledHeight();
                    Sprite.setSeparatorChar('|');
                    fontId = smallFontId;
                    sequencesId = smallFontSequencesId;
                    if (languageCodes[languageIndex].equals("AR")) {
                        fontId = smallFontArId;
                        sequencesId = smallFontArSequencesId;
                        Sprite.setFrameMappingEnabled(true);
                    } else {
                        Sprite.setFrameMappingEnabled(false);
                    }
                    smallFont = createDefaultSprite(fontId, 3, true, false);

                    short[] seq2 = (short[]) GLLib.loadPackArray(sequencesId);
                    smallFont.loadSequences(seq2);

                    Sprite.setSeparatorChar('|');
                    // Per-height tuning. Example: at 240 x 320 in a non-AR language, largeFont
                    // gets scaledDepth 0 and lineOffset -4, and smallFont gets scaledMaxWidth 3
                    // and lineOffset 0.
                    if (screenHeight <= 160) {
                        largeFont.scaledMaxWidth = 2;
                        if (languageCodes[languageIndex].equals("AR")) {
                            largeFont.lineOffset = 1;
                        } else {
                            largeFont.lineOffset = 0;
                        }
                    } else if (screenHeight > 220) {
                        if (screenHeight <= 320) {
                            largeFont.scaledDepth = -1;

                            if ((screenWidth == 240) || (flagA)) {
                                largeFont.scaledDepth = 0;
                            }
                            smallFont.scaledMaxWidth = 3;
                            smallFont.lineOffset = 0;
                            if ((screenHeight <= screenWidth) || (!languageCodes[languageIndex].equals("AR"))) {
                                largeFont.lineOffset = -4;
                            } else {
                                largeFont.lineOffset = 2;
                            }
                        } else if (screenHeight <= 360) {
                            smallFont.scaledDepth = -1;
                            if (screenWidth == 480) {
                                smallFont.scaledDepth = 0;
                            }
                        } else if (screenHeight <= 480) {
                            smallFont.scaledDepth = 0;
                            smallFont.scaledMaxWidth = 6;
                            if (screenWidth == 320) {
                                smallFont.scaledDepth = 0;
                            }
                        }
                    }
                    // Arabic sets the depth of both fonts to 1 after the size tuning.
                    if (languageCodes[languageIndex].equals("AR")) {
                        largeFont.scaledDepth = 1;
                        if (smallFont != null) {
                            smallFont.scaledDepth = 1;
                        }
                    }
                    GLLib.closePack();
                    break;
                }
                case 3:
                    GLLib.openPack("/1");
                    // With widgetCountValue 18 and ids 10 to 17 reserved for fonts, this loads ids
                    // 0 to 9.
                    for (int i = 0; i < widgetCountValue; i++) {
                        if ((i != largeFontId) && (i != largeFontSequencesId) && (i != smallFontId) && (i != smallFontSequencesId) && (i != largeFontArId) && (i != largeFontArSequencesId) && (i != smallFontArId) && (i != smallFontArSequencesId)) {
                            widgets[i] = createDefaultSprite(i, 1, true, true);
                        }
                    }
                    GLLib.closePack();
                    break;
                case 6:
                    // Records the size of the first selected item's icon only once. drawHintPanel
                    // later caps AR text width with it.
                    if ((selectedIndex == initialSelection) && (widthLimit == -1) && (heightLimit == -1)) {
                        widthLimit = getSpriteWidth(sectionIcon + selectedIndex, 0);
                        heightLimit = getSpriteHeight(sectionIcon + selectedIndex, 0);
                    }
                    break;
                default:
                    if (step == defaultCommandId) {
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    public static boolean processAction(int action) {
        // Advances the screen by one tick. Returns true when the call was ignored or the screen
        // has just closed in state 4, false after a normal tick.
        boolean result = true;
        if (oviMode) {
            return result;
        }

        // During a forced exit nothing is processed; the result is false only while oviAvailable
        // and not yet in state 4.
        if (forcedExit) {
            if ((oviAvailable) && (state != 4)) {
                result = false;
            }
            return result;
        }
        if (!available) {
            return result;
        }

        // A pointer action stored by onPointerReleased, or the 0 left by resetSelection, takes the
        // place of this call's action once.
        if (waitingInput) {
            waitingInput = false;
        } else {
            lastAction = action;
        }
        switch (state) {
            case 0:
                // Loading runs from loadStep -1 up to loadStepCount, one runLoadStep call per
                // tick. The step after the last one switches to state 1 and builds the layout,
                // which needs the sprites loaded by the earlier steps.
                if (loadStep >= loadStepCount) {
                    state = 1;
                    updateFocusSlot();
                    computeLayout();
                } else {
                    runLoadStep(loadStep);
                }
                // Example: with 6 items loadStepCount is 10, so steps -1 to 9 run on eleven ticks
                // and the twelfth switches to state 1.
                loadStep += 1;
                break;
            case 1:
                switch (lastAction) {
                    case 23: {
                        // Group 0 is every item below gmclIndex, and group 1 is the GMCL and
                        // CCTL pair. Arrows move only inside the current group and wrap at its
                        // ends.
                        int group = selectedIndex >= gmclIndex ? 1 : 0;

                        // Example: with gmclIndex 5 and 7 items, stepping left from 0 goes to 4
                        // and from 5 goes to 6. The loop ends because the group holds another
                        // enabled item.
                        if (groupCounts[group] > 1) {
                            if (selectedIndex == 0) {
                                selectedIndex = gmclIndex - 1;
                            } else if (selectedIndex == gmclIndex) {
                                selectedIndex = totalItems - 1;
                            } else {
                                selectedIndex -= 1;
                            }
                            while (!itemEnabled[selectedIndex]) {
                                if (selectedIndex == 0) {
                                    selectedIndex = gmclIndex - 1;
                                } else if (selectedIndex == gmclIndex) {
                                    selectedIndex = totalItems - 1;
                                } else {
                                    selectedIndex -= 1;
                                }
                            }
                            leftStepPending = true;

                            updateFocusSlot();
                        }
                        break;
                    }
                    case 24: {
                        int group = selectedIndex >= gmclIndex ? 1 : 0;

                        if (groupCounts[group] > 1) {
                            // A right step is skipped while a left step's pressed arrow is still
                            // showing, though the focus slot is still refreshed.
                            if (!leftStepPending) {
                                if (selectedIndex == gmclIndex - 1) {
                                    selectedIndex = 0;
                                } else if (selectedIndex == totalItems - 1) {
                                    selectedIndex = gmclIndex;
                                } else {
                                    selectedIndex += 1;
                                }
                                while (!itemEnabled[selectedIndex]) {
                                    if (selectedIndex == gmclIndex - 1) {
                                        selectedIndex = 0;
                                    } else if (selectedIndex == totalItems - 1) {
                                        selectedIndex = gmclIndex;
                                    } else {
                                        selectedIndex += 1;
                                    }
                                }
                                rightStepPending = true;
                            }
                            updateFocusSlot();
                        }
                        break;
                    }
                    case 25:
                    case 27:
                        // The URL is built on the next tick in state 6.
                        state = 6;
                        break;
                    case 26:
                        // Cleanup happens on the next tick in state 4.
                        state = 4;
                        break;
                    case 28:
                        // A group without an enabled item keeps the selection where it is.
                        if (groupCounts[0] == 0) {
                            break;
                        }
                        // Scans group 0 from index 0 for the first enabled item; the count check
                        // above guarantees one exists.
                        selectedIndex = 0;
                        while (!itemEnabled[selectedIndex]) {
                            if (selectedIndex == gmclIndex - 1) {
                                selectedIndex = 0;
                            } else {
                                selectedIndex += 1;
                            }
                        }
                        updateFocusSlot();
                        break;
                    case 29:
                        if (groupCounts[1] == 0) {
                            break;
                        }
                        // Same scan for the GMCL and CCTL group.
                        selectedIndex = gmclIndex;
                        while (!itemEnabled[selectedIndex]) {
                            if (selectedIndex == totalItems - 1) {
                                selectedIndex = gmclIndex;
                            } else {
                                selectedIndex += 1;
                            }
                        }
                        updateFocusSlot();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                if (skipNextTick) {
                    skipNextTick = false;
                } else {
                    // Frees the item sprites, then runs the load step that matches the selected
                    // item's type before returning to the carousel.
                    releaseResources(false);
                    loadStep = pageTypeFor(selectedIndex);
                    runLoadStep(loadStep);
                    state = 1;
                }
                break;
            case 3:
                switch (lastAction) {
                    case 25:
                    case 30:
                        // 25 and 30 confirm the pending URL, 26 cancels it and returns to the
                        // carousel.
                        platformRequestUrl = pendingUrl;
                        break;
                    case 26:
                        state = 1;
                        pendingUrl = null;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // Releases everything, gives the canvas back to the host listener and removes the
                // commands; this is the only branch of the switch that returns true.
                releaseResources(true);
                if (hasCommandListener) {
                    canvas.setListener(commandListener);
                    releaseCommands();
                }
                screenOpen = false;
                return result;
            case 6: {
                String url;
                if (forceUrlFlag) {
                    url = itemUrls[cctlIndex];
                } else {
                    url = itemUrls[selectedIndex];
                }
                // An empty URL requests nothing and leaves state 6 in place, so later ticks try
                // again.
                if ((url != null) && (url.length() > 0)) {
                    if (useGameCode) {
                        // With game codes, the language goes into the lg parameter: a URL without
                        // it gets &lg=FR appended, and an existing two-letter code is replaced, so
                        // a&lg=EN&b becomes a&lg=FR&b.
                        int index = url.indexOf(lgParam);
                        if (index == -1) {
                            url = new StringBuffer().append(url).append(lgParam).append(languageCodes[languageIndex]).toString();
                        } else {
                            url = new StringBuffer().append(url.substring(0, index)).append(lgParam).append(languageCodes[languageIndex]).append(url.substring(index + lgParam.length() + 2)).toString();
                        }
                    }

                    // paintScreen picks this up, and handleUrlRequest then moves to state 1 or 4.
                    platformRequestUrl = url;
                }
                break;
            }
            default:
                break;
        }
        result = false;
        return result;
    }

    private static void drawMainPanel(Graphics g) {
        // Draws the whole carousel: background, title and subtitle by item type, preview picture,
        // tabs, OK button with its label, tab icon, arrows when the group has more than one item,
        // and the back button. It reads layoutRects, so computeLayout must have run.
        int screenW = screenWidth;
        int screenH = screenHeight;
        updateBannerPosition();
        setDrawColor(g, 16777215);
        if (featureFlags[0]) {
            setDrawColor(g, 0);
        }
        if (backgroundB != null) {
            g.drawImage(backgroundB, 0, 0, 0);
        } else {
            setDrawColor(g, 16777215);
            fillRect(g, 0, 0, screenW, screenH);
        }
        int labelX = layoutRects[rectTitle][0];
        int labelY = layoutRects[rectTitle][1];
        int subtitleX = layoutRects[rectSubtitle][0];
        int subtitleY = layoutRects[rectSubtitle][1];
        int previewX = layoutRects[rectPreview][0];
        int previewY = layoutRects[rectPreview][1];
        int badgeX = layoutRects[rectBadge][0];
        int badgeY = layoutRects[rectBadge][1];
        int bannerX = layoutRects[rectBanner][0];
        int bannerY = layoutRects[rectBanner][1];
        int leftMarkX = layoutRects[rectLeftMark][0];
        int leftMarkY = layoutRects[rectLeftMark][1];
        int rightMarkX = layoutRects[rectRightMark][0];
        int rightMarkY = layoutRects[rectRightMark][1];
        int footerLabelX = layoutRects[rectFooterLabel][0];
        int footerLabelY = layoutRects[rectFooterLabel][1];
        int tabIconY = layoutRects[rectTabIcon][1];
        drawWidget(g, mainSpriteId, 9, bannerX, bannerY, 20);
        activeFontSlot = 1;
        activeFontIndex = 0;
        // Section items show the TITLE-FREEMIUM text, the item's own label, its icon at id 4 plus
        // the index, a badge and, except for operator TMUS, the footer text.
        if (itemTypes[selectedIndex] == 6) {
            if (!freemiumText.equals("0")) {
                // activeFontIndex is 0 here, so only largeFont's maximum width is raised to 10 for
                // Arabic at 640 or 800 by 480 and set back to 3 afterwards.
                if ((languageCodes[languageIndex].equals("AR")) && ((screenW == 640) || (screenW == 800)) && (screenH == 480)) {
                    if (activeFontIndex == 0) {
                        largeFont.scaledMaxWidth = 10;
                    } else {
                        smallFont.scaledMaxWidth = 10;
                    }
                }
                drawTextAt(freemiumText, g, screenW, labelX, labelY, 3);
                if ((languageCodes[languageIndex].equals("AR")) && ((screenW == 640) || (screenW == 800)) && (screenH == 480)) {
                    if (activeFontIndex == 0) {
                        largeFont.scaledMaxWidth = 3;
                    } else {
                        smallFont.scaledMaxWidth = 3;
                    }
                }
            }
            drawTextAt(getString(lastSelected), g, screenW, subtitleX, subtitleY, 3);
            drawWidget(g, selectedIndex + sectionIcon, 0, previewX, previewY, 18);
            drawWidget(g, mainSpriteId, 8, badgeX, badgeY, 18);
            if ((operatorName == null) || (!operatorName.equals("TMUS"))) {
                int savedFontIndex = activeFontIndex;
                activeFontIndex = 1;
                // Footer width: on portrait screens the full width, otherwise half of what is left
                // beside the OK button. Example: width 480, margin 2 and OK width 100 give 189.
                int halfWidth = screenW - marginY - getSpriteWidth(mainSpriteId, 10) >> 1;
                int maxTextWidth = screenH > screenW ? screenW : halfWidth;
                drawTextFlag(getString(slotFreemiumFooter), g, maxTextWidth - 1, footerLabelX, footerLabelY, 3, true);
                activeFontIndex = savedFontIndex;
            }
        } else if (itemTypes[selectedIndex] == 7) {
            if (!glclubTitle.equals("0")) {
                if ((languageCodes[languageIndex].equals("AR")) && ((screenW == 640) || (screenW == 800)) && (screenH == 480)) {
                    if (activeFontIndex == 0) {
                        largeFont.scaledMaxWidth = 10;
                    } else {
                        smallFont.scaledMaxWidth = 10;
                    }
                }
                drawTextAt(glclubTitle, g, screenW, labelX, labelY, 3);
                if ((languageCodes[languageIndex].equals("AR")) && ((screenW == 640) || (screenW == 800)) && (screenH == 480)) {
                    if (activeFontIndex == 0) {
                        largeFont.scaledMaxWidth = 3;
                    } else {
                        smallFont.scaledMaxWidth = 3;
                    }
                }
            }
            drawTextAt(getString(slotGmclSubtitle), g, screenW, subtitleX, subtitleY, 3);
            drawWidget(g, gmclIcon, 0, previewX, previewY, 18);
        } else if (itemTypes[selectedIndex] == 8) {
            drawTextAt(getString(slotCctlTitle), g, screenW, labelX, labelY, 3);
            drawTextAt(getString(slotCctlSubtitle), g, screenW * 3 / 4, subtitleX, subtitleY, 3);
            drawWidget(g, glclubIcon, 0, previewX, previewY, 18);
        } else {
            activeFontSlot = 1;
            drawTextAt(getString(slotPromoTitle), g, screenW, labelX, labelY, 3);
            drawTextAt(getString(lastSelected), g, screenW * 3 / 4, subtitleX, subtitleY, 3);
            // Promo pictures start at id 1: the first promo, at index sectionCount, uses widget 1.
            drawWidget(g, selectedIndex - sectionCount + promoPictureId, 0, previewX, previewY, 18);
        }
        drawWidget(g, mainSpriteId, 2, leftMarkX, leftMarkY, 20);
        drawWidget(g, mainSpriteId, 3, rightMarkX, rightMarkY, 20);

        int tabLeftX = layoutRects[rectTabLeft][0];
        int tabLeftY = layoutRects[rectTabLeft][1];
        int tabRightX = layoutRects[rectTabRight][0];
        int tabRightY = layoutRects[rectTabRight][1];
        int okX = layoutRects[rectOkButton][0];
        int okY = layoutRects[rectOkButton][1];
        int tabLabelLeftX = layoutRects[rectTabLabelLeft][0];
        int tabLabelLeftY = layoutRects[rectTabLabelLeft][1];
        int tabLabelRightX = layoutRects[rectTabLabelRight][0];
        int tabLabelRightY = layoutRects[rectTabLabelRight][1];
        int okLabelX = layoutRects[rectOkLabel][0];
        int okLabelY = layoutRects[rectOkLabel][1];

        // Tab frames depend on which group is selected and on the screen size.
        if ((itemTypes[selectedIndex] != 7) && (itemTypes[selectedIndex] != 8)) {
            int rightTabFrame = 17;
            int leftTabFrame = 16;
            if (((screenW == 240) && (screenH == 320)) || ((screenW == 480) && (screenH == 854))) {
                rightTabFrame = 33;
                leftTabFrame = 32;
            }
            if (((screenW > 800) && (screenH >= 480)) || ((screenW > 480) && (screenW < 720) && (screenH > 800) && (screenH < 1280))) {
                rightTabFrame = 44;
                leftTabFrame = 43;
            }
            drawWidget(g, mainSpriteId, rightTabFrame, tabRightX, tabRightY, 18);
            drawWidget(g, mainSpriteId, leftTabFrame, tabLeftX, tabLeftY, 18);
        } else {
            int leftTabFrame = 15;
            int rightTabFrame = 18;
            if (((screenW == 240) && (screenH == 320)) || ((screenW == 480) && (screenH == 854))) {
                leftTabFrame = 31;
                rightTabFrame = 34;
            }
            if (((screenW > 800) && (screenH >= 480)) || ((screenW > 480) && (screenW < 720) && (screenH > 800) && (screenH < 1280))) {
                leftTabFrame = 42;
                rightTabFrame = 45;
            }
            drawWidget(g, mainSpriteId, leftTabFrame, tabLeftX, tabLeftY, 18);
            drawWidget(g, mainSpriteId, rightTabFrame, tabRightX, tabRightY, 18);
        }

        int iconW = getSpriteWidth(mainSpriteId, 19);
        int okW = getSpriteWidth(mainSpriteId, 10);
        int okH = getSpriteHeight(mainSpriteId, 10);

        // Frame 11 while the pointer is on OK, 13 otherwise; the label palette switches to 1 with
        // it.
        int okFrame = pointerOnOk ? 11 : 13;
        drawWidget(g, mainSpriteId, okFrame, okX, okY, 18);

        activeFontSlot = 0;
        if (pointerOnOk) {
            activeFontSlot = 1;
        }
        // The OK label is wrapped to the button width minus the icon and 4 pixels; when the first
        // entry of the wrap array is above 1, the text is drawn wrapped and its measured width is
        // capped.
        short[] lines = largeFont.wrapText(getString(slotOkLabel), okW - iconW - 4, 0, Sprite.debugMode);

        measuredWidth = Sprite.getFrameWord(lines, 0);
        if (lines[0] > 1) {
            measuredWidth = okW - iconW - 8;
        }
        // Example: OK width 100, icon 20 and text 50 leave 26 spare, so icon and text start about
        // 13 pixels in from the button's left edge.
        int spare = okW - (measuredWidth + iconW + 4);
        int padding;
        if (spare < 0) {
            padding = 0;
        } else {
            padding = spare >> 1;
        }
        drawWidget(g, mainSpriteId, 19, okLabelX - (okW >> 1) + padding, (okH >> 1) + okY - (getSpriteHeight(mainSpriteId, 19) >> 1), 18);
        // For Arabic at 320 x 240, the width limit drops to 2 for the OK label and returns to 3
        // after.
        if ((languageCodes[languageIndex].equals("AR")) && (screenW == 320) && (screenH == 240)) {
            if (activeFontIndex == 0) {
                largeFont.scaledMaxWidth = 2;
            } else {
                smallFont.scaledMaxWidth = 2;
            }
        }
        if (lines[0] > 1) {
            drawTextFlag(getString(slotOkLabel), g, okW - iconW - 4, (iconW >> 1) + okLabelX + 4, okLabelY - 2, 3, true);
        } else {
            drawTextAt(getString(slotOkLabel), g, screenW, okLabelX - (okW >> 1) + padding + iconW + 2, okLabelY - 2, 6);
        }
        if ((languageCodes[languageIndex].equals("AR")) && (screenW == 320) && (screenH == 240)) {
            if (activeFontIndex == 0) {
                largeFont.scaledMaxWidth = 3;
            } else {
                smallFont.scaledMaxWidth = 3;
            }
        }
        activeFontSlot = 0;

        drawTextAt(getString(slotLeftTabLabel), g, screenW, tabLabelLeftX, tabLabelLeftY, 3);

        drawTextAt(getString(slotRightTabLabel), g, screenW, tabLabelRightX, tabLabelRightY, 3);
        // French measures the label with a trailing space, which widens the gap to the tab icon.
        if (languageCodes[languageIndex].equals("FR")) {
            lines = largeFont.wrapText(new StringBuffer().append(getString(slotRightTabLabel)).append(" ").toString(), screenW, 0, Sprite.debugMode);
        } else {
            lines = largeFont.wrapText(getString(slotRightTabLabel), screenW, 0, Sprite.debugMode);
        }
        measuredWidth = Sprite.getFrameWord(lines, 0);
        int gap;
        if (languageCodes[languageIndex].equals("AR")) {
            // The icon sits before the label in Arabic and after it otherwise, half the label
            // width plus this gap from its centre.
            gap = screenH >= 720 ? 12 : 6;
        } else {
            gap = 3;
        }

        if (languageCodes[languageIndex].equals("AR")) {
            drawWidget(g, mainSpriteId, 29, tabLabelRightX - (measuredWidth >> 1) - gap, tabIconY, 18);
        } else {
            drawWidget(g, mainSpriteId, 29, (measuredWidth >> 1) + tabLabelRightX + gap, tabIconY, 18);
        }
        int group = selectedIndex >= gmclIndex ? 1 : 0;
        if (groupCounts[group] > 1) {
            // Arrows sway by 1 to 5 pixels with the clock, matching hitTestButton.
            int swing = Math.abs((int) (System.currentTimeMillis() / 80L % 8L) - 4);
            int leftArrowFrame = 6;
            int rightArrowFrame = 4;
            int arrowOffset = swing + 1;

            int leftArrowX = layoutRects[rectArrowLeft][0];
            int leftArrowY = layoutRects[rectArrowLeft][1];
            int rightArrowX = layoutRects[rectArrowRight][0];
            int rightArrowY = layoutRects[rectArrowRight][1];
            // A step or a held pointer shows the pressed frame unless it came from a swipe; each
            // pressed arrow adds to pressedFrames, so one pending arrow shows pressed for five
            // paints.
            if ((leftStepPending) || (pointerAction == 23)) {
                if (!swiped) {
                    leftArrowFrame = 7;
                }
                pressedFrames += 1;
            }
            if ((rightStepPending) || (pointerAction == 24)) {
                if (!swiped) {
                    rightArrowFrame = 5;
                }
                pressedFrames += 1;
            }
            drawWidget(g, mainSpriteId, leftArrowFrame, leftArrowX + arrowOffset, leftArrowY, 36);
            drawWidget(g, mainSpriteId, rightArrowFrame, rightArrowX - arrowOffset, rightArrowY, 36);
            if (pressedFrames > 4) {
                leftStepPending = false;
                rightStepPending = false;
                pressedFrames = 0;
                swiped = false;
            }
        }
        drawBackButton(g);
    }

    private static void drawHintPanel(Graphics g, boolean betweenArrows) {
        // Draws the hint text in a panel of tiles centred horizontally on panelCenterX;
        // betweenArrows limits the wrap width to the space between the arrows.
        if (showHint) {
            int screenW = screenWidth;
            int screenH = screenHeight;

            int arrowLeftX = layoutRects[rectArrowLeft][0];
            // The space between the arrows minus the arrow width and 16 pixels.
            int maxW = layoutRects[rectArrowRight][0] - arrowLeftX - getSpriteWidth(mainSpriteId, 6) - 16;
            if (betweenArrows) {
                screenW = maxW;
            }
            int tileW = getSpriteWidth(mainSpriteId, 20);
            int tileH = getSpriteHeight(mainSpriteId, 20);
            int columnW = getSpriteWidth(mainSpriteId, 25);
            int stripeH = getSpriteHeight(mainSpriteId, 25);
            getSpriteWidth(mainSpriteId, 26);
            getSpriteHeight(mainSpriteId, 26);

            int savedSlot = activeFontSlot;
            activeFontSlot = 0;
            largeFont.measureText(getString(focusSlot), null);
            short[] lines = largeFont.wrapText(getString(focusSlot), screenW, 999, Sprite.debugMode);
            measuredWidth = Sprite.textWidth;
            // Arabic text is capped at the recorded icon width minus 30 when it would be wider.
            if ((languageCodes[languageIndex].equals("AR")) && (measuredWidth >= widthLimit) && (widthLimit > 0)) {
                measuredWidth = widthLimit - 30;
            }
            measuredHeight = Sprite.getFrameOriginX(lines, 0);

            textAreaWidth = measuredWidth;
            textAreaHeight = measuredHeight;
            // Width is rounded up to whole columns: 95 with 10-pixel columns becomes 100, giving
            // 10 middle tiles.
            if (textAreaWidth % columnW != 0) {
                textAreaWidth = ((textAreaWidth / columnW + 1) * columnW);
            }
            int colCount = textAreaWidth / columnW;

            int minHeight = getSpriteHeight(mainSpriteId, 10);
            if (textAreaHeight < minHeight) {
                textAreaHeight = minHeight;
            }
            textAreaWidth += (tileW << 1);
            // Keeps the panel above the screen's bottom edge by moving its centre up.
            if (panelCenterY + textAreaHeight + (stripeH << 1) > screenH) {
                panelCenterY = (screenH - textAreaHeight - (stripeH << 1));
            }
            int panelX = panelCenterX - (textAreaWidth >> 1);
            int panelY = panelCenterY + (textAreaHeight >> 1);

            setDrawColor(g, -1030069);
            fillRect(g, panelX, panelY + tileH, textAreaWidth, textAreaHeight - (tileH << 1));

            // The top row uses frames 20, 22 and 21, the bottom row 23, 25 and 24, with the middle
            // tiles repeated colCount times.
            drawWidget(g, mainSpriteId, 20, panelX, panelY, 17);
            drawWidget(g, mainSpriteId, 23, panelX, textAreaHeight + panelY - stripeH, 17);

            int x = panelX + tileW;
            for (int j = 0; j < colCount; j++) {
                drawWidget(g, mainSpriteId, 22, x, panelY, 17);
                drawWidget(g, mainSpriteId, 25, x, textAreaHeight + panelY - stripeH, 17);
                x += columnW;
            }

            drawWidget(g, mainSpriteId, 21, x, panelY, 17);
            drawWidget(g, mainSpriteId, 24, x, textAreaHeight + panelY - stripeH, 17);

            drawTextFlag(getString(focusSlot), g, screenW, panelCenterX, panelCenterY + textAreaHeight + tileH, 3, true);
            activeFontSlot = savedSlot;
        }
    }

    private static boolean readDataHeader() {
        // Reads the little-endian 16-bit entry count and one 32-bit offset per entry; bytes 03 00
        // mean 3 entries. Cached data is dropped first, and any failure returns false.
        boolean success = false;
        resetDataBuffers();
        try {
            InputStream input = openDataStream("/dataIGP");

            pageCount = input.read() & 0xFF;
            pageCount += ((input.read() & 0xFF) << 8);
            pageOffsets = new int[pageCount];
            for (int i = 0; i < pageCount; i++) {
                pageOffsets[i] = (input.read() & 0xFF);
                pageOffsets[i] += ((input.read() & 0xFF) << 8);
                pageOffsets[i] += ((input.read() & 0xFF) << 16);
                pageOffsets[i] += ((input.read() & 0xFF) << 24);
            }
            input.close();
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    private static void resetDataBuffers() {
        pageOffsets = null;
        pageCache = null;
        pageCount = 0;
    }

    private static void loadDataFile() {
        try {
            if (!readDataHeader()) {
                logDebug("dataIGP file can't be loaded or found.");
                available = false;
                return;
            }

            // Page 0 holds, in order, a skipped 16-bit value, the package tag, the operator name,
            // three skipped blocks, three flags, language codes, section, promo and extra names,
            // the feature flags and the data version.
            byte[] indexInfo = readPageBytes(0);
            readUnsignedShort(indexInfo);

            int packageTagLen = readUnsignedShort(indexInfo);
            packageTag = new String(indexInfo, readOffset, packageTagLen);
            readOffset += packageTagLen;

            int operatorLen = readUnsignedShort(indexInfo);
            operatorName = new String(indexInfo, readOffset, operatorLen);
            readOffset += operatorLen;

            // Each skip adds a block's length to the cursor after the length itself is read.
            readOffset = readUnsignedShort(indexInfo) + readOffset;
            readOffset = readUnsignedShort(indexInfo) + readOffset;
            readOffset = readUnsignedShort(indexInfo) + readOffset;

            flagA = (readUnsignedShort(indexInfo) == 1);
            flagB = (readUnsignedShort(indexInfo) == 1);
            flagC = (readUnsignedShort(indexInfo) == 1);

            languageCodesRaw = readStringArray(indexInfo);
            languageCodes = normalizeLanguages();

            sectionNames = readStringArray(indexInfo);
            promoNames = readStringArray(indexInfo);
            extraLabels = readStringArray(indexInfo);

            for (int i = 0; i < featureFlags.length; i++) {
                featureFlags[i] = (readUnsignedShort(indexInfo) == 1);
            }
            try {
                int dataVersionLen = readUnsignedShort(indexInfo);

                dataVersion = new String(indexInfo, readOffset, dataVersionLen);

                logDebug(new StringBuffer().append("IGP dataIGP version: ").append(dataVersion).toString());
                // Only an exact match with versionString plus z renumbers the page kinds; versions
                // that do not start with versionString are only logged.
                if (dataVersion.equals(new StringBuffer().append(versionString).append("z").toString())) {
                    dataVersionCode = 2;
                    pageKindB = 2;
                    pageKindC = 4;
                    pageKindD = 5;
                }

                if (!dataVersion.startsWith(versionString)) {
                    logDebug(new StringBuffer().append("Invalid dataIGP file, dataIGP file IGP Version : ").append(dataVersion).toString());

                    logDebug(new StringBuffer().append("IGP Class version : ").append(versionString).toString());
                }
            } catch (Exception e) {
                available = false;
            }
            // The header is dropped again; load step 1 reads it back.
            resetDataBuffers();
        } catch (Exception e) {
            available = false;
            return;
        }
        // Reached only after page 0 parsed, since every failure path above returns.
        assignSlots(promoNames, sectionNames);

        // Item indices are laid out as sections in [0, sectionCount), promos up to gmclIndex,
        // then the GMCL item at gmclIndex and the CCTL item at cctlIndex.
        totalItems = (sectionNames.length + promoNames.length + 1 + 1);
        // Example: an enabled flag takes id 9 and defaultCommandId becomes 10; a disabled one
        // takes -2 and defaultCommandId becomes 9.
        for (int i = 0; i < featureFlags.length; i++) {
            if (featureFlags[i]) {
                featureIds[i] = (++idCounter);
            } else {
                featureIds[i] = (--noneValue);
            }
        }
        defaultCommandId = (++idCounter);
        itemUrls = new String[totalItems];
        itemEnabled = new boolean[totalItems];
        itemTypes = new int[totalItems];
        for (int i = 0; i < itemEnabled.length; i++) {
            itemEnabled[i] = false;
        }
        sectionCount = sectionNames.length;
        gmclIndex = (sectionCount + promoNames.length);
        cctlIndex = (gmclIndex + 1);
        moreGamesUrl = lookupAttribute(moreGamesUrlKey);
        moreGamesStatus = lookupAttribute(moreGamesStatusKey);
        // The item menu is built unless both more_games properties are set and the status equals
        // on, ignoring case; in that case the screen only opens that URL.
        if ((moreGamesUrl == null) || (moreGamesStatus == null) || (!moreGamesStatus.toLowerCase().equals(enabledValue.toLowerCase()))) {
            try {
                // A template property switches on template URLs and game-code parameters for every
                // item.
                gameTemplate = lookupAttribute(templateKey);
                if (gameTemplate != null) {
                    gameTemplate = gameTemplate.trim();
                    usesTemplate = true;
                    useGameCode = true;
                }
            } catch (Exception e) {
            }
            // Items are parsed in index order, which fixes the ctg numbering.
            for (int i = 0; i < sectionNames.length; i++) {
                parseItem(i, scfr, 7, categories, gameTemplate, 6);
            }
            for (int i = 0; i < promoNames.length; i++) {
                parseItem(sectionCount + i, promoNames[i], 7, promos, gameTemplate, 4);
            }
            try {
                String operator = lookupAttribute(urlOperatorKey).trim();
                // The operator URL is kept only if it passes the same filter as items.
                if (passesFilter(operator, 7)) {
                    operatorUrl = operator;
                }
            } catch (Exception e) {
            }
            parseItem(gmclIndex, gmcl, 7, categories, gameTemplate, 7);
            parseItem(cctlIndex, cctl, 7, categories, gameTemplate, 8);
            freemiumText = normalizeText(lookupAttribute(titleFreemiumKey));
            glclubTitle = normalizeText(lookupAttribute(titleGlclubKey));
            groupCounts = countGroupItems();

            enabledItemCount = countAvailableItems();
            // The screen counts as available only when at least one item is enabled.
            if (enabledItemCount > 0) {
                available = true;
            } else {
                logDebug("There are no valid pages");
            }
            logDebug(new StringBuffer().append("isAvailable = ").append(available).toString());
            return;
        }
        oviUrl = moreGamesUrl;
        oviMode = true;
        available = true;
    }

    public static void enableForcedExit() {
        // Marks a forced exit. When oviAvailable, it moves to state 7 and queues vipUrl;
        // paintScreen then sends it and handleUrlRequest ends in state 4.
        forcedExit = true;
        if (isOviEnabled()) {
            state = 7;
            platformRequestUrl = vipUrl;
        }
    }

    public static boolean isOviEnabled() {
        return oviAvailable;
    }

    private static boolean checkSpecialTitle() {
        // Only language lists with SP, after SP_LATAM is mapped, can qualify. If the categories
        // property mentions ZVIP, the four characters after ZVIP and one more character must be
        // ZVIP again, as in ZVIP=ZVIP;, and vipUrl becomes operatorUrl plus &ctg=ZVIP when game
        // codes are on. Otherwise a URL-ZVIP property qualifies.
        boolean isSpecial = false;
        boolean hasSpanish = false;
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals("SP")) {
                hasSpanish = true;
            }
        }
        if (hasSpanish) {
            try {
                String catStr = lookupAttribute(categories);
                if ((catStr != null) && (catStr.indexOf(zvipTag) != -1)) {
                    int startIdx = catStr.indexOf(zvipTag) + zvipTag.length() + 1;
                    int endIdx = zvipTag.length() + startIdx;
                    if ((endIdx < catStr.length()) && (catStr.substring(startIdx, endIdx).equals(zvipTag))) {
                        vipUrl = operatorUrl;
                        if (useGameCode) {
                            vipUrl += gameCodeSuffix;
                            int midIdx = vipUrl.indexOf(gameCodePlaceholder);
                            if (midIdx >= 0) {
                                vipUrl = vipUrl.substring(0, midIdx) + zvipTag + vipUrl.substring(midIdx + gameCodePlaceholder.length());
                            }
                            if (vipUrl.length() == 0) {
                                return isSpecial;
                            }
                        }
                        isSpecial = true;
                    }
                } else {
                    vipUrl = lookupAttribute(urlKey + "-" + zvipTag);
                    if (vipUrl != null) {
                        isSpecial = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return isSpecial;
    }

    private static void startPlatformThread() {
        // Starts a thread on the shared instance; run only logs.
        logDebug("initializePlatformRequestServer()");
        if (instance == null) {
            instance = new IgpController();
        }
        new Thread(instance).start();
    }

    private static int[] countGroupItems() {
        int[] counts = {0, 0};
        for (int i = 0; i < itemEnabled.length; i++) {
            if (itemEnabled[i]) {
                // Items below gmclIndex are counted in the first entry, the GMCL and CCTL
                // items in the second, as the arrows group them.
                if (i < gmclIndex) {
                    counts[0] += 1;
                } else {
                    counts[1] += 1;
                }
            }
        }
        return counts;
    }

    private static int countAvailableItems() {
        int count = 0;
        for (int i = 0; i < itemEnabled.length; i++) {
            if (itemEnabled[i]) {
                count++;
            }
        }

        return count;
    }

    private static int findFirstAvailable() {
        // Returns -1 when no item is enabled.
        int result = -1;
        for (int i = 0; i < itemEnabled.length; i++) {
            if (itemEnabled[i]) {
                return i;
            }
        }
        return result;
    }

    private static void computeLayout() {
        // Places every element once loading ends, using sprite frame sizes, the footer text height
        // and a per-height offset; drawing and hit testing read the result.
        int screenW = screenWidth;
        int screenH = screenHeight;

        layoutRects = new int[rectCount][];
        for (int k = 0; k < rectCount; k++) {
            layoutRects[k] = new int[2];
            layoutRects[k][0] = 0;
            layoutRects[k][1] = 0;
        }
        int backW = getSpriteWidth(mainSpriteId, 0);
        int backH = getSpriteHeight(mainSpriteId, 0);
        int previewW = getSpriteWidth(promoPictureId, 0);
        int previewH = getSpriteHeight(promoPictureId, 0);
        int bannerH = getSpriteHeight(mainSpriteId, 9);
        int okW = getSpriteWidth(mainSpriteId, 10);
        int okH = getSpriteHeight(mainSpriteId, 10);
        int tabH = getSpriteHeight(mainSpriteId, 15);
        int tabIconH = getSpriteHeight(mainSpriteId, 29);
        largeFont.measureText(getString(slotFreemiumFooter), null);
        short[] lines = largeFont.wrapText(getString(slotFreemiumFooter), screenW - backW, 999, Sprite.debugMode);
        measuredWidth = Sprite.textWidth;
        measuredHeight = Sprite.getFrameOriginX(lines, 0);
        int textHeight = measuredHeight;
        if (backH > measuredHeight) {
            textHeight = backH;
        }
        int bottomHeight = okH > textHeight ? okH : textHeight;
        int lineHeight = largeFontHeight;
        // A quarter of the height left after the bottom row, title line, banner, preview, tabs and
        // 3 pixels: 320 - (40 + 16 + 30 + 120) - 3 - 24 = 87 gives 21.
        int spacing = screenH - (bottomHeight + (lineHeight + bannerH + previewH)) - 3 - tabH >> 2;
        // Vertical tweak per screen height.
        int offset = -3;
        if (screenH <= 160) {
            offset = 2;
        } else if (screenH <= 220) {
            offset = 1;
        } else if (screenH <= 240) {
            offset = 0;
            if (languageCodes[languageIndex].equals("AR")) {
                offset = 1;
            }
        } else if (screenH <= 320) {
            offset = 0;
            if (screenW == 240) {
                offset = 1;
            }
        } else if (screenH <= 360) {
            offset = 3;
            if (languageCodes[languageIndex].equals("AR")) {
                offset = 1;
            }
        } else if (screenH <= 480) {
            offset = 6;
            if (languageCodes[languageIndex].equals("AR")) {
                offset = screenW == 800 ? 3 : 0;
            }
            if (screenW == 320) {
                offset = 0;
            }
        } else if (screenH <= 800) {
            offset = 3;
            if (languageCodes[languageIndex].equals("AR")) {
                offset = 2;
            }
        } else if (screenH <= 854) {
            offset = 3;
        } else if (screenH <= 1280) {
            offset = 3;
        }
        int leftTabW = getSpriteWidth(mainSpriteId, 15);
        int rightTabW = getSpriteWidth(mainSpriteId, 17);
        if (((screenW == 240) && (screenH == 320)) || ((screenW == 480) && (screenH == 854))) {
            leftTabW = getSpriteWidth(mainSpriteId, 31);
            rightTabW = getSpriteWidth(mainSpriteId, 33);
        }
        if (((screenW > 800) && (screenH >= 480)) || ((screenW > 480) && (screenW < 720) && (screenH > 800) && (screenH < 1280))) {
            leftTabW = getSpriteWidth(mainSpriteId, 42);
            rightTabW = getSpriteWidth(mainSpriteId, 44);
        }
        if ((screenW > 480) && (screenW < 720) && (screenH > 800) && (screenH < 1280)) {
            layoutRects[rectTabLeft][0] = 0;
            layoutRects[rectTabLeft][1] = 3;
            layoutRects[rectTabRight][0] = (screenW - maxWidth);
            layoutRects[rectTabRight][1] = layoutRects[rectTabLeft][1];
        } else {
            // Tabs sit at a quarter and three quarters of the free width: 240 wide with 80-pixel
            // tabs puts them at 40 and 120.
            layoutRects[rectTabLeft][0] = (screenW - leftTabW >> 2);
            layoutRects[rectTabLeft][1] = 3;
            layoutRects[rectTabRight][0] = ((screenW - rightTabW >> 2) * 3);
            layoutRects[rectTabRight][1] = layoutRects[rectTabLeft][1];
        }
        // The tab label height comes from the value getFrameModule gives for the last module of
        // frame 15.
        int frameCount = widgets[mainSpriteId].countModuleFrames(15);
        int tabFrameH = widgets[mainSpriteId].getFrameModule(15, frameCount - 1);
        layoutRects[rectTabLabelLeft][0] = (screenW >> 2);
        layoutRects[rectTabLabelLeft][1] = ((tabFrameH >> 1) + layoutRects[rectTabLeft][1] + offset);
        layoutRects[rectTabLabelRight][0] = ((screenW >> 1) + (screenW >> 2));
        layoutRects[rectTabLabelRight][1] = layoutRects[rectTabLabelLeft][1];
        layoutRects[rectTitle][0] = (screenW >> 1);
        // The title sits below the tab row by spacing plus half a line; banner, subtitle and
        // preview follow downward, each a spacing apart.
        layoutRects[rectTitle][1] = (lineHeight >> 1) + spacing + offset - 2;
        layoutRects[rectTitle][1] = tabH + layoutRects[rectTabLeft][1] + layoutRects[rectTitle][1];
        layoutRects[rectBanner][0] = 0;
        layoutRects[rectBanner][1] = (lineHeight >> 1) + (layoutRects[rectTitle][1] + spacing) - offset + 2;
        layoutRects[rectSubtitle][0] = (screenW >> 1);
        layoutRects[rectSubtitle][1] = layoutRects[rectBanner][1] + (bannerH >> 1) + offset - 2;
        int markW = getSpriteWidth(mainSpriteId, 2);
        int markH = getSpriteHeight(mainSpriteId, 2);
        layoutRects[rectLeftMark][0] = 5;
        layoutRects[rectLeftMark][1] = layoutRects[rectBanner][1] + (bannerH >> 1) - (markH >> 1);
        layoutRects[rectRightMark][0] = screenW - 5 - markW;
        layoutRects[rectRightMark][1] = layoutRects[rectLeftMark][1];
        layoutRects[rectBackButton][0] = marginY;
        layoutRects[rectBackButton][1] = screenH - 2 - backH;
        layoutRects[rectCommandRight][0] = screenW - marginY - backW;
        layoutRects[rectCommandRight][1] = screenH - 2 - backH;
        // Space left in the bottom row after the back button and two OK widths is split into
        // thirds for the two slot buttons.
        int barSpace = screenW - layoutRects[rectBackButton][0] - backW - okW * 2;
        layoutRects[rectSlotLeft][0] = barSpace / 3 + backW + layoutRects[rectBackButton][0];
        layoutRects[rectSlotLeft][1] = screenH - 2 - okH;
        layoutRects[rectSlotLeftLabel][0] = layoutRects[rectSlotLeft][0] + (okW >> 1) + okW % 2;
        layoutRects[rectSlotLeftLabel][1] = layoutRects[rectSlotLeft][1] + (okH >> 1) + offset;
        layoutRects[rectSlotRight][0] = barSpace / 3 + layoutRects[rectSlotLeft][0] + okW;
        layoutRects[rectSlotRight][1] = layoutRects[rectSlotLeft][1];
        layoutRects[rectSlotRightLabel][0] = layoutRects[rectSlotRight][0] + (okW >> 1) + okW % 2;
        layoutRects[rectSlotRightLabel][1] = layoutRects[rectSlotRight][1] + (okH >> 1) + offset;
        layoutRects[rectOkButton][0] = (screenW >> 1) - (okW >> 1);
        layoutRects[rectOkButton][1] = layoutRects[rectSlotLeft][1];
        layoutRects[rectOkLabel][0] = layoutRects[rectOkButton][0] + (okW >> 1) + okW % 2;
        layoutRects[rectOkLabel][1] = (okH >> 1) + layoutRects[rectOkButton][1] + offset;
        layoutRects[rectPreview][0] = (screenW >> 1) - (previewW >> 1);
        layoutRects[rectPreview][1] = layoutRects[rectBanner][1] + bannerH + spacing;
        // The footer x is assigned three times and only the last holds: right of the OK button
        // plus a quarter of the rest. Portrait screens centre it instead, halfway between the
        // preview and the OK row.
        layoutRects[rectFooterLabel][0] = screenW - backW >> 1;
        layoutRects[rectFooterLabel][1] = layoutRects[rectPreview][1] + previewH + (screenH - layoutRects[rectPreview][1] - previewH >> 1);
        layoutRects[rectFooterLabel][0] = layoutRects[rectFooterLabel][0] + backW;
        layoutRects[rectFooterLabel][0] = layoutRects[rectOkButton][0] + okW + (screenW - okW >> 2);
        if (screenH > screenW) {
            layoutRects[rectFooterLabel][1] = layoutRects[rectPreview][1] + previewH + (layoutRects[rectOkButton][1] - (layoutRects[rectPreview][1] + previewH) >> 1);
            layoutRects[rectFooterLabel][0] = (screenW >> 1);
        }
        layoutRects[rectCenter][0] = (screenW >> 1);
        layoutRects[rectCenter][1] = layoutRects[rectPreview][1] + previewH * 2 / 3;
        layoutRects[rectArrowLeft][0] = 5;
        // Arrows are centred vertically on the preview, 5 pixels in from each edge.
        layoutRects[rectArrowLeft][1] = layoutRects[rectPreview][1] + (previewH >> 1) - (getSpriteHeight(mainSpriteId, 6) >> 1);
        layoutRects[rectArrowRight][0] = screenW - getSpriteWidth(mainSpriteId, 4) - 5;
        layoutRects[rectArrowRight][1] = layoutRects[rectArrowLeft][1];
        layoutRects[rectBadge][0] = previewW + layoutRects[rectPreview][0] - getSpriteWidth(mainSpriteId, 8);
        layoutRects[rectBadge][1] = previewH + layoutRects[rectPreview][1] - getSpriteHeight(mainSpriteId, 8);
        layoutRects[rectTabIcon][0] = 0;
        layoutRects[rectTabIcon][1] = layoutRects[rectTitle][1] - (tabIconH >> 1);
        int frameCount2 = widgets[mainSpriteId].countModuleFrames(15);
        int tabFrameH2 = widgets[mainSpriteId].getFrameModule(15, frameCount2 - 1);
        layoutRects[rectTabIcon][1] = (tabFrameH2 >> 1) + layoutRects[rectTabLeft][1] - (tabIconH >> 1);
    }

    private static void resetSelection() {
        // Clears all input state and sets waitingInput, so the first processAction after entering
        // runs with lastAction 0 instead of its argument.
        lastAction = 0;
        pointerAction = 0;
        pointerCounter = 0;
        waitingInput = true;
        pointerOnOk = false;
        pointerOnBack = false;
        dragging = false;
        pressedFrames = 0;
        leftStepPending = false;
        rightStepPending = false;
        pointerDownX = -1;
        pointerDownY = -1;
    }

    private static void updateFocusSlot() {
        // Called after every selection change so the subtitle and hint follow the item.
        lastSelected = selectedIndex;
        focusSlot = slotFocusNormal;
        if ((itemTypes[selectedIndex] == 4) || (itemTypes[selectedIndex] == 6) || (itemTypes[selectedIndex] == 7)) {
            focusSlot = slotFocusAlt;
        }
        if (itemTypes[selectedIndex] == 8) {
            focusSlot = slotFocusAlt;
        }
    }

    public static void swapScreenSize() {
        // Swaps width and height and recentres; layoutRects keeps its old values until
        // computeLayout runs again.
        int tempW = screenWidth;
        screenWidth = screenHeight;
        screenHeight = tempW;

        centerX = (screenWidth >> 1);
        centerY = (screenHeight >> 1);
        if (state == 1) {
            updateFocusSlot();
        }
    }

    private static void updateBannerPosition() {
        // For the CCTL item the hint sits below its icon inside the preview: preview height 120
        // and icon 80 put it 100 pixels below the preview top.
        if (selectedIndex != cctlIndex) {
            panelCenterX = layoutRects[rectCenter][0];
            panelCenterY = layoutRects[rectCenter][1];
        } else {
            panelCenterX = layoutRects[rectCenter][0];
            int iconH = getSpriteHeight(glclubIcon, 0);
            int previewH = getSpriteHeight(promoPictureId, 0);

            panelCenterY = (previewH - iconH) / 2 + layoutRects[rectPreview][1] + iconH;
        }
    }

    private static void releaseCommands() {
        // Removes and forgets both commands.
        if (rightCommand != null) {
            canvas.removeItem(rightCommand);
            rightCommand = null;
        }

        if (leftCommand != null) {
            canvas.removeItem(leftCommand);
            leftCommand = null;
        }
    }

    private static void notifyLaunch() {
        // Opens record store igp19, creating it if opening fails, then closes it again; nothing is
        // written.
        igpEntered = true;
        oviUrlStoreFlag = true;
        RecordStore store = null;
        try {
            store = RecordStore.open("igp19", false);
        } catch (Exception e) {
            try {
                store = RecordStore.open("igp19", true);
            } catch (Exception e2) {
            }
        }
        if (store != null) {
            try {
                store.close();
            } catch (Exception e) {
            }
        }
    }

    private static final void initPlaceholders() {
        placeholderMap.put("URL-TEMPLATE-GAME", "URL-TEMPLATE-GAME-XXX");
        placeholderMap.put("URL-OPERATOR", "URL-OPERATOR-XXX");
        placeholderMap.put("URL-ORANGE", "URL-ORANGE-XXX");
        placeholderMap.put("IGP-PROMOS", "IGP-PROMOS-XXX");
        placeholderMap.put("IGP-FREEMIUM", "IGP-FREEMIUM-XXX");
        placeholderMap.put("IGP-CATEGORIES", "IGP-CATEGORIES-XXX");
        placeholderMap.put("IGP-VERSION", "IGP-VERSION-XXX");
        placeholderMap.put("TITLE-FREEMIUM", "TITLE-FREEMIUM-XXX");
        placeholderMap.put("TITLE-GLCLUB", "TITLE-GLCLUB-XXX");
    }

    private static void drawBackButton(Graphics g) {
        int x = layoutRects[rectBackButton][0];
        int y = layoutRects[rectBackButton][1];
        // Frame 1 while the pointer is on the back button, 0 otherwise.
        int frame = 0;
        if (pointerOnBack) {
            frame = 1;
        }
        drawWidget(g, mainSpriteId, frame, x, y, 20);
    }

    private static void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
        // Builds a width times height array of one ARGB colour and draws it with alpha processing,
        // so translucent colours blend with what is below.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = color;
        }
        g.drawRGB(pixels, 0, width, x, y, width, height, true);
    }

    private static String[] normalizeLanguages() {
        // Maps SP_LATAM to SP and copies every other code unchanged.
        String[] codes = new String[languageCodesRaw.length];
        if (codes != null) {
            for (int i = 0; i < codes.length; i++) {
                if (languageCodesRaw[i].equals("SP_LATAM")) {
                    codes[i] = "SP";
                } else {
                    codes[i] = languageCodesRaw[i];
                }
            }
        }
        return codes;
    }

    private static void drawWidget(Graphics g, int spriteId, int frame, int x, int y, int anchor) {
        // The anchor argument is not passed on; the sprite draws the frame at x, y itself.
        widgets[spriteId].drawLayer(g, frame, x, y, 0);
    }

    private static String getString(int id) {
        // Labels are copied through a StringBuffer, so a null entry comes out as the text null;
        // Arabic text is then reordered.
        String s = new StringBuffer().append("").append(labels[id]).toString();
        if (languageCodes[languageIndex].equals("AR")) {
            s = transformChars(s);
        }
        return s;
    }

    private static void drawProgressBar(Graphics g, int y, int width, int step, int total) {
        // Steps beyond total are clamped. Example: width 180 at step 5 of 10 fills 176 * 5 / 10 +
        // 1 = 89 pixels inside a 2-pixel inset. total is loadStepCount, at least 6.
        step = step > total ? total : step;
        int x = (screenWidth - width) / 2;
        setClipRect(g, x, 0, width + 2, screenHeight);
        setDrawColor(g, 16777215);
        fillRect(g, x, y, width, 6);
        GLLib.drawRect(g, x, y, width, 6, true);
        int fillWidth = (width - 2 - 2) * step / total + 1;
        setDrawColor(g, 16711680);
        fillRect(g, x + 1 + 1, y + 1 + 1, fillWidth, 3);
    }

    public static boolean isAvailable() {
        return available;
    }

    private static void setClipRect(Graphics g, int x, int y, int width, int height) {
        // Negative origins are clamped to 0, and the size is capped at the screen size.
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        GLLib.setClip(g, x, y, Math.min(width, screenWidth), Math.min(height, screenHeight), true);
    }

    private static int readUnsignedShort(byte[] data) {
        // Little-endian, advancing readOffset by 2: bytes 34 12 give 0x1234, that is 4660.
        return (data[(readOffset++)] & 0xFF) + ((data[(readOffset++)] & 0xFF) << 8);
    }

    private static void fillRect(Graphics g, int x, int y, int width, int height) {
        GLLib.fillRect(g, x, y, width, height, true);
    }

    private static boolean passesFilter(String data, int flags) {
        // Flag bits, tested on the trimmed value without regard to case: 1 rejects null or blank,
        // 2 rejects DEL, 4 rejects NO and 0. With flags 7, a value of no padded with spaces fails.
        boolean result = true;
        if (data == null) {
            if ((flags & 0x1) != 0) {
                result = false;
            }
        } else {
            data = data.trim();
            if (((flags & 0x1) != 0) && (data.length() == 0)) {
                result = false;
            }

            if (((flags & 0x2) != 0) && (data.toUpperCase().compareTo("DEL") == 0)) {
                result = false;
            }

            if (((flags & 0x4) != 0) && ((data.toUpperCase().compareTo("NO") == 0) || (data.toUpperCase().compareTo("0") == 0))) {
                result = false;
            }
        }

        return result;
    }

    private static String[] readStringArray(byte[] data) {
        // A 16-bit count, then each string as a 16-bit length and that many bytes in the
        // platform's default charset.
        String[] result = new String[readUnsignedShort(data)];
        for (int i = 0; i < result.length; i++) {
            int size = readUnsignedShort(data);
            result[i] = new String(data, readOffset, size);
            readOffset += size;
        }
        return result;
    }

    public static void enterPromo(String loadingMsg, int appLanguage) {
        // appLanguage must index languageCodes, since the log line reads it before any range
        // check.
        logDebug(new StringBuffer().append("enterIGP(loadingMsg = ").append(loadingMsg).append(", appLanguage = ").append(appLanguage).append(" (").append(languageCodes[appLanguage]).append(")").toString());
        loadDepth = 0;
        state = 0;
        // oviMode skips loading and sends oviUrl at once; otherwise input is reset, loading is set
        // up and the first enabled item is selected.
        if (oviMode) {
            logDebug("Using OVI feature, standard IGP is deactivated!");
            platformRequestUrl = oviUrl;
            handleUrlRequest();
        } else {
            resetSelection();
            forcedExit = false;
            setupLanguage(loadingMsg, appLanguage);
            // One tick per item plus four, with step -1 running first.
            loadStepCount = (totalItems + 4);

            selectedIndex = findFirstAvailable();
            initialSelection = selectedIndex;
            if (hasCommandListener) {
                canvas.setListener(instance);
            }
        }
        // Runs on both paths.
        notifyLaunch();
    }

    private static void setupLanguage(String loadingTitle, int appLanguage) {
        // An out-of-range language leaves everything unchanged, including state. The first '|' in
        // the title is removed unless it is the first character: Load|ing becomes Loading.
        if ((appLanguage >= 0) && (appLanguage < languageCodes.length)) {
            languageIndex = (appLanguage > languageCodes.length ? 0 : appLanguage);
            if (loadingTitle.indexOf(124) > 0) {
                title = new StringBuffer().append(loadingTitle.substring(0, loadingTitle.indexOf(124))).append(loadingTitle.substring(loadingTitle.indexOf(124) + 1)).toString();
            } else {
                title = loadingTitle;
            }
            loadStep = -1;
            state = 0;
            previousState = -1;
            selectedIndex = 0;
            history = new int[10];
            screenOpen = true;
            loadingFont = GameFont.create(0, 0, 8);
            fillColorA = 0;
            fillColorB = 0;
        }
    }

    private static void releaseResources(boolean fullCleanup) {
        // Partial release frees every loaded sprite except the main widgets and fonts; full
        // release also drops data, labels and both fonts.
        for (int i = 0; i < widgetCountValue; i++) {
            if ((widgets[i] != null) && (i != largeFontId) && (i != largeFontSequencesId) && (i != smallFontId) && (i != smallFontSequencesId) && (i != mainSpriteId)) {
                widgets[i].release();
                widgets[i] = null;
            }
        }
        if (fullCleanup) {
            resetDataBuffers();
            GLLib.closePack();
            dataBuffer = null;
            imageCache = null;
            labelOffsets = null;
            labels = null;
            history = null;
            title = null;
            for (int i = 0; i < widgetCountValue; i++) {
                if (widgets[i] != null) {
                    widgets[i].release();
                    widgets[i] = null;
                }
            }
            widgets = null;
            largeFont.release();
            largeFont = null;
            smallFont.release();
            smallFont = null;
            backgroundA = null;
        }
    }

    public static void setSuspended(boolean suspend) {
        // Pausing during state 0 or 2 parks the screen in state 5; resuming restores it and
        // restarts loading from step -1. Input state is reset on every pause.
        if (suspend) {
            if ((state == 0) || (state == 2)) {
                previousState = state;
                state = 5;
            }
            resetSelection();
        } else if (state == 5) {
            state = previousState;
            loadStep = -1;
        }
    }

    @Override
    public void onItemSelected(MenuItem cmd, Screen s) {
        // The left command acts like OK and the right like back; without a host listener nothing
        // happens.
        if (hasCommandListener) {
            if (cmd == leftCommand) {
                processAction(25);
            } else if (cmd == rightCommand) {
                processAction(26);
            }
        }
    }

    @Override
    public void run() {
        // Only logs; the thread ends at once.
        logDebug("platformRequest Thread alive!");
        logDebug(new StringBuffer().append("Thread.activeCount() = ").append(Thread.activeCount()).toString());
        logDebug("platformRequest Thread dead!");
    }
}
