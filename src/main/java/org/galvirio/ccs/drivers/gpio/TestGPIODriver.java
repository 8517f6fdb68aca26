/*
 * Exposes GPIO driver operations as commands for manual testing, each method forwarding to one
 * driver instance built in the constructor. Per-channel commands look the channel up by number
 * through getChannel on every call and then act on the returned channel. readAll and pollTest
 * print their results to standard output rather than returning them. pollTest times repeated reads
 * of one channel twice: once plainly and once while the channel is held between lock and unlock.
 */
package org.galvirio.ccs.drivers.gpio;

import java.util.List;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.gpio.GPIODriver.GPIOChannel;
import org.galvirio.ccs.drivers.gpio.GPIODriver.GPIOChannel.Direction;
import org.galvirio.ccs.drivers.gpio.GPIODriver.GPIOChip;

public class TestGPIODriver {

    /**
     * Every command acts through this one driver instance, so exports made by one command are seen
     * by later commands on the same object.
     */
    private final GPIODriver gpio;

    public TestGPIODriver() throws DriverException {
        // A DriverException from building the concrete driver escapes the constructor, so no test
        // object exists without a driver.
        this.gpio = new GPIODriverUno1483();
    }

    @Command(name = "enumerateChips", description = "Enumerate available chips")
    public List<? extends GPIOChip> enumerateChips() throws DriverException {
        return gpio.enumerateChips();
    }

    @Command(name = "enumerateChannels", description = "Enumerate exported channels")
    public List<? extends GPIOChannel> enumerateChannels() throws DriverException {
        return gpio.enumerateExportedChannels();
    }

    @Command(name = "export", description = "Export a single channel")
    public GPIOChannel export(@Argument(name = "channel") int channel) throws DriverException {
        return gpio.export(channel);
    }

    @Command(name = "unexport", description = "Unexport a single channel")
    public void unexport(@Argument(name = "channel") int channel) throws DriverException {
        gpio.unexport(channel);
    }
    
    @Command(name = "setChannel", description = "Set a single channel")
    public void set(@Argument(name = "channel") int channel) throws DriverException {
        // The channel is fetched from the driver on each call and never cached here; the same
        // pattern holds for clear, read, lock, unlock and the direction commands.
        gpio.getChannel(channel).set();
    }

    @Command(name = "clearChannel", description = "Clear a single channel")
    public void clear(@Argument(name = "channel") int channel) throws DriverException {
        gpio.getChannel(channel).clear();
    }

    @Command(name = "readChannel", description = "Read a single channel")
    public boolean read(@Argument(name = "channel") int channel) throws DriverException {
        return gpio.getChannel(channel).read();
    }

    @Command(name = "readAll", description = "Read all exported channels channel")
    public void readAll() throws DriverException {
        // Goes through enumerateChannels, so it covers exported channels, reading each one's
        // direction and value once per line printed.
        for (GPIOChannel channel : enumerateChannels()) {
            System.out.printf("Channel %d direction=%s value %s\n", channel.getChannel(), channel.getDirection(), channel.read());
        }
    }

    @Command(name = "lock", description = "Lock a single channel")
    public void lock(@Argument(name = "channel") int channel) throws DriverException {
        gpio.getChannel(channel).lock();
    }

    @Command(name = "unlock", description = "Unlock a single channel")
    public void unlock(@Argument(name = "channel") int channel) throws DriverException {
        gpio.getChannel(channel).unlock();
    }

    @Command(name = "getDirection", description = "Get direction of a single channel")
    public Direction getDirection(@Argument(name = "channel") int channel) throws DriverException {
        return gpio.getChannel(channel).getDirection();
    }

    @Command(name = "setDirection", description = "Set a single channel direction")
    public void setDirection(@Argument(name = "channel") int channel, @Argument(name = "direction") Direction dir) throws DriverException {
        gpio.getChannel(channel).setDirection(dir);
    }

    @Command(name = "exportRange", description = "Export all channels in specified range")
    public void exportRange(@Argument(name = "start") int start, @Argument(name = "n") int n) throws DriverException {
        gpio.exportRange(start, n);
    }

    @Command(name = "unexportRange", description = "Unexport all channels in specified range")
    public void unexportRange(@Argument(name = "start") int start, @Argument(name = "n") int n) throws DriverException {
        gpio.unexportRange(start, n);
    }

    @Command(name = "pollTest", description = "Repeatedly read a channel")
    public void pollTest(@Argument(name = "channel") int channel, @Argument(name = "n", defaultValue="1000") int n) throws DriverException {
        // The channel is looked up once, before timing starts, so the lookup cost stays out of
        // both measured loops.
        GPIOChannel gpioChannel = gpio.getChannel(channel);
        // Wall-clock milliseconds: with the default n of 1000, the printed figure is the total
        // elapsed time for 1000 reads, not a per-read time. If n is zero or negative, the loops do
        // not run and both times come out near zero.
        long start = System.currentTimeMillis();
        for (int i = 0; i < n; i++) {
            gpioChannel.read();
        }
        long stop = System.currentTimeMillis();
        System.out.printf("Polled channel %d %d times, took=%dms\n", channel, n, stop - start);
        // Repeat the same polling with the channel held locked
        start = System.currentTimeMillis();
        // The lock call sits inside the second timed section, so its cost is counted along with
        // the reads.
        gpioChannel.lock();
        for (int i = 0; i < n; i++) {
            gpioChannel.read();
        }
        gpioChannel.unlock();
        // Taken after unlock, so the second figure includes both the lock and the unlock calls as
        // well as the n reads, making it directly comparable with the first.
        stop = System.currentTimeMillis();
        System.out.printf("Polled channel %d %d times, took=%dms\n", channel, n, stop - start);
    }
}
