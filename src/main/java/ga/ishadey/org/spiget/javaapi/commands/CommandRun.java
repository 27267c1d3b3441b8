/*
 * Handles every form of the spiget chat command by matching the first argument, ignoring case,
 * against each subcommand and its aliases. Each lookup subcommand checks its permission node,
 * parses a numeric resource id, and fetches a Resource through requestResource. requestResource
 * tries the cache first and only then asks the remote service. The result is printed as a framed
 * block of colour-coded chat lines, with clickable links for players and plain text for other
 * senders. Input that is missing or not recognised falls back to the help list, and the shared
 * helpers cover parsing, permissions, star bars and colour translation.
 */
package ga.ishadey.org.spiget.javaapi.commands;

import ga.ishadey.org.spiget.javaapi.utils.Resource;
import ga.ishadey.org.spiget.javaapi.utils.Review;
import ga.ishadey.org.spiget.javaapi.utils.Spiget;
import ga.ishadey.org.spiget.javaapi.utils.Update;
import ga.ishadey.org.spiget.javaapi.utils.Version;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Holds no fields, so a single instance can serve every sender and every call.
 */
public class CommandRun implements CommandExecutor {

    /**
     * Tries each subcommand in order; the first branch whose name or alias matches args[0] handles
     * the call and returns, and anything unmatched reaches the help list at the end.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments only the banner is printed; this check must come first because every
        // later branch reads args[0].
        if(args.length == 0) {
            sender.sendMessage(t("&8&m+===================================================+"));
            sender.sendMessage(" ");
            sender.sendMessage(t("&e&lSpiget Plugin Info &7by ExampleDev"));
            sender.sendMessage(t("&7For commands do /spiget help, for credits do /spiget credits"));
            sender.sendMessage(" ");
            sender.sendMessage(t("&8&m+===================================================+"));
            return false;
        }

        // Credits need no permission check, unlike the lookup subcommands.
        if(args[0].equalsIgnoreCase("credits")) {
            sender.sendMessage(t("&8&m+===================================================+"));
            sender.sendMessage(" ");
            sender.sendMessage(t("&a&lCredits:"));
            sender.sendMessage(t("&7Plugin by ExampleDev - https://profile.example/members/10001"));
            sender.sendMessage(t("&7Huge thanks to SampleMaintainer for &e&lhttps://spiget.org"));
            sender.sendMessage(" ");
            sender.sendMessage(t("&8&m+===================================================+"));
            return false;
        }

        if(args[0].equalsIgnoreCase("support")) {
            // Permission is checked before the argument count, so a sender without the node sees
            // only the permission error, not the help list.
            if (!perm(sender, "spiget.support")) return false;
            if (args.length < 2) { sendHelp(sender); return false; }
            // getInt returns Integer.MIN_VALUE for text that does not parse, so that value alone
            // marks bad input here.
            int id = getInt(args[1]);
            if (id == Integer.MIN_VALUE) {
                sender.sendMessage(t("&cInvalid integer for input \"" + args[1] + "\""));
                return false;
            }
            // A null result means the lookup failed and requestResource has already told the
            // sender why, so this branch just stops.
            Resource r = requestResource(id, sender);
            if (r == null) return false;

            sender.sendMessage(t("&8&m+===================================================+"));
            sender.sendMessage(" ");
            sender.sendMessage(t("&b&lSupport links for " + r.getResourceName() + ":"));
            sender.sendMessage(" ");
            sender.sendMessage(t("&e&lAuthor's Spigot page: &7https://spigotmc.org/profile/" + r.getAuthorID()));
            sender.sendMessage(t("&e&lMail the author: &7https://spigotmc.org/conversations/add?to=" + r.getAuthor()));
            // A resource with no alternative support link gets a red notice instead of the word
            // null.
            sender.sendMessage(t("&e&lAlternative support: &7" + (r.getSupportURL() == null ? "&cAuthor provided no additional support link." : r.getSupportURL())));
            sender.sendMessage(" ");
            sender.sendMessage(t("&8&m+===================================================+"));
            return false;
        }

        // Three aliases map to the same premium price lookup.
        if(args[0].equalsIgnoreCase("premiuminfo") || args[0].equalsIgnoreCase("pinfo") || args[0].equalsIgnoreCase("premiumi")) {
            if (!perm(sender, "spiget.premiuminfo")) return false;
            if (args.length < 2) { sendHelp(sender); return false; }
            int id = getInt(args[1]);
            if (id == Integer.MIN_VALUE) {
                sender.sendMessage(t("&cInvalid integer for input \"" + args[1] + "\""));
                return false;
            }
            Resource r = requestResource(id, sender);
            if (r == null) return false;
            // Free resources get a short notice and skip the price block.
            if(!r.isPremiumResource()) {
                sender.sendMessage(t("&8&m+===================================================+"));
                sender.sendMessage(" ");
                sender.sendMessage(t("&c&l" + r.getResourceName() + " is free! :)"));
                sender.sendMessage(" ");
                sender.sendMessage(t("&8&m+===================================================+"));
                return false;
            }
            sender.sendMessage(t("&8&m+===================================================+"));
            sender.sendMessage(" ");
            sender.sendMessage(t("&b&lCosts for &d&l" + r.getResourceName() + "&b&l:"));
            sender.sendMessage(" ");
            // The currency symbol is written directly before the price, so a symbol of $ and a
            // price of 5 print as $5.
            sender.sendMessage(t("&e&lPurchase price: &7" + r.getCurrencySymbol() + r.getPurchasePrice()));
            sender.sendMessage(t("&e&lCurrency: &7" + r.getCurrency()));
            sender.sendMessage(" ");
            // Players get a clickable line; other senders get the fallback text, which contains
            // the page link itself.
            sendURLMessage(sender, "&a&lClick me to visit the resources Spigot page!", "&a&lPurchase at " + r.getSpigotPageLink(), r.getSpigotPageLink());
            sender.sendMessage(" ");
            sender.sendMessage(t("&8&m+===================================================+"));
            return false;
        }

        if(args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("i") || args[0].equalsIgnoreCase("details")) {
            if(!perm(sender, "spiget.info")) return false;
            if(args.length < 2) { sendHelp(sender); return false; }
            // A missing page argument defaults to the string 1, so page is 1 when only the id is
            // given.
            int id = getInt(args[1]), page = getInt(args.length > 2 ? args[2] : "1");
            // Testing id < 1 rejects unparsable input (Integer.MIN_VALUE) as well as zero and
            // negative ids.
            if(id < 1) {
                sender.sendMessage(t("&cInvalid integer for input \"" + args[1] + "\""));
                return false;
            }
            if(page == Integer.MIN_VALUE) {
                sender.sendMessage(t("&cInvalid integer for input \"" + args[2] + "\""));
                return false;
            }
            Resource r = requestResource(id, sender);
            if(r == null) return false;
            // Pages above 3 are clamped to the last page, so asking for page 9 shows page 3.
            if(page > 3) page = 3;
            sender.sendMessage(t("&8&m+===================================================+"));
            sender.sendMessage(" ");
            sender.sendMessage(t("&e&lPage " + page + "/3"));
            sender.sendMessage(" ");
            if(page == 1) {
                sendURLMessage(sender, "&a&lClick me to visit the resources Spigot page!", "&a&lDownload at " + r.getSpigotPageLink(), r.getSpigotPageLink());
                sender.sendMessage(" ");
                // Premium resource names are tinted with the &d colour code; free ones keep the
                // grey that follows the label.
                sender.sendMessage(t("&b&lResource name: &7" + (r.isPremiumResource() ? "&d" : "") + r.getResourceName()));
                sender.sendMessage(t("&b&lAuthor: &7" + r.getAuthor() + " (User ID: " + r.getAuthorID() + ")"));
                if(r.getContributors() != null) {
                    sender.sendMessage(t("&b&lContributors: &7" + r.getContributors()));
                }
                // round the average rating to the nearest whole star
                sender.sendMessage(t("&b&lAverage rating: " + getStars((int) (r.getAverageRating() + 0.5)) + " &7(&aTotal likes: " + r.getResourceLikes() + "&7)"));
                sender.sendMessage(t("&b&lDownloads: &7" + r.getResourceDownloads()));
            } else if(page == 2) {
                sender.sendMessage(t("&b&lCategory: &7" + r.getCategory()));
                // External downloads have no size to report, so a fixed notice replaces the size
                // and its unit.
                sender.sendMessage(t("&b&lFile size: &7" + (r.isExternalDownload() ? "Unknow due to resource being external." : "" + r.getFileSize() + r.getFileSizeUnit())));
                sender.sendMessage(t("&b&lDirect download: &7" + r.getDirectDownloadLink()));
                sender.sendMessage(t("&b&lTag: &7" + r.getResourceTag()));
            } else if(page == 3) {
                String versions = "";
                // Each enum name becomes a dotted version string by dropping V and turning
                // underscores into dots, so a name such as V1_12 would print as 1.12.
                for(Version v : r.getTestedVersions()) {
                    versions+=", " + v.name().replace("V", "").replace("_", ".");
                }
                // Every entry was prefixed with a comma and space, so removing the first one
                // leaves a plain list; with no tested versions the string stays empty.
                versions = versions.replaceFirst(", ", "");
                sender.sendMessage(t("&b&lVersion: &7" + r.getResourceVersion()));
                sender.sendMessage(t("&b&lTested MC versions: &7" + versions));
                sender.sendMessage(t("&b&lPremium: &7" + (r.isPremiumResource() ? "&dYes &7(/spiget premiuminfo " + id + ")" : "No")));
                sender.sendMessage(t("&b&lReviews: &7" + r.getReviews().length));
                sender.sendMessage(" ");
                sender.sendMessage(t("&b&lView description with /spiget description " + id));
                sender.sendMessage(t("&b&lNote this isn't recommended, the formatting may be incorrect."));
            } else if(page == 4) {
                sender.sendMessage(t("&b&lDescription:"));
                sender.sendMessage(r.getDescription());
            }
            sender.sendMessage(" ");
            sender.sendMessage(t("&8&m+===================================================+"));
            return false;
        }

        if(args[0].equalsIgnoreCase("updates")) {
            if(!perm(sender, "spiget.updates")) return false;
            if(args.length < 2) { sendHelp(sender); return false; }
            // As in info, the page defaults to 1 when only the id is given.
            int id = getInt(args[1]), page = getInt(args.length > 2 ? args[2] : "1");
            if(id < 1) {
                sender.sendMessage(t("&cInvalid integer for input \"" + args[1] + "\""));
                return false;
            }
            if(page == Integer.MIN_VALUE) {
                sender.sendMessage(t("&cInvalid integer for input \"" + args[2] + "\""));
                return false;
            }
            Resource r = requestResource(id, sender);
            if(r == null) return false;
            // With no updates there is nothing to page through, so a first-version notice replaces
            // the range error.
            if(r.getUpdates().length == 0) {
                sender.sendMessage(t("&8&m+===================================================+"));
                sender.sendMessage(" ");
                sender.sendMessage(t("&c&l" + r.getResourceName() + " is currently on its first version."));
                sender.sendMessage(" ");
                sender.sendMessage(t("&8&m+===================================================+"));
                return false;
            }
            // Accepts only pages 1 through the number of updates; with 3 updates, page 0 and page
            // 4 both end up here.
            if(!(r.getUpdates().length >= page) || !(page >= 1)) {
                sender.sendMessage(t("&8&m+===================================================+"));
                sender.sendMessage(" ");
                sender.sendMessage(t("&c&lPage not found. (Range: 1-" + r.getUpdates().length + ")"));
                sender.sendMessage(" ");
                sender.sendMessage(t("&8&m+===================================================+"));
                return false;
            }
            // Pages count back from the end of the array: with 5 updates, page 1 reads index 4 and
            // page 5 reads index 0.
            Update u = r.getUpdates()[r.getUpdates().length - page];
            sender.sendMessage(t("&8&m+===================================================+"));
            sender.sendMessage(" ");
            sender.sendMessage(t("&b&lUpdate #" + page + "&7/" + r.getUpdates().length + "&b&l:"));
            sender.sendMessage(" ");
            sender.sendMessage(t("&f&l" + u.getUpdateTitle() + " &7(&aLike x " + u.getLikes() + "&7)"));
            sender.sendMessage(" ");
            // Update text goes through colour translation, so any & codes in it become chat
            // colours.
            sender.sendMessage(t(u.getUpdateDescription()));
            sender.sendMessage(" ");
            sender.sendMessage(t("&8&m+===================================================+"));
            return false;
        }

        if(args[0].equalsIgnoreCase("description") || args[0].equalsIgnoreCase("desc")) {
            if(!perm(sender, "spiget.description")) return false;
            if(args.length < 2) { sendHelp(sender); return false; }
            // Only the id is read; any further arguments are ignored.
            int id = getInt(args[1]);
            if(id < 1) {
                sender.sendMessage(t("&cInvalid integer for input \"" + args[1] + "\""));
                return false;
            }
            Resource r = requestResource(id, sender);
            if(r == null) return false;
            sender.sendMessage(t("&8&m+===================================================+"));
            sender.sendMessage(" ");
            sender.sendMessage(t("&b&lDescription for " + r.getResourceName() + ":"));
            sender.sendMessage(" ");
            // The description is sent without colour translation, and a fixed notice stands in
            // when it is null.
            sender.sendMessage(r.getDescription() == null ? "Not provided." : r.getDescription());
            sender.sendMessage(" ");
            sender.sendMessage(t("&8&m+===================================================+"));
            return false;
        }

        if(args[0].equalsIgnoreCase("reviews")) {
            if(!perm(sender, "spiget.reviews")) return false;
            if(args.length < 2) { sendHelp(sender); return false; }
            int id = getInt(args[1]), page = getInt(args.length > 2 ? args[2] : "1");
            if(id < 1) {
                sender.sendMessage(t("&cInvalid integer for input \"" + args[1] + "\""));
                return false;
            }
            if(page == Integer.MIN_VALUE) {
                sender.sendMessage(t("&cInvalid integer for input \"" + args[2] + "\""));
                return false;
            }
            Resource r = requestResource(id, sender);
            if(r == null) return false;
            // With no reviews there is no page range to offer, so the sender gets a link to the
            // resource page instead.
            if(r.getReviews().length == 0) {
                sender.sendMessage(t("&8&m+===================================================+"));
                sender.sendMessage(" ");
                sender.sendMessage(t("&c&l" + r.getResourceName() + " hasn't been reviewed yet."));
                sendURLMessage(sender, "&d&lGot the resoruce? Be the first to rate it! Click me.", "&d&lGot the resoruce? Visit " + r.getSpigotPageLinkShortened() + " to review it first!", r.getSpigotPageLink());
                sender.sendMessage(" ");
                sender.sendMessage(t("&8&m+===================================================+"));
                return false;
            }
            // Same range rule as updates: only pages 1 through the number of reviews pass.
            if(!(r.getReviews().length >= page) || !(page >= 1)) {
                sender.sendMessage(t("&8&m+===================================================+"));
                sender.sendMessage(" ");
                sender.sendMessage(t("&c&lPage not found. (Range: 1-" + r.getReviews().length + ")"));
                sender.sendMessage(" ");
                sender.sendMessage(t("&8&m+===================================================+"));
                return false;
            }
            // Same reverse indexing as updates, so page 1 reads the last review in the array.
            Review review = r.getReviews()[r.getReviews().length - page];
            // Reviews longer than 500 characters are cut: a 620-character review shows its first
            // 500 characters plus ... and a link to the full reviews page.
            boolean cut = review.getReview().length() > 500;
            sender.sendMessage(t("&8&m+===================================================+"));
            sender.sendMessage(" ");
            sender.sendMessage(t("&b&lReview #" + page + "&7/" + r.getReviews().length + "&b&l:"));
            sender.sendMessage(" ");
            sender.sendMessage(t("&b&lRating: " + getStars(review.getReviewRating()) + " &7(reviewed version " + review.getVersionReviewed() + ")"));
            // The heading links to the reviewer's profile by user ID; non-player senders get the
            // same heading text with no link.
            sendURLMessage(sender, "&e&lA user wrote:", "&e&lA user wrote:", "https://spigotmc.org/profile/" + review.getReviewCreatorID());
            sender.sendMessage(" ");
            sender.sendMessage(t(cut ? review.getReview().substring(0, 500) + "..." : review.getReview()));
            if(cut) {
                sendURLMessage(sender, "&7&lReview too long, so we cut it short. Click me to see the full review.", "&7&lReview too long, so we cut it short.", r.getSpigotPageLink() + "/reviews");
            }
            sender.sendMessage(" ");
            sender.sendMessage(t("&b&lAuthor response:"));
            // The author response is printed as returned, after a grey colour code.
            sender.sendMessage(t("&7" + review.getResourceAuthorResponse()));
            sender.sendMessage(" ");
            sender.sendMessage(t("&8&m+===================================================+"));
            return false;
        }

        // help and ? share one branch and, unlike the fallback below, require a permission.
        if(args[0].equalsIgnoreCase("help") || args[0].equalsIgnoreCase("?")) {
            if(!perm(sender, "spiget.help")) return false;
            sendHelp(sender);
            return false;
        }

        // Unrecognised subcommands reach this point and get the help list with no permission
        // check.
        sendHelp(sender);
        return false;
    }

    /**
     * Maps a whole-star count to a five-symbol bar, with gold symbols for the count and grey for
     * the rest; 5 gets its own decorated string, and any value outside 1 to 5, including 0, shows
     * five red symbols.
     */
    private String getStars(int stars) {
        if(stars == 5) return "&a&l&k;&6✪✪✪✪✪&a&l&k;&r";
        if(stars == 4) return "&6✪✪✪✪&7✪";
        if(stars == 3) return "&6✪✪✪&7✪✪";
        if(stars == 2) return "&6✪✪&7✪✪✪";
        if(stars == 1) return "&6✪&7✪✪✪✪";
        return "&c✪✪✪✪✪";
    }

