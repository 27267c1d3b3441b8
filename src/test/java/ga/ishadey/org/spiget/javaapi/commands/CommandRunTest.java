/*
 * Runs the plug-in's /spiget command end to end and checks the exact text each sender receives. A
 * local SpigetServer answers HTTP requests from stubs/spiget.json, and the spiget.api property
 * points at it. A ConsoleServer loads the plug-in from target/classes and dispatches typed lines
 * to it. Sender keeps each message with colour codes removed, so expected lines are plain strings,
 * and body() cuts a page down to its content lines. The servers and the spiget.api property are
 * static and shared by every test, so the one test that changes the property restores it in a
 * finally block.
 */
package ga.ishadey.org.spiget.javaapi.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ConsoleServer;
import stubs.SpigetServer;

public class CommandRunTest {

    private static final String RULE = "+===================================================+";

    private static ConsoleServer server;
    private static SpigetServer spiget;

    @BeforeClass
    public static void enable() throws Exception {
        // Port 0 lets the system pick a free port; getAddress reads back the port actually bound.
        spiget = new SpigetServer(0, new File("stubs/spiget.json"));
        // Set before the plug-in is loaded, so the address is already in place when onEnable runs.
        System.setProperty("spiget.api", spiget.getAddress());
        // The constructor throws IllegalArgumentException if target/classes holds no plugin.yml.
        server = new ConsoleServer(new File("target/classes"));
    }

    @AfterClass
    public static void stop() {
        spiget.stop();
    }

    /** A sender that keeps each line sent to it, colour codes stripped. */
    static class Sender implements CommandSender {

        /**
         * run clears this list before each command, so it holds only the latest command's output.
         */
        final List<String> lines = new ArrayList<String>();
        /**
         * The same answer is given for every permission name, so a false value denies each
         * subcommand at once.
         */
        boolean permitted = true;

        public void sendMessage(String message) {
            lines.add(ChatColor.stripColor(message));
        }

        public boolean hasPermission(String name) {
            return permitted;
        }
    }

    /** A player that keeps the chat components sent to it. */
    static class PlayerSender extends Sender implements Player {

        /**
         * run does not clear this list, so each test builds a new PlayerSender.
         */
        final List<BaseComponent> components = new ArrayList<BaseComponent>();

        public Spigot spigot() {
            // Each call returns a new Spigot, but every one adds to the same components list of
            // this player.
            return new Spigot() {
                public void sendMessage(BaseComponent component) {
                    components.add(component);
                }
            };
        }
    }

    /**
     * Returns the sender's own list, not a copy, so running another line on the same sender
     * replaces the earlier result.
     */
    static List<String> run(Sender sender, String line) {
        sender.lines.clear();
        server.dispatch(sender, line);
        return sender.lines;
    }

    static List<String> run(String line) {
        return run(new Sender(), line);
    }

    @Test
    public void bannerCreditsHelpAndUnknownSubcommand() {
        // A framed page has six lines here: rule, a blank " " line, two text lines, another " "
        // line, then the closing rule.
        assertEquals(Arrays.asList(RULE, " ", "Spiget Plugin Info by ExampleDev",
                "For commands do /spiget help, for credits do /spiget credits", " ", RULE), run("/spiget"));
        assertEquals(Arrays.asList(RULE, " ", "Credits:", "Plugin by ExampleDev - https://profile.example/members/10001",
                "Huge thanks to SampleMaintainer for https://spiget.org", " ", RULE), run("/spiget credits"));
        List<String> help = run("/spiget help");
        assertEquals(8, help.size());
        assertEquals("/spiget help - View this page", help.get(0));
        assertEquals("/spiget support <pluginid> - Get help with a resource", help.get(7));
        // An unknown subcommand, and each subcommand given without an id, print the same
        // eight-line help.
        assertEquals(help, run("/spiget foo"));
        for (String subcommand : Arrays.asList("info", "premiuminfo", "description", "reviews", "updates", "support")) {
            assertEquals(help, run("/spiget " + subcommand));
        }
    }

