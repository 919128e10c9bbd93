package com.dalverex.nebesht.model;

/**
 * Class containing information about a tag
 *
 */

public class Tag {

    private long id;
    private String name;
    private String description;
    private String coverUrl;
    private String ownerName;

    /**
     * The no-argument constructor leaves id at 0 and every string field null until the
     * five-argument constructor is used instead.
     */
    public Tag() {

    }

    public String getName() {
        return name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public Tag(long id, String name, String description, String coverUrl, String ownerName) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.coverUrl = coverUrl;
        this.ownerName = ownerName;
    }

}
