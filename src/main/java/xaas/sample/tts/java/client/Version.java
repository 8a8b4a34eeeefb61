/*
 * Holds the client version string that main logs at startup.
 */
package xaas.sample.tts.java.client;

/**
 * Client Version
 */
public class Version {

    public static final String VERSION = "1.1.0";

}
