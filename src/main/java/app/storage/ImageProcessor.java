/*
 * Declares the public class ImageProcessor, which has no members at all.
 */
package app.storage;

public class ImageProcessor {
}
