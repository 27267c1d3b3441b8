package ga.ishadey.org.spiget.javaapi.utils;

/*
 * Tested versions as reported by SpiGet, with "." replaced by "_" and
 * prefixed with "V" (e.g. "1.8" becomes V1_8).
 */
public enum Version {
    /**
     * A tested version outside these constants empties the whole tested list.
     */
    V1_7,V1_8,V1_9,V1_10,V1_11,V1_12;
}
