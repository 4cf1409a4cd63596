package be.kuleuven.cue;

/**
 * Marker interface without methods.
 */
public interface Marker {

}