    /** The lines between the page's header and its closing rule. */
    static List<String> body(String line, int header) {
        // Each call uses a fresh Sender, so the returned sublist is not changed by later runs.
        List<String> lines = run(line);
        assertEquals(RULE, lines.get(lines.size() - 1));
        // Starts header lines past the first rule, which skips any lines printed before the frame,
        // and stops before the last two lines. For example, lines [notice, RULE, " ", title, " ",
        // a, b, " ", RULE] with header 4 give indexOf 1, so start 5 and end 9 - 2 = 7, which
        // yields [a, b].
        return lines.subList(lines.indexOf(RULE) + header, lines.size() - 2);
    }

    @Test
    public void infoPages() {
        assertEquals(Arrays.asList("Download at https://spigotmc.org/resources/example-chat.1001", " ",
                "Resource name: Example Chat", "Author: ExampleDev (User ID: 10001)",
                "Contributors: ExampleHelper, AnotherHelper", "Average rating: ✪✪✪✪✪ (Total likes: 25)",
                "Downloads: 1500"), body("spiget info 1001 1", 4));
        assertEquals(Arrays.asList("Category: Bukkit > Chat", "File size: 120.5KB",
                "Direct download: https://spigotmc.org/resources/example-chat.1001/download?version=3",
                "Tag: Channels, colours and mentions for your chat"), body("spiget info 1001 2", 4));
        List<String> page3 = body("spiget info 1001 3", 4);
        assertEquals(Arrays.asList("Version: 2.0", "Tested MC versions: 1.8, 1.9, 1.12", "Premium: No"), page3.subList(0, 3));
        assertEquals("Reviews: 2", page3.get(3));
        assertEquals("View description with /spiget description 1001", page3.get(5));
        // A resource with no reviews still prints the count line, as 0.
        assertEquals("Reviews: 0", body("spiget info 1003 3", 4).get(3));
    }

    @Test
    public void unknownIdOrUnreachableSpigetGetsOneErrorLine() {
        // Matched as an exact prefix, and each case appends the resource id and a closing bracket.
        String error = "An error occured whilst gathering resource information: There was an error whilst connecting to SpiGet! (Resource: ";
        // For an unknown id there is no page frame: just the connecting notice and one error line.
        assertEquals(Arrays.asList("Connecting to spiget.org to gather resource information...", error + "999999)"),
                run("spiget support 999999"));
        assertEquals(error + "999999)", run("spiget info 999999").get(1));
        assertEquals(Arrays.asList("Connecting to spiget.org to gather resource information...", error + "1004)"),
                run("spiget updates 1004"));
        // Port 1 on loopback is expected to refuse the connection, and the test expects the same
        // message as for an unknown id.
        System.setProperty("spiget.api", "http://127.0.0.1:1/");
        try {
            assertEquals(error + "999998)", run("spiget info 999998").get(1));
        } finally {
            // Restored in finally because the property is shared with every later test.
            System.setProperty("spiget.api", spiget.getAddress());
        }
        // Shows that requests reach the local server again once the address is restored.
        assertEquals("Support links for Example Chat:", body("spiget support 1001", 2).get(0));
    }

    @Test
    public void premiumInfoForPremiumAndFreeResources() {
        assertEquals(Arrays.asList("Purchase price: €4.99", "Currency: EUR", " ",
                "Purchase at https://spigotmc.org/resources/example-shop-premium.1002"), body("spiget premiuminfo 1002", 4));
        // "pinfo" is accepted for premiuminfo, and a free resource's page holds a single line.
        assertEquals(Arrays.asList("Example Chat is free! :)"), body("spiget pinfo 1001", 2));
    }

    @Test
    public void descriptionWithoutHtml() {
        // The newline sits inside one expected line, so the description is sent as one message.
        assertEquals(Arrays.asList("Example Chat gives your server's chat channels, colours mentions.\nChannelsMentions"),
                body("spiget description 1001", 4));
    }

    @Test
    public void reviewsNewestFirst() {
        // subList(2, 9) skips the first two content lines. The trailing "" after "Author
        // response:" is part of the expected output.
        assertEquals(Arrays.asList("Rating: ✪✪✪✪✪ (reviewed version 2.0)", "A user wrote:", " ",
                "Works well, but I miss a per-world channel.", " ", "Author response:", ""), body("spiget reviews 1001", 2).subList(2, 9));
    }

