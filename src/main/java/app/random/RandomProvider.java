package app.random;

import app.platform.PlatformSupport;
import app.rng.PlatformRandom;

import kotlin.random.Random;

public class RandomProvider extends PlatformSupport {
    @Override
    public Random defaultRandom() {
        return new PlatformRandom();
    }
}
