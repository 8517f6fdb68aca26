/*
 * Lists the chips, exports each line of the second chip, drives channel 9 as an output and prints
 * its level after set and after write(false). After unexporting 9 it prints the error a read then
 * raises, and releases the chip.
 */
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.gpio.GPIODriver.GPIOChannel;
import org.galvirio.ccs.drivers.gpio.GPIODriver.GPIOChannel.Direction;
import org.galvirio.ccs.drivers.gpio.GPIODriver.GPIOChip;
import org.galvirio.ccs.drivers.gpio.GPIODriverLibgpiod;

/**
 * Drives the lines of the second chip through GPIODriverLibgpiod. Run it with
 * stubs/run examples/LibgpiodExample.java
 */
public class LibgpiodExample {

    public static void main(String[] args) throws DriverException {
        GPIODriverLibgpiod gpio = new GPIODriverLibgpiod();
        gpio.enumerateChips().forEach(System.out::println);
        GPIOChip chip = gpio.enumerateChips().get(1);
        chip.exportAll();
        gpio.enumerateExportedChannels().forEach(System.out::println);

        // Channel numbers run across chips as base plus offset; the tests expect the second chip
        // to start at 8, so 9 is its second line.
        GPIOChannel channel = gpio.getChannel(9);
        channel.setDirection(Direction.OUT);
        channel.set();
        System.out.println(channel.read());
        channel.write(false);
        System.out.println(channel.read());
        System.out.println(channel.getDirection());

        gpio.unexport(9);
        try {
            channel.read();
        } catch (DriverException e) {
            System.out.println(e.getMessage());
        }
        chip.unexportAll();
        System.out.println(gpio.isExported(8));
    }
}
