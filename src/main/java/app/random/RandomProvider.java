/*
 * Supplies Kotlin's platform hooks with a PlatformThreadLocalRandom whenever a default Random
 * instance is requested.
 */
package app.random;

import kotlin.internal.PlatformImplementations;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

import kotlin.random.Random;

public class RandomProvider extends PlatformImplementations {
    @Override
    public Random defaultPlatformRandom() {
        return new PlatformThreadLocalRandom();
    }
}
