/*
 * Stand-in for the Paper server, which no registry serves. It is not a rebuilt server: no world,
 * no network and no plug-in but the one whose plugin.yml is on the classpath. It enables that
 * plug-in, then reads console lines (see the README) from standard input until stop or the end of
 * input, handles them in order on the main thread, and disables the plug-in. Every message a
 * player gets is printed as plain text behind the player's name.
 */
package org.bukkit;

import com.plugin.coinsandpoint.economy.EcoData;
import com.plugin.coinsandpoint.economy.EcoManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * In Bukkit, org.bukkit.Server is an interface that the running server implements, with no
 * console-line player simulation. Here it is a concrete class that also keeps the players, the
 * commands and the economy's test balances.
 */
public final class Server {
    /** Item types, which a game client translates, are shown by their readable type name. */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.builder()
            .flattener(ComponentFlattener.builder()
                    .mapper(TextComponent.class, TextComponent::content)
                    .mapper(TranslatableComponent.class, Server::readableName)
                    .build())
            .build();

    private final File runFolder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "console";
        }

        @Override
        public void sendMessage(Component message) {
            print("console", message);
        }
    };
    private JavaPlugin plugin;

    public Server(File runFolder, PrintStream out) {
        this.runFolder = runFolder;
        this.out = out;
    }

    /** The run folder is the first argument, run by default. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "run"), System.out);
        server.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.strip().equals("stop"); line = input.readLine()) {
            try {
                server.handle(line);
            } catch (IllegalArgumentException mistyped) {
                System.out.println("Error: " + mistyped.getMessage());
            } catch (RuntimeException failure) {
                failure.printStackTrace(System.out);
            }
        }
        server.stop();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Starts with an empty economy, binds the commands of plugin.yml and enables its main class. */
    public void start() throws IOException, ReflectiveOperationException {
        EcoManager.reset();
        YamlConfiguration description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        ConfigurationSection declared = description.getConfigurationSection("commands");
        for (String name : declared.getKeys(false)) {
            commands.put(name, new PluginCommand(name, declared.getString(name + ".usage", "/" + name)));
        }
        String name = description.getString("name");
        plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.initialize(this, name, new File(runFolder, "plugins/" + name), commands);
        plugin.onEnable();
        scheduler.runDue();
        out.println("Enabled " + name + " " + description.getString("version") + ". Type lines; stop ends.");
    }

    public void stop() {
        plugin.onDisable();
        out.println("Disabled; stopped.");
    }

    /** Handles one console line, then runs the tasks it scheduled. A mistyped line throws IllegalArgumentException. */
    public void handle(String line) {
        String[] words = line.strip().split(" +");
        switch (words[0]) {
            case "join" -> {
                players.computeIfAbsent(words[1], name -> new Player(name, message -> print(name, message)));
                out.println(words[1] + " joined");
            }
            case "perm" -> player(words[1]).setPermission(words[2], Boolean.parseBoolean(words[3]));
            case "hand" -> hand(player(words[1]), words, after(line, 4));
            case "console" -> dispatch(console, after(line, 1).substring(1));
            case "tab" -> tab(player(words[1]), after(line, 2).substring(1));
            case "click" -> {
                InventoryClickEvent event = pluginManager.callEvent(new InventoryClickEvent(openView(words[1]),
                        Integer.parseInt(words[2]), words.length > 3 && words[3].equals("right")));
                out.println("click " + (event.isCancelled() ? "cancelled" : "allowed"));
            }
            case "drag" -> {
                Set<Integer> slots = Arrays.stream(words, 2, words.length).map(Integer::valueOf).collect(Collectors.toSet());
                InventoryDragEvent event = pluginManager.callEvent(new InventoryDragEvent(openView(words[1]), slots));
                out.println("drag " + (event.isCancelled() ? "cancelled" : "allowed"));
            }
            case "rename" -> {
                if (!(openView(words[1]) instanceof AnvilView anvil)) throw new IllegalArgumentException(words[1] + " has no anvil open");
                anvil.setRenameText(after(line, 2));
                pluginManager.callEvent(new PrepareAnvilEvent(anvil));
            }
            case "view" -> {
                Inventory top = openView(words[1]).getTopInventory();
                out.println(words[1] + " views " + PLAIN.serialize(top.title()));
                list(top);
            }
            case "inv" -> {
                out.println(words[1] + "'s inventory");
                list(player(words[1]).getInventory());
            }
            case "close" -> player(words[1]).closeInventory();
            case "wait" -> waitSeconds(Integer.parseInt(words[1]));
            case "eco" -> {
                EcoData account = EcoManager.getInstance().getByUuid(Player.uuidOf(words[1]));
                long amount = Long.parseLong(words[3]);
                switch (words[2]) {
                    case "coins" -> account.addCoins(amount, "console");
                    case "point" -> account.addPoint(Math.toIntExact(amount));
                    default -> throw new IllegalArgumentException("Currency is coins or point");
                }
                balance(words[1]);
            }
            case "bal" -> balance(words[1]);
            default -> {
                if (!words[0].endsWith(":")) throw new IllegalArgumentException("Unknown line: " + line);
                Player player = player(words[0].substring(0, words[0].length() - 1));
                String text = after(line, 1);
                if (text.startsWith("/")) dispatch(player, text.substring(1));
                else chat(player, text);
            }
        }
        // Due tasks run straight after each line here. A Paper server runs them from its own
        // 20-per-second tick loop, which this class drives only on wait lines.
        scheduler.runDue();
    }

    private void print(String name, Component message) {
        out.println("[" + name + "] " + PLAIN.serialize(message));
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private InventoryView openView(String name) {
        InventoryView view = player(name).getOpenInventory();
        if (view == null) throw new IllegalArgumentException(name + " has nothing open");
        return view;
    }

    /** hand NAME MATERIAL [AMOUNT] [display name]: the name may hold section-sign colour codes. */
    private void hand(Player player, String[] words, String displayName) {
        Material type = Material.matchMaterial(words[2]);
        if (type == null) throw new IllegalArgumentException("Unknown material: " + words[2]);
        ItemStack item = new ItemStack(type, words.length > 3 ? Integer.parseInt(words[3]) : 1);
        if (!displayName.isEmpty()) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(displayName);
            item.setItemMeta(meta);
        }
        player.getInventory().setItemInMainHand(item);
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void tab(Player player, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        List<String> completions = command == null ? List.of()
                : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        out.println("completions: " + String.join(" ", completions));
    }

    /** The chat event is fired off the main thread; a line that no listener cancels goes to everyone. */
    private void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        // The calling thread waits for the async call with join. On Paper, chat events run on a
        // chat thread and the main thread does not wait for them.
        CompletableFuture.runAsync(() -> pluginManager.callEvent(event)).join();
        if (event.isCancelled()) return;
        for (Player receiver : players.values()) {
            receiver.sendMessage(Component.text("<" + player.getName() + "> " + text));
        }
    }

    private void list(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            out.println("  " + slot + ": " + item.getType() + " x" + item.getAmount() + " " + PLAIN.serialize(item.effectiveName()));
            List<Component> lore = item.getItemMeta().lore();
            if (lore != null) lore.forEach(loreLine -> out.println("      " + PLAIN.serialize(loreLine)));
        }
    }

    private void balance(String name) {
        EcoData account = EcoManager.getInstance().getByUuid(Player.uuidOf(name));
        out.println(name + ": " + account.getCoins() + " coins, " + account.getPoint() + " point");
    }

    private void waitSeconds(int seconds) {
        for (int tick = 0; tick < seconds * 20; tick++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
            scheduler.tick();
        }
    }

    /** The text after the first words of a line, each word followed by one space. */
    private static String after(String line, int words) {
        String rest = line.stripLeading();
        for (int word = 0; word < words; word++) {
            int space = rest.indexOf(' ');
            rest = space < 0 ? "" : rest.substring(space + 1);
        }
        return rest;
    }

    private static String readableName(TranslatableComponent component) {
        String key = component.key();
        return Arrays.stream(key.substring(key.lastIndexOf('.') + 1).split("_"))
                .map(word -> word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));
    }
}
