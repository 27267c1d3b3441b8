/*
 * Holds one update entry built by Resource.refresh: its id, like count, title and decoded
 * description stripped of tags, plus a reference to the Resource it belongs to.
 */
package ga.ishadey.org.spiget.javaapi.utils;

public class Update {

    private String title, message;
    private int likes, id;
    private Resource resource;

    /**
     * The update id is passed last, after the likes count.
     */
    public Update(Resource resource, String title, String message, int likes, int updateID) {
        this.resource = resource;
        this.title = title;
        this.message = message;
        this.likes = likes;
        this.id = updateID;
    }

    public Resource getUpdatedResource() {
        return this.resource;
    }

    public String getUpdateTitle() {
        return this.title;
    }

    public String getUpdateDescription() {
        return this.message;
    }

    public int getLikes() {
        return this.likes;
    }

    public int getUpdateID() {
        return this.id;
    }
}
