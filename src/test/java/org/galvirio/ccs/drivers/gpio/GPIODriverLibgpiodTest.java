/*
 * Checks GPIODriverLibgpiod through its public calls: chip listing, export and unexport of single
 * channels and ranges, contention between two drivers, direction and level round trips, and its
 * error messages. JUnit builds a new instance per test, so each test gets its own driver. Each
 * test unexports what it exported, so the lines are free for the next.
 */
package org.galvirio.ccs.drivers.gpio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.gpio.GPIODriver.GPIOChannel;
import org.galvirio.ccs.drivers.gpio.GPIODriver.GPIOChannel.Direction;
import org.galvirio.ccs.drivers.gpio.GPIODriver.GPIOChip;
import org.junit.jupiter.api.Test;

/**
 * GPIODriverLibgpiod over the stand-in libgpiod: chip 0 has 8 lines, chip 1 has 4.
 */
class GPIODriverLibgpiodTest {

    private final GPIODriverLibgpiod gpio;

    GPIODriverLibgpiodTest() throws DriverException {
        gpio = new GPIODriverLibgpiod();
    }

    @Test
    void enumeratesChipsAndChannels() throws DriverException {
        List<? extends GPIOChip> chips = gpio.enumerateChips();
        assertEquals(List.of(0, 8), chips.stream().map(GPIOChip::getBase).toList());
        assertEquals(List.of("gpiochip0", "gpiochip10"), chips.stream().map(GPIOChip::getName).toList());
        assertEquals(4, chips.get(1).getNgpio());
        GPIOChannel channel = gpio.getChannel(9);
        // Channel 9 is chip 1's offset 1, since that chip's base is 8.
        assertEquals(List.of(1, 1, "B1"), List.of(channel.getChip(), channel.getOffset(), channel.getName()));
    }

    @Test
    void exportsAndUnexports() throws DriverException {
        gpio.export(3);
        assertTrue(gpio.isExported(3));
        gpio.unexport(3);
        assertFalse(gpio.isExported(3));
        // Start 2 with a count of 3 exports channels 2, 3 and 4.
        gpio.exportRange(2, 3);
        assertEquals(List.of(2, 3, 4), gpio.enumerateExportedChannels().stream().map(GPIOChannel::getChannel).sorted().toList());
        // Clears all eight lines of chip 0 so the chip-level calls below start from an empty set.
        gpio.unexportRange(0, 8);
        GPIOChip chip = gpio.enumerateChips().get(1);
        assertEquals(4, chip.exportAll().size());
        // 11 is base 8 plus offset 3, the last line of chip 1.
        assertTrue(gpio.isExported(11));
        chip.unexportAll();
        assertTrue(gpio.enumerateExportedChannels().isEmpty());
    }

    @Test
    void exportFailsWhileAnotherDriverHoldsTheLine() throws DriverException {
        GPIODriverLibgpiod other = new GPIODriverLibgpiod();
        other.export(1);
        assertThrows(DriverException.class, () -> gpio.export(1));
        // The second attempt fails the same way, and isExported stays false, so a failed export
        // records nothing.
        assertThrows(DriverException.class, () -> gpio.export(1));
        assertFalse(gpio.isExported(1));
        other.unexport(1);
        assertFalse(gpio.export(1).read());
        gpio.unexport(1);
    }

    @Test
    void directionRoundTrip() throws DriverException {
        GPIOChannel channel = gpio.export(5);
        channel.setDirection(Direction.OUT);
        assertEquals(Direction.OUT, channel.getDirection());
        channel.setDirection(Direction.IN);
        assertEquals(Direction.IN, channel.getDirection());
        gpio.unexport(5);
    }

    @Test
    void setClearWriteThenRead() throws DriverException {
        GPIOChannel channel = gpio.export(10);
        channel.setDirection(Direction.OUT);
        channel.set();
        assertTrue(channel.read());
        channel.clear();
        assertFalse(channel.read());
        channel.write(true);
        gpio.unexport(10);
        // The level written before unexport is still read after exporting again.
        assertTrue(gpio.export(10).read());
        gpio.unexport(10);
    }

    @Test
    void rejectsInvalidAndUnexportedChannels() {
        // 12 is one past the last channel: base 8 plus 4 lines.
        assertEquals("Invalid channel 12", assertThrows(DriverException.class, () -> gpio.export(12)).getMessage());
        assertEquals("Invalid operation on unexported channel",
                assertThrows(DriverException.class, () -> gpio.getChannel(9).read()).getMessage());
    }
}