    @Test
    public void reviewOver500CharactersCutShort() {
        // Header 7 skips further heading lines on this page.
        List<String> lines = body("spiget reviews 1001 2", 7);
        // 503 is 500 characters of review text plus the three dots checked below.
        assertEquals(503, lines.get(0).length());
        assertTrue(lines.get(0).startsWith("I have run Example Chat") && lines.get(0).endsWith("..."));
        assertEquals("Review too long, so we cut it short.", lines.get(1));
        assertEquals("Thank you  enjoy!", lines.get(4));
    }

    @Test
    public void updatesNewestFirst() {
        assertEquals(Arrays.asList("Update #1/2:", " ", "Channels  filters (Like x 5)", " ", "Adds chat channels and a word filter."),
                body("spiget updates 1001", 2));
        // Page 2 has a longer header (4) than page 1 (2), so its first content line is the update
        // title.
        assertEquals("Mentions (Like x 3)", body("spiget updates 1001 2", 4).get(0));
    }

    @Test
    public void supportLinks() {
        assertEquals(Arrays.asList("Support links for Example Chat:", " ", "Author's Spigot page: https://spigotmc.org/profile/10001",
                "Mail the author: https://spigotmc.org/conversations/add?to=ExampleDev",
                "Alternative support: https://discord.example/example-chat"), body("spiget support 1001", 2));
        // Header 6 skips the earlier support lines and lands on the alternative-support line. It
        // shows the placeholder text when the resource has no link.
        assertEquals("Alternative support: Author provided no additional support link.", body("spiget support 1003", 6).get(0));
    }

    @Test
    public void idOrPageThatIsNotANumber() {
        for (String subcommand : Arrays.asList("info", "premiuminfo", "description", "reviews", "updates", "support")) {
            // A non-numeric id gives exactly one line, with no connecting notice and no frame.
            assertEquals(Arrays.asList("Invalid integer for input \"x1\""), run("/spiget " + subcommand + " x1"));
        }
        for (String subcommand : Arrays.asList("info", "reviews", "updates")) {
            // Only the paged subcommands take a second number, and a non-numeric page is rejected
            // the same way as an id.
            assertEquals(Arrays.asList("Invalid integer for input \"two\""), run("/spiget " + subcommand + " 1001 two"));
        }
    }

    @Test
    public void senderWithoutPermission() {
        Sender sender = new Sender();
        sender.permitted = false;
        // help is denied too, and since one sender is reused, run's clearing keeps each check to
        // its own output.
        for (String subcommand : Arrays.asList("info", "premiuminfo", "description", "reviews", "updates", "support", "help")) {
            assertEquals(Arrays.asList("Insufficient permission."), run(sender, "/spiget " + subcommand + " 1001"));
        }
    }

    @Test
    public void pagesOutOfRangeAndEmpty() {
        for (String page : Arrays.asList("0", "3")) {
            // Pages 0 and 3 both fall outside the two pages, and the message appears inside the
            // usual frame.
            assertEquals(Arrays.asList("Page not found. (Range: 1-2)"), body("spiget reviews 1001 " + page, 2));
            assertEquals(Arrays.asList("Page not found. (Range: 1-2)"), body("spiget updates 1001 " + page, 2));
        }
        assertEquals(Arrays.asList("Example External Tool hasn't been reviewed yet.",
                "Got the resoruce? Visit https://spigotmc.org/resources/1003 to review it first!"), body("spiget reviews 1003", 2));
        assertEquals(Arrays.asList("Example External Tool is currently on its first version."), body("spiget updates 1003", 2));
    }

    @Test
    public void playerGetsClickableLinkToSpigotPage() {
        PlayerSender player = new PlayerSender();
        run(player, "spiget info 1001");
        // The player gets exactly one chat component, and the plain download line is not sent to
        // it (checked below).
        assertEquals(1, player.components.size());
        BaseComponent link = player.components.get(0);
        assertEquals("Click me to visit the resources Spigot page!", link.toPlainText());
        // The click event is on the first extra component, not on the root component whose plain
        // text is checked above.
        assertEquals(ClickEvent.Action.OPEN_URL, link.getExtra().get(0).getClickEvent().getAction());
        assertEquals("https://spigotmc.org/resources/example-chat.1001", link.getExtra().get(0).getClickEvent().getValue());
        assertTrue(!player.lines.contains("Download at https://spigotmc.org/resources/example-chat.1001"));
    }
}
