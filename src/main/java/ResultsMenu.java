/*
 * Builds a results list on top of TextPages, where each line is addressed by pageCount and its
 * table state lives in four parallel arrays indexed by that value. The constructor writes a title,
 * then the overall ranking from TourManager or a placeholder line when it is empty. It then adds a
 * block for each page with its points and either the top entry plus the player's own line or the
 * full ranking. drawRow later reads the arrays to paint each line as plain text, a banded table
 * row or a framed header.
 */
import javax.microedition.lcdui.Graphics;

public final class ResultsMenu extends TextPages
{
    /**
     * Per-line cells (prefix, name, value, suffix) as font bytes; null for lines that are plain
     * page text.
     */
    private byte[][][] rowTexts = null;
    /**
     * Marks header lines, which drawRow frames in grey and whose prefix it draws from the left
     * edge.
     */
    private boolean[] rowSelected = null;
    /**
     * Marks lines drawn as columns from rowTexts instead of from the page text.
     */
    private boolean[] rowHighlight = null;
    /**
     * A nonzero entry makes drawRow show that line's value as a clock reading instead of its text.
     */
    private int[] rowScores = null;
    
    public ResultsMenu(final int n, final TourManager tourManager)
    {
        super(n, UiResources.font2);
        // Every per-line array has 127 slots, so pageCount must stay below 127 for all rows
        // written here.
        this.rowTexts = new byte[127][][];
        this.rowHighlight = new boolean[127];
        this.rowSelected = new boolean[127];
        this.rowScores = new int[127];
        this.addBytes(UiResources.getKeyGlyph(210));
        this.incrementPages();
        this.incrementPages();
        // The line about to receive the heading glyph is flagged as a framed header before it is
        // written.
        this.rowSelected[this.pageCount] = true;
        // The heading glyph is 223 when TourManager.userScore is positive and 175 otherwise.
        this.addBytes(UiResources.getKeyGlyph(TourManager.userScore <= 0 ? 175 : 223));
        this.incrementPages();
        // With no entries, a single wrapped line of glyph 177 stands in for the ranking.
        if (tourManager.getBonusCount() == 0)
        {
            this.incrementPages();
            this.wrapText(UiResources.getKeyGlyph(177), false);
        }
        else
        {
            for (int i = 0; i < tourManager.getBonusCount(); ++i)
            {
                // The entry whose 1-based position equals getTotalScore is the player's and gets
                // the >> and << markers; e.g. a total score of 2 marks the second entry.
                if (tourManager.getTotalScore() != i + 1)
                {
                    this.addRow(new StringBuffer().append(i + 1).append(".").toString(), tourManager.getBonusName(i), new StringBuffer().append(tourManager.getBonusScore(i)).append(" PTS").toString());
                }
                else
                {
                    this.addRowWithSuffix(new StringBuffer().append(">> ").append(i + 1).append(".").toString(), tourManager.getBonusName(i), new StringBuffer().append(tourManager.getBonusScore(i)).append(" PTS").toString(), " <<");
                }
            }
        }
        // A position beyond 3 adds one more marked line with the player's name cut to five
        // characters and getMaxScore as points.
        if (tourManager.getTotalScore() > 3)
        {
            String playerName = GameSettings.playerName;
            if (playerName.length() > 5)
            {
                playerName = playerName.substring(0, 5);
            }
            this.addRowWithSuffix(new StringBuffer().append(">> ").append(tourManager.getTotalScore()).append(".").toString(), playerName, new StringBuffer().append(tourManager.getMaxScore()).append(" PTS").toString(), " <<");
        }
        this.incrementPages();
        this.incrementPages();
        this.incrementPages();
        this.incrementPages();
        try
        {
            // Any exception in this loop is caught and dropped, so the list ends at whatever line
            // was completed last.
            for (int j = 0; j < tourManager.getPageCount(); ++j)
            {
                // Each page block opens with a framed header: glyph 179 plus the page index in the
                // prefix cell, no name, and the page points in the value cell.
                this.rowSelected[this.pageCount] = true;
                final byte[] keyGlyph = UiResources.getKeyGlyph(j + 179);
                final String pointsText = new StringBuffer().append(tourManager.getPointsAt(j)).append(" PTS").toString();
                final byte[] array = keyGlyph;
                final ResultsMenu resultsMenu = this;
                resultsMenu.rowHighlight[resultsMenu.pageCount] = true;
                resultsMenu.rowTexts[resultsMenu.pageCount] = new byte[][] { null, null, null, null };
                resultsMenu.rowTexts[resultsMenu.pageCount][0] = array;
                resultsMenu.rowTexts[resultsMenu.pageCount][2] = resultsMenu.font.stringToBytes(pointsText);
                resultsMenu.incrementPages();
                this.incrementPages();
                // Without a positive userScore, a page lists only its top entry and the player's
                // own line; otherwise it lists every entry up to getSubItemCount.
                if (TourManager.userScore <= 0)
                {
                    // A top-entry id of zero or less means the page has no result, shown as the
                    // wrapped glyph 177 line.
                    if (tourManager.getSubItemId(j, 0) > 0)
                    {
                        // When the player holds position 1, the plain top line is left out and
                        // only the player's marked line appears.
                        if (tourManager.getAttemptsAt(j) != 1)
                        {
                            // Only page kinds below 2 store a clock value; other kinds keep 0, so
                            // their value shows as plain text.
                            if (tourManager.getPageKindAt(j) < 2)
                            {
                                this.rowScores[this.pageCount] = tourManager.getSubItemId(j, 0);
                            }
                            this.addRow("1.", tourManager.getSubItemName(j, 0), new StringBuffer().append(tourManager.getSubItemId(j, 0)).append("").toString());
                        }
                        if (tourManager.getAttemptsAt(j) > 0)
                        {
                            String playerName2 = GameSettings.playerName;
                            if (playerName2.length() > 5)
                            {
                                playerName2 = playerName2.substring(0, 5);
                            }
                            if (tourManager.getPageKindAt(j) < 2)
                            {
                                this.rowScores[this.pageCount] = tourManager.getScoreAt(j);
                            }
                            this.addRowWithSuffix(new StringBuffer().append(">> ").append(tourManager.getAttemptsAt(j)).append(".").toString(), playerName2, new StringBuffer().append(tourManager.getScoreAt(j)).append("").toString(), " <<");
                        }
                    }
                    else
                    {
                        this.incrementPages();
                        this.wrapText(UiResources.getKeyGlyph(177), false);
                    }
                }
                else
                {
                    for (int k = 0; k < tourManager.getSubItemCount(j); ++k)
                    {
                        if (tourManager.getPageKindAt(j) < 2)
                        {
                            this.rowScores[this.pageCount] = tourManager.getSubItemId(j, k);
                        }
                        // A line counts as the player's when its id equals the player's score and
                        // the player's name starts with the entry name, so a name stored cut to
                        // five characters still matches.
                        if (tourManager.getScoreAt(j) == tourManager.getSubItemId(j, k) && GameSettings.playerName.indexOf(tourManager.getSubItemName(j, k)) == 0)
                        {
                            this.addRowWithSuffix(new StringBuffer().append(">> ").append(k + 1).append(".").toString(), tourManager.getSubItemName(j, k), new StringBuffer().append(tourManager.getScoreAt(j)).append("").toString(), " <<");
                        }
                        else
                        {
                            this.addRow(new StringBuffer().append(k + 1).append(".").toString(), tourManager.getSubItemName(j, k), new StringBuffer().append(tourManager.getSubItemId(j, k)).append("").toString());
                        }
                    }
                }
                this.incrementPages();
                this.incrementPages();
                this.incrementPages();
                this.incrementPages();
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }
    }
    
    private void addRow(final String s, final String s2, final String s3)
    {
        this.rowHighlight[this.pageCount] = true;
        this.rowTexts[this.pageCount] = new byte[][] { null, null, null, null };
        this.rowTexts[this.pageCount][0] = this.font.stringToBytes(s);
        this.rowTexts[this.pageCount][1] = this.font.stringToBytes(s2);
        this.rowTexts[this.pageCount][2] = this.font.stringToBytes(s3);
        this.incrementPages();
    }
    
    private void addRowWithSuffix(final String s, final String s2, final String s3, final String s4)
    {
        this.rowHighlight[this.pageCount] = true;
        this.rowTexts[this.pageCount] = new byte[][] { null, null, null, null };
        this.rowTexts[this.pageCount][0] = this.font.stringToBytes(s);
        this.rowTexts[this.pageCount][1] = this.font.stringToBytes(s2);
        this.rowTexts[this.pageCount][2] = this.font.stringToBytes(s3);
        this.rowTexts[this.pageCount][3] = this.font.stringToBytes(s4);
        this.incrementPages();
    }
    
    /**
     * Draws line n with its left edge at n2 and text top at n3. Table rows use fixed columns: the
     * prefix right-aligned at a quarter of maxWidth, the name 7 pixels after it, the value
     * right-aligned at seven-eighths, and the suffix starting there.
     */
    public final void drawRow(final Graphics g, final int n, final int n2, final int n3)
    {
        if (this.rowSelected[n])
        {
            g.setColor(8947848);
            // The frame starts one pixel above the text and is two pixels taller than a row so it
            // encloses the glyphs.
            g.fillRect(n2, n3 - 1, this.maxWidth, this.font.currentRowHeight() + 2);
            g.setColor(11184810);
            g.drawRect(n2, n3 - 1, this.maxWidth, this.font.currentRowHeight() + 2);
        }
        if (!this.rowHighlight[n])
        {
            this.font.drawBytes(g, this.getPage(n), n2, n3);
            return;
        }
        if (!this.rowSelected[n])
        {
            // Unframed rows alternate grey by index: (n + 1) % 2 shifted left by 5 adds 32, so
            // even rows get 160 and odd rows 128.
            final int n4 = 128 + ((n + 1) % 2 << 5);
            g.setColor(n4, n4, n4);
            g.fillRect(n2, n3 - 1, this.maxWidth, this.font.currentRowHeight() + 2);
            this.font.drawBytes(g, this.rowTexts[n][0], n2 + this.maxWidth / 4 - this.font.textWidth(this.rowTexts[n][0]), n3);
        }
        else
        {
            // Header rows keep the prefix at the left edge instead of right-aligning it at the
            // quarter mark.
            this.font.drawBytes(g, this.rowTexts[n][0], n2, n3);
        }
        this.font.drawBytes(g, this.rowTexts[n][1], n2 + 1 * this.maxWidth / 4 + 7, n3);
        // A zero in rowScores shows the value text; any other number is drawn through the font's
        // clock format, right-aligned by its clock width.
        if (this.rowScores[n] == 0)
        {
            this.font.drawBytes(g, this.rowTexts[n][2], n2 + 7 * this.maxWidth / 8 - this.font.textWidth(this.rowTexts[n][2]), n3);
        }
        else
        {
            this.font.drawClock(g, (long)this.rowScores[n], n2 + 7 * this.maxWidth / 8 - this.font.clockWidth((long)this.rowScores[n]), n3);
        }
        if (this.rowTexts[n].length > 3)
        {
            this.font.drawBytes(g, this.rowTexts[n][3], n2 + 7 * this.maxWidth / 8, n3);
        }
    }
}
