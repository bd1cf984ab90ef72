import java.io.IOException;
import java.io.InputStream;

public final class LevelLoader extends GameDialog {
    public LevelLoader() {
        this.levelCode = 196;
    }

    public LevelLoader(MainCanvas main) {
        super(main);
    }

    public final void loadLevelData()
            throws IOException {

        InputStream stream = ResourceArchive.open(this.dataPath);

        stream.skip(this.headerSize);

        this.columns = StreamReader.readUnsignedByte(stream);
        this.rows = StreamReader.readUnsignedByte(stream);
        this.hasTimer = StreamReader.readUnsignedByte(stream) > 0;
        this.timeLimit = StreamReader.readUnsignedByte(stream);
        this.choiceCount = 1;

        this.choices = new int[this.choiceCount];

        // each choice is a random value in 0..3, different from the excluded one and from earlier choices
        for (int i = 0; i < this.choiceCount; ++i) {
            boolean unique;

            do {
                unique = true;
                this.choices[i] = KORa.rand.nextInt(4);

                if (this.choices[i] == this.excluded) {
                    unique = false;
                } else {
                    for (int k = 0; k < i; ++k) {
                        if (this.choices[i] == this.choices[k]) {
                            unique = false;
                        }
                    }
                }
            } while (!unique);
        }

        stream.close();
    }
}