    /**
     * Sends one line that opens url when clicked; only players can receive chat components, so any
     * other sender gets nonPlayerMessage as plain coloured text.
     */
    private void sendURLMessage(CommandSender sender, String message, String nonPlayerMessage, String url) {
        if(!(sender instanceof Player)) {
            sender.sendMessage(t(nonPlayerMessage));
            return;
        }
        Player player = (Player) sender;
        // An empty wrapper component holds the parsed pieces so the whole line goes out as one
        // message.
        BaseComponent msg = new TextComponent("");
        // The colour-translated text is split into separate components, one for each formatting
        // run.
        BaseComponent[] msgArray = TextComponent.fromLegacyText(t(message));
        ClickEvent ce = new ClickEvent(ClickEvent.Action.OPEN_URL, url);
        HoverEvent he = new HoverEvent(HoverEvent.Action.SHOW_TEXT, new BaseComponent[]{ new TextComponent("Click to open: " + url) });
        msg.setClickEvent(ce);
        msg.setHoverEvent(he);
        // Click and hover are set on every piece as well as on the wrapper, so each part of the
        // line responds.
        for(BaseComponent bc : msgArray) {
            bc.setClickEvent(ce);
            bc.setHoverEvent(he);
            msg.addExtra(bc);
        }
        player.spigot().sendMessage(msg);
    }

