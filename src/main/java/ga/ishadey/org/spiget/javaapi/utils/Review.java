/*
 * Holds one review built by Resource.refresh: the reviewer's id, a whole-number rating, the
 * cleaned message, the author's cleaned response and the reviewed version. It also keeps a
 * reference to the reviewed Resource.
 */
package ga.ishadey.org.spiget.javaapi.utils;

public class Review {

    private int authorID, rating;
    private String message, response, version;
    private Resource resource;

    public Review(Resource resource, int authorID, int rating, String message, String response, String version) {
        this.resource = resource;
        this.authorID = authorID;
        this.rating = rating;
        this.message = message;
        this.response = response;
        this.version = version;
    }

    public Resource getResourceReviewed() {
        return this.resource;
    }

    public int getReviewCreatorID() {
        return this.authorID;
    }

    /**
     * Truncated from the API's decimal average, so 4.8 becomes 4.
     */
    public int getReviewRating() {
        return this.rating;
    }

    public String getReview() {
        return this.message;
    }

    public String getResourceAuthorResponse() {
        return this.response;
    }

    public String getVersionReviewed() {
        return this.version;
    }

}
