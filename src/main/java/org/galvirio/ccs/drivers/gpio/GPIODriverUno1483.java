/*
 * Implements the GPIO driver for one fixed board of eight lines by sending ioctl requests to the
 * device /dev/advgpio. The constructor opens the device, reads the raw file descriptor out of the
 * FileDescriptor object by reflection, and builds one chip with channels 0 to 7, whose offsets
 * equal their channel numbers. Each channel operation fills a two-int structure with its offset
 * and a value, copies it to native memory, and calls ioctl through libc on the shared descriptor;
 * reads also copy the result back. Channels need no export: the export methods only look channels
 * up, and unexport does nothing.
 */
package org.galvirio.ccs.drivers.gpio;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galvirio.ccs.drivers.commons.DriverException;

public class GPIODriverUno1483 extends GPIODriver {

    private final List<GPIOChip> GPIOChipsByIndex = new ArrayList<>();
    private final List<GPIOChannelUno1483> GPIOChannelsByIndex = new ArrayList<>();

    /**
     * Kept open for the driver's lifetime; the descriptor in fd is only usable while this file
     * stays open.
     */
    private RandomAccessFile advgpio;
    /**
     * Raw descriptor read from the FileDescriptor and passed to every ioctl by all channels.
     */
    private int fd;

    /**
     * Request codes sent to the device; each call passes a pointer to a GpioIoctlData.
     */
    public static final int SETGPIODIR = 0x7007;
    public static final int GETGPIODIR = 0x7008;
    public static final int ECSETGPIOSTATUS = 0x7009;
    public static final int ECGETGPIOSTATUS = 0x700A;

    /**
     * Direction codes stored in the structure's second int for SETGPIODIR and expected back from
     * GETGPIODIR.
     */
    public static final int DIR_IN = 128;
    public static final int DIR_OUT = 64;

    public static final int OUTPUT_LOW = 0;
    public static final int OUTPUT_HIGH = 1;

    private interface libc extends Library {

        libc INSTANCE = Native.load("c", libc.class);

        /**
         * Throws LastErrorException when the call leaves errno set; every caller turns it into a
         * DriverException that names the request.
         */
        int ioctl(int fd, int request, Pointer argp) throws LastErrorException;
    }

    /**
     * Two ints in native memory: the first is the line offset, and the second is the value passed
     * in or returned.
     */
    public static class GpioIoctlData extends Structure {

