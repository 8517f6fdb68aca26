/*
 * Drives one shared CommandShell over TestGPIODriver by feeding it text lines and comparing the
 * printed lines. run swaps System.out for a buffer around each call, so every assertion sees only
 * the output of its own lines.
 */
package org.galvirio.ccs.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.List;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.gpio.GPIODriverUno1483;
import org.galvirio.ccs.drivers.gpio.TestGPIODriver;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The shell over TestGPIODriver on the stand-in board, whose lines keep their state for the whole
 * test JVM.
 */
class CommandShellTest {

    private static CommandShell shell;

    @BeforeAll
    static void start() throws DriverException {
        shell = new CommandShell(new TestGPIODriver());
    }

    private static List<String> run(String... lines) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            shell.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        } finally {
            // Restored in finally so a failing run does not leave later tests printing into a
            // buffer.
            System.setOut(stdout);
        }
        return out.toString().lines().toList();
    }

    @Test
    void helpAndEnumeration() throws Exception {
        List<String> help = run("help");
        // Fifteen lines, one per @Command method; help itself is not listed.
        assertEquals(15, help.size());
        assertTrue(help.contains("setDirection channel direction - Set a single channel direction"));
        assertEquals(List.of("GPIOChip{base=0, ngpio=8, name=gpiochip0, label=Advantech GPIO}"), run("enumerateChips"));
        List<String> channels = run("enumerateChannels");
        assertEquals(8, channels.size());
        assertEquals("GPIOChannel{channel=7, name=DO3, chip=0, offset=7}", channels.get(7));
        // Of these six commands only export 3 prints a line, the exported channel; the other five
        // print nothing.
        assertEquals(List.of("GPIOChannel{channel=3, name=DI3, chip=0, offset=3}"),
                run("export 3", "unexport 3", "exportRange 0 8", "unexportRange 0 8", "lock 6", "unlock 6"));
        assertEquals(8, run("readAll").size());
    }

    @Test
    void directionRoundTrip() throws Exception {
        assertEquals(List.of("IN", "OUT"), run("setDirection 4 IN", "getDirection 4", "setDirection 4 OUT", "getDirection 4"));
    }

    @Test
    void setClearThenRead() throws Exception {
        assertEquals(List.of("true", "false"), run("setChannel 5", "readChannel 5", "clearChannel 5", "readChannel 5"));
    }

    @Test
    void writeThenRead() throws Exception {
        // A separate GPIODriverUno1483 writes channel 7, and the shell then reads false, so the
        // level set outside the shell is what readChannel sees.
        GPIODriverUno1483.GPIOChannelUno1483 channel = new GPIODriverUno1483().getChannel(7);
        channel.write(true);
        assertTrue(channel.read());
        channel.write(false);
        assertEquals(List.of("false"), run("readChannel 7"));
    }

    @Test
    void defaultArgument() throws Exception {
        // pollTest gets only a channel; its second parameter comes from the @Argument default.
        List<String> lines = run("pollTest 6");
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("Polled channel 6 1000 times"));
    }

    @Test
    void mistakesPrintOneLineAndTheShellGoesOn() throws Exception {
        // Seven lines give six outputs: each mistake prints one message and the shell keeps
        // reading, setChannel 6 prints nothing, and readChannel 6 prints true. The x fails in
        // Integer.parseInt.
        assertEquals(List.of("Invalid channel 9", "Missing argument direction", "Error in ECSETGPIOSTATUS ioctl",
                "For input string: \"x\"", "Unknown command bogus", "true"),
                run("readChannel 9", "setDirection 1", "setChannel 0", "readChannel x", "bogus",
                        "setChannel 6", "readChannel 6"));
    }
}
