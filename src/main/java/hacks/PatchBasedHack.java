/*
 * Builds a Hack from an IPS patch on the classpath. It applies the patch to an empty array and
 * records, for each offset the patch touches, the byte the patch leaves there.
 */
package hacks;

import java.io.IOException;

import patching.IPS;

public class PatchBasedHack extends Hack {
    public PatchBasedHack(String name, String patchResource) {
        super(name, PatchBasedHack.getData(patchResource));
    }

    private static int[][] getData(String resource) {
        try {
            IPS ips = new IPS(Thread.currentThread().getContextClassLoader().getResourceAsStream(resource));
            // Each affected location is then used as an index into this result, so the array
            // returned by apply must reach every such offset.
            int[] patched = ips.apply(new int[0]);
            int[] affectedLocations = ips.getAffectedLocations();
            int[][] DATA = new int[affectedLocations.length][2];

            for(int i = 0; i < DATA.length; i++) {
                DATA[i][0] = affectedLocations[i];
                DATA[i][1] = patched[affectedLocations[i]];
            }

            return DATA;
        } catch(IOException ex) {
            ex.printStackTrace();
        }

        // After a read failure the hack gets zero rows, which Hack.isApplied reports as already
        // applied.
        return new int[0][2];
    }
}