        public int[] data = new int[2];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("data");
        }
    }

    public GPIODriverUno1483() throws DriverException {
        try {
            advgpio = new RandomAccessFile("/dev/advgpio", "rw");
            // Reads the private fd field of java.io.FileDescriptor; setAccessible can fail under
            // module access rules, and that failure is caught and reported like an open error.
            Field fdField = FileDescriptor.class.getDeclaredField("fd");
            fdField.setAccessible(true);
            fd = (int) fdField.get(advgpio.getFD());
        } catch (Exception e) {
            // A file opened before the failure is closed again.
            try {
                if (advgpio != null) {
                    advgpio.close();
                }
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw new DriverException("Could not open Uno1483 GPIO driver", e);
        }
        // One chip with base 0 and 8 lines; channels 0 to 3 are named DI0 to DI3 and channels 4 to
        // 7 DO0 to DO3, each with an offset equal to its number.
        GPIOChipsByIndex.add(new GPIOChip(0, 8, "gpiochip0", "Advantech GPIO"));
        GPIOChannelsByIndex.add(new GPIOChannelUno1483(0, 0, "DI0", 0));
        GPIOChannelsByIndex.add(new GPIOChannelUno1483(0, 1, "DI1", 1));
        GPIOChannelsByIndex.add(new GPIOChannelUno1483(0, 2, "DI2", 2));
        GPIOChannelsByIndex.add(new GPIOChannelUno1483(0, 3, "DI3", 3));
        GPIOChannelsByIndex.add(new GPIOChannelUno1483(0, 4, "DO0", 4));
        GPIOChannelsByIndex.add(new GPIOChannelUno1483(0, 5, "DO1", 5));
        GPIOChannelsByIndex.add(new GPIOChannelUno1483(0, 6, "DO2", 6));
        GPIOChannelsByIndex.add(new GPIOChannelUno1483(0, 7, "DO3", 7));
    }

    @Override
    public List<? extends GPIOChip> enumerateChips() throws DriverException {
        return GPIOChipsByIndex;
    }

    @Override
    public List<? extends GPIOChannel> enumerateExportedChannels() throws DriverException {
        // Every channel counts as exported, so the full list is returned, and it is the driver's
        // own list rather than a copy.
        return GPIOChannelsByIndex;
    }

    @Override
    public GPIOChannelUno1483 getChannel(int channel) throws DriverException {
        if (channel < 0 || channel >= GPIOChannelsByIndex.size()) {
            throw new DriverException("Invalid channel " + channel);
        }
        return GPIOChannelsByIndex.get(channel);
    }

    @Override
    public boolean isExported(int channel) {
        return true;
    }

    @Override
    public GPIOChannelUno1483 export(int channel) throws DriverException {
        // Changes no state: only the range check in getChannel can fail.
        return getChannel(channel);
    }

    @Override
    public List<? extends GPIOChannel> exportRange(int base, int ngpio) throws DriverException {
        List<GPIOChannelUno1483> result = new ArrayList<>();
        // Any number outside 0 to 7 throws when reached, and the channels gathered before it are
        // dropped along with the list.
        for (int channel = base; channel < base + ngpio; channel++) {
            result.add(getChannel(channel));
        }
        return result;
    }

    @Override
    public void unexport(int channel) throws DriverException {
    }

    @Override
    public void unexportRange(int base, int ngpio) throws DriverException {
    }

    /**
     * Not static, so each channel reaches the enclosing driver's fd for its ioctl calls.
     */
    public final class GPIOChannelUno1483 extends GPIOChannel {

        private GPIOChannelUno1483(int chip, int channel, String name, int offset) {
            super(chip, channel, name, offset);
        }

        @Override
        public Direction getDirection() throws DriverException {
            GpioIoctlData data = new GpioIoctlData();
            data.data[0] = offset;
            data.data[1] = 0;
            // write copies the Java array into the structure's native memory; passing only the
            // pointer makes no automatic copy, so without it the device would not receive the
            // offset.
            data.write();
            try {
                libc.INSTANCE.ioctl(fd, GETGPIODIR, data.getPointer());
            } catch (LastErrorException e) {
                throw new DriverException("Error in GETGPIODIR ioctl", e);
            }
            // read copies the device's reply back into data.data before the second int is compared
            // with DIR_IN and DIR_OUT.
            data.read();
            switch (data.data[1]) {
                case DIR_IN:
                    return Direction.IN;
                case DIR_OUT:
                    return Direction.OUT;
                default:
                    throw new DriverException("Bad value returned from GETGPIODIR " + data.data[1]);
            }
        }

        @Override
        public void setDirection(Direction dir) throws DriverException {
            GpioIoctlData data = new GpioIoctlData();
            data.data[0] = offset;
            switch (dir) {
                case IN:
                    data.data[1] = DIR_IN;
                    break;
                case OUT:
                    data.data[1] = DIR_OUT;
                    break;
                // No value of the two-member enum reaches this branch; a null dir throws
                // NullPointerException at the switch instead.
                default:
                    throw new DriverException("Bad value passed to SETGPIODIR");
            }
            data.write();
            try {
                libc.INSTANCE.ioctl(fd, SETGPIODIR, data.getPointer());
            } catch (LastErrorException e) {
                throw new DriverException("Error in SETGPIODIR ioctl", e);
            }
        }

        @Override
        public void set() throws DriverException {
            GpioIoctlData data = new GpioIoctlData();
            data.data[0] = offset;
            data.data[1] = OUTPUT_HIGH;
            data.write();
            try {
                libc.INSTANCE.ioctl(fd, ECSETGPIOSTATUS, data.getPointer());
            } catch (LastErrorException e) {
                throw new DriverException("Error in ECSETGPIOSTATUS ioctl", e);
            }
        }

        @Override
        public void clear() throws DriverException {
            GpioIoctlData data = new GpioIoctlData();
            data.data[0] = offset;
            data.data[1] = OUTPUT_LOW;
            data.write();
            try {
                libc.INSTANCE.ioctl(fd, ECSETGPIOSTATUS, data.getPointer());
            } catch (LastErrorException e) {
                throw new DriverException("Error in ECSETGPIOSTATUS ioctl", e);
            }
        }

        @Override
        public boolean read() throws DriverException {
            GpioIoctlData data = new GpioIoctlData();
            data.data[0] = offset;
            data.data[1] = 0;
            data.write();
            try {
                libc.INSTANCE.ioctl(fd, ECGETGPIOSTATUS, data.getPointer());
            } catch (LastErrorException e) {
                throw new DriverException("Error in ECGETGPIOSTATUS ioctl", e);
            }
            data.read();
            // Any nonzero status reads as true, so both 1 and 2 count as high.
            return data.data[1] != 0;
        }

        @Override
        public void write(boolean value) throws DriverException {
            GpioIoctlData data = new GpioIoctlData();
            data.data[0] = offset;
            // Sends the same request as set and clear, choosing OUTPUT_HIGH or OUTPUT_LOW from the
            // flag.
            data.data[1] = (value ? OUTPUT_HIGH : OUTPUT_LOW);
            data.write();
            try {
                libc.INSTANCE.ioctl(fd, ECSETGPIOSTATUS, data.getPointer());
            } catch (LastErrorException e) {
                throw new DriverException("Error in ECSETGPIOSTATUS ioctl", e);
            }
        }

        /**
         * Makes no device call, so locking has no effect in this driver.
         */
        @Override
        public void lock() throws DriverException {
        }

        @Override
        public void unlock() throws DriverException {
        }
    }
}
