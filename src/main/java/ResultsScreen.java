/*
 * A race dialog whose track, cars and score to beat come from page data held in the static
 * TourManager gameData, which must be set before this screen loads. Its GameDialog hooks read
 * laps, environment and page bytes from gameData, build the track and cars from its streams, and
 * feed the HUD the page score. mode selects whole-race timing (0) or lap timing (any other value)
 * for records and the HUD value. drawStandings shows the page score against the current record on
 * two sliding bars.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultsScreen extends GameDialog
{
    public static TourManager gameData = null;
    public static int screenKind = 0;
    private int mode = 0;
    private byte[] pageData = null;
    
    public ResultsScreen(MainCanvas parent, int dialogMode)
    {
        super(parent);
        String baseUrl = GameSettings.serverUrl + "?a=m";
        this.mode = 0;
        this.pageData = null;
        // Turning Vehicle.hardMode on also disables the hint-level-2 adjustments in
        // VehicleStats.computePower and computeSteerRate for every car.
        Vehicle.hardMode = true;
        this.mode = dialogMode;
        this.flyingStart = true;
    }
    
    public final void loadLevelData()
    {
        this.lapsRead = gameData.getPageValue();
        this.environment = gameData.getPageType();
        this.pageData = gameData.getPageData();
        this.environment = gameData.getPageType();
        // This screen always runs with AI level 1 and no opponents.
        this.aiLevel = 1;
        this.opponentCount = 0;
    }
    
    protected final void loadCars()
    {
        // The cars are read from a new stream over pageData, so loadLevelData must have run first.
        this.carSet = new RaceScreen(this.owner, this, new ByteArrayInputStream(this.pageData));
    }
    
    protected final void buildHud()
    {
        this.hud = new GameHud(this.owner.getWidth(), this.owner.getHeight());
        this.hud.setSecondValue(0);
        this.hud.setMinimap(track.buildMinimap());
        for (int i = 0; i < this.getRacerCount(); i++)
        {
            this.hud.addCar(this.carSet.getCar(i));
        }
        this.hud.setRightCount(0);
        // The lap target comes from getLapCount, and the HUD's second value is overwritten with
        // the page score after the cars are added.
        this.hud.setRightTotal(this.getLapCount());
        this.hud.setCountdownStep((byte)0);
        this.hud.setSecondValue(gameData.getPageScore());
    }
    
    protected final void loadLevel()
    {
        readTrackLength(gameData.getPageStream());
    }
    
    protected final void loadAssets()
    {
        this.track = new TileMap(GameServices.renderer, gameData.getPageStream());
    }
    
    public final int newRaceRecord(int n)
    {
        if (this.mode == 0)
        {
            return super.newRaceRecord(n);
        }
        else
        {
            return super.newLapRecord(n);
        }
    }
    
    public final void drawStandings(Graphics g)
    {
        int n2;
        // Row height is 15/196 of the clip height, capped at 20; e.g. a 196-pixel clip gives 15
        // and a 320-pixel clip gives 24, capped to 20.
        if ((n2 = 15*g.getClipHeight()/196) > 20)
        {
            n2 = 20;
        }
    
        int n4;
        // The gap takes what is left of the clip height (or the width when rotated) after eight
        // row heights, and after the HUD margin when unrotated, divided by 7 and capped at 30.
        // Example: height 320, row 20, margin 0 gives (320 - 160) / 7 = 22.
        if ((n4 = (GameSettings.getActiveRotationIndex() == 0 ? g.getClipHeight() - (n2*4 << 1) - this.hudMargin : g.getClipWidth() - (n2*4 << 1))/7) > 30)
        {
            n4 = 30;
        }
    
        // Each bar is two rows tall, so successive bars start n2 * 2 + gap apart.
        final int n5 = n2*2 + n4;
        // The bar image, with a gradient, a flat lower half and an outline, is drawn once on the
        // first call and reused afterwards.
        if (this.carPreview == null)
        {
            this.carPreview = Image.createImage(g.getClipWidth() - 20, n2 << 1);
            Graphics ng;
            UiResources.drawGradient(ng = this.carPreview.getGraphics(), 0, 0, g.getClipWidth() - 20, n2 << 1, 5592405, 10066329, true);
            ng.setColor(10066329);
            ng.fillRect(0, n2, g.getClipWidth() - 20 - 1, n2);
            ng.setColor(7829367);
            ng.drawRect(0, 0, g.getClipWidth() - 20 - 1, (n2 << 1) - 1);
        }
    
        // Only the unrotated layout draws the two bars: the page score labelled with glyph 171 and
        // the record labelled with glyph 172.
        if (GameSettings.getActiveRotationIndex() == 0)
        {
            g.setColor(7829367);
            this.drawRankRow(g, 0, 171, gameData.getPageScore(), 10, n4, n2, n5);
            this.drawRankRow(g, 1, 172, this.newRaceRecord(0), 10, n4, n2, n5);
        }
    }
    
    private void drawRankRow(Graphics g, int index, int idKey, int value, int n3, int n4, int n5, int n6)
    {
        int n7 = n4 + n6*index;
        // Even rows shift left and odd rows right by slideOffset, so the two bars slide in
        // opposite directions.
        int shift = (int)(index%2 == 0 ? -this.slideOffset : this.slideOffset);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(this.carPreview, shift + 10, n7, 20);
        final int n8 = n4 + n6*index + (n5 - 7)/2;
        byte[] keyGlyph;
        // The label is right-aligned n3 + 6 pixels from the right edge in the bar's upper half,
        // and the clock value the same way in its lower half. (n5 - 7) / 2 is added as a vertical
        // offset inside each half.
        UiResources.baseFont.drawBytes(g, keyGlyph = UiResources.getKeyGlyph(idKey), g.getClipWidth() - n3 - 6 - UiResources.baseFont.textWidth(keyGlyph) + shift, n8);
        final int n9 = n4 + n6*index + n5 + (n5 - 7)/2;
        UiResources.baseFont.drawClock(g, (long)value, g.getClipWidth() - n3 - 6 - UiResources.baseFont.clockWidth((long)value) + shift, n9);
    }
    
    protected final void drawBackdrop(Graphics g)
    {
    }
    
    public final void onCommand(int n)
    {
        // In state 22 any command moves the dialog to state 24; all other states use the parent's
        // handling.
        if (this.state == 22)
        {
            this.state = 24;
        }
        else
        {
            super.onCommand(n);
        }
    }

    protected final void onDrawOverlay()
    {
        this.hud.setSecondValue(this.gameData.getPageScore());
    }
    
    protected final int getHudValue()
    {
        final Vehicle carStats;
        if (this.mode == 0)
        {
            carStats = this.carSet.getCar(this.getPlayerIndex());
            return carStats.getRaceTime();
        }
        else
        {
            carStats = this.carSet.getCar(this.getPlayerIndex());
            return carStats.getCurrentLapTime();
        }
    }
}
