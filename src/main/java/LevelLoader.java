/*
 * Reads one level record from a resource at a stored byte offset. It takes the lap count,
 * environment, reversed flag, a car index and AI level. The car index is used only when no car was
 * chosen yet. It then picks random opponent ids that differ from the player's car and from each
 * other.
 */
import java.io.IOException;
import java.io.InputStream;

public final class LevelLoader extends GameDialog {
    public LevelLoader() {
        this.titleTextId = 196;
    }

    public LevelLoader(MainCanvas main) {
        super(main);
    }

    public final void loadLevelData()
            throws IOException {

        InputStream stream = ResourceArchive.open(this.levelFile);

        stream.skip(this.dataOffset);

        this.lapsRead = StreamReader.readUnsignedByte(stream);
        this.environment = StreamReader.readUnsignedByte(stream);
        this.reversedTrack = StreamReader.readUnsignedByte(stream) > 0;
        // -10 marks that no car is chosen; otherwise the byte is still read and dropped, so
        // aiLevel comes from the right position.
        if (this.selectedCarIndex == -10) {
            this.selectedCarIndex = StreamReader.readUnsignedByte(stream);
        } else {
            StreamReader.readUnsignedByte(stream);
        }
        this.aiLevel = StreamReader.readUnsignedByte(stream);
        this.opponentCount = 1;

        this.opponentIds = new int[this.opponentCount];

        // each choice is a random value in 0..3, different from the excluded one and from earlier choices
        for (int i = 0; i < this.opponentCount; ++i) {
            boolean unique;

            do {
                unique = true;
                // Example: with car 2 selected, a draw of 2 is rejected and a following draw of 0
                // is kept.
                this.opponentIds[i] = KORa.rand.nextInt(4);

                if (this.opponentIds[i] == this.selectedCarIndex) {
                    unique = false;
                } else {
                    for (int k = 0; k < i; ++k) {
                        if (this.opponentIds[i] == this.opponentIds[k]) {
                            unique = false;
                        }
                    }
                }
            } while (!unique);
        }

        stream.close();
    }
}
