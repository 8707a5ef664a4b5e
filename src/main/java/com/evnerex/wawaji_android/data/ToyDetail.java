/*
 * An immutable value object. Every field is set once by the constructor and read back through a
 * getter, with no setters, so a changed toy means a new ToyDetail.
 */
package com.evnerex.wawaji_android.data;

/**
 * One toy of the train game's front courts. type "0" means the toy is shown by its remote image
 * only; "1" to "4" pick the court frame (bear, cat, bird, penguin).
 */
public class ToyDetail {
    private String id;
    private String name;
    private String description;
    private String imageUrl;
    /**
     * Kept as a String, so checks against the values "0" to "4" must use equals, not ==.
     */
    private String type;
    private String previewImage;

    /**
     * Arguments are stored as given, with no null checks.
     */
    public ToyDetail(String id, String name, String description, String imageUrl, String type, String previewImage) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.imageUrl = imageUrl;
        this.type = type;
        this.previewImage = previewImage;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getType() {
        return type;
    }

    public String getPreviewImage() {
        return previewImage;
    }
}
