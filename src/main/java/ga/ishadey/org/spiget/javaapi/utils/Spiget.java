package ga.ishadey.org.spiget.javaapi.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Static cache of resources by id. Entries are never removed.
 */
public class Spiget {

    private static Map<Integer, Resource> resources = new HashMap<Integer, Resource>();

    /**
     * 
     * @param resourceID
     * @return Resource
     * Returns an object representing a SpiGet Resource. Note that the returned Resource is CACHED.
     * That is, be weary of requesting the same Resource over and over again in a loop frequently.
     */
    public static Resource getSpigotResource(int resourceID) {
        // A cached entry is only refetched when its six-minute window has passed.
        if (resources.containsKey(resourceID)) {
            resources.get(resourceID).refresh();
            return resources.get(resourceID);
        }
        // The constructor fetches immediately. If it throws, nothing is cached.
        Resource r = new Resource(resourceID);
        resources.put(resourceID, r);
        return r;
    }

    /**
     * 
     * @param resourceID
     * @return Resource if the resource is cached AND isn't out of date. Otherwise returns null
     * Returns an object representing a SpiGet Resource if and ONLY if it is already cached AND isn't out of date.
     * Use this to bypass loading times on the Resource only if it is within reason. Else, avoid this!
     */
    public static Resource getCachedResource(int resourceID) {
        // canRefresh() being false means the entry is still within its six-minute window.
        if (resources.get(resourceID) != null
                && !resources.get(resourceID).canRefresh()) {
            return resources.get(resourceID);
        }
        return null;
    }

}
