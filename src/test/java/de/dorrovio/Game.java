package de.dorrovio;

import de.dorrovio.data.StadtData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Startet den Launcher im selben Prozess auf einer eigenen Welt und füttert ihn mit Zeilen, wie sie
 * ein Spieler eintippt. Die Ausgabe (Chat und Log) wird mitgeschnitten.
 */
public final class Game implements AutoCloseable {

    private static final PrintStream CONSOLE = System.out;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Main main;

    private Game(Path world) throws Exception {
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        main = new Main(world.getParent(), world);
        main.start();
    }

    /** Eine neue oder schon gespeicherte Welt im Ordner {@code world}. */
    public static Game start(Path world) throws Exception {
        return new Game(world);
    }

    /** Führt die Zeilen aus und gibt zurück, was dabei ausgegeben wurde. */
    public String run(String... lines) {
        int mark = out.size();
        for (String line : lines) main.line(line);
        return out.toString(StandardCharsets.UTF_8).substring(text(mark));
    }

    private int text(int byteMark) {
        return new String(out.toByteArray(), 0, byteMark, StandardCharsets.UTF_8).length();
    }

    /** Alles, was seit dem Start ausgegeben wurde. */
    public String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    public Main main() {
        return main;
    }

    public ServerPlayer player() {
        return main.player();
    }

    public ServerLevel level() {
        return main.server().overworld();
    }

    public StadtData data() {
        return StadtData.get(main.server());
    }

    @Override
    public void close() {
        try {
            main.stop();
        } finally {
            System.setOut(CONSOLE);
        }
    }
}
