package ga.ishadey.org.spiget.javaapi.commands;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ConsoleServer;

public class CommandRunTest {

    private static ConsoleServer server;

    @BeforeClass
    public static void enable() throws Exception {
        server = new ConsoleServer(new File("target/classes"));
    }

    /** A sender that keeps each line sent to it, colour codes stripped. */
    static class Sender implements CommandSender {

        final List<String> lines = new ArrayList<String>();
        boolean permitted = true;

        public void sendMessage(String message) {
            lines.add(ChatColor.stripColor(message));
        }

        public boolean hasPermission(String name) {
            return permitted;
        }
    }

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
        String rule = "+===================================================+";
        assertEquals(Arrays.asList(rule, " ", "Spiget Plugin Info by ExampleDev",
                "For commands do /spiget help, for credits do /spiget credits", " ", rule), run("/spiget"));
        assertEquals(Arrays.asList(rule, " ", "Credits:", "Plugin by ExampleDev - https://profile.example/members/10001",
                "Huge thanks to SampleMaintainer for https://spiget.org", " ", rule), run("/spiget credits"));
        List<String> help = run("/spiget help");
        assertEquals(8, help.size());
        assertEquals("/spiget help - View this page", help.get(0));
        assertEquals("/spiget support <pluginid> - Get help with a resource", help.get(7));
        assertEquals(help, run("/spiget foo"));
    }
}
