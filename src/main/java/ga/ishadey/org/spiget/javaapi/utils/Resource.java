/*
 * Represents one SpiGet resource, filled either from values the caller already has or by fetching
 * it from the SpiGet REST API. refresh makes up to five GET requests in a fixed order: the
 * resource, its author, its reviews, its versions and its updates. Each body is parsed with Gson,
 * Base64 text is decoded and stripped of HTML, and the results go into instance fields that the
 * getters return unchanged. The nextInformationCheck timestamp limits refresh to one fetch per six
 * minutes, and canRefresh exposes the same check. Static lookup tables, one JSON parser and one
 * Base64 codec are created by the first constructor call and shared by every instance.
 */
package ga.ishadey.org.spiget.javaapi.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class Resource {

    private int id, likes, downloads, authorID, category;
    private double fileSize, averageRating, price;
    private boolean external, premium;
    /**
     * Maps a currency code to its symbol. Constructors also treat a null map as the sign that
     * setup has not run yet.
     */
    private static Map<String, String> currencySymbols;
    private String fileSizeUnit, name, tag, currency, contributors, author, downloadLink, description, version, supportURL;
    /**
     * Maps a category id to its display name; getCategory returns null for any id not put here.
     */
    private static Map<Integer, String> categories;
    private Version[] testedVersions;
    private Review[] reviews;
    private Update[] updates;
    private static JsonParser parser;
    private static Base64 base64;
    /**
     * Epoch milliseconds; refresh does nothing while the current time is still below
     * nextInformationCheck.
     */
    private long released, lastUpdated, nextInformationCheck;

    /**
     * Builds the shared tables, parser and codec. Each constructor calls it only while
     * currencySymbols is null, so later constructions reuse the same objects.
     */
    private static void setup() {
        currencySymbols = new HashMap<String, String>();
        currencySymbols.put("USD", "$");
        currencySymbols.put("CAD", "$");
        currencySymbols.put("AUD", "$");
        currencySymbols.put("GBP", "£");
        currencySymbols.put("EUR", "€");
        categories = new HashMap<Integer, String>();
        categories.put(2, "Bungee - Bukkit");
        categories.put(3, "Bungee - Proxy");
        categories.put(4, "Bukkit");
        categories.put(5, "Bungee - Bukkit > Transportation");
        categories.put(6, "Bungee - Bukkit > Chat");
        categories.put(7, "Bungee - Bukkit > Tools and Utilities");
        categories.put(8, "Bungee - Bukkit > Miscellaneous");
        categories.put(9, "Bungee - Proxy > Libraries/APIs");
        categories.put(10, "Bungee - Proxy > Transportation");
        categories.put(11, "Bungee - Proxy > Chat");
        categories.put(12, "Bungee - Proxy > Tools and Utilities");
        categories.put(13, "Bungee - Proxy > Miscellaneous");
        categories.put(14, "Bukkit > Chat");
        categories.put(15, "Bukkit > Tools and Utilities");
        categories.put(16, "Bukkit > Miscellaneous");
        categories.put(17, "Bukkit > Fun");
        categories.put(18, "Bukkit > World Management");
        categories.put(19, "Standalone");
        categories.put(20, "Premium");
        categories.put(21, "Universal");
        categories.put(22, "Bukkit > Mechanics");
        categories.put(23, "Bukkit > Economy");
        categories.put(24, "Bukkit > Game Mode");
        categories.put(25, "Bukkit > Skript");
        categories.put(26, "Bukkit > Libraries/APIs");
        categories.put(27, "Web");
        parser = new JsonParser();
        base64 = new Base64();
    }

    /**
     * Builds an instance from known values without any network access. Price and currency are not
     * set here, so they stay 0 and null, and getCurrencySymbol returns null for such an instance.
     */
    public Resource(int resourceID, int likes, int downloads, int authorID, int category, double fileSize,
            double averageRating, boolean isExternalDownload, boolean isPremium, String fileSizeUnit,
            String resourceName, String resourceTag, String contributors, String author, String downloadLink,
            String description, String version, String supportURL, long releaseTime, long lastUpdateTime,
            Version[] testedVersions, Review[] reviews, Update[] updates) {
        this.id = resourceID;
        this.likes = likes;
        this.downloads = downloads;
        this.authorID = authorID;
        this.category = category;
        this.fileSize = fileSize;
        this.averageRating = averageRating;
        this.external = isExternalDownload;
        this.premium = isPremium;
        this.fileSizeUnit = fileSizeUnit;
        this.name = resourceName;
        this.tag = resourceTag;
        this.contributors = contributors;
        this.version = version;
        this.supportURL = supportURL;
        this.author = author;
        this.downloadLink = downloadLink;
        this.description = description;
        this.released = releaseTime;
        this.lastUpdated = lastUpdateTime;
        this.testedVersions = testedVersions;
        this.reviews = reviews;
        this.updates = updates;
        // 1000 * 60 * 6 = 360000 ms, which is six minutes. Until then refresh returns without
        // fetching.
        this.nextInformationCheck = System.currentTimeMillis() + (1000 * 60 * 6);
        if (currencySymbols == null) {
            Resource.setup();
        }
    }

    public Resource(int resourceID) {
        this.id = resourceID;
        // Zero always lies in the past, so the refresh call below always performs a full fetch.
        this.nextInformationCheck = 0;
        if (currencySymbols == null) {
            Resource.setup();
        }
        // refresh throws Error on any failure, so a resource that cannot be fetched cannot be
        // constructed.
        this.refresh();
    }

    public int getResourceID() {
        return this.id;
    }

    public int getResourceLikes() {
        return this.likes;
    }
    
    public int getResourceDownloads() {
        return this.downloads;
    }
    
    public int getAuthorID() {
        return this.authorID;
    }

    public double getFileSize() {
        return this.fileSize;
    }

    public double getAverageRating() {
        return this.averageRating;
    }
    
    public double getPurchasePrice() {
        return this.price;
    }

    public boolean isExternalDownload() {
        return this.external;
    }

    public boolean isPremiumResource() {
        return this.premium;
    }

    public String getCategory() {
        return Resource.categories.get(this.category);
    }
    
    /**
     * For example, "EUR" gives "€". Free resources loaded by refresh carry "USD" and give "$". Any
     * code not in the table gives null.
     */
    public String getCurrencySymbol() {
        return Resource.currencySymbols.get(this.currency);
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getFileSizeUnit() {
        return this.fileSizeUnit;
    }

    public String getResourceName() {
        return this.name;
    }

    public String getResourceTag() {
        return this.tag;
    }

    public String getContributors() {
        return this.contributors;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getDirectDownloadLink() {
        return this.downloadLink;
    }

    public String getSpigotPageLink() {
        String slug = this.name.toLowerCase().replaceAll("[^a-z0-9]", "-");
        while (slug.contains("--")) {
            slug = slug.replace("--", "-");
        }
        return "https://spigotmc.org/resources/" + slug + "." + this.id;
    }

    public String getSpigotPageLinkShortened() {
        return "https://spigotmc.org/resources/" + this.id;
    }

    public String getDescription() {
        return this.description;
    }

    public String getResourceVersion() {
        // version stays null until refresh reads at least one entry from the versions list.
        return this.version == null ? "Unknown" : this.version;
    }

    public String getSupportURL() {
        return this.supportURL;
    }

    public Version[] getTestedVersions() {
        return this.testedVersions;
    }

    public Review[] getReviews() {
        return this.reviews;
    }

    public Update[] getUpdates() {
        return this.updates;
    }

    public long getReleaseTime() {
        return this.released;
    }

    public long getLastUpdate() {
        return this.lastUpdated;
    }

    /**
     * Uses the same comparison as the guard in refresh, so it returns true exactly when refresh
     * would fetch.
     */
    public boolean canRefresh() {
        if (this.nextInformationCheck <= System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites every fetched field in place. On success it sets the next allowed fetch to six
     * minutes later. On failure it throws Error and leaves the fields already assigned during this
     * call as they are.
     */
    public void refresh() {
        if (this.nextInformationCheck > System.currentTimeMillis()) {
            return;
        }
        try {
            long start = System.currentTimeMillis();
            // The base URL can be overridden with the spiget.api system property. The id is
            // appended directly, so a replacement URL must end with "/".
            String api = System.getProperty("spiget.api", "https://api.spiget.org/v2/resources/");
            URL url = null;
            HttpURLConnection connection = null;
            try {
                url = new URL(api + this.id);
                connection = (HttpURLConnection) url.openConnection();
                connection.addRequestProperty("User-Agent", "iShadey-SpiGetPlugin");
                // Calling getResponseCode sends the request here, so a connection failure lands in
                // this catch and becomes an Error.
                connection.getResponseCode();
            } catch (Exception e) {
                throw new Error("There was an error whilst connecting to SpiGet! (Resource: " + this.id + ")");
            }
            // Checks whether the connection has an error stream, which HttpURLConnection provides
            // when the server answered with an error status and a body. The resource is then
            // treated as unavailable.
            if (connection.getErrorStream() != null) {
                throw new Error("There was an error whilst connecting to SpiGet! (Resource: " + this.id + ")");
            }
            JsonObject element = parser.parse(new InputStreamReader(connection.getInputStream()))
                    .getAsJsonObject();
            if (element.has("error")) {
                throw new Error(element.get("error").getAsString());
            }
            this.id = element.get("id").getAsInt();
            this.likes = element.get("likes").getAsInt();
            this.downloads = element.get("downloads").getAsInt();
            this.authorID = element.get("author").getAsJsonObject().get("id").getAsInt();
            this.category = element.get("category").getAsJsonObject().get("id").getAsInt();
            this.averageRating = element.get("rating").getAsJsonObject().get("average").getAsDouble();
            // Decodes the Base64 description and turns each <br> into a two-character marker
            // (backslash, n). It then strips other tags, drops a few entity strings, and replaces
            // tabs and four-space runs with one space.
            this.description = new String(base64.decode(element.get("description").getAsString()))
                    .replace("<br>", "\\n").replaceAll("\\<[^>]*>", "").replace("&lt", "").replace("&amp;", "")
                    .replace("    ", " ").replace("\t", " ").replace("&nbsp;", "");
            // One replace pass only halves a run of spaces, so it repeats. Four spaces become two,
            // then one.
            while (this.description.contains("  ")) {
                this.description = this.description.replace("  ", " ");
            }
            // Raw newlines from the source are dropped, so only <br> markers can produce line
            // breaks.
            while (this.description.contains("\n")) {
                this.description = this.description.replace("\n", "");
            }
            // Collapses repeated markers. For example, "a<br><br>b" becomes marker-marker, which
            // becomes a single marker.
            while (this.description.contains("\\n\\n")) {
                this.description = this.description.replace("\\n\\n", "\\n");
            }
            // Turns each marker into a real newline, so the example above ends as "a", a newline,
            // then "b".
            while (this.description.contains("\\n")) {
                this.description = this.description.replace("\\n", "\n");
            }
            this.external = element.get("external").getAsBoolean();
            // A response without a premium field is treated as a free resource.
            if (element.has("premium")) {
                this.premium = element.get("premium").getAsBoolean();
            } else {
                this.premium = false;
            }
            // External downloads have no file entry for size. The unit becomes "Unknown" and
            // fileSize keeps its previous value, which is 0 on the first fetch.
            if (!this.external) {
                this.fileSize = element.get("file").getAsJsonObject().get("size").getAsDouble();
                this.fileSizeUnit = element.get("file").getAsJsonObject().get("sizeUnit").getAsString();
            } else {
                this.fileSizeUnit = "Unknown";
            }
            this.name = element.get("name").getAsString();
            this.tag = element.get("tag").getAsString();
            // A missing field makes get return null, and the chained call then throws. The catch
            // turns that into a null field instead of a failed refresh.
            try {
                this.contributors = element.get("contributors").getAsString();
            } catch (Exception e) {
                this.contributors = null;
            }
            try {
                this.supportURL = element.get("links").getAsJsonObject().get("alternativeSupport").getAsString();
            } catch (Exception e) {
                this.supportURL = null;
            }
            // Built from file.url even for external resources.
            this.downloadLink = "https://spigotmc.org/" + element.get("file").getAsJsonObject().get("url").getAsString();
            // Each entry becomes an enum name, so "1.8" becomes "V1_8", which is Version.V1_8. One
            // unknown entry, or a missing array, leaves the whole array empty.
            try {
                Iterator<JsonElement> testedVersions = element.get("testedVersions").getAsJsonArray().iterator();
                List<Version> testedVer = new ArrayList<Version>();
                while (testedVersions.hasNext()) {
                    testedVer.add(Version.valueOf("V" + testedVersions.next().getAsString().replace(".", "_")));
                }
                this.testedVersions = testedVer.toArray(new Version[0]);
            } catch (Exception e) {
                this.testedVersions = new Version[0];
            }
            // Free resources get price 0 and currency "USD", so getCurrencySymbol returns "$" for
            // them.
            if (this.premium) {
                this.price = element.get("price").getAsDouble();
                this.currency = element.get("currency").getAsString();
            } else {
                this.price = 0;
                this.currency = "USD";
            }
            // If the author request reports an error stream, author becomes "Unknown" and the
            // method returns. That return skips reviews, versions, updates and the timestamp
            // reset, so the next call fetches again.
            url = new URL(api + this.id + "/author");
            connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("User-Agent", "iShadey-SpiGetPlugin");
            if (connection.getErrorStream() != null) {
                this.author = "Unknown";
                return;
            }
            this.author = parser.parse(new InputStreamReader(connection.getInputStream())).getAsJsonObject().get("name")
                    .getAsString();
            // Asks for up to 1000 reviews in a single page.
            url = new URL(api + this.id + "/reviews?size=1000");
            connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("User-Agent", "iShadey-SpiGetPlugin");
            Iterator<JsonElement> reviews = parser
                    .parse(new InputStreamReader(connection.getInputStream())).getAsJsonArray().iterator();
            // If any single review is malformed, for example it lacks responseMessage, this catch
            // leaves the whole reviews array empty.
            try {
                List<Review> reviewsUnarranged = new ArrayList<Review>();
                while (reviews.hasNext()) {
                    JsonObject review = reviews.next().getAsJsonObject();
                    int reviewAuthorID = review.get("author").getAsJsonObject().get("id").getAsInt();
                    double rating = review.get("rating").getAsJsonObject().get("average").getAsDouble();
                    String message = new String(base64.decode(review.get("message").getAsString())).replace("&lt", "")
                            .replace("&amp;", "").replace("<br>", "");
                    String response = new String(base64.decode(review.get("responseMessage").getAsString()))
                            .replace("&lt", "").replace("&amp;", "").replace("<br>", "");
                    String version = review.get("version").getAsString();
                    // The cast truncates the average rating toward zero, so 4.8 is stored as 4.
                    reviewsUnarranged.add(new Review(this, reviewAuthorID, (int) rating, message, response, version));
                }
                this.reviews = reviewsUnarranged.toArray(new Review[0]);
            } catch (Exception e) {
                this.reviews = new Review[0];
            }
            url = new URL(api + this.id + "/versions?size=1000");
            connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("User-Agent", "iShadey-SpiGetPlugin");
            Iterator<JsonElement> versionsIt = parser
                    .parse(new InputStreamReader(connection.getInputStream())).getAsJsonArray().iterator();
            // The last entry in the list is the current version
            while (versionsIt.hasNext()) {
                JsonObject version = versionsIt.next().getAsJsonObject();
                // Only the final element assigns the version. An empty list leaves the version
                // unchanged, so getResourceVersion may still return "Unknown".
                if (!versionsIt.hasNext())
                    this.version = version.get("name").getAsString();
            }
            url = new URL(api + this.id + "/updates?size=1000");
            connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("User-Agent", "iShadey-SpiGetPlugin");
            // Any parse failure here leaves updates as an empty array.
            try {
                Iterator<JsonElement> updates = parser
                        .parse(new InputStreamReader(connection.getInputStream())).getAsJsonArray().iterator();
                List<Update> updateList = new ArrayList<Update>();
                while (updates.hasNext()) {
                    JsonObject up = updates.next().getAsJsonObject();
                    int id = up.get("id").getAsInt();
                    int likes = up.get("likes").getAsInt();
                    String title = up.get("title").getAsString().replace("&lt", "").replace("&amp;", "").replace("<br>",
                            "");
                    String desc = new String(base64.decode(up.get("description").getAsString()))
                            .replaceAll("\\<[^>]*>", "").replace("&lt", "").replace("&amp;", "").replace("<br>", "");
                    updateList.add(new Update(this, title, desc, likes, id));
                }
                this.updates = updateList.toArray(new Update[0]);
            } catch (Exception e) {
                this.updates = new Update[0];
            }
            long finish = System.currentTimeMillis();
            // A fetch that takes longer than 1500 ms only logs a warning. The data is still kept.
            if ((finish - start) > 1500) {
                System.out.println("Warning: We've detected lag whilst connecting to SpiGet.org! Took "
                        + (finish - start) + "ms to build resource '" + this.name + "'");
            }
            // The six-minute window is reset only after every request has completed.
            this.nextInformationCheck = System.currentTimeMillis() + (1000 * 60 * 6);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Error("There was an error whilst connecting to SpiGet! (Resource: " + this.id + ")");
        }
    }
}
