package com.meldeza.pf.app;

/**
 * Именованная группа иконок. Used as a map key, so equals and hashCode compare the id and name.
 */
public class Group {

    private final int id;
    private final String name;

    public Group(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A single group without a title, for an icon grid that shows no group headers.
     */
    public static Group empty() {
        return new Group(0, "");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Group group = (Group) o;
        return id == group.id && (name != null ? name.equals(group.name) : group.name == null);
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
