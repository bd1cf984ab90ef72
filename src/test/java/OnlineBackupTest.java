import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Options, "Game" (54): "Upload save" (186) sends the campaign record (RMS "KORa_score") to c.php?a=u; after the
 * campaign is reset (99), "Download save" (187, c.php?a=d) brings it back and the campaign goes on from it.
 */
public class OnlineBackupTest {
    @Test
    public void campaignBackupGoesUpAndComesBack() throws Exception {
        OnlineGame.startServer();
        OnlineGame.startAtTitle();
        // Kept to read progress after the reset and the restore; the same object is expected to
        // change.
        LevelMapScreen campaign = KORa.m_pCanvas.getCurrentCampaign();
        // Progress 2 goes into the record before upload, so a restored campaign can be told apart
        // from the reset 0.
        byte[] saved = saveWithProgress(2);

        OnlineGame.choose(2);
        OnlineGame.waitPanel("optionsPanel");
        OnlineGame.choose(54);
        OnlineGame.waitPanel("extrasPanel");
        OnlineGame.choose(186);
        OnlineGame.bob(27);

        OnlineGame.choose(99);
        OnlineGame.waitPanel("campaignConfirmPanel");
        OnlineGame.choose(103);
        OnlineGame.bob(26);
        assertEquals("reset", 0, campaign.progress);

        OnlineGame.choose(54);
        OnlineGame.waitPanel("extrasPanel");
        OnlineGame.choose(187);
        OnlineGame.waitPanel("campaignConfirmPanel");
        OnlineGame.choose(103);
        OnlineGame.bob(29);
        assertEquals("restored", 2, campaign.progress);
        // The downloaded record must match byte for byte what was uploaded.
        assertArrayEquals(saved, record());
    }

    /** Rewrites the campaign's saved record as LevelMapScreen.saveProgress lays it out, with another progress. */
    private static byte[] saveWithProgress(int progress) throws Exception {
        // The record is compressed; its first int is the progress, replaced below, and the rest is
        // copied unchanged.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameHud.decompress(record())));
        in.readInt();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(progress);
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        byte[] saved = GameHud.compress(bytes.toByteArray());
        RecordStore store = RecordStore.openRecordStore("KORa_score", false);
        // Record 1 must already exist: the campaign's record is rewritten in place.
        store.setRecord(1, saved, 0, saved.length);
        store.closeRecordStore();
        return saved;
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("KORa_score", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
