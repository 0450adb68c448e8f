/*
 * Immutable pair of a place's display text and its ID, fixed at construction.
 */
package move.moveplus.entity;

public class Place {
    private String name, id;

    public Place(String fullText, String placeId) {
        this.name = fullText;
        this.id = placeId;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
