package at.elsatro.model;

/**
 * How the image server scales a picture; the value is the URL segment that names it.
 */
public enum ImageOperation {
    ImageOperationCropratio("cropratio"),
    ImageOperationFit("fit");

    private final String value;

    ImageOperation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
