package com.dalverex.nebesht.model;

/**
 * A daily poem card: the poem (name) id, its date, its title path and its first two lines
 *
 */

public class DailyPoem {

    private long id;
    /**
     * The date stays a string exactly as given; it is neither parsed nor checked for a format
     * here.
     */
    private String date;
    private String path;
    private String line1;
    private String line2;

    /**
     * The no-argument constructor leaves id at 0 and every string field null until the
     * five-argument constructor is used instead.
     */
    public DailyPoem() {

    }

    public String getDate() {
        return date;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    /**
     * With no setters, this constructor is the only way to give the fields values.
     */
    public DailyPoem(long id, String date, String path, String line1, String line2) {
        this.id = id;
        this.date = date;
        this.path = path;
        this.line1 = line1;
        this.line2 = line2;
    }

}
