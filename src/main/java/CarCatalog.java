import java.io.InputStream;

import javax.microedition.m3g.Transform;

/**
 * Holds the eight cars; each car's .car file and model are loaded
 * the first time that car is requested.
 */
public final class CarCatalog {

    /** Car configuration file names (one per car) */
    public static String[] CAR_FILES = {
        "rally.car", "fashion.car", "vintage.car", "sport.car",
        "bonus.car", "suv.car", "cx.car", "cool.car"
    };

    /** Cached car models (null until first loaded) */
    private CarModel[] models = {null, null, null, null, null, null, null, null};
    /** Fourth string of each .car file */
    private String[] carNames = {null, null, null, null, null, null, null, null};

    /** Four byte-sized stat values read from each .car file */
    private int[] powers = {0, 0, 0, 0, 0, 0, 0, 0};
    private int[] speeds = {0, 0, 0, 0, 0, 0, 0, 0};
    private int[] handlings = {0, 0, 0, 0, 0, 0, 0, 0};
    private int[] weights = {0, 0, 0, 0, 0, 0, 0, 0};

    /** Shared transform applied to a model's node when it is fetched */
    private static Transform sharedTransform = null;

    /** Cars are loaded on demand */
    public CarCatalog() {
        // loadCar() builds models with GameServices.renderer, so the services must exist first.
        GameServices.init();
    }

    /** Releases all cached car data */
    public final void unload() {
        for (int i = 0; i < models.length; i++) {
            models[i] = null;
            carNames[i] = null;
        }
        // After unload every getter throws NullPointerException; the catalog cannot be reused.
        models = null;
        carNames = null;
        powers = null;
        speeds = null;
        handlings = null;
        weights = null;
        GameServices.shutdown();
    }

    /** Parses a single .car file and builds its model */
    private void loadCar(int carIndex) {
        try {
            String carFile = "/cars/" + CAR_FILES[carIndex];
            InputStream carStream = ResourceArchive.open(carFile);

            // File layout, in this order: model name, an ignored string, texture name, car name,
            // then four single-byte stats.
            String modelFile = StreamReader.readString(carStream);
            StreamReader.readString(carStream); // not used
            String textureFile = StreamReader.readString(carStream);
            carNames[carIndex] = StreamReader.readString(carStream);
            powers[carIndex] = StreamReader.readByte(carStream);
            speeds[carIndex] = StreamReader.readByte(carStream);
            handlings[carIndex] = StreamReader.readByte(carStream);
            weights[carIndex] = StreamReader.readByte(carStream);
            carStream.close();

            CarModel.useReflection = true;
            models[carIndex] = new CarModel(GameServices.renderer,
                    "/models/" + modelFile, "/tex/" + textureFile);
            // One transform serves every car; it is created only once a model with a mesh has
            // loaded.
            if (sharedTransform == null && models[carIndex].getMesh() != null) {
                sharedTransform = new Transform();
            }
        } catch (Exception e) {
            // On failure the model stays null, so the next request tries loading again.
            System.out.println("!!!!" + e);
        }
    }

    /** Returns the CarModel at the given index, loading it if necessary, with its node shifted along x */
    public final CarModel getModel(int carIndex, float rotationDeg) {
        if (models[carIndex] == null) {
            loadCar(carIndex);
        }
        if (models[carIndex].getMesh() != null) {
            // The shared transform is overwritten on each call, so only the latest setting holds
            // for it.
            sharedTransform.setIdentity();
            // One full turn shifts the node 2 units: 180 degrees gives x = -1.
            sharedTransform.postTranslate(-rotationDeg / 360f * 2f, 0f, 0f);
            models[carIndex].getMesh().setTransform(sharedTransform);
        }
        return models[carIndex];
    }

    /** Returns the fourth string of a car's .car file, loading the car if needed */
    public final String getCarName(int carIndex) {
        if (carNames[carIndex] == null) {
            loadCar(carIndex);
        }
        return carNames[carIndex];
    }

    /** Returns the first stat value for the given car */
    public final int getPower(int carIndex) {
        return powers[carIndex];
    }

    /** Returns the second stat value for the given car */
    public final int getSpeed(int carIndex) {
        return speeds[carIndex];
    }

    /** Returns the third stat value for the given car */
    public final int getHandling(int carIndex) {
        return handlings[carIndex];
    }

    /** Returns the fourth stat value for the given car */
    public final int getWeight(int carIndex) {
        return weights[carIndex];
    }

    /** Returns a stat by index (0..3), or 0 for any other index */
    public final int getStat(int carIndex, int statType) {
        if (statType == 0) {
            return powers[carIndex];
        } else if (statType == 1) {
            return speeds[carIndex];
        } else if (statType == 2) {
            return handlings[carIndex];
        } else if (statType == 3) {
            return weights[carIndex];
        }
        return 0;
    }
}