    /**
     * Parses a decimal int; any failure, including null or out-of-range text, yields
     * Integer.MIN_VALUE, the value that callers test for.
     */
    private int getInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {}
        return Integer.MIN_VALUE;
    }

    /**
     * Returns the cached resource when there is one; otherwise it fetches the resource, reports
     * progress and elapsed time to the sender, and returns null if the fetch throws.
     */
    private Resource requestResource(int id, CommandSender sender) {
        try {
            Resource r = Spiget.getCachedResource(id);
            if (r != null) return r;

            // Only a cache miss leads to this notice and the remote call.
            sender.sendMessage(t("&cConnecting to spiget.org to gather resource information..."));
            long start = System.currentTimeMillis();
            try {
                r = Spiget.getSpigotResource(id);
                // Elapsed time is wall-clock milliseconds around the fetch, so a start at 1000 and
                // a finish at 1250 report 250ms.
                sender.sendMessage(t("&cGathered resource information in " + (System.currentTimeMillis() - start) + "ms."));
            } catch (Throwable e) {
                // The error message is shown but r stays null, which every caller treats as a
                // signal to stop.
                sender.sendMessage(t("&cAn error occured whilst gathering resource information: &f" + e.getMessage()));
            }
            return r;
        } catch (Exception e) {}
        return null;
    }

    /**
     * Tells the sender when the permission is missing, so callers can simply return on false.
     */
    private boolean perm(CommandSender sender, String permission) {
        if(!sender.hasPermission(permission)) {
            sender.sendMessage(t("&cInsufficient permission."));
            return false;
        }
        return true;
    }

    /**
     * Lists usage for the subcommands; it is shown on request and also for missing or unknown
     * input.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(t("&b&l/spiget help &7- View this page"));
        sender.sendMessage(t("&b&l&k;&e&l/spiget credits&b&l&k;&7 - View plugin credits"));
        sender.sendMessage(t("&b&l/spiget info <pluginid> [page] &7- View information about a plugin"));
        sender.sendMessage(t("&b&l/spiget premiuminfo <pluginid> [page] &7- View extra info about a premium plugin"));
        sender.sendMessage(t("&b&l/spiget description <pluginid> &7- View plugin description"));
        sender.sendMessage(t("&b&l/spiget reviews <pluginid> [page] &7- View what other people say about a resource"));
        sender.sendMessage(t("&b&l/spiget updates <pluginid> [page] &7- View latest updates for a resource"));
        sender.sendMessage(t("&b&l/spiget support <pluginid> &7- Get help with a resource"));
    }

    /**
     * Turns & colour codes into Minecraft section-sign codes; an & that is not followed by a valid
     * code character is left unchanged.
     */
    private String t(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

}
